/*
 * Starts one window outside of any device, so its layout can be read from the console. A Service
 * window is shown through Device.show, and its camera state is printed, followed by its view tree.
 * The clip list is an Activity, so it is set up by Robolectric and its rows are printed one by
 * one.
 */
package com.minevex.carblackbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one window as the host does, with the device's part played, and prints what it shows:
 * mvn -q test -Dtest=Start -Dwindow=Sample3 (Sample, Sample2, Sample3 or VideoListActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.setUp();
        // The window name comes from a system property and falls back to Sample3.
        String window = System.getProperty("window", "Sample3");
        // VideoListActivity is an Activity rather than a Service, so it takes its own path.
        if (window.equals("VideoListActivity")) {
            ListView list = Robolectric.setupActivity(VideoListActivity.class).getListView();
            System.out.println("VideoListActivity, " + list.getCount() + " clips");
            for (int i = 0; i < list.getCount(); i++) {
                // Passing null as the recycled view makes the adapter build each row afresh for
                // printing.
                print(list.getAdapter().getView(i, null, list), "  ");
            }
            return;
        }
        // The name is resolved inside the service package; asSubclass throws a ClassCastException
        // for a class that is not a Service.
        Service service = Device.show(Class.forName("com.minevex.carblackbox.service." + window)
                .asSubclass(Service.class));
        Camera camera = Device.camera(service);
        System.out.println(window + ": camera " + (camera == null ? "closed" : "open, "
                + (shadowOf(camera).isPreviewing() ? "previewing" : "not previewing")));
        // Only the first shown window's tree is printed.
        print(Device.windows().get(0), "");
    }

    private static void print(View view, String indent) {
        // Views without an id print nothing themselves, but the walk below still reaches their
        // children.
        if (view.getId() != View.NO_ID) {
            String line = indent + view.getResources().getResourceEntryName(view.getId()) + " "
                    + view.getClass().getSimpleName() + " "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden");
            // TextViews also show their text in quotes, so labels such as the speed or the timer
            // can be read.
            System.out.println(view instanceof TextView ? line + " \"" + ((TextView) view).getText() + "\"" : line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
