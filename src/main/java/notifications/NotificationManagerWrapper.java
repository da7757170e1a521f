/*
 * Looks up the system NotificationManager once from the given context and keeps it for callers to
 * use.
 */
package notifications;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerWrapper {

    public final NotificationManager notificationManager;

    public NotificationManagerWrapper(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
