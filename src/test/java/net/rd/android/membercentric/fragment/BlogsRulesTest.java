package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.MainActivity;

import org.junit.Test;

import java.util.List;

import stubserver.StubServer;

/**
 * Issue 7, the rules and error paths the blog jobs rest on.
 */
public class BlogsRulesTest extends BlogsTestCase {

    @Test
    public void mineOffersLoadMoreWhenItsOwnEntriesFillThePage() throws Exception {
        logInAnn();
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
        search(main, "budget");
        settle();
        menuItem(main, R.id.search).collapseActionView();
        settle();
        stored(OUTDOOR).put("CreatedOn", StubServer.now()).put("Title", "Garden update");
        pullToRefresh(main);
        Activity detail = tapRow(main, "Garden update");
        assertNotNull("the new entry did not open", detail);
        assertEquals("Garden update", text(page((BaseActivity) detail), R.id.descriptionTitle));
    }

    @Test
    public void aContactOfTheAuthorMayCommentAndAddLinksWhereOnlyContactsMay() throws Exception {
        logInAnn();
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        click(page(detail), R.id.commentsButton);
        assertEquals(View.VISIBLE, next(detail).findViewById(R.id.fabCompose).getVisibility());
        back(detail);
        click(page(detail), R.id.relatedLinksButton);
        assertEquals(View.VISIBLE, next(detail).findViewById(R.id.fabCompose).getVisibility());
    }

    @Test
    public void othersMayNotCommentWhereOnlyTheAuthorsContactsMay() throws Exception {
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
        click(page(detail), R.id.commentsButton);
        View comments = next(detail).getWindow().getDecorView();
        click(comments, R.id.fabCompose);
        typeIntoDialog("Me too");
        assertToast(R.string.ErrorFailedToAddComment);
        assertEquals(0, rows(list(comments)).size());
        back(detail);
        click(page(detail), R.id.relatedLinksButton);
        View links = next(detail).getWindow().getDecorView();
        click(links, R.id.fabCompose);
        typeIntoDialog("http://www.example.org");
        assertToast(R.string.ErrorFailedToAddRelatedLink);
        assertEquals(1, rows(list(links)).size());
    }

    @Test
    public void anExpiredLoginAsksToLogInAgain() throws Exception {
        logInAnn();
        MainActivity main = openBlogs();
        StubServer.expireTokens();
        pullToRefresh(main);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
    }
}
