/*
 * Drives the feed and help screens end to end against the stub server: each test logs in, opens
 * the main screen, taps a drawer item, then inspects list rows, detail pager pages or the intents
 * that taps start. Row positions count the sponsorship header as position 0, so article counts are
 * asserted as 1 plus the item count. Several tests edit the stub server's JSON before a pull or
 * before opening a screen, so the order "open, then change data, then pull" decides which data
 * each load sees. The shared field main holds the opened main screen for the helpers and
 * assertions that follow.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.RSSDetailActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;

import stubserver.StubServer;

/**
 * The news feeds, the help page and the sponsorship banners, from the drawer of the main screen
 * (Ann Lee logged into KASA, whose catalog entry lists an RSS feed, a Twitter feed and sponsors).
 */
public class FeedsJobsTest extends ServerTestCase {

    /** Opens the main screen as the login does, taps the drawer item and returns the list it shows. */
    private ListView open(String itemId, int listId) throws Exception {
        // Logs in again on every call, so a test may call open twice (as the banner and failure
        // tests do) and get a fresh main screen each time, replacing main.
        logInAnn();
        main = openAllDiscussions();
        tapDrawerItem(main, itemId);
        // A listId of 0 means the screen has no list to return, as for the help page, and the
        // caller reads views from main instead.
        return listId == 0 ? null : (ListView) main.findViewById(listId);
    }

    /** The row the list shows at the position (the sponsorship header is position 0). */
    private static View row(ListView list, int position) {
        // Builds the row from the adapter directly rather than from laid-out children, so any
        // position can be checked without scrolling; position 0 is the header while a sponsorship
        // banner exists.
        return list.getAdapter().getView(position, null, list);
    }

