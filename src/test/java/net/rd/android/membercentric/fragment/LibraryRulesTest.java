package net.rd.android.membercentric.fragment;

import static net.rd.android.membercentric.fragment.LibraryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.LibraryCollectionActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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

    /** A screen left while its first load, a "Load more" or a refresh runs shows that load on return, with no loading dialog left. */
    @Test
    public void loadCancelledByAPauseEndsAndRunsAgainOnReturn() {
        ActivityController<MainActivity> libraries = pausedWhileLoading(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("SelectedItem", "library"));
        Activity main = libraries.get();
        assertEquals(3, shown(main, R.id.name).size());
        assertNull(loadingDialog(main));

        click(main, "Latest Entries");
        ActivityController<LibraryCollectionActivity> collection = pausedWhileLoading(LibraryCollectionActivity.class, next());
        ListView lv = (ListView) collection.get().findViewById(R.id.libraryEntriesListView);
        assertEquals(31, lv.getCount());
        assertNull(loadingDialog(collection.get()));
        lv.performItemClick(lv.getAdapter().getView(30, null, lv), 30, 30);
        collection.pause().resume();
        idle();
        assertEquals(36, lv.getCount());

        click(main, SCIENCE);
        ActivityController<LibraryEntriesActivity> entries = pausedWhileLoading(LibraryEntriesActivity.class, next());
        Activity a = entries.get();
        assertEquals(30, shown(a, R.id.date).size());
        assertNull(loadingDialog(a));

        View more = a.getWindow().getDecorView().findViewWithTag("_LOADMORE");
        more.performClick();
        entries.pause();
        assertEquals(View.GONE, more.findViewById(R.id.progress).getVisibility());
        entries.resume();
        idle();
        assertEquals(32, shown(a, R.id.date).size());

        StubServer.remove(StubServer.data("library").optJSONArray("Libraries"), "LibraryName", SCIENCE);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.findViewById(R.id.ptr_layout), "mListener").onRefresh();
        libraries.pause().resume();
        idle();
        assertEquals(2, shown(main, R.id.name).size());
        // a return with no fetch cancelled fetches nothing
        StubServer.remove(StubServer.data("library").optJSONArray("Libraries"), "LibraryName", shown(main, R.id.name).get(0));
        libraries.pause().resume();
        idle();
        assertEquals(2, shown(main, R.id.name).size());
    }

    /** An author whose picture address is empty shows no photo, and the page opens. */
    @Test
    public void authorWithEmptyPictureAddressOpens() throws Exception {
        StubServer.find(StubServer.data("core").getJSONArray("Members"), "ContactKey", CHO).getJSONObject("Profile").put("PictureUrl", "");
        assertEquals("Cho Tanaka", text(document(LAB), R.id.authorName));
    }

    /** A page whose document is no longer stored ignores favorite and recommend. */
    @Test
    public void favoriteAndRecommendWithoutDocumentDoNothing() throws Exception {
        document(LAB);
        Activity d = current;
        app().setLibraryDocuments(null);
        controller(d).pause().resume();
        tapMenu(d, R.id.favorite);
        tapMenu(d, R.id.recommend);
        assertFalse(doc(LAB).getJSONArray("FavoritedBy").toString().contains(ANN));
        assertEquals(2, doc(LAB).getJSONArray("RecommendedBy").length());
    }

    /** Builds the screen, pauses it before its first load arrives, then resumes it. */
    static <T extends Activity> ActivityController<T> pausedWhileLoading(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        c.pause().resume().visible();
        idle();
        return c;
    }

    static Object loadingDialog(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("LoadingDialog");
    }
}
