/*
 * Loads the selected organization's events on a background task and shows them in a
 * pull-to-refresh list, opening a detail screen when an item is tapped. onCreateView wires the
 * list and the refresh listener, then starts the first load with a modal loading dialog, while
 * swipe refreshes reload without one. GetEventsTask fetches through NetworkManager, and its
 * onPostExecute removes the dialog, stores the returned list in events and calls setUpView, which
 * hands that list to the application manager and binds EventsAdapter. getEventsTask holds the
 * running load so that onPause can cancel it and keep it in pausedTask, and onResume then restarts
 * it with the same modal setting.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.EventDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;

public class EventsFragment extends BaseFragment {
    private static final String TAG = "EventsFragment";
    
    // View elements
    private SwipeRefreshLayout ptrLayout;
    private TextView noItems;
    private ListView listView;
    
    // Data
    private ArrayList<Event> events = new ArrayList<Event>();
    
    // Async tasks
    private GetEventsTask getEventsTask;
    // A load cancelled at pause before it delivered; onResume starts it again.
    private GetEventsTask pausedTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        
        // Get model objects
        Organization org = getApplicationManager().getSelectedOrg();
        
        // Without a selected organization or a parent container, a bare placeholder View is
        // returned and no view fields are assigned, so ptrLayout, listView and noItems stay null.
        if (org != null && container != null) {
            fragmentView = inflater.inflate(R.layout.events_activity, container, false);
            
            // Get view elements
            ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
            noItems = (TextView) fragmentView.findViewById(R.id.eventsNoItems);
            listView = (ListView) fragmentView.findViewById(R.id.eventsListView);      
            // ListView shows noItems by itself whenever the adapter is empty or missing, so the
            // text is visible until the first load binds rows.
            listView.setEmptyView(noItems);
            
            // Set up list view
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are matched by the event key that EventsAdapter.getView stores as the
                    // row tag, not by position, because position also counts the sponsorship
                    // header when one is added.
                    String eventKey = view.getTag().toString();
                    // idx stays -1 when no event carries the key, and in that case no activity is
                    // started.
                    int idx = -1;
                    for (int i = 0; i < events.size(); i++) {
                        Event e = events.get(i);
                        if (e.getEventKey().equals(eventKey)) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx >= 0 && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                        // The extra is the event's index in events, the same list that setUpView
                        // hands to the application manager.
                        intent.putExtra("idx", idx);
                        startActivity(intent);
                    }
                }
            }); 
            
            // Set up SwipeRefreshLayout
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe reloads with asModal false, so no dialog appears and the swipe
                    // spinner is the only indicator until onPostExecute clears it.
                    getEvents(false);
                }
            });
            // The refresh spinner uses the organization's main color, which also colors the row
            // titles in EventsAdapter.
            ptrLayout.setColorSchemeColors(org.getMainColor());
            
            // Load data
            getEvents(true);
            
            // Configure organization sponsorship
            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);
            // The header is added before any adapter is set, because setUpView only sets one from
            // onPostExecute, which runs on the main thread after this method has returned.
            if (sponsorshipHeader != null) {
                listView.addHeaderView(sponsorshipHeader);
            }
                        
        } else {
            // The placeholder keeps the fragment valid even though nothing is loaded for it.
            fragmentView = new View(getActivity());
        }
        return fragmentView;
    }
    
    @Override
    public void onPause() {
        // Cancelling stops a pending result from updating the list and views after pause. A
        // cancelled AsyncTask does not run onPostExecute, so a load that has not delivered ends
        // here as onPostExecute ends it (loading dialog, spinner) and onResume starts it again.
        pausedTask = getEventsTask != null && getEventsTask.getStatus() != AsyncTask.Status.FINISHED ? getEventsTask : null;
        // cancelTasks clears getEventsTask, so the unfinished task must be captured in pausedTask
        // before this call.
        cancelTasks();
        if (pausedTask != null) {
            // This removal repeats the cleanup that onPostExecute would have done for the dialog
            // shown under the "LoadingDialog" tag.
            LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pausedTask != null) {
            // The restart reuses the paused task's asModal value, so an interrupted first load
            // shows its dialog again and an interrupted swipe refresh stays non-modal.
            getEvents(pausedTask.asModal);
            // Clearing it makes sure that a later resume with no pending load does not fetch
            // again.
            pausedTask = null;
        }
    }
    
    @Override
    public void setUpView() {
        // Get model objects
        Organization org = getApplicationManager().getSelectedOrg();
        
        if (org != null && getActivity() != null) {
            // The list is stored before the empty check, so an empty result also replaces whatever
            // list the application manager held.
            getApplicationManager().setEvents(events);
            
            // Set up list view or no items text
            if (events != null && !events.isEmpty()) {
                // A new adapter is built on every call, so each load rebinds all rows from the
                // current list.
                listView.setAdapter(new EventsAdapter(getActivity(), R.layout.events_list_item, events, getApplicationManager().getSelectedOrg()));
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            } else {
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }
    
    /*********************************************************************************************
     * Async tasks
     *********************************************************************************************/
    private void getEvents(boolean asModal) {
        // With no activity attached, nothing is started and getEventsTask keeps its previous
        // value.
        if (getActivity() != null) {
            Organization org = getApplicationManager().getSelectedOrg(); 
            getEventsTask = new GetEventsTask(getActivity(), asModal);
            // Args is an inner class of GetEventsTask, so it can only be created through an
            // existing task instance.
            GetEventsTask.Args args = getEventsTask.new Args(org.getTenantCode());
            getEventsTask.execute(args);
        }
    }

    /**
     * cancel(true) also interrupts the background thread if it is running, and clearing the field
     * marks that no load is pending.
     */
    protected void cancelTasks(){
        if (getEventsTask != null) {
            getEventsTask.cancel(true);
            getEventsTask = null;
        }
    }
    
    /**
     * Runs one events request for a tenant code: the optional dialog opens on the main thread, the
     * request runs in the background, and the result is applied back on the main thread.
     */
    public class GetEventsTask extends AsyncTask<GetEventsTask.Args, Void, NetworkResponse>{
        private Context context;
        /**
         * onResume reads this through pausedTask to restart an interrupted load in the same mode.
         */
        private boolean asModal;
        
        public class Args{
            public String tenantCode;
            public Args(String tenantCode){
                this.tenantCode = tenantCode;
            }
        }
        public GetEventsTask(Context context, boolean asModal){
            this.context = context;
            this.asModal = asModal;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null && asModal) {
                // The "LoadingDialog" tag is what onPostExecute and onPause use to find this
                // dialog and remove it.
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog"); 
            }
        }
        @Override
        protected NetworkResponse doInBackground(GetEventsTask.Args... params){
            // Only the first argument is read, and getEvents always passes exactly one.
            GetEventsTask.Args args = params[0];
            return NetworkManager.getInstance().getEvents(context, args.tenantCode, null); 
        }
        @Override
        protected void onPostExecute(NetworkResponse response){
            super.onPostExecute(response);
            // When the fragment is detached, the result is dropped and no view is touched.
            if (getActivity() != null) {
                LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if (d != null && d.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                }
                if(response.success){
                    try {
                        // The cast checks only for ArrayList at runtime, so data of another type
                        // throws ClassCastException into the catch, where setUpView redraws from
                        // the list held before this response.
                        events = (ArrayList<Event>) response.data;
                        setUpView();
                    } catch (Exception e) {
                        
                        setUpView();
                    }
                } else if (!response.success && (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) && getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity()); 
                } else {
                    // Any other failure is logged and the view is rebuilt from the current list,
                    // which then shows the empty text if the list is empty.
                    Log.e(TAG, "GetEventsTask failed: " + response.message);
                    // Set up list view or no items text (this indicates that there are no items if there is an error, but this is the expected behavior if there are genuinely no items)
                    setUpView();
                }
                // The spinner is stopped after every outcome that reaches this point, including
                // the login prompt.
                ptrLayout.setRefreshing(false);
            }
        }
    }
    
    /*********************************************************************************************
     * Events adapter
     *********************************************************************************************/
    private class EventsAdapter extends ArrayAdapter<Event> {
        /**
         * This is the layout id for each row, which getView inflates into a new LinearLayout
         * wrapper.
         */
        private int resource;
        private Organization org;
        public EventsAdapter(Context context, int resource, ArrayList<Event> items, Organization selectedOrg){
            super(context, resource, items);
            this.resource = resource;
            this.org = selectedOrg;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Event event = getItem(position);
            LinearLayout itemView;
            // A recycled row is reused as it stands, so every field below must be set again for
            // the new event.
            if (convertView == null) {
                // Create a new view
                itemView = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With attachToRoot true, the row layout becomes a child of itemView, and the
                // findViewById calls below search inside that wrapper.
                inflater.inflate(resource, itemView, true);
            } else {
                // Recycle an existing view
                itemView = (LinearLayout) convertView;
            }
            
            // Get view elements
            TextView title = (TextView) itemView.findViewById(R.id.eventsItemTitle);
            TextView date = (TextView) itemView.findViewById(R.id.eventsItemDate);
            TextView location = (TextView) itemView.findViewById(R.id.eventsItemLocation);
            
            
            // Set values for view elements
            title.setText(event.getTitle());
            // The title takes the organization color that was passed in when the adapter was
            // created.
            title.setTextColor(org.getMainColor());
            date.setText(event.getFriendlyDateSpan());
            // Visibility is set in both branches because a recycled row may still hide or show the
            // location from its previous event.
            if (event.getLocation() != null && event.getLocation().length() > 0) {
                location.setText(event.getLocation());
                location.setVisibility(View.VISIBLE);
            } else {
                location.setVisibility(View.GONE);
            }
            
            // Store the event key as a tag in the view
            itemView.setTag(event.getEventKey());
            
            // The returned row carries the event key tag that onItemClick uses to find the event's
            // index.
            return itemView;
        }
        
    }
}
