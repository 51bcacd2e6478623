/*
 * Stand-in for the StandOut window library, which no package registry here serves: only the
 * members that Car Blackbox uses, written from its calls.
 */
package wei.mark.standout.ui;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.constants.StandOutFlags;

/**
 * The floating window: holds the content that createAndAttachView puts in it, and moves, keeps
 * on screen and resizes itself as getFlags asks. A tap still reaches the views inside; only a drag
 * past the touch slop or a second finger is taken by the window.
 */
public class Window extends FrameLayout {
    private final StandOutWindow context;
    private final int id;
    private final int touchSlop;

    private float downX, downY, startSpan;
    private int startX, startY, startWidth, startHeight;
    private boolean dragging;

    public Window(StandOutWindow context, int id) {
        super(context);
        this.context = context;
        this.id = id;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private boolean has(int flag) {
        return (context.getFlags(id) & flag) != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // the pinch starts here, as this event does not reach onTouchEvent
                onTouchEvent(event);
                return has(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE);
            case MotionEvent.ACTION_MOVE:
                return has(StandOutFlags.FLAG_BODY_MOVE_ENABLE)
                        && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        StandOutLayoutParams params = (StandOutLayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                begin(event);
                startSpan = span(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && startSpan > 0
                        && has(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE)) {
                    float scale = span(event) / startSpan;
                    params.width = Math.max(params.minWidth, (int) (startWidth * scale));
                    params.height = Math.max(params.minHeight, (int) (startHeight * scale));
                } else if (event.getPointerCount() == 1 && dragging
                        && has(StandOutFlags.FLAG_BODY_MOVE_ENABLE)) {
                    params.x = startX + (int) (event.getRawX() - downX);
                    params.y = startY + (int) (event.getRawY() - downY);
                }
                update(params);
                break;
            default:
                startSpan = 0;
        }
        return true;
    }

    private void begin(MotionEvent event) {
        StandOutLayoutParams params = (StandOutLayoutParams) getLayoutParams();
        downX = event.getRawX();
        downY = event.getRawY();
        startX = params.x;
        startY = params.y;
        startWidth = params.width;
        startHeight = params.height;
        dragging = true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** Applies new params to the shown window, inside the screen when the flag asks for it. */
    private void update(StandOutLayoutParams params) {
        if (has(StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
            DisplayMetrics screen = getResources().getDisplayMetrics();
            params.width = Math.min(params.width, screen.widthPixels);
            params.height = Math.min(params.height, screen.heightPixels);
            params.x = Math.max(0, Math.min(params.x, screen.widthPixels - params.width));
            params.y = Math.max(0, Math.min(params.y, screen.heightPixels - params.height));
        }
        ((WindowManager) context.getSystemService(StandOutWindow.WINDOW_SERVICE))
                .updateViewLayout(this, params);
    }
}
