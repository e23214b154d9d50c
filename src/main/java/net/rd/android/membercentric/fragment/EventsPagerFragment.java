/*
 * Shows the events held by the application manager one per page, each page being an
 * EventDetailFragment built for its index, and starts at the index passed in the "idx" argument.
 * setUpView reads the shared list, installs PagerAdapter, jumps once to the starting page, and
 * finishes the activity when that index is past the end of the list. Each time a page becomes
 * primary, setPrimaryItem sets the action bar title to that event's title and the subtitle to a
 * name that is worked out once and cached in pageSubtitle.
 */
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

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.model.Event;
import net.rd.android.membercentric.model.Organization;

public class EventsPagerFragment extends BaseFragment {
    private static final String TAG = "EventsPagerFragment";
    
    // View elements
    private ViewPager pager;
   
    // Models
    private List<Event> events = new ArrayList<Event>();
    
    // Other variables
    private int selectedIdx = 0;
    private String pageSubtitle = null; // Save subtitle after extracting for the first time
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // getArguments() must not be null here, and a missing "idx" key starts the pager at the
        // first event.
        selectedIdx = this.getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        
        // Get model objects
        Organization org = getApplicationManager().getSelectedOrg();
        
        // With no organization or container, a placeholder is returned and pager stays null.
        if (org != null && container != null) {
            fragmentView = inflater.inflate(R.layout.pager, container, false);
            
            // Get view elements
            pager = (ViewPager) fragmentView.findViewById(R.id.pager);            
                        
            // Load data
            setUpView();
                        
        } else {
            fragmentView = new View(getActivity());
        }
        return fragmentView;
    }
    
    @Override
    public void setUpView() {
        // Get model objects
        Organization org = getApplicationManager().getSelectedOrg();
        
        if (org != null && getActivity() != null) {
            // Get events
            events = getApplicationManager().getEvents();
            
            // Set up view pager
            pager.setAdapter(new PagerAdapter(getActivity(), getChildFragmentManager()));
            // The start page is applied only once, because setting selectedIdx to -1 below stops
            // later setUpView calls from jumping back to it.
            if (selectedIdx >= 0) {
                // With 3 events, an idx of 2 opens the last page, while an idx of 3 fails this
                // check, is logged and closes the activity.
                if (events != null && events.size() > selectedIdx) {
                    pager.setCurrentItem(selectedIdx);
                    setActionBarTitle(selectedIdx);
                } else {
                    Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                selectedIdx = -1;
            }
        }
    }
    
    private void setActionBarTitle(int position){
        ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
        // An event with no title, or a position out of range, gives an empty title.
        ab.setTitle(((PagerAdapter) pager.getAdapter()).getPageTitle(position));
        // The subtitle depends only on the organization and the build, so it is computed on the
        // first call and reused for every later page.
        if (pageSubtitle == null) {
            pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();
            String brandedName = getApplicationManager().getSelectedOrg().getBrandedName();
            // A branded build always shows the app name. Otherwise the branded name is used unless
            // it is null, empty or the literal text "null", in which case the long name stays.
            if (getApplicationManager().isBrandedVersion()) {
                pageSubtitle = getString(R.string.app_name);
            } else if (brandedName == null || brandedName.length() == 0 || brandedName.equals("null")) {
                // Leave as long name
            } else {
                pageSubtitle = brandedName;
            }
        }
        ab.setSubtitle(pageSubtitle);
    }
    
    /*********************************************************************************************
     * View pager adapter
     *********************************************************************************************/
    public class PagerAdapter extends FragmentStatePagerAdapter { 
        Context context;
        public PagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }
        
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            // The page count follows the events field that setUpView last read from the
            // application manager.
            return events.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are created from their index alone, and FragmentStatePagerAdapter destroys
            // off-screen pages and saves their state.
            return EventDetailFragment.newInstance(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            String s = "";
            // The bounds check keeps getPageTitle from throwing, because setActionBarTitle passes
            // it positions straight from the pager.
            if (events != null && position < events.size() && position >= 0) {
                Event event = events.get(position);
                if (event != null && event.getTitle() != null) {
                    s = event.getTitle();
                }
            }
            return s;
        }
    } 
}
