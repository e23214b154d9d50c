/*
 * Exercises inbox edge cases where list state, tab choice or the server's answer changes under the
 * user: a search is cleared, a pause/resume refresh follows a filtered search, the sent view
 * precedes the invitations tab, the server refuses a delete, and the login token expires. Each
 * test logs in, opens the inbox and drives taps and menu clicks, calling idle or waitFor before
 * asserting so background loads have finished. Expectations are read from the shown rows, started
 * intents, the fragment manager's dialogs and the activity's finishing state.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import net.rd.android.membercentric.InboxTestCase;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.InboxDetailActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;

import android.content.Intent;

import org.junit.Test;

import stubserver.StubServer;

/**
 * The rules and error paths under the inbox jobs: search and taps after tab switches and
 * refreshes, invitations after "view sent", a refused delete, an expired login.
 */
public class InboxFaultsTest extends InboxTestCase {

    @Test
    public void searchFiltersTheTabShownAndClearingRestoresIt() throws Exception {
        logIn("kasa", "bob.martin@example.org", "bob-pass-1");
        InboxFragment f = openInbox();
        f.getView().findViewById(R.id.inboxButtonFriendRequests).performClick();
        idle();

        search(main, "devi");
        // Searching is asynchronous, so the test polls until the filtered list has settled on one
        // row.
        waitFor(() -> rowCount(f) == 1);
        assertEquals(app().getString(R.string.FriendRequestSubjectLabel).replace("[Name]", "Devi Rao"), title(f, 0));
        search(main, "");
        // An empty search must bring rows back on the tab still selected; the header count is
        // subtracted because the adapter includes headers.
        waitFor(() -> list(f).getAdapter().getCount() > list(f).getHeaderViewsCount());
        assertEquals(app().getString(R.string.FriendRequestSubjectLabel).replace("[Name]", "Devi Rao"), title(f, 0));
    }

    @Test
    public void tapAfterSearchAndRefreshOpensTheTappedMessage() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();
        search(main, "spring");
        waitFor(() -> rowCount(f) == 1);
        // A pause/resume cycle reloads the list; the four rows show the filter no longer applies,
        // and a tap at position 0 must open the reloaded list's first message.
        controller(main).pause().resume();
        idle();
        assertEquals(4, rowCount(f));

        InboxDetailActivity detail = start(InboxDetailActivity.class, tap(f, 0));

        assertEquals("Lab safety workshop", detail.getSupportActionBar().getTitle());
    }

    @Test
    public void invitationsStayReceivedAfterViewSent() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();
        shadowOf(main).clickMenuItem(R.id.sent);
        idle();
        f.getView().findViewById(R.id.inboxButtonCommunityInvitations).performClick();
        idle();

        // The invitation still shows as unread and received even though the sent view was chosen
        // before switching tabs.
        assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.inboxMessageItemUnread).getVisibility());
        InboxDetailActivity detail = start(InboxDetailActivity.class, tap(f, 0));
        detail.findViewById(R.id.fabReply).performClick();
        idle();
        Intent reply = started(detail);
        assertEquals(InboxMessageComposeActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(BOB, reply.getStringExtra("ContactKey"));
    }

    @Test
    public void refusedDeleteClosesTheLoadingDialogAndKeepsTheMessage() throws Exception {
        logInAnn();
        InboxDetailActivity detail = start(InboxDetailActivity.class, tap(openInbox(), 1));
        // deleted meanwhile elsewhere: the server refuses
        StubServer.remove(StubServer.data("inbox").getJSONArray("Messages"), "MessageKey", "30000000-0000-4000-8000-000000000001");

        detail.findViewById(R.id.fabDelete).performClick();
        answer(detail, true);

        // Even on the refusal the loading dialog must be dismissed, and the detail screen stays
        // open because nothing was deleted.
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void expiredLoginPromptsForLogin() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();
        // Invalidates the session only after the inbox loaded, so the next tab request is the
        // first to meet the expired token and must raise the login prompt.
        StubServer.expireTokens();

        f.getView().findViewById(R.id.inboxButtonFriendRequests).performClick();
        idle();

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
    }
}
