/*
 * Reports whether the app may post notifications, according to the given NotificationManager.
 */
package notifications;

import android.app.NotificationManager;

public final class NotificationHelper {

    public static boolean areNotificationsEnabled(NotificationManager notificationManager) {
        return notificationManager.areNotificationsEnabled();
    }
}
