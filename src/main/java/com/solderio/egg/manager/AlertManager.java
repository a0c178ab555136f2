/*
 * A singleton that raises an alarm for a numeric reason. It plays a sound and starts vibration
 * depending on two stored preferences, both on by default. Only when the keyguard is active does
 * it also wake the screen briefly and post a notification that reopens the given activity.
 * stopAlert ends sound and vibration. The cached NotificationManager is shared state: alert fills
 * it lazily and cancelNotification clears it.
 */
package com.solderio.egg.manager;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.solderio.egg.R;
import com.solderio.egg.consant.Constant;
import com.solderio.egg.consant.ReasonTextParser;
import com.solderio.egg.utils.MusicAlert;
import com.solderio.egg.utils.VibratorAlert;

public class AlertManager {
    private NotificationManager mNotificationManager = null;

    private AlertManager() {
    };

    /**
     * Holder idiom: the instance is built when getAlertManager is first called, and JVM class
     * initialization makes sure only one is ever created.
     */
    private static class AlertManagerHolder {
        private final static AlertManager INSTANCE = new AlertManager();
    }

    public static AlertManager getAlertManager() {
        return AlertManagerHolder.INSTANCE;
    }

    public void alert(int reason, final Activity activity) {
        // The activity serves both as the context and as the notification's target.
        alert(reason, activity, activity);
    }

    public void alert(int reason, final Context context, final Activity notifyActivity) {

        boolean audioAlertFlag = SharedPrefsManager.getBooleanPreference(context, "PREF_ALERT_AUDIO", true);
        boolean vibrateAlertFlag = SharedPrefsManager.getBooleanPreference(context, "PREF_ALERT_VIBRATE", true);

        if (audioAlertFlag) {
            MusicAlert.getInstance().playSound(context);
        }
        if (vibrateAlertFlag) {
            VibratorAlert.getInstance().vibrate(context, new long[] { 500, 1000 }, true);
        }

        // When the screen is locked, wake it up and post a notification
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen is showing; only in that case are the screen wake-up and
        // notification done.
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        if (locked) {
            PowerManager.WakeLock wl = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. Releasing at once then
            // leaves it on only for the normal screen timeout.
            wl.acquire();
            wl.release();
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            Notification notification = getNotification(reason, context, notifyActivity);
            // The reason doubles as the notification id. A repeat alert with the same reason
            // replaces the earlier notification, while different reasons stack.
            mNotificationManager.notify(reason, notification);
        }

    }

    public void stopAlert() {
        MusicAlert.getInstance().stopMusic();
        VibratorAlert.getInstance().stopVibrate();
    }

    public void cancelNotification() {
        if (mNotificationManager != null) {
            // Removes every notification this app has posted, not only alerts. Nulling the field
            // makes the next locked alert fetch the service again.
            mNotificationManager.cancelAll();
            mNotificationManager = null;
        }
    }

    private Notification getNotification(int reason, Context context, Activity notifyActivity) {

        // Targets the runtime class of notifyActivity, so a tap opens that activity with the
        // reason and source extras.
        Intent intent = new Intent(context, notifyActivity.getClass());
        intent.putExtra("reason", reason);
        intent.putExtra("source", Constant.FROM_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT means all alerts share one PendingIntent whose
        // extras are overwritten. Tapping an older notification therefore delivers the newest
        // reason.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String reasonText = ReasonTextParser.parseReasonText(reason);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setTicker("宝蛋儿警报！" + reasonText).setContentTitle("宝蛋儿警报！").setContentText(reasonText).setContentIntent(pendingIntent);

        // FOR ANDROID 5.0
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets the full content show on the lock screen; notification visibility exists only
            // from API 21.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        @SuppressWarnings("deprecation")
        Notification notification = builder.build();
        // The notification removes itself when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

}
