/*
 * Defines the tests that Sample, Sample2 and Sample3 share, each window shown through Device.show
 * after a fresh device setup. Subclasses supply the window class, view ids that differ, speed
 * text, notification title and control checks; defaults cover stop button and timer. Each test
 * drives the window by clicking views, feeding recorder info and errors, location fixes or
 * preferences. It then advances the main looper with idle, because clicks and callbacks post their
 * work. Assertions read the clip table through rows(), the camera and MediaRecorder through
 * shadows, and the window list through windows().
 */
package com.minevex.carblackbox.service;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.minevex.carblackbox.R;
import com.minevex.carblackbox.VideoListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * What the three windows share, each window started as the host starts it.
 */
public abstract class WindowTest {
    /**
     * The service of the window under test, set again before each test.
     */
    protected Service window;

    protected abstract Class<? extends Service> type();

    /**
     * By default the record button also stops a clip, so the stop button is the same view.
     */
    protected int stopButton() {
        return R.id.btn_rec_start;
    }

    protected int timer() {
        return R.id.timer;
    }

    protected abstract String speed45();

    protected abstract String notificationTitle();

    /** What else shows, or no longer shows, that the window records. */
    protected abstract void assertControls(boolean recording);

    @Before
    public void showWindow() {
        setUp();
        // Setup has to run before show, so the window finds the device's camera, storage and
        // location in place.
        window = show(type());
    }

    protected void record() {
        view(R.id.btn_rec_start).performClick();
        // idle(0) runs the tasks the click posted without moving the clock.
        idle(0);
    }

    protected void assertRecording(boolean recording) {
        View icon = view(R.id.ic_rec);
        assertEquals(recording ? View.VISIBLE : View.INVISIBLE, icon.getVisibility());
        // The recording icon's background animation must run exactly while recording.
        assertEquals(recording, ((AnimationDrawable) icon.getBackground()).isRunning());
        assertControls(recording);
    }

    @Test
    public void showOpensTheCameraAndPreviews() {
        assertTrue(shadowOf(camera(window)).isPreviewing());
    }

    @Test
    public void recordStartsAClipWithItsRow() {
        record();
        // 5100 ms gives five whole seconds and a margin, so the timer reads 00:00:05.
        idle(5100);
        assertEquals(1, rows().size());
        assertEquals("F", rows().get(0).getAsString("status"));
        // The title is a timestamp in yyyy-MM-dd HH:mm:ss form.
        assertTrue(rows().get(0).getAsString("title").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Clips are written to a blackbox directory with an .mp4 name.
        assertTrue(rows().get(0).getAsString("file_path").matches(".*/blackbox/[^/]+\\.mp4"));
        assertRecording(true);
        assertEquals("00:00:05", ((TextView) view(timer())).getText().toString());
    }

    @Test
    public void stopEndsTheClip() {
        record();
        idle(2000);
        view(stopButton()).performClick();
        idle(5000);
        assertEquals(1, rows().size());
        assertEquals("S", rows().get(0).getAsString("status"));
        // Stopping sets an end time, which stays 0 while the clip records.
        assertTrue(rows().get(0).getAsLong("end_time") > 0);
        assertRecording(false);
    }

    @Test
    public void aLimitReachedStartsTheNextClip() {
        record();
        // A max-duration info ends the clip and starts the next one, so there are two rows: the
        // newest is still recording (F), and the first is stopped (S).
        report(window, false, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED);
        idle(2000);
        assertEquals(2, rows().size());
        assertEquals("F", rows().get(0).getAsString("status"));
        assertEquals("S", rows().get(1).getAsString("status"));
    }

    @Test
    public void recorderErrorEndsTheClip() {
        record();
        report(window, true, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
        assertEquals("S", rows().get(0).getAsString("status"));
    }

    private void assertShowsTheSpeedFrom(String provider) {
        Location location = new Location(provider);
        // 12.5 m/s times 3.6 is 45 km/h, which each window shows in its own format through
        // speed45().
        location.setSpeed(12.5f);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
        assertEquals(speed45(), ((TextView) view(R.id.speed)).getText().toString());
    }

    @Test
    public void showsTheSpeed() {
        assertShowsTheSpeedFrom(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void withoutGpsTheSpeedComesFromTheProviderFound() {
        // The window is closed and shown again so that it picks a provider once GPS has been
        // removed.
        view(R.id.btn_close).performClick();
        idle(1000);
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        show(type());
        assertShowsTheSpeedFrom(LocationManager.NETWORK_PROVIDER);
    }

    @Test
    public void listOpensTheClipsAndCloses() {
        view(R.id.btn_list).performClick();
        idle(1000);
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), started.getComponent().getClassName());
        // The list is started from a Service, which has no task of its own, so
        // FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the list also closes the window.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void closeEndsTheClipAndReleasesTheCamera() {
        record();
        Camera camera = camera(window);
        view(R.id.btn_close).performClick();
        idle(1000);
        assertEquals("S", rows().get(0).getAsString("status"));
        assertTrue(shadowOf(camera).isReleased());
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Closing must unregister every location listener, as well as ending the clip and
        // releasing the camera.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(windows().isEmpty());
        // With its last window gone, the service stops itself.
        assertTrue(shadowOf(window).isStoppedBySelf());
    }

    @Test
    public void settingsReachTheRecorder() {
        // The preferences are stored as strings: "3" minutes and "2" gigabytes.
        PreferenceManager.getDefaultSharedPreferences(window).edit().putString("pref_recoding_time", "3")
                .putString("pref_recoding_max_filesize", "2").putString("pref_recording_quality", "0")
                .putBoolean("pref_audio", true).commit();
        record();
        MediaRecorder recorder = mediaRecorder(window);
        // 3 minutes is 3 × 60 × 1000 = 180000 ms.
        assertEquals(3 * 60 * 1000, shadowOf(recorder).getMaxDuration());
        // 2L << 30 is 2 × 1073741824 bytes; the long shift keeps the value from overflowing an
        // int.
        assertEquals(2L << 30, shadowOf(recorder).getMaxFileSize());
    }

    @Test
    public void showingKeepsTheServiceInTheForeground() {
        Notification notification = shadowOf(window).getLastForegroundNotification();
        assertEquals(notificationTitle(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test(expected = RuntimeException.class)
    public void theNotificationsIdIsRefused() {
        // The id -1 is StandOutWindow.ONGOING_NOTIFICATION_ID, which the notification holds, so a
        // SHOW intent for it is expected to end in a RuntimeException.
        Robolectric.buildService(type(), new Intent("SHOW").putExtra("id", -1)).create().startCommand(0, 1);
    }
}
