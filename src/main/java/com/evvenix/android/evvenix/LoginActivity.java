/*
 * Runs the login screen: checks that email and password are filled in, then starts UserLoginTask,
 * which sends them to the server configured in SharedPreferencesUserDetails and reads the JSON
 * reply. The background step only decides success from the reply's "success" field. Back on the UI
 * thread, onPostExecute parses the same text again from the static JSON_STRING, saves the user's
 * profile to the "UserDetails" preferences and opens POS_Home only for "Shop Admin" and "Shop
 * Cashier" users. mAuthTask is non-null while a request runs, which blocks a second login until
 * the task finishes or is cancelled.
 */
package com.evvenix.android.evvenix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity{

    /**
     * A dummy authentication store containing known user names and passwords.
     */
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };
    private static final String TAG = "LoginActivity";
    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private UserLoginTask mAuthTask = null;
    private SharedPreferencesUserDetails userDetails;
    private SharedPreferences.Editor editor;
    /**
     * Raw reply text, written on the background thread and read in onPostExecute; onPreExecute
     * resets it to null, so it stays null when no reply was read.
     */
    private static String JSON_STRING;
    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    private static final int REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int REQUEST_READ_CONTACTS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Login results are written through this editor into the "UserDetails" preferences.
        SharedPreferences prefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
        editor = prefs.edit();
        userDetails = new SharedPreferencesUserDetails(this);
        getSupportActionBar();
        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The password field starts login when the action id equals R.id.login or is
                // IME_NULL, which a hardware Enter key sends; other actions return false so
                // default handling still runs.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
                Log.d(TAG, "onClick: login");
            }
        });
        // Only shows a warning; login can still be attempted without a connection.
        if(!isNetworkAvailable()){
            Toast.makeText(LoginActivity.this,"Internet Not Connected, Please Check Your Connection" , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while a task is running; otherwise clears old errors, marks empty fields and
     * either focuses the first bad field or starts the task.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }
        mEmailView.setError(null);
        mPasswordView.setError(null);
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        // Email is checked after password, so when both are empty focus ends on the email field,
        // the upper one.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Accepts any text containing '@'.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Requires at least 5 characters: "abcd" fails, "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;
        AlertDialog DialogMessage;
        String json_url;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;

        }

        @Override
        protected void onPreExecute() {
            json_url = userDetails.getDomain() + "/api/pos_login_authentication/!" + Uri.encode(mEmail) + "/" + Uri.encode(mPassword);
            // Cleared so a reply from an earlier attempt is not read after this one fails.
            LoginActivity.JSON_STRING = null;
            Log.e(TAG, "URL:" + userDetails.getDomain() + "/api/pos_login_authentication/");
            AlertDialog.Builder MessageBuilder = new AlertDialog.Builder(LoginActivity.this);
            MessageBuilder.setCancelable(true);
            MessageBuilder.setMessage("Authenticating...");
            DialogMessage = MessageBuilder.create();
            DialogMessage.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URL url = new URL(json_url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String JSON_STRING;
                // The local JSON_STRING shadows the static field; each line is kept with a newline
                // and the whole text is trimmed afterward.
                while ((JSON_STRING = bufferedReader.readLine()) != null) {
                    stringBuilder.append(JSON_STRING + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                JSON_STRING = stringBuilder.toString().trim();
                LoginActivity.JSON_STRING=JSON_STRING;
                Log.e(TAG, "Response from url: " + JSON_STRING.length() + " characters");
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException: " + e.getMessage());
                return false;
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
                return false;
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());
                return false;
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
                return false;
            }
            catch (Exception ex) {
                Log.e("ERROR", ex.getMessage(), ex);
                return false;
            }
            // The reply must hold a "success" value and a data.msg string; if either is missing
            // getString throws and the result is false.
            if (JSON_STRING != null) {
                try {
                    Log.e(TAG, "Login: checking the response");
                    JSONObject jsonObject = new JSONObject(JSON_STRING);
                    String success = jsonObject.getString("success");
                    String msg = jsonObject.getJSONObject("data").getString("msg");
                    // getString coerces a JSON boolean, so both true and "true" count as success.
                    if (success.compareTo("true") == 0) {
                        Log.e(TAG, "Response status: " + success);
                        return true;
                    } else {
                        Log.e(TAG, "Response status: " + success);
                        return false;
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointerException: " + e.getMessage());
                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                }
                return false;
            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the user can retry after any outcome; the progress dialog is then
            // closed.
            mAuthTask = null;
            DialogMessage.cancel();
            if (success) {
                if (JSON_STRING != null) {
                    try {
                        Log.e(TAG, "Login data: storing the user");
                        JSONObject jsonObject = new JSONObject(JSON_STRING);
                        JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                        // uid, xtag, mail, mobile and name are required and throw JSONException
                        // when missing, which skips the commit and navigation below; the other
                        // fields use optString and become empty strings.
                        String UID = jsonObject2.getString("uid");
                        String address1 = jsonObject2.optString("address1").toString();
                        String locality = jsonObject2.optString("locality").toString();
                        String city = jsonObject2.optString("city").toString();
                        String pin = jsonObject2.optString("pin").toString();
                        String user_type = jsonObject2.optString("u_type").toString();
                        editor.putString("uid", UID);
                        editor.putString("xtag", jsonObject2.getString("xtag"));
                        editor.putString("mail", jsonObject2.getString("mail"));
                        editor.putString("user_type",user_type);
                        editor.putString("mobile", jsonObject2.getString("mobile"));
                        editor.putString("name", jsonObject2.getString("name"));
                        editor.putString("door_no", jsonObject2.optString("door_no").toString());
                        editor.putString("appartment_name", jsonObject2.optString("appartment_name").toString());
                        editor.putString("address1", address1);
                        editor.putString("address2", jsonObject2.optString("address2").toString());
                        editor.putString("landmark", jsonObject2.optString("landmark").toString());
                        editor.putString("locality", locality);
                        editor.putString("city", city);
                        editor.putString("pin", pin);
                        editor.putString("state", jsonObject2.optString("state").toString());
                        editor.putString("country", jsonObject2.optString("country").toString());
                        editor.putString("lat", jsonObject2.optString("lat").toString());
                        editor.putString("lng", jsonObject2.optString("lng").toString());
                        editor.putString("reg_date", jsonObject2.optString("reg_date").toString());
                        editor.putString("rating", jsonObject2.optString("rating").toString());
                        editor.putString("profile_img_url", jsonObject2.optString("profile_img_url").toString());
                        // The shop id is stored only for the two shop user types, the same ones
                        // allowed into POS_Home.
                        if(user_type.trim().equals("Shop Admin") || user_type.trim().equals("Shop Cashier")){
                            editor.putString("shop_id_user", jsonObject2.optString("fld_agent_shop_id").toString());
                        }
                        // commit writes synchronously, so the profile is on disk before POS_Home
                        // starts.
                        editor.commit();
                        Toast.makeText(LoginActivity.this, "Redirecting...", Toast.LENGTH_SHORT).show();
                        // Other user types stay on this screen with an error toast, although their
                        // details were saved above.
                        if(user_type.trim().equals("Shop Admin") || user_type.trim().equals("Shop Cashier")){
                            //call home
                            Intent intent = new Intent(getApplicationContext(), POS_Home.class);
                            startActivity(intent);
                            finish();
                        }else
                        {
                            Toast.makeText(LoginActivity.this, "Please enter valid credentials", Toast.LENGTH_SHORT).show();
                        }

                    } catch (NullPointerException e) {
                        Log.e(TAG, "NullPointerException: " + e.getMessage());
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON parsing error: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "Couldn't get jsonString from LoginActivity. Check LogCat for possible errors!");
                }
            } else if(JSON_STRING !=null){
                try {
                    JSONObject jsonObject3 = new JSONObject(JSON_STRING);
                    JSONObject jsonObject2 = jsonObject3.getJSONObject("data");
                    String args = jsonObject2.getString("msg");
                    Toast.makeText(LoginActivity.this, args, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else{
                // No reply text at all, for example after a network error, falls back to a generic
                // message.
                Toast.makeText(LoginActivity.this,"Wrong Credential, Please try Again",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard so a cancelled task does not block the next login attempt.
            mAuthTask = null;
        }
    }
}
