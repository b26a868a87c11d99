/*
 * Keeps a single local SQLite table that holds the logged-in user's name and numeric id.
 * SQLiteOpenHelper creates the table on first open, and an upgrade drops it and builds it again,
 * which loses the stored user. addUser inserts a row. getUser reads back only the first row, so
 * the activities use it to decide whether a login is saved. Both methods open the database and
 * close it in a finally block, so each call stands alone.
 */
package com.alvavex.db.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvavex.actionbar.model.UserVO;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Changing this number triggers onUpgrade, which wipes the table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "ezcpndb";

    private static final String TABLE_EZ_CPN = "ezlogin";

    private static final String KEY_ID = "id";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_USER_ID = "userid";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("In on create database.....");
        // Both columns are NOT NULL, so inserting a user with a null name or id fails.
        String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_EZ_CPN + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_USER_NAME + " TEXT NOT NULL,"
                + KEY_USER_ID + " INTEGER NOT NULL" + ")";
        db.execSQL(CREATE_LOGIN_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EZ_CPN);
        // Create tables again
        onCreate(db);
    }

    // Adding new user
    public boolean addUser(UserVO uVO) {
        // Closed in finally on every path, including the early return true.
        SQLiteDatabase dbExec = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_USER_NAME, uVO.getUserName());
            values.put(KEY_USER_ID, uVO.getUserId());
            long rowId = dbExec.insert(TABLE_EZ_CPN, null, values);
            // insert returns -1 on failure, so only a positive row id counts as success; errors
            // are logged and yield false.
            if (rowId > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e("adduser", e.getMessage(), e);
            e.printStackTrace();
        } finally {
            dbExec.close(); // Closing database connection
        }
        return false;
    }

    public UserVO getUser() {
        // The first row only is read, with no ordering, so extra inserted users are ignored here.
        SQLiteDatabase dbExec = getWritableDatabase();
        try {
            Cursor cursor = dbExec.query(TABLE_EZ_CPN, new String[]{KEY_ID,
                            KEY_USER_NAME, KEY_USER_ID}, null,
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Indexes follow the projection order: 1 is the username and 2 the user id, read
                // as a long.
                UserVO uVO = new UserVO(cursor.getString(1),
                        cursor.getLong(2)
                );
                cursor.close();
                return uVO;
            }
            // An empty table leaves moveToFirst false, and the method returns null after closing
            // the cursor.
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Query errors are swallowed, so callers see null exactly as if no user were stored.
            Log.e("getUser", e.getMessage());
        } finally {
            dbExec.close();
        }
        return null;
    }

}
