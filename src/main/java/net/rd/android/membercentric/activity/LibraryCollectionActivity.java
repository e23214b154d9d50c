/*
 * Hosts a LibraryCollectionFragment inside the fragment-stub layout and passes on the intent's
 * "CollectionType" extra. When an organization is selected, the action bar takes the activity
 * title and the organization's main color, and the fragment is attached. Otherwise the screen
 * shows only the toolbar. Home finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.LibraryCollectionFragment;
import net.rd.android.membercentric.model.Organization;

public class LibraryCollectionActivity extends BaseActivity {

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
	        	        
	        LibraryCollectionFragment f = new LibraryCollectionFragment();
	        Bundle args = new Bundle();
	        // The collection type is forwarded unchecked; a missing extra reaches the fragment as
	        // null.
	        args.putString("CollectionType", getIntent().getStringExtra("CollectionType"));
	        f.setArguments(args);
	        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "LibraryCollectionFragment").commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Home closes this screen; every other item goes to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
    
}
