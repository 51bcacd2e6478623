/*
 * Runs the shared window tests against Sample3 and adds the checks that only this window has. The
 * record button swaps its drawable, and errors are shown in an alert dialog. A missing camera
 * closes the window with a toast. Screen off and on broadcasts stop the clip and release the
 * camera, then preview again. A tap on the preview asks for autofocus, and the notification ticker
 * joins the title and the message. Some shared tests are overridden to add assertions after
 * calling super, and the @Test annotation is repeated on them.
 */
package com.minevex.carblackbox.service;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.ImageView;

import com.minevex.carblackbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Sample3Test extends WindowTest {
    @Override
    protected Class<? extends Service> type() {
        return Sample3.class;
    }

    @Override
    protected String speed45() {
        return "45km";
    }

    @Override
    protected String notificationTitle() {
        return window.getString(R.string.app_name);
    }

    @Override
    protected void assertControls(boolean recording) {
        ImageView button = view(R.id.btn_rec_start);
        // The shadow drawable records which resource it was created from, and that tells the stop
        // and start images apart.
        assertEquals(recording ? R.drawable.btn_s_recoding_stop : R.drawable.btn_s_recoding_start,
                shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private String dialogMessage() {
        // The latest alert dialog is the one the window showed last.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    @Override
    public void settingsReachTheRecorder() {
        super.settingsReachTheRecorder();
        MediaRecorder recorder = mediaRecorder(window);
        // The super test stores quality "0", and the low camcorder profile's bitrate is expected
        // to pass through unchanged.
        assertEquals(1000000 /* the low profile's */, shadowOf(recorder).getVideoEncodingBitRate());
        // The super test also turns pref_audio on, so the camcorder microphone is the audio
        // source.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(recorder).getAudioSource());
    }

    @Test
    @Override
    public void recorderErrorEndsTheClip() {
        super.recorderErrorEndsTheClip();
        assertEquals(window.getString(R.string.error_recording_fail), dialogMessage());
    }

    @Test
    public void noStorageShowsADialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        record();
        assertEquals(window.getString(R.string.error_no_space), dialogMessage());
        // The dialog comes up before any row is inserted.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void noCameraClosesWithAToast() {
        // The window from setup is closed first, so the next show starts fresh on a device that
        // has no camera.
        view(R.id.btn_close).performClick();
        idle(1000);
        ShadowCamera.clearCameraInfo();
        show(Sample3.class);
        idle(1000);
        assertEquals(window.getString(R.string.error_camera_open), ShadowToast.getTextOfLatestToast());
        // The toast is expected after the window has closed itself, leaving no windows.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void screenOffStopsAndScreenOnPreviewsAgain() {
        record();
        Camera camera = camera(window);
        // The broadcast is delivered when the looper idles on the next line.
        window.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals("S", rows().get(0).getAsString("status"));
        // Screen off must end the clip, which sets status S, and release the camera.
        assertTrue(shadowOf(camera).isReleased());
        window.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        // Screen on opens a camera again, so the new one is read through camera(window) rather
        // than the released instance.
        assertTrue(shadowOf(camera(window)).isPreviewing());
    }

    @Test
    public void aTapOnThePreviewFocuses() {
        // AsyncTasks run inline on the calling thread, so the focus request is already made when
        // the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        view(R.id.surface).performClick();
        assertTrue(shadowOf(camera(window)).hasRequestedAutoFocus());
    }

    @Test
    @Override
    public void showingKeepsTheServiceInTheForeground() {
        super.showingKeepsTheServiceInTheForeground();
        // The ticker is the title and the message for window id 0, joined by a single space.
        assertEquals(notificationTitle() + " " + ((Sample3) window).getPersistentNotificationMessage(0),
                shadowOf(window).getLastForegroundNotification().tickerText.toString());
    }
}
