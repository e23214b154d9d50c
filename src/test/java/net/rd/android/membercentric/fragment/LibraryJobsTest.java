/*
 * Drives the library screens against the StubServer data: the libraries list inside MainActivity,
 * one library's entries, the three collections and a document's detail pager. Each test logs in
 * first, opens a screen through the static helpers below, acts on views found by their shown text
 * or id, and checks both the screen and the stored server JSON, so a change is proven to reach the
 * server as well as the UI. Navigation is followed by reading the next started Intent and starting
 * its activity by hand, so a click must always come before next(). The helpers and the static
 * current field are shared state that LibraryRulesTest imports; document() is what sets current.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.CommunityActivity;
import net.rd.android.membercentric.activity.LibraryCollectionActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubserver.StubServer;

/**
 * The library jobs from the drawer (and a community's Library row), against the API stand-in, as Ann in KASA.
 */
public class LibraryJobsTest extends ServerTestCase {

    /**
     * This name is also the header row of its own entries list, which is why entry title lists
     * start with it and the newest document sits at index 1.
     */
    static final String SCIENCE = "Science Teachers Network Library";
    static final String LAB = "Lab Safety Checklist";          // Cho's, 2 files, 2 comments (Ann's, Bob's), 2 links
    static final String PHOTO = "Photosynthesis Lesson Plan";  // Ann's, no comments or links

    @Before
    public void logInFirst() throws Exception {
        // Every expectation below (which libraries are readable, whose comment is editable, the
        // favorites) depends on this login.
        logInAnn();
    }

    // ---- the jobs

