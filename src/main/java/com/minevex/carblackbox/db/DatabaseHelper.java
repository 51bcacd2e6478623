/*
 * Stores and updates recorded clip rows through the Database helper. When recording starts, a clip
 * gets a row with status "F", the current date text as its title and the start time. When it
 * stops, the row with the same file path is set to "S" and given an end time. Queries return a
 * single Video by id, or a cursor over all rows with the newest id first.
 */
package com.minevex.carblackbox.db;

import static com.minevex.carblackbox.db.Database.TABLE_VIDEO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minevex.carblackbox.db.Database.VideoColumns;
import com.minevex.carblackbox.model.Video;
import com.minevex.carblackbox.util.DateUtils;
import com.minevex.carblackbox.util.LogUtils;
import com.minevex.carblackbox.util.StringUtils;

/**
 * Reads and writes the recorded video entries.
 */
public class DatabaseHelper {
    private static final String TAG = LogUtils.makeLogTag(DatabaseHelper.class);

    private Database db;

    public DatabaseHelper(Context context) {
        db = new Database(context);
    }

    private SQLiteDatabase getWritableDatabase() {
        return db.getWritableDatabase();
    }

    private SQLiteDatabase getReadableDatabase() {
        return db.getReadableDatabase();
    }

    /**
     * Fills a new Video from the path and the current clock, then passes it to insert(Video) so
     * the row id is set on it.
     */
    public void insert(String filepath) {
        String now = DateUtils.getDate();
        Video v = new Video();
        v.setFilePath(filepath);
        v.setTitle(now);
        v.setStartTime(System.currentTimeMillis());
        v.setStatus("F");
        insert(v);
    }

    public void insert(Video v) {
        SQLiteDatabase db = getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; either value
        // is stored on the Video.
        long _id = db.insert(TABLE_VIDEO, null, v.toContentValues());
        v.setId(_id);
        db.close();
    }

    /**
     * Matches rows by file path, so every row holding this path is closed, and a path with no row
     * changes nothing.
     */
    public void update(String filepath) {
        ContentValues v = new ContentValues();
        v.put(VideoColumns.STATUS, "S");
        v.put(VideoColumns.END_TIME, System.currentTimeMillis());

        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_VIDEO, v, VideoColumns.FILE_PATH+"=?", new String[]
                {filepath});
    }

    public Video getVideoById(String id) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(TABLE_VIDEO, null, VideoColumns.ID + " = ?", new String[] { id },
                null, null, null);

        return new Video.Reader(cursor).read();
    }

    public void delete(String _id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_VIDEO, VideoColumns.ID + " = ?", new String[] { _id });
        db.close();
    }

    public void delete(String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_VIDEO, String.format("%s IN (%s)", VideoColumns.ID, StringUtils.join(args, ',')), null);
        db.close();
    }

    /**
     * The database is left open because the returned cursor reads from it.
     */
    public Cursor getCursor() {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_VIDEO + " ORDER BY " + VideoColumns.ID + " DESC;", null);
    }

}
