/*
 * Records clips from the camera that a CameraManager holds, using the QUALITY_HIGH camcorder
 * profile at that profile's frame size and without sound, and reports each step to one
 * OnRecoderListener. A caller runs prepare(), then start(), then stop(), and stop() needs the clip
 * file of an earlier prepare(). The recoding flag is true only between a successful start() and
 * the next stop(). The listener must be set before prepare(), since failures and starts call it
 * without a check.
 */
package com.minevex.carblackbox;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import com.minevex.carblackbox.camera.CameraManager;

import java.io.File;
import java.io.IOException;

/**
 * Records high-quality clips from a CameraManager's open camera and reports them to its listener.
 */
public class Recoder extends ClipRecorder {

    public interface OnRecoderListener {
        void onRecordStart(String path);

        void onRecordStop(String path);

        void onRecordError(Exception e);

        void onRecordMaxFileSizeReached();

        void onRecordMaxDurationReached();

        void onRecordStopError(Exception e);
    }

    private final CameraManager cameraManager;
    private OnRecoderListener listener;
    private File file;
    private boolean recoding;

    public Recoder(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setOnRecordListener(OnRecoderListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return !recoding;
    }

    public boolean isRecoding() {
        return recoding;
    }

    /**
     * Prepares a MediaRecorder on the camera with a new clip file and the preview on the holder.
     * A failure goes to onRecordError.
     */
    public boolean prepare(SurfaceHolder holder) {
        try {
            file = newClipFile();
            CamcorderProfile profile = profile(CamcorderProfile.QUALITY_HIGH);
            prepareRecorder(cameraManager.getCamera(), holder.getSurface(), file, profile,
                    profile.videoFrameWidth, profile.videoFrameHeight, false);
            return true;
        } catch (Exception e) {
            releaseRecorder();
            listener.onRecordError(e);
            return false;
        }
    }

    public void start() {
        try {
            startRecorder();
        } catch (RuntimeException e) {
            // A failed start leaves recoding false and the camera locked again, so prepare() must
            // run before another start().
            releaseRecorder();
            listener.onRecordError(e);
            return;
        }
        recoding = true;
        listener.onRecordStart(file.getAbsolutePath());
    }

    /** Ends the clip. A failing MediaRecorder.stop() goes to onRecordStopError first. */
    public void stop() {
        RuntimeException error = stopRecorder();
        // Cleared before any callback, so a listener already sees isReady() true, and onRecordStop
        // comes with the path even after a failed MediaRecorder.stop().
        recoding = false;
        if (error != null) {
            listener.onRecordStopError(error);
        }
        listener.onRecordStop(file.getAbsolutePath());
    }

    @Override
    void onLimitReached(boolean fileSize) {
        stop();
        if (fileSize) {
            listener.onRecordMaxFileSizeReached();
        } else {
            listener.onRecordMaxDurationReached();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        listener.onRecordError(new IOException("MediaRecorder error " + what + " (" + extra + ")"));
    }
}
