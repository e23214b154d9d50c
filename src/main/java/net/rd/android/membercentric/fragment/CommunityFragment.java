/*
 * Shows the landing page for one community, chosen by the key and name passed in the fragment
 * arguments. onCreateView binds the views and click handlers only when an activity, a selected org
 * and a container exist. Otherwise the view fields stay null and later setup steps skip
 * themselves. setUpView finds the community by key in the application manager's cached list, then
 * fills in the description, the row counts and colours, and the row visibility. Creating the
 * options menu, or pulling to refresh, starts GetCommunitiesTask. That task reloads the list,
 * stores it, and re-runs setUpView and setUpMenu. Whenever the community is not yet subscribed to
 * its discussion, setUpView also starts SubscribeTask.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.AnnouncementsActivity;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.activity.CommunityMembersActivity;
import net.rd.android.membercentric.activity.CommunitySettingsActivity;
import net.rd.android.membercentric.activity.DiscussionsActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

public class CommunityFragment extends BaseFragment {

	private static final String TAG = "CommunityFragment";
	/**
	 * Discussion and library keys equal to this constant, or null, hide their rows and the
	 * settings menu item.
	 */
	private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * Re-resolved from the cached list on every setUpView and stays null when no entry matches.
	 * Every click handler and the settings item read it without a null check, which works because
	 * the scroll view holding the rows is hidden while it is null.
	 */
	private Community community = null;

	private ScrollView scrollView;

	private TextView description;

	private RelativeLayout membersRow;
	private RelativeLayout discussionsRow;
	private View discussionsSeparator;
	private RelativeLayout libraryRow;
	private View librarySeparator;
	private RelativeLayout blogsRow;

	private TextView membersTitle;
	private TextView membersCount;
	private TextView discussionsTitle;
	private TextView discussionsCount;
	private TextView libraryTitle;
	private TextView libraryCount;
	private TextView announcementsTitle;
	private TextView announcementsCount;
	private TextView blogsTitle;
	private TextView blogsCount;

	private SwipeRefreshLayout ptrLayout;

	/**
	 * Kept from onCreateOptionsMenu so setUpMenu can adjust the settings item later; it stays null
	 * until the menu exists.
	 */
	private Menu menu;

	private RelativeLayout announcementsRow;
	
	private GetCommunitiesTask getCommunitiesTask;
	private SubscribeTask subscribeTask;

	private String communityKey;
	private String communityName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		
		// The fragment must be created with an arguments bundle; getArguments() returning null
		// would throw here.
		communityKey = getArguments().getString("CommunityKey");
		communityName = getArguments().getString("CommunityName");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView;
		Organization org = getApplicationManager().getSelectedOrg();
		// When any of these is missing, a bare View is returned and no field is bound. setUpView
		// then bails on the null scrollView, and refreshCommunities bails on the null ptrLayout.
		if (getActivity() != null && org != null && container != null) {
			fragmentView = inflater.inflate(R.layout.community_activity, container, false);
	
			ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);

			scrollView = (ScrollView) fragmentView.findViewById(R.id.communityScrollView);
			description = (TextView) fragmentView.findViewById(R.id.description);

			membersRow = (RelativeLayout) fragmentView.findViewById(R.id.membersRow);
			discussionsRow = (RelativeLayout) fragmentView.findViewById(R.id.discussionsRow);
			discussionsSeparator = fragmentView.findViewById(R.id.discussionsSeparator);
			libraryRow = (RelativeLayout) fragmentView.findViewById(R.id.libraryRow);
			librarySeparator = fragmentView.findViewById(R.id.librarySeparator);
			blogsRow = (RelativeLayout) fragmentView.findViewById(R.id.blogsRow);

			membersTitle = (TextView) fragmentView.findViewById(R.id.membersTitle);
			membersCount = (TextView) fragmentView.findViewById(R.id.membersCount);
			discussionsTitle = (TextView) fragmentView.findViewById(R.id.discussionsTitle);
			discussionsCount = (TextView) fragmentView.findViewById(R.id.discussionsCount);
			libraryTitle = (TextView) fragmentView.findViewById(R.id.libraryTitle);
			libraryCount = (TextView) fragmentView.findViewById(R.id.libraryCount);
			blogsTitle = (TextView) fragmentView.findViewById(R.id.blogsTitle);
			blogsCount = (TextView) fragmentView.findViewById(R.id.blogsCount);
			announcementsRow = (RelativeLayout) fragmentView.findViewById(R.id.announcementsRow);
			announcementsTitle = (TextView) fragmentView.findViewById(R.id.announcementsTitle);
			announcementsCount = (TextView) fragmentView.findViewById(R.id.announcementsCount);

			ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshCommunities();
				}
			});
			// The pull-to-refresh spinner uses the selected org's main colour, the same value
			// setUpView uses for active row titles.
			ptrLayout.setColorSchemeColors(org.getMainColor());

			membersRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CommunityMembersActivity.class);
					intent.putExtra("CommunityKey", community.getCommunityKey());
					intent.putExtra("CommunityName", community.getCommunityName());
					intent.putExtra("MemberCount", community.getMemberCount());
					startActivity(intent);
				}
			});

			discussionsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DiscussionsActivity.class);
					intent.putExtra("DiscussionKey", community.getDiscussionKey());
					intent.putExtra("DiscussionName", community.getDiscussionName());
					startActivity(intent);
				}
			});

			libraryRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), LibraryEntriesActivity.class);
					intent.putExtra("LibraryKey", community.getLibraryKey());
					intent.putExtra("LibraryName", community.getLibraryName());
					intent.putExtra("LibraryDescription", community.getDescription());
					intent.putExtra("CommunityKey", community.getCommunityName());
					intent.putExtra("CommunityKey", community.getCommunityKey());
					intent.putExtra("Entries", community.getDocumentCount());
					intent.putExtra("ShowCommunity", false);
					startActivity(intent);
				}
			});

			blogsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), BlogsActivity.class);
					intent.putExtra("CommunityKey", community.getCommunityKey());
					startActivity(intent);
				}
			});

			announcementsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), AnnouncementsActivity.class);
					intent.putExtra("CommunityKey", community.getCommunityKey());
					startActivity(intent);
				}
			});

			// The header is added at index 0 of communityLandingContainer, so it sits above all
			// other landing content, and only when configureSponsorship returns one.
			FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);
			if (sponsorshipHeader != null) {
				LinearLayout parentContainer = (LinearLayout) fragmentView.findViewById(R.id.communityLandingContainer);
				parentContainer.addView(sponsorshipHeader, 0);
			}
		} else {
			fragmentView = new View(getActivity());
		}
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// setUpMenu runs before setUpView, so on resume the settings item reflects the community
		// resolved by the previous setUpView. It is brought up to date when a refresh completes,
		// since onPostExecute calls setUpMenu after setUpView.
		setUpMenu();
		setUpView();
	}

	@Override
	public void onPause() {
		// Cancels only the subscribe task. A community fetch still in flight finishes, and its
		// onPostExecute checks getActivity() before touching the view.
		cancelTasks();

		super.onPause();
	}

	@Override
	public void setUpView() {
		// Without an org or container no view field was bound, and there is nothing to set up.
		if (getActivity() != null && scrollView != null) {
			ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
			ab.setTitle(getString(R.string.CommunitiesActivityLabel));
			ab.setSubtitle(communityName);

			// Reset first, so a community that has dropped out of a refreshed list is not kept
			// from an earlier lookup.
			community = null;
			List<Community> communities = this.getApplicationManager().getMyCommunities();
			// Linear scan that takes the first entry whose non-null key equals communityKey.
			// Entries with a null key never match.
			for (Community c : communities) {
				if (c.getCommunityKey() != null && c.getCommunityKey().equals(communityKey)) {
					community = c;
					break;
				}
			}

			if (community == null) {
				Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_LONG).show();
				scrollView.setVisibility(View.GONE);
			} else {
				// The discussion and library rows are each hidden together with their separator,
				// so no stray divider is left when a row is gone.
				if (community.getDiscussionKey() == null || community.getDiscussionKey().equals(EMPTY_GUID)) {
					discussionsRow.setVisibility(View.GONE);
					discussionsSeparator.setVisibility(View.GONE);
				} else {
					discussionsRow.setVisibility(View.VISIBLE);
					discussionsSeparator.setVisibility(View.VISIBLE);
				}
				
				if (community.getLibraryKey() == null || community.getLibraryKey().equals(EMPTY_GUID)) {
					libraryRow.setVisibility(View.GONE);
					librarySeparator.setVisibility(View.GONE);
				} else {
					libraryRow.setVisibility(View.VISIBLE);
					librarySeparator.setVisibility(View.VISIBLE);
				}

				// If you aren't subscribed to this discussion, subscribe now
				if (!community.isSubscribedToDiscussion() && community.getDiscussionKey() != null && community.getDiscussionKey().length() > 0 && !community.getDiscussionKey().equals("null")) {
					// May run on every setUpView while the cached community still reports no
					// subscription. The RUNNING check in subscribeToDiscussion only stops
					// overlapping requests.
					subscribeToDiscussion();
				}
				
				scrollView.setVisibility(View.VISIBLE);

				description.setText(Tools.convertHtml(community.getDescription()));

				// A count above zero gives the title the org colour and the count black; zero or
				// less greys both. The announcements title is coloured unconditionally.
				int brandingColor = this.getApplicationManager().getSelectedOrg().getMainColor();
				announcementsTitle.setTextColor(brandingColor);
				if (community.getMemberCount() > 0) {
					membersTitle.setTextColor(brandingColor);
					membersCount.setTextColor(Color.BLACK);
				} else {
					membersTitle.setTextColor(Color.GRAY);
					membersCount.setTextColor(Color.GRAY);
				}

				if (community.getDiscussionCount() > 0) {
					discussionsTitle.setTextColor(brandingColor);
					discussionsCount.setTextColor(Color.BLACK);
				} else {
					discussionsTitle.setTextColor(Color.GRAY);
					discussionsCount.setTextColor(Color.GRAY);
				}

				if (community.getDocumentCount() > 0) {
					libraryTitle.setTextColor(brandingColor);
					libraryCount.setTextColor(Color.BLACK);
				} else {
					libraryTitle.setTextColor(Color.GRAY);
					libraryCount.setTextColor(Color.GRAY);
				}

				if (community.getBlogCount() > 0) {
					blogsTitle.setTextColor(brandingColor);
					blogsCount.setTextColor(Color.BLACK);
				} else {
					blogsTitle.setTextColor(Color.GRAY);
					blogsCount.setTextColor(Color.GRAY);
				}

				// Exactly one uses the singular string. Any other value, including 0, substitutes
				// the number for "[n]" in the plural string, so 3 members turns "[n]" into "3".
				if (community.getMemberCount() == 1)
					membersCount.setText(getString(R.string.CommunityMembersCountLabelOne));
				else
					membersCount.setText(getString(R.string.CommunityMembersCountLabel).replace("[n]", String.valueOf(community.getMemberCount())));
				if (community.getDiscussionCount() == 1)
					discussionsCount.setText(getString(R.string.CommunityDiscussionsCountLabelOne));
				else
					discussionsCount.setText(getString(R.string.CommunityDiscussionsCountLabel).replace("[n]", String.valueOf(community.getDiscussionCount())));
				if (community.getDocumentCount() == 1)
					libraryCount.setText(getString(R.string.CommunityLibraryCountLabelOne));
				else 
					libraryCount.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(community.getDocumentCount())));
				if (community.getBlogCount() == 1)
					blogsCount.setText(getString(R.string.CommunityBlogsCountLabelOne));
				else
					blogsCount.setText(getString(R.string.CommunityBlogsCountLabel).replace("[n]", String.valueOf(community.getBlogCount())));
			}
		}
	}

	private void refreshCommunities() {
		// An AsyncTask can execute only once, so each refresh builds a new one. The RUNNING check
		// drops a refresh while one is still in flight. Without an org or container (no view
		// bound) nothing is fetched.
		if (getActivity() != null && ptrLayout != null && (getCommunitiesTask == null || !getCommunitiesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {

			Organization org = this.getApplicationManager().getSelectedOrg();
			getCommunitiesTask = new GetCommunitiesTask(getActivity());
			// Args is a non-static inner class, so it must be created through the task instance.
			// The tenant code comes from the org selected at the time of the call.
			GetCommunitiesTask.Args args = getCommunitiesTask.new Args(org.getTenantCode());
			getCommunitiesTask.execute(args);
		}
	}

	private void subscribeToDiscussion() {
		// Same single-flight rule as refreshCommunities. Callers must have set community
		// beforehand, since its discussion key is read here.
		if (getActivity() != null && (subscribeTask == null || !subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING))) {

			Organization org = this.getApplicationManager().getSelectedOrg();
			subscribeTask = new SubscribeTask(getActivity());
			SubscribeTask.Args args = subscribeTask.new Args(org.getTenantCode(), community.getDiscussionKey());
			subscribeTask.execute(args);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.communities_list, menu);

		// Creating the menu starts a fetch, so the cached list is reloaded each time this
		// fragment's options menu is built.
		refreshCommunities();

		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.settings:
			Intent intent = new Intent(getActivity(), CommunitySettingsActivity.class);
			// Reached only after setUpMenu has enabled the item, which requires a non-null
			// community with a usable discussion key.
			intent.putExtra("DiscussionKey", community.getDiscussionKey());
			startActivity(intent);
			break;

		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	private void setUpMenu() {
		// Does nothing before onCreateOptionsMenu has stored the menu.
		if (menu != null) {
			MenuItem settings = menu.findItem(R.id.settings);

			// Visible and enabled only for a non-null, non-empty key other than EMPTY_GUID. The
			// item is hidden and disabled together so it can be neither seen nor triggered.
			if (community != null && community.getDiscussionKey() != null && !community.getDiscussionKey().equals(EMPTY_GUID) && community.getDiscussionKey().length() != 0) {
				settings.setVisible(true);
				settings.setEnabled(true);
			} else {
				settings.setVisible(false);
				settings.setEnabled(false);
			}
		}
	}

	protected void cancelTasks() {
		if (subscribeTask != null) {
			// Passing true allows the worker thread to be interrupted. Nulling the field lets the
			// next subscribeToDiscussion start a fresh task, since an AsyncTask cannot be
			// re-executed.
			subscribeTask.cancel(true);
			subscribeTask = null;
		}
	}
	
	public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
		
		private Context context;
		
        public GetCommunitiesTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
        	Args args = params[0];

        	// Runs off the main thread and only returns the response. All view and cache updates
        	// wait for onPostExecute.
        	return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

			// A detached fragment ignores the result entirely, including the spinner reset.
			if (getActivity() != null) {
				if (response.success) {
					try {
						// An unchecked cast of the response payload. A payload of another type
						// throws ClassCastException, which the catch below logs.
						ArrayList<Community> communities = (ArrayList<Community>) response.data;
						// Stores the list before setUpView runs, because setUpView reads the
						// community only from the application manager.
						getApplicationManager().setMyCommunities(communities);
						
						setUpView();
						setUpMenu();
					} catch (Exception e) {
						// Log the failure instead of letting it break the fragment
						Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());
						// The stack trace is printed only when the exception carries no message,
						// since the log line above would otherwise lack detail.
						if (e.getMessage() == null)
							e.printStackTrace();
					}
				} else if (!response.success && (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) && getActivity() != null) {
					((BaseActivity) getActivity()).promptForLogin(getActivity());
				} else {
					Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
				}

				// Runs for success, login prompt and failure alike, so the pull-to-refresh spinner
				// always stops once the fragment is attached.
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
	
	public class SubscribeTask extends AsyncTask<SubscribeTask.Args, Void, NetworkResponse> {
		
		private Context context;
		
        public SubscribeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
        	Args args = params[0];

        	// Sends the tenant code and discussion key captured in Args when the task was started,
        	// not the community's current values.
        	return NetworkManager.getInstance().subscribeToDiscussion(context, args.tenantCode, args.discussionKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
 
			if (getActivity() != null) {
				// Success is only logged; invalid credentials, detected by comparing the message
				// to the localized login string, prompt a new login.
				if (response.success) {
					Log.d(TAG, "Subscribed to discussion successfully.");
				} else if (!response.success && (response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))) {
					((BaseActivity) getActivity()).promptForLogin(getActivity());
				} else {
					Log.e(TAG, "SubscribeTask failed: " + response.message);
				}
			}
        }
        
        /**
         * Protected and non-static, so it is created through a SubscribeTask instance, as
         * subscribeToDiscussion does.
         */
        protected class Args {
        	public String tenantCode;
        	public String discussionKey;
        	
        	public Args(String tenantCode, String discussionKey) {
        		this.tenantCode = tenantCode;
        		this.discussionKey = discussionKey;
        	}
        }
	}
}
