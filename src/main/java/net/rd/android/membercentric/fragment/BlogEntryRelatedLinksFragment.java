/*
 * Shows the related links of one blog entry in a list, and lets the user open a link, add one
 * through a URL dialog, and delete links they created. On each resume, setUpView reloads the entry
 * by index from the application manager and binds the adapter once to the entry's link list. It
 * then switches between the list and the empty-state text and works out again whether the add
 * button is shown. Adding and deleting run as AsyncTasks on the thread pool; both change that same
 * link list in place, then call notifyDataSetChanged and setUpView. The
 * commentsAndRelatedLinksAllowed flag is shared between the permission check and the add task,
 * which clears it when the server returns a link without a URL.
 */
package net.rd.android.membercentric.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryRelatedLinksActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

public class BlogEntryRelatedLinksFragment extends BaseFragment {
    private final static String TAG = "BlogRelLinkFrag";
    /**
     * Marker stored as the creator key on links added in this session, so the adapter shows their
     * delete button without needing a match against the stored self contact key.
     */
    private final static String CONTACT_KEY_SELF = "__SELF";

    /**
     * Contacts taken from the host activity in onCreate; isInContacts scans them when the entry's
     * permission is 'Only My Contacts'.
     */
    private ArrayList<Person> contacts = new ArrayList<Person>();
    private FloatingActionButton fabCompose;
    private TextView noItems;
    private ListView listView;
    /**
     * Created by the first setUpView that finds the entry, then kept; it wraps the entry's own
     * related link list, so changes to that list appear after notifyDataSetChanged.
     */
    private RelatedLinksAdapter adapter = null;
    private BlogEntry blog = null;
    /**
     * Position of the blog entry in the application manager, read from the 'idx' argument.
     */
    private int idx = 0;
    /**
     * Starts true; once a failed add clears it, updatePermissions leaves the add button as it is
     * unless the user is the entry's author.
     */
    private boolean commentsAndRelatedLinksAllowed = true;

    /**
     * The index goes into the arguments bundle rather than a constructor parameter, so it is still
     * there when the fragment is re-created.
     */
    static BlogEntryRelatedLinksFragment newInstance(int idx) {
        BlogEntryRelatedLinksFragment fragment = new BlogEntryRelatedLinksFragment();
        Bundle b = new Bundle();
        b.putInt("idx", idx);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Falls back to 0 when the argument is absent.
        idx = getArguments().getInt("idx", 0);

        contacts = getContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;
        Organization org = getApplicationManager().getSelectedOrg();
        // Without an activity, a selected organization or a parent container, an empty placeholder
        // view is returned and no list, text or button is looked up.
        if (getActivity() == null || org == null || container == null) {
            rootView = new View(getActivity());
        }
        else {
            rootView = inflater.inflate(R.layout.blog_entry_relatedlinks_list, container, false);

            listView = (ListView) rootView.findViewById(R.id.listView);
            noItems = (TextView) rootView.findViewById(R.id.noItems);

            fabCompose = (FloatingActionButton) rootView.findViewById(R.id.fabCompose);
            // The add button takes the organization's highlight color, and a darker shade of it
            // while pressed.
            fabCompose.setColorNormal(org.getHlColor());
            fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
            fabCompose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRelatedLinkEditDialog();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        // The URL comes from the tag the adapter set on each row view; a missing
                        // tag, or no app able to handle the intent, throws, and the exception is
                        // logged instead of crashing.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag(R.id.relatedLinkUrl).toString()));
                        startActivity(i);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Unable to open related link: " + ex.getMessage());
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setUpView();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org == null || getActivity() == null) {
            return;
        }

        // The entry is fetched again on each call, so changes held by the application manager are
        // picked up.
        blog = getApplicationManager().getBlogEntry(idx);

        if (blog == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            return;
        }

        // The adapter is bound only once; later calls rely on it sharing the entry's list rather
        // than rebuilding it.
        if (adapter == null) {
            adapter = new RelatedLinksAdapter(getActivity(), R.layout.blog_entry_relatedlink, (ArrayList<BlogRelatedLink>)blog.getRelatedLinks());
            listView.setAdapter(adapter);
        }

        int relatedLinkCount = 0;
        if (blog.getRelatedLinks() != null) {
            relatedLinkCount = blog.getRelatedLinks().size();
        }

        // A null link list counts as empty, so the placeholder text shows instead of the list.
        if (relatedLinkCount == 0) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }

