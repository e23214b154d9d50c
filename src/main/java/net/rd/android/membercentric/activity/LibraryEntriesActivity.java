/*
 * Shows the entries of one library through a LibraryEntriesFragment and forwards the library and
 * community details it was launched with. Unlike screens that use the activity title, it gives the
 * action bar the library name and the libraries header string, colored with the selected
 * organization's main color. Without a selected organization, neither the action bar nor the
 * fragment is set up. Home finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryEntriesFragment;
import net.rd.android.membercentric.model.Organization;

public class LibraryEntriesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
	        ActionBar ab = getSupportActionBar();
	        // The title comes from the "LibraryName" extra, so an intent without it passes null
	        // here.
	        setUpActionBar(ab, getIntent().getStringExtra("LibraryName"), getString(R.string.LibrariesLibrariesHeader), org.getMainColor());
	        	        
	        LibraryEntriesFragment f = new LibraryEntriesFragment();
	        Bundle args = new Bundle();
	        args.putString("LibraryKey", getIntent().getStringExtra("LibraryKey"));
	        args.putString("LibraryName", getIntent().getStringExtra("LibraryName"));
	        args.putString("LibraryDescription", getIntent().getStringExtra("LibraryDescription"));
	        args.putString("CommunityName", getIntent().getStringExtra("CommunityName"));
	        args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
	        // Absent extras become 0 for Entries and true for ShowCommunity; the string extras
	        // pass through as null.
	        args.putInt("Entries", getIntent().getIntExtra("Entries", 0));
	        args.putBoolean("ShowCommunity", getIntent().getBooleanExtra("ShowCommunity", true));
	        f.setArguments(args);
	        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "LibraryEntriesFragment").commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Home finishes; other items fall to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
    
}
