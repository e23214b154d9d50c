/*
 * Fetches one library's documents from the network and shows them as rows under a header with the
 * title, the entry count, the description and an optional community link, growing the list in
 * steps of PAGE_SIZE. getDocuments starts a GetDocumentsTask. Its onPostExecute stores the
 * response in apiDocuments, sets hasLoaded and calls setUpView, which copies the response into
 * listContent, rebuilds every row and reapplies any active search filter. When a page comes back
 * full, a sentinel "Load More" row is added; tapping it raises numEntries and requests again with
 * the larger count. openEntry puts listContent on the application manager and launches the detail
 * pager at the tapped index. onPause cancels a running fetch and onResume starts it again.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.CommunityActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * Fragment displaying Library Entries (by community)
 */
public class LibraryEntriesFragment extends BaseFragment
{
	/**
	 * Sets both the size of the first request and the step by which Load More raises numEntries,
	 * so requests go 30, then 60, then 90.
	 */
	private static final int PAGE_SIZE = 30;
	
	/**
	 * Document key of the sentinel row. Rows and their tags are compared against it to tell the
	 * Load More row apart from real documents.
	 */
	private static final String LOAD_MORE = "_LOADMORE";
	
	private static final String TAG = "LibraryEntriesFragment";
	
	/**
	 * The current fetch. It is null before the first fetch and after cancelTasks, and onResume
	 * uses that null to decide whether to restart.
	 */
	private GetDocumentsTask getDocumentsTask;
	
	private SwipeRefreshLayout ptrLayout;
	
	// UI Elements -- header
	private LinearLayout communityContainer;
	private FrameLayout communityBackground;
	private LinearLayout entriesContainer;
	private LinearLayout entriesItemsContainer;
	
	private TextView title;
	private TextView entries;
	private TextView description;
	private TextView community;
	private TextView entriesNoItems;
	
	private String libraryKey;
	private String libraryName;
	private String libraryDescription;
	private String communityName;
	private String communityKey;
	
	/**
	 * The number of documents requested. setUpView adds the Load More row only when the response
	 * size equals it exactly: 30 of 30 gets the row, 27 of 30 does not.
	 */
	private int numEntries = PAGE_SIZE;
	
	private MenuItem searchMenuItem = null;
	
	/**
	 * The latest response, passed from onPostExecute to setUpView and set back to null once it has
	 * been copied into listContent.
	 */
	private List<LibraryDocument> apiDocuments;
	/**
	 * Rows are built from this list in its order, so filterItems and openEntry can match rows and
	 * documents by position or key.
	 */
	private List<LibraryDocument> listContent;
	
	/**
	 * Count taken from the arguments and shown in the header; the response never updates it.
	 */
	private int entryCount = 0;
	
	private boolean showCommunity = true;
	
