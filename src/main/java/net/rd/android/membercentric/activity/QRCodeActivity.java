/*
 * Shows the signed-in user's own contact key for the selected organization as a QR code, and lets
 * them scan another member's code to send a contact request. The scan button starts the ZXing
 * scanner. onActivityResult stores the trimmed text in lastScannedData, and onResume hands it to
 * checkScanResults, which sorts it into a bare dashed key, a URL that may hold one, or invalid
 * input. A key found that way runs a chain of tasks: GetProfileTask resolves the name,
 * CheckContactsTask loads the contact list, and then either a dialog offers the existing contact's
 * profile or SendFriendRequestTask sends the request. The scanned text and name live in fields
 * shared by these steps and are cleared in onPause.
 */
package net.rd.android.membercentric.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeActivity extends BaseActivity
{
	private static final String TAG = "QRCodeActivity";

	/**
	 * Width and height in pixels, used both for the matrix requested from the encoder and for the
	 * bitmap it is copied into.
	 */
	private static final int QR_CODE_SIZE = 300;

	private Button btnScan;
	private ImageView myQrCode;
	private TextView scanButtonHelpText;

	/**
	 * Holds the rendered code; onCreate only builds it while this is null, and it stays null if
	 * encoding fails.
	 */
	private Bitmap qrCode = null;
	/**
	 * Replaced by each successful CheckContactsTask and searched by isInContactList.
	 */
	private ArrayList<Person> cachedContacts = new ArrayList<>();

	/**
	 * Trimmed text of the most recent scan, set in onActivityResult and read in checkScanResults.
	 * The dialog callbacks check it is still non-null before acting.
	 */
	private String lastScannedData = null;
	/**
	 * Name resolved by GetProfileTask, substituted for "[Name]" in the already-a-contact dialog
	 * and in the request-sent help text.
	 */
	private String lastScannedContactName = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qr_code_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// All view lookups happen inside this check, so with no selected organization the view
		// fields stay null; onResume makes the same check before touching btnScan.
		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null)
		{
			ActionBar ab = getSupportActionBar();
			setUpActionBar(ab, getTitle().toString(), org.getMainColor());

			myQrCode = (ImageView)findViewById(R.id.myQrCode);
			btnScan = (Button)findViewById(R.id.btnScan);
			scanButtonHelpText = (TextView)findViewById(R.id.scanButtonHelpText);

			PackageManager pm = getPackageManager();
			// Scanning needs at least one camera; when neither a back nor a front camera exists,
			// the button is hidden and the help text explains why.
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false &&
				pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) == false)
			{
				btnScan.setVisibility(View.GONE);
				scanButtonHelpText.setText(getString(R.string.QRCodeNoCameraHelpText));
			}
			else
			{
				btnScan.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The scanned key has to be looked up on the server, so the scanner is not
						// launched while offline.
						if (getApplicationManager().isOnline() == false)
						{
							Toast.makeText(QRCodeActivity.this, R.string.QRCodeNoConnection, Toast.LENGTH_LONG).show();
						}
						else
						{
							new IntentIntegrator(QRCodeActivity.this).initiateScan();
						}
					}
				});

				// Tints the button with the organization's highlight colour; onResume applies the
				// tint again.
				btnScan.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
			}

			if (qrCode == null)
			{
				QRCodeWriter qrCodeWriter = new QRCodeWriter();
				try
				{
					// Encodes this tenant's self contact key; checkScanResults compares scanned
					// keys with the same value to detect self-scans.
					BitMatrix matrix = qrCodeWriter.encode(PreferencesManager.getSelfContactKey(this, org.getTenantCode()), BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);

					qrCode = Bitmap.createBitmap(QR_CODE_SIZE, QR_CODE_SIZE, Bitmap.Config.ARGB_8888);

					// Copies every module of the matrix into one pixel, with i as x and j as y:
					// black where the module is set, white elsewhere.
					for (int i = 0; i < QR_CODE_SIZE; i++)
					{
						for (int j = 0; j < QR_CODE_SIZE; j++)
						{
							qrCode.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
						}
					}
				}
				catch (Exception e)
				{
					// On failure qrCode stays null, so the image view below is left empty; the
					// stack trace is printed only when there is no message to log.
					Log.e(TAG, "Error attempting to generate user's QR code: " + e.getMessage());

					if (e.getMessage() == null) e.printStackTrace();
				}
			}

			if (qrCode != null)
			{
				myQrCode.setImageBitmap(qrCode);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Organization org = getApplicationManager().getSelectedOrg();
		if (org != null)
		{
			btnScan.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);

			// A scan result arrives through onActivityResult before onResume runs, so pending scan
			// data is processed here.
			checkScanResults();
		}
	}

	@Override
	protected void onPause()
	{
		// Clearing both fields means a later resume does not process the same scan again. Task
		// callbacks that finish after a pause see null values: for example, the request-sent text
		// falls back to its no-name form.
		lastScannedContactName = null;
		lastScannedData = null;

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns non-null only for the scanner's result. A null contents value, such as from a
		// cancelled scan, leaves lastScannedData unchanged.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null)
		{
			Log.d(TAG, scanResult.toString());

			String contents = scanResult.getContents();
			if (contents != null)
			{
				contents = contents.trim();

				lastScannedData = contents;
			}
		}
	}

	private void checkScanResults()
	{
		if (lastScannedData != null)
		{
			// Only warns the user; processing of the scan continues either way.
			if (getApplicationManager().isOnline() == false)
			{
				Toast.makeText(QRCodeActivity.this, R.string.QRCodeNoConnection, Toast.LENGTH_LONG).show();
			}

			// A bare key is exactly 36 characters with dashes at positions 8, 13, 18 and 23 (an
			// 8-4-4-4-12 grouping). The other characters are not checked.
			if (lastScannedData.length() == 36 &&
				lastScannedData.charAt(8) == '-' &&
				lastScannedData.charAt(13) == '-' &&
				lastScannedData.charAt(18) == '-' &&
				lastScannedData.charAt(23) == '-')
			{
				// Scanning your own code shows a message instead of starting a lookup.
				if (lastScannedData.equals(PreferencesManager.getSelfContactKey(this, getApplicationManager().getSelectedOrg().getTenantCode())))
				{
					Toast.makeText(QRCodeActivity.this, R.string.QRCodeIsSelfMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					getProfile(lastScannedData);
				}
			}
			else if (lastScannedData.startsWith("http"))
			{
				String contactKey = null;

				// Look for a 36-character dashed key inside the URL
				int firstPos = lastScannedData.indexOf("-") - 8;
				// With no dash, indexOf gives -1 and firstPos is -9; a dash before index 8 also
				// gives a negative value. Either case is rejected, as is any case with fewer than
				// 36 characters left.
				if (firstPos > -1 && lastScannedData.length() >= (firstPos + 36))
				{
					String substr = lastScannedData.substring(firstPos, firstPos + 36);
					// The substring is always 36 characters here, so only the dash positions
					// actually decide the match.
					if (substr.length() == 36 &&
						substr.charAt(8) == '-' &&
						substr.charAt(13) == '-' &&
						substr.charAt(18) == '-' &&
						substr.charAt(23) == '-')
					{
						contactKey = substr;
					}
				}

				if (contactKey != null)
				{
					if (contactKey.equals(PreferencesManager.getSelfContactKey(this, getApplicationManager().getSelectedOrg().getTenantCode())))
					{
						Toast.makeText(QRCodeActivity.this, R.string.QRCodeIsSelfMessage, Toast.LENGTH_LONG).show();
					}
					else
					{
						getProfile(contactKey);
					}
				}
				else
				{
					// A URL with no key is offered for opening in another app through ACTION_VIEW
					// once the user confirms.
					YesNoDialog dialog = YesNoDialog.newInstance(this, 0, getString(R.string.QRCodeIsURLTitle), getString(R.string.QRCodeIsURLMessage), getString(R.string.QRCodeIsURLOKButtonText), getString(android.R.string.cancel));
					dialog.setYesNoDialogListener(new YesNoDialogListener()
					{
						@Override
						public void onPositiveActionSelected()
						{
							if (lastScannedData != null)
							{
								Intent uIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastScannedData));
								startActivity(uIntent);
							}
						}

						@Override
						public void onNegativeActionSelected()
						{
							// Finds the dialog by "YesNoDialog", the tag it is shown under.
							// commitAllowingStateLoss lets the removal go through even after the
							// activity's state has been saved.
							YesNoDialog d = (YesNoDialog)getSupportFragmentManager().findFragmentByTag("YesNoDialog");
							if (d != null && d.getActivity() != null)
							{
								getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
							}
						}
					});
					dialog.show(getSupportFragmentManager(), "YesNoDialog");
				}
			}
			else
			{
				// Anything that is neither a dashed key nor text starting with "http" is rejected.
				Toast.makeText(QRCodeActivity.this, R.string.QRCodeInvalid, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * First step of the lookup chain; the next steps run from this task's onPostExecute.
	 */
	private void getProfile(String contactKey)
	{
		GetProfileTask task = new GetProfileTask(this);
		// Args is an inner class of the task, so it has to be created through the task instance.
		GetProfileTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
		task.execute(args);
	}

	/**
	 * Linear search of the cached contacts by Person id. It returns false when the list is null or
	 * empty.
	 */
	private boolean isInContactList(String contactKey)
	{
		boolean result = false;

		if (cachedContacts != null)
		{
			for (Person person : cachedContacts)
			{
				if (person.getId().equals(contactKey))
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Last step of the chain, reached only when the scanned key is not already a contact.
	 */
	private void sendContactRequest(String contactKey)
	{
		SendFriendRequestTask task = new SendFriendRequestTask(this);
		SendFriendRequestTask.Args args = task.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), contactKey);
		task.execute(args);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// The toolbar's home (up) item finishes this activity.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	/**
	 * Fetches the scanned member's profile, works out a display name, then starts
	 * CheckContactsTask with the same tenant and key.
	 */
	public class GetProfileTask extends AsyncTask<GetProfileTask.Args, Void, NetworkResponse>
	{
		private Context context;

		private String tenantCode;
		private String contactKey;

		public GetProfileTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			Toast.makeText(context, R.string.QRCodeToastLookingUp, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];

			// Kept on the task so onPostExecute can pass them on to CheckContactsTask.
			tenantCode = args.tenantCode;
			contactKey = args.contactKey;

			return NetworkManager.getInstance().getUserProfileJson(context, args.tenantCode, args.contactKey, false, false);
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			// On success, data holds the raw profile JSON string.
			if (response.success)
			{
				String jsonData = (String)response.data;

				JSONObject jsonObj = null;
				try
				{
					jsonObj = new JSONObject(jsonData);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Error trying to parse JSON data: " + e.getMessage());
					Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
				}

				if (jsonObj != null)
				{
					// optString returns "" for a missing key. So with no DisplayName, FirstName
					// "Ann" and LastName "Lee" give "Ann Lee", and with no names at all the result
					// is " ".
					String strName = jsonObj.optString("DisplayName");

					if (strName == null || strName.length() == 0)
					{
						strName = jsonObj.optString("FirstName") + " " + jsonObj.optString("LastName");
					}

					lastScannedContactName = strName;

					CheckContactsTask task = new CheckContactsTask(context, contactKey);
					CheckContactsTask.Args args = task.new Args(tenantCode);
					task.execute(args);
				}
			}
			else
			{
				// The invalid-credentials message is matched against the localized string resource
				// and triggers a login prompt; any other failure is logged and shown as a toast.
				if (response.success == false &&
					response.message != null &&
					response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
				{
					promptForLogin(QRCodeActivity.this);
				}
				else
				{
					Log.e(TAG, "GetProfileTask failed: " + response.message);

					Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
				}
			}
		}


		public class Args
		{
			public String tenantCode;
			public String contactKey;

			public Args(String tenantCode, String contactKey)
			{
				this.tenantCode = tenantCode;
				this.contactKey = contactKey;
			}
		}
	}

	/**
	 * Sends the contact request and, on success, rewrites the help text under the scan button.
	 */
	public class SendFriendRequestTask extends AsyncTask<SendFriendRequestTask.Args, Void, NetworkResponse>
	{
		private Context context;

		public SendFriendRequestTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			Toast.makeText(context, R.string.QRCodeToastSendingRequest, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			return NetworkManager.getInstance().sendFriendRequest(context, args.tenantCode, args.contactKey);
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			if (response.success)
			{
				Toast.makeText(context, R.string.QRCodeToastRequestSent, Toast.LENGTH_SHORT).show();

				String message;
				// Puts the resolved name in place of the "[Name]" placeholder. The no-name text is
				// used when the name is null or empty.
				if (lastScannedContactName != null && lastScannedContactName.length() > 0)
				{
					message = getString(R.string.QRCodeRequestSentHelpText).replace("[Name]", lastScannedContactName);
				}
				else
				{
					message = getString(R.string.QRCodeRequestSentNoNameHelpText);
				}
				scanButtonHelpText.setText(message);
			}
			else
			{
				if (response.success == false &&
					response.message != null &&
					response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
				{
					promptForLogin(QRCodeActivity.this);
				}
				else
				{
					// Failures other than bad credentials are only logged; no toast is shown.
					Log.e(TAG, "SendFriendRequestTask failed: " + response.message);
				}
			}
		}

		protected class Args
		{
			public String tenantCode;
			public String contactKey;

			public Args(String tenantCode, String contactKey)
			{
				this.tenantCode = tenantCode;
				this.contactKey = contactKey;
			}
		}
	}

	/**
	 * Loads the contact list to decide whether the scanned key is already a contact before any
	 * request is sent.
	 */
	public class CheckContactsTask extends AsyncTask<CheckContactsTask.Args, Void, NetworkResponse>
	{
		private Context context;

		private String contactKey;

		public CheckContactsTask(Context context, String contactKey)
		{
			this.context = context;
			this.contactKey = contactKey;
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			return NetworkManager.getInstance().getContacts(context, args.tenantCode, false, false);
		}

		@Override
		protected void onPostExecute(NetworkResponse response)
		{
			super.onPostExecute(response);

			if (response.success)
			{
				try
				{
					// Unchecked cast. Data that is not an ArrayList throws here and is handled by
					// the catch below, which shows the load-failure toast.
					ArrayList<Person> contacts = (ArrayList<Person>)response.data;
					cachedContacts = contacts;

					if (isInContactList(contactKey))
					{
						YesNoDialog dialog = YesNoDialog.newInstance(context, 0, getString(R.string.QRCodeIsAlreadyContactTitle), getString(R.string.QRCodeIsAlreadyContactMessage).replace("[Name]", lastScannedContactName), getString(R.string.QRCodeIsAlreadyContactOKButtonText), getString(android.R.string.cancel));
						dialog.setYesNoDialogListener(new YesNoDialogListener()
						{
							@Override
							public void onPositiveActionSelected()
							{
								// Opens the profile only while scan data is still held, passing
								// the key in the "ContactKey" extra that UserProfileActivity
								// reads.
								if (lastScannedData != null)
								{
									Intent pIntent = new Intent(QRCodeActivity.this, UserProfileActivity.class);
									pIntent.putExtra("ContactKey", contactKey);
									startActivity(pIntent);
								}
							}

							@Override
							public void onNegativeActionSelected()
							{
								YesNoDialog d = (YesNoDialog)getSupportFragmentManager().findFragmentByTag("YesNoDialog");
								if (d != null && d.getActivity() != null)
								{
									getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
								}
							}
						});
						dialog.show(getSupportFragmentManager(), "YesNoDialog");
					}
					else
					{
						// The key is not in the cached contacts, so a contact request is sent.
						sendContactRequest(contactKey);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Unable to parse contacts list response: " + e.getMessage());
					Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();

					if (e.getMessage() == null) e.printStackTrace();
				}
			}
			else
			{
				if (response.success == false &&
					response.message != null &&
					response.message.equals(getString(R.string.LoginMessageInvalidCredentials)))
				{
					promptForLogin(QRCodeActivity.this);
				}
				else
				{
					Toast.makeText(context, R.string.QRCodeUnableToLoadUser, Toast.LENGTH_LONG).show();
					Log.e(TAG, "CheckContactsTask failed: " + response.message);
				}
			}
		}

		public class Args
		{
			public String tenantCode;

			public Args(String tenantCode)
			{
				this.tenantCode = tenantCode;
			}
		}
	}
}
