/*
 * Implements the Room DAO for the privacy_configs table and the purposes rows that point at it.
 * The constructor builds one insert adapter and three reusable update and delete statements, and
 * each write runs inside its own transaction. loadCurrent and loadPrior return a Maybe that
 * queries only when subscribed. It reads the first row whose is_current flag matches, then fills
 * that row's purposes list through a second query in the same transaction. updateCurrent runs the
 * superclass method inside a transaction, so its steps commit or roll back together.
 */
package com.weather.privacy.data.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.weather.privacy.PrivacyConfig;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class PrivacyConfigDao_Impl extends PrivacyConfigDao {
    /**
     * Every query and transaction in this class goes through this database.
     */
    private final RoomDatabase __db;

    /**
     * Binds a PrivacyConfigDbAdapter to the nine placeholders of an INSERT OR REPLACE.
     */
    private final EntityInsertionAdapter __insertionAdapterOfPrivacyConfigDbAdapter;

    /**
     * This field and the next two hand out a compiled statement through acquire, and it must go
     * back through release after each use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeletePrior;

    private final SharedSQLiteStatement __preparedStmtOfMarkCurrentAsPrior;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * The anonymous subclasses only supply SQL text; Room compiles and pools the statements when
     * they are first acquired.
     */
    public PrivacyConfigDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPrivacyConfigDbAdapter = new EntityInsertionAdapter<PrivacyConfigDbAdapter>(__db) {
            @Override
            public String createQuery() {
                // Placeholder order fixes the bind indexes: id 1, app_id 2, set_id 3, is_current
                // 4, country 5, policy 6, reprompt_days 7, date_time 8, locale_string 9. On a
                // unique-key conflict, REPLACE deletes the old row before inserting.
                return "INSERT OR REPLACE INTO `privacy_configs`(`id`,`app_id`,`set_id`,`is_current`,`country`,`policy`,`reprompt_days`,`date_time`,`locale_string`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    PrivacyConfigDbAdapter value) {
                // Nullable fields bind NULL when absent; is_current, reprompt_days and date_time
                // go straight to bindLong with no null check.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getId());
                }
                if (value.getApp_id() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getApp_id());
                }
                if (value.getSet_id() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getSet_id());
                }
                stmt.bindLong(4, value.is_current());
                if (value.getCountry() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCountry());
                }
                if (value.getPolicy() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPolicy());
                }
                stmt.bindLong(7, value.getReprompt_days());
                stmt.bindLong(8, value.getDate_time());
                if (value.getLocale_string() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getLocale_string());
                }
            }
        };
        this.__preparedStmtOfDeletePrior = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Rows with is_current 0 are the same set that loadPrior reads.
                String _query = "DELETE FROM privacy_configs WHERE is_current = 0";
                return _query;
            }
        };
        this.__preparedStmtOfMarkCurrentAsPrior = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Changes every row with is_current 1, so afterwards no row is current until
                // another one is saved.
                String _query = "UPDATE privacy_configs SET is_current=0 WHERE is_current = 1";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row goes, and on an empty table the statement still
                // succeeds.
                String _query = "DELETE FROM privacy_configs";
                return _query;
            }
        };
    }

    @Override
    public long save(final PrivacyConfigDbAdapter privacyConfig) {
        // insertAndReturnId returns the rowid from the statement's executeInsert. The transaction
        // is marked successful only after the insert, so an exception rolls it back.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfPrivacyConfigDbAdapter.insertAndReturnId(privacyConfig);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateCurrent(final PrivacyConfig privacyConfig, final PurposeDao purposeDao) {
        __db.beginTransaction();
        try {
            // Calls the superclass make on this DAO or on purposeDao join this transaction and
            // roll back together if anything throws before setTransactionSuccessful.
            super.updateCurrent(privacyConfig, purposeDao);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deletePrior() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it goes back to the pool whether or not the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePrior.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeletePrior.release(_stmt);
        }
    }

    @Override
    public void markCurrentAsPrior() {
        // Same acquire, transaction and release order as deletePrior, so a failed update leaves
        // is_current unchanged.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkCurrentAsPrior.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfMarkCurrentAsPrior.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        // Same pattern again, and no rows is not an error.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public Maybe<PrivacyConfigWithPurposesDbAdapter> loadCurrent() {
        // No placeholders, hence the argument count of 0 passed to acquire.
        final String _sql = "SELECT * FROM privacy_configs WHERE is_current = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // fromCallable defers the work until subscription, and each subscription runs call again.
        // A null result makes the Maybe complete empty, while an exception becomes an onError.
        return Maybe.fromCallable(new Callable<PrivacyConfigWithPurposesDbAdapter>() {
            @Override
            public PrivacyConfigWithPurposesDbAdapter call() throws Exception {
                // One transaction covers both the config query and the purposes query, so they see
                // the same database state.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Maps a config id to the list the relation fetch will fill; it holds at
                        // most one key, because only the first row is read.
                        final ArrayMap<Long, ArrayList<PurposeDbAdapter>> _collectionPurposes = new ArrayMap<Long, ArrayList<PurposeDbAdapter>>();
                        // A missing column throws IllegalArgumentException here, and the Maybe
                        // reports it as an error after the cursor closes and the transaction ends
                        // without success.
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfAppId = _cursor.getColumnIndexOrThrow("app_id");
                        final int _cursorIndexOfSetId = _cursor.getColumnIndexOrThrow("set_id");
                        final int _cursorIndexOfIsCurrent = _cursor.getColumnIndexOrThrow("is_current");
                        final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
                        final int _cursorIndexOfPolicy = _cursor.getColumnIndexOrThrow("policy");
                        final int _cursorIndexOfRepromptDays = _cursor.getColumnIndexOrThrow("reprompt_days");
                        final int _cursorIndexOfDateTime = _cursor.getColumnIndexOrThrow("date_time");
                        final int _cursorIndexOfLocaleString = _cursor.getColumnIndexOrThrow("locale_string");
                        final PrivacyConfigWithPurposesDbAdapter _result;
                        // Only the first row is used. With several matching rows, which one comes
                        // first is unspecified, since the query has no ORDER BY. With no rows, the
                        // result is null and the Maybe completes empty.
                        if(_cursor.moveToFirst()) {
                            PrivacyConfigDbAdapter _tmpPrivacyConfig;
                            // The config is null only when all nine columns are NULL; any non-null
                            // column yields a PrivacyConfigDbAdapter.
                            if ( ! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfSetId) && _cursor.isNull(_cursorIndexOfIsCurrent) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfPolicy) && _cursor.isNull(_cursorIndexOfRepromptDays) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfLocaleString))) {
                                final Long _tmpId;
                                // id keeps NULL as a null Long. getString also returns null for
                                // NULL, but getInt and getLong on an SQLite cursor return 0, so
                                // the primitive fields cannot tell NULL from zero.
                                if (_cursor.isNull(_cursorIndexOfId)) {
                                    _tmpId = null;
                                } else {
                                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                                }
                                final String _tmpApp_id;
                                _tmpApp_id = _cursor.getString(_cursorIndexOfAppId);
                                final String _tmpSet_id;
                                _tmpSet_id = _cursor.getString(_cursorIndexOfSetId);
                                final int _tmpIs_current;
                                _tmpIs_current = _cursor.getInt(_cursorIndexOfIsCurrent);
                                final String _tmpCountry;
                                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                                final String _tmpPolicy;
                                _tmpPolicy = _cursor.getString(_cursorIndexOfPolicy);
                                final int _tmpReprompt_days;
                                _tmpReprompt_days = _cursor.getInt(_cursorIndexOfRepromptDays);
                                final long _tmpDate_time;
                                _tmpDate_time = _cursor.getLong(_cursorIndexOfDateTime);
                                final String _tmpLocale_string;
                                _tmpLocale_string = _cursor.getString(_cursorIndexOfLocaleString);
                                _tmpPrivacyConfig = new PrivacyConfigDbAdapter(_tmpId,_tmpApp_id,_tmpSet_id,_tmpIs_current,_tmpCountry,_tmpPolicy,_tmpReprompt_days,_tmpDate_time,_tmpLocale_string);
                            }  else  {
                                _tmpPrivacyConfig = null;
                            }
                            // The wrapper is built even around a null config, so a non-empty
                            // cursor always yields a non-null result.
                            _result = new PrivacyConfigWithPurposesDbAdapter(_tmpPrivacyConfig);
                            final Long _tmpKey;
                            // id is read again as the relation key; when it is NULL, no list is
                            // registered and setPurposes is not called.
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            }
                            if (_tmpKey != null) {
                                // The list registered in the map is the same object passed to
                                // setPurposes, so the relation fetch below appends straight into
                                // it.
                                ArrayList<PurposeDbAdapter> _tmpPurposesCollection = _collectionPurposes.get(_tmpKey);
                                if (_tmpPurposesCollection == null) {
                                    _tmpPurposesCollection = new ArrayList<PurposeDbAdapter>();
                                    _collectionPurposes.put(_tmpKey, _tmpPurposesCollection);
                                }
                                _result.setPurposes(_tmpPurposesCollection);
                            }
                        }  else  {
                            _result = null;
                        }
                        // This runs after the row is read; with an empty map (no row, or a NULL
                        // id) it returns at once without a query.
                        __fetchRelationshippurposesAscomWeatherPrivacyDataDbPurposeDbAdapter(_collectionPurposes);
                        __db.setTransactionSuccessful();
                        // The transaction is marked successful before returning, so endTransaction
                        // in the outer finally commits rather than rolls back.
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            // The pooled query is released only when this Callable is garbage-collected, so it
            // stays bound for every re-subscription.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<PrivacyConfigWithPurposesDbAdapter> loadPrior() {
        // Mirrors loadCurrent with is_current 0. Several prior rows can exist until deletePrior
        // runs, and only the first one the cursor yields is returned.
        final String _sql = "SELECT * FROM privacy_configs WHERE is_current = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<PrivacyConfigWithPurposesDbAdapter>() {
            @Override
            public PrivacyConfigWithPurposesDbAdapter call() throws Exception {
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<PurposeDbAdapter>> _collectionPurposes = new ArrayMap<Long, ArrayList<PurposeDbAdapter>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfAppId = _cursor.getColumnIndexOrThrow("app_id");
                        final int _cursorIndexOfSetId = _cursor.getColumnIndexOrThrow("set_id");
                        final int _cursorIndexOfIsCurrent = _cursor.getColumnIndexOrThrow("is_current");
                        final int _cursorIndexOfCountry = _cursor.getColumnIndexOrThrow("country");
                        final int _cursorIndexOfPolicy = _cursor.getColumnIndexOrThrow("policy");
                        final int _cursorIndexOfRepromptDays = _cursor.getColumnIndexOrThrow("reprompt_days");
                        final int _cursorIndexOfDateTime = _cursor.getColumnIndexOrThrow("date_time");
                        final int _cursorIndexOfLocaleString = _cursor.getColumnIndexOrThrow("locale_string");
                        final PrivacyConfigWithPurposesDbAdapter _result;
                        // As in loadCurrent, an empty cursor gives null and an empty Maybe, not an
                        // error.
                        if(_cursor.moveToFirst()) {
                            PrivacyConfigDbAdapter _tmpPrivacyConfig;
                            if ( ! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfSetId) && _cursor.isNull(_cursorIndexOfIsCurrent) && _cursor.isNull(_cursorIndexOfCountry) && _cursor.isNull(_cursorIndexOfPolicy) && _cursor.isNull(_cursorIndexOfRepromptDays) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfLocaleString))) {
                                final Long _tmpId;
                                if (_cursor.isNull(_cursorIndexOfId)) {
                                    _tmpId = null;
                                } else {
                                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                                }
                                final String _tmpApp_id;
                                _tmpApp_id = _cursor.getString(_cursorIndexOfAppId);
                                final String _tmpSet_id;
                                _tmpSet_id = _cursor.getString(_cursorIndexOfSetId);
                                final int _tmpIs_current;
                                _tmpIs_current = _cursor.getInt(_cursorIndexOfIsCurrent);
                                final String _tmpCountry;
                                _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                                final String _tmpPolicy;
                                _tmpPolicy = _cursor.getString(_cursorIndexOfPolicy);
                                final int _tmpReprompt_days;
                                _tmpReprompt_days = _cursor.getInt(_cursorIndexOfRepromptDays);
                                final long _tmpDate_time;
                                _tmpDate_time = _cursor.getLong(_cursorIndexOfDateTime);
                                final String _tmpLocale_string;
                                _tmpLocale_string = _cursor.getString(_cursorIndexOfLocaleString);
                                _tmpPrivacyConfig = new PrivacyConfigDbAdapter(_tmpId,_tmpApp_id,_tmpSet_id,_tmpIs_current,_tmpCountry,_tmpPolicy,_tmpReprompt_days,_tmpDate_time,_tmpLocale_string);
                            }  else  {
                                _tmpPrivacyConfig = null;
                            }
                            _result = new PrivacyConfigWithPurposesDbAdapter(_tmpPrivacyConfig);
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            }
                            if (_tmpKey != null) {
                                ArrayList<PurposeDbAdapter> _tmpPurposesCollection = _collectionPurposes.get(_tmpKey);
                                if (_tmpPurposesCollection == null) {
                                    _tmpPurposesCollection = new ArrayList<PurposeDbAdapter>();
                                    _collectionPurposes.put(_tmpKey, _tmpPurposesCollection);
                                }
                                _result.setPurposes(_tmpPurposesCollection);
                            }
                        }  else  {
                            _result = null;
                        }
                        // The purposes lookup runs inside the same transaction as the prior-row
                        // query, so both read one consistent state.
                        __fetchRelationshippurposesAscomWeatherPrivacyDataDbPurposeDbAdapter(_collectionPurposes);
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Appends to each list in _map the purposes rows whose privacy_config_id equals its key. Keys
     * are split into batches so that no single IN query binds more than
     * RoomDatabase.MAX_BIND_PARAMETER_CNT parameters.
     */
    private void __fetchRelationshippurposesAscomWeatherPrivacyDataDbPurposeDbAdapter(
            final ArrayMap<Long, ArrayList<PurposeDbAdapter>> _map) {
        Set<Long> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Example with N as the limit and 2N+2 keys: the loop recurses with N keys, then N, then
        // the remaining 2. The batch maps hold the same list objects as _map, so rows still land
        // in the caller's lists.
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            ArrayMap<Long, ArrayList<PurposeDbAdapter>> _tmpInnerMap = new ArrayMap<Long, ArrayList<PurposeDbAdapter>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    __fetchRelationshippurposesAscomWeatherPrivacyDataDbPurposeDbAdapter(_tmpInnerMap);
                    _tmpInnerMap = new ArrayMap<Long, ArrayList<PurposeDbAdapter>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Flushes the last partial batch; it is skipped when the key count is an exact
            // multiple of the limit, because the loop already sent every key.
            if (_tmpIndex > 0) {
                __fetchRelationshippurposesAscomWeatherPrivacyDataDbPurposeDbAdapter(_tmpInnerMap);
            }
            // Returning here keeps the oversized map from being bound as one query.
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // One ? per key is appended below; for example, two keys give IN (?,?).
        _stringBuilder.append("SELECT `id`,`title`,`short_description`,`long_description_web_page`,`privacy_config_id`,`onboardingComplete` FROM `purposes` WHERE `privacy_config_id` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count must equal the number of placeholders so acquire sizes its binding
        // slots correctly.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys bind from index 1 in ArrayMap key order, matching the placeholder positions. A null
        // key binds NULL, which an IN comparison never matches.
        for (Long _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        final Cursor _cursor = __db.query(_stmt);
        try {
            // getColumnIndex returns -1 instead of throwing; then nothing is added, and finally
            // still closes the cursor.
            final int _itemKeyIndex = _cursor.getColumnIndex("privacy_config_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfShortDescription = _cursor.getColumnIndexOrThrow("short_description");
            final int _cursorIndexOfLongDescriptionWebPage = _cursor.getColumnIndexOrThrow("long_description_web_page");
            final int _cursorIndexOfForeignKey = _cursor.getColumnIndexOrThrow("privacy_config_id");
            final int _cursorIndexOfOnboardingComplete = _cursor.getColumnIndexOrThrow("onboardingComplete");
            while(_cursor.moveToNext()) {
                final Long _tmpKey;
                // Rows with a NULL foreign key, or with a key absent from _map, add nothing.
                if (_cursor.isNull(_itemKeyIndex)) {
                    _tmpKey = null;
                } else {
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                }
                if (_tmpKey != null) {
                    final ArrayList<PurposeDbAdapter> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final PurposeDbAdapter _item_1;
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpShort_description;
                        _tmpShort_description = _cursor.getString(_cursorIndexOfShortDescription);
                        final String _tmpLong_description_web_page;
                        _tmpLong_description_web_page = _cursor.getString(_cursorIndexOfLongDescriptionWebPage);
                        final long _tmpPrivacy_config_id;
                        _tmpPrivacy_config_id = _cursor.getLong(_cursorIndexOfForeignKey);
                        final Boolean _tmpOnboarding_complete;
                        final Integer _tmp;
                        // The integer column maps three ways: NULL to null, 0 to false, and any
                        // other value to true, so 1 and 2 both give true.
                        if (_cursor.isNull(_cursorIndexOfOnboardingComplete)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfOnboardingComplete);
                        }
                        if (_tmp == null) {
                            _tmpOnboarding_complete = null;
                        } else {
                            _tmpOnboarding_complete = _tmp != 0;
                        }
                        _item_1 = new PurposeDbAdapter(_tmpId,_tmpTitle,_tmpShort_description,_tmpLong_description_web_page,_tmpPrivacy_config_id,_tmpOnboarding_complete);
                        // Each matching row adds its own entry, so the list keeps the cursor's
                        // order and any duplicate rows.
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            _cursor.close();
        }
    }
}
