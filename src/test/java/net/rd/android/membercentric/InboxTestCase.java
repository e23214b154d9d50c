package net.rd.android.membercentric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.fragment.InboxFragment;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The inbox as the user reaches it: after the login, MainActivity's drawer item "inbox"; rows,
 * taps, dialogs and the activities the screens start.
 */
public abstract class InboxTestCase extends ServerTestCase {
    protected static final String ANN = "10000000-0000-4000-8000-000000000001";
    protected static final String BOB = "10000000-0000-4000-8000-000000000002";
    protected static final String DEVI = "10000000-0000-4000-8000-000000000004";

    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    protected InboxFragment openInbox() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        ListView drawer = (ListView) main.findViewById(R.id.nav_menu);
        drawer.performItemClick(null, drawerPosition(drawer, "inbox"), 0);
        idle();
        return (InboxFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static int drawerPosition(ListView drawer, String id) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (id.equals(((MainMenuItem) drawer.getAdapter().getItem(i)).getId())) {
                return i;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    /** The drawer's inbox badge ("" when hidden). */
    protected String badge() {
        ListView drawer = (ListView) main.findViewById(R.id.nav_menu);
        TextView badge = drawer.getAdapter().getView(drawerPosition(drawer, "inbox"), null, drawer).findViewById(R.id.badgeLabel);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    protected static ListView list(InboxFragment f) {
        return f.getView().findViewById(R.id.inboxMessagesListView);
    }

    protected static int rowCount(InboxFragment f) {
        ListView list = list(f);
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() - list.getHeaderViewsCount() : 0;
    }

    protected static View row(InboxFragment f, int i) {
        ListView list = list(f);
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String title(InboxFragment f, int i) {
        return text(row(f, i), R.id.inboxMessageItemTitle);
    }

    /** Taps the row and returns the activity it starts. */
    protected Intent tap(InboxFragment f, int i) {
        ListView list = list(f);
        list.performItemClick(row(f, i), i + list.getHeaderViewsCount(), 0);
        return started(main);
    }

    protected static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the toolbar's search, enters the query (submitted unless empty), waits for done. */
    protected static void search(AppCompatActivity activity, String query, BooleanSupplier done) throws InterruptedException {
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
        waitFor(done);
    }

    /** Answers the open YesNoDialog with yes. */
    protected static void yes(AppCompatActivity activity) {
        idle();
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void assertToast(int stringId) {
        assertEquals(app().getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for list filters (run on their own thread). */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The server's stored item. */
    protected static JSONObject stored(String listName, String field, String key) throws Exception {
        return StubServer.find(StubServer.data("inbox").getJSONArray(listName), field, key);
    }

    /** The message sent last. */
    protected static JSONObject lastMessage() throws Exception {
        JSONArray messages = StubServer.data("inbox").getJSONArray("Messages");
        return messages.getJSONObject(messages.length() - 1);
    }
}
