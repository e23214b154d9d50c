/*
 * Shows the selected organization's library collections and its libraries, which it fetches in the
 * background with an AsyncTask. onCreateView inflates the layout and starts the first fetch with a
 * modal loading dialog, and pull-to-refresh fetches again behind the spinner. The task's
 * onPostExecute stores the list, sets hasLoaded and calls setUpView, which rebuilds all rows from
 * that stored list. onPause cancels a running fetch through cancelTasks and onResume starts it
 * again. The search action only hides or shows rows that are already built and never fetches.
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
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.LibraryCollectionActivity;
import net.rd.android.membercentric.activity.LibraryEntriesActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.Organization;

/**
 * A fragment that shows library collections and the libraries of the selected organization
 */
public class LibrariesFragment extends BaseFragment {

    /**
     * Variables
     */
    private static final String TAG = "LibrariesFragment";

    private SwipeRefreshLayout ptrLayout;
    private ScrollView scrollView;

    private LinearLayout collectionsContainer;
    private LinearLayout collectionsItemsContainer;
    private LinearLayout librariesContainer;
    private LinearLayout librariesItemsContainer;

    /**
     * Set to the list from a successful response and set to null when a fetch fails or its result
     * cannot be used; setUpView also removes zero-entry libraries from this same list.
     */
    private ArrayList<Library> libraries;

    /**
     * Null before the first fetch and after cancelTasks; getLibraries replaces it whenever the
     * previous task is not RUNNING.
     */
    private GetLibrariesTask getLibrariesTask;
    /**
     * Kept so setUpView can check whether the search view is expanded and reapply its query after
     * a rebuild.
     */
    private MenuItem searchMenuItem = null;

    /**
     * Only a successful response sets this to true, and nothing here sets it back to false; it
     * gates setUpView and chooses between the dialog and the spinner in onResume.
     */
    private boolean hasLoaded = false;

