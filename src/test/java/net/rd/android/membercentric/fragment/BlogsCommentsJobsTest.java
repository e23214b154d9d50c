/*
 * Drives the comments and related-links screens of a blog entry: open the blog list, tap an entry,
 * tap a button on its detail page, then work on the screen that opens. Adds go through the compose
 * button and a dialog, and edits and deletes through a row's buttons plus a confirm answer. Each
 * result is checked twice: in the list's columns on screen, and in the entry the stub server
 * stored (stored). The @Before method logs in before every test.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/**
 * Issue 7, an entry's comments and related links, from its detail screen (logged in as Ann, KASA).
 */
public class BlogsCommentsJobsTest extends BlogsTestCase {

    @Before
    public void logInFirst() throws Exception {
        logInAnn();
    }

    /** The comments (or related links) screen of the entry, opened from its detail page. */
    private BaseActivity open(String title, int button) {
        // tapRow pauses the blog list and returns the detail screen that the tap started.
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), title);
        // The button on the visible page starts the comments or links screen. next pauses the
        // detail screen and builds the new one.
        click(page(detail), button);
        return (BaseActivity) next(detail);
    }

    @Test
    public void commentIsAddedAtTheTop() throws Exception {
        View screen = open(TRIP, R.id.commentsButton).getWindow().getDecorView();
        // TRIP has no comments yet, so the empty-state view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noItems).getVisibility());
        click(screen, R.id.fabCompose);
        // The body is typed with HTML tags. The list shows it with the tags stripped, as a single
        // row by the logged-in member.
        typeIntoDialog("<p>Count me in for the <b>river</b> trip.</p>");
        assertEquals(Arrays.asList("Ann Lee"), column(screen, R.id.authorName));
        assertEquals("Count me in for the river trip.", column(screen, R.id.body).get(0));
        JSONArray stored = stored(TRIP).getJSONArray("Comments");
        // The server keeps the new comment first in the entry's Comments, with the expected author
        // key.
        assertEquals("10000000-0000-4000-8000-000000000001", stored.getJSONObject(0).getString("AuthorContactKey"));
    }

    @Test
    public void ownCommentIsEditedAndDeleted() throws Exception {
        BaseActivity comments = open(BUDGET, R.id.commentsButton);
        View screen = root(comments);
        // BUDGET's first comment belongs to the logged-in member, so its edit button is visible.
        View row = rows(list(screen)).get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.edit).getVisibility());
        row.findViewById(R.id.edit).performClick();
        // typeIntoDialog returns the text the dialog was opened with, here the old body, before
        // the new text replaces it.
        assertEquals("Can we add a line for field equipment?", typeIntoDialog("Can we add a line for lab equipment?"));
        assertEquals("Can we add a line for lab equipment?", column(screen, R.id.body).get(0));
        assertEquals("Can we add a line for lab equipment?", stored(BUDGET).getJSONArray("Comments").getJSONObject(0).getString("Body"));
        // Rows are looked up again because the list may have rebuilt its row views after the edit.
        rows(list(screen)).get(0).findViewById(R.id.delete).performClick();
        // Confirms the delete dialog. Only then does the server drop the comment.
        answer(comments, true);
        assertEquals(0, stored(BUDGET).getJSONArray("Comments").length());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noItems).getVisibility());
    }

    @Test
    public void relatedLinkIsAddedOpenedAndDeleted() throws Exception {
        BaseActivity links = open(TRIP, R.id.relatedLinksButton);
        View screen = root(links);
        assertEquals(Arrays.asList("https://parks.example.org/programs"), column(screen, R.id.label));
        click(screen, R.id.fabCompose);
        assertEquals("http://", typeIntoDialog("www.example.org/maps"));
        assertEquals(Arrays.asList("http://www.example.org/maps", "https://parks.example.org/programs"), column(screen, R.id.label));
        assertEquals(2, stored(TRIP).getJSONArray("RelatedLinks").length());
        View row = rows(list(screen)).get(0);
        ((android.widget.ListView) screen.findViewById(R.id.listView)).performItemClick(row, 0, 0);
        Intent opened = shadowOf(links).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.org/maps", opened.getDataString());
        // only the link Ann added can be deleted by her
        assertEquals(View.GONE, rows(list(screen)).get(1).findViewById(R.id.delete).getVisibility());
        // Uses the row captured before the click, which still holds the added link.
        row.findViewById(R.id.delete).performClick();
        answer(links, true);
        assertEquals(Arrays.asList("https://parks.example.org/programs"), column(screen, R.id.label));
        assertEquals(1, stored(TRIP).getJSONArray("RelatedLinks").length());
    }

    /** After a delete the list hands the row's view to the next own comment or link: its delete button works there. */
    @Test
    public void aRecycledRowStillDeletesTheNextOwnCommentOrLink() throws Exception {
        // One detail screen serves both loops. Each pass opens a screen from it and goes back to
        // it at the end.
        BaseActivity detail = (BaseActivity) tapRow(openBlogs(), TRIP);
        for (int button : new int[] {R.id.commentsButton, R.id.relatedLinksButton}) {
            click(page(detail), button);
            BaseActivity screen = (BaseActivity) next(detail);
            ListView list = list(root(screen));
            click(root(screen), R.id.fabCompose);
            // The texts work as both a comment body and a link, so the loop body is the same for
            // the two screens.
            typeIntoDialog("http://www.example.org/first");
            click(root(screen), R.id.fabCompose);
            typeIntoDialog("http://www.example.org/second");
            View row = rows(list).get(0);
            row.findViewById(R.id.delete).performClick();
            answer(screen, true);
            // Hands the deleted row's old view to getView for position 0, as the list does when it
            // recycles views. The delete button must be enabled again for the remaining own item.
            View recycled = list.getAdapter().getView(0, row, list);
            assertTrue(recycled.findViewById(R.id.delete).isEnabled());
            // Resumes the detail screen so that the next pass can click its buttons.
            back(detail);
        }
    }
}