    @Test
    public void librariesScreenShowsCollectionsAndReadableLibraries() {
        Activity main = libraries();

        // The three collection rows come before the libraries and are matched by their R.id.label
        // texts in layout order.
        assertEquals(list("Latest Entries", "Favorites", "My Entries"), shown(main, R.id.label));
        // Ann's: her communities' libraries and the open one; not the empty archive nor Early Career (not a member)
        assertEquals(list("Board of Directors Library", SCIENCE, "KASA Resource Library"), shown(main, R.id.name));
        // Counts pair with the names above by position; the 32 here is the full size of the
        // Science library, of which its entries screen first shows 30.
        assertEquals(list("2 documents", "32 documents", "2 documents"), shown(main, R.id.entries));

        click(main, "Favorites");
        // The label reads "Favorites" but the extra carries the singular "Favorite".
        assertEquals("Favorite", next().getStringExtra("CollectionType"));
        click(main, SCIENCE);
        Intent i = next();
        assertEquals(LibraryEntriesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("22000000-0000-4000-8000-000000000002", i.getStringExtra("LibraryKey"));
        assertEquals("Science Teachers Network", i.getStringExtra("CommunityName"));
        // getIntExtra with default 0 makes this fail if the count extra is missing rather than
        // pass by accident.
        assertEquals(32, i.getIntExtra("Entries", 0));
    }

    @Test
    public void librariesScreenSearchShowsMatchingLibraries() {
        Activity main = libraries();
        search(main, "science");
        assertEquals(list(SCIENCE), shown(main, R.id.name));
        // Collapsing the search action view clears the filter, so all three libraries return.
        MenuItemCompat.collapseActionView(menuItem(main, R.id.search));
        assertEquals(3, shown(main, R.id.name).size());
    }

    @Test
    public void libraryEntriesLoadMore() {
        Activity a = library(SCIENCE);
        // Counting R.id.date rows counts only documents: the header and the load-more row carry no
        // date.
        assertEquals(30, shown(a, R.id.date).size());
        assertEquals(LAB, shown(a, R.id.title).get(1));   // below the header title, newest first
        assertEquals("32 documents", text(a, R.id.entries));
        assertEquals("Lesson plans, lab guides and slides shared by members.", text(a, R.id.description).trim());
        // The community block is visible when the list is opened from the libraries screen;
        // compare the community route below, where it is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.communityContainer).getVisibility());

        click(a, "Load more");
        // The second page adds the last 2 of 32, and with nothing left the load-more row is
        // removed.
        assertEquals(32, shown(a, R.id.date).size());
        assertNull(find(a.getWindow().getDecorView(), "Load more"));
    }

    @Test
    public void libraryEntriesSearchHidesOtherRows() {
        Activity a = library(SCIENCE);
        search(a, "Photosynthesis");
        settle();
        // Only the header and the one matching document keep a shown title after filtering.
        assertEquals(list(SCIENCE, PHOTO), shown(a, R.id.title));
        MenuItemCompat.collapseActionView(menuItem(a, R.id.search));
        // Closing the search shows the first page of 30 again.
        assertEquals(30, shown(a, R.id.date).size());
    }

    @Test
    public void libraryEntriesPullToRefreshShowsNewDocument() throws Exception {
        Activity a = library(SCIENCE);
        // A new document is written straight into the stored data with the current time as
        // PostedOn, so it is the newest entry.
        StubServer.data("library").getJSONArray("Documents").put(new JSONObject().put("DocumentKey", StubServer.newKey())
                .put("LibraryKey", "22000000-0000-4000-8000-000000000002").put("Title", "Brand New Worksheet")
                .put("Author", "10000000-0000-4000-8000-000000000002").put("PostedOn", StubServer.now()));

        pullToRefresh(a);
        // Index 1 is the first row under the header, so the refresh fetched the list again rather
        // than reusing the earlier one.
        assertEquals("Brand New Worksheet", shown(a, R.id.title).get(1));
    }

    @Test
    public void communityLibraryRowOpensItsEntries() {
        Activity community = start(CommunityActivity.class, new Intent(app(), CommunityActivity.class)
                .putExtra("CommunityKey", "20000000-0000-4000-8000-000000000001"));
        community.findViewById(R.id.libraryRow).performClick();
        Intent entries = next();
        // Default true means the assertion only passes if the row set ShowCommunity to false
        // explicitly.
        assertFalse(entries.getBooleanExtra("ShowCommunity", true));
        assertEquals(2, entries.getIntExtra("Entries", 0));

        Activity a = start(LibraryEntriesActivity.class, entries);
        assertEquals(list("Board of Directors Library", "Board Meeting Minutes - May", "Annual Budget 2025"), shown(a, R.id.title));
        // With ShowCommunity false the community block is hidden, unlike the drawer route.
        assertEquals(View.GONE, a.findViewById(R.id.communityContainer).getVisibility());
    }

    @Test
    public void latestCollectionLoadsMoreAndOpensDocument() {
        Activity c = collection("Latest Entries");
        assertEquals("Latest Entries", ((Toolbar) c.findViewById(R.id.toolbar)).getTitle());
        ListView lv = (ListView) c.findViewById(R.id.libraryEntriesListView);
        // rowTitle builds each row through the adapter, so positions off screen can be read too.
        assertEquals(31, lv.getAdapter().getCount());   // 30 of Ann's 36 and the load-more row
        assertEquals(LAB, rowTitle(lv, 0));

        // Position 30 is the load-more row; clicking it fetches the remaining 6, giving 36
        // documents and no load-more row.
        clickRow(lv, 30);
        assertEquals(36, lv.getAdapter().getCount());
        clickRow(lv, 35);
        Activity d = start(LibraryEntryDetailActivity.class, next());
        // The detail screen's document list holds all 36 loaded entries, not just the first page.
        assertEquals(36, app().getLibraryDocuments().size());
        assertNotNull(find(page(d, rowTitle(lv, 35)), rowTitle(lv, 35)));
    }

    @Test
    public void myEntriesCollectionListsOwnDocuments() {
        ListView lv = (ListView) collection("My Entries").findViewById(R.id.libraryEntriesListView);
        // All eight rows are documents, so a list shorter than a page shows no load-more row.
        assertEquals(8, lv.getAdapter().getCount());   // Photosynthesis, the form and six units
        assertEquals(PHOTO, rowTitle(lv, 0));
    }

    @Test
    public void documentShowsDetailsAndOpensPageFilesAuthorAndLinks() {
        View p = document(LAB);
        assertEquals("Cho Tanaka", text(p, R.id.authorName));
        // Only the month prefix of the date is fixed here.
        assertTrue(text(p, R.id.date).startsWith("June "));
        assertEquals("2 recommendations", text(p, R.id.descriptionRecommendations));
        assertEquals("A one-page checklist to go through before every lab session.", text(p, R.id.descriptionContent).trim());
        // R.id.title also matches rows further down the page, so only the first two, the file
        // rows, are compared.
        assertEquals(list("lab-safety-checklist.pdf", "lab-safety-poster.png"), shown(p, R.id.title).subList(0, 2));
        assertEquals(list("We use this every term.", "Very useful, thanks!"), trimmed(shown(p, R.id.body)));
        // only Ann's own comment offers edit and delete
        assertEquals(1, shown(p, R.id.edit).size());
        // Related links are the shown R.id.label texts on this page, in seeded order.
        assertEquals(list("http://example.org/chemical-storage", "http://example.org/eye-wash-stations"), shown(p, R.id.label));

        p.findViewById(R.id.descriptionContainer).performClick();
        // Tapping the description opens the document's web page, addressed by its DocumentKey.
        assertEquals("http://kasa.connectedcommunity.org/browse/resources/viewdocument/?DocumentKey=23000000-0000-4000-8000-000000000001",
                next().getDataString());
        click(p, "lab-safety-poster.png");
        // File rows open the file's address under the server root.
        assertEquals(StubServer.root() + "/files/lab-safety-poster.png", next().getDataString());
        click(p, "http://example.org/eye-wash-stations");
        assertEquals("http://example.org/eye-wash-stations", next().getDataString());
        p.findViewById(R.id.headerContainer).performClick();
        Intent profile = next();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The header opens the author's profile, keyed by the author's ContactKey rather than the
        // viewer's.
        assertEquals("10000000-0000-4000-8000-000000000003", profile.getStringExtra("ContactKey"));
    }

    @Test
    public void commentsAddEditDelete() throws Exception {
        View p = document(LAB);
        p.findViewById(R.id.fabAddComment).performClick();
        typeIntoDialog("Printed for the prep room.");
        // The new comment is shown first and stored first, at index 0 on both sides.
        assertEquals("Printed for the prep room.", trimmed(shown(p, R.id.body)).get(0));
        assertEquals("Printed for the prep room.", comments(LAB).getJSONObject(0).getString("Body"));

        // edit Ann's seeded comment: the dialog holds its text, the row shows the new one without markup
        ((ViewGroup) p.findViewById(R.id.commentsItemsContainer)).getChildAt(1).findViewById(R.id.edit).performClick();
        // typeIntoDialog returns the text the edit dialog was prefilled with, which is the stored
        // body with its markup.
        assertEquals("<p>We use this <i>every</i> term.</p>", typeIntoDialog("<p>We use this <i>every</i> term, twice.</p>"));
        // The row renders the HTML, so the shown text has no tags while the server keeps them.
        assertEquals("We use this every term, twice.", trimmed(shown(p, R.id.body)).get(1));
        assertEquals("<p>We use this <i>every</i> term, twice.</p>", comments(LAB).getJSONObject(1).getString("Body"));

        ((ViewGroup) p.findViewById(R.id.commentsItemsContainer)).getChildAt(1).findViewById(R.id.delete).performClick();
        // Deletion only happens once the confirmation dialog is answered yes.
        answer(current, true);
        assertEquals(list("Printed for the prep room.", "Very useful, thanks!"), trimmed(shown(p, R.id.body)));
        // Of the three comments, the added one and the other member's remain.
        assertEquals(2, comments(LAB).length());
    }

    @Test
    public void firstCommentAndRelatedLinkShowAtOnceAndLinkCanBeDeleted() throws Exception {
        View p = document(PHOTO);
        // With no comments the whole comments section is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.commentsContainer).getVisibility());
        p.findViewById(R.id.fabAddComment).performClick();
        typeIntoDialog("Works well with elodea too.");
        // The first comment makes the hidden section show at once, without reopening the page.
        assertEquals(list("Works well with elodea too."), trimmed(shown(p, R.id.body)));

        p.findViewById(R.id.fabAddRelated).performClick();
        typeIntoDialog("example.org/leaf-disks");
        assertEquals(list("http://example.org/leaf-disks"), shown(p, R.id.label));
        assertEquals("http://example.org/leaf-disks", doc(PHOTO).getJSONArray("RelatedLinks").getJSONObject(0).getString("Url"));

        ((ViewGroup) p.findViewById(R.id.relatedLinksItemsContainer)).getChildAt(0).findViewById(R.id.delete).performClick();
        answer(current, true);
        assertEquals(0, shown(p, R.id.label).size());
        assertEquals(0, doc(PHOTO).getJSONArray("RelatedLinks").length());
    }

    @Test
    public void favoriteShowsInFavoritesCollectionAndCanBeRemoved() throws Exception {
        document(LAB);
        // document() left the detail activity in current; it is kept here because the menu is
        // tapped on it again after other screens open.
        Activity d = current;
        MenuItem fav = menuItem(d, R.id.favorite);
        assertEquals("Add to Favorites", fav.getTitle().toString());
        tapMenu(d, R.id.favorite);
        assertEquals("Remove from Favorites", fav.getTitle().toString());
        // The stored FavoritedBy array is checked by searching its JSON text for the ANN key.
        assertTrue(doc(LAB).getJSONArray("FavoritedBy").toString().contains(ANN));

        ListView lv = (ListView) collection("Favorites").findViewById(R.id.libraryEntriesListView);
        // The newly favorited document is listed first, ahead of the seeded favorites.
        assertEquals(list(LAB, PHOTO, "Board Meeting Minutes - May"), list(rowTitle(lv, 0), rowTitle(lv, 1), rowTitle(lv, 2)));

        // The same detail activity and menu item are reused, so the second tap removes the
        // favorite.
        tapMenu(d, R.id.favorite);
        assertEquals("Add to Favorites", fav.getTitle().toString());
        assertFalse(doc(LAB).getJSONArray("FavoritedBy").toString().contains(ANN));
    }

    @Test
    public void recommendAndTakeItBack() throws Exception {
        View p = document(LAB);
        Activity d = current;
        tapMenu(d, R.id.recommend);
        assertEquals("3 recommendations", text(p, R.id.descriptionRecommendations));
        assertEquals("Remove Recommendation", menuItem(d, R.id.recommend).getTitle().toString());
        // One recommendation is added to the two seeded ones, on the page and in RecommendedBy.
        assertEquals(3, doc(LAB).getJSONArray("RecommendedBy").length());

        tapMenu(d, R.id.recommend);
        assertEquals("2 recommendations", text(p, R.id.descriptionRecommendations));
        assertEquals(2, doc(LAB).getJSONArray("RecommendedBy").length());
    }

    // ---- helpers (shared with LibraryRulesTest)

    static FragmentActivity current;

    /** The drawer's "Libraries" item, as MainActivity opens it. */
    static Activity libraries() {
        // The SelectedItem extra makes MainActivity open straight on the libraries section; each
        // call builds a fresh screen.
        return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("SelectedItem", "library"));
    }

