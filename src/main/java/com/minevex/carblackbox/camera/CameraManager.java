/*
 * Keeps at most one open Camera, opened on demand by openDriver() through
 * DefaultOpenCameraInterface and freed by closeDriver(). The previewing flag makes startPreview()
 * and stopPreview() do nothing when the preview is already in that state, and closeDriver() clears
 * it. Every public method is synchronized on the manager, so the camera and the flag change
 * together. setAutoFocus() hands the current camera to a background task.
 */
package com.minevex.carblackbox.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.minevex.carblackbox.camera.executor.AsyncTaskExecManager;
import com.minevex.carblackbox.camera.exposure.DefaultExposureInterface;
import com.minevex.carblackbox.camera.exposure.ExposureInterface;
import com.minevex.carblackbox.camera.open.DefaultOpenCameraInterface;
import com.minevex.carblackbox.camera.open.OpenCameraInterface;

import java.io.IOException;

/**
 * Opens the camera, shows its preview and releases it again.
 */
public final class CameraManager {
    private final OpenCameraInterface openCameraInterface = new DefaultOpenCameraInterface();
    private final ExposureInterface exposureInterface = new DefaultExposureInterface();

    private Camera camera;
    private boolean previewing;

    public CameraManager(Context context) {
    }

    /**
     * Opens the camera when none is open, and shows its preview on the holder.
     *
     * @throws IOException when no camera can be opened
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // A second call reuses the open camera but sets the preview display and exposure again, so
        // it can move the preview to a new holder.
        if (camera == null) {
            camera = openCameraInterface.open();
            if (camera == null) {
                throw new IOException("No camera could be opened");
            }
        }
        camera.setPreviewDisplay(holder);
        // The parameters are read, changed by the exposure interface and written back as a whole.
        Camera.Parameters parameters = camera.getParameters();
        exposureInterface.setExposure(parameters, false);
        camera.setParameters(parameters);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Releasing the camera ends its preview, so the flag is reset to let startPreview()
            // work on a camera opened later.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Asks the open camera to focus once, off the calling thread.
     */
    public synchronized void setAutoFocus() {
        if (camera != null) {
            // The task keeps the camera of this moment; if closeDriver() releases it before the
            // task runs, autoFocus throws and the task ignores it.
            new AsyncTaskExecManager().build().execute(new AutoFocusTask(camera));
        }
    }

    private static final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
        private final Camera camera;

        AutoFocusTask(Camera camera) {
            this.camera = camera;
        }

        @Override
        protected Object doInBackground(Object... args) {
            try {
                // A null callback asks for focus without waiting for or reading its result.
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                // the camera was released before the task ran
            }
            return null;
        }
    }
}
