/*
 * Reads and writes MBean rows in the beanList table through Room. Each write uses one of four
 * statement holders built once in the constructor. The write runs inside a transaction that is
 * marked successful and then ended in finally, so a thrown exception skips the success mark and
 * the work is rolled back. Each read runs a SELECT, copies every cursor row into a new MBean, and
 * releases the cursor and the pooled query object in finally. All holders share the one
 * RoomDatabase passed to the constructor.
 */
package com.ve.demo.dbhelper;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ve.demo.model.MBean;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked","deprecation"})
public final class BeanDao_Impl implements BeanDao {
  // Database that owns the connection and transactions every statement below runs on.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE used by insert, keeping its compiled statement for
  // reuse across calls.
  private final EntityInsertionAdapter __insertionAdapterOfMBean;

  // Deletes by the bean's Id only; every other field of the passed bean is ignored.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMBean;

  // Rewrites all thirteen columns of the row whose Id equals the bean's Id.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMBean;

  // Pooled DELETE used by deleteBeanById; it is taken with acquire and must be handed back with
  // release after each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBeanById;

  public BeanDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMBean = new EntityInsertionAdapter<MBean>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound Id of 0 into NULL, so a bean whose Id is still 0 is written without
        // a key of its own. Any other Id that matches an existing row makes REPLACE overwrite that
        // row.
        return "INSERT OR REPLACE INTO `beanList`(`Id`,`categoryId`,`categoryName`,`materialId`,`type`,`isMaterial`,`url`,`cover`,`name`,`enName`,`updateTime`,`localPath`,`duration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MBean value) {
        // Positions 1 to 13 must follow the column order in createQuery, so a new MBean column has
        // to be added in both places.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCategoryId());
        // Null text fields are bound as SQL NULL instead of being passed to bindString. Numeric
        // fields are bound as they are.
        if (value.getCategoryName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCategoryName());
        }
        stmt.bindLong(4, value.getMaterialId());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getIsMaterial());
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getCover() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCover());
        }
        if (value.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getName());
        }
        if (value.getEnName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEnName());
        }
        stmt.bindLong(11, value.getUpdateTime());
        if (value.getLocalPath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLocalPath());
        }
        stmt.bindLong(13, value.getDuration());
      }
    };
    this.__deletionAdapterOfMBean = new EntityDeletionOrUpdateAdapter<MBean>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `beanList` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MBean value) {
        // Only the key is bound, so a bean with just its Id set is enough to delete its row. The
        // count is 0 when no row has that Id.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMBean = new EntityDeletionOrUpdateAdapter<MBean>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw from this statement instead of replacing
        // another row. The caller's transaction then ends without success and is rolled back.
        return "UPDATE OR ABORT `beanList` SET `Id` = ?,`categoryId` = ?,`categoryName` = ?,`materialId` = ?,`type` = ?,`isMaterial` = ?,`url` = ?,`cover` = ?,`name` = ?,`enName` = ?,`updateTime` = ?,`localPath` = ?,`duration` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MBean value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCategoryId());
        if (value.getCategoryName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCategoryName());
        }
        stmt.bindLong(4, value.getMaterialId());
        stmt.bindLong(5, value.getType());
        stmt.bindLong(6, value.getIsMaterial());
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getCover() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCover());
        }
        if (value.getName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getName());
        }
        if (value.getEnName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEnName());
        }
        stmt.bindLong(11, value.getUpdateTime());
        if (value.getLocalPath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLocalPath());
        }
        stmt.bindLong(13, value.getDuration());
        // Parameter 14 is the WHERE key and repeats parameter 1, so the Id column is rewritten
        // with its own value. Example: a bean with Id 7 updates only row 7, and if no row 7 exists
        // nothing changes and the count is 0.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfDeleteBeanById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has the same effect as the deletion adapter but takes a raw id, so callers need no
        // MBean.
        final String _query = "DELETE  FROM beanList where Id=?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final MBean list) {
    __db.beginTransaction();
    try {
      // insertAndReturnId gives back the row id of the row just written.
      Long _result = __insertionAdapterOfMBean.insertAndReturnId(list);
      // Marking success before endTransaction is what commits. If the insert throws, this line is
      // skipped and the finally block rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final MBean list) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows the DELETE removed.
      _total +=__deletionAdapterOfMBean.handle(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final MBean list) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total +=__updateAdapterOfMBean.handle(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(final List<MBean> list) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the update once per bean and sums the counts, so three beans of which
      // two exist return 2. All of them run in one transaction, so a failure in any one undoes the
      // rest.
      _total +=__updateAdapterOfMBean.handleMultiple(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(final MBean... list) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // Same as the List overload but for a varargs array; an empty array updates nothing and
      // returns 0.
      _total +=__updateAdapterOfMBean.handleMultiple(list);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteBeanById(final int id) {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the pool whether or not the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeanById.acquire();
    __db.beginTransaction();
    try {
      // The id is bound on every call because the pooled statement is reused from call to call.
      _stmt.bindLong(1, id);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBeanById.release(_stmt);
    }
  }

  @Override
  public List<MBean> getAll() {
    // Highest Id first. The 0 passed to acquire is the number of bind arguments this query takes.
    final String _sql = "SELECT * FROM beanList order by Id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cursor is closed in finally even if mapping a row throws partway through.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up once by name before the loop. getColumnIndexOrThrow throws if any of
      // these columns is absent, so renaming a column means changing it here too.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
      final int _cursorIndexOfCategoryName = _cursor.getColumnIndexOrThrow("categoryName");
      final int _cursorIndexOfMaterialId = _cursor.getColumnIndexOrThrow("materialId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfIsMaterial = _cursor.getColumnIndexOrThrow("isMaterial");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnName = _cursor.getColumnIndexOrThrow("enName");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      // Presizing to the row count avoids regrowth; an empty table yields an empty list, not null.
      final List<MBean> _result = new ArrayList<MBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MBean _item;
        _item = new MBean();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setCategoryId(_cursor.getInt(_cursorIndexOfCategoryId));
        // getString returns null for a NULL text column, which mirrors the null binding in the
        // write adapters.
        _item.setCategoryName(_cursor.getString(_cursorIndexOfCategoryName));
        _item.setMaterialId(_cursor.getInt(_cursorIndexOfMaterialId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setIsMaterial(_cursor.getInt(_cursorIndexOfIsMaterial));
        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
        _item.setCover(_cursor.getString(_cursorIndexOfCover));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setEnName(_cursor.getString(_cursorIndexOfEnName));
        // updateTime is read with getLong; every other numeric column is read with getInt.
        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        _item.setLocalPath(_cursor.getString(_cursorIndexOfLocalPath));
        _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's shared pool, so it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public List<MBean> getAllByType(final int type) {
    // LIKE with an integer argument and no wildcard compares text forms, so type 3 matches only
    // rows whose type reads as 3. Results come highest Id first.
    final String _sql = "SELECT * FROM beanList where type like? order by Id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Index 1 is the single placeholder; the int is bound as a long.
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
      final int _cursorIndexOfCategoryName = _cursor.getColumnIndexOrThrow("categoryName");
      final int _cursorIndexOfMaterialId = _cursor.getColumnIndexOrThrow("materialId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfIsMaterial = _cursor.getColumnIndexOrThrow("isMaterial");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnName = _cursor.getColumnIndexOrThrow("enName");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final List<MBean> _result = new ArrayList<MBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MBean _item;
        _item = new MBean();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setCategoryId(_cursor.getInt(_cursorIndexOfCategoryId));
        _item.setCategoryName(_cursor.getString(_cursorIndexOfCategoryName));
        _item.setMaterialId(_cursor.getInt(_cursorIndexOfMaterialId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setIsMaterial(_cursor.getInt(_cursorIndexOfIsMaterial));
        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
        _item.setCover(_cursor.getString(_cursorIndexOfCover));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setEnName(_cursor.getString(_cursorIndexOfEnName));
        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        _item.setLocalPath(_cursor.getString(_cursorIndexOfLocalPath));
        _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MBean> getAllByType(final int type, final int isLogin) {
    // Both filters must hold, and the second placeholder is compared with the isMaterial column.
    final String _sql = "SELECT * FROM beanList where type like?  and isMaterial like? order by Id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    // Example: type 2 and isLogin 1 return only rows where type is 2 and isMaterial is 1, highest
    // Id first.
    _statement.bindLong(_argIndex, isLogin);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfCategoryId = _cursor.getColumnIndexOrThrow("categoryId");
      final int _cursorIndexOfCategoryName = _cursor.getColumnIndexOrThrow("categoryName");
      final int _cursorIndexOfMaterialId = _cursor.getColumnIndexOrThrow("materialId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfIsMaterial = _cursor.getColumnIndexOrThrow("isMaterial");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnName = _cursor.getColumnIndexOrThrow("enName");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("localPath");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final List<MBean> _result = new ArrayList<MBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MBean _item;
        _item = new MBean();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setCategoryId(_cursor.getInt(_cursorIndexOfCategoryId));
        _item.setCategoryName(_cursor.getString(_cursorIndexOfCategoryName));
        _item.setMaterialId(_cursor.getInt(_cursorIndexOfMaterialId));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setIsMaterial(_cursor.getInt(_cursorIndexOfIsMaterial));
        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
        _item.setCover(_cursor.getString(_cursorIndexOfCover));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setEnName(_cursor.getString(_cursorIndexOfEnName));
        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        _item.setLocalPath(_cursor.getString(_cursorIndexOfLocalPath));
        _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
