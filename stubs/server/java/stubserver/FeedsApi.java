/*
 * Part of the stand-in for the member-centric REST API (see StubServer): the organisations' news
 * feed documents, which the real service leaves to outside sites (an RSS 2.0 feed, a Twitter
 * timeline). GET {server}/feeds/NAME renders the feed NAME of the store as RSS XML or as a
 * timeline JSON array, newest first; items added to the store show in later answers.
 * Seed: stubs/data/feeds.json (read with StubServer.data("feeds")): "Feeds" maps each NAME to
 * {Type rss|twitter, Title, Link, Description, Items[{Guid, Title, Link, Published, Description, Content}]}
 * or {Type twitter, ScreenName, PictureUrl, Tweets[{Id, Text, Posted}]}.
 */
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedsApi {

    private static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final DateTimeFormatter TWITTER_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    private FeedsApi() {}

    static void register() {
        StubServer.page("feeds", call -> {
            JSONObject feed = StubServer.data("feeds").getJSONObject("Feeds").optJSONObject(call.path);
            if (feed == null) {
                throw new StubServer.Status(404, "No such feed: " + call.path);
            }
            if (feed.optString("Type").equals("twitter")) {
                return new StubServer.Raw("application/json; charset=utf-8", timeline(feed).toString().getBytes("UTF-8"));
            }
            return new StubServer.Raw("application/rss+xml; charset=utf-8", rss(feed).getBytes("UTF-8"));
        });
    }

    private static String rss(JSONObject feed) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n<channel>\n")
                .append(element("title", feed.optString("Title")))
                .append(element("link", feed.optString("Link")))
                .append(element("description", feed.optString("Description")));
        for (JSONObject item : newestFirst(feed.optJSONArray("Items"), "Published")) {
            xml.append("<item>\n").append(element("title", item.optString("Title")));
            if (item.optString("Link").length() > 0) {
                xml.append(element("link", item.optString("Link")));
            }
            xml.append("<guid isPermaLink=\"false\">").append(escape(item.optString("Guid"))).append("</guid>\n");
            if (item.optString("Published").length() > 0) {
                xml.append(element("pubDate", RSS_DATE.format(Instant.parse(item.optString("Published")).atOffset(ZoneOffset.UTC))));
            }
            xml.append(element("description", item.optString("Description")));
            if (item.optString("Content").length() > 0) {
                xml.append("<content:encoded><![CDATA[").append(item.optString("Content").replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></content:encoded>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static JSONArray timeline(JSONObject feed) throws Exception {
        JSONObject user = new JSONObject().put("screen_name", feed.optString("ScreenName"))
                .put("profile_image_url_https", feed.optString("PictureUrl"));
        JSONArray tweets = new JSONArray();
        for (JSONObject t : newestFirst(feed.optJSONArray("Tweets"), "Posted")) {
            tweets.put(new JSONObject().put("id_str", t.optString("Id")).put("text", t.optString("Text"))
                    .put("created_at", TWITTER_DATE.format(Instant.parse(t.optString("Posted")).atOffset(ZoneOffset.UTC)))
                    .put("user", user));
        }
        return tweets;
    }

    /** The objects of the array ordered by their ISO 8601 UTC date field, newest first (undated last). */
    private static List<JSONObject> newestFirst(JSONArray array, String dateField) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        list.sort((a, b) -> b.optString(dateField).compareTo(a.optString(dateField)));
        return list;
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
