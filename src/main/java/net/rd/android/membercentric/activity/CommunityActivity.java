/*
 * Shows one community by placing CommunityFragment in the stub layout, forwarding the
 * "CommunityKey" and "CommunityName" intent extras as its arguments. The toolbar takes the
 * activity title and the selected organization's main color. If no organization is selected, no
 * fragment is added. The up button finishes the activity, and other menu items go to BaseActivity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.CommunityFragment;
import net.rd.android.membercentric.model.Organization;

public class CommunityActivity extends BaseActivity {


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

            CommunityFragment fragment = new CommunityFragment();
            Bundle args = new Bundle();
            args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
            args.putString("CommunityName", getIntent().getStringExtra("CommunityName"));
            fragment.setArguments(args);

            // replace removes whatever fragment sat in the stub; commit applies the change later,
            // not during this call.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment,"CommunityFragment").commit();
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
