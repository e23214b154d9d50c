/*
 * Walks the inbox jobs through the real screens with the stub server as the backend: tests log in
 * as one of the seeded users, open the inbox or one of its tabs, tap a row into the detail
 * activity and press its buttons. Results are checked in three places: the rows the fragment
 * shows, the records the stub server stored, and app state such as the unread count preference,
 * notifications and community membership. Lists only reflect server changes after a reload, so
 * many tests run a pause/resume cycle and idle before re-reading rows. The detail field is set by
 * openDetail and must be set before click is used.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import net.rd.android.membercentric.InboxTestCase;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.InboxDetailActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Community;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The inbox jobs from the drawer: the three tabs, sent/received, refresh, and in the detail pager
 * reading, replying, forwarding, deleting and answering requests and invitations.
 */
public class InboxJobsTest extends InboxTestCase {
    /**
     * Message keys as stored in the stub server's Messages array, used to look up stored records
     * directly.
     */
    private static final String LAB_SAFETY = "30000000-0000-4000-8000-000000000002";
    private static final String AGENDA = "30000000-0000-4000-8000-000000000001";

    /**
     * Holds the detail screen opened by openDetail; click reads it, so each test opens a detail
     * before clicking.
     */
    private InboxDetailActivity detail;

    private void openDetail(InboxFragment f, int i) {
        detail = start(InboxDetailActivity.class, tap(f, i));
    }

    /**
     * Idles after the click so the request the button starts has finished before the test asserts.
     */
    private void click(int id) {
        detail.findViewById(id).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Community> communities() {
        // The returned data is untyped, so it is cast to the community list the call gives for the
        // given tenant.
        return (ArrayList<Community>) NetworkManager.getInstance().getMyCommunities(app(), "kasa").data;
    }

    /**
     * Logs in with the given credentials and switches to the tab whose button id is passed,
     * waiting for its load.
     */
    private InboxFragment openTab(String user, String password, int tab) throws Exception {
        logIn("kasa", user, password);
        InboxFragment f = openInbox();
        f.getView().findViewById(tab).performClick();
        idle();
        return f;
    }

    @Test
    public void inboxListsMessagesNewestFirstWithUnreadMarksAndClearsItsNotification() throws Exception {
        logInAnn();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two inbox notifications are posted before the inbox opens; afterwards id 1 must be
        // cancelled while id 2 stays.
        Notification n = new Notification.Builder(app(), "inbox").setSmallIcon(R.drawable.nophoto).build();
        nm.notify(1, n);
        nm.notify(2, n);

        InboxFragment f = openInbox();

        String[] newestFirst = {"Lab safety workshop", "Board meeting agenda", "Workshop volunteers", "Spring catalog"};
        assertEquals(4, rowCount(f));
        for (int i = 0; i < 4; i++) {
            assertEquals(newestFirst[i], title(f, i));
        }
        assertEquals("Cho Tanaka", text(row(f, 0), R.id.inboxMessageItemByline));
        assertEquals(View.VISIBLE, row(f, 1).findViewById(R.id.inboxMessageItemUnread).getVisibility());
        // Read rows hide the unread mark with INVISIBLE, not GONE, so row layouts keep the same
        // width.
        assertEquals(View.INVISIBLE, row(f, 2).findViewById(R.id.inboxMessageItemUnread).getVisibility());
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(nm).getNotification(2) != null);
    }

    @Test
    public void friendRequestAndInvitationTabsListTheirItems() throws Exception {
        InboxFragment f = openTab("bob.martin@example.org", "bob-pass-1", R.id.inboxButtonFriendRequests);
        assertEquals(1, rowCount(f));
        assertEquals(app().getString(R.string.FriendRequestSubjectLabel).replace("[Name]", "Devi Rao"), title(f, 0));

        f.getView().findViewById(R.id.inboxButtonCommunityInvitations).performClick();
        idle();
        assertEquals(1, rowCount(f));
        assertEquals(app().getString(R.string.CommunityInvitationSubjectLabel), title(f, 0));
        assertTrue(text(row(f, 0), R.id.inboxMessageItemBody).contains("Vendors & Partners"));
    }

    @Test
    public void viewSentShowsTheSentMessagesWithTheirRecipients() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();

        shadowOf(main).clickMenuItem(R.id.sent);
        idle();

