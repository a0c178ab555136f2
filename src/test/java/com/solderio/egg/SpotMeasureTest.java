/*
 * Tests the spot-measure screens against a Thermometer bound to MAC: forehead and milk quick
 * reads, the four-site fever evaluation, the accurate forehead stream and thumb heart rate.
 * Screens open either from MainActivity, which also starts BluetoothService from the intent Main
 * issued, or directly with the service created and the link asserted. Assertions read the frames
 * the device received, view texts, drawable resource ids, and backend rows. Backend rows are read
 * under synchronized (backend) because Backend's handler changes them under that lock on its
 * server thread. Constant.benchmark is static, so it is restored after each test.
 */
package com.solderio.egg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.BluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.Map;

import stubs.Thermometer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The spot measurements with the stand-in device: forehead and milk quick, fever evaluation, thumb heart rate. */
public class SpotMeasureTest extends AppTestCase {
    private Thermometer device;
    /**
     * Captured when the test instance is created, before the test body can change it.
     */
    private final int benchmark = Constant.benchmark;

    @Before
    public void setUpDevice() {
        signIn();
        device = new Thermometer(MAC, "Egg");
        SharedPrefsManager.setStringPreference(app, "PREF_BLUETOOTH_MAC", MAC);
    }

    /** The fever test sets this app-wide weight; later tests start from the value before it. */
    @After
    public void restoreBenchmark() {
        Constant.benchmark = benchmark;
    }

