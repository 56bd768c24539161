/*
 * Keeps a selection rectangle in view coordinates and draws it as an outline with a filled square
 * at its lower-right corner. Every touch event first goes to a GestureDetector, then decides
 * between resize and drag. A touch that starts near the corner resizes, one inside the rectangle
 * drags, and any other touch leaves the rectangle alone. Changes are clamped to the view's bounds,
 * and the view is redrawn after each one.
 */
package com.norvinor.translate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The translator's selection: a rectangle drawn over the game that a finger moves, or resizes by
 * its lower-right corner. Taps and double taps go to the OnDoubleTapListener; every move or resize
 * is reported to the OnMoveListener.
 */
public class LassoOverlay extends View {
    public interface OnMoveListener {
        void onSelectionMoved(View view);
    }

    /**
     * Smallest width and height, in raw pixels, that a resize may leave.
     */
    private static final int MIN_SIZE = 48;
    private final Rect rect = new Rect();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /**
     * Corner size is 24 dp in pixels, e.g. 72 at density 3. It is also the half-width of the hit
     * area around the corner.
     */
    private final int cornerSize;
    private OnMoveListener moveListener;
    private boolean resizing;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public LassoOverlay(Context context) {
        super(context);
        cornerSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        border.setColor(Color.rgb(0, 121, 254));
        corner.setColor(Color.rgb(0, 121, 254));
        // A plain listener, so the detector reports only through the double-tap listener set
        // later.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    /**
     * Returns the live rectangle, not a copy. A caller's changes show only after something
     * invalidates the view.
     */
    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        // Copies the values, so later changes to the caller's Rect do not move the selection.
        this.rect.set(rect);
        invalidate();
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestures.setOnDoubleTapListener(listener);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.moveListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(rect, border);
        canvas.drawRect(rect.right - cornerSize, rect.bottom - cornerSize, rect.right, rect.bottom, corner);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit area is a square of twice cornerSize centred on the corner, so it
                // reaches outside the rectangle. E.g. with cornerSize 72 and right 500, x from 428
                // to 572 counts.
                resizing = x >= rect.right - cornerSize && x <= rect.right + cornerSize
                        && y >= rect.bottom - cornerSize && y <= rect.bottom + cornerSize;
                // Resizing wins when the corner area and the inside both match.
                dragging = !resizing && rect.contains((int) x, (int) y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Deltas are truncated to whole pixels, so the fractional part of each step is
                // dropped.
                int dx = (int) (x - lastX);
                int dy = (int) (y - lastY);
                if (resizing) {
                    // Right and bottom stay at least MIN_SIZE past left and top, and no further
                    // than the view's edge. E.g. left 100, right 160, dx -30 gives max(148, 130) =
                    // 148.
                    rect.right = Math.min(getWidth(), Math.max(rect.left + MIN_SIZE, rect.right + dx));
                    rect.bottom = Math.min(getHeight(), Math.max(rect.top + MIN_SIZE, rect.bottom + dy));
                } else if (dragging) {
                    // Clamps the step so the rectangle stays inside the view. E.g. left 10 with dx
                    // -25 gives max(-10, -25) = -10, so left lands on 0.
                    dx = Math.max(-rect.left, Math.min(getWidth() - rect.right, dx));
                    dy = Math.max(-rect.top, Math.min(getHeight() - rect.bottom, dy));
                    rect.offset(dx, dy);
                } else {
                    // A touch that started outside both areas changes nothing and reports nothing.
                    return true;
                }
                lastX = x;
                lastY = y;
                invalidate();
                if (moveListener != null) {
                    moveListener.onSelectionMoved(this);
                }
                return true;
            // Up, cancel and any other action end the gesture.
            default:
                resizing = false;
                dragging = false;
                return true;
        }
    }
}
