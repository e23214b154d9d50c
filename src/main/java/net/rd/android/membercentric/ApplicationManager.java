/*
 * Holds process-wide state as the app's Application subclass: a static reference to itself, the
 * tenant code, the selected organization and in-memory lists of content that screens load and
 * later read back by position. Screens fill a cache with a setter, read single items by offset,
 * and null it with a destroy method so that most getters start again from an empty list. onCreate
 * sets up crash reporting and analytics, starts the push service and schedules three timers that
 * refresh the tenant catalog, the selected org's user profile and its auth token. Push
 * registration goes through registerForPush, which hands the stored registration ID to an
 * AsyncTask.
 */
package net.rd.android.membercentric;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.pkmmte.pkrss.Article;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.rd.android.membercentric.api.AuthenticationManager;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.AuthToken;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.util.GCMIntentService;

/**
 * Created once per process before any activity or service runs; its fields live as long as the
 * process, so cached lists survive activity changes but are lost when the process is killed.
 */
public class ApplicationManager extends MultiDexApplication {

    private static final String TAG = "ApplicationManager";

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static ApplicationManager instance;
    private String tenantCode;
    /**
     * Set to true when a fresh tenant catalog arrives so screens know the org list must be
     * rebuilt; nothing here clears it except a setter call.
     */
    private boolean refreshOrgList;
    /**
     * Plain flags with no logic in this class; whoever reads one decides when to reset it.
     */
    private boolean refreshDiscussionList;
    private Organization selectedOrg;
    private List<Organization> orgList;
    /**
     * Null until setMyCommunities is called and null again after destroyMyCommunities; unlike most
     * caches here, its getter does not create an empty list.
     */
    private List<Community> myCommunitiesCache;
    /**
     * Keyed by community key, one message list per community; the map itself is created on the
     * first put.
     */
    private HashMap<String, List<DiscussionMessage>> discussionMessagesCache;
    private boolean refreshBlogList;
    /**
     * Like the other content caches below, null means not loaded, and the lazy getter replaces
     * null with an empty list.
     */
    private List<Announcement> announcementsCache;
    private List<Event> eventsCache;
    private List<InboxItem> inboxItemsCache;
    /**
     * Kept apart from the inbox list, so clearing inbox items leaves this count unchanged.
     */
    private int unreadInboxItemCount = 0;
    private List<Article> rssItemsCache;
    private List<LibraryDocument> libraryDocumentsCache;
    private List<BlogEntry> blogEntriesCache;
    private ArrayList<VolunteerOpportunity> volunteerCache;
    private UpdateProfileTask updateProfileTask;
    /**
     * 1000 * 60 * 15 = 900,000 ms.
     */
    private final static long updateProfileInterval = 1000 * 60 * 15; // 15 mins.
    private UpdateTenantCatalogTask updateTenantCatalogTask;
    private final static long updateTenantCatalogInterval = 1000 * 60 * 15; // 15 mins.
    private UpdateSelectedOrgAuthTokenTask updateSelectedOrgAuthTokenTask;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, so the token check runs once an hour.
     */
    private final static long updateSelectedOrgAuthTokenInterval = 1000 * 60 * 60; // 60 mins.
    /**
     * Null means the link types have not been worked out yet; getAutoLinkMask fills it on first
     * use.
     */
    private Integer autoLinkMask = null;
    private String androidId;
    private boolean useFakeData = false;

    public static ApplicationManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that code started below, including the timer tasks, can reach this
        // object through getInstance.
        instance = this;

        selectedOrg = null;
        refreshOrgList = false;
        refreshDiscussionList = false;
        Crashlytics crashlyticsKit = new Crashlytics();
        Fabric.with(this, crashlyticsKit);

        // Set up Flurry.
        FlurryAgent.init(this, getString(R.string.FLURRY_APP_ID));
        // Turns off the analytics library's own log output.
        FlurryAgent.setLogEnabled(false);

