/*
 * Shows UserProfileFragment for the member whose key arrives in the "ContactKey" intent extra, as
 * QRCodeActivity sends it. The toolbar's home item closes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.UserProfileFragment;
import net.rd.android.membercentric.model.Organization;

public class UserProfileActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragmentstub);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Without a selected organization the fragment is not added and the screen stays empty.
		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null)
		{
			ActionBar ab = getSupportActionBar();
			setUpActionBar(ab, getTitle().toString(), org.getMainColor());

			UserProfileFragment f = new UserProfileFragment();

			Bundle args = new Bundle();
			// getStringExtra returns null when the extra is absent, so the fragment then receives
			// a null key.
			args.putString("ContactKey", getIntent().getStringExtra("ContactKey"));
			f.setArguments(args);

			// Uses commit() rather than commitAllowingStateLoss(), so committing after the state
			// has been saved throws instead of going through.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "UserProfileFragment").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// Home (up) finishes the activity, returning to whatever screen started it.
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
