/*
 * Runs a floating camera window that records video clips back to back, logs each clip in the video
 * table and reports speed from location updates. Building the view inflates the subclass layout,
 * wires the record toggle and the list and power buttons, and creates the camera manager,
 * recorder, database helper and location listener. The camera opens once the preview surface
 * exists. Button and recorder events post codes to a Handler, which starts or stops recording.
 * Each stop updates the clip row and, while loopRecoding is true, schedules a restart one second
 * later by switching the toggle back on.
 */
package com.minevex.carblackbox.service;

import static com.minevex.carblackbox.util.LogUtils.LOGD;
import static com.minevex.carblackbox.util.LogUtils.LOGE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.minevex.carblackbox.R;
import com.minevex.carblackbox.Recoder;
import com.minevex.carblackbox.VideoListActivity;
import com.minevex.carblackbox.camera.CameraManager;
import com.minevex.carblackbox.db.DatabaseHelper;
import com.minevex.carblackbox.util.LogUtils;

import java.io.IOException;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public abstract class BaseCameraRecoder extends StandOutWindow
        implements
        SurfaceHolder.Callback,
        View.OnClickListener,
        Recoder.OnRecoderListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener {

    private static final String TAG = LogUtils.makeLogTag(BaseCameraRecoder.class);

    /**
     * Message codes handled by mHandler; callbacks post these instead of acting at once, so the
     * work runs on the handler's thread in posting order.
     */
    private static final int ACTION_CLOSE = 1;
    private static final int ACTION_RECODING_START = 2;
    private static final int ACTION_RECODING_STOP = 3;
    private static final int ACTION_RECODING_RESTART = 4;
    private static final int ACTION_RECODING_STOP_BY_MAX_DURATION = 5;
    private static final int ACTION_RECODING_ERROR = 6;
    private static final int ACTION_VIDEO_LIST = 7;
    private static final int ACTION_POWER_OFF = 8;
    private static final int ACTION_RECODING_STOP_ERROR = 9;

    /**
     * Tick period of RecordTimer in milliseconds, so onUpdate receives the elapsed time about once
     * a second.
     */
    private static final int COUNTDOWN_INTERVAL = 1000;

    private ToggleButton mToggleRecodingStartBtn;    // BTN: start/stop recoder;

    private CameraManager mCameraManager;    // Camera Manager
    private Recoder mRecoder;    // Video Recoder

    private SurfaceView mCameraSurfaceView; // Display Camera preview

    private DatabaseHelper mDatabaseHelper;     // Database
    private LocationManager mLocationManager;   // Location

    /**
     * Created on the first recording start with the recorder's max duration at that moment, then
     * reused and restarted for every later clip.
     */
    private RecordTimer timer = null;     // Timer

    /**
     * Read in onRecordStop to decide whether a finished clip is followed by a new one; starting
     * from the toggle sets it, while stopping from the toggle or closing the window clears it.
     */
    private boolean loopRecoding = true;

    /**
     * Bound to the looper of the thread that creates the service, so each posted action runs there
     * one at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_CLOSE:
                    closeWindow(DEFAULT_ID);
                    break;
                case ACTION_RECODING_START:
                    onClickRecodingStart();
                    break;
                case ACTION_RECODING_STOP:
                    onClicRecodingStop();
                    break;
                case ACTION_RECODING_RESTART:
                    toggleOn();
                    break;
                case ACTION_RECODING_STOP_BY_MAX_DURATION:
                    toggleOff();
                    break;
                case ACTION_RECODING_ERROR:
                    stopRecording();
                    break;
                case ACTION_VIDEO_LIST:
                    onClickList();
                    break;
                case ACTION_POWER_OFF:
                    onClickPowerOff();
                    break;

            }
        }
    };

    private void sendMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    private void sendMessageDelayed(int what, long delayMillis) {
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    @Override
    public boolean onShow(int id, Window window) {
        // Applies both stored limits to the recorder before listening for later changes; a limit
        // is skipped while mRecoder is still null.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseCameraRecoder.this);
        onSharedPreferenceChanged(pref, "pref_recoding_time");
        onSharedPreferenceChanged(pref, "pref_recoding_max_filesize");

        pref.registerOnSharedPreferenceChangeListener(this);

        return super.onShow(id, window);
    }

    @Override
    public boolean onClose(int id, Window window) {
        // stop restarting the recording once it stops
        loopRecoding = false;

        PreferenceManager.getDefaultSharedPreferences(BaseCameraRecoder.this)
                .unregisterOnSharedPreferenceChangeListener(this);

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

        // loopRecoding is already false here, so any onRecordStop that results does not schedule a
        // restart.
        stopRecording();
        stopCamera();

        return super.onClose(id, window);
    }

    @Override
    public void onLocationChanged(Location location) {
        // We wil use speed as km/hr
        int speed = (int)(location.getSpeed()*3600.0f/1000.0f);
        // getSpeed is in metres per second, and multiplying by 3600/1000 gives km/h, which the int
        // cast truncates; for example, 13.9 m/s gives 50.04 and passes 50.
        updateSpeed(speed);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Limits are stored as strings and parsed here, defaulting to 20 and 1 when unset; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        if(s.equals("pref_recoding_time")) {
            if(mRecoder != null) {
                mRecoder.setMaxDuration(Integer.parseInt(sharedPreferences.getString
                        ("pref_recoding_time", "20")));
            }
        } else if(s.equals("pref_recoding_max_filesize")) {
            if(mRecoder != null) {
                mRecoder.setMaxFileSize(Integer.parseInt(sharedPreferences.getString
                        ("pref_recoding_max_filesize", "1")));
            }
        }
    }

    protected void updateSpeed(int speed) {
        // subclasses may show the speed
    }

    @Override
    public void onRecordStart(String s) {
        if(timer == null) {
            timer = new RecordTimer(mRecoder.getMaxDuration(), COUNTDOWN_INTERVAL);
        }
        // start restarts the countdown from its full length for each clip.
        timer.start();
        if(mDatabaseHelper != null) {
            // Adds the clip row with status F, keyed by the output path the recorder reports.
            mDatabaseHelper.insert(s);
        }
    }

    @Override
    public void onRecordStop(String s) {
        // Cancelling stops the onUpdate ticks; the row with this path then gets status S and an
        // end time.
        if(timer != null) timer.cancel();
        if(mDatabaseHelper != null) {
            mDatabaseHelper.update(s);
        }

        // The delayed restart turns the toggle back on, and its listener posts
        // ACTION_RECODING_START, which sets loopRecoding and starts the next clip.
        if(loopRecoding) {
            sendMessageDelayed(ACTION_RECODING_RESTART, 1000);
        }

    }

    @Override
    public void onRecordError(Exception e) {
        e.printStackTrace();
        // The error path stops recording through the handler without touching loopRecoding or the
        // toggle.
        sendMessage(ACTION_RECODING_ERROR);

    }

    @Override
    public void onRecordMaxFileSizeReached() {
        // File size and duration limits take the same path: the toggle is switched off, and its
        // listener then posts ACTION_RECODING_STOP.
        sendMessage(ACTION_RECODING_STOP_BY_MAX_DURATION);
    }

    @Override
    public void onRecordMaxDurationReached() {
        sendMessage(ACTION_RECODING_STOP_BY_MAX_DURATION);
    }

    @Override
    public void onRecordStopError(Exception e) {
        // Stop failures are only logged; the toggle and loopRecoding stay as they were.
        LOGE(TAG, "------------------------------------------");
        LOGE(TAG, "ERROR");
        LOGE(TAG, e.getMessage(), e.getCause());
        LOGE(TAG, "------------------------------------------");
    }

    @Override
    public void onClick(View view) {
        // Compares the clicked view with the ids the subclass supplies; the action itself runs
        // later from the handler.
        int id = view.getId();
        if(id == getListButton())
            sendMessage(ACTION_VIDEO_LIST);
        else if(id == getPowerOffButton())
            sendMessage(ACTION_POWER_OFF);

    }

    protected void onClickPowerOff() {
        close(DEFAULT_ID);
    }

    protected void onClickList() {
        // go to video list
        openListActivity();
    }

    private void openListActivity() {
        // open video list main activity
        Intent intent = new Intent(BaseCameraRecoder.this, VideoListActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context, and
        // CLEAR_TOP removes activities stacked above an existing list activity in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // started from a service
        startActivity(intent);
        close(DEFAULT_ID);
    }

    protected void onClickRecodingStart() {
        LOGD(TAG, "---------------------------------------------------");
        LOGD(TAG, " RECODING START");
        LOGD(TAG, "---------------------------------------------------");
        // Set before starting, so the clip that follows is restarted when it stops.
        loopRecoding = true;
        startRecording();
    }

    protected void onClicRecodingStop() {
        LOGD(TAG, "---------------------------------------------------");
        LOGD(TAG, " RECODING S T O P");
        LOGD(TAG, "---------------------------------------------------");
        // Cleared before stopping, so the onRecordStop that follows does not schedule a restart.
        loopRecoding = false;
        stopRecording();
    }

    private void stopCamera() {
        if(mCameraManager != null) {
            mCameraManager.stopPreview();
            mCameraManager.closeDriver();
        }
    }


    /**
     * Changing the checked state fires the toggle listener, so switching off posts
     * ACTION_RECODING_STOP and switching on posts ACTION_RECODING_START; when the state is already
     * as wanted, no message is sent.
     */
    private void toggleOff() {
        // toggle record start button
        // off
        if(mToggleRecodingStartBtn.isChecked()) mToggleRecodingStartBtn.toggle();
    }

    private void toggleOn() {
        // toggle record start button
        // on
        if(!mToggleRecodingStartBtn.isChecked()) mToggleRecodingStartBtn.toggle();
    }

    private void stopRecording() {
        // stop is called only while the recorder reports that it is recording, so repeated stop
        // requests do nothing.
        if(mRecoder != null && mRecoder.isRecoding())
            mRecoder.stop();
    }

    protected void startRecording() {

        // Recording needs the camera opened by the surface callback; before that, or after a
        // failed open, the request is dropped.
        if(mCameraManager != null && mCameraManager.isOpen()) {
            if(mRecoder == null) {
                mRecoder = new Recoder(mCameraManager);
                mRecoder.setOnRecordListener(this);
            }

            // prepare binds the recorder to the preview surface; when the recorder is not ready or
            // prepare returns false, start is not called and no clip begins.
            if(mRecoder.isReady() && mRecoder.prepare(mCameraSurfaceView.getHolder())) {
                mRecoder.start();
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        onSurfaceCreated(surfaceHolder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    protected void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        // The camera is opened from this surface callback because openDriver needs the preview
        // holder.
        initCamera(surfaceHolder);
    }

    /**
     * A second open is skipped with a warning. When openDriver or startPreview fails, the window
     * closes with a toast that the camera could not be opened.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
            if (surfaceHolder == null) {
                throw new IllegalStateException("No SurfaceHolder provided");
            }
            if (mCameraManager == null) {
                mCameraManager = new CameraManager(BaseCameraRecoder.this);
            }
            if (mCameraManager.isOpen()) {
                Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
                return;
            }
            try {
                mCameraManager.openDriver(surfaceHolder);
                mCameraManager.startPreview();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                close(DEFAULT_ID);
                Toast.makeText(this, getString(R.string.error_camera_open), Toast.LENGTH_LONG).show();
            }
    }

    // <editor-fold defaultstate="collapsed" desc="Standout Window">
    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_rec_on;
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        // inflate the layout given by the subclass
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the subclass layout directly into the window frame, then wires its views.
        inflater.inflate(getLayout(), frame, true);
        onCreateView(frame);
    }

    protected void onCreateView(View view) {
        // Each view is looked up by id and wired only if the layout contains it.
        mToggleRecodingStartBtn = (ToggleButton)view.findViewById(R.id.btn_rec_start);
        if(mToggleRecodingStartBtn != null) {
            mToggleRecodingStartBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The checked state maps to start or stop messages, so both toggling in code
                    // and tapping go through the handler.
                    if(b)
                        sendMessage(ACTION_RECODING_START);
                    else
                        sendMessage(ACTION_RECODING_STOP);
                }
            });
        }
        View button = view.findViewById(getListButton());
        if(button != null) {
            button.setOnClickListener(BaseCameraRecoder.this);
        }

        button = view.findViewById(getPowerOffButton());
        if(button != null) {
            button.setOnClickListener(BaseCameraRecoder.this);
        }

        mCameraSurfaceView = (SurfaceView)view.findViewById(R.id.surface);
        if(mCameraSurfaceView != null) {
            SurfaceHolder surfaceHolder = mCameraSurfaceView.getHolder();
            surfaceHolder.addCallback(BaseCameraRecoder.this);
            // PUSH_BUFFERS is needed for camera preview on Android versions before 3.0 and is
            // ignored on later ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        init();
    }

    protected void init() {

        // The guards keep the camera manager and recorder from being replaced if init runs again,
        // while each call builds a new database helper.
        if(mCameraManager == null) {
            mCameraManager = new CameraManager(BaseCameraRecoder.this);
        }

        if(mRecoder == null) {
            mRecoder = new Recoder(mCameraManager);
            mRecoder.setOnRecordListener(BaseCameraRecoder.this);
        }

        // init the datanase
        mDatabaseHelper = new DatabaseHelper(BaseCameraRecoder.this);

        // init location
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Asks for fine accuracy with speed and bearing; these criteria only pick which enabled
        // provider, if any, is found.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);

        criteria.setCostAllowed(true);

        // The best enabled provider decides whether updates are requested. The updates come from
        // GPS when the device has it, else from that provider, at most every 1000 ms or 1 metre.
        String provider  = mLocationManager.getBestProvider(criteria,true);
        if(provider != null && provider.length() > 0) {
            if(mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
            mLocationManager.requestLocationUpdates(
                    provider, 1000, 1, BaseCameraRecoder.this);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The window id comes from the intent extra and defaults to DEFAULT_ID;
            // ONGOING_NOTIFICATION_ID is rejected.
            int id = intent.getIntExtra("id", DEFAULT_ID);

            if (id == ONGOING_NOTIFICATION_ID) {
                throw new RuntimeException("ID cannot equals StandOutWindow.ONGOING_NOTIFICATION_ID");
            }
            // SHOW and RESTORE show the window and return START_NOT_STICKY, so the system does not
            // recreate the service after killing it; any other intent, or a null one, goes to
            // StandOutWindow.
            if ("SHOW".equals(action) || "RESTORE".equals(action)) {
                showWindow(id);
                return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Wrappers around StandOutWindow.show() and close() that ignore the errors they may throw
    protected void showWindow(int id) {
        try {
            super.show(id);
        } catch (IllegalStateException e) {
        }
    }

    protected void closeWindow(int id) {
        try {
            super.close(id);
        } catch (IllegalArgumentException e) {
        }
    }

    protected abstract Display getWindowSize();

    protected abstract int getLayout();

    protected abstract int getListButton();

    protected abstract int getPowerOffButton();

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        // The window size comes from the subclass, and the position is chosen automatically.
        Display display = getWindowSize();
        return new StandOutLayoutParams(id, display.width, display.height,
                StandOutLayoutParams.AUTO_POSITION, StandOutLayoutParams.AUTO_POSITION);
    }

    @Override
    public int getFlags(int id) {
        return StandOutFlags.FLAG_BODY_MOVE_ENABLE

                // add this flag if you want the Window
                // to be limited to the screen
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE

                // add this flag if you want the Window
                // to be resizable on Android 4.0 and up
                | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
    }
    // </editor-fold>

    protected void onUpdate(long millis) {

    }

    /**
     * Counts down the recorder's max duration and reports the elapsed time, not the remaining
     * time, to onUpdate.
     */
    public class RecordTimer extends CountDownTimer {
        private long startTime;

        /**
         * @param millisInFuture The number of millis in the future from the call to {@link #start()}
         *                       until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            startTime = millisInFuture;
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is the full length minus what remains, for example 20000 - 15000 = 5000
            // ms; onFinish does nothing.
            update(startTime - millisUntilFinished);
        }

        private void update(long totalMS) {
            BaseCameraRecoder.this.onUpdate(totalMS);
        }
    }

    /**
     * Width and height of the floating window, as returned by getWindowSize.
     */
    class Display {
        Display(int w, int h) {
            width = w;
            height = h;
        }
        int width, height;
    }
}
