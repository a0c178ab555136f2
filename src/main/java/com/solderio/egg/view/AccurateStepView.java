/*
 * Shows one measurement step as an image framed by two progress bars and three dot indicators,
 * driven as a small state machine. Callers move it from idle to standby (still bar shown), to
 * measuring (the other bar shown, dots may fill), and to over (both bars hidden). start only
 * leaves standby, and setDot only acts while measuring.
 */
package com.solderio.egg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solderio.egg.R;

public class AccurateStepView extends LinearLayout {

    private ImageView stepImage;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ProgressBar progressBar;
    private ProgressBar progressBarStill;

    public final static int STATE_IDLE = 0;
    public final static int STATE_STANDBY = 1;
    public final static int STATE_MEASURING = 2;
    public final static int STATE_OVER = 3;

    private int state = STATE_IDLE;

    public AccurateStepView(Context context) {
        this(context, null);
    }

    public AccurateStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccurateStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly, so the lookups
        // below find them.
        inflater.inflate(R.layout.view_accurate_step, this);
        stepImage = (ImageView) findViewById(R.id.accurate_step_image);
        dot1 = (ImageView) findViewById(R.id.accurate_step_dot1);
        dot2 = (ImageView) findViewById(R.id.accurate_step_dot2);
        dot3 = (ImageView) findViewById(R.id.accurate_step_dot3);
        progressBar = (ProgressBar) findViewById(R.id.measure_progress);
        progressBarStill = (ProgressBar) findViewById(R.id.measure_progress2);

    }

    /**
     * Sizing reads the image's current width, which is 0 before layout; with 0, every size and
     * padding below becomes 0.
     */
    public void init(Context context, int imageSrcResource) {
        stepImage.setImageResource(imageSrcResource);
        setStepImageSize(context);
        state = STATE_IDLE;
    }

    private void setStepImageSize(Context context) {
        // Padding is a fourteenth of the image width, and any excess over 9 px is tripled. For a
        // 280 px image: 280/14 = 20, then 9 + 11*3 = 42. For 112 px: 8, kept as is.
        int originalPadding = stepImage.getWidth() / 14;
        int progressPadding = originalPadding;
        if (originalPadding > 9) {
            progressPadding = 9 + (originalPadding - 9) * 3;
        }
        Log.i("AccurateStepView", "progressBar padding = " + progressPadding);
        Log.i("AccurateStepView", "image width = " + stepImage.getWidth());
        RelativeLayout.LayoutParams progressLP =
                (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        progressLP.width = stepImage.getWidth();
        progressLP.height = stepImage.getWidth();
        progressBar.setLayoutParams(progressLP);
        progressBarStill.setLayoutParams(progressLP);

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) stepImage.getLayoutParams();
        params.height = stepImage.getWidth();
        stepImage.setLayoutParams(params);
        stepImage.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);
    }

    public void standby(int imageRes) {
        stepImage.setImageResource(imageRes);
        progressBarStill.setVisibility(VISIBLE);
        state = STATE_STANDBY;
    }

    /**
     * A call while idle, measuring or over changes nothing.
     */
    public void start() {
        if (state == STATE_STANDBY) {
            progressBarStill.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
            state = STATE_MEASURING;
        }
    }

    /**
     * Accepts 1 to 3 and fills that dot; other numbers, or any call outside measuring, are
     * ignored. Dots stay filled until clearDot runs.
     */
    public void setDot(int num) {
        if (state == STATE_MEASURING) {
            switch (num) {
                case 1:
                    dot1.setImageResource(R.drawable.accurate_step_dot);
                    break;
                case 2:
                    dot2.setImageResource(R.drawable.accurate_step_dot);
                    break;
                case 3:
                    dot3.setImageResource(R.drawable.accurate_step_dot);
                    break;
            }
        }
    }

    /**
     * Works from any state, and returns all dots to rings so a repeated measurement starts empty.
     */
    public void resetToStandby() {
        progressBar.setVisibility(GONE);
        progressBarStill.setVisibility(VISIBLE);
        clearDot();
        state = STATE_STANDBY;
    }

    private void clearDot() {
        dot1.setImageResource(R.drawable.accurate_step_ring);
        dot2.setImageResource(R.drawable.accurate_step_ring);
        dot3.setImageResource(R.drawable.accurate_step_ring);
    }

    /**
     * Leaves the dots and image alone, whereas setOver below also fills all three dots and swaps
     * the image.
     */
    public void measureOver() {
        progressBar.setVisibility(GONE);
        progressBarStill.setVisibility(GONE);
        state = STATE_OVER;
    }

    public void setOver(int imageRes) {
        progressBar.setVisibility(GONE);
        progressBarStill.setVisibility(GONE);
        state = STATE_OVER;
        dot1.setImageResource(R.drawable.accurate_step_dot);
        dot2.setImageResource(R.drawable.accurate_step_dot);
        dot3.setImageResource(R.drawable.accurate_step_dot);
        stepImage.setImageResource(imageRes);
    }
}
