package com.minevex.carblackbox.camera.open;

import android.hardware.Camera;

/**
 * Opens the camera used for recording.
 */
public interface OpenCameraInterface {
    /**
     * The caller is responsible for releasing the returned Camera when done.
     */
    Camera open();
}
