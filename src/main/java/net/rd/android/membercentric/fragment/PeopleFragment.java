package net.rd.android.membercentric.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.QRCodeActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

/**
 * PeopleFragment contains the member address book / directory.
 *
 */
public class PeopleFragment extends BaseFragment {

    private static final String TAG = "PeopleFragment";

    private ListView listView;
    private TextView noItems;
    private SwipeRefreshLayout ptrLayout;
    private RadioButton contactsButton;
    private RadioButton directoryButton;
    /**
     * Stays null until onCreateOptionsMenu() runs, which is why every use is null-checked.
     */
    private MenuItem searchMenuItem = null;
    private GetContactsTask getContactsTask;
    private FrameLayout helpPopup;
    private TextView helpPopupText;

    private ArrayList<Person> contacts = new ArrayList<>();
    private ArrayList<Person> directoryResults = new ArrayList<>();
    private ArrayList<Person> displayPeople = new ArrayList<>();
    private boolean isContactsMode = true;
    private boolean hasSearched = false;
    private String lastSearchTerm = "";
    /**
     * Set when onPause cancels a load that had not delivered, so onResume starts it again.
     */
    private boolean reloadOnResume = false;

    private PeopleAdapter adapter;
    private Filter.FilterListener filterListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();
        View fragmentView;

        if (org == null || container == null) {
            // no organization or container to display into, so return an empty view
            fragmentView = new View(getActivity());
        }
        else {

            fragmentView = inflater.inflate(R.layout.people_activity, container, false);

            // assign objects from layout to their reference variables in code
            ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
            noItems = (TextView) fragmentView.findViewById(R.id.peopleNoItems);
            contactsButton = (RadioButton) fragmentView.findViewById(R.id.peopleButtonContacts);
            directoryButton = (RadioButton) fragmentView.findViewById(R.id.peopleButtonDirectory);
            listView = (ListView) fragmentView.findViewById(R.id.peopleListView);
            helpPopup = (FrameLayout) fragmentView.findViewById(R.id.helpPopup);
            helpPopupText = (TextView) fragmentView.findViewById(R.id.helpPopupText);

            // set up the help popup
            helpPopupText.setText(Tools.convertHtml(getString(R.string.QRCodePeopleHelpText)));


            // listen for clicks on contact list items
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() != null) {
                        // The tag is the person id set in getView(). Views without one, like the
                        // sponsorship header, yield null.
                        String contactKey = (String) view.getTag();

                        if (contactKey != null && contactKey.length() > 0) {
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

                            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                            intent.putExtra("ContactKey", contactKey);
                            startActivity(intent);
                        } else
                            Toast.makeText(getActivity(), getString(R.string.ErrorUnableToLoadProfile), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // set up the refresh behavior (refresh the list)
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {

                    // if you are in contacts mode and are searching, collapse the search
                    // so that the user will see all the contacts again
                    if (isContactsMode && searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null) {
                        MenuItemCompat.collapseActionView(searchMenuItem);
                    }

                    // refresh the list for the context - contacts or directory
                    getPeople(false, true);
                }
            });


            // set the color of the PTR control (the icon that goes around and around while the list is refreshed)
            ptrLayout.setColorSchemeColors(org.getMainColor());

            contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToContactsMode(true);
                }
            });

            directoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToDirectoryMode();
                }
            });

            filterListener = new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    // you didn't get any search results
                    if (count == 0) {
                        // A filter that matched nobody hides the list and shows the "no results"
                        // text.
                        noItems.setText(R.string.PeopleNoResults);
                        noItems.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    else {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            };


            // display the contacts first
            switchToContactsMode(false);

            // get the Sponsorship fragment and add it to the listView header
            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);
            // The header is added here, before setUpView() sets an adapter; on older platform
            // versions adding a header after setAdapter() throws. The header carries no tag, so
            // tapping it shows the profile error toast.
            if (sponsorshipHeader != null)
                listView.addHeaderView(sponsorshipHeader);


            // load the contacts from an API/web service call
            // this will run in the background asynchronously
            getPeople(true, false);
        }

        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (reloadOnResume) {
            reloadOnResume = false;
            getPeople(true, false);
        }
    }


    @Override
    public void onPause() {
        // Cancel the load so its results are not applied after the fragment pauses; onResume
        // starts it again.
        reloadOnResume = getContactsTask != null && getContactsTask.getStatus() == AsyncTask.Status.RUNNING;
        cancelTasks();

        // the cancelled task's onPostExecute would have hidden the loading dialog and the spinner
        LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
        if (d != null && d.getActivity() != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
        if (ptrLayout != null)
            ptrLayout.setRefreshing(false);

        super.onPause();
    }


    @Override
    public void setUpView() {

        if (getActivity() != null) {

            // use fake contacts if configured to do so
            if (getApplicationManager().getUseFakeData())
                displayPeople = Tools.createFakeContacts();

            if (displayPeople != null && !displayPeople.isEmpty()) {
                // sort by last name, then first name - case insensitive
                Collections.sort(displayPeople, new PersonComparator());

                // A new adapter is built on every redraw, which drops any active filter.
                // switchToContactsMode() re-applies the query afterwards.
                adapter = new PeopleAdapter(getActivity(), R.layout.people_list_item, displayPeople, getApplicationManager().getSelectedOrg());

                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }

            else {
                // set the "nothing here" message as appropriate
                if (isContactsMode) {
                    noItems.setText(R.string.PeopleNoContacts);
                    noItems.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

                // this is directory mode
                else {
                    // if you've searched the directory, indicate that there were no results
                    if (hasSearched) {
                        noItems.setText(R.string.PeopleNoResults);
                        noItems.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    // otherwise show nothing
                    else {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    }
                }
            }


            // display the QR Code help popup first-time
            if (!PreferencesManager.getHasSeenQrCodeHelpText(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode())) {
                PreferencesManager.setHasSeenQrCodeHelpText(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode(), true);

                helpPopup.setAlpha(0);
                helpPopup.setVisibility(View.VISIBLE);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(helpPopup, View.ALPHA, 0, 1);
                // Slides in from 200 pixels to the right while fading in. The exit animation
                // reverses both.
                ObjectAnimator slideIn = ObjectAnimator.ofFloat(helpPopup, View.TRANSLATION_X, 200, 0);
                AnimatorSet enterAnimation = new AnimatorSet();
                enterAnimation.playTogether(fadeIn, slideIn);
                enterAnimation.start();

                helpPopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(helpPopup, View.ALPHA, 1, 0);
                        ObjectAnimator slideOut = ObjectAnimator.ofFloat(helpPopup, View.TRANSLATION_X, 0, 200);
                        AnimatorSet exitAnimation = new AnimatorSet();
                        exitAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After fading out the popup is set to GONE so the transparent
                                // view stops catching taps.
                                helpPopup.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        exitAnimation.playTogether(fadeOut, slideOut);
                        exitAnimation.start();
                    }
                });
            }
        }
    }


    /**
     * Get the contacts list from a web service call
     */
    private void getPeople(boolean asModal, boolean forceRefresh) {
        if (getActivity() != null) {
            Organization org = getApplicationManager().getSelectedOrg();

            // Each call creates a new task and overwrites this reference, so cancelTasks() reaches
            // only the most recent one.
            getContactsTask = new GetContactsTask(getActivity(), asModal);

            if (!isContactsMode) {
                // get the search term, if any
                String searchKey = null;
                if (searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null) {
                    SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    searchKey = sv.getQuery().toString();
                }

                if (searchKey != null && searchKey.length() != 0) {
                    // Recorded when the request is made. switchToDirectoryMode() compares it with
                    // the current query so it does not repeat the same search.
                    lastSearchTerm = searchKey;

                    // get the directory results from a web service call, asynchronously
                    GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), searchKey, false, null, false, false, null, false, false, forceRefresh);
                    getContactsTask.execute(args);
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.DirectorySearchFieldEmpty), Toast.LENGTH_SHORT).show();
                    // No task runs here, so stop the spinner that the pull gesture started.
                    ptrLayout.setRefreshing(false);
                }
            }

            else {
                // get the contacts from a web service call, asynchronously
                GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), null, false, null, false, false, null, false, false, forceRefresh);
                getContactsTask.execute(args);
            }
        }
    }


    /**
     * Switch to Contacts mode
     *
     * @param doSetUpView will pass true when user is tapping the Contacts button, so the Contacts will be
     *                    retrieved from the collection as a shortcut. Any updates can then be made from
     *                    there using the adapterFilter.
     *                    It's false when we're initializing the view, since we will need to call getPeople()
     *                    to retrieve the contacts list, and that will call setUpView() when it completes.
     */
    private void switchToContactsMode(boolean doSetUpView) {
        isContactsMode = true;

        if (doSetUpView) {
            // just reset the contents of the list to the cached Contacts list
            displayPeople = new ArrayList<>(contacts);
            setUpView();
        }

        // if the search view exists, expand it and re-apply its query to the contacts
        if (adapter != null && searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null) {
            try {
                MenuItemCompat.expandActionView(searchMenuItem);
                SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

                // Re-filter the adapter to bring back any existing search results
                adapter.getFilter().filter(sv.getQuery(), filterListener);
            }
            catch (Exception e) {
                Log.e(TAG, "Could not re-filter contacts list: " + e.getMessage());
                if (e.getMessage() == null)
                    e.printStackTrace();
            }
        }
    }


    /**
     * Switch to Directory mode
     */
    private void switchToDirectoryMode() {
        isContactsMode = false;

        try {
            SearchView sv = null;

            // open the search box for the user
            if (searchMenuItem != null && MenuItemCompat.getActionView(searchMenuItem) != null) {
                MenuItemCompat.expandActionView(searchMenuItem);
                sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            }

            // if the directory does not match the current search term, execute a directory search
            if (sv != null && !sv.getQuery().toString().equals(lastSearchTerm) && sv.getQuery().length() != 0)
                getPeople(true, true);

            else {
                // reset the contents of the list to the cached Directory list
                displayPeople = new ArrayList<>(directoryResults);
                setUpView();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error caught in switchToDirectoryMode(): " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.people, menu);
        try {
            searchMenuItem = menu.findItem(R.id.search);

            // set the query hint and listen for query changes
            SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));

                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    public boolean onQueryTextChange(String newText) {
                        // if the search term is blank, restore any filtered-out contacts
                        if (newText.length() == 0 && adapter != null && adapter.getFilter() != null)
                            adapter.getFilter().filter(newText, filterListener);

                        // Returning false lets the SearchView apply its default handling.
                        return false;
                    }

                    public boolean onQueryTextSubmit(String query) {
                        if (isContactsMode) {
                            // filter the contacts list based on search term
                            if (adapter != null && adapter.getFilter() != null)
                                adapter.getFilter().filter(query, filterListener);
                        }

                        // run the task to retrieve the directory based on the search term
                        else {
                            // Once set, an empty directory result shows the "no results" message
                            // instead of a blank screen.
                            hasSearched = true;
                            getPeople(true, true);
                        }

                        InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);

                        // The submit is fully handled here, so the SearchView's default action is
                        // suppressed.
                        return true;
                    }
                });
            }


            // listen for action for the SearchView being collapsed, so we can clear the filter/search
            // in contacts mode and revert back to the last full directory
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // reset the filter
                    if (adapter != null && adapter.getFilter() != null)
                        adapter.getFilter().filter("", filterListener);

                    // the directory results have already been set since they were loaded that way in the onQueryTextSubmit() event

                    return true;  // Return true to collapse action view
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if (e.getMessage() == null)
                e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // add a friend using a QR code
        if (item.getItemId() == R.id.qrAdd) {
            // Hide the help popup for good once the user opens the QR screen it points to.
            // Without an org or container the empty view was used and there is no popup.
            if (helpPopup != null)
                helpPopup.setVisibility(View.GONE);

            Intent intent = new Intent(getActivity(), QRCodeActivity.class);
            startActivity(intent);

            handled = true;
        }
        // some other action that we didn't define
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Stop any running AsyncTasks
     */
    protected void cancelTasks() {
        if (getContactsTask != null) {
            getContactsTask.cancel(true);
            getContactsTask = null;
        }
    }



