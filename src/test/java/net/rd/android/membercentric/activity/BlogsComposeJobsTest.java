/*
 * Robolectric tests for composing blog entries, logged in as Ann. Each test starts from the blog
 * list opened in the @Before method. A new entry starts from the list's compose button, and a
 * draft is edited from its detail screen. The entry is filled in, sent and confirmed through two
 * yes/no answers. The tests then check the JSON record the stub server stored and what the list
 * shows after going back.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.BlogsTestCase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Issue 7, composing: a new entry from the blog list's button, and editing and publishing a draft
 * from its detail screen (logged in as Ann, KASA).
 */
public class BlogsComposeJobsTest extends BlogsTestCase {

    @Before
    public void openList() throws Exception {
        // Logging in has to come before opening the blogs, because the list that main points at is
        // built for the selected organisation.
        logInAnn();
        main = openBlogs();
    }

    private BlogEntryComposeActivity compose() {
        // The compose button lives on main, so every compose test depends on openList having
        // already set main.
        main.findViewById(R.id.fabCompose).performClick();
        return (BlogEntryComposeActivity) next(main);
    }

    /**
     * The spinners are set by position, not by label. Position 0 of the community spinner is a
     * placeholder, so positions 1 to 3 are real communities.
     */
    private static void fill(Activity compose, String title, String body, int community, int view, int comment) {
        type(compose, R.id.title, title);
        type(compose, R.id.body, body);
        ((Spinner) compose.findViewById(R.id.community)).setSelection(community);
        ((Spinner) compose.findViewById(R.id.viewPermission)).setSelection(view);
        ((Spinner) compose.findViewById(R.id.commentPermission)).setSelection(comment);
    }

    @Test
    public void newEntryPublishedAtOnceTopsTheList() throws Exception {
        BlogEntryComposeActivity compose = compose();
        // my communities: Board, Science Teachers, Vendors (placeholder first)
        assertEquals("Science Teachers Network", ((Spinner) compose.findViewById(R.id.community)).getItemAtPosition(2).toString());
        // Picks community 2, view permission 2 and comment permission 3. The assertions below show
        // these map to community key ...0002, "Members Only" and "Only My Contacts".
        fill(compose, "Welcome back", "New term, new labs.", 2, 2, 3);
        tapMenu(compose, R.id.send);
        answer(compose, true);
        // The second answer decides publishing: yes here gives IsPublished true, while no in the
        // next test leaves the entry unpublished.
        answer(compose, true);
        assertTrue(compose.isFinishing());
        JSONObject e = stored("Welcome back");
        assertTrue(e.getBoolean("IsPublished"));
        assertEquals("20000000-0000-4000-8000-000000000002", e.getString("CommunityKey"));
        assertEquals("Members Only", e.getString("ViewPermission"));
        assertEquals("Only My Contacts", e.getString("CommentPermission"));
        back(main);
        // A published new entry comes back as row 0 of the list.
        assertEquals("Welcome back", titles(main).get(0));
    }

    @Test
    public void newEntrySavedUnpublishedStaysOutOfTheList() throws Exception {
        BlogEntryComposeActivity compose = compose();
        // Community 0 is the placeholder, which the server stores as an empty CommunityKey.
        // Comment permission 4 maps to "No Comments".
        fill(compose, "Half done", "To finish later.", 0, 0, 4);
        tapMenu(compose, R.id.send);
        answer(compose, true);
        answer(compose, false);
        JSONObject e = stored("Half done");
        assertFalse(e.getBoolean("IsPublished"));
        assertEquals("", e.getString("CommunityKey"));
        assertEquals("No Comments", e.getString("CommentPermission"));
        back(main);
        // Unpublished entries are left out of the public list, though the server still holds them.
        assertFalse(titles(main).contains("Half done"));
    }

    @Test
    public void editedDraftIsPublishedFromItsDetailScreen() throws Exception {
        // Switches the list to Ann's own entries, where unpublished drafts sit behind an
        // "_UNPUBLISHED" row.
        main.findViewById(R.id.mine).performClick();
        idle();
        Activity drafts = tapRow(main, "_UNPUBLISHED");
        BaseActivity detail = (BaseActivity) tapRow(drafts, "Draft: conference recap");
        // The edit item shows on this draft's detail screen, which is Ann's own.
        assertTrue(menuItem(detail, R.id.edit).isVisible());
        tapMenu(detail, R.id.edit);
        BlogEntryComposeActivity compose = (BlogEntryComposeActivity) next(detail);
        EditText title = (EditText) compose.findViewById(R.id.title);
        assertEquals("Draft: conference recap", title.getText().toString());
        // The compose screen opens prefilled from the draft, with all three spinners restored to
        // their positions (2, 2 and 3).
        assertEquals(2, ((Spinner) compose.findViewById(R.id.community)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) compose.findViewById(R.id.viewPermission)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) compose.findViewById(R.id.commentPermission)).getSelectedItemPosition());
        title.setText("Conference recap");
        tapMenu(compose, R.id.send);
        answer(compose, true);
        answer(compose, true);
        JSONObject e = stored("Conference recap");
        assertNotNull(e);
        assertTrue(e.getBoolean("IsPublished"));
        assertEquals("Members Only", e.getString("ViewPermission"));
        // Compose reports RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // Robolectric does not deliver results by itself, so the compose result is handed to the
        // detail screen by hand. Receiving it makes the detail screen finish.
        shadowOf(detail).receiveResult(compose.getIntent(), shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        assertTrue(detail.isFinishing());
        back(main);
        // Once published, the recap shows as the list's second row, not the first.
        assertEquals("Conference recap", titles(main).get(1));
    }

    @Test
    public void sendChecksBodyThenTitleAndCancelAsksOnlyAfterChanges() {
        BlogEntryComposeActivity compose = compose();
        // Validation runs in a fixed order: an empty form fails on the body first, and only once a
        // body exists is the title checked.
        tapMenu(compose, R.id.send);
        assertToast(R.string.ErrorEnterAMessage);
        type(compose, R.id.body, "Body only");
        tapMenu(compose, R.id.send);
        assertToast(R.string.ErrorEnterATitle);
        // A failed check shows only a toast; no confirmation dialog is opened.
        assertNull(compose.getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
        // Pressing Up after typing a body counts as leaving with changes, so a yes/no dialog
        // appears and answering yes closes the screen.
        compose.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        answer(compose, true);
        assertTrue(compose.isFinishing());
    }

    @Test
    public void withoutASelectedOrgSendAndCancelLeaveTheClosingScreenAlone() {
        // With no organisation selected, send and Up must not crash, and the screen still ends up
        // finishing.
        app().setSelectedOrg(null);
        BlogEntryComposeActivity compose = start(BlogEntryComposeActivity.class, new Intent(app(), BlogEntryComposeActivity.class));
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.send));
        compose.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(compose.isFinishing());
    }
}
