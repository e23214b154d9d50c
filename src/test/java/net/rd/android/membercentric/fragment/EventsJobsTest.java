/*
 * Robolectric tests of the events, event-app, announcements and volunteering screens that a
 * logged-in member reaches from the drawer, run against the stub server's data. Helpers from
 * EventsTestBase open a drawer item, find a fragment's view by tag and read list rows; tapping a
 * row yields an intent that start() turns into a detail activity, whose pager page is then fetched
 * by index. Pager indexes match the tapped row's position in the list as shown. The inherited
 * `main` screen is paused through its controller while a detail screen runs, and resumed
 * afterwards to show that changes made on the detail appear in the list.
 */
package net.rd.android.membercentric.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.AnnouncementDetailActivity;
import net.rd.android.membercentric.activity.AnnouncementsActivity;
import net.rd.android.membercentric.activity.EventDetailActivity;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.activity.VolunteerOpportunityDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;

/**
 * Issue 9: events, the event app, announcements and volunteering, from the drawer of a logged-in member.
 */
public class EventsJobsTest extends EventsTestBase {

    @Test
    public void eventsListRefreshesAndOpensDetailToEmail() throws Exception {
        // The four seeded events are listed by start date, earliest first.
        View v = fragmentView(openDrawerItem("events"), "EventsFragment");
        ListView list = (ListView) v.findViewById(R.id.eventsListView);
        assertEquals(asList("Board Meeting", "Lab Safety Webinar", "Spring Science Leadership Summit", "Annual Conference"),
                rows(list, R.id.eventsItemTitle));

        // An event added straight to the server store; it appears only after the refresh below.
        StubServer.data("events").getJSONArray("Events").put(new JSONObject().put("TenantCode", "kasa").put("EventKey", "e-new")
                .put("Title", "Budget Workshop").put("StartDate", "2035-03-01T15:00:00Z").put("EndDate", "2035-03-01T17:00:00Z"));
        pullToRefresh(v);
        // Starting on 1 March 2035, it lands at index 2, between the webinar and the April summit,
        // which shows the list stays in start-date order.
        assertEquals("Budget Workshop", rows(list, R.id.eventsItemTitle).get(2));
        // 15:00 to 17:00 UTC shows as 9:00 AM to 11:00 AM, so the list uses the device zone, here
        // six hours behind UTC on that date.
        assertEquals("Mar 1, 2035, 9:00 AM - 11:00 AM", text(row(list, R.id.eventsItemTitle, "Budget Workshop"), R.id.eventsItemDate));

        // After the refresh the summit is fourth in the list, which is why its pager page is index
        // 3.
        EventDetailActivity screen = start(EventDetailActivity.class, tapRow(list, R.id.eventsItemTitle, "Spring Science Leadership Summit"));
        View page = page(screen, "EventsPagerFragment", 3).getView();
        assertEquals("Spring Science Leadership Summit", screen.getSupportActionBar().getTitle());
        assertEquals("When", text(page, R.id.eventDetailStartLabel));
        assertEquals("April 10, 2035, 8:00 AM - 4:00 PM", text(page, R.id.eventDetailStart));
        assertEquals("Harrisburg Convention Center, 1 Market St, Harrisburg PA", text(page, R.id.eventDetailPlace));
        // The event description is rendered as HTML in the WebView, with its links kept.
        String html = shadowOf((WebView) page.findViewById(R.id.eventDetailBody)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<a href=\"https://www.kasa.example.org/events/summit/register\">Register</a>"));

