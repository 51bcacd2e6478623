/*
 * Puts the widget7 layout on SmartRecorderService, with a digital font from assets on the timer
 * and speed text. The ic_rec animation runs while recording. While the window is shown, a receiver
 * watches the screen: startPreview runs when it turns on and stopAll when it turns off. The class
 * builds its own persistent notification, slides the window in from the left and out to the right,
 * and supplies the record start and stop drawables.
 */
package com.minevex.carblackbox.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevex.carblackbox.R;
import com.minevex.carblackbox.util.LogUtils;

import java.io.File;

import wei.mark.standout.ui.Window;

public class Sample3 extends SmartRecorderService {
	
    private static final float RATIO = 0.75f;
    private static final String TAG = LogUtils.makeLogTag(Sample3.class);
    
    private TextView timer;
    private TextView speed;

    private ImageView animateView;
    private AnimationDrawable animationDrawable;
    
	
	@Override
	public int getLayout() {
		return R.layout.widget7;
	}

	@Override
	protected void onCreateView(View view) {
		super.onCreateView(view);
        // The font is read from assets each time the view is created and applied only to views the
        // layout actually has.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGIT.TTF");  
		timer = (TextView) view.findViewById(R.id.timer);
		speed = (TextView) view.findViewById(R.id.speed);
		
        if (timer != null) {
            timer.setTypeface(myTypeface);
        }

        if (speed != null) {
            speed.setTypeface(myTypeface);
        }
        
		animateView = (ImageView) view.findViewById(R.id.ic_rec);
		// animationDrawable stays null when the layout lacks ic_rec; animate checks animateView
		// first, so it never reaches the null drawable.
		if(animateView != null ){
			animateView.setBackgroundResource(R.anim.rec);
			animationDrawable = (AnimationDrawable) animateView.getBackground();
		}
	}

	@Override
	protected void onUpdate(long time) {

		// With the hour field fixed at 00, 3723000 ms shows as 00:02:03.
		int seconds = (int) (time / 1000) % 60;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        
        if (timer != null) {
        	timer.setText(String.format("%02d:%02d:%02d", 0, minutes, seconds));
        }
	}


    @Override
    public boolean onShow(int id, Window window) {
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onClose; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(screenOnOffReceiver, filter);
        
        return super.onShow(id, window);
    }

    @Override
    public boolean onClose(int id, Window window) {

        unregisterReceiver(screenOnOffReceiver);
        return super.onClose(id, window);
    }
    
    private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter holds only the two screen actions, so each delivery matches one branch.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            }
        }
    };

    protected void onScreenOn() {
        LogUtils.LOGD(TAG, "screen on");

        startPreview();
    }

    protected void onScreenOff() {
        LogUtils.LOGD(TAG, "screen off");
        stopAll();
    }
    
    @Override
    protected void onRecordingStart(File file) {
        // The animation toggles before the base handling runs, on start and on stop alike.
        animate(true);
        super.onRecordingStart(file);
    }
    
    @Override
    protected void onRecordingStop(File file) {
        animate(false);
        super.onRecordingStop(file);
    }

    private void animate(boolean start){
        if (animateView != null) {
            if (start) {
                animateView.setVisibility(View.VISIBLE);
                animationDrawable.start();
            } else {
                animateView.setVisibility(View.INVISIBLE);
                animationDrawable.stop();
            }
        }
	}

    @Override
    protected void updateSpeed(int s) {
        if (speed != null) {
        	speed.setText(s+"km");
        }
    }
    
    @Override
    protected Display getWindowSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return screenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }


	@Override
	protected int getPowerOffButton() {
		return R.id.btn_close;
	}

	@Override
	protected int getListButton() {
		return R.id.btn_list;
	}
	
    private Display screenSize(int width, int height) {
        // Both sides are derived from the width; an 800-pixel-wide screen gives 520 by 440.
        int w = (int) (width * 0.65f);
        int h = (int) (width * 0.55f);
        return new Display(w, h);
    }
	
    @Override
    public String getPersistentNotificationTitle(int id) {
        return getString(R.string.app_name);
    }

    @Override
    public Notification getPersistentNotification(int id) {
        int icon = getAppIcon();
        long when = System.currentTimeMillis();
        Context c = getApplicationContext();
        String contentTitle = getPersistentNotificationTitle(id);
        String contentText = getPersistentNotificationMessage(id);
        // The ticker joins title and message with one space.
        String tickerText = String.format("%s %s", contentTitle, contentText);

        Intent notificationIntent = getPersistentNotificationIntent(id);
        PendingIntent contentIntent = null;
        if (notificationIntent != null) {
            // Tapping sends the intent to this service. Request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent and refreshes its extras each time.
            contentIntent = PendingIntent.getService(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @SuppressWarnings("deprecation")
        Notification notification = new Notification(icon, tickerText, when);
        // The legacy constructor and setLatestEventInfo set the icon, ticker, time, title, text
        // and tap action.
        notification.setLatestEventInfo(c, contentTitle, contentText, contentIntent);
        return notification;
    }

    @Override
    public Animation getShowAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    }

    @Override
    public Animation getCloseAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }

    /**
     * Drawables handed to the base service for the record start and stop states.
     */
    @Override
    protected int getRecordingStartDrawable() {
        return R.drawable.btn_s_recoding_start;
    }

    @Override
    protected int getRecordingStopDrawable() {
        return R.drawable.btn_s_recoding_stop;
    }
}
