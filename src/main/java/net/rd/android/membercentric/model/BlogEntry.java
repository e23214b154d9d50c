/*
 * Holds one blog entry, its counters and the viewer's recommendation state, plus its comments and
 * related links in two lists that are never null. The constructor copies its 26 arguments as
 * given, except that a null list keeps the fresh empty list from the field initializer. The
 * preview text, published flag, recommendation count and flag, and comment count can change later;
 * the list getters hand out the internal lists themselves, so changes made through them change
 * this entry. toString builds the lower-case text used for matching.
 */
package net.rd.android.membercentric.model;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One blog entry, with its comments and related links. The list screens also build placeholder
 * rows with only a key and every other reference null.
 */
public class BlogEntry {

    private String blogKey = "";
    private String blogTitle = "";
    private String blogText = "";
    private String blogTextPreview = "";
    private String permalink = "";
    private boolean isPublished = true;
    private DateTime createdOn = null;
    private String authorContactKey = "";
    private String authorDisplayName = "";
    /**
     * First name, last name and community name have no getters here; inside this class only
     * toString reads them.
     */
    private String authorFirstName = "";
    private String authorLastName = "";
    private String authorPictureUrl = "";
    private String communityKey = "";
    private String communityName = "";
    private String viewPermission = "";
    private String commentPermission = "";
    private DateTime publishedOn = null;
    private DateTime lastUpdatedOn = null;
    private boolean isAuthorCompany = false;
    private int ratingCount = 0;
    private int viewCount = 0;
    private int recommendationCount = 0;
    /**
     * Kept apart from comments.size(), so adding to or removing from the list leaves this counter
     * unchanged; the two agree only if both are updated.
     */
    private int commentCount = 0;
    /**
     * Never null: the comment and link screens add to and remove from these lists in place.
     */
    private ArrayList<BlogComment> comments = new ArrayList<>();
    private ArrayList<BlogRelatedLink> relatedLinks = new ArrayList<>();
    private boolean isRecommended = false;

    /**
     * Every scalar argument overwrites its field, null included, so the "" defaults never survive;
     * only the two list arguments are guarded against null.
     */
    public BlogEntry(String blogKey, String blogTitle, String blogText, String blogTextPreview, String permalink,
                     boolean isPublished, DateTime createdOn, String authorContactKey, String authorDisplayName,
                     String authorFirstName, String authorLastName, String authorPictureUrl,
                     String communityKey, String communityName, String viewPermission, String commentPermission,
                     DateTime publishedOn, DateTime lastUpdatedOn, boolean isAuthorCompany,
                     int ratingCount, int viewCount, int recommendationCount, int commentCount,
                     ArrayList<BlogComment> comments, ArrayList<BlogRelatedLink> relatedLinks, boolean isRecommended) {
        this.blogKey = blogKey;
        this.blogTitle = blogTitle;
        this.blogText = blogText;
        this.blogTextPreview = blogTextPreview;
        this.permalink = permalink;
        this.isPublished = isPublished;
        this.createdOn = createdOn;
        this.authorContactKey = authorContactKey;
        this.authorDisplayName = authorDisplayName;
        this.authorFirstName = authorFirstName;
        this.authorLastName = authorLastName;
        this.authorPictureUrl = authorPictureUrl;
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.viewPermission = viewPermission;
        this.commentPermission = commentPermission;
        this.publishedOn = publishedOn;
        this.lastUpdatedOn = lastUpdatedOn;
        this.isAuthorCompany = isAuthorCompany;
        this.ratingCount = ratingCount;
        this.viewCount = viewCount;
        this.recommendationCount = recommendationCount;
        this.commentCount = commentCount;
        // Keeps the never-null rule for the list getters: a placeholder built with null lists gets
        // empty lists, so getComments().size() is 0 instead of throwing.
        if (comments != null) {
            // The caller's list is kept, not copied, so the caller and this entry share one list.
            this.comments = comments;
        }
        if (relatedLinks != null) {
            this.relatedLinks = relatedLinks;
        }
        this.isRecommended = isRecommended;
    }

    public String getBlogKey() {
        return blogKey;
    }

    public String getBlogTitle() {
        return blogTitle;
    }

    public String getBlogText() {
        return blogText;
    }

    public String getBlogTextPreview() {
        return blogTextPreview;
    }
    /**
     * Replaces the preview, which toString also includes, so the matching text changes with it.
     */
    public void setBlogTextPreview(String blogTextPreview) {
        this.blogTextPreview = blogTextPreview;
    }

    public String getPermalink() {
        return permalink;
    }

    public boolean isPublished() {
        return isPublished;
    }
    public void setPublished(boolean published) {
        isPublished = published;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public String getAuthorContactKey() {
        return authorContactKey;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorPictureUrl() {
        return authorPictureUrl;
    }

    public String getCommunityKey() {
        return communityKey;
    }

    public String getViewPermission() {
        return viewPermission;
    }

    public String getCommentPermission() {
        return commentPermission;
    }

    public boolean isAuthorCompany() {
        return isAuthorCompany;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getRecommendationCount() {
        return recommendationCount;
    }
    public void setRecommendationCount(int recommendationCount) {
        this.recommendationCount = recommendationCount;
    }

    public int getCommentCount() {
        return commentCount;
    }
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Returns the internal list typed as List, so adding or removing through it changes this entry
     * directly.
     */
    public List<BlogComment> getComments() {
        return comments;
    }

    public List<BlogRelatedLink> getRelatedLinks() {
        return relatedLinks;
    }

    public boolean isRecommended() {
        return isRecommended;
    }
    /**
     * Only the flag changes here; recommendationCount is a separate field and keeps its value
     * until setRecommendationCount is called.
     */
    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    /**
     * For title "Hello", display name "Ann B", first "Ann", last "B", community "News" and preview
     * "Hi", the result is "hello | ann b | ann b | news | hi".
     */
    @Override
    public String toString() {
        // Lower-cased so a lower-case search query matches title, author, community or preview. A
        // null field appears as "null".
        return (this.blogTitle + " | " + this.authorDisplayName + " | " + this.authorFirstName + " " + this.authorLastName
                + " | " + this.communityName + " | " + this.blogTextPreview).toLowerCase();
    }
}
