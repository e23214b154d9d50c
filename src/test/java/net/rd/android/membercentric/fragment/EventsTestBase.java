package net.rd.android.membercentric.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.model.MainMenuItem;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared steps of the events, announcements and volunteering tests: Ann logged into KASA, the
 * drawer, list rows and the screens the app starts. The device zone is Chicago, the seed's times UTC.
 */
public abstract class EventsTestBase extends ServerTestCase {

    protected static final String ANN = "10000000-0000-4000-8000-000000000001";
    private TimeZone zone;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void logInAndZone() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
        logInAnn();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    /** Opens the main screen and taps the drawer item with the id; returns the main screen. */
    protected MainActivity openDrawerItem(String id) {
        MainActivity main = openMain();
        ListView nav = (ListView) main.findViewById(R.id.nav_menu);
        for (int i = 0; i < nav.getCount(); i++) {
            Object item = nav.getItemAtPosition(i);
            if (item instanceof MainMenuItem && id.equals(((MainMenuItem) item).getId())) {
                drainStarted();
                nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, i);
                idle();
                return main;
            }
        }
        fail("no drawer item " + id);
        return null;
    }

    protected MainActivity openMain() {
        if (mainController == null) {
            mainController = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
        }
        return mainController.get();
    }

    protected static View fragmentView(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    /** The texts of the view with the id in each row of the list (headers skipped). */
    protected static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getCount(); i++) {
            TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** The row whose view with the id shows the text. */
    protected static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return v;
            }
        }
        fail("no row " + text);
        return null;
    }

    /** Taps the row showing the text and returns the intent of the screen it starts. */
    protected static Intent tapRow(ListView list, int textId, String text) {
        drainStarted();
        View v = row(list, textId, text);
        for (int i = 0; i < list.getCount(); i++) {
            if (v.getTag() != null && v.getTag().equals(list.getAdapter().getView(i, null, list).getTag())) {
                list.performItemClick(v, i, i);
                break;
            }
        }
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The pages of a pager fragment; the one showing index idx. */
    protected static Fragment page(FragmentActivity activity, String pagerTag, int idx) {
        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag(pagerTag);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f != null && f.getArguments().getInt("idx") == idx) {
                return f;
            }
        }
        fail("no page " + idx);
        return null;
    }

    protected static void pullToRefresh(View fragmentView) {
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(ptr, "mListener").onRefresh();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void drainStarted() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // forget screens started before
        }
    }

    /** Runs the main thread until the condition holds (list filters publish from a worker thread). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    protected static JSONObject opportunity(String title) throws Exception {
        return StubServer.find(StubServer.data("events").getJSONArray("Opportunities"), "Title", title);
    }
}
