package com.minevex.carblackbox.camera.exposure;

import android.hardware.Camera;

/**
 * Exposure control that leaves the camera parameters unchanged.
 */
public final class DefaultExposureInterface implements ExposureInterface {
    /**
     * Intentionally empty: the parameters stay as they are, whatever lightOn is.
     */
    @Override
    public void setExposure(Camera.Parameters parameters, boolean lightOn) {
    }
}
