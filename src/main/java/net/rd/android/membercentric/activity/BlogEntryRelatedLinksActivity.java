/*
 * Shows a blog entry's related links in a fragment while the selected organization's contacts load
 * in the background. onCreate styles the toolbar with the organization's color, starts the
 * contacts load, then puts the fragment in the stub with the "idx" intent extra as its argument.
 * The activity keeps a single contacts list, exposed by getContacts. A successful load fills that
 * list in place and redraws the fragment if it is resumed. If no organization is selected, only
 * the toolbar is set up and neither the load nor the fragment starts.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.fragment.BlogEntryRelatedLinksFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class BlogEntryRelatedLinksActivity extends BaseActivity {

    private static final String TAG = "BlogEntryRelatedLinksActivity";

    private GetContactsTask getContactsTask = null;
    private ArrayList<Person> contacts = new ArrayList<>();

    private BlogEntryRelatedLinksFragment fragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            final ActionBar actionBar = getSupportActionBar();
            setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());


            // Started before the fragment is added, so the reply can arrive before or after the
            // fragment resumes; onPostExecute redraws only a resumed fragment.
            loadContacts(false);


            fragment = new BlogEntryRelatedLinksFragment();
            Bundle args = new Bundle();
            // A missing "idx" extra is passed on as 0.
            args.putInt("idx", getIntent().getIntExtra("idx", 0));
            fragment.setArguments(args);

            // replace drops whatever fragment sat in the stub; commit schedules the change rather
            // than running it at once.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment,"BlogEntryRelatedLinksFragment").commit();
        }
    }


    //<editor-fold desc="Network">
    private void loadContacts(boolean forceRefresh) {
        // Relies on a selected organization, which onCreate has already checked before calling
        // this.
        Organization org = getApplicationManager().getSelectedOrg();

        getContactsTask = this.new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), forceRefresh);
        // THREAD_POOL_EXECUTOR runs this load in parallel instead of queueing it behind other
        // tasks on AsyncTask's default serial executor.
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * The same list throughout: a successful load fills it in place.
     */
    public ArrayList<Person> getContacts() {
        return contacts;
    }
    //</editor-fold>

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the activity; every other item is left to the base class.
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

    //<editor-fold desc="GetContactsTask">
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {

        private Context context;

        public GetContactsTask(Context context) {
            this.context = context;
        }


        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // The third argument is fixed at false; only forceRefresh varies, and onCreate passes
            // false.
            return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (response.success) {
                try {
                    // The cast checks only that data is an ArrayList, not its element types. On
                    // failure the previous list is kept.
                    // Filled in place (the fragment holds this list), then the fragment checks again
                    contacts.addAll((ArrayList<Person>) response.data);
                    if (fragment != null && fragment.isResumed()) {
                        fragment.setUpView();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());

                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Only an exact match with the invalid-credentials string prompts for login; any
                // other failure is only logged and the list stays as it was.
                if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    promptForLogin(BlogEntryRelatedLinksActivity.this);
                } else {
                    Log.e(TAG, "GetContactsTask failed: " + response.message);
                }
            }
        }


        /**
         * Inner class of the task, so it is built through a task instance, as in
         * getContactsTask.new Args(...).
         */
        protected class Args {

            public String tenantCode;
            public boolean forceRefresh;


            public Args(String tenantCode, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }

        }

    }
    //</editor-fold>

}