        updatePermissions();
    }

    private void createRelatedLink(String linkUrl) {
        if (getActivity() == null || linkUrl == null) {
            return;
        }

        if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
            linkUrl = "http://" + linkUrl;
        }

        AddRelatedLinkTask addTask = new AddRelatedLinkTask(getActivity());
        // Args is an inner class of the task, so it is created through the task instance; the
        // tenant code comes from the currently selected organization.
        AddRelatedLinkTask.Args args = addTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), linkUrl);
        // Runs on the shared thread pool, so the request does not queue behind other AsyncTasks on
        // the default serial executor.
        addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    private void showRelatedLinkEditDialog() {
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText("http://");
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageRelatedLinkAddTitle)
                .setMessage(R.string.DialogMessageRelatedLinkAdd)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createRelatedLink(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                }).show();
    }

    private void displayRelatedLinkDeleteConfirmation(final String relatedLinkKey, final View v) {
        // The dialog is shown under the tag 'YesNoDialog', and both listener methods find and
        // remove it by that same tag.
        final YesNoDialog dialog = YesNoDialog.newInstance(getActivity(), 0, getString(R.string.DialogMessageRelatedLinkDeleteTitle),
                getString(R.string.DialogMessageRelatedLinkDelete),
                getString(android.R.string.yes), getString(android.R.string.no));

        dialog.setYesNoDialogListener(new YesNoDialogListener() {
            public void onPositiveActionSelected() {
                // Removal uses commitAllowingStateLoss so it does not throw if the activity state
                // has already been saved.
                YesNoDialog existingDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (existingDialog != null && existingDialog.getActivity() != null) {
                    existingDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(existingDialog).commitAllowingStateLoss();
                }

                Organization org = getApplicationManager().getSelectedOrg();

                // The pressed delete button is disabled so the same link can't be deleted twice
                // while the request runs; getView enables it again when the row is reused.
                v.setEnabled(false);
                DeleteRelatedLinkTask deleteTask = new DeleteRelatedLinkTask(getActivity());
                DeleteRelatedLinkTask.Args args = deleteTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), relatedLinkKey);
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // The link is removed from the local list at once, before the server answers. A
                // failed delete is only logged or leads to a login prompt, and the list is left as
                // it is.
                BlogRelatedLink linkToRemove = null;
                for (BlogRelatedLink rl : blog.getRelatedLinks()) {
                    if (rl.getRelatedLinkKey().equals(relatedLinkKey)) {
                        linkToRemove = rl;
                        break;
                    }
                }

                if (linkToRemove != null) {
                    blog.getRelatedLinks().remove(linkToRemove);
                }

                // notifyDataSetChanged redraws the rows, and setUpView switches to the empty text
                // when the last link is gone.
                adapter.notifyDataSetChanged();
                setUpView();

            }

            public void onNegativeActionSelected() {
                YesNoDialog existingDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (existingDialog != null && existingDialog.getActivity() != null) {
                    existingDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(existingDialog).commitAllowingStateLoss();
                }
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");

    }

    private void updatePermissions() {
        // The author check comes first. Unless the permission is 'No Comments' or 'No Comments
        // Allowed', an author key equal to the user's own contact key for this tenant sets the
        // flag again, even after a failed add cleared it.
        if (!blog.getCommentPermission().equals("No Comments") && !blog.getCommentPermission().equals("No Comments Allowed") &&
                blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
            // The author of the entry may always add related links.
            commentsAndRelatedLinksAllowed = true;
        }
        else if (!commentsAndRelatedLinksAllowed) {
            // With the flag cleared by a failed add, the button stays in whatever state setUpFab
            // last left it.
            return;
        }
        else if( (blog.getCommentPermission().equals("Public") ||
                blog.getCommentPermission().equals("Anyone") ||
                blog.getCommentPermission().equals("Authenticated Users Only")) ||
                ((blog.getCommentPermission().equals("Members Only")) && isMember()) ||
                ((blog.getCommentPermission().equals("Only My Contacts")) && isInContacts(blog.getAuthorContactKey()))) {
            // Open permissions ('Public', 'Anyone', 'Authenticated Users Only') always pass.
            // 'Members Only' needs the stored member flag, and 'Only My Contacts' needs the author
            // among the host activity's contacts. For example, 'Members Only' with a non-member
            // hides the button but keeps the flag true.
            commentsAndRelatedLinksAllowed = true;
        }
        else {
            // Hidden without setting the flag, so the check runs again once the contacts arrive
            fabCompose.setVisibility(View.GONE);
            return;
        }

        // Reached only with the flag true, so this makes the button visible.
        setUpFab();
    }

    private void setUpFab() {
        if (commentsAndRelatedLinksAllowed) {
            fabCompose.setVisibility(View.VISIBLE);
        }
        else {
            fabCompose.setVisibility(View.GONE);
        }
    }

    private boolean isMember() {
        // Returns false when detached, since the stored member flag is read through the activity
        // context.
        return getActivity() == null ? false : PreferencesManager.getUserIsMember(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
    }

    /**
     * Compares each person's id with the key using equals, and returns on the first match.
     */
    private boolean isInContacts(String contactKey) {
        for (Person p : contacts) {
            if (p.getId().equals(contactKey)) {
                return true;
            }
        }

        return false;
    }

    private ArrayList<Person> getContacts() {
        if (getActivity() != null) {
            // The cast requires the fragment to be hosted by BlogEntryRelatedLinksActivity; any
            // other host throws ClassCastException here.
            BlogEntryRelatedLinksActivity parentActivity = (BlogEntryRelatedLinksActivity) getActivity();
            if (parentActivity != null) {
                return parentActivity.getContacts();
            }
        }

        // Returned when the fragment is not yet attached to an activity.
        return null;
    }

    /**
     * Async task to create a new related link
     */
    public class AddRelatedLinkTask extends AsyncTask<AddRelatedLinkTask.Args, Void, NetworkResponse> {
        /**
         * Carries the request values from the UI thread into doInBackground.
         */
        protected class Args {
            public String tenantCode;
            public String blogKey;
            public String linkUrl;

            public Args(String tenantCode, String blogKey, String linkUrl) {
                this.tenantCode = tenantCode;
                this.blogKey = blogKey;
                this.linkUrl = linkUrl;
            }
        }

        /**
         * Used for the network call; the fragment creates the task with its activity.
         */
        private Context context;

        public AddRelatedLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Runs off the UI thread; only params[0] is read, so one Args is expected per execute.
            return NetworkManager.getInstance().createBlogRelatedLink(this.context, args.tenantCode, args.blogKey, args.linkUrl);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // The fragment may have detached while the request ran; in that case the result is
            // dropped.
            if (getActivity() == null) {
                return;
            }

            if (networkResponse.success) {
                try {
                    BlogRelatedLink newRelatedLink = (BlogRelatedLink) networkResponse.data;
                    // Marked as the user's own so the adapter shows its delete button.
                    newRelatedLink.setCreatedByContactKey(CONTACT_KEY_SELF);
                    // A success response whose link has no URL counts as a refused add: the flag
                    // is cleared and the button hidden.
                    if (newRelatedLink.getUrl() == null || newRelatedLink.getUrl().length() == 0) {
                        // Couldn't create the related link.
                        commentsAndRelatedLinksAllowed = false;
                        Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                        setUpFab();
                    }
                    else {
                        // Add the new related link to the list.
                        blog.getRelatedLinks().add(0, newRelatedLink);
                        // The new link goes to the front of the shared list, so it appears as the
                        // first row.
                        adapter.notifyDataSetChanged();
                        setUpView();
                    }
                }
                catch (Exception ex) {
                    // Data that is not a BlogRelatedLink, or is null, ends up here and is reported
                    // like any other failed add.
                    Log.e(TAG, "Unable to parse server response: " + ex.getMessage());
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // An error message equal to the localized invalid-credentials text sends the user
                // to the login prompt; any other failure is logged and shown as a toast.
                if (!networkResponse.success &&
                        networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                        getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "AddRelatedLinkTask failed: " + networkResponse.message);
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Async task to delete a related link
     */
    public class DeleteRelatedLinkTask extends AsyncTask<DeleteRelatedLinkTask.Args, Void, NetworkResponse> {
        protected class Args {
            public String tenantCode;
            public String relatedLinkKey;

            public Args(String tenantCode, String relatedLinkKey) {
                this.tenantCode = tenantCode;
                this.relatedLinkKey = relatedLinkKey;
            }
        }

        private Context context;

        public DeleteRelatedLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            // Only params[0] is read.
            return NetworkManager.getInstance().deleteBlogRelatedLink(this.context, args.tenantCode, args.relatedLinkKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            if (getActivity() == null) {
                return;
            }

            // The link was already removed locally before the request, so success needs no further
            // change.
            if (networkResponse.success) {
                // Nothing to do here.
            }
            else {
                // Invalid credentials lead to a login prompt; other failures are only logged, with
                // no toast and no change to the list.
                if (!networkResponse.success &&
                        networkResponse.message != null && networkResponse.message.equals(getString(R.string.LoginMessageInvalidCredentials)) &&
                        getActivity() != null) {
                    ((BaseActivity)getActivity()).promptForLogin(getActivity());
                }
                else {
                    Log.e(TAG, "DeleteRelatedLinkTask failed: " + networkResponse.message);
                }
            }
        }
    }

    /**
     * ListView Adapter
     */
    private class RelatedLinksAdapter extends ArrayAdapter<BlogRelatedLink> {
        /**
         * Row layout id, kept for inflating new rows in getView.
         */
        private int resource;

        public RelatedLinksAdapter(Context context, int resource, ArrayList<BlogRelatedLink> relatedLinks) {
            super(context, resource, relatedLinks);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout v;
            final BlogRelatedLink relatedLink = getItem(position);

            // Each new row is a RelativeLayout wrapping the inflated layout, which is why a
            // recycled convertView can be cast back to RelativeLayout.
            if (convertView == null) {
                v = new RelativeLayout(getContext());
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                li.inflate(resource, v, true);
            }
            else {
                v = (RelativeLayout) convertView;
            }

            TextView label = (TextView) v.findViewById(R.id.label);
            ImageButton delete = (ImageButton) v.findViewById(R.id.delete);
            label.setText(relatedLink.getUrl());

            // The delete button shows for links marked with CONTACT_KEY_SELF in this session, or
            // whose creator key equals the user's stored contact key for the selected tenant; it
            // is tinted with the highlight color.
            if (relatedLink.getCreatedByContactKey().equals(CONTACT_KEY_SELF) ||
                    relatedLink.getCreatedByContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                delete.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
                delete.setVisibility(View.VISIBLE);
                // Enabled again, since a recycled row may come from a deleted link
                delete.setEnabled(true);
                // The key is kept in the button's tag, so the click handler reads the key of the
                // link the row shows now, even after recycling.
                delete.setTag(relatedLink.getRelatedLinkKey());
                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String relatedLinkKey = v.getTag().toString();
                        displayRelatedLinkDeleteConfirmation(relatedLinkKey, v);
                    }
                });
            }
            else {
                // Hidden explicitly, because a recycled row may have shown the button for another
                // link.
                delete.setVisibility(View.GONE);
            }

            // Both values are set on the row itself; the list's item click reads the URL tag to
            // open the link.
            v.setTag(R.id.relatedLinkKey, relatedLink.getRelatedLinkKey());
            v.setTag(R.id.relatedLinkUrl, relatedLink.getUrl());

            return v;
        }
    }
}
