package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.UserCredentials;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The launch: LoaderActivity fetches the catalog and routes to the org list or the login.
 */
public class LaunchTest extends ServerTestCase {

    private Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void launchFetchesCatalogAndOpensOrgList() {
        Robolectric.buildActivity(LoaderActivity.class).setup();
        idle();

        assertEquals(OrgListActivity.class.getName(), next().getComponent().getClassName());
        // the listed organisations of the seed (the unlisted one is left out)
        assertEquals(3, app().getOrgList().size());
    }

    @Test
    public void launchForOrgWithSavedCredentialsOpensLoginAboveMain() {
        PreferencesManager.setCredentials(app(), "kasa", new UserCredentials("ann.lee@example.org", "ann-pass-1"));
        Intent launch = new Intent(app(), LoaderActivity.class).putExtra("TenantCode", "kasa");
        Robolectric.buildActivity(LoaderActivity.class, launch).setup();
        idle();

        // the most recent start first: the login, then the main screen beneath it
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        Intent below = next();
        assertEquals(MainActivity.class.getName(), below.getComponent().getClassName());
        assertEquals("all-discussions", below.getStringExtra("SelectedItem"));
        assertEquals("kasa", app().getSelectedOrg().getTenantCode());
    }

    @Test
    public void tappingTheLogoRetriesTheLaunch() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        idle();
        next();

        loader.findViewById(net.rd.android.membercentric.R.id.loaderSplashScreenLogo).performClick();
        idle();

        assertEquals(OrgListActivity.class.getName(), next().getComponent().getClassName());
    }
}
