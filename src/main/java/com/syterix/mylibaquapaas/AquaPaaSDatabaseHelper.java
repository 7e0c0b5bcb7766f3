/*
 * Persists AquaPaaS login sessions in a SQLite table keyed by server address and user name,
 * through one static helper made by init. loadSession copies a kept row into a User and marks it
 * logged in; saveSession writes the User's token fields back, or deletes the row when the User is
 * logged out. Both return quietly when the user lacks a server or name, and log rather than throw
 * on database errors.
 */
package com.syterix.mylibaquapaas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

/**
 * Keeps each user's AquaPaaS session (token fields, not the password) per server and user name,
 * so a session outlives the app. Without init nothing is kept.
 */
public class AquaPaaSDatabaseHelper extends SQLiteOpenHelper {
    private static final Logger Log = Logger.getLogger(AquaPaaSDatabaseHelper.class);
    private static final String DATABASE_NAME = "aquapaas.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SESSION = "user_session";
    private static final String WHERE_USER = "server=? AND user_name=?";
    /**
     * Shared by the static methods; null until init, and replaced on each later init.
     */
    private static AquaPaaSDatabaseHelper helper = null;

    private AquaPaaSDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** Uses the store of the context's application. */
    public static synchronized void init(Context context) {
        // Closes the previous instance's connection before it is dropped.
        if (helper != null) {
            helper.close();
        }
        // The application context keeps the helper from holding on to the Activity that called
        // init.
        helper = new AquaPaaSDatabaseHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per server and user name, which the
        // CONFLICT_REPLACE in saveSession relies on to overwrite rather than add.
        db.execSQL("CREATE TABLE " + TABLE_SESSION + " (server TEXT NOT NULL, user_name TEXT NOT NULL, user_id TEXT,"
                + " access_token TEXT, refresh_token TEXT, token_life INTEGER, get_token_time INTEGER,"
                + " PRIMARY KEY (server, user_name))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema version rise discards every kept session, so users must log in again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSION);
        onCreate(db);
    }

    /** Gives user the session kept for its server and name, if one is kept. */
    static void loadSession(User user) {
        if (helper == null || user.aquaPaas == null || user.user_name == null) {
            return;
        }
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE_SESSION,
                new String[]{"user_id", "access_token", "refresh_token", "token_life", "get_token_time"},
                WHERE_USER, new String[]{user.aquaPaas.serverAddress, user.user_name}, null, null, null)) {
            // With no row, the user is left untouched, including its userIsLogin.
            if (cursor.moveToFirst()) {
                // The fields are set under the user's lock, the same lock saveSession reads them
                // under, so a save never sees half a session.
                synchronized (user) {
                    user.user_id = cursor.getString(0);
                    user.access_token = cursor.getString(1);
                    user.refresh_token = cursor.getString(2);
                    user.token_life = cursor.getLong(3);
                    user.getTokenTime = cursor.getLong(4);
                    user.userIsLogin = true;
                }
            }
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
        }
    }

    /** Keeps user's session, or forgets it when the user holds none. */
    static void saveSession(User user) {
        if (helper == null || user.aquaPaas == null || user.user_name == null) {
            return;
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            synchronized (user) {
                // A user that is logged out when saved loses its row, so the next loadSession
                // finds nothing.
                if (user.userIsLogin) {
                    ContentValues values = new ContentValues();
                    values.put("server", user.aquaPaas.serverAddress);
                    values.put("user_name", user.user_name);
                    values.put("user_id", user.user_id);
                    values.put("access_token", user.access_token);
                    values.put("refresh_token", user.refresh_token);
                    values.put("token_life", user.token_life);
                    values.put("get_token_time", user.getTokenTime);
                    // Replaces any row of the same server and user name, so a refreshed
                    // access_token overwrites the old one.
                    db.insertWithOnConflict(TABLE_SESSION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    db.delete(TABLE_SESSION, WHERE_USER, new String[]{user.aquaPaas.serverAddress, user.user_name});
                }
            }
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
        }
    }
}
