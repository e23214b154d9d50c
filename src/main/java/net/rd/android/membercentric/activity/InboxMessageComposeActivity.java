/*
 * Lets the user write an inbox message, either a reply to an existing message or a new message to
 * a contact, and sends it in the background. onCreate fills the header and fields from intent
 * extras. The recipient can be changed through a person picker, whose result arrives in
 * onActivityResult. Send is checked in onOptionsItemSelected and confirmed through a YesNoDialog,
 * then handed to SendMessageTask, which shows a loading dialog, calls NetworkManager off the main
 * thread and finishes the screen on success. The task is cancelled in onPause, so leaving the
 * screen abandons a send in progress.
 */
package net.rd.android.membercentric.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;

public class InboxMessageComposeActivity extends BaseActivity {
	private final static String TAG = "InboxCompAct";
    /**
     * Links the picker's result back in onActivityResult; results with any other request code are
     * ignored there.
     */
    private static final int PICKER_REQUEST_CODE = 101;
        
    /**
     * A non-empty messageKey means reply mode. contactKey holds the recipient of a new message and
     * can be replaced by the picker.
     */
    private String messageKey = null;
    private String contactKey = null;

	private TextView actionType;
	private TextView actionTarget;
	private Button chooseRecipient;
	private EditText etSubject;
	private EditText etBody;
	
