/*
 * Checks the person picker opened to send a direct message: a search with no match, a directory
 * search started by switching tabs with a query set, the contacts list after a directory search,
 * and a first load interrupted by a pause. picker() logs Ann in and starts the activity. people()
 * and noItems() read only what is on screen, returning 0 or "" when their view is hidden, so a
 * stale adapter or text behind a hidden view cannot pass an assertion.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.InboxTestCase;
import net.rd.android.membercentric.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The person picker's search states: a search without match, a directory search started by
 * switching tabs, the contacts after a directory search.
 */
public class InboxPickerTest extends InboxTestCase {

    /**
     * Ann is logged in first because the picker is built for a logged-in user; the TaskType extra
     * selects the direct-message mode.
     */
    private PersonPickerActivity picker() throws Exception {
        logInAnn();
        return start(PersonPickerActivity.class, new Intent(app(), PersonPickerActivity.class).putExtra("TaskType", "SendDirectMessage"));
    }

    private static int people(PersonPickerActivity picker) {
        ListView list = (ListView) picker.findViewById(R.id.peopleListView);
        // A hidden list counts as empty even when its adapter still holds rows.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
    }

    private static String noItems(PersonPickerActivity picker) {
        // Returns "" while the no-items panel is hidden, so comparing it with PeopleNoResults
        // fails instead of reading text the user cannot see.
        return picker.findViewById(R.id.peopleNoItems).getVisibility() == View.VISIBLE ? text(picker.findViewById(R.id.peopleNoItems), R.id.peopleNoItemsText) : "";
    }

    @Test
    public void pickerSearchWithoutMatchSaysNoResults() throws Exception {
        PersonPickerActivity picker = picker();
        // Ann has four contacts in the seed.
        assertEquals(4, people(picker));

        search(picker, "zzz");
        waitFor(() -> people(picker) == 0);

        assertEquals(app().getString(R.string.PeopleNoResults), noItems(picker));

        // closing the search shows every contact again
        MenuItemCompat.collapseActionView(menuItem(picker, R.id.search));
        waitFor(() -> people(picker) == 4);
        assertEquals(4, people(picker));
    }

    @Test
    public void pickerDirectorySearchOnSwitchingSaysNoResults() throws Exception {
        PersonPickerActivity picker = picker();
        search(picker, "zzz");
        waitFor(() -> people(picker) == 0);

        // The query "zzz" is still set, so switching to Directory searches the directory with it.
        picker.findViewById(R.id.peopleButtonDirectory).performClick();
        idle();

        assertEquals(app().getString(R.string.PeopleNoResults), noItems(picker));
    }

    @Test
    public void pickerKeepsAllContactsAfterADirectorySearch() throws Exception {
        PersonPickerActivity picker = picker();
        // "bob" matches exactly one of Ann's four contacts.
        search(picker, "bob");
        waitFor(() -> people(picker) == 1);
        picker.findViewById(R.id.peopleButtonDirectory).performClick();
        idle();
        picker.findViewById(R.id.peopleButtonContacts).performClick();
        waitFor(() -> people(picker) == 1);

        // Clearing the query must bring back all four contacts, which shows the directory round
        // trip did not replace the contacts list.
        search(picker, "");
        waitFor(() -> people(picker) == 4);

        assertEquals(4, people(picker));
    }

    @Test
    public void pickerLeftDuringItsFirstLoadLoadsOnReturn() throws Exception {
        logInAnn();
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask is added to held instead of running, so the first load is still pending
        // when the activity pauses.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<PersonPickerActivity> controller = Robolectric.buildActivity(PersonPickerActivity.class,
                new Intent(app(), PersonPickerActivity.class).putExtra("TaskType", "SendDirectMessage")).setup();
        controller.pause();
        // The held tasks finish while the activity is paused; the executor is then set to run
        // tasks at once so anything started on resume completes.
        held.forEach(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.resume();
        idle();

        // After resuming, the loading dialog is gone and the list shows all four contacts.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("LoadingDialog"));
        assertEquals(4, people(controller.get()));
    }
}
