/*
 * Tracks the user's consent to notification collection in private preferences, versioned against
 * VERSION, and checks whether the system has granted this app's notification listener access.
 * allowed needs both the stored consent and the system grant.
 */
package dev.clock.expenses;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

final class NotificationCollectionConsent {
    private NotificationCollectionConsent() { }

    /**
     * Stored consent and "asked" marks count only at this version or above, so raising it makes
     * every earlier answer count as not given and not asked.
     */
    static final int VERSION = 2;

    static boolean consented(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("native-controls", Context.MODE_PRIVATE);
        return preferences.getBoolean("notification-consent", false)
                && preferences.getInt("notification-consent-version", 0) >= VERSION;
    }

    static boolean asked(Context context) {
        return context.getSharedPreferences("native-controls", Context.MODE_PRIVATE)
                .getInt("notification-consent-asked-version", 0) >= VERSION;
    }

    /**
     * apply writes asynchronously, so a read right after still sees the in-memory value, but a
     * crash before the write may lose it.
     */
    static void askedNow(Context context) {
        context.getSharedPreferences("native-controls", Context.MODE_PRIVATE).edit()
                .putInt("notification-consent-asked-version", VERSION)
                .apply();
    }

    /**
     * Recording a choice also marks the consent as asked and sets the "assist-setup-asked" flag.
     */
    static void set(Context context, boolean enabled) {
        context.getSharedPreferences("native-controls", Context.MODE_PRIVATE).edit()
                .putBoolean("assist-setup-asked", true)
                .putBoolean("notification-consent", enabled)
                .putInt("notification-consent-version", VERSION)
                .putInt("notification-consent-asked-version", VERSION)
                .apply();
    }

    static boolean accessGranted(Context context) {
        ComponentName listener = new ComponentName(context, PaymentNotificationListener.class);
        // API 27 and later can ask NotificationManager directly. Older versions parse the secure
        // setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return context.getSystemService(NotificationManager.class)
                    .isNotificationListenerAccessGranted(listener);
        }
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabled == null) return false;
        // The setting is a colon-separated list of flattened component names. Unparsable entries
        // yield null and never match.
        for (String flat : enabled.split(":")) {
            if (listener.equals(ComponentName.unflattenFromString(flat))) return true;
        }
        return false;
    }

    static boolean allowed(Context context) {
        return consented(context) && accessGranted(context);
    }
}
