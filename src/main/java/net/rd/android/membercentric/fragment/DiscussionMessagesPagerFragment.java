/*
 * Pages through all messages of one discussion, starting at a given index, and offers reply-all,
 * reply-to-sender and forward-as-email actions from a floating menu. onCreate reads the discussion
 * key and start index from the arguments. onCreateView binds the floating buttons, tints them with
 * the organization's highlight colour and calls setUpView. setUpView fetches the message list,
 * installs a fresh PagerAdapter and jumps to the start page once. The adapter builds one
 * DiscussionMessageDetailFragment per position and updates the action bar title and subtitle
 * whenever a page becomes primary. The button handlers fetch the current message again by pager
 * position from the application manager.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.DiscussionMessageComposeActivity;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

public class DiscussionMessagesPagerFragment extends BaseFragment {
    private static final String TAG = "DiscPagFrag";

    private PagerAdapter adapter = null;
    private ViewPager pager;
    /**
     * The adapter takes its page count and titles from this list; it starts empty so getCount has
     * a value before the first load, and each setUpView replaces it.
     */
    private List<DiscussionMessage> messages = new ArrayList<>();
    private String discussionKey = null;
    /**
     * Holds the page to open on the first setUpView, then becomes -1 so later calls leave the
     * pager where the user left it.
     */
    private int selectedIdx = 0;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabReplyAll;
    private FloatingActionButton fabReplySender;
    private FloatingActionButton fabForwardAsEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);

        // Reads the same keys that DiscussionMessageDetailFragment stores; the index defaults to
        // 0.
        discussionKey = getArguments().getString("DiscussionKey");
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || container == null)
            return new View(getActivity());

        View fragmentView = inflater.inflate(R.layout.pager_discussions, container, false);

        this.pager = (ViewPager)fragmentView.findViewById(R.id.pager);
        this.fabMenu = (FloatingActionsMenu)fragmentView.findViewById(R.id.fab);
        this.fabReplyAll = (FloatingActionButton)fragmentView.findViewById(R.id.fabReplyAll);
        this.fabReplySender = (FloatingActionButton)fragmentView.findViewById(R.id.fabReplySender);
        this.fabForwardAsEmail = (FloatingActionButton)fragmentView.findViewById(R.id.fabForwardAsEmail);

        // The pressed colour is a darkened form of the highlight colour, worked out once and
        // shared by all three buttons.
        int pressedColor = Tools.getDarkenedColor(org.getHlColor());

        fabReplyAll.setColorNormal(org.getHlColor());
        fabReplyAll.setColorPressed(pressedColor);
        fabReplyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager position is used as the message index, so pager pages must line up
                // with the application manager's indices for this discussion.
                DiscussionMessage msg = getApplicationManager().getDiscussionMessage(discussionKey, pager.getCurrentItem());
                Intent myIntent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);

                myIntent.putExtra("DiscussionKey", msg.getDiscussionKey());
                myIntent.putExtra("DiscussionName", msg.getDiscussionName());
                myIntent.putExtra("DiscussionPostKey", msg.getDiscussionPostKey());
                myIntent.putExtra("Subject", msg.getSubject());

                // With NO_HISTORY, the compose screen is not kept on the back stack once the user
                // leaves it.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(myIntent);

                // Collapsing the floating menu after the launch means it is closed when the user
                // comes back.
                fabMenu.collapse();
            }
        });

        fabReplySender.setColorNormal(org.getHlColor());
        fabReplySender.setColorPressed(pressedColor);
        fabReplySender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscussionMessage msg = getApplicationManager().getDiscussionMessage(discussionKey, pager.getCurrentItem());
                Intent myIntent = new Intent(getActivity(), DiscussionMessageComposeActivity.class);

                myIntent.putExtra("DiscussionKey", msg.getDiscussionKey());
                myIntent.putExtra("DiscussionName", msg.getDiscussionName());
                myIntent.putExtra("DiscussionPostKey", msg.getDiscussionPostKey());
                myIntent.putExtra("Subject", msg.getSubject());
                // Besides the reply-all extras, this passes the author name and sets ReplyToSender
                // to true.
                myIntent.putExtra("AuthorName", msg.getAuthorName());
                myIntent.putExtra("ReplyToSender", true);

                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(myIntent);

                fabMenu.collapse();
            }
        });

        fabForwardAsEmail.setColorNormal(org.getHlColor());
        fabForwardAsEmail.setColorPressed(pressedColor);
        fabForwardAsEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiscussionMessage msg = getApplicationManager().getDiscussionMessage(discussionKey, pager.getCurrentItem());

                try {
                    // ACTION_SEND lets the user pick an app to send with. The text starts with
                    // three blank lines and a dashed separator before the original body, leaving
                    // room to write above it.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, msg.getSubject());
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n----------\n\n" + msg.getBody());
                    startActivity(emailIntent);

                    fabMenu.collapse();
                } catch (Exception e) {
                    // Any failure to start a sender, such as having no matching app, ends here;
                    // the menu stays open because collapse was skipped.
                    Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        setUpView();

        return fragmentView;
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();

        if (org == null || getActivity() == null)
            return; // The fragment has detached

        messages = getApplicationManager().getDiscussionMessages(discussionKey);

        // A new adapter is built on every call, so the pages are rebuilt from the message list
        // just fetched.
        adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        pager.setAdapter(adapter);

        // Only the first call has selectedIdx >= 0. For example, index 3 with 5 messages opens
        // page 3 and sets its title, while index 5 with 5 messages finishes the activity. In both
        // cases the index is then set to -1.
        if (selectedIdx >= 0) {
            if (messages != null && messages.size() > selectedIdx) {
                pager.setCurrentItem(selectedIdx);

                setActionBarTitle(selectedIdx);
            } else // Index out of bounds; close the activity
            {
                Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");

                if (getActivity() != null)
                    getActivity().finish();
            }

            selectedIdx = -1;
        }
    }

    private void setActionBarTitle(int position) {
        // The host activity is cast to BaseActivity, and its support action bar is used without a
        // null check.
        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
        ab.setTitle(adapter.getPageTitle(position));
        ab.setSubtitle(adapter.getPageSubtitle(position));
    }

    /**
     * A FragmentStatePagerAdapter saves the state of pages that go off screen rather than keeping
     * their fragments, which limits memory use on long discussions.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        public PagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);

            this.context = context;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only the key and its position; the detail fragment loads its own
            // message from the application manager.
            return DiscussionMessageDetailFragment.newInstance(discussionKey, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An out-of-range position, a null list, a null message or a null subject all give an
            // empty title.
            String ret = "";

            if (messages != null && position < messages.size() && position >= 0) {
                DiscussionMessage msg = messages.get(position);

                if (msg != null && msg.getSubject() != null) {
                    ret = msg.getSubject();
                }
            }

            return ret;
        }

        /**
         * Follows the same rules as getPageTitle but uses the discussion name.
         */
        public CharSequence getPageSubtitle(int position) {
            String ret = "";

            if (messages != null && position < messages.size() && position >= 0) {
                DiscussionMessage msg = messages.get(position);

                if (msg != null && msg.getDiscussionName() != null) {
                    ret = msg.getDiscussionName();
                }
            }

            return ret;
        }
    }
}
