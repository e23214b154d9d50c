/*
 * Part of the stand-in for the member-centric REST API (see StubServer): blogs, blog comments and related links.
 * Seed: stubs/data/blogs.json (read with StubServer.data("blogs")).
 * Store: "Entries", each {BlogKey, TenantCode, Title, Body, IsPublished, CreatedOn, PublishedOn, LastUpdatedOn,
 * AuthorContactKey, CommunityKey ("" for none), ViewPermission, CommentPermission (labels), RatingCount, ViewCount,
 * Recommenders [contact keys], Comments [{CommentKey, Body, CreatedOn, AuthorContactKey}], RelatedLinks [{RelatedLinkKey, Url, CreatedBy}]}.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BlogsApi {

    private BlogsApi() {}

    /** The API's permission values and the labels the entries carry. */
    private static final String[][] PERMISSIONS = {{"public", "Public"}, {"authenticated", "Authenticated Users Only"},
            {"members_only", "Members Only"}, {"my_contacts", "Only My Contacts"}, {"no_comments", "No Comments"}};

    static JSONArray entries() {
        return StubServer.data("blogs").optJSONArray("Entries") != null ? StubServer.data("blogs").optJSONArray("Entries") : new JSONArray();
    }

    static void register() {
        StubServer.get("Blogs/GetEntries", call -> {
            String me = call.session.contactKey;
            String type = call.q("listType");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject e : visible(call)) {
                boolean mine = e.getString("AuthorContactKey").equals(me);
                if (type.equals("unpublished") ? mine && !e.optBoolean("IsPublished")
                        : e.optBoolean("IsPublished") && (!type.equals("my_blogs") || mine)) {
                    list.add(e);
                }
            }
            Comparator<JSONObject> newest = Comparator.comparing(e -> e.optString("CreatedOn"));
            if (type.equals("top_rated")) {
                list.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("RatingCount")).thenComparing(newest).reversed());
            } else if (type.equals("most_read")) {
                list.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("ViewCount")).thenComparing(newest).reversed());
            } else if (type.equals("most_recent") || type.equals("my_blogs") || type.equals("unpublished")) {
                list.sort(newest.reversed());
            } else {
                throw new StubServer.Status(400, "Unknown listType " + type);
            }
            return answer(list, call);
        });

        StubServer.get("Blogs/GetCommunityEntries", call -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject e : visible(call)) {
                if (e.optBoolean("IsPublished") && e.optString("CommunityKey").equalsIgnoreCase(call.q("communityKey"))) {
                    list.add(e);
                }
            }
            list.sort(Comparator.comparing((JSONObject e) -> e.optString("CreatedOn")).reversed());
            return answer(list, call);
        });

        StubServer.post("Blogs/CreateEntry", call -> {
            String now = StubServer.now();
            JSONObject e = new JSONObject()
                    .put("BlogKey", StubServer.newKey())
                    .put("TenantCode", call.session.tenantCode)
                    .put("AuthorContactKey", call.session.contactKey)
                    .put("IsPublished", call.body.optBoolean("Publish"))
                    .put("CreatedOn", now)
                    .put("PublishedOn", call.body.optBoolean("Publish") ? now : "")
                    .put("RatingCount", 0).put("ViewCount", 0)
                    .put("Recommenders", new JSONArray()).put("Comments", new JSONArray()).put("RelatedLinks", new JSONArray());
            fill(e, call);
            entries().put(e);
            return entry(e, call.session.contactKey);
        });

        StubServer.post("Blogs/EditEntry", call -> {
            JSONObject e = own(call, call.body.optString("BlogKey"));
            fill(e, call);
            return entry(e, call.session.contactKey);
        });

        StubServer.post("Blogs/PublishEntry", call -> {
            JSONObject e = own(call, call.body.optString("BlogKey"));
            if (!e.optBoolean("IsPublished")) {
                e.put("IsPublished", true).put("PublishedOn", StubServer.now());
            }
            return null;
        });

        StubServer.post("Blogs/DeleteEntry", call -> {
            StubServer.remove(entries(), "BlogKey", own(call, call.body.optString("BlogKey")).getString("BlogKey"));
            return null;
        });

        StubServer.post("Blogs/AddRecommendation", call -> {
            StubServer.add(seen(call, call.body.optString("BlogKey")).getJSONArray("Recommenders"), call.session.contactKey);
            return null;
        });

        StubServer.post("Blogs/RemoveRecommendation", call -> {
            StubServer.remove(seen(call, call.body.optString("BlogKey")).getJSONArray("Recommenders"), null, call.session.contactKey);
            return null;
        });

        StubServer.post("Blogs/CreateComment", call -> {
            JSONObject e = seen(call, call.body.optString("BlogKey"));
            mayComment(e, call);
            JSONObject c = new JSONObject()
                    .put("CommentKey", StubServer.newKey())
                    .put("Body", text(call, "Body"))
                    .put("CreatedOn", StubServer.now())
                    .put("AuthorContactKey", call.session.contactKey);
            e.getJSONArray("Comments").put(c);
            return comment(c);
        });

        StubServer.post("Blogs/EditComment", call -> {
            JSONObject c = ownItem(call, "Comments", "CommentKey", "AuthorContactKey", false);
            c.put("Body", text(call, "Body"));
            return comment(c);
        });

        StubServer.post("Blogs/DeleteComment", call -> {
            ownItem(call, "Comments", "CommentKey", "AuthorContactKey", true);
            return null;
        });

        StubServer.post("Blogs/CreateRelatedLink", call -> {
            JSONObject e = seen(call, call.body.optString("BlogKey"));
            mayComment(e, call);
            String url = text(call, "Url");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                throw new StubServer.Status(400, "Not a web address: " + url);
            }
            JSONObject l = new JSONObject().put("RelatedLinkKey", StubServer.newKey()).put("Url", url)
                    .put("CreatedBy", call.session.contactKey);
            e.getJSONArray("RelatedLinks").put(l);
            return l;
        });

        StubServer.post("Blogs/DeleteRelatedLink", call -> {
            ownItem(call, "RelatedLinks", "RelatedLinkKey", "CreatedBy", true);
            return null;
        });

        // Published entries of a community (the community's blog row)
        StubServer.counter("BlogCount", (tenantCode, key) -> {
            int n = 0;
            for (int i = 0; i < entries().length(); i++) {
                JSONObject e = entries().optJSONObject(i);
                if (e.optString("TenantCode").equalsIgnoreCase(tenantCode) && e.optBoolean("IsPublished")
                        && e.optString("CommunityKey").equalsIgnoreCase(key)) {
                    n++;
                }
            }
            return n;
        });
    }

    /** The entries of the caller's tenant that the caller may read (its own drafts included). */
    private static List<JSONObject> visible(StubServer.Call call) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < entries().length(); i++) {
            JSONObject e = entries().getJSONObject(i);
            if (e.optString("TenantCode").equalsIgnoreCase(call.session.tenantCode) && allows(e, "ViewPermission", call)) {
                list.add(e);
            }
        }
        return list;
    }

    /** Whether the entry's permission lets the caller in: the author (unless comments are off), else by its label ("Only My Contacts": the author is one of the caller's contacts). */
    private static boolean allows(JSONObject e, String permission, StubServer.Call call) throws Exception {
        String me = call.session.contactKey;
        String author = e.getString("AuthorContactKey");
        switch (e.optString(permission)) {
            case "Public":
            case "Authenticated Users Only":
                return true;
            case "Members Only":
                return author.equals(me) || CoreApi.me(call).getJSONObject("Profile").optBoolean("IsMember");
            case "Only My Contacts":
                return author.equals(me) || StubServer.contains(CoreApi.me(call).optJSONArray("Contacts"), author);
            default:
                return author.equals(me) && !permission.equals("CommentPermission");
        }
    }

    private static void mayComment(JSONObject e, StubServer.Call call) throws Exception {
        if (!e.optBoolean("IsPublished") && !e.getString("AuthorContactKey").equals(call.session.contactKey)
                || !allows(e, "CommentPermission", call)) {
            throw new StubServer.Status(403, "Comments are not allowed on this entry");
        }
    }

    /** The entry with the key that the caller may read; 404 otherwise. */
    private static JSONObject seen(StubServer.Call call, String blogKey) throws Exception {
        for (JSONObject e : visible(call)) {
            if (e.getString("BlogKey").equalsIgnoreCase(blogKey)
                    && (e.optBoolean("IsPublished") || e.getString("AuthorContactKey").equals(call.session.contactKey))) {
                return e;
            }
        }
        throw new StubServer.Status(404, "No such blog entry");
    }

    /** The caller's own entry with the key; 404 if none, 403 if someone else's. */
    private static JSONObject own(StubServer.Call call, String blogKey) throws Exception {
        JSONObject e = StubServer.require(entries(), "BlogKey", blogKey);
        if (!e.getString("AuthorContactKey").equals(call.session.contactKey)) {
            throw new StubServer.Status(403, "Only the author may change this entry");
        }
        return e;
    }

    /** A comment or link (by its key in the body) of an entry the caller can read, if the caller wrote it (or the entry). */
    private static JSONObject ownItem(StubServer.Call call, String list, String keyField, String byField, boolean remove) throws Exception {
        String key = call.body.optString(keyField);
        for (JSONObject e : visible(call)) {
            JSONObject item = StubServer.find(e.getJSONArray(list), keyField, key);
            if (item != null) {
                String me = call.session.contactKey;
                if (!item.getString(byField).equals(me) && !(remove && e.getString("AuthorContactKey").equals(me))) {
                    throw new StubServer.Status(403, "Not yours");
                }
                if (remove) {
                    StubServer.remove(e.getJSONArray(list), keyField, key);
                }
                return item;
            }
        }
        throw new StubServer.Status(404, "No item " + key);
    }

    /** Sets the entry's text, community and permissions from the body, checking them. */
    private static void fill(JSONObject e, StubServer.Call call) throws Exception {
        String community = call.body.optString("CommunityKey");
        if (community.length() > 0) {
            JSONObject c = StubServer.require(CoreApi.core().getJSONArray("Communities"), "CommunityKey", community);
            if (!c.getString("TenantCode").equalsIgnoreCase(call.session.tenantCode)) {
                throw new StubServer.Status(404, "No such community");
            }
        }
        e.put("Title", text(call, "Title"))
                .put("Body", text(call, "Body"))
                .put("CommunityKey", community)
                .put("ViewPermission", label(call.body.optString("ViewPermission"), false))
                .put("CommentPermission", label(call.body.optString("CommentPermission"), true))
                .put("LastUpdatedOn", StubServer.now());
    }

    private static String label(String value, boolean forComments) throws StubServer.Status {
        for (String[] p : PERMISSIONS) {
            if (p[0].equals(value) && (forComments || !value.equals("no_comments"))) {
                return p[1];
            }
        }
        throw new StubServer.Status(400, "Unknown permission " + value);
    }

    private static String text(StubServer.Call call, String name) throws StubServer.Status {
        String value = call.body.optString(name).trim();
        if (value.length() == 0) {
            throw new StubServer.Status(400, name + " is required");
        }
        return value;
    }

    private static JSONArray answer(List<JSONObject> list, StubServer.Call call) throws Exception {
        int count = call.q("count").length() == 0 ? list.size() : Integer.parseInt(call.q("count"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < count; i++) {
            out.put(entry(list.get(i), call.session.contactKey));
        }
        return out;
    }

    /** An entry as the app reads it: author, community name, counts and the caller's recommendation. */
    private static JSONObject entry(JSONObject e, String me) throws Exception {
        JSONObject community = StubServer.find(CoreApi.core().getJSONArray("Communities"), "CommunityKey", e.optString("CommunityKey"));
        JSONArray comments = new JSONArray();
        JSONArray stored = e.getJSONArray("Comments");
        for (int i = stored.length() - 1; i >= 0; i--) {
            comments.put(comment(stored.getJSONObject(i)));
        }
        return new JSONObject()
                .put("BlogKey", e.getString("BlogKey"))
                .put("Title", e.optString("Title"))
                .put("Body", e.optString("Body"))
                .put("Permalink", StubServer.root() + "/blogs/" + e.getString("BlogKey"))
                .put("IsPublished", e.optBoolean("IsPublished"))
                .put("CreatedOn", e.optString("CreatedOn"))
                .put("PublishedOn", e.optString("PublishedOn"))
                .put("LastUpdatedOn", e.optString("LastUpdatedOn"))
                .put("Author", CoreApi.person(CoreApi.member(e.getString("AuthorContactKey"))))
                .put("CommunityKey", e.optString("CommunityKey"))
                .put("CommunityName", community == null ? "" : community.optString("CommunityName"))
                .put("ViewPermission", e.optString("ViewPermission"))
                .put("CommentPermission", e.optString("CommentPermission"))
                .put("RatingCount", e.optInt("RatingCount"))
                .put("ViewCount", e.optInt("ViewCount"))
                .put("RecommendationCount", e.getJSONArray("Recommenders").length())
                .put("IsRecommended", StubServer.contains(e.getJSONArray("Recommenders"), me))
                .put("CommentCount", stored.length())
                .put("Comments", comments)
                .put("RelatedLinks", e.getJSONArray("RelatedLinks"));
    }

    private static JSONObject comment(JSONObject c) throws Exception {
        return new JSONObject()
                .put("CommentKey", c.getString("CommentKey"))
                .put("Body", c.optString("Body"))
                .put("CreatedOn", c.optString("CreatedOn"))
                .put("Author", CoreApi.person(CoreApi.member(c.getString("AuthorContactKey"))));
    }
}
