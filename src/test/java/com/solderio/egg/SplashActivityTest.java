/*
 * Checks where the splash screen leads after 2 s of looper time: to LoginActivity with no stored
 * user, and to MainActivity once a username is stored and the first-start flag is false.
 */
package com.solderio.egg;

import android.content.Intent;

import com.solderio.egg.manager.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestCase {

    private String openedAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2000);
        // Null when nothing was started, in which case the next line fails the test with an
        // exception.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), openedAfterSplash());
    }

    @Test
    public void storedUserOpensMain() {
        SharedPrefsManager.setStringPreference(app, "PREF_USERNAME", USER);
        SharedPrefsManager.setBooleanPreference(app, "PREF_FIRST_START", false);
        assertEquals(MainActivity.class.getName(), openedAfterSplash());
    }
}
