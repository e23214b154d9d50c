/*
 * Opens an InboxMessagesPagerFragment for one message list and forwards the message type, the sent
 * flag and the starting index from the intent. Everything after the toolbar depends on a selected
 * organization, whose main color styles the action bar. The home button finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.InboxMessagesPagerFragment;
import net.rd.android.membercentric.model.Organization;

public class InboxDetailActivity extends BaseActivity {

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
	        	        
	        InboxMessagesPagerFragment f = new InboxMessagesPagerFragment();
	        Bundle args = new Bundle();
	        args.putString("MessageType", getIntent().getStringExtra("MessageType"));
	        // A missing "isSent" extra counts as false and a missing "idx" as 0, so a bare intent
	        // opens the first item of a non-sent list. "MessageType" passes through as it is, null
	        // included.
	        args.putBoolean("isSent", getIntent().getBooleanExtra("isSent", false));
	        args.putInt("idx", getIntent().getIntExtra("idx", 0));
	        f.setArguments(args);
	        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, f, "InboxMessagesPagerFragment").commit();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Home finishes; other menu items are left to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
    
}
