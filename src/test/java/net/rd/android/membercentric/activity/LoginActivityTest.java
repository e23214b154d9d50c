/*
 * Checks LoginActivity for the kasa organisation against the stub server: an empty field, a
 * refused password, a good login and the forgot-password link. openFor fetches the tenant catalog
 * and selects the matching organisation before building the activity, because the login screen
 * works on the org selected in the app. logIn types both fields and sends a touch-down to the OK
 * button. A failure is checked by its toast and by no screen being started; a success is checked
 * by the credentials, token, profile values and communities stored for kasa.
 */
package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Organization;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Logging in to the selected organisation.
 */
public class LoginActivityTest extends ServerTestCase {

    private static LoginActivity openFor(String tenantCode) {
        // The fetch fills the app's org list, which the loop searches next.
        NetworkManager.getInstance().getTenantCatalog(app(), false, null);
        // If no org has the tenant code, the selected org is left unchanged.
        for (Organization o : app().getOrgList()) {
            if (o.getTenantCode().equals(tenantCode)) {
                app().setSelectedOrg(o);
            }
        }
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the credentials and presses Login (it reacts to the touch going down). */
    static void logIn(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.loginFormUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.loginFormPassword)).setText(password);
        // The down time and event time are both now; the point (1, 1) lies inside the button.
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.loginFormButtonOK).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The login's result is settled before the caller asserts.
        idle();
    }

    @Test
    public void anEmptyFieldIsReported() {
        LoginActivity activity = openFor("kasa");
        logIn(activity, "ann.lee@example.org", "");

        assertToast(R.string.LoginMessageEmptyField);
        // A failed login must not open any screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRefusedLoginIsReported() {
        LoginActivity activity = openFor("kasa");
        logIn(activity, "ann.lee@example.org", "wrong");

        assertToast(R.string.LoginMessageInvalidCredentials);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aGoodLoginStoresTheUserAndOpensMain() {
        LoginActivity activity = openFor("kasa");
        logIn(activity, "ann.lee@example.org", "ann-pass-1");

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each stored value comes from Ann's profile in the stub server's seed, which gives her
        // three communities.
        assertTrue(PreferencesManager.getCredentials(app(), "kasa").isValid());
        assertTrue(PreferencesManager.getAuthToken(app(), "kasa").getToken().length() > 0);
        assertEquals("Ann Lee", PreferencesManager.getLoggedInAsDisplayName(app(), "kasa"));
        assertEquals("ann.lee@example.org", PreferencesManager.getLoggedInAsUsername(app(), "kasa"));
        assertEquals("10000000-0000-4000-8000-000000000001", PreferencesManager.getSelfContactKey(app(), "kasa"));
        assertTrue(PreferencesManager.getLoggedInAsPhoto(app(), "kasa").endsWith("/images/photo-ann-large.png"));
        assertEquals(3, app().getMyCommunities().size());
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPage() {
        LoginActivity activity = openFor("kasa");
        activity.findViewById(R.id.loginFormForgotPasswordButton).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The recovery page sits on the organisation's community site.
        assertEquals("https://community.kasa.example.org/forgot-password", intent.getDataString());
    }
}
