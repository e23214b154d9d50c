/*
 * Shows the messages of one discussion for the selected organization, or of all communities when
 * the key is "all" or missing, with pull-to-refresh, paging, search and a compose button.
 * onCreateView wires the views and starts GetMessagesTask and GetCommunitiesTask. When a fetch
 * succeeds, GetMessagesTask stores the result in apiMessages and calls setUpView, which cleans
 * each body, appends a load-more sentinel row after a full page, and copies everything into
 * listContent, the list DiscussionsAdapter displays. The adapter keeps items as the source its
 * DiscussionFilter searches and filtered as the rows last shown, and a tap looks a message up
 * there by the post key in the row's tag. Paging fetches again from the start with a larger count,
 * and getMessages creates every fetch task but never starts a second one while one is running.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.activity.DiscussionsDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

public class DiscussionsFragment extends BaseFragment
{
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Post key of the sentinel row appended after a full page. getView draws it as the load-more
     * row, the click handler treats a tap on it as a paging request, and the filter keeps it in
     * every non-empty search result.
     */
    private static final String LOAD_MORE = "_LOADMORE";
    private static final String TAG = "DiscussionsFragment";
    /**
     * Step by which numMessages grows, so successive requests ask for 30, 60, 90 and so on.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Result of the last fetch. setUpView rewrites the bodies in place and may append the
     * sentinel, so this list can be one longer than what the server sent.
     */
    private ArrayList<DiscussionMessage> apiMessages;
    /**
     * Passed to the adapter's constructor, so it becomes the adapter's backing list. setUpView
     * refills it in place rather than replacing it, and publishResults also clears and refills it.
     */
    private ArrayList<DiscussionMessage> listContent;
    private TextView noItems;
    private ListView listView;
    private SwipeRefreshLayout ptrLayout;
    private String rawKey;
    /**
     * Key sent with every request and used to cache messages for the detail screen; null here
     * means all communities.
     */
    private String discussionKey;
    private String discussionName;
    private FloatingActionButton fabCompose;
    /**
     * Total requested on each fetch. A result of exactly this size is what makes setUpView add the
     * load-more row.
     */
    private int numMessages = PAGE_SIZE;
    private Menu menu;
    private MenuItem searchMenuItem = null;
    private Filter.FilterListener searchViewFilterListener = null;

    private boolean isSubbed = true;
    /**
     * When true, the next setUpView builds a new adapter instead of refreshing the existing one,
     * then clears the flag.
     */
    private boolean reinitAdapter = false;
    /**
     * Becomes true only after a successful fetch. Until then setUpView updates the action bar and
     * returns without touching the list.
     */
    private boolean hasLoaded = false;

    private DiscussionsAdapter adapter;

    private GetMessagesTask getMessagesTask;
    private GetCommunitiesTask getCommunitiesTask;
    private SubscribeTask subscribeTask;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both values come from the arguments bundle supplied when the fragment was created.
        rawKey = getArguments().getString("DiscussionKey");
        discussionName = getArguments().getString("DiscussionName");
        // "all" and a missing key both give a null discussionKey. The subtitle and the adapter's
        // per-row discussion name treat null as all communities, and it is sent as-is with the
        // request.
        if (rawKey != null) {
            if (rawKey.equals("all")) {
                discussionKey = null;
            } else {
                discussionKey = rawKey;
            }
        } else {
            discussionKey = null;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();

        // Without an activity, an organization or a container, a blank View is returned and every
        // view field stays null. onResume's listView check then keeps it from fetching.
        if (getActivity() == null || org == null || container == null) {
            fragmentView = new View(getActivity());
        } else {
            fragmentView = inflater.inflate(R.layout.discussions_activity, container, false);

            this.ptrLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.ptr_layout);
            this.noItems = (TextView)fragmentView.findViewById(R.id.listMessagesNoItems);
            this.listView = (ListView)fragmentView.findViewById(R.id.listMessagesListView);
            this.fabCompose = (FloatingActionButton)fragmentView.findViewById(R.id.fabCompose);

            // The no-items text also shows whenever the adapter is empty, in addition to the
            // explicit visibility switches in setUpView and the filter listener.
            this.listView.setEmptyView(this.noItems);

            // Pull-to-refresh reloads as many messages as are paged in, without the modal dialog.
            // The spinner stops in a task's onPostExecute or in cancelTasks.
            this.ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getMessages(numMessages, false);
                }
            });
            this.ptrLayout.setColorSchemeColors(org.getMainColor());

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() == null) return;

                    // getView sets the tag to the post key or to LOAD_MORE, so the row is
                    // identified without its position, which the sponsorship header shifts by one.
                    String discussionPostKey = view.getTag().toString();

                    if (discussionPostKey.equals(LOAD_MORE)) {
                        ProgressBar progress;
                        try {
                            progress = (ProgressBar)view.findViewById(R.id.progress);
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
                            progress = null;
                        }
                        if (progress != null) progress.setVisibility(View.VISIBLE);

                        // While a fetch runs, further taps only show the progress bar, so
                        // numMessages grows at most once per fetch.
                        if (getMessagesTask != null && getMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            Log.v(TAG, "Fetch request is already running.");
                        } else {
                            // Example: with 30 loaded, the count becomes 60 and all 60 are
                            // requested again from the start. setUpView then replaces the whole
                            // list.
                            numMessages += PAGE_SIZE;
                            getMessages(numMessages, false);
                        }
                    } else {
                        // In order to cache this list for the detail activity to use, we unfortunately
                        // have to filter this out.
                        ArrayList<DiscussionMessage> msgs = new ArrayList<DiscussionMessage>(adapter.filtered);
                        // filtered holds the rows currently shown, so a tap during a search caches
                        // only the matching messages, and idx points into that narrowed list.
                        if (msgs.size() > 0) {
                            if (msgs.get(msgs.size()-1).getDiscussionPostKey().equals(LOAD_MORE)) {
                                msgs.remove(msgs.size()-1);
                            }
                        }
                        // Only the index and the key travel in the intent. The list itself is
                        // stored under discussionKey before the detail screen starts.
                        getApplicationManager().setDiscussionMessages(discussionKey, new ArrayList<DiscussionMessage>(msgs));
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                        // The message is found by post key. If none matches, idx stays -1 and no
                        // screen opens.
                        int idx = -1;
                        for (int i = 0; i < msgs.size(); i++) {
                            DiscussionMessage m = msgs.get(i);

                            if (m.getDiscussionPostKey().equals(discussionPostKey)) {
                                idx = i;
                                break;
                            }
                        }

                        if (idx >= 0) {
                            Intent intent = new Intent(getActivity(), DiscussionsDetailActivity.class);
                            intent.putExtra("idx", idx);
                            intent.putExtra("DiscussionKey", discussionKey);
                            startActivity(intent);
                        }
                    }
                }
            });

            // Used only when setUpView reapplies an open search. The count includes the load-more
            // row, so a search with no matches on a full page still reports 1 and keeps the list
            // visible.
            this.searchViewFilterListener = new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    if (count == 0) {
                        noItems.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            };

            // Whether the button is visible is decided later by setUpMenu, once the communities
            // request returns.
            this.fabCompose.setColorNormal(org.getHlColor());
            this.fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
            this.fabCompose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);
                    intent.putExtra("DiscussionKey", discussionKey);
                    intent.putExtra("DiscussionName", discussionName);

                    // NO_HISTORY keeps the compose screen off the back stack once the user leaves
                    // it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    startActivity(intent);
                }
            });

            // The header is added before setUpView attaches the adapter, because older platform
            // versions accept list headers only before setAdapter.
            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, discussionKey);
            if (sponsorshipHeader != null) {
                this.listView.addHeaderView(sponsorshipHeader);
            }

            // isSubbed starts true, so this fetches directly with the modal dialog. The subscribe
            // path fetches afterwards without it.
            if (!isSubbed) {
                subscribeToDiscussion();
            } else {
                getMessages(numMessages, true);
            }

            // A call made while a communities request is running is ignored. The same holds for
            // the calls in onResume, setUpView and onCreateOptionsMenu.
            getCommunities();
        }

        return fragmentView;
    }

    public void onResume() {
        super.onResume();

        // A refresh flag set while this fragment was away fetches again as many messages as are
        // loaded, so the load-more row stays when the result size equals numMessages.
        if (getApplicationManager().isRefreshDiscussionList()) {
            // If a fetch is already running, none starts, but the flag is cleared either way.
            getMessages(numMessages, false);
            getApplicationManager().setRefreshDiscussionList(false);
        }
        // A load cancelled at pause before it delivered runs again.
        if (getMessagesTask == null && listView != null) {
            // Right after onCreateView the task field is already set, so this does not repeat the
            // first load. If the refresh branch above has just started a fetch, the field is set
            // too.
            getMessages(numMessages, true);
        }

        getCommunities();
        cancelNotification(getContext(), Constants.NOTIFICATION_TYPE_DISCUSSION);
    }

    public void onPause() {
        // Only the messages task is cancelled. After cancel(true) its onPostExecute will not run,
        // so cancelTasks ends what the load started. The communities and subscribe tasks keep
        // running and rely on their getActivity() checks.
        cancelTasks();
        // Clearing here drops a refresh request raised while the fragment was visible. Only a
        // request raised after this point, while the fragment is away, triggers the reload in
        // onResume.
        getApplicationManager().setRefreshDiscussionList(false);
        super.onPause();
    }

    /**
     * Updates the action bar first, so calls made before any data has arrived still set the title,
     * then rebuilds the list from apiMessages.
     */
    public void setUpView()
    {
        if (getActivity() == null) return;

        getCommunities();

        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
        ab.setTitle(getString(R.string.DiscussionsActivityLabel));
        ab.setSubtitle((this.discussionKey == null) ? getString(R.string.DiscussionsHeaderAllCommunities) : this.discussionName);

        // Fake data replaces whatever was fetched, but it is still shown only once hasLoaded is
        // true.
        if (getApplicationManager().getUseFakeData())
        {
            this.apiMessages = Tools.createFakeDiscussions();
        }

        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;
        }

        if (apiMessages == null || apiMessages.isEmpty() || (this.discussionKey != null && this.discussionKey.contains(EMPTY_GUID))) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            try {
                for (DiscussionMessage m : apiMessages) {
                    // Bodies are rewritten in place, so a later pass over the same list works on
                    // already-cleaned text. One exception ends the loop and leaves the later
                    // bodies unchanged.
                    String body = m.getBodyWithoutMarkup();
                    // "&amp;" is decoded last so that already-escaped entities are not decoded
                    // twice. "&amp;lt;" becomes "&lt;", not "<".
                    body = body.replace("\n", " ").replace("&nbsp;", " ").replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&").trim();

                    // Text from the first run of twelve dashes on is dropped. "Thanks ------------
                    // sent" becomes "Thanks " and keeps that trailing space, because trim ran
                    // earlier.
                    if (body.contains("------------")) {
                        int idx = body.indexOf("------------");
                        if (idx >= 0) {
                            body = body.substring(0, idx);
                        }
                    }
                    m.setBodyWithoutMarkup(body);
                }
            } catch (Exception e) {
                Log.w(TAG, "Unable to sanitize message content: " + e.getMessage());
            }

            // Example: with numMessages 30, exactly 30 results add the load-more row and 29 do
            // not. If 60 were asked for and 30 came back, no row is added either.
            if (apiMessages.size() == this.numMessages) {
                apiMessages.add(new DiscussionMessage(LOAD_MORE, null, null, null, null, null, null, null, null, null, null, null, false, false));
            }

            // listContent keeps the same object after the first load, because the adapter uses it
            // as its backing list.
            if (listContent == null) {
                listContent = new ArrayList<DiscussionMessage>(apiMessages);
            } else {
                listContent.clear();
                listContent.addAll(apiMessages);
            }

            // A new adapter starts unfiltered, so an open search is run against it again, with the
            // listener that switches the empty view.
            if (adapter == null || this.reinitAdapter) {
                adapter = new DiscussionsAdapter(getActivity(), R.layout.discussions_list_item, listContent, getApplicationManager().getSelectedOrg(), (this.discussionKey == null));
                listView.setAdapter(adapter);
                this.reinitAdapter = false;

                if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    if (adapter != null && adapter.getFilter() != null)
                        adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
                }
            } else {
                // An open search is applied again so the refreshed rows are narrowed to the
                // current query.
                if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    if (adapter != null && adapter.getFilter() != null)
                        adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
                }

                // adapter.items is what the filter searches, so it must be refreshed whenever
                // listContent changes. A copy keeps it apart from the list that publishResults
                // clears. filtered, which a tap looks in, is the whole list again until a filter
                // publishes.
                adapter.items = (ArrayList<DiscussionMessage>) listContent.clone();
                adapter.filtered = listContent;

                // After notifyDataSetChanged the list redraws from listContent, which was refilled
                // above.
                adapter.notifyDataSetChanged();
            }

            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without doing anything when there is no activity or a fetch is running. count is a
     * total counted from the first message, and asModal decides whether the task shows the loading
     * dialog.
     */
    private void getMessages(int count, boolean asModal)
    {
        if (getActivity() == null) return;
        if (getMessagesTask != null && getMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) return;

        Organization org = getApplicationManager().getSelectedOrg();
        this.getMessagesTask = new GetMessagesTask(getActivity(), asModal);
        // Args is a non-static inner class of the task, so it has to be created through the task
        // instance.
        GetMessagesTask.Args args = getMessagesTask.new Args(org.getTenantCode(), discussionKey, count);
        this.getMessagesTask.execute(args);
    }

    private void subscribeToDiscussion()
    {
        if (getActivity() == null) return;
        // null, an empty key and the literal text "null" all skip the subscription. In that case
        // no fetch follows either, because the fetch is started from SubscribeTask.onPostExecute.
        if (discussionKey == null || discussionKey.length() == 0 || discussionKey.equals("null")) return;
        if (subscribeTask != null && subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING)) return;

        Organization org = getApplicationManager().getSelectedOrg();
        this.subscribeTask = new SubscribeTask(getActivity());
        SubscribeTask.Args args = subscribeTask.new Args(org.getTenantCode(), discussionKey);
        this.subscribeTask.execute(args);
    }

    private void getCommunities() {
        if (getActivity() == null) return;
        if (getCommunitiesTask != null && getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING)) return;

        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null) return;
        this.getCommunitiesTask = new GetCommunitiesTask(getActivity());
        GetCommunitiesTask.Args args = getCommunitiesTask.new Args(org.getTenantCode());
        this.getCommunitiesTask.execute(args);
    }

    /**
     * All search setup is in one try block. If it throws partway, searchMenuItem may be set
     * without listeners, but the menu is still stored and passed to the superclass.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.discussions_list, menu);

        getCommunities();

        try {
            this.searchMenuItem = menu.findItem(R.id.search);
            SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {
                        // Submitting filters without the empty-view listener and hides the
                        // keyboard.
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        // Typing does not filter as the user types. Only clearing the box restores
                        // the full list, because an empty constraint returns items unchanged.
                        if (newText.length() == 0 && adapter != null && adapter.getFilter() != null)
                        {
                            adapter.getFilter().filter(newText);
                        }

                        return false;
                    }
                });
            }

            MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search view resets the list in the same way as clearing the
                    // query.
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("");
                    }

                    return true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    private void setUpMenu(String communities) {
        // Any text longer than two characters shows the compose button. An empty or two-character
        // string hides it.
        if (communities.length() > 2) {
            this.fabCompose.setVisibility(View.VISIBLE);
        } else {
            this.fabCompose.setVisibility(View.GONE);
        }
    }

    /**
     * Only an unfinished messages task is cancelled. In that case the loading dialog is removed by
     * its tag and the swipe spinner is stopped here, because the cancelled task will not do
     * either.
     */
    protected void cancelTasks()
    {
        if (getMessagesTask != null && getMessagesTask.getStatus() != AsyncTask.Status.FINISHED) {
            getMessagesTask.cancel(true);
            getMessagesTask = null;
            LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }
    }

    /**
     * Requests the communities for the tenant. Only the string form of the result is used, to show
     * or hide the compose button.
     */
    public class GetCommunitiesTask extends AsyncTask<DiscussionsFragment.GetCommunitiesTask.Args, Void, NetworkResponse>
    {
        private Context context;
        private String communities;

        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        protected NetworkResponse doInBackground(DiscussionsFragment.GetCommunitiesTask.Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getMyCommunities(this.context, args.tenantCode);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;

            // A failure whose message equals the invalid-credentials string prompts for login. Any
            // other failure calls setUpView, which does nothing to the list before the first
            // successful load.
            if (response.success) {
                this.communities = response.data.toString();
                setUpMenu(this.communities);
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
                setUpView();
            }

            // This also stops a pull-to-refresh spinner, even though this task loads no messages.
            ptrLayout.setRefreshing(false);
        }

        protected class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Draws each message, or the sentinel as a load-more row, and narrows the rows through
     * DiscussionFilter. The ArrayAdapter's own list is listContent, which publishResults rewrites
     * with each filter result.
     */
    private class DiscussionsAdapter extends ArrayAdapter<DiscussionMessage>
    {
        private static final String TAG = "DiscussionsAdapter";

        private Context context;
        private Organization org;
        private int resource;
        private boolean showDiscussionName;
        private Filter filter;

        /**
         * Source the filter searches. It is a clone, so clearing the displayed list does not empty
         * it.
         */
        public ArrayList<DiscussionMessage> items;
        /**
         * Rows from the last published filter, or the constructor's list before any filter has
         * run. The click handler looks messages up here.
         */
        public ArrayList<DiscussionMessage> filtered;

        public DiscussionsAdapter(Context context, int resource, ArrayList<DiscussionMessage> items, Organization selectedOrg, boolean showDiscussionName)
        {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            this.org = selectedOrg;
            this.showDiscussionName = showDiscussionName;

            this.filtered = items;

            this.items = (ArrayList<DiscussionMessage>)items.clone();

            this.filter = new DiscussionFilter();
        }

        /**
         * Recycled views are reused as they are, so both branches set the visibility of both the
         * content part and the load-more part.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout itemView;
            final DiscussionMessage msg = getItem(position);

            if (convertView == null) {
                itemView = new FrameLayout(getContext());
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, itemView, true);
            } else {
                itemView = (FrameLayout)convertView;
            }

            LinearLayout content = (LinearLayout)itemView.findViewById(R.id.listMessageItemLinearLayout);
            TextView title = (TextView) itemView.findViewById(R.id.listMessageItemTitle);
            TextView byline = (TextView) itemView.findViewById(R.id.listMessageItemByline);
            TextView body = (TextView) itemView.findViewById(R.id.listMessageItemBody);
            TextView timestamp = (TextView) itemView.findViewById(R.id.listMessageItemTimestamp);
            TextView discussionName = (TextView) itemView.findViewById(R.id.listMessageItemListName);
            RoundedImageView avatar = (RoundedImageView) itemView.findViewById(R.id.listMessageItemIcon);
            FrameLayout loadMore = (FrameLayout)itemView.findViewById(R.id.loadMore);
            ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progress);

            if (!msg.getDiscussionPostKey().equals(LOAD_MORE)) {
                content.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);

                title.setText(msg.getSubject());
                title.setTextColor(this.org.getMainColor());
                byline.setText(msg.getAuthorName());
                body.setText(msg.getBodyWithoutMarkup());

                if (this.showDiscussionName) {
                    discussionName.setText(msg.getDiscussionName());
                    discussionName.setVisibility(View.VISIBLE);
                } else {
                    discussionName.setVisibility(View.GONE);
                }

                String url = msg.getAuthorPictureUrl();
                // The literal string "null" counts as a missing URL and shows the placeholder.
                if (url != null && url.length() > 0 && !url.equals("null"))
                {
                    // Company authors get a square avatar that is scaled down whole. Other authors
                    // get a cropped oval.
                    if (msg.isAuthorCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    } else {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(avatar);
                } else {
                    avatar.setImageResource(R.drawable.nophoto);
                }

                // A failure while formatting the date leaves friendlyDate empty, and the timestamp
                // view is then left unchanged.
                DateTimeUtils dtu = DateTimeUtils.getInstance(this.context);
                String friendlyDate = "";
                try {
                    friendlyDate = dtu.getTimeDiffString(msg.getDatePosted().getMillis(), false);
                } catch (Exception e) {
                    // eat it
                }
                if (friendlyDate.length() > 0) {
                    timestamp.setText(friendlyDate);
                }

                // The click handler reads this tag to find the message in filtered.
                itemView.setTag(msg.getDiscussionPostKey());
            } else {
                content.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);

                // The spinner's state is read from the fetch task each time the row is drawn.
                if (getMessagesTask != null && getMessagesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                }

                itemView.setTag(LOAD_MORE);
            }

            return itemView;
        }

        /**
         * Creates the filter if it is missing. The constructor normally sets it already.
         */
        @Override
        public Filter getFilter() {
            if (this.filter == null)
                this.filter = new DiscussionFilter();

            return this.filter;
        }

        /**
         * Keeps a message when its toString() contains the lowercased query. The sentinel always
         * passes, so paging stays available during a search.
         */
        private class DiscussionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                // An empty query returns items itself, not a copy, so after publishing, filtered
                // and items are the same list object.
                if (constraint != null && constraint.toString().length() > 0)
                {
                    ArrayList<DiscussionMessage> filt = new ArrayList<DiscussionMessage>();
                    ArrayList<DiscussionMessage> lItems = new ArrayList<DiscussionMessage>();

                    // performFiltering runs on the Filter's worker thread. lItems is a copy so the
                    // loop does not walk items while the UI thread replaces it.
                    synchronized (this) {
                        lItems.addAll(items);
                    }

                    int numItems = lItems.size();
                    for (int i = 0; i < numItems; i++) {
                        DiscussionMessage msg = lItems.get(i);

                        if (msg.toString().contains(constraint) || msg.getDiscussionPostKey().equals(LOAD_MORE))
                            filt.add(msg);
                    }

                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // filtered is replaced first. The backing list, listContent, is then cleared and
                // refilled from it, so listContent holds only the matching rows until the next
                // setUpView refills it.
                filtered = (ArrayList<DiscussionMessage>)results.values;
                notifyDataSetChanged();
                clear();
                int cnt = filtered.size();
                for (int i = 0; i < cnt; i++) {
                    add(filtered.get(i));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Subscribes to discussionKey behind a modal loading dialog, then always fetches messages. The
     * fetch task removes the dialog through the same "LoadingDialog" tag.
     */
    public class SubscribeTask extends AsyncTask<DiscussionsFragment.SubscribeTask.Args, Void, NetworkResponse> {
        private Context context;

        public SubscribeTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() == null) return;

            LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        protected NetworkResponse doInBackground(DiscussionsFragment.SubscribeTask.Args... params) {
            DiscussionsFragment.SubscribeTask.Args args = params[0];
            return NetworkManager.getInstance().subscribeToDiscussion(this.context, args.tenantCode, args.discussionKey);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) return;

            // Only success sets isSubbed; a failure leaves it as it was.
            if (response.success) {
                isSubbed = true;
                Log.d(TAG, "Subscribed to discussion successfully.");
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "SubscribeTask failed: " + response.message);
            }

            // Get messages regardless of the result
            getMessages(numMessages, false);
        }

        protected class Args {
            public String tenantCode;
            public String discussionKey;

            public Args(String tenantCode, String discussionKey) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
            }
        }
    }

    /**
     * Fetches up to maxToRetrieve messages for the key and hands the result to setUpView. Apart
     * from the fake-data path, apiMessages is assigned only here.
     */
    private class GetMessagesTask extends AsyncTask<GetMessagesTask.Args, Void, NetworkResponse>
    {
        private boolean asModal;
        private Context context;

        public GetMessagesTask(Context context, boolean asModal)
        {
            this.context = context;
            this.asModal = asModal;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            if (getActivity() == null) return;
            if (this.asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getDiscussionMessages(this.context, args.tenantCode, args.discussionKey, args.maxToRetrieve);
        }

        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);
            if (getActivity() == null) return;

            // The dialog is removed by tag whether or not this task showed it, so this also closes
            // the dialog SubscribeTask opened.
            LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }

            // hasLoaded is set before the cast, so if the cast or setUpView throws, the catch
            // clears apiMessages and setUpView then shows the no-items text.
            if (response.success) {
                try {
                    hasLoaded = true;
                    apiMessages = (ArrayList<DiscussionMessage>)response.data;
                    setUpView();
                } catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                    apiMessages = null;
                    setUpView();
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
            } else {
                // apiMessages becomes null. If no load has succeeded yet, hasLoaded is still false
                // and setUpView returns before it shows the empty view.
                Log.e(TAG, "GetMessagesTask failed: " + response.message);
                apiMessages = null;
                setUpView();
            }

            // Runs after every outcome once an activity is present, including the login prompt.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Holds the tenant, the key and the total to request. Being an inner class, it is created
         * through a task instance, as in getMessages.
         */
        public class Args {
            public String tenantCode;
            public String discussionKey;
            public int maxToRetrieve;

            public Args(String tenantCode, String discussionKey, int maxToRetrieve) {
                this.tenantCode = tenantCode;
                this.discussionKey = discussionKey;
                this.maxToRetrieve = maxToRetrieve;
            }
        }
    }
}
