/*
 * Collects a name and e-mail address, stores them in the "Default" preferences under user_name and
 * email_address, and opens the book shelf with both values as intent extras. The form is wired
 * only when the device is online and both the server URL and sender id constants are non-empty;
 * otherwise a dialog explains the problem and the register button gets no listener.
 */
package com.lanteria.eduapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.dialogs.AlertDialogManager;

import library.bookreader.R;

public class RegisterActivity extends Activity {
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;
	// Alert dialog manager
	private AlertDialogManager alert = new AlertDialogManager();

	// Server user register url
	static final String URL = "http://notifications.example/Android/notification/register.php";

	// Google Project Number
	static final String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";

	private EditText txtName, txtEmail;
	private Button btnRegister;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// The splash screen blanks these same keys in this preferences file when ads are off, so
		// saved details last only until such a start.
		prefs = getSharedPreferences("Default", MODE_PRIVATE);
		edit = prefs.edit();

		if (!ConnectionDetector.isConnectedToInternet(RegisterActivity.this)) {

			// Internet Connection is not present
			alert.showAlertDialog(RegisterActivity.this,
					"Internet Connection Error",
					"Please connect to working Internet connection", false);

		} else if (URL == null || GOOGLE_PROJECT_ID == null
				|| URL.length() == 0 || GOOGLE_PROJECT_ID.length() == 0) {
			// GCM Sender id / Server url is not set
			alert.showAlertDialog(RegisterActivity.this, "Configuration Error!",
					"Please set your Server URL and GCM Sender ID", false);

		} else {
			txtName = (EditText) findViewById(R.id.txtName);
			txtEmail = (EditText) findViewById(R.id.txtEmail);

			btnRegister = (Button) findViewById(R.id.btnRegister);

			btnRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					String name = txtName.getText().toString();
					String email = txtEmail.getText().toString();

					// Blankness is checked after trimming, so "  " is rejected, but the untrimmed
					// text is what gets stored and passed on.
					if (name.trim().length() > 0 && email.trim().length() > 0) {

						Intent i = new Intent(getApplicationContext(),
								BookShelfActivity.class);
						i.putExtra("name", name);
						i.putExtra("email", email);
						edit.putString("user_name", name);
						edit.putString("email_address", email);
						// commit writes synchronously, so the values are saved before the next
						// screen starts.
						edit.commit();
						startActivity(i);
						// finish removes this screen from the back stack, so back from the book
						// shelf does not return to registration.
						finish();

					} else {
						// user didn't fill in the details

						alert.showAlertDialog(RegisterActivity.this,
								"Registration Error!", "Please enter your details",
								false);
					}

				}
			});
		}
	}
}
