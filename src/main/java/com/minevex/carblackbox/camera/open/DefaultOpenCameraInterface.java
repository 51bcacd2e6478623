package com.minevex.carblackbox.camera.open;

import android.hardware.Camera;

/**
 * Opens the first back-facing camera.
 */
public final class DefaultOpenCameraInterface implements OpenCameraInterface {
    /**
     * Returns null when the device has no back-facing camera.
     */
    @Override
    public Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Camera.open(index);
            }
        }
        return null;
    }
}
