/*
 * Shows a finished forehead measurement: four body-site temperatures, each with a status icon,
 * plus a combined temperature index and an arrow placed along a scale line. The readings arrive as
 * a double array in the fragment arguments and are read in onStart, which also computes the index.
 * onResume then posts a layout pass that sizes the site tiles and index area from the screen size
 * and moves the arrow, so it relies on onStart having already set temperatureIndex. The "measure
 * again" button hands control back to the hosting activity.
 */
package com.solderio.egg;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.egg.utils.BaodanerUtil;

public class AccurateResultFragment extends Fragment {
    static final String TAG = "AccurateResultFrag";

    private RelativeLayout temperatureIndexLayout;
    private RelativeLayout stepHeadLayout, stepClavicleLayout, stepOxterLayout, stepPalmLayout;
    private ImageView arrowImg, tempIndexImg, headBgImg, oxterBgImg, clavicleBgImg, palmBgImg;
    /**
     * Both arrays hold head, oxter, clavicle, palm in that order, and entry i of measureResult is
     * written into slot i of each.
     */
    private ImageView[] stepImgViews;
    private TextView temperatureIndexView;
    private TextView headResultText, oxterResultText, clavicleResultText, palmResultText;
    private TextView[] stepResultTextViews;

    /**
     * Read from the "measure_result" argument; setStepTemperatureAndImg reads indexes 0 to 3, so
     * the array must hold at least four values or an ArrayIndexOutOfBoundsException is thrown.
     */
    private double[] measureResult;
    /**
     * Computed in onStart and read later by the runnable posted in onResume to place the arrow.
     */
    private int temperatureIndex;
    private int mScreenWidth, mScreenHeight;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View rootv = inflater.inflate(R.layout.activity_accurate_result, container, false);
        temperatureIndexLayout = (RelativeLayout) rootv.findViewById(R.id.temperature_index_layout);
        stepHeadLayout = (RelativeLayout) rootv.findViewById(R.id.acc_head_layout);
        stepClavicleLayout = (RelativeLayout) rootv.findViewById(R.id.acc_clavicle_layout);
        stepOxterLayout = (RelativeLayout) rootv.findViewById(R.id.acc_oxter_layout);
        stepPalmLayout = (RelativeLayout) rootv.findViewById(R.id.acc_palm_layout);
        arrowImg = (ImageView) rootv.findViewById(R.id.accurate_arrow);
        tempIndexImg = (ImageView) rootv.findViewById(R.id.bg_temperature_index);
        headBgImg = (ImageView) rootv.findViewById(R.id.head_img);
        oxterBgImg = (ImageView) rootv.findViewById(R.id.oxter_img);
        clavicleBgImg = (ImageView) rootv.findViewById(R.id.clavicle_img);
        palmBgImg = (ImageView) rootv.findViewById(R.id.palm_img);
        stepImgViews = new ImageView[]{headBgImg, oxterBgImg, clavicleBgImg, palmBgImg};
        temperatureIndexView = (TextView) rootv.findViewById(R.id.temperature_index);
        headResultText = (TextView) rootv.findViewById(R.id.acc_head_result);
        oxterResultText = (TextView) rootv.findViewById(R.id.acc_oxter_result);
        clavicleResultText = (TextView) rootv.findViewById(R.id.acc_clavicle_result);
        palmResultText = (TextView) rootv.findViewById(R.id.acc_palm_result);
        stepResultTextViews = new TextView[]{headResultText, oxterResultText, clavicleResultText, palmResultText};
        Button measureAgain = (Button) rootv.findViewById(R.id.accurate_measure_again);
        // The cast requires the host to be ForeheadAccurateMeasureActivity; any other host throws
        // ClassCastException on click.
        measureAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ForeheadAccurateMeasureActivity)getActivity()).changeFragment();
            }
        });

        return rootv;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no arguments, measureResult keeps whatever it held before, which on a fresh
        // fragment is null and leads to the error log below.
        Bundle bundle = getArguments();
        if(bundle != null) {
            measureResult = bundle.getDoubleArray("measure_result");
        }
        if(measureResult != null){
            setStepTemperatureAndImg(measureResult);
            temperatureIndex = BaodanerUtil.getTemperatureIndex(measureResult);
            temperatureIndexView.setText(String.valueOf(temperatureIndex));
            setTemperatureIndexImg(temperatureIndex);
        } else {
            Log.e(TAG, "temperature result is null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //获取屏幕尺寸后调整各部位区域、温度指数区域的高度及箭头位置
        tempIndexImg.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
                Point point = new Point();
                wm.getDefaultDisplay().getSize(point);
                mScreenHeight = point.y;
                mScreenWidth = point.x;
                Log.i(TAG, "screen height = " + mScreenHeight );
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) stepHeadLayout.getLayoutParams();
                // Each tile's height is set to the head tile's width, which makes it square. The
                // same params object is handed to all four layouts, so they share it and take that
                // one height.
                lp1.height = stepHeadLayout.getWidth();
                stepHeadLayout.setLayoutParams(lp1);
                stepOxterLayout.setLayoutParams(lp1);
                stepClavicleLayout.setLayoutParams(lp1);
                stepPalmLayout.setLayoutParams(lp1);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) temperatureIndexLayout.getLayoutParams();
                // The index area gets two sevenths of the screen height left below the header,
                // using integer math; e.g. (1920 - 150) * 2 / 7 = 3540 / 7 = 505 px.
                lp2.height = (mScreenHeight - getResources().getDimensionPixelSize(R.dimen.header_default_height)) * 2/7;
                Log.i(TAG, "temperature layout height = " + lp2.height);
                temperatureIndexLayout.setLayoutParams(lp2);
                setArrowImg(temperatureIndex);
            }
        });
    }

    /**
     * Thresholds in degrees: below 37.0 is normal, 37.0 to 38.0 inclusive is warning, above 38.0
     * is too high; a NaN reading matches no branch and keeps its previous image.
     */
    private void setStepTemperatureAndImg(double[] data) {
        for(int i = 0; i < 4; i++) {
            stepResultTextViews[i].setText(String.valueOf(data[i]));
            if(data[i] < 37.0) {
                stepImgViews[i].setImageResource(R.drawable.normal);
            }else if(data[i] >= 37.0 && data[i] <= 38.0) {
                stepImgViews[i].setImageResource(R.drawable.warning);
            }else if(data[i] > 38.0) {
                stepImgViews[i].setImageResource(R.drawable.to_high);
            }
        }
    }

    /**
     * Bands are up to 50, 51–150, 151–250, 251–450 and above 450, but every band sets the same
     * drawable, so the image does not change with the index.
     */
    private void setTemperatureIndexImg(int temperatureIndex) {
        if (temperatureIndex <= 50) {
            tempIndexImg.setImageResource(R.drawable.bg_temperature_index);
        }else if (temperatureIndex > 50 && temperatureIndex <= 150) {
            tempIndexImg.setImageResource(R.drawable.bg_temperature_index);
        }else if (temperatureIndex > 150 && temperatureIndex <= 250) {
            tempIndexImg.setImageResource(R.drawable.bg_temperature_index);
        }else if (temperatureIndex > 250 && temperatureIndex <= 450) {
            tempIndexImg.setImageResource(R.drawable.bg_temperature_index);
        } else if(temperatureIndex > 450) {
            tempIndexImg.setImageResource(R.drawable.bg_temperature_index);
        }
    }

    private void setArrowImg(int temperatureIndex) {
        int startX = getResources().getDimensionPixelSize(R.dimen.margin_acc_line);
        int length = mScreenWidth - startX * 2;
        // The scale covers 0 to 500, and anything above 500 is pinned to the right end; e.g. index
        // 250 gives ratio 0.5.
        double ratio = temperatureIndex > 500 ? 1.0 : temperatureIndex / 500.0;
        Log.d(TAG, "arrowImg width = " + arrowImg.getWidth() + " lineLength = " + length + " ratio = " +ratio);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)arrowImg.getLayoutParams();
        // The arrow is centred on the point along the line; e.g. startX 40 and width 1080 give
        // length 1000, and index 250 with a 60 px arrow gives margin 40 - 30 + 500 = 510.
        lp.setMarginStart(startX - arrowImg.getWidth()/2 + (int)(length * ratio));
        arrowImg.setLayoutParams(lp);
    }
}
