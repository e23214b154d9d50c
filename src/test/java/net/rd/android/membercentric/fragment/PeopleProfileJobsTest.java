/*
 * Tests the profile screen in two roles: one's own, opened from the drawer with its QR code and
 * logout item, and another member's, opened through openProfile with mail, dial, map and browser
 * rows and menu items for contacts, messages and email. Several tests change the stored member
 * JSON first and then open or refresh the profile, so what is shown must come from a fresh server
 * load. The bob field holds the profile screen that tapRow clicks on, so bobAsAnn or openProfile
 * must run before tapRow. Later tests cover rules and errors: empty fields, a member of another
 * organisation, a work entry with no end date and a load held across a pause.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.rd.android.membercentric.PeopleTestCase;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.activity.OrgListActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.PreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import stubserver.StubServer;

/**
 * One's own profile (drawer hero row) and another member's profile: what they show, the taps on
 * their rows and the menu items.
 */
public class PeopleProfileJobsTest extends PeopleTestCase {

    /** The text of the value view of each row of the section. */
    private static String rows(View root, int sectionId, int child) {
        // Each section child is a row ViewGroup whose value or label sits at index child; texts
        // are joined with "|", e.g. two phone rows give "555-0100|555-0199" for child 0 and
        // "Work|Mobile" for child 1.
        ViewGroup section = (ViewGroup) root.findViewById(sectionId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < section.getChildCount(); i++) {
            text.append(i > 0 ? "|" : "").append(((TextView) ((ViewGroup) section.getChildAt(i)).getChildAt(child)).getText());
        }
        return text.toString();
    }

    /**
     * The profile screen under test, set by bobAsAnn or by a test, and read by tapRow.
     */
    private UserProfileActivity bob;

    private UserProfileActivity bobAsAnn() throws Exception {
        logInAnn();
        bob = openProfile(BOB);
        return bob;
    }

    private Intent tapRow(int sectionId, int row) {
        View section = bob.findViewById(sectionId);
        (row < 0 ? section : ((ViewGroup) section).getChildAt(row)).performClick();
        // The result is the Intent the tap started from this profile screen.
        return started(bob);
    }

    @Test
    public void ownProfileFromTheDrawerShowsEverySectionAndOwnQrCode() throws Exception {
        logInAnn();
        // The "user-profile" drawer item shows the logged-in member's own profile inside the main
        // screen.
        View v = content(openDrawerItem("user-profile")).getView();

        assertEquals("Ann Lee", main.getSupportActionBar().getTitle().toString());
        assertEquals("Ann Lee", text(v, R.id.profileName));
        assertEquals("Science Supervisor", text(v, R.id.profileJobTitle));
        assertEquals("Capital Area School District", text(v, R.id.profileCompanyName));
        assertEquals("ann.lee@example.org", rows(v, R.id.profileEmail, 0));
        assertEquals("555-0100|555-0199", rows(v, R.id.profilePhone, 0));
        assertEquals("Work|Mobile", rows(v, R.id.profilePhone, 1));
        // The address value holds all its lines in one text, joined by line breaks.
        assertEquals("10 Main Street\nHarrisburg, PA 17101\nUnited States", value(v.findViewById(R.id.profileAddress), 0));
        assertEquals("https://www.example.org/~ann", value(v.findViewById(R.id.profileWebsite), 0));
        assertEquals("Science supervisor and mentor. Interested in lab safety and outdoor education.", text(v, R.id.profileBio));
        assertEquals("Penn State University\nState College, PA\n1998 - 2002\nB.S., Biology\n\n"
                + "Temple University\nPhiladelphia, PA\n2004\nM.Ed., Education", text(v, R.id.profileEducation));
        String jobs = text(v, R.id.profileJobHistory);
        // Only the start and the end of the job history are fixed, so the text between them is not
        // checked.
        assertTrue(jobs, jobs.startsWith("Capital Area School District\nScience Supervisor\nAugust 2012 - "));
        assertTrue(jobs, jobs.endsWith("present\n\nDauphin High School\nBiology Teacher\nAugust 2002 - June 2012"));
        assertEquals("Areas of Interest|Member Type", rows(v, R.id.profileDemographics, 0));
        assertEquals("Lab safety\nOutdoor education|Administrator", rows(v, R.id.profileDemographics, 1));
        assertEquals(View.VISIBLE, v.findViewById(R.id.QRCodeContainer).getVisibility());
        // The QR image on one's own profile encodes the member's ContactKey.
        assertEquals(ANN, decode((ImageView) v.findViewById(R.id.myQrCode)));
        // Logout is offered on one's own profile and absent on another member's.
        assertNotNull(menuItem(main, R.id.logout));
    }

