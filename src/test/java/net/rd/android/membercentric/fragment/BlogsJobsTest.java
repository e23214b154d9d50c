/*
 * Checks the blog list reached from the drawer and the entry pager behind it. This covers the
 * order under each sort button, the "mine" view and its drafts marker row, community lists,
 * search, paging with a load-more marker row, pull-to-refresh, the fields of an entry page,
 * recommending, and deleting a draft. Tests change the stub server's stored entries to set up each
 * case, then read the list through titles. titles reports marker rows by their tags, such as
 * _UNPUBLISHED and _LOADMORE. The @Before method logs in first.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.activity.CommunityActivity;
import net.rd.android.membercentric.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import stubserver.StubServer;

/**
 * Issue 7, the blog lists and the entry pager, from the drawer's "Blogs" (after login as Ann, KASA).
 */
public class BlogsJobsTest extends BlogsTestCase {

    /**
     * Further seeded entry titles. Together with the BlogsTestCase constants they spell out the
     * expected orders.
     */
    private static final String MICRO = "New microscope line for classrooms", MENTOR = "Mentoring new administrators",
            PARTNER = "Partner pricing for member schools";

    @Before
    public void logInFirst() throws Exception {
        logInAnn();
    }

    @Test
    public void drawerOpensTheMostRecentEntriesOfTheOrganization() {
        MainActivity main = openBlogs();
        // published entries of KASA that Ann may read, newest first; no drafts, no other tenant
        assertEquals(Arrays.asList(TRIP, LAB, BUDGET, MENTOR, MICRO, PARTNER, OUTDOOR), titles(main));
        View row = rows(list(root(main))).get(1);
        assertEquals("Ann Lee", text(row, R.id.byline));
        // the preview is the body without its markup
        assertTrue(text(row, R.id.body).startsWith("Before the first lab, check eye wash stations, goggles"));
    }

    @Test
    public void sortButtonsFetchTopRatedAndMostRead() {
        MainActivity main = openBlogs();
        // Each sort button fetches again, and the server returns a different order for each.
        click(root(main), R.id.topRated);
        assertEquals(Arrays.asList(MENTOR, LAB, OUTDOOR, BUDGET, TRIP, MICRO, PARTNER), titles(main));
        click(root(main), R.id.popular);
        assertEquals(Arrays.asList(BUDGET, OUTDOOR, LAB, MICRO, MENTOR, TRIP, PARTNER), titles(main));
    }

