/*
 * Tests Recoder on Robolectric's camera and MediaRecorder shadows, set up by Device. The test is
 * the Recoder's listener and writes each callback as a short string into events, so a test checks
 * both which callbacks came and in what order. Each test first opens a CameraManager on a fake
 * holder and puts a fresh Recoder on it.
 */
package com.minevex.carblackbox;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;

import com.minevex.carblackbox.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecoderTest implements Recoder.OnRecoderListener {
    /** A device whose MediaRecorder fails to stop. */
    @Implements(MediaRecorder.class)
    public static class FailingStop extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Only the test that names this shadow in @Config gets a stop() that throws, which
            // Recoder.stop() has to handle.
            throw new IllegalStateException("stop failed");
        }
    }

    private final List<String> events = new ArrayList<String>();
    private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
    private CameraManager camera;
    private Recoder recoder;

    @Before
    public void openCamera() throws Exception {
        setUp();
        camera = new CameraManager(context());
        camera.openDriver(holder);
        recoder = new Recoder(camera);
        recoder.setOnRecordListener(this);
    }

    /**
     * Relies on events being empty, so the start event is at index 0; the path follows the "start
     * " prefix.
     */
    private String start() {
        assertTrue(recoder.prepare(holder));
        recoder.start();
        return events.get(0).substring("start ".length());
    }

    @Test
    public void recordsAClipUntilStopped() {
        // 3 minutes becomes 3 * 60 * 1000 = 180000 ms, both in the Recoder and in the
        // MediaRecorder it prepares.
        recoder.setMaxDuration(3);
        String path = start();
        assertTrue(path.matches(".*/blackbox/[^/]+\\.mp4"));
        assertTrue(recoder.isRecoding());
        assertFalse(recoder.isReady());
        // prepareRecorder() unlocks the camera for the MediaRecorder, and it stays unlocked while
        // recording.
        assertFalse(shadowOf(camera.getCamera()).isLocked());
        MediaRecorder recorder = mediaRecorder(recoder);
        assertEquals(path, shadowOf(recorder).getOutputPath());
        assertEquals(3 * 60 * 1000, recoder.getMaxDuration());
        assertEquals(3 * 60 * 1000, shadowOf(recorder).getMaxDuration());
        // 641 is 640 plus QUALITY_HIGH, which is 1, in Device's profiles, so the high profile's
        // frame width was used.
        assertEquals(641, shadowOf(recorder).getVideoWidth());
        recoder.stop();
        assertEquals("stop " + path, events.get(1));
        assertTrue(recoder.isReady());
    }

    @Test
    public void aLimitEndsTheClipThenReportsIt() {
        String path = start();
        report(recoder, false, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED);
        // Recoder stops before it reports the limit, so the stop event sits between the start and
        // the limit events.
        assertEquals(List.of("start " + path, "stop " + path, "max file size"), events);
        assertFalse(recoder.isRecoding());
    }

    @Test
    public void aFailedPrepareIsAnError() {
        // With no profiles, profile() fails; with storage removed, newClipFile() fails; each
        // failure gives exactly one error event and leaves the Recoder ready.
        ShadowCamcorderProfile.reset();
        assertFalse(recoder.prepare(holder));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(recoder.prepare(holder));
        assertEquals(List.of("error", "error"), events);
        assertTrue(recoder.isReady());
    }

    @Test
    public void aRecorderErrorIsReportedWhileRecording() {
        start();
        report(recoder, true, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
        assertEquals("error", events.get(1));
        // The error is only reported, so the Recoder still counts as recording.
        assertTrue(recoder.isRecoding());
    }

    @Test
    @Config(shadows = FailingStop.class)
    public void aFailedStopStillEndsTheClip() {
        String path = start();
        recoder.stop();
        // The stop error comes first, and the clip is still reported as stopped with its path.
        assertEquals(List.of("start " + path, "stop error", "stop " + path), events);
        assertFalse(recoder.isRecoding());
    }

    /**
     * The exceptions are dropped; only the kind and order of callbacks are recorded.
     */
    @Override
    public void onRecordStart(String path) {
        events.add("start " + path);
    }

    @Override
    public void onRecordStop(String path) {
        events.add("stop " + path);
    }

    @Override
    public void onRecordError(Exception e) {
        events.add("error");
    }

    @Override
    public void onRecordMaxFileSizeReached() {
        events.add("max file size");
    }

    @Override
    public void onRecordMaxDurationReached() {
        events.add("max duration");
    }

    @Override
    public void onRecordStopError(Exception e) {
        events.add("stop error");
    }
}
