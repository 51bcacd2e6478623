/*
 * Tests SmartRecorder directly, using a camera that CameraManager opens on a fake surface holder.
 * The test class is its own state listener, so each callback is appended to events as plain text.
 * The tests check the order of those callbacks, the state numbers and the MediaRecorder settings,
 * which are read back through Robolectric shadows. Info and error codes are fed in with the Device
 * report helper, the same one the window tests use.
 */
package com.minevex.carblackbox;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;

import com.minevex.carblackbox.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartRecorderTest implements SmartRecorder.OnStateChangedListener {
    private final List<String> events = new ArrayList<String>();
    private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
    /**
     * The second argument is the size that recordsAClipUntilStopped expects back as the video
     * height, 470.
     */
    private final SmartRecorder recorder = new SmartRecorder(320, 470);
    private Camera camera;

    @Before
    public void openCamera() throws Exception {
        // Device setup has to run before the driver opens, or there would be no camera for
        // CameraManager to find.
        setUp();
        CameraManager manager = new CameraManager(context());
        manager.openDriver(holder);
        camera = manager.getCamera();
        recorder.setOnStateChangedListener(this);
    }

    private File start() {
        recorder.startRecording(camera, holder);
        // The clip's file is read back from the shadow recorder's output path, so the listener's
        // events can be matched against the exact file.
        return new File(shadowOf(mediaRecorder(recorder)).getOutputPath());
    }

    @Test
    public void recordsAClipUntilStopped() {
        File file = start();
        assertEquals(1, recorder.state());
        assertTrue(recorder.isRecording());
        assertEquals(470, shadowOf(mediaRecorder(recorder)).getVideoHeight());
        // No audio preference is set here, so the camcorder audio source is expected to be absent.
        assertNotEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(mediaRecorder(recorder)).getAudioSource());
        recorder.stop();
        // The second stop must add no event, which the two-entry list on the next line checks.
        recorder.stop();
        assertEquals(List.of("1 " + file, "0 " + file), events);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void aLimitIsReportedAndStopEndsTheClip() {
        File file = start();
        // A max-duration info moves the state to 4 but leaves the clip recording; only the
        // following stop reports 0.
        report(recorder, false, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED);
        assertEquals(4, recorder.state());
        assertTrue(recorder.isRecording());
        recorder.stop();
        assertEquals(List.of("1 " + file, "4 " + file, "0 " + file), events);
    }

    @Test
    public void noStorageIsErrorOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        recorder.startRecording(camera, holder);
        // No file was made yet, so the error carries a null file, printed by string concatenation
        // as "null".
        assertEquals(List.of("error 1 null"), events);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void aRecorderThatFailsIsErrorTwo() {
        // With the camcorder profiles cleared the recorder cannot be prepared, and that failure is
        // reported as error 2 with the clip's .mp4 path.
        ShadowCamcorderProfile.reset();
        recorder.startRecording(camera, holder);
        assertTrue(events.get(0).matches("error 2 .*\\.mp4"));
        assertFalse(recorder.isRecording());
        // Setup runs again to restore the profiles, so the second start succeeds.
        setUp();
        File file = start();
        report(recorder, true, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
        // subList(1, 4) skips the first test's error entry; an error while recording reports state
        // 0 before error 2, for the same file.
        assertEquals(List.of("1 " + file, "0 " + file, "error 2 " + file), events.subList(1, 4));
        assertEquals(0, recorder.state());
        assertFalse(recorder.isRecording());
    }

    @Override
    public void onStateChanged(int state, File file) {
        // Each event is "state file", for example "1 /…/clip.mp4".
        events.add(state + " " + file);
    }

    @Override
    public void onError(int error, File file) {
        events.add("error " + error + " " + file);
    }
}
