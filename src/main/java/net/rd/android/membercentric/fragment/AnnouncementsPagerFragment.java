/*
 * Shows the announcements held by the application manager as swipeable pages, one
 * AnnouncementDetailFragment per position, starting at the index passed in the arguments.
 * setUpView runs from onCreateView: it sets the adapter and jumps to that index, and a starting
 * index outside the list finishes the activity. The adapter's setPrimaryItem keeps the action bar
 * title in step with the page shown.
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
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.Organization;

public class AnnouncementsPagerFragment extends BaseFragment {
	
	private static final String TAG = "AnncPagerFrag";
	
	private ViewPager pager;
	private PagerAdapter adapter = null;
	private List<Announcement> messages = new ArrayList<Announcement>();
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
        View fragmentView;
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || container == null) {
            fragmentView = new View(getActivity());
        }
        else {
        	fragmentView = inflater.inflate(R.layout.pager, container, false);
			pager = (ViewPager)fragmentView.findViewById(R.id.pager);

            setUpView();
        }
        return fragmentView;
    }
    
    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
    		// getCount calls size() on this list directly, so it must not be null once the adapter
    		// is attached.
    		messages = getApplicationManager().getAnnouncements();
    		adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
			pager.setAdapter(adapter);
			if (selectedIdx >= 0) {
				// For example, with 3 announcements, index 2 opens the third page, while index 3
				// logs an error and finishes the activity.
				if (messages != null && messages.size() > selectedIdx) {
					pager.setCurrentItem(selectedIdx);
					setActionBarTitle(selectedIdx);
				} else {
					Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
				// Cleared to -1 so the jump to the starting page happens only on the first setup.
				selectedIdx = -1;
			}
        }
    }

	private void setActionBarTitle(int position) {
		if (adapter != null) {
			ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
			ab.setTitle(adapter.getPageTitle(position));
			// Worked out once and cached. Branded builds use the app name; otherwise the
			// organization's branded name is used when it is set and isn't the literal text
			// "null", and the long name when it isn't.
			if (pageSubtitle == null) {
				pageSubtitle = getApplicationManager().getSelectedOrg().getLongName();
				String brandedName = getApplicationManager().getSelectedOrg().getBrandedName();
				if (getApplicationManager().isBrandedVersion()) {
					pageSubtitle = getString(R.string.app_name);
				} else if (brandedName != null && brandedName.length() > 0 && !brandedName.equals("null")) {
					pageSubtitle = brandedName;
				}
			}
			ab.setSubtitle(pageSubtitle);
		}
	}
	
	/**
	 * FragmentStatePagerAdapter keeps only nearby page fragments alive and saves the state of the
	 * rest.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {

		Context context;
		
		public PagerAdapter(Context context, FragmentManager fragmentManager) {
			super(fragmentManager);
			this.context = context;
		}
		
		@Override 
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The ViewPager calls this for the current page, so the title follows swipes.
			setActionBarTitle(position);
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives only its position and looks the announcement up in the same
			// shared list.
			return AnnouncementDetailFragment.newInstance(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String s = "";
			// Out-of-range positions, null entries and missing subjects all give an empty title.
			if (messages != null && position < messages.size() && position >= 0) {
				Announcement msg = messages.get(position);
				if (msg != null && msg.getSubject() != null) {
					s = msg.getSubject();
				}
			}
			return s;
		}
	}

}
