/*
 * Base for the app's screens. On create it registers the activity with the app event bus and with
 * a local broadcast receiver that turns the two UART GATT connect and disconnect actions into
 * BluetoothStateChangeEvent posts. On destroy it unregisters both, so subclasses must call through
 * to super in both methods. It also supplies helpers for the header title and buttons, toasts, an
 * info dialog, a confirm dialog, a single blocking loading dialog, Gson conversion, and a battery
 * indicator that raises one-shot low-battery warnings tracked in preferences.
 */
package com.solderio.egg;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BaseActivity extends Activity {

    /**
     * Holds at most one loading dialog; showLoading replaces it and hideLoading clears it.
     */
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventManager.getInstance().getEventBus().register(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateChangeReceiver, bluetoothStateChangeIntentFilter());
    }

    /**
     * Default String event handler that only logs; subclasses may override it.
     */
    public void onEvent(String data) {
        Log.d("Event", "default fragment event handler");
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.getInstance().getEventBus().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateChangeReceiver);
    }

    public void showAlert(Context context, String title, int gifId, String detail) {
        // Each call builds a new dialog, so repeated calls stack separate dialogs.
        final Dialog dialog = new Dialog(context, R.style.dialog_confirm);

        View v = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        Window window = dialog.getWindow();

        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.PopupAnimation);
            window.setContentView(v);
        }

        //标题
        TextView tvTitle = (TextView)v.findViewById(R.id.alert_title);
        tvTitle.setText(title);

        // A gifId of 0 means no animation, and the image view is hidden instead.
        if (gifId != 0) {
            ImageView imageView = (ImageView)v.findViewById(R.id.alert_image);
            // DiskCacheStrategy.SOURCE makes Glide cache the original GIF data rather than resized
            // frames.
            Glide.with(this).load(gifId).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        } else {
            ImageView imageView = (ImageView)v.findViewById(R.id.alert_image);
            imageView.setVisibility(View.GONE);
        }

        //描述
        TextView tvDetail = (TextView)v.findViewById(R.id.alert_detail);
        tvDetail.setText(detail);

        Button button = (Button)v.findViewById(R.id.alert_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showDialog(Context context, String title, View.OnClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.dialog_confirm);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.PopupAnimation);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);

        //标题
        TextView tvTitle = (TextView)v.findViewById(R.id.dialog_prompt_title);
        tvTitle.setText(title);

        Button button = (Button)v.findViewById(R.id.dialog_prompt_confirm);
        // The confirm listener belongs to the caller, and this code does not dismiss the dialog on
        // confirm; only the cancel button dismisses it here.
        button.setOnClickListener(listener);

        Button cancel = (Button)v.findViewById(R.id.dialog_prompt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        window.setContentView(v);

        dialog.show();
    }

    /**
     * The header helpers look up views in the current layout, so they must run after
     * setContentView with a layout that contains the header ids.
     */
    public TextView initTitle(String title) {
        TextView textView = (TextView)findViewById(R.id.header_title);
        textView.setText(title);
        return textView;
    }

    public void initBackButton() {
        initLeftButton(R.drawable.icon_back_green, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void initBackButton(View.OnClickListener l) {
        initLeftButton(R.drawable.icon_back_green, l);
    }

    public Button initRightButton(String title, View.OnClickListener l) {
        Button rightButton = (Button)findViewById(R.id.header_right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(title);
        rightButton.setOnClickListener(l);
        return rightButton;
    }

    /**
     * Unlike the text variant, this one sets only the background and leaves the button's text
     * unchanged.
     */
    public Button initRightButton(int imageResId, View.OnClickListener l) {
        Button rightButton = (Button)findViewById(R.id.header_right_button);
        rightButton.setBackgroundResource(imageResId);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(l);
        return rightButton;
    }

    public Button initLeftButton(int imageResId, View.OnClickListener l) {
        Button leftButton = (Button)findViewById(R.id.header_left_button);
        leftButton.setBackgroundResource(imageResId);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(l);
        return leftButton;
    }

    /**
     * Synchronized with hideLoading; any dialog already showing is dismissed first, so only one
     * loading dialog is ever kept.
     */
    public synchronized void showLoading(String message) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView textView = (TextView)v.findViewById(R.id.dialog_loading_title);
        if (message != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        } else {
            textView.setVisibility(View.GONE);
        }

        loadingDialog = new Dialog(this, R.style.dialog_loading);
        // The dialog cannot be closed by the back key or an outside touch, so only hideLoading
        // removes it.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(v);
        loadingDialog.show();
    }

    /**
     * Does nothing when no dialog is held; it dismisses only a dialog that is showing, but always
     * drops the reference.
     */
    public synchronized void hideLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Object序列化成String
     */
    public static String ObjectToString(Object obj) {
        // Any Gson exception is swallowed, and the method returns null.
        String sResult = null;
        try {
            Gson gson = new GsonBuilder().create();
            sResult = gson.toJson(obj);
        } catch (Exception e) {

        }

        return sResult;
    }

    /**
     * String转换成Object
     */
    public static Object StringToObject(String sResult, Class obj) {
        Object object = null;
        // Both a null input and a parse failure return null; callers must cast the result to the
        // class they passed in.
        if (sResult != null) {
            try {
                Gson gson = new GsonBuilder().create();
                object = gson.fromJson(sResult, obj);
            } catch (Exception e) {

            }
        }
        return object;
    }

    /**
     * Every live BaseActivity registers its own receiver, so a single broadcast posts one event
     * per live screen; with two screens alive, for example, the bus receives two identical events.
     */
    private final BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("UART.ACTION_GATT_CONNECTED")) {
                EventManager.getInstance().post(new EventConst.BluetoothStateChangeEvent().setData("UART.ACTION_GATT_CONNECTED"));
            } else if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {
                EventManager.getInstance().post(new EventConst.BluetoothStateChangeEvent().setData("UART.ACTION_GATT_DISCONNECTED"));
            }
        }
    };

    public IntentFilter bluetoothStateChangeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("UART.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    public void showPower(ImageView imageView, boolean isConnected) {
        // Both warning texts are hidden first, so at most one of them shows after a connected
        // reading.
        findViewById(R.id.low_power_text).setVisibility(View.GONE);
        findViewById(R.id.no_power_text).setVisibility(View.GONE);

        if (isConnected) {
            // An unset preference reads as 0, which falls into the lowest band.
            int battery = SharedPrefsManager.getIntegerPreference(this, "PREF_BATTERY", 0);
            if (battery >= 0 && battery <= 10) {
                imageView.setBackgroundResource(R.drawable.power_inner_1);
                findViewById(R.id.no_power_text).setVisibility(View.VISIBLE);

                // Each warning flag starts true, shows its dialog once and then turns false. Only
                // a reading above 20 resets both flags. Example: 25 sets both true, 15 shows the
                // 20% dialog, 12 shows nothing, 8 shows the 10% dialog, and 15 again shows
                // nothing.
                boolean isShowAlert = SharedPrefsManager.getBooleanPreference(this, "PREF_BATTERY_LOW_10", true);
                if (isShowAlert) {
                    showLowBatteryAlert(10);
                    SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_10", false);
                }
            } else if (battery > 10 && battery <= 20) {
                imageView.setBackgroundResource(R.drawable.power_inner_2);
                findViewById(R.id.low_power_text).setVisibility(View.VISIBLE);

                boolean isShowAlert = SharedPrefsManager.getBooleanPreference(this, "PREF_BATTERY_LOW_20", true);
                if (isShowAlert) {
                    showLowBatteryAlert(20);
                    SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_20", false);
                }
            } else if (battery > 20 && battery <= 40) {
                imageView.setBackgroundResource(R.drawable.power_inner_3);

                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_10", true);
                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_20", true);
            } else if (battery > 40 && battery <= 60) {
                imageView.setBackgroundResource(R.drawable.power_inner_4);

                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_10", true);
                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_20", true);
            } else if (battery > 60 && battery <= 80) {
                imageView.setBackgroundResource(R.drawable.power_inner_5);

                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_10", true);
                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_20", true);
            } else if (battery > 80 && battery <= 100) {
                // A reading outside 0 to 100 matches no band, so the image and flags stay
                // unchanged and both texts stay hidden.
                imageView.setBackgroundResource(R.drawable.power_inner_6);

                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_10", true);
                SharedPrefsManager.setBooleanPreference(this, "PREF_BATTERY_LOW_20", true);
            }
        } else {
            // When disconnected, only the icon changes and the warning flags are left as they are.
            imageView.setBackgroundResource(R.drawable.icon_bluetooth_break);
        }
    }

    private void showLowBatteryAlert(int batteryValue) {
        // The threshold passed in is inserted into the message, and the confirm button just
        // cancels the dialog.
        new AlertDialog.Builder(this)
                .setTitle("重要提示")
                .setMessage("宝蛋儿的电量低于" + batteryValue + "%，请及时给设备充电")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }
}