	/**
	 * Kept so cancelTasks can cancel a running send; null when none has started or after
	 * cancellation.
	 */
	private SendMessageTask sendMessageTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.inbox_message_compose_activity);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Elevation can only be set from Lollipop on; zero removes the toolbar's shadow above the
        // header, which is painted the same organization color just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	toolbar.setElevation(0);
        }
        setSupportActionBar(toolbar);
        
        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization none of the views are bound and every view field stays
        // null; onOptionsItemSelected checks etSubject for this case.
        if (org != null) {
	        ActionBar ab = getSupportActionBar();
	        setUpActionBar(ab, getTitle().toString(), org.getLongName(), org.getMainColor(), true);
	        
	        LinearLayout header = (LinearLayout) findViewById(R.id.composeHeader);
	        header.setBackgroundColor(org.getMainColor());
        
	        chooseRecipient = (Button) findViewById(R.id.composeChooseRecipient);
	        chooseRecipient.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                // The picker is started in picker mode with a task type; onActivityResult
	                // reads the chosen contact from its ContactKey and ContactName extras.
	                Intent intent = new Intent(InboxMessageComposeActivity.this, PersonPickerActivity.class);
	                intent.putExtra("PickerMode", true);
	                intent.putExtra("TaskType", "SendDirectMessage");	                
	                startActivityForResult(intent, PICKER_REQUEST_CODE);
				}
			});
	        
	        actionType = (TextView) findViewById(R.id.composeActionType);
	        actionTarget = (TextView) findViewById(R.id.composeActionTarget);
	        etSubject = (EditText) findViewById(R.id.composeSubject);
	        etBody = (EditText) findViewById(R.id.composeText);
	        
	        // Read once here; the send branch of onOptionsItemSelected reads MessageKey again from
	        // the same intent.
	        messageKey = getIntent().getStringExtra("MessageKey");
	        contactKey = getIntent().getStringExtra("ContactKey");
	        
	        String messageSubject = getIntent().getStringExtra("Subject");
	        String recipientName = getIntent().getStringExtra("RecipientName");
			String subject = getIntent().getStringExtra("Subject");
			String body = getIntent().getStringExtra("Body");
	        
	        // Reply mode: the target is fixed to RecipientName and the picker button is hidden, so
	        // contactKey cannot change.
	        if (messageKey != null && messageKey.length() > 0) {
	        	actionType.setText(getString(R.string.ComposeReplyingTo));
	        	
	        	actionTarget.setText(recipientName);
	        	actionTarget.setVisibility(View.VISIBLE);

	        	chooseRecipient.setVisibility(View.GONE);
		        
		        // Add "RE: " prefix to message subject  
		        if (!messageSubject.startsWith("RE: ")) {
		        	// The check is case-sensitive: "RE: Dues" is kept as it is, while "Re: Dues"
		        	// becomes "RE: Re: Dues".
		        	etSubject.setText("RE: " + messageSubject);
		        } else {
		        	etSubject.setText(messageSubject);
		        }
		        
		        if (body != null) {
		        	etBody.setText(body);
		        }
		        
	        } else {
		        // New-message mode: the picker stays available, and the header names a recipient
		        // only when both a contact key and a name were passed.
		        actionType.setText(getString(R.string.ComposeSendingAMessageTo));
		        		        
		        chooseRecipient.setVisibility(View.VISIBLE);
		        
		        if (contactKey != null && contactKey.length() > 0) {
			        if (recipientName != null && recipientName.length() > 0) {
			        	actionTarget.setText(recipientName);
			        	actionTarget.setVisibility(View.VISIBLE);
			        } else {
			        	// A key without a name switches the header to wording with no target
			        	// instead of showing an empty name.
			        	actionType.setText(getString(R.string.ComposeSendingAMessage));
			        	actionTarget.setVisibility(View.GONE);
			        }
		        } else {
		        	actionTarget.setVisibility(View.GONE);	
		        }
		        
		        if (subject != null) {
		        	etSubject.setText(subject);
		        }
		        
		        if (body != null) {
		        	etBody.setText(body);
		        }
	        }
        }
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "onPause()");
		// Cancelling here means a send still running when the screen pauses is abandoned and its
		// result handler does not run.
		cancelTasks();
		
		super.onPause();
	}
    
    /**
     * Only Yes starts sendMessage. Both answers remove the dialog by its tag.
     */
    private void displaySendConfirmation() {
  		YesNoDialog dialog = YesNoDialog.newInstance(this, 0, getString(R.string.DialogMessageSendMessageConfirmationTitle), getString(R.string.DialogMessageSendMessageConfirmation), getString(android.R.string.yes), getString(android.R.string.no));
		dialog.setYesNoDialogListener(new YesNoDialogListener() {
			public void onPositiveActionSelected() {
				 YesNoDialog d = (YesNoDialog)getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				 if (d != null && d.getActivity() != null) {
					 // commitAllowingStateLoss lets the removal go through even after the activity
					 // has saved its state, where a plain commit would throw.
					 getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				 }
				 
				 sendMessage();
			}
			
			public void onNegativeActionSelected() {
				 YesNoDialog d = (YesNoDialog)getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				 if (d != null && d.getActivity() != null) {
					 getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
				 }
			}
		});
		dialog.show(getSupportFragmentManager(), "YesNoDialog");
    }
    
    private void displayCancelConfirmation() {
		// With nothing typed there is nothing to lose, so the screen closes without asking.
		if (etSubject.getText().length() == 0 && etBody.getText().length() == 0) {
			this.finish();
		} else {
	  		YesNoDialog dialog = YesNoDialog.newInstance(this, 0, getString(R.string.DialogCancelConfirmationTitle), getString(R.string.DialogCancelConfirmationMessage), getString(android.R.string.yes), getString(android.R.string.no));
			dialog.setYesNoDialogListener(new YesNoDialogListener() {
				public void onPositiveActionSelected() {
					// A failure to dismiss is logged and ignored, so Yes still finishes the
					// activity.
					try {
						 YesNoDialog f = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						 if (f != null) {
							 f.dismiss();
						 }
					 } catch (Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					 }
					 
					InboxMessageComposeActivity.this.finish();
				}
				
				public void onNegativeActionSelected() {
					try {
						 YesNoDialog f = (YesNoDialog) getSupportFragmentManager().findFragmentByTag("YesNoDialog");
						 if (f != null) {
							 f.dismiss();
						 }
					 } catch (Exception e) {
						Log.w(TAG, "Could not close dialog fragment");
					 }					
				}
			});
			dialog.show(getSupportFragmentManager(), "YesNoDialog");
		}
    }
    
    /**
     * Reads the field text and the organization's tenant code at send time, so edits made before
     * confirming are included. It relies on a selected organization, which holds whenever
     * etSubject was bound.
     */
    private void sendMessage() {
		String subject = etSubject.getText().toString();
		String body = etBody.getText().toString();
		Organization org = getApplicationManager().getSelectedOrg();

		sendMessageTask = new SendMessageTask(this);
		// Args is an inner class of SendMessageTask, so it is created through the task instance.
		SendMessageTask.Args args = sendMessageTask.new Args(org.getTenantCode(), subject, body, contactKey, messageKey);
		// Each send builds a fresh task, because an AsyncTask instance can be executed only once.
		sendMessageTask.execute(args);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.message_compose, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch except those that hand the item to super reports it as handled, even when
		// only a toast is shown.
		boolean result = true;
		
		// Without a selected organization the fields were never bound and the screen is closing
		if (etSubject == null) {
			result = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == android.R.id.home) {
	        displayCancelConfirmation();
		} else if (item.getItemId() == R.id.send) {
			String subject = etSubject.getText().toString();
			String msg = etBody.getText().toString();
			
			if (msg != null && msg.length() > 0) {
				if (subject != null && subject.length() > 0) {
			        // Re-reading the extra restores reply mode from the intent, whatever the field
			        // held before.
			        messageKey = getIntent().getStringExtra("MessageKey");
			        
			        if (messageKey != null && messageKey.length() > 0) {
						displaySendConfirmation();
			        } else {
			        	// Send to contact
			        	if (contactKey != null && contactKey.length() > 0) {
							displaySendConfirmation();
			        	} else {
			        		// Ask to pick a contact
							Toast.makeText(this, getString(R.string.ErrorChooseARecipient), Toast.LENGTH_SHORT).show();		        		
			        	}
			        }
				} else {
					Toast.makeText(this, getString(R.string.ErrorEnterASubject), Toast.LENGTH_SHORT).show();		
				}
			} else {
				Toast.makeText(this, getString(R.string.ErrorEnterAMessage), Toast.LENGTH_SHORT).show();
			}		
		} else {
        	result = super.onOptionsItemSelected(item);
        }
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick, or a result with no contact key, leaves the current recipient
		// unchanged.
		if (requestCode == PICKER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String chosenContactKey = intent.getStringExtra("ContactKey");
				
				if (chosenContactKey != null && chosenContactKey.length() > 0) {
					contactKey = chosenContactKey;
					
					String contactName = intent.getStringExtra("ContactName");
					// A null ContactName shows an empty target while the new key is still used.
					actionTarget.setText(contactName);
					actionTarget.setVisibility(View.VISIBLE);
				}
			} 
		} 
	}
	
	@Override
	protected void cancelTasks() {
		if (sendMessageTask != null) {
			sendMessageTask.cancel(true);
			sendMessageTask = null;
		}

		super.cancelTasks();
	}

    /**
     * Runs one send. The loading dialog is shown on the main thread before the request, the
     * network call runs in the background, and on the main thread afterwards the dialog is removed
     * and the outcome reported.
     */
    private class SendMessageTask  extends AsyncTask<SendMessageTask.Args, Void, NetworkResponse> {
    	/**
    	 * The context handed to NetworkManager; it is the activity itself, held for the task's
    	 * lifetime.
    	 */
    	private Context context;

    	public SendMessageTask(Context context) {
        	this.context = context;
        }

        @Override
        protected void onPreExecute () {
        	super.onPreExecute();
        	
   		 	 LoadingDialog.newInstance(getString(R.string.DialogMessageSendingMessage)).show(getSupportFragmentManager(), "LoadingDialog");
        }
        
        @Override
        protected NetworkResponse doInBackground (Args... params) {
        	// Only the first Args is used; sendMessage always passes exactly one.
        	Args args = params[0];   

            return NetworkManager.getInstance().sendInboxMessage(context, args.tenantCode, args.subject, args.body, args.contactKey, args.messageKey);
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
   		 	 
   		 	// The loading dialog is looked up by the tag it was shown with and removed with state
   		 	// loss allowed, since the activity may have saved its state while the request ran.
   		 	LoadingDialog d = (LoadingDialog)getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (d != null && d.getActivity() != null) {
				 getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
			}
			
            if (response.success) {
				Toast.makeText(InboxMessageComposeActivity.this, R.string.ComposeMessageToastSent, Toast.LENGTH_SHORT).show();
           		InboxMessageComposeActivity.this.finish();
            } else {
            	// A failure whose message matches the invalid-credentials text prompts for login.
            	// Any other failure, including one with a null message, shows a generic error and
            	// leaves the screen open with the text intact.
            	if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
            		promptForLogin(InboxMessageComposeActivity.this);
            	} else {
                    Toast.makeText(InboxMessageComposeActivity.this, getString(R.string.ErrorUnableToSendMessage), Toast.LENGTH_LONG).show();
            	}
            }
        }
        
		/**
		 * Holds everything the background call needs, so doInBackground never reads views off the
		 * main thread.
		 */
		public class Args{
			public String tenantCode;
			public String subject;
			public String body;
			public String contactKey;
			public String messageKey;
			
			public Args(String tenantCode, String subject, String body, String contactKey, String messageKey) {
				this.tenantCode = tenantCode;
				this.subject = subject;
				this.body = body;
				this.contactKey = contactKey;
				this.messageKey = messageKey;
			}
		}
    }
}
