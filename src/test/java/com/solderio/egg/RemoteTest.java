/*
 * Tests the remote monitoring screen and its service. Readings are seeded in the backend's monitor
 * list, as if posted by the phone doing the measuring. The start button launches
 * RemoteMonitiorService. The scale tabs redraw the chart over 5 or 30 minutes at one point per 10
 * seconds. The service, run through alarmReason, opens AlertActivity with a reason code for a high
 * or low run. The alert-setting screen validates both thresholds before saving them to
 * preferences.
 */
package com.solderio.egg;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.solderio.egg.chart.ChartManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.RemoteMonitiorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteTest extends AppTestCase {
    /**
     * Kept so that text() reads views from the current screen.
     */
    private ActivityController<RemoteActivity> screen;

    /** The home screen's remote button. */
    private RemoteActivity openScreen() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.milkMeasureLayout).performClick();
        screen = Robolectric.buildActivity(RemoteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** A reading the phone running the measurement posted. */
    private void reading(String childId, long timestamp, String temperature) {
        // Insertion order keeps the fields in a fixed order, like a posted row.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("childId", childId);
        row.put("timestamp", timestamp);
        row.put("temperature", temperature);
        synchronized (backend) {
            backend.monitor.add(row);
        }
    }

    private Intent started(Class<?> type) {
        // Drains the started-service queue until an intent for the given class turns up. Intents
        // for other services are consumed and lost.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void scaleTabsDrawTheirSpan() {
        long now = System.currentTimeMillis();
        // Twenty minutes old: outside the 5-minute span but inside the 30-minute one.
        reading("100", now - 20 * 60 * 1000, "38.00");     // 20 min ago
        for (int i = 0; i < 5; i++) {
            // Five readings 10 s apart, from 40 s ago to now, reading 36.00 to 36.40.
            reading("100", now - 40_000 + i * 10_000, "36." + i + "0");
        }
        // Child 101 is not the signed-in child, so its 39.00 must not count.
        reading("101", now - 10_000, "39.00");              // another child
        RemoteActivity r = openScreen();
        r.findViewById(R.id.start_monitor).performClick();
        // The button now reads "stop remote monitoring".
        assertEquals("停止远程监测", text(R.id.start_monitor));
        assertNotNull(started(RemoteMonitiorService.class));
        idle();
        // Today's highest for child 100 is the 20-minute-old 38.00.
        assertEquals("38.0℃", text(R.id.max_temperature_view));    // today's highest

        r.findViewById(R.id.scale_5mins).performClick();
        idle();
        LineChart chart = (LineChart) ((ViewGroup) r.findViewById(R.id.remote_chart_layout)).getChildAt(0);
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        // Five minutes at one point per 10 s gives 300 / 10 + 1 = 31 points. Points 0..4 hold
        // 36.0..36.4 and the rest are 0, both in the chart and in ChartManager's buffer.
        assertEquals(31, set.getEntryCount());
        for (int i = 0; i < 31; i++) {
            float expected = i < 5 ? 36f + i / 10f : 0f;
            assertEquals(expected, ChartManager.getBuffer()[i], 0.001f);
            assertEquals(expected, set.getEntryForIndex(i).getY(), 0.001f);
        }

        r.findViewById(R.id.scale_30mins).performClick();
        idle();
        // Thirty minutes is saved as 1800 s and drawn as 1800 / 10 + 1 = 181 points. Point 0 is
        // the 38.0 reading, points 1..5 are the five recent readings, ending at 36.4, and point 6
        // is empty.
        assertEquals(1800, SharedPrefsManager.getIntegerPreference(app, "PREF_REMOTE_INTERVAL", 0));
        set = chart.getData().getDataSetByIndex(0);
        assertEquals(181, set.getEntryCount());
        assertEquals(38f, set.getEntryForIndex(0).getY(), 0.001f);
        assertEquals(36.4f, set.getEntryForIndex(5).getY(), 0.001f);
        assertEquals(0f, set.getEntryForIndex(6).getY(), 0.001f);

        r.findViewById(R.id.start_monitor).performClick();
        // A second tap stops the service and clears the saved open flag.
        assertEquals(RemoteMonitiorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_REMOTE_MONITOR_OPEN", true));
    }

    @Test
    public void serviceRaisesTheAlarmForAHighRun() {
        // Readings above 38.5 count as high.
        SharedPrefsManager.setFloatPreference(app, "PREF_REMOTE_HIGH_LEVEL", 38.5f);
        RemoteActivity r = openScreen();
        r.findViewById(R.id.start_monitor).performClick();
        idle();
        // 13 readings posted since monitoring started (the clock is the real one)
        long since = SharedPrefsManager.getLongPreference(app, "PREF_REMOTE_LAST_ALERT_TIME", 0);
        for (int i = 0; i < 13; i++) {
            // Twelve readings at 38.60, then one at 39.20. All are 50 ms apart and fall after the
            // last alert time, so the service sees them as new.
            reading("100", since + i * 50, i == 12 ? "39.20" : "38.60");
        }
        // Reason 2 is the high alarm.
        assertEquals(2, alarmReason());
        assertEquals("39.2℃", text(R.id.max_temperature_view));   // through ACTION_REMOTE_STATISTICS
        // the newest reading is a fever: one 10-s poll's worth of hours
        assertEquals("0.002777", SharedPrefsManager.getStringPreference(app, "PREF_REMOTE_FEVER_DURATION"));
        // Raising the alarm moves the last alert time forward.
        assertTrue(SharedPrefsManager.getLongPreference(app, "PREF_REMOTE_LAST_ALERT_TIME", 0) > since);
    }

    /** Runs the service the screen started until it raises the alarm screen; the alarm's reason. */
    private int alarmReason() {
        // Runs the service with the intent the screen started, rather than a fresh one.
        ServiceController<RemoteMonitiorService> service = Robolectric.buildService(RemoteMonitiorService.class,
                started(RemoteMonitiorService.class)).create();
        try {
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent alarm = shadowOf(app).getNextStartedActivity();
            assertEquals(AlertActivity.class.getName(), alarm.getComponent().getClassName());
            return alarm.getIntExtra("reason", 0);
        } finally {
            // Destroyed in the finally block so that the service stops even when the check fails.
            service.destroy();
        }
    }

    @Test
    public void serviceRaisesTheAlarmForALowRunAfterTheFirstTenMinutes() {
        // Readings below 36 count as low.
        SharedPrefsManager.setFloatPreference(app, "PREF_REMOTE_LOW_LEVEL", 36f);
        openScreen().findViewById(R.id.start_monitor).performClick();
        idle();
        long start = SharedPrefsManager.getLongPreference(app, "PREF_REMOTE_START_MONITOR_TIME", 0);
        // Moves the start back 11 minutes, so the first ten minutes, when low readings do not
        // alarm, are over.
        SharedPrefsManager.setLongPreference(app, "PREF_REMOTE_START_MONITOR_TIME", start - 11 * 60 * 1000);
        long since = SharedPrefsManager.getLongPreference(app, "PREF_REMOTE_LAST_ALERT_TIME", 0);
        for (int i = 0; i < 13; i++) {
            reading("100", since + i * 50, "35.50");
        }
        // Thirteen readings at 35.50 give reason 1, the low alarm.
        assertEquals(1, alarmReason());
    }

    @Test
    public void alarmSettingsAreCheckedAndSaved() {
        RemoteActivity r = openScreen();
        r.findViewById(R.id.alert_setting).performClick();
        ActivityController<RemoteAlertSettingActivity> controller =
                Robolectric.buildActivity(RemoteAlertSettingActivity.class, shadowOf(r).getNextStartedActivity()).setup();
        RemoteAlertSettingActivity s = controller.get();
        EditText high = s.findViewById(R.id.remote_high_level), low = s.findViewById(R.id.remote_low_level);
        // With nothing saved, the fields show 0.0 for low and 99.9 for high.
        assertEquals("0.0 99.9", low.getText() + " " + high.getText());

        high.setText("120");
        // 120 is outside 0 to 100. The Done key rejects it with the range toast and empties the
        // field, so saving then reports an empty threshold.
        high.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入0到100之间的数值，可为小数", toast());
        assertEquals("", high.getText().toString());
        s.findViewById(R.id.setting_sure).performClick();
        assertEquals("温度阈值不能为空", toast());

        low.setText("36.5");
        low.onEditorAction(EditorInfo.IME_ACTION_DONE);
        high.setText("36");
        high.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A high of 36 below the low of 36.5 is refused ("highest cannot be below lowest"), and
        // the field is emptied.
        assertEquals("最高温度不能低于最低温度", toast());
        assertEquals("", high.getText().toString());

        high.setText("38.5");
        high.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Turns vibration off. Audio stays on, as the saved preferences show.
        s.findViewById(R.id.alert_vibrate).performClick();
        s.findViewById(R.id.setting_sure).performClick();
        assertTrue(s.isFinishing());
        assertEquals(38.5f, SharedPrefsManager.getFloatPreference(app, "PREF_REMOTE_HIGH_LEVEL", 0), 0.001f);
        assertEquals(36.5f, SharedPrefsManager.getFloatPreference(app, "PREF_REMOTE_LOW_LEVEL", 0), 0.001f);
        assertTrue(SharedPrefsManager.getBooleanPreference(app, "PREF_ALERT_AUDIO", false));
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_ALERT_VIBRATE", true));
    }

    @Test
    public void saveChecksTheLimitsAsTheKeyboardKeyDoes() {
        // The save button applies the same checks without the Done key being pressed.
        RemoteActivity r = openScreen();
        r.findViewById(R.id.alert_setting).performClick();
        RemoteAlertSettingActivity s = next(r, RemoteAlertSettingActivity.class);
        EditText high = s.findViewById(R.id.remote_high_level), low = s.findViewById(R.id.remote_low_level);
        String range = "请输入0到100之间的数值，可为小数";
        low.setText("0");
        low.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("0", low.getText().toString());
        // "0" is accepted as it is. A lone "." is refused and emptied.
        low.setText(".");
        low.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(range + " ", toast() + " " + low.getText());

        low.setText("36");
        // Each case types a high value and saves: 120 and "." are out of range, and 35 falls below
        // the low of 36. The screen stays open each time, and low is reset to 36 before the next
        // case.
        for (String[] typed : new String[][]{{"120", range}, {".", range}, {"35", "最低温度不能高于最高温度"}}) {
            high.setText(typed[0]);
            s.findViewById(R.id.setting_sure).performClick();
            assertEquals(typed[1], toast());
            assertFalse(s.isFinishing());
            low.setText("36");
        }
        high.setText("38");
        // A high of 38 with a low of 36 passes, so the screen finishes and both values are saved.
        s.findViewById(R.id.setting_sure).performClick();
        assertTrue(s.isFinishing());
        assertEquals(38f, SharedPrefsManager.getFloatPreference(app, "PREF_REMOTE_HIGH_LEVEL", 0), 0.001f);
        assertEquals(36f, SharedPrefsManager.getFloatPreference(app, "PREF_REMOTE_LOW_LEVEL", 0), 0.001f);
    }
}
