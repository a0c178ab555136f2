/*
 * Tests the sleep-guard screen and SleepGuardService against a connected thermometer. Before each
 * test the device connects and the screen opens. slide drives the SeekBar with a real touch
 * gesture, and startGuard picks the quilt option, slides right and builds the service from the
 * intent the screen started. The checks cover the command sent to the device, the preferences, the
 * alarm screen and stopping. Any guard service built this way is destroyed after the test, so a
 * test that destroys it itself must null the field.
 */
package com.solderio.egg;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.SleepGuardService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.Thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SleepGuardTest extends AppTestCase {
    private Thermometer thermometer;
    private SleepGuardActivity screen;
    /**
     * Null until startGuard runs; stopGuard destroys whatever is left here.
     */
    private ServiceController<SleepGuardService> guard;

    /** The device bound and connected, and the sleep guard screen open. */
    @Before
    public void openScreen() {
        thermometer = connectDevice();
        screen = Robolectric.buildActivity(SleepGuardActivity.class).setup().get();
        idle();
    }

    @After
    public void stopGuard() {
        // Tests that never start the guard, or destroy it themselves, leave this null.
        if (guard != null) {
            guard.destroy();
        }
    }

    /** Drags the lock from one end to the other, as a finger does. */
    private void slide(boolean right) {
        SeekBar bar = screen.findViewById(R.id.slider_seek_bar);
        // Starts 1 px inside one end and ends 1 px inside the other at mid-height; e.g. a 400-px
        // bar slid right moves from x=1 to x=399.
        float from = right ? 1 : bar.getWidth() - 1, to = right ? bar.getWidth() - 1 : 1, y = bar.getHeight() / 2f;
        // All three events share this down time, 100 ms apart, so the bar sees them as one
        // gesture.
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    /** Chooses kicking off the quilt, slides right and runs the service the screen starts. */
    private void startGuard() {
        // Without a chosen option, sliding only gives a toast (see the first test).
        screen.findViewById(R.id.dengbei_image).performClick();
        slide(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SleepGuardService.class.getName(), started.getComponent().getClassName());
        // Flags 0, start id 1; the service runs with the intent the screen built.
        guard = Robolectric.buildService(SleepGuardService.class, started).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void aChosenOptionIsSentWhenTheGuardStarts() {
        // Sliding with nothing chosen must show a toast and start no service.
        slide(true);
        assertEquals("未选中监控功能", toast());
        assertNull(shadowOf(app).getNextStartedService());

        startGuard();
        // The last frame the device received must be the single byte 0x09.
        assertArrayEquals(new byte[]{0x09}, thermometer.received.get(thermometer.received.size() - 1));
        assertTrue(SharedPrefsManager.getBooleanPreference(app, "PREF_SLEEP_GUARD", false));
    }

    @Test
    public void aKickRaisesTheAlarmScreenWithReason5() {
        startGuard();
        thermometer.sleepEvent(1);
        idle();
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(5, alarm.getIntExtra("reason", 0));
    }

    @Test
    public void slidingBackStopsTheGuardAndSends0x0E() {
        startGuard();
        // Called before sliding back; the stop is then read from the recorded stopped services.
        listRunning(SleepGuardService.class);

        slide(false);
        assertEquals(SleepGuardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertArrayEquals(new byte[]{0x0E}, thermometer.received.get(thermometer.received.size() - 1));
        // Default true, so a missing key fails just as a stored true does.
        assertFalse(SharedPrefsManager.getBooleanPreference(app, "PREF_SLEEP_GUARD_DENGBEI", true));
    }

    @Test
    public void confirmingTheKickAlarmReleasesTheGuardService() {
        startGuard();
        // Makes AlertActivity's bindService reach the running guard's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SleepGuardService.class), guard.get().onBind(null));
        thermometer.sleepEvent(1);
        idle();
        ActivityController<AlertActivity> alarm = Robolectric.buildActivity(AlertActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        alarm.get().findViewById(R.id.button_sure).performClick();
        // Waits until the alarm finishes after the confirm click, then runs the rest of its
        // lifecycle so its connection is unbound.
        idleUntil(alarm.get()::isFinishing);
        alarm.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(alarm.get().sleepGuardServiceConnection));
    }

    @Test
    public void stoppedWithinFiveSecondsOfALinkDropRaisesNoAlarmLater() throws Exception {
        startGuard();
        thermometer.disconnect();
        idle();
        // Destroyed here and set to null so stopGuard does not destroy it a second time.
        guard.destroy();
        guard = null;
        Thread.sleep(6000);     // past the 5-s check on its java.util.Timer
        idle();
        // Drains every started activity; none may be the alarm screen.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent().getClassName().equals(AlertActivity.class.getName()));
        }
    }
}
