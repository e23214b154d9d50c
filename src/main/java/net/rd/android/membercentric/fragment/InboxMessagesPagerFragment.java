/*
 * Shows inbox items (messages, friend requests and community invitations) one per page in a
 * swipeable pager, with floating-button actions that act on the page currently shown. onCreate
 * reads arguments that choose the item type, whether the items were sent by the user, and the
 * first page to show. onCreateView wires the buttons and then calls setUpView, which fills the
 * pager from the application manager's inbox list and jumps to the first page once. The adapter
 * builds one detail fragment per position and refreshes the action bar title and subtitle whenever
 * a page becomes primary. Reply and forward build a compose or share intent from the current item,
 * while delete asks for confirmation and then runs a background task that removes the message and
 * closes the activity on success.
 */
package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * Fragment holding the pager and the action menu; the item list, the sent flag and the start index
 * are shared by the click handlers, the adapter and the delete task.
 */
public class InboxMessagesPagerFragment extends BaseFragment {
    private static final String TAG = "InboxPagFrag";

    private ViewPager pager;
    private PagerAdapter adapter = null;
    /**
     * Items backing the adapter; setUpView replaces this empty list with the one the application
     * manager returns, so getCount and the title lookups read that list.
     */
    private List<InboxItem> messages = new ArrayList<>();
    /**
     * True when the items are ones the user sent; it blocks reply, switches friend-request wording
     * to the outgoing strings, and is passed to each detail fragment.
     */
    private boolean isSent = false;
    /**
     * Page to show first; it is read from the arguments, and setUpView sets it to -1 after first
     * use so later calls do not jump back to it.
     */
    private int selectedIdx = 0;

    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabReply;
    private FloatingActionButton fabForwardAsMessage;
    private FloatingActionButton fabForwardAsEmail;
    private FloatingActionButton fabDelete;

    /**
     * Item type from the "MessageType" argument, defaulting to "InboxMessage"; only that value,
     * with isSent false, keeps the delete button in the menu.
     */
    private String inboxItemType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments must be set before the fragment is created; each key falls back to its default
        // when absent, so a missing "idx" opens page 0.
        inboxItemType = getArguments().getString("MessageType", "InboxMessage");
        isSent = getArguments().getBoolean("isSent", false);
        selectedIdx = getArguments().getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;

