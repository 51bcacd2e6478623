/*
 * A floating StandOut window that shows a camera preview and records video in a loop, with
 * subclasses supplying the layout, button ids and window size. Creating the view wires the buttons
 * and preview surface, then init() builds the wake lock, camera manager, recorder, database helper
 * and location updates. Showing the window pushes the stored preferences into the recorder and
 * keeps listening for changes. Clicks and recorder limit callbacks become message codes handled on
 * mHandler, so start, stop, restart and close run as separate queued steps. When a duration or
 * file size limit is hit, restart() stops the recorder and queues a new start, which runs only
 * while loopRecording is true. Each started file is inserted into the database and each stopped
 * file updated, while a RecordTimer reports elapsed time and location speed is turned into km/h
 * for subclasses.
 */
package com.minevex.carblackbox.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.minevex.carblackbox.R;
import com.minevex.carblackbox.SmartRecorder;
import com.minevex.carblackbox.VideoListActivity;
import com.minevex.carblackbox.camera.CameraManager;
import com.minevex.carblackbox.db.DatabaseHelper;
import com.minevex.carblackbox.util.LogUtils;

import java.io.File;
import java.io.IOException;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * The service itself is the surface, click, preference, location and recorder-state listener, so
 * each callback below is registered with this instance.
 */