	/**
	 * Becomes true on the first successful response. Until then setUpView does nothing, and
	 * onResume uses it to choose between the loading dialog and the refresh spinner.
	 */
	private boolean hasLoaded = false;
	
	
	/* ---------- Fragment Overrides ---------- */
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// All header text and keys come from the arguments; without an arguments bundle these
		// calls throw.
		libraryKey = getArguments().getString("LibraryKey");
		libraryName = getArguments().getString("LibraryName");
		libraryDescription = getArguments().getString("LibraryDescription");
		communityName = getArguments().getString("CommunityName");
		communityKey = getArguments().getString("CommunityKey");
		entryCount = getArguments().getInt("Entries");
		showCommunity = getArguments().getBoolean("ShowCommunity",true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View fragmentView;
		Organization org = getApplicationManager().getSelectedOrg();
		// Without an activity, an organization or a container, a blank view is returned and no
		// fetch starts. ptrLayout then stays null, which onResume checks before refetching.
		if(getActivity() != null && org != null && container != null)
		{
			// Setup
			fragmentView = inflater.inflate(R.layout.library_entries_activity,container,false);

			ptrLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.ptr_layout);
			
			communityContainer = (LinearLayout)fragmentView.findViewById(R.id.communityContainer);
			communityBackground = (FrameLayout)fragmentView.findViewById(R.id.communityBackground);
			entriesContainer = (LinearLayout)fragmentView.findViewById(R.id.entriesContainer);
			entriesItemsContainer = (LinearLayout)fragmentView.findViewById(R.id.entriesItemsContainer);
			
			title = (TextView)fragmentView.findViewById(R.id.title);
			entries = (TextView)fragmentView.findViewById(R.id.entries);
			description = (TextView)fragmentView.findViewById(R.id.description);
			community = (TextView)fragmentView.findViewById(R.id.community);
			entriesNoItems = (TextView)fragmentView.findViewById(R.id.entriesNoItems);

			ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					// Pull-to-refresh requests the same count again, without the modal dialog.
					getDocuments(numEntries, false);
				}
			});
			ptrLayout.setColorSchemeColors(org.getMainColor());

			// The first load shows the modal loading dialog.
			getDocuments(numEntries, true);
		}
		else
		{
			fragmentView = new View(getActivity());
		}
		return fragmentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// A fetch that a pause cancelled (the field was nulled) starts again: a first load with its
		// dialog, a refresh or Load More with the refresh spinner
		if(getDocumentsTask == null && ptrLayout != null)
		{
			ptrLayout.setRefreshing(hasLoaded);
			getDocuments(numEntries, hasLoaded == false);
		}
	}

	@Override
	public void onPause()
	{
		// Cancels any running fetch so a result is not delivered to a fragment that is no longer
		// in the foreground. cancelTasks ends its loading dialog and spinners, and onResume
		// starts the cancelled fetch again.
		cancelTasks();
		
		super.onPause();
		
	}

	@Override
	public void setUpView()
	{
		if(getActivity() != null)
		{	
			// A failure before any success also lands here, so the screen stays as it was
			// inflated.
			if(hasLoaded==false) { Log.v(TAG,"Aborting setUpView() because the data hasn't finished loading"); return; }
			
			if(apiDocuments == null) { apiDocuments = new ArrayList<LibraryDocument>(); }
			
			// A response exactly as large as requested means more may exist, so the sentinel is
			// appended. That makes listContent one longer than the number of documents.
			if(apiDocuments.size() == numEntries)
			{
				// Add a "Load More" item to the end of the list
				apiDocuments.add(new LibraryDocument(LOAD_MORE,null,null,null,null,null,null,null,null,null,null,null,0,false,false,null,null,null,false));
			}

			// Reusing the existing list keeps one list object for filterItems and openEntry to
			// read.
			if(listContent == null)
			{
				listContent = new ArrayList<LibraryDocument>(apiDocuments);
			}
			else
			{
				listContent.clear();
				listContent.addAll(apiDocuments);
			}

			// Header items
			title.setText(libraryName);
			title.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

			// Exactly one entry uses the singular label. Any other count fills "[n]", so 12
			// entries puts "12" in the label.
			if(entryCount == 1)
			{
				entries.setText(R.string.CommunityLibraryCountLabelOne);
			}
			else
			{
				entries.setText(getString(R.string.CommunityLibraryCountLabel).replace("[n]", String.valueOf(entryCount)));
			}

			description.setText(Tools.convertHtml(libraryDescription));

			if(showCommunity==true)
			{
				// Only show the community if it's passed in and the user belongs to it
				boolean canAccessCommunity = false;

				// The community row appears only if the key is non-empty and matches one of the
				// user's communities; otherwise the container stays hidden.
				if(communityKey != null && communityKey.length() > 0)
				{
					List<Community> myCommunities = getApplicationManager().getMyCommunities();
					for(Community c : myCommunities)
					{
						if(c.getCommunityKey() != null && c.getCommunityKey().equals(communityKey))
						{
							canAccessCommunity = true;
							break;
						}
					}
				}

				if(canAccessCommunity)
				{
					communityContainer.setVisibility(View.VISIBLE);

					community.setText(R.string.LibraryCommunityNameLabel);
					community.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

					// The key and name are stored as tags on the view so the click listener reads
					// them from the clicked view.
					communityBackground.setTag(R.id.communityKey,communityKey);
					communityBackground.setTag(R.id.communityName,communityName);
					communityBackground.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(getActivity(),CommunityActivity.class);
							intent.putExtra("CommunityKey", v.getTag(R.id.communityKey).toString());
							intent.putExtra("CommunityName",v.getTag(R.id.communityName).toString());
							startActivity(intent);
						}
					});
				}
				else
				{
					communityContainer.setVisibility(View.GONE);
				}
			}
			else
			{
				// No community needs to be shown
				communityContainer.setVisibility(View.GONE);
			}

			if(listContent != null && listContent.isEmpty() == false)
			{
				entriesNoItems.setVisibility(View.GONE);
				entriesContainer.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				entries.setVisibility(View.VISIBLE);
				description.setVisibility(View.VISIBLE);
				
				// Clearing first keeps repeated setUpView calls, after a refresh or Load More,
				// from stacking duplicate rows.
				entriesItemsContainer.removeAllViews();
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(LibraryDocument doc : listContent)
				{
					FrameLayout row;
					if(doc.getDocumentKey().equals(LOAD_MORE))
					{
						row = (FrameLayout)inflater.inflate(R.layout.libraries_list_item_loadmore,entriesItemsContainer,false);

						row.setFocusable(true);
						row.setTag(LOAD_MORE);
						row.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ProgressBar progress;
								try
								{
									progress = (ProgressBar)v.findViewById(R.id.progress);
								}
								catch(Exception e)
								{
									Log.e(TAG,"Cannot find progress bar view: " + e.getMessage());
									progress = null;
								}

								if(progress != null)
								{
									progress.setVisibility(View.VISIBLE);
								}

								// A second tap while a fetch is running does not raise numEntries
								// again.
								if(getDocumentsTask != null && getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING))
								{
									Log.v(TAG,"Fetch request is already running.");
								}
								else
								{
									// Raises the count, for example from 30 to 60, and re-requests
									// the whole list. The spinner shown above stays until the rows
									// are rebuilt or cancelTasks hides it.
									numEntries += PAGE_SIZE;
									getDocuments(numEntries, false);
								}
							}
						});
					}
					else
					{
						row = (FrameLayout)inflater.inflate(R.layout.libraries_list_item_entry_withseparator,entriesItemsContainer,false);

						TextView title = (TextView)row.findViewById(R.id.title);
						TextView date = (TextView)row.findViewById(R.id.date);
						View separator = row.findViewById(R.id.separator);

						title.setText(doc.getDocumentTitle());
						// Converts the posted time to the device's default zone and formats it as
						// abbreviated month, day and year, then 12-hour time with AM/PM.
						date.setText(doc.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy',' h:mm a"));

						row.setFocusable(true);
						// The tag holds the document key that openEntry looks up.
						row.setTag(doc.getDocumentKey());
						row.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								openEntry(v.getTag().toString());
							}
						});
						
						// Only the last item in listContent loses its separator. When the sentinel
						// is last, the final document keeps its separator above the Load More row.
						if(doc.equals(listContent.get(listContent.size()-1)))
						{
							separator.setVisibility(View.GONE);
						}
					}
					
					entriesItemsContainer.addView(row);
				}
				
				// Is a filter in place?
				if(searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem))
				{
					SearchView sv = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
					CharSequence query = sv.getQuery();
					if(query != null && query.length() > 0)
					{
						// Apply the filter
						filterItems(query);
					}
				}
			}
			else
			{
				// No entries; hide everything
				title.setVisibility(View.GONE);
				entries.setVisibility(View.GONE);
				description.setVisibility(View.GONE);
				communityContainer.setVisibility(View.GONE);
				entriesContainer.setVisibility(View.GONE);
				entriesNoItems.setVisibility(View.VISIBLE);
			}
			
			// Clean up
			apiDocuments = null;
		}
	}
	
	
	/* ---------- Custom Methods ---------- */
	
	private void filterItems(CharSequence filter)
	{
		if(getActivity() != null && listContent != null)
		{
			Log.v(TAG,"Applying filter: " + filter);
			
			// First, make all rows visible
			int childCount = entriesItemsContainer.getChildCount();
			for(int i=0; i < childCount; i++)
			{
				entriesItemsContainer.getChildAt(i).setVisibility(View.VISIBLE);
			}
			
			if(filter != null && filter.length() > 0)
			{
				int i=0;
				
				for(LibraryDocument doc : listContent)
				{
					// The filter hides rows by position, which only works because rows were added
					// in listContent order, one row per item. The check is a substring match of the
					// lowercased query on doc.toString().
					if(!doc.toString().contains(filter.toString().toLowerCase()))
					{
						View v = entriesItemsContainer.getChildAt(i);
						if(v != null) { v.setVisibility(View.GONE); }
					}
					i++;
				}
			}
		}
	}
	
	private void openEntry(String documentKey)
	{
		try
		{
			// Keep track of the list on the app manager so the pager view has something to display
			ArrayList<LibraryDocument> docs = new ArrayList<LibraryDocument>(listContent);
			// The load-more sentinel is no document: the pager gets only the real ones
			if(docs.size() > 0 && docs.get(docs.size()-1).getDocumentKey().equals(LOAD_MORE)) { docs.remove(docs.size()-1); }
			
			// The pager reads this list by position, so its order must match the indexes computed
			// below.
			getApplicationManager().setLibraryDocuments(new ArrayList<LibraryDocument>(docs));

			// Launch it
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(entriesItemsContainer.getWindowToken(), 0);
			
			// Searches for the key in the list without the sentinel, so the index matches a pager
			// position. If no document matches, idx stays -1 and nothing launches.
			int idx = -1;
			for(int i=0; i < docs.size(); i++)
			{
				LibraryDocument d = docs.get(i);
				if(d.getDocumentKey().equals(documentKey))
				{
					idx = i;
					break;
				}
			}
			
			if(idx >= 0)
			{
				Intent intent = new Intent(getActivity(),LibraryEntryDetailActivity.class);
				// Only the position is passed; the pager takes the documents from the application
				// manager.
				intent.putExtra("idx", idx);
				startActivity(intent);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"Unable to open entry : " + e.getMessage());
			Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void getDocuments(int count, boolean asModal)
	{
		if(getActivity() != null)
		{
			// Only one fetch runs at a time. A request made while one is running, such as a
			// pull-to-refresh during Load More, is dropped, and the running task's onPostExecute
			// ends the spinner.
			if(getDocumentsTask == null || !getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				Organization org = getApplicationManager().getSelectedOrg();
				getDocumentsTask = new GetDocumentsTask(getActivity(), asModal);
				
				GetDocumentsTask.Args args =
						getDocumentsTask.new Args(org.getTenantCode(), libraryKey, count);

				getDocumentsTask.execute(args);
			}
		}
	}
	
	private class GetDocumentsTask extends AsyncTask<GetDocumentsTask.Args, Void, NetworkResponse>
	{
		/**
		 * The context is captured at construction and used for the network call on the background
		 * thread.
		 */
		private Context context;
		
		private boolean asModal;

		public GetDocumentsTask(Context context, boolean asModal)
		{
	         this.context = context;
	         this.asModal = asModal;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(getActivity() != null && asModal == true)
			{
				LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
					.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
			}
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			
			// The count from Args is the number of documents requested, so a Load More at 60 asks
			// for 60 documents, not the next 30.
			return NetworkManager.getInstance().getLibraryDocuments(context, args.tenantCode, args.libraryKey, 9999, args.count);
		}
	    
	    @Override
	    protected void onPostExecute(NetworkResponse response)
	    {
	    	super.onPostExecute(response);
	    	
	    	if(getActivity() != null)
			{
	    		// The dialog is found by the tag it was shown with and removed with
	    		// commitAllowingStateLoss, because the result may arrive after the activity has
	    		// saved its state.
	    		LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
				if(d != null && d.getActivity() != null)
				{
					getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				}
				
				if(response.success)
				{
					// Fetch the data
					try
					{
						hasLoaded = true;
						// If data is not an ArrayList, the cast throws and the catch builds the
						// view from null. hasLoaded is already true, so that shows the empty "no
						// items" state.
						apiDocuments = (ArrayList<LibraryDocument>)response.data;
						setUpView();
					}
					catch(Exception e)
					{
						Log.e(TAG,"Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
						if(e.getMessage()==null){ e.printStackTrace(); }
						
						apiDocuments = null;
						setUpView();
					}
				}
				else if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null)
		  		{
		  			((BaseActivity)getActivity()).promptForLogin(getActivity());
		  		}
				else
				{
					// On other failures the view is rebuilt from null: after an earlier success
					// the screen switches to "no items", and before any success setUpView returns
					// early.
					Log.e(TAG,"GetDocumentsTask failed: " + response.message);
					apiDocuments = null;
					
					setUpView();
				}
				
				// Reached on every path while the activity exists, so the pull-to-refresh spinner
				// always stops.
				ptrLayout.setRefreshing(false);
			}
	    }
	    
	    /**
	     * An inner class of the task, so it is created through an instance, as in
	     * getDocumentsTask.new Args.
	     */
	    public class Args
	    {
	    	public String tenantCode;
	    	public String libraryKey;
	    	public int count;
	    	
	    	public Args(String tenantCode, String libraryKey, int count)
	    	{
	    		this.tenantCode = tenantCode;
	    		this.libraryKey = libraryKey;
	    		this.count = count;
	    	}
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The placeholder view (no organization) has no entries to search
		if(getApplicationManager().getSelectedOrg() == null) { return; }
		inflater.inflate(R.menu.library_entries, menu);

		try
		{
			// Set up action search bar
			searchMenuItem = menu.findItem(R.id.search);
			// searchMenuItem is kept in a field so setUpView can reapply the current query after
			// rows are rebuilt.
			SearchView sv = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

			if(sv != null)
			{
				sv.setQueryHint(getString(R.string.MenuItemSearch));
				sv.setOnQueryTextListener(new SearchView.OnQueryTextListener()
				{
					@Override
					public boolean onQueryTextSubmit(String query)
					{
						// Filter the list by the query
						filterItems(query);
						
						// Hide the keyboard
						InputMethodManager imm = (InputMethodManager)getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
						
						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText)
					{
						// Do nothing; we'll do our filtering when they submit instead
						return false;
					}
				});
			}

			// Collapsing the search view calls filterItems(null), which makes every row visible
			// again.
			MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					// Do nothing
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Return results to unfiltered state
					filterItems(null);
					return true;
				}
			});
		}
		catch(Exception e)
		{
			Log.e(TAG,"Unable to set up search view: " + e.getMessage());
			if(e.getMessage()==null){ e.printStackTrace(); }
		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
	
	protected void cancelTasks()
	{
		// Only an unfinished task is cancelled and nulled. A finished task stays referenced, so
		// onResume does not refetch after a completed load.
		if(getDocumentsTask != null && getDocumentsTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			getDocumentsTask.cancel(true);
			getDocumentsTask = null;
			
			// The cancelled task skips onPostExecute, so what it showed is ended here
			LoadingDialog d = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if(d != null && d.getActivity() != null)
			{
				getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
			}
			ptrLayout.setRefreshing(false);
			// The Load More row is found by its tag so its progress bar can be hidden again.
			View loadMore = entriesItemsContainer.findViewWithTag(LOAD_MORE);
			if(loadMore != null) { loadMore.findViewById(R.id.progress).setVisibility(View.GONE); }
		}
	}
}
