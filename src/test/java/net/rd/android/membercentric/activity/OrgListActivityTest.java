/*
 * Checks OrgListActivity against the stub server's catalog of three listed organisations:
 * sections, search, pull-to-refresh and logging in from a row. Saved credentials decide the
 * layout: with none, an instructions header sits above all the orgs; with some, a "_MY" section
 * comes before "_ALL". open() sets the NoAutoLogin extra. With the extra false, the activity logs
 * in by itself when only one org has saved credentials. rows() and rowTitle() read the adapter as
 * the list would show it, and tap() clicks a row and idles so the started screen can be asserted.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The organisation list: sections, search, refresh, logging in from it.
 */
public class OrgListActivityTest extends ServerTestCase {

    private static void saveCredentials(String tenantCode, String username, String password) {
        PreferencesManager.setCredentials(app(), tenantCode, new UserCredentials(username, password));
        // The username is stored too because the org's row title shows it.
        PreferencesManager.setLoggedInAsUsername(app(), tenantCode, username);
    }

    private static OrgListActivity open(boolean noAutoLogin) {
        Intent intent = new Intent(app(), OrgListActivity.class).putExtra("NoAutoLogin", noAutoLogin);
        return start(OrgListActivity.class, intent);
    }

    private static ListView list(OrgListActivity activity) {
        return (ListView) activity.findViewById(R.id.orgListListView);
    }

    /** The short names of the rows ("_MY" etc. for section headers). */
    private static List<String> rows(OrgListActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((Organization) adapter.getItem(i)).getShortName());
        }
        return rows;
    }

    private static String rowTitle(OrgListActivity activity, int position) {
        ListView list = list(activity);
        // The row view is built fresh with no view to reuse, so any position can be read whether
        // or not it is laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.orgListItemTitle)).getText().toString();
    }

    private static void tap(OrgListActivity activity, int position) {
        ListView list = list(activity);
        // Position and row id are both passed as the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void withoutSavedCredentialsAllOrgsAreListedUnderInstructions() {
        OrgListActivity activity = open(false);

        // The header takes position 0, so KASA is at 1, NFA at 2 and RDA at 3.
        assertEquals(List.of("_INSTRUCTIONS", "KASA", "NFA", "RDA"), rows(activity));
        assertEquals("Keystone Association of Science Administrators", rowTitle(activity, 1));
    }

    @Test
    public void orgsWithSavedCredentialsAreListedFirstWithTheirUser() {
        saveCredentials("kasa", "ann.lee@example.org", "ann-pass-1");
        saveCredentials("rda", "bob.martin@example.org", "bob-pass-1");
        OrgListActivity activity = open(false);

        // KASA and RDA fall under "_MY"; NFA is alone under "_ALL" at position 4.
        assertEquals(List.of("_MY", "KASA", "RDA", "_ALL", "NFA"), rows(activity));
        assertTrue(rowTitle(activity, 1).contains("ann.lee@example.org"));
        assertEquals("Northern Forestry Alliance", rowTitle(activity, 4));
    }

    @Test
    public void tappingAnOrgWithoutCredentialsOpensLogin() {
        OrgListActivity activity = open(false);
        // Position 2 is NFA in the no-credentials layout.
        tap(activity, 2);

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("nfa", app().getSelectedOrg().getTenantCode());
    }

    @Test
    public void tappingAnOrgWithSavedCredentialsLogsIn() {
        saveCredentials("kasa", "ann.lee@example.org", "ann-pass-1");
        // NoAutoLogin is set, so the tap and not the automatic login starts the session.
        OrgListActivity activity = open(true);
        tap(activity, 1);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("kasa", app().getSelectedOrg().getTenantCode());
        assertEquals("Ann Lee", PreferencesManager.getLoggedInAsDisplayName(app(), "kasa"));
        assertEquals(3, app().getMyCommunities().size());
    }

    @Test
    public void theOnlyOrgWithSavedCredentialsIsLoggedIntoAutomatically() {
        saveCredentials("kasa", "ann.lee@example.org", "ann-pass-1");
        OrgListActivity activity = open(false);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the automatic login the org list finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedSavedLoginIsReportedAndItsCredentialsDropped() {
        // The saved password is wrong, so the server refuses the login.
        saveCredentials("kasa", "ann.lee@example.org", "an-old-password");
        OrgListActivity activity = open(true);
        tap(activity, 1);

        assertToast(R.string.LoginMessageInvalidCredentials);
        assertFalse(PreferencesManager.getCredentials(app(), "kasa").isValid());
        // With its credentials dropped, KASA leaves "_MY" and the list falls back to the
        // instructions layout.
        assertEquals(List.of("_INSTRUCTIONS", "KASA", "NFA", "RDA"), rows(activity));

        // the list takes taps again: another org opens its login form
        shadowOf(activity).clearNextStartedActivities();
        tap(activity, 2);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersTheListOnSubmit() throws Exception {
        OrgListActivity activity = open(false);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menuItem(activity, R.id.search));

        // Passing true submits the query; in the seed only RDA matches "dental".
        search.setQuery("dental", true);
        waitFor(() -> rows(activity).size() == 1);
        assertEquals(List.of("RDA"), rows(activity));
    }

    @Test
    public void pullToRefreshShowsTheCurrentCatalog() throws Exception {
        OrgListActivity activity = open(false);
        // NFA's long name is changed on the server after the list has loaded, so only a refetch
        // can show the new name at position 2.
        StubServer.find(StubServer.data("core").getJSONArray("Tenants"), "TenantCode", "nfa")
                .put("LongName", "Northern Forest Alliance");

        SwipeRefreshLayout ptr = (SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout);
        pullToRefresh(ptr);

        assertEquals("Northern Forest Alliance", rowTitle(activity, 2));
        // The spinner must stop once the refresh is done.
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void aFingerDragOnTheEmptyListFetchesTheCatalogAgain() {
        // the catalog the app fetched as it started (landed before the test) is dropped
        StubServer.stop();
        // With the server stopped and both the stored and cached catalog cleared, the list opens
        // with its empty view.
        PreferencesManager.clearTenantCatalog(app());
        NetworkManager.getInstance().clearAllCachedData();
        OrgListActivity activity = open(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tenantListNoItems).getVisibility());

        StubServer.start();
        // A downward drag: down at y=100, fifteen moves every 20 px from 120 to 400 timed t+y ms,
        // then up at 400, all at x=160.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, 160, 400, 0));
        // The main looper runs one second ahead so the spinner animation plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric plays the spinner's animation but calls no onAnimationEnd on its view, where
        // the layout calls its refresh listener: call it as drawing the last frame does
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(activity.findViewById(R.id.ptr_layout), "mCircleView"), "onAnimationEnd");
        idle();

        // The refetched catalog fills the list in the no-credentials layout.
        assertEquals(List.of("_INSTRUCTIONS", "KASA", "NFA", "RDA"), rows(activity));
    }
}
