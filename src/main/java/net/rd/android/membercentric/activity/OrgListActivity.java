package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.util.Tools;

import org.json.JSONObject;

/** The organization chooser screen, used to select organization. */
public class OrgListActivity extends BaseActivity
{
	/** Used for debugging purposes. */
	private static final String TAG = "OrgListActivity";

	// ------------ Data ------------

	/** The list of organizations currently configured to use this app. */
	private ArrayList<Organization> apiOrgs;

	/** The filtered list of organizations that should be displayed to the user. */
	private ArrayList<Organization> orgs;

	// ------------ Data, for use during async operations ------------

	/** Represents the search menu item that is built when the options menu is
	 * created. */
	private MenuItem searchMenuItem = null;

	/** True if the activity is performing the initial loading of tenants. */
	private boolean initialLoad = true;

	/** True if the activity should not automatically proceed to the home screen. */
	private boolean noAutoLogin = false;

	/** True if we're currently in the process of a login attempt. */
	private boolean isAuthenticating = false;

	/** True only after a user has successfully been authorized. */
	private boolean isAuthorized = false;

	// ------------ Behavioral ------------

	private boolean isFromCodeOfConduct = false;

	// ------------ View ------------

	/** The list view displaying items. */
	private ListView listView;

	/** The empty "no items" display. */
	private ScrollView noItems;

	/** The pull to refresh view layer. */
	private SwipeRefreshLayout ptrLayout;

	/** The list view's adapter. */
	private OrgListAdapter adapter;

	// ------------ Async tasks ------------

	/** Retrieves the tenant catalog. */
	private GetTenantsTask getTenantsTask;

	/** Attempts authentication for the given item in the list of tenants. */
	private AuthenticateTask authenticateTask;

	// ------------ Tasks and inner classes ------------

	/**
	 * Sorts the items in a given organization list alphabetically based on their short name.
	 */
	private class OrgsComparator
		implements Comparator<Organization>
	{
		@Override
		public int compare(Organization lhs, Organization rhs)
		{
			// Ordering ignores case. Sorting happens before section headers are inserted, so
			// headers never take part.
			return lhs.getShortName().toLowerCase().compareTo(
				rhs.getShortName().toLowerCase());
		}
	}


	/**
	 * Authenticates a user with a specific tenant. When this completes, the MainActivity is
	 *   launched.
	 */
	public class AuthenticateTask
		extends AsyncTask<AuthenticateTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private UserCredentials creds;
		private String tenantCode;
		private String iamKey;
		private boolean abort = false;

