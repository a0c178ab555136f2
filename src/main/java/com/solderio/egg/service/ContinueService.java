/*
 * Runs continuous temperature monitoring while a Bluetooth device streams readings. onCreate
 * registers a local receiver and holds a partial wake lock. When connected, it also sends the
 * device a one-byte command chosen from the saved interval preference. The receiver handles three
 * actions: a disconnect starts a 5 s check that may begin a repeating alert; a connect after such
 * a drop resends the interval command and stops that alert; each data packet is decoded, checked
 * against min and max limits, stored locally and uploaded. onDestroy undoes this, sends a last
 * command after 300 ms, clears the status and history preferences and releases the wake lock.
 */
package com.solderio.egg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solderio.egg.AlertActivity;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.consant.ReasonTextParser;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.FileUtil;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ContinueService extends Service {
    private static final String TAG = "ContinueService";
    private Context context;
    /**
     * Counts consecutive packets below the minimum. Any high or in-range packet resets it, and it
     * returns to 0 only when a low alert is actually raised.
     */
    private int lowTemperatureCount = 0;
    /**
     * Counts consecutive packets above the maximum. Any low or in-range packet resets it, and it
     * returns to 0 after each high alert.
     */
    private int highTemperatureCount = 0;
    /**
     * Set by the first disconnect broadcast so that repeated disconnects start only one check
     * timer. Any connect broadcast clears it.
     */
    private boolean isReConnecting = false;
    /**
     * Changed only under this object's lock (alertCyclically, cancelCircularAlert, onDestroy). It
     * is true exactly while bluetoothAlertTimer is scheduled.
     */
    private boolean isCyclicallyAlerting = false;
    private Timer bluetoothAlertTimer;
    private Timer reconnectCheckTimer;
    /**
     * Stays true until the first in-range packet arrives. While it is true, low-temperature alerts
     * wait until 10 minutes after the open time saved in onCreate.
     */
    private boolean tenMinFlag = true;
    /**
     * Partial wake lock held from onCreate to onDestroy so the CPU keeps running with the screen
     * off. The one acquire is matched by the one release at the end of onDestroy.
     */
    private PowerManager.WakeLock wl;

    @Override
    public void onCreate() {
        // Kept for alert and PeriodicRequestTask, which start activities and send commands with it
        // from timer or worker threads.
        context = this;
        super.onCreate();
        Log.i(TAG, "Service ON");
        // start registering some receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothContinueReceiver, makeGattUpdateIntentFilter());
        // change the status indicator
        SharedPrefsManager.setBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", true);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "continueService");
        wl.acquire();
        // send a signal to firmware
        boolean connectFlag = ((BabyApplication) getApplication()).isConnect();
        if (connectFlag) {
            // Defaults to INTERVAL_10_S when unset. 0x08 is sent for the 5-minute interval and
            // 0x18 for 10 s. The reconnect branch repeats this mapping, so a new interval has to
            // be added in both places.
            int interval = SharedPrefsManager.getIntegerPreference(this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_10_S);
            byte[] signalValue = null;
            if (interval == Constant.INTERVAL_5_MIN) {    // 5 min
                signalValue = new byte[]{0x08};
            } else if (interval == Constant.INTERVAL_10_S) { //10 s
                signalValue = new byte[]{0x18};
            }
            CommonUtil.sendSignal(this, signalValue);
            // The open time is saved only when the command was sent. If not connected, the
            // preference keeps its earlier value or 0. A 0 keeps low alerts blocked until
            // tenMinFlag is cleared.
            SharedPrefsManager.setLongPreference(this, "PREF_CHEST_CONTINUE_OPEN_TIME", System.currentTimeMillis());
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service OFF");
        // some work after exiting the service, such as sending exit signals.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothContinueReceiver);
        // Uses the same lock as alertCyclically and cancelCircularAlert, so the flag and the timer
        // are changed together.
        synchronized (this) {
            if (isCyclicallyAlerting) {
                isCyclicallyAlerting = false;
                bluetoothAlertTimer.cancel();
            }
            bluetoothAlertTimer = null;
        }
        if (reconnectCheckTimer != null) {
            reconnectCheckTimer.cancel();
        }
        if (((BabyApplication) getApplication()).isConnect()) {
            // Sent 300 ms later on a one-off Timer rather than inline. The task cancels its own
            // timer once the send is done.
            final byte[] cmdbyte = {0x17};
            final Timer sendTimer = new Timer();
            sendTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CommonUtil.sendSignal(ContinueService.this, cmdbyte);
                    sendTimer.cancel();     // its one task done, the timer's thread ends
                }
            }, 300);
        }
        // change the status indicator
        SharedPrefsManager.setBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", false);
        // Clears the semicolon-separated reading history that the receiver appends to, so the next
        // session starts empty.
        SharedPrefsManager.setStringPreference(this, "PREF_BLUETOOTH_DATA", "");
        // Released last, balancing the acquire in onCreate.
        wl.release();
    }

    // some receivers
    private final BroadcastReceiver bluetoothContinueReceiver = new BroadcastReceiver() {
        // Runs for each local broadcast matching makeGattUpdateIntentFilter. It also touches state
        // shared with the timer tasks it starts.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "response receive!");
            final String action = intent.getAction();

            // The 5 s delay lets a brief drop recover: the task starts the repeating alert only if
            // the application still reports no connection when it runs.
            if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {
                if (!isReConnecting) {
                    isReConnecting = true;
                    reconnectCheckTimer = new Timer();
                    reconnectCheckTimer.schedule(new TimerTask() { // 掉线报警
                        @Override
                        public void run() {
                            if (!((BabyApplication) getApplication()).isConnect())// 真正断线就报警
                                alertCyclically(Constant.ALARM_BLUETOOTH_BREAK_CONTINUE);
                        }
                    }, 5000);
                }
            }
            else if (action.equals("UART.ACTION_GATT_CONNECTED")) {
                // Only a connect that follows a disconnect seen by this service resends the
                // interval command. onCreate already sent it for the first connection.
                if (isReConnecting) { // 掉线重连
                    boolean isCon = SharedPrefsManager.getBooleanPreference(ContinueService.this, "PREF_CHEST_CONTINUE_OPEN", false);
                    Log.i(TAG, "connect broadcast receive!");
                    // Both the open flag and a live connection are required before the command is
                    // sent again.
                    if (isCon && ((BabyApplication) (getApplication())).isConnect()) {
                        int interval = SharedPrefsManager.getIntegerPreference(ContinueService.this, "PREF_CONTINUE_INTERVAL", Constant.INTERVAL_10_S);
                        byte[] tempToSend = null;
                        if (interval == Constant.INTERVAL_5_MIN) {// 5min
                            tempToSend = new byte[]{0x08};  //8
                            Log.d(TAG, "reconnecting... sending 5 min pack");
                        } else if (interval == Constant.INTERVAL_10_S) {// 10s
                            tempToSend = new byte[]{0x18};  //24
                            Log.d(TAG, "reconnecting... sending 10 s pack");
                        }
                        final byte[] finalTempToSend = tempToSend;
                        // Same 300 ms delayed, self-cancelling send as in onDestroy.
                        final Timer sendTimer = new Timer();
                        sendTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                CommonUtil.sendSignal(ContinueService.this, finalTempToSend);
                                sendTimer.cancel();     // its one task done, the timer's thread ends
                            }
                        }, 300);
                    }
                }
                // Runs on every connect broadcast, even without a prior disconnect.
                // cancelCircularAlert does nothing when no alert is running.
                isReConnecting = false;
                cancelCircularAlert();
            }
            else if (action.equals("BLUETOOTH_BREAST_CONTINUE")) {  // 接收并处理数据
                // Packet layout as read below: byte 1 is battery. Bytes 2–3, 4–5 and 6–7 hold
                // three big-endian temperatures in hundredths of a degree. Bytes 8–11 hold a
                // big-endian 32-bit seconds value that is only logged.
                byte[] data = intent.getByteArrayExtra("UART.EXTRA_DATA");
                Log.d(TAG, "byte data " + data[2] + "," + data[3]);
                int[] decimals = CommonUtil.bytesToDecimal(data, data.length);
                // Example: decimals[2] = 14 and decimals[3] = 66 give (14 << 8 | 66) = 3650, times
                // 0.01 = 36.50.
                double temperature = ((decimals[2] << 8 | decimals[3]) * 0.01);
                double temperature2 = ((decimals[4] << 8 | decimals[5]) * 0.01);
                double ambientTemperature = ((decimals[6] << 8 | decimals[7]) * 0.01);
                long secondsSince08 =
                        (decimals[8] << 24 | decimals[9] << 16 | decimals[10] << 8 | decimals[11]);
                Log.d(TAG, "firmware time seconds = " + secondsSince08);
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, "timestamp = " + currentTime);
                // The battery level is saved straight from byte 1.
                SharedPrefsManager.setIntegerPreference(ContinueService.this, "PREF_BATTERY", decimals[1]);

                // The third value (bytes 6–7), rounded to two decimals in this string, is the one
                // used for the limit checks, the local history and both uploads. temperature and
                // temperature2 are used only by the first upload and its failure record.
                String uploadTemperature = String.format(Locale.US, "%.2f", ambientTemperature);
                // Unset limits default to 41.0 for the maximum and 33.0 for the minimum.
                float maxTemperature = SharedPrefsManager.getFloatPreference(ContinueService.this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41.0f);
                float minTemperature = SharedPrefsManager.getFloatPreference(ContinueService.this, "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 33.0f);
                // The comparisons are strict, so a value equal to min or max counts as in range.
                // Example: 12 low packets leave the count at 12; the 13th makes it 13 > 12 and may
                // alert.
                if (minTemperature > Float.parseFloat(uploadTemperature)) {
                    lowTemperatureCount++;
                    highTemperatureCount = 0;
                    Log.i(TAG, "temperature too low, count = " + lowTemperatureCount);
                    if (lowTemperatureCount > 12) {
                        long openTime = SharedPrefsManager.getLongPreference(ContinueService.this, "PREF_CHEST_CONTINUE_OPEN_TIME", 0);
                        // during the first 10 min after opening, low temperature is not alerted
                        if (tenMinFlag && openTime != 0 && System.currentTimeMillis() - openTime > 1000 * 60 * 10
                                || !tenMinFlag) {
                            alert(Constant.ALARM_LOW_TEMPERATURE);
                            lowTemperatureCount = 0;

                            // push alert to server
                            RetrofitClient.getInstance().create(DataService.class)
                                    .pushAlert(SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_USERNAME"),
                                            ReasonTextParser.parseReasonText(Constant.ALARM_LOW_TEMPERATURE), "" + Constant.ALARM_LOW_TEMPERATURE, false)
                                    .enqueue(new RequestListener<BaseResponse>() {
                                        // Both callbacks are empty: the alert push is
                                        // fire-and-forget, and a failure is neither retried nor
                                        // stored.
                                        @Override
                                        protected void onSuccess(BaseResponse response) {
                                        }

                                        @Override
                                        protected void onFailure(String msg) {
                                        }
                                    });
                        }
                    }
                } else if (maxTemperature < Float.parseFloat(uploadTemperature)) {
                    highTemperatureCount++;
                    lowTemperatureCount = 0;
                    Log.i(TAG , "temperature too high, count = " + highTemperatureCount);
                    // High alerts have no 10-minute wait and fire on the 13th consecutive high
                    // packet.
                    if (highTemperatureCount > 12) {
                        alert(Constant.ALARM_HIGH_TEMPERATURE);
                        highTemperatureCount = 0;

                        // push alert to server
                        RetrofitClient.getInstance().create(DataService.class)
                                .pushAlert(SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_USERNAME"),
                                        ReasonTextParser.parseReasonText(Constant.ALARM_HIGH_TEMPERATURE), "" + Constant.ALARM_HIGH_TEMPERATURE, false)
                                .enqueue(new RequestListener<BaseResponse>() {
                                    @Override
                                    protected void onSuccess(BaseResponse response) {
                                    }

                                    @Override
                                    protected void onFailure(String msg) {
                                    }
                                });
                    }
                } else {
                    // An in-range packet resets both counts and ends the startup wait for the rest
                    // of the session.
                    highTemperatureCount = 0;
                    lowTemperatureCount = 0;
                    tenMinFlag = false;
                }

                /* record on android device */
                String childId = SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_DEFAULT_CHILD_ID");
                // Without a default child id nothing is recorded or uploaded. The battery, counts
                // and alerts above have already run.
                if (childId == null || "".equals(childId)) {
                    Log.e(TAG, "child id is null");
                } else {
                    try {
                        // History is one string of values, each followed by ';', for example
                        // "36.50;36.52;". It grows for the whole session until onDestroy clears
                        // it.
                        String bluetoothData = SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_BLUETOOTH_DATA");
                        if (bluetoothData == null)
                            bluetoothData = "";
                        // The chart event is posted before the history is saved and carries the
                        // same two-decimal value that is appended.
                        StringBuilder sb = new StringBuilder(bluetoothData);
                        /* notify the chart data has been updated */
                        EventManager.getInstance().post(
                                new EventConst.DataEvent().setData(String.format(Locale.US, "%.2f", ambientTemperature)));
                        sb.append(uploadTemperature).append(";");
                        SharedPrefsManager.setStringPreference(ContinueService.this, "PREF_BLUETOOTH_DATA", sb.toString());
                        Log.i(TAG, "temperature send : " + sb.toString());
                    } catch (Exception e) {
                        // Any failure here only skips the local record; the uploads below still
                        // run.
                        e.printStackTrace();
                    }
                    /**
                     * Upload the bluetooth data to the main server
                     */
                    final String username = SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_USERNAME");
                    // First upload: the receive time in milliseconds plus all three temperatures.
                    // On failure the same fields are appended as one line to a local file, in the
                    // order currentTime,username,childId,checked value,temperature,temperature2.
                    RetrofitClient.getInstance().create(DataService.class)
                            .postContinueBluetoothDataWithTime("" + currentTime, username, childId, uploadTemperature,
                                    String.format(Locale.US, "%.2f", temperature), String.format(Locale.US, "%.2f", temperature2))
                            .enqueue(new RequestListener<BaseResponse>() {
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                    Log.d(TAG, "upload temperature success");
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    // upload failed, write to local
                                    File file = FileUtil.openOrCreateFile(FileUtil.DATA_DIR + "/" + FileUtil.MAIN_DIR + "/"
                                            + FileUtil.FAILED_BLUETOOTH_DATA_FILE);
                                    FileUtil.writeLine(file, currentTime + "," + username + "," + childId + ","
                                            + uploadTemperature + "," + String.format(Locale.US, "%.2f", temperature) + ","
                                            + String.format(Locale.US, "%.2f", temperature2));
                                    Log.e(TAG, "uploadBluetoothData failed ! msg = " + msg);
                                }
                            });
                    // Second upload: only the checked value, with the time in whole seconds (e.g.
                    // 1234567 ms becomes "1234"). Its result is ignored.
                    RetrofitClient.getInstance().create(DataService.class)
                            .postContinueBluetoothData(childId, uploadTemperature, String.valueOf(currentTime / 1000L), username)
                            .enqueue(new RequestListener<BaseResponse>() {
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                }

                                @Override
                                protected void onFailure(String msg) {
                                }
                            });
                }
            }
        }
    };

    /**
     * Lists the three actions the receiver branches on. Each must match one of its equals checks
     * exactly.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_BREAST_CONTINUE");
        intentFilter.addAction("UART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("UART.ACTION_GATT_CONNECTED");
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder whose getService gives the caller this instance, for
        // example to call cancelCircularAlert.
        return new ContinueBinder();
    }

    /**
     * Opens AlertActivity with the reason code in the "reason" extra. FLAG_ACTIVITY_NEW_TASK is
     * needed because a Service is not an Activity context. It is called from the receiver and from
     * Timer threads.
     */
    private void alert(int reason) {
        Intent alarmIntent = new Intent(context, AlertActivity.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmIntent.putExtra("reason", reason);
        context.startActivity(alarmIntent);

    }

    // reason: 3 蓝牙断线报警
    private synchronized void alertCyclically(final int reason) {
        // Runs alert(reason) at once and then every 2 minutes (120000 ms) on its own timer thread
        // until cancelCircularAlert or onDestroy. The flag makes further calls do nothing while
        // one is running.
        if (!isCyclicallyAlerting) {
            isCyclicallyAlerting = true;
            bluetoothAlertTimer = new Timer();
            bluetoothAlertTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    alert(reason);
                }
            }, 0, 2 * 60 * 1000);
        }
    }
    /// 断线重连之后取消周期
    public synchronized void cancelCircularAlert() {
        // Does nothing when no alert is running; otherwise it stops the timer and drops it so a
        // later alert creates a new one.
        if (isCyclicallyAlerting) {
            isCyclicallyAlerting = false;
            bluetoothAlertTimer.cancel();
            bluetoothAlertTimer = null;
        }
    }

    /**
     * Loops on whichever thread runs it, sending the one-byte 0x03 command every 5 minutes while
     * connected. A skipped send still waits the full 5 minutes, and only an interrupt during the
     * sleep ends the loop.
     */
    public class PeriodicRequestTask implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    boolean flag = ((BabyApplication) getApplication()).isConnect();
                    if (flag) {
                        byte[] value = {0x03};
                        CommonUtil.sendSignal(context, value);
                        Log.i(TAG, "request sent");
                    }
                    Thread.sleep(5 * 60 * 1000);  //5 min
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public class ContinueBinder extends Binder {
        public ContinueService getService() {
            return ContinueService.this;
        }
    }
}
