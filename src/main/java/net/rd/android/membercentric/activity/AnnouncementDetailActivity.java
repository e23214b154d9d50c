package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.AnnouncementsPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Activity for display fragment containing a detail view of an announcement (actually, a pager, from which the user can swipe to view adjacent announcements)
 */
public class AnnouncementDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);
        
        //get toolbar object and set it as actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Organization org = getApplicationManager().getSelectedOrg();
        
        // If no org is selected, BaseActivity.onCreate has already launched LoaderActivity and
        // called finish(). Skipping setup here keeps org from being dereferenced as null.
        if (org != null) {
        	ActionBar ab = getSupportActionBar();
            setUpActionBar(ab, getTitle().toString(), org.getMainColor());
            
            //set up fragment
            AnnouncementsPagerFragment f = new AnnouncementsPagerFragment();
            Bundle args = new Bundle();
            // Defaults to 0 when the caller omits "idx", so the pager opens on the first
            // announcement.
            args.putInt("idx", getIntent().getIntExtra("idx", 0));  //must pass announcement index position
            f.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "AnnouncementsPagerFragment").commit();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// Home/up closes this activity and returns to whatever launched it, rather than navigating
		// to a declared parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