		public AuthenticateTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Offline: nothing is shown or sent, and isAuthenticating stays unchanged. The abort
			// flag makes doInBackground return null and onPostExecute do nothing, so response is
			// never read.
			if (! getApplicationManager().isOnline()) {
				Toast.makeText(context,
					R.string.ErrorNoConnection,
					Toast.LENGTH_SHORT).show();

				abort = true;
			}
			else {
				LoadingDialog.newInstance(
					OrgListActivity.this.getString(R.string.DialogMessageLoggingIn)).show(
						OrgListActivity.this.getSupportFragmentManager(),
						"LoadingDialog");

				// While this is true, the list's click handler ignores taps on other
				// organizations.
				isAuthenticating = true;
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			NetworkResponse response = null;

			if (abort == false) {
				Args args = params[0];
				creds = args.creds;
				tenantCode = args.tenantCode;
				iamKey = args.iamKey;

				AuthenticationManager am = AuthenticationManager.getInstance();

				// A null token is turned into a failed response carrying the invalid-credentials
				// message, which the failure branch shows as a toast.
				AuthToken token = am.getToken(context, this.iamKey, creds, this.tenantCode);
				if (token != null) {
					NetworkManager nm = NetworkManager.getInstance();
					response = nm.getUserProfileJson(context, this.tenantCode, null, false, true);
				} else {
					response = new NetworkResponse(false, getString(R.string.LoginMessageInvalidCredentials));
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			if (abort == false) {
				if (response.success) {
					//
					// AUTHENTICATED AND AUTHORIZED
					//

					Organization matchedOrg = null;
					// The loop does not stop at the first match. If several entries share a tenant
					// code, the last one becomes the selected organization.
					for (Organization o : orgs) {
						if (o.getTenantCode().equals(this.tenantCode)) {
							getApplicationManager().setSelectedOrg(o);
							matchedOrg = o;
						}
					}

					if (matchedOrg == null) {
						Log.e(TAG, "Unable to find organization that was just authorized; halting");
						isAuthenticating = false;
					}
					else {
						//
						// CACHE THIS SUCCESSFUL LOGIN AND, IF APPROPRIATE, LOAD COMMUNITIES
						//

						PreferencesManager.setCredentials(
								OrgListActivity.this, this.tenantCode, this.creds);

						// Flags the list for reload, so the next non-initial onResume fetches the
						// catalog again and the "logged in as" state is current.
						getApplicationManager().setRefreshOrgList(true);

						JSONObject root;
						try {
							// On success, response.data holds the profile as raw JSON text.
							String json = (String) response.data;
							root = new JSONObject(json);
						}
						catch (Exception ex) {
							Log.e(TAG, "Unable to parse response JSON: " + ex.getMessage());
							LoadingDialog d = (LoadingDialog) getSupportFragmentManager().
								findFragmentByTag("LoadingDialog");
							if (d != null && d.getActivity() != null) {
								getSupportFragmentManager().beginTransaction().remove(d).
									commitAllowingStateLoss();
							}
							isAuthenticating = false;
							Toast.makeText(OrgListActivity.this,
								R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
							return;
						}

						String photo;
						String contactKey;
						String codeOfConductAcceptedDate;
						GetCommunitiesTask getCommunitiesTask;
						GetCommunitiesTask.Args completeSignInArgs;

						PreferencesManager.setLoggedInAsDisplayName(
								context,
								this.tenantCode,
								root.optString("DisplayName"));

						// The large picture is used only when present and non-empty; otherwise
						// PictureUrl is used, which becomes "" when that key is missing.
						if (root.has("LargePictureUrl") &&
							root.opt("LargePictureUrl") != null &&
							root.optString("LargePictureUrl").length() > 0)
						{
							photo = root.optString("LargePictureUrl");
						}
						else {
							photo = root.optString("PictureUrl");
						}

						PreferencesManager.setLoggedInAsPhoto(
								context,
								this.tenantCode,
								photo);

						contactKey = root.optString("ContactKey");
						PreferencesManager.setSelfContactKey(
								context,
								this.tenantCode,
								contactKey);

						codeOfConductAcceptedDate = root.optString("AgreedToTermsDateTime");
						// On Android, optString turns a JSON null into the text "null", so that
						// string, an empty value and the year-one placeholder timestamp all count
						// as no agreement on record.
						if (codeOfConductAcceptedDate != null &&
							! codeOfConductAcceptedDate.equalsIgnoreCase("null") &&
							codeOfConductAcceptedDate.length() > 0 &&
							! codeOfConductAcceptedDate.equals("0001-01-01T00:00:00Z"))
						{
							// This user has already agreed to the Code of Conduct, so we can
							// go ahead and check communities. On completion,  this task
							// will automatically launch MainActivity.
							getCommunitiesTask =
								new GetCommunitiesTask(OrgListActivity.this);
							// Args is a non-static inner class, so it has to be created through
							// the task instance.
							completeSignInArgs =
								getCommunitiesTask.new Args(this.tenantCode);
							// This task shows its own loading dialog and, when it finishes, opens
							// MainActivity and finishes this screen.
							getCommunitiesTask.execute(completeSignInArgs);

							//
							// REGISTER FOR PUSH NOTIFICATIONS, IF POSSIBLE
							//

							if (contactKey != null) {
								try {
									RegisterDeviceTask registerDeviceTask =
										new RegisterDeviceTask(OrgListActivity.this);
									RegisterDeviceTask.Args registerDeviceTaskArgs =
										registerDeviceTask.new Args(
										this.tenantCode,
										contactKey,
										PreferencesManager.getUnreadMessageCount(
											context, tenantCode),
										getApplicationManager().isBrandedVersion(),
										getApplicationManager().getAndroidId());
									// Registration runs alongside the community fetch, and its
									// result is only logged.
									registerDeviceTask.execute(registerDeviceTaskArgs);
								}
								catch (Exception ex) {
									Log.e(TAG, "Unable to register device for push notifications: " +
										ex.getMessage());
								}

							}
						}
						else {
							// No Code of Conduct agreement is on record, so check
							// whether one is required before continuing
							CheckCodeOfConductTask checkCodeOfConductTask =
								new CheckCodeOfConductTask(OrgListActivity.this, this.tenantCode);
							CheckCodeOfConductTask.Args checkCodeOfConductTaskArgs =
								checkCodeOfConductTask.new Args(this.tenantCode);
							checkCodeOfConductTask.execute(checkCodeOfConductTaskArgs);
						}
					}
				}
				else {
					//
					// INVALID CREDENTIALS OR UNABLE TO AUTHENTICATE
					//

					// Close loading dialog, clear the attempted credentials, and notify
					LoadingDialog d = (LoadingDialog) getSupportFragmentManager().
						findFragmentByTag("LoadingDialog");

					// The dialog is removed only while it is still attached.
					// commitAllowingStateLoss keeps the removal from throwing if the activity
					// state has already been saved.
					if (d != null && d.getActivity() != null) {
						getSupportFragmentManager().beginTransaction().remove(d).
							commitAllowingStateLoss();
					}

					// Clearing the stored credentials means the rebuilt list no longer counts this
					// organization as active, so it moves from "_MY" to "_ALL".
					PreferencesManager.clearCredentials(context, tenantCode);
					isAuthenticating = false;

					Toast t = Toast.makeText(OrgListActivity.this,
						response.message, Toast.LENGTH_SHORT);
					t.show();

					setUpView();
				}
			}
		}

		public class Args
		{
			public UserCredentials creds;
			public String tenantCode;
            public String iamKey;

			public Args(UserCredentials creds, String tenantCode, String iamKey)
			{
				this.creds = creds;
				this.tenantCode = tenantCode;
                this.iamKey = iamKey;
			}
		}
	}

	/**
	 * Checks whether or not the Code of Conduct still has to be agreed to. If not,
	 * go ahead and check into communities. If so, open the ConductActivity screen
	 * and leave it at that.
	 */
	public class CheckCodeOfConductTask
		extends AsyncTask<CheckCodeOfConductTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private String tenantCode;

		public CheckCodeOfConductTask(Context context, String tenantCode)
		{
			this.context = context;
			this.tenantCode = tenantCode;
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			NetworkManager nm = NetworkManager.getInstance();
			return nm.checkIfCodeOfConductIsRequired(context, args.tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			// Close loading dialog
			LoadingDialog d = (LoadingDialog) getSupportFragmentManager().
				findFragmentByTag("LoadingDialog");

			if (d != null && d.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(d).
					commitAllowingStateLoss();
			}

			if (response.success) {
				try {
					// Unboxing a non-Boolean or null data value throws; the catch below only logs
					// it.
					boolean codeOfConductRequired = (boolean) response.data;
					if (codeOfConductRequired) {
						// Show the ConductActivity screen
						Intent intent = new Intent(
							OrgListActivity.this.getBaseContext(),
							ConductActivity.class);
						startActivity(intent);
						// Finishing keeps the back button from returning to the organization
						// chooser.
						finish();
					}
					else {
						// No agreement needed; check communities and open MainActivity
						GetCommunitiesTask getCommunitiesTask =
							new GetCommunitiesTask(context);
						GetCommunitiesTask.Args completeSignInArgs =
							getCommunitiesTask.new Args(this.tenantCode);
						getCommunitiesTask.execute(completeSignInArgs);
					}
				}
				catch (Exception ex) {
					Log.e(TAG, "Received a success response, but could not convert " +
						"response to boolean: " + ex.getMessage());

					// Some exceptions carry no message, so the stack trace is printed to keep the
					// log useful.
					if (ex.getMessage() == null) {
						ex.printStackTrace();
					}
				}
			}
			else {
				Log.e(TAG, "CheckCodeOfConductTask failed: " +
					response.message);
				// The list takes taps again, so the user can log in again
				isAuthenticating = false;
				Toast.makeText(OrgListActivity.this,
					response.message, Toast.LENGTH_SHORT).show();
			}
		}

		public class Args
		{
			public String tenantCode;

			public Args(String tenantCode)
			{
				this.tenantCode = tenantCode;
			}
		}
	}

	/**
	 * Registers this device for push notifications with the given tenant.
	 */
	public class RegisterDeviceTask
		extends AsyncTask<RegisterDeviceTask.Args, Void, NetworkResponse>
	{
		private Context context;

		public RegisterDeviceTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			NetworkManager nm = NetworkManager.getInstance();
			return nm.registerForNotifications(context,
				args.tenantCode, args.contactKey, args.unreadMessageCount, args.isBranded, args.androidId);
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			if (response.success) {
				Log.d(TAG, "RegisterDeviceTask succeeded");
			}
			else {
				Log.e(TAG, "RegisterDeviceTask failed: " + response.message);
			}
		}

		public class Args
		{
			public String tenantCode;
			public String contactKey;
			public int unreadMessageCount;
			public boolean isBranded;
			public String androidId;

			public Args(String tenantCode, String contactKey, int unreadMessageCount,
				boolean isBranded, String androidId)
			{
				this.tenantCode = tenantCode;
				this.contactKey = contactKey;
				this.unreadMessageCount = unreadMessageCount;
				this.isBranded = isBranded;
				this.androidId = androidId;
			}
		}
	}


	/**
	 * Retrieve a list of communities and continue.
	 */
	public class GetCommunitiesTask
		extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private String tenantCode;

		public GetCommunitiesTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			LoadingDialog.
				newInstance(OrgListActivity.this.getString(R.string.DialogMessageLoggingIn)).
				show(OrgListActivity.this.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			// Stored from the background thread so onPostExecute can find the matching
			// organization.
			this.tenantCode = args.tenantCode;
			NetworkManager nm = NetworkManager.getInstance();
			return nm.getMyCommunities(context, args.tenantCode);
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			// Close loading dialog
			LoadingDialog d = (LoadingDialog) getSupportFragmentManager().
				findFragmentByTag("LoadingDialog");

			if (d != null && d.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(d).
					commitAllowingStateLoss();
			}

			// Failing to load communities does not block sign-in; MainActivity is still opened
			// below whenever the organization is found.
			if (response.success) {
				try {
					ArrayList<Community> communities =
						(ArrayList<Community>) response.data;

					// Cache / assign the communities
					getApplicationManager().setMyCommunities(communities);
				}
				catch (Exception ex) {
					Log.e(TAG, "Received a success response, but was unable " +
						"to add communities to the menu: " + ex.getMessage());

					if (ex.getMessage() == null) {
						ex.printStackTrace();
					}
				}
			}
			else {
				Log.e(TAG, "GetCommunitiesTask failed: " +
					response.message);
			}

			Intent intent;
			Organization org = null;

			for (Organization o : orgs) {
				if (o.getTenantCode().equals(tenantCode)) {
					getApplicationManager().setSelectedOrg(o);
					org = o;
				}
			}

			if (org == null) {
				Log.e(TAG, "Unable to find organization that was just authorized; halting");
				isAuthenticating = false;
			}
			else {
				//
				// PERFORM AUTHORIZED HOME SCREEN REDIRECT
				//

				intent = new Intent(OrgListActivity.this, MainActivity.class);
				startActivity(intent);
				OrgListActivity.this.finish();

				// onPause reads this flag together with isAuthenticating to reset the in-progress
				// state after the hand-off to MainActivity.
				isAuthorized = true;
			}
		}

		public class Args
		{
			public String tenantCode;

			public Args(String tenantCode)
			{
				this.tenantCode = tenantCode;
			}
		}
	}


