/*
 * Robolectric tests of GCMIntentService's two jobs, each run after logInAnn() against the stub
 * server. The first runs the service on a plain intent, reads the registration id it saved in the
 * app's private preferences, then opens the main screen and finds that id among the server's
 * Devices, tied to the contact key and tenant "kasa". The second broadcasts a push, takes the
 * service intent that the broadcast started, and runs it by hand. It then follows the posted
 * notification into LoaderActivity and checks which activities that launches.
 */
package net.rd.android.membercentric.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import net.rd.android.membercentric.Manifest;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.LoaderActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * Push: the registration id reaches the server; a message opens the app at its item.
 */
public class GCMIntentServiceTest extends ServerTestCase {

    @Test
    public void registrationIdIsStoredAndRegisteredWithTheServer() throws Exception {
        logInAnn();
        Robolectric.buildIntentService(GCMIntentService.class, new Intent(app(), GCMIntentService.class)).handleIntent();
        // The default of "" means a missing id gives length 0, which fails the next assertion.
        String regId = app().getSharedPreferences(Constants.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(Constants.GCM_REGISTRATION_ID, "");
        assertTrue(regId.length() > 0);

        // MainActivity registers the device for pushes when it is created
        openMain();

        String self = PreferencesManager.getSelfContactKey(app(), "kasa");

        // find gives null when no device has this RegistrationId, so an id that never reached the
        // server fails at the next line.
        JSONObject device = StubServer.find(StubServer.data("core").getJSONArray("Devices"), "RegistrationId", regId);
        assertEquals(self, device.getString("ContactKey"));
        assertEquals("kasa", device.getString("TenantCode"));
    }

    @Test
    public void pushedMessageOpensTheAppAtItsItem() throws Exception {
        logInAnn();
        // sent as the push service sends it: ordered, to holders of the app's C2D_MESSAGE permission
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra(GCMIntentService.EXTRA_TYPE, String.valueOf(Constants.NOTIFICATION_TYPE_INBOX))
                .putExtra(GCMIntentService.EXTRA_MESSAGE, "New message from Bob")
                .putExtra(GCMIntentService.EXTRA_TENANT_CODE, "kasa");
        // Clearing first makes the next started service at 61 the one this broadcast caused, not
        // one started earlier in the test.
        shadowOf(app()).clearStartedServices();
        app().sendOrderedBroadcast(push, Manifest.permission.C2D_MESSAGE);
        idle();
        Intent handed = shadowOf(app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
        // Robolectric only records started services, so the forwarded intent is run through the
        // service here.
        Robolectric.buildIntentService(GCMIntentService.class, handed).handleIntent();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by an id equal to the pushed type, so this relies on the
        // service posting with that type as its id.
        Notification n = shadowOf(nm).getNotification(Constants.NOTIFICATION_TYPE_INBOX);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoaderActivity.class.getName(), open.getComponent().getClassName());

        start(LoaderActivity.class, open);
        // the most recent start first: the main screen, then the discussions beneath it
        Intent main = next();
        Intent below = next();
        assertEquals(DiscussionsActivity.class.getName(), below.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // SelectedItem ties the main screen to the inbox item that matches the pushed type.
        assertEquals(Constants.MAIN_MENU_ITEM_INBOX, main.getStringExtra("SelectedItem"));
    }
}
