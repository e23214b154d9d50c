/*
 * Part of the stand-in for the member-centric REST API (see StubServer): people directory, friend requests.
 * Works on the core store (members, their profiles and "Contacts"); a friend request is kept by the inbox
 * area (InboxApi.addFriendRequest), where the recipient accepts or rejects it. No seed of its own.
 */
package stubserver;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PeopleApi {

    private PeopleApi() {}

    /** The member with the key in the caller's tenant, other than the caller; else 404 or 400. */
    private static JSONObject other(StubServer.Call call, String key) throws Exception {
        if (!CoreApi.inTenant(key, call.session.tenantCode)) {
            throw new StubServer.Status(404, "No such contact");
        }
        if (key.equalsIgnoreCase(call.session.contactKey)) {
            throw new StubServer.Status(400, "That is the caller");
        }
        return CoreApi.member(key);
    }

    private static JSONArray contacts(JSONObject member) throws Exception {
        return StubServer.array(member, "Contacts");
    }

    /** The text a directory search looks in: names, company, email (and addresses when asked). */
    private static String searchText(JSONObject profile, boolean allAddresses) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {"FirstName", "LastName", "DisplayName", "CompanyName", "EmailAddress"}) {
            text.append(profile.optString(field)).append(' ');
        }
        JSONArray addresses = profile.optJSONArray("Addresses");
        for (int i = 0; allAddresses && addresses != null && i < addresses.length(); i++) {
            JSONObject a = addresses.optJSONObject(i);
            for (String field : new String[] {"Address1", "Address2", "Address3", "City", "StateProvinceCode", "PostalCode", "CountryName"}) {
                text.append(a.optString(field)).append(' ');
            }
        }
        return text.toString().toLowerCase(Locale.US);
    }

    static void register() {
        // Members of the caller's tenant whose text holds every word of the key. (memberStatus,
        // contactStatusCode, includeMiddleName and overrideOptOut change nothing here: the seed has
        // no such data.)
        StubServer.get("Contacts/SearchDirectory", call -> {
            String[] words = call.q("searchKey").trim().toLowerCase(Locale.US).split("\\s+");
            if (words[0].length() == 0) {
                throw new StubServer.Status(400, "searchKey is required");
            }
            boolean allAddresses = Boolean.parseBoolean(call.q("searchAllAddresses"));
            boolean onlyCompanies = Boolean.parseBoolean(call.q("searchOnlyCompanies"));
            boolean acceptedTerms = Boolean.parseBoolean(call.q("limitToAcceptedTerms"));
            JSONArray results = new JSONArray();
            JSONArray members = CoreApi.core().getJSONArray("Members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                JSONObject profile = m.getJSONObject("Profile");
                JSONObject agreed = m.optJSONObject("AgreedToTerms");
                if (!StubServer.contains(m.getJSONArray("Tenants"), call.session.tenantCode)
                        || (onlyCompanies && !profile.optBoolean("IsCompany"))
                        || (acceptedTerms && (agreed == null || agreed.optString(call.session.tenantCode).length() == 0))) {
                    continue;
                }
                String text = searchText(profile, allAddresses);
                boolean match = true;
                for (String word : words) {
                    match &= text.contains(word);
                }
                if (match) {
                    results.put(CoreApi.person(m));
                }
            }
            return results;
        });

        // A pending request to the contact; one already pending is not repeated
        StubServer.post("Contacts/SendFriendRequest", call -> {
            JSONObject to = other(call, call.body.optString("ContactKey"));
            String toKey = to.getString("ContactKey");
            if (StubServer.contains(contacts(CoreApi.me(call)), toKey)) {
                throw new StubServer.Status(409, "Already a contact");
            }
            JSONArray requests = StubServer.data("inbox").optJSONArray("FriendRequests");
            for (int i = 0; requests != null && i < requests.length(); i++) {
                JSONObject fr = requests.getJSONObject(i);
                if (fr.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode) && fr.getString("Status").equals("Pending")
                        && fr.getString("RequestorContactKey").equalsIgnoreCase(call.session.contactKey)
                        && fr.getString("RequesteeContactKey").equalsIgnoreCase(toKey)) {
                    return null;
                }
            }
            InboxApi.addFriendRequest(call.session.tenantCode, call.session.contactKey, toKey);
            return null;
        });

        // The two are no longer each other's contacts
        StubServer.post("Contacts/RemoveContact", call -> {
            JSONObject other = other(call, call.body.optString("ContactKey"));
            JSONArray mine = contacts(CoreApi.me(call));
            if (!StubServer.contains(mine, other.getString("ContactKey"))) {
                throw new StubServer.Status(404, "Not a contact");
            }
            StubServer.remove(mine, null, other.getString("ContactKey"));
            StubServer.remove(contacts(other), null, call.session.contactKey);
            return null;
        });
    }
}