    private static String shown(String isoDate) {
        // Converts the UTC instant to the JVM default zone before formatting, so the expectation
        // follows the same default zone the test runs in rather than a fixed offset.
        return new DateTime(isoDate).withZone(DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a");
    }

    /** What a pull on the list does: the spinner shows and the layout calls its refresh listener. */
    private static void pull(SwipeRefreshLayout ptr) {
        // Turning the spinner on first makes the final check meaningful: it only passes if the
        // refresh path itself switches the spinner off by the time pullToRefresh returns.
        ptr.setRefreshing(true);
        pullToRefresh(ptr);
        assertFalse(ptr.isRefreshing());
    }

    private static JSONObject feed(String name) throws Exception {
        return StubServer.data("feeds").getJSONObject("Feeds").getJSONObject(name);
    }

    /** The pager page showing the article with this title. */
    private static View page(ViewPager pager, String title) {
        // Only scans the pager's current child views, so the article must already be laid out as a
        // page; an article outside the pager's loaded pages fails with the AssertionError below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.rssDetailTitle).equals(title)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    private RSSDetailActivity openArticle(ListView list, int position) {
        View row = row(list, position);
        // The item id passed equals the position, and the next recorded intent must target the
        // article pager, otherwise the class-name check fails before the activity is started.
        list.performItemClick(row, position, position);
        Intent intent = next();
        assertEquals(RSSDetailActivity.class.getName(), intent.getComponent().getClassName());
        return start(RSSDetailActivity.class, intent);
    }

    @Test
    public void rssFeedListsTheArticlesNewestFirst() throws Exception {
        ListView list = open("rss0", R.id.rssFeedListView);

        assertEquals(1, list.getHeaderViewsCount());
        // One header plus four articles; the first article is therefore at position 1 and the
        // third at position 3.
        assertEquals(1 + 4, list.getAdapter().getCount());
        View first = row(list, 1);
        assertEquals("Fall Conference registration is open", text(first, R.id.rssTitle));
        assertEquals(shown("2025-05-28T14:30:00Z"), text(first, R.id.rssDate));
        // the content, without its HTML
        assertEquals("Registration for the Fall Conference in Harrisburg is open. Programme and hotel: https://www.kasa.example.org/conference", text(first, R.id.rssBody));
        assertEquals("Board election results", text(row(list, 3), R.id.rssTitle));
    }

    @Test
    public void pullingTheRssListShowsNewArticles() throws Exception {
        ListView list = open("rss0", R.id.rssFeedListView);
        // Appended only after the first load, so it can show up only through the pull below; it
        // sorts to position 1 because it is the newest item.
        feed("kasa-news.rss").getJSONArray("Items").put(new JSONObject().put("Guid", "kasa-news-105")
                .put("Title", "Lab safety week").put("Link", "https://www.kasa.example.org/news/lab-safety")
                .put("Published", "2025-06-02T08:00:00Z").put("Description", "Check your goggles."));

        pull((SwipeRefreshLayout) main.findViewById(R.id.ptr_layout));

        assertEquals(1 + 5, list.getAdapter().getCount());
        assertEquals("Lab safety week", text(row(list, 1), R.id.rssTitle));
        assertEquals("Check your goggles.", text(row(list, 1), R.id.rssBody));
    }

    @Test
    public void tappingAnArticleOpensThePagerWithTheFeedName() throws Exception {
        ListView list = open("rss0", R.id.rssFeedListView);

        RSSDetailActivity detail = openArticle(list, 1);

        ActionBar ab = detail.getSupportActionBar();
        assertEquals("Fall Conference registration is open", ab.getTitle().toString());
        assertEquals("KASA News", ab.getSubtitle());
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        View page = page(pager, "Fall Conference registration is open");
        assertEquals(shown("2025-05-28T14:30:00Z"), text(page, R.id.rssDetailDate));
        TextView body = (TextView) page.findViewById(R.id.rssDetailBody);
        assertTrue(body.getText().toString().contains("Programme and hotel: https://www.kasa.example.org/conference"));
        // The body must carry a link span, not just the URL text, so the first span's URL is
        // compared.
        assertEquals("https://www.kasa.example.org/conference", body.getUrls()[0].getURL());

        // swiping to the next article
        pager.setCurrentItem(1);
        // The action bar title follows the page only after the page change has been processed,
        // hence the idle before the checks; the subtitle keeps the feed's name.
        idle();
        assertEquals("Science Teachers Network meets in June", ab.getTitle().toString());
        assertEquals("KASA News", ab.getSubtitle());
    }

    @Test
    public void theArticleButtonOpensItsSource() throws Exception {
        RSSDetailActivity detail = openArticle(open("rss0", R.id.rssFeedListView), 3);
        View page = page((ViewPager) detail.findViewById(R.id.pager), "Board election results");

        // The source link comes from the article's Link field, opened as an ACTION_VIEW intent.
        page.findViewById(R.id.rssDetailLink).performClick();

        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.kasa.example.org/news/board-election", view.getDataString());
    }

    @Test
    public void twitterFeedListsTheTweets() throws Exception {
        ListView list = open("twitter1", R.id.twitterFeedListView);

        // One banner header plus three tweets; the tweet's title view shows its formatted posting
        // time rather than a heading.
        assertEquals(1 + 3, list.getAdapter().getCount());
        View first = row(list, 1);
        assertEquals(shown("2025-05-28T15:00:00Z"), text(first, R.id.tweetTitle));
        TextView body = (TextView) first.findViewById(R.id.tweetBody);
        assertEquals("Fall Conference registration is open! https://www.kasa.example.org/conference", body.getText().toString());
        assertEquals("https://www.kasa.example.org/conference", body.getUrls()[0].getURL());
    }

    @Test
    public void pullingTheTwitterListShowsNewTweets() throws Exception {
        ListView list = open("twitter1", R.id.twitterFeedListView);
        feed("kasa-tweets.json").getJSONArray("Tweets").put(new JSONObject().put("Id", "1790000000000000004")
                .put("Text", "Lab safety week starts Monday.").put("Posted", "2025-06-01T09:30:00Z"));

        pull((SwipeRefreshLayout) main.findViewById(R.id.ptr_layout));

        assertEquals(1 + 4, list.getAdapter().getCount());
        assertEquals("Lab safety week starts Monday.", text(row(list, 1), R.id.tweetBody));
    }

    @Test
    public void helpPageShowsTheOrganisationSupportLink() throws Exception {
        open("about", 0);
        WebView wv = (WebView) main.findViewById(R.id.aboutContent);
        // Reads the HTML handed to loadDataWithBaseURL, the only content source the help screen's
        // WebView is checked against.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();

        assertTrue(page.data.contains("<a href=\"https://community.kasa.example.org/help\">https://community.kasa.example.org/help</a>"));
        assertTrue(page.data.contains("#support { display: block; }"));
        assertTrue(page.data.contains("&copy; " + Calendar.getInstance().get(Calendar.YEAR)));
        assertFalse(page.data.contains("{Support"));

        // tapping the support link opens it outside the app
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://community.kasa.example.org/help"));
        // Returning true from shouldOverrideUrlLoading keeps the WebView from loading the link
        // itself; instead a view intent for the same URL is started.
        assertEquals("https://community.kasa.example.org/help", next().getDataString());
    }

    @Test
    public void tappingTheSponsorshipBannerOpensTheSponsorsSite() throws Exception {
        ListView list = open("twitter1", R.id.twitterFeedListView);

        row(list, 0).performClick();

        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.labworks.example.com", view.getDataString());
    }

    /** Rules: the banner needs a "community-all" sponsorship on these lists; a link without scheme gets http://. */
    @Test
    public void sponsorshipBannerRules() throws Exception {
        JSONArray sponsorships = StubServer.data("core").getJSONArray("Tenants").getJSONObject(0).getJSONArray("Sponsorships");
        sponsorships.getJSONObject(0).put("ClickUrl", "www.labworks.example.com/spring");
        ListView list = open("rss0", R.id.rssFeedListView);
        row(list, 0).performClick();
        assertEquals("http://www.labworks.example.com/spring", next().getDataString());

        // With that sponsorship removed, the reopened list has no header, so its adapter count
        // falls to exactly the three tweets.
        sponsorships.remove(0);
        list = open("twitter1", R.id.twitterFeedListView);
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Rules: an article without content shows its description; one without date or link hides them. */
    @Test
    public void articlesWithoutContentDateOrLink() throws Exception {
        ListView list = open("rss0", R.id.rssFeedListView);
        assertEquals("The Science Teachers Network & guests meet on June 12. Ann Lee chairs the session.",
                text(row(list, 2), R.id.rssBody));
        // Position 4 is the last of the four articles; its date view is GONE rather than
        // INVISIBLE, so it takes no space.
        View undated = row(list, 4);
        assertEquals(View.GONE, undated.findViewById(R.id.rssDate).getVisibility());

        RSSDetailActivity detail = openArticle(list, 4);
        View page = page((ViewPager) detail.findViewById(R.id.pager), "Welcome to our new members");
        assertEquals(View.GONE, page.findViewById(R.id.rssDetailDate).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rssDetailLink).getVisibility());
        assertEquals("Cho Tanaka and Acme Lab Supplies joined this spring.", text(page, R.id.rssDetailBody));
    }

    /** Error paths: a feed the server cannot give shows the empty text; a failed refresh keeps the list. */
    @Test
    public void feedFailures() throws Exception {
        ListView list = open("rss0", R.id.rssFeedListView);
        // The feed is removed after a successful first load: the failed pull must leave the four
        // articles and the list visible.
        StubServer.data("feeds").getJSONObject("Feeds").remove("kasa-news.rss");
        pull((SwipeRefreshLayout) main.findViewById(R.id.ptr_layout));
        assertEquals(1 + 4, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Removed before the tweets screen is ever opened, so the first load fails; the list
        // hides, the empty text shows, the loading dialog is gone and the fragment stays attached.
        StubServer.data("feeds").getJSONObject("Feeds").remove("kasa-tweets.json");
        list = open("twitter1", R.id.twitterFeedListView);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.twitterFeedNoItems).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TwitterFeedFragment"));
    }

    /** Feeds left while their first load runs: the loading dialog goes with the pause, and the feed loads on return. */
    @Test
    public void feedsLeftWhileLoadingLoadWhenShownAgain() throws Exception {
        logInAnn();
        main = openAllDiscussions();
        // Full counts after each pause-while-loading show that the interrupted first load is
        // redone when the screen returns.
        pauseWhileLoading("rss0");
        assertEquals(1 + 4, ((ListView) main.findViewById(R.id.rssFeedListView)).getAdapter().getCount());
        pauseWhileLoading("twitter1");
        assertEquals(1 + 3, ((ListView) main.findViewById(R.id.twitterFeedListView)).getAdapter().getCount());
    }

    @Test
    public void articlePageAddedWithoutAContainerResumes() throws Exception {
        open("rss0", R.id.rssFeedListView);
        // Added with a tag but no container, so the fragment has no view parent; it must still
        // reach the resumed state.
        main.getSupportFragmentManager().beginTransaction().add(RSSDetailFragment.newInstance(0), "RSSDetailFragment").commitNow();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("RSSDetailFragment").isResumed());
    }
}
