package net.rd.android.membercentric.fragment;

import static net.rd.android.membercentric.fragment.LibraryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The rules and error paths the library jobs rest on: the load-more row, collection search, a lost session, refused changes.
 */
public class LibraryRulesTest extends ServerTestCase {

    @Before
    public void logInFirst() throws Exception {
        logInAnn();
    }

    /** The entry just above "Load more" opens with only real documents in the pager. */
    @Test
    public void entryAboveLoadMoreOpensWithoutALoadMorePage() {
        Activity a = library(SCIENCE);
        String last = shown(a, R.id.title).get(30);
        click(a, last);
        Activity d = start(LibraryEntryDetailActivity.class, next());

        assertEquals(30, app().getLibraryDocuments().size());
        assertEquals(last, text(page(d, last), R.id.descriptionTitle));
    }

    /** A collection search with no match says so; clearing it brings the list back. */
    @Test
    public void collectionSearchWithoutMatchShowsNoItemsUntilCleared() {
        Activity c = collection("Latest Entries");
        search(c, "zebra");
        settle();
        assertEquals(View.VISIBLE, c.findViewById(R.id.libraryEntriesNoItems).getVisibility());

        MenuItem item = menuItem(c, R.id.search);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("", false);
        settle();
        assertEquals(View.GONE, c.findViewById(R.id.libraryEntriesNoItems).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.libraryEntriesListView).getVisibility());
    }

    /** After a search is closed, rows fetched by "Load more" still open. */
    @Test
    public void rowLoadedAfterASearchOpens() {
        Activity c = collection("Latest Entries");
        ListView lv = (ListView) c.findViewById(R.id.libraryEntriesListView);
        search(c, "unit");
        settle();
        MenuItemCompat.collapseActionView(menuItem(c, R.id.search));
        settle();
        clickRow(lv, 30);
        settle();
        assertEquals(36, lv.getAdapter().getCount());

        clickRow(lv, 35);
        assertNotNull(next());
        assertEquals(36, app().getLibraryDocuments().size());
    }

    /** A lost session on the list or on a change asks for the login again. */
    @Test
    public void expiredSessionPromptsForLogin() {
        View p = document(LAB);
        Activity d = current;
        StubServer.expireTokens();
        tapMenu(d, R.id.recommend);
        assertNotNull(((FragmentActivity) d).getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
        assertEquals("2 recommendations", text(p, R.id.descriptionRecommendations));

        Activity main = libraries();
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
    }

    /** A comment or link the server refuses (the document is gone) is not shown, and the user is told. */
    @Test
    public void refusedCommentAndLinkAreNotShown() {
        View p = document(PHOTO);
        StubServer.remove(StubServer.data("library").optJSONArray("Documents"), "Title", PHOTO);

        p.findViewById(R.id.fabAddComment).performClick();
        typeIntoDialog("Lost?");
        assertEquals("Unable to save the comment.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown(p, R.id.body).size());

        p.findViewById(R.id.fabAddRelated).performClick();
        typeIntoDialog("http://example.org/gone");
        assertEquals("Unable to save the related link.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shown(p, R.id.label).size());
    }
}
