package com.dalrivio.publik.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.VideoOb;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The draft database. Each draft is one row: its id, type (0 the edit in progress, 1 a saved
 * draft), creation time and the whole draft as JSON.
 */
public class DraftDbManager {

    private static final String DB_NAME = "drafts.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "draft";
    private static final String ID = "_id";
    private static final String TYPE = "type";
    private static final String CREATE_TIME = "create_time";
    private static final String DATA = "data";

    private static DraftDbManager instance;

    public static synchronized DraftDbManager getInstance() {
        if (instance == null) {
            instance = new DraftDbManager();
        }
        return instance;
    }

    private DbHelper mHelper;
    private Context mContext;
    /**
     * Pictures, views, contexts and the like are not part of a draft's data: they are left out.
     * Unset values (NaN) are kept as they are.
     */
    private final Gson mGson = new GsonBuilder().serializeSpecialFloatingPointValues().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return Reference.class.isAssignableFrom(clazz) || Bitmap.class.isAssignableFrom(clazz)
                    || Drawable.class.isAssignableFrom(clazz) || Context.class.isAssignableFrom(clazz)
                    || View.class.isAssignableFrom(clazz) || Handler.class.isAssignableFrom(clazz)
                    || Thread.class.isAssignableFrom(clazz) || Typeface.class.isAssignableFrom(clazz);
        }
    }).create();

    private DraftDbManager() {
    }

    public synchronized void init(Context context) {
        if (mHelper == null) {
            mContext = context.getApplicationContext();
            mHelper = new DbHelper(mContext);
        }
    }

    /**
     * Inserts a new draft (its id is then set) or updates the stored one. Returns false when the
     * database is not open or the write fails.
     */
    public synchronized boolean saveDraft(ShortVideoInfoImp info) {
        if (mHelper == null || info == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(TYPE, info.getVideoType());
        values.put(CREATE_TIME, info.getCreateTime());
        values.put(DATA, toJson(info));
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (info.getId() != -1
                && db.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(info.getId())}) > 0) {
            return true;
        }
        long id = db.insert(TABLE, null, values);
        if (id == -1) {
            return false;
        }
        info.setId((int) id);
        return true;
    }

    /**
     * Drafts of one type (0 the edit in progress, 1 the saved drafts), newest first.
     */
    public synchronized List<IShortVideoInfo> queryDrafts(int type) {
        List<IShortVideoInfo> list = new ArrayList<>();
        if (mHelper == null) {
            return list;
        }
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, new String[]{ID, DATA},
                TYPE + " = ?", new String[]{String.valueOf(type)}, null, null,
                CREATE_TIME + " DESC, " + ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                ShortVideoInfoImp info = fromJson(cursor.getString(1));
                if (info != null) {
                    info.setId(cursor.getInt(0));
                    info.restoreData(mContext);
                    // A clip's tag is written as its VideoOb but read back as a map (its field is
                    // an Object): it is read again as the VideoOb the editor takes it for.
                    for (Scene scene : info.getSceneList()) {
                        for (MediaObject media : scene.getAllMedia()) {
                            if (media.getTag() instanceof Map) {
                                media.setTag(mGson.fromJson(mGson.toJsonTree(media.getTag()), VideoOb.class));
                            }
                        }
                    }
                    list.add(info);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The number of rows removed (0 when there is no such draft).
     */
    public synchronized int deleteDraft(int id) {
        if (mHelper == null) {
            return 0;
        }
        return mHelper.getWritableDatabase().delete(TABLE, ID + " = ?", new String[]{String.valueOf(id)});
    }

    private String toJson(ShortVideoInfoImp info) {
        try {
            return mGson.toJson(info);
        } catch (RuntimeException | StackOverflowError e) {
            // Parts of the timeline that can't be written as JSON are left out: the draft keeps
            // its type, times, folder and cover.
            e.printStackTrace();
            JsonObject object = new JsonObject();
            object.addProperty("createTime", info.getCreateTime());
            object.addProperty("duration", info.getDuration());
            object.addProperty("videoType", info.getVideoType());
            object.addProperty("basePath", info.getBasePath());
            object.addProperty("cover", info.getCover());
            return object.toString();
        }
    }

    private ShortVideoInfoImp fromJson(String json) {
        try {
            return mGson.fromJson(json, ShortVideoInfoImp.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TYPE + " INTEGER, " + CREATE_TIME + " INTEGER, " + DATA + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
