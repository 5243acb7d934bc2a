package interfaces;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.List;

import models.BookmarkModel;

@Dao
public interface BookmarkInterface {
    // Replaces the row with the same uid, so a managed bookmark that is saved again keeps one row.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(BookmarkModel bookmarkModel);

    @Delete
    Completable delete(BookmarkModel bookmarkModel);

    /**
     * uid is generated increasing, so this is insertion order.
     */
    @Query("SELECT * FROM bookmark ORDER BY uid")
    Maybe<List<BookmarkModel>> select();

    /**
     * Oldest row when several share the address. The Maybe completes empty when none matches.
     */
    @Query("SELECT * FROM bookmark WHERE url = :url ORDER BY uid LIMIT 1")
    Maybe<BookmarkModel> select(String url);
}
