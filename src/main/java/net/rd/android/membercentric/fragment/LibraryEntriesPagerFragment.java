/*
 * Shows the library documents one per page in a ViewPager, starting at the "idx" argument, using
 * the list that the entries fragment placed on the application manager. setUpView reads that list,
 * attaches a new PagerAdapter whose getItem creates a LibraryEntryDetailFragment for each
 * position, and jumps to the starting page. Whenever the pager settles on a page, the adapter sets
 * the action bar title to that document's title. If the starting index is past the end of the
 * list, the activity is finished.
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
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.Organization;

public class LibraryEntriesPagerFragment extends BaseFragment
{
	private static final String TAG = "LibraryEntriesPagFrag";
	
	private ViewPager pager;
	
	/**
	 * Replaced in setUpView with the application manager's list. getCount and the page titles read
	 * it, and its positions are the indexes the entries fragment passes.
	 */
	private List<LibraryDocument> documents = new ArrayList<LibraryDocument>();
	
	private PagerAdapter adapter = null;

	/**
	 * The starting page. It is set to -1 after first use so that later setUpView calls keep the
	 * current page.
	 */
	private int selectedIdx = 0;
    
	
	/* ---------- Fragment Overrides ---------- */
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		selectedIdx = getArguments().getInt("idx",0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View fragmentView;
		Organization org = getApplicationManager().getSelectedOrg();
		// Without an organization or a container, a blank view is returned and pager stays null.
		if(org != null && container != null)
		{
			// Setup
			fragmentView = inflater.inflate(R.layout.pager,container,false);
			
			pager = (ViewPager)fragmentView.findViewById(R.id.pager);
			
			setUpView();
		}
		else
		{
			fragmentView = new View(getActivity());
		}
		return fragmentView;
	}

	@Override
	public void setUpView()
	{
		Organization org = getApplicationManager().getSelectedOrg();
		if(org != null && getActivity() != null)
		{
			// Get the list of LibraryDocument objects that the LibraryEntriesFragment put into my ApplicationManager
			documents = getApplicationManager().getLibraryDocuments();	
			
			// A new adapter is attached on every setUpView, so the pages reflect the list just
			// read.
			adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
			pager.setAdapter(adapter);
			
			if(selectedIdx >= 0)
			{
				// Pull the fragment that's in the idx that we want
				if(documents == null || documents.size() <= selectedIdx)
				{
					// Ruh-roh ... index out of bounds
					Log.e(TAG,"Attempted to load index out of bounds; attempting to terminate activity");
					if(getActivity() != null) { getActivity().finish(); }
				}
				else
				{
					pager.setCurrentItem(selectedIdx);
					setActionBarTitle(selectedIdx);
				}
				
				// Clear it so that it doesn't re-launch the same index
				selectedIdx = -1;
			}
		}
	}

	
	/* ---------- Custom Methods ---------- */
	
	private void setActionBarTitle(int position)
	{
		// Requires the host to be a BaseActivity with a support action bar; the title comes from
		// the adapter's page title for that position.
		ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
		
		ab.setTitle(((PagerAdapter)pager.getAdapter()).getPageTitle(position));
		ab.setSubtitle(((PagerAdapter)pager.getAdapter()).getPageSubtitle(position));
	}
	
	
	/* ---------- Inner Classes ---------- */
	
	public class PagerAdapter extends FragmentStatePagerAdapter
    {
        Context context;
        
        public PagerAdapter(Context context, FragmentManager fragmentManager)
        {
            super(fragmentManager);
            this.context = context;
        }
        
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
	        // The pager calls this each time it settles on a page, so swiping keeps the title in
	        // step with the visible document.
	        super.setPrimaryItem(container,position,object);
	        setActionBarTitle(position);
        }

        @Override
        public int getCount()
        {
            return documents.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each detail page is created from its position alone.
            return LibraryEntryDetailFragment.newInstance(position);
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
        	String s;
        	
        	// Out-of-range positions and missing documents or titles give an empty title instead
        	// of throwing.
        	if(documents == null || position >= documents.size() || position < 0)
        	{
        		s = "";
        	}
        	else
        	{
        		LibraryDocument doc = documents.get(position);
        		if(doc == null || doc.getDocumentTitle() == null)
        		{
        			s = "";
        		}
        		else
        		{
        			s = doc.getDocumentTitle();
        		}
        	}
            
            return s ;
        }
        
        public CharSequence getPageSubtitle(int position)
        {
            // Returns null for every page, which clears any subtitle the action bar had.
            return null;
        }
    }
}
