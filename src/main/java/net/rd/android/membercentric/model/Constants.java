/*
 * Collects the fixed string and integer values that the rest of the app shares: preference file
 * and key names, fragment and dialog tags, intent extra keys, broadcast action strings,
 * notification type codes, and identifiers for task, inbox item, list and main menu choices.
 * Nothing here has behaviour; every member is a public static final field set once from a literal.
 * Where a value serves as a key, editing the value changes which stored or passed data it finds,
 * while renaming only the constant does not.
 */
package net.rd.android.membercentric.model;

/**
 * Every field is a compile-time constant, so Java copies each value into the classes that read it;
 * after changing a value, recompile those classes too, or they keep the old text or number.
 */
public class Constants {

    // * Shared preferences file
    public final static String PREFERENCES_FILE = "Preferences";

    // * Shared preferences key for registration ID
    public final static String PROPERTY_REG_ID = "registration_id";

    // * Shared preferences key for app version ID
    public final static String PROPERTY_APP_VERSION = "appVersion";

    // * Key for tenant code custom key for Crashlytics
    public final static String CRASHLYTICS_CUSTOM_KEY_TENANTCODE = "TenantCode";

    // * ID of app notification (to show in OS's notification panel)
    public static final int NOTIFICATION_ID = 696210;

    // * Sender id to receive registrationId
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Holds "GCMRegistrationID", a different text from PROPERTY_REG_ID ("registration_id"), so the
     * two constants address separate entries wherever both are used as keys.
     */
    public static final String GCM_REGISTRATION_ID = "GCMRegistrationID";

    /**
     * Fragment tags: each value in this group differs from all the others, and a value is not
     * always the constant's name with its words joined. For example, FRAGMENT_EVENT_DETAIL_PAGER
     * holds "EventsPagerFragment" and FRAGMENT_DISCUSSION_DETAIL holds
     * "DiscussionMessageDetailFragment", so read the value rather than derive it from the name.
     */
    public final static String FRAGMENT_LOGIN = "LoginFragment";
    public final static String FRAGMENT_ABOUT = "AboutFragment";
    public final static String FRAGMENT_USER_PROFILE = "UserProfileFragment";
    public final static String FRAGMENT_EVENTS = "EventsFragment";
    public final static String FRAGMENT_EVENT_DETAIL_PAGER = "EventsPagerFragment";
    public final static String FRAGMENT_EVENT_DETAIL = "EventDetailFragment";
    public final static String FRAGMENT_ANNOUNCEMENTS = "AnnouncementsFragment";
    public final static String FRAGMENT_ANNOUNCEMENT_DETAIL_PAGER = "AnnouncementsPagerFragment";
    public final static String FRAGMENT_ANNOUNCEMENT_DETAIL = "AnnouncementDetailFragment";
    public final static String FRAGMENT_LIBRARIES = "LibrariesFragment";
    public final static String FRAGMENT_LIBRARY_ENTRIES = "LibraryEntriesFragment";
    public final static String FRAGMENT_LIBRARY_ENTRY_DETAIL_PAGER = "LibraryEntriesPagerFragment";
    public final static String FRAGMENT_LIBRARY_ENTRY_DETAIL = "LibraryEntryDetailFragment";
    public final static String FRAGMENT_LIBRARY_COLLECTION = "LibraryCollectionFragment";
    public final static String FRAGMENT_WEB_VIEW = "WebViewFragment";
    public final static String FRAGMENT_TWITTER_FEED = "TwitterFeedFragment";
    public final static String FRAGMENT_COMMUNITY = "CommunityFragment";
    public final static String FRAGMENT_DISCUSSIONS = "DiscussionsFragment";
    public final static String FRAGMENT_DISCUSSION_DETAIL = "DiscussionMessageDetailFragment";
    public final static String FRAGMENT_DISCUSSION_DETAIL_PAGER = "DiscussionMessagesPagerFragment";
    public final static String FRAGMENT_COMMUNITY_BLOGS = "CommunityBlogsFragment";
    public final static String FRAGMENT_COMMUNITY_LIBRARY = "CommunityLibraryFragment";
    public final static String FRAGMENT_COMMUNITY_MEMBERS = "CommunityMembersFragment";
    public final static String FRAGMENT_INBOX = "InboxFragment";
    public final static String FRAGMENT_INBOX_DETAIL = "InboxMessageDetailFragment";
    public final static String FRAGMENT_INBOX_DETAIL_PAGER = "InboxMessagesPagerFragment";
    public final static String FRAGMENT_MESSAGE_COMPOSE = "MessageComposeFragment";
    public final static String FRAGMENT_ORG_LIST = "OrgListFragment";
    public final static String FRAGMENT_PEOPLE = "PeopleFragment";
    public final static String FRAGMENT_QR_CODE = "QRCodeFragment";
    public final static String FRAGMENT_RSS_FEED = "RSSFeedFragment";
    public final static String FRAGMENT_RSS_DETAIL = "RSSDetailFragment";
    public final static String FRAGMENT_RSS_DETAIL_PAGER = "RSSPagerFragment";
    public final static String FRAGMENT_BLOGS = "BlogsFragment";
    public final static String FRAGMENT_BLOG_ENTRY_DETAIL = "BlogEntryDetailFragment";
    public final static String FRAGMENT_BLOG_ENTRY_COMMENTS = "BlogEntryCommentsFragment";
    public final static String FRAGMENT_BLOG_ENTRY_DETAIL_PAGER = "BlogEntriesPagerFragment";
    public final static String FRAGMENT_BLOG_ENTRY_RELATEDLINKS = "BlogEntryRelatedLinksFragment";
    public final static String FRAGMENT_VOLUNTEER = "VolunteerFragment";
    public final static String FRAGMENT_VOLUNTEER_DETAIL_PAGER = "VolunteerPagerFragment";
    public final static String FRAGMENT_EVENTSENTIAL = "EventsentialFragment";

