/*
 * A FrameLayout that pairs a LassoOverlay selection rectangle with a selectionFrame kept at the
 * same position and size, in which either a tip or translation output is shown. On the first
 * measure the rectangle is restored from the "left,top,width,height" preference saved by
 * saveSelectionRect, or centred by default, and then clipped to the view; moves reported by the
 * overlay reposition the frame. Output is a single shadowed result view (setResultText) or
 * positioned boxes from JSON (showTranslations), tracked by displayMode. A single tap is forwarded
 * to the stored click listener and a double tap clears the result.
 */
package com.norvinor.translate.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvinor.translate.textsize.TextAutoSize;
import com.norvinor.translate.util.HtmlEntityUtils;
import com.norvinor.translate.util.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslateViewGroup extends FrameLayout implements GestureDetector.OnDoubleTapListener,
        LassoOverlay.OnMoveListener {
    /**
     * Reused buffer that onMeasure fills with the clipped rectangle before handing it to the
     * overlay.
     */
    private final Rect selectionRect = new Rect();
    private LassoOverlay lassoOverlay;
    private TextView tipView;
    private FrameLayout selectionFrame, resultContainer;
    /**
     * Stays false until the first onMeasure places the rectangle; a configuration change resets it
     * so the next measure recomputes against the new bounds.
     */
    private boolean initialized;
    private OnClickListener clickListener;
    /**
     * -1 before any output, 0 for one result view, 1 for translation boxes; only mode 0 lets
     * setResultText reuse its existing view.
     */
    private int displayMode = -1;
    private int textBackgroundColor = Color.parseColor("#80000000");

    /**
     * Text auto-sizes from 8 to 18 sp in 1 sp steps; shadowed views float over the image, while
     * the others get the translucent backing colour.
     */
    private TextView createTextView(boolean withShadow) {
        TextView textView = new TextView(getContext());
        TextAutoSize.setAutoSizeType(textView, TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextAutoSize.setUniformTextSize(textView, 8, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        textView.setTextColor(Color.WHITE);
        if (withShadow) {
            textView.setShadowLayer(10, 5, 5, Color.BLACK);
        } else {
            textView.setBackgroundColor(textBackgroundColor);
        }

        return textView;
    }

    /**
     * Uses system display metrics and adds 0.5 so the truncating cast rounds; 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5 px.
     */
    private static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * FrameLayout draws later children on top, so the frame sits above the overlay and the tip
     * above the results.
     */
    private void initViews() {
        lassoOverlay = new LassoOverlay(getContext());
        lassoOverlay.setOnDoubleTapListener(this);
        lassoOverlay.setOnMoveListener(this);
        addView(lassoOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        selectionFrame = new FrameLayout(getContext());
        addView(selectionFrame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        resultContainer = new FrameLayout(getContext());
        selectionFrame.addView(resultContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        tipView = createTextView(true);
        tipView.setGravity(Gravity.CENTER);
        selectionFrame.addView(tipView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Sizes the frame to the overlay rectangle and places it through its top-left margins; before
     * any rectangle exists it leaves the frame unchanged.
     */
    private void updateSelectionFrame() {
        Rect rect = lassoOverlay.getRect();
        if (rect == null) return;

        LayoutParams lp = new LayoutParams(rect.width(), rect.height());
        lp.setMargins(rect.left, rect.top, 0, 0);
        selectionFrame.setLayoutParams(lp);
    }

    @Override
    public void onSelectionMoved(View view) {
        updateSelectionFrame();
    }

    /**
     * Copies into the caller's Rect; screenSpace shifts it by this view's on-screen origin.
     */
    public void getSelectionRect(Rect rect, boolean screenSpace) {
        rect.set(lassoOverlay.getRect());
        if (screenSpace) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            rect.offset(location[0], location[1]);
        }
    }

    public void saveSelectionRect() {
        Rect rect = lassoOverlay.getRect();
        // For example, (100,200)-(400,500) is stored as "100,200,300,300", which onMeasure splits
        // back apart on commas.
        String posStr = rect.left + "," + rect.top + "," + rect.width() + "," + rect.height();
        PrefsUtils.putPref(getContext(), "translate_view_location", posStr);
    }

    /**
     * Each item supplies "dst" text, with HTML entities decoded, and a "rect" of "x y w h"; the
     * offset is added to x and y. For example, "10 20 150 40" with an offset of (5, -3) yields a
     * 150x40 box at margins (15, 17). Any other rect form fills the whole container.
     */
    public void showTranslations(JSONArray translationRects, int offsetX, int offsetY) {
        // Marking mode 1 makes a later setResultText discard these boxes instead of reusing one.
        displayMode = 1;

        updateSelectionFrame();

        tipView.setVisibility(GONE);
        resultContainer.removeAllViews();
        resultContainer.setVisibility(VISIBLE);

        for (int i = 0; i < translationRects.length(); i++) {
            JSONObject translationRect = translationRects.optJSONObject(i);
            TextView textView = createTextView(false);
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textView.setText(HtmlEntityUtils.decodeHtmlEntities(translationRect.optString("dst")));
            String rectStr = translationRect.optString("rect");
            LayoutParams lp;
            String[] rectValues = rectStr.split(" ");
            if (rectValues.length == 4) {
                lp = new LayoutParams(Integer.parseInt(rectValues[2]), Integer.parseInt(rectValues[3]));
                lp.setMargins(Integer.parseInt(rectValues[0]) + offsetX,
                        Integer.parseInt(rectValues[1]) + offsetY, 0, 0);
            } else {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            resultContainer.addView(textView, lp);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initialized = false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Showing an empty result hides the tip and leaves one blank result view.
        setResultText("");
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!initialized) {
            initialized = true;
            String savedRect = PrefsUtils.getPref(getContext(), "translate_view_location", "");
            int x, y, width, height;
            if (!savedRect.isEmpty()) {
                String[] rectValues = savedRect.split(",");
                x = Integer.parseInt(rectValues[0]);
                y = Integer.parseInt(rectValues[1]);
                width = Integer.parseInt(rectValues[2]);
                height = Integer.parseInt(rectValues[3]);
            } else {
                int displayWidth = getMeasuredWidth();
                int displayHeight = getMeasuredHeight();
                // The default is a centred square half the shorter side long; 1080x1920 gives side
                // 540 at (270, 690).
                int side = Math.min(displayWidth, displayHeight) / 2;
                x = (displayWidth - side) / 2;
                y = (displayHeight - side) / 2;
                width = height = side;
            }
            // Clips the rectangle to this view's bounds, so a rectangle saved in a wider layout is
            // cut at the current edges; one that starts past them is first moved back in.
            if (x >= getMeasuredWidth()) {
                x = Math.max(getMeasuredWidth() - width, 0);
            }
            if (y >= getMeasuredHeight()) {
                y = Math.max(getMeasuredHeight() - height, 0);
            }
            // For example, "900,100,400,400" in a 720-wide view: x becomes max(720-400, 0) = 320
            // and right becomes min(720, 720) = 720.
            int left = Math.max(x, 0);
            int top = Math.max(y, 0);
            int right = Math.min(x + width, getMeasuredWidth());
            int bottom = Math.min(y + height, getMeasuredHeight());
            selectionRect.set(left, top, right, bottom);
            lassoOverlay.setRect(selectionRect);
            updateSelectionFrame();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (clickListener != null) {
            // The overlay, not this group, is passed as the clicked view.
            clickListener.onClick(lassoOverlay);
        }
        return true;
    }

    /**
     * The listener is only stored, so clicks reach it only through confirmed single taps reported
     * by the overlay.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setResultText(String text) {
        updateSelectionFrame();
        tipView.setVisibility(GONE);

        TextView resultView;
        // The single view is reused only while already in result mode with exactly one child;
        // otherwise the container is cleared and a shadowed view with 8 dp margins is added.
        if (displayMode == 0 && resultContainer.getChildCount() == 1) {
            resultView = (TextView) resultContainer.getChildAt(0);
        } else {
            resultContainer.removeAllViews();
            resultView = createTextView(true);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            int marginPx = dpToPx(8);
            lp.setMargins(marginPx, marginPx, marginPx, marginPx);
            resultContainer.addView(resultView, lp);
        }
        resultView.setText(text);
        resultContainer.setVisibility(VISIBLE);
        displayMode = 0;
    }

    /**
     * displayMode is left as it is, but the emptied container makes the next setResultText build a
     * fresh view.
     */
    public void setTipText(String text) {
        updateSelectionFrame();
        resultContainer.setVisibility(GONE);
        resultContainer.removeAllViews();
        tipView.setText(text);
        tipView.setVisibility(VISIBLE);
    }

    public TranslateViewGroup(Context context) {
        this(context, null);
    }

    public TranslateViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslateViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor chains here, so initViews runs exactly once for each instance.
     */
    public TranslateViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }
}
