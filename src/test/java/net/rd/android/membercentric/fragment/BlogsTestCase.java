package net.rd.android.membercentric.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.MainActivity;

import org.json.JSONObject;

import java.util.List;

import stubserver.StubServer;

/**
 * Ways through the blog screens as a user takes them: the drawer, list rows, the screens they
 * start (the one below is paused, and resumed on back()), menus and dialogs.
 */
public abstract class BlogsTestCase extends ServerTestCase {

    /** Seed entries of KASA. */
    protected static final String LAB = "Lab safety checklist for the new term", BUDGET = "Budget outlook for next year",
            TRIP = "Field trip ideas for spring", OUTDOOR = "Outdoor classroom notes";

    /** The main screen after login, with the drawer's "Blogs" row tapped. */
    protected MainActivity openBlogs() {
        return openDrawerItem("blog");
    }

    /** The blog list (entries, comments or links) under root. */
    protected static ListView list(View root) {
        return (ListView) root.findViewById(R.id.listView);
    }

    /** The text of each row's view with the id (a marker row: its tag, e.g. _UNPUBLISHED). */
    protected static List<String> column(View root, int id) {
        return labels(list(root), id);
    }

    protected static List<String> titles(Activity a) {
        return column(root(a), R.id.title);
    }

    /** Taps the list row with the title (or marker); returns the screen it starts, or null. */
    protected static Activity tapRow(Activity a, String title) {
        return next(a, tapRow(list(root(a)), R.id.title, title));
    }

    /** Builds the screen that the given one started last (pausing the given one), or null. */
    protected static Activity next(Activity a) {
        return next(a, next());
    }

    private static Activity next(Activity a, Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            controller(a).pause();
        }
        return start(intent);
    }

    /** Returns to a paused screen. */
    protected static void back(Activity a) {
        controller(a).resume();
        idle();
    }

    /** The page the detail screen shows now. */
    protected static View page(FragmentActivity detail) {
        return visiblePage(detail, "BlogEntriesPagerFragment");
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
