/*
 * Exercises continuous chest temperature measurement under Robolectric with a stub thermometer and
 * an in-process backend. It covers starting and stopping with the slide lock, readings on the
 * chart and in preferences, uploads and the failed-upload file, high and low alarms, the
 * disconnect alarm, event logging, and the alarm screen's switches. openScreen connects a device
 * and opens the screen, keeping both in fields that slide and start read, so it must run first in
 * any test using them. Simulated time is advanced with idleFor, while work on java.util.Timer
 * threads is awaited with idleUntil or a real sleep.
 */
package com.solderio.egg;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.sevenheaven.iosswitch.ShSwitchView;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.utils.FileUtil;
import com.solderio.egg.view.SlideToUnlock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.Thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContinuousTest extends AppTestCase {
    /**
     * Stub thermometer; tests set its firmware, battery and t3 before the readings these should
     * shape.
     */
    private Thermometer device;
    /**
     * Controller of the screen opened by openScreen; slide reads the lock from it.
     */
    private ActivityController<ChestContinuousMeasureActivity> screen;

    /** A connected thermometer, then the home screen's continuous button. */
    private ChestContinuousMeasureActivity openScreen(String firmware) {
        signIn();
        device = connectDevice();
        // Firmware is set before the home screen is built, so the version read at setup is this
        // one.
        device.firmware = firmware;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();     // the 0x12 reply stores the firmware version
        main.findViewById(R.id.successionThermometryLayout).performClick();
        // The screen is built from the intent the home button started, so it gets whatever extras
        // that intent carries.
        screen = Robolectric.buildActivity(ChestContinuousMeasureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** Drags the lock's thumb to the other end and lets go. */
    private void slide(boolean right) {
        SeekBar bar = ((SlideToUnlock) screen.get().findViewById(R.id.continuous_measurement_lock)).seekbar;
        // The thumb starts 5 pixels in from one end and stops 5 pixels in from the other, at y 5.
        // For a 400-pixel bar, a right slide goes 5, then 202.5, then 395, with events 100 ms
        // apart.
        float from = right ? 5 : bar.getWidth() - 5, to = right ? bar.getWidth() - 5 : 5;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, 5, 0));
    }

    /** Slides right and runs the service the screen started (Robolectric only records it). */
    private ServiceController<ContinueService> start() {
        slide(true);
        // Services started earlier are skipped until the ContinueService intent appears. The
        // service is only created, with no start command, and idle() lets its setup run.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ContinueService.class.getName()));
        ServiceController<ContinueService> service = Robolectric.buildService(ContinueService.class, intent).create();
        idle();
        return service;
    }

    /** The reason of the last alarm screen raised since the last call, or null. */
    private Integer alarm() {
        // Drains every started activity so the next call sees only new ones. A later alarm
        // overrides an earlier one, and an alarm without "reason" yields 0.
        Integer reason = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(AlertActivity.class.getName())) {
                reason = i.getIntExtra("reason", 0);
            }
        }
        return reason;
    }

    /** Whether the service repeats its disconnect alarm. */
    private boolean repeating(ContinueService service) {
        // Reads the private flag by reflection; a missing field fails the test with an
        // AssertionError.
        try {
            Field f = ContinueService.class.getDeclaredField("isCyclicallyAlerting");
            f.setAccessible(true);
            return f.getBoolean(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private File failedFile() {
        // Builds the failed-upload path from FileUtil's constants; the refused-upload test deletes
        // this file first so it counts only its own lines.
        return new File(FileUtil.DATA_DIR + "/" + FileUtil.MAIN_DIR + "/" + FileUtil.FAILED_BLUETOOTH_DATA_FILE);
    }

    @Test
    public void measurementShowsAndUploadsEachReadingUntilSlidOff() {
        ChestContinuousMeasureActivity s = openScreen("1.0.3");
        // With firmware "1.0.3", the 10-second interval is refused with a toast asking for an
        // upgrade.
        s.findViewById(R.id.interval_10_seconds).performClick();
        assertEquals("当前固件版本不支持10s测温间隔，请前往版本信息页面进行升级", toast());

        ServiceController<ContinueService> service = start();
        // the one-time notice; ticking its box keeps it away next time
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.getWindow().findViewById(R.id.no_more_show)).setChecked(true);
        // Ticking the box stores PREF_NO_MORE_SHOW_CHEST as false at once, and the start has
        // already set the running flag.
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_NO_MORE_SHOW_CHEST", true));
        assertTrue(SharedPrefsManager.getBooleanPreference(app, "PREF_CHEST_CONTINUE_OPEN", false));
        // The last command sent to the device is a single byte; the "1.0.4" run below expects a
        // different one.
        assertArrayEquals(new byte[]{0x08}, device.received.get(device.received.size() - 1));

        // Battery is set before the reading, so the 5-minute poll stores 60.
        device.battery = 60;
        idleFor(300_000);   // the 5-minute reading
        LineData chart = ((LineChart) s.findViewById(R.id.continuous_measurement_line_chart_view)).getData();
        // The first chart point is the 36.90 reading; the stored reading is formatted to two
        // decimals and ended by a semicolon.
        assertEquals(36.9f, chart.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.001f);
        assertEquals(60, SharedPrefsManager.getIntegerPreference(app, "PREF_BATTERY", 0));
        assertEquals("36.90;", SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_DATA"));
        // Upload replies arrive later, so pending work is drained before reading the backend rows.
        idle();
        synchronized (backend) {
            Map<String, Object> row = backend.monitor.get(0);
            // The monitor row carries child "100", the three temperatures and the user; the
            // continuous row carries the same main temperature.
            assertEquals("100 36.90 36.70 36.80 " + USER,
                    row.get("childId") + " " + row.get("temperature") + " " + row.get("t1") + " " + row.get("t2") + " " + row.get("username"));
            assertEquals("36.90", backend.continuous.get(0).get("temperature"));
        }

        listRunning(ContinueService.class);
        slide(false);
        // Sliding left stops the service and clears the chart. The test then destroys the service
        // itself.
        assertEquals(ContinueService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, chart.getEntryCount());
        service.destroy();
        // sent from a java.util.Timer 300 ms later
        idleUntil(() -> device.received.get(device.received.size() - 1)[0] == 0x17);
        assertArrayEquals(new byte[]{0x17}, device.received.get(device.received.size() - 1));
        // Read with a default of true, so a missing key would fail.
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_CHEST_CONTINUE_OPEN", true));
    }

    @Test
    public void outOfRangeRunsRaiseTheAlarm() {
        openScreen("1.0.4");
        // With the device's t3 at 41.5, the readings are high.
        device.t3 = 41.5;
        ServiceController<ContinueService> service = start();
        assertArrayEquals(new byte[]{0x18}, device.received.get(device.received.size() - 1));
        // At 10-second intervals, 120 s give 12 high readings and no alarm. The next 10 s give the
        // 13th, which raises reason 2 and posts an alert of type "2".
        idleFor(120_000);
        assertNull(alarm());
        idleFor(10_000);    // the 13th high reading
        assertEquals(Integer.valueOf(2), alarm());
        idle();
        synchronized (backend) {
            assertEquals("2", backend.alerts.get(0).get("type"));
            assertEquals(USER, backend.alerts.get(0).get("username"));
        }

        // low readings alarm only once the measurement has run 10 minutes
        device.t3 = 32.0;
        // 130 s of readings at 32.0 raise nothing. Moving the stored start time back by 600 000 ms
        // makes the run look 10 minutes older, so the next reading raises reason 1.
        idleFor(130_000);
        assertNull(alarm());
        long opened = SharedPrefsManager.getLongPreference(app, "PREF_CHEST_CONTINUE_OPEN_TIME", 0);
        SharedPrefsManager.setLongPreference(app, "PREF_CHEST_CONTINUE_OPEN_TIME", opened - 10 * 60 * 1000);
        idleFor(10_000);
        assertEquals(Integer.valueOf(1), alarm());
        service.destroy();
        idle();
    }

    @Test
    public void refusedUploadGoesToTheFailedUploadFile() {
        openScreen("1.0.4");
        failedFile().delete();
        synchronized (backend) {
            // Every request to this path is refused, so the monitor upload lands in the failed
            // file while the continuous upload still succeeds.
            backend.refused.add("/baby/data/monitorData");
        }
        ServiceController<ContinueService> service = start();
        idleFor(10_000);
        idle();
        // One reading gives exactly one line: a 13-digit millisecond timestamp, the user, child
        // "100" and three temperatures, separated by commas.
        List<String> lines = FileUtil.readlines(failedFile());
        assertEquals(1, lines.size());
        // the six fields SplashActivity sends again on the next start
        assertTrue(lines.get(0).matches("\\d{13}," + USER + ",100,36.90,36.70,36.80"));
        synchronized (backend) {
            assertEquals("36.90", backend.continuous.get(0).get("temperature"));    // the other upload went through
        }
        service.destroy();
    }

    @Test
    public void stoppedWithinFiveSecondsOfALinkDropRaisesNoAlarmLater() throws Exception {
        openScreen("1.0.4");
        ServiceController<ContinueService> service = start();
        // Drops the link and stops the service at once, well inside the 5-second check.
        device.disconnect();
        idle();
        service.destroy();
        Thread.sleep(6000);     // past the 5-s check on its java.util.Timer
        idle();
        // null means no alarm screen was started after the stop.
        assertNull(alarm());
    }

    @Test
    public void readingsKeepTheirPointUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // The German default formats decimals with a comma, yet readings must keep a point both
        // locally and upstream. The finally block restores the old default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            openScreen("1.0.4");
            ServiceController<ContinueService> service = start();
            idleFor(10_000);
            idle();
            assertEquals("36.90;", SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_DATA"));
            synchronized (backend) {
                assertEquals("36.90 36.70 36.80", backend.monitor.get(0).get("temperature") + " "
                        + backend.monitor.get(0).get("t1") + " " + backend.monitor.get(0).get("t2"));
            }
            service.destroy();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eventIsLogged() {
        signIn();
        // No device is connected here; the event form opens from the screen's event row.
        ChestContinuousMeasureActivity s = Robolectric.buildActivity(ChestContinuousMeasureActivity.class).setup().get();
        s.findViewById(R.id.event_layout).performClick();
        ActivityController<EventSetActivity> form = Robolectric.buildActivity(EventSetActivity.class, shadowOf(s).getNextStartedActivity()).setup();
        EventSetActivity e = form.get();
        Spinner event = e.findViewById(R.id.event_spinner), content = e.findViewById(R.id.content_spinner);
        event.setSelection(4);      // 其他 needs a note
        idle();
        e.findViewById(R.id.event_sure).performClick();
        // Event index 4 with no note is refused with an incomplete-information toast.
        assertEquals("请输入完整信息", toast());

        event.setSelection(0);
        idle();
        // Event 0, content 3 and the note "夜间" are joined with commas in the record's content.
        content.setSelection(3);
        ((EditText) e.findViewById(R.id.event_note_text)).setText("夜间");
        e.findViewById(R.id.event_time_text).performClick();
        ViewGroup picker = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        ViewGroup fields = (ViewGroup) picker.getChildAt(1);
        ((NumberPicker) fields.getChildAt(1)).setValue(3);
        ((NumberPicker) fields.getChildAt(2)).setValue(8);
        ((NumberPicker) fields.getChildAt(3)).setValue(21);
        ((NumberPicker) fields.getChildAt(4)).setValue(30);
        picker.getChildAt(0).performClick();
        assertTrue(((TextView) e.findViewById(R.id.event_time_text)).getText().toString().endsWith("-03-08 21:30"));
        e.findViewById(R.id.event_sure).performClick();
        idle();
        assertEquals("上传成功", toast());
        assertTrue(e.isFinishing());
        synchronized (backend) {
            Map<String, Object> record = backend.records.get(0);
            assertEquals("发病症状,咳嗽,夜间", record.get("content"));
            assertEquals(100, record.get("childId"));
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(Long.parseLong((String) record.get("timestamp")));
            // Calendar months count from 0, so the picked month 3 reads back as 2.
            assertEquals("2 8 21 30", time.get(Calendar.MONTH) + " " + time.get(Calendar.DAY_OF_MONTH) + " "
                    + time.get(Calendar.HOUR_OF_DAY) + " " + time.get(Calendar.MINUTE));
        }
    }

    @Test
    public void alarmScreenSwitchesSetSoundAndVibration() {
        // Registers the default alarm tone with a 1000 ms duration so ShadowMediaPlayer can
        // prepare it. Every created player is recorded, so the count shows whether a later screen
        // made one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // from the settings screen: no reason
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_alert).performClick();
        ActivityController<AlertActivity> screen = Robolectric.buildActivity(AlertActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        AlertActivity a = screen.get();
        // Opened from settings with no reason, the bottom bar is hidden, the tone loops, and the
        // vibrator runs with pattern 500, 1000.
        assertEquals(View.GONE, a.findViewById(R.id.alert_bottom).getVisibility());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{500, 1000}, shadowOf(vibrator).getPattern());
        // Each click turns one switch off and stores that at once.
        a.findViewById(R.id.alert_audio).performClick();
        a.findViewById(R.id.alert_vibrate).performClick();
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_ALERT_AUDIO", true));
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_ALERT_VIBRATE", true));
        a.findViewById(R.id.button_sure).performClick();
        assertTrue(a.isFinishing());
        // Destroying the screen stops both the tone and the vibration.
        screen.pause().stop().destroy();
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());

        // raised by a service, with both switched off
        Intent raised = new Intent(app, AlertActivity.class).putExtra("reason", 2);
        // Started with reason 2, as a service would start it. Both stored switches load as off, so
        // no second player is created and nothing vibrates.
        a = Robolectric.buildActivity(AlertActivity.class, raised).setup().get();
        assertEquals("监测到宝宝体温超过设定高温阈值，请及时采取措施。", ((TextView) a.findViewById(R.id.alert_reason)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.alert_bottom).getVisibility());
        assertFalse(((ShSwitchView) a.findViewById(R.id.alert_audio)).isOn() || ((ShSwitchView) a.findViewById(R.id.alert_vibrate)).isOn());
        assertEquals(1, players.size());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void backOnTheDisconnectAlarmEndsItsRepeatsAndReleasesTheService() {
        openScreen("1.0.4");
        ServiceController<ContinueService> service = start();
        // Gives Robolectric the service's binder so the alarm screen's bindService connects to
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ContinueService.class), service.get().onBind(null));
        device.disconnect();
        idleUntil(() -> repeating(service.get()));     // 5 s later, still disconnected
        ActivityController<AlertActivity> alarm = Robolectric.buildActivity(AlertActivity.class,
                new Intent(app, AlertActivity.class).putExtra("reason", 3)).setup();
        // Back is sent as a key-down event on the alarm screen opened with reason 3.
        alarm.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleUntil(alarm.get()::isFinishing);
        assertFalse(repeating(service.get()));     // ended by the time the screen closes
        alarm.pause().stop().destroy();
        // Destroying the screen unbinds its continueServiceConnection, which Robolectric lists
        // among the unbound connections.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(alarm.get().continueServiceConnection));
        service.destroy();
    }

    @Test
    public void chosenIntervalOutlivesReopeningTheScreen() {
        // Choosing the 5-minute interval stores 1000, and a second screen's setup must leave that
        // value unchanged.
        openScreen("1.0.4").findViewById(R.id.interval_5_mins).performClick();
        Robolectric.buildActivity(ChestContinuousMeasureActivity.class).setup();
        assertEquals(1000, SharedPrefsManager.getIntegerPreference(app, "PREF_CONTINUE_INTERVAL", 0));
    }
}
