/*
 * Exercises the People section opened from the drawer of the main screen: the contact list and its
 * order, the search filter, the directory mode that needs a search term, opening a profile, the QR
 * menu item and the QR help popup. The names() helper reads rows straight from the adapter after
 * the header views and reports nothing while the list is hidden, which is how the no-results cases
 * are checked. Searches that filter contacts are awaited with waitFor, while directory searches
 * are read after idle(). The last test holds the first load's tasks until after a pause to show
 * that the load runs again when the screen returns.
 */
package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.PeopleTestCase;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.QRCodeActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The People screen from the drawer: contacts, their search, the directory, a tap on a person,
 * the QR help and the QR item.
 */
public class PeopleJobsTest extends PeopleTestCase {

    private PeopleFragment openPeople() {
        // Each call goes through the drawer again, which is how the second visit in the first test
        // is made.
        return (PeopleFragment) content(openDrawerItem("people"));
    }

    private static ListView list(PeopleFragment f) {
        return (ListView) f.getView().findViewById(R.id.peopleListView);
    }

    /** The names the list shows (none while it is hidden). */
    private static List<String> names(PeopleFragment f) {
        List<String> names = new ArrayList<>();
        ListView list = list(f);
        // The loop starts after the header views and stops at once while the list is not VISIBLE,
        // so a hidden list gives an empty result.
        for (int i = list.getHeaderViewsCount(); list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return names;
    }

    private SearchView search() {
        return (SearchView) MenuItemCompat.getActionView(menuItem(main, R.id.search));
    }

    @Test
    public void peopleListsContactsByLastNameAndShowsTheQrHelpOnFirstVisitOnly() throws Exception {
        logInAnn();
        PeopleFragment f = openPeople();

        // the company has no first or last name, so it sorts first and shows no name
        assertEquals(List.of("Acme Lab Supplies", "Bob Martin", "Devi Rao", "Cho Tanaka"), names(f));
        View help = f.getView().findViewById(R.id.helpPopup);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("Tap the QR code button to add a contact by scanning their code.", text(help, R.id.helpPopupText));

        f = openPeople();
        // The popup is shown on the first visit only; reopening the section hides it.
        assertEquals(View.GONE, f.getView().findViewById(R.id.helpPopup).getVisibility());
    }

    @Test
    public void tappingAContactOpensTheirProfile() throws Exception {
        logInAnn();
        PeopleFragment f = openPeople();
        ListView list = list(f);
        // Adapter positions include the header views, so the name's index is shifted by their
        // count.
        int position = list.getHeaderViewsCount() + names(f).indexOf("Bob Martin");

        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);

        // The tap starts the profile screen, and its Intent carries the member's ContactKey.
        Intent intent = started(main);
        assertEquals(BOB, intent.getStringExtra("ContactKey"));
        UserProfileActivity profile = start(UserProfileActivity.class, intent);
        assertEquals("Bob Martin", profile.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void searchFiltersTheContactsAndClearingItBringsThemBack() throws Exception {
        logInAnn();
        PeopleFragment f = openPeople();

        // Submitting "TA" leaves one contact; the filtered list is awaited rather than read at
        // once.
        search().setQuery("TA", true);
        waitFor(() -> names(f).size() == 1);
        assertEquals(List.of("Cho Tanaka"), names(f));

        search().setQuery("zzz", true);
        waitFor(() -> names(f).isEmpty());
        assertEquals("No results.", text(f.getView(), R.id.peopleNoItems));

        // An empty query, not submitted, brings back all four contacts.
        search().setQuery("", false);
        waitFor(() -> names(f).size() == 4);
        assertEquals(4, names(f).size());
    }

    @Test
    public void directorySearchesTheOrgsMembersAndAsksForATerm() throws Exception {
        // Logs in as a different member, whose only contact is the one listed next.
        logIn("kasa", "cho.tanaka@example.org", "cho-pass-1");
        PeopleFragment f = openPeople();
        assertEquals(List.of("Ann Lee"), names(f));

        f.getView().findViewById(R.id.peopleButtonDirectory).performClick();
        idle();
        // Directory mode shows nothing until a term is searched.
        assertEquals(List.of(), names(f));
        pullToRefresh(f.getView());
        // Refreshing the directory with no search term only shows a toast asking for one.
        assertToast(R.string.DirectorySearchFieldEmpty);

        // a member of another organisation only
        search().setQuery("novak", true);
        idle();
        assertEquals(List.of(), names(f));
        assertEquals("No results.", text(f.getView(), R.id.peopleNoItems));

        search().setQuery("a", true);
        idle();
        assertEquals(List.of("Acme Lab Supplies", "Ann Lee", "Bob Martin", "Devi Rao", "Cho Tanaka"), names(f));
        ListView list = list(f);
        // The first directory row, the company, shows no photo.
        assertEquals(View.GONE, list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.photo).getVisibility());

        // back to the contacts, with the query applied to them
        f.getView().findViewById(R.id.peopleButtonContacts).performClick();
        waitFor(() -> names(f).size() == 1);
        assertEquals(List.of("Ann Lee"), names(f));
    }

    @Test
    public void qrItemOpensTheQrScreen() throws Exception {
        logInAnn();
        PeopleFragment f = openPeople();

        tapMenu(main, R.id.qrAdd);

        assertEquals(QRCodeActivity.class.getName(), started(main).getComponent().getClassName());
        // Tapping the QR item also dismisses the help popup.
        assertEquals(View.GONE, f.getView().findViewById(R.id.helpPopup).getVisibility());
    }

    @Test
    public void contactsLeftWhileTheyLoadLoadOnReturn() throws Exception {
        logInAnn();
        openMain();
        // the loads started from here are held: still running when the screen pauses
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        // The tasks stay in the list and are never run, so only the reload done on return can fill
        // the list.
        PeopleFragment f = openPeople();

        controller(main).pause();
        // From here tasks run at once, so the reload that resume() starts finishes before the
        // checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller(main).resume();
        idle();

        // The cancelled load leaves no loading dialog behind.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertEquals(List.of("Acme Lab Supplies", "Bob Martin", "Devi Rao", "Cho Tanaka"), names(f));
    }
}
