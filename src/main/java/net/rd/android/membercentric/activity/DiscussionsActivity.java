/*
 * Hosts a DiscussionsFragment in the stub layout and passes it the DiscussionKey and
 * DiscussionName intent extras as arguments. With no selected organization, neither the action bar
 * nor the fragment is set up. The up button simply finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.DiscussionsFragment;
import net.rd.android.membercentric.model.Organization;

public class DiscussionsActivity extends BaseActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_fragmentstub);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
		Organization org = getApplicationManager().getSelectedOrg();
		if(org != null) {

        	ActionBar ab = getSupportActionBar();
			setUpActionBar(ab, getTitle().toString(), org.getMainColor());

	        DiscussionsFragment f = new DiscussionsFragment();
	        Bundle args = new Bundle();
	        args.putString("DiscussionKey", getIntent().getStringExtra("DiscussionKey"));
	        args.putString("DiscussionName", getIntent().getStringExtra("DiscussionName"));
	        f.setArguments(args);
	        
			// replace runs on every onCreate, so a recreated activity gets a fresh fragment,
			// tagged DiscussionsFragment, built from the same extras.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "DiscussionsFragment").commit();
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	
	            handled = true;
	            break;	
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
        }
        return handled;
    }
}
