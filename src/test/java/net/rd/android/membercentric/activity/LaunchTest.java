package net.rd.android.membercentric.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.rd.android.membercentric.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends ServerTestCase {

    @Test
    public void launchWithoutCredentialsOpensOrgList() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        idle();
        Intent next = shadowOf(loader).getNextStartedActivity();
        assertEquals(OrgListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4 - 1, app().getOrgList().size());
    }
}
