package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.UserCredentials;

import org.junit.Test;

/**
 * The launch: LoaderActivity fetches the catalog and routes to the org list or the login.
 */
public class LaunchTest extends ServerTestCase {

    @Test
    public void launchFetchesCatalogAndOpensOrgList() {
        start(LoaderActivity.class, null);

        assertEquals(OrgListActivity.class.getName(), next().getComponent().getClassName());
        // the listed organisations of the seed (the unlisted one is left out)
        assertEquals(3, app().getOrgList().size());
    }

    @Test
    public void launchForOrgWithSavedCredentialsOpensLoginAboveMain() {
        PreferencesManager.setCredentials(app(), "kasa", new UserCredentials("ann.lee@example.org", "ann-pass-1"));
        Intent launch = new Intent(app(), LoaderActivity.class).putExtra("TenantCode", "kasa");
        start(LoaderActivity.class, launch);

        // the most recent start first: the login, then the main screen beneath it
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        Intent below = next();
        assertEquals(MainActivity.class.getName(), below.getComponent().getClassName());
        assertEquals("all-discussions", below.getStringExtra("SelectedItem"));
        assertEquals("kasa", app().getSelectedOrg().getTenantCode());
    }

    @Test
    public void tappingTheLogoRetriesTheLaunch() {
        LoaderActivity loader = start(LoaderActivity.class, null);
        next();

        loader.findViewById(net.rd.android.membercentric.R.id.loaderSplashScreenLogo).performClick();
        idle();

        assertEquals(OrgListActivity.class.getName(), next().getComponent().getClassName());
    }
}
