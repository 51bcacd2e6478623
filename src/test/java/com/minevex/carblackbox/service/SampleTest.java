/*
 * Runs the shared window tests against Sample. Its record button is a ToggleButton whose checked
 * state follows recording. The speed reads as "45 km", and the notification title is a fixed
 * string rather than a resource.
 */
package com.minevex.carblackbox.service;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;

import android.app.Service;
import android.widget.ToggleButton;

import com.minevex.carblackbox.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleTest extends WindowTest {
    @Override
    protected Class<? extends Service> type() {
        return Sample.class;
    }

    @Override
    protected String speed45() {
        return "45 km";
    }

    @Override
    protected String notificationTitle() {
        // The title is compared as a literal, so a change to its text must change this test too.
        return "스마트블랙박스";
    }

    @Override
    protected void assertControls(boolean recording) {
        // The toggle's checked state must match the recording state.
        assertEquals(recording, ((ToggleButton) view(R.id.btn_rec_start)).isChecked());
    }
}
