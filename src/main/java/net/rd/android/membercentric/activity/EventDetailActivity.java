/*
 * Shows an EventsPagerFragment opened at the index in the intent's "idx" extra. The action bar
 * gets the activity title and the selected organization's main color. When no organization is
 * selected, nothing is styled or attached. Tapping home finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.EventsPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class EventDetailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
	        ActionBar ab = getSupportActionBar();
	        setUpActionBar(ab, getTitle().toString(), org.getMainColor());
	        	        
	        EventsPagerFragment f = new EventsPagerFragment();
	        Bundle args = new Bundle();
	        // The index is the only argument; an intent without it opens the first page.
	        args.putInt("idx", getIntent().getIntExtra("idx", 0));
	        f.setArguments(args);
	        // The tag lets the fragment be found by name, and replace() keeps at most one fragment
	        // in the stub.
	        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "EventsPagerFragment").commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Home finishes; other items are left to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
    
}
