package unnamed;

import android.app.NotificationChannel;

/**
 * Creates notification channels (Android O and above).
 */
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
