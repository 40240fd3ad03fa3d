/*
 * Gives a ContentProvider subclass one SQLiteOpenHelper, created in onCreate, and wraps each write
 * in a transaction on the writable database. insert, update and delete each begin a transaction
 * and call the matching InTransaction method. They mark the transaction successful only if that
 * method returned, and end it in finally. A subclass supplies the helper, the three InTransaction
 * methods and its own query, and can call notifyChange after its writes.
 */
package com.mivorio.dev137436.app252888;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database: insert, update and delete each run the
 * subclass's work in one transaction.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Set once in onCreate, which the framework calls before the other provider methods; the
     * writes and shutdown all go through it.
     */
    protected SQLiteOpenHelper sqliteHelper;

    /** The helper that opens this provider's database. */
    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    /**
     * Called by insert while a transaction is open on sqliteHelper's writable database; its result
     * is returned to the caller unchanged.
     */
    public abstract Uri insertInTransaction(Uri uri, ContentValues values);

    /**
     * Called by update in the same way; its count is returned as the number of rows changed.
     */
    public abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    /** The delete that runs inside the transaction. */
    public abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        sqliteHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final Uri result = insertInTransaction(uri, values);
            // Reached only when the subclass returned normally. If it threw, endTransaction in
            // finally rolls back everything it wrote and the exception reaches the caller.
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Tells the observers of the URI, such as the lists' loaders, that its rows changed. */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public void shutdown() {
        // Closes the database the helper opened.
        sqliteHelper.close();
    }
}
