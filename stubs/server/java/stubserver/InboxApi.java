/*
 * Part of the stand-in for the member-centric REST API (see StubServer): inbox messages, friend requests and community invitations.
 * Seed: stubs/data/inbox.json (read with StubServer.data("inbox")): "Messages", "FriendRequests" and
 * "CommunityInvitations", each item with its TenantCode; requests and invitations have a Status
 * (Pending, Accepted, Rejected). Accepting changes the core store: contacts, community members.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class InboxApi {

    private InboxApi() {}

    private static JSONArray list(String name) throws Exception {
        return StubServer.array(StubServer.data("inbox"), name);
    }

    /** A new pending friend request from one member to another (for the area that sends requests). */
    static JSONObject addFriendRequest(String tenantCode, String fromKey, String toKey) throws Exception {
        JSONObject fr = new JSONObject()
                .put("FriendRequestKey", StubServer.newKey())
                .put("TenantCode", tenantCode)
                .put("InvitedOn", StubServer.now())
                .put("RequestorContactKey", fromKey)
                .put("RequesteeContactKey", toKey)
                .put("Status", "Pending");
        list("FriendRequests").put(fr);
        return fr;
    }

    /** The item of the list with the key, in the caller's tenant and addressed to the caller (field); else 404. */
    private static JSONObject mine(StubServer.Call call, String listName, String keyField, String key, String field) throws Exception {
        JSONObject o = StubServer.require(list(listName), keyField, key);
        if (!o.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode) || !o.getString(field).equalsIgnoreCase(call.session.contactKey)) {
            throw new StubServer.Status(404, "No such item: " + key);
        }
        return o;
    }

    /** The pending request or invitation of the caller; one already answered gives 409. */
    private static JSONObject pending(StubServer.Call call, String listName, String keyField, String field) throws Exception {
        JSONObject o = mine(call, listName, keyField, call.body.optString(keyField), field);
        if (!o.getString("Status").equals("Pending")) {
            throw new StubServer.Status(409, "Already answered");
        }
        return o;
    }

    private static JSONObject message(JSONObject m) throws Exception {
        return new JSONObject()
                .put("MessageKey", m.getString("MessageKey"))
                .put("SentOn", m.getString("SentOn"))
                .put("Subject", m.getString("Subject"))
                .put("Body", m.getString("Body"))
                .put("IsRead", m.getBoolean("IsRead"))
                .put("Sender", CoreApi.person(CoreApi.member(m.getString("FromContactKey"))))
                .put("Recipient", CoreApi.person(CoreApi.member(m.getString("ToContactKey"))));
    }

    static void register() {
        // Received messages not yet read (nor deleted)
        StubServer.counter("UnreadMessageCount", (tenantCode, key) -> {
            int n = 0;
            try {
                JSONArray messages = list("Messages");
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if (m.getString("TenantCode").equalsIgnoreCase(tenantCode) && m.getString("ToContactKey").equalsIgnoreCase(key)
                            && !m.getBoolean("IsRead") && !m.optBoolean("DeletedByRecipient")) {
                        n++;
                    }
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            return n;
        });

        // sent=true: the messages the caller sent; otherwise those received and not deleted
        StubServer.get("Inbox/GetMessages", call -> {
            boolean sent = Boolean.parseBoolean(call.q("sent"));
            JSONArray out = new JSONArray();
            JSONArray messages = list("Messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode) && (sent
                        ? m.getString("FromContactKey").equalsIgnoreCase(call.session.contactKey)
                        : m.getString("ToContactKey").equalsIgnoreCase(call.session.contactKey) && !m.optBoolean("DeletedByRecipient"))) {
                    out.put(message(m));
                }
            }
            return out;
        });

        // To ContactKey, or (MessageKey of a reply) to the other party of that message
        StubServer.post("Inbox/SendMessage", call -> {
            String to = call.body.optString("ContactKey");
            String replyTo = call.body.optString("MessageKey");
            if (replyTo.length() > 0) {
                JSONObject original = StubServer.require(list("Messages"), "MessageKey", replyTo);
                String from = original.getString("FromContactKey");
                if (!original.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode)
                        || !(from.equalsIgnoreCase(call.session.contactKey) || original.getString("ToContactKey").equalsIgnoreCase(call.session.contactKey))) {
                    throw new StubServer.Status(404, "No such message");
                }
                to = from.equalsIgnoreCase(call.session.contactKey) ? original.getString("ToContactKey") : from;
            }
            if (!CoreApi.inTenant(to, call.session.tenantCode)) {
                throw new StubServer.Status(404, "No such recipient");
            }
            if (call.body.optString("Subject").length() == 0 || call.body.optString("Body").length() == 0) {
                throw new StubServer.Status(400, "Subject and Body are required");
            }
            JSONObject m = new JSONObject()
                    .put("MessageKey", StubServer.newKey())
                    .put("TenantCode", call.session.tenantCode)
                    .put("SentOn", StubServer.now())
                    .put("FromContactKey", call.session.contactKey)
                    .put("ToContactKey", to)
                    .put("Subject", call.body.getString("Subject"))
                    .put("Body", call.body.getString("Body"))
                    .put("IsRead", false);
            list("Messages").put(m);
            return message(m);
        });

        // The recipient's copy goes; the sender still sees it among the sent messages
        StubServer.post("Inbox/DeleteMessage", call -> {
            mine(call, "Messages", "MessageKey", call.body.optString("MessageKey"), "ToContactKey").put("DeletedByRecipient", true);
            return null;
        });

        StubServer.post("Inbox/MarkAsRead", call -> {
            mine(call, "Messages", "MessageKey", call.body.optString("MessageKey"), "ToContactKey").put("IsRead", true);
            return null;
        });

        // Pending requests: sent=true those the caller sent, otherwise those the caller received
        StubServer.get("Inbox/GetFriendRequests", call -> {
            String field = Boolean.parseBoolean(call.q("sent")) ? "RequestorContactKey" : "RequesteeContactKey";
            JSONArray out = new JSONArray();
            JSONArray requests = list("FriendRequests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject fr = requests.getJSONObject(i);
                if (fr.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode) && fr.getString("Status").equals("Pending")
                        && fr.getString(field).equalsIgnoreCase(call.session.contactKey)) {
                    out.put(new JSONObject()
                            .put("FriendRequestKey", fr.getString("FriendRequestKey"))
                            .put("InvitedOn", fr.getString("InvitedOn"))
                            .put("Requestor", CoreApi.person(CoreApi.member(fr.getString("RequestorContactKey"))))
                            .put("Requestee", CoreApi.person(CoreApi.member(fr.getString("RequesteeContactKey")))));
                }
            }
            return out;
        });

        // The two become each other's contacts
        StubServer.post("Inbox/AcceptFriendRequest", call -> {
            JSONObject fr = pending(call, "FriendRequests", "FriendRequestKey", "RequesteeContactKey");
            fr.put("Status", "Accepted").put("AcceptedOn", StubServer.now());
            JSONObject requestor = CoreApi.member(fr.getString("RequestorContactKey"));
            JSONObject me = CoreApi.me(call);
            StubServer.add(StubServer.array(me, "Contacts"), requestor.getString("ContactKey"));
            StubServer.add(StubServer.array(requestor, "Contacts"), call.session.contactKey);
            return null;
        });

        StubServer.post("Inbox/RejectFriendRequest", call -> {
            pending(call, "FriendRequests", "FriendRequestKey", "RequesteeContactKey").put("Status", "Rejected");
            return null;
        });

        // The caller's pending invitations
        StubServer.get("Inbox/GetCommunityInvitations", call -> {
            JSONArray out = new JSONArray();
            JSONArray invitations = list("CommunityInvitations");
            for (int i = 0; i < invitations.length(); i++) {
                JSONObject ci = invitations.getJSONObject(i);
                if (ci.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode) && ci.getString("Status").equals("Pending")
                        && ci.getString("InviteeContactKey").equalsIgnoreCase(call.session.contactKey)) {
                    out.put(new JSONObject()
                            .put("CommunityInvitationKey", ci.getString("CommunityInvitationKey"))
                            .put("InvitedOn", ci.getString("InvitedOn"))
                            .put("InvitationText", ci.getString("InvitationText"))
                            .put("CommunityKey", ci.getString("CommunityKey"))
                            .put("InvitedBy", CoreApi.person(CoreApi.member(ci.getString("InvitedByContactKey")))));
                }
            }
            return out;
        });

        // The caller joins the community
        StubServer.post("Inbox/AcceptCommunityInvitation", call -> {
            JSONObject ci = pending(call, "CommunityInvitations", "CommunityInvitationKey", "InviteeContactKey");
            ci.put("Status", "Accepted");
            JSONObject community = StubServer.require(CoreApi.core().getJSONArray("Communities"), "CommunityKey", ci.getString("CommunityKey"));
            StubServer.add(community.getJSONArray("Members"), call.session.contactKey);
            return null;
        });

        StubServer.post("Inbox/RejectCommunityInvitation", call -> {
            pending(call, "CommunityInvitations", "CommunityInvitationKey", "InviteeContactKey").put("Status", "Rejected");
            return null;
        });
    }
}
