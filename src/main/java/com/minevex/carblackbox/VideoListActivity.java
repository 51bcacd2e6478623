/*
 * Shows the database's clip rows in a two-line list, the title above the file path, through a
 * SimpleCursorAdapter bound to one cursor.
 */
package com.minevex.carblackbox;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.minevex.carblackbox.db.Database.VideoColumns;
import com.minevex.carblackbox.db.DatabaseHelper;

/**
 * Lists every recorded clip, newest first, with its title and file path.
 */
public class VideoListActivity extends ListActivity {
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cursor = new DatabaseHelper(this).getCursor();
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {VideoColumns.TITLE, VideoColumns.FILE_PATH},
                new int[] {android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onDestroy() {
        // The activity owns the cursor it opened in onCreate, so it closes it here.
        cursor.close();
        super.onDestroy();
    }
}
