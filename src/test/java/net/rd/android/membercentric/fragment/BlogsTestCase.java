package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Ways through the blog screens as a user takes them: the drawer, list rows, the screens they
 * start (the one below is paused, and resumed on back()), menus and dialogs.
 */
public abstract class BlogsTestCase extends ServerTestCase {

    /** Seed entries of KASA. */
    protected static final String LAB = "Lab safety checklist for the new term", BUDGET = "Budget outlook for next year",
            TRIP = "Field trip ideas for spring", OUTDOOR = "Outdoor classroom notes";

    private static final Map<Activity, ActivityController<? extends Activity>> screens = new IdentityHashMap<>();

    @Before
    public void forgetScreens() {
        screens.clear();
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The main screen after login, with the drawer's "Blogs" row tapped. */
    protected static MainActivity openBlogs() {
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        ListView drawer = (ListView) main.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MainMenuItem && ((MainMenuItem) item).getId().equals("blog")) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
        return main;
    }

    /** The rows of a list as drawn (headers left out), each tagged with its list position. */
    protected static List<View> rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
            rows.get(rows.size() - 1).setTag(R.id.listView, i);
        }
        return rows;
    }

    /** The text of each row's view with the id (a marker row: its tag, e.g. _UNPUBLISHED). */
    protected static List<String> column(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(root)) {
            Object tag = row.getTag();
            texts.add(tag != null && tag.toString().startsWith("_") ? tag.toString() : ((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    protected static List<String> titles(Activity a) {
        return column(root(a), R.id.title);
    }

    /** Taps the list row with the title (or marker); returns the screen it starts, or null. */
    protected static Activity tapRow(Activity a, String title) {
        View root = root(a);
        ListView list = (ListView) root.findViewById(R.id.listView);
        View row = rows(root).get(column(root, R.id.title).indexOf(title));
        int position = (Integer) row.getTag(R.id.listView);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return next(a);
    }

    /** Builds the screen that the given one started last (pausing the given one), or null. */
    protected static Activity next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        screens.get(a).pause();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns to a paused screen. */
    protected static void back(Activity a) {
        screens.get(a).resume();
        idle();
    }

    /** Pulls the blog list down to refresh it. */
    protected static void pullToRefresh(Activity a) throws Exception {
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) a.findViewById(R.id.ptr_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(ptr)).onRefresh();
        idle();
    }

    /** Lets the search filter's background work and its result on the main thread run. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The page the detail screen shows now. */
    protected static View page(FragmentActivity detail) {
        Fragment pager = detail.getSupportFragmentManager().findFragmentByTag("BlogEntriesPagerFragment");
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        throw new AssertionError("no visible page");
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    protected static String string(int id, int n) {
        return app().getString(id).replace("[n]", String.valueOf(n));
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The screen's toolbar menu item, as the user sees it. */
    protected static MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected static void tapMenu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Answers the open YesNoDialog. */
    protected static void answer(FragmentActivity a, boolean yes) {
        idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        assertNotNull("no question asked", d);
        ((android.support.v7.app.AlertDialog) d.getDialog())
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Types into the latest text dialog (comment, link) and presses OK; returns the text it held. */
    protected static String typeIntoDialog(String typed) {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        String before = input.getText().toString();
        input.setText(typed);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return before;
    }

    /** The stored entry (server side) with the title, or null. */
    protected static JSONObject stored(String title) throws Exception {
        return StubServer.find(StubServer.data("blogs").getJSONArray("Entries"), "Title", title);
    }

    /** Adds copies of a stored entry to the server's store, titled prefix + n. */
    protected static void addCopies(String title, String prefix, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            JSONObject copy = new JSONObject(stored(title).toString());
            copy.put("BlogKey", StubServer.newKey()).put("Title", prefix + i);
            StubServer.data("blogs").getJSONArray("Entries").put(copy);
        }
    }
}
