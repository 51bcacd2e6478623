/*
 * Tests CameraManager against Robolectric's shadow camera. It opens a camera on a fake holder,
 * starts and stops the preview, and closes and reopens the driver. It also checks that a device
 * with only a front camera makes openDriver throw, and that every later call on the unopened
 * manager still returns normally.
 */
package com.minevex.carblackbox.camera;

import static com.minevex.carblackbox.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private final CameraManager manager = new CameraManager(context());
    private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();

    @Before
    public void setUpDevice() {
        setUp();
    }

    @Test
    public void opensPreviewsClosesAndOpensAgain() throws IOException {
        manager.openDriver(holder);
        manager.startPreview();
        Camera camera = manager.getCamera();
        assertTrue(manager.isOpen());
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview must go to the very holder that was passed to openDriver.
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        manager.stopPreview();
        assertFalse(shadowOf(camera).isPreviewing());
        manager.closeDriver();
        assertFalse(manager.isOpen());
        assertTrue(shadowOf(camera).isReleased());
        manager.openDriver(holder);
        manager.startPreview();
        // A reopen after closeDriver must get a new Camera, because the old one has been released.
        assertNotSame(camera, manager.getCamera());
        assertTrue(shadowOf(manager.getCamera()).isPreviewing());
    }

    @Test
    public void noBackCameraIsAnIOException() {
        // The camera list is replaced by one front-facing camera, so there is no back camera to
        // open.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        assertThrows(IOException.class, () -> manager.openDriver(holder));
        assertFalse(manager.isOpen());
        // No assertions follow: the test passes only if these calls on an unopened manager throw
        // nothing.
        manager.startPreview();
        manager.setAutoFocus();
        manager.closeDriver();
    }
}
