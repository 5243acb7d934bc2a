/*
 * Room database holding the bookmark, history and restriction tables, handed out as one
 * process-wide instance. Room supplies the bookmark and history DAOs, while the restriction DAO is
 * built on demand and cached.
 */
package databases;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import interfaces.BookmarkInterface;
import interfaces.HistoryInterface;
import interfaces.RestrictionInterface;
import interfaces.RestrictionInterface_Impl;

import models.BookmarkModel;
import models.HistoryModel;
import models.RestrictionModel;

@Database(entities = {BookmarkModel.class, HistoryModel.class, RestrictionModel.class}, version = 1, exportSchema = false)
public abstract class MainDatabase extends RoomDatabase {
    // Set once by getInstance and kept for the process; the test base clears it by reflection so
    // each test's application gets its own database.
    private static MainDatabase mainDatabase;

    private RestrictionInterface restrictionInterface;

    /**
     * Synchronized like MainNetwork.getInstance: the Context is used only on the first call, which
     * creates the database, and ignored afterwards.
     */
    public static synchronized MainDatabase getInstance(Context context) {
        if(mainDatabase == null)
            mainDatabase = Room.databaseBuilder(context.getApplicationContext(), MainDatabase.class, "main").build();

        return mainDatabase;
    }

    public abstract BookmarkInterface bookmarkInterface();

    public abstract HistoryInterface historyInterface();

    // Synchronized so concurrent first callers share one RestrictionInterface_Impl built on this
    // database, which is then cached in the field above.
    public synchronized RestrictionInterface restrictionInterface() {
        if(restrictionInterface == null)
            restrictionInterface = new RestrictionInterface_Impl(this);

        return restrictionInterface;
    }
}