	/**
	 * Gets the tenant catalog, optionally showing a loading dialog while it runs.
	 */
	private class GetTenantsTask
		extends AsyncTask<GetTenantsTask.Args, Void, NetworkResponse>
	{
		private Context context;
		private boolean asModal;

		public GetTenantsTask(Context context, boolean asModal)
		{
			this.context = context;
			this.asModal = asModal;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (this.asModal) {
				LoadingDialog.
					newInstance(OrgListActivity.this.getString(R.string.DialogMessageLoading)).
					show(OrgListActivity.this.getSupportFragmentManager(), "LoadingDialog");
			}
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			NetworkManager nm = NetworkManager.getInstance();
            // The application's current tenant code is sent along with the catalog request.
            return nm.getTenantCatalog(this.context, args.preferCached,
                getApplicationManager().getTenantCode());
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			// Close loading dialog
			LoadingDialog d = (LoadingDialog) getSupportFragmentManager().
				findFragmentByTag("LoadingDialog");

			if (d != null && d.getActivity() != null) {
				getSupportFragmentManager().beginTransaction().remove(d).
					commitAllowingStateLoss();
			}

			if (response.success) {
				try {
					// Unchecked cast. If it fails, or the request fails, apiOrgs keeps its
					// previous value and setUpView still runs.
					apiOrgs = (ArrayList<Organization>) response.data;
				}
				catch (Exception ex) {
					Log.e(TAG, "Unable to cast tenants response: " + ex.getMessage());
				}
			}
			else {
				Log.e(TAG, "GetTenantsTask failed: " +
					response.message);
			}

			setUpView();

			// Stops the pull-to-refresh spinner whether the load came from a swipe or from a modal
			// request.
			ptrLayout.setRefreshing(false);
		}

		protected class Args
		{
			public boolean preferCached;

			public Args(boolean preferCached)
			{
				this.preferCached = preferCached;
			}
		}
	}

