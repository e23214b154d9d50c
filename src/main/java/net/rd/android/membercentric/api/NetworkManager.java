package net.rd.android.membercentric.api;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.pkmmte.pkrss.Article;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Feed;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Library;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.model.Sponsorship;
import net.rd.android.membercentric.model.Tweet;
import net.rd.android.membercentric.model.VolunteerOpportunity;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's client of the member-centric REST API (v2). Every method is synchronous (callers run
 * it in doInBackground or on a Timer thread) and never returns null. Failed requests come back
 * with success false and a message; a refused or missing login gives the message
 * R.string.LoginMessageInvalidCredentials.
 */
public class NetworkManager {
    private static NetworkManager ourInstance = new NetworkManager();

    private static final String TAG = "NetworkManager";

    private static final String catalogCacheKey = "CATALOG";

    /**
     * In-memory copies of the cached JSON responses, keyed by tenant code + "/" + name (the
     * catalog under CATALOG). The persistent copies live in PreferencesManager.
     */
    private final Hashtable<String, String> memoryCache = new Hashtable<String, String>();

    private NetworkManager() {}

    public static NetworkManager getInstance() {
        return ourInstance;
    }

    /**
     * GET request to the API; pathAndQuery is relative to ApiBaseUrl. With a tenant code the
     * request carries that tenant's auth token.
     */
    private NetworkResponse get(Context context, String tenantCode, String pathAndQuery) {
        return request(context, tenantCode, "GET", pathAndQuery, null);
    }

    /**
     * POST request to the API with an optional JSON body.
     */
    private NetworkResponse post(Context context, String tenantCode, String path, JSONObject body) {
        return request(context, tenantCode, "POST", path, body);
    }

