package net.rd.android.membercentric.model;

/**
 * A link attached to a blog entry. An empty url means the server did not accept it.
 */
public class BlogRelatedLink {

    private String relatedLinkKey = "";
    private String url = "";
    private String createdByContactKey = "";

    public BlogRelatedLink(String relatedLinkKey, String url, String createdByContactKey) {
        this.relatedLinkKey = relatedLinkKey;
        this.url = url;
        this.createdByContactKey = createdByContactKey;
    }

    public String getRelatedLinkKey() {
        return relatedLinkKey;
    }

    public String getUrl() {
        return url;
    }

    public String getCreatedByContactKey() {
        return createdByContactKey;
    }
    public void setCreatedByContactKey(String createdByContactKey) {
        this.createdByContactKey = createdByContactKey;
    }
}
