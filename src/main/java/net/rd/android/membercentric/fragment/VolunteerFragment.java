/*
 * Shows the selected organization's volunteer opportunities as a searchable list with two modes:
 * active opportunities, and those the user has an application status for. A background task
 * fetches the organization's full list. On success it splits that list into the two mode lists,
 * sorts each by start date and sets hasLoaded so setUpView can render the current mode. setUpView
 * copies the mode's list into one shared adapter and applies any open search again, or shows a
 * message for that mode when its list is empty. Search narrows rows through the adapter's filter,
 * and a tap passes the filtered rows and an index to a detail screen.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.VolunteerOpportunityDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;

public class VolunteerFragment extends BaseFragment {

    private static final String TAG = "VolunteerFragment";

    /**
     * Holds both the empty-mode message and the no-search-match message; setUpView sets the mode's
     * text again each time it shows an empty mode.
     */
    private TextView noItems;
    private ListView listView;
    private SwipeRefreshLayout ptrLayout;
    private RadioButton allOpsButton;
    private RadioButton myOpsButton;
    private VolunteerAdapter adapter;
    private GetOpportunitiesTask getOpportunitiesTask;
    // A load cancelled at pause before it delivered; onResume starts it again.
    private GetOpportunitiesTask pausedTask;

    /**
     * Both lists are refilled from the same response in onPostExecute, so one opportunity can sit
     * in both.
     */
    private ArrayList<VolunteerOpportunity> availableOpportunities = new ArrayList<>();
    private ArrayList<VolunteerOpportunity> myOpportunities = new ArrayList<>();

    private MenuItem searchMenuItem = null;
    private Filter.FilterListener searchViewFilterListener = null;

    /**
     * Only "MyOpportunities" is tested for in setUpView and getView; any other value behaves as
     * the available mode.
     */
    private String currentMode = "AvailableOpportunities";
    /**
     * When true, setUpView builds a new adapter instead of refilling the existing one, then resets
     * the flag.
     */
    private boolean reinitAdapter = false;

    /**
     * Stays false until the first successful response, and setUpView leaves the views untouched
     * until then, so a failed first fetch shows no list and no message.
     */
    private boolean hasLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the search item exists.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();

        // Without a selected organization or a container, a blank View is returned and no view
        // fields are set or load started.
        if(org != null && container != null) {
            fragmentView = inflater.inflate(R.layout.volunteer_activity, container, false);
            noItems = (TextView)fragmentView.findViewById(R.id.volunteerNoItems);
            listView = (ListView)fragmentView.findViewById(R.id.volunteerListView);
            ptrLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.ptr_layout);

            allOpsButton = (RadioButton)fragmentView.findViewById(R.id.volunteerButtonAll);
            allOpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the mode already shown does nothing, so the list is not rebuilt and
                    // the search is not run again.
                    if(!currentMode.equals("AvailableOpportunities")) {
                        currentMode = "AvailableOpportunities";
                        setUpView();
                    }
                }
            });

            myOpsButton = (RadioButton)fragmentView.findViewById(R.id.volunteerButtonMine);
            myOpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!currentMode.equals("MyOpportunities")) {
                        currentMode = "MyOpportunities";
                        setUpView();
                    }
                }
            });

            // Over a shown list, shows the no-match message when a search matches nothing and
            // hides it otherwise; an empty mode keeps its own message.
            searchViewFilterListener = (int count) -> {
                if(count == 0) {
                    noItems.setText(R.string.VolunteerNoSearchItems);
                }
                if(listView.getVisibility() == View.VISIBLE) {
                    noItems.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                }
            };

            listView.setOnItemClickListener((p, v, pos, i) -> {
                // The row is found by the key set as its tag in getView, not by position, because
                // the sponsorship header shifts ListView positions by one.
                String opKey = v.getTag().toString();
                // The detail screen gets the rows in their shown, filtered order and an index into
                // them; with a search leaving three rows, tapping the second gives idx 1.
                ArrayList<VolunteerOpportunity> opps = new ArrayList<>(adapter.filtered);
                getApplicationManager().setVolunteerOpportunities(new ArrayList<>(opps));
                int idx = -1;
                for(int x=0; x < opps.size(); x++) {
                    VolunteerOpportunity o = opps.get(x);
                    if(o.getOpportunityKey().equals(opKey)) {
                        idx = x;
                        break;
                    }
                }

                // A key missing from the filtered rows opens nothing.
                if(idx >= 0) {
                    Intent intent = new Intent(getActivity(), VolunteerOpportunityDetailActivity.class);
                    intent.putExtra("idx", idx);
                    startActivity(intent);
                }
            });

            // Pull-to-refresh reloads without the modal dialog; only the first load below shows
            // it.
            ptrLayout.setOnRefreshListener(() -> getOpportunities(false));

            getOpportunities(true);

            // Added here, before any response arrives to let setUpView call setAdapter on the
            // list.
            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);
            if(sponsorshipHeader != null) {
                listView.addHeaderView(sponsorshipHeader);
            }
        }
        else {
            fragmentView = new View(getActivity());
        }

        return fragmentView;
    }

    @Override
    public void onPause() {
        // With the task cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no
        // views are touched after pause. A load that has not delivered ends here as
        // onPostExecute ends it (loading dialog, spinner) and onResume starts it again.
        pausedTask = getOpportunitiesTask != null && getOpportunitiesTask.getStatus() != AsyncTask.Status.FINISHED ? getOpportunitiesTask : null;
        cancelTasks();
        if(pausedTask != null) {
            // The dialog is removed only while attached, and commitAllowingStateLoss lets the
            // removal go through even if the activity has already saved its state.
            LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if(d != null && d.getActivity() != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            ptrLayout.setRefreshing(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the current mode's list at once (an open search applied again), then fetches both
        // lists again, so a volunteer or withdraw made on the detail screen shows in each. Before
        // any list was shown, a load the pause cancelled starts again.
        if(adapter != null) {
            setUpView();
            getOpportunities(false);
        } else if(pausedTask != null) {
            // The restarted load keeps the cancelled task's modal choice, so a first load shows
            // its loading dialog again.
            getOpportunities(pausedTask.asModal);
        }
        pausedTask = null;
    }

    private void getOpportunities(boolean asModal) {
        // Needs a selected organization; each caller runs only after onCreateView found one and
        // built the views.
        Organization org = getApplicationManager().getSelectedOrg();
        // An AsyncTask can execute only once, so each load makes a new task; the field keeps the
        // newest one for cancelTasks and onPause.
        getOpportunitiesTask = new GetOpportunitiesTask(getActivity(), asModal);
        // Args is an inner class of the task, so it is created through the task instance.
        GetOpportunitiesTask.Args args = getOpportunitiesTask.new Args(org.getTenantCode());
        getOpportunitiesTask.execute(args);
    }

    @Override
    public void setUpView() {
        final Organization org = getApplicationManager().getSelectedOrg();

        if(org != null && getActivity() != null) {

            if(!hasLoaded) {
                Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            }
            else {
                ArrayList<VolunteerOpportunity> listContent;
                int noListMessage;

                if(currentMode.equals("MyOpportunities")) {
                    // A copy is passed because ArrayAdapter keeps the list it is given as its
                    // rows, and the clear and add calls in setItems and the filter would otherwise
                    // change the fragment's mode lists.
                    listContent = (ArrayList<VolunteerOpportunity>)myOpportunities.clone();
                    noListMessage = R.string.VolunteerNoUserItems;
                }
                else {
                    listContent = (ArrayList<VolunteerOpportunity>)availableOpportunities.clone();
                    noListMessage = R.string.VolunteerNoAvailableItems;
                }

                if (!listContent.isEmpty()) {
                    // The existing adapter gets the new rows in place; a new one is built only the
                    // first time or when reinitAdapter asks for it.
                    if (adapter != null && !reinitAdapter) {
                        adapter.setItems(listContent);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new VolunteerAdapter(getActivity(), R.layout.volunteer_list_item, listContent, getApplicationManager().getSelectedOrg());
                        listView.setAdapter(adapter);
                        reinitAdapter = false;
                    }

                    // setItems resets the filtered rows to the whole list, so a search still open
                    // is applied again to the new rows.
                    if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                        SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                        if (adapter != null && adapter.getFilter() != null)
                            adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
                    }

                    // Filtering runs asynchronously, so the filter listener may show the no-match
                    // message after this line hides it.
                    noItems.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    // An empty mode hides the list and skips the search, so the filter listener
                    // leaves this message in place.
                    listView.setVisibility(View.GONE);
                    noItems.setText(noListMessage);
                    noItems.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    protected void cancelTasks() {
        if(getOpportunitiesTask != null) {
            // Cancelling with interruption makes AsyncTask call onCancelled instead of
            // onPostExecute, so a late response changes neither lists nor views.
            getOpportunitiesTask.cancel(true);
            getOpportunitiesTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item comes from the discussions list menu resource.
        inflater.inflate(R.menu.discussions_list, menu);

        // Any failure while wiring the search view is only logged; the menu is still shown.
        try {
            searchMenuItem = menu.findItem(R.id.search);
            SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if(sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting filters the rows and hides the keyboard; typed text alone
                        // does not filter.
                        if(adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query, searchViewFilterListener);
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing filters only when the text is cleared, which brings back all
                        // rows; returning false leaves other handling to the SearchView.
                        if(newText.length() == 0 && adapter != null && adapter.getFilter() != null)
                            adapter.getFilter().filter(newText, searchViewFilterListener);
                        return false;
                    }
                });
            }

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search clears the filter, so every row of the current mode
                    // shows again.
                    if(adapter != null && adapter.getFilter() != null)
                        adapter.getFilter().filter("", searchViewFilterListener);
                    return true;
                }
            });

        }
        catch(Exception ex) {
            Log.e(TAG, "Unable to set up search view: " + ex.getMessage());
            // A stack trace is printed only when the message is null, since the log line alone
            // would say nothing then.
            if(ex.getMessage() == null)
                ex.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * An inner, non-static class, so its callbacks reach the fragment's lists, views and activity;
     * onResume also reads asModal from a task paused before it delivered.
     */
    public class GetOpportunitiesTask extends AsyncTask<GetOpportunitiesTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public GetOpportunitiesTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is tagged "LoadingDialog" so that onPostExecute and onPause can find and
            // remove it.
            if(asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Runs off the main thread; the response carries a success flag, the data list and a
            // message.
            return NetworkManager.getInstance().getVolunteerOpportunities(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // With the fragment detached, the result is dropped and neither the lists nor the
            // views change.
            if (getActivity() != null) {
                LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if(d != null && d.getActivity() != null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();

                if (response.success) {
                    // Set before the data is read, so the catch branch below still renders
                    // whatever the lists hold.
                    hasLoaded = true;

                    try {
                        ArrayList<VolunteerOpportunity> allOpps = (ArrayList<VolunteerOpportunity>) response.data;

                        availableOpportunities.clear();
                        for(VolunteerOpportunity opp : allOpps) {
                            // The available mode keeps only active opportunities.
                            if(opp.isActive()) {
                                availableOpportunities.add(opp);
                            }
                        }

                        myOpportunities.clear();
                        for(VolunteerOpportunity opp : allOpps) {
                            // The user's mode keeps any opportunity with a non-empty application
                            // status, active or not.
                            if(opp.getUserApplicationStatus() != null && opp.getUserApplicationStatus().length() > 0) {
                                myOpportunities.add(opp);
                            }
                        }

                        // Sorts ascending by start date, so an opportunity starting earlier is
                        // listed before one starting later in both modes.
                        Comparator<VolunteerOpportunity> startDateSorter = (lhs, rhs) -> lhs.getStartDate().compareTo(rhs.getStartDate());
                        Collections.sort(availableOpportunities, startDateSorter);
                        Collections.sort(myOpportunities, startDateSorter);

                        setUpView();
                    } catch (Exception ex) {
                        setUpView();
                    }
                } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetOpportunitiesTask failed: " + response.message);
                    setUpView();
                }

                // Reached on success, on login prompt and on other failures, so the refresh
                // spinner stops after every delivered response.
                ptrLayout.setRefreshing(false);
            }
        }

        public class Args {
            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Keeps three row lists: items is the mode's full list, filtered is what the search left and
     * what item clicks read, and ArrayAdapter's own rows feed getItem and getCount.
     */
    private class VolunteerAdapter extends ArrayAdapter<VolunteerOpportunity> {
        private int resource;
        private VolunteerFilter filter;
        private Organization org;

        public ArrayList<VolunteerOpportunity> items;
        public ArrayList<VolunteerOpportunity> filtered;

        public VolunteerAdapter(Context context, int resource, ArrayList<VolunteerOpportunity> items, Organization selectedOrg){
            super(context, resource, items);
            this.resource = resource;
            this.org = selectedOrg;
            // Copies, so neither list shares the object handed to super, which ArrayAdapter keeps
            // and changes through clear and add.
            this.items = new ArrayList<>(items);
            this.filtered = new ArrayList<>(items);
        }

        /**
         * Replaces all rows and drops any search result; setUpView runs the search again
         * afterwards.
         */
        public void setItems(ArrayList<VolunteerOpportunity> items) {
            this.items.clear();
            this.items.addAll(items);
            this.filtered.clear();
            this.filtered.addAll(items);
            clear();
            addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VolunteerOpportunity opp = getItem(position);

            LinearLayout itemView;
            // New rows are the inflated layout inside a LinearLayout; recycled rows are cast back,
            // which holds because every row is made here.
            if (convertView == null) {
                itemView = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, itemView, true);
            } else {
                itemView = (LinearLayout) convertView;
            }

            TextView title = (TextView)itemView.findViewById(R.id.volunteerItemTitle);
            TextView byline = (TextView)itemView.findViewById(R.id.volunteerItemByline);
            TextView body = (TextView)itemView.findViewById(R.id.volunteerItemBody);

            title.setText(opp.getTitle());
            // Titles take the organization's main color.
            title.setTextColor(org.getMainColor());

            String bylineText = opp.getStartDate().toString("M/d/yyyy");
            // The end date is shown only when present with a year above 1; otherwise the byline is
            // the start date alone, both in M/d/yyyy form.
            if(opp.getEndDate() != null && opp.getEndDate().getYear() > 1) {
                bylineText += " - " + opp.getEndDate().toString("M/d/yyyy");
            }
            byline.setText(bylineText);

            // The mode is read while drawing, so the notify after a mode switch redraws rows in
            // the new form.
            if(currentMode.equals("MyOpportunities")) {
                body.setText(opp.getUserApplicationStatus());
            }
            else {
                String bodyText = opp.getOpportunityStatus();
                // One space gives "; 1 slot available" after the status, and three give "; 3 slots
                // available".
                if(opp.getSpacesAvailable() == 1) {
                    bodyText += "; 1 slot available";
                }
                else {
                    bodyText += "; " + opp.getSpacesAvailable() + " slots available";
                }
                body.setText(bodyText);
            }

            // Read back by the list's item click listener to find this opportunity.
            itemView.setTag(opp.getOpportunityKey());

            return itemView;
        }

        @Override
        public Filter getFilter() {
            // One filter is created lazily and reused for the adapter's life.
            if (filter == null) {
                filter = new VolunteerFilter();
            }
            return filter;
        }

        private class VolunteerFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                // A null or empty query matches every row and returns items itself.
                if (constraint != null && constraint.toString().length() > 0) {
                    String s = constraint.toString().toLowerCase();

                    ArrayList<VolunteerOpportunity> filt = new ArrayList<VolunteerOpportunity>();
                    ArrayList<VolunteerOpportunity> lItems = new ArrayList<VolunteerOpportunity>();
                    // Filter runs this method on a worker thread, so the loop works over a
                    // snapshot of items.
                    synchronized (this) {
                        lItems.addAll(items);
                    }
                    int l = lItems.size();
                    for (int i = 0; i < l; i++) {
                        VolunteerOpportunity op = lItems.get(i);
                        // Matching ignores case and looks for the query inside the title or the
                        // description; "park" matches a title "Park Cleanup".
                        if (op.getTitle().toLowerCase().contains(s) || op.getDescription().toLowerCase().contains(s)) {
                            filt.add(op);
                        }
                    }
                    result.count = filt.size();
                    result.values = filt;
                }
                else {
                    synchronized (this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the result becomes the filtered list and the adapter's
                // rows are rebuilt from it.
                filtered = (ArrayList<VolunteerOpportunity>) results.values;
                notifyDataSetChanged();
                clear();
                int l = filtered.size();
                for (int i = 0; i < l; i++) {
                    add(filtered.get(i));
                }
                // Invalidating after the rows are rebuilt makes the list redraw from the new rows.
                notifyDataSetInvalidated();
            }

        }
    }

}
