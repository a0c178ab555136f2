// Stand-in for sevenheaven's ShSwitchView: an on/off switch drawn as a plain track and knob; a tap toggles it.
package com.sevenheaven.iosswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ShSwitchView extends View {

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

    private boolean mOn;
    private OnSwitchStateChangeListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain click flips the state at once here, with no drag or animation, unlike the
        // library's animated switch.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOn = !mOn;
                invalidate();
                if (mListener != null) {
                    mListener.onSwitchStateChange(mOn);
                }
            }
        });
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isOn() {
        return mOn;
    }

    /** Does nothing when the state is unchanged, so the listener may call it. */
    public void setOn(boolean on) {
        if (mOn == on) {
            return;
        }
        mOn = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        mPaint.setColor(mOn ? Color.rgb(76, 217, 100) : Color.LTGRAY);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), h), h / 2, h / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mOn ? getWidth() - h / 2 : h / 2, h / 2, h / 2 - 2, mPaint);
    }
}
