/*
 * Holds one clip's columns in memory: toContentValues() turns it into values for the video table,
 * and Reader builds a Video from the first row of a cursor. The id is set by setId() or Reader and
 * is never written back.
 */
package com.minevex.carblackbox.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.minevex.carblackbox.db.Database.VideoColumns;

/**
 * One recorded clip, as a row of the video table.
 */
public class Video {
    private long id;
    private String title;
    private long startTime;
    private long endTime;
    private String filePath;
    private String status;

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Has no setter; only Reader fills it, so a Video made with new reports 0 here.
     */
    public long getEndTime() {
        return endTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Every column but the id, which the database assigns.
     */
    public ContentValues toContentValues() {
        // A null title, path or status goes in as a null value, and a time never set goes in as 0.
        ContentValues values = new ContentValues();
        values.put(VideoColumns.TITLE, title);
        values.put(VideoColumns.START_TIME, startTime);
        values.put(VideoColumns.END_TIME, endTime);
        values.put(VideoColumns.FILE_PATH, filePath);
        values.put(VideoColumns.STATUS, status);
        return values;
    }

    /**
     * Reads a Video from a cursor's first row.
     */
    public static class Reader {
        private final Cursor cursor;

        public Reader(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * The first row as a Video, or null when there is none. The cursor is closed.
         */
        public Video read() {
            // The cursor is closed in every case, whether empty, read or failing, so the caller
            // must not use it after read().
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                Video v = new Video();
                // getColumnIndexOrThrow() throws IllegalArgumentException when a column is
                // missing; the exception reaches the caller after the cursor is closed.
                v.id = cursor.getLong(cursor.getColumnIndexOrThrow(VideoColumns.ID));
                v.title = cursor.getString(cursor.getColumnIndexOrThrow(VideoColumns.TITLE));
                v.startTime = cursor.getLong(cursor.getColumnIndexOrThrow(VideoColumns.START_TIME));
                v.endTime = cursor.getLong(cursor.getColumnIndexOrThrow(VideoColumns.END_TIME));
                v.filePath = cursor.getString(cursor.getColumnIndexOrThrow(VideoColumns.FILE_PATH));
                v.status = cursor.getString(cursor.getColumnIndexOrThrow(VideoColumns.STATUS));
                return v;
            } finally {
                cursor.close();
            }
        }
    }
}