// PRIVATE CLASSES
// -----------------------------------------------------------------------------------------------

    /**
     * PersonComparator is a case-insensitive comparator for Person objects, used for sorting
     * the People list in the adapter.
     */
    private class PersonComparator implements Comparator<Person> {
        @Override
        public int compare(Person lhs, Person rhs) {
            // Last name first, then first name, both ignoring case. For example, "Ann Smith" and
            // "bob smith" have equal last names, so "Ann" sorts before "bob".
            if (lhs.getLastName().compareToIgnoreCase(rhs.getLastName()) == 0)
                return lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());
            else
                return lhs.getLastName().compareToIgnoreCase(rhs.getLastName());
        }
    }




    /**
     * A non-static inner task: it keeps the mode it was started in, reads the fragment's views
     * directly, and does nothing once the fragment has no activity.
     */
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {

        private Context context;
        private boolean asModal;
        private boolean forContacts = isContactsMode;


        /**
         * Positional arguments, in constructor order. A non-null searchKey is what makes
         * doInBackground() run a directory search instead of loading contacts.
         */
        public class Args {
            public String tenantCode, searchKey, memberStatus, contactStatusCode;
            public boolean searchAllAddresses, searchOnlyCompanies, overrideOptOut, includeMiddleName, limitToAcceptedTerms, forceRefresh;

            public Args(String tenantCode, String searchKey, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies,
                        boolean overrideOptOut, String contactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms, boolean forceRefresh) {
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

        public GetContactsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only modal loads show the dialog: the initial load is modal, while pull-to-refresh
            // is not and relies on the spinner instead.
            if (getActivity() != null && asModal) {
                if (isContactsMode)
                    LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
                else
                    LoadingDialog.newInstance(getString(R.string.DialogMessageSearching)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }


        protected NetworkResponse doInBackground(Args... params) {
            // Only the first Args is used. Any further arguments passed to execute() are ignored.
            Args args = params[0];

            // directory search
            if (args.searchKey != null) {
                // run the directory search
                if (args.searchKey.length() > 0)
                    return NetworkManager.getInstance().searchDirectory(context, args.tenantCode, args.searchKey, args.searchAllAddresses, args.memberStatus, args.searchOnlyCompanies, args.overrideOptOut, args.contactStatusCode, args.includeMiddleName, args.limitToAcceptedTerms);

                else {
                    // An empty key produces a failed response without a network call.
                    // onPostExecute() then logs it and redraws the current list.
                    return new NetworkResponse(false, getString(R.string.DirectorySearchFieldEmpty));
                }
            }

            // get contacts (friends) list
            else {
                // get the contacts
                return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
            }
        }


        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() != null) {
                // hide the loading dialog if it is being displayed
                LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                // The dialog is found by the same "LoadingDialog" tag used in onPreExecute().
                // commitAllowingStateLoss() lets the removal go through even if the activity's
                // state was already saved while the task ran.
                if (d != null && d.getActivity() != null)
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(d)
                            .commitAllowingStateLoss();


                if (response.success) {
                    try {
                        // If data is not an ArrayList<Person>, the cast throws and the catch below
                        // redraws with the previous displayPeople. If results is null,
                        // displayPeople becomes null and setUpView() shows the empty-state
                        // message.
                        ArrayList<Person> results = (ArrayList<Person>) response.data;
                        if (results != null) {
                            // save the contacts list in this class, so a search doesn't wipe it out
                            if (forContacts) {
                                // Store a copy, because displayPeople is set to results below and
                                // becomes the adapter's backing list, which filtering clears and
                                // refills.
                                contacts = new ArrayList<>(results);
                            }
                            // save the directory search results in this class, so a mode switch doesn't wipe it out
                            else {
                                // Same reasoning as the contacts copy: the adapter's filter
                                // mutates displayPeople, not this cached list.
                                directoryResults = new ArrayList<>(results);
                            }
                        }

                        // display the list, unless the user has switched modes since the load began
                        if (forContacts == isContactsMode)
                            displayPeople = results;
                        setUpView();
                    }
                    catch (Exception e) {
                        // no records to display
                        setUpView();
                    }
                }
                // the session is invalid/expired
                else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    // ask user to log in again
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "GetContactsTask failed: " + response.message);

                    // display the view, so if there was an error refreshing, but there were previous people, they'll still plainly be on the screen
                    setUpView();
                }

                // Stop the pull-to-refresh spinner on every outcome, as long as the fragment is
                // still attached.
                ptrLayout.setRefreshing(false);
            }
        }
    }



    /**
     * PeopleAdapter wraps an ArrayList of Person objects so the
     * ListView can display them.
     */
    private class PeopleAdapter extends ArrayAdapter<Person> {
        private int resource;
        public ArrayList<Person> filtered;
        public ArrayList<Person> items;
        private Filter filter;

        public PeopleAdapter(Context context, int resource, ArrayList<Person> items, Organization selectedOrg) {
            super(context, resource, items);
            this.resource = resource;
            this.filtered = items;
            // The adapter's backing list is the caller's list, and publishResults() clears it
            // before refilling it. This clone keeps the full, unfiltered set so that later
            // filters, and an empty query, can restore every person.
            this.items = (ArrayList<Person>) items.clone();
            this.filter = new PeopleFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Person person = getItem(position);     // get this person's data

            LinearLayout itemView;

            if (convertView == null) {
                // wrap the inflated item layout in a new LinearLayout
                itemView = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, itemView, true);
            }
            else {
                // Reuse assumes every row view is the LinearLayout wrapper created above.
                itemView = (LinearLayout) convertView;
            }

            // get references to the views in this layout
            RoundedImageView photo = (RoundedImageView) itemView
                    .findViewById(R.id.photo);
            TextView name = (TextView) itemView.findViewById(R.id.name);

            // gather the name
            String firstName = person.getFirstName();
            String lastName = person.getLastName();

            // build the person name (full or a variation if one part is unknown)
            String fullName = "";
            // Both names must be non-null. If both are empty, the row shows an empty name.
            if (firstName.length() > 0 && lastName.length() > 0)
                fullName = firstName + " " + lastName;
            else if (firstName.length() > 0)
                fullName = firstName;
            else if (lastName.length() > 0)
                fullName = lastName;

            name.setText(fullName);


            if (isContactsMode) {
                // load the photo
                String url = person.getPhotoUrl();
                // Also rejects the literal text "null" as a photo URL.
                if (url != null && url.length() > 0 && !url.equals("null")) {

                    // Company logos are shown whole and square, while people's photos are cropped
                    // to a circle.
                    if (person.isCompany()) {
                        photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        photo.setOval(false);
                    }
                    else {
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        photo.setOval(true);
                    }

                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.nophoto).into(photo);
                    photo.setVisibility(View.VISIBLE);
                }
                else {
                    // a recycled row may still be loading the previous person's photo
                    Picasso.with(getActivity()).cancelRequest(photo);
                    photo.setImageResource(R.drawable.nophoto);
                }
            }
            else {
                // Directory results show no photo at all.
                photo.setVisibility(View.GONE);
            }

            // this listview will by default return the position, not the person. We need the
            // person's unique ID, so store it in the tag
            itemView.setTag(person.getId());

            // return the populated view
            return itemView;
        }


        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new PeopleFilter();

            return filter;
        }



        /**
         * Use this PeopleFilter if you want to filter the list of elements.
         *
         */
        private class PeopleFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The term is lower-cased, but matching below is a plain contains() against
                // Person.toString() exactly as that method returns it.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<Person> filt = new ArrayList<>();
                    ArrayList<Person> lItems = new ArrayList<>();
                    // performFiltering() runs off the UI thread. The loop works on a snapshot of
                    // items copied under the filter's lock.
                    synchronized (this) {
                        lItems.addAll(items);
                    }

                    // loop through your adapters elements and check to see if they contain your search parameters
                    int l = lItems.size();
                    for (int i = 0; i < l; i++) {
                        Person m = lItems.get(i);

                        // see if the search term is contained in the person's string form as a substring
                        if (m.toString().contains(constraint)) {
                            filt.add(m);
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


            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is either a new list or the cloned items list, never the
                // adapter's backing list. That matters because clear() below empties the backing
                // list before the copy loop reads from filtered.
                filtered = (ArrayList<Person>) results.values;
                notifyDataSetChanged();

                // This clears the list that was passed to the adapter, which is displayPeople.
                // That is why contacts and directoryResults are always kept as separate copies.
                clear();
                int l = filtered.size();

                for (int i = 0; i < l; i++) {
                    PeopleAdapter.this.add(filtered.get(i));
                }

                notifyDataSetInvalidated();
            }

        }
    }

}
