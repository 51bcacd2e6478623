package com.minevex.carblackbox.camera.common;

/**
 * Chooses the implementation of an interface to use on this platform. No manager registers one
 * for a newer platform, so build() gives the default implementation.
 *
 * @param <T> the managed interface
 */
public abstract class PlatformSupportManager<T> {
    private final T defaultImplementation;

    protected PlatformSupportManager(Class<T> managedInterface, T defaultImplementation) {
        this.defaultImplementation = defaultImplementation;
    }

    public final T build() {
        return defaultImplementation;
    }
}
