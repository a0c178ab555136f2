// Stand-in for bigkoo pickerview's TimePopupWindow: NumberPickers for the fields of its type and a confirm button that reports the picked Date.
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.Date;

public class TimePopupWindow extends PopupWindow {

    public enum Type {
        YEAR_MONTH_DAY, MONTH_DAY_HOUR_MIN
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private NumberPicker mYear;
    private NumberPicker mMonth;
    private NumberPicker mDay;
    private NumberPicker mHour;
    private NumberPicker mMinute;
    private OnTimeSelectListener mListener;

    public TimePopupWindow(Context context, Type type) {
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
                    mListener.onTimeSelect(getPickedDate());
                }
            }
        });
        root.addView(sure);
        LinearLayout row = new LinearLayout(context);
        mYear = picker(context, row, 1900, 2100);
        mMonth = picker(context, row, 1, 12);
        mDay = picker(context, row, 1, 31);
        mHour = picker(context, row, 0, 23);
        mMinute = picker(context, row, 0, 59);
        boolean dateOnly = type == Type.YEAR_MONTH_DAY;
        mYear.setVisibility(dateOnly ? View.VISIBLE : View.GONE);
        mHour.setVisibility(dateOnly ? View.GONE : View.VISIBLE);
        mMinute.setVisibility(dateOnly ? View.GONE : View.VISIBLE);
        root.addView(row);
    }

    private static NumberPicker picker(Context context, LinearLayout row, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        row.addView(picker);
        return picker;
    }

    /** The hidden fields keep the values of the date the window was shown with. */
    private Date getPickedDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear.getValue(), mMonth.getValue() - 1, 1, mHour.getValue(), mMinute.getValue());
        // The day picker always runs 1 to 31 and a day past the month's end is clamped only here:
        // with day 31 and month 2 of a non-leap year, getActualMaximum gives 28, so day 28 is
        // reported. The library's window instead shrinks the day column to fit the month.
        c.set(Calendar.DAY_OF_MONTH, Math.min(mDay.getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c.getTime();
    }

    public void setRange(int startYear, int endYear) {
        mYear.setMinValue(startYear);
        mYear.setMaxValue(endYear);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        mListener = timeSelectListener;
    }

    public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        mYear.setValue(c.get(Calendar.YEAR));
        mMonth.setValue(c.get(Calendar.MONTH) + 1);
        mDay.setValue(c.get(Calendar.DAY_OF_MONTH));
        mHour.setValue(c.get(Calendar.HOUR_OF_DAY));
        mMinute.setValue(c.get(Calendar.MINUTE));
        showAtLocation(parent, gravity, x, y);
    }
}
