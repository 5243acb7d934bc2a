/*
 * Implements the restriction table's data access on top of Room and RxJava. The constructor builds
 * an insert-or-replace adapter and a delete-by-uid adapter once, and both write methods reuse them
 * inside a transaction. Every method returns a deferred Completable or Maybe, so no database work
 * happens until something subscribes. The two select methods bind their arguments right away. When
 * subscribed, they read only the first row into a RestrictionModel, and the Maybe completes empty
 * when no row matches. The single RoomDatabase passed to the constructor is shared by the adapters
 * and all queries.
 */
package interfaces;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import models.RestrictionModel;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RestrictionInterface_Impl implements RestrictionInterface {
    // Handle that every adapter, transaction and cursor query in this class runs against.
    private final RoomDatabase __db;

    // Built once in the constructor and reused by each insert call.
    private final EntityInsertionAdapter<RestrictionModel> __insertionAdapterOfRestrictionModel;

    // Used only for deletes, which match on the uid alone.
    private final EntityDeletionOrUpdateAdapter<RestrictionModel> __deletionAdapterOfRestrictionModel;

    public RestrictionInterface_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRestrictionModel = new EntityInsertionAdapter<RestrictionModel>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns a fresh key for a
                // model that was never saved. Any other uid replaces the row with that key because
                // of OR REPLACE. For example, uid 0 adds a new row, while uid 5 overwrites row 5
                // with all five bound values.
                return "INSERT OR REPLACE INTO `restriction` (`uid`,`block`,`category`,`redirect`,`url`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RestrictionModel value) {
                // Parameter indexes follow the column list in the query: 1 uid, 2 block, 3
                // category, 4 redirect, 5 url.
                stmt.bindLong(1, value.getUid());
                final Integer _tmp;
                // The nullable Boolean keeps three states in the column: true becomes 1, false
                // becomes 0 and null becomes SQL NULL. select reverses this mapping when reading.
                _tmp = value.getBlock() == null ? null : (value.getBlock() ? 1 : 0);
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, _tmp);
                }
                // Each nullable string goes through bindNull when absent, so a missing value is
                // stored as SQL NULL.
                if (value.getCategory() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCategory());
                }
                if (value.getRedirect() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getRedirect());
                }
                if (value.getUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getUrl());
                }
            }
        };
        this.__deletionAdapterOfRestrictionModel = new EntityDeletionOrUpdateAdapter<RestrictionModel>(__db) {
            @Override
            public String createQuery() {
                // The delete matches on the primary key only, so the model's other fields have no
                // effect on which row is removed.
                return "DELETE FROM `restriction` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RestrictionModel value) {
                stmt.bindLong(1, value.getUid());
            }
        };
    }

    @Override
    public Completable insert(final RestrictionModel restrictionModel) {
        // fromCallable defers the write until subscription and turns any exception thrown inside
        // into the Completable's error.
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // endTransaction sits in finally, so if insert throws before
                // setTransactionSuccessful the transaction is rolled back rather than committed.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfRestrictionModel.insert(restrictionModel);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public Completable delete(final RestrictionModel restrictionModel) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                __db.beginTransaction();
                try {
                    // A model whose uid matches no row deletes nothing, and the Completable still
                    // completes normally.
                    __deletionAdapterOfRestrictionModel.handle(restrictionModel);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public Maybe<RestrictionModel> select() {
        // Returns the row with the smallest uid, or no row when the table is empty.
        final String _sql = "SELECT * FROM restriction ORDER BY uid LIMIT 1";
        // The statement is released only when the callable is finalized, not after each run, so
        // resubscribing to the same Maybe reuses it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<RestrictionModel>() {
            @Override
            public RestrictionModel call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are located by name, and the lookup throws if the result set lacks
                    // one of them.
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "block");
                    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
                    final int _cursorIndexOfRedirect = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect");
                    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    final RestrictionModel _result;
                    // An empty cursor leaves the result null, which makes the Maybe complete
                    // without a value instead of emitting.
                    if(_cursor.moveToFirst()) {
                        _result = new RestrictionModel();
                        final int _tmpUid;
                        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                        _result.setUid(_tmpUid);
                        final Boolean _tmpBlock;
                        final Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfBlock)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfBlock);
                        }
                        // Any non-zero stored value reads back as true, 0 as false and NULL as
                        // null.
                        _tmpBlock = _tmp == null ? null : _tmp != 0;
                        _result.setBlock(_tmpBlock);
                        final String _tmpCategory;
                        if (_cursor.isNull(_cursorIndexOfCategory)) {
                            _tmpCategory = null;
                        } else {
                            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                        }
                        _result.setCategory(_tmpCategory);
                        final String _tmpRedirect;
                        if (_cursor.isNull(_cursorIndexOfRedirect)) {
                            _tmpRedirect = null;
                        } else {
                            _tmpRedirect = _cursor.getString(_cursorIndexOfRedirect);
                        }
                        _result.setRedirect(_tmpRedirect);
                        final String _tmpUrl;
                        if (_cursor.isNull(_cursorIndexOfUrl)) {
                            _tmpUrl = null;
                        } else {
                            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        }
                        _result.setUrl(_tmpUrl);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally, even if reading a column throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<RestrictionModel> select(final String url, final String... category) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The SQL is assembled per call because the IN list needs one placeholder for each
        // category. For example, two categories give "url = ? AND category IN (?,?)" with three
        // arguments in total.
        _stringBuilder.append("SELECT * FROM restriction WHERE url = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND category IN (");
        final int _inputSize = category.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        // The url takes index 1, and the categories occupy indexes 2 through 1 + category.length
        // in array order.
        int _argIndex = 1;
        // A null url is bound as NULL, and "url = NULL" is never true in SQL, so such a call
        // matches no row.
        if (url == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        _argIndex = 2;
        // All arguments are bound now, at call time, before anything subscribes to the returned
        // Maybe.
        for (String _item : category) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        return Maybe.fromCallable(new Callable<RestrictionModel>() {
            @Override
            public RestrictionModel call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "block");
                    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
                    final int _cursorIndexOfRedirect = CursorUtil.getColumnIndexOrThrow(_cursor, "redirect");
                    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    final RestrictionModel _result;
                    // The query has no ORDER BY, so when several rows match, SQLite decides which
                    // one comes first.
                    if(_cursor.moveToFirst()) {
                        _result = new RestrictionModel();
                        final int _tmpUid;
                        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                        _result.setUid(_tmpUid);
                        final Boolean _tmpBlock;
                        final Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfBlock)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfBlock);
                        }
                        _tmpBlock = _tmp == null ? null : _tmp != 0;
                        _result.setBlock(_tmpBlock);
                        final String _tmpCategory;
                        if (_cursor.isNull(_cursorIndexOfCategory)) {
                            _tmpCategory = null;
                        } else {
                            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                        }
                        _result.setCategory(_tmpCategory);
                        final String _tmpRedirect;
                        if (_cursor.isNull(_cursorIndexOfRedirect)) {
                            _tmpRedirect = null;
                        } else {
                            _tmpRedirect = _cursor.getString(_cursorIndexOfRedirect);
                        }
                        _result.setRedirect(_tmpRedirect);
                        final String _tmpUrl;
                        if (_cursor.isNull(_cursorIndexOfUrl)) {
                            _tmpUrl = null;
                        } else {
                            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        }
                        _result.setUrl(_tmpUrl);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // The entity needs no type converters, because the Boolean column is converted inline in bind
    // and select.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
