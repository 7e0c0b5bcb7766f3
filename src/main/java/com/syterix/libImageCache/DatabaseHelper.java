package com.syterix.libImageCache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bumptech.glide.signature.ObjectKey;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Records image URLs with an expiry and a signature key. A still-valid URL keeps the same
 * ObjectKey, while a refreshed one gets a new key. One _DatabaseHelper is shared by the whole
 * process, and only the first constructor's context is used.
 */
class DatabaseHelper {

    protected static _DatabaseHelper mDatabaseHelper = null;
    private static final String DB_NAME = "libimagecache.db";
    private final static int DB_VERSION = 1;

    protected static final String SQL_PICTURE_TABLE = "pictureTable";
    protected static final String SQL_PICTURE_URL = "url";
    protected final static String SQL_PICTURE_SAVE_FILE_NAME = "save_file_name";
    protected final static String SQL_PICTURE_FILE_SIZE = "file_size";
    protected final static String SQL_PICTURE_DOWNLOAD_DATE = "download_date";
    protected final static String SQL_PICTURE_EXPIRE_DATE = "expire_date";
    /**
     * These indexes follow the CREATE TABLE column order, with _id at 0, and the select * query
     * reads columns by them. Keep both in step.
     */
    protected static final int SQL_PICTURE_URL_INDEX = 1;
    protected final static int SQL_PICTURE_SAVE_FILE_NAME_INDEX = 2;
    protected final static int SQL_PICTURE_FILE_SIZE_INDEX = 3;
    protected final static int SQL_PICTURE_DOWNLOAD_DATE_INDEX = 4;
    protected final static int SQL_PICTURE_EXPIRE_DATE_INDEX = 5;

