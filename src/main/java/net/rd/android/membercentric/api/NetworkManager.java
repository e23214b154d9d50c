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
import android.net.Uri;
import android.util.Xml;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import org.xmlpull.v1.XmlPullParser;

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
     * POST of a body holding one key.
     */
    private NetworkResponse postKey(Context context, String tenantCode, String path, String name, String key) {
        try {
            return post(context, tenantCode, path, new JSONObject().put(name, key));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * Builds one model object from a JSON object of a response.
     */
    private interface ItemParser<T> {
        T parse(JSONObject o) throws Exception;
    }

    /**
     * The items of a JSON array (none when it is null), each built by the parser.
     */
    private static <T> ArrayList<T> parseList(JSONArray a, ItemParser<T> parser) throws Exception {
        ArrayList<T> items = new ArrayList<T>();
        for (int i = 0; a != null && i < a.length(); i++) {
            items.add(parser.parse(a.getJSONObject(i)));
        }
        return items;
    }

    /**
     * GET of a JSON array; on success data is an ArrayList of its items, each built by the parser.
     */
    private <T> NetworkResponse getList(Context context, String tenantCode, String pathAndQuery, ItemParser<T> parser) {
        NetworkResponse resp = get(context, tenantCode, pathAndQuery);
        if (!resp.success) {
            return resp;
        }
        try {
            return new NetworkResponse(true, null, parseList(new JSONArray((String) resp.data), parser));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * POST of a body of string values (name, value, name, value, ...) answered by one JSON object;
     * on success data is the item the parser builds from it.
     */
    private <T> NetworkResponse postItem(Context context, String tenantCode, String path, ItemParser<T> parser, String... namesAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put(namesAndValues[i], namesAndValues[i + 1]);
            }
            NetworkResponse resp = post(context, tenantCode, path, body);
            return resp.success ? new NetworkResponse(true, null, parser.parse(new JSONObject((String) resp.data))) : resp;
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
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
     * ApplicationManager's org list (and refreshes its selected org) and returns an ArrayList of Organization as data. The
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
            ArrayList<Organization> orgs = parseList(new JSONArray(json), this::parseOrganization);
            if (fetched) {
                PreferencesManager.setTenantCatalog(context, json);
                memoryCache.put(catalogCacheKey, json);
            }
            ApplicationManager app = (ApplicationManager) context.getApplicationContext();
            app.setOrgList(new ArrayList<Organization>(orgs));
            // The selected organization takes its new settings too
            for (Organization org : orgs) {
                if (app.getSelectedOrg() != null && org.getTenantCode().equalsIgnoreCase(app.getSelectedOrg().getTenantCode())) {
                    app.setSelectedOrg(org);
                }
            }
            return new NetworkResponse(true, null, orgs);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    private Organization parseOrganization(JSONObject o) throws Exception {
        ArrayList<Feed> feeds = parseList(o.optJSONArray("Feeds"),
                f -> new Feed(str(f, "Type"), str(f, "Name"), str(f, "Url")));
        ArrayList<Sponsorship> sponsorships = parseList(o.optJSONArray("Sponsorships"),
                s -> new Sponsorship(str(s, "Id"), str(s, "ImageUrl"), str(s, "ClickUrl")));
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
        ArrayList<Organization.CustomNavigationItem> customNavigationItems = parseList(o.optJSONArray("CustomNavigationItems"),
                n -> new Organization.CustomNavigationItem(str(n, "Label"), str(n, "Icon"), str(n, "Url")));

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
            ArrayList<Person> people = parseList(new JSONArray(json), this::parsePerson);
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
            ArrayList<Community> communities = parseList(new JSONArray(json), this::parseCommunity);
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
    // unregisterForNotifications, getContacts, clearCachedContactList, parsePerson: region core

    /**
     * Searches the tenant's member directory for the search key (names, company, email); data is
     * an ArrayList of Person.
     */
    public NetworkResponse searchDirectory(Context context, String tenantCode, String searchKey, boolean searchAllAddresses, String memberStatus, boolean searchOnlyCompanies, boolean overrideOptOut, String contactStatusCode, boolean includeMiddleName, boolean limitToAcceptedTerms) {
        return getList(context, tenantCode, "Contacts/SearchDirectory?searchKey=" + enc(searchKey)
                + "&searchAllAddresses=" + searchAllAddresses + "&memberStatus=" + enc(memberStatus)
                + "&searchOnlyCompanies=" + searchOnlyCompanies + "&overrideOptOut=" + overrideOptOut
                + "&contactStatusCode=" + enc(contactStatusCode) + "&includeMiddleName=" + includeMiddleName
                + "&limitToAcceptedTerms=" + limitToAcceptedTerms, this::parsePerson);
    }

    /**
     * Asks the contact to become one of the user's contacts; they join the contacts list once the
     * contact accepts.
     */
    public NetworkResponse sendFriendRequest(Context context, String tenantCode, String contactKey) {
        return postKey(context, tenantCode, "Contacts/SendFriendRequest", "ContactKey", contactKey);
    }

    /**
     * Removes the contact from the user's contacts (and the user from theirs).
     */
    public NetworkResponse unfriend(Context context, String tenantCode, String contactKey) {
        return postKey(context, tenantCode, "Contacts/RemoveContact", "ContactKey", contactKey);
    }
    // endregion people

    // region discussions
    // getMyCommunities, parseCommunity, parsePerson: region core

    /**
     * The newest messages of the discussion (of all the user's communities when discussionKey is
     * null), at most maxToRetrieve; data is an ArrayList of DiscussionMessage.
     */
    public NetworkResponse getDiscussionMessages(Context context, String tenantCode, String discussionKey, int maxToRetrieve) {
        return getList(context, tenantCode, "Discussions/GetMessages?discussionKey=" + enc(discussionKey)
                + "&maxToRetrieve=" + maxToRetrieve,
                m -> new DiscussionMessage(str(m, "DiscussionPostKey"), str(m, "Subject"), date(m, "DatePosted"),
                        str(m, "Body"), str(m, "BodyWithoutMarkup"), str(m, "Attachments"), str(m, "AuthorName"),
                        str(m, "AuthorPictureUrl"), str(m, "AuthorContactKey"), str(m, "DiscussionName"),
                        str(m, "DiscussionKey"), str(m, "MessageStatus"), m.optBoolean("IsPinned", false),
                        m.optBoolean("IsAuthorCompany", false)));
    }

    /**
     * Posts a new message to the discussion, or, with inReplyToDiscussionPostKey, a reply to that
     * message (to its author alone when replyToSenderOnly is true).
     */
    public NetworkResponse postDiscussionMessage(Context context, String tenantCode, String subject, String body, String discussionKey, String inReplyToDiscussionPostKey, Boolean replyToSenderOnly) {
        try {
            JSONObject jBody = new JSONObject();
            jBody.put("Subject", subject);
            jBody.put("Body", body);
            jBody.put("DiscussionKey", discussionKey);
            jBody.put("InReplyToDiscussionPostKey", inReplyToDiscussionPostKey == null ? "" : inReplyToDiscussionPostKey);
            jBody.put("ReplyToSenderOnly", replyToSenderOnly != null && replyToSenderOnly.booleanValue());
            return post(context, tenantCode, "Discussions/PostMessage", jBody);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * Subscribes the user to the discussion.
     */
    public NetworkResponse subscribeToDiscussion(Context context, String tenantCode, String discussionKey) {
        return postKey(context, tenantCode, "Discussions/Subscribe", "DiscussionKey", discussionKey);
    }

    /**
     * Saves which posts of the discussion the contact is emailed about: "all", "mine" or "none".
     */
    public NetworkResponse registerForCommunityNotifications(Context context, String tenantCode, String contactKey, String discussionKey, String subscriptionOption) {
        try {
            JSONObject jBody = new JSONObject();
            jBody.put("ContactKey", contactKey);
            jBody.put("DiscussionKey", discussionKey);
            jBody.put("SubscriptionOption", subscriptionOption);
            return post(context, tenantCode, "Discussions/SetNotificationSettings", jBody);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * The contact's notification choice for the discussion; data is the JSON text of an object
     * with "SubscriptionOption".
     */
    public NetworkResponse getCommunityNotificationStatus(Context context, String tenantCode, String contactKey, String discussionKey) {
        return get(context, tenantCode, "Discussions/GetNotificationSettings?contactKey=" + enc(contactKey)
                + "&discussionKey=" + enc(discussionKey));
    }

    /**
     * The community's members startRecord to endRecord (1-based, inclusive); data is an
     * ArrayList of Person.
     */
    public NetworkResponse getCommunityMembers(Context context, String tenantCode, String communityKey, int startRecord, int endRecord) {
        return getList(context, tenantCode, "Communities/GetMembers?communityKey=" + enc(communityKey)
                + "&startRecord=" + startRecord + "&endRecord=" + endRecord, this::parsePerson);
    }
    // endregion discussions

    // region inbox
    // getContacts, clearCachedContactList, registerForNotifications: region core

    /**
     * The received messages (or, with showSent, the sent ones), an ArrayList of InboxMessage.
     * The app always asks for the whole list: firstRecord and maxRecords are not sent.
     */
    public NetworkResponse getInboxMessages(Context context, String tenantCode, Integer firstRecord, Integer maxRecords, Boolean showSent) {
        return getList(context, tenantCode, "Inbox/GetMessages?sent=" + Boolean.TRUE.equals(showSent), m -> {
            JSONObject from = m.getJSONObject("Sender");
            JSONObject to = m.getJSONObject("Recipient");
            InboxMessage msg = new InboxMessage(str(m, "MessageKey"), str(from, "ContactKey"), date(m, "SentOn"),
                    str(m, "Subject"), str(m, "Body"), m.optBoolean("IsRead", true),
                    str(from, "FirstName"), str(from, "LastName"), str(from, "DisplayName"), "",
                    str(to, "ContactKey"), str(to, "FirstName"), str(to, "LastName"), str(to, "DisplayName"), "",
                    str(to, "PictureUrl"), str(to, "PictureUrl"), str(from, "PictureUrl"), str(from, "PictureUrl"),
                    from.optBoolean("IsCompany", false));
            msg.setSortDate(msg.getSentOn());
            return msg;
        });
    }

    /**
     * The pending friend requests received (or, with showSent, sent), an ArrayList of
     * FriendRequest whose names and picture are those of the other member.
     */
    public NetworkResponse getFriendRequests(Context context, String tenantCode, Boolean showSent) {
        boolean sent = Boolean.TRUE.equals(showSent);
        return getList(context, tenantCode, "Inbox/GetFriendRequests?sent=" + sent, f -> {
            JSONObject requestor = f.getJSONObject("Requestor");
            JSONObject other = sent ? f.getJSONObject("Requestee") : requestor;
            DateTime invitedOn = date(f, "InvitedOn");
            FriendRequest fr = new FriendRequest(str(f, "FriendRequestKey"), str(requestor, "ContactKey"),
                    str(f.getJSONObject("Requestee"), "ContactKey"), str(requestor, "ContactKey"), invitedOn, invitedOn,
                    false, invitedOn, str(other, "FirstName"), str(other, "LastName"), str(other, "DisplayName"), "",
                    str(other, "PictureUrl"), str(other, "PictureUrl"), other.optBoolean("IsCompany", false));
            fr.setSortDate(invitedOn);
            return fr;
        });
    }

    /**
     * The pending invitations to join a community, an ArrayList of CommunityInvitation whose
     * contact is the member who sent it.
     */
    public NetworkResponse getCommunityInvitations(Context context, String tenantCode) {
        return getList(context, tenantCode, "Inbox/GetCommunityInvitations", c -> {
            JSONObject by = c.getJSONObject("InvitedBy");
            String firstLast = (str(by, "FirstName") + " " + str(by, "LastName")).trim();
            return new CommunityInvitation(str(c, "CommunityInvitationKey"), str(c, "InvitationText"),
                    date(c, "InvitedOn"), str(by, "ContactKey"), firstLast.length() > 0 ? firstLast : str(by, "DisplayName"),
                    str(by, "ContactKey"), str(by, "DisplayName"), str(by, "PictureUrl"), str(by, "PictureUrl"),
                    by.optBoolean("IsCompany", false), false);
        });
    }

    /**
     * Sends a direct message to the contact, or (messageKey set) a reply to that message's
     * other party.
     */
    public NetworkResponse sendInboxMessage(Context context, String tenantCode, String subject, String body, String contactKey, String messageKey) {
        try {
            JSONObject jBody = new JSONObject();
            jBody.put("Subject", subject);
            jBody.put("Body", body);
            jBody.put("ContactKey", contactKey);
            jBody.put("MessageKey", messageKey);
            return post(context, tenantCode, "Inbox/SendMessage", jBody);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    public NetworkResponse deleteInboxMessage(Context context, String tenantCode, String messageKey) {
        return postKey(context, tenantCode, "Inbox/DeleteMessage", "MessageKey", messageKey);
    }

    public NetworkResponse markInboxMessageAsRead(Context context, String tenantCode, String messageKey) {
        return postKey(context, tenantCode, "Inbox/MarkAsRead", "MessageKey", messageKey);
    }

    public NetworkResponse acceptFriendRequest(Context context, String tenantCode, String friendRequestRecordKey) {
        return postKey(context, tenantCode, "Inbox/AcceptFriendRequest", "FriendRequestKey", friendRequestRecordKey);
    }

    public NetworkResponse rejectFriendRequest(Context context, String tenantCode, String friendRequestRecordKey) {
        return postKey(context, tenantCode, "Inbox/RejectFriendRequest", "FriendRequestKey", friendRequestRecordKey);
    }

    public NetworkResponse acceptCommunityInvitation(Context context, String tenantCode, String communityInvitationKey) {
        return postKey(context, tenantCode, "Inbox/AcceptCommunityInvitation", "CommunityInvitationKey", communityInvitationKey);
    }

    public NetworkResponse rejectCommunityInvitation(Context context, String tenantCode, String communityInvitationKey) {
        return postKey(context, tenantCode, "Inbox/RejectCommunityInvitation", "CommunityInvitationKey", communityInvitationKey);
    }

    // endregion inbox

    // region blogs
    /**
     * A list of blog entries, an ArrayList of BlogEntry (each with its comments and related
     * links): listType is most_recent, top_rated, most_read, my_blogs or unpublished; at most
     * count entries.
     */
    public NetworkResponse getBlogEntries(Context context, String tenantCode, String filter, int count) {
        return getList(context, tenantCode, "Blogs/GetEntries?listType=" + enc(filter) + "&count=" + count, this::parseBlogEntry);
    }

    /**
     * The published entries of a community, newest first, as getBlogEntries.
     */
    public NetworkResponse getBlogEntriesForCommunity(Context context, String tenantCode, String communityKey, int count) {
        return getList(context, tenantCode, "Blogs/GetCommunityEntries?communityKey=" + enc(communityKey) + "&count=" + count,
                this::parseBlogEntry);
    }

    private BlogEntry parseBlogEntry(JSONObject o) throws Exception {
        ArrayList<BlogComment> comments = parseList(o.optJSONArray("Comments"), this::parseBlogComment);
        ArrayList<BlogRelatedLink> links = parseList(o.optJSONArray("RelatedLinks"), this::parseBlogRelatedLink);
        Person author = parsePerson(o.optJSONObject("Author") == null ? new JSONObject() : o.getJSONObject("Author"));
        return new BlogEntry(str(o, "BlogKey"), str(o, "Title"), str(o, "Body"), str(o, "Preview"), str(o, "Permalink"),
                o.optBoolean("IsPublished", true), date(o, "CreatedOn"), author.getId(), author.getDisplayName(),
                author.getFirstName(), author.getLastName(), author.getPhotoUrl(),
                str(o, "CommunityKey"), str(o, "CommunityName"), str(o, "ViewPermission"), str(o, "CommentPermission"),
                date(o, "PublishedOn"), date(o, "LastUpdatedOn"), author.isCompany(),
                o.optInt("RatingCount"), o.optInt("ViewCount"), o.optInt("RecommendationCount"), comments.size(),
                comments, links, o.optBoolean("IsRecommended", false));
    }

    private BlogComment parseBlogComment(JSONObject c) {
        Person author = parsePerson(c.optJSONObject("Author") == null ? new JSONObject() : c.optJSONObject("Author"));
        return new BlogComment(str(c, "CommentKey"), str(c, "Body"), date(c, "CreatedOn"), author.getId(),
                author.getDisplayName(), author.getPhotoUrl(), author.isCompany());
    }

    private BlogRelatedLink parseBlogRelatedLink(JSONObject l) {
        return new BlogRelatedLink(str(l, "RelatedLinkKey"), str(l, "Url"), str(l, "CreatedBy"));
    }

    /**
     * Saves a new entry (published at once or as a draft). The permissions are the API values
     * (public, authenticated, members_only, my_contacts, no_comments); communityKey "" for none.
     */
    public NetworkResponse postBlogEntry(Context context, String tenantCode, String title, String body, String communityKey, String viewPermission, String commentPermission, boolean publishImmediately) {
        try {
            return post(context, tenantCode, "Blogs/CreateEntry", blogEntryBody(title, body, communityKey, viewPermission, commentPermission)
                    .put("Publish", publishImmediately));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * Saves the changes of an entry; publishing it is a separate request.
     */
    public NetworkResponse editBlogEntry(Context context, String tenantCode, String blogKey, String title, String body, String communityKey, String viewPermission, String commentPermission) {
        try {
            return post(context, tenantCode, "Blogs/EditEntry", blogEntryBody(title, body, communityKey, viewPermission, commentPermission)
                    .put("BlogKey", blogKey));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    private static JSONObject blogEntryBody(String title, String body, String communityKey, String viewPermission, String commentPermission) throws Exception {
        return new JSONObject().put("Title", title).put("Body", body).put("CommunityKey", communityKey == null ? "" : communityKey)
                .put("ViewPermission", viewPermission == null ? "" : viewPermission)
                .put("CommentPermission", commentPermission == null ? "" : commentPermission);
    }

    public NetworkResponse publishBlogEntry(Context context, String tenantCode, String blogKey) {
        return postKey(context, tenantCode, "Blogs/PublishEntry", "BlogKey", blogKey);
    }

    public NetworkResponse deleteBlogEntry(Context context, String tenantCode, String blogKey) {
        return postKey(context, tenantCode, "Blogs/DeleteEntry", "BlogKey", blogKey);
    }

    public NetworkResponse addBlogEntryRecommendation(Context context, String tenantCode, String blogKey) {
        return postKey(context, tenantCode, "Blogs/AddRecommendation", "BlogKey", blogKey);
    }

    public NetworkResponse removeBlogEntryRecommendation(Context context, String tenantCode, String blogKey) {
        return postKey(context, tenantCode, "Blogs/RemoveRecommendation", "BlogKey", blogKey);
    }


    /**
     * Adds a comment; data is the new BlogComment.
     */
    public NetworkResponse createBlogComment(Context context, String tenantCode, String blogKey, String commentBody) {
        return postItem(context, tenantCode, "Blogs/CreateComment", this::parseBlogComment, "BlogKey", blogKey, "Body", commentBody);
    }

    /**
     * Changes the text of a comment; data is the changed BlogComment.
     */
    public NetworkResponse editBlogComment(Context context, String tenantCode, String commentKey, String commentBody) {
        return postItem(context, tenantCode, "Blogs/EditComment", this::parseBlogComment, "CommentKey", commentKey, "Body", commentBody);
    }

    public NetworkResponse deleteBlogComment(Context context, String tenantCode, String commentKey) {
        return postKey(context, tenantCode, "Blogs/DeleteComment", "CommentKey", commentKey);
    }

    /**
     * Adds a related link; data is the new BlogRelatedLink.
     */
    public NetworkResponse createBlogRelatedLink(Context context, String tenantCode, String blogKey, String linkUrl) {
        return postItem(context, tenantCode, "Blogs/CreateRelatedLink", this::parseBlogRelatedLink, "BlogKey", blogKey, "Url", linkUrl);
    }

    public NetworkResponse deleteBlogRelatedLink(Context context, String tenantCode, String relatedLinkKey) {
        return postKey(context, tenantCode, "Blogs/DeleteRelatedLink", "RelatedLinkKey", relatedLinkKey);
    }
    // endregion blogs

    // region library
    /**
     * The libraries the user can read, an ArrayList of Library.
     */
    public NetworkResponse getLibraryList(Context context, String tenantCode) {
        return getList(context, tenantCode, "Libraries/GetLibraries",
                l -> new Library(str(l, "LibraryKey"), str(l, "LibraryName"), str(l, "Description"),
                        str(l, "CommunityKey"), str(l, "CommunityName"), l.optInt("DocumentCount")));
    }

    /**
     * The newest documents (at most count) of the library, or of every library the user can read
     * when libraryKey is null, posted within maxDaysOld days; an ArrayList of LibraryDocument.
     */
    public NetworkResponse getLibraryDocuments(Context context, String tenantCode, String libraryKey, int maxDaysOld, int count) {
        return getList(context, tenantCode, "Libraries/GetDocuments?libraryKey=" + enc(libraryKey)
                + "&maxDaysOld=" + maxDaysOld + "&maxToRetrieve=" + count, this::parseLibraryDocument);
    }

    /**
     * The documents the user marked as favorites, an ArrayList of LibraryDocument.
     */
    public NetworkResponse getMyFavoriteLibraryDocuments(Context context, String tenantCode) {
        return getList(context, tenantCode, "Libraries/GetMyFavoriteDocuments", this::parseLibraryDocument);
    }

    /**
     * The newest documents (at most count) the user posted, an ArrayList of LibraryDocument.
     */
    public NetworkResponse getMyLibraryDocuments(Context context, String tenantCode, int count) {
        return getList(context, tenantCode, "Libraries/GetMyDocuments?maxToRetrieve=" + count, this::parseLibraryDocument);
    }

    private LibraryDocument parseLibraryDocument(JSONObject d) throws Exception {
        JSONObject author = d.optJSONObject("Author") == null ? new JSONObject() : d.getJSONObject("Author");
        ArrayList<LibraryFile> files = parseList(d.optJSONArray("Attachments"),
                f -> new LibraryFile(str(f, "FileName"), str(f, "IconUrl"), str(f, "DownloadUrl")));
        ArrayList<LibraryComment> comments = parseList(d.optJSONArray("Comments"), this::parseLibraryComment);
        ArrayList<LibraryRelatedLink> links = parseList(d.optJSONArray("RelatedLinks"), this::parseLibraryRelatedLink);
        return new LibraryDocument(str(d, "DocumentKey"), str(d, "DocumentTitle"), str(d, "Description"),
                date(d, "PostedOn"), str(author, "ContactKey"), str(author, "DisplayName"), str(author, "FirstName"),
                str(author, "LastName"), str(author, "PictureUrl"), str(d, "LibraryKey"), str(d, "LibraryName"),
                date(d, "LastUpdatedOn"), d.optInt("RecommendationCount"), author.optBoolean("IsCompany", false),
                d.optBoolean("IsFavorite", false), files, comments, links, d.optBoolean("IsRecommended", false));
    }

    private LibraryComment parseLibraryComment(JSONObject c) {
        JSONObject author = c.optJSONObject("Author") == null ? new JSONObject() : c.optJSONObject("Author");
        return new LibraryComment(str(c, "CommentKey"), str(c, "Body"), date(c, "CreatedOn"), str(author, "ContactKey"),
                str(author, "DisplayName"), str(author, "PictureUrl"), author.optBoolean("IsCompany", false));
    }

    private LibraryRelatedLink parseLibraryRelatedLink(JSONObject l) {
        return new LibraryRelatedLink(str(l, "RelatedLinkKey"), str(l, "Url"), str(l, "CreatedBy"));
    }

    /**
     * Posts a comment on the document; data is the new LibraryComment.
     */
    public NetworkResponse createLibraryComment(Context context, String tenantCode, String documentKey, String commentBody) {
        return postItem(context, tenantCode, "Libraries/CreateComment", this::parseLibraryComment,
                "DocumentKey", documentKey, "Body", commentBody);
    }

    /**
     * Changes the body of the user's comment; data is the changed LibraryComment.
     */
    public NetworkResponse editLibraryComment(Context context, String tenantCode, String commentKey, String commentBody) {
        return postItem(context, tenantCode, "Libraries/EditComment", this::parseLibraryComment,
                "CommentKey", commentKey, "Body", commentBody);
    }

    public NetworkResponse deleteLibraryComment(Context context, String tenantCode, String commentKey) {
        return postKey(context, tenantCode, "Libraries/DeleteComment", "CommentKey", commentKey);
    }

    /**
     * Adds a related link to the document; data is the new LibraryRelatedLink.
     */
    public NetworkResponse createLibraryRelatedLink(Context context, String tenantCode, String documentKey, String linkUrl) {
        return postItem(context, tenantCode, "Libraries/CreateRelatedLink", this::parseLibraryRelatedLink,
                "DocumentKey", documentKey, "Url", linkUrl);
    }

    public NetworkResponse deleteLibraryRelatedLink(Context context, String tenantCode, String relatedLinkKey) {
        return postKey(context, tenantCode, "Libraries/DeleteRelatedLink", "RelatedLinkKey", relatedLinkKey);
    }

    public NetworkResponse addLibraryDocumentToFavorites(Context context, String tenantCode, String documentKey) {
        return postKey(context, tenantCode, "Libraries/AddFavorite", "DocumentKey", documentKey);
    }

    public NetworkResponse removeLibraryDocumentFromFavorites(Context context, String tenantCode, String documentKey) {
        return postKey(context, tenantCode, "Libraries/RemoveFavorite", "DocumentKey", documentKey);
    }

    public NetworkResponse addLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {
        return postKey(context, tenantCode, "Libraries/AddRecommendation", "DocumentKey", documentKey);
    }

    public NetworkResponse removeLibraryDocumentRecommendation(Context context, String tenantCode, String documentKey) {
        return postKey(context, tenantCode, "Libraries/RemoveRecommendation", "DocumentKey", documentKey);
    }

    // endregion library

    // region events
    /**
     * The tenant's events (of one community when communityKey is non-empty), an ArrayList of
     * Event ordered by start.
     */
    public NetworkResponse getEvents(Context context, String tenantCode, String communityKey) {
        return getList(context, tenantCode, "Events/GetEvents?communityKey=" + enc(communityKey),
                e -> new Event(str(e, "EventKey"), str(e, "Title"), date(e, "StartDate"), date(e, "EndDate"),
                        str(e, "Location"), str(e, "Description"), str(e, "DetailUrl"), str(e, "RegistrationUrl")));
    }

    /**
     * Announcements, newest first, an ArrayList of Announcement: the organisation's of the
     * comma-separated types (any type when typeKeys is empty; those without a type too when
     * includeAnnouncementsWithNoType), or a community's when communityKey is non-empty. A
     * maxResults of 0 or null means no limit.
     */
    public NetworkResponse getAnnouncements(Context context, String tenantCode, String typeKeys, Boolean includeAnnouncementsWithNoType, String communityKey, String micrositeGroupTypeRouteDesignKey, String sortOrder, Integer maxResults) {
        return getList(context, tenantCode, "Announcements/GetAnnouncements?typeKeys=" + enc(typeKeys)
                + "&includeAnnouncementsWithNoType=" + Boolean.TRUE.equals(includeAnnouncementsWithNoType)
                + "&communityKey=" + enc(communityKey)
                + "&micrositeGroupTypeRouteDesignKey=" + enc(micrositeGroupTypeRouteDesignKey)
                + "&sortOrder=" + enc(sortOrder)
                + "&maxResults=" + (maxResults == null ? 0 : maxResults),
                a -> new Announcement(str(a, "AnnouncementKey"), str(a, "Subject"), str(a, "Body"),
                        date(a, "CreatedOn"), str(a, "LinkText"), str(a, "Hyperlink")));
    }

    /**
     * Every volunteer opportunity of the tenant with the user's application status, an
     * ArrayList of VolunteerOpportunity.
     */
    public NetworkResponse getVolunteerOpportunities(Context context, String tenantCode) {
        return getList(context, tenantCode, "Volunteer/GetOpportunities", this::parseOpportunity);
    }

    /**
     * Signs the user up for the opportunity; data is the updated VolunteerOpportunity.
     */
    public NetworkResponse volunteerForOpportunity(Context context, String tenantCode, String opportunityKey, String comment) {
        return postOpportunity(context, tenantCode, "Volunteer/Volunteer", opportunityKey, comment);
    }

    /**
     * Withdraws the user's application; data is the updated VolunteerOpportunity.
     */
    public NetworkResponse withdrawFromOpportunity(Context context, String tenantCode, String opportunityKey, String comment) {
        return postOpportunity(context, tenantCode, "Volunteer/Withdraw", opportunityKey, comment);
    }

    private NetworkResponse postOpportunity(Context context, String tenantCode, String path, String opportunityKey, String comment) {
        return postItem(context, tenantCode, path, this::parseOpportunity,
                "OpportunityKey", opportunityKey, "Comment", comment == null ? "" : comment);
    }

    /**
     * Missing dates stay null (a missing start becomes today in the model).
     */
    private VolunteerOpportunity parseOpportunity(JSONObject o) {
        return new VolunteerOpportunity(str(o, "OpportunityKey"), str(o, "Title"), str(o, "ImageUrl"),
                str(o, "Description"), str(o, "OpportunityStatus"), date(o, "StartDate"), date(o, "EndDate"),
                str(o, "Location"), str(o, "CommunityKey"), str(o, "CommunityName"), str(o, "LinkToOpportunity"),
                o.optInt("VolunteersNeeded"), o.optInt("SpacesAvailable"), o.optInt("EstimatedHours"),
                o.optInt("Points"), date(o, "Deadline"), str(o, "Requirements"),
                o.optBoolean("CanSignUpViaApi", false), str(o, "UserApplicationStatus"));
    }
    // endregion events

    // region feeds
    // getCodeOfConduct, acceptCodeOfConduct (ConductActivity): region core

    /**
     * The items of the RSS 2.0 feed at the address, in the feed's order; data is an ArrayList of
     * Article. An item without a pubDate gets date 0, one without a link a null source.
     */
    public NetworkResponse getRSS(Context context, String url) {
        NetworkResponse resp = getFeedDocument(context, url);
        if (!resp.success) {
            return resp;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader((String) resp.data));
            ArrayList<Article> articles = new ArrayList<Article>();
            HashMap<String, String> item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Xml's parser resolves namespaces: RSS's own elements have none, content:encoded has its module's
                String ns = parser.getNamespace();
                String tag = ns == null || ns.length() == 0 ? parser.getName()
                        : ns.equals("http://purl.org/rss/1.0/modules/content/") ? "content:" + parser.getName() : "";
                if (event == XmlPullParser.START_TAG && tag.equals("item")) {
                    item = new HashMap<String, String>();
                } else if (event == XmlPullParser.START_TAG && item != null && (tag.equals("title") || tag.equals("link")
                        || tag.equals("guid") || tag.equals("pubDate") || tag.equals("description") || tag.equals("content:encoded"))) {
                    item.put(tag, parser.nextText().trim());
                } else if (event == XmlPullParser.END_TAG && tag.equals("item") && item != null) {
                    articles.add(parseArticle(item));
                    item = null;
                }
            }
            return new NetworkResponse(true, null, articles);
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    private Article parseArticle(HashMap<String, String> item) {
        String link = item.containsKey("link") ? item.get("link") : "";
        String id = item.containsKey("guid") ? item.get("guid") : link.length() > 0 ? link : String.valueOf(item.get("title"));
        long date = 0;
        try {
            date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(item.get("pubDate")).getTime();
        } catch (Exception ex) {
            // Undated item: the screens hide a date of 0
        }
        return new Article(id.hashCode(), item.get("title"), date, item.get("description"), item.get("content:encoded"),
                link.length() > 0 ? Uri.parse(link) : null);
    }

    /**
     * The tweets of the Twitter feed document at the address (a timeline: a JSON array of tweets
     * with text, created_at and user), newest first as served; data is an ArrayList of Tweet.
     */
    public NetworkResponse getTweets(Context context, URL url) {
        NetworkResponse resp = getFeedDocument(context, String.valueOf(url));
        if (!resp.success) {
            return resp;
        }
        try {
            SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
            return new NetworkResponse(true, null, parseList(new JSONArray((String) resp.data), t -> {
                JSONObject user = t.optJSONObject("user") == null ? new JSONObject() : t.getJSONObject("user");
                return new Tweet(str(t, "text"), new DateTime(twitterDate.parse(str(t, "created_at")).getTime()),
                        str(user, "screen_name"), str(user, "profile_image_url_https"));
            }));
        } catch (Exception ex) {
            return unableToLoad(context, ex);
        }
    }

    /**
     * GET of a feed document outside the API (no token); on success data is its text.
     */
    private NetworkResponse getFeedDocument(Context context, String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestProperty("User-Agent", context.getString(R.string.UserAgentString));
            connection.setUseCaches(false);
            int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                return new NetworkResponse(true, null, readStream(new BufferedInputStream(connection.getInputStream())));
            }
            Log.e(TAG, "GET " + address + ": status " + statusCode);
            return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
        } catch (Exception ex) {
            Log.e(TAG, "GET " + address + " failed: " + ex.getMessage());
            return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    // endregion feeds

}
