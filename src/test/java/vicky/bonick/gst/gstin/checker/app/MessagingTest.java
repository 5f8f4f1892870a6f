/*
 * Tests GCFirebaseMessagingService and the notification channels made at app start. send() packs
 * key and value pairs into a RemoteMessage and delivers it to the service; the cmd value selects
 * the action. rf_config removes last_update_day, and show_notification posts a notification built
 * from the JSON in data. The notifications, their PendingIntents and the preferences are then read
 * back through Robolectric shadows.
 */
package vicky.bonick.gst.gstin.checker.app;

import static android.app.Notification.*;
import static android.app.NotificationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vicky.bonick.gst.gstin.checker.app.TestSupport.*;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Rule
    public final TestSupport.StandIn standIn = new TestSupport.StandIn();
    private GCFirebaseMessagingService svc;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // A single service instance is built per test and fed messages directly.
        svc = Robolectric.buildService(GCFirebaseMessagingService.class).create().get();
        nm = app().getSystemService(NotificationManager.class);
        // Gives last_update_day a value so its removal can be seen.
        prefs().edit().putInt("last_update_day", 400).commit();
    }

    /**
     * Arguments alternate key and value; an odd count would fail on the missing value.
     */
    private void send(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        svc.onMessageReceived(new RemoteMessage(b));
    }

    private static Intent saved(PendingIntent p) {
        return shadowOf(p).getSavedIntent();
    }

    @Test
    public void appStartRunsStartupThenCreatesChannels() {
        // Startup logging under the FirebaseApp tag is expected to have happened before the
        // channels are checked.
        assertFalse(ShadowLog.getLogsForTag("FirebaseApp").isEmpty());
        NotificationChannel c = nm.getNotificationChannel("GC_nid");
        assertEquals(IMPORTANCE_HIGH, c.getImportance());
        assertTrue(c.shouldShowLights() && c.shouldVibrate());
        assertEquals(VISIBILITY_PUBLIC, c.getLockscreenVisibility());
        c = nm.getNotificationChannel("GC_silent_nid");
        assertEquals(IMPORTANCE_LOW, c.getImportance());
        assertFalse(c.shouldShowLights() || c.shouldVibrate());
        assertEquals(VISIBILITY_SECRET, c.getLockscreenVisibility());
    }

    @Test
    public void rfConfigRemovesLastUpdateDay() {
        send("cmd", "rf_config");
        assertFalse(prefs().contains("last_update_day"));
    }

    @Test
    public void showNotificationPosts() throws Exception {
        String u = "https://example.com/";
        // The first message fills every field; the second holds only title and description, with
        // unquoted keys and values, and still posts.
        send("cmd", "show_notification", "data", new JSONObject().put("title", "T1").put("description", "D1")
                .put("image", standIn.server.imageUrl("placeholder.png")).put("href", u).put("action1", u + 1).put("action1_text", "One")
                .put("action2", u + 2).put("action2_text", "Two").put("action3", u + 3).toString());
        send("cmd", "show_notification", "data", "{title: T2, description: D2}");
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        Map<String, Notification> by = new HashMap<>();
        for (Notification n : all) {
            assertEquals("GC_nid", n.getChannelId());
            // Both notifications share the same small icon and channel and carry a large icon,
            // even the second, which gives no image.
            assertEquals(R.drawable.notificationIcon, n.getSmallIcon().getResId());
            assertNotNull(n.getLargeIcon());
            by.put(n.extras.getString(EXTRA_TITLE), n);
        }
        Notification p = by.get("T1"), t = by.get("T2");
        assertEquals("D1", p.extras.getString(EXTRA_TEXT));
        assertNotNull(p.extras.get(EXTRA_PICTURE));
        // A message with an image uses the big-picture style, while one without it uses big-text
        // with the description repeated.
        assertEquals(BigPictureStyle.class.getName(), p.extras.getString(EXTRA_TEMPLATE));
        Intent i = saved(p.contentIntent);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(u, i.getDataString());
        // action3 has no action3_text, and the notification carries just two actions.
        assertEquals(2, p.actions.length);
        assertEquals("Two", p.actions[1].title);
        assertEquals(u + 2, saved(p.actions[1].actionIntent).getDataString());
        assertEquals("D2", t.extras.getString(EXTRA_TEXT));
        assertEquals("D2", t.extras.getString(EXTRA_BIG_TEXT));
        assertEquals(BigTextStyle.class.getName(), t.extras.getString(EXTRA_TEMPLATE));
        // Without href, tapping the notification opens MainActivity, and no actions are added.
        assertEquals(MainActivity.class.getName(), saved(t.contentIntent).getComponent().getClassName());
        assertNull(t.actions);
    }

    @Test
    public void noCmdOrBadJsonDoesNothing() {
        // A message without cmd, or with data that can't be parsed, posts nothing and leaves the
        // stored preferences alone.
        send("data", "{title: x}");
        send("cmd", "show_notification", "data", "{not json");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(prefs().contains("last_update_day"));
    }

    @Test
    public void newTokenIsTaken() {
        // After a new token is received the service still handles commands, as the rf_config
        // removal that follows shows.
        svc.onNewToken("tok");
        send("cmd", "rf_config");
        assertFalse(prefs().contains("last_update_day"));
    }
}
