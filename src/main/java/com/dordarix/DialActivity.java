package com.dordarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

/**
 * DordaRix Dialer
 * 
 * Shows the company and number it was opened with ("number", "name", "company_id" and
 * "description" extras, any of them absent from the Dial tab). Dial records the call, starts the
 * call service and opens the call screen.
 * 
 */
public class DialActivity extends Activity implements OnClickListener {

	private DbAdapter mDbHelper;

	private EditText mNumberField;
	private Button mDialButton;

	private String mName;
	private String mDescription;
	/**
	 * Stays 0 when no company was given, as from the Dial tab.
	 */
	private int mCompanyId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial);

		mDbHelper = new DbAdapter(this);

		mNumberField = (EditText) findViewById(R.id.DialNumber);
		mDialButton = (Button) findViewById(R.id.DialButton);
		mDialButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mName = extras.getString("name");
			mDescription = extras.getString("description");
			// getInt gives 0 when the extra is absent, matching the field's default.
			mCompanyId = extras.getInt("company_id");
			mNumberField.setText(extras.getString("number"));
		}
		((TextView) findViewById(R.id.DialName)).setText(mName);
		((TextView) findViewById(R.id.DialDescription)).setText(mDescription);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDbHelper.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDbHelper.close();
	}

	public void onClick(View v) {
		if (mDialButton.equals(v)) {
			// Trimmed, so a number of only spaces counts as empty.
			String number = mNumberField.getText().toString().trim();
			// An empty number is refused; nothing is recorded.
			if (number.length() == 0) {
				Toast.makeText(this, R.string.dial_empty, Toast.LENGTH_SHORT).show();
				return;
			}

			// The start time uses the clock that updateCallStatus uses for end_timestamp.
			long rowId = mDbHelper.createCall(UUID.randomUUID().toString(), SystemClock.elapsedRealtime(),
					mCompanyId, number, mName, mDescription, null, false, "0:00", "0:00", null, 0);

			Intent service = new Intent(this, CallService.class);
			// The service and the call screen both read the row as the long "_id" extra.
			service.putExtra("_id", rowId);
			startService(service);

			Intent call = new Intent(this, CallActivity.class);
			call.putExtra("_id", rowId);
			startActivity(call);
			// The dialer closes, so leaving the call screen returns to the screen before it rather
			// than to this dialer.
			finish();
		}
	}
}
