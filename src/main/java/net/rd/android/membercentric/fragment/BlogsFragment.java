/*
 * Shows the organization's blog entries in a pull-to-refresh list, fetched for one community, for
 * the user's own or unpublished entries, or for all entries in a chosen order. GetBlogsTask
 * requests the current number of entries in the background and passes the response to setUpView,
 * which adds the marker rows, refills listContent, starts one SanitizeDescriptionTask per row and
 * sorts the user's own entries on the device. BlogsAdapter draws real and marker rows and tags
 * each row view with a key, and the click handler reads that tag rather than the position. The
 * listeners, the tasks and the lifecycle methods share filterType, listType, numEntries and
 * hasLoaded. onPause cancels a running fetch, and onResume repeats it.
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
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryComposeActivity;
import net.rd.android.membercentric.activity.BlogEntryDetailActivity;
import net.rd.android.membercentric.activity.BlogsActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * BaseFragment supplies the application manager, the sponsorship header and the setUpView hook
 * that GetBlogsTask.onPostExecute calls once a response arrives.
 */
public class BlogsFragment extends BaseFragment {
	private static final String TAG = "BlogsFragment";
	/**
	 * Serves as both the size of the first request and the step added on each load-more tap, so
	 * the requested count is always a multiple of 30.
	 */
	private static final int PAGE_SIZE = 30;
	/**
	 * These are marker keys for rows with no real entry behind them. The comparator and click
	 * handler compare against them.
	 */
	private static final String LOAD_MORE = "_LOADMORE";
	private static final String UNPUBLISHED = "_UNPUBLISHED";

	/**
	 * In doInBackground these map to the server orders "most_recent", "top_rated" and "most_read",
	 * but only when filterType is ALL and there is no community key.
	 */
	private enum ListType {
		RECENT, TOPRATED, POPULAR
	}
	/**
	 * MINE sends the "my_blogs" request, or "unpublished" when showUnpublished is set, and in that
	 * case listType only changes the order on the device.
	 */
	private enum FilterType {
		ALL, MINE
	}
	
	/**
	 * This is the total count asked of the server, not a page offset. Each fetch re-requests
	 * everything so far, so after two load-more taps the request is for 90 entries. A filter or
	 * list-type change resets it to 30.
	 */
	private int numEntries = PAGE_SIZE;
	
	private RelativeLayout buttonsContainer;
	
	private RadioButton all;
	private RadioButton mine;
	private RadioButton recent;
	private RadioButton topRated;
	private RadioButton popular;
	private SwipeRefreshLayout ptrLayout;
	private ListView listView;
	
	private TextView noItems;
	
	private MenuItem searchMenuItem = null;
	private Filter.FilterListener searchViewFilterListener = null;
	
	private String communityKey = null;
	
	/**
	 * Set only by a successful response. setUpView does nothing until it is true, and onResume
	 * shows the modal dialog only while it is still false.
	 */
	private boolean hasLoaded = false;
	/**
	 * When true, the next setUpView builds a fresh adapter even if one exists, then clears the
	 * flag.
	 */
	private boolean reinitAdapter = false;
	private boolean showUnpublished = false;
	/**
	 * Set when onPause cancels a fetch before it delivered, so onResume fetches again.
	 */
	private boolean reloadOnResume = false;
	
	private FilterType filterType = FilterType.ALL;
	private ListType listType = ListType.RECENT;
	
	/**
	 * Holds the latest response list plus the marker rows added in setUpView. It is set to null
	 * after each setUpView, so a later call with no new data starts from an empty list.
	 */
	private ArrayList<BlogEntry> apiBlogs;
	/**
	 * The adapter is built on this same list object, so setUpView refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<BlogEntry> listContent;
	private BlogsAdapter adapter;
	private FloatingActionButton fabCompose;
	
	/**
	 * Holds the last fetch started. getBlogs and the load-more handler allow only one to run at a
	 * time, and cancelTasks sets it to null.
	 */
	private GetBlogsTask getBlogsTask;
	
