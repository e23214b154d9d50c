/*
 * Hosts a DiscussionMessagesPagerFragment inside the fragment-stub layout and passes it the
 * discussion key and starting index from the launching intent. Setup happens only when the
 * application manager has a selected organization, whose main color tints the action bar. Without
 * one, the screen shows only the toolbar. The home button closes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionMessagesPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class DiscussionsDetailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // With no selected organization, neither the action bar styling nor the fragment is set
        // up.
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
	        ActionBar ab = getSupportActionBar();
	        setUpActionBar(ab, getTitle().toString(), org.getMainColor());
	        	        
	        DiscussionMessagesPagerFragment f = new DiscussionMessagesPagerFragment();
	        Bundle args = new Bundle();
	        // Intent extras are copied into fragment arguments, which the framework keeps across
	        // recreation. A missing index defaults to 0, the first page.
	        args.putString("DiscussionKey", getIntent().getStringExtra("DiscussionKey"));
	        args.putInt("idx", getIntent().getIntExtra("idx", 0));
	        f.setArguments(args);
	        // replace() with a fixed tag swaps out any fragment already in the stub rather than
	        // stacking a second one.
	        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "DiscussionMessagesPagerFragment").commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Home simply finishes, returning to whichever screen launched this one; every other item
		// goes to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
    
}
