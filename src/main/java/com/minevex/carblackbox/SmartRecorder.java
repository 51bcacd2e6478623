/*
 * Records clips of a fixed frame size from a camera the caller passes in, with a chosen camcorder
 * quality and optional sound, and reports state changes and errors to one OnStateChangedListener.
 * The file field marks an open clip: it is set only after the MediaRecorder has started and
 * cleared just before STATE_IDLE is reported. A limit only changes the state, so the clip stays
 * open until stop() or an error ends it. The listener must be set before recording, since every
 * report calls it unchecked.
 */
package com.minevex.carblackbox;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import com.minevex.carblackbox.util.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records clips of a given frame size and quality, with or without sound, and reports its states
 * and errors to its listener.
 */
public class SmartRecorder extends ClipRecorder {
    private static final String TAG = LogUtils.makeLogTag(SmartRecorder.class);

    public interface OnStateChangedListener {
        void onStateChanged(int state, File file);

        void onError(int error, File file);
    }

    private static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_MAX_DURATION_REACHED = 4;
    public static final int STATE_MAX_FILESIZE_REACHED = 5;

    public static final int ERROR_NO_SPACE = 1;
    public static final int ERROR_RECORDING_FAILED = 2;

    private final int width;
    private final int height;
    private int quality = CamcorderProfile.QUALITY_HIGH;
    private boolean audio;

    private OnStateChangedListener listener;
    private int state = STATE_IDLE;
    /** The open clip, null when idle. */
    private File file;

    public SmartRecorder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /** A CamcorderProfile quality. */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public int state() {
        return state;
    }

    public boolean isRecording() {
        return file != null;
    }

    private void setState(int state, File file) {
        this.state = state;
        listener.onStateChanged(state, file);
    }

    public void startRecording(Camera camera, SurfaceHolder holder) {
        File clip;
        try {
            // Any failure to get a clip file, such as unmounted storage, is reported as
            // ERROR_NO_SPACE with no file.
            clip = newClipFile();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "No place for a clip", e);
            listener.onError(ERROR_NO_SPACE, null);
            return;
        }
        try {
            prepareRecorder(camera, holder.getSurface(), clip, profile(quality), width, height, audio);
            startRecorder();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Recording failed", e);
            // Releasing locks the camera again; file is set only after a successful start, so a
            // failed start opens no clip.
            releaseRecorder();
            listener.onError(ERROR_RECORDING_FAILED, clip);
            return;
        }
        file = clip;
        setState(STATE_RECORDING, clip);
    }

    /** Ends the open clip; nothing when idle. */
    public void stop() {
        if (file != null) {
            RuntimeException error = stopRecorder();
            if (error != null) {
                LogUtils.LOGE(TAG, "Stopping the clip failed", error);
            }
            // A failed MediaRecorder.stop() is only logged; the clip still ends and STATE_IDLE is
            // reported.
            end();
        }
    }

    private void end() {
        File clip = file;
        // Cleared before setState(), so a listener that checks isRecording() during the callback
        // already sees false.
        file = null;
        setState(STATE_IDLE, clip);
    }

    @Override
    void onLimitReached(boolean fileSize) {
        // The clip is not stopped here: the state becomes a limit state while file stays set and
        // isRecording() stays true.
        setState(fileSize ? STATE_MAX_FILESIZE_REACHED : STATE_MAX_DURATION_REACHED, file);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        File clip = file;
        // Reads the clip before end() clears it; when recording, the listener gets STATE_IDLE
        // first and then the error with that clip, and when idle the error comes with null.
        releaseRecorder();
        if (clip != null) {
            end();
        }
        listener.onError(ERROR_RECORDING_FAILED, clip);
    }
}
