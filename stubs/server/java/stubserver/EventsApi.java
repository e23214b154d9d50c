/*
 * Part of the stand-in for the member-centric REST API (see StubServer): events, announcements and volunteer opportunities.
 * Seed: stubs/data/events.json (read with StubServer.data("events")): "Events", "Announcements" (Type "" = no type,
 * CommunityKey "" = the organisation's) and "Opportunities" (each with "Applications": contact key -> status).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventsApi {

    private EventsApi() {}

    static void register() {
        StubServer.get("Events/GetEvents", call -> {
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject e : ofTenant("Events", call)) {
                if (call.q("communityKey").isEmpty() || call.q("communityKey").equalsIgnoreCase(e.optString("CommunityKey"))) {
                    events.add(e);
                }
            }
            events.sort((a, b) -> a.optString("StartDate").compareTo(b.optString("StartDate")));
            return new JSONArray(events);
        });

        StubServer.get("Announcements/GetAnnouncements", call -> {
            String communityKey = call.q("communityKey");
            List<String> types = Arrays.asList(call.q("typeKeys").toLowerCase().split("\\s*,\\s*"));
            boolean noType = Boolean.parseBoolean(call.q("includeAnnouncementsWithNoType"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject a : ofTenant("Announcements", call)) {
                String type = a.optString("Type").toLowerCase();
                boolean typeOk = call.q("typeKeys").isEmpty() || (type.isEmpty() ? noType : types.contains(type));
                if (communityKey.equalsIgnoreCase(a.optString("CommunityKey")) && typeOk) {
                    found.add(a);
                }
            }
            // newest first, unless sortOrder asks for ascending
            found.sort((a, b) -> b.optString("CreatedOn").compareTo(a.optString("CreatedOn")));
            if (call.q("sortOrder").toLowerCase().startsWith("asc")) {
                Collections.reverse(found);
            }
            int max = call.q("maxResults").isEmpty() ? 0 : Integer.parseInt(call.q("maxResults"));
            return new JSONArray(max > 0 && max < found.size() ? found.subList(0, max) : found);
        });

        StubServer.get("Volunteer/GetOpportunities", call -> {
            JSONArray result = new JSONArray();
            for (JSONObject o : ofTenant("Opportunities", call)) {
                result.put(view(o, call));
            }
            return result;
        });

        StubServer.post("Volunteer/Volunteer", call -> {
            JSONObject o = opportunity(call);
            String status = o.getJSONObject("Applications").optString(call.session.contactKey);
            if (!o.optBoolean("CanSignUpViaApi") || status.equals("Approved") || status.equals("PendingApproval")) {
                throw new StubServer.Status(409, "Cannot volunteer for this opportunity");
            }
            if (!o.optString("OpportunityStatus").startsWith("Open") || spaces(o) <= 0) {
                throw new StubServer.Status(409, "The opportunity is not open");
            }
            o.getJSONObject("Applications").put(call.session.contactKey, "PendingApproval");
            return view(o, call);
        });

        StubServer.post("Volunteer/Withdraw", call -> {
            JSONObject o = opportunity(call);
            String status = o.getJSONObject("Applications").optString(call.session.contactKey);
            if (!status.equals("Approved") && !status.equals("PendingApproval")) {
                throw new StubServer.Status(409, "No application to withdraw");
            }
            o.getJSONObject("Applications").put(call.session.contactKey, "Withdrawn");
            return view(o, call);
        });
    }

    /** The items of the list that belong to the caller's tenant. */
    private static List<JSONObject> ofTenant(String list, StubServer.Call call) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = StubServer.data("events").optJSONArray(list);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (call.session.tenantCode.equalsIgnoreCase(all.getJSONObject(i).optString("TenantCode"))) {
                items.add(all.getJSONObject(i));
            }
        }
        return items;
    }

    private static JSONObject opportunity(StubServer.Call call) throws Exception {
        JSONObject o = StubServer.find(new JSONArray(ofTenant("Opportunities", call)), "OpportunityKey", call.body.optString("OpportunityKey"));
        if (o == null) {
            throw new StubServer.Status(404, "No such opportunity");
        }
        return o;
    }

    /** Places left: volunteers needed less the applications pending or approved. */
    private static int spaces(JSONObject o) throws Exception {
        JSONObject applications = o.getJSONObject("Applications");
        int taken = 0;
        for (Iterator<String> keys = applications.keys(); keys.hasNext(); ) {
            String status = applications.getString(keys.next());
            taken += (status.equals("Approved") || status.equals("PendingApproval")) ? 1 : 0;
        }
        return Math.max(0, o.optInt("VolunteersNeeded") - taken);
    }

    /** The opportunity as the caller sees it: its own application status and the places left. */
    private static JSONObject view(JSONObject o, StubServer.Call call) throws Exception {
        JSONObject v = new JSONObject(o.toString());
        v.remove("Applications");
        v.remove("TenantCode");
        String status = o.getJSONObject("Applications").optString(call.session.contactKey);
        v.put("UserApplicationStatus", status.isEmpty() ? "None" : status);
        v.put("SpacesAvailable", spaces(o));
        return v;
    }
}
