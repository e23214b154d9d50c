package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Tweet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Fragment used to display a list of tweets from an org's Twitter feeds
 */
public class TwitterFeedFragment extends BaseFragment {
    private static final String TAG = "TwitterFeedFragment";

    // Argument Data
    String intentUrl;
    /**
     * Feed URL and display name from the arguments. The URL is parsed only when a fetch starts.
     */
    String intentName;

    // UI goodies
    private SwipeRefreshLayout ptrLayout;
    private ListView listView;
    private TextView noItems;

    // Data items
    private ArrayList<Tweet> tweets = new ArrayList<Tweet>();

    // Async tasks
    private GetTweetsTask getTweetsTask;
    // A load cancelled at pause before it delivered; onResume starts it again.
    private GetTweetsTask pausedTask;

    /**
     * Called when the fragment is created. Reads the feed URL and name from the arguments.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false); // We DO NOT have a custom options menu controlled/inflated by this fragment

        // Grab argument data
        intentUrl = getArguments().getString("URL");
        intentName = getArguments().getString("Name");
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
        if (org == null || container == null) {
            // Placeholder path: no list is set up and no fetch is started.
            fragmentView = new View(getActivity());
        } else {
            // Setup view
            fragmentView = inflater.inflate(R.layout.twitter_feed_activity, container, false);
            ptrLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.ptr_layout);
            listView = (ListView) fragmentView.findViewById(R.id.twitterFeedListView);
            noItems = (TextView) fragmentView.findViewById(R.id.twitterFeedNoItems);
            // The noItems view is shown by the ListView while no adapter or an empty adapter is
            // set.
            listView.setEmptyView(noItems);

            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // A pull-to-refresh reload passes false, so the swipe spinner shows progress
                // instead of the modal dialog.
                public void onRefresh() {
                    // Reload the tweets
                    getTweets(false);
                }
            });
            ptrLayout.setColorSchemeColors(org.getMainColor());

            // Call to see if we need to inject a premium feature header
            FrameLayout f = super.configureSponsorship(inflater, org, null);
            // The header is added before setUpView sets the adapter, as older ListView versions
            // require.
            if (f != null) {
                listView.addHeaderView(f);
            }

            // The first load shows the modal loading dialog.
            getTweets(true);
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
        pausedTask = getTweetsTask != null && getTweetsTask.getStatus() != AsyncTask.Status.FINISHED ? getTweetsTask : null;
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
            getTweets(pausedTask.asModal);
            pausedTask = null;
        }
    }

    /**
     * Configure the onscreen views with the loaded tweets
     */
    @Override
    public void setUpView() {
        // Only the activity is checked here. The adapter gets whatever org is currently selected.
        if (getActivity() != null) {
            // Add the Tweets items into the list view
            if (tweets != null && !tweets.isEmpty()) {
                TweetAdapter adapter = new TweetAdapter(getActivity(), R.layout.twitter_feed_list_item, tweets,
                        getApplicationManager().getSelectedOrg());
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            } else {
                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Kick off an async task to retrieve Twitter feed data
     *
     * @param asModal boolean - controls if the loading message should show
     */
    private void getTweets(boolean asModal) {
        if (getActivity() != null) {
            URL url;
            try {
                // A null or malformed URL is logged and no task starts, so no loading dialog is
                // shown.
                url = new URL(intentUrl);
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse URL: " + intentUrl);
                return;
            }

            // Kick off the actual getTweetsTask that pulls down the tweets
            getTweetsTask = new GetTweetsTask(getActivity(), asModal);

            // Send along the feed URL & execute
            GetTweetsTask.Args args = getTweetsTask.new Args(url);
            // Args is an inner class, so it is created through the task instance.
            getTweetsTask.execute(args);
        }
    }

    /**
     * Cancels the outbound async tasks when the fragment pauses
     */
    protected void cancelTasks() {
        // Cancel the GetTweetsTask
        if (getTweetsTask != null) {
            getTweetsTask.cancel(true);
            getTweetsTask = null;
        }
    }

    /**
     * AsyncTask used to grab the tweets of a Twitter feed
     */
    public class GetTweetsTask extends AsyncTask<GetTweetsTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean asModal;

        public GetTweetsTask(Context ctx, boolean isModal) {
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
         * Fetches the tweets in the background.
         */
        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first argument is used.
            Args args = params[0];
            return NetworkManager.getInstance().getTweets(context, args.url);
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
                if (ld != null && ld.getActivity() != null) {
                    // commitAllowingStateLoss lets the dialog be removed even when the activity
                    // has already saved its state.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(ld)
                            .commitAllowingStateLoss();
                }

                // Handle response
                if (response.success) {
                    try {
                        // The cast is unchecked. Data that is not an ArrayList throws, and the
                        // catch keeps the previous list. The spinner is stopped after this block
                        // either way.
                        tweets = (ArrayList<Tweet>) response.data;

                        // Setup the view
                        setUpView();
                    } catch (Exception e) {
                        setUpView();
                    }
                } else {
                    // Failed to load Tweet items
                    Log.e(TAG, "GetTweetsTask failed: " + response.message);
                    // On failure the previously loaded tweets stay, and the view is rebuilt from
                    // them.
                    setUpView();
                }

                // Stop refresh spinner
                ptrLayout.setRefreshing(false);
            }
        }

        /**
         * Holds the URL already parsed in getTweets, so doInBackground never sees an unparsed
         * string.
         */
        protected class Args {
            public URL url;

            public Args(URL url) {
                this.url = url;
            }
        }
    }

    /**
     * Binds tweets to rows, coloring them with the selected org's main and highlight colors.
     */
    private class TweetAdapter extends ArrayAdapter<Tweet> {
        private int resource;
        private Organization org;

        public TweetAdapter(Context context, int resource, ArrayList<Tweet> tweets, Organization selectedOrg) {
            super(context, resource, tweets);
            this.resource = resource;
            org = selectedOrg;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get current item
            Tweet item = getItem(position);

            LinearLayout view;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflate view
                view = new LinearLayout(getContext());
                // A new row is a LinearLayout wrapper with the item layout inflated into it.
                // Reused rows are cast back to LinearLayout, which relies on every convertView
                // coming from this branch.
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, view, true);
            } else {
                view = (LinearLayout) convertView;
            }

            // Lookup view for data population
            TextView tvTitle = (TextView) view.findViewById(R.id.tweetTitle);
            TextView tvBody = (TextView) view.findViewById(R.id.tweetBody);
            // The link color is set on every bind, so recycled rows never keep another org's
            // color.
            tvBody.setLinkTextColor(org.getHlColor());

            // Populate the data into the template view using the data object
            tvTitle.setText(new DateTime(item.getPostedAt(),
                    DateTimeZone.getDefault()).toString("MMM d 'at' h:mm a"));
            // The title line shows the posting time in the device's default zone, not the tweet
            // text, with the same pattern as the RSS screens.
            tvTitle.setTextColor(org.getMainColor());
            tvBody.setText(item.getMessage());

            // Return the completed view to render on screen
            return view;
        }
    }
}
