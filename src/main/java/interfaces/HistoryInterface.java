package interfaces;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.List;

import models.HistoryModel;

@Dao
public interface HistoryInterface {
    /**
     * No conflict strategy, so repeated visits to one address each add a row.
     */
    @Insert
    Completable insert(HistoryModel historyModel);

    @Delete
    Completable delete(HistoryModel historyModel);

    /**
     * Empties the whole table in one statement.
     */
    @Query("DELETE FROM history")
    Completable delete();

    // Newest first: MainActivity compares row 0 with the page that is loading.
    @Query("SELECT * FROM history ORDER BY date DESC, uid DESC")
    Maybe<List<HistoryModel>> select();

    /**
     * uid breaks ties between equal dates, so the latest insert wins.
     */
    @Query("SELECT * FROM history WHERE url = :url ORDER BY date DESC, uid DESC LIMIT 1")
    Maybe<HistoryModel> select(String url);

    // The updates name no row: they change the newest one, the page that is loading.
    @Query("UPDATE history SET title = :title WHERE uid = (SELECT uid FROM history ORDER BY date DESC, uid DESC LIMIT 1)")
    Completable update(String title);

    /**
     * Same target row as the title update. On an empty table nothing changes.
     */
    @Query("UPDATE history SET icon = :icon WHERE uid = (SELECT uid FROM history ORDER BY date DESC, uid DESC LIMIT 1)")
    Completable update(byte[] icon);
}
