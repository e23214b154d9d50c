package net.rd.android.membercentric.fragment;

import android.app.Activity;
import android.widget.ListView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.activity.MainActivity;

import org.json.JSONObject;

import java.util.List;

import stubserver.StubServer;

/**
 * Ways through the discussion and community screens as a user takes them.
 */
public abstract class DiscussionsTestCase extends ServerTestCase {

    protected static final String SCIENCE = "20000000-0000-4000-8000-000000000002";
    protected static final String SCIENCE_DISCUSSION = "21000000-0000-4000-8000-000000000002";

    /** The main screen with the drawer row of the community tapped. */
    protected static MainActivity openCommunity(String communityKey) {
        MainActivity main = openAllDiscussions();
        tapDrawerItem(main, "community-" + communityKey);
        return main;
    }

    protected static List<String> subjects(Activity a) {
        return labels(a.findViewById(R.id.listMessagesListView), R.id.listMessageItemTitle);
    }

    /** Taps the row with the label; returns the screen it started (built), or null. */
    protected static Activity tapRow(Activity a, int listId, int textId, String label) {
        return start(tapRow((ListView) a.findViewById(listId), textId, label));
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
