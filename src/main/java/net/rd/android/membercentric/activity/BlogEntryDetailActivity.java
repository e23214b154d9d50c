/*
 * Shows blog entries in a pager fragment that starts at the position given by the "idx" extra, and
 * loads the user's contacts in the background for other code to read through getContacts.
 * launchEditActivity opens BlogEntryComposeActivity for a result; when that reports an edited
 * entry was published, the stored entry at that index is marked published and this screen closes.
 * Without a selected organization neither the contacts nor the pager are loaded.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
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
import net.rd.android.membercentric.fragment.BlogEntriesPagerFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

public class BlogEntryDetailActivity extends BaseActivity {

    private static final String TAG = "BlogEntryDetailActivity";
    /**
     * Lets onActivityResult recognize the result coming back from the editor.
     */
    private static final int EDIT_REQUEST_CODE = 1593;

    private GetContactsTask getContactsTask = null;
    /**
     * Starts empty and is replaced only when GetContactsTask succeeds, so getContacts returns an
     * empty list before that or after a failure.
     */
    private ArrayList<Person> contacts = new ArrayList<Person>();

    private BlogEntriesPagerFragment pagerFragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragmentstub);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            ActionBar ab = getSupportActionBar();
            setUpActionBar(ab, getTitle().toString(), org.getMainColor());
            loadContacts(false);

            pagerFragment = new BlogEntriesPagerFragment();
            Bundle args = new Bundle();
            // Without an "idx" extra the pager opens at the first entry, position 0.
            args.putInt("idx", getIntent().getIntExtra("idx", 0));
            pagerFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, pagerFragment, "BlogEntriesPagerFragment").commit();
        }
    }

    private void loadContacts(boolean forceRefresh) {
        Organization org = getApplicationManager().getSelectedOrg();
        getContactsTask = new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), forceRefresh);
        // Runs on the thread pool so the contacts load is not queued behind other AsyncTasks on
        // the default serial executor.
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    public ArrayList<Person> getContacts() {
        return contacts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Forwards the deletion only while the pager fragment is visible; otherwise the call does
     * nothing.
     */
    public void deleteItemAt(int idx) {
        if (pagerFragment != null && pagerFragment.isVisible()) {
            pagerFragment.deleteItemAt(idx);
        }
    }

    /**
     * The extra keys must match the ones BlogEntryComposeActivity reads in onCreate; a non-null
     * blogKey puts the editor in edit mode.
     */
    public void launchEditActivity(int idx, String blogKey, String title, String body, String communityKey, String viewPermission, String commentPermission) {
        Intent intent = new Intent(BlogEntryDetailActivity.this, BlogEntryComposeActivity.class);
        intent.putExtra("idx", idx);
        intent.putExtra("BlogKey", blogKey);
        intent.putExtra("Title", title);
        intent.putExtra("Body", body);
        intent.putExtra("CommunityKey", communityKey);
        intent.putExtra("ViewPermission", viewPermission);
        intent.putExtra("CommentPermission", commentPermission);
        startActivityForResult(intent, EDIT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, such as a cancelled edit or a save without publishing, leaves this
        // screen open.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {
            //Opened from editing activity
            boolean wasPublished = intent.getBooleanExtra("WasPublished", false);
            int idx = intent.getIntExtra("idx", -1);

            if (wasPublished) {
                //Update entry in application manager when published
                if (idx > -1) {
                    getApplicationManager().getBlogEntry(idx).setPublished(true);
                }
                //If was edited hit published
                finish();
            }
        }
    }

    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {
        private Context context;

        protected class Args {
            public String tenantCode;
            public boolean forceRefresh;

            public Args(String tenantCode, boolean forceRefresh) {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }
        }

        public GetContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (response.success) {
                try {
                    // A data object that is not an ArrayList throws here and is logged, leaving
                    // the previous contacts list in place.
                    contacts = (ArrayList<Person>) response.data;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
                    // The stack trace is printed only when the exception has no message, since the
                    // log line above would then say nothing.
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                BlogEntryDetailActivity.this.promptForLogin(BlogEntryDetailActivity.this);
            } else {
                Log.e(TAG, "GetContactsTask failed: " + response.message);
            }
        }
    }
}
