/*
 * Creates and versions the SQLite database that holds one row per recorded video clip. On first
 * open the helper builds the video table. When the version changes it drops the table and builds
 * it again, so stored rows do not survive an upgrade. VideoColumns supplies the column names
 * shared with the code that reads and writes the table.
 */
package com.minevex.carblackbox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * SQLite helper holding the recorded video table.
 */
public class Database extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "blackbox";

    // Video Table name
    public static final String TABLE_VIDEO = "video";

    /**
     * Every instance opens the same named database at version 1; raising DATABASE_VERSION is what
     * makes SQLiteOpenHelper call onUpgrade.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        final String SQL_CREATE_VIDEO_TABLE = "CREATE TABLE " + TABLE_VIDEO +
                " ( " +
                VideoColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                VideoColumns.TITLE + " TEXT," +
                VideoColumns.START_TIME + " INTEGER," +
                VideoColumns.END_TIME + " INTEGER," +
                VideoColumns.FILE_PATH + " TEXT," +
                VideoColumns.STATUS + " TEXT" +
                " );";

        db.execSQL(SQL_CREATE_VIDEO_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
        // Create tables again
        onCreate(db);
    }

    public interface VideoColumns extends BaseColumns {
        /**
         * Same value as BaseColumns._ID, the row key that cursor-based list adapters expect.
         */
        String ID = "_id";
        String TITLE = "title";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String FILE_PATH = "file_path";
        String STATUS = "status";
    }

}
