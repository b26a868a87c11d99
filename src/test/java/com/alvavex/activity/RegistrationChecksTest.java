/*
 * Drives the registration form with inputs that each pass every check before one field and fail at
 * that field, then compares the errors shown. errors builds a new form for every call, so no error
 * from an earlier call carries over. It collects each field's error text as a "resourceName:
 * message" line, so one expected string shows both which field was marked and that no other field
 * was.
 */
package com.alvavex.activity;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registration checks its fields in order and marks only the first that fails. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationChecksTest {

	/**
	 * The first five IDs follow the same order as the values array in errors, and the sixth is the
	 * terms checkbox. A CheckBox is a TextView, so getError works on it too.
	 */
	private static final int[] FIELDS = { R.id.editUserName, R.id.editZipCode, R.id.editPassword,
			R.id.editRePassword, R.id.editEmail, R.id.tandcCheckBox };

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	/** Fills the form on a fresh screen, clicks Register and lists the errors shown. */
	private static String errors(String name, String zip, String pass, String repass, String email,
			boolean terms) {
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup()
				.get();
		String[] values = { name, zip, pass, repass, email };
		// Runs over the five text values only, so the checkbox is set by setChecked rather than
		// given text.
		for (int i = 0; i < values.length; i++) {
			((TextView) form.findViewById(FIELDS[i])).setText(values[i]);
		}
		((CheckBox) form.findViewById(R.id.tandcCheckBox)).setChecked(terms);
		form.findViewById(R.id.register).performClick();
		StringBuilder shown = new StringBuilder();
		for (int field : FIELDS) {
			CharSequence error = ((TextView) form.findViewById(field)).getError();
			if (error != null) {
				// Uses the resource entry name, such as editZipCode, so the error line names the
				// field.
				shown.append(form.getResources().getResourceEntryName(field)).append(": ")
						.append(error).append('\n');
			}
		}
		// trim drops the last newline. A form with no errors gives an empty string.
		return shown.toString().trim();
	}

	@Test
	public void theFirstFailingFieldAloneIsMarked() {
		assertEquals("editUserName: User name is required.",
				errors("", "1", "a", "b", "x", false));
		// "short" has 5 characters and "sixteenletters16" has 16, just outside the 6 to 15 range
		// on each side. "fifteenletters1" has 15 and passes the name check, so that case fails at
		// the password.
		assertEquals("editUserName: Username should be between 6 and 15 characters.",
				errors("short", "1", "a", "b", "x", false));
		assertEquals("editUserName: Username should be between 6 and 15 characters.",
				errors("sixteenletters16", "1", "a", "b", "x", false));
		assertEquals("editUserName: Username shouldn't contain space or special characters.",
				errors("john doe", "1", "a", "b", "x", false));
		assertEquals("editZipCode: Zipcode should be 5 characters.",
				errors("john.doe1", "1234", "a", "b", "x", false));
		assertEquals("editPassword: Password is required.",
				errors("fifteenletters1", "12345", "", "b", "x", false));
		assertEquals("editRePassword: Passwords not matching.",
				errors("john.doe1", "12345", "secret1", "secret2", "x", false));
		assertEquals("editEmail: Please enter valid email.",
				errors("john.doe1", "12345", "secret1", "secret1", "john@mail", false));
		// A contact address on the same domain as the dedicated address shown after registration
		// is refused.
		assertEquals("editEmail: Can't use Acme email as contact email!",
				errors("john.doe1", "12345", "secret1", "secret1", "john@acme.example", false));
		assertEquals("tandcCheckBox: Please accepts terms and conditions.",
				errors("john.doe1", "12345", "secret1", "secret1", "john@mail.test", false));
	}
}
