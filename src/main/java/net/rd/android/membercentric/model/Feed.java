package net.rd.android.membercentric.model;

/**
 * A news feed of the organization: type "rss" or "twitter", a display name and the feed address.
 */
public class Feed {

    private String type = "";
    private String name = "";
    private String url = "";

    public Feed(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
