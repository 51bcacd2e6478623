package com.minevex.carblackbox.camera.exposure;

import android.hardware.Camera;

/**
 * Abstracts away access to exposure related {@link android.hardware.Camera} parameters.
 */
public interface ExposureInterface {

    /**
     * Returns nothing, so an implementation can only act by changing the passed parameters.
     */
    void setExposure(Camera.Parameters parameters, boolean lightOn);

}
