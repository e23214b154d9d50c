package com.pkmmte.pkrss;

import android.net.Uri;

/**
 * Stand-in for pkrss's feed item (not served by any registry): one RSS item, built by the app's
 * NetworkManager from the feed's XML.
 */
public class Article {
    private final int id;
    private final String title;
    private final long date;
    private final String description;
    private final String content;
    private final Uri source;

    public Article(int id, String title, long date, String description, String content, Uri source) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.description = description;
        this.content = content;
        this.source = source;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public long getDate() { return date; }

    public String getDescription() { return description; }

    public String getContent() { return content; }

    public Uri getSource() { return source; }
}
