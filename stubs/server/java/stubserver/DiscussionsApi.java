/*
 * Part of the stand-in for the member-centric REST API (see StubServer): discussions, community members and community notification settings.
 * Seed: stubs/data/discussions.json (read with StubServer.data("discussions")): "Posts" (each in the discussion of a core
 * community, written by a member of it; a reply to the sender only is seen by its author and its recipient alone) and
 * "NotificationSettings" (ContactKey, DiscussionKey, SubscriptionOption all|mine|none). Subscribing to a discussion adds
 * the caller to the core community's "Subscribers".
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiscussionsApi {

    private DiscussionsApi() {}

    private static JSONArray list(String name) throws Exception {
        return StubServer.array(StubServer.data("discussions"), name);
    }

    /** The core community of the tenant with the discussion (field "DiscussionKey") or community key; else 404. */
    private static JSONObject community(String tenantCode, String field, String key) throws Exception {
        JSONArray communities = CoreApi.core().getJSONArray("Communities");
        for (int i = 0; i < communities.length(); i++) {
            JSONObject c = communities.getJSONObject(i);
            if (c.getString("TenantCode").equalsIgnoreCase(tenantCode) && c.optString(field).equalsIgnoreCase(key)) {
                return c;
            }
        }
        throw new StubServer.Status(404, "No such community or discussion: " + key);
    }

    private static boolean visibleTo(JSONObject post, String contactKey) throws Exception {
        return !post.optBoolean("ReplyToSenderOnly") || post.getString("AuthorContactKey").equalsIgnoreCase(contactKey)
                || post.optString("RecipientContactKey").equalsIgnoreCase(contactKey);
    }

    /** A post as the app reads it: author and discussion filled in, a plain-text body (markup removed, entities kept). */
    private static JSONObject message(JSONObject p, JSONObject community) throws Exception {
        JSONObject author = CoreApi.member(p.getString("AuthorContactKey")).getJSONObject("Profile");
        return new JSONObject()
                .put("DiscussionPostKey", p.getString("DiscussionPostKey"))
                .put("Subject", p.getString("Subject"))
                .put("DatePosted", p.getString("DatePosted"))
                .put("Body", p.getString("Body"))
                .put("BodyWithoutMarkup", p.getString("Body").replaceAll("<[^>]*>", ""))
                .put("Attachments", p.optString("Attachments"))
                .put("AuthorName", author.optString("DisplayName"))
                .put("AuthorPictureUrl", author.optString("PictureUrl"))
                .put("AuthorContactKey", p.getString("AuthorContactKey"))
                .put("IsAuthorCompany", author.optBoolean("IsCompany"))
                .put("DiscussionName", community.optString("DiscussionName"))
                .put("DiscussionKey", community.getString("DiscussionKey"))
                .put("MessageStatus", "Approved")
                .put("IsPinned", p.optBoolean("IsPinned"));
    }

    /** The contact key the settings are for: the caller's own (given or empty); another member's gives 403. */
    private static String self(StubServer.Call call, String contactKey) throws Exception {
        if (contactKey.length() > 0 && !contactKey.equalsIgnoreCase(call.session.contactKey)) {
            throw new StubServer.Status(403, "Not your settings");
        }
        return call.session.contactKey;
    }

    static void register() {
        // Posts seen by everyone in the community's discussion
        StubServer.counter("DiscussionCount", (tenantCode, communityKey) -> {
            try {
                String discussionKey = community(tenantCode, "CommunityKey", communityKey).getString("DiscussionKey");
                int n = 0;
                JSONArray posts = list("Posts");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject p = posts.getJSONObject(i);
                    if (p.getString("DiscussionKey").equalsIgnoreCase(discussionKey) && !p.optBoolean("ReplyToSenderOnly")) {
                        n++;
                    }
                }
                return n;
            } catch (Exception ex) {
                return 0;
            }
        });

        // discussionKey empty: the discussions of all the caller's communities; newest first, at most maxToRetrieve
        StubServer.get("Discussions/GetMessages", call -> {
            String tc = call.session.tenantCode;
            List<JSONObject> found = new ArrayList<>();
            JSONArray posts = list("Posts");
            JSONObject only = call.q("discussionKey").length() == 0 ? null : community(tc, "DiscussionKey", call.q("discussionKey"));
            for (int i = 0; i < posts.length(); i++) {
                JSONObject p = posts.getJSONObject(i);
                JSONObject c = only;
                if (only == null) {
                    try {
                        c = community(tc, "DiscussionKey", p.getString("DiscussionKey"));
                    } catch (StubServer.Status ex) {
                        continue;
                    }
                    if (!StubServer.contains(c.getJSONArray("Members"), call.session.contactKey)) {
                        continue;
                    }
                }
                if (p.getString("DiscussionKey").equalsIgnoreCase(c.getString("DiscussionKey")) && visibleTo(p, call.session.contactKey)) {
                    found.add(message(p, c));
                }
            }
            found.sort((a, b) -> b.optString("DatePosted").compareTo(a.optString("DatePosted")));
            int max = call.q("maxToRetrieve").length() == 0 ? found.size() : Integer.parseInt(call.q("maxToRetrieve"));
            return new JSONArray(found.subList(0, Math.min(max, found.size())));
        });

        // A new post, or (InReplyToDiscussionPostKey) a reply: to the discussion, or to the author alone (ReplyToSenderOnly)
        StubServer.post("Discussions/PostMessage", call -> {
            JSONObject b = call.body;
            if (b.optString("Subject").trim().length() == 0 || b.optString("Body").trim().length() == 0) {
                throw new StubServer.Status(400, "Subject and Body are required");
            }
            JSONObject c = community(call.session.tenantCode, "DiscussionKey", b.optString("DiscussionKey"));
            if (!StubServer.contains(c.getJSONArray("Members"), call.session.contactKey)) {
                throw new StubServer.Status(403, "Not a member of the community");
            }
            JSONObject post = new JSONObject()
                    .put("DiscussionPostKey", StubServer.newKey())
                    .put("DiscussionKey", c.getString("DiscussionKey"))
                    .put("Subject", b.getString("Subject"))
                    .put("Body", b.getString("Body"))
                    .put("AuthorContactKey", call.session.contactKey)
                    .put("DatePosted", StubServer.now());
            String replyTo = b.optString("InReplyToDiscussionPostKey");
            if (replyTo.length() > 0) {
                JSONObject original = StubServer.require(list("Posts"), "DiscussionPostKey", replyTo);
                post.put("InReplyToDiscussionPostKey", replyTo);
                if (b.optBoolean("ReplyToSenderOnly")) {
                    post.put("ReplyToSenderOnly", true).put("RecipientContactKey", original.getString("AuthorContactKey"));
                }
            }
            list("Posts").put(post);
            return new JSONObject().put("DiscussionPostKey", post.getString("DiscussionPostKey"));
        });

        StubServer.post("Discussions/Subscribe", call -> {
            JSONObject c = community(call.session.tenantCode, "DiscussionKey", call.body.optString("DiscussionKey"));
            StubServer.add(StubServer.array(c, "Subscribers"), call.session.contactKey);
            return null;
        });

        // The stored choice; without one, "all" for a subscriber of the discussion and "none" otherwise
        StubServer.get("Discussions/GetNotificationSettings", call -> {
            String key = self(call, call.q("contactKey"));
            JSONObject c = community(call.session.tenantCode, "DiscussionKey", call.q("discussionKey"));
            JSONArray settings = list("NotificationSettings");
            for (int i = 0; i < settings.length(); i++) {
                JSONObject s = settings.getJSONObject(i);
                if (s.getString("ContactKey").equalsIgnoreCase(key) && s.getString("DiscussionKey").equalsIgnoreCase(c.getString("DiscussionKey"))) {
                    return new JSONObject().put("SubscriptionOption", s.getString("SubscriptionOption"));
                }
            }
            return new JSONObject().put("SubscriptionOption", StubServer.contains(c.optJSONArray("Subscribers"), key) ? "all" : "none");
        });

        StubServer.post("Discussions/SetNotificationSettings", call -> {
            String key = self(call, call.body.optString("ContactKey"));
            String discussionKey = community(call.session.tenantCode, "DiscussionKey", call.body.optString("DiscussionKey")).getString("DiscussionKey");
            String option = call.body.optString("SubscriptionOption").toLowerCase();
            if (!option.equals("all") && !option.equals("mine") && !option.equals("none")) {
                throw new StubServer.Status(400, "SubscriptionOption must be all, mine or none");
            }
            JSONArray settings = list("NotificationSettings");
            for (int i = settings.length() - 1; i >= 0; i--) {
                JSONObject s = settings.getJSONObject(i);
                if (s.getString("ContactKey").equalsIgnoreCase(key) && s.getString("DiscussionKey").equalsIgnoreCase(discussionKey)) {
                    settings.remove(i);
                }
            }
            settings.put(new JSONObject().put("ContactKey", key).put("DiscussionKey", discussionKey).put("SubscriptionOption", option));
            return null;
        });

        // The community's members by display name; records startRecord..endRecord (1-based, inclusive)
        StubServer.get("Communities/GetMembers", call -> {
            JSONArray keys = community(call.session.tenantCode, "CommunityKey", call.q("communityKey")).getJSONArray("Members");
            List<JSONObject> people = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                JSONObject m = CoreApi.member(keys.getString(i));
                if (m != null) {
                    people.add(CoreApi.person(m));
                }
            }
            people.sort((a, b) -> a.optString("DisplayName").compareToIgnoreCase(b.optString("DisplayName")));
            int first = Math.max(1, call.q("startRecord").length() == 0 ? 1 : Integer.parseInt(call.q("startRecord")));
            int last = Math.min(people.size(), call.q("endRecord").length() == 0 ? people.size() : Integer.parseInt(call.q("endRecord")));
            return new JSONArray(first > last ? new ArrayList<JSONObject>() : people.subList(first - 1, last));
        });
    }
}
