/*
 * Concrete AlexDb that supplies the SQLite open helper, the version 15 table schema, a schema
 * check after migrations, invalidation tracking, bulk clearing and lazily created DAOs.
 * `createOpenHelper` wraps a RoomOpenHelper delegate. On a new file it runs `createAllTables`; on
 * an upgrade it runs migrations and then `validateMigration`; on every open it records the
 * database and starts the invalidation tracker. The identity hash stored in room_master_table is
 * checked on open to catch a schema that does not match. Each DAO field is created once under the
 * database's own monitor.
 */
package com.ve.demo.dbhelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlexDb_Impl extends AlexDb {
  // Volatile, so a thread that reads a non-null value from the unsynchronized fast path sees a
  // fully built DAO.
  private volatile VideoDao _videoDao;

  private volatile BeanDao _beanDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 15 must match the @Database version, or Room cannot decide whether to create or migrate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Gives the final shape that the migration chain must also produce; `validateMigration`
        // compares against these same columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `videoList` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mPath` TEXT, `createTime` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `mType` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `beanList` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryId` INTEGER NOT NULL, `categoryName` TEXT, `materialId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `isMaterial` INTEGER NOT NULL, `url` TEXT, `cover` TEXT, `name` TEXT, `enName` TEXT, `updateTime` INTEGER NOT NULL, `localPath` TEXT, `duration` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `userList` (`userId` TEXT NOT NULL, `userBeanData` TEXT, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash, which RoomOpenHelper compares on open with the first
        // hash passed to its constructor below; the second hash there is the legacy fallback.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e9bf3e187ea90b72914adddb1f8b3242\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when the destructive fallback rebuilds the database before `createAllTables` runs
        // again.
        _db.execSQL("DROP TABLE IF EXISTS `videoList`");
        _db.execSQL("DROP TABLE IF EXISTS `beanList`");
        _db.execSQL("DROP TABLE IF EXISTS `userList`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // `mCallbacks` holds callbacks registered on the builder and is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // `mDatabase` is set before the tracker starts, because the tracker works on this open
        // connection.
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
        final HashMap<String, TableInfo.Column> _columnsVideoList = new HashMap<String, TableInfo.Column>(5);
        // Arguments are name, declared type, NOT NULL flag and primary key position: 1 marks the
        // first key column and 0 a column outside the key.
        _columnsVideoList.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1));
        _columnsVideoList.put("mPath", new TableInfo.Column("mPath", "TEXT", false, 0));
        _columnsVideoList.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsVideoList.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsVideoList.put("mType", new TableInfo.Column("mType", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoList = new TableInfo("videoList", _columnsVideoList, _foreignKeysVideoList, _indicesVideoList);
        final TableInfo _existingVideoList = TableInfo.read(_db, "videoList");
        // Throws instead of opening a database whose shape does not match the entities, and the
        // message shows both the expected and the found layout.
        if (! _infoVideoList.equals(_existingVideoList)) {
          throw new IllegalStateException("Migration didn't properly handle videoList(com.ve.demo.model.VideoInfo).\n"
                  + " Expected:\n" + _infoVideoList + "\n"
                  + " Found:\n" + _existingVideoList);
        }
        final HashMap<String, TableInfo.Column> _columnsBeanList = new HashMap<String, TableInfo.Column>(13);
        _columnsBeanList.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1));
        _columnsBeanList.put("categoryId", new TableInfo.Column("categoryId", "INTEGER", true, 0));
        _columnsBeanList.put("categoryName", new TableInfo.Column("categoryName", "TEXT", false, 0));
        _columnsBeanList.put("materialId", new TableInfo.Column("materialId", "INTEGER", true, 0));
        _columnsBeanList.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsBeanList.put("isMaterial", new TableInfo.Column("isMaterial", "INTEGER", true, 0));
        _columnsBeanList.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsBeanList.put("cover", new TableInfo.Column("cover", "TEXT", false, 0));
        _columnsBeanList.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsBeanList.put("enName", new TableInfo.Column("enName", "TEXT", false, 0));
        _columnsBeanList.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
        _columnsBeanList.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0));
        _columnsBeanList.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeanList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeanList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeanList = new TableInfo("beanList", _columnsBeanList, _foreignKeysBeanList, _indicesBeanList);
        final TableInfo _existingBeanList = TableInfo.read(_db, "beanList");
        if (! _infoBeanList.equals(_existingBeanList)) {
          throw new IllegalStateException("Migration didn't properly handle beanList(com.ve.demo.model.MBean).\n"
                  + " Expected:\n" + _infoBeanList + "\n"
                  + " Found:\n" + _existingBeanList);
        }
        final HashMap<String, TableInfo.Column> _columnsUserList = new HashMap<String, TableInfo.Column>(2);
        _columnsUserList.put("userId", new TableInfo.Column("userId", "TEXT", true, 1));
        _columnsUserList.put("userBeanData", new TableInfo.Column("userBeanData", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserList = new TableInfo("userList", _columnsUserList, _foreignKeysUserList, _indicesUserList);
        final TableInfo _existingUserList = TableInfo.read(_db, "userList");
        if (! _infoUserList.equals(_existingUserList)) {
          throw new IllegalStateException("Migration didn't properly handle userList(com.ve.demo.model.MUserBean).\n"
                  + " Expected:\n" + _infoUserList + "\n"
                  + " Found:\n" + _existingUserList);
        }
      }
    }, "e9bf3e187ea90b72914adddb1f8b3242", "ace95b2f8c8760c06cbeab39a9a6adf2");
    // Uses the name given to the builder ("jwr.db" from `AlexDb.create`) and attaches the callback
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers of these three tables are notified after writes to them.
    return new InvalidationTracker(this, "videoList","beanList","userList");
  }

  @Override
  public void clearAllTables() {
    // The check is skipped when allowMainThreadQueries was set on the builder, as `AlexDb.create`
    // does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Runs all three deletes in one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `videoList`");
      _db.execSQL("DELETE FROM `beanList`");
      _db.execSQL("DELETE FROM `userList`");
      super.setTransactionSuccessful();
    } finally {
      // In the finally block, the transaction ends even if a DELETE throws; an unsuccessful
      // transaction rolls back.
      super.endTransaction();
      // A full checkpoint moves write-ahead log pages into the main file before compacting.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when this call is nested inside an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VideoDao videoDao() {
    // Double-checked creation: a fast path with no lock, then a re-check under the lock, so at
    // most one VideoDao_Impl is ever built.
    if (_videoDao != null) {
      return _videoDao;
    } else {
      synchronized(this) {
        if(_videoDao == null) {
          _videoDao = new VideoDao_Impl(this);
        }
        return _videoDao;
      }
    }
  }

  @Override
  public BeanDao beanDao() {
    if (_beanDao != null) {
      return _beanDao;
    } else {
      // Uses the same monitor as the other DAO getters, so the first creation of one DAO briefly
      // blocks the first creation of the others.
      synchronized(this) {
        if(_beanDao == null) {
          _beanDao = new BeanDao_Impl(this);
        }
        return _beanDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