    /**
     * Dialog tags, distinct from each other and from the fragment tags above; the login one is
     * "LoginPromptDialog", not "LoginDialog".
     */
    public final static String TAG_LOADING_DIALOG = "LoadingDialog";
    public final static String TAG_LOGIN_DIALOG = "LoginPromptDialog";
    public final static String TAG_ERROR_DIALOG = "ErrorDialog";
    public final static String TAG_YES_NO_DIALOG = "YesNoDialog";

    /**
     * Holds "TenantCode", the same text as CRASHLYTICS_CUSTOM_KEY_TENANTCODE; the two are separate
     * constants that happen to be equal strings, so changing one leaves the other as it is.
     */
    public final static String INTENT_EXTRA_TENANT_CODE = "TenantCode";
    public final static String INTENT_EXTRA_TENANT_ID = "TenantId";
    public final static String INTENT_EXTRA_NO_AUTO_LOGIN = "NoAutoLogin";
    public final static String INTENT_EXTRA_TITLE = "Title";
    /**
     * Unlike its neighbours, the key text is the short "idx", not "Index"; code reading this extra
     * has to use that exact text.
     */
    public final static String INTENT_EXTRA_INDEX = "idx";
    public final static String INTENT_EXTRA_NAME = "Name";
    public static final String INTENT_EXTRA_URL = "URL";
    public final static String INTENT_EXTRA_SUBJECT = "Subject";
    public final static String INTENT_EXTRA_BODY = "Body";
    public final static String INTENT_EXTRA_AUTHOR_NAME = "AuthorName";
    public final static String INTENT_EXTRA_SELECTED_ITEM = "SelectedItem";
    public final static String INTENT_EXTRA_ENTRIES = "Entries";
    public final static String INTENT_EXTRA_SHOW_COMMUNITY = "ShowCommunity";
    public static final String INTENT_EXTRA_SHOW_UNPUBLISHED = "ShowUnpublished";
    /**
     * Holds "GCMTenantCode", a key separate from INTENT_EXTRA_TENANT_CODE ("TenantCode"), so one
     * intent can carry both values without one overwriting the other.
     */
    public static final String INTENT_EXTRA_GCM_TENANT_CODE = "GCMTenantCode";
    public final static String INTENT_EXTRA_TASK_TYPE = "TaskType";
    public static final String INTENT_EXTRA_CONTACT_KEY = "ContactKey";
    public static final String INTENT_EXTRA_CONTACT_NAME = "ContactName";
    public static final String INTENT_EXTRA_RECIPIENT_NAME = "RecipientName";
    public final static String INTENT_EXTRA_MESSAGE_KEY = "MessageKey";
    /**
     * Extra keys are matched case-sensitively, so "isSent" (lower-case first letter, unlike most
     * keys here) is not the same key as "IsSent".
     */
    public final static String INTENT_EXTRA_ISSENT = "isSent";
    public final static String INTENT_EXTRA_WAS_PUBLISHED = "WasPublished";
    public static final String INTENT_EXTRA_COLLECTION_TYPE = "CollectionType";
    public static final String INTENT_EXTRA_DISCUSSION_KEY = "DiscussionKey";
    public static final String INTENT_EXTRA_DISCUSSION_NAME = "DiscussionName";
    public static final String INTENT_EXTRA_MEMBER_COUNT = "MemberCount";
    public static final String INTENT_EXTRA_PICKER_MODE = "PickerMode";
    public static final String INTENT_EXTRA_COMMUNITY_KEY = "CommunityKey";
    public static final String INTENT_EXTRA_COMMUNITY_NAME = "CommunityName";
    public static final String INTENT_EXTRA_LIBRARY_KEY = "LibraryKey";
    public static final String INTENT_EXTRA_LIBRARY_NAME = "LibraryName";
    public static final String INTENT_EXTRA_LIBRARY_DESCRIPTION = "LibraryDescription";
    public static final String INTENT_EXTRA_DISCUSSION_POST_KEY = "DiscussionPostKey";
    public static final String INTENT_EXTRA_PAGE_SUBTITLE = "PageSubtitle";
    public static final String INTENT_EXTRA_COMMENT_PERMISSION = "CommentPermission";
    public static final String INTENT_EXTRA_VIEW_PERMISSION = "ViewPermission";
    public static final String INTENT_EXTRA_REPLY_TO_SENDER = "ReplyToSender";
    public final static String INTENT_EXTRA_BLOG_KEY = "BlogKey";
    public final static String INTENT_EXTRA_FROM_CODE_OF_CONDUCT = "FromCodeOfConduct";
    public final static String INTENT_EXTRA_FORCE_UPDATE = "ForceUpdate";
    /**
     * The key text is "MessageType" even though the constant is named for inbox item types; search
     * by the value, not the name, when tracing where it is read.
     */
    public static final String INTENT_EXTRA_INBOX_ITEM_TYPE = "MessageType";
    public static final String INTENT_EXTRA_UPDATE_TYPES = "UpdateTypes";

