/*
 * Collects an email, a password and an optional name, and posts them as a UTF-8 form to the login
 * path of the server named in the default preferences. An answer holding a user_token has that
 * token and the returned name saved to the same preferences, and the screen then closes. The click
 * handler checks the fields on the main thread, disables the button, and hands the three values to
 * the task in name, email, password order. The task's background step does the network work. Its
 * post step, back on the main thread, re-enables the button and either shows a failure toast or
 * saves and finishes.
 */
package com.dordarix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * DordaRix Login
 * 
 * Signs the user in with the server; a successful sign-in stores the user_token and name
 * preferences that SettingsActivity shows, and closes the screen.
 * 
 */
public class LoginSignup extends Activity implements OnClickListener {

	private static final String TAG = "DordaRix.LoginSignup";

	private static final String URL_PATH = "/api/user/login";

	private SharedPreferences mAppPreferences;

	private EditText mNameField;
	private EditText mEmailField;
	private EditText mPasswordField;
	private Button mLoginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mNameField = (EditText) findViewById(R.id.LoginName);
		mEmailField = (EditText) findViewById(R.id.LoginEmail);
		mPasswordField = (EditText) findViewById(R.id.LoginPassword);
		mLoginButton = (Button) findViewById(R.id.LoginButton);
		mLoginButton.setOnClickListener(this);
	}

	/**
	 * The email is trimmed but the password is sent exactly as typed, so leading or trailing
	 * spaces stay part of it.
	 */
	public void onClick(View v) {
		String email = mEmailField.getText().toString().trim();
		String password = mPasswordField.getText().toString();
		// An empty email or password ends here with a toast, and no request is made.
		if (email.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays disabled until onPostExecute, so a second tap cannot start another request while
		// one is running.
		mLoginButton.setEnabled(false);
		new Login().execute(mNameField.getText().toString().trim(), email, password);
	}

	/**
	 * Posts name, email and password to the server off the main thread; the result is the
	 * server's answer, or null when it refused or could not be reached.
	 */
	private class Login extends AsyncTask<String, Void, JsonNode> {

		@Override
		protected JsonNode doInBackground(String... fields) {
			AndroidHttpClient client = null;
			try {
				String server = mAppPreferences.getString(DordarixAPI.SERVER_SETTING, DordarixAPI.SERVER);
				HttpPost request = new HttpPost(server + URL_PATH);
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("name", fields[0]));
				form.add(new BasicNameValuePair("email", fields[1]));
				form.add(new BasicNameValuePair("password", fields[2]));
				request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				// The client is created only after the request is built, which is why the finally
				// block checks it for null before closing.
				client = AndroidHttpClient.newInstance("DordaRix/1.0 (Android)");
				HttpResponse response = client.execute(request);
				// Only a 200 body is parsed as a JSON tree; any other status, a network error or a
				// body that fails to parse all end in null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return new ObjectMapper().readTree(response.getEntity().getContent());
				}
				Log.w(TAG, "HTTP returned " + response.getStatusLine().getStatusCode());
			} catch (Exception e) {
				Log.w(TAG, "Error accessing server", e);
			} finally {
				if (client != null)
					client.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JsonNode user) {
			mLoginButton.setEnabled(true);
			// A 200 answer without a user_token counts as a failure, the same as null.
			if (user == null || user.get("user_token") == null) {
				Toast.makeText(LoginSignup.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			SharedPreferences.Editor editor = mAppPreferences.edit();
			// getTextValue gives the text of a textual node. Both values go in one commit, which
			// writes synchronously before the screen closes.
			editor.putString("user_token", user.get("user_token").getTextValue());
			editor.putString("name", user.get("name").getTextValue());
			editor.commit();
			finish();
		}
	}
}
