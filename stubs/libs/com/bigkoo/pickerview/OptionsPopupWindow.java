// Stand-in for bigkoo pickerview's OptionsPopupWindow: one or two linked NumberPicker columns and a confirm button that reports the picks.
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class OptionsPopupWindow extends PopupWindow {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private NumberPicker mPicker1;
    private NumberPicker mPicker2;
    private TextView mLabel1;
    private TextView mLabel2;
    private ArrayList<ArrayList<String>> mOptions2;
    private boolean mLinkage;
    private OnOptionsSelectListener mListener;

    public OptionsPopupWindow(Context context) {
        super(new LinearLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout root = (LinearLayout) getContentView();
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        Button sure = new Button(context);
        sure.setText("确定");
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    // The third pick is always 0, because this stub builds at most two columns,
                    // unlike the library's window, which can show a third linked column.
                    mListener.onOptionsSelect(mPicker1.getValue(), mOptions2 == null ? 0 : mPicker2.getValue(), 0);
                }
            }
        });
        root.addView(sure);
        LinearLayout row = new LinearLayout(context);
        mPicker1 = new NumberPicker(context);
        mLabel1 = new TextView(context);
        mPicker2 = new NumberPicker(context);
        mLabel2 = new TextView(context);
        mPicker2.setVisibility(View.GONE);
        row.addView(mPicker1);
        row.addView(mLabel1);
        row.addView(mPicker2);
        row.addView(mLabel2);
        root.addView(row);
        mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mOptions2 != null && mLinkage) {
                    fill(mPicker2, mOptions2.get(newVal));
                }
            }
        });
    }

    private static void fill(NumberPicker picker, ArrayList<String> items) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(items.size() - 1);
        picker.setDisplayedValues(items.toArray(new String[0]));
    }

    public void setPicker(ArrayList<String> optionsItems) {
        setPicker(optionsItems, null, false);
    }

    /** With linkage, the second column shows options2Items.get(first pick); otherwise options2Items.get(0). */
    public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items, boolean linkage) {
        mOptions2 = options2Items;
        mLinkage = linkage;
        fill(mPicker1, options1Items);
        mPicker2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        if (options2Items != null) {
            fill(mPicker2, options2Items.get(0));
        }
    }

    public void setLabels(String label1, String label2) {
        mLabel1.setText(label1);
        mLabel2.setText(label2);
    }

    public void setSelectOptions(int option1) {
        mPicker1.setValue(option1);
        if (mOptions2 != null && mLinkage) {
            fill(mPicker2, mOptions2.get(option1));
        }
    }

    public void setSelectOptions(int option1, int option2) {
        setSelectOptions(option1);
        mPicker2.setValue(option2);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        mListener = listener;
    }
}