    /**
     * Broadcast action strings: the three share one prefix and differ only in the suffix, and each
     * has to stay unique so that a receiver filtering on one action does not also match the
     * others.
     */
    public static final String INTENT_FILTER_ALERTS = "RD_MemberCentric_AlertsUpdated";
    public static final String INTENT_FILTER_UPDATE_DATA = "RD_MemberCentric_UpdateData";
    public static final String INTENT_FILTER_TENANT_CATALOG = "RD_MemberCentric_TenantsUpdated";

    // * Notification types
    public final static int NOTIFICATION_TYPE_DISCUSSION = 0;
    /**
     * With NOTIFICATION_TYPE_DISCUSSION at 0, the four types run from 0 to 3 without gaps, and the
     * unknown type takes the highest number, 3.
     */
    public final static int NOTIFICATION_TYPE_INBOX = 1;
    public final static int NOTIFICATION_TYPE_ANNOUNCEMENT = 2;
    public final static int NOTIFICATION_TYPE_UNKNOWN = 3;

    /**
     * Task type values, plain words joined in camel case and distinct from each other and from the
     * inbox item kinds below.
     */
    public final static String TASK_TYPE_COMMUNITY_INVITE = "CommunityInvite";
    public final static String TASK_TYPE_SEND_DIRECT_MESSAGE = "SendDirectMessage";

