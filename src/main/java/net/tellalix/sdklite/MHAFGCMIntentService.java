/*
 * Turns GCM data messages into Android notifications. onHandleIntent checks the message type and
 * passes extras of regular messages to sendNotification. That method reads every field as a string
 * with a default, resolves icons, derives a notification id, and optionally adds an expanded
 * style, up to three action buttons, a tap intent and a "push_action" broadcast before posting.
 * Icon and image lookups use the context stored by MHAFGCMBroadcastReceiver, so the receiver must
 * run first. After handling, the wake lock from the receiver is released.
 */
package net.tellalix.sdklite;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.util.Date;

public class MHAFGCMIntentService extends IntentService {

    public MHAFGCMIntentService() {
        super("MHAFGCMIntentService");
        Log.d("MHAFGCMIntentSvc", "constructor");
    }

    private NotificationManager notificationManager;


    /**
     * Last-resort small icon when neither the named drawable nor the app's own icon resolves.
     */
    private static final int defaultIconId = DrawableIds.ic_launcher;

    /**
     * Returns 0 when the context is null, the name is not a drawable of this package, or the
     * lookup throws; getSmallIconResourceId treats 0 as "not found".
     */
    private int getDrawableResourceId(Context context, String iconname) {
        Log.d("MHAFGCMIntentSvc", "getDrawableResourceId  name=" + iconname);
        int resId = 0;

        if (context != null) {
            try {
                resId = context.getResources().getIdentifier(iconname, "drawable", context.getPackageName());
                Log.d("MHAFGCMIntentSvc", "getDrawableResourceId using resource_id=" + resId);
            } catch (Exception e) {
                Log.w("MHAFGCMIntentSvc", "getDrawableResourceId exception=" + e.getMessage());
            }
        }

        return resId;
    }

    // Uses the message id (its hash code when it is not an int), or the last 5 digits of the
    // current time when none is given
    private int toNotificationId(String message_id) {
        // Examples: "12" gives 12; "abc" is not an int, so it gives "abc".hashCode(), 96354; a
        // numeric id beyond int range also throws NumberFormatException and falls back to its hash
        // code.
        int notification_id;
        if (message_id != null && !message_id.isEmpty()) {
            try {
                notification_id = Integer.valueOf(message_id);
            } catch (NumberFormatException e) {
                notification_id = message_id.hashCode();
            }
        } else {
            String millis = String.valueOf((new Date()).getTime());
            // The last five digits range from 0 to 99999, e.g. millis ending in 12345 give 12345;
            // two id-less messages matching in those digits share an id, and notify replaces the
            // earlier one.
            notification_id = Integer.valueOf(millis.substring(millis.length() - 5));
        }
        return notification_id;
    }

