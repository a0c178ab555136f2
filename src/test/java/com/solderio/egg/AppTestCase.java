package com.solderio.egg;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.BluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.Thermometer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the backend stand-in, emptied for each test, and the app-wide buses cleared after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String USER = "13800000000";
    protected static final String MAC = "C0:11:22:33:44:55";
    protected Backend backend;
    protected Application app;
    // Bugly.init (SplashActivity) installs a handler that ends the JVM on any uncaught exception; keep the runner's own
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startBackend() {
        backend = Backend.start();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The buses are app-wide singletons: drop what this test's screens and services registered. */
    @After
    public void clearBuses() throws Exception {
        Object bus = EventManager.getInstance().getEventBus();
        Field subscribers = bus.getClass().getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(bus)).keySet())) {
            EventManager.getInstance().getEventBus().unregister(subscriber);
        }
        Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** A user with a default child on the backend, logged in on the phone; returns the child's id. */
    protected String signIn() {
        String childId;
        synchronized (backend) {
            backend.users.put(USER, "secret");
            Map<String, String> child = new HashMap<>();
            child.put("childId", childId = "100");
            child.put("childName", "豆豆");
            child.put("username", USER);
            child.put("sex", "boy");
            child.put("bloodType", "A");
            child.put("height", "80");
            child.put("weight", "10");
            child.put("year", "2024");
            child.put("month", "3");
            child.put("day", "5");
            child.put("isDefault", "1");
            child.put("highRatio", "1.00");
            child.put("lowRatio", "1.00");
            backend.children.put(childId, child);
        }
        SharedPrefsManager.setStringPreference(app, "PREF_USERNAME", USER);
        SharedPrefsManager.setStringPreference(app, "PREF_DEFAULT_CHILD_ID", childId);
        SharedPrefsManager.setBooleanPreference(app, "PREF_FIRST_START", false);
        return childId;
    }

    /** Runs what is due on the main looper; with a backend call pending, waits for its reply to be posted. */
    protected void idle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** idle() until the condition holds: for work a worker or java.util.Timer thread hands back late. */
    protected void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    protected void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The thermometer bound (PREF_BLUETOOTH_MAC) and connected through BluetoothService, as the app keeps the link. */
    protected Thermometer connectDevice() {
        SharedPrefsManager.setStringPreference(app, "PREF_BLUETOOTH_MAC", MAC);
        Thermometer device = new Thermometer(MAC, "Egg");
        Robolectric.buildService(BluetoothService.class).create();
        idle();
        assertTrue(((BabyApplication) app).isConnect());
        return device;
    }

    /** Opens the screen the given one started last, checking which it is. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Screens stop only a service the system reports running: list it as the host would. */
    protected void listRunning(Class<?> service) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }
}