    protected DatabaseHelper(Context mContext) {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new _DatabaseHelper(mContext);
        }
    }

    private static class _DatabaseHelper extends SQLiteOpenHelper {

        public _DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE " + SQL_PICTURE_TABLE + " (_id INTEGER PRIMARY KEY autoincrement," + SQL_PICTURE_URL + " TEXT," + SQL_PICTURE_SAVE_FILE_NAME + " TEXT," + SQL_PICTURE_FILE_SIZE + " INTEGER," + SQL_PICTURE_DOWNLOAD_DATE + " INTEGER," + SQL_PICTURE_EXPIRE_DATE + " INTEGER" + ");");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private static Logger Log = Logger.getLogger(DatabaseHelper.class);

    //通过url获得信息url
    protected static ImageCache.downloadURL getUrl(String url, boolean isVer, long expireTime) {
        ImageCache.downloadURL result = null;
        if (!TextUtils.isEmpty(url)) {
            // For /aqua/rest/cdmi URLs the query string is dropped from the key, so a.jpg?v=1 and
            // a.jpg?v=2 share one row. result.url still keeps the full URL.
            String resUrl = url;
            //区分url外链
            if (resUrl.contains("/aqua/rest/cdmi") && url.contains("?")) {
                //ver判断
                resUrl = resUrl.substring(0, resUrl.indexOf("?"));
            }

            if (mDatabaseHelper != null) {

                // Only an unexpired row counts, and only the first matching row is read. Its
                // signature comes from the stored download_date, so it stays the same until the
                // row expires and the cached image is reused.
                if (isVer) {
                    String selectSQL = "select * from " + SQL_PICTURE_TABLE + " where " + SQL_PICTURE_URL + "=? AND " + SQL_PICTURE_EXPIRE_DATE + ">" + TimeUtil.aquaCurrentTimeMillis() + ";";
                    synchronized (mDatabaseHelper) {
                        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery(selectSQL, new String[]{resUrl});
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    result = new ImageCache.downloadURL();
                                    // The save_file_name column holds the full URL given at insert
                                    // time.
                                    result.url = cursor.getString(SQL_PICTURE_SAVE_FILE_NAME_INDEX);
                                    result.sign = new ObjectKey("" + cursor.getLong(SQL_PICTURE_DOWNLOAD_DATE_INDEX));
                                }
                            }
                            cursor.close();
                        }
                        mDatabaseHelper.close();
                    }
                }

                // On a miss, or when isVer is false, expired rows and any row for this key are
                // deleted. A fresh signature is returned so the image is fetched anew.
                if (result == null) {
                    List<String> sqls = new ArrayList<>();
                    List<Object[]> sqlArgs = new ArrayList<>();
                    sqls.add("DELETE FROM " + SQL_PICTURE_TABLE + " WHERE " + SQL_PICTURE_EXPIRE_DATE + "<=" + TimeUtil.aquaCurrentTimeMillis() + " OR " + SQL_PICTURE_URL + "=?;");
                    sqlArgs.add(new Object[]{resUrl});
                    // nanoTime is not wall-clock time. It serves only as a distinct signature and
                    // is stored as download_date.
                    Long nTime = System.nanoTime();
                    result = new ImageCache.downloadURL();
                    result.url = url;
                    result.sign = new ObjectKey("" + nTime);

                    // An expireTime of 0 uses ImageCacheDefaultValue.PeriodOfValidity, and a
                    // positive value is added to now (60000 gives now + 60000). A negative value
                    // inserts no row, so every later lookup misses.
                    long exTime = 0;
                    if (expireTime >= 0) {
                        if (expireTime == 0) {
                            exTime = TimeUtil.aquaCurrentTimeMillis() + ImageCacheDefaultValue.PeriodOfValidity;
                        } else {
                            exTime = TimeUtil.aquaCurrentTimeMillis() + expireTime;
                        }
                    }
                    if (exTime > 0) {
                        sqls.add("insert into " + SQL_PICTURE_TABLE + "(" + SQL_PICTURE_URL + "," + SQL_PICTURE_SAVE_FILE_NAME + "," + SQL_PICTURE_FILE_SIZE + "," + SQL_PICTURE_DOWNLOAD_DATE + "," + SQL_PICTURE_EXPIRE_DATE + ") " +
                                "values (?,?,0," + nTime + "," + exTime + ")");
                        sqlArgs.add(new Object[]{resUrl, url});
                    }
                    // The lock on the shared helper serializes database access across threads, and
                    // the helper is closed after each use. On SQLException the transaction is not
                    // marked successful, so the delete and insert roll back together. The new
                    // signature is still returned.
                    synchronized (mDatabaseHelper) {
                        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            // sqlArgs is parallel to sqls: entry i binds the placeholders of
                            // statement i.
                            for (int i = 0; i < sqls.size(); i++) {
                                db.execSQL(sqls.get(i), sqlArgs.get(i));
                            }
                            db.setTransactionSuccessful();
                        } catch (SQLException e1) {
                            ConfigureLog4J.printStackTrace(e1, Log);
                        } finally {
                            db.endTransaction();
                        }
                        sqls.clear();
                        mDatabaseHelper.close();
                    }

                }
            } else {
                // With no database helper, every call gets a new signature and nothing is stored.
                result = new ImageCache.downloadURL();
                result.url = url;
                result.sign = new ObjectKey("" + System.nanoTime());
            }
        }
        // A null or empty url returns null.
        return result;
    }

    /**
     * Same as the miss path of getUrl, without the lookup. For a non-empty url it replaces the row
     * for this key and returns a new signature.
     */
    protected static ImageCache.downloadURL updateUrl(String url, long expireTime) {
        ImageCache.downloadURL result = null;
        if (!TextUtils.isEmpty(url)) {
            // Same key rule as getUrl: the query string of /aqua/rest/cdmi URLs is not part of the
            // key.
            String resUrl = url;
            //区分url外链
            if (resUrl.contains("/aqua/rest/cdmi") && url.contains("?")) {
                //ver判断
                resUrl = resUrl.substring(0, resUrl.indexOf("?"));
            }
            if (mDatabaseHelper != null) {
                List<String> sqls = new ArrayList<>();
                List<Object[]> sqlArgs = new ArrayList<>();
                sqls.add("DELETE FROM " + SQL_PICTURE_TABLE + " WHERE " + SQL_PICTURE_EXPIRE_DATE + "<=" + TimeUtil.aquaCurrentTimeMillis() + " OR " + SQL_PICTURE_URL + "=?;");
                sqlArgs.add(new Object[]{resUrl});
                Long nTime = System.nanoTime();
                result = new ImageCache.downloadURL();
                result.url = url;
                result.sign = new ObjectKey("" + nTime);

                long exTime = 0;
                if (expireTime >= 0) {
                    if (expireTime == 0) {
                        exTime = TimeUtil.aquaCurrentTimeMillis() + ImageCacheDefaultValue.PeriodOfValidity;
                    } else {
                        exTime = TimeUtil.aquaCurrentTimeMillis() + expireTime;
                    }
                }
                if (exTime > 0) {
                    sqls.add("insert into " + SQL_PICTURE_TABLE + "(" + SQL_PICTURE_URL + "," + SQL_PICTURE_SAVE_FILE_NAME + "," + SQL_PICTURE_FILE_SIZE + "," + SQL_PICTURE_DOWNLOAD_DATE + "," + SQL_PICTURE_EXPIRE_DATE + ") " +
                            "values (?,?,0," + nTime + "," + exTime + ")");
                    sqlArgs.add(new Object[]{resUrl, url});
                }
                synchronized (mDatabaseHelper) {
                    SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        for (int i = 0; i < sqls.size(); i++) {
                            db.execSQL(sqls.get(i), sqlArgs.get(i));
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException e1) {
                        ConfigureLog4J.printStackTrace(e1, Log);
                    } finally {
                        db.endTransaction();
                    }
                    sqls.clear();
                    mDatabaseHelper.close();
                }

            } else {
                result = new ImageCache.downloadURL();
                result.url = url;
                result.sign = new ObjectKey("" + System.nanoTime());
            }
        }
        return result;
    }
}
