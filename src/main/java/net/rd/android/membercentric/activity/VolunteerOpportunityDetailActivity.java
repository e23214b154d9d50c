/*
 * Hosts VolunteerPagerFragment for the selected organization, passing on the intent's "idx" extra
 * so the pager opens at that opportunity. The toolbar's home item closes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.VolunteerPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class VolunteerOpportunityDetailActivity extends BaseActivity
{
	private static final String TAG = "VolunteerOpportunityDetailActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragmentstub);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Without a selected organization no fragment is added.
		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null)
		{
			ActionBar ab = getSupportActionBar();
			setUpActionBar(ab, getTitle().toString(), org.getMainColor());

			VolunteerPagerFragment f = new VolunteerPagerFragment();

			Bundle args = new Bundle();
			// An intent without "idx" opens the pager at index 0.
			args.putInt("idx", getIntent().getIntExtra("idx", 0));
			f.setArguments(args);

			// Uses commit(), so committing after the activity's state has been saved throws rather
			// than being allowed.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "VolunteerPagerFragment").commit();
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
