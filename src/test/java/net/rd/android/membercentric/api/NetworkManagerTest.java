/*
 * Tests NetworkManager against the stub server that ServerTestCase provides. Each test seeds or
 * edits the server's JSON through StubServer, calls a NetworkManager method with the app context
 * and tenant "kasa", and checks the NetworkResponse's success, message or data. The token tests
 * age the AuthToken kept in PreferencesManager so that the next call must renew it. The cache
 * tests change server data after a first fetch, to show whether a later call answers from a cache
 * or from the server. nm is the shared singleton, so anything it caches carries from one call to
 * the next within a test.
 */
package net.rd.android.membercentric.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.ServerTestCase;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The rules the jobs rest on: token renewal, caches, an unreachable server.
 */
public class NetworkManagerTest extends ServerTestCase {

    private final NetworkManager nm = NetworkManager.getInstance();

    /**
     * Scans the seeded Members array for the member whose Profile.FirstName matches, and returns
     * that object so tests can edit it in place. The loop has no bound: a name that is not there
     * ends in the JSONException that getJSONObject throws once i passes the array's end.
     */
    private static JSONObject seedMember(String firstName) throws Exception {
        for (int i = 0; ; i++) {
            JSONObject m = StubServer.data("core").getJSONArray("Members").getJSONObject(i);
            if (m.getJSONObject("Profile").optString("FirstName").equals(firstName)) {
                return m;
            }
        }
    }

    @Test
    public void anOldTokenIsRenewedBeforeTheRequest() throws Exception {
        logInAnn();
        AuthToken token = PreferencesManager.getAuthToken(app(), "kasa");
        // Stores the same token string and key again, but stamped 23 hours ago, so the next
        // request finds an old token.
        PreferencesManager.setAuthToken(app(), "kasa",
                new AuthToken(token.getToken(), token.getIamKey(), "kasa", DateTime.now().minusHours(23)));
        // Expiring the tokens on the server makes the old one unusable. The success checked below
        // can therefore only come from renewing the token before the request is sent.
        StubServer.expireTokens();

        assertTrue(nm.getMyCommunities(app(), "kasa").success);
        // The saved token string must have changed, which shows the renewed token was written back
        // to preferences.
        assertNotEquals(token.getToken(), PreferencesManager.getAuthToken(app(), "kasa").getToken());
    }

    @Test
    public void aSavedPasswordTheServerRefusesIsDroppedWhenTheTokenIsRenewed() throws Exception {
        logInAnn();
        AuthToken token = PreferencesManager.getAuthToken(app(), "kasa");
        PreferencesManager.setAuthToken(app(), "kasa",
                new AuthToken(token.getToken(), token.getIamKey(), "kasa", DateTime.now().minusHours(23)));
        // Changing the seeded password makes renewal with the saved credentials fail.
        seedMember("Ann").put("Password", "changed-on-the-website");

        // The refused renewal comes back as the invalid-credentials message, not as a generic
        // error, and the saved credentials are then marked invalid.
        assertEquals(app().getString(R.string.LoginMessageInvalidCredentials), nm.getMyCommunities(app(), "kasa").message);
        assertFalse(PreferencesManager.getCredentials(app(), "kasa").isValid());
    }

    @Test
    public void theCachedCatalogServesUntilItIsCleared() throws Exception {
        // This first catalog call fills the caches. The tenant is renamed on the server only after
        // it.
        nm.getTenantCatalog(app(), false, null);
        StubServer.find(StubServer.data("core").getJSONArray("Tenants"), "TenantCode", "rda").put("ShortName", "RDA2");

        // The second call still returns the old short names, so it was answered from a cache.
        assertFalse(names(nm.getTenantCatalog(app(), true, null)).contains("RDA2"));
        // The test clears both copies, the one kept in preferences and the one the manager holds,
        // before it expects the server's new name.
        PreferencesManager.clearTenantCatalog(app());
        nm.clearCachedTenantCatalog();
        assertTrue(names(nm.getTenantCatalog(app(), true, null)).contains("RDA2"));
        // The refreshed catalog is also set as the app's org list. Index 1 is expected to hold the
        // renamed tenant.
        assertEquals("RDA2", app().getOrgList().get(1).getShortName());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> names(NetworkResponse response) {
        ArrayList<String> names = new ArrayList<>();
        for (Organization o : (ArrayList<Organization>) response.data) {
            names.add(o.getShortName());
        }
        return names;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cachedContactsServeUntilClearedOrRefreshed() throws Exception {
        logInAnn();
        // The first fetch returns four contacts and caches them for the calls that follow.
        assertEquals(4, ((ArrayList<Person>) nm.getContacts(app(), "kasa", false, false).data).size());
        seedMember("Ann").getJSONArray("Contacts").remove(0);

        // One contact was removed on the server, yet the plain call still gives 4 from the cache.
        // With the last argument true the call refetches and gives 3.
        assertEquals(4, ((ArrayList<Person>) nm.getContacts(app(), "kasa", false, false).data).size());
        assertEquals(3, ((ArrayList<Person>) nm.getContacts(app(), "kasa", false, true).data).size());
        seedMember("Ann").getJSONArray("Contacts").remove(0);
        // After a second removal on the server and a cleared cache, the plain call fetches again
        // and finds 2.
        nm.clearCachedContactList(app(), "kasa");
        assertEquals(2, ((ArrayList<Person>) nm.getContacts(app(), "kasa", false, false).data).size());
    }

    @Test
    public void aCachedProfileServesUnlessARefreshIsForced() throws Exception {
        logInAnn();
        seedMember("Ann").getJSONObject("Profile").put("DisplayName", "Dr. Ann Lee");

        // An empty contact key returns the cached own profile with the old display name. A null
        // key with the refresh flag fetches the new name.
        assertEquals("Ann Lee", new JSONObject((String) nm.getUserProfileJson(app(), "kasa", "", false, false).data).getString("DisplayName"));
        assertEquals("Dr. Ann Lee", new JSONObject((String) nm.getUserProfileJson(app(), "kasa", null, false, true).data).getString("DisplayName"));
        String bob = "10000000-0000-4000-8000-000000000002";
        // Another member's key returns that member's profile rather than the caller's own.
        assertEquals("Bob Martin", new JSONObject((String) nm.getUserProfileJson(app(), "kasa", bob, false, false).data).getString("DisplayName"));
    }

    @Test
    public void anUnreachableServerIsReportedAndTheLastCommunitiesServe() throws Exception {
        logInAnn();
        // With the stub server stopped, every request fails to connect.
        StubServer.stop();

        NetworkResponse contacts = nm.getContacts(app(), "kasa", false, true);
        assertFalse(contacts.success);
        // The forced contacts refresh reports the service-unavailable message.
        assertEquals(app().getString(R.string.ErrorServiceUnavailable), contacts.message);
        // The communities call still succeeds and returns the three communities fetched before the
        // server stopped.
        NetworkResponse communities = nm.getMyCommunities(app(), "kasa");
        assertTrue(communities.success);
        assertEquals(3, ((ArrayList<?>) communities.data).size());
    }
}
