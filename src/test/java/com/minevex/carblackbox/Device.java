/*
 * Sets up the Robolectric shadows that play the device's part and gives tests ways to reach into
 * the code under test. setUp() mounts external storage, adds one back-facing camera at index 0
 * with LOW and HIGH camcorder profiles, and enables GPS; it must run before a camera is opened or
 * a clip file made. show() starts a window service and drives its preview SurfaceView's callbacks.
 * The other helpers find views, read private fields by type, read the clips' database rows and
 * fire a MediaRecorder's listeners.
 */
package com.minevex.carblackbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.minevex.carblackbox.camera.CameraManager;
import com.minevex.carblackbox.db.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part in the tests and the start: mounted storage, a back camera with its camcorder
 * profiles, GPS, and the surface that the window's preview gets.
 */
public final class Device {
    private Device() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        for (int quality : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH}) {
            // The frame width depends on the quality, so a test can tell which profile was used:
            // QUALITY_HIGH, which is 1, gives 641 pixels and QUALITY_LOW, which is 0, gives 640.
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0,
                    quality, 2, 2, 1000000 + quality, 30, 640 + quality, 480, 3, 96000, 44100, 1));
        }
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the window as the host does, with a SHOW intent, and creates its preview surface. */
    public static <T extends Service> T show(Class<T> window) {
        // startCommand(0, 1) delivers the SHOW intent with no flags as start id 1, after create().
        T service = Robolectric.buildService(window, new Intent("SHOW")).create().startCommand(0, 1).get();
        SurfaceView view = view(R.id.surface);
        // The holder always returns the same Surface and reports isCreating() true.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public boolean isCreating() {
                return true;
            }
        };
        // Each callback that the window registered on the view's own fake holder is told the
        // surface was created and then changed to the view's size, with the holder above.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        idle(0);
        return service;
    }

    /** The shown windows. */
    public static List<View> windows() {
        WindowManager manager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    /** The view with this id in the shown windows. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V view(int id) {
        // Searches the windows in the order the window manager shadow lists them and returns the
        // first match, or null.
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return (V) window.findViewById(id);
            }
        }
        return null;
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due; 0 runs only
        // work already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The value of the first field of that type in the object's class or its superclasses. */
    public static <T> T field(Object object, Class<T> type) {
        // Walks from the object's class up through its superclasses; within one class the order is
        // that of getDeclaredFields(), which Java does not fix, so a class should hold only one
        // field of the type. The value can be null, for example a MediaRecorder after release.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    try {
                        return type.cast(f.get(object));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " in " + object);
    }

    /** The clips' rows, newest first. */
    public static List<ContentValues> rows() {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // try-with-resources closes the cursor, and the rows keep the cursor's order.
        try (Cursor cursor = new DatabaseHelper(context()).getCursor()) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    public static Camera camera(Object window) {
        return field(window, CameraManager.class).getCamera();
    }

    /** The MediaRecorder of the window's (or recorder's) open clip. */
    public static MediaRecorder mediaRecorder(Object owner) {
        // A Recoder or SmartRecorder is read directly; for a window, its ClipRecorder field is
        // found first. The walk reaches ClipRecorder's private MediaRecorder field through the
        // superclass, and gives null once the recorder is released.
        return field(owner instanceof ClipRecorder ? owner : field(owner, ClipRecorder.class), MediaRecorder.class);
    }

    /** The device's MediaRecorder reports an error, or an info such as a limit reached. */
    public static void report(Object owner, boolean error, int what) {
        MediaRecorder recorder = mediaRecorder(owner);
        if (error) {
            // Calls the listener that prepareRecorder() registered, the ClipRecorder itself, with
            // extra 0; idle(0) then runs anything the callback posted.
            shadowOf(recorder).getErrorListener().onError(recorder, what, 0);
        } else {
            shadowOf(recorder).getInfoListener().onInfo(recorder, what, 0);
        }
        idle(0);
    }
}
