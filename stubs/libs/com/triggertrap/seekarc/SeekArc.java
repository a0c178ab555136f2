// Stand-in for triggertrap's SeekArc in the two-thumb form its callers use: a 240° arc whose thumbs set a 33–41 °C range.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, float minprogress, float maxprogress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc, float minprogress, float maxProgress);
    }

    private static final float START_ANGLE = 150f;
    private static final float SWEEP = 240f;

    private OnSeekArcChangeListener mListener;
    private float mMinAngle = 0f;
    private float mMaxAngle = SWEEP;
    private boolean mDraggingMin;
    private float mCurrentValue = Float.NaN;
    private float mThumbRadius;
    private Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * No XML attributes are read here, so the start angle, sweep, colours and thumb size are fixed
     * in code, while SeekArc takes such values from its attributes.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = 10 * getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mThumbRadius / 2);
        mThumbPaint.setColor(Color.rgb(240, 98, 146));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        mListener = l;
    }

    /** The temperature shown in the middle of the arc. */
    public void setCurrentValue(float value) {
        mCurrentValue = value;
        invalidate();
    }

    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        invalidate();
    }

    /** Angle 0..240 of the lower thumb; not reported to the listener. */
    public void setMinInitAngle(float angle) {
        mMinAngle = angle;
        invalidate();
    }

    public void setMaxInitAngle(float angle) {
        mMaxAngle = angle;
        invalidate();
    }

    private static float toValue(float angle) {
        return 33f + angle * 8f / SWEEP;
    }

    /** Angle along the arc of a touch point; a touch in the gap goes to the nearer end. */
    private float touchAngle(float x, float y) {
        double deg = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        float angle = (float) ((deg - START_ANGLE + 720) % 360);
        if (angle > SWEEP) {
            angle = angle > (360 + SWEEP) / 2 ? 0 : SWEEP;
        }
        return angle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch counts here, even one near the centre, whereas SeekArc can be set to ignore
        // touches inside the arc.
        float angle = touchAngle(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(angle - mMinAngle);
                float toMax = Math.abs(angle - mMaxAngle);
                mDraggingMin = toMin < toMax || (toMin == toMax && angle < mMinAngle);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // the thumb moves to the touch point as in a move
            case MotionEvent.ACTION_MOVE:
                if (mDraggingMin) {
                    mMinAngle = Math.min(angle, mMaxAngle);
                } else {
                    mMaxAngle = Math.max(angle, mMinAngle);
                }
                invalidate();
                if (mListener != null) {
                    mListener.onProgressChanged(this, toValue(mMinAngle), toValue(mMaxAngle), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, toValue(mMinAngle), toValue(mMaxAngle));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - mThumbRadius;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        mArcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, mArcPaint);
        mArcPaint.setColor(mThumbPaint.getColor());
        canvas.drawArc(oval, START_ANGLE + mMinAngle, mMaxAngle - mMinAngle, false, mArcPaint);
        for (float a : new float[]{mMinAngle, mMaxAngle}) {
            double rad = Math.toRadians(START_ANGLE + a);
            canvas.drawCircle(cx + r * (float) Math.cos(rad), cy + r * (float) Math.sin(rad), mThumbRadius, mThumbPaint);
        }
        if (!Float.isNaN(mCurrentValue)) {
            canvas.drawText(String.format("%.1f", mCurrentValue), cx, cy, mTextPaint);
        }
    }
}