public abstract class SmartRecorderService extends StandOutWindow implements
		SurfaceHolder.Callback, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
		LocationListener, SmartRecorder.OnStateChangedListener {

	private static final String TAG = LogUtils.makeLogTag(SmartRecorderService.class);

	protected abstract int getLayout();
	protected abstract int getListButton();
	protected abstract int getPowerOffButton();
	/**
	 * Used by getParams as the window width and height, and passed again as its last two
	 * arguments.
	 */
	protected abstract Display getWindowSize();

	// tick interval of the recording timer
	private static final int COUNTDOWN_INTERVAL = 1000;

	/**
	 * Created by setPreviewDisplay or init, whichever runs first; stopCamera closes its driver but
	 * keeps the instance.
	 */
	private CameraManager mCameraManager;

	/**
	 * Created once in init with the display size; each preference handler skips its update while
	 * this is still null.
	 */
	private SmartRecorder mRecorder;
	private DatabaseHelper mDatabaseHelper;

	private SurfaceView mCameraSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private LocationManager mLocationManager;

	private ImageButton mRecBtn;

	private ToggleButton mToggleRecodingStartBtn;

	// Message Action Code
	private static final int ACTION_CLOSE		=  1;

	private static final int ACTION_RECODING_START		=  2;
	private static final int ACTION_RECODING_STOP 		=  3;
	private static final int ACTION_RECODING_RESTART 	=  4;
	private static final int ACTION_RECODING_STOP_BY_MAX_DURATION = 5;
	private static final int ACTION_RECODING_ERROR = 6;

	private static final int ACTION_VIDEO_LIST			=  7;
	private static final int ACTION_POWER_OFF			=  8;
	private static final int ACTION_RECODING_STOP_ERROR			=  9;

	/**
	 * Tag stored on mRecBtn while recording; the button's click listener reads it to choose
	 * between start and stop.
	 */
	private static final String STATE_RECORDING = "recording";


	/**
	 * Returns {width, height} in pixels from the current display metrics, so the two values swap
	 * with orientation.
	 */
	protected int[] getDisplaySize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	/**
	 * Toasts the screen size bucket; only the normal bucket also shows the pixel dimensions.
	 */
	public void showScreenSize() {
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				Toast.makeText(this, "Large screen", Toast.LENGTH_LONG).show();
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				int[] size = getDisplaySize();
				Toast.makeText(this, "Normal screen {w="+size[0]+" ,h="+size[1]+"}", Toast.LENGTH_LONG).show();
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				Toast.makeText(this, "Small screen", Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this, "Screen size is neither large, normal or small", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Plain width and height pair returned by getWindowSize.
	 */
	class Display {
		int width;
		int height;

		Display(int w, int h) {
			width = w;
			height = h;
		}
	}



	/**
	 * Replays the four recorder keys through onSharedPreferenceChanged so the recorder gets the
	 * stored values, then registers for later changes; onClose removes the listener again.
	 */
	@Override
	public boolean onShow(int id, Window window) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		onSharedPreferenceChanged(preferences, "pref_recoding_time");
		onSharedPreferenceChanged(preferences, "pref_recoding_max_filesize");
		onSharedPreferenceChanged(preferences, "pref_recording_quality");
		onSharedPreferenceChanged(preferences, "pref_audio");

		preferences.registerOnSharedPreferenceChangeListener(this);
		return super.onShow(id, window);
	}

	@Override
	public boolean onClose(int id, Window window) {
		// Cleared before stopAll so a start already queued by restart() is ignored when it fires.
		loopRecording = false;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		stopAll();

		return super.onClose(id, window);
	}

	/**
	 * Stops location updates, then the recorder, then the camera preview and driver, so recording
	 * ends before the camera is released.
	 */
	protected void stopAll() {
		if (mLocationManager != null )
			mLocationManager.removeUpdates(this);
		stopRecording();
		stopCamera();
	}

	/**
	 * Hook for subclasses to show the speed; empty here.
	 */
	protected void updateSpeed(int kph) {
	}

	// for speed.
	@Override
	public void onLocationChanged(Location location) {
		// getSpeed is in meters per second; for example 10 m/s gives 36000 m/h and 36 km/h after
		// integer truncation.
		float meterPerHour = location.getSpeed() * 3600;
		int kph = (int) (meterPerHour / 1000);

		updateSpeed(kph);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * All values except pref_audio are stored as strings and parsed with parseInt, which throws
	 * NumberFormatException on a non-numeric value; the defaults are 20 for duration and 1 for
	 * file size and quality.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("pref_recoding_time")) {
			if (mRecorder != null) mRecorder.setMaxDuration(Integer.parseInt(sharedPreferences.getString("pref_recoding_time", "20")));
		} else if (key.equals("pref_recoding_max_filesize")) {
			if (mRecorder != null ) mRecorder.setMaxFileSize(Integer.parseInt(sharedPreferences.getString("pref_recoding_max_filesize", "1")));
		} else if (key.equals("pref_recording_quality")) {
			if (mRecorder != null) mRecorder.setQuality(Integer.parseInt(sharedPreferences.getString("pref_recording_quality", "1")));
		} else if (key.equals("pref_audio")) {
			if (mRecorder != null) mRecorder.setAudio(sharedPreferences.getBoolean("pref_audio", false));
		}
	}

	/**
	 * Screen-dim wake lock created in init, acquired when a file starts recording and released
	 * when it stops.
	 */
	private PowerManager.WakeLock mWakeLock;

	
	/**
	 * Keeps the tag and image of mRecBtn in step with the recorder state, so the next click picks
	 * start or stop correctly.
	 */
	private void updateUI() {
	    if (mRecorder.state() == SmartRecorder.STATE_RECORDING) {
	        mRecBtn.setTag(STATE_RECORDING);
	        mRecBtn.setImageResource(getRecordingStopDrawable());
	    } else {
            mRecBtn.setTag(null);
	    	mRecBtn.setImageResource(getRecordingStartDrawable());
	    }
	}

	protected int getRecordingStartDrawable() {
		return R.drawable.btn_recoding_stop;
	}

	protected int getRecordingStopDrawable() {
		return R.drawable.btn_recoding_start;
	}

	@Override
	public void onStateChanged(int state, File file) {
		// The limit states go to mHandler instead of calling restart() here, so the restart runs
		// after this callback has returned.
		if (state == SmartRecorder.STATE_MAX_DURATION_REACHED
				|| state == SmartRecorder.STATE_MAX_FILESIZE_REACHED) {
			sendMessage(ACTION_RECODING_RESTART);
		}
		else {
			// Only STATE_RECORDING with a file counts as a start. Every other state, including
			// STATE_RECORDING with a null file, goes through the stop path, where file may be null.
			if (state == SmartRecorder.STATE_RECORDING && file != null) {
				onRecordingStart(file);
			}
			else
				onRecordingStop(file);
			// Only the non-limit branch refreshes the button; during a restart it stays hidden
			// until the delayed showRecordingButton post runs.
			updateUI();
		}
	}

	/**
	 * Counts down from the given duration, ticking every interval and reporting elapsed
	 * milliseconds to onUpdate; for example with 20000 ms total and 7000 ms left, onUpdate gets
	 * 13000.
	 */
	public class RecordTimer extends CountDownTimer {
		private long startTime;
	   
		public RecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			startTime = millisInFuture;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			update(startTime - millisUntilFinished);
		}

		private void update(long time) {
			onUpdate(time);
		}
		
		/**
		 * Cancels the countdown; the same instance is started again by the next onRecordingStart.
		 */
		public void stop() {
			super.cancel();
		}
	};

	/**
	 * Hook for subclasses to show elapsed recording time; empty here.
	 */
	protected void onUpdate(long time) {
	}

	/**
	 * Built once with the max duration current at the first recording start, then reused, so later
	 * duration changes do not alter its length.
	 */
	private RecordTimer timer = null; 

	/**
	 * Run from mHandler after a limit state; it hides the button and stops the current file before
	 * the delayed start.
	 */
	public void restart() {
		mRecBtn.setVisibility(View.INVISIBLE);
		stopRecording();

		// The start is queued 1500 ms after the stop. If looping was stopped, the recorder still
		// reports recording, or the camera is not open by then, it does not start.
		loopRecording = true;
		sendMessageDelayed(ACTION_RECODING_START, 1500);
	}

	/**
	 * Adds the new file's absolute path to the database, then starts the timer from its full
	 * duration again.
	 */
	protected void onRecordingStart(File file) {
		if (mWakeLock != null)
			mWakeLock.acquire();
		mDatabaseHelper.insert(file.getAbsolutePath());

		if (this.timer == null) {
			this.timer = new RecordTimer(mRecorder.getMaxDuration(), COUNTDOWN_INTERVAL);
		} 
		this.timer.start();
	}

	/**
	 * Marks the stopped file in the database by its path; a null file, as from a non-recording
	 * state, skips the database step.
	 */
	protected void onRecordingStop(File file) {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mDatabaseHelper!= null  && file != null) {
			mDatabaseHelper.update(file.getAbsolutePath());
		}

		if (this.timer != null)
			this.timer.stop();
	}


	/**
	 * Gates queued ACTION_RECODING_START messages: set by a user start and by restart, cleared by
	 * a user stop, by errors and by onClose.
	 */
	private boolean loopRecording = true;


	/**
	 * Reveals the record button after a one second delay and shows a non-cancelable dialog for the
	 * two known error codes.
	 */
	@Override
	public void onError(int error, File file) {
		showRecordingButton();
		// Other codes show no dialog, but looping still stops and the button comes
		// back.
		loopRecording = false;

		Resources r = getResources();
		String message = null;
		switch (error) {
			case SmartRecorder.ERROR_NO_SPACE:
				message = r.getString(R.string.error_no_space);
				break;
			case SmartRecorder.ERROR_RECORDING_FAILED:
				message = r.getString(R.string.error_recording_fail);
				break;
		}
		if (message != null) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(R.string.button_ok, null)
					.setCancelable(false).show();
		}
	}

	/**
	 * Handles only the list and power-off buttons, whose ids come from the subclass; the work is
	 * posted to mHandler instead of running inside the click.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == getListButton()) {
			sendMessage(ACTION_VIDEO_LIST);
		} else if (id == getPowerOffButton()) {
			sendMessage(ACTION_POWER_OFF);
		}
	}

	protected void onClickPowerOff() {
		close(DEFAULT_ID);
	}

	protected void onClickList() {
		openListActivity();
	}

	private void openListActivity() {
		Intent newIntent = new Intent(this, VideoListActivity.class);
		// NEW_TASK is needed because the activity is started from a service context; the window is
		// closed right after.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(newIntent);

		close(DEFAULT_ID);
	}

	/**
	 * Hides the button until startRecording's delayed show; if startRecording returns early, that
	 * show is not scheduled.
	 */
	protected void onClickRecordingStart() {

		LogUtils.LOGD(TAG, "---------------------------------------------------");
		LogUtils.LOGD(TAG, " RECODING START");
		LogUtils.LOGD(TAG, "---------------------------------------------------");

		mRecBtn.setVisibility(View.INVISIBLE);
		loopRecording = true;
		startRecording();
	}

	protected void onClicRecordingStop() {
		LogUtils.LOGD(TAG, "---------------------------------------------------");
		LogUtils.LOGD(TAG, " RECODING S T O P");
		LogUtils.LOGD(TAG, "---------------------------------------------------");

		mRecBtn.setVisibility(View.INVISIBLE);
		// Removes a pending restart first, so a limit reached just before the click does not begin
		// a new file.
		removeMessages(ACTION_RECODING_RESTART);

		loopRecording = false;
		stopRecording();
    }

    /**
     * Needs an idle recorder and an open camera; the recorder then records from the camera onto
     * the preview surface's holder.
     */
    private void startRecording() {
        if (mRecorder.isRecording() || mCameraManager == null || !mCameraManager.isOpen()) {
            return;
        }

        mRecorder.startRecording(mCameraManager.getCamera(), mCameraSurfaceView.getHolder());

        showRecordingButton();
    }

	/**
	 * Posted with a one second delay by showRecordingButton, which removes any earlier post so
	 * only the latest call counts.
	 */
	private Runnable showRecordingButtonRunnable = new Runnable() {
		public void run() {
				mRecBtn.setVisibility(View.VISIBLE);
		}
	};

	private Runnable hideRecordingButtonRunnable = new Runnable() {
		public void run() {
				mRecBtn.setVisibility(View.INVISIBLE);
		}
	};

	private void showRecordingButton() {
		mHandler.removeCallbacks(showRecordingButtonRunnable);
		mHandler.postDelayed(showRecordingButtonRunnable, 1000);
	}

    /**
     * Schedules the button to reappear, then stops the recorder if one exists.
     */
    private void stopRecording() {
        showRecordingButton();

        if (mRecorder != null) {
            mRecorder.stop();
        }
    }

    /**
     * Stops the preview before closing the driver; the manager object stays so setPreviewDisplay
     * can open it again.
     */
    private void stopCamera() {
    	if (mCameraManager != null)
    	{
			mCameraManager.stopPreview();
			mCameraManager.closeDriver();
    	}
    }

    /**
     * Any failure, including a null holder, releases the camera before being rethrown as a
     * RuntimeException.
     */
    protected void startPreview() {
		try {
			setPreviewDisplay(mSurfaceHolder);
		} catch (Throwable ex) {
			stopCamera();
			throw new RuntimeException("startPreview failed", ex);
		}
	}

	/**
	 * Opens the camera on the holder and starts the preview unless it is already open; an
	 * IOException or RuntimeException here closes the window through onCameraError instead of
	 * propagating.
	 */
	private void setPreviewDisplay(SurfaceHolder holder) {
		if (holder == null)
			throw new IllegalStateException("No SurfaceHolder provided");
		if (mCameraManager == null)
			mCameraManager = new CameraManager(this);
		if (mCameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			mCameraManager.openDriver(holder);
			mCameraManager.startPreview();
		} catch (IOException e) {
			onCameraError();
		} catch (RuntimeException e) {
			onCameraError();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		onSurfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,
			int format, int width, int height) {
		LogUtils.LOGD(TAG, "surfaceChanged");

		// Nothing is done until the surface exists; the holder is kept for later startPreview
		// calls.
		if (holder.getSurface() == null)
		{
			Log.d(TAG, "holder.getSurface() == null");
			return;
		}
		mSurfaceHolder = holder;

		// On first creation the camera is only opened; on a later size or format change recording
		// stops and startPreview runs, whose setPreviewDisplay returns early if the camera is
		// still open.
		if (holder.isCreating()) {
			setPreviewDisplay(holder);
		} else {
			stopRecording();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtils.LOGD(TAG, "surfaceDestroyed");
	}

	protected void onSurfaceCreated(SurfaceHolder holder) {
		LogUtils.LOGD(TAG, "onSurfaceCreated");
	}

	/**
	 * Closes the window through StandOut and toasts the camera-open error.
	 */
	protected void onCameraError() {
		close(DEFAULT_ID);
		Toast.makeText(this, getString(R.string.error_camera_open), Toast.LENGTH_LONG).show();
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_rec_on;
	}

	/**
	 * Inflates the subclass layout directly into the StandOut frame, then wires the views and runs
	 * init.
	 */
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), frame, true);
		onCreateView(frame);
	}

	protected void onCreateView(View view) {
		mRecBtn = (ImageButton) view.findViewById(R.id.btn_rec_start);
		mRecBtn.setImageResource(getRecordingStartDrawable());
		mRecBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Start or stop is chosen from the tag set by updateUI, not by querying the
				// recorder.
				String tag = (String) view.getTag();
				if (tag == null || !tag.equals(STATE_RECORDING)) {
					onClickRecordingStart();
				} else {
					onClicRecordingStop();
				}
            }
		});

	    // The list and power-off buttons are optional in a layout; a missing one gets no listener.
	    View button = view.findViewById(getListButton());
	    if (button != null)
			button.setOnClickListener(this);

		button = view.findViewById(getPowerOffButton());
		if (button != null)
			button.setOnClickListener(this);

		mCameraSurfaceView = (SurfaceView) view.findViewById(R.id.surface);
		if (mCameraSurfaceView != null) {
			SurfaceHolder surfaceHolder = mCameraSurfaceView.getHolder();
			surfaceHolder.addCallback(this);
			// The push-buffers type is needed for camera preview on older Android versions and is
			// set automatically on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Tapping the preview asks the camera manager to autofocus.
		mCameraSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if (mCameraManager != null) {
                    mCameraManager.setAutoFocus();
                }
            }
		});

		init();
	}

	protected void init() {
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "blackbox");

		if (mCameraManager == null)
			mCameraManager = new CameraManager(this);

		// The recorder is created once per service, sized to the display in pixels at that moment,
		// and reports state changes back to this service.
		if (mRecorder == null) {
			int[] size = getDisplaySize();
			mRecorder = new SmartRecorder(size[0], size[1]);

			mRecorder.setOnStateChangedListener(this);
		}

		// A new helper is created on every init call, replacing any earlier one.
		mDatabaseHelper = new DatabaseHelper(this);
		
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(true);
	    criteria.setSpeedRequired(true);
	    criteria.setCostAllowed(true);

	    // Passing true limits the search to enabled providers. Updates are requested from GPS when
	    // the device has it, else from that provider, at most every 1000 ms and after at least 1 m
	    // of movement.
	    String provider = mLocationManager.getBestProvider(criteria, true);
		if (provider != null && provider.length() > 0) {
			if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				provider = LocationManager.GPS_PROVIDER;
			mLocationManager.requestLocationUpdates(provider, 1000, 1, this);
	    }
	}
	

	/**
	 * Runs each queued action on the thread that created the service; codes without a case are
	 * dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACTION_CLOSE:
					closeWindow(DEFAULT_ID);
					break;

				case ACTION_RECODING_START:
					if (loopRecording) startRecording();
					break;
					
				case ACTION_RECODING_STOP:
					onClicRecordingStop();
					break;

				case ACTION_RECODING_RESTART:
					restart();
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

	private void removeMessages(int what) {
		mHandler.removeMessages(what);
	}

	private void sendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}
	
	private void sendMessageDelayed(int what, long timeout) {
		mHandler.sendEmptyMessageDelayed(what, timeout);
	}


	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // A null intent skips straight to StandOutWindow's own handling.
	    if (intent != null) {
	        String action = intent.getAction();
	        int id = intent.getIntExtra("id", DEFAULT_ID);
            // An id equal to the ongoing notification id is rejected with a RuntimeException
            // before any window is shown.
            if (id == ONGOING_NOTIFICATION_ID) {
                throw new RuntimeException("ID cannot equals StandOutWindow.ONGOING_NOTIFICATION_ID");
            }
	        // SHOW and RESTORE are handled here and return START_NOT_STICKY, so the system does
	        // not recreate the service after killing it; other actions go to StandOutWindow.
	        if ("SHOW".equals(action) || "RESTORE".equals(action)) {
                showWindow(id);
	            return START_NOT_STICKY;
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Swallows the IllegalStateException of a window that is already shown, so repeated SHOW
     * intents are harmless.
     */
    protected void showWindow(int id) {
        try {
            super.show(id);
        } catch (IllegalStateException e) {
            // no need to throw if already showed
        }
    }

    /**
     * Swallows the IllegalArgumentException of a window that is already closed, so ACTION_CLOSE
     * can arrive twice.
     */
    protected void closeWindow(int id) {
        try {
            super.close(id);
        } catch (IllegalArgumentException e) {
            // no need to throw if already closed
        }
    }

	@Override 
	public StandOutLayoutParams getParams(int id, Window window) {
		Display display = getWindowSize();
		return new StandOutLayoutParams(id, display.width, display.height,
                Integer.MIN_VALUE, Integer.MIN_VALUE,
                display.width, display.height);
	}

	/**
	 * Lets the user drag the window by its body, keeps it within the screen edges and allows pinch
	 * resizing.
	 */
	@Override
	public int getFlags(int id) {
		return StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
	}
}
