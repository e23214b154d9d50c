/*
 * Immutable value for one community: the constructor copies its twelve arguments as given, and
 * each getter returns one of them unchanged. Besides its own key, name and description, it carries
 * the key and name of the community's discussion and library, four counts and whether the user is
 * subscribed to the discussion.
 */
package net.rd.android.membercentric.model;

/**
 * A community the user belongs to, with its discussion, library and content counts.
 */
public class Community {

    private String communityKey = "";
    private String communityName = "";
    private String description = "";
    private String discussionKey = "";
    private String discussionName = "";
    private String libraryKey = "";
    private String libraryName = "";
    /**
     * The counts are plain ints copied from the constructor; nothing here keeps them in step with
     * other data, and they cannot change after construction.
     */
    private int memberCount = 0;
    private int discussionCount = 0;
    private int documentCount = 0;
    private int blogCount = 0;
    /**
     * Fixed at construction: there is no setter, so a change of subscription needs a new Community
     * object.
     */
    private boolean isSubscribedToDiscussion = false;

    /**
     * A null string argument is stored as null, replacing the "" default.
     */
    public Community(String communityKey, String communityName, String description,
                     String discussionKey, String discussionName, String libraryKey, String libraryName,
                     int memberCount, int discussionCount, int documentCount, int blogCount,
                     boolean isSubscribedToDiscussion) {
        this.communityKey = communityKey;
        this.communityName = communityName;
        this.description = description;
        this.discussionKey = discussionKey;
        this.discussionName = discussionName;
        this.libraryKey = libraryKey;
        this.libraryName = libraryName;
        this.memberCount = memberCount;
        this.discussionCount = discussionCount;
        this.documentCount = documentCount;
        this.blogCount = blogCount;
        this.isSubscribedToDiscussion = isSubscribedToDiscussion;
    }

    public String getCommunityKey() {
        return communityKey;
    }

    public String getCommunityName() {
        return communityName;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscussionKey() {
        return discussionKey;
    }

    public String getDiscussionName() {
        return discussionName;
    }

    public String getLibraryKey() {
        return libraryKey;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getDiscussionCount() {
        return discussionCount;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public int getBlogCount() {
        return blogCount;
    }

    public boolean isSubscribedToDiscussion() {
        return isSubscribedToDiscussion;
    }
}