    static Activity library(String name) {
        // The name must be shown on the libraries screen, or click fails its not-shown assertion.
        click(libraries(), name);
        return start(LibraryEntriesActivity.class, next());
    }

    static Activity collection(String label) {
        click(libraries(), label);
        // The collection label is clicked like a library row but starts LibraryCollectionActivity.
        return start(LibraryCollectionActivity.class, next());
    }

    /** The page of the document, opened from the Science library; current = the detail activity. */
    static View document(String title) {
        // The title has to be among the rows the Science list shows on its first page.
        click(library(SCIENCE), title);
        current = start(LibraryEntryDetailActivity.class, next());
        return page(current, title);
    }

    /** The pager page (detail fragment view) showing the title. */
    static View page(Activity detail, String title) {
        // The detail activity hosts a pager fragment in R.id.fragmentStub, and each pager page is
        // one of its child fragments.
        Fragment pager = ((FragmentActivity) detail).getSupportFragmentManager().findFragmentById(R.id.fragmentStub);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Only pages whose views already exist are searched; entries in the list can be null,
            // hence the checks.
            if (f != null && f.getView() != null && title.equals(text(f.getView(), R.id.descriptionTitle))) {
                return f.getView();
            }
        }
        // A title with no built page fails the test here instead of returning null.
        throw new AssertionError("no page " + title);
    }

    static TextView find(View v, String text) {
        // Only an exact, currently shown match counts, so hidden text is reported as absent, as
        // the Load more check relies on.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return (TextView) v;
        }
        // The search is depth first in child order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    /** Clicks the shown text's nearest clickable view. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("not shown: " + text, v);
        // Text views often have no listener of their own, so the walk climbs to the row or button
        // that handles the click.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // idle() lets work posted by the click finish before the caller reads the screen or the
        // next Intent.
        idle();
    }

    static List<String> shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    /** The texts (or ids, for other views) of the shown views with the id, in layout order. */
    static List<String> shown(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v.getId() == id && v.isShown()) {
            // Views that are not TextViews add their id as text, which lets a test count shown
            // buttons such as R.id.edit.
            out.add(v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(id));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shown(((ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    static List<String> list(String... s) {
        // The fixed-size list still equals an ArrayList with the same elements, since List.equals
        // compares contents.
        return java.util.Arrays.asList(s);
    }

    static List<String> trimmed(List<String> s) {
        List<String> out = new ArrayList<>();
        for (String x : s) {
            out.add(x.trim());
        }
        return out;
    }

    static String rowTitle(ListView lv, int position) {
        // A null convertView makes the adapter build a fresh row, so the title is read even for
        // positions not on screen.
        return text(lv.getAdapter().getView(position, null, lv), R.id.title);
    }

    static void clickRow(ListView lv, int position) {
        // The position doubles as the row id, and idle() lets the click's load or navigation
        // finish.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle();
    }

    /** The server's stored document with the title. */
    static JSONObject doc(String title) {
        // Returns the live stored object, so assertions see every change the app's requests made
        // to it.
        return StubServer.find(StubServer.data("library").optJSONArray("Documents"), "Title", title);
    }

    static JSONArray comments(String title) throws Exception {
        return doc(title).getJSONArray("Comments");
    }
}
