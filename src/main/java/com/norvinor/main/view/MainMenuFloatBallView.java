/*
 * Shows a round image as an overlay window whose own LayoutParams x and y are its screen position.
 * A touch either drags the window, clamped vertically, or counts as a tap that goes to the
 * manager. On release or cancel, snapToEdge asks the ScrollRunner to slide the window sideways,
 * and each onScrollChanged step moves params and the window with it. After attach, a tap or the
 * end of a slide, tuckAway is scheduled to shift the ball half off its side and fade it, and the
 * next touch down undoes that.
 */
package com.norvinor.main.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvinor.main.AssetLoader;
import com.norvinor.main.FloatPosition;
import com.norvinor.main.floatball.FloatBallManager;
import com.norvinor.util.DeviceUtils;
import com.norvinor.util.PendingRunnable;
import com.norvinor.util.ScrollCallback;
import com.norvinor.util.ScrollRunner;
import com.norvinor.util.WindowParamsUtils;

/**
 * The floating ball: it starts at the given position, follows a drag, settles at the nearer side
 * edge when let go, tucks half behind that edge after a few idle seconds, and passes a tap to its
 * manager.
 */
public class MainMenuFloatBallView extends FrameLayout implements ScrollCallback {
    /**
     * Length in milliseconds of the slide to the side edge.
     */
    private static final int SNAP_MILLIS = 250;
    /**
     * Idle time before the ball tucks away; the next ACTION_DOWN cancels it.
     */
    private static final int TUCK_DELAY_MILLIS = 3000;

    private final FloatBallManager manager;
    private final WindowManager.LayoutParams params;
    private final ScrollRunner scrollRunner;
    private final int size;
    private final int touchSlop;
    /**
     * Raw screen coordinates of the touch down; the window itself moves while dragging, so
     * view-relative coordinates would shift under the finger.
     */
    private float downX;
    private float downY;
    /**
     * Window position at touch down; each move sets the position to this plus the finger's offset.
     */
    private int startX;
    private int startY;
    private boolean dragging;
    /**
     * Whether the view is in the WindowManager; it prevents a second add or removal and skips
     * layout updates while detached.
     */
    private boolean attached;

    private final PendingRunnable tuckAway = new PendingRunnable() {
        @Override
        public void doWork() {
            // Picks the side from the ball's center: with screenWidth 1080 and size 144, x 0 gives
            // center 72, which is left, so the view shifts by -72 and half the ball sits past the
            // left edge.
            boolean onLeft = params.x + size / 2 < manager.screenWidth / 2;
            setTranslationX(onLeft ? -size / 2f : size / 2f);
            setAlpha(0.5f);
        }
    };

    public MainMenuFloatBallView(Activity activity, FloatBallManager manager, FloatPosition position) {
        super(activity);
        this.manager = manager;
        size = DeviceUtils.dpToPx(activity, 48);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        ImageView ball = new ImageView(activity);
        ball.setImageBitmap(AssetLoader.getInstance(activity).loadBitmap("aw_float_ball.png"));
        addView(ball, new LayoutParams(size, size));
        params = WindowParamsUtils.createOverlayParams(activity);
        params.width = size;
        params.height = size;
        params.x = position.getX();
        params.y = position.getY();
        scrollRunner = new ScrollRunner(this);
    }

    public void attachToWindow(WindowManager windowManager) {
        if (!attached) {
            windowManager.addView(this, params);
            attached = true;
            tuckAway.postDelayedOnce(this, TUCK_DELAY_MILLIS);
        }
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (attached) {
            tuckAway.cancelPending(this);
            windowManager.removeViewImmediate(this);
            attached = false;
        }
    }

    /**
     * Re-places the ball against the manager's current screen size, after a rotation.
     */
    public void refresh() {
        // Clamps the ball into the new screen before the slide starts, e.g. x 2256 from a
        // 2400-wide screen becomes 936 at width 1080; max(0, ...) keeps the bound from going
        // negative on a screen narrower than the ball.
        params.x = Math.min(params.x, Math.max(0, manager.screenWidth - size));
        params.y = Math.min(params.y, Math.max(0, manager.screenHeight - size));
        snapToEdge();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tuckAway.cancelPending(this);
                setTranslationX(0);
                setAlpha(1f);
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Movement under the touch slop on both axes may still be a tap; once past it,
                // dragging stays true until the next down.
                if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    return true;
                }
                dragging = true;
                // x is left unclamped during the drag because the snap on release brings it back
                // to an edge; y stays within 0 to screenHeight - size.
                params.x = startX + (int) dx;
                params.y = Math.max(0, Math.min(manager.screenHeight - size, startY + (int) dy));
                updateLayout();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    snapToEdge();
                } else {
                    // With no drag this is a tap; no slide follows, so the tuck is rescheduled
                    // here instead of by a slide's end.
                    manager.fireCallback();
                    tuckAway.postDelayedOnce(this, TUCK_DELAY_MILLIS);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps, so a ball left mid-drag returns to an edge.
                snapToEdge();
                return true;
            default:
                return true;
        }
    }

    private void snapToEdge() {
        // Chooses the edge by the ball's center, as tuckAway does: with width 1080 and size 144, x
        // 500 has center 572, so the target is 936 and the slide covers dx 436, dy 0.
        int target = params.x + size / 2 < manager.screenWidth / 2 ? 0 : manager.screenWidth - size;
        scrollRunner.startScrollFrom(params.x, params.y, target - params.x, 0, SNAP_MILLIS);
    }

    private void updateLayout() {
        if (attached) {
            ((WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE)).updateViewLayout(this, params);
        }
    }

    @Override
    public void onScrollChanged(int lastX, int lastY, int currX, int currY) {
        // Applies each runner step as a delta, so params.x moves from its start to the target over
        // SNAP_MILLIS.
        params.x += currX - lastX;
        params.y += currY - lastY;
        updateLayout();
    }

    @Override
    public void onScrollFinished() {
        // After a drag or refresh, the idle timer starts only when the slide ends.
        tuckAway.postDelayedOnce(this, TUCK_DELAY_MILLIS);
    }
}