    // Starts the configured activity with action 'loadurl' for the given url
    private PendingIntent createPendingIntent(Context applicationContext, Bundle extras, int notification_id, String actionUrl) {
        // The activity name is taken relative to the package name: package p with the default
        // gives p.MainActivity.
        String start_activity_name = getExtraOrDefault(extras, "start_activity", "MainActivity");
        String application_classname = applicationContext.getPackageName();
        String classname = application_classname + "." + start_activity_name;
        Log.w("MHAFGCMIntentSvc", "createPendingIntent Using Intent classname=" + classname);

        Intent startIntent = new Intent().setClassName(applicationContext.getPackageName(), classname);

        startIntent.putExtra("id", notification_id);
        startIntent.putExtra("title", getExtra(extras, "title"));
        startIntent.putExtra("text", getExtra(extras, "text"));
        startIntent.putExtra("start", "true");
        startIntent.putExtra("action", "loadurl");
        startIntent.putExtra("data", actionUrl);
        // Using the url as type makes button intents differ under Intent.filterEquals, so buttons
        // sharing one request code get separate PendingIntents instead of FLAG_UPDATE_CURRENT
        // overwriting one with another.
        startIntent.setType(actionUrl);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code is the notification id; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing equal PendingIntent.
        PendingIntent pendingStartIntent = PendingIntent.getActivity(this, notification_id,
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingStartIntent;
    }

    private String getExtra(Bundle extras, String key) {
        return getExtraOrDefault(extras, key, "");
    }

    /**
     * A null bundle, missing key or empty value all yield defaultValue, so getExtra returns ""
     * rather than null, and callers can call equals and isEmpty directly.
     */
    private String getExtraOrDefault(Bundle extras, String key, String defaultValue) {
        String extra_value = (extras != null && extras.getString(key) != null
                && !extras.getString(key).isEmpty()) ? extras.getString(key) : defaultValue;
        return extra_value;
    }

    // Builds a notification from the push payload and posts it.
    private void sendNotification(Bundle extras) {
        // CMD defaults to "", so a payload without CMD goes to the notification branch.
        String CMDstr = getExtra(extras, "CMD");
        Log.d("MHAFGCMIntentSvc", "sendNotification CMD=" + CMDstr);

        // The RST_FULL command is not shown as a notification
        if (CMDstr.equals("RST_FULL")) {
            Log.d("MHAFGCMIntentSvc", "sendNotification ignoring CMD=" + CMDstr);

        } else {

            String message_id = getExtra(extras, "id");
            String notification_title = getExtra(extras, "title");
            String notification_text = getExtra(extras, "text");
            String notification_subtext = getExtra(extras, "subtext");
            // Flag-like fields are compared to the exact string "true"; sound, lights and
            // auto_cancel default on, the three action buttons default off.
            String notification_sound = getExtraOrDefault(extras, "sound",
                    "true");
            String notification_lights = getExtraOrDefault(extras, "lights",
                    "true");
            String notification_auto_cancel = getExtraOrDefault(extras,
                    "auto_cancel", "true");
            String notification_icon_name = getExtraOrDefault(extras, "icon", "push_icon");
            String large_icon_name = getExtra(extras, "large_icon");
            String notification_expanded_style = getExtraOrDefault(extras,
                    "expandedstyle", "BigTextStyle");
            String notification_expanded_text = getExtra(extras, "expandedtext");
            String big_picture_image_name = getExtra(extras, "bigpicture");
            String notification_start = getExtra(extras, "start");
            String notification_start_action = getExtra(extras, "start_action");
            String notification_start_data = getExtra(extras, "start_data");
            String notification_start_activity = getExtraOrDefault(extras,
                    "start_activity", "MainActivity");
            String notification_open = getExtra(extras, "open");
            String notification_open_action = getExtra(extras, "open_action");
            String notification_open_data = getExtra(extras, "open_data");
            String notification_actionbuttons_action1 = getExtraOrDefault(
                    extras, "action1", "false");
            String notification_actionbuttons_action2 = getExtraOrDefault(
                    extras, "action2", "false");
            String notification_actionbuttons_action3 = getExtraOrDefault(
                    extras, "action3", "false");
            Log.d("MHAFGCMIntentSvc", "sendNotification title="
                    + notification_title + " icon_name="
                    + notification_icon_name + " large_icon_name="
                    + large_icon_name + " start=" + notification_start
                    + " open=" + notification_open);

            // Used for resource and file lookups below; the builder, system service and
            // PendingIntents use this service as context.
            Context appContext = MHAFGCMBroadcastReceiver.getAppContext();
            Log.d("MHAFGCMIntentSvc", "context=" + appContext);

            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Falls back from the named drawable, default "push_icon", to the app icon, then to
            // ic_launcher.
            int smallIconResourceId = getSmallIconResourceId(appContext, notification_icon_name);

            // The same id keys the posted notification and the request codes of every
            // PendingIntent built below.
            int notification_id = toNotificationId(message_id);
            Log.d("MHAFGCMIntentSvc", "sendNotification notification_id="
                    + notification_id);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this).setSmallIcon(smallIconResourceId)
                    .setContentTitle(notification_title)
                    .setContentText(notification_text)
                    .setSubText(notification_subtext);

            // Any value other than exactly "true", such as "TRUE", turns auto-cancel off.
            if (notification_auto_cancel.equals("true")) {
                Log.d("MHAFGCMIntentSvc", "sendNotification auto_cancel=true");
                builder.setAutoCancel(true);
            } else {
                Log.d("MHAFGCMIntentSvc", "sendNotification auto_cancel=false");
                builder.setAutoCancel(false);
            }

            // large icon toevoegen (uit de push directory van de app)
            if (!large_icon_name.isEmpty()) {
                Log.d("MHAFGCMIntentSvc",
                        "sendNotification using large_icon_name="
                                + large_icon_name);
                Bitmap largeIconBitmap = getLargeIconBitmap(appContext,
                        large_icon_name);
                if (largeIconBitmap != null) {
                    Log.d("MHAFGCMIntentSvc",
                            "sendNotification using large icon bitmap="
                                    + largeIconBitmap);
                    builder.setLargeIcon(largeIconBitmap);
                } else {
                    Log.e("MHAFGCMIntentSvc",
                            "sendNotification resource not found large_icon_name="
                                    + large_icon_name);
                }
            }

            // Bit flags: sound only gives DEFAULT_SOUND, both give DEFAULT_SOUND | DEFAULT_LIGHTS,
            // neither gives 0 so no default sound or lights are used.
            int defaults = 0;
            if (notification_sound.equals("true")) {
                Log.d("MHAFGCMIntentSvc", "sendNotification enable sound");
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (notification_lights.equals("true")) {
                Log.d("MHAFGCMIntentSvc", "sendNotification enable lights");
                defaults |= Notification.DEFAULT_LIGHTS;
            }
            builder.setDefaults(defaults);

            Log.d("MHAFGCMIntentSvc",
                    "sendNotification expanding notification for expanded_style="
                            + notification_expanded_style);

            // Expanded styles apply only with non-empty expandedtext, even BigPictureStyle, which
            // shows bigpicture and ignores the text; an unmatched style name keeps the standard
            // layout.
            if (!notification_expanded_text.isEmpty()) {

                if (notification_expanded_style.equals("BigTextStyle")) {
                    Log.d("MHAFGCMIntentSvc",
                            "sendNotification using BigTextStyle");
                    NotificationCompat.BigTextStyle expandedtext = new NotificationCompat.BigTextStyle();
                    expandedtext.setBigContentTitle(notification_title);
                    expandedtext.bigText(Html
                            .fromHtml(notification_expanded_text));
                    builder.setStyle(expandedtext);
                }

                if (notification_expanded_style.equals("InboxStyle")) {
                    Log.d("MHAFGCMIntentSvc",
                            "sendNotification using InboxStyle");
                    // For example "a<br/>b" becomes two inbox lines "a" and "b", each parsed as
                    // HTML on its own.
                    String[] items = notification_expanded_text.split("<br/>");
                    NotificationCompat.InboxStyle expandedtext = new NotificationCompat.InboxStyle();
                    expandedtext.setBigContentTitle(notification_title);
                    for (String item : items) {
                        Log.d("MHAFGCMIntentSvc", "addline line=" + item);
                        expandedtext.addLine(Html.fromHtml(item));
                    }

                    builder.setStyle(expandedtext);
                }

                // The picture is read from the push directory like the large icon; if it cannot be
                // loaded, no style is set.
                if (notification_expanded_style.equals("BigPictureStyle")) {
                    Log.d("MHAFGCMIntentSvc",
                            "sendNotification using BigPictureStyle big_picture_image_name="
                                    + big_picture_image_name);
                    Bitmap largeIconBitmap = getLargeIconBitmap(appContext,
                            big_picture_image_name);
                    if (largeIconBitmap != null) {
                        NotificationCompat.BigPictureStyle expandedPicture = new NotificationCompat.BigPictureStyle();
                        expandedPicture.bigPicture(largeIconBitmap);
                        builder.setStyle(expandedPicture);
                    }
                }
            }

            // Action Buttons toevoegen (max 3)
            Log.d("MHAFGCMIntentSvc", "sendNotification adding actions...");
            // The three buttons are independent, so action2 can appear without action1; the icon
            // name resolves to 0 when no such drawable exists.
            if (notification_actionbuttons_action1.equals("true")) {
                String action1_title = getExtra(extras, "action1_title");
                String action1_icon = getExtra(extras, "action1_icon");
                String action1_url = getExtra(extras, "action1_url");
                Log.d("MHAFGCMIntentSvc",
                        "adding action1 title=" + action1_title + " icon="
                                + action1_icon + " url=" + action1_url);
                // createPendingIntent reads start_activity from the same extras, so every button
                // opens the same activity as the tap target, with action "loadurl" and its own
                // url.
                builder.addAction(getDrawableResourceId(appContext, action1_icon),
                        action1_title, createPendingIntent(appContext, extras, notification_id, action1_url));
            }

            if (notification_actionbuttons_action2.equals("true")) {
                String action2_title = getExtra(extras, "action2_title");
                String action2_icon = getExtra(extras, "action2_icon");
                String action2_url = getExtra(extras, "action2_url");
                Log.d("MHAFGCMIntentSvc", "adding action2 title=" + action2_title
                        + " icon=" + action2_icon + " url=" + action2_url);
                builder.addAction(getDrawableResourceId(appContext, action2_icon),
                        action2_title, createPendingIntent(appContext, extras, notification_id, action2_url));
            }

            if (notification_actionbuttons_action3.equals("true")) {
                String action3_title = getExtra(extras, "action3_title");
                String action3_icon = getExtra(extras, "action3_icon");
                String action3_url = getExtra(extras, "action3_url");
                Log.d("MHAFGCMIntentSvc", "adding action3 title=" + action3_title
                        + " icon=" + action3_icon + " url=" + action3_url);
                builder.addAction(getDrawableResourceId(appContext, action3_icon),
                        action3_title, createPendingIntent(appContext, extras, notification_id, action3_url));
            }

            Log.d("MHAFGCMIntentSvc", "sendNotification define start action...");
            // Without start equal to "true" no content intent is set, and tapping the notification
            // starts nothing.
            if (notification_start.equals("true")) {
                Log.d("MHAFGCMIntentSvc",
                        "start is specified, start application when push message is clicked");

                String application_classname = appContext.getPackageName();

                String classname = application_classname + "." + notification_start_activity;
                Log.w("MHAFGCMIntentSvc", "Using Intent classname=" + classname);
                Intent startIntent = new Intent().setClassName(appContext.getPackageName(), classname);
                startIntent.putExtra("id", notification_id);
                startIntent.putExtra("title", notification_title);
                startIntent.putExtra("text", notification_text);
                startIntent.putExtra("start", notification_start);
                startIntent.putExtra("action", notification_start_action);
                startIntent.putExtra("data", notification_start_data);
                // Concatenating title, text, start action, start flag and data into the type keeps
                // tap intents of differently filled messages apart under PendingIntent matching.
                startIntent.setType(notification_title + notification_text
                        + notification_start_action + notification_start
                        + notification_start_data);

                startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Shares its request code with the action buttons; their differing types keep
                // these PendingIntents separate.
                PendingIntent pendingStartIntent = PendingIntent.getActivity(
                        this, notification_id, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingStartIntent);

            } else {
                Log.d("MHAFGCMIntentSvc",
                        "no start is specified, only show the message");
            }

            Log.d("MHAFGCMIntentSvc", "sendNotification define open action...");
            // The broadcast goes out when the message arrives, not when the notification is
            // tapped, to whatever is registered for action "push_action".
            if (notification_open.equals("true")) {
                Log.d("MHAFGCMIntentSvc",
                        "open is specified, execute open action in open application");

                // SEND BROADCAST
                Log.d("MHAFGCMIntentSvc", "sendBroadcast(action="
                        + notification_open_action + ")");
                Intent mIntent = new Intent("push_action");
                mIntent.putExtra("open", notification_open);
                mIntent.putExtra("action", notification_open_action);
                mIntent.putExtra("data", notification_open_data);
                sendBroadcast(mIntent);

            }

            Log.d("MHAFGCMIntentSvc", "sendNotification notify...");
            // Posting under an id already shown replaces that notification.
            notificationManager.notify(notification_id, builder.build());
        }
    }

    private int getSmallIconResourceId(Context appContext, String resourceName) {
        Log.d("MHAFGCMIntentSvc", "getSmallIconResourceId name=" + resourceName);
        int smallIcon = getDrawableResourceId(appContext, resourceName);

        // Second step: the icon declared for the application in its package info.
        if (smallIcon == 0) {
            try {
                smallIcon = appContext.getApplicationContext().getPackageManager().getApplicationInfo(appContext.getPackageName(), 0).icon;
                Log.w("MHAFGCMIntentSvc", "using default fallback app icon resource id=" + smallIcon);
            } catch (Exception e) {
                Log.e("MHAFGCMIntentSvc", "no small icon resource id found via getApplicationInfo for push message");
            }
        }

        // Reached when both lookups above give 0, including when getApplicationInfo throws.
        if (smallIcon == 0) {
            // Use ic_launcher by default
            smallIcon = defaultIconId;
            Log.w("MHAFGCMIntentSvc", "using default fallback ic_launcher resource id=" + smallIcon);
        }

        return smallIcon;
    }

    /**
     * Resolves filename under the app's files/push directory and returns null on any failure,
     * including a null context.
     */
    private Bitmap getLargeIconBitmap(Context context, String filename) {
        Bitmap largeIconBitmap = null;
        try {
            File pushDir = new File(context.getFilesDir(), "push");
            File imgFile = new File(pushDir, filename);
            String canonicalPath = imgFile.getCanonicalPath();
            // The canonical path must lie inside the push directory; "../x.png" resolves outside
            // and is rejected, and the trailing separator also rejects a sibling such as "push2".
            if (canonicalPath.startsWith(pushDir.getCanonicalPath() + File.separator)) {
                filename = canonicalPath;
                Log.d("MHAFGCMIntentSvc", "getLargeIconBitmap filename=" + filename);
                // decodeFile returns null when the file is missing or not a decodable image.
                largeIconBitmap = BitmapFactory.decodeFile(filename);
            } else {
                Log.e("MHAFGCMIntentSvc",
                        "getLargeIconBitmap filename outside push directory " + filename);
            }
        } catch (Exception e) {
            Log.e("MHAFGCMIntentSvc",
                    "getLargeIconBitmap exception " + e.getMessage());
        }
        Log.d("MHAFGCMIntentSvc", "getLargeIconBitmap bitmap="
                + largeIconBitmap);
        return largeIconBitmap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            Log.i("MHAFGCMIntentSvc", "Received: " + extras.toString());

            // Send-error and deleted-message types only log, and only MESSAGE_TYPE_MESSAGE reaches
            // sendNotification; any other type, or empty extras, falls through to releasing the
            // wake lock.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.v("MHAFGCMIntentSvc",
                        "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.v("MHAFGCMIntentSvc",
                        "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MHAFGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