    /** Opens the home screen with its Bluetooth service, taps a home button and opens the screen it starts. */
    private <T extends Activity> T openFromHome(int buttonId, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs BluetoothService with the intent MainActivity started, so the home screen's
        // connection flow is used.
        Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the intent so any extras it carries reach the screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A screen the app starts directly, with the device connected. */
    private <T extends Activity> T openConnected(Class<T> screen) {
        Robolectric.buildService(BluetoothService.class).create();
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        // The link must be up before the test acts, or commands would never reach the device.
        assertTrue(((BabyApplication) app).isConnect());
        return activity;
    }

    private int lastCommand() {
        // Command code = first byte of the most recent frame the device received; throws if
        // nothing was received.
        return device.received.get(device.received.size() - 1)[0];
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(ImageView view, boolean background) {
        // Resource id the background or foreground drawable was created from, compared against
        // R.drawable ids.
        return shadowOf(background ? view.getBackground() : view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void foreheadQuickShowsTemperatureAndBattery() {
        device.disconnect();    // out of reach until the screen is open
        ForeheadFastMeasureActivity screen = openFromHome(R.id.quicknessThermometryLayout, ForeheadFastMeasureActivity.class);
        screen.findViewById(R.id.temperature_measure_begin).performClick();
        // Measuring before the device is in range only gives a toast.
        assertEquals("蓝牙设备未连接", toast());

        device.comeInRange();
        idle();
        // With the guard flag on, measuring is refused and no command is sent.
        SharedPrefsManager.setBooleanPreference(app, "PREF_SLEEP_GUARD", true);
        screen.findViewById(R.id.measure_circle).performClick();
        assertEquals("为保证测量准确进行，请关闭正在进行的睡眠守护，再进行测量", toast());
        assertEquals(0x12, lastCommand());    // only the system info asked at connect

        SharedPrefsManager.setBooleanPreference(app, "PREF_SLEEP_GUARD", false);
        device.head = 36.8;
        screen.findViewById(R.id.measure_circle).performClick();
        idle();
        // 0x04 is the forehead quick request sent by the tap.
        assertEquals(0x04, lastCommand());
        assertEquals("36.8", text(screen, R.id.temperature_quick));
        assertEquals(R.drawable.power_inner_5, image((ImageView) screen.findViewById(R.id.quickness_measure_battery), true));
    }

    @Test
    public void milkQuickShowsTemperature() {
        device.milk = 40.2;
        MilkFastMeasureActivity screen = openConnected(MilkFastMeasureActivity.class);
        screen.findViewById(R.id.temperature_measure_begin).performClick();
        idle();
        // The milk screen sends 0x11 instead of the forehead request.
        assertEquals(0x11, lastCommand());
        assertEquals("40.2", text(screen, R.id.temperature_quick));
    }

    @Test
    public void feverEvaluationUploadsIndexAndShowsResult() {
        device.head = 36.8;
        device.oxter = 37.2;
        device.clavicle = 36.9;
        device.palm = 36.0;
        Constant.benchmark = 0;     // a stale benchmark: the screen fetches the weights (default ones) first
        ForeheadAccurateMeasureActivity screen = openFromHome(R.id.accurateThermometryLayout, ForeheadAccurateMeasureActivity.class);
        // Sites in click order: head, oxter, clavicle, palm; each click must send its code three
        // times, as the inner loop checks the last three frames.
        for (int site : new int[]{0x13, 0x15, 0x14, 0x16}) {
            screen.findViewById(R.id.accurate_measure_begin).performClick();
            idle();
            for (int i = 1; i <= 3; i++) {
                assertEquals(site, device.received.get(device.received.size() - i)[0]);
            }
        }
        // 1 system-info frame plus 4 sites × 3 frames = 13.
        assertEquals(13, device.received.size());   // after the system info asked at connect

        // the oxter is lowered once by 0.5: index 8*1.8² + 7*1.7² + 7*1.9² + 6*1.0² = 77
        assertEquals("77", text(screen, R.id.temperature_index));
        int[] results = {R.id.acc_head_result, R.id.acc_oxter_result, R.id.acc_clavicle_result, R.id.acc_palm_result};
        int[] images = {R.id.head_img, R.id.oxter_img, R.id.clavicle_img, R.id.palm_img};
        // Screen order head, oxter, clavicle, palm; the oxter's 37.2 appears lowered to 36.7.
        String[] values = {"36.8", "36.7", "36.9", "36.0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(values[i], text(screen, results[i]));
            assertEquals(R.drawable.normal, image((ImageView) screen.findViewById(images[i]), false));
        }
        synchronized (backend) {
            Map<String, Object> row = backend.fevers.get(0);
            // The upload orders t1..t4 as head, clavicle, oxter, palm, which differs from the
            // screen: t2 is 36.9 and t3 is 36.7.
            assertArrayEquals(new Object[]{"100", "36.8", "36.9", "36.7", "36.0", "77"},
                    new Object[]{row.get("childId"), row.get("t1"), row.get("t2"), row.get("t3"), row.get("t4"), row.get("e1")});
        }

        // After measuring again, the next begin must restart at the head site (0x13).
        screen.findViewById(R.id.accurate_measure_again).performClick();
        idle();
        screen.findViewById(R.id.accurate_measure_begin).performClick();
        idle();
        assertEquals(0x13, lastCommand());
    }

    @Test
    public void feverSiteWithoutValidReadingIsMeasuredAgain() {
        device.head = 30.0;
        ForeheadAccurateMeasureActivity screen = openConnected(ForeheadAccurateMeasureActivity.class);
        screen.findViewById(R.id.accurate_measure_begin).performClick();
        idle();
        // 1 system-info frame plus 3 head attempts; with all three readings at 30.0 the site is
        // not passed.
        assertEquals(4, device.received.size());
        assertEquals("三次测量温度均异常，请重新测量", toast());
        assertEquals("开始测量", text(screen, R.id.accurate_measure_begin));

        // A valid head reading moves the prompt on to the oxter site.
        device.head = 36.8;
        screen.findViewById(R.id.accurate_measure_begin).performClick();
        idle();
        assertEquals(0x13, lastCommand());
        assertEquals("请将宝蛋儿测温探头对准宝贝腋下，点击开始测量按钮", text(screen, R.id.indicate_text));
    }

    /**
     * Opens the calibration dialog, fills both fields and confirms; an empty field is rejected
     * with a toast.
     */
    private void calibrate(ThumbHeartRateMeasureActivity screen, String systolic, String diastolic) {
        screen.findViewById(R.id.pressure_calibration_textview).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.systolic_calibration_edittext)).setText(systolic);
        ((EditText) dialog.findViewById(R.id.diastolic_calibration_edittext)).setText(diastolic);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void thumbHeartRateCollectsUploadsAndCalibrates() {
        // Ratios seeded before the screen opens, so the pressures shown are scaled by them.
        synchronized (backend) {
            backend.children.get("100").put("highRatio", "1.10");
            backend.children.get("100").put("lowRatio", "0.90");
        }
        ThumbHeartRateMeasureActivity screen = openConnected(ThumbHeartRateMeasureActivity.class);
        screen.findViewById(R.id.pressure_calibration_textview).performClick();
        // Calibration is refused until one full measurement has been made.
        assertEquals("请先进行一次完整的测量再校准", toast());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP on the start control begins collection.
        screen.findViewById(R.id.main_start).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // 23 steps of 250 ms give 5.75 s of looper time for the collection to finish.
        for (int frame = 0; frame < 23; frame++) {
            idleFor(250);
        }
        idle();
        // Frame 0 is the connect-time system info; frame 1 must be the start (0x01), and the last
        // must be the stop (0x02).
        assertEquals(0x01, device.received.get(1)[0]);
        assertEquals(0x02, lastCommand());
        assertEquals("采集完成", text(screen, R.id.main_process_text));
        assertEquals("75", text(screen, R.id.main_heart_rate));
        assertEquals("98", text(screen, R.id.main_blood_oxygen));
        assertEquals("50%", text(screen, R.id.microcirculation_pressure_textview));
        assertEquals("132", text(screen, R.id.systolic_pressure_textview));
        assertEquals("72", text(screen, R.id.diastolic_pressure_textview));
        // the history chart plots the collected pulse wave (21 frames of 64 samples, at most 1300 shown)
        LineChart chart = (LineChart) ((ViewGroup) screen.findViewById(R.id.main_heart_rate_container)).getChildAt(0);
        assertEquals(1300, chart.getData().getDataSetByIndex(0).getEntryCount());
        String[] samples;
        synchronized (backend) {
            assertEquals(1, backend.data.size());
            samples = ((String) backend.data.get(0).get("ETC")).split(",");
            assertEquals("132", backend.data.get(0).get("sPressure"));
        }
        // 21 × 64 = 1344 samples are uploaded, more than the 1300 the chart holds.
        assertEquals(21 * 64, samples.length);
        // Entry 700 equals uploaded sample 700, so the chart's entries line up with the start of
        // the upload.
        assertEquals(Float.parseFloat(samples[700]), chart.getData().getDataSetByIndex(0).getEntryForIndex(700).getY(), 0);

        calibrate(screen, "", "84");
        assertEquals("校准值不能为空", toast());
        calibrate(screen, "126", "84");
        assertEquals("校准成功", toast());
        assertEquals("126", text(screen, R.id.systolic_pressure_textview));
        synchronized (backend) {
            // 126/120 = 1.05 and 84/80 = 1.05, matching the earlier 132 = 120 × 1.10 and 72 = 80 ×
            // 0.90; both ratios become 1.05.
            assertEquals("1.05", backend.children.get("100").get("highRatio"));
            assertEquals("1.05", backend.children.get("100").get("lowRatio"));
        }
    }

    @Test
    public void foreheadQuickEndsAFrameCutByALinkDropOrRunningPastFourBytes() {
        ForeheadFastMeasureActivity screen = openConnected(ForeheadFastMeasureActivity.class);
        device.cut = new int[]{3};      // the link drops after three bytes of the reply
        screen.findViewById(R.id.measure_circle).performClick();
        idle();
        // After the drop and reconnect, a whole reply must still parse, so the partial three bytes
        // must not carry into the next frame.
        device.disconnect();
        idle();
        device.comeInRange();
        idle();
        device.head = 36.8;
        screen.findViewById(R.id.measure_circle).performClick();
        idle();
        assertEquals("36.8", text(screen, R.id.temperature_quick));

        // The reply now arrives split as 3 then 2 bytes, past the four-byte frame, and the reading
        // must still come out whole.
        device.cut = new int[]{3, 2};
        device.head = 37.1;
        screen.findViewById(R.id.measure_circle).performClick();
        idle();
        assertEquals("37.1", text(screen, R.id.temperature_quick));
    }

    @Test
    public void feverReadingIsTakenWhereTheDecimalMarkIsAComma() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the reading must still be accepted and
        // move on to the oxter prompt.
        Locale.setDefault(Locale.GERMANY);
        try {
            ForeheadAccurateMeasureActivity screen = openConnected(ForeheadAccurateMeasureActivity.class);
            screen.findViewById(R.id.accurate_measure_begin).performClick();
            idle();
            assertEquals("请将宝蛋儿测温探头对准宝贝腋下，点击开始测量按钮", text(screen, R.id.indicate_text));
        } finally {
            // Restored so later tests run with the former default locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void foreheadAccurateStreamShowsTemperatureAndBatteryUntilItsStop() {
        ForeheadAccurateMeasureActivity screen = openConnected(ForeheadAccurateMeasureActivity.class);
        for (int frame = 0; frame <= 21; frame++) {     // 36.80 °C and up by 0.01 a frame, at 60 %
            // Bytes 2–3 hold hundredths of a degree: 0x0E60 = 3680 gives 36.80, and frame 20 gives
            // 0x0E74 = 3700, shown as 37.0; byte 1 is the battery, 60.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constant.BLUETOOTH_HEAD_ACCURATE)
                    .putExtra("UART.EXTRA_DATA", new byte[]{0x05, 60, 0x0E, (byte) (0x60 + frame)}));
            // Each frame is handled before the next is sent, so they arrive in order.
            shadowOf(getMainLooper()).idle();
        }
        idle();
        assertEquals("37.0", text(screen, R.id.accurate_measure_temperature));   // frame 20; the 22nd stops the stream
        assertEquals(60, SharedPrefsManager.getIntegerPreference(app, "PREF_BATTERY", 0));
        // 0x06 is sent once the stream stops.
        assertEquals(0x06, lastCommand());
    }

    @Test
    public void thumbMeasurementStopsWithItsScreen() throws InterruptedException {
        Robolectric.buildService(BluetoothService.class).create();
        ActivityController<ThumbHeartRateMeasureActivity> screen = Robolectric.buildActivity(ThumbHeartRateMeasureActivity.class).setup();
        idle();
        long now = SystemClock.uptimeMillis();
        screen.get().findViewById(R.id.main_start).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // One second of collection, so the measurement is still running when the screen is
        // destroyed.
        idleFor(1000);
        screen.destroy();
        idle();
        // Destroying the screen must send the stop (0x02).
        assertEquals(0x02, lastCommand());
        // Real-time wait so that work from another thread can be posted; an idle main looper
        // afterwards shows nothing more was queued.
        Thread.sleep(100);
        assertTrue(shadowOf(getMainLooper()).isIdle());     // the chart ticker has ended
    }
}
