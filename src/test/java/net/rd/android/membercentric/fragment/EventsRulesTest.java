/*
 * Robolectric tests of the rules and error paths behind the events, announcements and volunteering
 * screens, using the same EventsTestBase helpers and stub server data. openOpportunity opens the
 * volunteer list from the drawer and starts the detail screen for a titled row, and each test then
 * reads that screen's pager page by the row's list position. Other tests check the empty-search
 * message, the login prompt after tokens expire, and that the event-app fragment resumes when
 * added with no container.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.VolunteerOpportunityDetailActivity;

import org.junit.Test;

import stubserver.StubServer;

/**
 * The rules and error paths the events, announcements and volunteering screens rest on.
 */
public class EventsRulesTest extends EventsTestBase {

    /**
     * The returned detail screen's pager is indexed by list position, so callers ask for the page
     * of the row they tapped.
     */
    private VolunteerOpportunityDetailActivity openOpportunity(String title) {
        ListView list = (ListView) fragmentView(openDrawerItem("volunteer"), "VolunteerFragment").findViewById(R.id.volunteerListView);
        return start(VolunteerOpportunityDetailActivity.class, tapRow(list, R.id.volunteerItemTitle, title));
    }

    @Test
    public void opportunityDetailShowsItsHoursAndALinkOnlyWhenItHasOne() {
        VolunteerOpportunityDetailActivity screen = openOpportunity("Science Fair Judge");
        View judge = page(screen, "VolunteerPagerFragment", 1).getView();
        // The detail lists volunteers needed and estimated hours as labelled text.
        assertEquals("Persons needed: 6", text(judge, R.id.volunteerDetailVolunteersNeeded));
        assertEquals("Estimated hours: 5", text(judge, R.id.volunteerDetailEstimatedHours));
        Button link = (Button) judge.findViewById(R.id.volunteerDetailLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        // The link button opens the opportunity's URL; the neighbouring opportunity has none and
        // hides it.
        link.performClick();
        assertEquals("https://www.kasa.example.org/volunteer/judges", next().getDataString());

        // its neighbour in the pager has no link
        View mentor = page(screen, "VolunteerPagerFragment", 0).getView();
        assertEquals(View.GONE, mentor.findViewById(R.id.volunteerDetailLink).getVisibility());
    }

    @Test
    public void refusedVolunteeringLeavesPageAndServerUnchanged() throws Exception {
        // both places already taken
        View desk = page(openOpportunity("Conference Registration Desk"), "VolunteerPagerFragment", 3).getView();
        Button action = (Button) desk.findViewById(R.id.volunteerDetailAction);
        // The registration desk is fourth in the list, hence page 3; the server refuses the
        // sign-up.
        action.performClick();
        idle();
        assertEquals("Sign Up", action.getText().toString());
        assertEquals(View.GONE, desk.findViewById(R.id.volunteerDetailAppStatus).getVisibility());
        // After the refusal the button still offers sign-up, no status is shown, and the store
        // holds no application for Ann.
        assertFalse(opportunity("Conference Registration Desk").getJSONObject("Applications").has(ANN));
    }

    @Test
    public void searchMatchingNothingSaysSo() throws Exception {
        MainActivity main = openDrawerItem("volunteer");
        View v = fragmentView(main, "VolunteerFragment");
        search(main, "astronomy");
        // An empty result shows the no-items message instead of rows, polled because search is
        // asynchronous.
        waitFor(() -> v.findViewById(R.id.volunteerNoItems).getVisibility() == View.VISIBLE);
        assertEquals("No opportunities match your search.", text(v, R.id.volunteerNoItems));

        // Collapsing the search hides the message again and restores all four rows.
        MenuItemCompat.collapseActionView(menuItem(main, R.id.search));
        waitFor(() -> v.findViewById(R.id.volunteerNoItems).getVisibility() == View.GONE);
        assertEquals(4, rows((ListView) v.findViewById(R.id.volunteerListView), R.id.volunteerItemTitle).size());
        assertEquals(View.GONE, v.findViewById(R.id.volunteerNoItems).getVisibility());
    }

    @Test
    public void expiredLoginOnAListPromptsForLogin() {
        MainActivity main = openMain();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
        // Tokens are expired after main opens, so the login prompt appears only when the events
        // list calls the server.
        StubServer.expireTokens();
        openDrawerItem("events");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginPromptDialog"));
    }

    @Test
    public void eventAppPageAddedWithoutAContainerResumes() {
        MainActivity main = openMain();
        // Added with only a tag and no container view, committed at once; the fragment must still
        // reach the resumed state.
        main.getSupportFragmentManager().beginTransaction().add(new EventsentialFragment(), "EventsentialFragment").commitNow();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("EventsentialFragment").isResumed());
    }
}
