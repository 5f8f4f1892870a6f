package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * NotificationCompat with shorter setter names, each returning its own type for chaining.
 */
public class Notifications extends NotificationCompat {

    public static class Builder extends NotificationCompat.Builder {

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        public Builder setTitle(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public Builder setText(CharSequence text) {
            setContentText(text);
            return this;
        }
    }

    public static class PictureStyle extends NotificationCompat.BigPictureStyle {

        public PictureStyle setTitle(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        public PictureStyle setPicture(Bitmap picture) {
            bigPicture(picture);
            return this;
        }

        public PictureStyle setLargeIcon(Bitmap icon) {
            bigLargeIcon(icon);
            return this;
        }

        public PictureStyle setSummary(CharSequence summary) {
            setSummaryText(summary);
            return this;
        }
    }

    public static class TextStyle extends NotificationCompat.BigTextStyle {

        public TextStyle setTitle(CharSequence title) {
            setBigContentTitle(title);
            return this;
        }

        public TextStyle setSummary(CharSequence summary) {
            setSummaryText(summary);
            return this;
        }

        public TextStyle setText(CharSequence text) {
            bigText(text);
            return this;
        }
    }

    public static class Action extends NotificationCompat.Action {

        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
