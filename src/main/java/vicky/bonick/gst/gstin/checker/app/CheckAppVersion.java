/*
 * IntentService whose handler runs on a worker thread. It may first put itself in the foreground
 * with a silent notification, and it calls GstUtils.fetchServerConfig when
 * GstUtils.isUpdateCheckDue returns true. Afterwards it leaves the foreground state.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import unnamed.GstUtils;

public class CheckAppVersion extends IntentService {

    public CheckAppVersion() {
        super("CheckAppVersion");
    }

    public final boolean showForegroundNotification() {
        if (GstUtils.shouldWarnBatteryOptimization(getApplicationContext())) {
            // GC_silent_nid is the low-importance channel, with no lights or vibration, that
            // GSTINApplication creates on Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "GC_silent_nid");
            builder.setContentText(getString(R.string.versionCheckMessage)).setSmallIcon(R.drawable.notificationIcon);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(getString(R.string.app_name));
            startForeground(1, builder.build());
            return true;
        }
        return false;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        boolean f = false;
        try {
            f = showForegroundNotification();
            if(GstUtils.isUpdateCheckDue(this)) GstUtils.fetchServerConfig(getApplicationContext());
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // The flag records whether startForeground ran, so stopForeground is called only in
            // that case, even after an exception; passing true also removes the notification.
            if (f) {
                stopForeground(true);
            }
        }
    }

}