	/** Used to populate content for the {@linkplain ListView} displaying organization. */
	private class OrgListAdapter
		extends ArrayAdapter<Organization>
	{
		private Context context;
		private int resource;
		private ArrayList<Organization> filtered;
		private ArrayList<Organization> allItems;
		private Filter filter;

		public OrgListAdapter(Context context, int resource, ArrayList<Organization> items)
		{
			super(context, resource, items);

			this.context = context;
			this.resource = resource;
			this.filtered = items;
			// The shallow clone fixes the unfiltered set at construction time. filtered starts out
			// as the caller's list (orgs), so later add or remove calls change that list but never
			// allItems.
			this.allItems = (ArrayList<Organization>) items.clone();
			this.filter = new OrgFilter();
		}

		/**
		 * Rows whose short name starts with "_" are section headers and cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			// Supresses "_MY", "_ALL", or "_INSTRUCTIONS" items
			return ! filtered.get(position).getShortName().startsWith("_");
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final Organization org = filtered.get(position);

			// Inflate the appropriate view
			LinearLayout orgView;
			LayoutInflater inflater;

			// convertView is never reused. Each row starts from a freshly inflated layout, which
			// matters because header rows change heights, colors and visibility in place.
			orgView = new LinearLayout(getContext());
			inflater = (LayoutInflater) getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(resource, orgView, true);

			// Apply text to abbreviation, title, logo, etc.
			TextView abbr = (TextView) orgView.findViewById(R.id.orgListItemAbbr),
				title = (TextView) orgView.findViewById(R.id.orgListItemTitle);

			ImageView icon = (ImageView) orgView.findViewById(R.id.orgListItemIcon);

			if (org.getShortName().startsWith("_")) {
				// The section being rendered is used to organize the list only;
				// it is never a selectable item.
				if (org.getShortName().equals("_MY")) {
					abbr.setText(R.string.OrgListActiveOrgsLabel);
				}
				else if (org.getShortName().equals("_ALL")) {
					abbr.setText(R.string.OrgListAllOrgsLabel);
				}
				else if (org.getShortName().equals("_INSTRUCTIONS")) {
					abbr.setText(R.string.OrgListInstructions);
				}

				Resources r = context.getResources();

				LinearLayout outerContainer = (LinearLayout) orgView.findViewById(
					R.id.orgListItemOuterContainer);
				LinearLayout.LayoutParams ocParams = (LinearLayout.LayoutParams)
					outerContainer.getLayoutParams();
				// Header rows are fixed at 40dp, converted to pixels for the current screen; for
				// example, a density of 2.0 gives 80 pixels.
				ocParams.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					40, r.getDisplayMetrics()));
				outerContainer.setBackgroundColor(
					context.getResources().getColor(R.color.OrgListSectionHeaderBackgroundColor));

				LinearLayout.LayoutParams abbrParams = (LinearLayout.LayoutParams)
					abbr.getLayoutParams();
				abbrParams.gravity = Gravity.CENTER;
				abbr.setLayoutParams(abbrParams);

				abbr.setTextAppearance(context, R.style.OrgListSectionHeader);
				abbr.setTextColor(
					context.getResources().getColor(R.color.OrgListSectionHeaderTextColor));
				title.setVisibility(View.GONE);
				icon.setVisibility(View.GONE);
			}
			else {
				abbr.setText(org.getShortName());

				String username = PreferencesManager.getLoggedInAsUsername(
					context, org.getTenantCode());
				// When a username is stored for this tenant, the "[name]" placeholder in the label
				// is replaced with it and the result is rendered as HTML instead of the long name.
				if (! TextUtils.isEmpty(username)) {
					title.setText(
						Tools.convertHtml(
							context.getString(R.string.OrgListLoggedInAsLabel).
							replace("[name]", username)));
				}
				else {
					title.setText(org.getLongName());
				}

				String url = org.getLogoUrl();
				// With an empty logo URL no image is requested, and the icon keeps whatever the
				// layout defines.
				if (url.length() > 0) {
					Picasso.with(OrgListActivity.this).load(url).into(icon);
				}
			}

			// The click handler reads the Organization back from this tag.
			orgView.setTag(org);

			return orgView;
		}

		@Override
		public int getCount()
		{
			return filtered.size();
		}

		@Override
		public Organization getItem(int position)
		{
			return filtered.get(position);
		}

		/**
		 * add and remove work directly on the filtered list and do not notify the view.
		 */
		@Override
		public void add(Organization object)
		{
			filtered.add(object);
		}

		@Override
		public void remove(Organization object)
		{
			filtered.remove(object);
		}

		@Override
		public Filter getFilter()
		{
			if (filter == null) {
				filter = new OrgFilter();
			}

			return filter;
		}

		/* Filters a list of organizations based on characters entered into the search function. */
		private class OrgFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// The query is lowercased before matching.
				CharSequence sequence = constraint.toString().toLowerCase();

				FilterResults result = new FilterResults();
				if (sequence != null && sequence.toString().length() > 0) {
					ArrayList<Organization> match = new ArrayList<Organization>();
					ArrayList<Organization> items = new ArrayList<Organization>();

					// performFiltering runs on a worker thread, so the snapshot of allItems is
					// copied under a lock.
					synchronized (this) {
						items.addAll(allItems);
					}

					for (Organization o : items) {
						// Compare characters entered into filter with each item in the list
						// Note: Items starting with a "_" are used to organize the list
						//		 and should never be compared for equality
						if (o.toString().contains(sequence) && ! o.toString().startsWith("_")) {
							match.add(o);
						}
					}

					result.count = match.size();
					result.values = match;
				}
				else {
					synchronized (this) {
						// An empty query publishes allItems itself, not a copy. After that,
						// filtered and allItems are the same list, and add or remove through the
						// adapter changes both.
						result.values = allItems;
						result.count = allItems.size();
					}
				}

				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread and swaps the list reference that getCount, getItem and
				// getView read.
				filtered = (ArrayList<Organization>) results.values;
				notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_list_activity);

