/*
 * Shows the announcements list by putting AnnouncementsFragment into the shared fragment-stub
 * layout under an org-coloured toolbar, passing the intent's CommunityKey through as the
 * fragment's argument.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.AnnouncementsFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Activity for displaying the list of announcements
 */
public class AnnouncementsActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);
        
        //get toolbar object and set it as actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Organization org = getApplicationManager().getSelectedOrg();
        
        // When no org is selected, BaseActivity.onCreate has already started LoaderActivity and
        // finished this one, so setup is skipped.
        if (org != null) {
        	ActionBar ab = getSupportActionBar();
            setUpActionBar(ab, getTitle().toString(), org.getMainColor());
            
            //set up fragment
            AnnouncementsFragment f = new AnnouncementsFragment();
            Bundle args = new Bundle();
            // Forwarded unchanged; an intent without this extra hands the fragment null.
            args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
            f.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "AnnouncementsFragment").commit();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// The Up arrow turned on by setUpActionBar just finishes this activity.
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