    /**
     * Inbox item kinds: FriendRequest.getType returns INBOX_ITEM_TYPE_FRIENDREQUEST, so an item's
     * kind can be tested by comparing its getType result with these strings.
     */
    public final static String INBOX_ITEM_TYPE_MESSAGE = "InboxMessage";
    public final static String INBOX_ITEM_TYPE_FRIENDREQUEST = "FriendRequest";
    public static final String INBOX_ITEM_TYPE_COMMUNITYINVITATION = "CommunityInvitation";

    /**
     * Two selectors for volunteer lists; the volunteer, library collection and blog entry groups
     * that follow each keep their values distinct within the group.
     */
    public static final String VOLUNTEER_OPPORTUNITIES_AVAILABLE = "AvailableOpportunities";
    public static final String VOLUNTEER_OPPORTUNITIES_MINE = "MyOpportunities";

    public static final String LIBRARY_COLLECTION_LATEST = "Latest";
    public static final String LIBRARY_COLLECTION_FAVORITE = "Favorite";
    public static final String LIBRARY_COLLECTION_MY = "My";

    public static final String BLOG_ENTRIES_TOPRATED = "TopRated";
    public static final String BLOG_ENTRIES_POPULAR = "Popular";
    public static final String BLOG_ENTRIES_RECENT = "Recent";

    // * Constants for main menu items--used as identifiers in code to customize UI based on selected menu item
    public static final String MAIN_MENU_ITEM_ABOUT = "about";
    /**
     * The value is the singular "blog", while the matching fragment tags use plural names. Menu
     * identifiers are lower-case words joined by hyphens, except the camel-case cbeHtml and cbeUrl
     * and the header marker.
     */
    public static final String MAIN_MENU_ITEM_BLOGS = "blog";
    public static final String MAIN_MENU_ITEM_CHANGESITE = "change-site";
    public static final String MAIN_MENU_ITEM_EVENTS = "events";
    public static final String MAIN_MENU_ITEM_ANNOUNCEMENTS = "announcements";
    public static final String MAIN_MENU_ITEM_CUSTOM = "custom";
    /**
     * Ends in a hyphen, unlike every other identifier in this group; keep the hyphen when
     * comparing against it.
     */
    public static final String MAIN_MENU_ITEM_COMMUNITY = "community-";
    public static final String MAIN_MENU_ITEM_DISCUSSIONS = "all-discussions";
    public static final String MAIN_MENU_ITEM_PROFILE = "user-profile";
    public static final String MAIN_MENU_ITEM_INBOX = "inbox";
    public static final String MAIN_MENU_ITEM_LIBRARIES = "library";
    public static final String MAIN_MENU_ITEM_PEOPLE = "people";
    public static final String MAIN_MENU_ITEM_RSS = "rss";
    public static final String MAIN_MENU_ITEM_TWITTER = "twitter";
    public static final String MAIN_MENU_ITEM_VIEWSITE = "view-site";
    public static final String MAIN_MENU_ITEM_VOLUNTEER = "volunteer";
    public static final String MAIN_MENU_ITEM_EVENTSENTIAL = "eventsential";
    public static final String MAIN_MENU_ITEM_CBEHTML = "cbeHtml";
    public static final String MAIN_MENU_ITEM_CBEURL = "cbeUrl";
    /**
     * The only upper-case value in this group, and it starts with an underscore, so it cannot
     * equal any other menu identifier here.
     */
    public static final String MAIN_MENU_ITEM_HEADER = "_HEADER";

    public static final String UPDATE_TYPE_ALERTS = "Alerts";
    public static final String UPDATE_TYPE_ALL = "All";
}