		// Set up the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Determine if this is the initial load
		initialLoad = getIntent().getBooleanExtra("initialLoad", true);

		// Determine whether or not this activity should automatically open the home screen
		// if only 1 organization has been saved.
		if (getIntent().getBooleanExtra("NoAutoLogin", false)) {
			noAutoLogin = true;
		}

		noItems = (ScrollView) findViewById(R.id.tenantListNoItems);
		ptrLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);

		//
		// Create the tenant list and make it both clickable and actionable
		//

		listView = (ListView) findViewById(R.id.orgListListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (isAuthenticating) {
					Log.w(TAG, "Currently authenticating; not allowing any other list items to be selected.");
				}
				else {
					try {
						// Hide the keyboard, if open, during login
						InputMethodManager imm = (InputMethodManager)
							getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard may be open from the search field, so it is hidden before a
						// login starts.
						imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

						Organization org = (Organization) view.getTag();

						if (org != null) {
							// Rows with an empty tenant code do nothing when tapped.
							if (org.getTenantCode().length() > 0) {
								UserCredentials c = PreferencesManager.getCredentials(
										OrgListActivity.this, org.getTenantCode());
								if (c.isValid()) {
									// Cached credentials are available for this organization;
									// go ahead and perform relevant authentication and authorization tasks
									authenticateTask = new AuthenticateTask(OrgListActivity.this);
									AuthenticateTask.Args args =
										authenticateTask.new Args(c, org.getTenantCode(), org.getHlIAMKey());
									authenticateTask.execute(args);
								}
								else if (isAuthenticating == true) {
									Log.w(TAG, "Currently authenticating; not allowing any other list items to be selected.");
								}
								else {
									// No saved credentials; the user has to log in
									Log.v(TAG, "Opening login activity");

									// Open the login activity
									getApplicationManager().setSelectedOrg(org);
									Intent intent = new Intent(getBaseContext(), LoginActivity.class);
									startActivity(intent);
								}
							}
						}
						else {
							Log.e(TAG, "Couldn't find the selected organization in the data set.");
							Toast t = Toast.makeText(OrgListActivity.this, R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT);
							t.show();
						}
					}
					catch (Exception ex) {
						Log.e(TAG, "Exception thrown when attempting to find the selected organization.");
						Toast t = Toast.makeText(OrgListActivity.this, R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT);
						t.show();
					}
				}
			}
		});

		ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe refresh shows no dialog and skips the cached catalog.
				getTenants(false, false);
			}
		});

		// Set up pull-to-refresh coloring
		ptrLayout.setColorSchemeResources(R.color.FallbackThemeColor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Destroy cached data *for all organizations*
		getApplicationManager().destroyAllCachedTenantData();
		getApplicationManager().setSelectedOrg(null);
		isAuthorized = false;

		// The first load shows a dialog and accepts the cached catalog.
		if (initialLoad) {
			// Initial load; prefer the cached tenant catalog
			getTenants(true, true);
		}
		else {
			// Reload the list if it was flagged for refresh or isn't available
			if (getApplicationManager().getRefreshOrgList()
				|| getApplicationManager().getOrgList() == null
				|| getApplicationManager().getOrgList().isEmpty())
			{
				getApplicationManager().setRefreshOrgList(false);
				// This reload shows a dialog but skips the cached catalog.
				getTenants(false, true);
			}
		}

		// Coming back from a login screen, the in-progress login state is reset so list items can
		// be tapped again.
		if (isAuthenticating) {
			// Revert to default state when returning to the org list from a login screen
			isAuthenticating = false;
		}
	}

	@Override
	protected void onPause() {
		// A login has completed; reset the authenticating flag
		if (isAuthenticating && isAuthorized) {
				isAuthenticating = false;
		}

		super.onPause();
	}

	/**
	 * Creates and executes a task that populates the list of tenants available in the
	 * organization chooser. {@linkplain #setUpView} is called when this is complete.
	 *
	 * @param asModal if true, a loading dialog is shown while the tenants are retrieved
	 * @param preferCached if true, a cached tenant catalog may be used
	 */
	private void getTenants(boolean asModal, boolean preferCached)
	{
		// Each call replaces the tracked task, so cancelTasks can stop only the most recent one.
		getTenantsTask = new GetTenantsTask(this, asModal);
		GetTenantsTask.Args args = getTenantsTask.new Args(preferCached);
		getTenantsTask.execute(args);
	}

	/**
	 * Sets up the listview containing available organizations.
	 */
	private void setUpView()
	{
		// An empty or missing catalog shows the "no items" view and leaves initialLoad unchanged.
		if (apiOrgs == null || apiOrgs.isEmpty()) {
			// When there aren't any returned orgs, show the "no orgs" message
			listView.setVisibility(View.GONE);
			noItems.setVisibility(View.VISIBLE);
		}
		else {
			listView.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);

			// Sort orgs alphabetically
			Collections.sort(apiOrgs, new OrgsComparator());

			// If the first item in the returned list contains a tenant key,
			// we can set it up; if it doesn't, the shortlist was returned.
			// We assume that if an API key came back, others did as well.
			Organization o = apiOrgs.get(0);

			// A catalog whose first entry has no tenant key is treated as a shortlist, and the
			// whole list is judged by that entry alone. The cached catalog is dropped in both
			// stores and a fresh network fetch is started. Returning here also leaves initialLoad
			// untouched, so the auto-login check still runs when the full catalog arrives.
			if (o.getTenantKey() == null || o.getTenantKey().length() == 0) {
				// A shortlist of tenants is being returned; clear the cached
				// catalog and fetch it again from the network.
				PreferencesManager.clearTenantCatalog(this);
				NetworkManager.getInstance().clearCachedTenantCatalog();
				getTenants(true, false);

				return;
			}

			try {
				// Build a list containing which of the returned orgs the user already has credentials for
				ArrayList<Organization> activeOrgs = new ArrayList<Organization>();

				for (Organization org : apiOrgs) {
					UserCredentials c = PreferencesManager.getCredentials(this, org.getTenantCode());
					// Organizations with valid saved credentials get their stored display username
					// refreshed and count as active.
					if (c.isValid()) {
						// This item has saved credentials; let's reconfirm the username is current.
						PreferencesManager.setLoggedInAsUsername(this, org.getTenantCode(), c.username);

						activeOrgs.add(org);
					}
				}

				// Compose the data set to be used for the list of organizations.
				// This includes the "_MY" and "_ALL" tokens so that the items are grouped
				// into appropriate sections.
				orgs = new ArrayList<Organization>();

				if (activeOrgs.isEmpty()) {
					// The user isn't logged into any organization yet, perform initial setup
					orgs.add(new Organization("", "_INSTRUCTIONS")); // Section header
					orgs.addAll(apiOrgs);
				}
				else {
					// Active organizations are left out of "_ALL" so each one appears once,
					// under "_MY" only. apiOrgs stays whole for the next rebuild.
					ArrayList<Organization> otherOrgs = new ArrayList<Organization>(apiOrgs);
					otherOrgs.removeAll(activeOrgs);

					orgs.add(new Organization("", "_MY")); // Section header
					orgs.addAll(activeOrgs);

					orgs.add(new Organization("", "_ALL")); // Section header
					orgs.addAll(otherOrgs);
				}

				// Generate the adapter and set up the listview with data
				adapter = new OrgListAdapter(this, R.layout.org_list_item, orgs);
				listView.setAdapter(adapter);

				// Check for the single logged-in tenant auto-login option
				if (activeOrgs.size() == 1 && initialLoad && noAutoLogin == false) {
					// This is the only cached set of credentials, and it's the initial
					// load of tenants; we can go ahead and try to use it.
					Organization org = activeOrgs.get(0);

					if (org != null) {
						if (org.getTenantCode().length() > 0) {
							// The selected organization is set before the authentication task
							// starts.
							getApplicationManager().setSelectedOrg(org);

							UserCredentials c = PreferencesManager.getCredentials(
								OrgListActivity.this, org.getTenantCode());
							if (c.isValid()) {
								// Cached credentials are available for this organization;
								// go ahead and perform relevant authentication and authorization tasks
								authenticateTask = new AuthenticateTask(OrgListActivity.this);
								AuthenticateTask.Args args =
									authenticateTask.new Args(c, org.getTenantCode(), org.getHlIAMKey());
								authenticateTask.execute(args);
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Invalid tenant catalog; show the "no orgs" message
				listView.setVisibility(View.GONE);
				noItems.setVisibility(View.VISIBLE);
			}

			// Once this is cleared, later onResume calls reload the catalog only when a refresh is
			// flagged or the cached list is missing or empty.
			if (initialLoad) {
				// The initial load is complete
				initialLoad = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.orglist, menu);

		try {
			searchMenuItem = menu.findItem(R.id.search);

			SearchView sv = (SearchView)
				android.support.v4.view.MenuItemCompat.getActionView(searchMenuItem);

			if (sv != null) {
				sv.setQueryHint(getString(R.string.MenuItemSearch));
				sv.setOnQueryTextListener(
					new SearchView.OnQueryTextListener()
					{
						@Override
						public boolean onQueryTextSubmit(String query)
						{
							if (adapter != null && adapter.getFilter() != null) {
								// Filter the list, and then hide the keyboard
								adapter.getFilter().filter(query);
								InputMethodManager imm = (InputMethodManager)
									getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
							}

							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText)
						{
							// Typing does not filter as the user types; only clearing the query
							// restores the full list. Filtering happens on submit.
							if (newText.length() == 0) {
								// Show the full list when the query is cleared
								if (adapter != null && adapter.getFilter() != null) {
									adapter.getFilter().filter(newText);
								}
							}

							// Returning false lets the SearchView handle the change in its usual
							// way.
							return false;
						}
					});
			}

			// Refresh the listview when the user closes the search view
			android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new android.support.v4.view.MenuItemCompat.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					// Returning true lets the search view expand.
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Reset the list
					if (adapter != null && adapter.getFilter() != null) {
						// Closing search brings back the full list, including section headers.
						adapter.getFilter().filter("");
					}

					return true;
				}
			});
		}
		catch (Exception ex) {
			Log.e(TAG, "Unable to set up search view: " + ex.getMessage());

			if (ex.getMessage() == null) {
				ex.printStackTrace();
			}
		}

		return true;
	}

	@Override
	protected void cancelTasks()
	{
		// Halt any running async tasks started by this activity
		if (getTenantsTask != null) {
			// The fields are cleared after cancelling, so later calls create fresh tasks.
			getTenantsTask.cancel(true);
			getTenantsTask = null;
		}

		if (authenticateTask != null) {
			authenticateTask.cancel(true);
			authenticateTask = null;
		}

		super.cancelTasks();
	}
}
