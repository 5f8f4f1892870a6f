/*
 * Calls AppStartup.initialize when the process starts. Then, on Android O and later, it registers
 * the two channels the app posts to: GC_nid, which is loud and shown on the lock screen, and
 * GC_silent_nid, which is low-importance, silent and hidden there.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import unnamed.AppStartup;

public class GSTINApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AppStartup.initialize(this);
		// Any failure during channel setup is swallowed, so it cannot stop the application from
		// starting.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel notificationChannel = new NotificationChannel("GC_nid", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				// Re-creating a channel that already exists does not change its importance, so
				// these settings take effect only when the channel is first created.
				notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(notificationChannel);

				notificationChannel = new NotificationChannel("GC_silent_nid", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
				notificationChannel.enableLights(false);
				notificationChannel.enableVibration(false);
				notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		} catch (Throwable th) {
		}
	}
}
