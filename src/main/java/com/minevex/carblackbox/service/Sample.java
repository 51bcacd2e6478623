/*
 * Supplies the widget3 layout to BaseCameraRecoder and fills in its hooks. Elapsed time and speed
 * go to this layout's own timer and speed views, the ic_rec frame animation runs from record start
 * to record stop, and the window size is taken from the screen width.
 */
package com.minevex.carblackbox.service;

import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevex.carblackbox.R;

public class Sample extends BaseCameraRecoder{

    private static final float RATIO = 0.75f;
    
    private TextView timer;
    private TextView speed;
    private ImageView animateView;
    private AnimationDrawable animationDrawable;
	
	@Override
	public int getLayout() {
		return R.layout.widget3;
	}
	

	@Override
	protected void onCreateView(View view) {
		super.onCreateView(view);
		timer = (TextView) view.findViewById(R.id.timer);
		speed = (TextView) view.findViewById(R.id.speed);
		animateView = (ImageView) view.findViewById(R.id.ic_rec);
		// The ic_rec view is used without a null check, so widget3 must contain it; the animation
		// is loaded once here and only started or stopped later.
		animateView.setBackgroundResource(R.anim.rec);
		animationDrawable = (AnimationDrawable) animateView.getBackground();
	}

	@Override
	protected void onUpdate(long time) {
        
        // The hour field is fixed at 00; 125000 ms shows as 00:02:05.
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        
        if (timer != null) {
        	timer.setText(String.format("%02d:%02d:%02d", 0, minutes, seconds));
        }	
	}

	private void animate(boolean start){
		if(start){
			animateView.setVisibility(View.VISIBLE);
			animationDrawable.start();
		}else{
			animateView.setVisibility(View.INVISIBLE);
			animationDrawable.stop();
		}
	}


    @Override
    public void onRecordStart(String file) {
        // The base handling runs before the animation toggles, on start and on stop alike.
        super.onRecordStart(file);
		animate(true);
    }


	@Override
	public void onRecordStop(String file) {
		super.onRecordStop(file);
		animate(false);
	}


	@Override
	protected void updateSpeed(int s) {
        if (speed != null) {
        	speed.setText(s+" km");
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
        // Both sides come from the width, and the height argument is not used; a 1080-pixel-wide
        // screen gives 702 by 594.
        int w = (int) (width * 0.65f);
        int h = (int) (width * 0.55f);
        return new Display(w, h);
    }
	
    @Override
    public String getPersistentNotificationTitle(int id) {
        return "스마트블랙박스";
    }



}
