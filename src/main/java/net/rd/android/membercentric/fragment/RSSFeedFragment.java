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

import com.pkmmte.pkrss.Article;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.RSSDetailActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.EllipsizingTextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;

/**
 * Fragment used with a list of RSS feed items from a URL
 */
public class RSSFeedFragment extends BaseFragment {
    private static final String TAG = "RSSFeedFragment";

    // Argument Data
    private String url;
    private String name;

    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;
    /**
     * This list is replaced wholesale by each successful response. setUpView hands it to the
     * application manager, and the detail and pager screens index into that shared list.
     */
    private ArrayList<Article> rssItems = new ArrayList<>();

    // Async Tasks
    private GetArticlesTask getArticlesTask;
    // A load cancelled at pause before it delivered; onResume starts it again.
    private GetArticlesTask pausedTask;

    /**
     * Called when the fragment is created. Reads the feed URL and name from the arguments.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false); // We DO NOT have a custom options menu controlled by this fragment

        // Grab the incoming arguments
        url = getArguments().getString("URL");
        name = getArguments().getString("Name");
    }

    /**
     * Returns the layout's view.
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        // Placeholder path: no list is set up and no fetch is started.
        if (org == null || container == null) {
            fragmentView = new View(getActivity());
        } else {
            // Setup view
            fragmentView = inflater.inflate(R.layout.rss_feed_activity, container, false);
            noItems = (TextView) fragmentView.findViewById(R.id.rssFeedNoItems);
            ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
            listView = (ListView) fragmentView.findViewById(R.id.rssFeedListView);
            // The noItems view is shown by the ListView while no adapter or an empty adapter is
            // set.
            listView.setEmptyView(noItems);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Rows are tagged with the article id as a decimal string, written with the
                    // same "%d" format as the adapter. The lookup goes by id rather than position
                    // because a sponsorship header shifts every row's position by one.
                    String strId = v.getTag().toString();
                    int idx = -1;
                    for (int t = 0; t < rssItems.size(); t++) {
                        Article art = rssItems.get(t);
                        String artId = String.format("%d", art.getId());
                        if (artId.equals(strId)) {
                            idx = t;
                            break;
                        }
                    }

                    // idx stays -1 when no article matches the tag, and then nothing opens.
                    if (idx >= 0) {
                        Intent intent = new Intent(getActivity(), RSSDetailActivity.class);
                        // idx is a position in the list passed to setRSSItems, which
                        // RSSPagerFragment reads to select its starting page.
                        intent.putExtra("idx", idx);  // Send along the selected RSS index
                        intent.putExtra("Name", name);
                        startActivity(intent);
                    }
                }
            });

            // A pull-to-refresh reload passes false, so the swipe spinner shows progress instead
            // of the modal dialog.
            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // Reload the feed items
                    getArticles(false);
                }
            });
            ptrLayout.setColorSchemeColors(org.getMainColor());

            // Call to see if we need to inject a premium feature header
            FrameLayout f = super.configureSponsorship(inflater, org, null);
            // The header is added here, before setUpView sets the adapter. Older ListView versions
            // require headers to be added before setAdapter.
            if (f != null) {
                listView.addHeaderView(f);
            }

            // Request the RSS items for this screen
            getArticles(true);
        }

        return fragmentView;
    }

    /**
     * Called when the Fragment is paused; cancels any running tasks.
     */
    @Override
    public void onPause() {
        // Cancelling the task means its onPostExecute is not called, so the views are not touched
        // after the pause. A load that has not delivered ends here as onPostExecute ends it
        // (loading dialog, spinner) and onResume starts it again.
        pausedTask = getArticlesTask != null && getArticlesTask.getStatus() != AsyncTask.Status.FINISHED ? getArticlesTask : null;
        cancelTasks();
        if (pausedTask != null) {
            LoadingDialog ld = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (ld != null && ld.getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ld).commitAllowingStateLoss();
            }
            ptrLayout.setRefreshing(false);
        }
        super.onPause();
    }

    /**
     * Called when the Fragment resumes; starts again a load the pause cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pausedTask != null) {
            getArticles(pausedTask.asModal);
            pausedTask = null;
        }
    }

    /**
     * Configure the onscreen views with the loaded RSS items
     */
    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        // The items are published to the application manager before the list is bound. This keeps
        // the positions sent to the detail screens in step with the list on screen.
        if (org != null && getActivity() != null) {
            // Set the RSS items
            getApplicationManager().setRSSItems(rssItems);

            // Add the RSS items into the list view
            if (rssItems != null && !rssItems.isEmpty()) {
                // rssItems can be null here if the response data was null.
                listView.setAdapter(new RSSFeedAdapter(getActivity(), R.layout.rss_feed_list_item, rssItems, getApplicationManager().getSelectedOrg()));
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            } else {
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Kick off an async task to retrieve RSS feed data
     *
     * @param asModal boolean - controls if the loading message should show
     */
    private void getArticles(boolean asModal) {
        if (getActivity() != null) {
            // Each call creates a new task. The field keeps only the latest one, so cancelTasks
            // cancels only that task.
            getArticlesTask = new GetArticlesTask(getActivity(), asModal);

            // Send along the feed URL & execute
            GetArticlesTask.Args args = getArticlesTask.new Args(url);
            // Args is an inner class, so it has to be created through the task instance.
            getArticlesTask.execute(args);
        }
    }

    /**
     * Cancels the outbound async tasks when the fragment pauses
     */
    protected void cancelTasks() {
        // Cancel the GetArticlesTask
        if (getArticlesTask != null) {
            getArticlesTask.cancel(true);
            getArticlesTask = null;
        }
    }

    /**
     * AsyncTask used to grab RSS feed details
     */
    public class GetArticlesTask extends AsyncTask<GetArticlesTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public GetArticlesTask(Context ctx, boolean isModal) {
            context = ctx;
            asModal = isModal;
        }

        /**
         * Before starting background thread show the loading screen
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Using dialog or SwipeToRefresh?
            if (getActivity() != null && asModal) {
                // Set the dialog
                LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.DialogMessageLoading));
                // The "LoadingDialog" tag is how onPostExecute finds and removes this dialog.
                loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }

        /**
         * Fetches the RSS feed in the background.
         */
        @Override
        protected NetworkResponse doInBackground(GetArticlesTask.Args... params) {
            // Grab the URL
            GetArticlesTask.Args args = params[0];
            // Only the first argument is used.
            String url = args.feedUrl;
            return NetworkManager.getInstance().getRSS(context, url);
        }

        /**
         * A callback that is run after the async task is complete.
         *
         * @param response A {@link net.rd.android.membercentric.api.NetworkResponse} with the results of the task
         */
        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Update the loading screen
            if (getActivity() != null) {
                // Cancel dialog?
                LoadingDialog ld = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                // commitAllowingStateLoss lets the dialog be removed even when the activity has
                // already saved its state, where a plain commit would throw.
                if (ld != null && ld.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(ld)
                            .commitAllowingStateLoss();
                }

                // Handle response
                if (response.success) {
                    try {
                        // The cast is unchecked: element types are not verified. Data that is not
                        // an ArrayList throws, and the catch keeps the previous list. Either way
                        // the spinner is stopped after this block.
                        rssItems = (ArrayList<Article>) response.data;

                        // Setup the view
                        setUpView();
                    } catch (Exception e) {
                        setUpView();
                    }
                } else {
                    // Failed to load RSS items
                    Log.e(TAG, "GetArticlesTask failed: " + response.message);
                    // On failure the previously loaded items stay, and the view is rebuilt from
                    // them.
                    setUpView();
                }

                // Stop refresh spinner
                ptrLayout.setRefreshing(false);
            }
        }

        /**
         * Carries the feed URL into doInBackground.
         */
        public class Args {
            public String feedUrl;

            public Args(String url) {
                feedUrl = url;
            }
        }
    }

    /**
     * Custom array adapter that handles lists of PKRSS Article entities.
     */
    private class RSSFeedAdapter extends ArrayAdapter<Article> {
        /**
         * Adapter rows are tagged with the article id, which onItemClick matches against rssItems.
         */
        private int resource;
        private Organization org;

        public RSSFeedAdapter(Context context, int resource, ArrayList<Article> rssItems, Organization selectedOrg) {
            super(context, resource, rssItems);
            this.resource = resource;
            this.org = selectedOrg;
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view we want.
         * @param convertView The old view to reuse, if possible.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get current item
            Article item = getItem(position);

            LinearLayout view;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflate view
                view = new LinearLayout(getContext());
                // A new row is a LinearLayout wrapper with the item layout inflated inside it.
                // Reused rows are cast back to LinearLayout, which relies on every convertView
                // coming from this branch.
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, view, true);
            } else {
                view = (LinearLayout) convertView;
            }

            // Lookup view for data population
            TextView tvTitle = (TextView)
                    view.findViewById(R.id.rssTitle);
            TextView tvDate = (TextView) view.findViewById(R.id.rssDate);
            EllipsizingTextView tvBody = (EllipsizingTextView)
                    view.findViewById(R.id.rssBody);

            // Populate the data into the template view using the data object
            tvTitle.setText(item.getTitle());
            tvTitle.setTextColor(org.getMainColor());

            // Set the date field
            if (item.getDate() > 0) {
                tvDate.setText(new DateTime(item.getDate(),
                        DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a"));
                // Visibility is set in both branches because a recycled row may have been hidden
                // for an undated item.
                tvDate.setVisibility(View.VISIBLE);
            } else {
                tvDate.setVisibility(View.GONE);
            }

            // First try to use the content block because it contains (probably) more text, otherwise use the description block
            String text = "";
            if (item.getContent() != null && item.getContent().length() > 0) {
                text = item.getContent();
            } else if (item.getDescription() != null && item.getDescription().length() > 0) {
                text = item.getDescription();
            }

            // Strip any HTML from the feed text
            text = Jsoup.parse(text).text();
            // The text has been parsed to plain text, which strips tags and decodes entities. Rows
            // show no HTML formatting.
            tvBody.setText(text);
            // The preview is limited to four lines by the ellipsizing view.
            tvBody.setMaxLines(4);

            // Items in the list view are tagged with the id of their article
            // - we'll use this identifier later when setting the active index
            view.setTag(String.format("%d", item.getId()));

            // Return the view
            return view;
        }
    }
}
