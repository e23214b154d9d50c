package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Locale;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoginPromptDialog;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;
import net.rd.android.membercentric.util.Tools;

/**
 * Convenience wrapper for activities 
 */
public abstract class BaseActivity extends ActionBarActivity {

	private static final String TAG = "BaseActivity";
	
	//data
	private AuthenticateTask authenticateTask;
	
	//constants
	protected static final String TAG_LOADING_DIALOG = "LoadingDialog";
	protected static final String TAG_YES_NO_DIALOG = "YesNoDialog";
	protected static final String TAG_ERROR_DIALOG = "ErrorDialog";
	protected static final String TAG_LOGIN_DIALOG = "LoginPromptDialog";
	
	
	/**
	 * Access the Application Manager
	 * @return
	 */
	protected ApplicationManager getApplicationManager() {
		return ApplicationManager.getInstance();
	}

	/**
	 * To ensure each activity remains in a consistent state, this base implementation
	 * will catch situations in which selected org data is missing (likely due to a 
	 * memory data purge on the device) and reset to the base state, returning to the
	 * loader activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//ensure org data is valid
		if (	getApplicationManager().getSelectedOrg() == null 
				&& !(this instanceof LoaderActivity) 
				&& !(this instanceof OrgListActivity)
				&& !(this instanceof LoginActivity)
		) {
			Log.w(TAG, "Org data cannot be found; returning to base state");
			Intent intent = new Intent(this, LoaderActivity.class);
			// NO_HISTORY keeps LoaderActivity out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			// The subclass onCreate still runs after this returns, so every subclass must check
			// for a null org itself before using it.
			finish();
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onPause() {
		// Cancelling here means a pending login never reaches onPostExecute. Its token and
		// credentials are not stored if the user leaves mid-request.
		cancelTasks();
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Ends the session onStart began, so a pause without a stop keeps it running.
		FlurryAgent.onEndSession(this);
		
		super.onStop();
	}
	
	/**
	 * Displays a prompt to the user to supply login credentials for the selected org
	 * @param context
	 */
	public void promptForLogin(Context context) {
		try {
			// Shows the uppercased tenant code before the message, e.g. tenant "abc" gives "ABC "
			// plus the login-failed text. A null org or tenant code is caught below, and no prompt
			// is shown.
			DialogFragment dialog = LoginPromptDialog.newInstance(getApplicationManager().getSelectedOrg().getTenantCode().toUpperCase(Locale.getDefault()) + " " + getString(R.string.DialogMessageLoginFailed));
			dialog.show(getSupportFragmentManager(), TAG_LOGIN_DIALOG);
		}
		catch (Exception e) {
			Log.w(TAG, "Tried to prompt for re-login, but an error occurred: " + e.getMessage());
			// The stack trace is printed only when there is no message, since the log line above
			// would then carry nothing useful.
			if (e.getMessage() == null) 
				e.printStackTrace();
		}
	}
	
	/**
	 * Attempts to retrieve AuthToken via AuthenticationManager for Org corresponding to value stored in ApplicationManager.selectedOrg and user-supplied username/password
	 * @param un
	 * @param pw
	 */
	public void retryLogin(String un, String pw) {
		try {
			// Only the latest task is kept, so cancelTasks cancels just that one.
			authenticateTask = new AuthenticateTask(this);

			// Args is an inner class of the task, so it must be created through the task instance.
			AuthenticateTask.Args args = authenticateTask.new Args(
					new UserCredentials(un, pw),
					getApplicationManager().getSelectedOrg().getHlIAMKey(),
					getApplicationManager().getSelectedOrg().getTenantCode()
					);
			authenticateTask.execute(args);
		}
		catch (Exception e) {
			Log.w(TAG, "Unable to retry login: " + e.getMessage());
			if (e.getMessage() == null) 
				e.printStackTrace();
		}
	}
	

	
	/**
	 * The subtitle defaults to null (left unchanged) and the close icon to off.
	 */
	protected void setUpActionBar(ActionBar ab, String title, int color) {
		setUpActionBar(ab, title, null, color);
	}
	
	protected void setUpActionBar(ActionBar ab, String title, String subtitle, int color) {
		setUpActionBar(ab, title, subtitle, color, false);
	}
	
	protected void setUpActionBar(ActionBar ab, String title, String subtitle, int color, boolean showCloseButton) {
		if (ab != null) {
    		// A null or empty title or subtitle leaves the action bar's current value in place.
    		if (title != null && title.length() > 0)
    			ab.setTitle(title);
    		
			if (subtitle != null && subtitle.length() > 0)
				ab.setSubtitle(subtitle);
			
			ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            // Replaces the default up arrow with a close icon; home still acts as up.
            if (showCloseButton)
            	ab.setHomeAsUpIndicator(R.drawable.ic_action_close);
            ab.setBackgroundDrawable(new ColorDrawable(color));
            
            // Status bar coloring needs API 21. On older devices only the action bar gets the
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	Window window = getWindow();

            	// draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
            	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            	// finally change the color
            	window.setStatusBarColor(Tools.getDarkenedColor(color));
            }
    	}
	}
	
    protected void cancelTasks() {
    	if (authenticateTask != null) {
    		authenticateTask.cancel(true);
			authenticateTask = null;
    	}
    }
    
	/* ========================================================================
	 * AuthenticateTask
	 * ======================================================================== */	
	
	/**
	 * Usage:
	 * 		authenticateTask = new AuthenticateTask(<activity context>);
	 * 		AuthenticateTask.Args args = authenticateTask.new Args(UserCredentials creds, String iamKey, String tenantCode)
	 * 		authenticateTask.execute(args);
	 */
	public class AuthenticateTask extends AsyncTask<AuthenticateTask.Args, Void, AuthToken> {

		private UserCredentials creds;
		private String tenantCode;
		private String iamKey;
		private Context context;
		
		public AuthenticateTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected AuthToken doInBackground(AuthenticateTask.Args... params) {
			// Only the first Args is read; any extra arguments are ignored.
			Args args = params[0];
			creds = args.creds;
			tenantCode = args.tenantCode;
			iamKey = args.iamKey;
			
			// Runs off the main thread. A null token means authentication failed.
			return AuthenticationManager.getInstance().getToken(context, iamKey, creds, tenantCode);
		}
		
		@Override
		protected void onPostExecute(AuthToken token) {
			super.onPostExecute(token);
			
			if (token != null) {
				//login successful
				Organization org = getApplicationManager().getSelectedOrg();
				
				//store credentials & authToken
				PreferencesManager.setCredentials(BaseActivity.this, org.getTenantCode(), creds);
				PreferencesManager.setAuthToken(context, org.getTenantCode(), token);
				
				// Flags the org list to reload on its next display, now that login state has
				// changed.
				getApplicationManager().setRefreshOrgList(true);
				
				Toast.makeText(BaseActivity.this, getString(R.string.LoginMessageSuccess), Toast.LENGTH_SHORT).show();
			}
			else {
				//show error msg
				Toast.makeText(BaseActivity.this, getString(R.string.ErrorLoginFailed), Toast.LENGTH_SHORT).show();
			}
		}
		
		public class Args {
			public UserCredentials creds;
			public String iamKey;
			public String tenantCode;
			
			public Args(UserCredentials creds, String iamKey, String tenantCode) {
				this.creds = creds;
				this.iamKey = iamKey;
				this.tenantCode = tenantCode;
			}
		}
		
	}

}
