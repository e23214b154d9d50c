package net.rd.android.membercentric.fragment;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.MainActivity;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/**
 * Shared steps of the events, announcements and volunteering tests: Ann logged into KASA, list
 * texts, fragments and pager pages. The device zone is Chicago, the seed's times UTC.
 */
public abstract class EventsTestBase extends ServerTestCase {

    private TimeZone zone;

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

    protected static View fragmentView(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    /** The texts of the view with the id in each row of the list (none while it is hidden). */
    protected static List<String> rows(ListView list, int textId) {
        return list.getVisibility() == View.VISIBLE ? labels(list, textId) : new ArrayList<>();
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

    protected static void drainStarted() {
        while (next() != null) {
            // forget screens started before
        }
    }

    protected static JSONObject opportunity(String title) throws Exception {
        return StubServer.find(StubServer.data("events").getJSONArray("Opportunities"), "Title", title);
    }
}
