/*
 * Builds the SQLite open helper for the consent database and hands out its data-access object.
 * `createOpenHelper` registers a delegate at schema version 8 that creates or drops the `consents`
 * table and forwards create and open events to registered callbacks. On migration, the delegate
 * compares the live table's columns with the expected ones and throws if they differ. `consentDao`
 * creates one `ConsentDao_Impl` lazily with double-checked locking. `clearAllTables` empties the
 * table inside a transaction and refuses to run on the main thread.
 */
package com.weather.android.profilekit.consent;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class ConsentDatabase_Impl extends ConsentDatabase {
  /**
   * Volatile so a thread taking the unlocked fast path in `consentDao` sees a fully constructed
   * object.
   */
  private volatile ConsentDao _consentDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `purpose_id` is the primary key the DAO's INSERT OR REPLACE relies on; the four flags
        // are INTEGER NOT NULL and hold 0 or 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `consents` (`purpose_id` TEXT NOT NULL, `date_time` INTEGER NOT NULL, `authorized` INTEGER NOT NULL, `system_set` INTEGER NOT NULL, `synced_to_ups` INTEGER NOT NULL, `pushed_to_change_queue` INTEGER NOT NULL, `uuid` TEXT, `endpoint_id` TEXT, PRIMARY KEY(`purpose_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash passed to `RoomOpenHelper` below, which Room compares on later
        // opens to detect a schema mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a008ca8f48bb33d1a0a1129517a41fe2\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `consents`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle is stored before the invalidation tracker starts and before
        // callbacks run, so both see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsConsents = new HashMap<String, TableInfo.Column>(8);
        // The third argument marks NOT NULL and the last gives the primary-key position: 1 for
        // `purpose_id`, 0 for every other column, matching the CREATE TABLE above.
        _columnsConsents.put("purpose_id", new TableInfo.Column("purpose_id", "TEXT", true, 1));
        _columnsConsents.put("date_time", new TableInfo.Column("date_time", "INTEGER", true, 0));
        _columnsConsents.put("authorized", new TableInfo.Column("authorized", "INTEGER", true, 0));
        _columnsConsents.put("system_set", new TableInfo.Column("system_set", "INTEGER", true, 0));
        _columnsConsents.put("synced_to_ups", new TableInfo.Column("synced_to_ups", "INTEGER", true, 0));
        _columnsConsents.put("pushed_to_change_queue", new TableInfo.Column("pushed_to_change_queue", "INTEGER", true, 0));
        _columnsConsents.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        _columnsConsents.put("endpoint_id", new TableInfo.Column("endpoint_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConsents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConsents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConsents = new TableInfo("consents", _columnsConsents, _foreignKeysConsents, _indicesConsents);
        final TableInfo _existingConsents = TableInfo.read(_db, "consents");
        // Any difference in column name, type, nullability or key position fails the open, putting
        // both table descriptions in the message.
        if (! _infoConsents.equals(_existingConsents)) {
          throw new IllegalStateException("Migration didn't properly handle consents(com.weather.android.profilekit.consent.ConsentDbAdapter).\n"
                  + " Expected:\n" + _infoConsents + "\n"
                  + " Found:\n" + _existingConsents);
        }
      }
    }, "a008ca8f48bb33d1a0a1129517a41fe2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory from the configuration decides which SQLite implementation actually opens the
    // file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the delete below blocks on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deletes every row but keeps the table, so no schema work is needed afterwards.
      _db.execSQL("DELETE FROM `consents`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only `consents` is tracked, so observers are notified of changes to that table alone.
    return new InvalidationTracker(this, "consents");
  }

  @Override
  public ConsentDao consentDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads from each creating one.
    if (_consentDao != null) {
      return _consentDao;
    } else {
      synchronized(this) {
        if(_consentDao == null) {
          _consentDao = new ConsentDao_Impl(this);
        }
        return _consentDao;
      }
    }
  }
}