        assertToast(R.string.InboxToastShowingSent);
        // The sent view lists two messages, and the byline shows the recipient rather than the
        // sender.
        assertEquals(2, rowCount(f));
        assertEquals("Curriculum review", title(f, 0));
        assertEquals("Devi Rao", text(row(f, 0), R.id.inboxMessageItemByline));
    }

    @Test
    public void pullToRefreshShowsANewMessage() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();
        // Copies the stored agenda record through its JSON text so the original is not changed,
        // then gives it a new key and the current time so it sorts first after the pull.
        StubServer.data("inbox").getJSONArray("Messages").put(new JSONObject(stored("Messages", "MessageKey", AGENDA).toString())
                .put("MessageKey", StubServer.newKey()).put("Subject", "Agenda, second draft").put("SentOn", StubServer.now()));

        SwipeRefreshLayout ptr = f.getView().findViewById(R.id.ptr_layout);
        pullToRefresh(ptr);

        assertEquals(5, rowCount(f));
        assertEquals("Agenda, second draft", title(f, 0));
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void readingAMessageMarksItReadAndLowersTheBadge() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();
        // The badge starts at two unread messages; opening the newest unread one marks it read on
        // the server and lowers the stored count to one.
        assertEquals("2", badge());

        openDetail(f, 0);

        assertEquals("Lab safety workshop", detail.getSupportActionBar().getTitle());
        assertTrue(stored("Messages", "MessageKey", LAB_SAFETY).getBoolean("IsRead"));
        assertEquals(1, PreferencesManager.getUnreadMessageCount(app(), "kasa"));
        // The badge and the row's unread mark only update after the main screen reloads, hence the
        // pause/resume cycle.
        controller(main).pause().resume();
        idle();
        assertEquals("1", badge());
        assertEquals(View.INVISIBLE, row(f, 0).findViewById(R.id.inboxMessageItemUnread).getVisibility());
    }

    @Test
    public void replySendsToTheSender() throws Exception {
        logInAnn();
        openDetail(openInbox(), 1);

        click(R.id.fabReply);
        // The compose screen is started from the intent the reply button recorded; sending needs
        // the menu click and then a confirmed answer.
        InboxMessageComposeActivity compose = start(InboxMessageComposeActivity.class, started(detail));
        assertEquals("Bob Martin", text(compose, R.id.composeActionTarget));
        shadowOf(compose).clickMenuItem(R.id.send);
        answer(compose, true);

        assertToast(R.string.ComposeMessageToastSent);
        assertTrue(compose.isFinishing());
        JSONObject sent = lastMessage();
        assertEquals(BOB, sent.getString("ToContactKey"));
        // A reply prefixes the subject with RE: and quotes the original body.
        assertEquals("RE: Board meeting agenda", sent.getString("Subject"));
        assertTrue(sent.getString("Body").contains("The agenda for Thursday"));
    }

    @Test
    public void forwardAsEmailHandsSubjectAndTextToAnEmailApp() throws Exception {
        logInAnn();
        openDetail(openInbox(), 1);

        // Forwarding builds an ACTION_SEND intent with an FW: subject and a text that includes the
        // sender's name.
        click(R.id.fabForwardAsEmail);

        Intent email = started(detail);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("FW: Board meeting agenda", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Bob Martin"));
    }

    @Test
    public void deleteRemovesTheMessageFromLaterLists() throws Exception {
        logInAnn();
        InboxFragment f = openInbox();
        openDetail(f, 1);

        click(R.id.fabDelete);
        // Confirming the delete finishes the detail screen; after the reload the list holds three
        // rows and the next message moves up to position 1.
        answer(detail, true);

        assertTrue(detail.isFinishing());
        controller(main).pause().resume();
        idle();
        assertEquals(3, rowCount(f));
        assertEquals("Workshop volunteers", title(f, 1));
    }

    @Test
    public void acceptingAFriendRequestAddsTheContact() throws Exception {
        openDetail(openTab("bob.martin@example.org", "bob-pass-1", R.id.inboxButtonFriendRequests), 0);

        click(R.id.inboxMessageDetailButtonConfirm);

        assertToast(R.string.InboxDetailFriendRequestConfirmed);
        assertTrue(detail.isFinishing());
        // the contacts as the people screens load them next (from the cache unless it was dropped)
        assertTrue(NetworkManager.getInstance().getContacts(app(), "kasa", false, false).data.toString().contains("devi rao"));
    }

    @Test
    public void rejectingAFriendRequestRemovesIt() throws Exception {
        InboxFragment f = openTab("bob.martin@example.org", "bob-pass-1", R.id.inboxButtonFriendRequests);
        openDetail(f, 0);

        click(R.id.inboxMessageDetailButtonReject);

        assertToast(R.string.InboxDetailFriendRequestRejected);
        // Rejecting marks the stored request as Rejected, and the tab is empty once the list
        // reloads.
        assertEquals("Rejected", stored("FriendRequests", "RequestorContactKey", DEVI).getString("Status"));
        controller(main).pause().resume();
        idle();
        assertEquals(0, rowCount(f));
    }

    @Test
    public void acceptingAnInvitationJoinsTheCommunity() throws Exception {
        openDetail(openTab("ann.lee@example.org", "ann-pass-1", R.id.inboxButtonCommunityInvitations), 0);

        click(R.id.inboxMessageDetailButtonConfirm);

        assertToast(R.string.InboxDetailCommunityInvitationConfirmed);
        // Accepting the invitation must add that community to the user's community list.
        assertTrue(communities().stream().anyMatch(c -> c.getCommunityName().equals("Early Career Administrators")));
    }

    @Test
    public void rejectingAnInvitationLeavesTheCommunity() throws Exception {
        openDetail(openTab("ann.lee@example.org", "ann-pass-1", R.id.inboxButtonCommunityInvitations), 0);

        click(R.id.inboxMessageDetailButtonReject);

        assertToast(R.string.InboxDetailCommunityInvitationRejected);
        assertTrue(detail.isFinishing());
        // Rejecting marks the stored invitation as Rejected and leaves the community count at
        // three.
        assertEquals("Rejected", stored("CommunityInvitations", "InviteeContactKey", ANN).getString("Status"));
        assertEquals(3, communities().size());
    }
}
