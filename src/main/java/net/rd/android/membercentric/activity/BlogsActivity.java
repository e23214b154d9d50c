/*
 * Hosts BlogsFragment for one community, passing on the "CommunityKey" and "ShowUnpublished"
 * intent extras as fragment arguments. The same "ShowUnpublished" flag picks the toolbar title:
 * the unpublished label when true, the activity title otherwise. With no organization selected,
 * only the toolbar is set up. The up button finishes the activity.
 */
package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.BlogsFragment;
import net.rd.android.membercentric.model.Organization;

public class BlogsActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragmentstub);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Organization org = getApplicationManager().getSelectedOrg();
        if (org != null) {
            final ActionBar actionBar = getSupportActionBar();
            // A missing extra reads as false, which gives the normal title.
            if (getIntent().getBooleanExtra("ShowUnpublished", false)) {
                setUpActionBar(actionBar, getString(R.string.BlogsActivityLabelUnpublished), org.getMainColor());
            } else {
                setUpActionBar(actionBar, getTitle().toString(), org.getMainColor());
            }

            BlogsFragment fragment = new BlogsFragment();
            Bundle args = new Bundle();
            // A missing "CommunityKey" extra is passed on as null.
            args.putString("CommunityKey", getIntent().getStringExtra("CommunityKey"));
            args.putBoolean("ShowUnpublished", getIntent().getBooleanExtra("ShowUnpublished", false));
            fragment.setArguments(args);

            // The tag "BlogsFragment" names the fragment that replaces any earlier content of the
            // stub.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentStub, fragment,"BlogsFragment").commit();
        }
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();
            handled = true;

        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