	public BlogsFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// Without arguments, the community key stays null and unpublished mode stays off, so the
		// screen lists all entries.
		if (getArguments() != null) {
			communityKey = getArguments().getString("CommunityKey");
			showUnpublished = getArguments().getBoolean("ShowUnpublished");
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = null;
        Organization org = getApplicationManager().getSelectedOrg();
		
		// If there is no activity, selected organization or container, a blank view is returned
		// and no listener or fetch is set up.
		if (getActivity() != null && org != null && container != null) {
			fragmentView = inflater.inflate(R.layout.blog_list_activity, container, false);
			
			buttonsContainer = (RelativeLayout) fragmentView.findViewById(R.id.buttonsContainer);
			
			all = (RadioButton) fragmentView.findViewById(R.id.all);
			mine = (RadioButton) fragmentView.findViewById(R.id.mine);
			recent = (RadioButton) fragmentView.findViewById(R.id.recent);
			topRated = (RadioButton) fragmentView.findViewById(R.id.topRated);
			popular = (RadioButton) fragmentView.findViewById(R.id.popular);
			ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
			listView = (ListView) fragmentView.findViewById(R.id.listView);
			
			noItems = (TextView) fragmentView.findViewById(R.id.noItems);
			
			fabCompose = (FloatingActionButton) fragmentView.findViewById(R.id.fabCompose);
			
			// Unpublished mode fixes the filter at MINE so that doInBackground sends the
			// "unpublished" request. Because showUnpublished is set, setUpView adds no unpublished
			// marker row.
			if (showUnpublished) {
				buttonsContainer.setVisibility(View.GONE);
				
				filterType = FilterType.MINE;
				listType = ListType.RECENT;
			} else if (communityKey != null) {
				buttonsContainer.setVisibility(View.GONE);
			}
			
			ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { // Pull to refresh
			    @Override
			    public void onRefresh() {
			    	// A pull re-requests the current count, so pages already loaded stay loaded.
			    	// It is not modal because the swipe layout shows its own spinner, which
			    	// onPostExecute stops.
			    	getBlogs(numEntries, false);
			    }
			});
			ptrLayout.setColorSchemeColors(org.getMainColor());
			
			listView.setEmptyView(noItems);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (getActivity() != null) {
						// The tag set in getView identifies the row, so the sponsorship header
						// shifting positions does not matter here.
						String blogKey = view.getTag().toString();
						if (blogKey != null) {
							if (blogKey.equals(LOAD_MORE)) {
			                	// Show the row's progress bar, then fetch the next page unless a fetch is already running
			                	ProgressBar progress = null;
			                	try {
			                		progress = (ProgressBar) view.findViewById(R.id.progress);
			                	} catch (Exception e) {
			                		Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
			                	}
			                	
		                		if (progress != null) {
			                		progress.setVisibility(View.VISIBLE);
		                		}
	                    		
	                    		// numEntries grows only when a fetch actually starts. A second tap
	                    		// during a running fetch therefore cannot push the count from 60
	                    		// to 90 without the 60 ever being fetched.
	                    		if (getBlogsTask == null || !getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			                		numEntries += PAGE_SIZE;
			                		getBlogs(numEntries, false);
	                    		} else {
	                    			Log.v(TAG, "Fetch request is already running.");
	                    		}
		                	}  else if (blogKey.equals(UNPUBLISHED)) {
			                	// Opens a second instance of this screen in unpublished mode for
			                	// the same community key.
			                	Intent intent = new Intent(getActivity(), BlogsActivity.class);
			                	intent.putExtra("CommunityKey", communityKey);
			                	intent.putExtra("ShowUnpublished", true);
			                	startActivity(intent);
		                	} else {
			                	// Send the list adapter data to the app manager
		                		ArrayList<BlogEntry> blogs = new ArrayList<BlogEntry>(adapter.filtered);
		                		if (blogs.size() > 0) {
		                			if (blogs.get(0).getBlogKey().equals(UNPUBLISHED)) {
		                				blogs.remove(0);
		                			}
		                		}
		                		if (blogs.size() > 0) {
		                			if (blogs.get(blogs.size() - 1).getBlogKey().equals(LOAD_MORE)) {
		                				blogs.remove(blogs.size() - 1);
		                			}
		                		}
			                	getApplicationManager().setBlogEntries(new ArrayList<BlogEntry>(blogs));
			                	
			                	// Hide the keyboard
	                    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                    		imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
	                    		
			                	// The index is looked up in the list just handed to the
			                	// application manager and sent as "idx". If the key is not found,
			                	// for example a row that a new search just removed, nothing opens.
			                	int idx = -1;
					    		for (int i = 0; i < blogs.size(); i++) {
					    			BlogEntry blogEntry = blogs.get(i);
					    			if (blogEntry.getBlogKey().equals(blogKey)) {
					    				idx = i;
					    				break;
					    			}
					    		}
					    		if (idx >= 0) {
						    		Intent intent = new Intent(getActivity(), BlogEntryDetailActivity.class);
						    		intent.putExtra("idx", idx);
			                        startActivity(intent);
					    		}
		                	}
						}
					}
				}
			});
		    
			all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Radio buttons also report being unchecked, so only the newly checked button
					// acts. Switching filters goes back to one page and shows the modal dialog.
					if (isChecked) {
						filterType = FilterType.ALL;
						numEntries = PAGE_SIZE;
						getBlogs(numEntries, true);
					}
	    		}
	        });
	        
			mine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						filterType = FilterType.MINE;
						numEntries = PAGE_SIZE;
						getBlogs(numEntries, true);
					}
	    		}
	        });
			
			recent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						listType = ListType.RECENT;
						// Under ALL the order comes from the server, so a new request is needed.
						// Under MINE the same "my_blogs" list is only re-sorted on the device by
						// sortList.
						if (filterType == FilterType.ALL) {
							numEntries = PAGE_SIZE;
							getBlogs(numEntries, true);
						} else {
							sortList();
						}
					}
	    		}
	        });
	        
			topRated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						listType = ListType.TOPRATED;
						if (filterType == FilterType.ALL) {
							numEntries = PAGE_SIZE;
							getBlogs(numEntries, true);
						} else {
							sortList();
						}
					}
	    		}
	        });

			popular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						listType = ListType.POPULAR;
						if (filterType == FilterType.ALL) {
							numEntries = PAGE_SIZE;
							getBlogs(numEntries, true);
						} else {
							sortList();
						}
					}
	    		}
	        });
			
			// Passed to the filter when setUpView re-applies an open search. It swaps the list for
			// the empty view when the search matched no rows.
			searchViewFilterListener = new Filter.FilterListener() {		    			
    			public void onFilterComplete(int count) 
		        {				        
    			    if (count == 0) {
		            	noItems.setVisibility(View.VISIBLE);
		            	listView.setVisibility(View.GONE);
		            } else {
		            	noItems.setVisibility(View.GONE);
		            	listView.setVisibility(View.VISIBLE);
		            }
    			}
    		};
			
			fabCompose.setColorNormal(org.getHlColor());
			// The pressed colour is a darkened version of the organization's highlight colour, so
			// it follows the theme.
			fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
			
			fabCompose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                Intent intent = new Intent(getActivity(), BlogEntryComposeActivity.class);
	                startActivity(intent);
				}
			});
			
			// The header is added here, before setUpView first calls setAdapter, because ListView
			// on older platform releases rejects headers added after an adapter is set.
			FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, communityKey);
			
			if (sponsorshipHeader != null) {
				listView.addHeaderView(sponsorshipHeader);
			}
			
			// The first fetch is modal. Rows appear only when onPostExecute calls setUpView.
			getBlogs(numEntries, true);
		} else {
			fragmentView = new View(getActivity());
		}
		
        return fragmentView;
    }
	
	@Override
	public void onResume() {
		// Call the super
		super.onResume();
		
		// If the app manager signifies that we need a refresh, or a fetch was cancelled at pause, do so
		if (getApplicationManager().isRefreshBlogList() || reloadOnResume) {
			// The refresh runs without the modal dialog (unless nothing was shown yet), and the
			// flags are cleared so it runs only once per request.
			getBlogs(numEntries, !hasLoaded);
	    	getApplicationManager().setRefreshBlogList(false);
	    	reloadOnResume = false;
		}
	}
	
	@Override
	public void onPause() {
		// Cancelling in onPause keeps results from arriving after the view is gone, so what the
		// fetch started (dialog, spinner) ends here and onResume fetches again. Clearing the
		// flag stops a pending refresh from running on the next resume.
		if (getBlogsTask != null && getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (dialog != null) {
				// commitAllowingStateLoss lets the dialog removal go through even if the
				// activity's state has already been saved.
				getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
			}
			ptrLayout.setRefreshing(false);
			reloadOnResume = true;
		}
		// A cancelled AsyncTask does not run onPostExecute, so the dialog and the swipe spinner it
		// would have closed are closed above instead.
		cancelTasks();
		
    	getApplicationManager().setRefreshBlogList(false);
		
		super.onPause();
	}
	
	@Override
	public void setUpView() {
		if (getActivity() != null) {
			if (!hasLoaded) {
				Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
			} else {
				// A failed response also arrives here with apiBlogs set to null. The list then
				// becomes empty and shows noItems, except under MINE where only the unpublished
				// marker row remains.
				if (apiBlogs == null) {
					apiBlogs = new ArrayList<BlogEntry>();
				}
				// The unpublished marker row leads the user's own list and opens the unpublished
				// screen when tapped. It is left out in unpublished mode, which is already that
				// screen.
				if (filterType == FilterType.MINE && !showUnpublished) {
					apiBlogs.add(0, new BlogEntry(
						UNPUBLISHED, null, null, null, null,
						true, null, null, null, null, null, null,
						null, null, null, null, null, null, false,
						-1, -1, -1, -1, null, null, false));
				}
				// The load-more row is appended only when the response filled the requested count.
				// For example, asking for 60 and getting 60 adds the row, while getting 47 means
				// there is nothing more to fetch. The unpublished row is not counted.
				if (apiBlogs.size() - (filterType == FilterType.MINE && !showUnpublished ? 1 : 0) == numEntries) {
					apiBlogs.add(new BlogEntry(
						LOAD_MORE, null, null, null, null,
						true, null, null, null, null, null, null,
						null, null, null, null, null, null, false,
						-1, -1, -1, -1, null, null, false));
				}
				if (listContent == null) {
					listContent = new ArrayList<BlogEntry>(apiBlogs);
				} else {
					listContent.clear();
					listContent.addAll(apiBlogs);
				}
				if (!listContent.isEmpty()) {
					// This includes marker rows. Their preview task ends without changing anything
					// if they have no text.
					for (BlogEntry b : listContent) {
					    // One preview task runs per row, sentinel rows included. Each task changes
					    // its row's preview and then notifies the adapter. They run one after
					    // another: the serial queue has no bound, where a long list could overflow
					    // the thread pool's queue.
					    SanitizeDescriptionTask task = new SanitizeDescriptionTask(b);
					    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					}
					// Other filters keep the server's order. Under MINE, the comparator also moves
					// the marker rows to the ends.
					if (filterType == FilterType.MINE) {
						Collections.sort(listContent, new BlogsComparator());
					}
					// The adapter receives listContent itself, so later changes to listContent
					// show after notifyDataSetChanged.
					if (adapter == null || reinitAdapter) {
		                adapter = new BlogsAdapter(getActivity(), R.layout.blogs_list_item, listContent,
                                getApplicationManager().getSelectedOrg());
						listView.setAdapter(adapter);
						reinitAdapter = false;
						if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
							SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
							if (adapter != null) {
								if (adapter.getFilter() != null) {
									adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
								}
							}
						}
					} else {
						if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
							SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
							if (adapter != null) {
								if (adapter.getFilter() != null) {
									adapter.getFilter().filter(sv.getQuery(), searchViewFilterListener);
								}
							}
						}
						// The clone keeps a separate source for the filter, because publishResults
						// clears and refills the adapter's own list, which is listContent.
						adapter.items = (ArrayList<BlogEntry>) listContent.clone();
						// The rows shown (and opened on a tap) are the new ones, even after a search
						adapter.filtered = listContent;
						adapter.notifyDataSetChanged();
					}
					listView.setVisibility(View.VISIBLE);
	                noItems.setVisibility(View.GONE);
				} else {
	                noItems.setVisibility(View.VISIBLE);
	                listView.setVisibility(View.GONE);
				}
				// Clearing it means the marker rows added above never build up across calls.
				apiBlogs = null;
			}
		}
	}
	
	/**
	 * Re-sorts on the device with no request. It does nothing before the first successful load,
	 * because there is then no list or adapter.
	 */
	private void sortList() {
		if (listContent != null && adapter != null) {
			Collections.sort(listContent, new BlogsComparator());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The sentinel rows are pinned whatever the sort: the load-more row always sorts last and the
	 * unpublished row always sorts first.
	 */
	private class BlogsComparator implements Comparator<BlogEntry> {
		@Override
		public int compare(BlogEntry lhs, BlogEntry rhs) {
			int result = 1;
		    // Marker keys are checked before any field, since marker entries carry no date or
		    // counts to compare.
		    if (lhs.getBlogKey().equals(LOAD_MORE)) {
		    	return 1;
		    }
		    if (rhs.getBlogKey().equals(LOAD_MORE)) {
		    	return -1;
		    }
		    if (lhs.getBlogKey().equals(UNPUBLISHED)) {
		    	return -1;
		    }
		    if (rhs.getBlogKey().equals(UNPUBLISHED)) {
		    	return 1;
		    }
		    // Under ALL the order is newest first whatever listType says. An entry created later
		    // compares as smaller and so sorts earlier.
		    if (filterType == FilterType.ALL) {
		    	result = rhs.getCreatedOn().compareTo(lhs.getCreatedOn());
		    } else {
		    	switch (listType) {
		    		case RECENT:
		    		default:
		    			result = rhs.getCreatedOn().compareTo(lhs.getCreatedOn());
		    			break;
		    		case TOPRATED:
		    			// Arguments are reversed for a descending order. With rating counts of 3
		    			// and 17, the entry with 17 comes first. The view-count case below works
		    			// the same way.
		    			result = Integer.valueOf(rhs.getRatingCount()).compareTo(lhs.getRatingCount());
		    			break;
		    		case POPULAR:
		    			result = Integer.valueOf(rhs.getViewCount()).compareTo(lhs.getViewCount());
		    			break;
		    	}
		    }
		    return result;
		} 
	}

    private void getBlogs(int count, boolean asModal) {
        if (getActivity() != null) {
        	// A request made while a fetch is running is dropped, not queued. The filter or list
        	// type it was meant for still applies to the running fetch only if that fetch has not
        	// yet read the fields.
        	if (getBlogsTask == null || !getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
	            Organization org = getApplicationManager().getSelectedOrg();
	
                getBlogsTask = new GetBlogsTask(getActivity(), asModal);
                // Args is an inner class of GetBlogsTask, so it has to be created through a task
                // instance. The tenant code comes from the organization selected now.
                GetBlogsTask.Args args = getBlogsTask.new Args(org.getTenantCode(), count);
        		getBlogsTask.execute(args);
        	}
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.blogs, menu);
    	try {
	        // The menu item is kept so that setUpView can re-apply an open search to new data.
	        searchMenuItem = menu.findItem(R.id.search);
	        SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
	        if (sv != null) {
	        	sv.setQueryHint(getString(R.string.MenuItemSearch));
	        	sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	    		    @Override
	    		    public boolean onQueryTextSubmit(String query) {
	    		    	if (adapter != null) {
    		    			if (adapter.getFilter() != null) {
    		    				// This call uses no listener, so the empty view is not toggled for
    		    				// a submitted search.
    		    				adapter.getFilter().filter(query);
    		    				
    		    				// Hide the keyboard
    		    				InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
    		    				imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    		    			}
	    		    	}
	    		        return true;
	    		    }
	    		    
	    		    @Override
	    		    public boolean onQueryTextChange(String newText) {
	    		    	// Typing does not filter; only submit does. Clearing the text restores the
	    		    	// full list straight away.
	    		    	if (newText.length() == 0) {
	    		    		if (adapter != null) {
	    		    			if (adapter.getFilter() != null) {
	    		    				adapter.getFilter().filter(newText);
	    		    			}
	    		    		}
	    		    	}
	    		        // Returning false leaves any default handling of text changes to the
	    		        // SearchView.
	    		        return false;
	    		    }
	    		});
	        }

    	    MenuItemCompat.setOnActionExpandListener(searchMenuItem,
    	        new MenuItemCompat.OnActionExpandListener() {
    	            @Override
    	            public boolean onMenuItemActionExpand(MenuItem item) {
    	                return true;
    	            }

    	            @Override
    	            public boolean onMenuItemActionCollapse(MenuItem item) {
    	    	    	// Filtering on an empty string returns the unfiltered copy, so closing the
    	    	    	// search restores every row. Returning true lets the collapse go ahead.
    	    	    	if (adapter != null) {
        	    			if (adapter.getFilter() != null) {
        	    				adapter.getFilter().filter("");
        	    			}
    	    	    	}
    	                return true;
    	            }
    	    });
    	} catch (Exception e) {
    		Log.e(TAG, "Unable to set up search view: " + e.getMessage());
    		// The log line above shows only the message, so the stack trace is printed when there
    		// is no message.
    		if (e.getMessage() == null) {
    			e.printStackTrace();
    		}
    	}
    	super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getActivity() == null) {
			return super.onOptionsItemSelected(item);
		}
		// Invoke the super
		return super.onOptionsItemSelected(item);
	}
	
	protected void cancelTasks() {
		if (getBlogsTask != null) {
			// cancel(true) may interrupt the background request. Setting the field to null lets
			// the next getBlogs start a new task straight away.
			getBlogsTask.cancel(true);
			getBlogsTask = null;
		}
	}
	
	/**
	 * GetBlogsTask is an AsyncTask that requests the blogs on a background thread, either for the
	 * community, the user's own (or unpublished) entries, or by view type (recent, top, popular)
	 */
	private class GetBlogsTask extends AsyncTask<GetBlogsTask.Args, Void, NetworkResponse> {

		public class Args {
			/**
			 * The tenant code and count are captured when the task is made. The filter fields are
			 * read only when the task runs.
			 */
			public String tenantCode;
			public int count;
			
			public Args(String tenantCode, int count) {
				this.tenantCode = tenantCode;
				this.count = count;
			}
		}

		private Context context;
		private boolean asModal;

		public GetBlogsTask(Context context, boolean asModal) {
			this.context = context;
			this.asModal = asModal;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

            if (getActivity() != null) {
                // The "LoadingDialog" tag is how onPostExecute and onPause find this dialog again
                // to remove it.
                if (asModal) {
                    // Show a little spinner
                    LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(
                            getActivity().getSupportFragmentManager(), "LoadingDialog");
                }
			}
		}

		@Override
		protected NetworkResponse doInBackground(GetBlogsTask.Args... params) {
			NetworkResponse result = null;
			GetBlogsTask.Args args = params[0];

            // This runs on the background thread and reads the fragment's fields at that moment. A
            // community key takes priority, then the MINE filter, then the list type.
            if (communityKey != null) {
                result = NetworkManager.getInstance().getBlogEntriesForCommunity(context, args.tenantCode, communityKey, args.count);
            } else {
                if (filterType == FilterType.MINE) {
                    if (showUnpublished) {
                        result = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "unpublished", args.count);
                    } else {
                        result = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "my_blogs", args.count);
                    }
                } else {
                    switch (listType) {
                        case RECENT:
                            result = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "most_recent", args.count);
                            break;
                        case TOPRATED:
                            result = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "top_rated", args.count);
                            break;
                        case POPULAR:
                            result = NetworkManager.getInstance().getBlogEntries(context, args.tenantCode, "most_read", args.count);
                            break;
                        default:
                            // Any other list type yields an unsuccessful response, so
                            // onPostExecute takes the failure path.
                            result = new NetworkResponse(false);
                            break;
                    }
                }
            }
			return result;
		}
		
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
            if (getActivity() != null) {
                // Close the little spinner
                LoadingDialog dialog = (LoadingDialog) getActivity()
                        .getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if (dialog != null) {
                    // The dialog is removed only if it is still attached to an activity.
                    if (dialog.getActivity() != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                    }
                }

                if (response.success) {
                    try {
                        // We have a result!
                        hasLoaded = true;
                        // The cast assumes the response data is an ArrayList of entries. If it is
                        // not, or setUpView throws, the catch clears the data and redraws an empty
                        // list.
                        apiBlogs = (ArrayList<BlogEntry>) response.data;
                        setUpView();
                    } catch (Exception e) {
                        Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                        apiBlogs = null;
                        setUpView();
                    }
                } else if (!response.success && response.message != null
                        && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                        && getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetBlogsTask failed: " + response.message);
                    apiBlogs = null;
                    setUpView();
                }

                // Runs after any outcome, as long as the activity is still there, so a
                // pull-to-refresh spinner never keeps spinning.
                ptrLayout.setRefreshing(false);
            }
        }

	}
	/**
	 * SanitizeDescriptionTask strips the html tags from the blog text on a background thread
	 * to build the preview text without blocking the UI thread.
	 */
	private class SanitizeDescriptionTask extends AsyncTask<Void, Void, String> {

		private BlogEntry blog;

		public SanitizeDescriptionTask(BlogEntry blog) {
			this.blog = blog;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String blogText = blog.getBlogText();
			String blogTextPreview = null;
			String apiPreview = blog.getBlogTextPreview();
			// A preview is built only when the server sent none. In every other case this returns
			// null and onPostExecute changes nothing.
			if (apiPreview == null || apiPreview.length() == 0 || apiPreview.equals("null")) {
				if (blogText != null && blogText.length() != 0 && !blogText.equals("null")) {
	            	blogTextPreview = Jsoup.clean(blogText, Whitelist.none());
	            	// Jsoup.clean with an empty whitelist drops every tag but leaves text
	            	// entity-escaped, so the common entities are turned back into characters.
	            	// "&amp;" is replaced last so that "&amp;lt;" becomes the literal text "&lt;"
	            	// rather than "<".
	            	blogTextPreview = blogTextPreview
	            			.replace("&nbsp;", " ")
	            			.replace("&gt;", ">")
	            			.replace("&lt;", "<")
	            			.replace("&quot;", "\"")
	            			.replace("&amp;", "&")
	            			.trim();
	        		// The cut is made after decoding and trimming. A 350-character text keeps its
	        		// first 200 characters, with no ellipsis.
	        		if (blogTextPreview.length() > 200) {
	        			blogTextPreview = blogTextPreview.substring(0, 200);
	        		}
            	}
			}
			return blogTextPreview;
		}

		@Override
		protected void onPostExecute(String blogPreviewText) {
			super.onPostExecute(blogPreviewText);
			if (getActivity() != null && blogPreviewText != null && adapter != null) {
				// The entry object is shared by listContent, the adapter's copy and the list
				// handed to the application manager, because ArrayList.clone copies references
				// only. Setting the preview here therefore updates every one of them.
				blog.setBlogTextPreview(blogPreviewText);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
    /**
     * BlogsAdapter is an ArrayAdapter that populates each BlogEntry in the BlogsFragment
     */
	private class BlogsAdapter extends ArrayAdapter<BlogEntry> {
		public ArrayList<BlogEntry> items;
		public ArrayList<BlogEntry> filtered;
		private Context context;
		private int resource;
		private Filter filter;

	    public BlogsAdapter(Context context, int resource, ArrayList<BlogEntry> items, Organization selectedOrg) {
	        super(context, resource, items);
	        this.context = context;
	        this.resource = resource;
	        // filtered starts as the same list the base adapter shows, while items is a separate
	        // copy that the filter reads as its source.
	        this.filtered = items;
	        this.items = (ArrayList<BlogEntry>) items.clone();
	        filter = new BlogFilter();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        BlogEntry blog = getItem(position);

	        FrameLayout itemView;
	        // A recycled row is reused as is, so each branch below sets the visibility of all
	        // three sections to clear the previous row's layout.
	        if (convertView == null) {
	            itemView = new FrameLayout(getContext());
	            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            li.inflate(resource, itemView, true);
	        } else {
	            itemView = (FrameLayout) convertView;
	        }
	        
	        LinearLayout content = (LinearLayout) itemView.findViewById(R.id.content);
	        TextView title = (TextView) itemView.findViewById(R.id.title);
	        FrameLayout unpublished = (FrameLayout) itemView.findViewById(R.id.unpublished);
	        TextView byline = (TextView) itemView.findViewById(R.id.byline);
	        TextView body = (TextView) itemView.findViewById(R.id.body);
	        TextView timestamp = (TextView) itemView.findViewById(R.id.timestamp);
	        RoundedImageView avatar = (RoundedImageView) itemView.findViewById(R.id.icon);
	        FrameLayout loadMore = (FrameLayout) itemView.findViewById(R.id.loadMore);
	        ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress);
	        
	        if (blog.getBlogKey().equals(LOAD_MORE)) {
	        	// Load more
	        	content.setVisibility(View.GONE);
	        	unpublished.setVisibility(View.GONE);
	        	loadMore.setVisibility(View.VISIBLE);
	        	
	        	// The row's spinner follows the fetch state each time the list redraws, so it
	        	// disappears once the page has loaded and notifyDataSetChanged runs.
	        	if (getBlogsTask != null && getBlogsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                	progress.setVisibility(View.VISIBLE);
	        	} else {
                	progress.setVisibility(View.GONE);
                }
	        	
	        	// Manually set the tag for the last row so we know it doesn't have a backing BlogEntry
	        	itemView.setTag(LOAD_MORE);
	        } else if (blog.getBlogKey().equals(UNPUBLISHED)) {
	        	content.setVisibility(View.GONE);
	        	unpublished.setVisibility(View.VISIBLE);
	        	loadMore.setVisibility(View.GONE);
	        	unpublished.setBackgroundColor(getApplicationManager().getSelectedOrg().getMainColor());
	        	
	        	// Manually set the tag for the row so we know it doesn't have a backing BlogEntry
	        	itemView.setTag(UNPUBLISHED);
	        } else {
	        	content.setVisibility(View.VISIBLE);
	        	unpublished.setVisibility(View.GONE);
	        	loadMore.setVisibility(View.GONE);

	        	title.setText(blog.getBlogTitle());
	        	title.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
	        	byline.setText(blog.getAuthorDisplayName());
	        	String blogTextPreview = blog.getBlogTextPreview();
	        	if (blogTextPreview == null || blogTextPreview.length() == 0 || blogTextPreview.equals("null")) {
	        		// INVISIBLE rather than GONE keeps the body's space, so rows with and without
	        		// a preview keep the same layout.
	        		body.setVisibility(View.INVISIBLE);
	        	} else {
		        	body.setText(blogTextPreview);
		        	body.setVisibility(View.VISIBLE);
	        	}
	            
	            String avatarUrl = blog.getAuthorPictureUrl();
	            if (avatarUrl != null && avatarUrl.length() > 0 && !avatarUrl.equals("null")) {
	            	// A company picture is shown whole in a square, while a person's picture is
	            	// cropped to fill an oval.
	            	if (blog.isAuthorCompany()) {
	            		avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            		avatar.setOval(false);
	            	} else {
	            		avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            		avatar.setOval(true);
	            	}
					Picasso.with(BlogsFragment.this.getActivity())
						.load(avatarUrl)
		                .placeholder(R.drawable.nophoto)
		                .into(avatar);
	            } else {
	            	avatar.setImageResource(R.drawable.nophoto);
	            }
	            
				DateTimeUtils dtu = DateTimeUtils.getInstance(context);
	            String timeDiffString = "";
	            try {
	            	// Any exception leaves the string empty, and an empty string means the
	            	// timestamp text is not set here.
	            	timeDiffString = dtu.getTimeDiffString(blog.getCreatedOn().getMillis(), false);
	            } catch (Exception e) {
	            	
	            }
	        	if (timeDiffString.length() > 0) {
	        		timestamp.setText(timeDiffString);
	        	}
	        	
	        	// Manually set the tag for each BlogEntry so we can use it when they're clicked
	        	itemView.setTag(blog.getBlogKey());
	        }
	        
	        return itemView;
	    }

	    @Override
	    public Filter getFilter() {
	        // The constructor already creates the filter, so this branch runs only if the field
	        // has been cleared since.
	        if (filter == null) {
	            filter = new BlogFilter();
	        }
	        return filter;
	    }
	    
	    private class BlogFilter extends Filter {

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {

	            // The query is lower-cased but the entry text below is not. The match is run
	            // against the entry's toString text.
	            constraint = constraint.toString().toLowerCase();
	            FilterResults result = new FilterResults();

	            // A query that is empty after lower-casing returns the adapter's copy list itself,
	            // which restores every row.
	            if(constraint != null && constraint.toString().length() > 0)
	            {
	                ArrayList<BlogEntry> filt = new ArrayList<BlogEntry>();
	                ArrayList<BlogEntry> items = new ArrayList<BlogEntry>();

	                synchronized (this)
	                {
	                    // Filtering runs on a worker thread, so it works on a snapshot of the
	                    // source list rather than the list itself.
	                    items.addAll(BlogsAdapter.this.items);
	                }

	                for(int i = 0, l = items.size(); i < l; i++)
	                {
	                	BlogEntry item = items.get(i);
	                    if(item.toString().contains(constraint))
	                        filt.add(item);
	                }
	                result.count = filt.size();
	                result.values = filt;
	            }
	            else
	            {
	                synchronized(this)
	                {
	                    result.values = BlogsAdapter.this.items;
	                    result.count = BlogsAdapter.this.items.size();
	                }
	            }
	            return result;
	        }

	        @SuppressWarnings("unchecked")
			@Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // The matches become filtered, which the click handler reads, and then replace the
	            // contents of the base adapter's list, which is listContent.
	            filtered = (ArrayList<BlogEntry>) results.values;
	            notifyDataSetChanged();
	            clear();
	            for(int i = 0, l = filtered.size(); i < l; i++) {
	                add(filtered.get(i));
	        }
	            notifyDataSetInvalidated();
	        }
	    }
	}
};
