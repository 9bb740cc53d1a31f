/*
 * Opens the SQLite database that holds privacy configurations and the purposes that belong to
 * them, creating both tables on first use and checking their shape after a migration.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, validates and opens the
 * tables; onOpen turns on foreign keys so purposes are removed along with their config.
 * clearAllTables empties both tables in one transaction. Each DAO accessor builds its DAO once, on
 * first call, and then hands back that same instance, bound to this database.
 */
package com.weather.privacy.data.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class PrivacyKitDb_Impl extends PrivacyKitDb {
  /**
   * Volatile so a thread that skips the synchronized block in the accessors still sees a fully
   * built DAO.
   */
  private volatile PrivacyConfigDao _privacyConfigDao;

  private volatile PurposeDao _purposeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 10 passed to the delegate is the schema version, and the two strings after the delegate
    // are identity hashes that RoomOpenHelper compares with room_master_table when it opens an
    // existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is an autoincrementing key, and locale_string is the only column here that may hold
        // NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `privacy_configs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `app_id` TEXT NOT NULL, `set_id` TEXT NOT NULL, `is_current` INTEGER NOT NULL, `country` TEXT NOT NULL, `policy` TEXT NOT NULL, `reprompt_days` INTEGER NOT NULL, `date_time` INTEGER NOT NULL, `locale_string` TEXT)");
        // A unique index on is_current allows at most one row for each value of that column.
        _db.execSQL("CREATE UNIQUE INDEX `index_privacy_configs_is_current` ON `privacy_configs` (`is_current`)");
        // The composite key lets the same purpose id appear once under each config. ON DELETE
        // CASCADE removes a config's purposes when the config row is deleted, but only while
        // foreign keys are enabled (see onOpen).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `purposes` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `short_description` TEXT NOT NULL, `long_description_web_page` TEXT NOT NULL, `privacy_config_id` INTEGER NOT NULL, `onboardingComplete` INTEGER, PRIMARY KEY(`id`, `privacy_config_id`), FOREIGN KEY(`privacy_config_id`) REFERENCES `privacy_configs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_purposes_privacy_config_id` ON `purposes` (`privacy_config_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single identity row, which is overwritten
        // on each create.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5504b4da9b800becfaa6b41ece046aa1\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `privacy_configs`");
        _db.execSQL("DROP TABLE IF EXISTS `purposes`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected table description by hand and compares it with what TableInfo.read
        // finds in the file. In each Column, the third argument is notNull and the fourth is the
        // 1-based primary key position (0 means not in the key). id is not notNull because it is
        // declared INTEGER PRIMARY KEY without NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPrivacyConfigs = new HashMap<String, TableInfo.Column>(9);
        _columnsPrivacyConfigs.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsPrivacyConfigs.put("app_id", new TableInfo.Column("app_id", "TEXT", true, 0));
        _columnsPrivacyConfigs.put("set_id", new TableInfo.Column("set_id", "TEXT", true, 0));
        _columnsPrivacyConfigs.put("is_current", new TableInfo.Column("is_current", "INTEGER", true, 0));
        _columnsPrivacyConfigs.put("country", new TableInfo.Column("country", "TEXT", true, 0));
        _columnsPrivacyConfigs.put("policy", new TableInfo.Column("policy", "TEXT", true, 0));
        _columnsPrivacyConfigs.put("reprompt_days", new TableInfo.Column("reprompt_days", "INTEGER", true, 0));
        _columnsPrivacyConfigs.put("date_time", new TableInfo.Column("date_time", "INTEGER", true, 0));
        _columnsPrivacyConfigs.put("locale_string", new TableInfo.Column("locale_string", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivacyConfigs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrivacyConfigs = new HashSet<TableInfo.Index>(1);
        _indicesPrivacyConfigs.add(new TableInfo.Index("index_privacy_configs_is_current", true, Arrays.asList("is_current")));
        final TableInfo _infoPrivacyConfigs = new TableInfo("privacy_configs", _columnsPrivacyConfigs, _foreignKeysPrivacyConfigs, _indicesPrivacyConfigs);
        final TableInfo _existingPrivacyConfigs = TableInfo.read(_db, "privacy_configs");
        // Any difference in columns, foreign keys or indices aborts the open and reports both
        // descriptions in the message.
        if (! _infoPrivacyConfigs.equals(_existingPrivacyConfigs)) {
          throw new IllegalStateException("Migration didn't properly handle privacy_configs(com.weather.privacy.data.db.PrivacyConfigDbAdapter).\n"
                  + " Expected:\n" + _infoPrivacyConfigs + "\n"
                  + " Found:\n" + _existingPrivacyConfigs);
        }
        final HashMap<String, TableInfo.Column> _columnsPurposes = new HashMap<String, TableInfo.Column>(6);
        _columnsPurposes.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsPurposes.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsPurposes.put("short_description", new TableInfo.Column("short_description", "TEXT", true, 0));
        _columnsPurposes.put("long_description_web_page", new TableInfo.Column("long_description_web_page", "TEXT", true, 0));
        // Position 2 here and 1 on id give the key order (id, privacy_config_id), which must match
        // PRIMARY KEY in createAllTables.
        _columnsPurposes.put("privacy_config_id", new TableInfo.Column("privacy_config_id", "INTEGER", true, 2));
        _columnsPurposes.put("onboardingComplete", new TableInfo.Column("onboardingComplete", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPurposes = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, then the ON DELETE action (CASCADE), then the ON
        // UPDATE action (NO ACTION), then the local and referenced columns.
        _foreignKeysPurposes.add(new TableInfo.ForeignKey("privacy_configs", "CASCADE", "NO ACTION",Arrays.asList("privacy_config_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPurposes = new HashSet<TableInfo.Index>(1);
        _indicesPurposes.add(new TableInfo.Index("index_purposes_privacy_config_id", false, Arrays.asList("privacy_config_id")));
        final TableInfo _infoPurposes = new TableInfo("purposes", _columnsPurposes, _foreignKeysPurposes, _indicesPurposes);
        final TableInfo _existingPurposes = TableInfo.read(_db, "purposes");
        if (! _infoPurposes.equals(_existingPurposes)) {
          throw new IllegalStateException("Migration didn't properly handle purposes(com.weather.privacy.data.db.PurposeDbAdapter).\n"
                  + " Expected:\n" + _infoPurposes + "\n"
                  + " Found:\n" + _existingPurposes);
        }
      }
    }, "5504b4da9b800becfaa6b41ece046aa1", "fa6bf9aeffb2fa6b3dd3f762328436f7");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Foreign keys are off while the tables are emptied, so the order of the deletes is free.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      _db.execSQL("PRAGMA foreign_keys = FALSE");
      super.beginTransaction();
      _db.execSQL("DELETE FROM `privacy_configs`");
      _db.execSQL("DELETE FROM `purposes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.execSQL("PRAGMA foreign_keys = TRUE");
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are told about writes only to the tables named here.
    return new InvalidationTracker(this, "privacy_configs", "purposes");
  }

  @Override
  public PrivacyConfigDao privacyConfigDao() {
    // Double-checked locking: the unsynchronized read serves the common case, and the second check
    // inside the lock stops two threads from each building a DAO.
    if (_privacyConfigDao != null) {
      return _privacyConfigDao;
    } else {
      synchronized(this) {
        if(_privacyConfigDao == null) {
          _privacyConfigDao = new PrivacyConfigDao_Impl(this);
        }
        return _privacyConfigDao;
      }
    }
  }

  @Override
  public PurposeDao purposeDao() {
    if (_purposeDao != null) {
      return _purposeDao;
    } else {
      synchronized(this) {
        if(_purposeDao == null) {
          _purposeDao = new PurposeDao_Impl(this);
        }
        return _purposeDao;
      }
    }
  }
}
