/*
 * Lists announcements for the selected organization, optionally narrowed to a community. onCreate
 * reads the filter arguments, and onCreateView wires the list, empty view and pull-to-refresh,
 * then starts a load behind a modal dialog. GetAnnouncementsTask fetches the list off the main
 * thread through NetworkManager. On success onPostExecute replaces announcements and calls
 * setUpView, which stores the list in the application manager and binds it through
 * AnnouncementsAdapter. Tapping a row finds its index by key and opens the detail activity with
 * that index into the same stored list. onPause cancels an unfinished load, and onResume starts a
 * new one only when cancelTasks has cleared the task field.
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
import net.rd.android.membercentric.activity.AnnouncementDetailActivity;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.Organization;

public class AnnouncementsFragment extends BaseFragment {
	
	private static final String TAG  = "AnnouncementsFragment";
	
	private ListView listView;
	private TextView noItems;
	private SwipeRefreshLayout ptrLayout;
	private String typeKeys;
	private String communityKey;
	private String micrositeGroupTypeRouteDesignKey;
	private String sortOrder;
	/**
	 * Filters passed unchanged to NetworkManager.getAnnouncements; maxResults is 0 when the
	 * argument is absent, since getInt defaults to 0.
	 */
	private Integer maxResults;
	private ArrayList<Announcement> announcements = new ArrayList<Announcement>();
	/**
	 * Holds the latest load. Only cancelTasks clears it, which is how onResume tells a cancelled
	 * load from a finished one.
	 */
	private GetAnnouncementsTask getAnnouncementsTask;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		typeKeys = getArguments().getString("typeKeys");
		communityKey = getArguments().getString("CommunityKey");
		micrositeGroupTypeRouteDesignKey = getArguments().getString("micrositeGroupTypeRouteDesignKey");
		sortOrder = getArguments().getString("sortOrder");
		maxResults = getArguments().getInt("maxResults");
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || container == null) {
            fragmentView = new View(getActivity());
        }
        else {
			fragmentView = inflater.inflate(R.layout.announcements_activity, container, false);
			noItems = (TextView) fragmentView.findViewById(R.id.announcementsNoItems);
			listView = (ListView) fragmentView.findViewById(R.id.announcementsListView);
			ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
            listView.setEmptyView(noItems);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getView tags each row with its announcement key. The index is looked up by
                    // key because ListView positions also count a sponsorship header when one is
                    // added. If no announcement matches the key, nothing opens.
                    String annoucementKey = view.getTag().toString();
                    int idx = -1;
                    for (int i = 0; i < announcements.size(); i++) {
                        Announcement a = announcements.get(i);
                        if (a.getAnnouncementKey().equals(annoucementKey)) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        Intent intent = new Intent(getActivity(), AnnouncementDetailActivity.class);
                        // The index points into announcements, the same list setUpView handed to
                        // the application manager, where the detail screens read by position.
                        intent.putExtra("idx", idx);
                        startActivity(intent);
                    }
                }
            });
			
			ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh reloads without the modal dialog; the spinner is stopped in
					// onPostExecute or cancelTasks.
					getAnnouncements(false);
				}
	        });
			
			ptrLayout.setColorSchemeColors(org.getMainColor());

			// The result arrives through onPostExecute on the main thread only after this method
			// returns, so the header below is added before setUpView sets an adapter.
			getAnnouncements(true);

            // A null result adds no header.
            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);

            if (sponsorshipHeader != null) {
                listView.addHeaderView(sponsorshipHeader);
            }

        }
        return fragmentView;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // A load cancelled at pause before it delivered runs again.
        if (getAnnouncementsTask == null && listView != null) {
            getAnnouncements(true);
        }
        // Clears announcement notifications through the base class helper each time the screen
        // resumes.
        cancelNotification(getContext(), Constants.NOTIFICATION_TYPE_ANNOUNCEMENT);
    }
	
	@Override public void onPause() {
		// A cancelled AsyncTask does not run onPostExecute, so no result reaches a paused
		// fragment. cancelTasks ends what the load started instead.
		cancelTasks();
		super.onPause();
	}
	
	private void getAnnouncements(boolean asModal) {
		Organization org = getApplicationManager().getSelectedOrg();
		Boolean includeAnnouncementsWithNoType = org.getIncludeAnnouncementsWithNoType();
		// If we're showing microsite announcements, override this flag and set announcement type key to blank
		if (communityKey != null) {
			// The field itself is overwritten, so typeKeys stays blank for every later load by
			// this fragment.
			typeKeys = "";
			includeAnnouncementsWithNoType = true;
		}
		
		// A new task is made for each load because an AsyncTask instance can only be executed
		// once.
		getAnnouncementsTask = new GetAnnouncementsTask(getActivity(), asModal);
		// Args is an inner class of the task, so it has to be created through a task instance.
		GetAnnouncementsTask.Args args = getAnnouncementsTask.new Args(
				org.getTenantCode(), typeKeys, includeAnnouncementsWithNoType, communityKey, micrositeGroupTypeRouteDesignKey, sortOrder, maxResults);
        getAnnouncementsTask.execute(args);
	}
	
	@Override
	public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
			// The list is handed to the application manager before binding, so the detail pager
			// reads the same positions the rows were built from.
			getApplicationManager().setAnnouncements(announcements);
			// Null or empty shows the no-items text and hides the list.
			if (announcements == null || announcements.isEmpty()) {
				noItems.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				// A new adapter is built on every call; an existing one is never updated.
				AnnouncementsAdapter adapter = new AnnouncementsAdapter(getActivity(), R.layout.announcements_list_item, announcements, getApplicationManager().getSelectedOrg());
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
				noItems.setVisibility(View.GONE);
			}
        }
    }
    
    protected void cancelTasks() {
    	// Only an unfinished task is cancelled, and cancel(true) may interrupt the background
    	// request. Clearing the field makes the next onResume start a fresh load.
    	if (getAnnouncementsTask != null && getAnnouncementsTask.getStatus() != AsyncTask.Status.FINISHED) {
    		getAnnouncementsTask.cancel(true);
    		getAnnouncementsTask = null;
    		// commitAllowingStateLoss avoids an exception if the activity's state has already been
    		// saved.
    		LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
    		if (d != null && d.getActivity() != null) {
    			getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
    		}
    		ptrLayout.setRefreshing(false);
    	}
    }
    
    /**
     * Renders each announcement as its subject in the organization's main colour, its creation
     * date and its body. The row tag carries the key that the click handler matches.
     */
    private class AnnouncementsAdapter extends ArrayAdapter<Announcement> {
    	
        private int resource;
        private Organization org;
        
        public AnnouncementsAdapter(Context context, int resource, ArrayList<Announcement> items, Organization selectedOrg) {
            super(context, resource, items);
            this.resource = resource;
            this.org = selectedOrg;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Announcement annc = getItem(position);
            LinearLayout itemView;
            // A new row inflates the item layout into a fresh LinearLayout wrapper. A recycled row
            // is cast back to LinearLayout, so every convertView must be one of these wrappers.
            if (convertView == null) {
            	itemView = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, itemView, true);
            } else {
            	itemView = (LinearLayout) convertView;
            }

    		TextView title = (TextView)itemView.findViewById(R.id.announcementsItemTitle);
            TextView byline = (TextView)itemView.findViewById(R.id.announcementsItemByline);
            TextView body = (TextView)itemView.findViewById(R.id.announcementsItemBody);
            
            title.setText(annc.getSubject());
            title.setTextColor(org.getMainColor());
            byline.setText(annc.getCreatedOn().toString("MMM d, yyyy"));
            body.setText(annc.getBody());

            itemView.setTag(annc.getAnnouncementKey());
            
            return itemView;
        }
        
   }
    
    /**
     * Keeps the activity context for the network call, and shows the loading dialog only for modal
     * loads.
     */
    public class GetAnnouncementsTask extends AsyncTask<GetAnnouncementsTask.Args, Void, NetworkResponse> {

		private Context context;
		private boolean asModal;

		public GetAnnouncementsTask(Context context, boolean asModal) {
			this.context = context;
			this.asModal = asModal;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (asModal) {
				// Shown under the tag LoadingDialog, the same tag that onPostExecute and
				// cancelTasks look up to dismiss it.
				LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			return NetworkManager.getInstance().getAnnouncements(
					context, args.tenantCode, args.announcementTypeFilter, args.includeAnnouncementsWithNoType, args.communityKey, args.micrositeGroupTypeRouteDesignKey, args.sortOrder, args.maxResults);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			// If the fragment has lost its activity by the time the result arrives, all UI work is
			// skipped, including stopping the refresh spinner.
			if (getActivity() != null) {
				LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
				if (d != null && d.getActivity() != null) {
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(d)
							.commitAllowingStateLoss();
				}
				// On success the response data becomes the new list. If the cast throws, the
				// previous list is rebound instead.
				if (response.success == true) {
					try {
						AnnouncementsFragment.this.announcements = (ArrayList<Announcement>) response.data;
                        setUpView();
					} catch (Exception e) { setUpView(); }
				} else if (response.success == false && response.message != null &&
						response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
					((BaseActivity) getActivity()).promptForLogin(getActivity());
				} else {
					// Any other failure is logged and the list already held is rebound, so the
					// screen shows the earlier items or the empty text.
					Log.e(TAG, "GetAnnouncementsTask failed: " + response.message);
					setUpView();
				}
				ptrLayout.setRefreshing(false);
			}
		}

		/**
		 * Bundles every filter into one object, because execute takes varargs of a single type;
		 * doInBackground reads only the first element.
		 */
		public class Args {
			public String tenantCode;
			public String announcementTypeFilter;
			public Boolean includeAnnouncementsWithNoType;
			public String communityKey;
			public String micrositeGroupTypeRouteDesignKey;
			public String sortOrder;
			public Integer maxResults;

			public Args(String tenantCode, String announcementTypeFilter, Boolean includeAnnouncementsWithNoType,
					String communityKey, String micrositeGroupTypeRouteDesignKey, String sortOrder, Integer maxResults) {
				this.tenantCode = tenantCode;
				this.announcementTypeFilter = announcementTypeFilter;
				this.includeAnnouncementsWithNoType = includeAnnouncementsWithNoType;
				this.communityKey = communityKey;
				this.micrositeGroupTypeRouteDesignKey = micrositeGroupTypeRouteDesignKey;
				this.sortOrder = sortOrder;
				this.maxResults = maxResults;
			}
		}

	}

}
