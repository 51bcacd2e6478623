/*
 * Tests DatabaseHelper, with the rows() helper reading the clip table back row by row, newest
 * first. A row is inserted by path with status F and an end time of 0. An update by the same path
 * turns the status to S and sets the end time. Deletes can take one id or several, and
 * VideoListActivity lists the rows in the same newest-first order.
 */
package com.minevex.carblackbox.db;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.minevex.carblackbox.R;
import com.minevex.carblackbox.VideoListActivity;
import com.minevex.carblackbox.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(context());

    private String id(int row) {
        // Row 0 is the newest clip, so id(0) is the last inserted.
        return rows().get(row).getAsString("_id");
    }

    @Test
    public void insertThenUpdateByPath() {
        db.insert("/clips/a.mp4");
        Video v = db.getVideoById(id(0));
        assertEquals("F", v.getStatus());
        assertEquals("/clips/a.mp4", v.getFilePath());
        assertEquals(0, v.getEndTime());
        db.update("/clips/a.mp4");
        // An update for a path with no row must not throw or touch the existing row.
        db.update("/clips/unknown.mp4");
        v = db.getVideoById(id(0));
        assertEquals("S", v.getStatus());
        assertTrue(v.getEndTime() >= v.getStartTime());
        // An id that matches no row gives null rather than an exception.
        assertNull(db.getVideoById("99"));
    }

    @Test
    public void deletesOneOrSeveralNewestFirst() {
        for (String name : new String[] {"a", "b", "c", "d"}) {
            db.insert("/clips/" + name + ".mp4");
        }
        assertEquals("/clips/d.mp4", rows().get(0).getAsString("file_path"));
        // With rows d, c, b, a, index 3 is a; after that the rows are d, c, b, so the array
        // deletes d and b and leaves c.
        db.delete(id(3));
        db.delete(new String[] {id(0), id(2)});
        assertEquals(1, rows().size());
        assertEquals("/clips/c.mp4", rows().get(0).getAsString("file_path"));
    }

    @Test
    public void theListShowsEachClipNewestFirst() {
        db.insert("/clips/a.mp4");
        db.insert("/clips/b.mp4");
        ActivityController<VideoListActivity> list = Robolectric.buildActivity(VideoListActivity.class).setup();
        ListView view = list.get().getListView();
        assertEquals(2, view.getCount());
        // text2 of the first row shows the path, and b was inserted last, so it comes first.
        TextView path = view.getAdapter().getView(0, null, view).findViewById(android.R.id.text2);
        assertEquals("/clips/b.mp4", path.getText().toString());
        // The activity is destroyed so that it closes whatever it opened on the database.
        list.destroy();
    }
}
