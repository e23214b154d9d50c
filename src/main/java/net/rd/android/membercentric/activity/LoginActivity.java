/*
 * Shows a login form styled with the selected organization's colors, name and logo, and runs
 * sign-in as a chain of AsyncTasks. A login attempt reads the two text fields and runs
 * AuthenticateTask, which gets a token and then the user's profile; on success it saves the
 * credentials and profile details through PreferencesManager. Next, CheckCodeOfConductTask or
 * GetCommunitiesTask runs, depending on the profile's terms-agreement value, and the
 * code-of-conduct check either opens ConductActivity or hands off to GetCommunitiesTask, which
 * opens MainActivity. A loading dialog tagged "LoadingDialog" is shown before authentication and
 * removed on each failure path and by the last two tasks.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;

import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies getApplicationManager and a cancelTasks hook that this
 * class overrides to stop its own tasks.
 */
public class LoginActivity extends BaseActivity
{
    private static final String TAG = "LoginActivity";

    /**
     * Organization selected in the application manager when the screen is created; when it is
     * null, only an error toast is shown and no listeners are attached.
     */
    private Organization org;

    /**
     * Set when the activity was started with the FromCodeOfConduct extra, the same case in which
     * the stored-credential login below is skipped.
     */
    private boolean noAutoLogin = false;
    /**
     * Replaced by each login attempt and kept so that cancelTasks can cancel the authentication
     * still in flight.
     */
    private AuthenticateTask authenticateTask;
    /**
     * Cancelled and cleared by cancelTasks when it is non-null.
     */
    private GetCommunitiesTask getCommunitiesTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Don't do the fade-in if the "noFade" extra was passed
        if (getApplicationManager().isBrandedVersion() && !getIntent().getBooleanExtra("noFade", false)) {
            // Only branded builds animate the entrance, and only when the intent does not carry
            // noFade set to true.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }

        setContentView(R.layout.login_activity);

        org = getApplicationManager().getSelectedOrg();

        // Keeps the keyboard hidden when the screen opens, even though the form has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Apply the organization colors/name/logo
        TextView orgName = (TextView)findViewById(R.id.loginFormOrganizationName);
        TextView brandedName = (TextView)findViewById(R.id.loginFormBrandedName);
        EditText username = (EditText)findViewById(R.id.loginFormUsername);
        EditText password = (EditText)findViewById(R.id.loginFormPassword);
        ImageView logo = (ImageView)findViewById(R.id.loginFormLogo);
        ImageView background = (ImageView)findViewById(R.id.loginFormBackgroundImage);
        Button loginButton = (Button)findViewById(R.id.loginFormButtonOK);
        ImageButton cancelButton = (ImageButton)findViewById(R.id.loginFormButtonCancel);
        Button forgotPasswordButton = (Button)findViewById(R.id.loginFormForgotPasswordButton);

        // Try to allow auto-login, but not if we just came from the code of conduct screen
        if (getIntent().getBooleanExtra("FromCodeOfConduct", false)) {
            this.noAutoLogin = true;
        } else if (org != null) {
            // Credentials are stored per tenant code. When the saved pair passes isValid, both
            // fields are filled first, because attemptLogin reads its values back from the
            // EditTexts, not from creds.
            UserCredentials creds = PreferencesManager.getCredentials(this, org.getTenantCode());

            if (creds.isValid()) {
                this.noAutoLogin = false;
                username.setText(creds.username);
                password.setText(creds.password);
                // execute calls AuthenticateTask.onPreExecute at once on this thread, so the
                // offline toast or the loading dialog appears during onCreate, before the styling
                // below is applied.
                attemptLogin();
            }
        }

        // Without an organization the form stays unstyled and no button or editor listeners are
        // attached, so this screen cannot start a login.
        if (org == null) {
            Log.e(TAG, "No organization found! Tenant may not be published, or app configuration may be incorrect.");
            Toast.makeText(this, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
        }
        else {
            // Empty text and the literal string null are both treated as no branded name, so the
            // view is hidden instead of showing the word null.
            if (org.getBrandedName() != null && org.getBrandedName().length() > 0 && !org.getBrandedName().equals("null")) {
                brandedName.setText(org.getBrandedName());
                brandedName.setTextColor(org.getHlColor());
                brandedName.setVisibility(View.VISIBLE);
            }
            else {
                brandedName.setVisibility(View.GONE);
            }

            // Load logo if there is one, otherwise load shortname
            String url = org.getLogoUrl();
            // getLogoUrl must not return null here, since length() is called on it directly. An
            // empty URL hides the logo and shows the short name, if there is one.
            if (url.length() > 0) {
                // Picasso loads the image asynchronously; the view is made visible right away,
                // before the image arrives.
                Picasso.with(this).load(url).into(logo);
                logo.setVisibility(View.VISIBLE);
                orgName.setVisibility(View.GONE);
            }
            else {
                logo.setVisibility(View.GONE);
                if (org.getShortName() != null) {
                    orgName.setText(org.getShortName());
                    orgName.setVisibility(View.VISIBLE);
                }
            }

            // If a specific color was defined, use it.  Otherwise use the SVG mask with main and HL colors.
            if (org.getBackgroundColor() != 0) {
                // A background color of 0 means none was set; any nonzero int, such as opaque
                // white 0xFFFFFFFF, is painted as a flat color.
                background.setBackgroundColor(org.getBackgroundColor());
            }
            else {
                try {
                    // The SVG is drawn through a PictureDrawable, and software rendering is forced
                    // because hardware-accelerated views do not draw Pictures on older platform
                    // versions.
                    background.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.login_mask);
                    PictureDrawable pic = svg.createPictureDrawable();
                    pic.setDither(true);
                    background.setImageDrawable(pic);
                } catch (Exception e) {
                    // A parse failure loses only the mask image; the gradient below is still set
                    // as the background.
                    Log.e(TAG, "Exception caught while creating background SVG");
                }
                // The mask image sits in front of this gradient, which runs from the highlight
                // color on the left edge to the main color on the right.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {org.getHlColor(), org.getMainColor()});
                gd.setDither(true);
                // setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    background.setBackground(gd);
                }
                else {
                    background.setBackgroundDrawable(gd);
                }
            }

            // Set buttons to HL color
            loginButton.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
            // SRC_ATOP tints each button's existing background with the highlight color while
            // keeping the drawable's shape and transparency.
            cancelButton.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
            forgotPasswordButton.setTextColor(org.getHlColor());

            // Create click handlers
            loginButton.setOnTouchListener(new View.OnTouchListener() {
                // Login starts on touch-down, not on release. Returning true consumes every event,
                // so the button's own click and pressed-state handling never runs, and ACTION_UP
                // reapplies the tint.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Restore button to normal color
                        view.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                    else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        attemptLogin();
                    }
                    return true;
                }
            });

            // finish returns to the activity that started this one; in branded builds this button
            // is hidden below.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Close this activity to return to the previous activity
                    finish();
                }
            });

            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    forgotPasswordButtonTapped();
                }
            });

            // KEYCODE_ENTER is passed as the action ID that goes with the label; the listener
            // below does not test for that ID.
            password.setImeActionLabel(getString(R.string.LoginOKButtonText), KeyEvent.KEYCODE_ENTER);
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    // The condition is true for IME_ACTION_DONE, for any action delivered without
                    // a KeyEvent, and for any key event whose code is Enter; only then is the
                    // event reported as handled.
                    boolean handled = false;

                    // Attempt login on the Done action or when enter was pressed
                    if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                        attemptLogin();
                        handled = true;
                    }

                    return handled;
                }
            });

            // Branded version has no cancel button
            if (getApplicationManager().isBrandedVersion()) {
                cancelButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void attemptLogin()
    {
        // Credentials are rebuilt from the on-screen fields on every attempt, so callers must fill
        // the fields first, as the auto-login in onCreate does.
        EditText username = (EditText)findViewById(R.id.loginFormUsername);
        EditText password = (EditText)findViewById(R.id.loginFormPassword);
        UserCredentials creds = new UserCredentials(
                username.getText().toString(),
                password.getText().toString()
        );

        // Credentials that fail UserCredentials.isValid only show a short toast and start no task.
        if (creds.isValid()) {
            // Each attempt replaces authenticateTask, so cancelTasks can cancel only the most
            // recent one.
            this.authenticateTask = new AuthenticateTask(this);
            // Args is an inner class of the inner task, so it is created through the task instance
            // with authenticateTask.new. The tenant code and key come from the application
            // manager's selected org, not from the org field.
            AuthenticateTask.Args args = authenticateTask.new Args(creds, getApplicationManager().getSelectedOrg().getTenantCode(), getApplicationManager().getSelectedOrg().getHlIAMKey());
            this.authenticateTask.execute(args);
        }
        else {
            Toast.makeText(this, R.string.LoginMessageEmptyField, Toast.LENGTH_SHORT).show();
        }
    }

    private void forgotPasswordButtonTapped()
    {
        // Every failure ends in the same unable-to-load toast. A null selected org is caught by
        // the outer catch. A null URL throws at startsWith, is swallowed, and leaves uri null.
        try {
            // Attempt to get the URL, or display an error message
            String url = getApplicationManager().getSelectedOrg().getPasswordRecoveryUrl();
            Uri uri = null;

            try {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }

                uri = Uri.parse(url);
            } catch (Exception e) {
                // DO NOTHING
            }

            if (uri != null) {
                // ACTION_VIEW hands the URI to whichever app handles it; if none does,
                // startActivity throws and the outer catch shows the toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            else {
                Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void cancelTasks() {
        // cancel(true) may interrupt a running doInBackground, and a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no follow-up task or navigation happens. The
        // fields are nulled, so a second call does nothing.
        if (authenticateTask != null) {
            authenticateTask.cancel(true);
            authenticateTask = null;
        }
        if (getCommunitiesTask != null) {
            getCommunitiesTask.cancel(true);
            getCommunitiesTask = null;
        }
        super.cancelTasks();
    }

    /**
     * Logs in on a background thread and, when that succeeds, fetches the profile; onPostExecute
     * stores the results and picks the next task. As an inner class it calls activity methods such
     * as getApplicationManager directly.
     */
    public class AuthenticateTask extends AsyncTask<AuthenticateTask.Args, Void, NetworkResponse>
    {
        /**
         * The activity passed in by attemptLogin; it is handed on to the network calls and
         * preference writes.
         */
        private Context context;
        /**
         * Set in onPreExecute when offline; it makes doInBackground return null and onPostExecute
         * do nothing.
         */
        private boolean abort = false;
        /**
         * Copied from Args in doInBackground and read again in onPostExecute to save the
         * credentials and choose the next task's tenant.
         */
        private UserCredentials creds;
        private String tenantCode;
        private String iamKey;

        public AuthenticateTask(Context context)
        {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The online check runs on the UI thread before any work. The dialog is shown only
            // when a request will really be made, and later steps find it again by its
            // LoadingDialog tag.
            if (!getApplicationManager().isOnline()) {
                Toast.makeText(context, R.string.ErrorNoConnection, Toast.LENGTH_SHORT).show();
                this.abort = true;
            }
            else {
                // Show loading dialog
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoggingIn)).show(getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected NetworkResponse doInBackground(AuthenticateTask.Args... args)
        {
            // Stays null when aborted; onPostExecute checks abort before it touches the response.
            NetworkResponse resp = null;
            // Only args[0] is read, so execute needs at least one Args; any extra ones are
            // ignored.
            if (!this.abort) {
                // Extract arguments
                this.creds = args[0].creds;
                this.tenantCode = args[0].tenantCode;
                this.iamKey = args[0].iamKey;

                // Attempt login
                AuthToken token = AuthenticationManager.getInstance().getToken(context, this.iamKey, this.creds, this.tenantCode);
                // getToken blocks on this worker thread. A non-null token leads to a profile
                // request whose response, success or failure, is what onPostExecute receives; a
                // null token becomes a failed response carrying the invalid-credentials message.
                if (token != null) {
                    // On success, retrieve the user's profile
                    resp = NetworkManager.getInstance().getUserProfileJson(context, this.tenantCode, null, false, true);
                }
                else {
                    resp = new NetworkResponse(false, getString(R.string.LoginMessageInvalidCredentials));
                }
            }
            return resp;
        }

        /**
         * Runs on the UI thread. The credentials are saved before the profile body is parsed, so a
         * profile that fails to parse still leaves them stored for the next auto-login.
         */
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);
            if (!this.abort) {
                if (response.success) {
                    Organization org = getApplicationManager().getSelectedOrg();

                    // Save the credentials and flag the organization list for a refresh
                    PreferencesManager.setCredentials(LoginActivity.this, org.getTenantCode(), creds);
                    getApplicationManager().setRefreshOrgList(true);

                    // Log event with Flurry
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("TenantCode", org.getTenantCode());
                    FlurryAgent.logEvent("User logged in", params);

                    // Parse the response JSON body to get what we need
                    String json;
                    JSONObject root;
                    try {
                        // response.data must be the raw JSON text; a non-String value makes the
                        // cast throw and is handled like malformed JSON.
                        json = (String)response.data;

                        // Convert response to JSON
                        root = new JSONObject(json);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to parse response JSON: " + e.getMessage());
                        // commitAllowingStateLoss removes the dialog even after the activity state
                        // was saved; the getActivity check skips a dialog that is no longer
                        // attached.
                        LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                        if (d != null && d.getActivity() != null) {
                            getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                        }
                        Toast.makeText(LoginActivity.this, R.string.ErrorUnableToLoadProfile, Toast.LENGTH_SHORT).show();
                        // Returning here leaves the user on the login form, with the credentials
                        // already saved.
                        return;
                    }

                    // Update app config
                    PreferencesManager.setLoggedInAsUsername(context, tenantCode, creds.username);
                    // optString gives an empty string, never null, for a missing DisplayName.
                    PreferencesManager.setLoggedInAsDisplayName(context, tenantCode, root.optString("DisplayName"));

                    // Choose the large picture if it is defined, otherwise the thumbnail
                    String photoUrl = (root.has("LargePictureUrl") && root.opt("LargePictureUrl") != null && root.optString("LargePictureUrl").length() > 0) ?
                        root.optString("LargePictureUrl") :
                        root.optString("PictureUrl");
                    // photoUrl is LargePictureUrl when that key exists with non-empty text, and
                    // PictureUrl otherwise. For example, a LargePictureUrl of "" falls back to
                    // PictureUrl, and a missing PictureUrl gives an empty string.
                    PreferencesManager.setLoggedInAsPhoto(context, tenantCode, photoUrl);
                    String contactKey = root.optString("ContactKey");
                    PreferencesManager.setSelfContactKey(context, tenantCode, contactKey);

                    // Check if the user agreed to the terms
                    String codeAcceptedDate = root.optString("AgreedToTermsDateTime");
                    // optString never returns null, so the null test only guards; a JSON null
                    // shows up as the text null. Empty text, that text or the exact timestamp
                    // string compared here all send the flow through the code-of-conduct check,
                    // and any other value goes straight to loading communities.
                    if (codeAcceptedDate == null || codeAcceptedDate.equalsIgnoreCase("null") || codeAcceptedDate.length() <= 0 || codeAcceptedDate.equals("0001-01-01T00:00:00Z")) {
                        // The loading dialog stays open across this hand-off, and the next task
                        // removes it. The tenant code is the one this task read from its Args.
                        CheckCodeOfConductTask task = new CheckCodeOfConductTask(LoginActivity.this, tenantCode);
                        CheckCodeOfConductTask.Args args = task.new Args(tenantCode);
                        task.execute(args);
                    }
                    else {
                        GetCommunitiesTask task = new GetCommunitiesTask(LoginActivity.this);
                        GetCommunitiesTask.Args args = task.new Args(tenantCode);
                        task.execute(args);
                    }
                }
                else {
                    // Dismiss the loading dialog
                    LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                    // On failure the dialog shown in onPreExecute is removed and the response's
                    // message is shown, such as the invalid-credentials text set in
                    // doInBackground.
                    if (d != null && d.getActivity() != null) {
                        getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                    }
                    Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Bundles the values for one execute call, keeping the tenant code and key together with
         * the credentials.
         */
        public class Args {
            public UserCredentials creds;
            public String tenantCode;
            public String iamKey;

            public Args(UserCredentials creds, String code, String key) {
                this.creds = creds;
                this.tenantCode = code;
                this.iamKey = key;
            }
        }
    }

    /**
     * Sends a push-notification registration for a tenant and contact and only logs the outcome;
     * it shows no UI and starts no further task.
     */
    public class RegisterDeviceTask extends AsyncTask<RegisterDeviceTask.Args, Void, NetworkResponse>
    {
        private Context context;

        public RegisterDeviceTask(Context context)
        {
            super();
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(RegisterDeviceTask.Args... args)
        {
            // Extract args
            String tenantCode = args[0].tenantCode;
            String contactKey = args[0].contactKey;
            int unreadMessageCount = args[0].unreadMessageCount;
            boolean isBranded = args[0].isBranded;
            String androidId = args[0].androidId;

            // Register for push notifications
            return NetworkManager.getInstance().registerForNotifications(context, tenantCode, contactKey, unreadMessageCount, isBranded, androidId);
        }

        /**
         * Success and failure are both only logged, so nothing on screen changes; the response
         * must be non-null here.
         */
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);
            if (response.success) {
                // Do nothing and just log it
                Log.d(TAG, "RegisterDeviceTask succeeded");
            }
            else {
                // Print error
                Log.e(TAG, "RegisterDeviceTask failed: " + response.message);
            }
        }

        public class Args {
            public String tenantCode;
            public String contactKey;
            public int unreadMessageCount;
            public boolean isBranded;
            public String androidId;

            public Args(String tenantCode, String contactKey, int unreadMessageCount, boolean isBranded, String androidId) {
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.unreadMessageCount = unreadMessageCount;
                this.isBranded = isBranded;
                this.androidId = androidId;
            }
        }
    }

    /**
     * Last step of the login chain: loads the user's communities and then opens MainActivity
     * whatever the result.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse>
    {
        private Context context;

        public GetCommunitiesTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only args[0] is read; unlike CheckCodeOfConductTask, this task's constructor takes
            // no tenant code.
            String tenantCode = args[0].tenantCode;
            return NetworkManager.getInstance().getMyCommunities(context, tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);

            // Hide the loading dialog
            LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            // The dialog is removed before navigating so it does not stay over MainActivity; the
            // null check covers the case where CheckCodeOfConductTask already removed it.
            if (d != null && d.getActivity() != null) {
                getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }

            if (response.success) {
                // Store the communities we were successfully able to load
                try {
                    // The unchecked cast throws only when data is not an ArrayList, and element
                    // types are not checked. Any exception is logged, and navigation still goes
                    // ahead.
                    ArrayList<Community> list = (ArrayList<Community>)response.data;
                    getApplicationManager().setMyCommunities(list);
                } catch (Exception e) {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());
                    // The stack trace is printed only when the exception has no message, since the
                    // log line above then carries no detail.
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Dev error
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
            }

            // MainActivity is started on success and failure alike; a failed load only means the
            // communities were not stored.
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);

            // If this is not a branded version, finish this activity
            if (!getApplicationManager().isBrandedVersion()) {
                // In branded builds this activity is not finished and stays on the back stack
                // under MainActivity.
                finish();
            }
        }

        public class Args {
            public String tenantCode;

            public Args(String code) {
                tenantCode = code;
            }
        }
    }

    /**
     * Asks the server whether this tenant requires the code of conduct: true opens ConductActivity
     * and finishes this screen, and false continues to GetCommunitiesTask.
     */
    public class CheckCodeOfConductTask extends AsyncTask<CheckCodeOfConductTask.Args, Void, NetworkResponse>
    {
        private Context context;
        /**
         * Tenant code kept from the constructor for the GetCommunitiesTask hand-off; the request
         * itself uses the code from Args.
         */
        private String tenantCode;

        public CheckCodeOfConductTask(Context context, String code)
        {
            super();
            this.context = context;
            this.tenantCode = code;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args)
        {
            // Check if the user needs to accept the code of conduct for this tenant
            Args a = args[0];
            return NetworkManager.getInstance().checkIfCodeOfConductIsRequired(context, a.tenantCode);
        }

        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);

            // Hide the loading dialog
            LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (d != null && d.getActivity() != null) {
                getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
            }

            if (response.success) {
                try {
                    // A non-Boolean data value makes the cast throw, and a null value makes the
                    // unboxing in the if throw. Both are only logged, leaving the user on the
                    // login form with the dialog gone and no toast.
                    Boolean termsAreRequired = (Boolean) response.data;

                    if (termsAreRequired) {
                        // Launch the Code of Conduct screen
                        Intent intent = new Intent(getBaseContext(), ConductActivity.class);
                        // ConductActivity is started from the base context, and this screen is
                        // then finished so it does not remain behind it.
                        startActivity(intent);
                        finish();
                    } else {
                        // context is the LoginActivity passed in by AuthenticateTask, so the next
                        // task keeps using the same activity.
                        GetCommunitiesTask task = new GetCommunitiesTask(context);
                        GetCommunitiesTask.Args args = task.new Args(this.tenantCode);
                        task.execute(args);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Received a success response, but could not convert response to boolean: " + e.getMessage());
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Log it and tell the user, who can log in again
                Log.e(TAG, "CheckCodeOfConductTask failed: " + response.message);
                // The dialog has already been removed, so the user stays on this form and can
                // submit it again.
                Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_SHORT).show();
            }
        }

        public class Args {
            public String tenantCode;

            public Args(String code) {
                this.tenantCode = code;
            }
        }
    }
}
