/*
 * A single test taps RegisterActivity's button twice, first with the name empty and then with it
 * filled. The refused tap must show an error alert and start nothing. The accepted tap stores both
 * fields in the "Default" preferences and starts the shelf with them as extras.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import library.bookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: registration asks for both fields, saves them and opens the shelf with them. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void emptyNameIsRefusedAndFilledDetailsOpenTheShelf() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.txtEmail)).setText("anna@example.org");

        // Only the email is set, so this tap must raise the error alert.
        register.findViewById(R.id.btnRegister).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Registration Error!", shadowOf(alert).getTitle().toString());
        // Null means the refused tap queued no activity.
        assertNull(shadowOf(register).getNextStartedActivity());

        ((EditText) register.findViewById(R.id.txtName)).setText("Anna");
        register.findViewById(R.id.btnRegister).performClick();

        // The details are saved under user_name and email_address, while the shelf intent carries
        // them under name and email.
        SharedPreferences prefs = register.getSharedPreferences("Default", 0);
        assertEquals("Anna", prefs.getString("user_name", null));
        assertEquals("anna@example.org", prefs.getString("email_address", null));
        Intent shelf = shadowOf(register).getNextStartedActivity();
        assertEquals(BookShelfActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals("Anna", shelf.getStringExtra("name"));
        assertEquals("anna@example.org", shelf.getStringExtra("email"));
        // The register screen finishes itself once it has started the shelf.
        assertTrue(register.isFinishing());
    }
}
