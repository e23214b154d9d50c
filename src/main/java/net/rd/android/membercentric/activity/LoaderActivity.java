/*
 * Serves as the splash screen that reads the launch extras, fetches the tenant catalog off the
 * main thread, and then decides which screen comes next. onCreate copies the extras into fields
 * and starts a LaunchTask. The task's background step calls NetworkManager.getTenantCatalog, and
 * its onPostExecute matches the tenant code against the application's org list and stores the
 * matching org. It then checks the stored credentials, builds a back stack of screens, starts the
 * target screen and finishes. Tapping the logo cancels the running task and starts a new one.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;

public class LoaderActivity extends BaseActivity {

    private static final String TAG = "LoaderActivity";

    /**
     * Launch extras are captured once in onCreate; LaunchTask.onPostExecute reads
     * intentSelectedFragment from here when it picks the destination.
     */
    private String intentTenantCode = null;
    private String intentNotificationTenantCode = null;
    private String intentSelectedFragment = null;
    private boolean intentForceUpdate = false;

    /**
     * Holds the task currently in flight so that a logo tap can cancel it before starting a
     * replacement.
     */
    private LaunchTask launchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the layout draw behind the status bar, which is then made transparent; this
            // only runs on API 21 and above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ImageView img = (ImageView)findViewById(R.id.loaderSplashScreenLogo);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restart the launch task.
                if (launchTask != null) {
                    // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the
                    // superseded task never starts an activity.
                    launchTask.cancel(true);
                }
                // A restart always uses intentTenantCode, even when the first launch came from
                // GCMTenantCode.
                launchTask = new LaunchTask(LoaderActivity.this, intentTenantCode);
                launchTask.execute();

            }
        });

        ImageView text = (ImageView)findViewById(R.id.loaderSplashScreenText);
        ImageView subText = (ImageView)findViewById(R.id.loaderSplashScreenSubtext);

        text.setVisibility(View.GONE);
        subText.setVisibility(View.GONE);

        // Each extra is removed right after it is read, so later reads of this activity's intent
        // no longer see it.
        if (getIntent() != null) {
            intentTenantCode = getIntent().getStringExtra("TenantCode");
            // Remove the extra
            getIntent().removeExtra("TenantCode");
            intentNotificationTenantCode = getIntent().getStringExtra("GCMTenantCode");
            getIntent().removeExtra("GCMTenantCode");
            intentSelectedFragment = getIntent().getStringExtra("SelectedItem");
            getIntent().removeExtra("SelectedItem");
            intentForceUpdate = getIntent().getBooleanExtra("ForceUpdate", false);
            getIntent().removeExtra("ForceUpdate");
        } else {
            Log.v(TAG, "Has no launch intent");
        }

        // The notification tenant code takes precedence over TenantCode. If both are null, the
        // task receives null and routes to the org list unless the build is branded.
        if (intentNotificationTenantCode != null) {
            launchTask = new LaunchTask(LoaderActivity.this, intentNotificationTenantCode);
            launchTask.execute();
        } else {
            launchTask = new LaunchTask(LoaderActivity.this, intentTenantCode);
            launchTask.execute();
        }
    }

    private class LaunchTask extends AsyncTask<Void, Void, NetworkResponse> {
        private Context context;
        private String tenantCode;
        private boolean isBrandedVersion;

        public LaunchTask(Context context, String tenantCode) {
            this.context = context;
            this.tenantCode = tenantCode;

            // The branding flag is captured here for doInBackground; onPostExecute queries the
            // ApplicationManager again instead.
            isBrandedVersion = getApplicationManager().isBrandedVersion();
        }

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            NetworkResponse resp;

            Log.v(TAG, "Calling getTenantCatalog() for tenant code " + getApplicationManager().getTenantCode());

            // A branded build asks for its own configured tenant; otherwise no alternate tenant
            // code is passed.
            if (isBrandedVersion) {
                resp = NetworkManager.getInstance().getTenantCatalog(context, true, getApplicationManager().getTenantCode());
            } else {
                resp = NetworkManager.getInstance().getTenantCatalog(context, true, null); // just don't feed it any alternate tenant code.
            }

            return resp;
        }

        @Override
        protected void onPostExecute(NetworkResponse resp) {
            super.onPostExecute(resp);

            ApplicationManager app = getApplicationManager();

            // A failed fetch is only logged. Routing continues with whatever org list the
            // ApplicationManager already holds.
            if (!resp.success) {
                Log.e(TAG, "Failed to fetch tenant catalog: " + resp.message);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            Intent intent = null;

            // A non-branded launch with a null or empty code, e.g. "", skips to the final else and
            // opens the org list.
            if (app.isBrandedVersion() || (tenantCode != null && tenantCode.length() > 0)) {
                // A branded version always uses its own tenant code; otherwise the requested one.

                String tc;

                if (app.isBrandedVersion()) {
                    tc = app.getTenantCode();
                } else {
                    tc = tenantCode;
                }

                Log.i(TAG, "Tenant code: " + tc);

                // Assign the Organization object to the ApplicationManager, if the one cached is not the same as the one we're launching with now.
                for (Organization o : app.getOrgList()) {
                    // Tenant codes are matched case-insensitively, and orgs without a tenant code
                    // are skipped. With no org cached, the first match is stored and the loop
                    // continues; the next match then reaches the else branch and breaks.
                    if (o.getTenantCode() != null && o.getTenantCode().equalsIgnoreCase(tc)) {
                        // Only set the org if it differs from the org we've cached.
                        if (app.getSelectedOrg() == null) {
                            app.setSelectedOrg(o);
                        } else {
                            // This comparison is case-sensitive: a cached "ABC" with a requested
                            // "abc" is replaced by the listed org.
                            if (app.getSelectedOrg().getTenantCode() != null && !app.getSelectedOrg().getTenantCode().equals(tc)) {
                                app.setSelectedOrg(o);
                            }
                            break;
                        }
                    }
                }

                // An org cached for another tenant is not used when the requested one is not listed.
                if (app.getSelectedOrg() != null && tc.equalsIgnoreCase(app.getSelectedOrg().getTenantCode())) {
                    // Credentials are looked up by the selected org's tenant code.
                    UserCredentials creds = PreferencesManager.getCredentials(context, app.getSelectedOrg().getTenantCode());

                    // A SelectedItem extra plus valid credentials opens MainActivity on that item.
                    // For any item other than all-discussions, DiscussionsActivity is stacked
                    // first so that Back returns to it.
                    if (intentSelectedFragment != null && creds.isValid()) {
                        intent = new Intent(context, MainActivity.class);

                        intent.putExtra("SelectedItem", intentSelectedFragment);

                        if (!intentSelectedFragment.equalsIgnoreCase("all-discussions")) {
                            Intent discussionsIntent = new Intent(context, DiscussionsActivity.class);

                            stackBuilder.addNextIntent(discussionsIntent);
                        }
                    } else if (creds.isValid()) {
                        // Valid credentials without a requested item open LoginActivity on top of
                        // MainActivity, which shows all-discussions.
                        intent = new Intent(context, LoginActivity.class);

                        Intent launchIntent = new Intent(context, MainActivity.class);

                        launchIntent.putExtra("SelectedItem", "all-discussions");

                        stackBuilder.addNextIntent(launchIntent);
                    } else {
                        // Invalid credentials open LoginActivity. Non-branded builds put
                        // OrgListActivity beneath it so that Back leads to org selection.
                        intent = new Intent(context, LoginActivity.class);

                        if (!app.isBrandedVersion()) {
                            Intent orgListIntent = new Intent(context, OrgListActivity.class);

                            stackBuilder.addNextIntent(orgListIntent);
                        }
                    }
                } else {
                    if (app.isBrandedVersion()) {
                        // Show an error
                        Log.e(TAG, "No organization found! Tenant may not be published, or app configuration may be incorrect.");

                        // The intent stays null here, so the loader remains visible; tapping the
                        // logo retries the fetch.
                        Toast.makeText(context, R.string.ErrorTenantNotFound, Toast.LENGTH_LONG).show();
                    } else {
                        // A non-branded build whose requested tenant is not listed falls back to
                        // choosing an org.
                        intent = new Intent(context, OrgListActivity.class);
                    }
                }
            } else {
                intent = new Intent(context, OrgListActivity.class);
            }

            // Without an intent, the activity stays on the loader screen.
            if (intent != null) {
                // The stacked screens are started before the target, so the target opens above
                // them.
                if (stackBuilder != null && stackBuilder.getIntents().length > 0) {
                    stackBuilder.startActivities();
                }

                startActivity(intent);
                // Finishing removes the loader, so Back never returns to the splash screen.
                finish();
            }
        }
    }

}
