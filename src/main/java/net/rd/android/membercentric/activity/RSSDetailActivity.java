/*
 * Hosts RSSPagerFragment for the selected organization. The intent's "idx" extra is forwarded as
 * the fragment's "idx" argument and its "Name" extra as the "PageSubtitle" argument. The toolbar's
 * home item closes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.RSSPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class RSSDetailActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragmentstub);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// With no selected organization the toolbar is still set up, but no fragment is added.
		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null)
		{
			ActionBar ab = getSupportActionBar();
			setUpActionBar(ab, getTitle().toString(), org.getMainColor());

			RSSPagerFragment f = new RSSPagerFragment();

			Bundle args = new Bundle();
			// An intent without "idx" opens the pager at index 0.
			args.putInt("idx", getIntent().getIntExtra("idx", 0));
			args.putString("PageSubtitle", getIntent().getStringExtra("Name"));
			f.setArguments(args);

			// commitAllowingStateLoss lets the replace go through even if the activity's state has
			// already been saved.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "RSSDetailFragment").commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// Home (up) finishes the activity instead of navigating to a parent screen.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
