/*
 * Runs the GCM path under Robolectric. deliver sends the RECEIVE broadcast, takes the service that
 * was started, runs MHAFGCMIntentService on that intent directly, and returns the notification
 * manager so tests can read what was posted. The other tests check that the registration id is
 * stored and reused, and how message fields map onto notification text, styles, actions and
 * intents. They also check that a full-reset command posts nothing and that push_action toasts
 * appear only for action toast with data.
 */
package net.tellalix.sdklite;

import static net.tellalix.sdklite.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvafen.smartapps.SmartAppsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Push registration, push messages and push actions. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Delivers a GCM message as the system does: the broadcast, then the service it starts. */
    private static NotificationManager deliver(String... extras) {
        // Category and package are the app's own, so only the app's receiver matches.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app().getPackageName()).setPackage(app().getPackageName());
        // Expects an even number of strings, taken as key, value, key, value.
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(gcm);
        idle();
        // The broadcast only starts the service; the test checks its class, then builds it and
        // calls onHandleIntent directly on this thread.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MHAFGCMIntentService.class.getName(), started.getComponent().getClassName());
        MHAFGCMIntentService service = Robolectric.buildService(MHAFGCMIntentService.class, started).create().get();
        service.onHandleIntent(started);
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registrationIsStoredAndThenReused() {
        SmartAppsActivity first = startApp();
        PreferenceStore store = first.getController().getSessionInfo();
        // Registration finishes in the background, so the test waits for a non-empty stored id,
        // which must begin with the package name and a colon.
        waitFor(() -> !store.getRegistrationId().isEmpty());
        String id = store.getRegistrationId();
        assertTrue(id, id.startsWith("com.cyvafen.smartapps:"));
        first.finish();

        // The second start must keep the stored id rather than replace it.
        MhafController.instance = null;
        startApp();
        assertEquals(id, store.getRegistrationId());
    }

    @Test
    public void pushMessageShowsItsNotification() {
        // A message with a numeric id, texts, one action button, a start intent, and an open
        // action that is broadcast as push_action.
        NotificationManager manager = deliver("id", "42", "title", "Sale", "text", "Half price", "subtext", "today",
                "expandedtext", "All <b>items</b>", "action1", "true", "action1_title", "Open",
                "action1_url", "https://m.smartapps.example/sale", "start", "true",
                "start_activity", "SmartAppsActivity", "start_action", "loadurl",
                "start_data", "https://m.smartapps.example/sale", "open", "true", "open_action", "toast",
                "open_data", "Sale on");
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("today", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The HTML in expandedtext is rendered, so the big text reads without its tags.
        assertEquals("All items", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(DrawableIds.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(1, notification.actions.length);
        assertEquals("Open", notification.actions[0].title.toString());
        // The content intent targets start_activity in the app package and carries start_action
        // and start_data as its action and data extras.
        Intent start = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.cyvafen.smartapps.SmartAppsActivity", start.getComponent().getClassName());
        assertEquals("loadurl", start.getStringExtra("action"));
        assertEquals("https://m.smartapps.example/sale", start.getStringExtra("data"));
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The open action is the last broadcast sent, carrying open_data as data.
        Intent open = broadcasts.get(broadcasts.size() - 1);
        assertEquals("push_action", open.getAction());
        assertEquals("Sale on", open.getStringExtra("data"));
    }

    @Test
    public void inboxAndBigPictureStyles() throws Exception {
        // InboxStyle splits expandedtext at <br/>, so one<br/>two gives two lines.
        NotificationManager manager = deliver("id", "7", "title", "News", "expandedstyle", "InboxStyle",
                "expandedtext", "one<br/>two");
        CharSequence[] lines = shadowOf(manager).getNotification(7).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertEquals("two", lines[1].toString());

        // BigPictureStyle reads the named picture from the push folder under the app's files
        // directory, so big.png is written there first.
        File push = new File(app().getFilesDir(), "push");
        push.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(push, "big.png"))) {
            out.write(java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        }
        // This message has no id, yet it is posted beside the one with id 7, so two notifications
        // exist.
        deliver("title", "Pic", "expandedstyle", "BigPictureStyle", "expandedtext", "x", "bigpicture", "big.png");
        Notification picture = shadowOf(manager).getAllNotifications().get(1);
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void eachMessageIdKeepsItsOwnNotificationAndClicks() {
        // A non-numeric id is posted under its string hash, "msg-1".hashCode().
        NotificationManager manager = deliver("id", "msg-1", "title", "Named id");
        assertNotNull(shadowOf(manager).getNotification("msg-1".hashCode()));

        for (String id : new String[] {"1", "2"}) {
            // Two messages that differ only in id and text; each must keep its own notification
            // and its own click and action intents.
            deliver("id", id, "title", "Sale", "text", "Today " + id, "start", "true", "start_activity", "SmartAppsActivity",
                    "start_action", "loadurl", "start_data", "https://m.smartapps.example/sale", "action1", "true",
                    "action1_url", "https://m.smartapps.example/sale");
        }
        for (int id = 1; id <= 2; id++) {
            Notification notification = shadowOf(manager).getNotification(id);
            // Each content intent must carry its own numeric id, and each action intent its own
            // text, so the second message has not overwritten the first one's extras.
            assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("id", 0));
            assertEquals("Today " + id, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("text"));
        }
    }

    @Test
    public void fullResetCommandPostsNothing() {
        // The RST_FULL command posts no notification even though the message has an id and a
        // title.
        NotificationManager manager = deliver("CMD", "RST_FULL", "id", "5", "title", "Reset");
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushActionToastShowsItsData() {
        startApp();
        // Action toast with data shows the data as a toast. Another action, a missing action or
        // missing data shows nothing, so the count stays at 1.
        app().sendBroadcast(new Intent("push_action").putExtra("action", "toast").putExtra("data", "Hello"));
        idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        app().sendBroadcast(new Intent("push_action").putExtra("action", "other").putExtra("data", "Not shown"));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        app().sendBroadcast(new Intent("push_action").putExtra("data", "No action"));
        app().sendBroadcast(new Intent("push_action").putExtra("action", "toast"));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
