/*
 * Defines the Room database at version 15 over three entity tables, stored in the file "jwr.db".
 * `create` chains hand-written migrations from 1 to 13, 13 to 14 and 14 to 15, and Room walks that
 * chain to reach version 15. An installed version with no migration path is dropped and rebuilt
 * instead of upgraded. Main-thread queries are allowed, so DAO calls may run on the UI thread.
 */
package com.ve.demo.dbhelper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ve.demo.model.MBean;
import com.ve.demo.model.MUserBean;
import com.ve.demo.model.VideoInfo;

@Database(entities = {VideoInfo.class, MBean.class, MUserBean.class}, version = 15, exportSchema = false)
public abstract class AlexDb extends RoomDatabase {

    public abstract VideoDao videoDao();
    public abstract BeanDao beanDao();
    public abstract UserDao userDao();

    @NonNull
    static public AlexDb create(Context context) {
        RoomDatabase.Builder<AlexDb> builder = Room.databaseBuilder(context, AlexDb.class, "jwr.db");
        // Versions 2 to 12 have no migration that starts from them, so a database at version 5,
        // for example, falls back to the destructive path and loses its rows.
        return builder.addMigrations(MIGRATION_1_13).addMigrations(MIGRATION_13_14).addMigrations(MIGRATION_14_15).allowMainThreadQueries().fallbackToDestructiveMigration().build();
    }

    public static final Migration MIGRATION_1_13 = new Migration(1, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Adds only `beanList` and `userList`; the later migrations alter `videoList`, so this
            // path relies on that table already existing at version 1.
            db.execSQL("CREATE TABLE  `beanList` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryId` INTEGER NOT NULL, `categoryName` TEXT, `materialId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `isMaterial` INTEGER NOT NULL, `url` TEXT, `cover` TEXT, `name` TEXT, `enName` TEXT, `updateTime` INTEGER NOT NULL, `localPath` TEXT, `duration` INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE   `userList` (`userId` TEXT NOT NULL, `userBeanData` TEXT, PRIMARY KEY(`userId`))");
        }
    };
    public static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // The DEFAULT 0 lets existing rows satisfy NOT NULL, which the schema check for
            // `duration` requires.
            db.execSQL("ALTER TABLE    `videoList`  ADD COLUMN    `duration`  INTEGER  NOT NULL DEFAULT 0");
        }
    };
    public static final Migration MIGRATION_14_15 = new Migration(14, 15) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Leaves the column nullable, with NULL in old rows, matching the expected `mType`
            // column, which is not NOT NULL.
            db.execSQL("ALTER TABLE    `videoList`  ADD COLUMN    `mType`  TEXT  ");
        }
    };

}
