package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pkmmte.pkrss.Article;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.model.Organization;

/**
 * Pages through the RSS items shared by the application manager, one RSSDetailFragment per item,
 * starting at the index the feed list passed in.
 */
public class RSSPagerFragment extends BaseFragment {
    // Debugging
    private static final String TAG = "RSSPagerFragment";

    // Fragment input data
    private PagerAdapter adapter = null;
    /**
     * Replaced in setUpView by the list the application manager holds, which is the same list the
     * detail pages index into.
     */
    private List<Article> rssItems = new ArrayList<Article>();
    /**
     * The starting page is applied once. After setUpView uses it, it is set to -1 so a later
     * setUpView call leaves the current page alone.
     */
    private int selectedIdx = 0;
    private String pageSubtitle = null;

    // UI Components
    private ViewPager pager;

    /**
     * Called when the fragment is created. Reads the selected index and page subtitle from the arguments.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false); // We DO NOT have a custom options menu controlled by this fragment

        // Collect incoming data
        selectedIdx = getArguments().getInt("idx", 0);
        pageSubtitle = getArguments().getString("PageSubtitle");
    }

    /**
     * Returns the layout's view.
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || container == null) {
            // Placeholder path: the pager is never created or set up.
            fragmentView = new View(getActivity());
        } else {
            // Setup view
            fragmentView = inflater.inflate(R.layout.pager, container, false);
            pager = (ViewPager) fragmentView.findViewById(R.id.pager);

            setUpView();
        }

        return fragmentView;
    }

    /**
     * Configure the pager with the loaded RSS items
     */
    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
            rssItems = getApplicationManager().getRSSItems();

            // The pages are nested inside this fragment, so use the child fragment manager
            FragmentManager fm = getChildFragmentManager();
            // FragmentStatePagerAdapter destroys off-screen page fragments and keeps only their
            // saved state. Each page re-reads its item from the application manager by position.
            adapter = new PagerAdapter(getActivity(), fm);
            pager.setAdapter(adapter);

            // Initialize the currently selected index
            if (selectedIdx >= 0) {
                // Double check the message exists and if so, select it.
                if (rssItems != null && rssItems.size() > selectedIdx) {
                    // The range check above guarantees the index exists before the pager jumps to
                    // it.
                    pager.setCurrentItem(selectedIdx);

                    // Set the action bar title (selectedIndex is "primary" on startup)
                    setActionBarTitle(selectedIdx);
                } else {
                    // Index out of range; log error and terminate activity
                    Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                    if (getActivity() != null) {
                        // An index beyond the list ends the whole activity instead of showing an
                        // empty or wrong page.
                        getActivity().finish();
                    }
                }

                // The selected index has been set
                selectedIdx = -1;
            }
        }
    }

    /**
     * Helper method called when configuring the pager adapter and when a new page is selected
     *
     * @param position int The index of the selected page
     */
    private void setActionBarTitle(int position) {
        // Grab the actionbar and set the title
        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
        // This requires the host activity to be a BaseActivity with a support action bar.
        ab.setTitle(adapter.getPageTitle(position));
        ab.setSubtitle(pageSubtitle);
    }

    /**
     * Custom FragmentStatePagerAdapter to handle custom ViewPager functionality
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        /**
         * Constructor
         *
         * @param ctx              Context
         * @param fragmentManager  FragmentManager
         */
        public PagerAdapter(Context ctx, FragmentManager fragmentManager) {
            super(fragmentManager);
            context = ctx;
        }

        /**
         * Called when a page becomes the primary item in the pager. We use this to update the
         * action bar title.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem can run repeatedly for the same page during layout, not only when the
            // page changes. The title is simply set again each time.
            setActionBarTitle(position);
        }

        /**
         * Return total number of pager items
         *
         * @return int Total pages
         */
        @Override
        public int getCount() {
            // The page count follows the shared list, so the pages and the detail fragments'
            // indices stay aligned.
            return rssItems.size();
        }

        /**
         * Returns the detail fragment for the RSS item at the given position.
         *
         * @param position int Item index to display
         * @return An RSSDetailFragment for the page
         */
        @Override
        public Fragment getItem(int position) {
            // The page position is passed through as the detail fragment's index into the shared
            // list.
            return RSSDetailFragment.newInstance(position);
        }

        /**
         * Returns the page title for the given index (the RSS item's title)
         *
         * @param position int
         * @return CharSequence - Page title for index
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            // Pull the item and from it pull out the title
            if (rssItems != null && position < rssItems.size() && position >= 0) {
                // Out-of-range positions and items without a title give "", so the action bar
                // title is never set to null.
                Article rssItem = rssItems.get(position);
                if (rssItem != null && rssItem.getTitle() != null) {
                    title = rssItem.getTitle();
                } else {
                    title = "";
                }
            } else {
                title = "";
            }

            return title;
        }
    }
}
