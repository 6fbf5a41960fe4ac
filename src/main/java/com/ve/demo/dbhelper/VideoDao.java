/*
 * Room DAO contract for videoList rows held as VideoInfo; VideoDao_Impl carries out each method.
 */
package com.ve.demo.dbhelper;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.ve.demo.model.VideoInfo;

import java.util.List;

@Dao
public interface VideoDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insert(VideoInfo user);

    @Delete
    int delete(VideoInfo videoInfo);

    @Update
    int update(VideoInfo user);
    @Update
    int updateAll(List<VideoInfo> user);
    @Update
    int updateAll(VideoInfo... user);
    /**
     * Rows are filtered by exact mType and listed with the highest Id first.
     */
    @Query("SELECT * FROM videoList where mType =(:type) order by Id DESC")
    List<VideoInfo> getAll(String type);

}
