/*
 * Reads and writes rows of the purposes table through the Room database passed to the constructor.
 * The constructor prepares an insert adapter and three reusable update or delete statements. save
 * and the two onboarding setters each run inside their own transaction. isOnboardingComplete
 * queries right away, while fetch defers its query into an RxJava Maybe. onboardingComplete is
 * stored as NULL, 0 or 1 and maps to a nullable Boolean on both the write and read paths.
 */
package com.weather.privacy.data.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Maybe;

import java.util.List;
import java.util.concurrent.Callable;

public final class PurposeDao_Impl implements PurposeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPurposeDbAdapter;

  private final SharedSQLiteStatement __preparedStmtOfSetOnboardingRequired;

  private final SharedSQLiteStatement __preparedStmtOfSetOnboardingComplete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PurposeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurposeDbAdapter = new EntityInsertionAdapter<PurposeDbAdapter>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row with the same (id, privacy_config_id) overwrites the stored one
        // instead of failing.
        return "INSERT OR REPLACE INTO `purposes`(`id`,`title`,`short_description`,`long_description_web_page`,`privacy_config_id`,`onboardingComplete`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurposeDbAdapter value) {
        // A null getter value binds SQL NULL, which the NOT NULL columns reject, so the insert
        // throws.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getShort_description() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getShort_description());
        }
        if (value.getLong_description_web_page() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLong_description_web_page());
        }
        stmt.bindLong(5, value.getPrivacy_config_id());
        final Integer _tmp;
        // TRUE binds 1 and FALSE binds 0, while a null Boolean stays NULL in the column.
        _tmp = value.getOnboardingComplete() == null ? null : (value.getOnboardingComplete() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
      }
    };
    this.__preparedStmtOfSetOnboardingRequired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The filter is on id alone, so every row with this purpose id is changed, across all
        // configs.
        final String _query = "UPDATE purposes SET onboardingComplete = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetOnboardingComplete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE purposes SET onboardingComplete = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every purpose row, whatever config it belongs to.
        final String _query = "DELETE from purposes";
        return _query;
      }
    };
  }

  @Override
  public void save(List<PurposeDbAdapter> purposeDbAdapters) {
    // Running the whole list in one transaction means an exception partway rolls back the rows
    // already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPurposeDbAdapter.insert(purposeDbAdapters);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setOnboardingRequired(String id) {
    // acquire hands out a shared compiled statement. Releasing it in the finally block, after the
    // transaction ends, lets later calls reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetOnboardingRequired.acquire();
    __db.beginTransaction();
    try {
      // A null id binds NULL, and id = NULL matches no row, so nothing is updated.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetOnboardingRequired.release(_stmt);
    }
  }

  @Override
  public void setOnboardingComplete(String id) {
    // Same flow as setOnboardingRequired, but it writes 1.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetOnboardingComplete.acquire();
    __db.beginTransaction();
    try {
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetOnboardingComplete.release(_stmt);
    }
  }

  /**
   * Returns the stored value (1 or 0), or 0 when no purpose has this id. If several configs hold
   * the id, only the first row the cursor yields is read.
   */
  @Override
  public int isOnboardingComplete(String id) {
    final String _sql = "SELECT onboardingComplete FROM purposes WHERE id = ?";
    // Takes a pooled query with one bind slot. The finally block closes the cursor and then
    // returns the query to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Maybe<PurposeDbAdapter> fetch(String id) {
    // The id is bound now, but the query runs in call(), once for each subscription to the Maybe.
    final String _sql = "SELECT * FROM purposes WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    return Maybe.fromCallable(new Callable<PurposeDbAdapter>() {
      @Override
      public PurposeDbAdapter call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfShortDescription = _cursor.getColumnIndexOrThrow("short_description");
          final int _cursorIndexOfLongDescriptionWebPage = _cursor.getColumnIndexOrThrow("long_description_web_page");
          final int _cursorIndexOfPrivacyConfigId = _cursor.getColumnIndexOrThrow("privacy_config_id");
          final int _cursorIndexOfOnboardingComplete = _cursor.getColumnIndexOrThrow("onboardingComplete");
          final PurposeDbAdapter _result;
          // With no matching row the callable returns null, and Maybe.fromCallable then completes
          // without emitting an item.
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpShort_description;
            _tmpShort_description = _cursor.getString(_cursorIndexOfShortDescription);
            final String _tmpLong_description_web_page;
            _tmpLong_description_web_page = _cursor.getString(_cursorIndexOfLongDescriptionWebPage);
            final long _tmpPrivacy_config_id;
            _tmpPrivacy_config_id = _cursor.getLong(_cursorIndexOfPrivacyConfigId);
            final Boolean _tmpOnboardingComplete;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfOnboardingComplete)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfOnboardingComplete);
            }
            // Any nonzero value becomes TRUE, so a stored 1 gives TRUE and 0 gives FALSE, while
            // NULL stays null.
            _tmpOnboardingComplete = _tmp == null ? null : _tmp != 0;
            _result = new PurposeDbAdapter(_tmpId,_tmpTitle,_tmpShort_description,_tmpLong_description_web_page,_tmpPrivacy_config_id,_tmpOnboardingComplete);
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
        // The statement goes back to the pool only when this callable is finalized, because each
        // new subscription runs the query again.
        _statement.release();
      }
    });
  }
}
