package net.rd.android.membercentric.model;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Tenant settings. The short constructor sets only tenantCode and shortName; every other field
 * keeps its initializer default.
 */
public class Organization {
    /*
    Representation of an organization (tenant) property set.
    All organizations need a tenantCode and a shortName.
     */

    // Constant color values used for all orgs, if not otherwise specified
    private final static int defaultColorMain = 0xFF909090;
    /**
     * Colors are packed ARGB ints. The leading 0xFF byte makes both defaults fully opaque.
     */
    private final static int defaultColorHl = 0xFF0F68B3;

    /*
    Attributes
    */
    // HL specific attributes
    private String hlIAMKey = "";
    private String hlApiPw = "";

    // General attributes
    private String tenantKey = "";
    private String tenantCode = "";
    private String shortName = "";
    private String longName = "";
    private String brandedName = "";
    private String searchTerms = "";

    private String orgUrl = "";
    private String communityUrl = "";
    private String passwordRecoveryUrl = "";

    // Announcement attributes
    private String announcementTypes = "";
    /**
     * Boxed value. If the full constructor receives null, it stores null, and unboxing the
     * getter's result would then throw.
     */
    private Boolean includeAnnouncementsWithNoType = false;

    // Feeds attributes
    private ArrayList<Feed> feeds = new ArrayList<>();
    private ArrayList<Sponsorship> sponsorships = new ArrayList<Sponsorship>();

    // Navigation attributes
    private ArrayList<String> disabledMenuItems = new ArrayList<>();
    private Hashtable<String, String> customMenuLabels = new Hashtable<String, String>();
    private ArrayList<CustomNavigationItem> customNavigationItems = new ArrayList<>();

    // Theme attributes
    private String logoUrl = "";
    private String supportUrl = "";
    private String esAppName = "";
    private String esAppLogoUrl = "";
    private String esPackageId = "";
    private Long esTenantId = 0L;

    // Stored colors
    private int mainColor = defaultColorMain;
    private int hlColor = defaultColorHl;
    /**
     * Unlike the other two colors there is no non-zero default; 0 stands for no background color.
     */
    private int backgroundColor = 0;


    /*
    Constructors
     */
    /*
    Constructor for the case that some organization attributes are missing
     */
    public Organization(String tenantCode, String shortName) {
        /*
        Parameters:
            String tenantCode: mandatory tenant code
            String shortName: mandatory tenant abbreviation
         */
        // Set tenantCode and shortName
        setTenantCode(tenantCode);
        // Lists, labels, colors and URLs stay at their defaults: empty collections, empty strings,
        // default colors.
        setShortName(shortName);
    }

