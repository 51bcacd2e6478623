/*
 * Uses the widget1 layout and swaps its panels before the base start/stop toggling. While
 * recording, the time view and stop panel show and the list and start panels hide; the reverse
 * happens when recording ends.
 */
package com.minevex.carblackbox.service;

import android.view.View;

import com.minevex.carblackbox.R;

public class Sample2 extends CameraRecoder {

    @Override
    public int getLayout() {
        return R.layout.widget1;
    }

    @Override
    protected void showStopButton() {

        // These four ids are looked up without null checks, so widget1 must contain all of them.
        getRootView().findViewById(R.id.list_panel).setVisibility(View.INVISIBLE);
        getRootView().findViewById(R.id.timeView).setVisibility(View.VISIBLE);
        getRootView().findViewById(R.id.start_panel).setVisibility(View.INVISIBLE);
        getRootView().findViewById(R.id.stop_panel).setVisibility(View.VISIBLE);

        super.showStopButton();
    }

    @Override
    protected void hideStopButton() {

        getRootView().findViewById(R.id.timeView).setVisibility(View.INVISIBLE);
        getRootView().findViewById(R.id.list_panel).setVisibility(View.VISIBLE);
        getRootView().findViewById(R.id.start_panel).setVisibility(View.VISIBLE);
        getRootView().findViewById(R.id.stop_panel).setVisibility(View.INVISIBLE);

        super.hideStopButton();
    }
    

    @Override
    public void onRecordStopError(Exception e) {

    }

}
