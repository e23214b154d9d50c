/*
 * Shows the members of one community in a searchable list that loads from the network a page at a
 * time, with pull-to-refresh and a "Load More" row at the end. Each fetch goes through getMembers,
 * which starts a GetMembersTask only when none is running. The task asks NetworkManager for a
 * record range and, when it finishes, passes the page to setUpView. setUpView appends that page to
 * listContent or replaces it, then hands the result to MembersAdapter. The startRecord/endRecord
 * window, hasLoaded and pausedTask are shared by the task callbacks and the lifecycle methods, so
 * onPause cancels a running fetch and onResume starts it again. Search runs MembersAdapter's
 * filter over the members loaded so far, and a filter listener swaps the list for the empty-state
 * text when nothing matches.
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

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class CommunityMembersFragment extends BaseFragment {

    private static final String TAG = "CommMemFrag";

    /**
     * Fetches one inclusive range of members off the main thread, and its flags decide how the
     * result is shown. asModal puts up the blocking loading dialog, isLoadMore appends the page
     * and moves the window, and isPullRefresh replaces the list. onResume reads the flags again
     * through pausedTask to restart a cancelled request of the same kind.
     */
    private class GetMembersTask extends AsyncTask<GetMembersTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean asModal;
        private boolean isLoadMore;
        private boolean isPullRefresh;

        public GetMembersTask(Context context, boolean asModal, boolean isLoadMore,
                              boolean isPullRefresh) {
            this.context = context;
            this.asModal = asModal;
            this.isLoadMore = isLoadMore;
            this.isPullRefresh = isPullRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The fragment may already be detached when the task starts, and getString and the
            // fragment manager both need an activity.
            if (getActivity() == null) {
                return;
            }

            // Only the first load passes asModal, from onCreateView or the first branch of
            // onResume; load-more and refresh show their own spinners instead.
            if (asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
                        .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first Args is read; getMembers passes exactly one.
            Args args = params[0];
            return NetworkManager.getInstance().getCommunityMembers(context, args.tenantCode,
                    args.communityKey, args.startRecord, args.endRecord);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            // The dialog is looked up by the same "LoadingDialog" tag it was shown under, so a
            // non-modal fetch usually finds none.
            LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager()
                    .findFragmentByTag("LoadingDialog");

            // Only a dialog still attached to an activity is removed; commitAllowingStateLoss lets
            // the removal go through even after the activity has saved its state.
            if (d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d)
                        .commitAllowingStateLoss();
            }

            // Check response. If it was successful, load it into the view.
            if (response.success) {
                try {
                    // hasLoaded is set before the cast, so if the cast or setUpView throws, the
                    // catch below still reaches the empty-state branch of setUpView instead of
                    // returning early.
                    hasLoaded = true;
                    // apiMembers holds just this page; setUpView merges it into listContent.
                    apiMembers = (ArrayList<Person>)response.data;

                    // The window moves on only once the next page has arrived, so a failed or
                    // cancelled load-more asks for the same page again.
                    if (isLoadMore) {
                        // With PAGE_SIZE 30, the window 1..30 becomes 31..60, which matches the
                        // range the load-more click asked for.
                        startRecord = startRecord + PAGE_SIZE;
                        endRecord = endRecord + PAGE_SIZE;
                    }

                    setUpView(isLoadMore, isPullRefresh);

                } catch (Exception e) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or " +
                            "preparing the view: " + e.getMessage());
                    // Because hasLoaded is already true, a null apiMembers makes setUpView show
                    // the empty-state text.
                    apiMembers = null;
                    setUpView(isLoadMore, isPullRefresh);
                }

            } else if (!response.success && response.message != null &&
                    response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                // A reply whose message equals the invalid-credentials string leads the activity
                // to ask the user to sign in again, and the list is left as it is.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
            } else {
                Log.e(TAG, "GetMessagesTask failed: " + response.message);
                // With apiMembers null, any setUpView call shows the empty-state text rather than
                // merging the failed page.
                apiMembers = null;

                // A failed load-more or refresh keeps the members already shown; redrawing the
                // rows stops the load-more row's spinner.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    // With no adapter yet, setUpView either only sets the action-bar titles (when
                    // nothing has loaded) or shows the empty-state text.
                    setUpView(isLoadMore, isPullRefresh);
                }
            }

            // This runs after every branch, so the pull-to-refresh spinner stops whatever the
            // result.
            ptrLayout.setRefreshing(false);
        }

        /**
         * Carries the tenant code, the community key and the inclusive first and last record
         * numbers for one request. Because it is an inner class of the task, it is built with
         * getMembersTask.new Args(...).
         */
        public class Args {
            public String tenantCode;
            public String communityKey;
            public int startRecord;
            public int endRecord;

            public Args(String tenantCode, String communityKey, int startRecord, int endRecord) {
                this.tenantCode = tenantCode;
                this.communityKey = communityKey;
                this.startRecord = startRecord;
                this.endRecord = endRecord;
            }
        }
    }

    private static final int PAGE_SIZE = 30; // Set this to number of records to get per load
    /**
     * setUpView shows the empty-state text whenever communityKey contains this value, whatever the
     * response held.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /**
     * This is the ID of the placeholder Person that stands for the "Load More" row. It is also the
     * tag on that row's view, which lets the click listener tell it from a member.
     */
    private static final String LOAD_MORE = "_LOADMORE";

    private String communityKey;
    private String communityName;
    /**
     * The page delivered by the last successful response, or null after a failure.
     */
    private ArrayList<Person> apiMembers;
    /**
     * Every member shown so far in load order, plus the placeholder at the end while more remain;
     * setUpView rebuilds it and passes it to the adapter.
     */
    private ArrayList<Person> listContent;
    private MembersAdapter adapter;
    /**
     * The inclusive, 1-based record window of the last page that arrived; it is 1..30 before any
     * load-more.
     */
    private int startRecord = 1;
    private int endRecord = PAGE_SIZE;
    private GetMembersTask getMembersTask;
    // A Load More or refresh cancelled at pause before it delivered; onResume starts it again.
    private GetMembersTask pausedTask;
    private TextView noItems;
    private ListView listView;
    private SwipeRefreshLayout ptrLayout;
    private MenuItem searchMenuItem = null;
    private android.widget.Filter.FilterListener searchViewFilterListener = null;
    /**
     * When true, the next setUpView builds a new adapter instead of updating the current one.
     */
    private boolean reinitAdapter = false;
    /**
     * False until the first successful response. Until then setUpView only sets the titles, and
     * onResume restarts the first fetch.
     */
    private boolean hasLoaded = false;
    /**
     * The total member count from the fragment arguments. getInt gives 0 when the key is missing,
     * and then the load-more row is never added.
     */
    private int memberCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the search view is never installed.
        setHasOptionsMenu(true);

        communityKey = getArguments().getString("CommunityKey");
        communityName = getArguments().getString("CommunityName");
        memberCount = getArguments().getInt("MemberCount");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        View fragmentView;

        // In this case a blank view is returned and none of the view fields are set. listView
        // therefore stays null, and onResume skips its first-load restart, which needs listView.
        if (getActivity() == null || org == null || container == null) {
            return new View(getActivity());
        }

        fragmentView = inflater.inflate(R.layout.members_activity, container, false);

        ptrLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.ptr_layout);
        noItems = (TextView)fragmentView.findViewById(R.id.membersNoItems);
        listView = (ListView)fragmentView.findViewById(R.id.membersListView);

        ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads records 1 through the current endRecord. After one load-more
                // (window 31..60) it asks for 1..60, so the same number of rows comes back;
                // setUpView then replaces the list instead of appending.
                getMembers(1, endRecord, false, false, true);
            }
        });
        ptrLayout.setColorSchemeColors(org.getMainColor());

        listView.setEmptyView(noItems);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return;
                }

                // getView set this tag: a member ID on people rows, LOAD_MORE on the placeholder
                // row.
                String contactKey = view.getTag().toString();

                if (contactKey.equals(LOAD_MORE)) {
                    ProgressBar progress = null;

                    try {
                        progress = (ProgressBar)view.findViewById(R.id.progress);
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
                    }

                    // The spinner shows at once on the tapped row; when rows are redrawn, getView
                    // keeps it visible only while the fetch task is running.
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }

                    // A tap while any fetch is running, including a refresh, is ignored rather
                    // than queued.
                    if (getMembersTask != null && getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        Log.v(TAG, "Fetch request is already running.");
                    } else {
                        // Ask for the page after the window, so page two asks for 31..60 with
                        // PAGE_SIZE 30. Ranges are inclusive and start at 1. The window itself
                        // moves on when the page arrives.
                        getMembers(startRecord + PAGE_SIZE, endRecord + PAGE_SIZE, false, true, false);
                    }

                } else {
                    // The keyboard may still be open from the search view, so it is hidden before
                    // the profile opens.
                    InputMethodManager imm = (InputMethodManager)getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    intent.putExtra("ContactKey", contactKey);
                    startActivity(intent);
                }
            }
        });

        // Runs after each filter pass. With zero matches the list is hidden and the empty-state
        // text shown; otherwise the list is shown and the text hidden.
        searchViewFilterListener = new android.widget.Filter.FilterListener() {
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

        // This first page comes with the modal loading dialog. It runs on every view creation, and
        // getMembers starts nothing if a fetch is already running.
        getMembers(startRecord, endRecord, true, false, false);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A first fetch cancelled by onPause never delivered: start it again. While the first
        // fetch still runs, getMembers starts nothing. A cancelled Load More or refresh starts
        // again too (the window moves on only when a page arrives).
        if (listView != null && !hasLoaded) {
            getMembers(startRecord, endRecord, true, false, false);
        } else if (pausedTask != null && pausedTask.isLoadMore) {
            getMembers(startRecord + PAGE_SIZE, endRecord + PAGE_SIZE, false, true, false);
        } else if (pausedTask != null && pausedTask.isPullRefresh) {
            getMembers(1, endRecord, false, false, true);
        }
        // Cleared so the same cancelled request is not restarted on a later resume.
        pausedTask = null;
    }

    @Override
    public void onPause() {
        // The unfinished task is kept before cancelTasks drops its reference, so onResume can read
        // its flags and repeat the same kind of request.
        pausedTask = getMembersTask != null && getMembersTask.getStatus() != AsyncTask.Status.FINISHED ? getMembersTask : null;
        cancelTasks();

        // The cancelled task's onPostExecute would have closed its loading dialog and spinner.
        LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager()
                .findFragmentByTag("LoadingDialog");

        if (d != null && d.getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(d)
                    .commitAllowingStateLoss();
        }

        if (ptrLayout != null) {
            ptrLayout.setRefreshing(false);
        }

        // With no task running, the load-more row draws without its spinner.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onPause();
    }

    @Override
    public void setUpView() {
        // Delegates with both flags false, which merges the current apiMembers the same way a
        // first load does.
        setUpView(false, false);
    }

    private void setUpView(boolean isLoadMore, boolean isPullRefresh) {
        if (getActivity() == null) {
            return;
        }

        // The titles are set on every call, even before data arrives, so the action bar shows the
        // community name during the first load.
        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
        ab.setTitle(getString(R.string.CommunityMembersActivityLabel));
        ab.setSubtitle(communityName);

        if (!hasLoaded) {
            Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            return;

        } else if (apiMembers == null || apiMembers.isEmpty() ||
                (communityKey != null && communityKey.contains(EMPTY_GUID))) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }

        // On refresh, listContent becomes exactly the refreshed page, and the old rows and
        // placeholder are dropped.
        if (isPullRefresh) {
            if (listContent == null) {
                listContent = new ArrayList<Person>(apiMembers);
            } else {
                listContent.clear();
                listContent.addAll(apiMembers);
            }
        } else {
            // The first page creates listContent; after that, a load-more removes the trailing
            // placeholder and appends the new page.
            if (listContent == null) {
                listContent = new ArrayList<Person>(apiMembers);
            } else {
                // When the placeholder is present it is the last element, because it is appended
                // after each merge.
                if (isLoadMore && listContent.size() > 0) {
                    listContent.remove(listContent.size() - 1); // Drop the "Load More" placeholder
                }

                listContent.addAll(apiMembers);
            }
        }

        // Show a "Load More" item only while there are more members than loaded.
        if (listContent.size() < memberCount) {
            // With memberCount 75 and PAGE_SIZE 30, the placeholder is added after 30 rows and
            // after 60 but not after 75, so the row disappears once every member is loaded.
            // getView reads only the ID of the placeholder.
            listContent.add(new Person(LOAD_MORE, null, null, null, null, null, false));
        }

        // If there's already an existing adapter, update its list.
        if (adapter != null && !reinitAdapter) {
            // If a search is open, the filter runs again with its current query so that newly
            // loaded members are matched too.
            if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                SearchView sv = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

                if (adapter != null && adapter.getFilter() != null) {
                    adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
                }
            }

            // Reassign adapter.items to a shallow copy of the new listContent array
            adapter.items = (ArrayList<Person>)listContent.clone();
            adapter.notifyDataSetChanged();
        } else {
            // The new adapter receives listContent itself, and its constructor keeps a clone as
            // the full list for filtering.
            adapter = new MembersAdapter(getActivity(), R.layout.people_list_item, listContent);
            listView.setAdapter(adapter);
            reinitAdapter = false;

            if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                SearchView sv = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

                if (adapter != null && adapter.getFilter() != null) {
                    adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
                }
            }
        }

        // Reaching this point means at least one member has been merged, so the list replaces the
        // empty-state text.
        listView.setVisibility(View.VISIBLE);
        noItems.setVisibility(View.GONE);
    }

    private void getMembers(int firstRecord, int lastRecord, boolean asModal, boolean isLoadMore,
                               boolean isPullRefresh) {
        if (getActivity() == null) {
            return;
        }

        // Only one fetch runs at a time; a call made while one is running is dropped along with
        // its range and flags.
        if (getMembersTask == null ||
                !getMembersTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Log.v(TAG, "Loading " + PAGE_SIZE + " members...");
            Organization org = getApplicationManager().getSelectedOrg();
            getMembersTask = new GetMembersTask(getActivity(), asModal, isLoadMore, isPullRefresh);
            // The organization is read at call time, so the request uses the tenant code of the
            // currently selected organization.
            GetMembersTask.Args args = getMembersTask.new Args(org.getTenantCode(), communityKey,
                    firstRecord, lastRecord);
            getMembersTask.execute(args);
        }
    }

    //region Begin ActionBar config
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.community_members, menu);

        try {
            searchMenuItem = menu.findItem(R.id.search);
            SearchView sv = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

            if (sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));

                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // Submitting runs the filter over every member loaded so far and then
                        // hides the keyboard.
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query, searchViewFilterListener);

                            // Force hide the soft input mode (keyboard).
                            InputMethodManager imm = (InputMethodManager)getApplicationManager()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // Typing does not filter. Only clearing the query to empty runs the
                        // filter, which restores the full list.
                        if (newText.length() == 0 && adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(newText, searchViewFilterListener);
                        }

                        // Returning false leaves the search view's default handling of text
                        // changes in place.
                        return false;
                    }
                });
            }

            // Set up collapse and expand listener so the filter is cleared on collapse
            MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true; // Return true to expand action view
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Reset the filter when the search view is closed
                            if (adapter != null && adapter.getFilter() != null) {
                                // An empty query makes performFiltering return the full list.
                                adapter.getFilter().filter("", searchViewFilterListener);
                            }

                            return true; // Return true to collapse action view
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());

            // A null message makes the log line useless, so the stack trace is printed as well.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion

    //region Begin cleanup task methods
    protected void cancelTasks() {
        // cancel(true) makes AsyncTask skip onPostExecute, which leaves the dialog and spinner
        // cleanup to onPause. Nulling the field lets getMembers start a new task straight away.
        if (getMembersTask != null) {
            getMembersTask.cancel(true);
            getMembersTask = null;
        }
    }
    //endregion

    // Custom ArrayAdapter.
    private class MembersAdapter extends ArrayAdapter<Person> {

        /**
         * The row layout that is inflated into each new row view.
         */
        private int resource;
        private Filter filter;
        /**
         * The rows shown after the last filter pass.
         */
        public ArrayList<Person> filtered;
        /**
         * The full list loaded so far, which the filter searches; setUpView replaces it with a
         * clone of listContent on every update.
         */
        public ArrayList<Person> items;
        private static final String TAG = "DiscussionsAdapter";

        public MembersAdapter(Context context, int resource, ArrayList<Person> items) {
            super(context, resource, items);
            this.resource = resource;
            this.filtered = items;

            // Keep a separate copy of the full list for filtering.
            this.items = (ArrayList<Person>)items.clone();

            filter = new MembersFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get this position's data object
            Person m = getItem(position);
            FrameLayout itemView;

            // Recycled rows are reused as they are. A new row wraps the inflated layout in a
            // FrameLayout, which is why convertView can be cast back to FrameLayout.
            if (convertView == null) {
                itemView = new FrameLayout(getContext());
                LayoutInflater inflater = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, itemView, true);
            } else {
                itemView = (FrameLayout)convertView;
            }

            LinearLayout content = (LinearLayout)itemView.findViewById(R.id.peopleItemOuterContainer);
            TextView name = (TextView)itemView.findViewById(R.id.name);
            RoundedImageView avatar = (RoundedImageView)itemView.findViewById(R.id.photo);
            FrameLayout loadMore = (FrameLayout)itemView.findViewById(R.id.loadMore);
            ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progress);

            // Check if this is the LOAD MORE placeholder. If so, we'll change the
            // view accordingly.
            if (!m.getId().equals(LOAD_MORE)) {
                content.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);

                // The display name wins. Otherwise first and last names are joined with a space,
                // each skipped when empty or equal to the text "null". For example, display "",
                // first "null", last "Lee" gives "Lee", and first "Ann", last "Lee" gives "Ann
                // Lee".
                String strName = "";

                if (m.getDisplayName().length() > 0 && !m.getDisplayName().equals("null")) {
                    strName = m.getDisplayName();
                } else {
                    if (m.getFirstName().length() > 0 && !m.getFirstName().equals("null")) {
                        strName = m.getFirstName();
                    }

                    if (m.getLastName().length() > 0 && !m.getLastName().equals("null")) {
                        if (strName.length() > 0) strName += " ";
                        strName += m.getLastName();
                    }
                }

                name.setText(strName);

                String url = m.getPhotoUrl();

                // The photo URL may come as the string "null".
                if (url != null && url.length() > 0 && !url.equals("null")) {

                    // Companies get an unclipped logo, people a round photo.
                    if (m.isCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    } else {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    // Picasso shows the nophoto image until the photo has loaded.
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(avatar);
                } else {
                    avatar.setImageResource(R.drawable.nophoto);
                }

                // The click listener reads this tag and puts it in the profile Intent as
                // ContactKey.
                itemView.setTag(m.getId());

            } else {
                content.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);

                // The spinner follows the task state, so a notifyDataSetChanged after a fetch ends
                // or pauses hides it.
                if (getMembersTask != null && getMembersTask.getStatus()
                        .equals(AsyncTask.Status.RUNNING)) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.GONE);
                }

                itemView.setTag(LOAD_MORE);
            }

            return itemView;
        }

        @Override
        public android.widget.Filter getFilter() {
            // The constructor already creates the filter, so every call returns that same
            // instance.
            if (filter == null) {
                filter = new MembersFilter();
            }

            return filter;
        }

        // Inner filter class
        private class MembersFilter extends android.widget.Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Make everything lowercase so we don't have to check for caps in the search.
                CharSequence sequence = constraint.toString().toLowerCase();

                // Create a new results object; an empty sequence returns the full list
                FilterResults result = new FilterResults();

                if (sequence != null && sequence.toString().length() > 0) {
                    ArrayList<Person> filt = new ArrayList<>();
                    ArrayList<Person> lItems = new ArrayList<>();

                    // Filter over a snapshot of the full list loaded so far.
                    synchronized (this) {
                        lItems.addAll(items);
                    }

                    int l = lItems.size();

                    for (int i = 0; i < l; i++) {
                        Person m = lItems.get(i);

                        // Match against the person's toString() text.
                        if (m.toString().contains(sequence)) {
                            filt.add(m);
                        }
                    }

                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (this) { // Prevent race condition
                        // For an empty query the result is the items list itself, not a snapshot.
                        result.values = items;
                        result.count = items.size();
                    }
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filtered list is assigned to the data list, and the event is dispatched
                filtered = (ArrayList<Person>)results.values;
                notifyDataSetChanged();
                // The adapter's rows are cleared and refilled from the filter result, so the shown
                // rows are exactly the matches; results.count is not read here.
                clear();

                int l = filtered.size();

                for (int i = 0; i < l; i++) {
                    add(filtered.get(i));
                }

                notifyDataSetInvalidated();
            }
        }
    }
}