    private static String value(View row, int child) {
        return ((TextView) ((ViewGroup) row).getChildAt(child)).getText().toString();
    }

    @Test
    public void anotherMembersProfileRowsOpenMailDialerMapAndBrowser() throws Exception {
        bobAsAnn();
        assertEquals(View.GONE, bob.findViewById(R.id.QRCodeContainer).getVisibility());
        assertNull(menuItem(bob, R.id.logout));

        Intent mail = tapRow(R.id.profileEmail, 0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail Intent carries the address as the first element of the EXTRA_EMAIL array.
        assertEquals("bob.martin@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent dial = tapRow(R.id.profilePhone, 0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number drops the hyphen of the stored "555-0101".
        assertEquals("tel:5550101", dial.getDataString());
        // In the map query each line break becomes "+", and "Harrisburg, PA" becomes
        // "Harrisburg++PA", the comma and the space each giving one "+".
        assertEquals("http://maps.google.com/maps?q=20+Main+Street+Harrisburg++PA+17101+United+States",
                tapRow(R.id.profileAddress, -1).getDataString());
        assertEquals("https://www.example.org/~bob", tapRow(R.id.profileWebsite, -1).getDataString());
    }

    @Test
    public void pullToRefreshShowsTheProfileAsTheServerNowHoldsIt() throws Exception {
        bobAsAnn();
        // The profile is changed on the server after the screen has loaded it.
        member(BOB).getJSONObject("Profile").put("CompanyTitle", "Superintendent");

        pullToRefresh(bob.findViewById(R.id.fragmentStub));

        // The refreshed screen shows the new job title, so the refresh loads the profile again.
        assertEquals("Superintendent", text(bob.findViewById(R.id.fragmentStub), R.id.profileJobTitle));
    }

    @Test
    public void addToContactsSendsAFriendRequest() throws Exception {
        // This member does not have BOB as a contact, so the menu offers to add.
        logIn("kasa", "cho.tanaka@example.org", "cho-pass-1");
        bob = openProfile(BOB);
        assertEquals("Add to Contacts", menuItem(bob, R.id.addToHigherLogicContacts).getTitle().toString());

        tapMenu(bob, R.id.addToHigherLogicContacts);

        assertToast(R.string.UserProfileFriendRequestSent);
        // Adding sends a pending request from CHO to BOB rather than making them contacts at once.
        assertTrue(pendingRequest(CHO, BOB));
    }

    @Test
    public void removeFromContactsAfterConfirmingDropsTheContactOnBothSides() throws Exception {
        bobAsAnn();
        assertEquals("Remove from Contacts", menuItem(bob, R.id.addToHigherLogicContacts).getTitle().toString());

        tapMenu(bob, R.id.addToHigherLogicContacts);
        // answer returns the confirmation dialog's message and confirms it, and only then is the
        // contact removed.
        assertEquals("Remove this person from your contacts?", answer(bob, true));

        assertToast(R.string.UserProfileUnfriendRequestSent);
        assertEquals("Add to Contacts", menuItem(bob, R.id.addToHigherLogicContacts).getTitle().toString());
        assertFalse(StubServer.contains(member(ANN).getJSONArray("Contacts"), BOB));
        // The removal is checked in both members' Contacts arrays.
        assertFalse(StubServer.contains(member(BOB).getJSONArray("Contacts"), ANN));
    }

    @Test
    public void menuOpensTheComposerDeviceContactsWithNameJobEmailAndPhoneAndMail() throws Exception {
        bobAsAnn();
        tapMenu(bob, R.id.sendDirectMessage);
        Intent compose = started(bob);
        assertEquals(InboxMessageComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(BOB, compose.getStringExtra("ContactKey"));
        assertEquals("Bob Martin", compose.getStringExtra("RecipientName"));

        tapMenu(bob, R.id.addToDeviceContacts);
        Intent insert = started(bob);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        assertEquals("Bob Martin", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Principal", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        assertEquals("Dauphin High School", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("bob.martin@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The first phone number and email on the profile go into the device contact insert form.
        assertEquals("555-0101", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        tapMenu(bob, R.id.sendEmail);
        Intent mail = started(bob);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bob.martin@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void resyncReloadsTheProfileAndTheCommunities() throws Exception {
        logInAnn();
        View v = content(openDrawerItem("user-profile")).getView();
        member(ANN).getJSONObject("Profile").put("CompanyTitle", "Chief Science Officer");
        // Adds the member to one more community on the server before the resync.
        StubServer.find(StubServer.data("core").getJSONArray("Communities"), "CommunityKey",
                "20000000-0000-4000-8000-000000000004").getJSONArray("Members").put(ANN);

        tapMenu(main, R.id.resync);
        // The resync runs only after its confirmation is answered yes.
        answer(main, true);

        assertEquals("Chief Science Officer", text(v, R.id.profileJobTitle));
        // The community count includes the community just joined on the server.
        assertEquals(4, app().getMyCommunities().size());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    @Test
    public void logOutReturnsToTheOrgListAndForgetsTheLogin() throws Exception {
        logInAnn();
        openDrawerItem("user-profile");

        tapMenu(main, R.id.logout);

        Intent next = started(main);
        assertEquals(OrgListActivity.class.getName(), next.getComponent().getClassName());
        // NoAutoLogin keeps the org list from logging straight back in.
        assertTrue(next.getBooleanExtra("NoAutoLogin", false));
        // The credentials saved for the organisation are no longer valid after logout.
        assertFalse(PreferencesManager.getCredentials(app(), "kasa").isValid());
    }

    // Rules and error paths

    @Test
    public void profileWithoutDisplayNameShowsFirstAndLastName() throws Exception {
        logInAnn();
        // An empty DisplayName makes the profile build the name from the first and last name.
        member(BOB).getJSONObject("Profile").put("DisplayName", "");

        bob = openProfile(BOB);

        assertEquals("Bob Martin", bob.getSupportActionBar().getTitle().toString());
        assertEquals("Bob Martin", text(bob.findViewById(R.id.fragmentStub), R.id.profileName));
    }

    @Test
    public void profileWithoutEmailHidesSendEmail() throws Exception {
        logInAnn();
        member(BOB).getJSONObject("Profile").put("EmailAddress", "");

        bob = openProfile(BOB);

        // An empty email address hides both the Send Email item and the email section.
        assertFalse(menuItem(bob, R.id.sendEmail).isVisible());
        assertEquals(View.GONE, bob.findViewById(R.id.profileEmail).getVisibility());
    }

    @Test
    public void profileOfSomeoneOutsideTheOrgSaysItCannotLoad() throws Exception {
        logInAnn();

        // Eli Novak belongs to other organisations only
        bob = openProfile("10000000-0000-4000-8000-000000000006");

        // The member cannot be loaded, so an error dialog is shown and the name stays empty.
        assertNotNull(bob.getSupportFragmentManager().findFragmentByTag("ErrorDialog"));
        assertEquals("", text(bob.findViewById(R.id.fragmentStub), R.id.profileName));
    }

    @Test
    public void workHistoryEntryWithoutAnEndDateIsLeftOut() throws Exception {
        logInAnn();
        // The first work history entry loses its end date and is dropped, leaving only the second
        // one shown.
        member(BOB).getJSONObject("Profile").getJSONArray("WorkHistory").getJSONObject(0).put("ToDate", "");

        bob = openProfile(BOB);

        assertEquals("Bob Martin", text(bob.findViewById(R.id.fragmentStub), R.id.profileName));
        assertEquals("Dauphin High School\nBiology Teacher\nAugust 2002 - June 2012",
                text(bob.findViewById(R.id.fragmentStub), R.id.profileJobHistory).trim());
    }

    @Test
    public void profileLeftWhileItLoadsLoadsOnReturn() throws Exception {
        logInAnn();
        // the loads started from here are held: still running when the screen pauses
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        bob = openProfile(BOB);

        controller(bob).pause();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tasks now run at once, so the reload started by resume() completes before the checks.
        controller(bob).resume();
        idle();

        // The cancelled load leaves no loading dialog behind, and the reloaded profile shows the
        // name.
        assertNull(bob.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertEquals("Bob Martin", text(bob.findViewById(R.id.fragmentStub), R.id.profileName));
    }
}
