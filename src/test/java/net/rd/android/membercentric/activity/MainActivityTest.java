/*
 * Checks MainActivity's navigation drawer and the session and settings behind it. ids() flattens
 * the drawer adapter into one list of item ids, writing each section header as "_" plus its label,
 * so one comparison checks both order and grouping. collectFields walks a view tree for EditTexts,
 * which lets the test fill the login prompt dialog's fields without ids. The tests cover the
 * drawer built for two organisations, the screens its items open, logging in again after the
 * server refuses the token, and a catalog refresh that rebuilds the menu.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoginPromptDialog;
import net.rd.android.membercentric.fragment.AboutFragment;
import net.rd.android.membercentric.fragment.EventsentialFragment;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The main screen's drawer, and what keeps the session and settings current behind it.
 */
public class MainActivityTest extends ServerTestCase {

    private static ListView drawer(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.nav_menu);
    }

    private static List<String> ids(MainActivity activity) {
        ListAdapter adapter = drawer(activity).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MainMenuItem item = (MainMenuItem) adapter.getItem(i);
            // Every header has the id "_HEADER", so only its label tells it apart; the Communities
            // header becomes "_Communities".
            ids.add(item.getId().equals("_HEADER") ? "_" + item.getLabel() : item.getId());
        }
        return ids;
    }

    /**
     * Depth-first in child order, so the fields come out in layout order; the prompt test relies
     * on the first being the username and the second the password.
     */
    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void drawerIsBuiltFromTheOrgSettings() throws Exception {
        logInAnn();
        MainActivity activity = openMain();

        // In this list, position 9 is volunteer, 10 is custom_0 and 12 is the first community,
        // which the label checks below use.
        assertEquals(List.of("user-profile", "all-discussions", "people", "inbox", "eventsential", "events",
                "announcements", "library", "blog", "volunteer", "custom_0",
                "_Communities",
                "community-20000000-0000-4000-8000-000000000001", "community-20000000-0000-4000-8000-000000000002",
                "community-20000000-0000-4000-8000-000000000003",
                "_News", "rss0", "twitter1", "_Tools", "view-site", "change-site", "about"), ids(activity));
        ListAdapter adapter = drawer(activity).getAdapter();
        assertEquals("Get Involved", ((MainMenuItem) adapter.getItem(9)).getLabel());
        assertEquals("Awards", ((MainMenuItem) adapter.getItem(10)).getLabel());
        assertEquals("Board of Directors", ((MainMenuItem) adapter.getItem(12)).getLabel());
        // Position 0 is the user-profile row, which shows the user's name and username.
        View hero = adapter.getView(0, null, drawer(activity));
        assertEquals("Ann Lee", ((TextView) hero.findViewById(R.id.heroTitle)).getText().toString());
        assertEquals("ann.lee@example.org", ((TextView) hero.findViewById(R.id.heroSubtitle)).getText().toString());
        // the inbox badge shows the profile's unread count
        int unread = StubServer.count("UnreadMessageCount", "kasa", PreferencesManager.getSelfContactKey(app(), "kasa"));
        assertTrue(unread > 0);
        // Position 3 is the inbox item, which carries the badge.
        View inbox = adapter.getView(3, null, drawer(activity));
        assertEquals(String.valueOf(unread), ((TextView) inbox.findViewById(R.id.badgeLabel)).getText().toString());
    }

    @Test
    public void drawerLeavesOutWhatTheOrgDisablesOrLacks() throws Exception {
        logIn("nfa", "cho.tanaka@example.org", "cho-pass-1");
        MainActivity activity = openMain();

        // For nfa there is no eventsential, volunteer or custom item and no News section; it has
        // two communities.
        assertEquals(List.of("user-profile", "all-discussions", "people", "inbox", "events", "announcements",
                "library", "blog", "_Communities",
                "community-20000000-0000-4000-8000-000000000007", "community-20000000-0000-4000-8000-000000000008",
                "_Tools", "view-site", "change-site", "about"), ids(activity));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        logInAnn();
        MainActivity activity = openMain();

        tapDrawerItem(activity, "custom_0");
        // The custom item opens a WebviewFragment on the organisation's image URL.
        assertTrue(((WebviewFragment) content(activity)).url.endsWith("/images/kasa-awards.png"));
        tapDrawerItem(activity, "eventsential");
        assertTrue(content(activity) instanceof EventsentialFragment);
        tapDrawerItem(activity, "about");
        assertTrue(content(activity) instanceof AboutFragment);
        // a mail link with no mail app says so
        WebView about = (WebView) content(activity).getView().findViewById(R.id.aboutContent);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // mailto link reaches the missing-app path; it is turned off again so the later view-site
        // and change-site intents are recorded.
        shadowOf(app()).checkActivities(true);
        // True means the client handled the link itself.
        assertTrue(shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "mailto:help@example.org"));
        assertToast(R.string.ErrorMissingFeature);
        shadowOf(app()).checkActivities(false);
        tapDrawerItem(activity, "view-site");
        assertEquals("https://community.kasa.example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        tapDrawerItem(activity, "change-site");
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrgListActivity.class.getName(), change.getComponent().getClassName());
        // NoAutoLogin keeps the org list from logging straight back into an organisation with
        // saved credentials, as the org list tests show when the flag is false.
        assertTrue(change.getBooleanExtra("NoAutoLogin", false));
    }

    @Test
    public void aRefusedTokenPromptsForLoginAndTheRetryLogsInAgain() throws Exception {
        logInAnn();
        MainActivity activity = openMain();
        // Only the server side is expired; the stored token read next is still the old one, for
        // comparison at the end.
        StubServer.expireTokens();
        String oldToken = PreferencesManager.getAuthToken(app(), "kasa").getToken();

        // resuming refreshes the communities, which the server now refuses
        activity.onPause();
        activity.onResume();
        idle();

        LoginPromptDialog prompt = (LoginPromptDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog");
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        // The prompt's message starts with the organisation's short name.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("KASA "));
        List<EditText> fields = new ArrayList<>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("ann.lee@example.org");
        fields.get(1).setText("ann-pass-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertToast(R.string.LoginMessageSuccess);
        // The retry stored a new token.
        assertNotEquals(oldToken, PreferencesManager.getAuthToken(app(), "kasa").getToken());
    }

    @Test
    public void theCatalogRefreshRebuildsTheMenu() throws Exception {
        logInAnn();
        MainActivity activity = openMain();
        // The stub server's seed is edited in place so the next catalog fetch lists people as
        // disabled for kasa.
        JSONArray tenants = StubServer.data("core").getJSONArray("Tenants");
        StubServer.find(tenants, "TenantCode", "kasa").getJSONArray("DisabledMenuItems").put("people");

        app().fetchTenantCatalog();
        idle();

        assertFalse(ids(activity).contains("people"));
        // Inbox remains, so only the disabled item is dropped.
        assertTrue(ids(activity).contains("inbox"));
    }
}
