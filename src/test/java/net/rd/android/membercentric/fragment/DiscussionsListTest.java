/*
 * Robolectric tests that drive the all-communities discussion list in MainActivity and the message
 * pager it opens, against the stub server's data. Each test logs in as Ann, opens the list, and
 * reads row subjects through subjects() from DiscussionsTestCase. Posts added with addPost go only
 * into the server's store, so they appear only after the screen loads again, for example by a
 * refresh. ANNS_POSTS is the baseline order: tests compare against it to show that searching,
 * pausing or a failed refresh leaves the list as it was first loaded.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * The discussion list (all communities, from the drawer) and a message in the pager.
 */
public class DiscussionsListTest extends DiscussionsTestCase {

    /**
     * Ann's seeded posts as the list shows them, newest first; the first row belongs to Bob in the
     * science network, and two entries share a subject apart from the reply prefix.
     */
    private static final List<String> ANNS_POSTS = Arrays.asList("Lab safety goggles", "Spring catalog",
            "Field trip permission forms", "RE:Budget meeting moved", "Budget meeting moved", "Partner day");

    @Test
    public void allCommunitiesListShowsMyCommunitiesPostsAndClearsTheNotification() throws Exception {
        logInAnn();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with id 0 so the final assertion can show that opening the list
        // cancels it.
        notifications.notify(0, new Notification.Builder(app()).setSmallIcon(R.drawable.nophoto).setContentTitle("New post").build());

        MainActivity main = openAllDiscussions();

        // newest first; another community's posts and a reply sent to someone else alone are left out
        assertEquals(ANNS_POSTS, subjects(main));
        // Only the first row's secondary fields are checked; it is the newest post, so its byline,
        // list name and preview pin down one record.
        View first = rows((ListView) main.findViewById(R.id.listMessagesListView)).get(0);
        assertEquals("Bob Martin", text(first, R.id.listMessageItemByline));
        assertEquals("Science Teachers Network Discussion", text(first, R.id.listMessageItemListName));
        // the preview without markup, entities or line breaks
        assertEquals("Our goggles are worn out. Any vendor & model you recommend?", text(first, R.id.listMessageItemBody));
        assertEquals("All Communities", main.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabCompose).getVisibility());
        // Zero notifications left proves that opening the list cleared the one posted above.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pullToRefreshShowsNewPosts() throws Exception {
        logInAnn();
        MainActivity main = openAllDiscussions();
        // Dated 2030, later than every seeded post, so it must sort to the top; it sits only in
        // the server store until the refresh.
        addPost(SCIENCE_DISCUSSION, BOB, "Fresh news", "2030-01-01T00:00:00Z");

        pullToRefresh(main);

