/*
 * Draws a circular progress dial: a ring of tick marks, an inner circle, a full background arc
 * with a colored arc on top, centre and hint text, and a small status dot. setPercent drives the
 * arc and text from outside. Taps and externalControl share one start/reset rule with a
 * CircleStateListener, which is asked canStart before onStart and told onReset and onCompleted.
 * mCx, mCy and mRadius are set in onMeasure, which runs before drawing.
 */
package com.solderio.egg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.solderio.egg.R;

public class CircleView extends View {

	private static final String TAG = "CircleTimerView";

	private static final String INSTANCE_STATUS = "instance_status";
	private static final String STATUS_RADIAN = "status_radian";

	private static final float DEFAULT_LINE_LENGTH = 12;
	private static final float DEFAULT_LONGER_LINE_LENGTH = 23;
	private static final float DEFAULT_LINE_WIDTH = 0.5f;
	private static final float DEFAULT_CIRCLE_STROKE_WIDTH = 1;
	private static final float DEFAULT_TIMER_NUMBER_SIZE = 20;
	private static final float DEFAULT_TIMER_TEXT_SIZE = 10;
	private static final float DEFAULT_PROCESS_CIRCLE_SIZE = 20;
	private static final float DEFAULT_PROCESS_WIDTH = 10;
	private static final int DEFAULT_TIMER_NUMBER_COLOR = 0xFFFA7777;
	private static final int DEFAULT_TIMER_TEXT_COLOR = 0x99000000;
	/**
	 * onDraw spaces the ticks 360/120 = 3 degrees apart.
	 */
	private static final int DEGREE_COUNT = 120;

	private float mCx;
	private float mCy;
	private float mRadius;
	private float mTimerNumberSize;
	private float mTimerTextSize;
	private float mLineWidth;
	private float mLineLength;
	private Paint mLinePaint, mHighlightLinePaint, mTimerNumberPaint, mTimerTextPaint, mTimerColonPaint;
	private Paint mProcessPaint, mProcessBackPaint;
	private float mProgressCircleWidth;
	private float mCircleStrokeWidth;
	/**
	 * Sweep of the progress arc in degrees, 0 at start and 360 when full; the tap rule compares it
	 * to exactly 360.
	 */
	private float mCurrentRadian;
	private int mTimerNumberColor;
	private int mTimerTextColor;
	/**
	 * True between a successful start and the next reset; decides whether a tap starts or resets.
	 */
	private boolean mStarted;
	private int mLineColor, mHighlightLineColor;
	private int mCircleColor;
	private String mCenterText;
	private String mHintText;
	private Paint mCirclePaint;
	private Paint mLittleCirclePaint;
	private CircleStateListener circleStateListener;

	public void setText(String str) {
		mCenterText = str;
		invalidate();
	}

	/**
	 * Maps percent (0 to 1) to a sweep of percent*360 degrees and a whole-number label: 0.5 gives
	 * 180 degrees and "50%". The update only happens while the current sweep is within 0 to 360.
	 */
	public void setPercent(float percent) {
		if (mCurrentRadian <= 360 && mCurrentRadian >= 0)
		{
			mCurrentRadian = percent * 360;
			mCenterText = String.format("%.0f", mCurrentRadian / 360 * 100) + "%";
			mHintText = "please wait";
		}

		// Completion is keyed on the rounded label, so 0.996 (358.56 degrees, shown as "100%")
		// already fires onCompleted. This happens on every such call, not just the first.
		if (mCenterText.equals("100%")) {
			if (circleStateListener != null) {
				circleStateListener.onCompleted();
			}
			mHintText = "done";
		}
		invalidate();
	}

	private void initialize() {

		Log.d(TAG, "initialize");

		// Sizes are given in dp and converted to pixels with the display density: 12 dp becomes 24
		// px at density 2.
		mLineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_LENGTH, getContext()
				.getResources().getDisplayMetrics());

		mLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_WIDTH, getContext()
				.getResources().getDisplayMetrics());

		mCircleStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CIRCLE_STROKE_WIDTH
				, getContext().getResources().getDisplayMetrics());

		mTimerNumberSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TIMER_NUMBER_SIZE,
				getContext().getResources().getDisplayMetrics());

		mTimerTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TIMER_TEXT_SIZE, getContext()
				.getResources().getDisplayMetrics());

		mProgressCircleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PROCESS_WIDTH,
				getContext().getResources().getDisplayMetrics());


		mCircleColor = getResources().getColor(R.color.white);
		mLineColor = getResources().getColor(R.color.color_process_line_color);
		mHighlightLineColor = getResources().getColor(R.color.color_process_line_color);
		mTimerNumberColor = DEFAULT_TIMER_NUMBER_COLOR;
		mTimerTextColor = DEFAULT_TIMER_TEXT_COLOR;
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHighlightLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimerNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimerColonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(mCircleStrokeWidth);

		mLittleCirclePaint.setColor(0xFF00FF00);
		mLittleCirclePaint.setStyle(Paint.Style.STROKE);
		mLittleCirclePaint.setStrokeWidth(10);

		mProcessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProcessPaint.setColor(getResources().getColor(R.color.app_pink));
		mProcessPaint.setStrokeWidth(mProgressCircleWidth);
		mProcessPaint.setStyle(Paint.Style.STROKE);
		mProcessPaint.setStrokeCap(Paint.Cap.ROUND);

		mProcessBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProcessBackPaint.setColor(getResources().getColor(R.color.white));
		mProcessBackPaint.setStrokeWidth(mProgressCircleWidth);
		mProcessBackPaint.setStyle(Paint.Style.STROKE);
		mProcessBackPaint.setStrokeCap(Paint.Cap.ROUND);

		mLinePaint.setColor(mLineColor);
		mLinePaint.setStrokeWidth(mLineWidth);

		mHighlightLinePaint.setColor(mHighlightLineColor);
		mHighlightLinePaint.setStrokeWidth(mLineWidth);

		mTimerNumberPaint.setColor(mTimerNumberColor);
		mTimerNumberPaint.setTextSize(mTimerNumberSize);
		mTimerNumberPaint.setTextAlign(Paint.Align.CENTER);

		mTimerTextPaint.setColor(mTimerTextColor);
		mTimerTextPaint.setTextSize(mTimerTextSize);
		mTimerTextPaint.setTextAlign(Paint.Align.CENTER);

		mTimerColonPaint.setColor(0xFF000000);
		mTimerColonPaint.setTextAlign(Paint.Align.CENTER);
		mTimerColonPaint.setTextSize(mTimerNumberSize);

		mCenterText = "开始采集";
		mHintText = "Start Monitoring";
	}

	int step = -90;

	protected void onDraw(Canvas canvas) {

		Log.d(TAG, "onDraw");

		// The inner circle sits inside the ticks: mRadius minus two tick lengths and the stroke
		// width.
		canvas.drawCircle(mCx, mCy, mRadius - mLineLength * 2 - mCircleStrokeWidth, mCirclePaint);
		canvas.save();
		for (int currentRadian = 0; currentRadian < DEGREE_COUNT; ++currentRadian) {
			canvas.save();
			// Integer arithmetic gives tick i an angle of i*3 degrees. Each rotate is undone by
			// the matching restore, so the rotations don't accumulate.
			canvas.rotate(currentRadian * 360 / DEGREE_COUNT, mCx, mCy);

			canvas.drawLine(mCx, (getMeasuredHeight() / 2 - mRadius), mCx, (getMeasuredHeight() / 2 - mRadius)
					+ mLineLength, mHighlightLinePaint);
			canvas.restore();
		}

		canvas.restore();

		canvas.save();
		// Text baselines are offset by the height of the digit 1 as measured by getFontHeight, not
		// by full font metrics.
		canvas.drawText(mCenterText, mCx, mCy + getFontHeight(mTimerNumberPaint) / 2 - 30, mTimerColonPaint);
		canvas.restore();

		canvas.save();
		canvas.drawText(mHintText, mCx, mCy + getFontHeight(mTimerNumberPaint) + getFontHeight(mTimerTextPaint),
				mTimerTextPaint);
		canvas.restore();

		// The box is inset by mLineLength on each side, since the square root of its square is
		// itself. It uses the measured height for both sides, so the arcs assume a square view.
		RectF backArcRect = new RectF((float) Math.sqrt(mLineLength * mLineLength), (float) Math.sqrt(mLineLength
				* mLineLength), (getMeasuredHeight() - mLineLength), (getMeasuredHeight() - mLineLength));
		canvas.drawArc(backArcRect, -90, 360, false, mProcessBackPaint);
		canvas.save();
		canvas.restore();

		RectF progressArcRect = new RectF((float) Math.sqrt(mLineLength * mLineLength), (float) Math.sqrt(mLineLength
				* mLineLength), (getMeasuredHeight() - mLineLength), (getMeasuredHeight() - mLineLength));
		// Starting at -90 puts zero at twelve o'clock, and the sweep grows clockwise.
		canvas.drawArc(progressArcRect, -90, mCurrentRadian, false, mProcessPaint);

		canvas.save();
		canvas.drawLine(mCx - 50, mCy + getFontHeight(mTimerNumberPaint) - 20, mCx + 50, mCy
				+ getFontHeight(mTimerNumberPaint) - 20, mCirclePaint);

		if (mCurrentRadian > 0) {
			mLittleCirclePaint.setColor(0xFF00FF00);
		} else {
			mLittleCirclePaint.setColor(0xFFFF0000);
		}
		canvas.drawCircle(mCx, mCy + getFontHeight(mTimerNumberPaint) + getFontHeight(mTimerNumberPaint) + 20, 2,
				mLittleCirclePaint);

		super.onDraw(canvas);
	}

	private float getFontHeight(Paint paint) {
		Rect rect = new Rect();
		paint.getTextBounds("1", 0, 1, rect);
		return rect.height();
	}

	/**
	 * Angle in radians of (x, y) clockwise from twelve o'clock, in 0 to 2π, found by correcting
	 * atan's quadrant. For a point 10 px right of and 10 px below the centre: atan(10/-10) = -π/4,
	 * and adding π gives 3π/4.
	 */
	private float getRadian(float x, float y) {
		float radian = (float) Math.atan((x - mCx) / (mCy - y));
		if (x > mCx && y > mCy) {
			radian += Math.PI;
		} else if (x < mCx && y > mCy) {
			radian += Math.PI;
		} else if (x < mCx && y < mCy) {
			radian += 2 * Math.PI;
		}
		return radian;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// Only finger-up acts. Returning true for every event keeps the rest of the gesture coming
		// to this view.
		switch (e.getAction() & e.getActionMasked()) {

		case MotionEvent.ACTION_UP: {
			Log.i("CircleView", "0");
			if (circleStateListener != null) {
				Log.i("CircleView", "1");
				// Once started, a tap only resets after the sweep is exactly 360 and is otherwise
				// ignored. Before starting, a tap starts only if the listener agrees. With no
				// listener, taps do nothing.
				if (mStarted) {
					Log.i("CircleView", "2");
					if (mCurrentRadian == 360) {
						Log.i("CircleView", "3");
						resetView();
					}
				} else {
					if (circleStateListener.canStart()) {
						circleStateListener.onStart();
						mStarted = !mStarted;
						Log.i("CircleView", "4");
					}
				}
			}
		}
			break;
		}

		return true;
	}

	public void externalControl() {
		if (circleStateListener != null) {

			if (mStarted) {
				if (mCurrentRadian == 360)
					resetView();
			} else {
				if (circleStateListener.canStart()) {
					circleStateListener.onStart();
					mStarted = !mStarted;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// The centre uses integer halves of the spec sizes, and mRadius uses only the width. A 300
		// by 300 view with a 2 px stroke gives centre (150, 150) and radius 149.
		mCx = width / 2;
		mCy = height / 2;
		mRadius = width / 2 - mCircleStrokeWidth / 2;
		setMeasuredDimension(width, height);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Log.d(TAG, "onSaveInstanceState");

		Bundle bundle = new Bundle();
		bundle.putParcelable(INSTANCE_STATUS, super.onSaveInstanceState());
		// Only the sweep is saved; mStarted and the texts are not.
		bundle.putFloat(STATUS_RADIAN, mCurrentRadian);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Log.d(TAG, "onRestoreInstanceState");

		// Unwraps the Bundle written by onSaveInstanceState; any other Parcelable goes to the
		// superclass unchanged.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATUS));

			mCurrentRadian = bundle.getFloat(STATUS_RADIAN);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Clears the progress and the start flag, then notifies the listener. The hint text is left as
	 * it was.
	 */
	public void resetView() {
		mStarted = false;
		mCurrentRadian = 0;
		mCenterText = "开始采集";

		if (circleStateListener != null) {
			circleStateListener.onReset();
		}

		invalidate();

	}

	public void setCircleStateListener(CircleStateListener circleStateListener) {
		this.circleStateListener = circleStateListener;
	}

	public interface CircleStateListener {
		/**
		 * 在开始前调用，判断是否可以开始
		 * 
		 * @return true （可开始），false（不可开始）
		 */
		public boolean canStart();

		/**
		 * 在开始时调用
		 */
		public void onStart();

		/**
		 * 在重置时调用
		 */
		public void onReset();

		/**
		 * 在完成时调用
		 */
		public void onCompleted();
	}

	public CircleView(Context context) {
		this(context, null);
	}

	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
}