    /**
     * Implement Fragment
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, so there would be no
        // search item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();

        // The placeholder view leaves every view field null. This is harmless because hasLoaded
        // can only become true through a task started in the else branch below, onResume starts
        // no load without ptrLayout, and no organization means no search menu.
        if (getActivity() == null || org == null || container == null) {
            fragmentView = new View(getActivity());
        }
        else {
            fragmentView = inflater.inflate(R.layout.libraries_activity, container, false);

            ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
            scrollView = (ScrollView) fragmentView.findViewById(R.id.scrollView);
            collectionsContainer = (LinearLayout) fragmentView.findViewById(R.id.collectionsContainer);
            collectionsItemsContainer = (LinearLayout) fragmentView.findViewById(R.id.collectionsItemsContainer);
            librariesContainer = (LinearLayout) fragmentView.findViewById(R.id.librariesContainer);
            librariesItemsContainer = (LinearLayout) fragmentView.findViewById(R.id.librariesItemsContainer);

            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // false means no modal dialog, because the swipe gesture already shows the
                    // SwipeRefreshLayout spinner.
                    getLibraries(false);
                }
            });

            // Set the pull-to-refresh color
            ptrLayout.setColorSchemeColors(org.getMainColor());

            // Get the data
            getLibraries(true);

            // A non-null header is inserted at index 0 so it sits above the lists; a null return
            // adds nothing.
            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);
            if (sponsorshipHeader != null) {
                LinearLayout parentContainer = (LinearLayout) fragmentView.findViewById(R.id.libraryListParentContainer);
                parentContainer.addView(sponsorshipHeader, 0);
            }

        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fetch that a pause cancelled (the field was nulled) starts again: a first load with its
        // dialog, a refresh with the refresh spinner
        if (getLibrariesTask == null && ptrLayout != null) {
            // Before the first load the spinner stays off because getLibraries(true) shows the
            // dialog instead; after it, the spinner is the only indicator.
            ptrLayout.setRefreshing(hasLoaded);
            getLibraries(!hasLoaded);
        }

        // Try to set up the view
        setUpView();
    }


    @Override
    public void onPause() {
        // A task cancelled here never reaches onPostExecute, so cancelTasks ends its loading
        // dialog and spinner. libraries and hasLoaded keep their earlier values, and onResume
        // rebuilds from them, and starts the cancelled fetch again. Nulling the
        // field lets the next getLibraries call start a new task.
        cancelTasks();
        super.onPause();
    }


    /**
     * Set up the fragment's view with the available information.
     */
    @Override
    public void setUpView() {
        if (getActivity() != null) {

            if (!hasLoaded) {
                // None of this works unless we have the data
                Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
            } else {

                /**
                 * Collections
                 */

                collectionsContainer.setVisibility(View.VISIBLE);
                // Each call (every resume and every finished fetch) rebuilds from scratch, so the
                // old rows must be cleared or they would be duplicated.
                collectionsItemsContainer.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Latest
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.libraries_list_item_collection, collectionsItemsContainer, false);

                TextView label = (TextView) row.findViewById(R.id.label);
                label.setText(R.string.LibrariesCollectionLatest);
                label.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                row.setFocusable(true);
                // The click listener sends this tag as the CollectionType extra; the three
                // collection rows differ only in label text and tag.
                row.setTag("Latest");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), LibraryCollectionActivity.class);
                        intent.putExtra("CollectionType", v.getTag().toString());
                        startActivity(intent);

                    }
                });

                collectionsItemsContainer.addView(row);

                // Favorites
                row = (LinearLayout) inflater.inflate(R.layout.libraries_list_item_collection, collectionsItemsContainer, false);

                label = (TextView) row.findViewById(R.id.label);
                label.setText(R.string.LibrariesCollectionFavorite);
                label.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                row.setFocusable(true);
                row.setTag("Favorite");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), LibraryCollectionActivity.class);
                        intent.putExtra("CollectionType", v.getTag().toString());
                        startActivity(intent);
                    }
                });

                collectionsItemsContainer.addView(row);

                // My Entries
                row = (LinearLayout) inflater.inflate(R.layout.libraries_list_item_collection, collectionsItemsContainer, false);

                label = (TextView) row.findViewById(R.id.label);
                View separator = row.findViewById(R.id.separator);

                label.setText(R.string.LibrariesCollectionMy);
                label.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                row.setFocusable(true);
                row.setTag("My");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), LibraryCollectionActivity.class);
                        intent.putExtra("CollectionType", v.getTag().toString());
                        startActivity(intent);
                    }
                });

                // "My" is the last collection row, so its bottom separator is hidden.
                separator.setVisibility(View.GONE);

                collectionsItemsContainer.addView(row);

                /**
                 * Libraries
                 */

                // Filter out libraries with 0 entries
                librariesItemsContainer.removeAllViews();

                // The filter changes the stored list itself, so removed libraries stay gone
                // through later rebuilds until a new fetch replaces the list.
                if (libraries != null) {
                    List<Library> toRemove = new ArrayList<>();
                    for (final Library lib : libraries) {
                        if (lib.getEntryCount() == 0) {
                            toRemove.add(lib);
                        }
                    }

                    // The matches are collected first and removed after the loop, because removing
                    // from the list while the for-each loop walks it would throw
                    // ConcurrentModificationException.
                    libraries.removeAll(toRemove);
                }

                if (libraries != null && libraries.size() > 0) {

                    librariesContainer.setVisibility(View.VISIBLE);

                    for (final Library lib : libraries) {

                        FrameLayout liRow = (FrameLayout) inflater.inflate(R.layout.libraries_list_item_library, librariesItemsContainer, false);

                        TextView name = (TextView) liRow.findViewById(R.id.name);
                        TextView entries = (TextView) liRow.findViewById(R.id.entries);
                        separator = liRow.findViewById(R.id.separator);

                        name.setText(lib.getLibraryName());
                        name.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

                        // Zero-entry libraries were removed above, so the count here is at least
                        // 1: a count of 1 uses the singular label, and a count of 5 turns "[n]" in
                        // the plural label into "5".
                        if (lib.getEntryCount() == 1) {
                            entries.setText(R.string.CommunityLibraryCountLabelOne);
                        } else {
                            entries.setText(getString(R.string.CommunityLibraryCountLabel)
                                    .replace("[n]", String.valueOf(lib.getEntryCount())));
                        }

                        liRow.setFocusable(true);
                        liRow.setTag("Latest");
                        liRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Everything the next screen shows is passed as extras from the
                                // Library captured by this row, so that screen needs no second
                                // lookup.
                                Intent intent = new Intent(getActivity(), LibraryEntriesActivity.class);

                                intent.putExtra("LibraryKey", lib.getLibraryKey());
                                intent.putExtra("LibraryName", lib.getLibraryName());
                                intent.putExtra("LibraryDescription", lib.getLibraryDescription());
                                intent.putExtra("CommunityName", lib.getCommunityName());
                                intent.putExtra("CommunityKey", lib.getCommunityKey());
                                intent.putExtra("Entries", lib.getEntryCount());
                                intent.putExtra("ShowCommunity", true);

                                startActivity(intent);
                            }
                        });

                        // The row whose library equals the list's last element loses its
                        // separator, so the list ends without a trailing line.
                        if (lib.equals(libraries.get(libraries.size() - 1))) {
                            separator.setVisibility(View.GONE);
                        }

                        librariesItemsContainer.addView(liRow);

                    }

                } else {
                    librariesContainer.setVisibility(View.GONE);
                }

                // Rebuilt rows are all visible, so an open search must be applied again or the new
                // rows would ignore the current query.
                if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                    SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    filterItems(sv.getQuery());
                }

                // Scroll back to the top
                scrollView.scrollTo(0, 0);

            }
        }
    }

    /**
     * Shows only the libraries whose name contains the search string (all of them for an empty one).
     * @param filter the search string
     */
    private void filterItems(CharSequence filter) {
        // A null query becomes "", and every name contains "", so all rows show; for "Doc" the
        // query is "doc", and a row named "Shared Documents" stays visible.
        String query = filter == null ? "" : filter.toString().toLowerCase();
        for (int i = 0; i < librariesItemsContainer.getChildCount(); i++) {
            View row = librariesItemsContainer.getChildAt(i);
            // The name is read back from each row's own TextView, so this only works for children
            // built from the library row layout with R.id.name.
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString().toLowerCase();
            row.setVisibility(name.contains(query) ? View.VISIBLE : View.GONE);
        }
    }


    private void getLibraries(boolean asModal) {
        // A refresh while a fetch is RUNNING is dropped, and the running task's onPostExecute
        // still stops the spinner; a PENDING or FINISHED task is replaced.
        if (getActivity() != null && (getLibrariesTask == null || !getLibrariesTask.getStatus().equals(AsyncTask.Status.RUNNING))) {

            // The selected organization is assumed present here, because every caller runs only
            // after onCreateView built the full layout for an organization.
            Organization org = getApplicationManager().getSelectedOrg();

            getLibrariesTask = new GetLibrariesTask(getActivity(), asModal);
            // Args is an inner class of the task, so it has to be created through the task
            // instance.
            GetLibrariesTask.Args args = getLibrariesTask.new Args(org.getTenantCode());
            getLibrariesTask.execute(args);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The placeholder view (no organization) has no libraries to search
        if (getApplicationManager().getSelectedOrg() == null) {
            return;
        }
        inflater.inflate(R.menu.libraries_list, menu);

        // Get the MenuItem for the action item
        try {
            // Saved for setUpView, even if setting up the action view below throws.
            searchMenuItem = menu.findItem(R.id.search);

            SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

            if (sv != null) {

                sv.setQueryHint(getString(R.string.MenuItemSearch));

                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is closed with ptrLayout's window token, since any view
                        // attached to this window can serve.
                        imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
                        filterItems(query);

                        // Handled, so consume it
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The rows are filtered on every keystroke, so submitting only needs to
                        // hide the keyboard on top of that.
                        filterItems(newText);

                        // Not a consumption of event, so allow other listeners to receive
                        return false;
                    }
                });

            }

            // Listen for the search view expanding and collapsing
            MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // expanded
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Collapsing the search clears the filter, so every library row
                            // becomes visible again.
                            filterItems("");
                            return true;
                        }
                    });
        }
        catch (Exception e) {
            // A failure here is only logged: the menu stays inflated, the search may simply not
            // filter, and super still runs.
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            // When the exception has no message the log line above says nothing useful, so the
            // stack trace is printed too.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void cancelTasks() {
        // A FINISHED task has already cleaned up in onPostExecute, so only a pending or running
        // one is cancelled.
        if (getLibrariesTask != null && getLibrariesTask.getStatus() != AsyncTask.Status.FINISHED) {
            getLibrariesTask.cancel(true);
            getLibrariesTask = null;

            // The cancelled task skips onPostExecute, so what it showed is ended here
            LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }
            // A task only exists after onCreateView set ptrLayout, so ptrLayout is not null when
            // this line runs.
            ptrLayout.setRefreshing(false);
        }
    }

    /**
     * Classes
     */

    /**
     * AsyncTask to get the library list
     */
    private class GetLibrariesTask extends AsyncTask<GetLibrariesTask.Args, Void, NetworkResponse> {

        /**
         * The activity captured when the task is created; doInBackground passes it to
         * NetworkManager off the main thread.
         */
        private Context context;
        /**
         * true shows the modal loading dialog for the first load; false relies on the
         * pull-to-refresh spinner.
         */
        private boolean asModal;

        public GetLibrariesTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        /**
         * The dialog is tagged "LoadingDialog" because both onPostExecute and cancelTasks find it
         * by that tag to remove it.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            if (getActivity() != null && asModal) {
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        /**
         * Runs on a background thread and uses only params[0]; getLibraries always passes exactly
         * one Args.
         */
        protected NetworkResponse doInBackground(GetLibrariesTask.Args... params) {

            final Args args = params[0];

            return NetworkManager.getInstance().getLibraryList(context, args.tenantCode);
        }

        protected void onPostExecute(NetworkResponse response) {

            super.onPostExecute(response);

            // If the fragment is detached by the time the result arrives, the whole result is
            // dropped and libraries stays as it was.
            if (getActivity() != null) {

                LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");

                // The dialog is removed with commitAllowingStateLoss, so removing it after the
                // activity saved its state does not throw.
                if (d != null && d.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                }

                if (response.success) {

                    try {
                        // hasLoaded is set before setUpView, or setUpView would log and return
                        // without building anything.
                        hasLoaded = true;
                        // The cast fails if the data is not an ArrayList; the catch then sets
                        // libraries to null, and because hasLoaded is already true, setUpView
                        // shows the collections and hides the libraries section.
                        libraries = (ArrayList) response.data;
                        setUpView();
                    } catch (Exception e) {
                        Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                        libraries = null;
                        setUpView();
                    }

                } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    // After a failure the list is set to null, and setUpView then hides the
                    // libraries section; on a first load hasLoaded is still false, so setUpView
                    // only logs and nothing is built.
                    Log.e(TAG, "GetLibrariesTask failed: " + response.message);
                    libraries = null;
                    setUpView();
                }

                // The spinner is stopped after every response branch, including the login prompt.
                ptrLayout.setRefreshing(false);

            }
        }

        /**
         * Carries the selected organization's tenant code from getLibraries into doInBackground.
         */
        public class Args {

            public String tenantCode;

            public Args(String tenantCode) {
                this.tenantCode = tenantCode;
            }

        }
    }



}
