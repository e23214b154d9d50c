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
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;

/**
 * Displays a list of Blogs within a ViewPager; this class only holds references to the selected
 * list; BlogEntryDetailFragment is the actual fragment that displays the content
 */
public class BlogEntriesPagerFragment extends BaseFragment {

  private static final String TAG = "BlogEntriesPagerFrag";
  private ViewPager pager = null;
  private List<BlogEntry> blogs = new ArrayList<BlogEntry>();
  private PagerAdapter adapter = null;
  /**
   * Page to open first. Set to -1 after its first use so later setUpView calls keep the pager's
   * current page.
   */
  private int selectedIdx = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Defaults to the first entry when no "idx" argument is given.
    selectedIdx = getArguments().getInt("idx", 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rv = null;
    Organization org = getApplicationManager().getSelectedOrg();
    // Without an org or a container, a placeholder is returned and pager stays null, so setUpView
    // is not called.
    if (org != null && container != null) {
      rv = inflater.inflate(R.layout.pager, container, false);
      pager = (ViewPager) rv.findViewById(R.id.pager);
      setUpView();
    } else {
      rv = new View(getActivity());
    }
    return rv;
  }

  @Override
  public void setUpView() {
    Organization org = getApplicationManager().getSelectedOrg();
    if (org != null && getActivity() != null) {
      blogs = getApplicationManager().getBlogEntries();
      // Child fragment manager, because the pages are fragments nested inside this one.
      adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
      pager.setAdapter(adapter);

      // If no index to load is defined, then the pager is presumed to be on the correct index
      if (selectedIdx >= 0) {
        // An out-of-range index closes the activity instead of showing a page.
        if (blogs != null && blogs.size() > selectedIdx) {
          pager.setCurrentItem(selectedIdx);
          setActionBarTitle(selectedIdx);
        } else {
          // Could not locate the requested entry, terminating activity is likely for best
          Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
          if (getActivity() != null) {
            getActivity().finish();
          }
        }
        // Reset whether or not the jump succeeded, so it happens only once.
        selectedIdx = -1;
      }
    }
  }

  private void setActionBarTitle(int position) {
    if (adapter != null) {
      Log.v(TAG, "Setting action bar title to " + adapter.getPageTitle(position));
      BaseActivity activity = (BaseActivity) getActivity();
      ActionBar ab = activity.getSupportActionBar();
      ab.setTitle(adapter.getPageTitle(position));
      ab.setSubtitle(adapter.getPageSubtitle(position));
    }
  }

  /**
   * Removes the specific item from the list
   * 
   * @param position
   */
  public void deleteItemAt(int position) {
    if (position >= 0 && position < blogs.size() && blogs.size() != 0) {

      // Scroll away from the visible page before removing it: the last page moves back, a middle
      // page moves forward. With 5 entries, deleting current page 2 scrolls to 3, which is moved
      // back to 2 after removal.
      if (blogs.size() > 1 && position == pager.getCurrentItem()) {
        boolean isAtEnd = position == (blogs.size() - 1) ? true : false;
        if (isAtEnd) {
          // TODO: This can still produce an ugly scrolling effect for the user, it would be cleaner
          // to just call an notifyDataSetChanged at the end and make the new view appear seamlessly
          pager.setCurrentItem(position - 1, true);
          setActionBarTitle(position - 1);
        } else if (position != 0) {
          // Otherwise move focus to the next item
          pager.setCurrentItem(position + 1, true);
          setActionBarTitle(position + 1);
        }
      }
      try {
        blogs.remove(position);
        adapter.notifyDataSetChanged();
        if (pager.getCurrentItem() > position) {
          pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        }
        // Marks the blog list as changed.
        getApplicationManager().setRefreshBlogList(true);
      } catch (Exception e) {
        Log.e(TAG, "Exception while attempting to remove blog item from pager: " + e.getMessage());
      }

      // Removing the last entry closes the activity.
      if (blogs.size() == 0) {
        // Nothing left to show
        if (getActivity() != null) {
          getActivity().finish();
        }
      }
    } else {
      Log.e(TAG, "Unable to delete item; position is invalid or list is empty");
    }
  }

  public class PagerAdapter extends FragmentStatePagerAdapter {
    Context context;

    public PagerAdapter(Context context, FragmentManager fragmentManager) {
      super(fragmentManager);
      this.context = context;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      // Runs whenever the primary page changes, keeping the title in step with swipes.
      setActionBarTitle(position);
    }

    @Override
    public int getCount() {
      // Reads the list live, so notifyDataSetChanged sees the new size after a removal.
      return blogs.size();
    }

    @Override
    public Fragment getItem(int position) {
      return BlogEntryDetailFragment.newInstance(position);
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes every page rebuild on notifyDataSetChanged, so indexes shifted by a
      // removal get new fragments.
      return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Empty string, never null, when the index is out of range or the title is missing.
      String title = "";
      if (blogs != null && position < blogs.size() && position >= 0) {
        BlogEntry blog = blogs.get(position);
        if (blog != null && blog.getBlogTitle() != null) {
          title = blog.getBlogTitle();
        }
      }
      return title;
    }

    public CharSequence getPageSubtitle(int position) {
      // Always null, so setActionBarTitle clears any subtitle.
      return null;
    }

  }
}
