/*
 * Handles Firebase data messages by their "cmd" value: one command clears a stored preference, and
 * the other builds and posts a notification from a JSON payload. That JSON supplies the title,
 * text, image, tap target and up to three action buttons. Each posted notification takes a new id
 * from the shared counter in GstUtils. Any failure is printed and the message is dropped.
 */
package vicky.bonick.gst.gstin.checker.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import unnamed.GstUtils;

public class GCFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String cmd = message.getData().get("cmd");
            // Messages whose cmd is missing or empty are ignored, and unknown commands match
            // neither branch below, so nothing happens for them.
            if (TextUtils.isEmpty(cmd)) {
                return;
            }
            if (cmd.equalsIgnoreCase("rf_config")) {
                // commit writes synchronously, so the removal of last_update_day is stored before
                // this callback returns.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("last_update_day").commit();
            } else if (cmd.equalsIgnoreCase("show_notification")) {
                String data = message.getData().get("data");
                // Trimming first means a payload made only of whitespace counts as empty and is
                // skipped.
                if (data != null) {
                    data = data.trim();
                }
                if (!TextUtils.isEmpty(data)) {
                    // Invalid JSON throws here and lands in the outer catch, so no notification is
                    // shown; optString returns an empty string for any missing key.
                    JSONObject jsonObject = new JSONObject(data);
                    String title = jsonObject.optString("title");
                    String description = jsonObject.optString("description");
                    String href = jsonObject.optString("href");
                    String image = jsonObject.optString("image");
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // GC_nid is the high-importance channel, with lights and vibration, that
                    // GSTINApplication creates.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "GC_nid");
                    builder.setWhen(System.currentTimeMillis());
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.largeIcon);
                    builder.setContentTitle(title).setContentText(description).setLargeIcon(largeIcon).setSmallIcon(R.drawable.notificationIcon).setOngoing(false).setAutoCancel(true).setOnlyAlertOnce(true);
                    Bitmap picture = GstUtils.downloadBitmap(image);
                    // When downloadBitmap returns null, the expanded text style is used instead,
                    // with the title as its summary.
                    if (picture != null) {
                        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle().setBigContentTitle(title).bigPicture(picture).bigLargeIcon(largeIcon);
                        if (!TextUtils.isEmpty(description)) {
                            pictureStyle.setSummaryText(description);
                        }
                        builder.setStyle(pictureStyle);
                    } else {
                        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(title).setSummaryText(title);
                        if (!TextUtils.isEmpty(description)) {
                            textStyle.bigText(description);
                        }
                        builder.setStyle(textStyle);
                    }
                    // An href makes a tap open that URL through ACTION_VIEW; otherwise a tap opens
                    // MainActivity.
                    if (!TextUtils.isEmpty(href)) {
                        setUrlIntent(builder, href);
                    } else {
                        Intent onclick = new Intent(getApplicationContext(), MainActivity.class);
                        // PendingIntents with the same request code are matched by action, data
                        // and component, so giving each notification its own action keeps
                        // FLAG_UPDATE_CURRENT from rewriting the tap intent of earlier
                        // notifications.
                        onclick.setAction(Long.toString(System.currentTimeMillis()));
                        PendingIntent pi = PendingIntent.getActivity(this, 0, onclick, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pi);
                    }

                    String action1 = jsonObject.optString("action1");
                    String action2 = jsonObject.optString("action2");
                    String action3 = jsonObject.optString("action3");
                    String action1_text = jsonObject.optString("action1_text");
                    String action2_text = jsonObject.optString("action2_text");
                    String action3_text = jsonObject.optString("action3_text");
                    // A button is added only when both its URL and its label are non-empty;
                    // request codes 11 to 13 keep the three button intents distinct from each
                    // other and from the tap intent, even if their URLs match.
                    if (!TextUtils.isEmpty(action1) && !TextUtils.isEmpty(action1_text)) {
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 11, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action1)), PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(new NotificationCompat.Action(0, action1_text, pendingIntent));
                    }
                    if (!TextUtils.isEmpty(action2) && !TextUtils.isEmpty(action2_text)) {
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 12, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action2)), PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(new NotificationCompat.Action(0, action2_text, pendingIntent));
                    }
                    if (!TextUtils.isEmpty(action3) && !TextUtils.isEmpty(action3_text)) {
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 13, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action3)), PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(new NotificationCompat.Action(0, action3_text, pendingIntent));
                    }

                    Notification notification = builder.build();
                    // getAndIncrement gives every notification a new id, so a later message adds a
                    // notification instead of replacing the previous one.
                    notificationManager.notify(GstUtils.notificationIdCounter.getAndIncrement(), notification);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a bad payload or a failed build from escaping the messaging
            // callback.
            t.printStackTrace();
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Sets the tap action to open url with ACTION_VIEW; request code 0 with FLAG_UPDATE_CURRENT
     * means notifications with the same URL share one PendingIntent.
     */
    public final void setUrlIntent(NotificationCompat.Builder builder, String url) {
        Intent onclick = new Intent(Intent.ACTION_VIEW);
        onclick.setData(Uri.parse(url));
        PendingIntent pi = PendingIntent.getActivity(this, 0, onclick, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
    }
}
