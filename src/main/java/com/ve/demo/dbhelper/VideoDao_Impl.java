/*
 * Implements VideoDao against the videoList table, mapping Id, mPath, createTime, duration and
 * mType onto VideoInfo. The constructor prepares insert, delete and update adapters, each of which
 * binds a VideoInfo by column position. Each write method wraps its adapter call in a transaction
 * that commits only if setTransactionSuccessful is reached before endTransaction. getAll runs a
 * parameterised query and copies each cursor row into a new VideoInfo.
 */
package com.ve.demo.dbhelper;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ve.demo.model.VideoInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class VideoDao_Impl implements VideoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfVideoInfo;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVideoInfo;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfVideoInfo;

  public VideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoInfo = new EntityInsertionAdapter<VideoInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds an Id of 0 as NULL, so a VideoInfo whose Id is still 0 is not written
        // with Id 0. A nonzero Id, say 7, is written as 7, and under OR REPLACE it takes the place
        // of any conflicting row.
        return "INSERT OR REPLACE INTO `videoList`(`Id`,`mPath`,`createTime`,`duration`,`mType`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoInfo value) {
        // Positions follow the column list: 1 Id, 2 path, 3 createTime, 4 duration, 5 type. The
        // numeric fields are bound directly, with no null check.
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        stmt.bindLong(3, value.getCreateTime());
        stmt.bindLong(4, value.getDuration());
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
      }
    };
    this.__deletionAdapterOfVideoInfo = new EntityDeletionOrUpdateAdapter<VideoInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `videoList` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoInfo value) {
        // Only the Id is bound, so deletion matches on Id alone and the other fields of the passed
        // object are ignored.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfVideoInfo = new EntityDeletionOrUpdateAdapter<VideoInfo>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `videoList` SET `Id` = ?,`mPath` = ?,`createTime` = ?,`duration` = ?,`mType` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoInfo value) {
        stmt.bindLong(1, value.getId());
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        stmt.bindLong(3, value.getCreateTime());
        stmt.bindLong(4, value.getDuration());
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        // Slot 6 is the WHERE key; Id is also written in slot 1, so the row keeps its own Id.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  @Override
  public Long insert(VideoInfo user) {
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row.
      long _result = __insertionAdapterOfVideoInfo.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(VideoInfo videoInfo) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // The count is 1 when a row with that Id existed, 0 otherwise.
      _total += __deletionAdapterOfVideoInfo.handle(videoInfo);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(VideoInfo user) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfVideoInfo.handle(user);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(List<VideoInfo> user) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the update once per element and returns the summed row count. For
      // example, three items of which two exist give 2, and all of the updates share this one
      // transaction.
      _total += __updateAdapterOfVideoInfo.handleMultiple(user);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAll(VideoInfo... user) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // Same as the List overload, but for a varargs array.
      _total += __updateAdapterOfVideoInfo.handleMultiple(user);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VideoInfo> getAll(String type) {
    final String _sql = "SELECT * FROM videoList where mType =(?) order by Id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null type binds NULL, and mType = NULL matches no row, so the result is then an empty
    // list.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("mPath");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("mType");
      // getCount only presizes the list; rows are appended in cursor order, so the newest Id comes
      // first.
      final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VideoInfo _item;
        _item = new VideoInfo();
        final int _tmpId;
        // Id and duration are read as int, while createTime is read as long.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
