/*
 * Robolectric tests for writing to discussions, logged in as Ann, against the stub server. Compose
 * screens are opened from a list or detail screen's floating button and filled in by the send
 * helper, which confirms with one yes answer. The tests check validation order, the JSON stored
 * for new posts and replies, how the list refreshes when it resumes, and what a refused post
 * leaves behind.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionsTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Writing to a discussion: a new post (to the discussion shown, or to a chosen community), reply
 * to all and reply to the sender.
 */
public class DiscussionsComposeTest extends DiscussionsTestCase {

    /** The discussion list of one community, as its community screen starts it. */
    private static ActivityController<DiscussionsActivity> openDiscussion(String discussionKey, String discussionName) {
        // The controller is kept so tests can pause and resume the list around a compose screen,
        // as the activity lifecycle would.
        return controller(start(DiscussionsActivity.class, new Intent(app(), DiscussionsActivity.class)
                .putExtra("DiscussionKey", discussionKey).putExtra("DiscussionName", discussionName)));
    }

    private static DiscussionMessageComposeActivity compose(android.app.Activity from, int fab) {
        // The fab id chooses the kind of message: a new post, reply to all or reply to sender.
        from.findViewById(fab).performClick();
        return (DiscussionMessageComposeActivity) start(next());
    }

    private static void send(DiscussionMessageComposeActivity compose, String subject, String body) {
        type(compose, R.id.composeSubject, subject);
        type(compose, R.id.composeText, body);
        tapMenu(compose, R.id.send);
        // A single yes answer confirms the send; unlike the blog tests there is no second
        // question.
        answer(compose, true);
    }

    @Test
    public void newPostIsCheckedConfirmedSavedAndShownInTheRefreshedList() throws Exception {
        // Adds 60 posts by Bob, with timestamps one minute apart from 00:00 to 00:59. "%02d"
        // zero-pads the minute, so i = 5 gives "2020-01-01T00:05:00Z".
        for (int i = 0; i < 60; i++) {
            addPost(SCIENCE_DISCUSSION, BOB, "Old post " + i, String.format("2020-01-01T00:%02d:00Z", i));
        }
        logInAnn();
        ActivityController<DiscussionsActivity> list = openDiscussion(SCIENCE_DISCUSSION, "Science Teachers Network Discussion");
        tapRow(list.get(), R.id.listMessagesListView, R.id.listMessageItemTitle, "_LOADMORE");
        // After one load-more, the list holds 61 rows; the last of them is again the load-more
        // row, checked below.
        assertEquals(61, subjects(list.get()).size());
        DiscussionMessageComposeActivity compose = compose(list.get(), R.id.fabCompose);
        // Pausing the list while compose is in front lets the later resume trigger the list's
        // refresh.
        list.pause();
        assertEquals("Posting a message to", text(compose, R.id.composeActionType));
        assertEquals("Science Teachers Network Discussion", text(compose, R.id.composeActionTarget));

        tapMenu(compose, R.id.send);
        assertToast(R.string.ErrorEnterAMessage);
        type(compose, R.id.composeText, "Who has spare beakers?");
        tapMenu(compose, R.id.send);
        assertToast(R.string.ErrorEnterASubject);
        // Failed checks do not reach the server: nothing with this subject is stored.
        assertNull(stored("Beakers"));

        send(compose, "Beakers", "Who has spare beakers?");

        assertTrue(compose.isFinishing());
        JSONObject post = stored("Beakers");
        assertEquals(SCIENCE_DISCUSSION, post.getString("DiscussionKey"));
        assertEquals(ANN, post.getString("AuthorContactKey"));
        assertEquals("Who has spare beakers?", post.getString("Body"));
        list.resume();
        // Resuming the list refreshes it, and idle runs the queued loading work before the rows
        // are read.
        idle();
        // as many rows as were loaded, and the load-more row
        assertEquals("Beakers", subjects(list.get()).get(0));
        assertEquals(61, subjects(list.get()).size());
        assertEquals("_LOADMORE", subjects(list.get()).get(60));
    }

    @Test
    public void postFromAllCommunitiesGoesToTheChosenCommunity() throws Exception {
        logInAnn();
        DiscussionMessageComposeActivity compose = compose(openAllDiscussions(), R.id.fabCompose);
        Spinner spinner = (Spinner) compose.findViewById(R.id.composeTargetSpinner);
        // The target spinner only shows when composing from all communities, since no single
        // discussion is given.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Three entries, one per discussion Ann can post to. Position 2 is the Vendors & Partners
        // discussion, whose key is asserted after sending.
        assertEquals(3, spinner.getCount());
        assertEquals("Vendors & Partners Discussion", spinner.getItemAtPosition(2).toString());

        spinner.setSelection(2);
        send(compose, "Booth space", "Is there booth space left?");

        assertEquals("21000000-0000-4000-8000-000000000003", stored("Booth space").getString("DiscussionKey"));
    }

    @Test
    public void repliesToAllAndToTheSender() throws Exception {
        logInAnn();
        android.app.Activity detail = tapRow(openAllDiscussions(), R.id.listMessagesListView, R.id.listMessageItemTitle, "Lab safety goggles");

        DiscussionMessageComposeActivity replyAll = compose(detail, R.id.fabReplyAll);
        assertEquals("Replying to", text(replyAll, R.id.composeActionType));
        assertEquals("Science Teachers Network Discussion", text(replyAll, R.id.composeActionTarget));
        // The subject is prefilled with "RE:" directly before the original subject, with no space.
        assertEquals("RE:Lab safety goggles", text(replyAll, R.id.composeSubject));
        send(replyAll, "RE:Lab safety goggles", "Try the vented ones.");

        DiscussionMessageComposeActivity replySender = compose(detail, R.id.fabReplySender);
        assertEquals("Bob Martin", text(replySender, R.id.composeActionTarget));
        send(replySender, "RE:Lab safety goggles (to Bob)", "Ours came from Acme.");

        JSONObject toAll = stored("RE:Lab safety goggles");
        assertEquals("23000000-0000-4000-8000-000000000001", toAll.getString("InReplyToDiscussionPostKey"));
        // optBoolean returns false when the field is absent, so this passes whether the reply to
        // all stores false or omits the flag.
        assertFalse(toAll.optBoolean("ReplyToSenderOnly"));
        JSONObject toSender = stored("RE:Lab safety goggles (to Bob)");
        assertEquals("23000000-0000-4000-8000-000000000001", toSender.getString("InReplyToDiscussionPostKey"));
        // Both replies point at the same original post; only the reply to sender sets the flag and
        // a recipient.
        assertTrue(toSender.getBoolean("ReplyToSenderOnly"));
        assertEquals(BOB, toSender.getString("RecipientContactKey"));
        // the community counts the reply to all only
        assertEquals(4, StubServer.count("DiscussionCount", "kasa", SCIENCE));
    }

    @Test
    public void refusedPostShowsTheErrorAndKeepsTheDraft() throws Exception {
        logInAnn();
        // Early Career Administrators: Ann is no member, so the server refuses her post
        ActivityController<DiscussionsActivity> list = openDiscussion("21000000-0000-4000-8000-000000000004", "Early Career Administrators Discussion");
        DiscussionMessageComposeActivity compose = compose(list.get(), R.id.fabCompose);

        send(compose, "Hello", "May I join?");

        assertToast(R.string.ErrorUnableToSendMessage);
        assertFalse(compose.isFinishing());
        // No refresh is flagged for the list, since nothing new was stored.
        assertFalse(app().isRefreshDiscussionList());
        assertNull(stored("Hello"));
    }
}
