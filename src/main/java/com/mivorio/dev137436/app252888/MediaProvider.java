/*
 * Backs the media content URI with an SQLite table. Every operation first passes checkUri, which
 * accepts only the bare table URI. It then runs against the database that the SQLiteOpenHelper
 * opens on first use. Each write notifies observers of that URI. Because query registers the same
 * URI as the cursor's notification URI, open cursors learn of every insert, update and delete.
 */
package com.mivorio.dev137436.app252888;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves MediaContract.Media from the table media of media.db. A row stored again for the same
 * channel and video replaces the old one.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "media";
    private static final int MEDIA = 1;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(MediaContract.AUTHORITY, TABLE, MEDIA);
    }

    private SQLiteOpenHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper opens no file. The database is created, running onCreate, at the
        // first getReadableDatabase or getWritableDatabase call. This lets onCreate return true at
        // once.
        databaseHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT, link TEXT,"
                        + " last_update TEXT, UNIQUE (channel_id, video_id) ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = databaseHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the notifyChange calls of the write methods, so loaders watching it
        // reload after every change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        // Marks a directory of rows. The provider has no URI for a single row.
        return "vnd.android.cursor.dir/vnd.mivorio.media";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that id is
        // appended as it is.
        long id = databaseHelper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Stores all rows in one transaction and notifies once. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkUri(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // One transaction makes all rows a single commit. If an insert throws, endTransaction runs
        // without setTransactionSuccessful and rolls every row back.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                db.insert(TABLE, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once after the commit rather than once per row.
        getContext().getContentResolver().notifyChange(uri, null);
        // Counts the rows handed in, not the rows that insert actually stored.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = databaseHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = databaseHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public void shutdown() {
        databaseHelper.close();
    }

    /**
     * Throws IllegalArgumentException for any URI but the table's, so the query and write methods
     * never run against another path.
     */
    private static void checkUri(Uri uri) {
        if (uriMatcher.match(uri) != MEDIA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
