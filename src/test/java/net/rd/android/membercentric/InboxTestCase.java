package net.rd.android.membercentric;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.rd.android.membercentric.fragment.InboxFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

/**
 * The inbox as the user reaches it: after the login, MainActivity's drawer item "inbox"; rows,
 * taps, dialogs and the activities the screens start.
 */
public abstract class InboxTestCase extends ServerTestCase {

    protected InboxFragment openInbox() {
        return (InboxFragment) content(openDrawerItem("inbox"));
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

    protected static String title(InboxFragment f, int i) {
        return text(row(f, i), R.id.inboxMessageItemTitle);
    }

    /** Taps the row and returns the activity it starts. */
    protected Intent tap(InboxFragment f, int i) {
        ListView list = list(f);
        list.performItemClick(row(f, i), i + list.getHeaderViewsCount(), 0);
        return started(main);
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
