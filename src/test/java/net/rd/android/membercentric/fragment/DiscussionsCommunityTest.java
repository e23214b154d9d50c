/*
 * Tests the community screen opened from the drawer and the members list it leads to, against the
 * stub server data for SCIENCE. The counts on the screen are checked against server counters, and
 * each row is checked for the screen and extra it starts. The members list is checked for paging,
 * search, opening a profile, and loads broken by a pause or a server failure. The pause tests swap
 * ShadowPausedAsyncTask's executor: a list's add holds started tasks unrun, and Runnable::run then
 * lets later tasks run at once.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.AnnouncementsActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.activity.CommunityActivity;
import net.rd.android.membercentric.activity.CommunityMembersActivity;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The community screen (from the drawer) and its members.
 */
public class DiscussionsCommunityTest extends DiscussionsTestCase {

    /**
     * Builds the expected label from the server's counter. For n of 1 it uses the fixed singular
     * text. Otherwise it puts n into the plural pattern, so 3 gives "3 documents" and 0 gives "0
     * documents".
     */
    private static String count(String counter, String one, String many) {
        int n = StubServer.count(counter, "kasa", SCIENCE);
        return n == 1 ? one : many.replace("[n]", String.valueOf(n));
    }

    /**
     * Clicks the row and reads the next started intent without building its screen, so the same
     * activity stays usable for the next row.
     */
    private static void assertOpens(Activity a, int rowId, Class<?> screen, String extra, String value) {
        a.findViewById(rowId).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
    }

    @Test
    public void communityShowsItsDescriptionAndCountsAndRefreshes() throws Exception {
        logInAnn();
        MainActivity main = openCommunity(SCIENCE);

        assertEquals("Science Teachers Network", main.getSupportActionBar().getSubtitle());
        assertEquals("Open to all members: share lessons and lab ideas.", text(main, R.id.description).trim());
        assertEquals("5 members", text(main, R.id.membersCount));
        assertEquals("3 posts", text(main, R.id.discussionsCount));
        assertEquals(count("DocumentCount", "1 document", "[n] documents"), text(main, R.id.libraryCount));
        assertEquals(count("BlogCount", "1 blog entry", "[n] blog entries"), text(main, R.id.blogsCount));

        // A new post dated now, added by another member, should raise the post count from 3 to 4
        // after the refresh.
        addPost(SCIENCE_DISCUSSION, BOB, "Fresh news", StubServer.now());
        pullToRefresh(main);
        assertEquals("4 posts", text(main, R.id.discussionsCount));
    }

    @Test
    public void openingACommunityNotSubscribedToSubscribesToItsDiscussion() throws Exception {
        logInAnn();
        String vendors = "20000000-0000-4000-8000-000000000003";
        JSONObject community = StubServer.find(StubServer.data("core").getJSONArray("Communities"), "CommunityKey", vendors);
        // Before opening, the community's Subscribers does not include the logged-in member.
        // Opening the screen adds the member on the server.
        assertFalse(StubServer.contains(community.getJSONArray("Subscribers"), ANN));

        openCommunity(vendors);

        assertTrue(StubServer.contains(community.getJSONArray("Subscribers"), ANN));
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        logInAnn();
        MainActivity main = openCommunity(SCIENCE);

        assertOpens(main, R.id.membersRow, CommunityMembersActivity.class, "CommunityName", "Science Teachers Network");
        assertOpens(main, R.id.discussionsRow, DiscussionsActivity.class, "DiscussionKey", SCIENCE_DISCUSSION);
        assertOpens(main, R.id.libraryRow, LibraryEntriesActivity.class, "LibraryKey", "22000000-0000-4000-8000-000000000002");
        assertOpens(main, R.id.blogsRow, BlogsActivity.class, "CommunityKey", SCIENCE);
        assertOpens(main, R.id.announcementsRow, AnnouncementsActivity.class, "CommunityKey", SCIENCE);
    }

    @Test
    public void communityOpenedFromALibraryShowsItsName() throws Exception {
        logInAnn();
        // Also passes the community name, as a library screen would when it starts this one.
        Intent intent = new Intent(app(), CommunityActivity.class).putExtra("CommunityKey", SCIENCE)
                .putExtra("CommunityName", "Science Teachers Network");
        AppCompatActivity community = start(CommunityActivity.class, intent);

        assertEquals("Science Teachers Network", community.getSupportActionBar().getSubtitle());
        assertEquals("5 members", text(community, R.id.membersCount));
    }

    /** Science Teachers Network with 35 more members, Zed Member 01..35. */
    private static void addMembers() throws Exception {
        JSONArray members = StubServer.data("core").getJSONArray("Members");
        JSONObject community = StubServer.find(StubServer.data("core").getJSONArray("Communities"), "CommunityKey", SCIENCE);
        for (int i = 1; i <= 35; i++) {
            // Zero-padding keeps the keys unique and the names in order. For i = 7 the name is
            // "Member 07", shown as "Zed Member 07", which sorts after all the seeded members.
            String key = String.format("19000000-0000-4000-8000-%012d", i);
            String name = String.format("Member %02d", i);
            members.put(new JSONObject().put("ContactKey", key).put("Tenants", new JSONArray().put("kasa"))
                    .put("Profile", new JSONObject().put("DisplayName", "Zed " + name).put("FirstName", "Zed").put("LastName", name)));
            // Each key is also added to the community's member list, which then has 40 members.
            community.getJSONArray("Members").put(key);
        }
    }

