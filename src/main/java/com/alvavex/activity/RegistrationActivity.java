/*
 * Shows a sign-up form, checks the fields in a fixed order when the register button is pressed,
 * and once every check passes runs a background task. The task first asks the server whether the
 * name or email is already taken, and only when that answer ends in "false" does it post the
 * registration. The task returns either the server's raw text or a marker string for a network
 * failure. onPostExecute turns known markers into toasts, and otherwise parses the text as JSON,
 * saves the user locally and opens the confirmation screen. The field references set in onResume
 * are shared by the click handler and the task.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {

    String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private EditText userName;

    private EditText password;

    private EditText repassword;

    private EditText zipcode;

    private EditText userEmail;

    private ProgressDialog progressBar;

    private CheckBox termsandConditions;

    /**
     * Holds the device's ANDROID_ID, read once in onResume and sent with the registration as
     * "mobileUID".
     */
    private String mobileUniqID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The form is set up on the first resume only, so what the user typed stays.
        if (userName != null) return;
        // Inflates the layout again before the views are looked up, so the field references below
        // belong to the views now on screen.
        setContentView(R.layout.registration);
        userName = (EditText) findViewById(R.id.editUserName);

        password = (EditText) findViewById(R.id.editPassword);

        repassword = (EditText) findViewById(R.id.editRePassword);

        zipcode = (EditText) findViewById(R.id.editZipCode);

        userEmail = (EditText) findViewById(R.id.editEmail);

        // Settings.Secure.ANDROID_ID gives a per-device identifier string. It is captured now and
        // read later on the task's background thread.
        mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        termsandConditions = (CheckBox) findViewById(R.id.tandcCheckBox);

        Button addBtn = (Button) findViewById(R.id.register);
        addBtn.setOnClickListener(new View.OnClickListener() {

            // Compiles the pattern on every call. The same check serves both the username, with a
            // domain appended, and the contact email.
            public boolean isValidEmailPattern(String email) {
                Pattern pattern = Pattern.compile(EMAIL_PATTERN);
                Matcher matcher = pattern.matcher(email);
                return matcher.matches();
            }

            @Override
            public void onClick(View v) {
                // Each check runs only if every earlier one passed, so one click marks at most one
                // field: name, then zip code, password, repeated password, email, and finally the
                // terms box.
                String sName = userName.getText().toString();
                if (sName == null || "".equals(sName)) {
                    userName.setError("User name is required.");
                } else if (sName.length() < 6 || sName.length() > 15) {
                    userName.setError("Username should be between 6 and 15 characters.");
                } else {
                    // Appending a fixed domain makes the username face the local-part rules of
                    // EMAIL_PATTERN. "john.doe1" passes, but "john doe" (a space) and "john!" (a
                    // symbol outside the allowed set) fail.
                    if (!isValidEmailPattern(sName + "@acme.example")) {
                        userName.setError("Username shouldn't contain space or special characters.");
                    } else {
                        String zipCode = zipcode.getText().toString();
                        if (zipCode == null || "".equals(zipCode)) {
                            zipcode.setError("Zipcode is required.");
                        } else if (zipCode.trim().length() != 5) {
                            zipcode.setError("Zipcode should be 5 characters.");
                        } else {
                            String pass = password.getText().toString();
                            if (pass == null || "".equals(pass)) {
                                password.setError("Password is required.");
                            } else {
                                String repass = repassword.getText().toString();
                                if (repass == null || "".equals(repass)) {
                                    repassword.setError("Re-Enter Password is required.");
                                } else {
                                    // The match is exact and case-sensitive, with no trimming.
                                    if (!pass.equals(repass)) {
                                        repassword.setError("Passwords not matching.");
                                    } else {
                                        // An empty email field falls to the else branch at the end
                                        // and is marked as required.
                                        if (userEmail != null && !"".equals(userEmail.getText().toString())) {
                                            if (!isValidEmailPattern(userEmail.getText().toString())) {
                                                userEmail.setError("Please enter valid email.");
                                            } else if (isECTEmail(userEmail.getText().toString())) {
                                                userEmail
                                                        .setError("Can't use Acme email as contact email!");
                                            } else {
                                                boolean isChecked = termsandConditions.isChecked();
                                                if (!isChecked) {
                                                    termsandConditions
                                                            .setError("Please accepts terms and conditions.");
                                                } else {
                                                    // The "" argument is ignored, because doInBackground
                                                    // never reads its parameters.
                                                    new RegisterUserTask().execute("");
                                                }
                                            }
                                        } else {
                                            userEmail.setError("Email is required.");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            private boolean isECTEmail(String emailStr) {
                return emailStr.contains("@acme.example");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled without doing anything.
        return true;
    }

    /**
     * Runs the existence check and the registration off the UI thread, reading the form fields
     * directly. Its String result is either the server's response body or a marker that
     * onPostExecute recognises.
     */
    private class RegisterUserTask
            extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The progress dialog is kept in an activity field so that onPostExecute can cancel
            // it.
            progressBar = ProgressDialog.show(RegistrationActivity.this, "", "Loading......");
        }

        @Override
        protected String doInBackground(
                String... urls) {
            // An empty result falls through to the final else in onPostExecute, which shows the
            // generic failure toast.
            String result = "";
            try {
                result = createUser();
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(RegistrationActivity.this,
                                "Failed to create user. Please try after some time.",
                                Toast.LENGTH_LONG).show();
                result = "";
            }
            return result;

        }

        private String createUser()
                throws UnsupportedEncodingException {
            // Installs a process-wide default java.net Authenticator that answers every credential
            // request with the user name and password from EZConstants.
            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {

                    return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());

                }

            });

            String result;
            HttpClient httpclient = null;
            try {
                result = isUserAlreadyExists();
                // Register only when the existence check answered "false"
                if (!result.endsWith("false")) {
                    // Any other answer is passed straight to onPostExecute: "userwithnameexists",
                    // "userwithemailexists", "error", a network-failure marker, or "" from an
                    // empty body.
                    return result;
                }
                HttpParams httpParams = new BasicHttpParams();
                // Only the connection timeout is set, to 15000 ms. How long a read may wait is
                // left at the client's default.
                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                httpclient = new DefaultHttpClient(httpParams);
                HttpPost request = new HttpPost(EZConstants.URL + "/ezregservice");
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // The username is trimmed here. The zip code, password and email below are sent
                // exactly as typed.
                nameValuePairs.add(new BasicNameValuePair("userName", userName.getText()
                        .toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("zipcode", zipcode.getText()
                        .toString()));
                nameValuePairs.add(new BasicNameValuePair("password", password.getText()
                        .toString()));
                nameValuePairs.add(new BasicNameValuePair("email", userEmail.getText()
                        .toString()));

                // The device identifier is sent along with the form data.
                nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));

                // Form-encodes the pairs as UTF-8, for example userName=john&zipcode=12345&...
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response = httpclient.execute(request);
                result = EntityUtils.toString(response.getEntity());

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                // These two marker strings are the ones onPostExecute maps to the "Failed to
                // create user" toast.
                return "cpexception";
            } catch (IOException e) {
                e.printStackTrace();
                return "ioexception";
            } finally {
                // httpclient is still null when the method returns early after the existence
                // check, so no client was created and there is nothing to shut down.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return result;
        }

        /**
         * Posts the email and the username to "/checkUser" with its own client. It returns the
         * body text, or "cpexception" or "ioexception" on failure, so createUser can pass failures
         * through unchanged.
         */
        private String isUserAlreadyExists()
                throws UnsupportedEncodingException {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost request = new HttpPost(EZConstants.URL + "/checkUser");
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs
                    .add(new BasicNameValuePair("userEmail", userEmail.getText().toString()));

            nameValuePairs.add(new BasicNameValuePair("userName", userName.getText().toString()));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            String result = "";
            try {
                HttpResponse response = httpclient.execute(request);
                result = EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
                result = "cpexception";
                e.printStackTrace();
            } catch (IOException e) {
                result = "ioexception";
                e.printStackTrace();
            } finally {
                // Shuts down this client's connection manager whether the request succeeded or
                // threw.
                httpclient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(
                String result) {
            // Runs on the UI thread after doInBackground and closes the dialog opened in
            // onPreExecute before showing any result.
            progressBar.cancel();
            // The comparisons are exact string matches, so a marker with extra whitespace or other
            // text is treated as a JSON body in the last branch.
            if ("userwithnameexists".equals(result)) {
                Toast.makeText(RegistrationActivity.this,
                                "User with name alreday exists.",
                                Toast.LENGTH_LONG).show();
            } else if ("userwithemailexists".equals(result)) {
                Toast.makeText(RegistrationActivity.this,
                                "User with email alreday exists.",
                                Toast.LENGTH_LONG).show();
            } else if ("error".equals(result)) {
                Toast.makeText(RegistrationActivity.this,
                                "Some error occured. Please try after some time.",
                                Toast.LENGTH_LONG).show();
            } else if ("cpexception".equals(result) || "ioexception".equals(result)) {
                Toast.makeText(RegistrationActivity.this,
                                "Failed to create user. Please try after sometime.",
                                Toast.LENGTH_LONG).show();
            } else {
                // An empty or null result is handled by the else at the end with the generic
                // failure toast.
                if (result != null && !"".equals(result)) {
                    JSONObject userObject = null;
                    try {
                        userObject = new JSONObject(result);
                    } catch (JSONException e) {
                        // When the body is not JSON, userObject stays null and the user is told.
                        Log.e("onPostExecute", e.getMessage(), e);
                        e.printStackTrace();
                        Toast.makeText(RegistrationActivity.this,
                                "Failed to create user. Please try after sometime.",
                                Toast.LENGTH_LONG).show();
                    }
                    if (userObject != null) {

                        try {
                            // getString throws JSONException when a key is missing. The outer
                            // catch below turns that into the failure toast.
                            String uName = userObject.getString("userName");
                            String uID = userObject.getString("userID");
                            // "FAIL_CODE_UID" in the userName field is the server's way of saying
                            // the name is taken, even though the body parsed as JSON.
                            if ("FAIL_CODE_UID".equals(uName)) {
                                Toast.makeText(RegistrationActivity.this,
                                                "Oops!!! User Name already exists.",
                                                Toast.LENGTH_LONG).show();
                            } else {
                                // userID must parse as a long, so "42" becomes 42L. A non-numeric
                                // value throws, and the catch below tells the user.
                                UserVO uVO = new UserVO(uName, Long.valueOf(uID));
                                DatabaseHandler db = new DatabaseHandler(
                                        getApplicationContext());
                                // addUser's boolean decides between opening the confirmation
                                // screen and the toast that suggests reinstalling.
                                boolean status = db.addUser(uVO);
                                if (status) {
                                    Toast.makeText(RegistrationActivity.this,
                                                    "User created succefully.",
                                                    Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(RegistrationActivity.this,
                                            RegConfirmationActivity.class);
                                    // The confirmation screen receives the address built from the
                                    // current username text and the fixed domain.
                                    intent.putExtra("ezEmail", userName.getText().toString()
                                            + "@acme.example");
                                    RegistrationActivity.this.startActivity(intent);
                                } else {
                                    Toast.makeText(RegistrationActivity.this,
                                                    "Failed to create user. Please try after sometime (or) Re-install application.",
                                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("onPostExecute", e.getMessage(), e);
                            e.printStackTrace();
                            Toast.makeText(RegistrationActivity.this,
                                    "Failed to create user. Please try after sometime.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Reached when the result is null or empty.
                    Toast.makeText(RegistrationActivity.this,
                            "Failed to create user. Please try after sometime.",
                            Toast.LENGTH_LONG).show();
                }
            }

        }

    }
}