    /**
     * Sends the request. On success data is the response body (a String, possibly empty).
     */
    private NetworkResponse request(Context context, String tenantCode, String method, String pathAndQuery, JSONObject body) {
        String iamKey = null;
        String token = null;

        if (tenantCode != null) {
            // Renews the stored token when it is old; a missing or refused login gives null
            AuthToken authToken = AuthenticationManager.getInstance().ensureTokenFreshness(context,
                    PreferencesManager.getAuthToken(context, tenantCode));
            if (authToken == null || authToken.getToken() == null || authToken.getToken().length() == 0) {
                return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            }
            iamKey = authToken.getIamKey();
            token = authToken.getToken();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.ApiBaseUrl) + pathAndQuery);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            if (token != null) {
                connection.setRequestProperty("HLIAMKey", iamKey);
                connection.setRequestProperty("HLAuthToken", token);
            }
            connection.setUseCaches(false);
            connection.setDoInput(true);
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }

            int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                return new NetworkResponse(true, null, readStream(in));
            } else if (statusCode == 401) {
                Log.w(TAG, method + " " + pathAndQuery + ": login refused");
                return new NetworkResponse(false, context.getString(R.string.LoginMessageInvalidCredentials));
            } else {
                Log.e(TAG, method + " " + pathAndQuery + ": status " + statusCode);
                return new NetworkResponse(false, context.getString(statusCode >= 500 ?
                        R.string.ErrorServiceUnavailable : R.string.ErrorUnableToLoad));
            }
        } catch (Exception ex) {
            Log.e(TAG, method + " " + pathAndQuery + " failed: " + ex.getMessage());
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The failure returned when a response cannot be read.
     */
    private NetworkResponse unableToLoad(Context context, Exception ex) {
        Log.e(TAG, "Unable to read the response: " + ex.getMessage());
        return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
    }

    private static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return new String(baos.toByteArray(), "UTF-8");
    }

    /**
     * URL-encodes a query value; null becomes "".
     */
    private static String enc(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The string value of the key, "" when it is missing or null.
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /**
     * The ISO 8601 date value of the key, null when it is missing, null or empty.
     */
    private static DateTime date(JSONObject o, String key) {
        String value = str(o, key);
        return value.length() == 0 ? null : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(value);
    }

    // region core
    /**
     * The JSON text cached under the key: the in-memory copy, else the stored one (which then
     * becomes the in-memory copy). Null when neither exists.
     */
    private String cached(String cacheKey, String stored) {
        String json = memoryCache.get(cacheKey);
        if (json == null && stored != null && stored.length() > 0) {
            json = stored;
            memoryCache.put(cacheKey, json);
        }
        return json;
    }

    /**
     * Fetches the tenant catalog (or, with preferCached, uses the cached one), fills
     * ApplicationManager's org list and returns an ArrayList of Organization as data. The
     * alternate tenant code (null or "" for none) adds that tenant when the catalog does not
     * list it.
     */
    public NetworkResponse getTenantCatalog(Context context, boolean preferCached, String alternateTenantCode) {
        String json = preferCached ? cached(catalogCacheKey, PreferencesManager.getTenantCatalog(context)) : null;
        boolean fetched = false;

        if (json == null) {
            String query = (alternateTenantCode == null || alternateTenantCode.length() == 0) ? "" :
                    "?alternateTenantCode=" + enc(alternateTenantCode);
            NetworkResponse resp = get(context, null, "Tenants/GetCatalog" + query);
            if (!resp.success) {
                return resp;
            }
            json = (String) resp.data;
            fetched = true;
        }

        try {
            JSONArray jOrgs = new JSONArray(json);
            ArrayList<Organization> orgs = new ArrayList<Organization>();
            for (int i = 0; i < jOrgs.length(); i++) {
                orgs.add(parseOrganization(jOrgs.getJSONObject(i)));
            }
            if (fetched) {
                PreferencesManager.setTenantCatalog(context, json);
                memoryCache.put(catalogCacheKey, json);
            }
            ((ApplicationManager) context.getApplicationContext()).setOrgList(new ArrayList<Organization>(orgs));
            return new NetworkResponse(true, null, orgs);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    private Organization parseOrganization(JSONObject o) throws Exception {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        JSONArray jFeeds = o.optJSONArray("Feeds");
        for (int i = 0; jFeeds != null && i < jFeeds.length(); i++) {
            JSONObject f = jFeeds.getJSONObject(i);
            feeds.add(new Feed(str(f, "Type"), str(f, "Name"), str(f, "Url")));
        }
        ArrayList<Sponsorship> sponsorships = new ArrayList<Sponsorship>();
        JSONArray jSponsorships = o.optJSONArray("Sponsorships");
        for (int i = 0; jSponsorships != null && i < jSponsorships.length(); i++) {
            JSONObject s = jSponsorships.getJSONObject(i);
            sponsorships.add(new Sponsorship(str(s, "Id"), str(s, "ImageUrl"), str(s, "ClickUrl")));
        }
        ArrayList<String> disabledMenuItems = new ArrayList<String>();
        JSONArray jDisabled = o.optJSONArray("DisabledMenuItems");
        for (int i = 0; jDisabled != null && i < jDisabled.length(); i++) {
            disabledMenuItems.add(jDisabled.getString(i).toLowerCase());
        }
        Hashtable<String, String> customMenuLabels = new Hashtable<String, String>();
        JSONObject jLabels = o.optJSONObject("CustomMenuLabels");
        if (jLabels != null) {
            Iterator<String> names = jLabels.keys();
            while (names.hasNext()) {
                String name = names.next();
                customMenuLabels.put(name.toLowerCase(), jLabels.getString(name));
            }
        }
        ArrayList<Organization.CustomNavigationItem> customNavigationItems = new ArrayList<Organization.CustomNavigationItem>();
        JSONArray jNav = o.optJSONArray("CustomNavigationItems");
        for (int i = 0; jNav != null && i < jNav.length(); i++) {
            JSONObject n = jNav.getJSONObject(i);
            customNavigationItems.add(new Organization.CustomNavigationItem(str(n, "Label"), str(n, "Icon"), str(n, "Url")));
        }

        return new Organization(str(o, "HLIAMKey"), str(o, "HLApiPassword"), str(o, "TenantKey"),
                str(o, "TenantCode"), str(o, "ShortName"), str(o, "LongName"), str(o, "BrandedName"),
                str(o, "SearchTerms"), str(o, "OrgUrl"), str(o, "CommunityUrl"),
                str(o, "AnnouncementTypes"), o.optBoolean("IncludeAnnouncementsWithNoType", false),
                feeds, sponsorships, disabledMenuItems, customMenuLabels, customNavigationItems,
                str(o, "LogoUrl"), str(o, "SupportUrl"), str(o, "PasswordRecoveryUrl"),
                color(o, "MainColor"), color(o, "HLColor"), color(o, "BackgroundColor"),
                str(o, "ESAppName"), str(o, "ESAppLogoUrl"), str(o, "ESPackageId"),
                Long.valueOf(o.optLong("ESTenantId", 0L)));
    }

    /**
     * A "#RRGGBB" colour as an opaque ARGB int; 0 (keep the default) when absent.
     */
    private static int color(JSONObject o, String key) {
        String value = str(o, key);
        return value.length() == 0 ? 0 : Color.parseColor(value);
    }

    /**
     * Drops the in-memory tenant catalog, so the next cache-preferring request reads the stored
     * one or the network.
     */
    public void clearCachedTenantCatalog() {
        memoryCache.remove(catalogCacheKey);
    }

    /**
     * Drops every in-memory cached response.
     */
    public void clearAllCachedData() {
        memoryCache.clear();
    }

    /**
     * Drops the in-memory cached responses of one tenant.
     */
    public void clearAllCachedData(String tenantCode) {
        String prefix = tenantCode + "/";
        for (String key : new ArrayList<String>(memoryCache.keySet())) {
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
            }
        }
    }

    /**
     * The profile JSON (a String) of the contact, or of the logged-in user when contactKey is
     * null or "". Without forceRefresh a cached profile is returned when there is one.
     */
    public NetworkResponse getUserProfileJson(Context context, String tenantCode, String contactKey, boolean isLegacyContactKey, boolean forceRefresh) {
        String key = (contactKey == null || contactKey.length() == 0) ?
                PreferencesManager.getSelfContactKey(context, tenantCode) : contactKey;

        if (!forceRefresh && key.length() > 0) {
            String json = cached(tenantCode + "/PROFILE/" + key + isLegacyContactKey,
                    PreferencesManager.getUserProfile(context, tenantCode, key, isLegacyContactKey));
            if (json != null) {
                return new NetworkResponse(true, null, json);
            }
        }

        NetworkResponse resp = get(context, tenantCode, "Contacts/GetProfile?contactKey=" + enc(contactKey));
        if (resp.success) {
            try {
                String json = (String) resp.data;
                key = new JSONObject(json).getString("ContactKey");
                PreferencesManager.setUserProfile(context, tenantCode, key, isLegacyContactKey, json);
                memoryCache.put(tenantCode + "/PROFILE/" + key + isLegacyContactKey, json);
            } catch (Exception ex) {
                return unableToLoad(context, ex);
            }
        }
        return resp;
    }

    /**
     * The user's contacts, an ArrayList of Person. Without forceRefresh the cached list is
     * returned when there is one. (isLegacyContactKey: as in getUserProfileJson; contacts
     * always carry current keys.)
     */
    public NetworkResponse getContacts(Context context, String tenantCode, boolean isLegacyContactKey, boolean forceRefresh) {
        String cacheKey = tenantCode + "/CONTACTS";
        String json = forceRefresh ? null : cached(cacheKey, PreferencesManager.getContactList(context, tenantCode));
        boolean fetched = false;

        if (json == null) {
            NetworkResponse resp = get(context, tenantCode, "Contacts/GetMyContacts");
            if (!resp.success) {
                return resp;
            }
            json = (String) resp.data;
            fetched = true;
        }

        try {
            ArrayList<Person> people = parsePeople(new JSONArray(json));
            if (fetched) {
                PreferencesManager.setContactList(context, tenantCode, json);
                memoryCache.put(cacheKey, json);
            }
            return new NetworkResponse(true, null, people);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * Drops the cached contacts, so the next getContacts asks the server.
     */
    public void clearCachedContactList(Context context, String tenantCode) {
        memoryCache.remove(tenantCode + "/CONTACTS");
        PreferencesManager.clearContactList(context, tenantCode);
    }

    /**
     * A JSON array of people (contacts, directory results, members) as an ArrayList of Person.
     */
    private ArrayList<Person> parsePeople(JSONArray jPeople) throws Exception {
        ArrayList<Person> people = new ArrayList<Person>();
        for (int i = 0; i < jPeople.length(); i++) {
            people.add(parsePerson(jPeople.getJSONObject(i)));
        }
        return people;
    }

    private Person parsePerson(JSONObject p) {
        return new Person(str(p, "ContactKey"), str(p, "FirstName"), str(p, "LastName"),
                str(p, "DisplayName"), str(p, "PictureUrl"), str(p, "CompanyName"),
                p.optBoolean("IsCompany", false));
    }

    /**
     * The communities the user belongs to, an ArrayList of Community. When the server cannot be
     * reached the last list received is returned.
     */
    public NetworkResponse getMyCommunities(Context context, String tenantCode) {
        String cacheKey = tenantCode + "/COMMUNITIES";
        NetworkResponse resp = get(context, tenantCode, "Communities/GetMyCommunities");
        String json;

        if (resp.success) {
            json = (String) resp.data;
        } else if (!resp.message.equals(context.getString(R.string.LoginMessageInvalidCredentials))) {
            json = cached(cacheKey, PreferencesManager.getSubscribedCommunities(context, tenantCode));
            if (json == null) {
                return resp;
            }
        } else {
            return resp;
        }

        try {
            JSONArray jCommunities = new JSONArray(json);
            ArrayList<Community> communities = new ArrayList<Community>();
            for (int i = 0; i < jCommunities.length(); i++) {
                communities.add(parseCommunity(jCommunities.getJSONObject(i)));
            }
            if (resp.success) {
                PreferencesManager.setSubscribedCommunities(context, tenantCode, json);
                memoryCache.put(cacheKey, json);
            }
            return new NetworkResponse(true, null, communities);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    private Community parseCommunity(JSONObject c) {
        return new Community(str(c, "CommunityKey"), str(c, "CommunityName"), str(c, "Description"),
                str(c, "DiscussionKey"), str(c, "DiscussionName"), str(c, "LibraryKey"),
                str(c, "LibraryName"), c.optInt("MemberCount"), c.optInt("DiscussionCount"),
                c.optInt("DocumentCount"), c.optInt("BlogCount"),
                c.optBoolean("IsSubscribedToDiscussion", false));
    }

    /**
     * Whether the tenant asks the user to accept its code of conduct; data is a Boolean.
     */
    public NetworkResponse checkIfCodeOfConductIsRequired(Context context, String tenantCode) {
        NetworkResponse resp = get(context, tenantCode, "CodeOfConduct/IsRequired");
        if (!resp.success) {
            return resp;
        }
        try {
            return new NetworkResponse(true, null, Boolean.valueOf(new JSONObject((String) resp.data).getBoolean("IsRequired")));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * The tenant's code of conduct; data is its HTML text.
     */
    public NetworkResponse getCodeOfConduct(Context context, String tenantCode) {
        NetworkResponse resp = get(context, tenantCode, "CodeOfConduct/Get");
        if (!resp.success) {
            return resp;
        }
        try {
            return new NetworkResponse(true, null, new JSONObject((String) resp.data).getString("Html"));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * Records that the user accepted the tenant's code of conduct.
     */
    public NetworkResponse acceptCodeOfConduct(Context context, String tenantCode) {
        return post(context, tenantCode, "CodeOfConduct/Accept", null);
    }

    /**
     * Registers this device's push registration id (stored by GCMIntentService) for the user's
     * notifications.
     */
    public NetworkResponse registerForNotifications(Context context, String tenantCode, String contactKey, int unreadMessageCount, boolean isBranded, String androidId) {
        String registrationId = context.getSharedPreferences(Constants.PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(Constants.GCM_REGISTRATION_ID, "");
        if (registrationId.length() == 0) {
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToRegister));
        }
        try {
            JSONObject body = new JSONObject();
            body.put("ContactKey", contactKey);
            body.put("RegistrationId", registrationId);
            body.put("DeviceId", androidId);
            body.put("UnreadMessageCount", unreadMessageCount);
            body.put("IsBranded", isBranded);
            body.put("Platform", "Android");
            return post(context, tenantCode, "Devices/Register", body);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * Stops push notifications to this device for the user.
     */
    public NetworkResponse unregisterForNotifications(Context context, String tenantCode, String contactKey) {
        try {
            JSONObject body = new JSONObject();
            body.put("ContactKey", contactKey);
            body.put("RegistrationId", context.getSharedPreferences(Constants.PREFERENCES_FILE, Context.MODE_PRIVATE)
                    .getString(Constants.GCM_REGISTRATION_ID, ""));
            return post(context, tenantCode, "Devices/Unregister", body);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }
    // endregion core

    // region people
    // unregisterForNotifications, getContacts, clearCachedContactList, parsePeople/parsePerson: region core

    public NetworkResponse searchDirectory(Context context, String tenantCode, String searchKey, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean overrideOptOut, String contactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse sendFriendRequest(Context context, String tenantCode, String contactKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse unfriend(Context context, String tenantCode, String contactKey) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion people

    // region discussions
    // getMyCommunities, parseCommunity, parsePeople: region core

    public NetworkResponse getDiscussionMessages(Context context, String tenantCode, String discussionKey, int maxToRetrieve) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse postDiscussionMessage(Context context, String tenantCode, String subject, String body, String discussionKey, String inReplyToDiscussionPostKey, Boolean replyToSenderOnly) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse subscribeToDiscussion(Context context, String tenantCode, String discussionKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse registerForCommunityNotifications(Context context, String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getCommunityNotificationStatus(Context context, String tenantCode, String contactKey, String discussionKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getCommunityMembers(Context context, String tenantCode, String communityKey, int startRecord, int endRecord) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion discussions

    // region inbox
    // getContacts, clearCachedContactList, registerForNotifications: region core

    public NetworkResponse getInboxMessages(Context context, String tenantCode, Integer firstRecord, Integer maxRecords, Boolean showSent) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getFriendRequests(Context context, String tenantCode, Boolean showSent) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getCommunityInvitations(Context context, String tenantCode) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse sendInboxMessage(Context context, String tenantCode, String subject, String body, String contactKey, String messageKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse deleteInboxMessage(Context context, String tenantCode, String messageKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse markInboxMessageAsRead(Context context, String tenantCode, String messageKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse acceptFriendRequest(Context context, String tenantCode, String friendRequestRecordKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse rejectFriendRequest(Context context, String tenantCode, String friendRequestRecordKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse acceptCommunityInvitation(Context context, String tenantCode, String communityInvitationKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse rejectCommunityInvitation(Context context, String tenantCode, String communityInvitationKey) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion inbox

    // region blogs
    public NetworkResponse getBlogEntries(Context context, String tenantCode, String filter, int count) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getBlogEntriesForCommunity(Context context, String tenantCode, String communityKey, int count) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse postBlogEntry(Context context, String tenantCode, String title, String body, String communityKey, String viewPermission, String commentPermission, boolean publishImmediately) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse editBlogEntry(Context context, String tenantCode, String blogKey, String title, String body, String communityKey, String viewPermission, String commentPermission) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse publishBlogEntry(Context context, String tenantCode, String blogKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse deleteBlogEntry(Context context, String tenantCode, String blogKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse addBlogEntryRecommendation(Context context, String tenantCode, String blogKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse removeBlogEntryRecommendation(Context context, String tenantCode, String blogKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse createBlogComment(Context context, String tenantCode, String blogKey, String commentBody) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse editBlogComment(Context context, String tenantCode, String commentKey, String commentBody) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse deleteBlogComment(Context context, String tenantCode, String commentKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse createBlogRelatedLink(Context context, String tenantCode, String blogKey, String linkUrl) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse deleteBlogRelatedLink(Context context, String tenantCode, String relatedLinkKey) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion blogs

    // region library
    public NetworkResponse getLibraryList(Context context, String tenantCode) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getLibraryDocuments(Context context, String tenantCode, String libraryKey, int maxDaysOld, int count) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getMyFavoriteLibraryDocuments(Context context, String tenantCode) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getMyLibraryDocuments(Context context, String tenantCode, int count) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse createLibraryComment(Context context, String tenantCode, String documentKey, String commentBody) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse editLibraryComment(Context context, String tenantCode, String commentKey, String commentBody) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse deleteLibraryComment(Context context, String tenantCode, String commentKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse createLibraryRelatedLink(Context context, String tenantCode, String documentKey, String linkUrl) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse deleteLibraryRelatedLink(Context context, String tenantCode, String relatedLinkKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse addLibraryDocumentToFavorites(Context context, String tenantCode, String documentKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse removeLibraryDocumentFromFavorites(Context context, String tenantCode, String documentKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse addLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse removeLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion library

    // region events
    public NetworkResponse getEvents(Context context, String tenantCode, String communityKey) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getAnnouncements(Context context, String tenantCode, String typeKeys, Boolean includeAnnouncementsWithNoType, String communityKey, String micrositeGroupTypeRouteDesignKey, String sortOrder, Integer maxResults) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getVolunteerOpportunities(Context context, String tenantCode) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse volunteerForOpportunity(Context context, String tenantCode, String opportunityKey, String comment) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse withdrawFromOpportunity(Context context, String tenantCode, String opportunityKey, String comment) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion events

    // region feeds
    // getCodeOfConduct, acceptCodeOfConduct (ConductActivity): region core

    public NetworkResponse getRSS(Context context, String url) {
        return new NetworkResponse(false, "Not implemented");
    }

    public NetworkResponse getTweets(Context context, URL url) {
        return new NetworkResponse(false, "Not implemented");
    }
    // endregion feeds

}
