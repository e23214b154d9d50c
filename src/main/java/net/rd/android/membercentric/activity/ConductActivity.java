/*
 * Shows the selected organization's code of conduct in a WebView and makes the member accept or
 * decline it before going on. onStart fetches the text with GetCodeOfConductTask, whose result is
 * stored in code and rendered by setUpView; setUpView also wires the two buttons and is rerun from
 * onResume. Accept chains two tasks: AcceptCodeOfConductTask, then GetCommunitiesTask, which saves
 * the communities and opens MainActivity. Decline, back and up all clear the tenant's cached data,
 * and decline also restarts LoginActivity in a fresh task.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;

public class ConductActivity extends BaseActivity {
	
	private final static String TAG = "ConductActivity";
	
	/**
	 * Raw HTML of the code of conduct. It stays empty until GetCodeOfConductTask succeeds, so
	 * earlier setUpView calls load an empty page.
	 */
	private String code = "";
	private WebView wv;
	private Button btnAccept;
	private Button btnDecline;
	
	/**
	 * Each call to getCodeOfConduct or acceptCodeOfConduct replaces these with a new instance,
	 * since an AsyncTask can be executed only once.
	 */
	private GetCodeOfConductTask getCodeOfConductTask;
	private AcceptCodeOfConductTask acceptCodeOfConductTask;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_code_of_conduct);

        wv = (WebView) findViewById(R.id.loginConductText);
        wv.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		boolean handled = false;
                // Returning true stops the WebView from loading the link itself. Only web, tel and
                // mailto links are handed to an outside app; any other URL returns false and loads
                // inside the WebView. The tel and mailto tests check the prefix without the colon.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles the link (e.g. no phone or mail app)
                        Toast.makeText(view.getContext(), R.string.ErrorMissingFeature, Toast.LENGTH_LONG).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        btnAccept = (Button) findViewById(R.id.loginConductButtonAccept);
        btnDecline = (Button) findViewById(R.id.loginConductButtonDecline);
        
        // SRC_ATOP tints the existing button backgrounds with the accept and reject colours while
        // keeping their shape.
        btnAccept.getBackground().setColorFilter(getResources().getColor(R.color.AcceptButton), PorterDuff.Mode.SRC_ATOP);
        btnDecline.getBackground().setColorFilter(getResources().getColor(R.color.RejectButton), PorterDuff.Mode.SRC_ATOP);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// This runs on every start, so the text is fetched again each time the activity returns to
		// the front. The task is asynchronous, so the setUpView call right after it still renders
		// the previous value of code.
		getCodeOfConduct();
		
		setUpView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		//Retrieve and update the code
		setUpView();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Up clears the cached tenant data the same way back does, then closes this
	        	// screen.
	        	logout();
	    		ConductActivity.this.finish();
	    		handled = true;
	            break;	
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
        }
        return handled;
    }
	
	@Override
	public void onBackPressed() {
	    // super.onBackPressed finishes the activity before logout runs; logout still needs the
	    // selected org to be set.
	    super.onBackPressed();
	    logout();
	}
	
	
	/**
	 * Does nothing without a selected organization, leaving the buttons without listeners.
	 * Otherwise it rebinds both listeners and reloads the WebView from the current code, so
	 * repeated calls from onStart, onResume and the fetch task only redo the same work.
	 */
	public void setUpView(){
		Organization org = getApplicationManager().getSelectedOrg();
		if(org != null){
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						acceptAndLoadMain(v);
					}catch(Exception e){
						// Failures are only logged; the stack trace is printed only when the
						// exception carries no message to log.
						Log.e(TAG, "Exception caught while attempting to accept code of conduct and load main activity: " + e.getMessage());
						if(e.getMessage() == null)
							e.printStackTrace();
					}
				}
	        });
			
			btnDecline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						loadLogin(v);
					}catch(Exception e){
						Log.e(TAG, "Exception caught while attempting to reload the login activity: " + e.getMessage());
						if(e.getMessage() == null)
							e.printStackTrace();
					}
				}
	        });
			
			// The pattern is the four characters backslash, r, backslash, n, not a real line
			// break, so a body holding that literal text between a and b becomes ab. The
			// placeholder [Tenant.TenantFullName] is then replaced by the org's short name.
			code = code.replace("\\r\\n", "");
			code = code.replace("[Tenant.TenantFullName]", org.getShortName());
			// A transparent background lets the layout behind the page show through.
			wv.setBackgroundColor(Color.TRANSPARENT);
			wv.loadData(code, "text/html", null);
		
		}
	}
	
    public void loadLogin(View view){
    	// Clears the tenant's stored preferences, the network cache and the in-memory tenant data,
    	// the same steps as logout, and flags the org list for refresh. The selected org must be
    	// non-null, because its tenant code is read twice.
    	PreferencesManager.clearCachedData(this, getApplicationManager().getSelectedOrg().getTenantCode());
		
		getApplicationManager().setRefreshOrgList(true);
		NetworkManager.getInstance().clearAllCachedData(getApplicationManager().getSelectedOrg().getTenantCode());
		
		//Remove from memory
		getApplicationManager().destroyAllCachedTenantData();

	    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
	    // NEW_TASK with CLEAR_TASK removes every activity in the current task, this one included,
	    // so back from the login screen cannot return here. The FromCodeOfConduct extra marks the
	    // origin for LoginActivity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.putExtra("FromCodeOfConduct", true);
	    startActivity(intent);
	}
    
    public void acceptAndLoadMain(View view) {
    	
    	//Execute the accept code of conduct service; once it succeeds, its task loads the communities and goes to the main activity.
    	acceptCodeOfConduct();
    	
    }
    
    private void logout(){
    	PreferencesManager.clearCachedData(this, getApplicationManager().getSelectedOrg().getTenantCode());
		
		getApplicationManager().setRefreshOrgList(true);
		NetworkManager.getInstance().clearAllCachedData(getApplicationManager().getSelectedOrg().getTenantCode());
		
		//Remove from memory
		getApplicationManager().destroyAllCachedTenantData();
    }

    private void getCodeOfConduct(){
    	getCodeOfConductTask = new GetCodeOfConductTask(this);
		GetCodeOfConductTask.Args args = getCodeOfConductTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode());
		getCodeOfConductTask.execute(args);
    }
    
    /**
     * The status returned straight after execute is RUNNING. execute marks the task as running
     * before it returns, and the task can only finish later on the main thread.
     */
    public AsyncTask.Status acceptCodeOfConduct(){
    	acceptCodeOfConductTask = new AcceptCodeOfConductTask(this);
    	AcceptCodeOfConductTask.Args args = acceptCodeOfConductTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode());
    	acceptCodeOfConductTask.execute(args);
			
    	return acceptCodeOfConductTask.getStatus();
    	
    }
    

	public class GetCodeOfConductTask extends AsyncTask<GetCodeOfConductTask.Args, Void, NetworkResponse> {
		private Context context;
		
		public GetCodeOfConductTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			return NetworkManager.getInstance().getCodeOfConduct(context, args.tenantCode);
		}
	   
		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			// On failure code keeps its previous value and the page is left as it was.
			if(response.success){
				code = String.valueOf(response.data);
				setUpView();
			}
    	}
		
		public class Args{
			public String tenantCode;
			
			public Args(String tenantCode){
				this.tenantCode = tenantCode;
			}
		}
		
	}
	
	public class AcceptCodeOfConductTask extends AsyncTask<AcceptCodeOfConductTask.Args, Void, NetworkResponse> {
		private Context context;
		
		public AcceptCodeOfConductTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			return NetworkManager.getInstance().acceptCodeOfConduct(context, args.tenantCode);
		}
	   
		@Override
		protected void onPostExecute(NetworkResponse response) {
		
			super.onPostExecute(response);
			
			// A failure shows the server message; success loads the communities of the selected
			// organization, then opens MainActivity.
			if(!response.success){
				Toast.makeText(ConductActivity.this, response.message, Toast.LENGTH_SHORT).show();
			}else{
				GetCommunitiesTask getCommunitiesTask = new GetCommunitiesTask(ConductActivity.this);
				// The tenant code is read again from the selected org, not taken from this task's
				// Args.
				getCommunitiesTask.execute(getCommunitiesTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode()));
			}
		}
		
		public class Args{
			public String tenantCode;
			
			public Args(String tenantCode){
				this.tenantCode = tenantCode;
			}
		}
	}
	
	public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse> {
			private Context context;
			
			public GetCommunitiesTask(Context context) {
				this.context = context;
			}
			
			@Override
			protected NetworkResponse doInBackground(Args... params) {
				Args args = params[0];
				return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
			}
		   
			@Override
			protected void onPostExecute(NetworkResponse response) {
				super.onPostExecute(response);
				
				//Dismiss the loading dialog if it is showing
				LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
		    	// commitAllowingStateLoss lets the removal go through even after the activity
		    	// state has been saved, where commit would throw.
		    	if(d != null && d.getActivity() != null)
		    		getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
		    	
				if(response.success){
					try{ 
						@SuppressWarnings("unchecked")
						ArrayList<Community> communities = (ArrayList<Community>)response.data;
						getApplicationManager().setMyCommunities(communities);
					}catch(Exception e){
						Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());
						if(e.getMessage() == null)
							e.printStackTrace();
					}
		    	}else{
		    		Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
		    	}
				// MainActivity opens whether or not the communities loaded; a failure is only
				// logged.
				Intent intent = new Intent(ConductActivity.this, MainActivity.class);
		    	startActivity(intent);
		    	// In the branded build this activity stays on the back stack under MainActivity;
		    	// otherwise it is finished.
		    	if(!getApplicationManager().isBrandedVersion()){
					ConductActivity.this.finish();
				}
			}
			
			public class Args{
				public String tenantCode;
				
				public Args(String tenantCode){
					this.tenantCode = tenantCode;
				}
			}
	}
	
}
