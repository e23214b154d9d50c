package net.rd.android.membercentric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.UserCredentials;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against the API stand-in: starts it in-process (once) and
 * reloads its seed before each test (logins are forgotten too). AsyncTasks run their doInBackground inside execute();
 * their onPostExecute runs on idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
        // NetworkManager is a singleton: drop the responses an earlier test left in its memory
        NetworkManager.getInstance().clearAllCachedData();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The next test's app fetches the catalog as it starts, before its @Before: leave the seed for it. */
    @After
    public void resetServer() {
        StubServer.reset();
    }

    protected static ApplicationManager app() {
        return (ApplicationManager) RuntimeEnvironment.getApplication();
    }

    /** Runs what is queued on the main thread (onPostExecute, activity starts, ...). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs the member into the organisation and selects it, storing what LoginActivity stores on
     * success: credentials, token, username, display name, photo, contact key, communities.
     */
    protected static Organization logIn(String tenantCode, String username, String password) throws Exception {
        ApplicationManager app = app();
        NetworkManager nm = NetworkManager.getInstance();
        assertTrue(nm.getTenantCatalog(app, false, tenantCode).success);
        Organization org = null;
        for (Organization o : app.getOrgList()) {
            if (o.getTenantCode().equalsIgnoreCase(tenantCode)) {
                org = o;
            }
        }
        assertNotNull("no org " + tenantCode, org);
        app.setSelectedOrg(org);

        UserCredentials creds = new UserCredentials(username, password);
        assertNotNull("login refused", AuthenticationManager.getInstance().getToken(app, org.getHlIAMKey(), creds, tenantCode));
        PreferencesManager.setCredentials(app, tenantCode, creds);
        NetworkResponse profile = nm.getUserProfileJson(app, tenantCode, null, false, true);
        assertTrue(profile.success);
        JSONObject root = new JSONObject((String) profile.data);
        PreferencesManager.setLoggedInAsUsername(app, tenantCode, username);
        PreferencesManager.setLoggedInAsDisplayName(app, tenantCode, root.optString("DisplayName"));
        PreferencesManager.setLoggedInAsPhoto(app, tenantCode, root.optString("LargePictureUrl"));
        PreferencesManager.setSelfContactKey(app, tenantCode, root.optString("ContactKey"));
        @SuppressWarnings("unchecked")
        ArrayList<Community> communities = (ArrayList<Community>) nm.getMyCommunities(app, tenantCode).data;
        app.setMyCommunities(communities);
        return org;
    }

    /** Ann Lee in KASA (no code of conduct to accept). */
    protected static Organization logInAnn() throws Exception {
        return logIn("kasa", "ann.lee@example.org", "ann-pass-1");
    }
}