        assertEquals("Fresh news", subjects(main).get(0));
        // 7 is the six rows of ANNS_POSTS plus the new post.
        assertEquals(7, subjects(main).size());
    }

    @Test
    public void loadMoreFetchesTheNextPage() throws Exception {
        // Thirty posts timestamped at seconds 10 through 39 of one minute, so "Old post 10" is the
        // oldest of all posts.
        for (int i = 10; i < 40; i++) {
            addPost(SCIENCE_DISCUSSION, BOB, "Old post " + i, "2020-01-01T00:00:" + i + "Z");
        }
        logInAnn();
        MainActivity main = openAllDiscussions();
        // The first page holds 30 posts and a "_LOADMORE" marker row at index 30, 31 rows in all,
        // because more than a page exists: 6 + 30 = 36 posts.
        assertEquals(31, subjects(main).size());
        assertEquals("_LOADMORE", subjects(main).get(30));

        // Tapping the marker row is what requests the next page.
        tapRow(main, R.id.listMessagesListView, R.id.listMessageItemTitle, "_LOADMORE");

        // All 36 posts now fit, so the marker row is gone and the oldest post, "Old post 10", is
        // last at index 35.
        assertEquals(36, subjects(main).size());
        assertEquals("Old post 10", subjects(main).get(35));
    }

    @Test
    public void searchFiltersTheListAndClearingRestoresIt() throws Exception {
        logInAnn();
        MainActivity main = openAllDiscussions();
        SearchView search = (SearchView) MenuItemCompat.getActionView(menuItem(main, R.id.search));

        // Submitting "budget" keeps only the two rows whose subject contains it, with the original
        // subject and the reply in their newest-first order.
        search.setQuery("budget", true);
        settle();
        assertEquals(Arrays.asList("RE:Budget meeting moved", "Budget meeting moved"), subjects(main));

        // An empty query, not submitted, is enough to bring back the full list.
        search.setQuery("", false);
        settle();
        assertEquals(ANNS_POSTS, subjects(main));

        // a post loaded after the search was cleared opens
        addPost(SCIENCE_DISCUSSION, BOB, "Fresh news", "2030-01-01T00:00:00Z");
        // After refreshing with the search cleared, the row is looked up by label and tapped; the
        // detail title must match, showing that the tapped position maps to the right post in the
        // new list.
        pullToRefresh(main);
        Activity detail = tapRow(main, R.id.listMessagesListView, R.id.listMessageItemTitle, "Fresh news");
        assertNotNull(detail);
        assertEquals("Fresh news", ((android.support.v7.app.AppCompatActivity) detail).getSupportActionBar().getTitle());
    }

    @Test
    public void listLeftWhileTheFirstLoadRunsLoadsOnReturn() throws Exception {
        logInAnn();
        // resumed, but not yet shown: the first load has not delivered
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("SelectedItem", "all-discussions")).create().start().postCreate(null).resume();
        // Pausing before the first load delivers, then idling, lets the pending load finish while
        // the screen is in the background.
        screen.pause();
        idle();
        screen.resume().visible();
        idle();

        // On return no loading dialog remains, and the rows are the full baseline list.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertEquals(ANNS_POSTS, subjects(screen.get()));
    }

    @Test
    public void listRestoredWithNoOrganisationSelectedResumes() throws Exception {
        logInAnn();
        // DiscussionsActivity opened directly for the science discussion through its DiscussionKey
        // extra.
        Intent intent = new Intent(app(), DiscussionsActivity.class).putExtra("DiscussionKey", SCIENCE_DISCUSSION);
        ActivityController<DiscussionsActivity> before = Robolectric.buildActivity(DiscussionsActivity.class, intent).setup();
        idle();
        Bundle saved = new Bundle();
        // Saves state into the bundle, then tears the screen down the way the system does before a
        // restore.
        before.pause().saveInstanceState(saved).stop().destroy();
        // the process was dropped: the app comes back with no organisation selected
        app().setSelectedOrg(null);

        // Rebuilds the same intent from the saved bundle while no organisation is selected.
        DiscussionsActivity after = Robolectric.buildActivity(DiscussionsActivity.class, intent).setup(saved).get();
        idle();

        // With no organisation, the restored screen is expected to finish itself rather than show
        // the list.
        assertTrue(after.isFinishing());
    }

    @Test
    public void messageShowsAuthorDateBodyAttachmentsAndOpensProfileLinksAndEmail() throws Exception {
        logInAnn();
        MainActivity main = openAllDiscussions();
        FragmentActivity detail = (FragmentActivity) tapRow(main, R.id.listMessagesListView, R.id.listMessageItemTitle, "Spring catalog");

        View page = visiblePage(detail, "DiscussionMessagesPagerFragment");
        assertEquals("Spring catalog", ((android.support.v7.app.AppCompatActivity) detail).getSupportActionBar().getTitle());
        assertEquals("Acme Lab Supplies", text(page, R.id.listMessageDetailAuthorName));
        // The expected text is built from the post's UTC time converted to the JVM default zone
        // with the same pattern, so the assertion holds in whatever zone the tests run.
        assertEquals(new DateTime("2024-05-09T09:00:00Z").withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy 'at' h:mm a"),
                text(page, R.id.listMessageDetailDate));
        WebView body = (WebView) page.findViewById(R.id.listMessageDetailBody);
        // Reads the HTML last handed to the WebView, which holds the body and the appended
        // attachment section.
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<p>Our spring catalog is out: <a href=\"https://www.example.com/catalog\">"));
        // Attachments are appended after a rule and a bold heading, one link per file pointing at
        // the stub server's host.
        assertTrue(html, html.endsWith("<hr><strong>Attachments</strong><p><a href=\"http://127.0.0.1:8089/images/catalog-cover.png\">catalog-cover.png</a></p>"));

        // a link opens outside the app
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://www.example.com/catalog"));
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://www.example.com/catalog"), link.getData());
        // a phone link with no phone app says so
        shadowOf(app()).checkActivities(true);
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tel:5550100"));
        assertToast(R.string.ErrorMissingFeature);
        // Turned off again so later starts in this test are not checked against installed
        // activities.
        shadowOf(app()).checkActivities(false);

        // the author's profile
        page.findViewById(R.id.listMessageDetailHeaderContainer).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("10000000-0000-4000-8000-000000000005", profile.getStringExtra("ContactKey"));

        // forward as email
        detail.findViewById(R.id.fabForwardAsEmail).performClick();
        Intent email = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Spring catalog", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The forwarded text starts with blank lines and a dashed separator, then the post's HTML
        // body.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n\n----------\n\n<p>Our spring catalog"));
    }

    @Test
    public void expiredLoginPromptsForLogin() throws Exception {
        logInAnn();
        MainActivity main = openAllDiscussions();
        // Expiring the tokens makes the next server call fail authentication.
        stubserver.StubServer.expireTokens();

        pullToRefresh(main);

        // The refresh brings up the login prompt, and the rows loaded earlier stay as they were.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog") != null);
        assertEquals(ANNS_POSTS, subjects(main));
    }
}
