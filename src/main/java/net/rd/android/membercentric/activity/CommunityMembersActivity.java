/*
 * Lists a community's members by placing CommunityMembersFragment in the stub layout. The
 * "CommunityKey", "CommunityName" and "MemberCount" intent extras pass straight into the
 * fragment's arguments. The toolbar takes the activity title and the selected organization's
 * color. If no organization is selected, no fragment is added. The up button finishes the
 * activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.CommunityMembersFragment;
import net.rd.android.membercentric.model.Organization;

public class CommunityMembersActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            final ActionBar actionBar = getSupportActionBar();
            setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());

            CommunityMembersFragment fragment = new CommunityMembersFragment();
            Bundle args = new Bundle();
            args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
            args.putString("CommunityName", getIntent().getStringExtra("CommunityName"));
            // A missing "MemberCount" extra is passed on as 0.
            args.putInt("MemberCount", getIntent().getIntExtra("MemberCount", 0));
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment,"CommunityMembersFragment").commit();
        }
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
