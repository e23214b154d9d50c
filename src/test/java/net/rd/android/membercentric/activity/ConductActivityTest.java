/*
 * Robolectric tests for the code-of-conduct screen of an organisation that requires one (tenant
 * "rda"). Logging in to that tenant sends the user to ConductActivity, which shows the conduct
 * text in a WebView. Accepting leads on to the main screen, reloads the organisation's communities
 * and clears the server's "required" flag. Declining returns to login, invalidates the stored
 * credentials and keeps the flag set.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The code of conduct of an organisation that requires it (RDA).
 */
public class ConductActivityTest extends ServerTestCase {

    @Test
    public void loginToAnOrgRequiringItShowsTheCodeOfConduct() {
        // Loads the tenant catalog first, so that getOrgList has organisations to search for the
        // "rda" tenant.
        NetworkManager.getInstance().getTenantCatalog(app(), false, null);
        for (Organization o : app().getOrgList()) {
            if (o.getTenantCode().equals("rda")) {
                app().setSelectedOrg(o);
            }
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.logIn(login, "ann.lee@example.org", "ann-pass-1");
        // A successful login to this tenant opens the conduct screen instead of the main screen.
        assertEquals(ConductActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        ConductActivity conduct = start(ConductActivity.class, null);
        // The conduct text is passed to the WebView as data, so it is read back from the shadow's
        // last loaded data.
        String html = shadowOf((WebView) conduct.findViewById(R.id.loginConductText)).getLastLoadData().data;
        assertTrue(html.contains("Members of RDA treat one another with respect."));
        // a mail link with no mail app says so
        WebView text = (WebView) conduct.findViewById(R.id.loginConductText);
        // With activity checking on, an intent that no installed app can handle is not silently
        // accepted. This is how a device with no mail app is simulated.
        shadowOf(app()).checkActivities(true);
        // The client keeps the mailto link for itself (returns true) and reports the missing
        // feature with a toast.
        assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "mailto:board@example.org"));
        assertToast(R.string.ErrorMissingFeature);
    }

    @Test
    public void acceptLeadsOnToMainWithTheOrgsCommunities() throws Exception {
        logIn("rda", "ann.lee@example.org", "ann-pass-1");
        // Clears the cached communities so the assertion below can only pass if accepting fetches
        // them again.
        app().destroyMyCommunities();
        ConductActivity conduct = start(ConductActivity.class, null);

        conduct.findViewById(R.id.loginConductButtonAccept).performClick();
        idle();

        assertEquals(MainActivity.class.getName(), shadowOf(conduct).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Clinical Practice", app().getMyCommunities().get(0).getCommunityName());
        // Once Ann has accepted, the server no longer requires the code of conduct for this
        // tenant.
        assertEquals(Boolean.FALSE, NetworkManager.getInstance().checkIfCodeOfConductIsRequired(app(), "rda").data);
    }

    @Test
    public void declineReturnsToLoginWithoutTheSavedCredentials() throws Exception {
        logIn("rda", "ann.lee@example.org", "ann-pass-1");
        ConductActivity conduct = start(ConductActivity.class, null);

        conduct.findViewById(R.id.loginConductButtonDecline).performClick();

        Intent intent = shadowOf(conduct).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The extra tells the login screen it was reached by declining the code of conduct.
        assertTrue(intent.getBooleanExtra("FromCodeOfConduct", false));
        assertFalse(PreferencesManager.getCredentials(app(), "rda").isValid());
        // Declining leaves the requirement in place, so the next login asks again.
        assertEquals(Boolean.TRUE, NetworkManager.getInstance().checkIfCodeOfConductIsRequired(app(), "rda").data);
    }
}
