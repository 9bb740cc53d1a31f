/*
 * Stores and reads consent records in a single `consents` table through Room's SQLite wrappers.
 * The constructor builds one insertion adapter and four reusable update/delete statements, all
 * bound to the same database handle. Each write method acquires its statement, binds arguments,
 * executes inside a transaction and releases the statement in a `finally` block, all synchronously
 * on the calling thread. Each read returns an RxJava `Maybe` whose query is prepared at call time
 * but runs only on subscription. The read then maps cursor rows back to `ConsentDbAdapter`
 * objects, turning stored 0/1 integers back into booleans.
 */
package com.weather.android.profilekit.consent;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ConsentDao_Impl implements ConsentDao {
  /**
   * Database shared by the adapter, every statement and every query here; all transactions begin
   * and end on it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the typed adapter built in the constructor, which writes a whole row per call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfConsentDbAdapter;

  /**
   * Each shared statement keeps its compiled SQL for reuse; a caller must release what it
   * acquires, or the next acquire compiles a fresh one.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateUuid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfMarkSyncedToUps;

  private final SharedSQLiteStatement __preparedStmtOfMarkPushedToChangeQueue;

  public ConsentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConsentDbAdapter = new EntityInsertionAdapter<ConsentDbAdapter>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert whose `purpose_id` already exists overwrite that whole row
        // instead of failing, since `purpose_id` is the table's primary key.
        return "INSERT OR REPLACE INTO `consents`(`purpose_id`,`date_time`,`authorized`,`system_set`,`synced_to_ups`,`pushed_to_change_queue`,`uuid`,`endpoint_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConsentDbAdapter value) {
        if (value.getPurpose_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPurpose_id());
        }
        // Placeholders are 1-based and follow the column order listed in the INSERT, so reordering
        // that list means renumbering every bind here.
        stmt.bindLong(2, value.getDate_time());
        final int _tmp;
        // Booleans are stored as 0/1 integers; for example `authorized == true` binds 1, which the
        // fetch methods read back as `getInt != 0`.
        _tmp = value.getAuthorized() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getSystem_set() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSynced_to_ups() ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getPushed_to_change_queue() ? 1 : 0;
        stmt.bindLong(6, _tmp_3);
        // `uuid` and `endpoint_id` are nullable columns, so a null value binds SQL NULL rather
        // than throwing.
        if (value.getUuid() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUuid());
        }
        if (value.getEndpoint_id() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEndpoint_id());
        }
      }
    };
    this.__preparedStmtOfUpdateUuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches only the row whose `purpose_id` equals the second argument; with no match
        // nothing changes and no error is raised.
        final String _query = "UPDATE consents SET uuid = ? WHERE purpose_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from consents";
        return _query;
      }
    };
    this.__preparedStmtOfMarkSyncedToUps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE consents SET synced_to_ups = 1 WHERE purpose_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPushedToChangeQueue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flags every row not yet pushed in one statement; rows already at 1 do not match, so a
        // repeated call changes nothing further.
        final String _query = "UPDATE consents SET pushed_to_change_queue = 1 WHERE pushed_to_change_queue = 0";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ConsentDbAdapter adapter) {
    // Running the insert in a transaction means that if it throws, `setTransactionSuccessful` is
    // skipped and `endTransaction` rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConsentDbAdapter.insert(adapter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUuid(final String purposeId, final String uuid) {
    // Acquired before the transaction and released in `finally` after `endTransaction`, so the
    // shared statement goes back for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUuid.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // `uuid` fills the first placeholder (the SET value) and `purposeId` the second (the WHERE
      // key), the reverse of this method's parameter order.
      if (uuid == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, uuid);
      }
      _argIndex = 2;
      if (purposeId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, purposeId);
      }
      // The affected-row count is discarded, so a caller cannot tell whether `purposeId` matched
      // any row.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUuid.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every consent row but leaves the table and its schema in place.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void markSyncedToUps(final String purposeId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSyncedToUps.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (purposeId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, purposeId);
      }
      // Sets `synced_to_ups` to 1 for the matching purpose only; other rows keep their flag.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkSyncedToUps.release(_stmt);
    }
  }

  @Override
  public void markPushedToChangeQueue() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPushedToChangeQueue.acquire();
    __db.beginTransaction();
    try {
      // Marks all pending rows at once; it takes no argument, so it cannot limit itself to a
      // subset.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkPushedToChangeQueue.release(_stmt);
    }
  }

  @Override
  public Maybe<List<ConsentDbAdapter>> fetch() {
    final String _sql = "SELECT * FROM consents";
    // Query taken from Room's pool with zero bind arguments; the callable's `finally` returns it
    // to the pool once the first subscription has run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // `Maybe.fromCallable` defers the query until subscription, running it on the subscriber's
    // thread. A table with no rows still succeeds with an empty list.
    return Maybe.fromCallable(new Callable<List<ConsentDbAdapter>>() {
      @Override
      public List<ConsentDbAdapter> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are resolved by name once, before the loop; `getColumnIndexOrThrow`
          // throws if the table lacks any of these columns.
          final int _cursorIndexOfPurposeId = _cursor.getColumnIndexOrThrow("purpose_id");
          final int _cursorIndexOfDateTime = _cursor.getColumnIndexOrThrow("date_time");
          final int _cursorIndexOfAuthorized = _cursor.getColumnIndexOrThrow("authorized");
          final int _cursorIndexOfSystemSet = _cursor.getColumnIndexOrThrow("system_set");
          final int _cursorIndexOfSyncedToUps = _cursor.getColumnIndexOrThrow("synced_to_ups");
          final int _cursorIndexOfPushedToChangeQueue = _cursor.getColumnIndexOrThrow("pushed_to_change_queue");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfEndpointId = _cursor.getColumnIndexOrThrow("endpoint_id");
          // Presized to the cursor's row count so adding every row needs no regrowth.
          final List<ConsentDbAdapter> _result = new ArrayList<ConsentDbAdapter>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ConsentDbAdapter _item;
            final String _tmpPurpose_id;
            _tmpPurpose_id = _cursor.getString(_cursorIndexOfPurposeId);
            final long _tmpDate_time;
            _tmpDate_time = _cursor.getLong(_cursorIndexOfDateTime);
            final boolean _tmpAuthorized;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAuthorized);
            // Any nonzero stored value reads as true, not just 1.
            _tmpAuthorized = _tmp != 0;
            final boolean _tmpSystem_set;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSystemSet);
            _tmpSystem_set = _tmp_1 != 0;
            final boolean _tmpSynced_to_ups;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSyncedToUps);
            _tmpSynced_to_ups = _tmp_2 != 0;
            final boolean _tmpPushed_to_change_queue;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPushedToChangeQueue);
            _tmpPushed_to_change_queue = _tmp_3 != 0;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpEndpoint_id;
            _tmpEndpoint_id = _cursor.getString(_cursorIndexOfEndpointId);
            _item = new ConsentDbAdapter(_tmpPurpose_id,_tmpDate_time,_tmpAuthorized,_tmpSystem_set,_tmpSynced_to_ups,_tmpPushed_to_change_queue,_tmpUuid,_tmpEndpoint_id);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query here happens even when row mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    });
  }

  @Override
  public Maybe<ConsentDbAdapter> fetch(final String purposeId) {
    final String _sql = "SELECT * FROM consents WHERE purpose_id = ?";
    // The argument is bound now, when `fetch` is called, not when the `Maybe` is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (purposeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, purposeId);
    }
    return Maybe.fromCallable(new Callable<ConsentDbAdapter>() {
      @Override
      public ConsentDbAdapter call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPurposeId = _cursor.getColumnIndexOrThrow("purpose_id");
          final int _cursorIndexOfDateTime = _cursor.getColumnIndexOrThrow("date_time");
          final int _cursorIndexOfAuthorized = _cursor.getColumnIndexOrThrow("authorized");
          final int _cursorIndexOfSystemSet = _cursor.getColumnIndexOrThrow("system_set");
          final int _cursorIndexOfSyncedToUps = _cursor.getColumnIndexOrThrow("synced_to_ups");
          final int _cursorIndexOfPushedToChangeQueue = _cursor.getColumnIndexOrThrow("pushed_to_change_queue");
          final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfEndpointId = _cursor.getColumnIndexOrThrow("endpoint_id");
          final ConsentDbAdapter _result;
          // Only the first row is read; `purpose_id` is the primary key, so at most one row can
          // match.
          if(_cursor.moveToFirst()) {
            final String _tmpPurpose_id;
            _tmpPurpose_id = _cursor.getString(_cursorIndexOfPurposeId);
            final long _tmpDate_time;
            _tmpDate_time = _cursor.getLong(_cursorIndexOfDateTime);
            final boolean _tmpAuthorized;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAuthorized);
            _tmpAuthorized = _tmp != 0;
            final boolean _tmpSystem_set;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSystemSet);
            _tmpSystem_set = _tmp_1 != 0;
            final boolean _tmpSynced_to_ups;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSyncedToUps);
            _tmpSynced_to_ups = _tmp_2 != 0;
            final boolean _tmpPushed_to_change_queue;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPushedToChangeQueue);
            _tmpPushed_to_change_queue = _tmp_3 != 0;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpEndpoint_id;
            _tmpEndpoint_id = _cursor.getString(_cursorIndexOfEndpointId);
            _result = new ConsentDbAdapter(_tmpPurpose_id,_tmpDate_time,_tmpAuthorized,_tmpSystem_set,_tmpSynced_to_ups,_tmpPushed_to_change_queue,_tmpUuid,_tmpEndpoint_id);
          } else {
            // `Maybe.fromCallable` treats a null return as completion without a value, so an
            // unknown purpose yields an empty `Maybe` rather than an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    });
  }

  @Override
  public Maybe<Integer> isMarkedPushedToChangeQueue() {
    // Emits the number of rows still at `pushed_to_change_queue = 0`; for example, three unpushed
    // rows emit 3, and 0 means every row has been marked.
    final String _sql = "SELECT count(*) FROM consents WHERE pushed_to_change_queue = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          // `count(*)` without GROUP BY returns exactly one non-null row, so the null branches
          // here are never taken.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    });
  }
}
