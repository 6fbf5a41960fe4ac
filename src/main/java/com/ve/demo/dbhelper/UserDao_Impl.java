/*
 * Implements UserDao on top of a RoomDatabase for rows of the userList table, mapping a userId and
 * a userBeanData text column onto MUserBean. The constructor builds three reusable statement
 * holders, one each for insert, update and delete by id. Each write method runs its statement
 * inside a begin, setTransactionSuccessful, end transaction, so an exception before the success
 * call rolls the write back. The two read methods bind a pooled query, walk a Cursor, copy the
 * columns into new MUserBean objects, and close the cursor and release the query in finally.
 */
package com.ve.demo.dbhelper;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ve.demo.model.MUserBean;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMUserBean;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMUserBean;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBeanById;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMUserBean = new EntityInsertionAdapter<MUserBean>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that collides with an existing one on a uniqueness constraint
        // replaces it instead of failing, so insert can also overwrite.
        return "INSERT OR REPLACE INTO `userList`(`userId`,`userBeanData`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MUserBean value) {
        // Null values must go through bindNull, and both columns are bound by position: 1 is
        // userId and 2 is the text.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getUserBeanText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserBeanText());
        }
      }
    };
    this.__updateAdapterOfMUserBean = new EntityDeletionOrUpdateAdapter<MUserBean>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on the current userId, and OR ABORT makes a constraint violation fail
        // the statement rather than skip the row.
        return "UPDATE OR ABORT `userList` SET `userId` = ?,`userBeanData` = ? WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MUserBean value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getUserBeanText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserBeanText());
        }
        // Slot 3 is the WHERE key, so the same userId is bound twice. With a null userId the WHERE
        // compares with NULL, and no row is updated.
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
      }
    };
    this.__preparedStmtOfDeleteBeanById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE  FROM userList where userId=?";
        return _query;
      }
    };
  }

  @Override
  public Long insert(MUserBean user) {
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row, boxed to Long for the interface.
      long _result = __insertionAdapterOfMUserBean.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(MUserBean user) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed: 1 when a row with that userId exists, 0
      // otherwise.
      _total += __updateAdapterOfMUserBean.handle(user);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteBeanById(String userid) {
    // The shared statement is taken before the transaction and given back in finally after
    // endTransaction, so the next delete can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeanById.acquire();
    __db.beginTransaction();
    try {
      if (userid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, userid);
      }
      // Number of rows deleted; this is 0 when no userId matches or when userid is null.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBeanById.release(_stmt);
    }
  }

  @Override
  public List<MUserBean> getAll() {
    // SQLite table names ignore case, so userlist reaches the userList table.
    final String _sql = "SELECT * FROM userlist";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfUserBeanText = _cursor.getColumnIndexOrThrow("userBeanData");
      final List<MUserBean> _result = new ArrayList<MUserBean>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MUserBean _item;
        _item = new MUserBean();
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpUserBeanText;
        _tmpUserBeanText = _cursor.getString(_cursorIndexOfUserBeanText);
        _item.setUserBeanText(_tmpUserBeanText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MUserBean getByUserId(String userId) {
    // LIKE is a pattern match, so % and _ inside userId act as wildcards and ASCII letters compare
    // case-insensitively. When several rows match, only the first row of the cursor is used.
    final String _sql = "SELECT * FROM userlist where userId like? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfUserBeanText = _cursor.getColumnIndexOrThrow("userBeanData");
      final MUserBean _result;
      // An empty result yields null rather than an empty bean.
      if(_cursor.moveToFirst()) {
        _result = new MUserBean();
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpUserBeanText;
        _tmpUserBeanText = _cursor.getString(_cursorIndexOfUserBeanText);
        _result.setUserBeanText(_tmpUserBeanText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
