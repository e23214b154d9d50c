/*
 * Part of the stand-in for the member-centric REST API (see StubServer): libraries, documents, comments, related links, favourites and recommendations.
 * Seed: stubs/data/library.json (read with StubServer.data("library")): "Libraries" (TenantCode, LibraryKey, LibraryName,
 * Description, CommunityKey; "" = open to the whole tenant) and "Documents" (DocumentKey, LibraryKey, Title, Author,
 * PostedOn, Description, Files, Comments, RelatedLinks, RecommendedBy, FavoritedBy; contact keys of core members).
 * It also serves the documents' files under {server}/files/.
 */
package stubserver;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryApi {

    private LibraryApi() {}

    private static JSONArray libraries() {
        return StubServer.data("library").optJSONArray("Libraries");
    }

    private static JSONArray documents() {
        return StubServer.data("library").optJSONArray("Documents");
    }

    /** Puts the item first in the named array of the object (newest first). */
    private static void first(JSONObject o, String name, JSONObject item) throws Exception {
        JSONArray items = new JSONArray().put(item);
        for (int i = 0; i < StubServer.array(o, name).length(); i++) {
            items.put(o.getJSONArray(name).get(i));
        }
        o.put(name, items);
    }

    /** The library of the tenant with the key, if the member may read it (open library or member of its community). */
    private static JSONObject readable(String libraryKey, StubServer.Session s) throws Exception {
        JSONObject lib = StubServer.find(libraries(), "LibraryKey", libraryKey);
        if (lib == null || !lib.getString("TenantCode").equalsIgnoreCase(s.tenantCode)) {
            return null;
        }
        String communityKey = lib.optString("CommunityKey");
        if (communityKey.length() == 0) {
            return lib;
        }
        JSONObject c = StubServer.find(CoreApi.core().getJSONArray("Communities"), "CommunityKey", communityKey);
        return c != null && StubServer.contains(c.optJSONArray("Members"), s.contactKey) ? lib : null;
    }

    /** The documents the member may read, newest first. */
    private static List<JSONObject> readableDocuments(StubServer.Session s) throws Exception {
        List<JSONObject> docs = new ArrayList<>();
        for (int i = 0; i < documents().length(); i++) {
            JSONObject d = documents().getJSONObject(i);
            if (readable(d.getString("LibraryKey"), s) != null) {
                docs.add(d);
            }
        }
        docs.sort((a, b) -> b.optString("PostedOn").compareTo(a.optString("PostedOn")));
        return docs;
    }

    /** A readable document by key; 404 otherwise. */
    private static JSONObject document(String documentKey, StubServer.Session s) throws Exception {
        JSONObject d = StubServer.find(documents(), "DocumentKey", documentKey);
        if (d == null || readable(d.getString("LibraryKey"), s) == null) {
            throw new StubServer.Status(404, "No such document");
        }
        return d;
    }

    /** The comment or related link (array, key field) named in the body, if the caller wrote it (by field); 404/403 otherwise. */
    private static JSONObject owned(StubServer.Call call, String array, String field, String byField) throws Exception {
        for (JSONObject d : readableDocuments(call.session)) {
            JSONObject item = StubServer.find(d.optJSONArray(array), field, call.body.optString(field));
            if (item != null && !item.optString(byField).equalsIgnoreCase(call.session.contactKey)) {
                throw new StubServer.Status(403, "Only the author may change this");
            } else if (item != null) {
                return item;
            }
        }
        throw new StubServer.Status(404, "No such item");
    }

    /** Deletes the caller's comment or related link named in the body. */
    private static Object delete(StubServer.Call call, String array, String field, String byField) throws Exception {
        String key = owned(call, array, field, byField).getString(field);
        for (JSONObject d : readableDocuments(call.session)) {
            StubServer.remove(StubServer.array(d, array), field, key);
        }
        return null;
    }

    private static JSONObject author(String contactKey) throws Exception {
        JSONObject m = CoreApi.member(contactKey);
        return m == null ? new JSONObject().put("ContactKey", contactKey) : CoreApi.person(m);
    }

    private static JSONObject comment(JSONObject c) throws Exception {
        return new JSONObject().put("CommentKey", c.getString("CommentKey")).put("Body", c.optString("Body"))
                .put("CreatedOn", c.optString("CreatedOn")).put("Author", author(c.optString("Author")));
    }

    private static JSONObject link(JSONObject l) throws Exception {
        return new JSONObject().put("RelatedLinkKey", l.getString("RelatedLinkKey")).put("Url", l.optString("Url"))
                .put("CreatedBy", l.optString("CreatedBy"));
    }

    /** A document as the app reads it, with the caller's favourite and recommendation flags. */
    private static JSONObject out(JSONObject d, StubServer.Session s) throws Exception {
        JSONObject lib = StubServer.find(libraries(), "LibraryKey", d.getString("LibraryKey"));
        JSONArray comments = new JSONArray();
        for (int i = 0; i < StubServer.array(d, "Comments").length(); i++) {
            comments.put(comment(d.getJSONArray("Comments").getJSONObject(i)));
        }
        JSONArray links = new JSONArray();
        for (int i = 0; i < StubServer.array(d, "RelatedLinks").length(); i++) {
            links.put(link(d.getJSONArray("RelatedLinks").getJSONObject(i)));
        }
        return new JSONObject()
                .put("DocumentKey", d.getString("DocumentKey"))
                .put("DocumentTitle", d.optString("Title"))
                .put("Description", d.optString("Description"))
                .put("PostedOn", d.optString("PostedOn"))
                .put("LastUpdatedOn", d.optString("LastUpdatedOn", d.optString("PostedOn")))
                .put("LibraryKey", lib.getString("LibraryKey"))
                .put("LibraryName", lib.optString("LibraryName"))
                .put("Author", author(d.optString("Author")))
                .put("RecommendationCount", StubServer.array(d, "RecommendedBy").length())
                .put("IsRecommended", StubServer.contains(d.getJSONArray("RecommendedBy"), s.contactKey))
                .put("IsFavorite", StubServer.contains(StubServer.array(d, "FavoritedBy"), s.contactKey))
                .put("Attachments", StubServer.array(d, "Files"))
                .put("Comments", comments)
                .put("RelatedLinks", links);
    }

    /** At most max documents (max <= 0: all) as the app reads them. */
    private static JSONArray out(List<JSONObject> docs, int max, StubServer.Session s) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject d : docs) {
            if (max > 0 && result.length() >= max) {
                break;
            }
            result.put(out(d, s));
        }
        return result;
    }

    private static int number(StubServer.Call call, String name) {
        try {
            return Integer.parseInt(call.q(name));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Adds the caller to (or takes them off) a document's list of contact keys. */
    private static Object mark(StubServer.Call call, String name, boolean on) throws Exception {
        JSONArray keys = StubServer.array(document(call.body.optString("DocumentKey"), call.session), name);
        StubServer.remove(keys, null, call.session.contactKey);
        if (on) {
            keys.put(call.session.contactKey);
        }
        return null;
    }

    static void register() {
        StubServer.get("Libraries/GetLibraries", call -> {
            JSONArray result = new JSONArray();
            for (int i = 0; i < libraries().length(); i++) {
                JSONObject lib = libraries().getJSONObject(i);
                if (readable(lib.getString("LibraryKey"), call.session) == null) {
                    continue;
                }
                JSONObject c = StubServer.find(CoreApi.core().getJSONArray("Communities"), "CommunityKey", lib.optString("CommunityKey"));
                result.put(new JSONObject()
                        .put("LibraryKey", lib.getString("LibraryKey"))
                        .put("LibraryName", lib.optString("LibraryName"))
                        .put("Description", lib.optString("Description"))
                        .put("CommunityKey", lib.optString("CommunityKey"))
                        .put("CommunityName", c == null ? "" : c.optString("CommunityName"))
                        .put("DocumentCount", count(lib.getString("LibraryKey"))));
            }
            return result;
        });

        // libraryKey empty: every library the caller may read; maxDaysOld: only documents posted since
        StubServer.get("Libraries/GetDocuments", call -> {
            String libraryKey = call.q("libraryKey");
            if (libraryKey.length() > 0 && readable(libraryKey, call.session) == null) {
                throw new StubServer.Status(404, "No such library");
            }
            String since = number(call, "maxDaysOld") > 0 ?
                    Instant.now().minus(number(call, "maxDaysOld"), ChronoUnit.DAYS).toString() : "";
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : readableDocuments(call.session)) {
                if ((libraryKey.length() == 0 || d.getString("LibraryKey").equalsIgnoreCase(libraryKey))
                        && d.getString("PostedOn").compareTo(since) >= 0) {
                    docs.add(d);
                }
            }
            return out(docs, number(call, "maxToRetrieve"), call.session);
        });

        StubServer.get("Libraries/GetMyFavoriteDocuments", call -> {
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : readableDocuments(call.session)) {
                if (StubServer.contains(d.optJSONArray("FavoritedBy"), call.session.contactKey)) {
                    docs.add(d);
                }
            }
            return out(docs, 0, call.session);
        });

        StubServer.get("Libraries/GetMyDocuments", call -> {
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject d : readableDocuments(call.session)) {
                if (d.optString("Author").equalsIgnoreCase(call.session.contactKey)) {
                    docs.add(d);
                }
            }
            return out(docs, number(call, "maxToRetrieve"), call.session);
        });

        StubServer.post("Libraries/CreateComment", call -> {
            JSONObject c = new JSONObject().put("CommentKey", StubServer.newKey()).put("Author", call.session.contactKey)
                    .put("Body", call.body.optString("Body")).put("CreatedOn", StubServer.now());
            first(document(call.body.optString("DocumentKey"), call.session), "Comments", c);
            return comment(c);
        });

        StubServer.post("Libraries/EditComment", call -> {
            return comment(owned(call, "Comments", "CommentKey", "Author").put("Body", call.body.optString("Body")));
        });

        StubServer.post("Libraries/DeleteComment", call -> delete(call, "Comments", "CommentKey", "Author"));

        StubServer.post("Libraries/CreateRelatedLink", call -> {
            String url = call.body.optString("Url");
            if (url.length() == 0) {
                throw new StubServer.Status(400, "Url is required");
            }
            JSONObject l = new JSONObject().put("RelatedLinkKey", StubServer.newKey()).put("Url", url)
                    .put("CreatedBy", call.session.contactKey);
            first(document(call.body.optString("DocumentKey"), call.session), "RelatedLinks", l);
            return link(l);
        });

        StubServer.post("Libraries/DeleteRelatedLink", call -> delete(call, "RelatedLinks", "RelatedLinkKey", "CreatedBy"));

        StubServer.post("Libraries/AddFavorite", call -> mark(call, "FavoritedBy", true));
        StubServer.post("Libraries/RemoveFavorite", call -> mark(call, "FavoritedBy", false));
        StubServer.post("Libraries/AddRecommendation", call -> mark(call, "RecommendedBy", true));
        StubServer.post("Libraries/RemoveRecommendation", call -> mark(call, "RecommendedBy", false));

        // The community's library: its number of documents
        StubServer.counter("DocumentCount", (tenantCode, communityKey) -> {
            for (int i = 0; i < libraries().length(); i++) {
                JSONObject lib = libraries().optJSONObject(i);
                if (lib.optString("TenantCode").equalsIgnoreCase(tenantCode) && lib.optString("CommunityKey").equalsIgnoreCase(communityKey)) {
                    return count(lib.optString("LibraryKey"));
                }
            }
            return 0;
        });

        StubServer.page("files", call -> new StubServer.Raw("text/plain; charset=utf-8",
                ("Stand-in content of " + call.path + "\n").getBytes("UTF-8")));
    }

    private static int count(String libraryKey) {
        int n = 0;
        for (int i = 0; i < documents().length(); i++) {
            if (documents().optJSONObject(i).optString("LibraryKey").equalsIgnoreCase(libraryKey)) {
                n++;
            }
        }
        return n;
    }
}
