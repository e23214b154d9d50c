package net.rd.android.membercentric.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.InboxDetailActivity;
import net.rd.android.membercentric.activity.InboxMessageComposeActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.model.CommunityInvitation;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.FriendRequest;
import net.rd.android.membercentric.model.InboxItem;
import net.rd.android.membercentric.model.InboxMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.DateTimeUtils;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class InboxFragment extends BaseFragment {
    private static final String TAG = "InboxActivity";

    private InboxAdapter adapter = null;
    private ArrayList<InboxItem> items = new ArrayList<InboxItem>();
    private ListView listView;
    private TextView noItems;
    private RadioButton messagesButton;
    private RadioButton friendRequestsButton;
    private RadioButton communityInvitationsButton;
    private FloatingActionButton fabCompose;
    private Menu menu;
    private MenuItem searchMenuItem = null;
    private ArrayList<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
    private ArrayList<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
    private ArrayList<CommunityInvitation> communityInvitations = new ArrayList<CommunityInvitation>();
    private String currentMode = "InboxMessage";
    private boolean showSentItems = false;
    private SwipeRefreshLayout ptrLayout;
    private boolean initialLoad = true;
    private int totalUnreadItems = 0;
    private int unreadMessages=0;
    private int unreadFriendRequests=0;
    private int unreadCommunityInvitations=0;


    private GetItemsTask getItemsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;

        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && container != null) {
            fragmentView = inflater.inflate(R.layout.inbox_activity, container, false);

            ptrLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.ptr_layout);
            listView = (ListView) fragmentView.findViewById(R.id.inboxMessagesListView);
            noItems = (TextView) fragmentView.findViewById(R.id.inboxMessagesNoItems);
            fabCompose = (FloatingActionButton) fragmentView.findViewById(R.id.fabCompose);

            ptrLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshActiveList(false);
                }
            });
            ptrLayout.setColorSchemeColors(org.getMainColor());

            listView = (ListView) fragmentView.findViewById(R.id.inboxMessagesListView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String itemType = view.getTag(R.id.inboxListItemType).toString();
                    String messageKey= view.getTag(R.id.inboxListItemId).toString();

                    ArrayList<InboxItem> msgs = new ArrayList<InboxItem>(adapter.filtered);
                    getApplicationManager().setInboxItems(new ArrayList<>(msgs));
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);

                    int idx = -1;
                    for (int i=0; i<msgs.size(); i++){
                        InboxItem m = msgs.get(i);
                        if (m.getType().equals(itemType) && m.getKey().equals(messageKey)){
                            idx = i;
                            break;
                        }
                    }

                    if (idx >= 0) {
                        Intent intent = new Intent(getActivity(), InboxDetailActivity.class);
                        intent.putExtra("MessageType", currentMode);
                        intent.putExtra("idx", idx);
                        if (showSentItems && !currentMode.equals("CommunityInvitation")){
                            intent.putExtra("isSent", true);
                        }

                        startActivity(intent);
                    }
                }
            });

            messagesButton = (RadioButton)fragmentView.findViewById(R.id.inboxButtonMessages);
            messagesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currentMode.equals("InboxMessage")) {
                        currentMode = "InboxMessage";
                        if (menu != null && menu.findItem(R.id.sent) != null){
                            menu.findItem(R.id.sent).setEnabled(true).setVisible(true);
                        }
                        getMessages(true, showSentItems);
                    }
                }
            });

            friendRequestsButton = (RadioButton)fragmentView.findViewById(R.id.inboxButtonFriendRequests);
            friendRequestsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currentMode.equals("FriendRequest")) {
                        currentMode = "FriendRequest";
                        if (menu != null && menu.findItem(R.id.sent) != null){
                            menu.findItem(R.id.sent).setEnabled(true).setVisible(true);
                        }
                        getFriendRequests(true, showSentItems);
                    }
                }
            });

            communityInvitationsButton = (RadioButton)fragmentView.findViewById(R.id.inboxButtonCommunityInvitations);
            communityInvitationsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!currentMode.equals("CommunityInvitation")) {
                        currentMode = "CommunityInvitation";
                        if (menu != null && menu.findItem(R.id.sent) != null){
                            menu.findItem(R.id.sent).setEnabled(false).setVisible(false);
                        }
                        getCommunityInvitations(true);
                    }
                }
            });

            fabCompose.setColorNormal(org.getHlColor());
            fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
            fabCompose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent(getActivity(), InboxMessageComposeActivity.class);
                    startActivity(intent);
                }
            });

            FrameLayout sponsorshipHeader = super.configureSponsorship(inflater, org, null);
            if (sponsorshipHeader != null){
                listView.addHeaderView(sponsorshipHeader);
            }
        } else{
            fragmentView = new View(getActivity());
        }
        return fragmentView;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(!initialLoad) {
            refreshActiveList(false);
        }
        else{
            initialLoad = false;
            refreshActiveList(true);
        }

        cancelNotification(getContext(), Constants.NOTIFICATION_TYPE_INBOX);
    }

    @Override
    public void onPause(){
        cancelTasks();
        super.onPause();
    }

    @Override
    public void setUpView() {
        Organization org = getApplicationManager().getSelectedOrg();
        if (org != null && getActivity() != null) {
            items.clear();
            if (currentMode.equals("InboxMessage")){
                items.addAll(inboxMessages);
            }
            else if (currentMode.equals("FriendRequest")){
                items.addAll(friendRequests);
            }
            else if (currentMode.equals("CommunityInvitation")){
                items.addAll(communityInvitations);
            }

            Collections.sort(items, new Comparator<InboxItem>() {
                @Override
                public int compare(InboxItem lhs, InboxItem rhs) {
                    if (lhs.getSortDate()==null){
                        lhs.setSortDate(DateTime.now());
                    }
                    if (rhs.getSortDate()==null){
                        rhs.setSortDate(DateTime.now());
                    }
                    return rhs.getSortDate().compareTo(lhs.getSortDate());
                }
            });

            if (!items.isEmpty()) {
                // Build a sanitized description, only for messages that don't have one yet
                for (InboxItem item : items){
                    if (item instanceof InboxMessage) {
                        InboxMessage msg = (InboxMessage) item;
                        if (msg.getSanitizedDescription() == null || msg.getSanitizedDescription().length() == 0) {
                            String sanitized = msg.getMessage().replace("\n", " ");
                            sanitized = sanitized.replace("&nbsp;", " ");
                            sanitized = sanitized.replace("&gt;", ">");
                            sanitized = sanitized.replace("&lt;", "<");
                            sanitized = sanitized.replace("&quot;", "\"");
                            sanitized = sanitized.replace("&amp;", "&");
                            sanitized = sanitized.trim();
                            if (sanitized.length() > 200) {
                                sanitized = sanitized.substring(0, 200);
                            }
                            msg.setSanitizedDescription(sanitized);
                        }
                    }
                }

                // Add list of messages to the app manager
                getApplicationManager().setInboxItems(items);

                if (adapter == null) {
                    adapter = new InboxAdapter(getActivity(), R.layout.inbox_list_item, items, getApplicationManager().getSelectedOrg());
                    listView.setAdapter(adapter);
                } else {
                    adapter.items = (ArrayList<InboxItem>) items.clone();
                    adapter.filtered = items;
                    adapter.notifyDataSetChanged();
                }
                listView.setVisibility(View.VISIBLE);
                noItems.setVisibility(View.GONE);
            }
            else {
                if (currentMode.equals("InboxMessage")){
                    if (showSentItems) {
                        noItems.setText(R.string.InboxNoItemsSent);
                    }
                    else {
                        noItems.setText(R.string.InboxNoItems);
                    }
                }
                else if (currentMode.equals("FriendRequest")){
                    if (showSentItems) {
                        noItems.setText(R.string.InboxNoItemsFriendRequestsSent);
                    }
                    else {
                        noItems.setText(R.string.InboxNoItemsFriendRequests);
                    }
                }
                else if (currentMode.equals("CommunityInvitation")){
                    noItems.setText(R.string.InboxNoItemsCommunityInvitations);
                }

                noItems.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    private void refreshActiveList(boolean asModal){
        if (currentMode.equals("InboxMessage")){
            getMessages(asModal, showSentItems);
        }
        else if (currentMode.equals("FriendRequest")){
            getFriendRequests(asModal, showSentItems);
        }
        else if (currentMode.equals("CommunityInvitation")){
            getCommunityInvitations(asModal);
        }
    }
    private void getMessages(boolean asModal, boolean showSentMessages){
        if (getActivity() != null) {
            Organization org = getApplicationManager().getSelectedOrg();
            getItemsTask = new GetItemsTask(getActivity(), "InboxMessage", asModal);
            GetItemsTask.Args args = getItemsTask.new Args(org.getTenantCode(), null, null, showSentMessages);
            getItemsTask.execute(args);
        }
    }

    private void getFriendRequests(boolean asModal, boolean showSentRequests){
        if (getActivity() != null) {
            Organization org = getApplicationManager().getSelectedOrg();
            getItemsTask = new GetItemsTask(getActivity(), "FriendRequest", asModal);
            GetItemsTask.Args args = getItemsTask.new Args(org.getTenantCode(), null, null, showSentRequests);
            getItemsTask.execute(args);
        }
    }

    private void getCommunityInvitations(boolean asModal){
        if (getActivity() != null) {
            Organization org = getApplicationManager().getSelectedOrg();
            getItemsTask = new GetItemsTask(getActivity(), "CommunityInvitation", asModal);
            GetItemsTask.Args args = getItemsTask.new Args(org.getTenantCode(), null, null, null);
            getItemsTask.execute(args);
        }
    }


    private void registerDevice(){
        if (getActivity() != null) {
            RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(getActivity());
            RegisterDeviceTask.Args args = registerDeviceTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
                    PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()),
                    totalUnreadItems,
                    getApplicationManager().isBrandedVersion(),
                    getApplicationManager().getAndroidId());
            registerDeviceTask.execute(args);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inbox, menu);
        this.menu = menu;
        try {
            searchMenuItem = menu.findItem(R.id.search);
            SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

            if (sv != null) {
                sv.setQueryHint(getString(R.string.MenuItemSearch));
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (adapter != null && adapter.getFilter() != null) {
                            adapter.getFilter().filter(query);
                            InputMethodManager imm = (InputMethodManager)getApplicationManager().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ptrLayout.getWindowToken(), 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText.length() == 0) {
                            if (adapter != null && adapter.getFilter() != null) {
                                adapter.getFilter().filter(newText);
                            }
                        }
                        return false;
                    }
                });
            }
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    if (adapter != null && adapter.getFilter() != null) {
                        adapter.getFilter().filter("");
                    }
                    return true;
                }
            });
        }
        catch (Exception e){
            Log.e(TAG, "Unable to set up search view: " + e.getMessage());
            if (e.getMessage()==null) {e.printStackTrace();}
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.sent) {
            if (getApplicationManager().isOnline()) {
                showSentItems = !showSentItems;

                if (showSentItems){
                    item.setTitle(getString(R.string.MenuItemViewReceived));
                    item.setTitleCondensed(getString(R.string.MenuItemViewReceivedCond));
                    Toast.makeText(getActivity(), R.string.InboxToastShowingSent, Toast.LENGTH_SHORT).show();
                }
                else{
                    item.setTitle(getString(R.string.MenuItemViewSent));
                    item.setTitleCondensed(getString(R.string.MenuItemViewSentCond));
                    Toast.makeText(getActivity(), R.string.InboxToastShowingReceived, Toast.LENGTH_SHORT).show();
                }
                refreshActiveList(true);
                handled = true;
            }
            else{
                Toast.makeText(getActivity(), R.string.ErrorNoConnection, Toast.LENGTH_SHORT).show();
                handled = true;
            }
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void cancelTasks(){
        if (getItemsTask != null) {getItemsTask.cancel(true); getItemsTask = null; }
    }

    public void setInboxMessages(ArrayList<InboxMessage> inboxMessages){
        this.inboxMessages = inboxMessages;

        if (!showSentItems){
            int unread = 0;
            for (InboxMessage msg : inboxMessages) {
                if (!msg.isRead()) {
                    unread++;
                }
            }

            if (unread != unreadMessages){
                totalUnreadItems += (unread - unreadMessages);
                unreadMessages = unread;

                if (totalUnreadItems < unreadMessages){
                    totalUnreadItems = unreadMessages;
                }

                registerDevice();
            }
        }
    }

    public void setFriendRequests(ArrayList<FriendRequest> friendRequests){
        this.friendRequests = friendRequests;

        if (!showSentItems){
            int unread = friendRequests.size();

            if (unread != unreadFriendRequests){
                totalUnreadItems += (unread - unreadFriendRequests);
                unreadFriendRequests = unread;

                if (totalUnreadItems < unreadFriendRequests){
                    totalUnreadItems = unreadFriendRequests;
                }

                registerDevice();
            }
        }
    }

    public void setCommunityInvitations(ArrayList<CommunityInvitation> communityInvitations){
        this.communityInvitations = communityInvitations;

        if (!showSentItems){
            int unread = communityInvitations.size();

            if (unread != unreadCommunityInvitations){
                totalUnreadItems += (unread - unreadCommunityInvitations);
                unreadCommunityInvitations = unread;

                if (totalUnreadItems < unreadCommunityInvitations){
                    totalUnreadItems = unreadCommunityInvitations;
                }

                registerDevice();
            }
        }
    }



    private class InboxAdapter extends ArrayAdapter<InboxItem> {
        private Context context;
        private int resource;
        private Organization org;
        public ArrayList<InboxItem> items;
        public ArrayList<InboxItem> filtered;
        private Filter filter;

        public InboxAdapter(Context context, int resource, ArrayList<InboxItem> items, Organization selectedOrg) {
            super(context, resource, items);
            this.context = context;
            this.resource = resource;
            this.org = selectedOrg;
            this.filtered = items;
            this.items = (ArrayList<InboxItem>)items.clone();
            filter = new InboxAdapter.InboxFilter();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InboxMessage msg = null;
            FriendRequest fr = null;
            CommunityInvitation ci = null;

            View view;
            RoundedImageView avatar;

            try {
                Object o = getItem(position);
                if (o instanceof InboxMessage) {
                    msg = (InboxMessage) o;
                } else if (o instanceof FriendRequest) {
                    fr = (FriendRequest) o;
                } else if (o instanceof CommunityInvitation) {
                    ci = (CommunityInvitation) o;
                }
            }
            catch (Exception e){
                Log.e(TAG, "Exception caught while attempting to load item: " + e.getMessage());
                if (e.getMessage()==null) {e.printStackTrace();}
                return new View(getActivity()); // Return an empty view
            }

            if (convertView == null) {
                view = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, (LinearLayout)view, true);
            } else {
                view = convertView;
            }

            TextView title = (TextView)view.findViewById(R.id.inboxMessageItemTitle);
            TextView byline = (TextView)view.findViewById(R.id.inboxMessageItemByline);
            TextView body = (TextView)view.findViewById(R.id.inboxMessageItemBody);
            TextView timestamp = (TextView)view.findViewById(R.id.inboxMessageItemTimestamp);
            avatar = (RoundedImageView)view.findViewById(R.id.inboxMessageItemIcon);
            ImageView inviteIcon = (ImageView)view.findViewById(R.id.inboxMessageItemInviteIcon);
            ImageView unread = (ImageView)view.findViewById(R.id.inboxMessageItemUnread);

            if (msg != null){
                title.setText(msg.getSubject());
                title.setTextColor(org.getMainColor());

                if (showSentItems){
                    byline.setText(msg.getToDisplayName());
                }
                else{
                    byline.setText(msg.getFromDisplayName());
                }
                byline.setVisibility(View.VISIBLE);

                if (msg.getSanitizedDescription()!=null && msg.getSanitizedDescription().length()>0){
                    body.setText(Tools.convertHtml(msg.getSanitizedDescription()));
                }
                else {
                    body.setText(Tools.convertHtml(msg.getMessage()));
                }


                if (showSentItems || msg.isRead()) {
                    unread.setVisibility(View.INVISIBLE);
                }
                else {
                    unread.setColorFilter(org.getHlColor());
                    unread.setVisibility(View.VISIBLE);
                }

                inviteIcon.setVisibility(View.INVISIBLE);

                String url;
                if (showSentItems){
                    if (msg.getLinkToRecipientLargeImage()!=null && msg.getLinkToRecipientLargeImage().length()>0 && !msg.getLinkToRecipientLargeImage().equals("null")) {
                        url = msg.getLinkToRecipientLargeImage();
                    }
                    else {
                        url = msg.getLinkToRecipientSmallImage();
                    }
                }
                else{
                    if (msg.getLinkToSenderLargeImage()!=null && msg.getLinkToSenderLargeImage().length()>0 && !msg.getLinkToSenderLargeImage().equals("null")) {
                        url = msg.getLinkToSenderLargeImage();
                    }
                    else {
                        url = msg.getLinkToSenderSmallImage();
                    }
                }

                if (url == null || url.length()==0 || url.equals("null")){
                    avatar.setImageResource(R.drawable.nophoto);
                }
                else {
                    if (msg.isAuthorCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    }
                    else{
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    Picasso.with(getActivity())
                            .load(url)
                            .placeholder(R.drawable.nophoto)
                            .into(avatar);
                }

                // Show the date of when the message was sent
                DateTimeUtils dtu = DateTimeUtils.getInstance(context);

                String friendlyDate="";
                try {
                    friendlyDate = dtu.getTimeDiffString(msg.getSentOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                }
                catch (Exception e){ /* Empty */ }

                if (friendlyDate.length()>0){
                    timestamp.setText(friendlyDate);
                }
                else{
                    timestamp.setText("");
                }

                view.setTag(R.id.inboxListItemType, "InboxMessage");
                view.setTag(R.id.inboxListItemId, msg.getMessageKey());
            }
            else if (fr != null ){
                if (showSentItems){
                    title.setText(getString(R.string.FriendRequestOutgoingSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestOutgoingBodyText).replace("[Name]", fr.getFirstName()));
                }
                else{
                    title.setText(getString(R.string.FriendRequestSubjectLabel).replace("[Name]", fr.getDisplayName()));
                    body.setText(getString(R.string.FriendRequestBodyText).replace("[Name]", fr.getFirstName()));
                }

                byline.setText(fr.getDisplayName());
                byline.setVisibility(View.VISIBLE);

                if (showSentItems) {
                    unread.setVisibility(View.INVISIBLE);
                }
                else {
                    unread.setColorFilter(org.getHlColor());
                    unread.setVisibility(View.VISIBLE);
                }

                inviteIcon.setVisibility(View.VISIBLE);

                String url;
                if (fr.getLinkToLargeImage()!=null && fr.getLinkToLargeImage().length()>0 && !fr.getLinkToLargeImage().equals("null")) {
                    url = fr.getLinkToLargeImage();
                }
                else {
                    url = fr.getLinkToSmallImage();
                }

                if (url == null || url.length()==0 || url.equals("null")){
                    avatar.setImageResource(R.drawable.nophoto);
                }
                else {
                    if (fr.isSenderCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    }
                    else{
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    Picasso.with(getActivity())
                            .load(url)
                            .placeholder(R.drawable.nophoto)
                            .into(avatar);
                }

                // Show the date of when the request was sent
                DateTimeUtils dtu = DateTimeUtils.getInstance(context);

                String friendlyDate="";
                try {
                    friendlyDate = dtu.getTimeDiffString(fr.getInvitedOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                }
                catch (Exception e){ /* Empty */ }

                if (friendlyDate.length()>0){
                    timestamp.setText(friendlyDate);
                }
                else{
                    timestamp.setText("");
                }

                view.setTag(R.id.inboxListItemType, "FriendRequest");
                view.setTag(R.id.inboxListItemId, fr.getFriendRequestRecordKey());
            }
            else if (ci != null ){
                title.setText(getString(R.string.CommunityInvitationSubjectLabel));
                byline.setVisibility(View.GONE);
                body.setText(Tools.convertHtml(ci.getInvitationText()));

                unread.setColorFilter(org.getHlColor());
                unread.setVisibility(View.VISIBLE);

                inviteIcon.setVisibility(View.VISIBLE);

                String url;
                if (ci.getLinkToInvitedByLargeImage()!=null && ci.getLinkToInvitedByLargeImage().length()>0 && !ci.getLinkToInvitedByLargeImage().equals("null")) {
                    url = ci.getLinkToInvitedByLargeImage();
                }
                else {
                    url = ci.getLinkToInvitedBySmallImage();
                }

                if (url == null || url.length()==0 || url.equals("null")){
                    avatar.setImageResource(R.drawable.nophoto);
                }
                else {
                    if (ci.isSenderCompany()) {
                        avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        avatar.setOval(false);
                    }
                    else{
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setOval(true);
                    }

                    Picasso.with(getActivity())
                            .load(url)
                            .placeholder(R.drawable.nophoto)
                            .into(avatar);
                }

                // Show the date of when the invitation was sent
                DateTimeUtils dtu = DateTimeUtils.getInstance(context);

                String friendlyDate="";
                try {
                    friendlyDate = dtu.getTimeDiffString(ci.getInvitedOn().withZone(DateTimeZone.getDefault()).getMillis(), false);
                }
                catch (Exception e){ /* Empty */ }

                if (friendlyDate.length()>0){
                    timestamp.setText(friendlyDate);
                }
                else{
                    timestamp.setText("");
                }

                view.setTag(R.id.inboxListItemType, "CommunityInvitation");
                view.setTag(R.id.inboxListItemId, ci.getCommunityInvitationKey());
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            if (this.filter == null){
                this.filter = new InboxFilter();
            }
            return this.filter;
        }

        private class InboxFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                CharSequence sequence = constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (sequence != null && sequence.toString().length() > 0) {
                    ArrayList<InboxItem> filt = new ArrayList<InboxItem>();
                    ArrayList<InboxItem> lItems = new ArrayList<InboxItem>();

                    synchronized (this) {
                        lItems.addAll(items);
                    }

                    for (int i = 0, l = lItems.size(); i < l; i++) {
                        InboxItem m = lItems.get(i);
                        if (m.toString().contains(sequence)) {
                            filt.add(m);
                        }
                    }

                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (this) {
                        result.values = items;
                        result.count = items.size();
                    }
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (ArrayList<InboxItem>) results.values;
                InboxAdapter.this.notifyDataSetChanged();
                InboxAdapter.this.clear();

                for (int i = 0, l = filtered.size(); i < l; i++){
                    InboxAdapter.this.add(filtered.get(i));
                }

                InboxAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    public class GetItemsTask extends AsyncTask<GetItemsTask.Args, Void, NetworkResponse> {
        private Context context;
        private String itemType;
        private boolean asModal;

        public GetItemsTask(Context context, String itemType, boolean asModal){
            this.context = context;
            this.itemType = itemType;
            this.asModal = asModal;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            if (asModal && getActivity() != null){
                LoadingDialog.newInstance(getString(R.string.DialogMessageLoading)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            }
        }
        @Override
        protected NetworkResponse doInBackground(Args... params) {
            GetItemsTask.Args args = params[0];

            if (itemType.equals("InboxMessage")){
                return NetworkManager.getInstance().getInboxMessages(context, args.tenantCode, args.firstRecord, args.maxRecords, args.showSent);
            }
            else if (itemType.equals("FriendRequest")){
                return NetworkManager.getInstance().getFriendRequests(context, args.tenantCode, args.showSent);
            }
            else if (itemType.equals("CommunityInvitation")){
                return NetworkManager.getInstance().getCommunityInvitations(context, args.tenantCode);
            }
            else {
                return new NetworkResponse(false);
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() != null) {
                // Try to fetch the activity's existing LoadingDialog
                LoadingDialog d = (LoadingDialog) getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag("LoadingDialog");

                // Close the LoadingDialog
                if (d != null && d.getActivity() != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                }

                if (response.success) {
                    try {
                        // Set retrieved message list
                        if (itemType.equals("InboxMessage")) {
                            setInboxMessages((ArrayList<InboxMessage>) response.data);
                        } else if (itemType.equals("FriendRequest")) {
                            setFriendRequests((ArrayList<FriendRequest>) response.data);
                        } else if (itemType.equals("CommunityInvitation")) {
                            setCommunityInvitations((ArrayList<CommunityInvitation>) response.data);
                        }
                        setUpView();
                    }
                    catch (Exception e){
                        setUpView();
                    }
                } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
                    ((BaseActivity) getActivity()).promptForLogin(getActivity());
                } else {
                    Log.e(TAG, "GetMessagesTask failed: " + response.message);
                    setUpView();
                }

                ptrLayout.setRefreshing(false);
            }
        }

        protected class Args {
            public String tenantCode;
            public Integer firstRecord;
            public Integer maxRecords;
            public Boolean showSent;

            public Args(String tenantCode, Integer firstRecord, Integer maxRecords, Boolean showSent){
                this.tenantCode = tenantCode;
                this.firstRecord = firstRecord;
                this.maxRecords = maxRecords;
                this.showSent = showSent;
            }
        }
    }

    public class RegisterDeviceTask extends AsyncTask<RegisterDeviceTask.Args, Void, NetworkResponse> {
        private Context context;

        public RegisterDeviceTask(Context context){
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            Args args = params[0];
            return NetworkManager.getInstance().registerForNotifications(context, args.tenantCode, args.contactKey, args.unreadMessageCount, args.isBranded, args.androidId);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() != null) {
                if (response.success) {
                    Log.d(TAG, "RegisterDeviceTask succeeded");
                } else {
                    Log.e(TAG, "RegisterDeviceTask failed: " + response.message);
                }
            }
        }

        public class Args{
            public String tenantCode;
            public String contactKey;
            public int unreadMessageCount;
            public boolean isBranded;
            public String androidId;

            public Args(String tenantCode, String contactKey, int unreadMessageCount, boolean isBranded, String androidId){
                this.tenantCode = tenantCode;
                this.contactKey = contactKey;
                this.unreadMessageCount = unreadMessageCount;
                this.isBranded = isBranded;
                this.androidId = androidId;
            }
        }
    }
}
