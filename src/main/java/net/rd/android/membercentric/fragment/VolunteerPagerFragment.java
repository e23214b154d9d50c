/*
 * Hosts a ViewPager with one VolunteerOpportunityDetailFragment per opportunity in the application
 * manager's list, opening at the index from its arguments. It keeps the action bar title and
 * subtitle matched to the page on screen. setUpView, called from onCreateView, builds a fresh
 * adapter over the same list and jumps to the requested page on the first pass only. An
 * out-of-range index finishes the activity instead.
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
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.VolunteerOpportunity;

public class VolunteerPagerFragment extends BaseFragment {

    private static final String TAG = "VolPagerFrag";

    private PagerAdapter adapter = null;
    private ViewPager pager;
    /**
     * Shared with the adapter. getCount and getPageTitle read this field, so replacing the list in
     * setUpView changes what the pager shows.
     */
    private List<VolunteerOpportunity> opportunities = new ArrayList<>();
    /**
     * Start page from the arguments. It becomes -1 after the first setUpView pass, so later
     * rebuilds don't jump back to it.
     */
    private int selectedIdx = 0;
    private String pageSubtitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        if (selectedOrg != null && container != null) {
            v = inflater.inflate(R.layout.pager, container, false);
            pager = (ViewPager) v.findViewById(R.id.pager);

            // The adapter is built here, during view creation, because setUpView needs the pager
            // field that was assigned just above.
            setUpView();
        } else {
            v = new View(getActivity());
        }

        return v;
    }

    @Override
    public void setUpView() {
        Organization selectedOrg = getApplicationManager().getSelectedOrg();
        if (selectedOrg != null && getActivity() != null) {
            opportunities = getApplicationManager().getVolunteerOpportunities();

            adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
            pager.setAdapter(adapter);

            if (selectedIdx >= 0) {
                // For example, idx 2 with 3 opportunities opens page 2, but idx 2 with 2
                // opportunities, or a null list, finishes the activity.
                if (opportunities != null && opportunities.size() > selectedIdx) {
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

    private void setActionBarTitle(int position) {
        if (adapter != null) {
            ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
            ab.setTitle(adapter.getPageTitle(position));
            // The subtitle is worked out on the first call and cached, so swipes to later pages
            // reuse it without reading the organization again.
            if (pageSubtitle == null) {
                pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();

                // Branded builds use the 'app_name' resource; otherwise a usable branded name replaces the long name
                String orgName = getApplicationManager().getSelectedOrg().getBrandedName();
                if (getApplicationManager().isBrandedVersion()) {
                    pageSubtitle = getString(R.string.app_name);
                } else if (orgName != null && orgName.length() > 0 && !orgName.equals("null")) {
                    pageSubtitle = orgName;
                }
            }
            ab.setSubtitle(pageSubtitle);
        }
    }

    // Adapter to load fragments in pager view
    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context c;

        public PagerAdapter(Context c, FragmentManager fm) {
            super(fm);
            this.c = c;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this as it settles on a page, so the title follows each swipe.
            super.setPrimaryItem(container, position, object);
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return opportunities.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new detail fragment with its position as the index, which that
            // fragment uses to read the same application-manager list.
            return VolunteerOpportunityDetailFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // A null list, an out-of-range position or a null title gives an empty title instead
            // of an exception.
            if (opportunities != null && position < opportunities.size() && position >= 0) {
                VolunteerOpportunity opp = opportunities.get(position);
                if (opp != null && opp.getTitle() != null) {
                    title = opp.getTitle();
                }
            }
            return title;
        }
    }

}
