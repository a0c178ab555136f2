/*
 * Collects systolic and diastolic calibration values from two text fields in an inflated layout
 * and passes them as ints to the host activity, which must implement
 * PressureCalibrationBtnClickListner. The positive button checks that both fields hold text,
 * parses them and reports them. The negative button reports cancellation. Both buttons then cancel
 * the dialog.
 */
package com.solderio.egg.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solderio.egg.R;

public class PressureCalibrationDialog extends DialogFragment {

    private EditText systolicEditTextView;
    private EditText diastolicEditTextView;

    private int systolicCaliValue;
    private int diastolicCaliValue;

    private PressureCalibrationBtnClickListner listner;

    public interface PressureCalibrationBtnClickListner {
        public void onPositiveBtnClick(int systolicCailValue, int diastolicCailValue);

        public void onNegativeBtnClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity does not implement the listener
        // interface.
        listner = (PressureCalibrationBtnClickListner) getActivity();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The view is inflated with a null parent because setView gives it its container inside
        // the AlertDialog.
        View dialogView = inflater.inflate(R.layout.dialog_pressure_calibration, null);

        systolicEditTextView = (EditText) dialogView.findViewById(R.id.systolic_calibration_edittext);
        diastolicEditTextView = (EditText) dialogView.findViewById(R.id.diastolic_calibration_edittext);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("血压校准").setMessage("请输入最近一次测量结果的血压值").setView(dialogView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // On empty input only a toast appears and no callback fires. The standard
                        // AlertDialog button handling still closes the dialog after this listener
                        // returns.
                        if (isEditTextEmpty()) {
                            Toast.makeText(getActivity(), "校准值不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Parsing happens only after the emptiness check. For example, "120" and
                        // "80" reach the listener as 120 and 80.
                        systolicCaliValue = Integer.parseInt(systolicEditTextView.getText().toString());
                        diastolicCaliValue = Integer.parseInt(diastolicEditTextView.getText().toString());
                        listner.onPositiveBtnClick(systolicCaliValue, diastolicCaliValue);
                        dialog.cancel();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listner.onNegativeBtnClick();
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Returns true if either field was not found or holds no text. Whitespace-only text counts as
     * non-empty.
     */
    private boolean isEditTextEmpty() {
        return null == systolicEditTextView || null == diastolicEditTextView || systolicEditTextView.getText().toString().isEmpty()
                || diastolicEditTextView.getText().toString().isEmpty();

    }

}
