/*
 * Lets the user pick one person, either from the selected organization's contacts or from a
 * directory search, and returns that person's key and name to the calling activity as its result.
 * onCreate wires the list, the two mode buttons, pull-to-refresh and a shared filter listener,
 * then starts a modal contacts load. getPeople runs a GetContactsTask whose onPostExecute stores
 * the results in the cache for the current mode, points displayPeople at them and calls setUpView,
 * which rebuilds the PeopleAdapter. The action-bar search view filters the adapter locally in
 * contacts mode and sends a server search in directory mode; searchMenuItem stays null until
 * onCreateOptionsMenu runs, so every use of it is null-checked. Tapping a row reads the key and
 * name that getView stored as tags on that row.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class PersonPickerActivity extends BaseActivity
{
	private static final String TAG = "PeopleActivity";

	private SwipeRefreshLayout ptrLayout;
	private ScrollView noItems;
	private TextView noItemsText;

	private PeopleAdapter adapter;
	private RadioButton contactsButton;
	private RadioButton directoryButton;
	private ListView listView;
	private MenuItem searchMenuItem = null;

	private GetContactsTask getContactsTask;

	private Filter.FilterListener filterListener;

	/**
	 * contacts and directoryResults keep the last successful result of each mode. displayPeople is
	 * assigned by reference, so it is usually the same list object as one of these caches.
	 */
	private ArrayList<Person> contacts = new ArrayList<Person>();
	private ArrayList<Person> directoryResults = new ArrayList<Person>();
	private ArrayList<Person> displayPeople = new ArrayList<Person>();

	/**
	 * Read by the task's callbacks and by getView when they run, not when the task starts. If the
	 * mode changes during a fetch, the results are stored in the cache of the mode that is active
	 * when the fetch finishes.
	 */
	private boolean isContactsMode = true;
	/**
	 * Set once a directory search has been requested. setUpView uses it to choose between a "no
	 * results" panel and a blank screen for an empty directory list.
	 */
	private boolean hasSearched = false;
	/**
	 * Query of the most recent directory search sent. switchToDirectoryMode compares the current
	 * query with it to decide whether the cached results still match.
	 */
	private String lastSearchTerm = "";
	/**
	 * Set in onPause when a fetch was cancelled before it finished, and consumed by onResume.
	 */
	private boolean reloadOnResume = false;

	private boolean isRequiresConfirmation = false;

	/**
	 * Read from the "TaskType" intent extra in onCreate, and used only to choose the confirmation
	 * wording.
	 */
	private String taskType = "";
	/**
	 * Filled from the tapped row's tags and returned by finalizeSelection.
	 */
	private String selectedContactKey = "";
	private String selectedContactName = "";


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.people_picker_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		Organization org = getApplicationManager().getSelectedOrg();

		// All wiring and the first load happen only when an organization is selected. Without one,
		// the layout is shown with no listeners and no data.
		if (null != org)
		{
			setUpActionBar(getSupportActionBar(), this.getTitle().toString(), null, org.getMainColor(), true);

			taskType = getIntent().getStringExtra("TaskType");

			ptrLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
			noItems = (ScrollView) findViewById(R.id.peopleNoItems);
			noItemsText = (TextView) findViewById(R.id.peopleNoItemsText);
			contactsButton = (RadioButton) findViewById(R.id.peopleButtonContacts);
			directoryButton = (RadioButton) findViewById(R.id.peopleButtonDirectory);
			listView = (ListView) findViewById(R.id.peopleListView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				// The key and name come from tags set in PeopleAdapter.getView. A null or empty
				// key shows an error toast and leaves the picker open.
				public void onItemClick(AdapterView<?> a, View v, int index, long id)
				{
					selectedContactKey = (String) v
							.getTag(R.id.personContactKey);
					selectedContactName = (String) v
							.getTag(R.id.personContactName);

					if (null == selectedContactKey
							|| selectedContactKey.length() <= 0)
					{
						Toast.makeText(
								PersonPickerActivity.this,
								getString(R.string.ErrorUnableToLoadProfile),
								Toast.LENGTH_LONG).show();
					} else
					{
						// The keyboard is hidden before a dialog opens or the activity finishes.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

						if (isRequiresConfirmation)
						{
							displayConfirmation();
						} else
						{
							finalizeSelection();
						}
					}
				}
			});

			ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				public void onRefresh()
				{
					// Collapse the search view if we're on the Contacts tab only
					if (isContactsMode && searchMenuItem != null
							&& MenuItemCompat.getActionView(searchMenuItem) != null)
					{
						MenuItemCompat.collapseActionView(searchMenuItem);
					}

					// A refresh passes asModal false, so the swipe spinner shows progress instead
					// of a dialog, and forceRefresh true. In directory mode an empty query ends
					// the refresh with a toast.
					getPeople(false, true);
				}
			});
			ptrLayout.setColorSchemeColors(org.getMainColor());

			contactsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					switchToContactsMode(true);
				}
			});

			directoryButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					switchToDirectoryMode();
				}
			});

			// Set up the FilterListener
			filterListener = new Filter.FilterListener()
			{
				public void onFilterComplete(int count)
				{
					if (count == 0)
					{
						noItemsText.setText(R.string.PeopleNoResults);
						noItems.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else
					{
						noItems.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
			};

			// adapter is still null at this point, so this call only sets the mode. The modal load
			// then fills the contacts cache.
			switchToContactsMode(false);
			getPeople(true, false);
		}
	}

	@Override
	public void onPause()
	{
		// Stops a running fetch so its completion does not update this screen after it is paused.
		// What the stopped fetch started ends here, and onResume starts the fetch again.
		reloadOnResume = null != getContactsTask && getContactsTask.getStatus() != AsyncTask.Status.FINISHED;
		cancelTasks();
		if (reloadOnResume)
		{
			// onPostExecute, which normally removes this dialog, does not run for a cancelled
			// AsyncTask.
			LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (d != null && d.getActivity() != null)
			{
				getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
			}
			ptrLayout.setRefreshing(false);
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-runs the fetch for the current mode. In directory mode this re-reads the search view
		// query and shows a toast instead if the query is empty.
		if (reloadOnResume)
		{
			reloadOnResume = false;
			getPeople(true, false);
		}
	}

	public void setUpView()
	{
		if (null != displayPeople && !displayPeople.isEmpty())
		{
			// Sorts in place, so the cached list that displayPeople refers to is sorted as well.
			Collections.sort(displayPeople, new PersonComparator());

			// The adapter gets a copy because its filter clears and refills its backing list.
			// Handing over the cache itself would empty or shrink it.
			adapter = new PeopleAdapter(this, R.layout.people_list_item, new ArrayList<Person>(displayPeople), getApplicationManager().getSelectedOrg());

			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);
		} else
		{
			// Empty or null list: contacts mode always shows "no contacts". Directory mode shows
			// "no results" only after a search, and both views stay hidden before the first
			// search.
			if (isContactsMode)
			{
				noItemsText.setText(R.string.PeopleNoContacts);
				noItems.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else
			{
				if (hasSearched)
				{
					noItemsText.setText(R.string.PeopleNoResults);
					noItems.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else
				{
					noItems.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Fetch the contacts for this user with the selected Organization. In
	 * Directory mode, search the directory with the current query instead.
	 * 
	 * @param asModal
	 * @param forceRefresh
	 */
	private void getPeople(boolean asModal, boolean forceRefresh)
	{
		// A contacts load passes a null searchKey and a directory search passes the query.
		// doInBackground picks the network call from that difference.
		Organization org = getApplicationManager().getSelectedOrg();
		getContactsTask = new GetContactsTask(this, asModal);

		if (!isContactsMode)
		{
			String searchKey = null;
			
			if (searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null)
			{
				SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
				searchKey = sv.getQuery().toString();
			}
			
			if (searchKey == null || searchKey.length() == 0)
			{
				Toast.makeText(this, getString(R.string.DirectorySearchFieldEmpty), Toast.LENGTH_SHORT).show();
				ptrLayout.setRefreshing(false);
				return;
			}
			
			// Recorded before the request runs, so it tracks the query sent, not one that
			// succeeded.
			lastSearchTerm = searchKey;

			// Only the tenant code, search key and forceRefresh vary. Every other search option is
			// fixed to false or null.
			GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), searchKey, false, null, false, false, null, false, false, forceRefresh);
			getContactsTask.execute(args);
		}
		else
		{
			GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), null, false, null, false, false, null, false, false, forceRefresh);
			getContactsTask.execute(args);
		}
	}

	/**
	 * Switch the list to show Contacts.
	 * 
	 * @param doSetUpView
	 */
	private void switchToContactsMode(boolean doSetUpView)
	{
		// onCreate passes false because nothing has been loaded yet. The buttons pass true to show
		// the cached contacts immediately.
		isContactsMode = true;

		if (doSetUpView)
		{
			// Display the stored contact list
			displayPeople = contacts;
			setUpView();
		}

		// Filter results
		if (adapter != null && searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null)
		{
			try
			{
				MenuItemCompat.expandActionView(searchMenuItem);
				SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
				adapter.getFilter().filter(sv.getQuery(), filterListener);
			} catch (Exception e)
			{				
				Log.e(TAG, "Could not re-filter contacts list: " + e.getMessage());
				
				if (e.getMessage() == null)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Switch the list to show Directory results.
	 */
	private void switchToDirectoryMode()
	{
		isContactsMode = false;

		SearchView sv = null;

		try
		{
			if (searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null)
			{
				MenuItemCompat.expandActionView(searchMenuItem);
				sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
			}

			// Uses the cache when there is no search view, the query is empty, or the query has
			// not changed. For example, if the last search was "smith" and the field still says
			// "smith", the stored results are shown; if it says "jones", a new modal search runs
			// with forceRefresh.
			if (null == sv || sv.getQuery().toString().equals(lastSearchTerm) || sv.getQuery().length() == 0)
			{
				// Display the stored directory results
				displayPeople = directoryResults;
				setUpView();
			} 
			else
			{
				hasSearched = true;
				getPeople(true, true);
			}
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Error caught in switchToDirectoryMode(): " + e.getMessage());
			
			if (e.getMessage() == null)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Display the confirmation dialog (ok/cancel) while passing the proper
	 * confirmation message depending on the task type.
	 */
	private void displayConfirmation()
	{
		String message = "";
		String title = "";

		// For "CommunityInvite", the name replaces the "[ContactName]" placeholder, with a no-name
		// variant when the name is empty. Every other task type uses the send-message wording.
		if (taskType.equals("CommunityInvite"))
		{
			if (selectedContactName != null && selectedContactName.length() > 0)
			{
				message = getString(R.string.DialogMessageSendInvitationConfirmation).replace("[ContactName]", selectedContactName);
			}
			else
			{
				message = getString(R.string.DialogMessageSendInvitationConfirmationNoName);
			}

			title = getString(R.string.DialogMessageSendInvitationConfirmationTitle);
		}
		else if (taskType.equals("SendDirectMessage"))
		{
			message = getString(R.string.DialogMessageSendMessageConfirmation);
			title = getString(R.string.DialogMessageSendMessageConfirmationTitle);
		}
		else
		{
			message = getString(R.string.DialogMessageSendMessageConfirmation);
			title = getString(R.string.DialogMessageSendMessageConfirmationTitle);
		}

		YesNoDialog dialog = YesNoDialog.newInstance(this, 0, title, message, getString(android.R.string.yes), getString(android.R.string.no));
		dialog.setYesNoDialogListener(new YesNoDialogListener()
		{
			public void onPositiveActionSelected()
			{
				// Remove the dialog.
				YesNoDialog d = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (d != null && d.getActivity() != null)
					getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();

				finalizeSelection();
			}

			public void onNegativeActionSelected()
			{
				// Remove the dialog.
				YesNoDialog d = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if (d != null && d.getActivity() != null)
					getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
			}
		});

		dialog.show(getSupportFragmentManager(), "YesNoDialog");
	}

	/**
	 * Complete the task and return the selected Contact Key to the calling
	 * Activity.
	 */
	private void finalizeSelection()
	{
		// Return the selected contact
		Intent intent = new Intent();
		// The caller reads the "ContactKey" and "ContactName" extras together with RESULT_OK.
		intent.putExtra("ContactKey", selectedContactKey);
		intent.putExtra("ContactName", selectedContactName);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.people_picker, menu);

		try
		{
			// From here on, the null checks on searchMenuItem elsewhere can succeed.
			searchMenuItem = menu.findItem(R.id.search);
			SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

			if (null != sv)
			{
				sv.setQueryHint(getString(R.string.MenuItemSearch));
				sv.setOnQueryTextListener(new SearchView.OnQueryTextListener()
				{
					// Contacts mode filters the current adapter locally. Directory mode marks that
					// a search happened and fetches from the server with a modal dialog.
					public boolean onQueryTextSubmit(String query)
					{
						if (isContactsMode)
						{
							if (adapter != null && adapter.getFilter() != null)
							{
								adapter.getFilter().filter(query, filterListener);
							}
						} else
						{
							hasSearched = true;
							getPeople(true, true);
						}

						// Close the keyboard
						InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

						return true;
					}

					public boolean onQueryTextChange(String newText)
					{
						// Only an emptied query re-filters, which restores the full contact list.
						// Other edits wait for a submit. Returning false lets the search view
						// handle the change itself.
						if (newText.length() == 0)
						{
							if (adapter != null && adapter.getFilter() != null)
							{
								adapter.getFilter().filter(newText, filterListener);
							}
						}

						return false;
					}
				});
			}

			MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Collapsing the search view clears the filter, so every loaded row is shown
					// again.
					if (adapter != null && adapter.getFilter() != null)
					{
						adapter.getFilter().filter("", filterListener);
					}

					return true;
				}
			});
		} catch (Exception e)
		{
			Log.e(TAG, "Unable to set up search view: " + e.getMessage());
			
			if (e.getMessage() == null)
			{
				e.printStackTrace();
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			// Finishing without setResult gives the caller RESULT_CANCELED.
			this.finish();
			retVal = true;
		}

		if (retVal == false)
		{
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * Cancels the running contacts task, if any.
	 */
	@Override
	protected void cancelTasks()
	{
		if (null != getContactsTask)
		{
			// cancel(true) may interrupt the background call, and onPostExecute will not run
			// afterward. Clearing the field lets onPause's status check see that no task is
			// active.
			getContactsTask.cancel(true);
			getContactsTask = null;
		}
	}

	// Compare Person objects by last name, first name.
	private class PersonComparator implements Comparator<Person>
	{
		@Override
		public int compare(Person lhs, Person rhs)
		{
			// Case-insensitive by last name, with ties broken by first name. For example, "de
			// Vries, Anna" sorts before "De Vries, Bob".
			return lhs.getLastName().compareToIgnoreCase(rhs.getLastName()) == 0 ? lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName())
					: lhs.getLastName().compareToIgnoreCase(rhs.getLastName());
		}
	}

	/**
	 * GetContactsTask class provides an asynchronous task for downloading
	 * contacts from the server without tying up the main thread.
	 */
	public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private boolean asModal;

		public GetContactsTask(Context context, boolean asModal)
		{
			this.context = context;
			this.asModal = asModal;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();

			if (asModal)
			{
				// The dialog text follows the mode when the task starts. The "LoadingDialog" tag
				// is what onPostExecute and onPause look for.
				if (isContactsMode)
					LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getSupportFragmentManager(), "LoadingDialog");
				else
					LoadingDialog.newInstance(getString(R.string.DialogMessageSearching)).show(getSupportFragmentManager(), "LoadingDialog");
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			// Only the first Args is used. A non-null but empty searchKey fails locally without a
			// network call.
			Args args = params[0];

			if (null != args.searchKey)
			{
				if (args.searchKey.length() > 0)
				{
					return NetworkManager.getInstance().searchDirectory(context, args.tenantCode, args.searchKey, args.searchAllAddresses, args.memberStatus, args.searchOnlyCompanies, args.overrideOptOut, args.contactStatusCode, args.includeMiddleName, args.limitToAcceptedTerms);
				} 
				else
				{
					return new NetworkResponse(false, getString(R.string.DirectorySearchFieldEmpty));
				}
			} 
			else
			{
				return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
			}
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			// The dialog is removed on success and on failure. commitAllowingStateLoss lets this
			// run even after the activity's state has been saved.
			if (d != null && d.getActivity() != null)
			{
				getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
			}

			if (response.success)
			{
				try
				{
					// An unchecked cast. A payload that is not a list throws here and is caught
					// below, which redraws using the previous displayPeople.
					@SuppressWarnings("unchecked")
					ArrayList<Person> results = (ArrayList<Person>) response.data;

					// Null data keeps both caches but sets displayPeople to null, which setUpView
					// shows as an empty panel.
					if (null != results)
					{
						if (isContactsMode)
						{
							contacts = results;
						} else
						{
							directoryResults = results;
						}
					}

					displayPeople = results;

					setUpView();
				} catch (Exception e)
				{
					setUpView();
				}
			} else
			{
				// A failure whose message equals the invalid-credentials text prompts for login
				// instead of redrawing the list.
				if (!response.success && null != response.message
						&& response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
				{
					promptForLogin(PersonPickerActivity.this);
				} else
				{
					Log.e(TAG, "GetContactsTask failed: " + response.message);

					setUpView();
				}
			}

			// Ends the swipe spinner on every path.
			ptrLayout.setRefreshing(false);
		}

		/**
		 * Arguments to be passed to doInBackground().
		 * 
		 */
		public class Args
		{
			public String tenantCode;
			public String searchKey;
			public boolean searchAllAddresses;
			public String memberStatus;
			public boolean searchOnlyCompanies;
			public boolean overrideOptOut;
			public String contactStatusCode;
			public boolean includeMiddleName;
			public boolean limitToAcceptedTerms;
			public boolean forceRefresh;

			public Args(String tenantCode, String searchKey, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean overrideOptOut, String contactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms, boolean forceRefresh)
			{
				this.tenantCode = tenantCode;
				this.searchKey = searchKey;
				this.searchAllAddresses = searchAllAddresses;
				this.memberStatus = memberStatus;
				this.searchOnlyCompanies = searchOnlyCompanies;
				this.overrideOptOut = overrideOptOut;
				this.contactStatusCode = contactStatusCode;
				this.includeMiddleName = includeMiddleName;
				this.limitToAcceptedTerms = limitToAcceptedTerms;
				this.forceRefresh = forceRefresh;
			}
		}
	}

	/**
	 * PeopleAdapter is an ArrayAdapter customizing the data that is displayed
	 * to include the available people as well as allow for filtering on
	 * displayed names.
	 */
	private class PeopleAdapter extends ArrayAdapter<Person>
	{
		private int resource;

		/**
		 * filtered is the list most recently published by the filter. items is the unfiltered
		 * snapshot that every filter pass reads from.
		 */
		public ArrayList<Person> filtered;
		public ArrayList<Person> items;

		private Filter filter;

		@SuppressWarnings("unchecked")
		public PeopleAdapter(Context context, int resource, ArrayList<Person> items, Organization selectedOrg)
		{
			super(context, resource, items);

			this.resource = resource;
			filtered = items;
			// A snapshot used as the unfiltered source. publishResults clears and refills the
			// backing list, so the snapshot must be a separate list.
			this.items = (ArrayList<Person>) items.clone();

			filter = new PeopleFilter();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is a LinearLayout wrapper into which the item layout was inflated, so
			// the cast below matches what this method builds.
			final Person person = getItem(position);
			LinearLayout itemView;

			if (convertView == null)
			{
				itemView = new LinearLayout(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, itemView, true);
			} else
			{
				itemView = (LinearLayout) convertView;
			}

			RoundedImageView photo = (RoundedImageView) itemView.findViewById(R.id.photo);
			TextView name = (TextView) itemView.findViewById(R.id.name);

			String firstName = person.getFirstName();
			String lastName = person.getLastName();
			String fullName = "";

			// Joins first and last name with a space, or uses whichever one is non-empty, or
			// leaves the text blank. For example, "Ann" with an empty last name gives "Ann".
			if (firstName.length() > 0 && lastName.length() > 0)
			{
				fullName = firstName + " " + lastName;
			} else if (firstName.length() > 0)
			{
				fullName = firstName;
			} else if (lastName.length() > 0)
			{
				fullName = lastName;
			}

			name.setText(fullName);

			if (isContactsMode)
			{
				String url = person.getPhotoUrl();
				// A literal "null" string counts as no photo. Companies are shown centered inside
				// a square, and people are cropped into an oval.
				if (null != url && url.length() > 0 && !url.equals("null"))
				{
					if (person.isCompany())
					{
						photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						photo.setOval(false);
					} else
					{
						photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
						photo.setOval(true);
					}

					Picasso.with(PersonPickerActivity.this).load(url).placeholder(R.drawable.nophoto).into(photo);
					photo.setVisibility(View.VISIBLE);
				} else
				{
					photo.setImageResource(R.drawable.nophoto);
				}
			} else
			{
				// Directory rows never show a photo.
				photo.setVisibility(View.GONE);
			}

			// These tags are what the row click handler in onCreate reads.
			itemView.setTag(R.id.personContactKey, person.getId());
			itemView.setTag(R.id.personContactName, fullName);

			return itemView;
		}

		@Override
		public Filter getFilter()
		{
			// The constructor already creates the filter, so this branch only covers a null field.
			if (filter == null)
			{
				filter = new PeopleFilter();
			}

			return filter;
		}

		private class PeopleFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				// Runs on a background thread. The lower-cased query is matched as a substring of
				// each person's toString, over a copy of the snapshot taken under the lock.
				CharSequence sequence = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (sequence != null && sequence.toString().length() > 0)
				{
					ArrayList<Person> filt = new ArrayList<Person>();
					ArrayList<Person> lItems = new ArrayList<Person>();
					synchronized (this)
					{
						lItems.addAll(items);
					}

					int l = lItems.size();
					for (int i = 0; i < l; i++)
					{
						Person m = lItems.get(i);
						if (m.toString().contains(sequence))
							filt.add(m);
					}
					result.count = filt.size();
					result.values = filt;
				} else
				{
					// An empty query returns the snapshot itself, with its full count.
					synchronized (this)
					{
						result.values = items;
						result.count = items.size();
					}
				}
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the main thread. After an empty query, filtered is the snapshot list
				// itself; clear() below only empties the adapter's own backing list, so the
				// snapshot survives and refills it.
				filtered = (ArrayList<Person>) results.values;
				notifyDataSetChanged();
				clear();
				int l = filtered.size();
				for (int i = 0; i < l; i++)
					add(filtered.get(i));
				notifyDataSetInvalidated();
			}
		}
	}
}
