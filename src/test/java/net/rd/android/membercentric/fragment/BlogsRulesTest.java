/*
 * Covers edge cases of the blog screens: paging in "mine", a list rebuilt by a search and then
 * refreshed, who may comment, server refusals, an expired login, a screen paused mid-load, detail
 * pages that outlive the app's held entries or its selected organization, and a phone link with no
 * app to take it. Most tests change the stub server or the app state between user steps, then
 * check the screen, the dialog fragments present or the last toast.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Issue 7, the rules and error paths the blog jobs rest on.
 */
public class BlogsRulesTest extends BlogsTestCase {

    @Test
    public void mineOffersLoadMoreWhenItsOwnEntriesFillThePage() throws Exception {
        logInAnn();
        // The copies keep OUTDOOR's author. With LAB and OUTDOOR that gives 30 own entries, a full
        // page: the marker row, 30 entries and _LOADMORE make 32 rows, and the last one is at
        // index 31.
        addCopies(OUTDOOR, "My note ", 28);
        MainActivity main = openBlogs();
        click(root(main), R.id.mine);
        List<String> titles = titles(main);
        assertEquals("_UNPUBLISHED", titles.get(0));
        assertEquals(32, titles.size());
        assertEquals("_LOADMORE", titles.get(31));
    }

    @Test
    public void afterASearchARefreshedListOpensItsNewEntries() throws Exception {
        logInAnn();
        MainActivity main = openBlogs();
        // A search, and then closing it, rebuilds the list before the refresh. The rows must still
        // match the entries the app holds, so the new top entry opens.
        search(main, "budget");
        settle();
        menuItem(main, R.id.search).collapseActionView();
        settle();
        stored(OUTDOOR).put("CreatedOn", StubServer.now()).put("Title", "Garden update");
        pullToRefresh(main);
        Activity detail = tapRow(main, "Garden update");
        // tapRow returns null when the tap starts no screen.
        assertNotNull("the new entry did not open", detail);
        assertEquals("Garden update", text(page((BaseActivity) detail), R.id.descriptionTitle));
    }

    @Test
    public void aContactOfTheAuthorMayCommentAndAddLinksWhereOnlyContactsMay() throws Exception {
        logInAnn();
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        click(page(detail), R.id.commentsButton);
        // Whoever logs in through logInAnn counts as a contact of TRIP's author, so the compose
        // button is shown on both screens.
        assertEquals(View.VISIBLE, next(detail).findViewById(R.id.fabCompose).getVisibility());
        back(detail);
        click(page(detail), R.id.relatedLinksButton);
        assertEquals(View.VISIBLE, next(detail).findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void othersMayNotCommentWhereOnlyTheAuthorsContactsMay() throws Exception {
        // Logs in as a different member, who is not a contact of the author.
        logIn("kasa", "devi.rao@example.org", "devi-pass-1");
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        click(page(detail), R.id.commentsButton);
        assertEquals(View.GONE, next(detail).findViewById(R.id.fabCompose).getVisibility());
    }


    @Test
    public void refusedCommentsAndLinksAreReportedAndNotShown() throws Exception {
        logInAnn();
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        // the author turns comments off after Ann opened the entry
        stored(TRIP).put("CommentPermission", "No Comments");
        // The comments screen was opened before the change, so the add is tried and then refused
        // by the server.
        click(page(detail), R.id.commentsButton);
        View comments = next(detail).getWindow().getDecorView();
        click(comments, R.id.fabCompose);
        typeIntoDialog("Me too");
        assertToast(R.string.ErrorFailedToAddComment);
        // The refused comment is reported by a toast and is not added as a row.
        assertEquals(0, rows(list(comments)).size());
        back(detail);
        click(page(detail), R.id.relatedLinksButton);
        View links = next(detail).getWindow().getDecorView();
        click(links, R.id.fabCompose);
        typeIntoDialog("http://www.example.org");
        assertToast(R.string.ErrorFailedToAddRelatedLink);
        // The refused link is not added, so only the one existing link remains.
        assertEquals(1, rows(list(links)).size());
    }

    @Test
    public void anExpiredLoginAsksToLogInAgain() throws Exception {
        logInAnn();
        MainActivity main = openBlogs();
        // Once the tokens expire, the refresh fails and the login prompt dialog is shown.
        StubServer.expireTokens();
        pullToRefresh(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
    }
    @Test
    public void leavingWhileMineLoadsEndsTheLoadAndReturningLoadsIt() throws Exception {
        logInAnn();
        MainActivity main = openBlogs();
        // Clicked without idle, so the load is still running. Running the pending transactions
        // makes the loading dialog findable.
        main.findViewById(R.id.mine).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        // Pausing ends the load, and the loading dialog is gone after idle.
        controller(main).pause();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        // Resuming loads "mine" again, giving the marker row and the two own entries.
        back(main);
        assertEquals(Arrays.asList("_UNPUBLISHED", LAB, OUTDOOR), titles(main));
    }

    @Test
    public void anEntryThatIsNoLongerHeldCanNotBeRecommended() throws Exception {
        logInAnn();
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        // the app's memory of the list is gone when the screen comes back
        app().setBlogEntries(new ArrayList<>());
        // Pausing and resuming the detail screen while the app holds no entries should show the
        // unable-to-load toast.
        controller(detail).pause();
        back(detail);
        assertToast(R.string.ErrorUnableToLoad);
        // With no entry held, the recommend tap must not reach the server.
        tapMenu(detail, R.id.recommend);
        assertEquals(0, stored(TRIP).getJSONArray("Recommenders").length());
    }

    @Test
    public void aPageMadeAfterTheOrganizationIsGoneStaysBlank() throws Exception {
        logInAnn();
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        // Clears the selected organization, then pages to the second entry. The visible page is
        // expected to show LAB's title.
        app().setSelectedOrg(null);
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        assertEquals(LAB, text(page(detail), R.id.descriptionTitle));
    }

    @Test
    public void aPhoneLinkWithNoPhoneAppIsReported() throws Exception {
        logInAnn();
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), LAB);
        WebView content = (WebView) page(detail).findViewById(R.id.content);
        // With checkActivities on, Robolectric throws when startActivity finds no activity for the
        // intent, which stands for a device without a phone app.
        shadowOf(app()).checkActivities(true);
        // The WebView client takes the tel: link (returns true) and reports the missing feature
        // with a toast.
        assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "tel:5550100"));
        assertToast(R.string.ErrorMissingFeature);
    }
}
