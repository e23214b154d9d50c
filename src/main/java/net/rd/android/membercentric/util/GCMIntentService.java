/*
 * onHandleIntent sends each intent down one of two paths on the IntentService worker thread: a
 * non-empty GCM data message goes to postNotification, anything else goes to register. register
 * keeps its state in the app's private preferences under Constants.GCM_REGISTRATION_ID and does
 * nothing once a value is there. postNotification turns the type extra into a drawer item and a
 * notification id, points a PendingIntent at LoaderActivity carrying the tenant code and that
 * item, and posts it, creating the channel first on API 26 and up.
 */
package net.rd.android.membercentric.util;

import java.io.IOException;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.LoaderActivity;
import net.rd.android.membercentric.model.Constants;

/**
 * Push messaging. Started with no extras (on every app launch) it gets a GCM registration id and
 * stores it for ApplicationManager.registerForPush. Started with an incoming GCM message it posts
 * a notification that opens the app at the matching screen.
 *
 * A message carries the extras "type" (a Constants.NOTIFICATION_TYPE_* number), "message" (the
 * text shown) and "tenantCode" (the organization it is about).
 */
public class GCMIntentService extends IntentService {

    private static final String TAG = "GCMIntentService";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TENANT_CODE = "tenantCode";

    private static final String CHANNEL_ID = "updates";

    public GCMIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can pass a null intent; there is nothing to handle then.
        if (intent == null) {
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle extras = intent.getExtras();

        // A bare launch, an empty bundle or any other GCM message type, such as a deleted-messages
        // notice, falls through to register.
        if (extras != null && !extras.isEmpty()
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcm.getMessageType(intent))) {
            postNotification(extras);
        } else {
            register(gcm);
        }
    }

    /**
     * Gets a registration id unless one is stored already.
     */
    private void register(GoogleCloudMessaging gcm) {
        SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_FILE, Context.MODE_PRIVATE);

        // An empty string means no id yet; a stored id is kept and never refreshed here.
        if (prefs.getString(Constants.GCM_REGISTRATION_ID, "").length() > 0) {
            return;
        }

        try {
            String regId = gcm.register(Constants.SENDER_ID);
            prefs.edit().putString(Constants.GCM_REGISTRATION_ID, regId).commit();
            Log.v(TAG, "Registered for push messages");
        } catch (IOException ex) {
            // Nothing is stored on failure, so the next start tries again.
            Log.w(TAG, "Unable to register for push messages: " + ex.getMessage());
        }
    }

    /**
     * The notification id is the notification type, which is how the discussions (0), inbox (1)
     * and announcements (2) screens cancel it. Other types use Constants.NOTIFICATION_ID.
     */
    private void postNotification(Bundle extras) {
        int type = Constants.NOTIFICATION_TYPE_UNKNOWN;
        try {
            // String.valueOf turns a missing extra into "null", which fails to parse and leaves
            // the type unknown; the string "2" and the integer 2 both give 2.
            type = Integer.parseInt(String.valueOf(extras.get(EXTRA_TYPE)));
        } catch (NumberFormatException ex) {
            Log.w(TAG, "Push message of unknown type: " + extras.get(EXTRA_TYPE));
        }

        String selectedItem = null;
        // Every unknown type shares this id, so each new one replaces the last.
        int notificationId = Constants.NOTIFICATION_ID;
        if (type == Constants.NOTIFICATION_TYPE_DISCUSSION) {
            selectedItem = Constants.MAIN_MENU_ITEM_DISCUSSIONS;
            notificationId = type;
        } else if (type == Constants.NOTIFICATION_TYPE_INBOX) {
            selectedItem = Constants.MAIN_MENU_ITEM_INBOX;
            notificationId = type;
        } else if (type == Constants.NOTIFICATION_TYPE_ANNOUNCEMENT) {
            selectedItem = Constants.MAIN_MENU_ITEM_ANNOUNCEMENTS;
            notificationId = type;
        }

        String text = extras.getString(EXTRA_MESSAGE);
        if (text == null || text.length() == 0) {
            text = getString(R.string.NotificationDefaultText);
        }

        Intent launchIntent = new Intent(this, LoaderActivity.class);
        // A service needs NEW_TASK to start an activity; CLEAR_TASK drops the app's existing task
        // so LoaderActivity starts it afresh.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String tenantCode = extras.getString(EXTRA_TENANT_CODE);
        if (tenantCode != null && tenantCode.length() > 0) {
            launchIntent.putExtra(Constants.INTENT_EXTRA_GCM_TENANT_CODE, tenantCode);
        }
        if (selectedItem != null) {
            launchIntent.putExtra(Constants.INTENT_EXTRA_SELECTED_ITEM, selectedItem);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the notification id as the request code keeps one PendingIntent per id;
        // FLAG_UPDATE_CURRENT swaps in the newest extras when that id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, launchIntent, flags);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating an existing channel again does not duplicate it, so this call is repeated
            // for each message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.NotificationChannelName), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Posting again under an id replaces that notification instead of adding another.
        manager.notify(notificationId, builder.build());
    }
}