        // Without a selected organisation or a parent container, an empty View is returned and
        // neither the pager nor the buttons are set up.
        final Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && container != null) {
            fragmentView = inflater.inflate(R.layout.pager_inbox, container, false);

            pager = (ViewPager) fragmentView.findViewById(R.id.pager);
            fabMenu = (FloatingActionsMenu) fragmentView.findViewById(R.id.fab);
            fabReply = (FloatingActionButton) fragmentView.findViewById(R.id.fabReply);
            fabForwardAsMessage = (FloatingActionButton) fragmentView.findViewById(R.id.fabFowardAsDirectMessage);
            fabForwardAsEmail = (FloatingActionButton) fragmentView.findViewById(R.id.fabForwardAsEmail);
            fabDelete = (FloatingActionButton) fragmentView.findViewById(R.id.fabDelete);

            // The pressed colour is a darkened version of the organisation's highlight colour, so
            // all four buttons share one normal/pressed pair.
            final int pressedColor = Tools.getDarkenedColor(org.getHlColor());

            fabReply.setColorNormal(org.getHlColor());
            fabReply.setColorPressed(pressedColor);
            fabReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InboxMessage msg = null;
                    FriendRequest fr = null;
                    CommunityInvitation ci = null;
                    try {
                        // The pager's current position is used directly as the index into the
                        // application manager's inbox items; an exception here is only logged,
                        // which leaves all three locals null so none of the branches below run.
                        InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                        if (item instanceof InboxMessage) {
                            msg = (InboxMessage)item;
                        } else if (item instanceof FriendRequest) {
                            fr = (FriendRequest)item;
                        } else if (item instanceof CommunityInvitation) {
                            ci = (CommunityInvitation)item;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                        // The stack trace is printed only when the exception has no message,
                        // because the log line alone would then say nothing useful.
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }

                    // Sent items cannot be replied to; the toast is shown and the menu stays open,
                    // since collapse is only called in the other branch.
                    if (isSent) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorCannotReplyToOwnMessage), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            if (msg != null) {
                                Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                                // A reply to a message carries its key, subject and sender name;
                                // the body starts with three blank lines for the user's text, then
                                // a divider, the sender, the sent time in the device's zone and
                                // the quoted text.
                                intent.putExtra("MessageKey", msg.getMessageKey());
                                intent.putExtra("Subject", msg.getSubject());
                                intent.putExtra("RecipientName", msg.getFromDisplayName());
                                // The "MMM d, yyyy h:mm a" pattern gives a short month name, the
                                // day, the year and a 12-hour time with AM or PM.
                                intent.putExtra("Body", "\n\n\n----------\n" + msg.getFromDisplayName() + "\n" +
                                        msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") +
                                        "\n\n" + msg.getMessage());
                                // FLAG_ACTIVITY_NO_HISTORY keeps the compose screen out of the
                                // back stack once the user leaves it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            } else if (fr != null) {
                                Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                                // A friend request reply is addressed by contact key rather than
                                // message key and has no subject; the quoted body is the request
                                // text with "[Name]" replaced by the requester's first name, then
                                // the request time.
                                intent.putExtra("ContactKey", fr.getRequestorContactKey());
                                intent.putExtra("RecipientName", fr.getDisplayName());
                                intent.putExtra("Body", "\n\n\n----------\n" +
                                        getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                        fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            } else if (ci != null) {
                                // An invitation reply goes to the invitation's contact key; its
                                // quoted body puts the invite time first, then the inviter and the
                                // invitation text.
                                Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                                intent.putExtra("ContactKey", ci.getContactKey());
                                intent.putExtra("RecipientName", ci.getContactFirstLast());
                                intent.putExtra("Body", "\n\n\n----------\n" +
                                        ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                        ci.getInvitedByDisplayName() + "\n\n" +
                                        ci.getInvitationText());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            }

                            // The menu collapses only when the intent was started without an
                            // exception; a failure shows the generic toast and leaves the menu
                            // open.
                            fabMenu.collapse();
                        } catch (Exception e) {
                            // Any exception while building or starting the intent, such as a
                            // NullPointerException or ActivityNotFoundException, ends up in this
                            // one toast.
                            Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }
            });

            fabForwardAsMessage.setColorNormal(org.getHlColor());
            fabForwardAsMessage.setColorPressed(pressedColor);
            fabForwardAsMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InboxMessage msg = null;
                    FriendRequest fr = null;
                    CommunityInvitation ci = null;
                    try {
                        InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                        if (item instanceof InboxMessage) {
                            msg = (InboxMessage)item;
                        } else if (item instanceof FriendRequest) {
                            fr = (FriendRequest)item;
                        } else if (item instanceof CommunityInvitation) {
                            ci = (CommunityInvitation)item;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                    // Forwarding opens the compose screen without a recipient or message key, so
                    // the user picks the recipient; unlike reply, it is allowed for sent items and
                    // does not set NO_HISTORY.
                    try {
                        if (msg != null) {
                            Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                            // The subject gets a "FW: " prefix, and the body is the same quoted
                            // block that reply builds.
                            intent.putExtra("Subject", "FW: " + msg.getSubject());
                            intent.putExtra("Body", "\n\n\n----------\n" + msg.getFromDisplayName() + "\n" +
                                    msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") +
                                    "\n\n" + msg.getMessage());
                            startActivity(intent);
                        } else if (fr != null) {
                            Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                            // Sent friend requests use the outgoing subject and body strings,
                            // received ones the incoming strings; in both, "[Name]" is filled with
                            // the display name in the subject and with the first name in the body.
                            if (isSent) {
                                intent.putExtra("Subject", "FW: " + getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                                intent.putExtra("Body", "\n\n\n----------\n" +
                                        getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                        fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                            } else {
                                intent.putExtra("Subject", "FW: " + getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                                intent.putExtra("Body", "\n\n\n----------\n" +
                                        getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                        fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                            }
                            startActivity(intent);
                        } else if (ci != null) {
                            Intent intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                            // Invitation forwards use the fixed invitation subject label, with no
                            // "FW: " prefix.
                            intent.putExtra("Subject", getString(R.string.CommunityInvitationSubjectLabel));
                            intent.putExtra("Body", "\n\n\n----------\n" +
                                    ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                    ci.getInvitedByDisplayName() + "\n\n" +
                                    ci.getInvitationText());
                            startActivity(intent);
                        }
                        fabMenu.collapse();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            fabForwardAsEmail.setColorNormal(org.getHlColor());
            fabForwardAsEmail.setColorPressed(pressedColor);
            fabForwardAsEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InboxMessage msg = null;
                    FriendRequest fr = null;
                    CommunityInvitation ci = null;
                    try {
                        InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                        if (item instanceof InboxMessage) {
                            msg = (InboxMessage)item;
                        } else if (item instanceof FriendRequest) {
                            fr = (FriendRequest)item;
                        } else if (item instanceof CommunityInvitation) {
                            ci = (CommunityInvitation)item;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (msg != null) {
                            // Email forwarding hands the same subject and quoted text to any app
                            // that accepts ACTION_SEND, using the standard subject and text extras
                            // instead of the compose activity's own keys.
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FW: " + msg.getSubject());
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n----------\n" + msg.getFromDisplayName() + "\n" +
                                    msg.getSentOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") +
                                    "\n\n" + msg.getMessage());
                            startActivity(intent);
                        } else if (fr != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            // The same sent/received choice of friend-request strings as in
                            // forward-as-message, here placed in the share extras.
                            if (isSent) {
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FW: " + getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n----------\n" +
                                        getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                        fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                            } else {
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FW: " + getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n----------\n" +
                                        getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()) + "\n" +
                                        fr.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a"));
                            }
                            startActivity(intent);
                        } else if (ci != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            // As with forward-as-message, an invitation keeps its plain subject
                            // label with no prefix.
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.CommunityInvitationSubjectLabel));
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n----------\n" +
                                    ci.getInvitedOn().withZone(DateTimeZone.getDefault()).toString("MMM d, yyyy h:mm a") + "\n" +
                                    ci.getInvitedByDisplayName() + "\n\n" +
                                    ci.getInvitationText());
                            startActivity(intent);
                        }
                        fabMenu.collapse();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            // Only received inbox messages can be deleted
            if (inboxItemType.equals("InboxMessage") && !isSent) {
                fabDelete.setColorNormal(org.getHlColor());
                fabDelete.setColorPressed(pressedColor);
                fabDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InboxMessage msg = null;
                        try {
                            // Delete acts only when the current item is an InboxMessage; for any
                            // other item, or if the lookup fails, no dialog opens, but the menu
                            // still collapses.
                            InboxItem item = getApplicationManager().getInboxItem(pager.getCurrentItem());
                            if (item instanceof InboxMessage) {
                                msg = (InboxMessage) item;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                            if (e.getMessage() == null) {
                                e.printStackTrace();
                            }
                        }
                        if (msg != null) {
                            displayDeleteConfirmation(msg.getMessageKey());
                        }

                        fabMenu.collapse();
                    }
                });
            } else {
                // Otherwise the delete button is taken out of the menu, so it never appears for
                // sent items or for other item types.
                fabMenu.removeButton(fabDelete);
            }

            // setUpView needs the pager assigned above, so it is called only after the view has
            // been inflated and wired.
            setUpView();
        } else {
            fragmentView = new View(getActivity());
        }

        return fragmentView;
    }

    @Override
    public void setUpView() {
        // Runs only when an organisation is selected and the fragment is attached; otherwise the
        // pager keeps whatever adapter it already had.
        final Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
            messages = getApplicationManager().getInboxItems();

            // A new adapter is created on each call, using the child fragment manager so the
            // detail fragments belong to this fragment.
            adapter = new PagerAdapter(getActivity(), getChildFragmentManager());
            pager.setAdapter(adapter);
            // With idx 2 and three items, page 2 is shown and titled; with idx 3 the index is past
            // the end, so the error is logged and the activity closes. In both cases selectedIdx
            // then becomes -1.
            if (selectedIdx >= 0) {
                if (messages != null && messages.size() > selectedIdx) {
                    pager.setCurrentItem(selectedIdx);
                    setActionBarTitle(selectedIdx);
                } else {
                    Log.e(TAG, "Attempted to load index out of bounds; attempting to terminate activity");
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                selectedIdx = -1;
            }
        }
    }

    /**
     * Puts the page's title and subtitle in the host's action bar; it treats the host as a
     * BaseActivity and does nothing until an adapter exists.
     */
    private void setActionBarTitle(int position) {
        if (adapter != null) {
            ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
            ab.setTitle(adapter.getPageTitle(position));
            ab.setSubtitle(adapter.getPageSubtitle(position));
        }
    }

    /**
     * Maps each position in messages to a new detail fragment; FragmentStatePagerAdapter keeps
     * fragments only for pages near the current one and saves the state of the rest.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        Context context;

        public PagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        /**
         * The pager calls this when a page becomes the one shown, so each swipe updates the action
         * bar title and subtitle.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            setActionBarTitle(position);
        }

        @Override
        public int getCount() {
            // The page count follows the current size of messages, which must be non-null once the
            // adapter is attached.
            return messages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh detail fragment that is told only the sent flag and its
            // position, so it looks up its own item by index.
            return InboxMessageDetailFragment.newInstance(isSent, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence s;
            // A position out of range, or a null item, gives an empty title; an item of an
            // unrecognised type gives null.
            if (messages != null && position < messages.size() && position >= 0) {
                InboxItem msg = messages.get(position);
                if (msg == null) {
                    s = "";
                } else if (msg instanceof InboxMessage) {
                    s = ((InboxMessage)msg).getSubject();
                } else if (msg instanceof FriendRequest) {
                    // Friend requests use the outgoing or incoming subject label, with "[Name]"
                    // replaced by the display name.
                    s = (isSent ?
                            getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", ((FriendRequest)msg).getDisplayName()) :
                            getString(R.string.FriendRequestSubjectLabel).replace("[Name]", ((FriendRequest)msg).getDisplayName()));
                } else if (msg instanceof CommunityInvitation) {
                    s = getString(R.string.CommunityInvitationSubjectLabel);
                } else {
                    s = null;
                }
            } else {
                s = "";
            }
            return s;
        }

        /**
         * Not part of the pager API; setActionBarTitle is its only caller.
         */
        public CharSequence getPageSubtitle(int position) {
            CharSequence s;
            if (messages != null && position < messages.size() && position >= 0) {
                InboxItem msg = messages.get(position);
                if (msg == null) {
                    s = "";
                } else if (msg instanceof InboxMessage) {
                    // A message shows its sender as the subtitle; a friend request repeats the
                    // label used for its title; invitations and unknown types give null, which
                    // leaves the bar with no subtitle.
                    s = ((InboxMessage)msg).getFromDisplayName();
                } else if (msg instanceof FriendRequest) {
                    s = (isSent ?
                            getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", ((FriendRequest)msg).getDisplayName()) :
                            getString(R.string.FriendRequestSubjectLabel).replace("[Name]", ((FriendRequest)msg).getDisplayName()));
                } else if (msg instanceof CommunityInvitation) {
                    s = null;
                } else {
                    s = null;
                }
            } else {
                s = "";
            }
            return s;
        }
    }

    /**
     * Shows a yes/no dialog under the tag "YesNoDialog"; both answers remove that dialog by tag,
     * and only yes starts the delete for the given key.
     */
    private void displayDeleteConfirmation(final String msgKey) {
        YesNoDialog dialog = YesNoDialog.newInstance(getActivity(), 0,
                getString(R.string.DialogMessageDeleteMessageConfirmationTitle),
                getString(R.string.DialogMessageDeleteMessageConfirmation),
                getString(android.R.string.yes),
                getString(android.R.string.no));
        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (fragment != null && fragment.getActivity() != null) {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // state has been saved, where a plain commit would throw.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }

                DeleteMessageTask task = new DeleteMessageTask(getActivity());
                // Args is an inner class of the task, so it is built through the task instance;
                // the tenant code comes from the organisation that is selected when yes is
                // pressed.
                DeleteMessageTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), msgKey);
                // THREAD_POOL_EXECUTOR lets the delete run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            }

            @Override
            public void onNegativeActionSelected() {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (fragment != null && fragment.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Deletes one message through the network manager off the main thread, showing a loading
     * dialog while it runs; only the first Args passed is used.
     */
    public class DeleteMessageTask extends AsyncTask<DeleteMessageTask.Args, Void, NetworkResponse> {
        protected class Args {
            public String tenantCode;
            public String messageKey;

            public Args(String tenantCode, String messageKey) {
                this.tenantCode = tenantCode;
                this.messageKey = messageKey;
            }
        }

        private Context context;

        public DeleteMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown under the tag "LoadingDialog" so that onPostExecute can
            // find it and remove it.
            LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show((getActivity().getSupportFragmentManager()), "LoadingDialog");
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // The context is the activity captured when the task was created.
            return NetworkManager.getInstance().deleteInboxMessage(context, args.tenantCode, args.messageKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // If the fragment is no longer attached when the result arrives, nothing is done, and
            // that includes removing the loading dialog.
            if (getActivity() != null) {
                LoadingDialog dialog = (LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
                if (dialog != null && dialog.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
                // Success closes the activity; a failure whose message equals the
                // invalid-credentials string asks the user to log in again; any other failure is
                // only logged.
                if (response.success) {
                    getActivity().finish();
                } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "DeleteMessageTask failed: " + response.message);
                }
            }
        }
    }
}