    /* Constructor for the case that all organization properties are known:
     */
    public Organization(String hlIAMKey, String hlApiPw,
                        String tenantKey, String tenantCode, String shortName, String longName,
                        String brandedName,  String searchTerms, String orgUrl,
                        String communityUrl, String announcementTypes,
                        Boolean includeAnnouncementsWithNoType, ArrayList<Feed> feeds,
                        ArrayList<Sponsorship> sponsorships, ArrayList<String> disabledMenuItems,
                        Hashtable<String, String> customMenuLabels,
                        ArrayList<CustomNavigationItem> customNavigationItems, String logoUrl, String supportUrl,
                        String passwordRecoveryUrl, int mainColor, int hlColor, int backgroundColor,
                        String esAppName, String esAppLogoUrl, String esPackageId, Long esTenantId) {
        /*
        Parameters:
            String hlIAMKey: HL IAM key
            String hlApiPw: api password
            String tenantKey: tenant key
            String tenantCode: mandatory tenant code
            String shortName: mandatory tenant abbreviation
            String longName: full organization name
            String brandedName: branded organization name
            String searchTerms: keywords used to identify tenant
            String orgUrl: canonical url for the organization
            String communityUrl: canonical community url for the organization
            String announcementTypes: announcement types shown in the feed
            Boolean includeAnnouncementsWithNoType: whether or not to include empty types
            ArrayList<Feed> feeds: feeds available to the organization
            ArrayList<Sponsorship> sponsorships: sponsorships of the organization
            ArrayList<String> disabledMenuItems: list of menu items to hide from the navigation menu
            Hashtable<String, String> customMenuLabels: for replacing menu item names
            ArrayList<CustomNavigationItem> customNavigationItems: for displaying custom items in the navigation menu
            String logoUrl: link to org logo
            String supportUrl: support url
            String passwordRecoveryUrl: url for forwarding lost/forgotten password
            int mainColor: for primary color of UI
            int hlColor: for highlight color of UI
            int backgroundColor: for background color in UI
            String esAppName: experience server app name
            String esAppLogoUrl: experience server app logo
            String esPackageId another experience server field
            Long esTenantId experience server tenant id
         */
        setHlIAMKey(hlIAMKey);
        // List and table arguments are stored by reference, not copied, so later changes by the
        // caller show through. A null list replaces the empty default. Only customMenuLabels
        // guards against null.
        setHlApiPw(hlApiPw);
        setTenantKey(tenantKey);
        setTenantCode(tenantCode);
        setShortName(shortName);

        setLongName(longName);
        setBrandedName(brandedName);
        setSearchTerms(searchTerms);
        setOrgUrl(orgUrl);
        setCommunityUrl(communityUrl);
        setAnnouncementTypes(announcementTypes);
        setIncludeAnnouncementsWithNoType(includeAnnouncementsWithNoType);
        setFeeds(feeds);
        setSponsorships(sponsorships);
        setDisabledMenuItems(disabledMenuItems);
        setCustomMenuLabels(customMenuLabels);
        setCustomNavigationItems(customNavigationItems);
        setLogoUrl(logoUrl);
        setSupportUrl(supportUrl);
        setPasswordRecoveryUrl(passwordRecoveryUrl);
        setEsAppName(esAppName);
        setEsAppLogoUrl(esAppLogoUrl);
        setEsPackageId(esPackageId);
        setEsTenantId(esTenantId);

        // Only non-zero color values override the defaults
        if (mainColor != 0) {
            setMainColor(mainColor);
        }
        if (hlColor != 0) {
            setHlColor(hlColor);
        }
        // If backgroundColor is set to 0 (no background color), it remains 0.
        if (backgroundColor != 0) {
            setBackgroundColor(backgroundColor);
        }
    }

    /*
    Getter and setter methods
     */

    public String getHlIAMKey() {
        return hlIAMKey;
    }

    public void setHlIAMKey(String hlIAMKey) {
        this.hlIAMKey = hlIAMKey;
    }

    public String getHlApiPw() {
        return hlApiPw;
    }

    public void setHlApiPw(String hlApiPw) {
        this.hlApiPw = hlApiPw;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String abbr) {
        this.shortName = abbr;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String title) {
        this.longName = title;
    }

    public String getBrandedName() {
        return brandedName;
    }

    public void setBrandedName(String brandedName) {
        this.brandedName = brandedName;
    }

