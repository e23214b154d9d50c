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
import net.rd.android.membercentric.fragment.BlogEntryCommentsFragment;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

/**
 * Hosts the comments fragment for one blog entry and loads the org's contacts alongside it. The
 * fragment reads them via getContacts().
 */
public class BlogEntryCommentsActivity extends BaseActivity {
	
	//reused objects
    private static final String TAG = "BlogCommAct";
	
	private GetContactsTask getContactsTask = null;
	
	/**
	 * Stays empty until GetContactsTask succeeds. Readers may see the empty list if they ask
	 * before the task finishes.
	 */
	private ArrayList<Person> contacts = new ArrayList<Person>();	
	
	private BlogEntryCommentsFragment fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);
        
        //get toolbar object and set it as actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Organization org = getApplicationManager().getSelectedOrg();
        
        if (org != null) {
        	ActionBar ab = getSupportActionBar();
            setUpActionBar(ab, getTitle().toString(), org.getMainColor());
            
            //load contacts
            loadContacts(false);
            
            //set up fragment
            fragment = new BlogEntryCommentsFragment();
            // Defaults to 0 when the caller omits "idx".
            Bundle args = new Bundle();
            args.putInt("idx", getIntent().getIntExtra("idx", 0));  //must pass blog entry index position
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment, "BlogEntryCommentsFragment").commit();
        }
	}
	
	
	/**
     * Load contacts either from cached data or fresh from API
     * @param forceRefresh
     */
    private void loadContacts(boolean forceRefresh) {
    	// Assumes a selected org. It is only called from onCreate after the null check.
    	Organization org = getApplicationManager().getSelectedOrg();
    	
    	getContactsTask = new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), forceRefresh);
        // The thread pool lets this run in parallel with other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }
    
    /**
     * Get contacts previously retrieved from `getContacts` request
     * @return
     */
    public ArrayList<Person> getContacts() {
    	// The same list throughout: a successful load fills it in place.
    	return this.contacts;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	
    /* ========================================================================
     * GetContactsTask
     * ======================================================================== */	
    
    /**
     * Usage:
     * 		getContactsTask = new GetContactsTask(this);
     *      GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), forceRefresh);
     *      getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
     */
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse> {

        private Context context;
        
        //args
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
        protected NetworkResponse doInBackground(GetContactsTask.Args... params) {
            Args args = params[0];   
            
            return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
        }
        
        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            
            // Assumes getContacts always returns a response object.
            if (response.success) {
            	try {
            		// If data is not an ArrayList, the cast throws and is caught, and the previous
            		// contacts are kept. The element type is not checked here.
            		// Filled in place (the fragment holds this list), then the fragment checks again
            		contacts.addAll((ArrayList<Person>)response.data);
            		if (fragment != null && fragment.isResumed()) {
            			fragment.setUpView();
            		}
            	}
            	catch (Exception e) {
            		Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
            		if (e.getMessage() == null)
                		e.printStackTrace();
            	}
            }
            else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                promptForLogin(BlogEntryCommentsActivity.this);
            }
            else {
            	Log.e(TAG, "GetContactsTask failed: " + response.message);
            }
        }
    }
}
