/*
 * Turns a SeekBar running from 0 to 100 into a slide switch with left and right labels. On release
 * the thumb is animated to 10 or 90, depending on which half it stopped in. The matching
 * OnUnlockListener callback fires right away, before the animation ends. Label text and thumb
 * drawable can come from XML attributes, with a bundled thumb as the fallback. In the layout
 * editor nothing is inflated, so the child fields stay null there.
 */
package com.solderio.egg.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solderio.egg.R;

public class SlideToUnlock extends RelativeLayout {

	/**
	 * Public so callers can reach the SeekBar directly; it is null in edit mode.
	 */
	public SeekBar seekbar;
	private TextView leftTextView;
	private TextView rightTextView;
	private OnUnlockListener listener;

	public void setOnUnlockListener(OnUnlockListener listener) {
		this.listener = listener;
	}

	public SlideToUnlock(Context context) {
		super(context);
		init(context, null);
	}

	public SlideToUnlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SlideToUnlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	/**
	 * Sets progress to 0 with no animation. The lock and unlock callbacks come only from
	 * onStopTrackingTouch, so neither one fires here.
	 */
	public void reset(){
		seekbar.setProgress(0);
	}
	private void init(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_slide_unlock, this, true); 
			seekbar = (SeekBar) findViewById(R.id.slider_seek_bar);
			seekbar.setMax(100);
			leftTextView = (TextView) findViewById(R.id.slider_left_label);
			rightTextView = (TextView) findViewById(R.id.slider_right_label);
			// Attributes are read by position in the SlideToUnlockView styleable array: position 0
			// is the left label text and position 1 is the thumb drawable.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideToUnlockView);
			String labelLeftText = a.getString(0);
			// A missing attribute yields null, and setLeftViewText ignores null, so the layout's
			// own text stays.
			setLeftViewText(labelLeftText);

			Drawable sliderThumb = a.getDrawable(1);
			if (sliderThumb == null) {
				sliderThumb = getResources().getDrawable(R.drawable.bg_thumb);
			}

			a.recycle();
			// setThumb recomputes the thumb offset from the new drawable, so the old offset is
			// read first and put back afterwards.
			int thumbOffset = seekbar.getThumbOffset();
			seekbar.setThumb(sliderThumb);
			seekbar.setThumbOffset(thumbOffset);
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The midpoint 50 decides the outcome. Releasing at 49 animates back to 10 and
					// calls onLock; releasing at 50 or above animates to 90 and calls onUnlock.
					if (seekBar.getProgress() < 50) {
						// The "progress" property makes the animator call setProgress on every
						// frame, which also triggers onProgressChanged with fromUser false.
						ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", 10);
						anim.setInterpolator(new AccelerateDecelerateInterpolator());
						// Uses the platform's short animation duration, so the snap matches system
						// timing.
						anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
						anim.start();
						if (listener != null) {
							listener.onLock();
						}
					} else {
						ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", 90);
						anim.setInterpolator(new AccelerateDecelerateInterpolator());
						anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
						anim.start();
						if (listener != null) {
							listener.onUnlock();
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int thumbOffset = SlideToUnlock.this.seekbar.getThumbOffset();
					SlideToUnlock.this.seekbar.setThumbOffset(thumbOffset);
				}
			});
		}
	}

	public void setLeftViewText(String text) {
 
		if (text!=null) { 
			leftTextView.setText(text);
		}
	}

	public void setRightViewText(String text) {
 
		if (text!=null) { 
			rightTextView.setText(text);
		}
	}

	/**
	 * Applies one color to both labels.
	 */
	public void setTextViewColor(int color) {
		leftTextView.setTextColor(color);
		rightTextView.setTextColor(color);
	}

	public interface OnUnlockListener {
		void onLock();

		void onUnlock();
	}
}
