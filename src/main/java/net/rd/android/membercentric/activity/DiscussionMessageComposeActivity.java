/*
 * Lets a member write a new discussion post or a reply and send it to the server. The intent
 * extras pick the mode in onCreate: no discussion key, or the key all, shows a spinner of
 * communities; a key alone posts to that discussion; a post key makes it a reply, to the sender or
 * to the discussion, with the subject prefixed RE:. The send menu item checks the fields and asks
 * for confirmation, then sendMessage builds the arguments and SendMessageTask posts them behind a
 * loading dialog. Success flags the discussion list for refresh and closes the screen, and the up
 * button asks before discarding typed text.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.SpinnerItem;

public class DiscussionMessageComposeActivity extends BaseActivity {
	
	private static final String TAG = "MessageComposeActivity";
	/**
	 * populateSpinner treats a community with this discussion key the same as one with a null or
	 * empty key.
	 */
	private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000"; 
	
	/**
	 * Built by populateSpinner. Each item pairs a discussion name with its key, and sendMessage
	 * reads the key of the selected item as the target.
	 */
	private ArrayList<SpinnerItem> spinnerItems; 
	private Spinner spinner; 
	
	/**
	 * These are looked up only when a selected org exists. The send checks and the discard check
	 * both read them.
	 */
	private EditText etSubject, etBody;
	
	private SendMessageTask sendMessageTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_compose_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Removes the toolbar shadow on Lollipop and later, where setElevation is available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { toolbar.setElevation(0f); }
		setSupportActionBar(toolbar);
        
		Organization org = getApplicationManager().getSelectedOrg();
        if(org != null) {
        	
        	ActionBar ab = getSupportActionBar();
			setUpActionBar(ab, getTitle().toString(), org.getLongName(), org.getMainColor(), true);

        	LinearLayout header = (LinearLayout) findViewById(R.id.composeHeader);
        	header.setBackgroundColor(org.getMainColor());
        	
        	//Initialize the view properties
        	TextView actionType = (TextView) findViewById(R.id.composeActionType);
        	TextView actionTarget = (TextView) findViewById(R.id.composeActionTarget);
        	
        	spinner = (Spinner)findViewById(R.id.composeTargetSpinner);
        	
    		etSubject = (EditText) findViewById(R.id.composeSubject);
    		etBody = (EditText) findViewById(R.id.composeText);
        	
        	
        	//Determine if we should show the spinner
    		String discussionKey = getIntent().getStringExtra("DiscussionKey");
        	String discussionName = getIntent().getStringExtra("DiscussionName");
        	String discussionPostKey = getIntent().getStringExtra("DiscussionPostKey");
        	String messageSubject = getIntent().getStringExtra("Subject");
        	String authorName = getIntent().getStringExtra("AuthorName");
        	
        	// Null or all means the member picks the target community. The action target line
        	// shows the loading text until populateSpinner hides it and shows the spinner.
        	if(discussionKey == null || discussionKey.equals("all")){
        		//Always show the spinner for posts to all communities. 
        		actionType.setText(getString(R.string.ComposePostingAMessageTo));
        		actionTarget.setText(getString(R.string.DialogMessageLoadingCommunities));
        		populateSpinner();
        	} else {
        		// Without a post key, this is a new post to the discussion named in the intent.
        		if(discussionPostKey == null) {
        			//Posting a new message to community
        			actionType.setText(getString(R.string.ComposePostingAMessageTo));
        			actionTarget.setText(discussionName);
        			actionTarget.setVisibility(View.VISIBLE);
        		} else {
        			//Replying to a message
        			if(getIntent().getBooleanExtra("ReplyToSender", false) && authorName != null) {
        				//Replying to a message to a sender
        				actionType.setText(getString(R.string.ComposeReplyingTo));
            			actionTarget.setText(authorName);
            			actionTarget.setVisibility(View.VISIBLE);
        			} else {
        				//Replying to a message in a forum or community
        				actionType.setText(getString(R.string.ComposeReplyingTo));
            			actionTarget.setText(discussionName);
            			actionTarget.setVisibility(View.VISIBLE);
        			}
        			
        			//Put "RE:" at the beginning of the subject if it is not already there
        			EditText subject = (EditText) findViewById(R.id.composeSubject);
        			// Reply mode needs the Subject extra, because startsWith on null throws. The
        			// test is case-sensitive: Meeting becomes RE:Meeting, RE:Meeting stays as it
        			// is, and Re:Meeting becomes RE:Re:Meeting.
        			if(!messageSubject.startsWith("RE:")) {
        				subject.setText("RE:" + messageSubject);
        			} else{
        				subject.setText(messageSubject);
        			}
        		}
        	}
        }
    }
    
    private void displaySendConfirmation(){
    	
    	YesNoDialog dialog = YesNoDialog.newInstance(this, 0, getString(R.string.DialogMessageSendMessageConfirmationTitle), getString(R.string.DialogMessageSendMessageConfirmation), getString(android.R.string.yes), getString(android.R.string.no));
		dialog.setYesNoDialogListener(new YesNoDialogListener(){
			@Override
			public void onPositiveActionSelected() {
				// Yes starts the send; no leaves the draft open and untouched.
				sendMessage();
			}

			@Override
			public void onNegativeActionSelected() {
				//Do nothing
			}
			
		});
		dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }
    
    private void displayCancelConfirmation(){
    	
    	//Don't display the dialog if the user hasn't started typing
    	if(etSubject.getText().length() == 0 && etBody.getText().length() == 0) {
    		DiscussionMessageComposeActivity.this.finish();
    	} else {
	    	YesNoDialog dialog = YesNoDialog.newInstance(this, 0, getString(R.string.DialogCancelConfirmationTitle), getString(R.string.DialogCancelConfirmationMessage), getString(android.R.string.yes), getString(android.R.string.no));
			dialog.setYesNoDialogListener(new YesNoDialogListener(){
				@Override
				public void onPositiveActionSelected() {
					// If the dialog cannot be found or dismissed, the failure is only logged and
					// the activity still finishes.
					try{
		    			YesNoDialog f = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
		    			if(f != null){
		    				f.dismiss();
		    			}
		    		}catch(Exception e){
		    			Log.w(TAG, "Could not close dialog fragment");
		    		}
		    		DiscussionMessageComposeActivity.this.finish();
				}
	
				@Override
				public void onNegativeActionSelected() {
					try{
		    			YesNoDialog f = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
		    			if(f != null){
		    				f.dismiss();
		    			}
		    		}catch(Exception e){
		    			Log.w(TAG, "Could not close dialog fragment");
		    		}
				}
				
			});
			dialog.show(getSupportFragmentManager(), "YesNoDialog");
    	}
    }
    
    private void sendMessage(){
    	// The fields are read by id again. The local etBody hides the field of the same name but
    	// refers to the same view.
    	EditText etSub = (EditText) findViewById(R.id.composeSubject);
		EditText etBody = (EditText) findViewById(R.id.composeText);
		
		String subject = etSub.getText().toString();
		String body = etBody.getText().toString();
		String discussionKey = getIntent().getStringExtra("DiscussionKey");
		String discussionPostKey = getIntent().getStringExtra("DiscussionPostKey");
		Organization org = getApplicationManager().getSelectedOrg();
		
		//This is a post to all
		String discKey;
		// The spinner's choice overrides the intent key only when its value is non-empty. In the
		// other modes the spinner has no adapter, so getSelectedItem returns null and getValue
		// throws; the catch absorbs this and the intent key is sent.
		try{ 
			discKey = ((SpinnerItem)spinner.getSelectedItem()).getValue();
			if(discKey != null && discKey.length() > 0)
				discussionKey = discKey;
		}catch(Exception e){ 
			//Do nothing, key is already set. 
		}
		
		sendMessageTask = new SendMessageTask(this);
		// ReplyToSender defaults to false when absent, so a reply without it goes to the
		// discussion.
		SendMessageTask.Args args = sendMessageTask.new Args(org.getTenantCode(), subject, body, discussionKey, discussionPostKey, getIntent().getBooleanExtra("ReplyToSender", false));
		sendMessageTask.execute(args);
    }
    
    private class SendMessageTask extends AsyncTask<SendMessageTask.Args, Void, NetworkResponse> {
		private Context context;
		
		public SendMessageTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown under the tag LoadingDialog, which onPostExecute uses to find and remove it.
			LoadingDialog.newInstance(getString(R.string.DialogMessageSendingMessage)).show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected NetworkResponse doInBackground(Args... params) {
			Args args = params[0];
			return NetworkManager.getInstance().postDiscussionMessage(context, args.tenantCode, args.subject, args.body, args.discussionKey, args.inReplyToDiscussionPostKey, args.replyToSenderOnly);
		}

		@Override
		protected void onPostExecute(NetworkResponse response) {
			super.onPostExecute(response);
			
			//Dismiss the dialog that was created by this async task
	    	LoadingDialog d = (LoadingDialog) getSupportFragmentManager().findFragmentByTag("LoadingDialog");
	    	// The dialog is removed only while it is still attached. commitAllowingStateLoss
	    	// avoids the exception that commit throws once state has been saved.
	    	if(d != null && d.getActivity() != null)
	    		getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
			if(response.success){
				
				//Set the flag to refresh the discussion list
				getApplicationManager().setRefreshDiscussionList(true);
				
				DiscussionMessageComposeActivity.this.finish();
			}else if(!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))){
	    		promptForLogin(DiscussionMessageComposeActivity.this);
	    	}else{
				Toast.makeText(DiscussionMessageComposeActivity.this, getString(R.string.ErrorUnableToSendMessage), Toast.LENGTH_LONG).show();
			}
		}
		 
		public class Args{
			public String tenantCode;
			public String subject;
			public String body;
			public String discussionKey;
			public String inReplyToDiscussionPostKey;
			/**
			 * Autoboxed from the primitive read in sendMessage, so it is never null here.
			 */
			public Boolean replyToSenderOnly;
			
			public Args(String tenantCode, String subject, String body, String discussionKey, String replyKey, Boolean replyToSenderOnly){
				this.tenantCode = tenantCode;
				this.subject = subject;
				this.body = body;
				this.discussionKey = discussionKey;
				this.inReplyToDiscussionPostKey = replyKey;
				this.replyToSenderOnly = replyToSenderOnly;
			}
		}
	}
    
    /**
     * The loop needs getMyCommunities to return a list, not null. Only communities with a usable
     * discussion key become items, so the spinner can be empty; the send check then finds no
     * selection and asks the member to choose a community.
     */
    private void populateSpinner(){
		spinnerItems = new ArrayList<SpinnerItem>();
		List<Community> communities = getApplicationManager().getMyCommunities();
		for(Community community : communities) {
			//Make sure the community is subscribed to the discussion: 
			if(community.getDiscussionKey() != null && community.getDiscussionKey().length() > 0 && !community.getDiscussionKey().equals(EMPTY_GUID)){
				spinnerItems.add(new SpinnerItem(community.getDiscussionName(), community.getDiscussionKey()));
			}
		}
		// spinner_item lays out the closed spinner and the platform layout draws the drop-down
		// rows. ArrayAdapter shows each item through its toString.
		ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, R.layout.spinner_item, spinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		//Change visibility of views
		TextView actionTarget = (TextView) findViewById(R.id.composeActionTarget);
		actionTarget.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_compose, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so both up and send report the event as consumed even when a check stops
        // the send.
        boolean handled = true;
        if(item.getItemId() == android.R.id.home){
        	displayCancelConfirmation();
        }else if(item.getItemId() == R.id.send){
        	
        	//Get the params and do the send
        	String subject = etSubject.getText().toString();
			String msg = etBody.getText().toString();
			
			// The checks run body first, then subject, then target. Each failure shows one toast
			// and stops the send.
			if(msg == null || msg.length() == 0){
        		Toast.makeText(DiscussionMessageComposeActivity.this, getString(R.string.ErrorEnterAMessage), Toast.LENGTH_SHORT).show();
			}else if(subject == null || subject.length() == 0){
				Toast.makeText(DiscussionMessageComposeActivity.this, getString(R.string.ErrorEnterASubject), Toast.LENGTH_SHORT).show();
			}else{
				String discKey = getIntent().getStringExtra("DiscussionKey");
    			if(discKey == null || discKey.equals("all")){
    				//This is a post to all
    				SpinnerItem selectedItem = (SpinnerItem) spinner.getSelectedItem();
    				String selectedKey = null;
    				if(selectedItem != null)
    					selectedKey = selectedItem.getValue();
        			
        			if(selectedKey == null || selectedKey.length() == 0){
        				Toast.makeText(DiscussionMessageComposeActivity.this, getString(R.string.ErrorChooseACommunity), Toast.LENGTH_SHORT).show();
        			}else{
        				displaySendConfirmation();
        			}
    			}else{
    				displaySendConfirmation();
    			}
			}
        } else {
    		handled = super.onOptionsItemSelected(item);
    	}
        return handled;
    }
	
	@Override
	protected void cancelTasks(){
		if(sendMessageTask != null){
			sendMessageTask.cancel(true);
			sendMessageTask = null;
		}
		super.cancelTasks();
	}
}
