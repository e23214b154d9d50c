package net.rd.android.membercentric.model;

/**
 * A sponsor banner. The id names where it shows: "community-" plus a community key, or
 * "community-all".
 */
public class Sponsorship {

    private String id = "";
    private String imageUrl = "";
    private String clickUrl = "";

    public Sponsorship(String id, String imageUrl, String clickUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
