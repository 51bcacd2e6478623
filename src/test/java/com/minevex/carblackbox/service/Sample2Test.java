/*
 * Runs the shared window tests against Sample2. Its layout has its own stop button and timer view,
 * and it shows recording by swapping a start panel for a stop panel. Its speed label reads as
 * "Speed:45".
 */
package com.minevex.carblackbox.service;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;

import android.app.Service;
import android.view.View;

import com.minevex.carblackbox.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Sample2Test extends WindowTest {
    @Override
    protected Class<? extends Service> type() {
        return Sample2.class;
    }

    @Override
    protected int stopButton() {
        return R.id.btn_rec_stop;
    }

    @Override
    protected int timer() {
        return R.id.timeView;
    }

    @Override
    protected String speed45() {
        return "Speed:45";
    }

    @Override
    protected String notificationTitle() {
        return window.getString(R.string.app_name);
    }

    @Override
    protected void assertControls(boolean recording) {
        // While recording, the stop panel is visible and the start panel is invisible; when idle,
        // the reverse holds.
        assertEquals(recording ? View.VISIBLE : View.INVISIBLE, view(R.id.stop_panel).getVisibility());
        assertEquals(recording ? View.INVISIBLE : View.VISIBLE, view(R.id.start_panel).getVisibility());
    }
}