    public String getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(String searchTerms) {
        this.searchTerms = searchTerms;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public void setOrgUrl(String orgUrl) {
        this.orgUrl = orgUrl;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public void setCommunityUrl(String communityUrl) {
        this.communityUrl = communityUrl;
    }

    public String getPasswordRecoveryUrl() {
        return passwordRecoveryUrl;
    }

    /**
     * This setter and the other private ones (announcement flag, menu labels, navigation items,
     * background color) can only be set through the constructor.
     */
    private void setPasswordRecoveryUrl(String passwordRecoveryUrl) {
        this.passwordRecoveryUrl = passwordRecoveryUrl;
    }

    public String getAnnouncementTypes() {
        return announcementTypes;
    }

    public void setAnnouncementTypes(String announcementTypes) {
        this.announcementTypes = announcementTypes;
    }

    public Boolean getIncludeAnnouncementsWithNoType() {
        return includeAnnouncementsWithNoType;
    }

    private void setIncludeAnnouncementsWithNoType(Boolean announcementsWithNoType) {
        this.includeAnnouncementsWithNoType = announcementsWithNoType;
    }

    public ArrayList<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(ArrayList<Feed> feeds) {
        this.feeds = feeds;
    }

    public ArrayList<Sponsorship> getSponsorships() {
        return sponsorships;
    }

    public void setSponsorships(ArrayList<Sponsorship> sponsorships) {
        this.sponsorships = sponsorships;
    }

    public ArrayList<String> getDisabledMenuItems() {
        return disabledMenuItems;
    }

    public void setDisabledMenuItems(ArrayList<String> disabledMenuItems) {
        this.disabledMenuItems = disabledMenuItems;
    }

    public Hashtable<String, String> getCustomMenuLabels() {
        return customMenuLabels;
    }

    private void setCustomMenuLabels(Hashtable<String, String> customMenuLabels) {
        // Don't apply the set if customMenuLabels is null
        if (customMenuLabels != null) {
            // Keeping the empty Hashtable means alternateLabelForItem can always call get without
            // hitting a null table.
            this.customMenuLabels = customMenuLabels;
        }
    }

    public ArrayList<CustomNavigationItem> getCustomNavigationItems() { return customNavigationItems; }

    private void setCustomNavigationItems(ArrayList<CustomNavigationItem> customNavigationItems) {
        // A null here is stored as given, and getCustomNavUrlByLabel would then throw when it
        // iterates.
        this.customNavigationItems = customNavigationItems;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public String getEsAppName() {
        return esAppName;
    }

    public void setEsAppName(String esAppName) {
        this.esAppName = esAppName;
    }

    public String getEsAppLogoUrl() {
        return esAppLogoUrl;
    }

    public void setEsAppLogoUrl(String esAppLogoUrl) {
        this.esAppLogoUrl = esAppLogoUrl;
    }

    public String getEsPackageId() {
        return esPackageId;
    }

    public void setEsPackageId(String esPackageId) {
        this.esPackageId = esPackageId;
    }

    public Long getEsTenantId() {
        return esTenantId;
    }

    public void setEsTenantId(Long esTenantId) {
        this.esTenantId = esTenantId;
    }

    public int getMainColor() { return mainColor; }

    public void setMainColor(int mainColor) { this.mainColor = mainColor; }

    public int getHlColor() { return hlColor; }

    public void setHlColor(int hlColor) { this.hlColor = hlColor; }

    public int getBackgroundColor() { return backgroundColor; }

    private void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

    /*
    Methods
     */
    public String getCustomNavUrlByLabel(String label) {
        // Method that returns a custom nav item url given a label
        String url = null;
        // The loop never breaks, so with duplicate labels the last match wins. No match returns
        // null. Matching is case-sensitive, and an item with a null label throws.
        for (Organization.CustomNavigationItem item: getCustomNavigationItems()) {
            if (item.getLabel().equals(label)) {
                url = item.getUrl();
            }
        }
        return url;
    }


    public String alternateLabelForItem(String itemName) {
        // The lookup key is lower-cased, so labels only match if the table keys are stored
        // lower-case; for example, "Events" looks up "events". A missing key returns null, and a
        // null itemName throws.
        return this.customMenuLabels.get(itemName.toLowerCase());
    }


    /*
    Overridden methods
     */
    @Override
    public String toString() {
        // Lower-cased so a lower-case query can match any name or search term in one string.
        return (this.shortName + " | " + this.longName + " | " + this.brandedName + " | " + this.searchTerms).toLowerCase();
    }



    /*
    Organization class representation of a custom navigation menu item
     */
    public static class CustomNavigationItem {
        /**
         * Values are fixed at construction because the setters are private.
         */
        private String label = "";
        private String icon = "";
        private String url = "";

        /*
        Constructors
         */
        public CustomNavigationItem(String label, String icon, String url) {
            /*
            Parameters:
                String label: label text used for display
                String icon: icon key representing the item (optional)
                String url: url for the item
             */
            setLabel(label);
            setIcon(icon);
            setUrl(url);
        }

        /*
        Getters and setters
         */
        public String getLabel() {
            return label;
        }
        private void setLabel(String label) {
            this.label = label;
        }
        public String getIcon() {
            return icon;
        }
        private void setIcon(String icon) {
            this.icon = icon;
        }
        public String getUrl() {
            return url;
        }
        private void setUrl(String url) {
            this.url = url;
        }
    }

}
