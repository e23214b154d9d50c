package net.rd.android.membercentric.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.MainActivity;
import net.rd.android.membercentric.model.MainMenuItem;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Ways through the discussion and community screens as a user takes them.
 */
public abstract class DiscussionsTestCase extends ServerTestCase {

    protected static final String ANN = "10000000-0000-4000-8000-000000000001";
    protected static final String BOB = "10000000-0000-4000-8000-000000000002";
    protected static final String CHO = "10000000-0000-4000-8000-000000000003";
    protected static final String SCIENCE = "20000000-0000-4000-8000-000000000002";
    protected static final String SCIENCE_DISCUSSION = "21000000-0000-4000-8000-000000000002";

    /** The main screen as LoaderActivity opens it after login: all-discussions selected. */
    protected static MainActivity openMain() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("SelectedItem", "all-discussions");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** The main screen with the drawer row of the community tapped. */
    protected static MainActivity openCommunity(String communityKey) {
        MainActivity main = openMain();
        ListView drawer = (ListView) main.findViewById(R.id.nav_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MainMenuItem) drawer.getAdapter().getItem(i)).getId().equals("community-" + communityKey)) {
                drawer.performItemClick(null, i, i);
            }
        }
        idle();
        return main;
    }

    /** The rows of the list as drawn (no headers), tagged with their positions. */
    protected static List<View> rows(Activity a, int listId) {
        ListView list = (ListView) a.findViewById(listId);
        Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) {
                View row = adapter.getView(i, null, list);
                row.setTag(R.id.fragmentStub, i);
                rows.add(row);
            }
        }
        return rows;
    }

    protected static List<String> labels(Activity a, int listId, int textId) {
        List<String> labels = new ArrayList<String>();
        for (View row : rows(a, listId)) {
            labels.add(row.getTag().equals("_LOADMORE") ? "_LOADMORE" : text(row, textId));
        }
        return labels;
    }

    protected static List<String> subjects(Activity a) {
        return labels(a, R.id.listMessagesListView, R.id.listMessageItemTitle);
    }

    /** Taps the row with the label; returns the screen it started (built), or null. */
    protected static Activity tapRow(Activity a, int listId, int textId, String label) {
        ListView list = (ListView) a.findViewById(listId);
        View row = rows(a, listId).get(labels(a, listId, textId).indexOf(label));
        int position = (Integer) row.getTag(R.id.fragmentStub);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return next(a);
    }

    /** Builds the activity started last; null if none. */
    protected static Activity next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(c, intent).setup().get();
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void pull(Activity a) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.ptr_layout))).onRefresh();
        idle();
    }

    /** Lets a list filter (own thread) publish. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static android.view.MenuItem menuItem(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected static void tapMenu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static void answer(FragmentActivity a, boolean yes) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("YesNoDialog");
        assertNotNull("no question asked", d);
        ((android.support.v7.app.AlertDialog) d.getDialog())
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Another member's post, straight into the server's store. */
    protected static void addPost(String discussionKey, String author, String subject, String date) throws Exception {
        StubServer.data("discussions").getJSONArray("Posts").put(new JSONObject()
                .put("DiscussionPostKey", StubServer.newKey()).put("DiscussionKey", discussionKey)
                .put("AuthorContactKey", author).put("DatePosted", date).put("Subject", subject).put("Body", "<p>" + subject + "</p>"));
    }

    protected static JSONObject stored(String subject) throws Exception {
        return StubServer.find(StubServer.data("discussions").getJSONArray("Posts"), "Subject", subject);
    }
}
