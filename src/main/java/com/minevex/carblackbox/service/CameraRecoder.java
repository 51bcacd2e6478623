/*
 * Runs a floating StandOut window that previews the camera, records video in back-to-back
 * segments, and shows elapsed time and GPS speed. Attaching the window inflates the subclass's
 * getLayout() and wires whichever buttons that layout has. It also builds one CameraManager and
 * one Recoder over it and asks for location updates. When the preview surface is created, the
 * camera opens and the preview starts. Button clicks and recorder callbacks become messages on
 * mHandler, which starts, stops or restarts recording. Each segment's file is inserted into
 * DatabaseHelper on start and updated on stop. While loopRecoding is true, every stop schedules a
 * new segment one second later, so onClose clears that flag before it stops recording and releases
 * the camera.
 */
package com.minevex.carblackbox.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public abstract class CameraRecoder extends StandOutWindow implements SurfaceHolder.Callback,
        View.OnClickListener, Recoder.OnRecoderListener, SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener {

    private static final String TAG = LogUtils.makeLogTag(CameraRecoder.class);

    /**
     * Shared by initCamera, startRecording and the Recoder, which is built over this same
     * instance; whichever of onCreateView or initCamera runs first creates it.
     */
    private CameraManager mCameraManager;

    private SurfaceView mCameraSurfaceView;

    private View rootView;

    private View mBtnRecStart;

    private View mBtnRecStop;

    private ImageView mIcRecoding;

    private View mBtnClose;

    private View mBtnList;

    /**
     * Reports back through the OnRecoderListener methods below; it is created once and reused for
     * every segment.
     */
    private Recoder mRecoder;

    private TextView mTime;

    private TextView mSpeed;

    private LocationManager mLocationManager;

    private DatabaseHelper mDatabaseHelper;

    private static final int COUNTDOWN_INTERVAL = 1000;

    /**
     * Checked in onRecordStop and on ACTION_RECODING_RESTART to decide whether a finished segment
     * is followed by a new one. The start button sets it true, and reaching a size or duration
     * limit leaves it as it is. The stop button, a recorder error and onClose set it false.
     */
    private boolean loopRecoding = true;

    protected View getRootView() {
        return rootView;
    }

    /**
     * Inflates straight into the StandOut frame with attachToRoot true, so rootView is the frame
     * itself, then hands it to the overridable onCreateView.
     */
    protected void onCreateAndAttachView(FrameLayout frame) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(getLayout(), frame, true);
        onCreateView(rootView);
    }

    /**
     * A subclass layout may lack any of the looked-up views, so each is null-checked and its
     * feature is skipped when absent.
     */
    protected void onCreateView(View v) {

        mSpeed = (TextView) v.findViewById(R.id.speed);
        mTime = (TextView) v.findViewById(R.id.timeView);
        mIcRecoding = (ImageView) v.findViewById(R.id.ic_rec);
        mBtnRecStart = v.findViewById(R.id.btn_rec_start);
        mBtnRecStop = v.findViewById(R.id.btn_rec_stop);
        mBtnClose = v.findViewById(R.id.btn_close);
        mBtnList = v.findViewById(R.id.btn_list);

        if (mBtnRecStart != null) {
            mBtnRecStart.setOnClickListener(this);
        }

        if (mBtnRecStop != null) {
            mBtnRecStop.setOnClickListener(this);
        }

        if (mBtnClose != null) {
            mBtnClose.setOnClickListener(this);
        }

        if (mBtnList != null) {
            mBtnList.setOnClickListener(this);
        }

        // The camera manager and recorder survive repeated view creation, while DatabaseHelper is
        // rebuilt on every call.
        if (mCameraManager == null) {
            mCameraManager = new CameraManager(this);
        }

        if (mRecoder == null) {
            mRecoder = new Recoder(mCameraManager);
            mRecoder.setOnRecordListener(this);
        }

        mDatabaseHelper = new DatabaseHelper(this);

        mCameraSurfaceView = (SurfaceView) v.findViewById(R.id.surface);
        if (mCameraSurfaceView != null) {
            SurfaceHolder holder = mCameraSurfaceView.getHolder();
            holder.addCallback(this);
            // Push-buffer type is the mode a camera preview surface needs on older platforms;
            // newer ones ignore it.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define the criteria how to select the location provider
        Criteria criteria = new Criteria();
        // Speed and bearing are required of the provider, with fine accuracy and cost allowed;
        // onLocationChanged reads only the speed.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(true);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);

        // Get the name of the best provider
        String provider = mLocationManager.getBestProvider(criteria, true);
        // Updates are requested only when some enabled provider meets the criteria. The request
        // names GPS when the device has it, else that provider, at most once per
        // COUNTDOWN_INTERVAL (1000 ms), with no minimum distance.
        if (provider != null && provider.length() > 0) {
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
            mLocationManager.requestLocationUpdates(provider, COUNTDOWN_INTERVAL, 0, this);
        }
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        onCreateAndAttachView(frame);
    }

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        // A fixed 800 by 600 pixel window, placed by StandOut's automatic positioning.
        return new StandOutLayoutParams(id, 800, 600, StandOutLayoutParams.AUTO_POSITION,
                StandOutLayoutParams.AUTO_POSITION);
    }

    @Override
    public int getFlags(int id) {
        // The window can be dragged by its body, is kept inside the screen edges and can be
        // pinch-resized.
        return StandOutFlags.FLAG_BODY_MOVE_ENABLE | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_rec_on;
    }

    // Called when window is shown
    @Override
    public boolean onShow(int id, Window window) {
        LogUtils.LOGD(TAG, "onShow");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);

        // Both limits are stored as strings and parsed here, defaulting to 20 and 1, then pushed
        // to the Recoder before the window appears; later edits arrive through the listener
        // registered just above.
        int duration = Integer.parseInt(pref.getString("pref_recoding_time", "20"));
        int filesize = Integer.parseInt(pref.getString("pref_recoding_max_filesize", "1"));

        if (mRecoder != null) {
            mRecoder.setMaxDuration(duration);
            mRecoder.setMaxFileSize(filesize);
        }

        return super.onShow(id, window);
    }

    // Called when window is closed
    @Override
    public boolean onClose(int id, Window window) {
        LogUtils.LOGD(TAG, "onClose");
        // Cleared first so the stop caused below hides the buttons instead of queuing a new
        // segment.
        loopRecoding = false;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

        // Recording stops before the camera because the Recoder works over the CameraManager that
        // stopCamera closes.
        stopRecording();
        stopCamera();
        return super.onClose(id, window);
    }

    protected void showStopButton() {
        if (mBtnRecStart != null) {
            mBtnRecStart.setVisibility(View.INVISIBLE);
        }

        if (mBtnRecStop != null) {
            mBtnRecStop.setVisibility(View.VISIBLE);
        }

        if (mIcRecoding != null) {
            mIcRecoding.setVisibility(View.VISIBLE);
            // The blinking animation is set as the background each time and then started;
            // hideStopButton stops whatever AnimationDrawable the background holds.
            mIcRecoding.setBackgroundResource(R.anim.rec_blinking);
            AnimationDrawable fraAnimationDrawable = (AnimationDrawable) mIcRecoding
                    .getBackground();
            fraAnimationDrawable.start();
        }
    }

    protected void hideStopButton() {
        if (mBtnRecStart != null) {
            mBtnRecStart.setVisibility(View.VISIBLE);
        }

        if (mBtnRecStop != null) {
            mBtnRecStop.setVisibility(View.INVISIBLE);
        }

        if (mIcRecoding != null) {
            mIcRecoding.setVisibility(View.INVISIBLE);
            AnimationDrawable fraAnimationDrawable = (AnimationDrawable) mIcRecoding
                    .getBackground();
            fraAnimationDrawable.stop();
        }
    }

    /**
     * Called from surfaceCreated; a missing holder throws, and an already open camera is left
     * untouched.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        if (mCameraManager == null) {
            mCameraManager = new CameraManager(this);
        }

        if (mCameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }

        // If opening or the preview fails, the window closes with a toast that the camera could
        // not be opened.
        try {
            // Camera Open
            mCameraManager.openDriver(surfaceHolder);

            mCameraManager.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            close(StandOutWindow.DEFAULT_ID);
            Toast.makeText(this, getString(R.string.error_camera_open), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The preview stops before the driver closes; only onClose calls this.
     */
    private void stopCamera() {
        if (mCameraManager != null) {
            mCameraManager.stopPreview();
            mCameraManager.closeDriver();
        }
    }

    private void stopRecording() {
        if (mRecoder != null && mRecoder.isRecoding()) {
            mRecoder.stop();
        }
    }

    /**
     * Does nothing unless the camera is open and the Recoder is ready and prepares against the
     * preview surface. The countdown is built once with the Recoder's duration at that moment and
     * reused by later segments. It starts just before recording.
     */
    protected void startRecording() {
        LogUtils.LOGD(TAG, "startRecoding");
        if (mCameraManager != null && mCameraManager.isOpen()) {

            if (mRecoder == null) {
                mRecoder = new Recoder(mCameraManager);
                mRecoder.setOnRecordListener(this);
            }

            if (mRecoder.isReady() && mRecoder.prepare(mCameraSurfaceView.getHolder())) {
                if (timer == null) {
                    timer = new RecordTimer(mRecoder.getMaxDuration(), COUNTDOWN_INTERVAL);
                }
                
                timer.start();
                mRecoder.start();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Only the two recording limits are acted on; other preference keys are ignored.
        if (key.equals("pref_recoding_time")) {
            int duration = Integer.parseInt(pref.getString("pref_recoding_time", "20"));
            if (mRecoder != null) {
                mRecoder.setMaxDuration(duration);
            }

        } else if (key.equals("pref_recoding_max_filesize")) {
            int filesize = Integer.parseInt(pref.getString("pref_recoding_max_filesize", "1"));

            if (mRecoder != null) {
                mRecoder.setMaxFileSize(filesize);
            }
        }
    }

    @Override
    public void onRecordStart(String file) {
        // The file is inserted on start and updated in onRecordStop; the stop button appears 1500
        // ms later, run from mHandler.
        if (mDatabaseHelper != null) {
            mDatabaseHelper.insert(file);
        }
        
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStopButton();
            }
        }, 1500);
    }

    @Override
    public void onRecordStop(String file) {
        
        
        // Cancelling keeps the timer object, so the next startRecording restarts the same one.
        if (timer != null) {
            timer.cancel();
        }
        
        if (mDatabaseHelper != null) {
            mDatabaseHelper.update(file);
        }
        // Loop example: a segment hits its limit, onRecordMaxDurationReached queues a stop, and
        // this runs with loopRecoding still true. It queues ACTION_RECODING_RESTART for 1000 ms
        // later, which starts the next segment.
        if (loopRecoding) {
            mHandler.sendEmptyMessageDelayed(ACTION_RECODING_RESTART, 1000);
        } else {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideStopButton();
                }
            }, 1500);
        }
    }

    @Override
    public void onRecordError(Exception e) {
        // An error takes the stop-button path, which also clears loopRecoding, so no further
        // segment starts.
        mHandler.sendEmptyMessage(ACTION_RECODING_STOP);
    }

    @Override
    public void onRecordMaxFileSizeReached() {
        // The size limit is handled like the duration limit: the recording stops, but loopRecoding
        // stays true, so a new segment follows.
        mHandler.sendEmptyMessage(ACTION_RECODING_STOP_BY_MAX_DURATION);
    }

    @Override
    public void onRecordMaxDurationReached() {
        mHandler.sendEmptyMessage(ACTION_RECODING_STOP_BY_MAX_DURATION);
    }

    @Override
    public void onLocationChanged(Location location) {
        float speed = location.getSpeed();
        // Converts metres per second to whole km/h by multiplying by 3.6 and truncating; 13.9 m/s
        // gives 50.04, shown as 50.
        int kph = (int) (speed * 3600f / 1000f);
        
        if (mSpeed != null) {
            mSpeed.setText("Speed:" + kph);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button except the list button only queues a message, so the work runs from
        // mHandler. The list button starts VideoListActivity from this service context, which
        // needs FLAG_ACTIVITY_NEW_TASK, then closes the window.
        int id = v.getId();
        if (id == R.id.btn_close) {
            mHandler.sendEmptyMessage(ACTION_CLOSE);
        } else if (id == R.id.btn_rec_start) {
            mHandler.sendEmptyMessage(ACTION_RECODING_START);
        } else if (id == R.id.btn_rec_stop) {
            mHandler.sendEmptyMessage(ACTION_RECODING_STOP);
        } else if (id == R.id.btn_list) {
            Intent intent = new Intent(this, VideoListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            close(StandOutWindow.DEFAULT_ID);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        initCamera(surfaceHolder);
    }

    /**
     * Nothing is released here; the camera stays open until onClose calls stopCamera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than SHOW and RESTORE, falls through to StandOut's
        // handling. Those two show the window for the "id" extra, DEFAULT_ID when absent, and ask
        // not to be restarted if the service is killed.
        if (intent != null) {
            String action = intent.getAction();
            int id = intent.getIntExtra("id", DEFAULT_ID);

            // Validate id
            if (id == StandOutWindow.ONGOING_NOTIFICATION_ID) {
                throw new RuntimeException(
                        "ID cannot equals StandOutWindow.ONGOING_NOTIFICATION_ID");
            }

            if ("SHOW".equals(action) || "RESTORE".equals(action)) {
                showWindow(id);
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps StandOut's show so an IllegalStateException from it does not escape onStartCommand.
     */
    protected void showWindow(int id) {
        try {
            super.show(id);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Wraps StandOut's close so an IllegalArgumentException from it does not escape the
     * ACTION_CLOSE handler.
     */
    protected void closeWindow(int id) {
        try {
            super.close(id);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Message codes for mHandler. ACTION_RECODING_STOP also ends looping, while
     * ACTION_RECODING_STOP_BY_MAX_DURATION only stops the current segment.
     */
    private static final int ACTION_CLOSE = 1;

    private static final int ACTION_RECODING_START = 2;

    private static final int ACTION_RECODING_STOP = 3;

    private static final int ACTION_RECODING_RESTART = 4;

    private static final int ACTION_RECODING_STOP_BY_MAX_DURATION = 5;
    
    private static final int ACTION_RECODING_ERROR = 6;

    private RecordTimer timer = null;
    
    /**
     * Bound to the looper of the thread that constructs the service, so each queued action runs on
     * that thread, one at a time in queue order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_CLOSE:
                    closeWindow(StandOutWindow.DEFAULT_ID);
                    break;
                case ACTION_RECODING_START:
                    onClickStartRecoding();
                    break;
                case ACTION_RECODING_STOP:
                    onClickStopRecoding();
                    break;
                case ACTION_RECODING_RESTART:
                    // A stop since the segment ended cancels the next one.
                    if (loopRecoding) startRecording(); else hideStopButton();
                    break;
                case ACTION_RECODING_STOP_BY_MAX_DURATION:
                    stopRecording();
                    break;

            }
        }
    };
    
    /**
     * Both button paths set the loop flag before acting, so a user start keeps segments chaining
     * and a user stop ends the chain.
     */
    protected  void onClickStartRecoding() {
      loopRecoding = true;
      startRecording();
      
    };

    protected  void onClickStopRecoding() {
        loopRecoding = false;
        stopRecording();
        
    };
    
    /**
     * Layout resource inflated into the window; each subclass supplies its own.
     */
    public abstract int getLayout();

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Only updates the on-screen elapsed time; stopping at the limit comes from the Recoder's
     * callbacks, so onFinish does nothing.
     */
    public class RecordTimer extends CountDownTimer {
        private long startTime = 0;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            startTime = millisInFuture;
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Elapsed time is the starting length minus what remains; a 60000 ms countdown with
            // 44800 ms left gives 15200 ms.
            update(startTime - millisUntilFinished);
        }

        private void update(long time) {

            // Splits milliseconds into minutes and seconds behind a fixed 00 hour field, so an
            // hour or more wraps; 75000 ms shows as 00:01:15.
            int seconds = (int) (time / 1000) % 60;
            int minutes = (int) ((time / (1000 * 60)) % 60);

            if (mTime != null) {
                mTime.setText(String.format("%02d:%02d:%02d", 0, minutes, seconds));
            }
        }
    }


}
