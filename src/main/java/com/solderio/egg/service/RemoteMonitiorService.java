/*
 * Polls the server every 10 s for the default child's readings over the last PREF_REMOTE_INTERVAL
 * seconds while remote monitoring runs. It holds a partial wake lock so polling goes on with the
 * screen off. Each successful response passes through judgeNoData, judgeAndAlert and
 * countStatistics, then fills the chart buffer and sends a message to ChartManager's handler.
 * Alert times, statistics and the open flag are shared through SharedPrefsManager preferences.
 * onDestroy interrupts the polling thread, clears the open flag and releases the wake lock.
 */
package com.solderio.egg.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.solderio.egg.AlertActivity;
import com.solderio.egg.chart.ChartManager;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.MonitorResponse;
import com.solderio.egg.response.model.MonitorData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RemoteMonitiorService extends Service {
    private static final String TAG = "RemoteMonitorService";
    public static final String NO_DATA_TIME = "NO_DATA_TIME";
    /**
     * Local broadcast sent after each statistics update. The intent has no extras, so the new
     * values have to be read from preferences.
     */
    public static final String ACTION_REMOTE_STATISTICS = "ACTION_REMOTE_STATISTICS";
    public static final String KEY_FEVER_DURATION = "RemoteService.FeverDuration";
    public static final String KEY_HIGHEST_TEMPERATURE = "RemoteService.HighestTemperature";

    private Thread requestThread;
    private PowerManager.WakeLock wl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the single polling thread for this instance. It ends when onDestroy interrupts
        // it.
        if (requestThread == null) {
            requestThread = new Thread(new PollingTask());
            requestThread.start();
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "continueService");
        wl.acquire();
    }

    @Override
    public void onDestroy() {
        // The interrupt makes Thread.sleep in PollingTask throw InterruptedException, which leaves
        // the loop.
        if (requestThread != null)
            requestThread.interrupt();
        SharedPrefsManager.setBooleanPreference(this, "PREF_REMOTE_MONITOR_OPEN", false);
        wl.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new RemoteBinder();
    }

    public class RemoteBinder extends Binder {
        public RemoteMonitiorService getService() {
            return RemoteMonitiorService.this;
        }
    }

    public class PollingTask implements Runnable {           // 开线程周期性的自动请求数据
        @Override
        public void run() {
            try {
                while (true) {
                    String username = SharedPrefsManager.getStringPreference(RemoteMonitiorService.this, "PREF_USERNAME");
                    String childId = SharedPrefsManager.getStringPreference(RemoteMonitiorService.this, "PREF_DEFAULT_CHILD_ID");
                    // Window length in seconds, default 300, re-read on every cycle. The request
                    // covers now - interval*1000 to now in milliseconds; for example, 300 gives
                    // the last 300000 ms.
                    int interval = SharedPrefsManager.getIntegerPreference(RemoteMonitiorService.this, "PREF_REMOTE_INTERVAL", 300);
                    long timeNow = System.currentTimeMillis();
                    RetrofitClient.getInstance().create(DataService.class)
                            .getMonitorData(username, childId,
                                    String.valueOf(timeNow - interval * 1000), String.valueOf(timeNow))
                            .enqueue(new RequestListener<MonitorResponse>() {
                                @Override
                                protected void onSuccess(MonitorResponse response) {
                                    // One slot per 10 s plus one, so 300 s gives 31 slots. Records
                                    // beyond the array are dropped, and slots without data stay 0.
                                    float[] input = new float[interval / 10 + 1];       // 10s 获取一次数据
                                    List<MonitorData> dataList = response.monitorDatas;
                                    Log.d(TAG, "monitor data receive! data size " + dataList.size());
                                    if (dataList.size() > 0) {
                                        for (int i = 0; i < dataList.size() && i < input.length; i++) {
                                            input[i] = Float.parseFloat(dataList.get(i).temperature);
                                        }
                                    }

                                    // judge whether the user may be losing some data
                                    judgeNoData(dataList);

                                    // Runs after the no-data check and before the statistics, on
                                    // the same list.
                                    judgeAndAlert(dataList);
                                    countStatistics(dataList);

                                    // The buffer is set before message 1 is sent to ChartManager's
                                    // handler.
                                    ChartManager.setBuffer(input);
                                    Message msg = new Message();
                                    msg.what = 1;
                                    ChartManager.handler.sendMessage(msg);
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    Log.e(TAG, "failed to get monitor data! msg = " + msg);
                                }
                            });
                    // The next request starts 10 s after this one was enqueued, not after it
                    // answered, so slow responses can overlap.
                    Thread.sleep(10000);         // 10s 请求一次
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A single last-alert time limits both cases to one warning per 5 minutes. An empty result
     * shows a dialog right away. Otherwise the last entry is taken as the newest, and a warning
     * appears only if its timestamp is over 5 minutes old, e.g. newest at 10:00 and now 10:06.
     */
    private void judgeNoData(List<MonitorData> dataList) {
        if (dataList == null || dataList.size() == 0) {
            long lastAlertTime = SharedPrefsManager.getLongPreference(RemoteMonitiorService.this, "PREF_REMOTE_NO_DATA_LAST_ALERT_TIME", 0);
            if (System.currentTimeMillis() - lastAlertTime > 1000 * 60 * 5) {   // 5 min
                // Posted to the main looper so the dialog is built and shown on the UI thread,
                // whatever thread calls this.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog warningDialog = new AlertDialog.Builder(RemoteMonitiorService.this)
                                .setTitle("提示")
                                .setMessage("未获取到远程监测数据，请确定连续测温是否正在进行。")
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                        warningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);   // for popping up a dialog outside an activity
                        warningDialog.show();
                    }
                });
                // The time is saved when the dialog is posted, which starts the next 5-minute
                // quiet period.
                SharedPrefsManager.setLongPreference(RemoteMonitiorService.this, "PREF_REMOTE_NO_DATA_LAST_ALERT_TIME", System.currentTimeMillis());
            }
        } else {
            long nowTime = System.currentTimeMillis();
            long lastAlertTime = SharedPrefsManager.getLongPreference(RemoteMonitiorService.this, "PREF_REMOTE_NO_DATA_LAST_ALERT_TIME", 0);
            if (nowTime - dataList.get(dataList.size() - 1).timestamp > 1000 * 60 * 5) {        // 5 min
                if (nowTime - lastAlertTime > 1000 * 60 * 5) {        // 5 min
                    alertNoData(dataList.get(dataList.size() - 1).timestamp);
                    SharedPrefsManager.setLongPreference(RemoteMonitiorService.this, "PREF_REMOTE_NO_DATA_LAST_ALERT_TIME", nowTime);
                }
            }
        }
    }

    /**
     * Shows the stop time in local hours and minutes, e.g. a reading taken at 14:05 local time
     * appears as "14:05".
     */
    private void alertNoData(final long stopTimestamp) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                AlertDialog warningDialog = new AlertDialog.Builder(RemoteMonitiorService.this)
                        .setTitle("重要提示")
                        .setMessage("监测数据在" + df.format(new Date(stopTimestamp)) + "停止，请确定连续测温是否还在进行。")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                warningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);   // for popping up a dialog outside an activity
                warningDialog.show();
            }
        });
    }

    /**
     * Walks back from the last entry over at most 13 records and stops at the first one older than
     * the last alert time. In-range values change neither count, and a low or high value resets
     * the other. So a count above 12 means all 13 newest records are after the last alert and on
     * the same side.
     */
    private void judgeAndAlert(List<MonitorData> dataList) {
        if (dataList == null)
            return;
        long startMonitorTime = SharedPrefsManager.getLongPreference(this, "PREF_REMOTE_START_MONITOR_TIME", 0);
        long lastAlertTime = SharedPrefsManager.getLongPreference(this, "PREF_REMOTE_LAST_ALERT_TIME", 0);
        // Both times must be saved elsewhere before this runs; while either is 0 no alert is
        // raised.
        if (startMonitorTime == 0 || lastAlertTime == 0) {
            Log.e(TAG, "monitor time set error!");
            return;
        }
        // Unset limits default to 0 and 99.9, so without saved limits a reading alerts only below
        // 0 or above 99.9.
        float minAlarmLevel = SharedPrefsManager.getFloatPreference(this, "PREF_REMOTE_LOW_LEVEL", 0f);
        float maxAlarmLevel = SharedPrefsManager.getFloatPreference(this, "PREF_REMOTE_HIGH_LEVEL", 99.9f);
        int lowCount = 0;
        int highCount = 0;
        for (int i = dataList.size() - 1; i >= 0; i--) {
            if (i >= dataList.size() - 12 - 1) {  // only the latest 13 records
                if (dataList.get(i).timestamp >= lastAlertTime) {      // 上一次报警后的数据
                    float temperature = Float.parseFloat(dataList.get(i).temperature);
                    // A reading must pass the limit by more than 0.001 to count, so 32.9995
                    // against a 33.0 minimum is not low.
                    if (temperature - minAlarmLevel < -0.001) {
                        lowCount++;
                        highCount = 0;
                    } else if (temperature - maxAlarmLevel > 0.001) {
                        highCount++;
                        lowCount = 0;
                    }
                } else
                    break;
            } else {
                // no need to check rest
                break;
            }
        }
        // Low alerts also wait until 10 minutes after the saved start time; high alerts do not.
        // Saving the alert time makes later polls skip older records, so another alert needs 13
        // new records.
        if (lowCount > 12
                && ((System.currentTimeMillis() - startMonitorTime) > 1000 * 60 * 10)) {      // 10 min
            alert(Constant.ALARM_LOW_TEMPERATURE);
            SharedPrefsManager.setLongPreference(this, "PREF_REMOTE_LAST_ALERT_TIME", System.currentTimeMillis());
        } else if (highCount > 12) {
            alert(Constant.ALARM_HIGH_TEMPERATURE);
            SharedPrefsManager.setLongPreference(this, "PREF_REMOTE_LAST_ALERT_TIME", System.currentTimeMillis());
        }
    }

    /**
     * Uses only the newest entry of each poll. The highest temperature and the fever duration are
     * stored as strings, and a missing value counts as 0. Each poll whose newest reading is above
     * 37.6 adds 0.002777 h, so 360 such polls add about 0.9997 h.
     */
    private void countStatistics(List<MonitorData> dataList) {
        if (dataList == null || dataList.size() == 0)
            return;
        float lastTemperature = Float.parseFloat(dataList.get(dataList.size() - 1).temperature);
        String storedHighestTemperature = SharedPrefsManager.getStringPreference(this, "PREF_REMOTE_HIGHEST_TEMPERATURE");
        float highestTemperature = storedHighestTemperature != null ? Float.parseFloat(storedHighestTemperature) : 0;
        if (lastTemperature > highestTemperature) {  // new highest temperature
            SharedPrefsManager.setStringPreference(this, "PREF_REMOTE_HIGHEST_TEMPERATURE", String.valueOf(lastTemperature));
        }
        if (lastTemperature > 37.6) {  // body temperature is considered as fever
            String storedFeverDuration = SharedPrefsManager.getStringPreference(this, "PREF_REMOTE_FEVER_DURATION");
            float feverDuration = storedFeverDuration != null ? Float.parseFloat(storedFeverDuration) : 0;
            SharedPrefsManager.setStringPreference(this, "PREF_REMOTE_FEVER_DURATION", String.valueOf(feverDuration + 0.002777));  // 10s in hours
        }
        Intent intent = new Intent(ACTION_REMOTE_STATISTICS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same as the alert in ContinueService: AlertActivity opens in a new task with the reason code
     * in the "reason" extra.
     */
    private void alert(int reason) {
        Intent alarmIntent = new Intent(this, AlertActivity.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmIntent.putExtra("reason", reason);
        startActivity(alarmIntent);
    }
}