        // Set tenant code from the compiled resources.
        setTenantCode(getString(R.string.HL_TENANT_CODE).toLowerCase());

        // Start the GCM service.
        Intent gcmServiceIntent = new Intent(this, GCMIntentService.class);
        startService(gcmServiceIntent);

        // Init Android ID for use in push notifications.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Start the background tasks.
        {
            // Start the profile update task.
            updateProfileTask = new ApplicationManager.UpdateProfileTask();
            // The first profile update waits one full interval of 900,000 ms and then repeats
            // every 900,000 ms; each Timer owns its own background thread, so the three tasks
            // never block one another.
            new Timer().scheduleAtFixedRate(updateProfileTask, updateProfileInterval, updateProfileInterval);
        }
        {
            // Start the tenant catalog update task.
            updateTenantCatalogTask = new ApplicationManager.UpdateTenantCatalogTask();
            // Delay 0 runs the first catalog fetch at once; that fetch reads tenantCode, which is
            // why the tenant code is set earlier in onCreate.
            new Timer().scheduleAtFixedRate(updateTenantCatalogTask, 0, updateTenantCatalogInterval);
        }
        {
            // Start the auth token update task.
            updateSelectedOrgAuthTokenTask = new ApplicationManager.UpdateSelectedOrgAuthTokenTask();
            // The first token check runs 20,000 ms after start, then every 3,600,000 ms; if no org
            // is selected yet, that run does nothing and the next chance is an hour later.
            new Timer().scheduleAtFixedRate(updateSelectedOrgAuthTokenTask, 1000 * 20, updateSelectedOrgAuthTokenInterval);
        }
    }

    @Override
    public void onLowMemory() {
        // Only the network layer's cache is dropped; the content caches held in this class keep
        // their lists.
        super.onLowMemory();

        // Ask NetworkManager to clear out its cache.
        NetworkManager.getInstance().clearAllCachedData();
    }


    public boolean isBrandedVersion() {
        // Branded means a tenant code is present; onCreate loads it from a string resource, so an
        // empty resource gives false.
        return !TextUtils.isEmpty(tenantCode);
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public Integer getAutoLinkMask() {
        // Computed once and reused; setAutoLinkMask(null) makes the next call query the package
        // manager again. Example: if both a mail sender and a browser resolve, the mask is
        // EMAIL_ADDRESSES | WEB_URLS, 2 | 1 = 3; with only a browser it is 1; with neither it
        // stays 0.
        if (autoLinkMask == null) {
            // Determine what type of links we can detect, and store it.
            autoLinkMask = 0;

            // Can we send mail?
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.setType("plain/text");
            // Email linking is turned on only if some activity accepts this send intent, so a
            // tapped address has somewhere to go.
            if (true == canHandleIntent(this, mail)) {
                autoLinkMask |= Linkify.EMAIL_ADDRESSES;
            }

            // Can we send a link to the web browser in standard fashion?
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            if (true == canHandleIntent(this, browser)) {
                autoLinkMask |= Linkify.WEB_URLS;
            }
        }

        return autoLinkMask;
    }

    public void setAutoLinkMask(Integer mask) {
        autoLinkMask = mask;
    }

    public Organization getSelectedOrg() {
        return selectedOrg;
    }

    public void setSelectedOrg(Organization selectedOrg) {
        this.selectedOrg = selectedOrg;
    }

    public boolean getRefreshOrgList() {
        return refreshOrgList;
    }

    public void setRefreshOrgList(boolean refreshOrgList) {
        this.refreshOrgList = refreshOrgList;
    }

    public List<Organization> getOrgList() {
        // Created lazily so callers never get null; after destroyOrgList the next call returns a
        // new empty list.
        if (orgList == null) {
            orgList = new ArrayList<Organization>();
        }
        return orgList;
    }

    public void setOrgList(List<Organization> list) {
        orgList = list;
    }

    public void destroyOrgList() {
        orgList = null;
    }

    /**
     * Clears announcements, discussion messages, events, inbox items, communities and RSS items;
     * the org list, library documents, blog entries, volunteer opportunities, unread count and
     * selected org keep their values.
     */
    public void destroyAllCachedTenantData() {
        destroyAnnouncements();
        destroyDiscussionMessages();
        destroyEvents();
        destroyInboxItems();
        destroyMyCommunities();
        destroyRSSItems();
    }

    public List<Community> getMyCommunities() {
        return myCommunitiesCache;
    }

    public void setMyCommunities(List<Community> data) {
        // Keeps the caller's list itself and sorts it in place, so the caller sees the new order
        // too.
        myCommunitiesCache = data;

        // Sort the communities so that they are alphabetically displayed.
        Collections.sort(myCommunitiesCache, new CommunitiesComparator());
    }

    // Nested comparator class to sort the list of communities so that they are displayed alphabetically.
    private class CommunitiesComparator implements Comparator<Community> {

        @Override
        public int compare(Community lhs, Community rhs) {
            // Case-insensitive, so for example "alpha" sorts before "Beta".
            return lhs.getCommunityName().compareToIgnoreCase(rhs.getCommunityName());
        }
    }

    public void destroyMyCommunities() {
        myCommunitiesCache = null;
    }

    /**
     * A present key returns the cached list itself; a missing key or unset map gives a new empty
     * list that is not stored, so adding to it changes nothing in the cache.
     */
    public List<DiscussionMessage> getDiscussionMessages(String communityKey) {
        // If we have cache for this community's discussion feed, return it. Else return a blank list.
        if (discussionMessagesCache != null && discussionMessagesCache.containsKey(communityKey)) {
            return discussionMessagesCache.get(communityKey);
        }

        return new ArrayList<DiscussionMessage>();
    }

    public void setDiscussionMessages(String communityKey, List<DiscussionMessage> messages) {
        if (discussionMessagesCache == null) {
            discussionMessagesCache = new HashMap<String, List<DiscussionMessage>>();
        }
        // Replaces any earlier list for this key; other communities' lists stay as they are.
        discussionMessagesCache.put(communityKey, messages);
    }

    /**
     * Example: with five cached messages, offsets 0 to 4 return a message, while 5, -1 or an
     * unknown community key return null.
     */
    public DiscussionMessage getDiscussionMessage(String communityKey, int offset) {
        // If we have cache for this community's discussion feed, return the message from it. Else return null.
        if (discussionMessagesCache != null && discussionMessagesCache.containsKey(communityKey)) {
            // Disallow out-of-bounds.
            if (offset >= 0 && discussionMessagesCache.get(communityKey).size() > offset) {
                return discussionMessagesCache.get(communityKey).get(offset);
            }
        }

        return null;
    }

    public void destroyDiscussionMessages() {
        discussionMessagesCache = null;
    }

    public boolean isRefreshDiscussionList() {
        return refreshDiscussionList;
    }

    public void setRefreshDiscussionList(boolean refreshDiscussionList) {
        this.refreshDiscussionList = refreshDiscussionList;
    }

    public boolean isRefreshBlogList() {
        return refreshBlogList;
    }

    public void setRefreshBlogList(boolean refreshBlogList) {
        this.refreshBlogList = refreshBlogList;
    }

    public List<Announcement> getAnnouncements() {
        if (announcementsCache == null) {
            announcementsCache = new ArrayList<Announcement>();
        }

        return announcementsCache;
    }

    public void setAnnouncements(ArrayList<Announcement> announcementsCache) {
        this.announcementsCache = announcementsCache;
    }

    /**
     * Returns null when nothing is cached or the offset is at or past the end; with three
     * announcements, offset 3 gives null. Events, inbox items, RSS items, library documents, blog
     * entries and volunteer opportunities follow the same pattern below.
     */
    public Announcement getAnnouncement(int offset) {
        Announcement announcement = null;

        if (announcementsCache != null && announcementsCache.size() > offset) {
            announcement = announcementsCache.get(offset);
        }

        return announcement;
    }

    public void destroyAnnouncements() {
        announcementsCache = null;
    }

    public List<Event> getEvents() {
        if (eventsCache == null) {
            eventsCache = new ArrayList<Event>();
        }

        return eventsCache;
    }

    public void setEvents(ArrayList<Event> eventsCache) {
        this.eventsCache = eventsCache;
    }

    public Event getEvent(int offset) {
        Event event = null;

        if (eventsCache != null && eventsCache.size() > offset) {
            event = eventsCache.get(offset);
        }

        return event;
    }

    public void destroyEvents() {
        eventsCache = null;
    }

    public List<InboxItem> getInboxItems() {
        if (inboxItemsCache == null) {
            inboxItemsCache = new ArrayList<InboxItem>();
        }

        return inboxItemsCache;
    }

    /**
     * Replaces an item at an existing position only and cannot grow the list. Example: with three
     * items, offsets 0 to 2 are replaced and offset 3 is logged and ignored; on a freshly created
     * empty list every offset is logged.
     */
    public void setInboxItem(int offset, InboxItem item) {
        // Handle initialization first.
        if (inboxItemsCache == null) {
            inboxItemsCache = new ArrayList<InboxItem>();
        }

        try {
            inboxItemsCache.set(offset, item);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Attempted to set inbox item at out-of-bounds index " + offset + " (array size is " + inboxItemsCache.size() + ")");
        }
    }

    public void setInboxItems(ArrayList<InboxItem> inboxCache) {
        inboxItemsCache = inboxCache;
    }

    public InboxItem getInboxItem(int offset) {
        InboxItem inboxItem = null;

        if (inboxItemsCache != null && inboxItemsCache.size() > offset) {
            inboxItem = inboxItemsCache.get(offset);
        }

        return inboxItem;
    }

    public int getUnreadInboxItemCount() {
        return unreadInboxItemCount;
    }

    public void setUnreadInboxItemCount(int newCount) {
        unreadInboxItemCount = newCount;
    }

    public void destroyInboxItems() {
        inboxItemsCache = null;
    }

    public List<Article> getRSSItems() {
        if (rssItemsCache == null) {
            rssItemsCache = new ArrayList<Article>();
        }

        return rssItemsCache;
    }

    public void setRSSItems(ArrayList<Article> rssCache) {
        rssItemsCache = rssCache;
    }

    public Article getRSSItem(int offset) {
        Article rssItem = null;

        if (rssItemsCache != null && rssItemsCache.size() > offset) {
            rssItem = rssItemsCache.get(offset);
        }

        return rssItem;
    }

    public void destroyRSSItems() {
        rssItemsCache = null;
    }

    public List<LibraryDocument> getLibraryDocuments() {
        if (libraryDocumentsCache == null) {
            libraryDocumentsCache = new ArrayList<LibraryDocument>();
        }

        return libraryDocumentsCache;
    }

    public void setLibraryDocuments(List<LibraryDocument> libraryDocuments) {
        libraryDocumentsCache = libraryDocuments;
    }

    public LibraryDocument getLibraryDocument(int offset) {
        LibraryDocument libDocument = null;

        if (libraryDocumentsCache != null && libraryDocumentsCache.size() > offset) {
            libDocument = libraryDocumentsCache.get(offset);
        }

        return libDocument;
    }

    public void destroyLibraryDocuments() {
        libraryDocumentsCache = null;
    }

    public List<BlogEntry> getBlogEntries() {
        if (blogEntriesCache == null) {
            blogEntriesCache = new ArrayList<BlogEntry>();
        }

        return blogEntriesCache;
    }

    public void setBlogEntries(List<BlogEntry> entries) {
        blogEntriesCache = entries;
    }

    public BlogEntry getBlogEntry(int offset) {
        BlogEntry entry = null;

        if (blogEntriesCache != null && blogEntriesCache.size() > offset) {
            entry = blogEntriesCache.get(offset);
        }

        return entry;
    }

    public void destroyBlogEntries() {
        blogEntriesCache = null;
    }

    public ArrayList<VolunteerOpportunity> getVolunteerOpportunities() {
        if (volunteerCache == null) {
            volunteerCache = new ArrayList<VolunteerOpportunity>();
        }

        return volunteerCache;
    }

    public void setVolunteerOpportunities(ArrayList<VolunteerOpportunity> volunteerCache) {
        this.volunteerCache = volunteerCache;
    }

    public VolunteerOpportunity getVolunteerOpportunity(int offset) {
        VolunteerOpportunity volunteerOpp = null;

        if (volunteerCache != null && volunteerCache.size() > offset) {
            volunteerOpp = volunteerCache.get(offset);
        }

        return volunteerOpp;
    }

    /**
     * Same replace-only rule as setInboxItem: an offset outside the current list is logged and
     * dropped.
     */
    public void setVolunteerOpportunity(int offset, VolunteerOpportunity opportunity) {
        // Handle initialization first.
        if (volunteerCache == null) {
            volunteerCache = new ArrayList<VolunteerOpportunity>();
        }

        try {
            volunteerCache.set(offset, opportunity);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Attempted to set volunteer item at out-of-bounds index " + offset + " (array size is " + volunteerCache.size() + ")");
        }
    }

    public void destroyVolunteerOpportunities() {
        volunteerCache = null;
    }

    /**
     * No active network gives false; a network that is still connecting already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    protected boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits matches to activities in the default category, which are the
        // ones startActivity would launch for an implicit intent.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // A single matching activity is enough to report true.
        if (resolveInfo.size() > 0) {
            return true;
        }

        return false;
    }

    public String getAndroidId() {
        return androidId;
    }

    public boolean getUseFakeData() {
        return useFakeData;
    }

    public void setUseFakeData(boolean useFakeData) {
        this.useFakeData = useFakeData;
    }

    // Background task to update the tenant catalog periodically, as long as the app is open.
    private class UpdateTenantCatalogTask extends TimerTask {

        @Override
        public void run() {
            // The catch keeps a failed run from escaping run(); an uncaught exception would end
            // the Timer's thread and cancel every later run.
            try {
                Log.v(TAG, "Background task: Updating tenant catalog...");

                // Only starts the AsyncTask; the network call and its result come later on other
                // threads, so failures inside the fetch are not caught here.
                fetchTenantCatalog();

            } catch (Exception e) {
                Log.w(TAG, "Background task: Error updating tenant catalog: " + e.getMessage());

                // The stack trace is printed only when the message is null, because the warning
                // line then carries no detail.
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void fetchTenantCatalog() {
        // Fetch the tenant catalog in the background, then synchronize results.
        GetTenantCatalogTask getTenantCatalogTask = new GetTenantCatalogTask();
        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queueing
        // behind them on the serial executor that execute() uses.
        getTenantCatalogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class GetTenantCatalogTask extends AsyncTask<Void, Void, NetworkResponse> {

        @Override
        protected NetworkResponse doInBackground(Void... params) {
            // Runs on a pool thread and reads tenantCode at that moment.
            return NetworkManager.getInstance().getTenantCatalog(getApplicationContext(), false, tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            // onPostExecute runs on the main thread, so the flag and the broadcast are both issued
            // there.
            if (result.success) {
                Log.v(TAG, "Updated tenant catalog successfully.");

                // Flag the org list for refresh.
                setRefreshOrgList(true);

                // Send a broadcast so any open activities can refresh the org list.
                Intent updateTenantsIntent = new Intent("RD_MemberCentric_TenantsUpdated");
                // The flag serves screens that check later, the broadcast serves receivers
                // registered right now; a receiver must filter on this exact action string.
                sendBroadcast(updateTenantsIntent);

            } else {
                Log.e(TAG, "Failed to update tenant catalog: " + result.message);
            }
        }
    }

    // Background task to update the organization's user profile periodically, as long as the app is open.
    private class UpdateProfileTask extends TimerTask {

        @Override
        public void run() {
            // Skips the run while no org is selected; the profile is fetched with the selected
            // org's own tenant code, not the app-level tenantCode field.
            try {
                // The selected org is where we want to check for updates.
                if (getSelectedOrg() != null) {
                    // Need a context for this check.
                    Context context = getApplicationContext();

                    // Get the tenant, to fetch the org info and read the profile.
                    String tenantCode = getSelectedOrg().getTenantCode();

                    Log.v(TAG, "Background task: Attempting to update user profile for " + tenantCode + "...");

                    // Fetch the org's user profile in the background.
                    NetworkManager.getInstance().getUserProfileJson(context, tenantCode, null, false, true);
                }
            } catch (Exception e) {
                // Same handling as the catalog task: log the message, and print the stack trace
                // only when there is no message.
                Log.w(TAG, "Background task: Error updating user profile: " + e.getMessage());

                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Background task to update the organization's auth token periodically, as long as the app is open.
    private class UpdateSelectedOrgAuthTokenTask extends TimerTask {

        @Override
        public void run() {
            Log.v(TAG, "Background task: Checking expiry timestamp of selected org's auth token...");

            // Reads the field directly; with no org selected the run ends after the log line.
            if (selectedOrg != null) {
                String tenantCode = selectedOrg.getTenantCode();

                // Need the auth token object for this check.
                AuthToken authToken = PreferencesManager.getAuthToken(getApplicationContext(), tenantCode);

                // A null token means none is stored for that tenant, so there is nothing to
                // refresh.
                if (authToken != null) {
                    AuthenticationManager.getInstance().ensureTokenFreshness(getApplicationContext(), authToken);
                }
            }
        }
    }

    /**
     * Expects the registration ID as its single parameter; registerForPush is what starts it.
     */
    protected class RegisterDeviceTask extends AsyncTask<String, Void, NetworkResponse> {

        @Override
        protected NetworkResponse doInBackground(String... params) {
            NetworkResponse response;

            String registrationId = params[0];

            // registerForPush only starts this task with a non-empty ID, so this throw is reached
            // only by other callers, and it happens on the background thread.
            if (registrationId == null || registrationId.length() == 0) {
                throw new IllegalArgumentException("GCM ID is required");
            }

            Organization org = getSelectedOrg();

            // Without a selected org there is no tenant to register with, so a failed response
            // with a localized message is returned and no network call is made.
            if (org == null) {
                response = new NetworkResponse(false, getApplicationContext().getString(R.string.ErrorUnableToRegister));
            } else {

                // The self contact key is stored per tenant, so it is looked up with the selected
                // org's tenant code.
                String selfKey = PreferencesManager.getSelfContactKey(getApplicationContext(), org.getTenantCode());

                response = NetworkManager.getInstance().registerForNotifications(getApplicationContext(),
                                                                                 org.getTenantCode(),
                                                                                 selfKey,
                                                                                 0,
                                                                                 isBrandedVersion(),
                                                                                 androidId);
            }

            return response;
        }

        @Override
        protected void onPostExecute(NetworkResponse result) {
            super.onPostExecute(result);

            // Only logs the outcome; a failure is not retried here.
            if (result.success) {
                Log.v(TAG, "Registered device successfully!");
            } else {
                Log.e(TAG, "Failed to register device");
            }
        }

    }

    public void registerForPush() {
        // An offline device skips registration and only logs.
        if (isOnline()) {
            SharedPreferences prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
            // The empty default means no ID has been saved yet, and then no task is started.
            String gcmId = prefs.getString("GCMRegistrationID", "");

            if (gcmId.length() > 0) {
                // execute() queues the task on the shared serial executor, so it can wait behind
                // other AsyncTasks started that way.
                new RegisterDeviceTask().execute(gcmId);
            }
        } else {
            Log.v(TAG, "Attempted to register for push, but device is not online");
        }
    }
}
