package com.solderio.egg;

import android.content.Intent;

import com.solderio.egg.manager.SharedPrefsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    // Bugly.init installs a handler that ends the JVM on any uncaught exception; keep the runner's own
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private String openedAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), openedAfterSplash());
    }

    @Test
    public void storedUserOpensMain() {
        SharedPrefsManager.setStringPreference(RuntimeEnvironment.getApplication(), "PREF_USERNAME", "13800000000");
        SharedPrefsManager.setBooleanPreference(RuntimeEnvironment.getApplication(), "PREF_FIRST_START", false);
        assertEquals(MainActivity.class.getName(), openedAfterSplash());
    }
}
