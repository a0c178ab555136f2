// Stand-in for the phone that hosts the app: starts the backend and OSS stand-ins, then launches SplashActivity under Robolectric.
package stubs;

import android.content.Intent;

import com.solderio.egg.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Backend.start();
        Oss.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity opened " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