    /**
     * Clicks the members row, then builds the screen from the last started intent, without pausing
     * the community screen.
     */
    private static Activity openMembers() {
        MainActivity main = openCommunity(SCIENCE);
        main.findViewById(R.id.membersRow).performClick();
        return start(next());
    }

    @Test
    public void membersListLoadsMore() throws Exception {
        addMembers();
        logInAnn();
        Activity members = openMembers();

        assertEquals("Science Teachers Network", ((AppCompatActivity) members).getSupportActionBar().getSubtitle());
        List<String> names = labels(members.findViewById(R.id.membersListView), R.id.name);
        // The first page is 30 names sorted by display name, then the _LOADMORE row at index 30,
        // 31 rows in all.
        assertEquals(Arrays.asList("Acme Lab Supplies", "Ann Lee", "Bob Martin", "Cho Tanaka", "Devi Rao", "Zed Member 01"), names.subList(0, 6));
        assertEquals(31, names.size());
        assertEquals("_LOADMORE", names.get(30));

        // Loading more appends the last 10 names, giving 40, the last of them "Zed Member 35".
        tapRow(members, R.id.membersListView, R.id.name, "_LOADMORE");

        names = labels(members.findViewById(R.id.membersListView), R.id.name);
        assertEquals(40, names.size());
        assertEquals("Zed Member 35", names.get(39));
    }

    @Test
    public void membersSearchAndOpenAProfile() throws Exception {
        logInAnn();
        Activity members = openMembers();
        SearchView search = (SearchView) MenuItemCompat.getActionView(menuItem(members, R.id.search));

        // The query is submitted (true). The lower-case text matches only one member.
        search.setQuery("tanaka", true);
        settle();
        assertEquals(Arrays.asList("Cho Tanaka"), labels(members.findViewById(R.id.membersListView), R.id.name));

        ((android.widget.ListView) members.findViewById(R.id.membersListView)).performItemClick(
                rows(members.findViewById(R.id.membersListView)).get(0), 0, 0);
        // Tapping the result starts the profile screen with that member's contact key.
        Intent profile = shadowOf(members).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(CHO, profile.getStringExtra("ContactKey"));
    }

    @Test
    public void membersLeftWhileTheFirstPageLoadsLoadOnReturn() throws Exception {
        logInAnn();
        openCommunity(SCIENCE).findViewById(R.id.membersRow).performClick();
        // the loads started from here are held: still running when the screen pauses
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        Activity members = start(next());

        controller(members).pause();
        // Direct execution is restored before resume, so the reload on return runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller(members).resume();
        idle();

        // After the return, no loading dialog remains and the five seeded members are listed.
        assertNull(((AppCompatActivity) members).getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertEquals(Arrays.asList("Acme Lab Supplies", "Ann Lee", "Bob Martin", "Cho Tanaka", "Devi Rao"),
                labels(members.findViewById(R.id.membersListView), R.id.name));
    }

    @Test
    public void loadMoreLeftWhileItRunsLoadsOnReturn() throws Exception {
        addMembers();
        logInAnn();
        Activity members = openMembers();
        // Holds the load-more task so that it is still pending when the screen pauses.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        tapRow(members, R.id.membersListView, R.id.name, "_LOADMORE");

        controller(members).pause();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller(members).resume();
        idle();
        // The page lost to the pause is loaded on return, bringing the list to 40.
        assertEquals(40, labels(members.findViewById(R.id.membersListView), R.id.name).size());
    }

    @Test
    public void failedLoadMoreKeepsTheListAndTheNextTapLoadsThatPage() throws Exception {
        addMembers();
        logInAnn();
        Activity members = openMembers();
        JSONObject community = StubServer.find(StubServer.data("core").getJSONArray("Communities"), "CommunityKey", SCIENCE);
        // Keeps the removed key array so it can be put back later.
        JSONArray keys = (JSONArray) community.remove("Members"); // the API fails the request

        tapRow(members, R.id.membersListView, R.id.name, "_LOADMORE");
        // The failed load leaves the list visible, with its 31 rows.
        assertEquals(View.VISIBLE, members.findViewById(R.id.membersListView).getVisibility());
        assertEquals(31, labels(members.findViewById(R.id.membersListView), R.id.name).size());

        // With the keys restored, the next tap loads the same page again. Page one holds 5 seeded
        // members plus Zed 01 to 25, so index 35 holding "Zed Member 31" shows that no page was
        // skipped.
        community.put("Members", keys);
        tapRow(members, R.id.membersListView, R.id.name, "_LOADMORE");
        List<String> names = labels(members.findViewById(R.id.membersListView), R.id.name);
        assertEquals(40, names.size());
        assertEquals("Zed Member 31", names.get(35));
    }
}
