/*
 * Stand-in for the StandOut window library, which no package registry here serves: only the
 * members that Car Blackbox uses, written from its calls.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import wei.mark.standout.ui.Window;

/**
 * A service that shows floating windows over other apps, each under an id. While a window shows,
 * the service runs in the foreground with one notification; it stops when its last window closes.
 */
public abstract class StandOutWindow extends Service {
    public static final int DEFAULT_ID = 0;
    /** The notification's id, which no window may use. */
    public static final int ONGOING_NOTIFICATION_ID = -1;

    private final SparseArray<Window> windows = new SparseArray<Window>();
    private final Handler handler = new Handler();

    public abstract String getAppName();

    public abstract int getAppIcon();

    /** Puts the window's content into frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    /** A combination of StandOutFlags. */
    public abstract int getFlags(int id);

    /** Called before the window shows; true cancels the show. */
    public boolean onShow(int id, Window window) {
        return false;
    }

    /** Called before the window closes; true cancels the close. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "Running";
    }

    /** What a tap on the notification starts; none by default. */
    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public Notification getPersistentNotification(int id) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(getAppIcon())
                .setContentTitle(getPersistentNotificationTitle(id))
                .setContentText(getPersistentNotificationMessage(id));
        Intent intent = getPersistentNotificationIntent(id);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.getNotification();
    }

    public Animation getShowAnimation(int id) {
        return null;
    }

    public Animation getCloseAnimation(int id) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /**
     * Shows the window with this id.
     *
     * @throws IllegalStateException when it already shows
     */
    public void show(int id) {
        if (windows.get(id) != null) {
            throw new IllegalStateException("Window " + id + " is already shown");
        }
        Window window = new Window(this, id);
        createAndAttachView(id, window);
        if (onShow(id, window)) {
            return;
        }
        windows.put(id, window);
        windowManager().addView(window, getParams(id, window));
        Animation animation = getShowAnimation(id);
        if (animation != null) {
            window.getChildAt(0).startAnimation(animation);
        }
        startForeground(ONGOING_NOTIFICATION_ID, getPersistentNotification(id));
    }

    /**
     * Closes the window with this id, after its close animation.
     *
     * @throws IllegalArgumentException when it does not show
     */
    public void close(final int id) {
        final Window window = windows.get(id);
        if (window == null) {
            throw new IllegalArgumentException("Window " + id + " is not shown");
        }
        if (onClose(id, window)) {
            return;
        }
        windows.remove(id);
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                windowManager().removeView(window);
                if (windows.size() == 0) {
                    stopForeground(true);
                    stopSelf();
                }
            }
        };
        Animation animation = getCloseAnimation(id);
        if (animation == null) {
            remove.run();
        } else {
            window.getChildAt(0).startAnimation(animation);
            handler.postDelayed(remove, animation.getDuration());
        }
    }

    /**
     * A window's place and size. An x or y of Integer.MIN_VALUE or AUTO_POSITION lets the library
     * place the window: centred on the screen.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public static final int AUTO_POSITION = Integer.MIN_VALUE + 1;

        public int minWidth, minHeight;

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            this(id, w, h, xpos, ypos, 0, 0);
        }

        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth,
                int minHeight) {
            super(w, h, TYPE_PHONE, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            DisplayMetrics screen = getResources().getDisplayMetrics();
            gravity = Gravity.TOP | Gravity.LEFT;
            x = placed(xpos) ? (screen.widthPixels - w) / 2 : xpos;
            y = placed(ypos) ? (screen.heightPixels - h) / 2 : ypos;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        private boolean placed(int position) {
            return position == Integer.MIN_VALUE || position == AUTO_POSITION;
        }
    }
}
