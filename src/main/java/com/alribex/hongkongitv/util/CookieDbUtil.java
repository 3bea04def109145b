/*
 * Keeps a SQLite table of cached responses, with one row per unique url, reached through a single
 * lazily created instance. queryCookieBy returns null for an unknown url. saveCookie inserts a row
 * and writes the new row id back into the CookieResulte. updateCookie and deleteCookie then match
 * on that id, so an object that was never saved or queried still carries id 0 and matches no row.
 */
package com.alribex.hongkongitv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alribex.hongkongitv.InitApplication;

/**
 * Stores cached responses in SQLite, one row per url.
 */
public class CookieDbUtil extends SQLiteOpenHelper {
    private static CookieDbUtil instance;

    private CookieDbUtil(Context context) {
        super(context, "cookie.db", null, 1);
    }

    /**
     * Takes the context stored by InitApplication.onCreate, so it must not be called before the
     * application has been created.
     */
    public static CookieDbUtil getInstance() {
        if (instance == null) {
            instance = new CookieDbUtil(InitApplication.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is UNIQUE. A second insert for the same url therefore fails: SQLiteDatabase.insert
        // returns -1 instead of throwing.
        db.execSQL("CREATE TABLE cookie (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, result TEXT, time INTEGER)");
    }

    /**
     * The version passed to the constructor is fixed at 1, so this never runs; the schema comes
     * only from onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CookieResulte queryCookieBy(String url) {
        Cursor cursor = getReadableDatabase().query("cookie", new String[]{"id", "result", "time"},
                "url = ?", new String[]{url}, null, null, null);
        CookieResulte cookie = null;
        // Only the first match is read; the UNIQUE url allows at most one. Indexes 0, 1 and 2
        // follow the projection order id, result, time.
        if (cursor.moveToFirst()) {
            cookie = new CookieResulte(url, cursor.getString(1), cursor.getLong(2));
            cookie.setId(cursor.getLong(0));
        }
        cursor.close();
        return cookie;
    }

    public void saveCookie(CookieResulte cookie) {
        // On a duplicate url the object gets id -1, which later updates and deletes will not find.
        cookie.setId(getWritableDatabase().insert("cookie", null, values(cookie)));
    }

    public void updateCookie(CookieResulte cookie) {
        getWritableDatabase().update("cookie", values(cookie), "id = ?", new String[]{String.valueOf(cookie.getId())});
    }

    public void deleteCookie(CookieResulte cookie) {
        // A null cookie, such as a failed query, is ignored.
        if (cookie != null) {
            getWritableDatabase().delete("cookie", "id = ?", new String[]{String.valueOf(cookie.getId())});
        }
    }

    /**
     * The id is left out, so an update rewrites url, result and time but keeps the row's id.
     */
    private ContentValues values(CookieResulte cookie) {
        ContentValues values = new ContentValues();
        values.put("url", cookie.getUrl());
        values.put("result", cookie.getResult());
        values.put("time", cookie.getTime());
        return values;
    }
}