    @Test
    public void mineListsOwnEntriesUnderARowThatOpensTheDrafts() {
        MainActivity main = openBlogs();
        click(root(main), R.id.mine);
        // "mine" puts the drafts marker row first, then the member's own published entries.
        assertEquals(Arrays.asList("_UNPUBLISHED", LAB, OUTDOOR), titles(main));
        Activity drafts = tapRow(main, "_UNPUBLISHED");
        assertEquals(app().getString(R.string.BlogsActivityLabelUnpublished), ((BlogsActivity) drafts).getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Draft: conference recap", "Draft: lab budget request", "Draft: robotics club kickoff",
                "Draft: summer reading list"), titles(drafts));
        // The drafts list hides the sort buttons.
        assertEquals(View.GONE, drafts.findViewById(R.id.buttonsContainer).getVisibility());
    }

    @Test
    public void communityBlogsRowListsTheCommunitysEntries() {
        // Starts the community screen straight from its key, without going through the drawer.
        Intent intent = new Intent(app(), CommunityActivity.class).putExtra("CommunityKey", "20000000-0000-4000-8000-000000000002");
        Activity community = start(CommunityActivity.class, intent);
        assertEquals("2 blog entries", text(root(community), R.id.blogsCount));
        click(root(community), R.id.blogsRow);
        Activity blogs = next(community);
        assertEquals(Arrays.asList(TRIP, LAB), titles(blogs));
        // A community's blog list also hides the sort buttons.
        assertEquals(View.GONE, blogs.findViewById(R.id.buttonsContainer).getVisibility());
    }

    @Test
    public void searchShowsMatchingEntriesAndClosingItShowsAllAgain() throws Exception {
        MainActivity main = openBlogs();
        // An upper-case query still matches, so the search ignores case. settle lets the search
        // finish before the list is read.
        search(main, "MICROSCOPE");
        settle();
        assertEquals(Arrays.asList(MICRO), titles(main));
        menuItem(main, R.id.search).collapseActionView();
        settle();
        // Collapsing the search view brings back all 7 entries.
        assertEquals(7, titles(main).size());
    }

    @Test
    public void loadMoreRowFetchesTheNextPage() throws Exception {
        // 31 copies plus 7 seeded entries make 38. The first page holds 30 entries plus the
        // _LOADMORE row at index 30, and the tap appends the other 8.
        addCopies(OUTDOOR, "Old note ", 31);
        MainActivity main = openBlogs();
        assertEquals(31, titles(main).size());
        assertEquals("_LOADMORE", titles(main).get(30));
        tapRow(main, "_LOADMORE");
        assertEquals(38, titles(main).size());
        assertFalse(titles(main).contains("_LOADMORE"));
    }

    @Test
    public void pullToRefreshShowsWhatWasPostedMeanwhile() throws Exception {
        MainActivity main = openBlogs();
        // Stamping OUTDOOR with the server's current time makes it the newest, so after a refresh
        // it should be first.
        stored(OUTDOOR).put("CreatedOn", StubServer.now());
        pullToRefresh(main);
        assertEquals(OUTDOOR, titles(main).get(0));
        // The refresh spinner must stop once the reload ends.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.ptr_layout)).isRefreshing());
    }

    @Test
    public void entryShowsBodyAuthorDateAndCounts() {
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), LAB);
        View page = page(detail);
        assertEquals(LAB, detail.getSupportActionBar().getTitle());
        assertEquals(LAB, text(page, R.id.descriptionTitle));
        assertEquals("Ann Lee", text(page, R.id.authorName));
        assertTrue(text(page, R.id.date).matches("May 2[01], 2024 at .*")); // 14:30 UTC, in the device's zone
        // string fills [n] into the plural label, here with 2 recommendations and 2 comments.
        assertEquals(string(R.string.BlogRecommendationsCountLabel, 2), text(page, R.id.descriptionRecommendations));
        assertEquals(string(R.string.BlogCommentsCountLabel, 2), text(page, R.id.commentsButton));
        // With exactly one link, the singular label is used instead of the [n] form.
        assertEquals(app().getString(R.string.BlogRelatedLinksCountLabelOne), text(page, R.id.relatedLinksButton));
        // The HTML loaded into the WebView keeps the body's markup, and a line break is expected
        // between the closing paragraph and the following text.
        String html = shadowOf((WebView) page.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<b>eye wash stations</b>") && html.contains("</p><br>Post the checklist"));
    }

    @Test
    public void recommendationIsTakenBackAndGivenAgain() throws Exception {
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), BUDGET);
        // BUDGET is already recommended by the logged-in member, so the menu item offers to take
        // it back.
        assertEquals(app().getString(R.string.MenuItemUnrecommend), menuItem(detail, R.id.recommend).getTitle());
        tapMenu(detail, R.id.recommend);
        // Taking it back empties Recommenders on the server and sets the label to 0.
        assertEquals(0, stored(BUDGET).getJSONArray("Recommenders").length());
        assertEquals(string(R.string.BlogRecommendationsCountLabel, 0), text(page(detail), R.id.descriptionRecommendations));
        tapMenu(detail, R.id.recommend);
        // Recommending again stores the member's key, and the singular label appears.
        assertEquals("10000000-0000-4000-8000-000000000001", stored(BUDGET).getJSONArray("Recommenders").get(0));
        assertEquals(app().getString(R.string.BlogRecommendationsCountLabelOne), text(page(detail), R.id.descriptionRecommendations));
    }

    @Test
    public void deletingADraftShowsTheNextOneAndLaterListsLackIt() throws Exception {
        MainActivity main = openBlogs();
        click(root(main), R.id.mine);
        Activity drafts = tapRow(main, "_UNPUBLISHED");
        BaseActivity detail = (BaseActivity) tapRow(drafts, "Draft: lab budget request");
        // The delete item is visible only on an own entry, here a draft.
        assertTrue(menuItem(detail, R.id.delete).isVisible());
        tapMenu(detail, R.id.delete);
        answer(detail, true);
        assertNull(stored("Draft: lab budget request"));
        // After the delete, the pager shows the next draft in place of the removed one.
        assertEquals("Draft: robotics club kickoff", text(page(detail), R.id.descriptionTitle));
        // Resuming the drafts list reloads it without the deleted draft.
        back(drafts);
        assertEquals(Arrays.asList("Draft: conference recap", "Draft: robotics club kickoff", "Draft: summer reading list"), titles(drafts));
    }
}
