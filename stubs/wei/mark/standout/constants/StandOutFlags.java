/*
 * Stand-in for the StandOut window library, which no package registry here serves: only the
 * members that Car Blackbox uses, written from its calls.
 */
package wei.mark.standout.constants;

/**
 * Flags that a window returns from StandOutWindow.getFlags(id). Each is its own bit.
 */
public final class StandOutFlags {
    /** Dragging the window's body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    /** The window is kept inside the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 1;
    /** A two-finger pinch resizes the window, never below its minimum size. */
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 2;

    private StandOutFlags() {
    }
}
