/*
 * Maps user reads, updates, inserts and deletes on the userlist table to SQL, with inserts
 * replacing any row that shares a key.
 */
package com.ve.demo.dbhelper;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.ve.demo.model.MUserBean;

import java.util.List;

@Dao
public interface UserDao {
    @Query("SELECT * FROM userlist")
    List<MUserBean> getAll();

    /**
     * LIKE lets % or _ in the id act as wildcards. Returns null when no row matches.
     */
    @Query("SELECT * FROM userlist where userId like:userId ")
    MUserBean getByUserId(String userId);

    @Update
    int update(MUserBean list);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insert(MUserBean list);


    @Query("DELETE  FROM userList where userId=:uId")
    int deleteBeanById(String uId);
}
