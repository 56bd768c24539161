package com.norvinor.mod;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mod menu's switch, built from the item layout: a rounded track with a round thumb, green with
 * the thumb on the right when on, grey with the thumb on the left when off, faded when disabled. A
 * tap toggles it while it is enabled.
 */
public class AWSwitchButton extends View {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(AWSwitchButton switchButton, boolean isChecked);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private boolean checked;
	private OnCheckedChangeListener listener;

	public AWSwitchButton(Context context) {
		this(context, null);
	}

	public AWSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while disabled leave the state unchanged.
				if (isEnabled()) {
					setCheckedState(!checked, true);
				}
			}
		});
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// Always notifies; use setCheckedState(x, false) to change state silently.
		setCheckedState(checked, true);
	}

	/**
	 * Sets the state; the listener hears of a change only when notify is true.
	 */
	public void setCheckedState(boolean checked, boolean notify) {
		// Setting the current state does nothing: no redraw and no listener call, so the listener
		// only hears real changes.
		if (this.checked == checked) {
			return;
		}
		this.checked = checked;
		invalidate();
		if (notify && listener != null) {
			listener.onCheckedChanged(this, checked);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		float radius = height / 2f;
		track.set(0, 0, getWidth(), height);
		paint.setColor(checked ? Color.rgb(52, 199, 89) : Color.rgb(120, 120, 128));
		// Disabled fades the track to alpha 110 and, below, the thumb to 170.
		paint.setAlpha(isEnabled() ? 255 : 110);
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setColor(Color.WHITE);
		paint.setAlpha(isEnabled() ? 255 : 170);
		// The thumb centre sits one radius in from the chosen end. Its radius is trimmed by
		// height/10, e.g. height 30: track radius 15, thumb 12, a 3 px ring.
		float cx = checked ? getWidth() - radius : radius;
		canvas.drawCircle(cx, radius, radius - height / 10f, paint);
	}
}
