/*
 * Wraps the history DAO from the shared MainDatabase. The writes (clear, delete, insert and the
 * two updates) are subscribed on Schedulers.single() and return at once. The reads block the
 * caller until their results arrive. Because all of them share that one thread, a write submitted
 * before a read has already run by the time the read executes.
 */
package utils;

import databases.MainDatabase;

import interfaces.HistoryInterface;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

import models.HistoryModel;

public class HistoryUtil {
    public HistoryUtil() {}

    public void deleteHistory() {
        getInterface()
                .delete()
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    public void deleteHistory(HistoryModel historyModel) {
        getInterface()
                .delete(historyModel)
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    private HistoryInterface getInterface() {
        return MainDatabase.getInstance(null).historyInterface();
    }

    /**
     * The new entry takes its title from the url and its date from the current time in
     * milliseconds. Its uid stays 0, so the database assigns the key.
     */
    public void insertHistory(String url) {
        getInterface()
                .insert(new HistoryModel() {{
                    setDate(System.currentTimeMillis());
                    setTitle(url);
                    setUrl(url);
                }})
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    /**
     * Blocks the calling thread until the lookup finishes.
     */
    public HistoryModel selectHistory(String url) {
        return getInterface()
                .select(url)
                .subscribeOn(Schedulers.single())
                .blockingGet();
    }

    public List<HistoryModel> selectList() {
        return getInterface()
                .select()
                .subscribeOn(Schedulers.single())
                .blockingGet();
    }

    /**
     * No row identifier is passed, so which rows receive the icon is decided entirely by the DAO's
     * update query.
     */
    public void updateHistory(byte[] icon) {
        getInterface()
                .update(icon)
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    /**
     * As with the icon overload, the DAO's query alone picks the rows whose title changes.
     */
    public void updateHistory(String title) {
        getInterface()
                .update(title)
                .subscribeOn(Schedulers.single())
                .subscribe();
    }
}
