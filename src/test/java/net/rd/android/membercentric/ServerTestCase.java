package net.rd.android.membercentric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against the API stand-in: starts it in-process (once) and
 * reloads its seed before each test (logins are forgotten too). AsyncTasks run their doInBackground inside execute();
 * their onPostExecute runs on idle(). Below, the steps the area tests share: screens, the drawer, lists, menus, dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /** Seed members of KASA. */
    protected static final String ANN = "10000000-0000-4000-8000-000000000001";
    protected static final String BOB = "10000000-0000-4000-8000-000000000002";
    protected static final String CHO = "10000000-0000-4000-8000-000000000003";
    protected static final String DEVI = "10000000-0000-4000-8000-000000000004";

    private static final Map<Activity, ActivityController<? extends Activity>> screens = new IdentityHashMap<>();

    /** The main screen of the test, once openMain() built it. */
    protected MainActivity main;

    @Before
    public void startServer() {
        screens.clear();
        StubServer.start();
        StubServer.reset();
        // NetworkManager is a singleton: drop the responses an earlier test left in its memory
        NetworkManager.getInstance().clearAllCachedData();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the catalog the app fetched as it started lands now, not over a change the test makes
        waitFor(() -> !app().getOrgList().isEmpty());
    }

    /** The next test's app fetches the catalog as it starts, before its @Before: leave the seed for it. */
    @After
    public void resetServer() {
        StubServer.reset();
    }

    protected static ApplicationManager app() {
        return (ApplicationManager) RuntimeEnvironment.getApplication();
    }

    /** Runs what is queued on the main thread (onPostExecute, activity starts, ...). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs the member into the organisation and selects it, storing what LoginActivity stores on
     * success: credentials, token, username, display name, photo, contact key, communities.
     */
    protected static Organization logIn(String tenantCode, String username, String password) throws Exception {
        ApplicationManager app = app();
        NetworkManager nm = NetworkManager.getInstance();
        assertTrue(nm.getTenantCatalog(app, false, tenantCode).success);
        Organization org = null;
        for (Organization o : app.getOrgList()) {
            if (o.getTenantCode().equalsIgnoreCase(tenantCode)) {
                org = o;
            }
        }
        assertNotNull("no org " + tenantCode, org);
        app.setSelectedOrg(org);

        UserCredentials creds = new UserCredentials(username, password);
        assertNotNull("login refused", AuthenticationManager.getInstance().getToken(app, org.getHlIAMKey(), creds, tenantCode));
        PreferencesManager.setCredentials(app, tenantCode, creds);
        NetworkResponse profile = nm.getUserProfileJson(app, tenantCode, null, false, true);
        assertTrue(profile.success);
        JSONObject root = new JSONObject((String) profile.data);
        PreferencesManager.setLoggedInAsUsername(app, tenantCode, username);
        PreferencesManager.setLoggedInAsDisplayName(app, tenantCode, root.optString("DisplayName"));
        PreferencesManager.setLoggedInAsPhoto(app, tenantCode, root.optString("LargePictureUrl"));
        PreferencesManager.setSelfContactKey(app, tenantCode, root.optString("ContactKey"));
        @SuppressWarnings("unchecked")
        ArrayList<Community> communities = (ArrayList<Community>) nm.getMyCommunities(app, tenantCode).data;
        app.setMyCommunities(communities);
        return org;
    }

    /** Ann Lee in KASA (no code of conduct to accept). */
    protected static Organization logInAnn() throws Exception {
        return logIn("kasa", "ann.lee@example.org", "ann-pass-1");
    }

    // ---- screens

    /** Builds, shows and resumes the screen, as startActivity does, and lets it load. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Builds the screen the intent names; null if none. */
    protected static Activity start(Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lifecycle of a screen start() built (pause, resume, ...). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> controller(T screen) {
        return (ActivityController<T>) screens.get(screen);
    }

    /** The intent of the screen started last (taken off the list), or null. */
    protected static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The intent of the screen the activity started last; there must be one. */
    protected static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    /** The main screen as the app opens it after the login (built once a test). */
    protected MainActivity openMain() {
        if (main == null) {
            main = start(MainActivity.class, null);
        }
        return main;
    }

    /** A new main screen as LoaderActivity opens it after the login: all-discussions selected. */
    protected static MainActivity openAllDiscussions() {
        return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("SelectedItem", "all-discussions"));
    }

    /** Opens the main screen and taps the drawer item with the id; returns the main screen. */
    protected MainActivity openDrawerItem(String id) {
        tapDrawerItem(openMain(), id);
        return main;
    }

    /**
     * Taps the drawer item and pauses the main screen before the list's first load has delivered:
     * the loading dialog goes with the pause; then resumes it, and the load runs again.
     */
    protected void pauseWhileLoading(String id) {
        ListView drawer = (ListView) openMain().findViewById(R.id.nav_menu);
        int position = drawerPosition(drawer, id);
        drawer.performItemClick(null, position, position);
        main.getSupportFragmentManager().executePendingTransactions();
        controller(main).pause();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        controller(main).resume();
        idle();
    }

    protected static void tapDrawerItem(MainActivity main, String id) {
        ListView drawer = (ListView) main.findViewById(R.id.nav_menu);
        int position = drawerPosition(drawer, id);
        drawer.performItemClick(null, position, position);
        idle();
    }

    protected static int drawerPosition(ListView drawer, String id) {
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item instanceof MainMenuItem && id.equals(((MainMenuItem) item).getId())) {
                return i;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** The fragment the main screen shows. */
    protected static Fragment content(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The page of the pager fragment (with the tag) shown now. */
    protected static View visiblePage(FragmentActivity detail, String pagerTag) {
        Fragment pager = detail.getSupportFragmentManager().findFragmentByTag(pagerTag);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        throw new AssertionError("no visible page");
    }

    // ---- views and lists

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The rows the list draws (headers left out), each tagged with its position. */
    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            row.setTag(R.id.listView, i);
            rows.add(row);
        }
        return rows;
    }

    /** The text of each row's view with the id; for a marker row (tagged _LOADMORE etc.), its tag. */
    protected static List<String> labels(ListView list, int textId) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(list)) {
            Object tag = row.getTag();
            labels.add(tag != null && tag.toString().startsWith("_") ? tag.toString() : text(row, textId));
        }
        return labels;
    }

    /** The row whose view with the id shows the label. */
    protected static View row(ListView list, int textId, String label) {
        int i = labels(list, textId).indexOf(label);
        assertTrue("no row " + label, i >= 0);
        return rows(list).get(i);
    }

    /** Taps the row showing the label; returns the intent of the screen it started, or null. */
    protected static Intent tapRow(ListView list, int textId, String label) {
        View row = row(list, textId, label);
        int position = (Integer) row.getTag(R.id.listView);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return next();
    }

    /** Pulls the list under root down, as a swipe does: the layout calls its refresh listener. */
    protected static void pullToRefresh(View root) {
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) root.findViewById(R.id.ptr_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(ptr, "mListener").onRefresh();
        idle();
    }

    protected static void pullToRefresh(Activity a) {
        pullToRefresh(a.getWindow().getDecorView());
    }

    /** Runs the main thread until done holds (list filters publish from their own thread), two seconds at most. */
    protected static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
    }

    /** Runs the main thread for half a second, for list filters that have no end to wait for. */
    protected static void settle() {
        long end = System.nanoTime() + 500_000_000L;
        waitFor(() -> System.nanoTime() >= end);
    }

    // ---- menus, dialogs, toasts

    /** The screen's toolbar menu item, as the user sees it. */
    protected static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected static void tapMenu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Opens the toolbar's search and submits the query; the filter publishes later (waitFor, settle). */
    protected static void search(Activity a, String query) {
        idle();
        MenuItem item = menuItem(a, R.id.search);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
    }

    /** Answers the open YesNoDialog; returns its message. */
    protected static String answer(FragmentActivity a, boolean yes) {
        idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        assertNotNull("no question asked", d);
        AlertDialog dialog = (AlertDialog) d.getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return message;
    }

    /** Types into the latest text dialog (comment, link) and presses OK; returns the text it held. */
    protected static String typeIntoDialog(String typed) {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        String before = input.getText().toString();
        input.setText(typed);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return before;
    }

    protected static void assertToast(int stringId) {
        assertEquals(app().getString(stringId), ShadowToast.getTextOfLatestToast());
    }
}
