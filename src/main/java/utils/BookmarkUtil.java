/*
 * Wraps the bookmark DAO from the shared MainDatabase. The delete and insert methods subscribe and
 * return at once, while the select methods block the calling thread until the query result
 * arrives. Every operation is subscribed on Schedulers.single(), RxJava's one shared thread, so
 * these calls run one after another in the order they were submitted.
 */
package utils;

import databases.MainDatabase;

import interfaces.BookmarkInterface;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

import models.BookmarkModel;

public class BookmarkUtil {
    public BookmarkUtil() {}

    /**
     * Fire-and-forget: the caller gets no completion or error signal.
     */
    public void deleteBookmark(BookmarkModel bookmarkModel) {
        getInterface()
                .delete(bookmarkModel)
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    private BookmarkInterface getInterface() {
        return MainDatabase.getInstance(null).bookmarkInterface();
    }

    public void insertBookmark(BookmarkModel bookmarkModel) {
        getInterface()
                .insert(new BookmarkModel() {{
                    setIcon(bookmarkModel.getIcon());
                    setTitle(bookmarkModel.getTitle());
                    setUid(bookmarkModel.getUid());
                    setUrl(bookmarkModel.getUrl());
                }})
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    /**
     * Blocks until the lookup by url finishes on the single scheduler.
     */
    public BookmarkModel selectBookmark(String url) {
        return getInterface()
                .select(url)
                .subscribeOn(Schedulers.single())
                .blockingGet();
    }

    public List<BookmarkModel> selectList() {
        return getInterface()
                .select()
                .subscribeOn(Schedulers.single())
                .blockingGet();
    }
}
