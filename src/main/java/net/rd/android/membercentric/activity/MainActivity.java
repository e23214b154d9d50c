/*
 * Hosts the main screen for the selected organization: a navigation drawer whose list is rebuilt
 * from that organization's settings, and a content frame that each menu choice fills with a
 * fragment or leaves by starting another activity. onCreate and onResume send the user to
 * LoaderActivity when no organization is selected. Otherwise setUpMenu fills mainMenu, the same
 * list the MenuAdapter displays, and selectItem maps a position in it to the screen to show. Three
 * AsyncTasks fetch communities, the user profile and contacts off the UI thread, and in
 * onPostExecute they feed results back into the menu, the inbox badge and isCompany. A broadcast
 * receiver, registered between onResume and onPause, refreshes the title, colors and menu when the
 * tenant catalog changes.
 */
package net.rd.android.membercentric.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import net.rd.android.membercentric.ApplicationManager;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.fragment.AboutFragment;
import net.rd.android.membercentric.fragment.AnnouncementsFragment;
import net.rd.android.membercentric.fragment.BlogsFragment;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.fragment.EventsFragment;
import net.rd.android.membercentric.fragment.EventsentialFragment;
import net.rd.android.membercentric.fragment.InboxFragment;
import net.rd.android.membercentric.fragment.LibrariesFragment;
import net.rd.android.membercentric.fragment.PeopleFragment;
import net.rd.android.membercentric.fragment.RSSFeedFragment;
import net.rd.android.membercentric.fragment.TwitterFeedFragment;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.fragment.VolunteerFragment;
import net.rd.android.membercentric.fragment.WebviewFragment;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Feed;
import net.rd.android.membercentric.model.MainMenuItem;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services error dialog, so that a resolution result can be
     * matched to this request.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Used both as the SharedPreferences file name and as the boolean key inside that file, which
     * records whether the Play Services error dialog has already been shown.
     */
    private static final String hasSeenPlayServicesDialogKey = "HASSEENPLAYSERVICESDIALOG";

    private DrawerLayout mDrawerLayout;
    private CharSequence mDrawerTitle;
    private CharSequence mDrawerSubtitle;
    private CharSequence mTitle;
    private CharSequence mSubtitle;
    private ListView mDrawerList;
    /**
     * Backing list for the drawer. MenuAdapter is built on this same instance, so setUpMenu and
     * addCommunitiesToMenu edit it in place and then only need to call notifyDataSetChanged.
     */
    private ArrayList<MainMenuItem> mainMenu = new ArrayList<MainMenuItem>();
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Null until the first setUpMenu call. onResume, addCommunitiesToMenu, updateUnreadItemsCount
     * and processUserProfile check it so they skip work before the drawer exists.
     */
    private MenuAdapter adapter;
    private GetContactsTask getContactsTask;
    private GetCommunitiesTask getCommunitiesTask;
    /**
     * Holds a GetUserProfileTask, whose result carries the unread count, the member flag and the
     * company flag.
     */
    private GetUserProfileTask getUnreadItemsTask;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. The two calls must
     * stay paired, because unregistering a receiver that is not registered throws.
     */
    private TenantCatalogUpdateReceiver receiver;
    /**
     * Display name chosen in onCreate and again in the receiver. Most menu screens use it as the
     * action bar subtitle.
     */
    private String orgName;
    /**
     * Id of the last item passed to selectItem. getView compares each row's id with it to tint
     * that row's icon and label with the highlight color.
     */
    private String highlightedMenuItemId = null;
    /**
     * Set from the profile response's IsCompany flag. It decides whether the drawer's hero photo
     * is drawn as a cropped oval or a fitted rectangle.
     */
    private boolean isCompany = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        // Created before onResume runs, because onResume registers this instance.
        receiver = new TenantCatalogUpdateReceiver();

        ApplicationManager mgr = this.getApplicationManager();

        mgr.registerForPush();

        // Return to base state unless we have the org
        Organization thisOrg = mgr.getSelectedOrg();

        if (thisOrg != null)
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Title precedence: a branded build always shows the app name. Otherwise a branded
            // name that is not blank and not the literal text "null" wins. Otherwise the long name
            // stays; for example, a branded name of "  " falls back to the long name.
            orgName = thisOrg.getLongName();
            if (mgr.isBrandedVersion())
                orgName = getString(R.string.app_name);
            else if (thisOrg.getBrandedName().trim().length() > 0 && !thisOrg.getBrandedName().equals("null"))
                orgName = thisOrg.getBrandedName();

            mTitle = orgName;
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.nav_menu);
            // Single-choice mode lets setItemChecked in selectItem mark exactly one row as
            // checked.
            mDrawerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the navigation drawer and the action bar app icon.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    R.string.drawer_open,  /* "open drawer" description */
                    R.string.drawer_close  /* "close drawer" description */
            ) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    // Restores the title last stored by setTitle once the drawer settles closed.
                    getSupportActionBar().setTitle(mTitle);
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                }
            };

            mDrawerToggle.setDrawerIndicatorEnabled(true);

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // Check for updated push registration
            ((ApplicationManager) this.getApplication()).registerForPush();

            // Refresh the contacts list
            updateContacts(true);

            // Builds mainMenu and the adapter. It must run before the selection below, which
            // indexes into mainMenu.
            setUpMenu();

            // Select default menu item to start
            String selectedMenuItem = getIntent().getStringExtra("SelectedItem");
            // A caller can request a screen by menu id through the SelectedItem extra. If no item
            // has that id, nothing is selected and the content frame stays empty.
            if (selectedMenuItem != null)
            {
                for (int x = 0; x < mainMenu.size(); x++)
                {
                    MainMenuItem item = mainMenu.get(x);

                    if (item.getId().equals(selectedMenuItem))
                    {
                        this.selectItem(x);
                        break;
                    }
                }
                // The extra is removed so that later reads of this intent do not select the same
                // item again.
                getIntent().removeExtra("SelectedItem");
            }
            else
            {
                // Just select whatever the first thing is we shouldn't skip
                int i = 0;

                for (MainMenuItem item : mainMenu)
                {
                    // The default skips header rows and the profile row. With the standard menu
                    // this lands on all-discussions at position 1, or on the next item if that one
                    // is disabled.
                    if (item != null && item.getId() != null && !item.getId().equals("_HEADER") && !item.getId().equals("user-profile"))
                    {
                        this.selectItem(i);
                        break;
                    }

                    i++;
                }
            }
        }
        else
        {
            Log.w(TAG, "Org data cannot be found; returning to base state");
            // NO_HISTORY keeps the loader out of the back stack, and finish removes this activity,
            // so Back does not return to a screen with no organization.
            Intent intent = new Intent(this, LoaderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Listens for the tenant catalog broadcast only while in the foreground; onPause removes
        // the listener.
        registerReceiver(receiver, new IntentFilter("RD_MemberCentric_TenantsUpdated"));

        ApplicationManager mgr = this.getApplicationManager();

        // Return to base state unless we have the org
        Organization thisOrg = mgr.getSelectedOrg();

        if (thisOrg == null)
        {
            Log.w(TAG, "Org data cannot be found; returning to base state");
            Intent intent = new Intent(this, LoaderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }
        else {
            Crashlytics.setString("TenantCode", thisOrg.getTenantCode()); // Crashlytics: Indicate which tenant this was occurring in

            // Reapplies the organization's main color, which may have changed while the activity
            // was paused.
            this.setUpActionBar(this.getSupportActionBar(), null, thisOrg.getMainColor());

            // Rebuilding the menu clears any community rows. The communities fetch started inside
            // setUpMenu, and the one from updateCommunities below, add them back when they finish.
            setUpMenu();

            checkPlayServices();

            // adapter is created by the setUpMenu call above, so this check passes once the drawer
            // list exists.
            if (adapter != null)
            {
                // Shows the cached unread count at once, then refreshes it from the server.
                updateUnreadItemsCount();
                updateCommunities(false);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Balances the registerReceiver call in onResume, so the receiver is never left registered
        // while the activity is paused.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Rebuilds mainMenu from the selected organization in a fixed order: profile row, core items,
     * optional items, custom links, news feeds under a header, then a tools section. Disabled ids
     * are dropped last. It also starts a communities fetch whose result inserts community rows
     * later. It requires a selected organization and the mDrawerList set up in onCreate.
     */
    private void setUpMenu()
    {
        // Clearing the shared list also empties the adapter's data until notifyDataSetChanged runs
        // at the end of this method.
        mainMenu.clear();

        // Get org settings to set up menu
        Organization thisOrg = getApplicationManager().getSelectedOrg();

        // Set dynamic username label for profile item
        String name = PreferencesManager.getLoggedInAsDisplayName(this, thisOrg.getTenantCode());

        // With no stored display name, the profile row falls back to a generic label.
        if (TextUtils.isEmpty(name))
            name = getString(R.string.MainMenuProfileLabel);

        // This next parameter is ignored for user-profile and handled in the adapter instead
        mainMenu.add(new MainMenuItem("user-profile", name, 0));

        // Retrieve labels for menu items
        mainMenu.add(new MainMenuItem("all-discussions", getString(R.string.MainMenuDiscussionsLabel), R.drawable.nav_chat));
        mainMenu.add(new MainMenuItem("people", getString(R.string.MainMenuPeopleLabel), R.drawable.nav_users2));
        mainMenu.add(new MainMenuItem("inbox", getString(R.string.MainMenuInboxLabel), R.drawable.nav_inbox));

        // The eventsential item appears only when a package id is configured. selectItem uses that
        // same id to look for the installed app.
        if (thisOrg.getEsPackageId() != null && thisOrg.getEsPackageId().length() > 0)
            mainMenu.add(new MainMenuItem("eventsential", getString(R.string.MainMenuEventsentialLabel), R.drawable.nav_bank));

        mainMenu.add(new MainMenuItem("events", getString(R.string.MainMenuEventsLabel), R.drawable.nav_calendar));
        // The announcement types value travels as item data. selectItem casts it to String and
        // passes it on as typeKeys.
        mainMenu.add(new MainMenuItem("announcements", getString(R.string.MainMenuAnnouncementsLabel), thisOrg.getAnnouncementTypes(), R.drawable.nav_megaphone));

        mainMenu.add(new MainMenuItem("library", getString(R.string.MainMenuLibrariesLabel), R.drawable.nav_book));
        mainMenu.add(new MainMenuItem("blog", getString(R.string.MainMenuBlogsLabel), R.drawable.nav_browser));

        // An organization may override the volunteer label; a null result means the default string
        // is used.
        String volunteerLabel = thisOrg.alternateLabelForItem("volunteer");

        if (volunteerLabel == null)
        {
            volunteerLabel = getString(R.string.MainMenuVolunteerLabel);
        }

        mainMenu.add(new MainMenuItem("volunteer", volunteerLabel, R.drawable.nav_hand));

        ArrayList<Organization.CustomNavigationItem> cni = thisOrg.getCustomNavigationItems();

        for (int x = 0; cni != null && x < cni.size(); x++)
        {
            Organization.CustomNavigationItem inst = cni.get(x);

            // getIdentifier returns 0 when the icon name matches no drawable, so such an item
            // shows no icon. A null entry is skipped but still uses up its index, so ids can have
            // gaps, as in custom_0 followed by custom_2.
            if (inst != null)
            {
                // Ids have to be unique - use custom_0 for the first item, custom_1 for the second, and so on.
                mainMenu.add(new MainMenuItem("custom_" + x, inst.getLabel(), this.getResources().getIdentifier(inst.getIcon(), "drawable", this.getPackageName())));
            }
        }

        // Started with execute, which runs on AsyncTask's serial executor. The other fetches in
        // this class use the thread pool executor.
        getCommunitiesTask = new GetCommunitiesTask(this);
        GetCommunitiesTask.Args args = getCommunitiesTask.new Args(thisOrg.getTenantCode());
        getCommunitiesTask.execute(args);

        List<Feed> feeds = thisOrg.getFeeds();

        if (feeds != null && !feeds.isEmpty())
        {
            // Header rows are recognized only by the id _HEADER, so several can coexist and are
            // told apart by label. Their data is Integer 0 and their icon is 0.
            mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuNewsLabel), Integer.valueOf(0), 0));
            // One counter shared by all feed types
            int feedNumber = 0;

            // Feed ids combine the type with one counter shared across all types: feeds of type
            // twitter, rss, twitter become twitter0, rss1, twitter2. Feeds of any other type are
            // skipped and do not advance the counter.
            for (Feed feed : thisOrg.getFeeds())
            {
                if (feed.getType().equals("twitter"))
                {
                    mainMenu.add(new MainMenuItem("twitter" + feedNumber, feed.getName(), feed, R.drawable.nav_soc_twitter));
                    feedNumber++;
                }
                else if (feed.getType().equals("rss"))
                {
                    mainMenu.add(new MainMenuItem("rss" + feedNumber, feed.getName(), feed, R.drawable.nav_newspaper));
                    feedNumber++;
                }
            }
        }

        // addCommunitiesToMenu looks for this tools header label when the organization has no news
        // header.
        mainMenu.add(new MainMenuItem("_HEADER", getString(R.string.MainMenuToolsLabel), Integer.valueOf(0), 0));

        // Only show view site links if there is actually a site
        if (thisOrg.getCommunityUrl() != null && thisOrg.getCommunityUrl().length() > 0)
            mainMenu.add(new MainMenuItem("view-site", getString(R.string.MainMenuViewSiteLabel), R.drawable.nav_globe));

        // The change-site item appears only in unbranded builds; a branded build stays on its one
        // organization.
        if (!getApplicationManager().isBrandedVersion())
            mainMenu.add(new MainMenuItem("change-site", getString(R.string.MainMenuChangeSiteLabel), R.drawable.nav_shuffle));

        mainMenu.add(new MainMenuItem("about", getString(R.string.MainMenuHelpLabel), R.drawable.nav_question));

        // Remove any disabled menu items
        ArrayList<String> disabledMenuItems = thisOrg.getDisabledMenuItems();
        ArrayList<MainMenuItem> toRemove = new ArrayList<MainMenuItem>();
        for (MainMenuItem item : mainMenu)
        {
            // Ids are lowercased with Locale.US before the lookup, so the disabled list must hold
            // lowercase ids such as all-discussions or custom_0. Matching is exact, so header rows
            // stay unless the list contains _header.
            if (disabledMenuItems.contains(item.getId().toLowerCase(Locale.US)))
                toRemove.add(item);
        }

        // Items are collected first and removed afterwards, because removing from mainMenu inside
        // the for-each loop would throw ConcurrentModificationException.
        mainMenu.removeAll(toRemove);

        // The adapter is built once and keeps referencing mainMenu, so later rebuilds only need to
        // notify it.
        if (adapter == null)
        {
            adapter = new MenuAdapter(this, mainMenu);
            mDrawerList.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Routes a tap to selectItem. Header rows never reach it, because MenuAdapter.isEnabled
     * returns false for them and the list does not deliver clicks for disabled rows.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selectItem(position);
        }
    }

    /**
     * Maps a position in mainMenu to an action based on the item's id. Most ids replace the
     * content frame with a fragment and set the action bar title and subtitle, while eventsential,
     * view-site and change-site may start another activity instead. Positions are valid only
     * against the current mainMenu, which shifts when community rows are inserted. Any exception
     * is caught and logged, so a failed selection leaves the current screen in place.
     */
    private void selectItem(int position)
    {
        try
        {
            MainMenuItem item = mainMenu.get(position);
            Fragment f = null;

            if (item != null)
            {
                String itemId = item.getId();

                // Set before branching, so an item that opens another activity also becomes the
                // highlighted row.
                highlightedMenuItemId = itemId; // Save menu item so it can be highlighted properly when clicked

                if (itemId.equals("user-profile"))
                {
                    // With fake data enabled, the title shows a generated user name instead of the
                    // stored label.
                    if (!getApplicationManager().getUseFakeData())
                        setTitle(item.getLabel(), orgName);
                    else
                        setTitle(Tools.getFakeUserName(), orgName);

                    f = new UserProfileFragment();
                    Bundle args = new Bundle();
                    // The drawer's own profile entry passes an empty ContactKey.
                    args.putString("ContactKey", "");
                    f.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "UserProfileFragment").commit();
                }
                else if (itemId.equals("inbox"))
                {
                    setTitle(item.getLabel(), orgName);
                    f = new InboxFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "UserProfileFragment").commit();
                }
                else if (itemId.equals("all-discussions"))
                {
                    // The all-discussions screen uses the all-communities text as its subtitle
                    // instead of the organization name.
                    setTitle(item.getLabel(), getString(R.string.DiscussionsHeaderAllCommunities));
                    f = new DiscussionsFragment();
                    Bundle args = new Bundle();
                    args.putString("DiscussionKey", "all");
                    args.putString("DiscussionName", getString(R.string.DiscussionsHeaderAllCommunities));
                    f.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "DiscussionsFragment").commit();
                }
                else if (itemId.equals("people"))
                {
                    setTitle(item.getLabel(), orgName);
                    f = new PeopleFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "PeopleFragment").commit();
                }
                else if (itemId.equals("events"))
                {
                    setTitle(item.getLabel(), orgName);
                    f = new EventsFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "EventsFragment").commit();
                }
                else if (itemId.equals("announcements"))
                {
                    setTitle(item.getLabel(), orgName);
                    f = new AnnouncementsFragment();
                    Bundle args = new Bundle();
                    // This cast matches the announcement types value stored as item data when the
                    // menu was built.
                    args.putString("typeKeys", (String) item.getData());
                    f.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "AnnouncementsFragment").commit();
                }
                else if (itemId.contains("twitter"))
                {
                    // Feed ids carry a numeric suffix such as twitter0, which is why the branch
                    // tests with contains. The item's data is the Feed whose URL and name the
                    // fragment receives.
                    try
                    {
                        setTitle(item.getLabel(), orgName);
                        Feed feed = (Feed) item.getData();
                        f = new TwitterFeedFragment();
                        Bundle args = new Bundle();
                        args.putString("URL", feed.getUrl());
                        args.putString("Name", feed.getName());
                        f.setArguments(args);
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "TwitterFeedFragment").commit();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (itemId.contains("rss"))
                {
                    // Reached only after the twitter test fails. The item's data is the Feed for
                    // an id such as rss1.
                    try
                    {
                        setTitle(item.getLabel(), orgName);
                        Feed feed = (Feed) item.getData();
                        f = new RSSFeedFragment();
                        Bundle args = new Bundle();
                        args.putString("URL", feed.getUrl());
                        args.putString("Name", feed.getName());
                        f.setArguments(args);
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "RSSFeedFragment").commit();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (itemId.equals("library"))
                {
                    try
                    {
                        setTitle(item.getLabel(), orgName);
                        f = new LibrariesFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "LibrariesFragment").commit();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (itemId.equals("blog"))
                {
                    try
                    {
                        setTitle(item.getLabel(), orgName);
                        f = new BlogsFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "BlogsFragment").commit();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (itemId.equals("volunteer"))
                {
                    try
                    {
                        setTitle(item.getLabel(), orgName);
                        f = new VolunteerFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "VolunteerFragment").commit();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (itemId.equals("eventsential"))
                {
                    // Check to see if app is installed
                    Organization org = getApplicationManager().getSelectedOrg();

                    // Scans every installed package for the configured package id. If listing the
                    // packages fails, appIsInstalled stays false and the in-app info screen is
                    // shown.
                    boolean appIsInstalled = false;
                    try
                    {
                        PackageManager pm = getPackageManager();
                        List<PackageInfo> packages = pm.getInstalledPackages(0);

                        for (PackageInfo packageInfo : packages)
                        {
                            if (packageInfo.packageName.equals(org.getEsPackageId()))
                            {
                                appIsInstalled = true;
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Exception caught while attempting to search for Eventsential on the device: " + e.getMessage());
                    }

                    // If so, launch it
                    if (appIsInstalled)
                    {
                        String appName = org.getEsAppName();
                        String packageId = org.getEsPackageId();
                        Long tenantId = org.getEsTenantId();

                        try
                        {
                            PackageManager manager = getPackageManager();
                            // getLaunchIntentForPackage returns null for a package without a
                            // launcher activity. The next call would then throw and land in the
                            // catch below, which shows the toast.
                            Intent i = manager.getLaunchIntentForPackage(packageId);

                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);

                            // NEW_TASK together with MULTIPLE_TASK starts the other app in a task
                            // of its own rather than on top of this one.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                            // The tenant id is passed along only when it is present and positive.
                            if (tenantId != null && tenantId > 0)
                                i.putExtra("TenantId", tenantId);

                            startActivity(i);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Unable to launch Eventsential: " + e.getMessage());

                            if (e.getMessage() == null)
                                e.printStackTrace();

                            String msg = this.getResources().getString(R.string.ErrorUnableToLaunchEventsential);
                            // The [AppName] placeholder in the message text is replaced with the
                            // configured app name.
                            msg = msg.replace("[AppName]", appName);
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // If not, display info about getting the app
                    else
                    {
                        // When the app is not installed, an in-app screen is shown instead.
                        setTitle(item.getLabel(), orgName);
                        f = new EventsentialFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "EventsentialFragment").commit();
                    }
                }
                else if (itemId.equals("cbeUrl"))
                {
                    // Nothing to show for this item
                }
                else if (itemId.equals("view-site"))
                {
                    try
                    {
                        String url = getApplicationManager().getSelectedOrg().getCommunityUrl();
                        Uri uri = null;
                        try
                        {
                            if (!url.startsWith("http"))
                                url = "http://" + url;

                            uri = Uri.parse(url);
                        }
                        catch (Exception e)
                        {
                        }

                        // uri is null only if the parsing step above threw.
                        if (uri != null)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        else
                            Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoadURL), Toast.LENGTH_LONG).show();
                    }
                }
                else if (itemId.startsWith("custom"))
                {
                    try
                    {
                        setTitle(item.getLabel(), orgName);
                        WebviewFragment wvf = new WebviewFragment();
                        // The URL is looked up by the item's label, not by the numeric part of its
                        // custom_ id.
                        wvf.url = getApplicationManager().getSelectedOrg().getCustomNavUrlByLabel(item.getLabel());
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, wvf, "VolunteerFragment").commit();
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(this, getString(R.string.ErrorUnableToLoad), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (itemId.equals("change-site"))
                {
                    // Bring up tenant picker
                    Intent intent = new Intent(this, OrgListActivity.class);
                    // CLEAR_TASK with NEW_TASK discards this activity and the rest of its task
                    // before the picker opens. NoAutoLogin is passed as true.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("NoAutoLogin", true);
                    this.startActivity(intent);
                }
                else if (itemId.equals("about"))
                {
                    setTitle(item.getLabel(), orgName);
                    f = new AboutFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "AboutFragment").commit();
                }
                else if (itemId.startsWith("community-"))
                {
                    // For a community, the fixed communities label becomes the title and the
                    // community's own name the subtitle.
                    setTitle(getString(R.string.CommunitiesActivityLabel), item.getLabel());

                    // Strips the prefix to recover the key; for example, community-42 yields 42.
                    String communityKey = itemId.replace("community-", "");
                    f = new CommunityFragment();
                    Bundle args = new Bundle();
                    args.putString("CommunityKey", communityKey);
                    args.putString("CommunityName", item.getLabel());
                    f.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, "CommunityFragment").commit();
                }

                // Marks the row as checked, then notifies the adapter so getView re-reads
                // highlightedMenuItemId and re-tints every visible row.
                mDrawerList.setItemChecked(position, true);
                adapter.notifyDataSetChanged();
                mDrawerList.refreshDrawableState();
                // Close the drawer
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            else
            {
                Log.e(TAG, "Couldn't load menu item");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception thrown when attempting to load menu item: " + e.getMessage());
        }
    }

    /**
     * Replaces the community section of the drawer with rows for the communities held by the
     * ApplicationManager. The section goes just before the news header, or before the tools header
     * when there are no feeds. It is called from GetCommunitiesTask.onPostExecute on the UI
     * thread.
     */
    private void addCommunitiesToMenu()
    {
        if (adapter != null)
        {
            // Remove any existing community items
            ArrayList<MainMenuItem> toRemove = new ArrayList<MainMenuItem>();

            ListIterator<MainMenuItem> i = mainMenu.listIterator();

            while (i.hasNext())
            {
                MainMenuItem mItem = i.next();

                // Old rows are found by the communities header's label prefix or by the community-
                // id prefix, so repeated calls do not duplicate the section.
                if (mItem.getLabel().startsWith(getString(R.string.MainMenuCommunitiesLabel)) || mItem.getId().startsWith("community-"))
                    toRemove.add(mItem);
            }

            mainMenu.removeAll(toRemove);

            List<Community> communities = getApplicationManager().getMyCommunities();

            if (communities != null && communities.size() > 0)
            {
                boolean found = false;
                // index counts from 1 and ends one past the header's 0-based position. With nine
                // rows before the news header, the loop stops at index 10, the communities header
                // goes in at 9 and the first community at 10.
                int index = 1;

                i = mainMenu.listIterator();

                while (i.hasNext() && !found)
                {
                    MainMenuItem item = i.next();

                    if (item.getId().equals("_HEADER") && item.getLabel().equals(getString(R.string.MainMenuNewsLabel)))
                        found = true;
                    else
                        index++;
                }

                // No news header, so fall back to the tools header
                if (!found)
                {
                    // If neither header exists, index ends at the list size plus one, so both
                    // inserts append to the end of the list.
                    index = 1;
                    i = mainMenu.listIterator();

                    while (i.hasNext() && !found)
                    {
                        MainMenuItem item = i.next();

                        if (item.getId().equals("_HEADER") && item.getLabel().equals(getString(R.string.MainMenuToolsLabel)))
                            found = true;
                        else
                            index++;
                    }
                }

                // Insert the communities header followed by one item per community
                if (index > 0)
                {
                    // adapter.insert writes into mainMenu, because the adapter was built on that
                    // list. Each community then goes right after the header, at index, index + 1
                    // and so on.
                    adapter.insert(new MainMenuItem("_HEADER", getString(R.string.MainMenuCommunitiesLabel), Integer.valueOf(0), 0), index - 1);

                    int x = 0;
                    for (Community c : communities)
                    {
                        String communityKey = c.getCommunityKey();
                        String communityName = c.getCommunityName();

                        adapter.insert(new MainMenuItem("community-" + communityKey, communityName, R.drawable.nav_users3), index + x);
                        x++;
                    }
                }
            }

            // Removing through mainMenu directly does not notify the adapter, so this call is
            // still needed when rows were only removed.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the count stored for this tenant right away, then starts a forced profile fetch whose
     * onPostExecute replaces it with the server's value.
     */
    private void updateUnreadItemsCount()
    {
        if (adapter != null)
        {
            adapter.unreadItems = PreferencesManager.getUnreadMessageCount(this, getApplicationManager().getSelectedOrg().getTenantCode());
            adapter.notifyDataSetChanged();
        }

        Organization org = getApplicationManager().getSelectedOrg();
        getUnreadItemsTask = new GetUserProfileTask(this);
        GetUserProfileTask.Args args = getUnreadItemsTask.new Args(org.getTenantCode(), true);
        // Runs on the thread pool, so it does not wait behind the serial communities task.
        getUnreadItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Starts a fresh communities fetch on the thread pool. Its result rebuilds the community rows
     * through addCommunitiesToMenu.
     */
    private void updateCommunities(boolean forceRefresh)
    {
        Organization org = getApplicationManager().getSelectedOrg();
        getCommunitiesTask = new GetCommunitiesTask(this);
        GetCommunitiesTask.Args args = getCommunitiesTask.new Args(org.getTenantCode());
        getCommunitiesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Requests the tenant's contacts and passes forceRefresh through to NetworkManager; onCreate
     * calls it with true.
     */
    private void updateContacts(boolean forceRefresh)
    {
        Organization org = getApplicationManager().getSelectedOrg();
        getContactsTask = new GetContactsTask(this);
        GetContactsTask.Args args = getContactsTask.new Args(org.getTenantCode(), forceRefresh);
        getContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Reads optional fields from the profile JSON. IsMember is saved per tenant,
     * UnreadMessageCount updates the badge and is saved, and IsCompany sets the photo style. A
     * missing field leaves the old value untouched, and unparseable JSON is logged and ignored.
     * Nothing happens while there is no adapter.
     */
    private void processUserProfile(String jsonData)
    {
        if (adapter != null && jsonData != null)
        {
            JSONObject root = null;
            try
            {
                root = new JSONObject(jsonData);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
            }

            if (root != null)
            {
                if (root.has("IsMember"))
                {
                    try
                    {
                        boolean isMember = root.getBoolean("IsMember");
                        PreferencesManager.setUserIsMember(this, getApplicationManager().getSelectedOrg().getTenantCode(), isMember);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Unable to retrieve user's member status from API response: " + e.getMessage());
                    }
                }

                if (root.has("UnreadMessageCount"))
                {
                    try
                    {
                        int count = root.getInt("UnreadMessageCount");
                        // Stored in the adapter for the badge and in preferences, so the next
                        // updateUnreadItemsCount can show it before the network answers.
                        adapter.unreadItems = count;
                        PreferencesManager.setUnreadMessageCount(this, getApplicationManager().getSelectedOrg().getTenantCode(), count);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Unable to retrieve unread message count from API response: " + e.getMessage());
                    }

                    // Notifies the adapter only when a count field was present, so the inbox badge
                    // redraws.
                    adapter.notifyDataSetChanged();
                }

                // optBoolean gives true only for a boolean true or the string "true" in any letter
                // case; any other value becomes false.
                if (root.has("IsCompany") && root.opt("IsCompany") != null)
                {
                    isCompany = root.optBoolean("IsCompany");
                }
            }
        }
    }

    /**
     * Fetches the user's communities for one tenant on a background thread. On success it stores
     * them in the ApplicationManager and rebuilds the drawer's community section on the UI thread.
     */
    public class GetCommunitiesTask extends AsyncTask<GetCommunitiesTask.Args, Void, NetworkResponse>
    {
        private Context context;

        public GetCommunitiesTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params)
        {
            Args args = params[0];
            return NetworkManager.getInstance().getMyCommunities(context, args.tenantCode);
        }

        @Override
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);

            // A failed response whose message equals the invalid-credentials string prompts the
            // user to log in again. Any other failure is only logged.
            if (response.success)
            {
                try
                {
                    // If data is not an ArrayList, the cast throws here and the error is logged
                    // below instead of crashing.
                    ArrayList<Community> communities = (ArrayList<Community>)response.data;
                    getApplicationManager().setMyCommunities(communities);
                    addCommunitiesToMenu();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Received a success response, but was unable to add communities to the menu: " + e.getMessage());

                    if (e.getMessage() == null)
                        e.printStackTrace();
                }
            }
            else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
                promptForLogin(MainActivity.this);
            else
                Log.e(TAG, "GetCommunitiesTask failed: " + response.message);
        }

        /**
         * An inner class, so instances are created through an existing task, as in
         * getCommunitiesTask.new Args(...).
         */
        public class Args
        {
            public String tenantCode;

            public Args(String tenantCode)
            {
                this.tenantCode = tenantCode;
            }
        }
    }

    /**
     * Fetches the current user's profile JSON in the background and hands the string to
     * processUserProfile on the UI thread. A failure with the invalid-credentials message prompts
     * for login.
     */
    public class GetUserProfileTask extends AsyncTask<GetUserProfileTask.Args, Void, NetworkResponse>
    {
        private Context context;

        public GetUserProfileTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected NetworkResponse doInBackground(Args... params)
        {
            Args args = params[0];
            // forceRefresh comes from Args; updateUnreadItemsCount always passes true.
            return NetworkManager.getInstance().getUserProfileJson(context, args.tenantCode, null, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);

            if (response.success)
            {
                // The profile comes back as a JSON string
                String jsonData = (String)response.data;
                processUserProfile(jsonData);
            }
            else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
                promptForLogin(MainActivity.this);
            else
                Log.e(TAG, "GetUnreadItemsTask failed: " + response.message);
        }

        public class Args
        {
            public String tenantCode;
            public boolean forceRefresh;

            public Args(String tenantCode, boolean forceRefresh)
            {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }
        }
    }

    /**
     * Fetches the tenant's contact list in the background with the caller's forceRefresh flag. A
     * failure with the invalid-credentials message prompts for login; other failures are logged.
     */
    public class GetContactsTask extends AsyncTask<GetContactsTask.Args, Void, NetworkResponse>
    {
        private Context context;

        public GetContactsTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params)
        {
            Args args = params[0];
            return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, args.forceRefresh);
        }

        @Override
        protected void onPostExecute(NetworkResponse response)
        {
            super.onPostExecute(response);

            if (response.success)
            {
                try
                {
                    ArrayList contacts = (ArrayList)response.data;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());

                    if (e.getMessage() == null)
                        e.printStackTrace();
                }
            }
            else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
                promptForLogin(MainActivity.this);
            else
                Log.e(TAG, "GetContactsTask failed: " + response.message);
        }

        protected class Args
        {
            public String tenantCode;
            public boolean forceRefresh;

            public Args(String tenantCode, boolean forceRefresh)
            {
                this.tenantCode = tenantCode;
                this.forceRefresh = forceRefresh;
            }
        }
    }

    /**
     * Renders mainMenu with one row layout that holds three sections: the profile hero, a section
     * header and a normal item. It shows exactly one section per row, chosen by the item id.
     * MainActivity writes unreadItems before calling notifyDataSetChanged.
     */
    private class MenuAdapter extends ArrayAdapter<MainMenuItem>
    {
        private Context context;
        /**
         * The inbox badge appears only when this value is positive; 0 hides it.
         */
        public int unreadItems = 0;

        public MenuAdapter(Context context, List<MainMenuItem> items)
        {
            super(context, R.layout.navigation_menu_item, items);
            this.context = context;
        }

        @Override
        public boolean isEnabled(int position)
        {
            MainMenuItem item = getItem(position);
            // Header rows report as disabled, so they cannot be tapped or checked.
            return !item.getId().equals("_HEADER");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            MainMenuItem item = getItem(position);
            Organization org = getApplicationManager().getSelectedOrg();

            // Inflates only when there is no recycled view to reuse.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.navigation_menu_item, parent, false);
            }

            LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
            LinearLayout header = (LinearLayout) view.findViewById(R.id.header);

            TextView label = (TextView) view.findViewById(R.id.label);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView badge = (TextView) view.findViewById(R.id.badgeLabel);

            TextView headerText = (TextView) view.findViewById(R.id.headerTitle);

            FrameLayout hero = (FrameLayout) view.findViewById(R.id.hero);
            RoundedImageView heroPhoto = (RoundedImageView) view.findViewById(R.id.heroPhoto);
            TextView heroTitle = (TextView) view.findViewById(R.id.heroTitle);
            TextView heroSubtitle = (TextView) view.findViewById(R.id.heroSubtitle);

            // Associate item ID so we can easily highlight the correct one when clicked
            view.setTag(item.getId());

            // Rows are recycled, so every branch sets all three section visibilities. The item
            // branch also resets the icon filter, badge and text color, so no state carries over
            // from the row this view last showed.
            if (item.getId().equals("user-profile"))
            {
                hero.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                header.setVisibility(View.GONE);

                String photo = PreferencesManager.getLoggedInAsPhoto(context, org.getTenantCode());

                // A missing photo, or the literal text "null", falls back to the placeholder
                // drawable.
                if (!TextUtils.isEmpty(photo) && !photo.equals("null"))
                {
                    // Company profiles keep the whole image inside a rectangle, while personal
                    // photos are cropped to fill an oval.
                    if (isCompany)
                    {
                        heroPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        heroPhoto.setOval(false);
                    }
                    else
                    {
                        heroPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        heroPhoto.setOval(true);
                    }

                    // Picasso loads the image asynchronously and shows the placeholder until it
                    // arrives.
                    Picasso.with(MainActivity.this).load(photo).placeholder(R.drawable.nophoto).into(heroPhoto);
                }
                else
                    heroPhoto.setImageResource(R.drawable.nophoto);

                hero.setBackgroundColor(org.getMainColor());
                heroTitle.setText(PreferencesManager.getLoggedInAsDisplayName(context, org.getTenantCode()));
                heroSubtitle.setText(PreferencesManager.getLoggedInAsUsername(context, org.getTenantCode()));
            }
            else if (item.getId().equals("_HEADER"))
            {
                hero.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                headerText.setText(item.getLabel());
            }
            else
            {
                hero.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
                label.setText(item.getLabel());
                icon.setImageResource(item.getIconResource());

                // Perform logic to highlight the menu item last selected
                if (item.getId().equals(highlightedMenuItemId))
                    icon.setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
                else
                    icon.setColorFilter(null);

                // If this is the inbox, show the unread items count
                if (item.getId().equals("inbox") && unreadItems > 0)
                {
                    // The badge background is tinted with the organization's main color, and the
                    // text is the current unread count.
                    badge.setVisibility(View.VISIBLE);
                    badge.getBackground().setColorFilter(org.getMainColor(), PorterDuff.Mode.SRC_ATOP);
                    badge.setText(String.valueOf(unreadItems));
                }
                else
                    badge.setVisibility(View.GONE);

                // Perform logic to highlight the menu item last selected
                if (item.getId().equals(highlightedMenuItemId))
                    label.setTextColor(org.getHlColor());
                else
                    label.setTextColor(getResources().getColor(R.color.MaterialPrimaryTextColor));
            }

            return view;
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS. On a user-recoverable error it shows
     * the resolution dialog once and records that in SharedPreferences. A later successful check
     * clears the flag, so the dialog can appear again if the error returns. Other errors, and
     * recoverable ones already shown, are only logged.
     */
    private boolean checkPlayServices()
    {
        boolean success = false;

        // Only show the error dialog once, until the next successful connection to Google Play Services
        SharedPreferences prefs = this.getSharedPreferences(hasSeenPlayServicesDialogKey, Context.MODE_PRIVATE);
        boolean hasSeen = prefs.getBoolean(hasSeenPlayServicesDialogKey, false);

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && !hasSeen)
            {
                // Log that we've seen it and won't be seeing it again
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(hasSeenPlayServicesDialogKey, true);
                // The flag is written before the dialog is shown, so it is recorded even if the
                // dialog is dismissed at once.
                editor.apply();

                GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST).show();
            }
            else
                Log.e(TAG, "Unrecoverable error returned from Google Play Services utility: " + resultCode);
        }
        else
        {
            // Log that no error was detected, so the dialog can be shown again if the error comes back
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(hasSeenPlayServicesDialogKey, false);
            editor.apply();

            success = true;
        }

        return success;
    }

    /**
     * Runs on the main thread when the tenant catalog broadcast arrives while the activity is
     * resumed. It reapplies the organization's color and title choice, then rebuilds the menu,
     * which also restarts the communities fetch.
     */
    public class TenantCatalogUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Organization thisOrg = getApplicationManager().getSelectedOrg();

            if (thisOrg != null)
            {
                setUpActionBar(getSupportActionBar(),null, thisOrg.getMainColor());
                // The same title choice as in onCreate
                orgName = thisOrg.getLongName();
                if (getApplicationManager().isBrandedVersion())
                    orgName = getString(R.string.app_name);
                else if (thisOrg.getBrandedName().trim().length() > 0 && !thisOrg.getBrandedName().equals("null"))
                    orgName = thisOrg.getBrandedName();
            }

            // Rebuilding drops the current community rows until the communities fetch started
            // inside setUpMenu completes.
            setUpMenu();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // screen.
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
            mDrawerLayout.closeDrawer(mDrawerList);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Lets the toggle consume taps on the app icon that open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the title and subtitle before applying them, so onDrawerClosed can restore mTitle
     * after the drawer shuts.
     */
    public void setTitle(CharSequence title, CharSequence subtitle)
    {
        mTitle = title;
        mSubtitle = subtitle;
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setSubtitle(mSubtitle);
    }

    /**
     * Cancels the communities fetch, allowing its thread to be interrupted, and clears the field.
     * The profile and contacts tasks are left as they are.
     */
    @Override
    protected void cancelTasks()
    {
        if(getCommunitiesTask != null)
        {
            getCommunitiesTask.cancel(true);
            getCommunitiesTask = null;
        }
    }
}
