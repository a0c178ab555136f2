/*
 * Draws a circular measurement dial: a ring of 120 tick marks whose opacity rises around the
 * circle, a large center label, and a small fixed hint above it. onMeasure fixes the center and
 * radius from the offered size. onDraw reads those values plus the Paint objects built by
 * initialize, so the constructor chain must finish before any drawing. startTimer, pauseTimer and
 * resetView move the view between its running, finished and idle labels, notify an optional
 * CircleTimerListener, and invalidate to redraw. A float angle is kept across configuration
 * changes in a Bundle that wraps the View's own saved state.
 */
package com.solderio.egg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.solderio.egg.R;

public class MeasureView extends View {
    private static final String TAG = "CircleTimerView";
    private static final String INSTANCE_STATUS = "instance_status";
    private static final String STATUS_RADIAN = "status_radian";
    /**
     * Number of tick marks. onDraw rotates each one 3 degrees further than the last, so 120 ticks
     * cover the full 360 degrees.
     */
    private static final int DEGREE_COUNT = 120;
    /**
     * Tick length in dp; initialize converts it into mLineLength in pixels.
     */
    private static final float DEFAULT_LINE_LENGTH = 12.0F;
    private static final float DEFAULT_LONGER_LINE_LENGTH = 23.0F;
    private static final float DEFAULT_LINE_WIDTH = 1.0F;
    private static final float DEFAULT_CIRCLE_STROKE_WIDTH = 1.0F;
    private static final float DEFAULT_TIMER_NUMBER_SIZE = 20.0F;
    private static final float DEFAULT_TIMER_TEXT_SIZE = 10.0F;
    private static final float DEFAULT_PROCESS_WIDTH = 10.0F;
    private static final float DEFAULT_PROCESS_CIRCLE_SIZE = 20.0F;
    private static final int DEFAULT_TIMER_NUMBER_COLOR = 0xFFFA7777;
    private static final int DEFAULT_TIMER_TEXT_COLOR = 0x99000000;
    private Paint mCirclePaint;
    private Paint mLittleCirclePaint;
    private Paint mProcessPaint;
    private Paint mProcessBackPaint;
    private Paint mHighlightLinePaint;
    private Paint mLinePaint;
    private Paint mTimerNumberPaint;
    private Paint mTimerTextPaint;
    private Paint mTimerColonPaint;
    /**
     * Radius and center are in pixels and are set by onMeasure; they stay zero until the first
     * measure pass.
     */
    private float mRadius;
    private float mCx;
    private float mCy;
    private int mCircleColor;
    private int mLineColor;
    private int mHighlightLineColor;
    private float mLineLength;
    private float mLineWidth;
    private float mCircleStrokeWidth;
    private int mTimerNumberColor;
    private float mTimerNumberSize;
    private int mTimerTextColor;
    private float mTimerTextSize;
    private float mProgressCircleWidth;
    private String mHintText;
    private boolean mStarted;
    /**
     * Angle in radians; resetView sets it to 0, and it is saved and restored with the instance
     * state.
     */
    private float mCurrentRadian;
    private CircleTimerListener mCircleTimerListener;
    int step = -90;
    /**
     * Label drawn at the center; the three state methods replace it, and setText can set any text.
     */
    private String mCenterText = "开始测量";

    /**
     * Replaces the center label; invalidate schedules onDraw so the new text appears on the next
     * frame.
     */
    public void setText(String text) {
        this.mCenterText = text;
        this.invalidate();
    }

