/*
 * Robolectric tests for sending direct messages from the inbox compose screen, against the stub
 * server. The shared compose field holds the compose screen under test. The picker and send
 * helpers act on it, so each test must set it first. A recipient comes from the person picker
 * (contacts or directory search), from a profile, or through forwarding. The send helper confirms,
 * expects the sent toast and returns the message the server stored last.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.InboxTestCase;
import net.rd.android.membercentric.R;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

/**
 * Direct messages: composed to a person chosen in the picker (contacts or the directory), to a
 * profile's member, forwarded from the inbox; the checks before sending.
 */
public class InboxComposeJobsTest extends InboxTestCase {

    /**
     * Set by each test before openPicker, pick or send are called.
     */
    private InboxMessageComposeActivity compose;

    private InboxMessageComposeActivity composeFromInbox() throws Exception {
        logInAnn();
        openInbox().getView().findViewById(R.id.fabCompose).performClick();
        // The compose screen is started from the intent main fired when the inbox's compose button
        // was clicked.
        return compose = start(InboxMessageComposeActivity.class, started(main));
    }

    /** Opens the picker from the compose screen and returns it. */
    private PersonPickerActivity openPicker() {
        compose.findViewById(R.id.composeChooseRecipient).performClick();
        return start(PersonPickerActivity.class, started(compose));
    }

    /** Taps the picker's row showing the name and hands the picker's result back to the compose screen. */
    private void pick(PersonPickerActivity picker, String name) {
        // The request that opened the picker is read first, so the same intent can go back with
        // the result below.
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        ListView list = (ListView) picker.findViewById(R.id.peopleListView);
        // Every row whose name matches is clicked. The picker finishes after the first click, as
        // the assertion below expects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.name).equals(name)) {
                list.performItemClick(row, i, 0);
            }
        }
        assertTrue(picker.isFinishing());
        // Robolectric does not return results by itself, so the picker's result intent is handed
        // to the compose screen by hand, as RESULT_OK.
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    private JSONObject send() throws Exception {
        // A valid message needs a body, a subject and a recipient, and then one yes answer before
        // it goes out.
        shadowOf(compose).clickMenuItem(R.id.send);
        answer(compose, true);
        assertToast(R.string.ComposeMessageToastSent);
        assertTrue(compose.isFinishing());
        return lastMessage();
    }

    @Test
    public void forwardAsDirectMessageGoesToAContactChosenInThePicker() throws Exception {
        logInAnn();
        // the inbox's second row: Bob's "Board meeting agenda"
        InboxDetailActivity detail = start(InboxDetailActivity.class, tap(openInbox(), 1));
        // Forwarding opens compose with the subject prefilled as "FW: " plus the original subject,
        // and the original body carried into the message.
        detail.findViewById(R.id.fabFowardAsDirectMessage).performClick();
        compose = start(InboxMessageComposeActivity.class, started(detail));
        assertEquals("FW: Board meeting agenda", text(compose, R.id.composeSubject));

        pick(openPicker(), "Devi Rao");
        assertEquals("Devi Rao", text(compose, R.id.composeActionTarget));
        JSONObject sent = send();

        assertEquals(DEVI, sent.getString("ToContactKey"));
        assertEquals("FW: Board meeting agenda", sent.getString("Subject"));
        assertTrue(sent.getString("Body").contains("The agenda for Thursday"));
    }

    @Test
    public void newMessageGoesToAPersonFoundInTheDirectory() throws Exception {
        composeFromInbox();
        PersonPickerActivity picker = openPicker();
        picker.findViewById(R.id.peopleButtonDirectory).performClick();
        search(picker, "tanaka");
        // The directory search runs in the background, so the list is only read once it becomes
        // visible.
        waitFor(() -> picker.findViewById(R.id.peopleListView).getVisibility() == View.VISIBLE);
        // The search for "tanaka" returns exactly one person, who is picked next.
        assertEquals(1, ((ListView) picker.findViewById(R.id.peopleListView)).getCount());

        pick(picker, "Cho Tanaka");
        type(compose, R.id.composeSubject, "Safety checklist");
        type(compose, R.id.composeText, "Here is the checklist.");
        JSONObject sent = send();

        assertEquals("10000000-0000-4000-8000-000000000003", sent.getString("ToContactKey"));
        assertEquals(ANN, sent.getString("FromContactKey"));
    }

    @Test
    public void messageFromAProfileGoesToThatMember() throws Exception {
        logInAnn();
        // The profile is opened for Bob, so its direct-message item starts compose with Bob
        // already as the recipient.
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(app(), UserProfileActivity.class).putExtra("ContactKey", BOB));
        shadowOf(profile).clickMenuItem(R.id.sendDirectMessage);
        compose = start(InboxMessageComposeActivity.class, started(profile));
        assertEquals("Bob Martin", text(compose, R.id.composeActionTarget));

        type(compose, R.id.composeSubject, "Budget");
        type(compose, R.id.composeText, "Did you see the draft?");
        JSONObject sent = send();

        assertEquals(BOB, sent.getString("ToContactKey"));
        assertEquals("Budget", sent.getString("Subject"));
        // The message is stored with the tenant code of Ann's organisation.
        assertEquals("kasa", sent.getString("TenantCode"));
    }

    @Test
    public void sendingNeedsABodyASubjectAndARecipient() throws Exception {
        composeFromInbox();
        // Records how many messages the server holds, so the end of the test can show that nothing
        // was added.
        int stored = StubServer.data("inbox").getJSONArray("Messages").length();

        // The checks run in order: body, then subject, then recipient. Each send shows only the
        // first error still open.
        shadowOf(compose).clickMenuItem(R.id.send);
        assertToast(R.string.ErrorEnterAMessage);
        type(compose, R.id.composeText, "Hello");
        shadowOf(compose).clickMenuItem(R.id.send);
        assertToast(R.string.ErrorEnterASubject);
        type(compose, R.id.composeSubject, "Hi");
        shadowOf(compose).clickMenuItem(R.id.send);
        assertToast(R.string.ErrorChooseARecipient);

        idle();
        // No confirmation dialog was opened by any failed send.
        assertEquals(null, compose.getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
        assertEquals(stored, StubServer.data("inbox").getJSONArray("Messages").length());
    }

    @Test
    public void withoutASelectedOrgSendAndCancelLeaveTheClosingScreenAlone() {
        // Started without logging in. Send and Up must not crash, and the screen still ends up
        // finishing.
        compose = start(InboxMessageComposeActivity.class, new Intent(app(), InboxMessageComposeActivity.class));
        shadowOf(compose).clickMenuItem(R.id.send);
        shadowOf(compose).clickMenuItem(android.R.id.home);
        assertTrue(compose.isFinishing());
    }
}