        // Clears intents started so far, so next() returns the email intent and not an earlier
        // one.
        drainStarted();
        shadowOf(screen).clickMenuItem(R.id.email);
        // The email action sends an ACTION_SEND intent whose subject is the event title.
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Spring Science Leadership Summit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // the times of the screen (device zone), not the server's UTC
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                "Start: April 10, 2035, 8:00 AM\nEnd: April 10, 2035, 4:00 PM\nPlace: Harrisburg Convention Center"));
    }

    @Test
    public void eventAppDrawerItemLaunchesTheInstalledApp() {
        // Registers a launcher activity for the event app's package so the device appears to have
        // it installed.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName main = new ComponentName("org.example.kasaevents", "org.example.kasaevents.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        // With the app installed, choosing the drawer item launches it straight away.
        MainActivity screen = openDrawerItem("eventsential");
        Intent launch = next();
        assertEquals("org.example.kasaevents", launch.getComponent().getPackageName());
        // The launch carries the TenantId extra with the value 4711.
        assertEquals(4711L, launch.getLongExtra("TenantId", 0));
        // No EventsentialFragment is added, since the app was launched instead of the in-app page.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("EventsentialFragment"));
    }

    @Test
    public void eventAppPageWithoutTheAppOffersItsInstallLink() {
        // Without the package registered, the drawer item shows the in-app page instead of
        // launching anything.
        View v = fragmentView(openDrawerItem("eventsential"), "EventsentialFragment");
        assertTrue(text(v, R.id.promoText).startsWith("Keystone Association of Science Administrators uses KASA Events"));
        // The launch button is hidden because there is nothing to launch.
        assertEquals(View.GONE, v.findViewById(R.id.launchIt).getVisibility());

        drainStarted();
        v.findViewById(R.id.googlePlayBadge).performClick();
        // The store badge opens a market URI for the app's package.
        assertEquals("market://details?id=org.example.kasaevents", next().getDataString());
    }

    @Test
    public void organisationAnnouncementsOfItsTypesAndDetailPager() {
        // The organisation's announcement list, filtered by type on the server data.
        View v = fragmentView(openDrawerItem("announcements"), "AnnouncementsFragment");
        ListView list = (ListView) v.findViewById(R.id.announcementsListView);
        // types general and awards plus those without a type, newest first; no other type, no community's
        assertEquals(asList("Office closed on July 4", "Conference registration is open",
                "Nominate a colleague for the Excellence Award", "Welcome to the new member app"), rows(list, R.id.announcementsItemTitle));

        AnnouncementDetailActivity screen = start(AnnouncementDetailActivity.class,
                tapRow(list, R.id.announcementsItemTitle, "Conference registration is open"));
        // The tapped announcement is second in the list, so its page is index 1.
        View page = page(screen, "AnnouncementsPagerFragment", 1).getView();
        assertEquals("Conference registration is open", screen.getSupportActionBar().getTitle());
        // Only the prefix is checked; the text after the opening parenthesis is not asserted.
        assertTrue(text(page, R.id.announcementDetailDate).startsWith("Posted Jun 2, 2025 ("));
        Button link = (Button) page.findViewById(R.id.announcementDetailLink);
        assertEquals("Register now", link.getText().toString());
        drainStarted();
        // The link button opens the announcement's URL in a view intent.
        link.performClick();
        assertEquals("https://www.kasa.example.org/conference", next().getDataString());

        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        assertEquals("Office closed on July 4", screen.getSupportActionBar().getTitle());
        // An announcement with no link hides its link button.
        assertEquals(View.GONE, page(screen, "AnnouncementsPagerFragment", 0).getView().findViewById(R.id.announcementDetailLink).getVisibility());
    }

    @Test
    public void communityAnnouncements() {
        // Same community key as SCIENCE in DiscussionsTestCase; only that community's two
        // announcements are listed.
        AnnouncementsActivity screen = start(AnnouncementsActivity.class, new Intent(app(), AnnouncementsActivity.class)
                .putExtra("CommunityKey", "20000000-0000-4000-8000-000000000002"));
        ListView list = (ListView) fragmentView(screen, "AnnouncementsFragment").findViewById(R.id.announcementsListView);
        assertEquals(asList("Science teachers meetup in Pittsburgh", "Share your lab activities"), rows(list, R.id.announcementsItemTitle));
    }

    @Test
    public void announcementsLeftWhileTheFirstLoadRunsLoadOnReturn() {
        // resumed, but not yet shown: the first load has not delivered
        ActivityController<AnnouncementsActivity> screen = Robolectric.buildActivity(AnnouncementsActivity.class,
                new Intent(app(), AnnouncementsActivity.class).putExtra("CommunityKey", "20000000-0000-4000-8000-000000000002")).create().start().postCreate(null).resume();
        // Paused before the first load delivers, then idled so the load runs while the screen is
        // in the background.
        screen.pause();
        idle();
        screen.resume().visible();
        idle();

        // On return the loading dialog is gone and both community announcements are shown.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        ListView list = (ListView) fragmentView(screen.get(), "AnnouncementsFragment").findViewById(R.id.announcementsListView);
        assertEquals(asList("Science teachers meetup in Pittsburgh", "Share your lab activities"), rows(list, R.id.announcementsItemTitle));
    }

    @Test
    public void opportunitiesAvailableMineAndSearch() throws Exception {
        MainActivity main = openDrawerItem("volunteer");
        View v = fragmentView(main, "VolunteerFragment");
        ListView list = (ListView) v.findViewById(R.id.volunteerListView);
        assertEquals(asList("Mentor a New Administrator", "Science Fair Judge", "Outreach Booth at the State Fair", "Conference Registration Desk"),
                rows(list, R.id.volunteerItemTitle));
        View judge = row(list, R.id.volunteerItemTitle, "Science Fair Judge");
        // The byline shows the date range in short numeric form.
        assertEquals("3/1/2035 - 3/2/2035", text(judge, R.id.volunteerItemByline));
        // The body combines the status and the number of open slots.
        assertEquals("Open; 5 slots available", text(judge, R.id.volunteerItemBody));

        // No title contains the search word, so the one match shows that search looks beyond
        // titles.
        search(main, "EXPERIMENTS");
        // Search results arrive asynchronously, so the test polls until the row count changes.
        waitFor(() -> rows(list, R.id.volunteerItemTitle).size() == 1);
        assertEquals(asList("Outreach Booth at the State Fair"), rows(list, R.id.volunteerItemTitle));
        // Collapsing the search view restores all four opportunities.
        MenuItemCompat.collapseActionView(menuItem(main, R.id.search));
        waitFor(() -> rows(list, R.id.volunteerItemTitle).size() == 4);

        // "Mine" lists Ann's own applications, including one she withdrew.
        v.findViewById(R.id.volunteerButtonMine).performClick();
        assertEquals(asList("Newsletter Proofreader", "Mentor a New Administrator"), rows(list, R.id.volunteerItemTitle));
        assertEquals("Withdrawn", text(row(list, R.id.volunteerItemTitle, "Newsletter Proofreader"), R.id.volunteerItemBody));
    }

    @Test
    public void volunteeringShowsInBothListsAfterwards() throws Exception {
        View v = fragmentView(openDrawerItem("volunteer"), "VolunteerFragment");
        ListView list = (ListView) v.findViewById(R.id.volunteerListView);
        // Only the intent is taken here; main is paused before the detail starts, as when the
        // system covers it.
        Intent detail = tapRow(list, R.id.volunteerItemTitle, "Science Fair Judge");
        controller(main).pause();
        VolunteerOpportunityDetailActivity screen = start(VolunteerOpportunityDetailActivity.class, detail);
        View page = page(screen, "VolunteerPagerFragment", 1).getView();
        Button action = (Button) page.findViewById(R.id.volunteerDetailAction);
        // Judge is second in the list, so page 1; Ann has not applied, so the button offers
        // sign-up.
        assertEquals("Sign Up", action.getText().toString());

        action.performClick();
        idle();
        assertEquals("My application status: Pending Approval", text(page, R.id.volunteerDetailAppStatus));
        assertEquals("Withdraw", action.getText().toString());
        // The server store now records Ann's application to this opportunity as pending approval.
        assertEquals("PendingApproval", opportunity("Science Fair Judge").getJSONObject("Applications").getString(ANN));

        screen.finish();
        // Resuming main and idling reloads the list, so the sign-up shows in it.
        controller(main).resume();
        idle();
        // The open slots drop from 5 to 4 after the sign-up.
        assertEquals("Open; 4 slots available", text(row(list, R.id.volunteerItemTitle, "Science Fair Judge"), R.id.volunteerItemBody));
        v.findViewById(R.id.volunteerButtonMine).performClick();
        // The new application is added after Ann's two earlier applications in the "Mine" list.
        assertEquals(asList("Newsletter Proofreader", "Mentor a New Administrator", "Science Fair Judge"), rows(list, R.id.volunteerItemTitle));
    }

    @Test
    public void withdrawingShowsInBothListsAfterwards() throws Exception {
        View v = fragmentView(openDrawerItem("volunteer"), "VolunteerFragment");
        ListView list = (ListView) v.findViewById(R.id.volunteerListView);
        v.findViewById(R.id.volunteerButtonMine).performClick();
        // Tapped from the "Mine" list, where the mentor opportunity is second, hence page 1.
        Intent detail = tapRow(list, R.id.volunteerItemTitle, "Mentor a New Administrator");
        controller(main).pause();
        VolunteerOpportunityDetailActivity screen = start(VolunteerOpportunityDetailActivity.class, detail);
        View page = page(screen, "VolunteerPagerFragment", 1).getView();
        Button action = (Button) page.findViewById(R.id.volunteerDetailAction);
        assertEquals("Withdraw", action.getText().toString());

        action.performClick();
        idle();
        assertEquals("My application status: Withdrawn", text(page, R.id.volunteerDetailAppStatus));
        assertEquals("Sign Up", action.getText().toString());
        // The store records Ann's application as withdrawn.
        assertEquals("Withdrawn", opportunity("Mentor a New Administrator").getJSONObject("Applications").getString(ANN));

        screen.finish();
        controller(main).resume();
        idle();
        // Back in "Mine" the row now reads Withdrawn.
        assertEquals("Withdrawn", text(row(list, R.id.volunteerItemTitle, "Mentor a New Administrator"), R.id.volunteerItemBody));
        v.findViewById(R.id.volunteerButtonAll).performClick();
        // In the full list the same opportunity shows its open-ended status and 4 slots.
        assertEquals("Open Ended; 4 slots available", text(row(list, R.id.volunteerItemTitle, "Mentor a New Administrator"), R.id.volunteerItemBody));
    }

    /** Lists left while their first load runs: the loading dialog goes with the pause, and the list loads on return. */
    @Test
    public void listsLeftWhileLoadingLoadWhenShownAgain() {
        // After each helper run, the list must hold all four seeded rows.
        pauseWhileLoading("events");
        assertEquals(4, rows((ListView) main.findViewById(R.id.eventsListView), R.id.eventsItemTitle).size());

        pauseWhileLoading("volunteer");
        assertEquals(4, rows((ListView) main.findViewById(R.id.volunteerListView), R.id.volunteerItemTitle).size());
    }

    @Test
    public void volunteerListShowsItsRowsOnReturn() {
        ListView list = (ListView) fragmentView(openDrawerItem("volunteer"), "VolunteerFragment").findViewById(R.id.volunteerListView);
        // Pause and resume with no idle in between, so no reload can have delivered yet.
        controller(main).pause();
        controller(main).resume();
        // what the list shows on return, before the reload delivers
        assertEquals(4, rows(list, R.id.volunteerItemTitle).size());
    }

    @Test
    public void phoneLinkInAnEventWithoutADialerSaysSo() {
        ListView list = (ListView) fragmentView(openDrawerItem("events"), "EventsFragment").findViewById(R.id.eventsListView);
        // Board Meeting is first in the list, so its page is index 0.
        EventDetailActivity screen = start(EventDetailActivity.class, tapRow(list, R.id.eventsItemTitle, "Board Meeting"));
        WebView body = (WebView) page(screen, "EventsPagerFragment", 0).getView().findViewById(R.id.eventDetailBody);
        // With activity checking on, the tel link finds no dialer and shows the missing-feature
        // toast.
        shadowOf(app()).checkActivities(true);
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tel:+17175550100"));
        assertToast(R.string.ErrorMissingFeature);
    }
}
