package com.norvinor.autoclick.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvinor.autoclick.FloatBaseManager;
import com.norvinor.autoclick.callback.ClickCallback;

/**
 * What the click and slide markers share: a numbered round window placed by its top-left corner,
 * dragged while its manager is movable, and the taps and swipes they send into the activity.
 * Positions are window coordinates of a marker's centre.
 */
final class Markers {
    /**
     * Number of move steps in a swipe. The last step is the up.
     */
    static final int SLIDE_STEPS = 10;

    private Markers() {
    }

    static TextView label(Activity activity, String text, int color, int size) {
        TextView view = new TextView(activity);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        // The white ring is at least 2 px. For a 132 px circle it is 132 / 16 = 8 px.
        circle.setStroke(Math.max(2, size / 16), Color.WHITE);
        view.setBackground(circle);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setTextSize(14);
        view.setText(text);
        return view;
    }

    static WindowManager.LayoutParams params(WindowManager.LayoutParams given, int centerX, int centerY, int size) {
        WindowManager.LayoutParams lp = given != null ? given : new WindowManager.LayoutParams();
        // TYPE_APPLICATION ties the window to the activity, so no overlay permission is needed.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // Touches outside the marker go on to the windows behind, and the marker never takes key
        // focus from the game.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.width = size;
        lp.height = size;
        // With TOP|LEFT gravity, x and y are the top-left corner. A centre of (540, 1200) at size
        // 132 gives (474, 1134).
        lp.x = centerX - size / 2;
        lp.y = centerY - size / 2;
        return lp;
    }

    static int[] center(WindowManager.LayoutParams lp) {
        // The inverse of params. An odd size rounds the centre down by half a pixel.
        return new int[]{lp.x + lp.width / 2, lp.y + lp.height / 2};
    }

    static void moveTo(FloatBaseManager owner, View window, WindowManager.LayoutParams lp, int centerX, int centerY) {
        lp.x = centerX - lp.width / 2;
        lp.y = centerY - lp.height / 2;
        // A detached marker only stores its new place, and attaching applies it.
        if (owner.isAttached()) {
            owner.windowManager.updateViewLayout(window, lp);
        }
    }

    /**
     * Moves the marker's window with the finger while its manager is movable, and reports the
     * first move of each drag as a change of the scenario.
     */
    @SuppressLint("ClickableViewAccessibility")
    static void draggable(final FloatBaseManager owner, final View window, final WindowManager.LayoutParams lp, final ClickCallback callback) {
        window.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private int startX;
            private int startY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed while the manager is locked.
                if (!owner.moveEnable) {
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // Moves are measured from the finger's raw down point, so the marker does
                        // not jump to the finger.
                        startX = lp.x;
                        startY = lp.y;
                        // Reset on each down, so every drag reports the change once.
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        lp.x = startX + (int) (event.getRawX() - downX);
                        lp.y = startY + (int) (event.getRawY() - downY);
                        owner.windowManager.updateViewLayout(window, lp);
                        if (!moved) {
                            moved = true;
                            callback.onOperationChanged();
                        }
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * A tap at a point: down, then up after holdMillis. Runs on the script's thread, which it holds
     * for the tap; the events go to the UI thread in order.
     */
    static void tap(Activity activity, int[] point, long holdMillis) {
        // Down and up share one down time, so they form a single gesture.
        long downTime = SystemClock.uptimeMillis();
        post(activity, MotionEvent.ACTION_DOWN, downTime, point);
        pause(holdMillis);
        post(activity, MotionEvent.ACTION_UP, downTime, point);
    }

    /**
     * A swipe: down at from, moves along the line over durationMillis, up at to. Runs on the
     * script's thread like tap.
     */
    static void swipe(Activity activity, int[] from, int[] to, long durationMillis) {
        long downTime = SystemClock.uptimeMillis();
        post(activity, MotionEvent.ACTION_DOWN, downTime, from);
        for (int i = 1; i <= SLIDE_STEPS; i++) {
            // Integer steps: a 500 ms swipe pauses 50 ms per step, and a duration under 10 ms does
            // not pause at all.
            pause(durationMillis / SLIDE_STEPS);
            // Multiplying before dividing keeps precision. From (100, 200) to (300, 200), step 5
            // gives (200, 200).
            int[] point = {from[0] + (to[0] - from[0]) * i / SLIDE_STEPS, from[1] + (to[1] - from[1]) * i / SLIDE_STEPS};
            post(activity, i == SLIDE_STEPS ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, downTime, point);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // A stop interrupts the script's thread; the gesture still ends with its up.
            Thread.currentThread().interrupt();
        }
    }

    private static void post(final Activity activity, final int action, final long downTime, final int[] point) {
        // Queued in call order on the UI thread, so down, moves and up arrive in sequence.
        activity.runOnUiThread(() -> send(activity, action, downTime, point));
    }

    private static void send(Activity activity, int action, long downTime, int[] point) {
        // Events for a closing activity are dropped.
        if (activity.isFinishing()) {
            return;
        }
        // Window coordinates of the marker, made relative to the activity's own window.
        int[] origin = new int[2];
        activity.getWindow().getDecorView().getLocationOnScreen(origin);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                point[0] - origin[0], point[1] - origin[1], 0);
        activity.dispatchTouchEvent(event);
        // The dispatch is done with the event, so it goes back to the pool.
        event.recycle();
    }
}
