/*
 * Shows one of three library document collections (latest, favorites, or the member's own) for the
 * selected organization as a searchable list, fetched in pages of 30. A GetDocumentsTask fetches
 * in the background and passes its result to setUpView through apiDocuments. setUpView copies the
 * result into listContent, appends a Load More row when a full page came back, and binds the list
 * to DocumentsAdapter. Tapping Load More raises numEntries by one page and refetches the whole
 * longer list, while pull-to-refresh and onResume refetch at the current size. Search queries run
 * through DocumentFilter, and tapping a document stores the visible list in the application
 * manager and opens the detail screen at its index. Only one fetch runs at a time, and onPause
 * cancels it so onResume can start it again.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.LibraryEntryDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;

import org.joda.time.DateTimeZone;

public class LibraryCollectionFragment extends BaseFragment {

    private static final String TAG = "LibraryCollFrag";
    /**
     * Size of one Load More step, and also the number of documents the first fetch asks for.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Number of documents every fetch asks for. It starts at one page and grows by PAGE_SIZE per
     * Load More tap, so after two taps a pull-to-refresh asks for 90 documents, not 30.
     */
    private int numEntries = PAGE_SIZE;
    /**
     * Document key of the sentinel row appended after a full page; getView and the click handler
     * recognize that row by this key, both on the document and as the row's tag.
     */
    private static final String LOAD_MORE = "_LOADMORE";
    /**
     * Set in onCreateOptionsMenu and null until the menu is built, which setUpView checks before
     * re-applying a search query.
     */
    private MenuItem searchMenuItem = null;
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    private DocumentsAdapter adapter;
    /**
     * Created in onCreateView and passed to every filter call, so the empty message follows the
     * filter's result count.
     */
    private Filter.FilterListener searchViewFilterListener = null;
    /**
     * The list from the last completed fetch, or null; setUpView consumes it and sets it back to
     * null.
     */
    private ArrayList<LibraryDocument> apiDocuments;
    /**
     * Backing list handed to DocumentsAdapter; it is created once, then cleared and refilled in
     * place by each setUpView, so the adapter keeps working on the same list object.
     */
    private ArrayList<LibraryDocument> listContent;
    /**
     * Becomes true with the first successful response. Until then setUpView does nothing, and
     * onResume restarts a fetch with the modal dialog rather than the refresh spinner.
     */
    private boolean hasLoaded = false;
    /**
     * The current or last fetch, or null after cancelTasks. Its status decides whether a new fetch
     * may start and whether the Load More row shows its spinner.
     */
    private GetDocumentsTask getDocumentsTask;
    /**
     * When true, the next setUpView builds a new adapter instead of refreshing the existing one,
     * then clears the flag.
     */
    private boolean reinitAdapter = false;
    /**
     * Chosen from the fragment arguments in onCreate; it picks the action bar title, the network
     * call, and whether a Load More row can appear.
     */
    private CollectionType collectionType = CollectionType.LATEST;

    private enum CollectionType {
        LATEST, FAVORITE, MY
    }

    // Lifecycle callbacks
    // -------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indicate that this fragment has an options menu
        this.setHasOptionsMenu(true);

        // Grab the collection type
        Bundle args = getArguments();
        // The arguments are expected to hold a "CollectionType" string; a value other than
        // "Latest", "Favorite" or "My" leaves the default LATEST.
        String strCollectionType = args.getString("CollectionType");
        if (strCollectionType.equals("Latest")) {
            collectionType = CollectionType.LATEST;
        }
        else if (strCollectionType.equals("Favorite")) {
            collectionType = CollectionType.FAVORITE;
        }
        else if (strCollectionType.equals("My")) {
            collectionType = CollectionType.MY;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = this.getApplicationManager().getSelectedOrg();

        // Without an activity, a selected organization or a container, a blank view is returned
        // and no fetch starts; ptrLayout then stays null, so onResume does not start one either.
        if (getActivity() != null && org != null && container != null) {
            // Set the action bar title and subtitle
            ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
            switch (collectionType) {
                case LATEST:
                    ab.setTitle(R.string.LibrariesCollectionLatest);
                    break;
                case FAVORITE:
                    ab.setTitle(R.string.LibrariesCollectionFavorite);
                    break;
                case MY:
                    ab.setTitle(R.string.LibrariesCollectionMy);
                    break;
            }
            ab.setSubtitle(R.string.LibrariesLibrariesHeader);

            // Inflate the view and find all of the properties
            fragmentView = inflater.inflate(R.layout.library_collection_activity, container, false);
            this.ptrLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.ptr_layout);
            this.listView = (ListView)fragmentView.findViewById(R.id.libraryEntriesListView);
            this.noItems = (TextView)fragmentView.findViewById(R.id.libraryEntriesNoItems);

            // Set up the ptr layout refresh listener
            this.ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh refetches every loaded page at the current numEntries, without the
                    // modal dialog; getDocuments ignores it while a fetch is running.
                    getDocuments(numEntries, false);
                }
            });

            // Set up the ptr layout
            this.ptrLayout.setColorSchemeColors(org.getMainColor());

            // Set up an item click listener for the list view
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() != null) {
                        // Each row carries as its tag either a document key or LOAD_MORE, set in
                        // getView.
                        String documentKey = view.getTag().toString();
                        if (documentKey != null) {
                            // Make sure a regular item was selected before navigating
                            if (!documentKey.equals(LOAD_MORE)) {

                                // Store the items in the current filter in the application manager
                                ArrayList<LibraryDocument> docs = new ArrayList<>(adapter.filtered);
                                // When the sentinel is present it is the last row, so only the
                                // final entry needs checking before the list is handed on.
                                if (docs.size() > 0 && docs.get(docs.size()-1).getDocumentKey().equals(LOAD_MORE)) {
                                    docs.remove(docs.size()-1);
                                }
                                getApplicationManager().setLibraryDocuments(new ArrayList<>(docs));

                                // Hide the keyboard so it doesn't cover up the detail activity
                                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                                // Get the index of the selected item
                                int idx = -1;
                                for (int i = 0; i < docs.size(); i++) {
                                    LibraryDocument d = docs.get(i);
                                    if (d.getDocumentKey().equals(documentKey)) {
                                        idx = i;
                                        break;
                                    }
                                }
                                if (idx >= 0) {
                                    // Navigate to the document detail activity
                                    Intent intent = new Intent(getActivity(), LibraryEntryDetailActivity.class);
                                    // The detail activity gets only the position; the documents
                                    // reach it through the application manager, set above.
                                    intent.putExtra("idx", idx);
                                    startActivity(intent);
                                }
                            }
                            else {
                                // Attempt to find the progress indicator
                                ProgressBar progress = null;
                                try {
                                    progress = (ProgressBar)view.findViewById(R.id.progress);
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "Cannot find progress bar view: " + e.getMessage());
                                }
                                // The spinner is shown at once, and the next getView of this row
                                // keeps it visible while the task runs.
                                if (progress != null) {
                                    progress.setVisibility(View.VISIBLE);
                                }

                                // Check to see if we have already started fetching
                                if (getDocumentsTask != null &&
                                        getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                                    // A second tap during a fetch does not raise the limit again,
                                    // so each completed fetch adds at most one page.
                                    Log.v(TAG, "Fetch request is already running.");
                                }
                                else {
                                    // Raise the limit by one page
                                    numEntries += PAGE_SIZE;

                                    // Trigger the fetch
                                    getDocuments(numEntries, false);
                                }
                            }
                        }
                    }
                }
            });

            // Set up the listener that will run after the filter has processed
            this.searchViewFilterListener = new Filter.FilterListener() {
                // count is the filter's result size: a search that matches nothing swaps the list
                // for the no-items text, and a later non-empty result brings the list back.
                public void onFilterComplete(int count) {
                    if (count == 0) {
                        noItems.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    else {
                        noItems.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            };

            // Get the documents from the network
            this.getDocuments(numEntries, true);
        }
        else {
            // Return an empty view
            fragmentView = new View(getActivity());
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fetch that a pause cancelled (the field was nulled) starts again: a first load with its
        // dialog, a refresh or Load More with the refresh spinner
        if (this.getDocumentsTask == null && this.ptrLayout != null) {
            // On the first resume after onCreateView the task field is already set, so no second
            // fetch starts. After a pause, hasLoaded picks the indicator: before the first success
            // the modal dialog is used and the spinner stays off; afterwards the spinner runs and
            // no dialog is shown.
            this.ptrLayout.setRefreshing(this.hasLoaded);
            this.getDocuments(numEntries, !this.hasLoaded);
        }
    }

    @Override
    public void onPause() {
        // AsyncTask skips onPostExecute for a cancelled task, so no view updates happen after
        // pause; cancelTasks ends its loading dialog and spinners instead, and onResume starts the
        // cancelled fetch again. Nulling the field lets the next getDocuments
        // start a fresh task.
        this.cancelTasks();
        super.onPause();
    }

    // Methods
    // -------

    @Override
    public void setUpView() {
        if (getActivity() != null) {
            // Make sure the data is loaded
            if (!hasLoaded) {
                // The failure paths of the first fetch also call this method but stop here,
                // because hasLoaded is still false, so the views stay as inflated.
                Log.v(TAG, "Aborting setUpView() because the data hasn't finished loading");
                return;
            }

            // Make sure we have documents
            if (this.apiDocuments == null) {
                // A null list here comes from a failed or unreadable fetch, and it is shown as the
                // empty message.
                this.apiDocuments = new ArrayList<>();
            }

            // Add the load more entry so it will be shown at the end
            if (this.apiDocuments.size() == this.numEntries &&
                    this.collectionType != CollectionType.FAVORITE) {
                // A full page means more may exist: with numEntries at 60, a reply of 60 documents
                // gets the sentinel and a reply of 45 does not. The favorites call takes no count,
                // so its size says nothing about further pages and it never gets a sentinel.
                this.apiDocuments.add(new LibraryDocument(LOAD_MORE, null, null, null, null, null,
                        null, null, null, null, null,
                        null, -1, false, false, null, null,
                        null, false));
            }

            // Copy the documents into the list content
            if (this.listContent == null) {
                this.listContent = new ArrayList<>(this.apiDocuments);
            }
            else {
                this.listContent.clear();
                this.listContent.addAll(this.apiDocuments);
            }

            // numEntries is never below 30, so the sentinel is only added to a non-empty list and
            // an empty reply always reaches the no-items branch.
            if (!this.listContent.isEmpty()) {
                // Set up the list view adapter
                if (this.adapter == null || this.reinitAdapter) {
                    // The adapter is built on listContent itself and keeps a clone of it as its
                    // unfiltered copy.
                    this.adapter = new DocumentsAdapter(getActivity(), R.layout.libraries_list_item_entry,
                                                        this.listContent, this.getApplicationManager().getSelectedOrg());
                    this.listView.setAdapter(this.adapter);
                    this.reinitAdapter = false;

                    // Filter on the search string if the action view is expanded
                    if (this.searchMenuItem != null) {
                        // Re-applying an open search query keeps the new data filtered the way the
                        // user left it.
                        if (MenuItemCompat.isActionViewExpanded(this.searchMenuItem)) {
                            SearchView sv = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
                            if (this.adapter != null && this.adapter.getFilter() != null)
                                this.adapter.getFilter().filter(sv.getQuery(), this.searchViewFilterListener);
                        }
                    }
                }
                else {
                    // Filter on the search string if the action view is expanded
                    if (this.searchMenuItem != null) {
                        if (MenuItemCompat.isActionViewExpanded(this.searchMenuItem)) {
                            SearchView sv = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
                            if (this.adapter != null && this.adapter.getFilter() != null)
                                this.adapter.getFilter().filter(sv.getQuery(), this.searchViewFilterListener);
                        }
                    }

                    // Give the adapter a copy of the new list
                    this.adapter.items = (ArrayList<LibraryDocument>) this.listContent.clone();
                    // items gets a fresh unfiltered snapshot for later searches, and filtered
                    // points at the full new list, which the click handler reads. A filter started
                    // above publishes on the UI thread after this method returns, and then
                    // replaces both the shown rows and filtered.
                    this.adapter.filtered = this.listContent;

                    // Update the view
                    this.adapter.notifyDataSetChanged();
                }

                // Update the view
                this.listView.setVisibility(View.VISIBLE);
                this.noItems.setVisibility(View.GONE);
            }
            else {
                // Hide the list view and show the no items message
                this.noItems.setVisibility(View.VISIBLE);
                this.listView.setVisibility(View.GONE);
            }

            // Set the apiDocuments to null so the app knows we are done with it
            this.apiDocuments = null;
        }
    }

    private void getDocuments(int count, boolean asModal) {
        // At most one task runs at a time: a call made while one is RUNNING is dropped, not
        // queued, so its count and modal choice are lost. The selected organization is read on
        // each call for its tenant code.
        if (getActivity() != null && (
                this.getDocumentsTask == null ||
                        !this.getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            Organization org = this.getApplicationManager().getSelectedOrg();
            // A new task object is made each time, because an AsyncTask can execute only once.
            this.getDocumentsTask = new GetDocumentsTask(getActivity(), asModal);
            // Args is an inner class of the task, so it has to be created through the task
            // instance.
            GetDocumentsTask.Args args = this.getDocumentsTask.new Args(org.getTenantCode(), count);
            this.getDocumentsTask.execute(args);
        }
    }

    // Options menu callbacks
    // ----------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_collection, menu);

        // Any failure while setting up search is logged and the menu is still shown, only without
        // filtering.
        try {
            // Get the search menu action view
            this.searchMenuItem = menu.findItem(R.id.search);
            SearchView sv = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
            if (sv != null) {
                // Set up hint
                sv.setQueryHint(getString(R.string.MenuItemSearch));

                // Filter the list as queries are submitted or cleared
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    // Submitting filters only once an adapter exists; before the first load the
                    // query stays in the box, and setUpView applies it if the search view is still
                    // expanded.
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query, searchViewFilterListener);

                            // Hide the keyboard so the list is visible
                            InputMethodManager imm = (InputMethodManager) getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }
                        return true;
                    }

                    // Typing does not filter as the user types. Only clearing the box to empty
                    // re-filters and restores the full list, and returning false leaves the
                    // SearchView's own handling in place.
                    public boolean onQueryTextChange(String newText) {
                        if (newText.length() == 0 && adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(newText, searchViewFilterListener);
                        }
                        return false;
                    }
                });
            }

            // Reset the adapter when the search view is closed
            MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true lets the search view expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Re-filter on a blank string to reset the list
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("", searchViewFilterListener);
                    }

                    return true;
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            // The stack trace is printed only when the exception has no message, since the log
            // line above would then carry nothing to go on.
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

    // Helper methods
    // --------------

    protected void cancelTasks() {
        // Cancel any running tasks
        if (this.getDocumentsTask != null && this.getDocumentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            // The condition covers PENDING and RUNNING tasks, and a finished task keeps its
            // reference. cancel(true) also interrupts the background thread if it has started.
            this.getDocumentsTask.cancel(true);
            this.getDocumentsTask = null;

            // The cancelled task skips onPostExecute, so what it showed is ended here (a rebind
            // hides the load-more row's spinner, as no task runs)
            LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager()
                                                           .findFragmentByTag("LoadingDialog");
            if (d != null && d.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }
            // A task only exists after onCreateView has assigned ptrLayout, or after onResume,
            // which checks it, so ptrLayout is set here.
            this.ptrLayout.setRefreshing(false);
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    // Adapter and async tasks
    // -----------------------

    private class DocumentsAdapter extends ArrayAdapter<LibraryDocument> {

        /**
         * Full unfiltered snapshot that each search filters against.
         */
        public ArrayList<LibraryDocument> items;
        /**
         * Rows currently shown after the last filter; the click handler copies it to give the
         * detail screen the visible order.
         */
        public ArrayList<LibraryDocument> filtered;
        private int resource;
        private Filter filter;

        public DocumentsAdapter(Context context, int resource, ArrayList<LibraryDocument> items, Organization selectedOrg) {
            super(context, resource, items);
            this.resource = resource;
            // filtered shares the list passed in, which is also the ArrayAdapter's own backing
            // list. items is a separate copy, so clearing the backing list in publishResults
            // leaves it intact.
            this.filtered = items;
            this.items = (ArrayList<LibraryDocument>) items.clone();
            this.filter = new DocumentFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LibraryDocument doc = getItem(position);
            FrameLayout itemView;
            // New rows wrap the inflated layout in a FrameLayout, so a recycled convertView can
            // always be cast back to FrameLayout.
            if (convertView == null) {
                itemView = new FrameLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, itemView, true);
            }
            else {
                itemView = (FrameLayout) convertView;
            }

            // Find the view elements
            LinearLayout content = (LinearLayout)itemView.findViewById(R.id.content);
            FrameLayout loadMore = (FrameLayout)itemView.findViewById(R.id.loadMore);
            ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progress);
            TextView title = (TextView) itemView.findViewById(R.id.title);
            TextView date = (TextView) itemView.findViewById(R.id.date);

            // The sentinel and real documents share one row layout and switch its content and
            // loadMore parts, because a recycled view may show either kind.
            if (doc.getDocumentKey().equals(LOAD_MORE)) {
                // Hide the content view and show the load more view
                content.setVisibility(View.GONE);
                loadMore.setVisibility(View.VISIBLE);
                // The spinner follows the task state at bind time, which is why the click handler
                // and cancelTasks depend on the row being bound again.
                if (getDocumentsTask != null &&
                        getDocumentsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    progress.setVisibility(View.VISIBLE);
                }
                else {
                    progress.setVisibility(View.GONE);
                }

                // Set the tag so we know it is the load more entry
                itemView.setTag(LOAD_MORE);
            }
            else {
                // Show the content view and hide the load more view
                content.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);

                // Set properties on the view
                title.setText(doc.getDocumentTitle());
                // Converts the posting time to the device's default time zone and prints it as
                // abbreviated month, day, year, a comma, then 12-hour time with AM/PM.
                date.setText(doc.getPostedOn().withZone(DateTimeZone.getDefault())
                                                        .toString("MMM d, yyyy',' h:mm a"));

                // Set the document key as the tag
                itemView.setTag(doc.getDocumentKey());
            }

            return itemView;
        }

        @Override
        public Filter getFilter() {
            // Recreated lazily, although the constructor already sets it.
            if (filter == null) {
                filter = new DocumentFilter();
            }

            return filter;
        }

        private class DocumentFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread. Only the query is lowercased; the document
                // text from toString is compared as it comes, so matching follows the case that
                // toString produces.
                constraint = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                if(constraint != null && constraint.toString().length() > 0)
                {
                    ArrayList<LibraryDocument> filt = new ArrayList<LibraryDocument>();
                    ArrayList<LibraryDocument> lItems = new ArrayList<LibraryDocument>();
                    // Copying items under the lock lets the loop run over a list that does not
                    // change underneath it.
                    synchronized (this) {
                        lItems.addAll(items);
                    }
                    // A query of "Budget" becomes "budget" and keeps each document whose toString
                    // contains "budget". The match count reaches onFilterComplete and drives the
                    // empty message.
                    for(int i = 0, l = lItems.size(); i < l; i++)
                    {
                        LibraryDocument m = lItems.get(i);
                        if(m.toString().contains(constraint))
                            filt.add(m);
                    }
                    result.count = filt.size();
                    result.values = filt;
                }
                else
                {
                    synchronized(this)
                    {
                        // An empty query returns the items list itself rather than a copy, so
                        // afterwards filtered and items are the same object.
                        result.values = items;
                        result.count = items.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. Rows are replaced by clearing the ArrayAdapter's backing
                // list, which is listContent, and adding each result, so listContent ends up
                // holding the filtered rows.
                filtered = (ArrayList<LibraryDocument>)results.values;
                notifyDataSetChanged();
                clear();
                for(int i = 0, l = filtered.size(); i < l; i++)
                    add(filtered.get(i));
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Fetches one collection off the main thread; onPostExecute casts the response data to the
     * document list.
     */
    private class GetDocumentsTask extends AsyncTask<GetDocumentsTask.Args, Void, NetworkResponse> {
        private Context context;
        /**
         * Chooses whether the modal loading dialog is shown while fetching.
         */
        private boolean asModal;

        public GetDocumentsTask(Context context, boolean asModal) {
            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null && asModal) {
                // The tag "LoadingDialog" is how onPostExecute and cancelTasks find the dialog and
                // remove it.
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading))
                             .show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            NetworkResponse response;
            // Only the first argument is used, and getDocuments always passes exactly one.
            Args args = params[0];

            // Depending on the collection type, get the appropriate documents
            switch (collectionType) {
                // collectionType is read from the enclosing fragment. LATEST and MY pass the
                // requested count; FAVORITE passes none, which matches setUpView's rule that
                // favorites never get a Load More row.
                case LATEST:
                    response = NetworkManager.getInstance()
                            .getLibraryDocuments(context, args.tenantCode, null, 9999, args.count);
                    break;
                case FAVORITE:
                    response = NetworkManager.getInstance()
                            .getMyFavoriteLibraryDocuments(context, args.tenantCode);
                    break;
                case MY:
                    response = NetworkManager.getInstance()
                            .getMyLibraryDocuments(context, args.tenantCode, args.count);
                    break;
                default:
                    // Each of the three enum values has its own case; the default yields a failed
                    // response, which onPostExecute shows as the empty state.
                    response = new NetworkResponse(false);
                    break;
            }

            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // Once the fragment has no activity, the result is dropped entirely and the refresh
            // spinner is left as it is.
            if (getActivity() != null) {
                // Make sure we dismiss the loading dialog
                LoadingDialog d = (LoadingDialog) getActivity().getSupportFragmentManager()
                                                               .findFragmentByTag("LoadingDialog");
                if (d != null && d.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                }

                // A login failure is recognized by comparing the message with the localized
                // invalid-credentials string; that branch leaves the list untouched and only
                // prompts for login.
                if (response.success) {
                    // Cast the documents
                    try {
                        // hasLoaded is set before setUpView so that its guard passes, and it stays
                        // true even if the view setup below throws.
                        hasLoaded = true;
                        apiDocuments = (ArrayList<LibraryDocument>) response.data;
                        setUpView();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                        // Calling setUpView again with a null list shows the empty message instead
                        // of a half-built list.
                        apiDocuments = null;
                        setUpView();
                    }
                }
                else if (!response.success && response.message != null &&
                        response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                        getActivity() != null) {
                    // Prompt for login and do nothing else
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                }
                else {
                    // Show the no items message
                    Log.e(TAG, "GetDocumentsTask failed: " + response.message);
                    // A failed fetch replaces the shown list with the no-items message once a load
                    // has succeeded; before that, setUpView returns early.
                    apiDocuments = null;
                    setUpView();
                }

                // Stop the refresh indicator
                ptrLayout.setRefreshing(false);
            }
        }

        /**
         * Holds the tenant code and the requested document count for one fetch.
         */
        public class Args {
            public String tenantCode;
            public int count;

            public Args(String tenantCode, int count) {
                this.tenantCode = tenantCode;
                this.count = count;
            }
        }
    }
}
