/*
 * Lets the user choose which notifications to get for one discussion: "all", "mine" or "none".
 * onCreate colors the labels, reads the user's contact key for the tenant and the "DiscussionKey"
 * extra, then starts GetSubscriptionTask, which checks the row that matches the stored option.
 * Each row click stores its choice in subscriptionType, sends it through SubscribeTask and moves
 * the check mark at once. Because subscriptionType is shared with SubscribeTask, a choice made
 * while an update is still running is sent when that update ends.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunitySettingsActivity extends BaseActivity {

    private static final String TAG =  "CommSettingsActivity";


    /**
     * Clickable rows; each click sends one option.
     */
    private RelativeLayout allRow;
    private RelativeLayout mineRow;
    private RelativeLayout noneRow;

    /**
     * Check marks; resetToggles hides all three before one is shown.
     */
    private ImageView allToggle;
    private ImageView mineToggle;
    private ImageView noneToggle;

    private TextView description;

    private TextView allLabel;
    private TextView mineLabel;
    private TextView noneLabel;

    private GetSubscriptionTask getSubscriptionTask;
    private SubscribeTask subscribeTask;
    private String tenantCode;
    private String contactKey;
    private String discussionKey;
    /**
     * The user's latest choice, set on each click and compared by SubscribeTask.onPostExecute to
     * decide whether to send again.
     */
    private String subscriptionType;
    /**
     * Option reported by the server: "" when the JSON fails to parse or has no SubscriptionOption.
     */
    private String existingSubOption;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.community_settings_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            final ActionBar actionBar = getSupportActionBar();
            setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());

            allRow = (RelativeLayout) findViewById(R.id.allRow);
            mineRow = (RelativeLayout) findViewById(R.id.mineRow);
            noneRow = (RelativeLayout) findViewById(R.id.noneRow);

            allToggle = (ImageView) findViewById(R.id.allToggle);
            mineToggle = (ImageView) findViewById(R.id.mineToggle);
            noneToggle = (ImageView) findViewById(R.id.noneToggle);

            description = (TextView) findViewById(R.id.notificationHeading);

            allLabel = (TextView) findViewById(R.id.allLabel);
            mineLabel = (TextView) findViewById(R.id.mineLabel);
            noneLabel = (TextView) findViewById(R.id.noneLabel);

            // Reads the selected organization again; here it is the same object as org.
            int brandingColor = getApplicationManager().getSelectedOrg().getMainColor();

            allLabel.setTextColor(brandingColor);
            mineLabel.setTextColor(brandingColor);
            noneLabel.setTextColor(brandingColor);

            tenantCode = org.getTenantCode();
            // The contact key is stored separately for each tenant code.
            contactKey = PreferencesManager.getSelfContactKey(this, tenantCode);
            discussionKey = getIntent().getStringExtra("DiscussionKey");
            // The fetch starts before the click listeners exist; its reply resets the marks
            // whenever it arrives, even after a tap.
            getSubscription(contactKey, discussionKey);

            allRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request goes out before the marks change, so the mark moves even when
                    // updateSubscription drops the request.
                    subscriptionType = "all";
                    updateSubscription(contactKey, discussionKey, subscriptionType);
                    resetToggles();
                    allToggle.setVisibility(View.VISIBLE);

                }
            });

            mineRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscriptionType = "mine";
                    updateSubscription(contactKey, discussionKey, subscriptionType);
                    resetToggles();
                    mineToggle.setVisibility(View.VISIBLE);

                }
            });

            noneRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscriptionType = "none";
                    updateSubscription(contactKey, discussionKey, subscriptionType);
                    resetToggles();
                    noneToggle.setVisibility(View.VISIBLE);

                }
            });
        }

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Hides every mark; callers then show exactly one.
     */
    private void resetToggles() {
        allToggle.setVisibility(View.INVISIBLE);
        mineToggle.setVisibility(View.INVISIBLE);
        noneToggle.setVisibility(View.INVISIBLE);
    }


    /**
     * Starts at most one SubscribeTask at a time, guarded on the task's status.
     */
    private void updateSubscription(String contactKey, String discussionKey, String subscriptionType) {
        // While an earlier update is still RUNNING this request is dropped. The click handlers
        // still move the check mark afterwards, and the earlier update sends the latest choice
        // when it ends.
        if (subscribeTask == null || !subscribeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

            // The tenant code comes from the currently selected organization, not from the
            // tenantCode field.
            Organization org = getApplicationManager().getSelectedOrg();

            subscribeTask = new SubscribeTask(this);
            SubscribeTask.Args args = subscribeTask.new Args(org.getTenantCode(), contactKey, discussionKey, subscriptionType);
            // execute uses AsyncTask's default serial executor, so this queues behind other tasks
            // started the same way.
            subscribeTask.execute(args);
        }
    }


    public class SubscribeTask extends AsyncTask<SubscribeTask.Args, Void, NetworkResponse> {

        private Context context;
        /**
         * The option this task sent; it stays "" until doInBackground runs.
         */
        private String subType = "";

        public SubscribeTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            subType = args.subscriptionOption;

            return NetworkManager.getInstance().registerForCommunityNotifications(context, args.tenantCode, args.contactKey, args.discussionKey, args.subscriptionOption);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // Both branches only log, so the check mark stays where the click put it.
            if (response.success) {
                try {
                    Log.d(TAG, "User subbscription updated to: " + subType);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse subscription response: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "SubscribeTask failed: " + response.message);
            }

            // A choice made while this update ran was dropped: send it now (this task still
            // counts as running until onPostExecute returns)
            if (!subType.equals(subscriptionType)) {
                // Example: "mine" is sending when the user taps "none". That request was dropped,
                // so subType "mine" differs from subscriptionType "none". Clearing the field skips
                // the RUNNING check and lets "none" go out.
                subscribeTask = null;
                updateSubscription(contactKey, discussionKey, subscriptionType);
            }
        }


        protected class Args {

            public String tenantCode;
            public String contactKey;
            public String discussionKey;
            public String subscriptionOption;

            public Args(String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.discussionKey = discussionKey;
                this.subscriptionOption = subscriptionOption;
            }
        }
    }



    /**
     * Uses the same guard as updateSubscription; onCreate is its only caller here.
     */
    private void getSubscription(String contactKey, String discussionKey) {

        if (getSubscriptionTask == null || !getSubscriptionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            Organization org = getApplicationManager().getSelectedOrg();

            getSubscriptionTask = new GetSubscriptionTask(this);
            GetSubscriptionTask.Args args = getSubscriptionTask.new Args(org.getTenantCode(), contactKey ,discussionKey);
            getSubscriptionTask.execute(args);
        }
    }



    /**
     * Fetches the stored option for this contact and discussion and shows it as the check mark.
     */
    public class GetSubscriptionTask extends AsyncTask<GetSubscriptionTask.Args, Void, NetworkResponse> {

        private Context context;

        public GetSubscriptionTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getCommunityNotificationStatus(context, args.tenantCode, args.contactKey, args.discussionKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (response.success) {

                // The data is expected to be a JSON string; null data is logged and the marks stay
                // unchanged.
                String json = (String)response.data;
                if (json == null) {
                    Log.d(TAG, "Profile data not loaded yet; aborting view setup");
                } else if (json != null) {
                    JSONObject jsonObj = null;
                    try {
                        // A parse error leaves jsonObj null, so existingSubOption stays "" and the
                        // marks are untouched.
                        jsonObj = new JSONObject(json);
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
                    }

                    existingSubOption = "";
                    if (jsonObj != null) {
                        // A missing key gives an empty string, and the marks are left as they are.
                        existingSubOption = jsonObj.optString("SubscriptionOption");
                        if (existingSubOption.length() > 0) {
                            resetToggles();
                            // The match ignores case, so "ALL" checks the all row; any other
                            // non-empty value, such as "daily", checks none.
                            if (existingSubOption.equalsIgnoreCase("all")) {
                                allToggle.setVisibility(View.VISIBLE);
                            }
                            else if (existingSubOption.equalsIgnoreCase("mine")) {
                                mineToggle.setVisibility(View.VISIBLE);
                            }
                            else {
                                noneToggle.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "GetSubscriptionTask response was null");
                }
            } else {
                Log.e(TAG, "GetSubscriptionTask failed: " + response.message);
            }
        }

        /**
         * Built through a task instance, as in getSubscriptionTask.new Args(...).
         */
        protected class Args {
            public String tenantCode;
            public String contactKey;
            public String discussionKey;
            public Args(String tenantCode, String contactKey, String discussionKey) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.discussionKey = discussionKey;
            }
        }
    }


}