    /**
     * Builds every size, color and Paint that onDraw uses. It runs once, from the three-argument
     * constructor, which the other constructors reach through this(...).
     */
    private void initialize() {
        Log.d("CircleTimerView", "initialize");
        // With TypedValue.COMPLEX_UNIT_DIP these sizes are dp converted to pixels for the
        // screen density. For example, 12 dp becomes 24 px at density 2.0.
        this.mLineLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_LENGTH, this.getContext().getResources().getDisplayMetrics());
        this.mLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LINE_WIDTH, this.getContext().getResources().getDisplayMetrics());
        this.mCircleStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CIRCLE_STROKE_WIDTH, this.getContext().getResources().getDisplayMetrics());
        this.mTimerNumberSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TIMER_NUMBER_SIZE, this.getContext().getResources().getDisplayMetrics());
        this.mTimerTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TIMER_TEXT_SIZE, this.getContext().getResources().getDisplayMetrics());
        this.mProgressCircleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PROCESS_WIDTH, this.getContext().getResources().getDisplayMetrics());
        // The circle, tick and highlight colors all come from the same color resource.
        this.mCircleColor = this.getResources().getColor(R.color.color_process_line_color);
        this.mLineColor = this.getResources().getColor(R.color.color_process_line_color);
        this.mHighlightLineColor = this.getResources().getColor(R.color.color_process_line_color);
        this.mTimerNumberColor = DEFAULT_TIMER_NUMBER_COLOR;
        this.mTimerTextColor = DEFAULT_TIMER_TEXT_COLOR;
        this.mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mHighlightLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mTimerNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mTimerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mTimerColonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mCirclePaint.setColor(this.mCircleColor);
        this.mCirclePaint.setStyle(Paint.Style.STROKE);
        this.mCirclePaint.setStrokeWidth(this.mCircleStrokeWidth);
        this.mLittleCirclePaint.setColor(0xFF00FF00);
        this.mLittleCirclePaint.setStyle(Paint.Style.STROKE);
        // This stroke width is a raw 10 pixels, not converted from dp like the sizes above.
        this.mLittleCirclePaint.setStrokeWidth(10.0F);
        this.mProcessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mProcessPaint.setColor(this.getResources().getColor(R.color.back_dark_pink));
        this.mProcessPaint.setStrokeWidth(this.mProgressCircleWidth);
        this.mProcessPaint.setStyle(Paint.Style.STROKE);
        // ROUND caps give rounded ends to any arc drawn with these two paints.
        this.mProcessPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mProcessBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mProcessBackPaint.setColor(this.getResources().getColor(R.color.color_process_black));
        this.mProcessBackPaint.setStrokeWidth(this.mProgressCircleWidth);
        this.mProcessBackPaint.setStyle(Paint.Style.STROKE);
        this.mProcessBackPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mLinePaint.setColor(this.mLineColor);
        this.mLinePaint.setStrokeWidth(this.mLineWidth);
        this.mHighlightLinePaint.setColor(this.mHighlightLineColor);
        this.mHighlightLinePaint.setStrokeWidth(this.mLineWidth);
        this.mTimerNumberPaint.setColor(this.mTimerNumberColor);
        this.mTimerNumberPaint.setTextSize(this.mTimerNumberSize);
        this.mTimerNumberPaint.setTextAlign(Paint.Align.CENTER);
        this.mTimerTextPaint.setColor(this.getResources().getColor(R.color.back_dark_pink));
        this.mTimerTextPaint.setTextSize(this.mTimerTextSize);
        this.mTimerTextPaint.setTextAlign(Paint.Align.CENTER);
        // The center label is drawn with this paint at the large number size, not at the smaller
        // text size.
        this.mTimerColonPaint.setColor(this.getResources().getColor(R.color.back_dark_pink));
        this.mTimerColonPaint.setTextAlign(Paint.Align.CENTER);
        this.mTimerColonPaint.setTextSize(this.mTimerNumberSize);
        // Fixed hint drawn above the center label; no method changes it.
        this.mHintText = "MEASURING";
    }
    private void init(Context context, AttributeSet attrs){
        ProgressBar c;
        LayoutInflater inflater =  (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(
                R.layout.view_measure, null);
        c = rootView.findViewById(R.id.measure_progress);

    }
    /**
     * Chains to the two-argument constructor with null attributes.
     */
    public MeasureView(Context context) {
        this(context, null);
    }

    public MeasureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context,attrs);
    }

    /**
     * All constructors end here. initialize must run before the first onDraw because onDraw
     * dereferences the paints it creates.
     */
    public MeasureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
        this.initialize();
    }

    protected void onDraw(Canvas canvas) {
        Log.d("CircleTimerView", "onDraw");
        canvas.save();
        for(int i = 0; i < DEGREE_COUNT; ++i) {
            // Each tick is drawn at the top of the circle after rotating the canvas i*3 degrees
            // about the center. The save/restore pair stops rotations from piling up, so tick 40
            // lands at 120 degrees and not at the sum of all earlier rotations.
            canvas.save();
            canvas.rotate(i * 3, this.mCx, this.mCy);
            // setColor also resets alpha from the color, so setAlpha must come after it. Alpha i +
            // 50 runs from 50 on the first tick to 169 on the last, so the ring grows more opaque
            // clockwise.
            this.mHighlightLinePaint.setColor(this.getResources().getColor(R.color.back_dark_pink));
            this.mHighlightLinePaint.setAlpha(i + 50);
            // The tick runs from the circle's top at height/2 - radius inward by mLineLength. With
            // height 400, radius 188 and line length 24, it spans y 12 to 36.
            canvas.drawLine(this.mCx, this.getMeasuredHeight() / 2 - this.mRadius, this.mCx, this.getMeasuredHeight() / 2 - this.mRadius + this.mLineLength, this.mHighlightLinePaint);
            canvas.restore();
        }
        canvas.restore();
        canvas.save();
        // The baseline is pushed down by half a digit's height so the label sits roughly centered
        // on mCy. The height is measured with mTimerNumberPaint, which has the same text size as
        // mTimerColonPaint.
        canvas.drawText(mCenterText, this.mCx, this.mCy + this.getFontHeight(this.mTimerNumberPaint) / 2.0F, this.mTimerColonPaint);
        canvas.restore();
        canvas.save();
        // The hint's baseline sits three digit heights above the center; the small text paint is
        // used both to measure and to draw it.
        canvas.drawText(mHintText, this.mCx, this.mCy - this.getFontHeight(this.mTimerTextPaint) * 3.0F, this.mTimerTextPaint);
        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * Returns the pixel height of the glyph "1" at the paint's current size, used as a digit
     * height rather than the full line height with ascent and descent.
     */
    private float getFontHeight(Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds("1", 0, 1, rect);
        return rect.height();
    }

    /**
     * Converts a point to an angle in radians, measured clockwise from straight up around (mCx,
     * mCy), in the range 0 to 2π. atan alone gives only -π/2 to π/2, so the quadrant branches add
     * π or 2π. For a point 10 px right of and 10 px below the center, atan(10 / -10) = -π/4, plus
     * π gives 3π/4. Points in the upper-right quadrant need no correction.
     */
    private float getRadian(float x, float y) {
        float radian = (float)Math.atan((x - this.mCx) / (this.mCy - y));
        if (x > this.mCx && y > this.mCy) {
            radian += Math.PI;
        } else if (x < this.mCx && y > this.mCy) {
            radian += Math.PI;
        } else if (x < this.mCx && y < this.mCy) {
            radian += 2 * Math.PI;
        }

        return radian;
    }

    /**
     * Takes the sizes from the measure specs whatever their mode, so the view fills the space it
     * is offered. The radius is half the width less half a tick length, and the height does not
     * affect it: width 400 and mLineLength 24 give a radius of 188.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("CircleTimerView", "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division truncates before the float store, so a width of 401 gives mCx 200.
        this.mCx = width / 2;
        this.mCy = height / 2;
        this.mRadius = width / 2 - this.mLineLength / 2.0F;
        this.setMeasuredDimension(width, height);
    }

    /**
     * Stores the View's own state under INSTANCE_STATUS in a Bundle next to mCurrentRadian;
     * onRestoreInstanceState must unwrap it with the same keys.
     */
    protected Parcelable onSaveInstanceState() {
        Log.d("CircleTimerView", "onSaveInstanceState");
        Bundle bundle = new Bundle();
        bundle.putParcelable(INSTANCE_STATUS, super.onSaveInstanceState());
        bundle.putFloat(STATUS_RADIAN, this.mCurrentRadian);
        return bundle;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        Log.d("CircleTimerView", "onRestoreInstanceState");
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // The wrapped parent state must go back to View, which expects its own state object
            // and not the Bundle.
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATUS));
            this.mCurrentRadian = bundle.getFloat(STATUS_RADIAN);
        } else {
            // Any other state type is handed to View unchanged.
            super.onRestoreInstanceState(state);
        }

    }

    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }

    /**
     * Returns to idle: clears the running flag and angle, restores the starting label, notifies
     * onReset, then redraws.
     */
    public void resetView() {
        this.mStarted = false;
        this.mCurrentRadian = 0.0F;
        this.mCenterText = "开始测量";
        if (this.mCircleTimerListener != null) {
            this.mCircleTimerListener.onReset();
        }

        this.invalidate();
    }

    /**
     * Calls onTimerStart before updating the label and flag. The listener is optional; when it is
     * null the callback is skipped.
     */
    public void startTimer() {
        if (this.mCircleTimerListener != null) {
            this.mCircleTimerListener.onTimerStart();
        }
        this.mCenterText = "测量中";
        this.mStarted = true;
        this.invalidate();
    }

    /**
     * Ends the measurement: notifies onCompleted, clears the running flag and shows the finished
     * label.
     */
    public void pauseTimer() {
        if (this.mCircleTimerListener != null) {
            this.mCircleTimerListener.onCompleted();
        }

        this.mStarted = false;
        this.mCenterText = "测量完成";
        this.invalidate();
    }

    /**
     * Passing null removes the listener; every call site checks for null before calling it.
     */
    public void setCircleTimerListener(CircleTimerListener circleTimerListener) {
        this.mCircleTimerListener = circleTimerListener;
    }

    /**
     * startTimer fires onTimerStart, pauseTimer fires onCompleted and resetView fires onReset.
     */
    public interface CircleTimerListener {
        void onTimerStart();

        void onTimerRestart();

        void onCompleted();

        void onReset();
    }
}
