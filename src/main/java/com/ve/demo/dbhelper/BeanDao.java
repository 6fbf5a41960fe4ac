/*
 * Room data access for `beanList` rows mapped to MBean: queries list the newest rows first by
 * descending Id, can filter by type and by the material flag, and write single rows or batches.
 */
package com.ve.demo.dbhelper;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.ve.demo.model.MBean;

import java.util.List;

@Dao
public interface BeanDao {
    @Query("SELECT * FROM beanList order by Id DESC")
    public List<MBean> getAll();

    /**
     * LIKE without wildcards acts as an equality test on the text form, so type 13 does not match
     * 3.
     */
    @Query("SELECT * FROM beanList where type like:type order by Id DESC")
    public List<MBean> getAllByType(int type);

    @Query("SELECT * FROM beanList where type like:type  and isMaterial like:isIntMaterial order by Id DESC")
    public List<MBean> getAllByType(int type, int isIntMaterial);

    @Query("DELETE  FROM beanList where Id=:id")
    public int deleteBeanById(int id);

    @Delete
    public int delete(MBean bean);

    /**
     * REPLACE deletes any row that has the same Id and then inserts, returning the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public Long insert(MBean bean);

    @Update
    public int update(MBean bean);

    /**
     * Matches each bean by its primary key Id and returns the number of rows changed.
     */
    @Update
    public int updateAll(MBean... beans);

    @Update
    public int updateAll(List<MBean> beans);

}
