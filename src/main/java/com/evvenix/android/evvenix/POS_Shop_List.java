/*
 * Shows the shop list for the signed-in user and handles logout. On creation it reads the user id
 * and name from stored user details, fetches the shop list for that id, and fills two
 * index-aligned lists of titles and ids for the list adapter. The toolbar's navigation icon opens
 * a confirmation dialog. Confirming wipes the stored preferences and then, if a network is up,
 * calls the logout endpoint in the background. Only when that response reports success does it
 * open the login screen in a fresh task and close this activity's task.
 */
package com.evvenix.android.evvenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.PosListViewAdapter;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POS_Shop_List extends AppCompatActivity {
    PosListViewAdapter adapter;
    ArrayList<String> listItems;
    ArrayList<String> shop_ids;
    TextView shop_name_header;

    /**
     * Held as a field because the logout listener later reads the domain from it; onCreate also
     * makes a separate local instance for the uid and name.
     */
    private SharedPreferencesUserDetails userDetails;
    /**
     * Set during logout before the preferences are cleared, so the success toast can still name
     * the user afterwards.
     */
    private String UserXtag=null;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_shop_list);

        Toolbar toolbar = findViewById(R.id.pos_toolbar);
        setSupportActionBar(toolbar);


        // getSupportActionBar is non-null here only because the toolbar was just installed as the
        // action bar; the home slot is reused as a logout button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_logout_24dp);


        this.userDetails = new SharedPreferencesUserDetails(this);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(POS_Shop_List.this)
                        .setMessage("Are you sure you want to Logout?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener)
                        .show();
            }
        });


        // Titles and shop ids are kept in two lists at matching indexes, so position i in one
        // refers to the same shop as position i in the other.
        listItems = new ArrayList<>();
        shop_ids = new ArrayList<>();


        final ListView listView = findViewById(R.id.listView);


        SharedPreferencesUserDetails userDetails = new SharedPreferencesUserDetails(this);
        String uid = userDetails.getUid();

        String shop_name = userDetails.getName();

        shop_name_header = findViewById(R.id.shop_name_header);
        shop_name_header.setText("Shop List for " +shop_name);

        // The request URL is the shop-list base plus the uid and a trailing slash; the callback
        // receives the raw response text.
        FetchData data = new FetchData(ConfigApiUrls.pos_shop_list + uid + "/", new FetchData.FetchDataCallbackInterface() {
            @Override
            public void fetchDataCallback(String result) {

                try{
                    Log.e("TAG", "Shop Details: " +  result);

                    JSONObject obj = new JSONObject(result);
                    // Both a true success flag and a status string of exactly "true" are required;
                    // otherwise no adapter is set and the list stays empty.
                    if (obj.getBoolean("success") && obj.getString("status").equals("true")) {
                        JSONArray master_data = obj.getJSONArray("data");
                        // A missing title or shop_id key throws JSONException, which is caught
                        // below, so the adapter is never set for that response.
                        for(int i=0; i<master_data.length(); i++){
                            JSONObject shop = master_data.getJSONObject(i);

                            Log.e("tag", "ESULT DATA: " +  shop);

                            listItems.add(shop.getString("title"));
                            shop_ids.add(shop.getString("shop_id"));
                        }

                        // The adapter is built only after the loop, once both lists are complete.
                        adapter = new PosListViewAdapter(POS_Shop_List.this, listItems, shop_ids);
                        listView.setAdapter(adapter);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        data.useLoading(this, true);
        data.execute();
    }


    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked


                    SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // xtag and uid are read before clear and commit so they survive for the toast
                    // and the logout URL; an absent key yields the empty string.
                    UserXtag = settings.getString("xtag","").toString();
                    String UserId = settings.getString("uid","").toString();

                    editor.putString("xtag",null);
                    editor.putString("uid",null);

                    editor.remove("xtag");
                    editor.remove("uid");

                    // clear drops every key in the UserDetails file, not only xtag and uid, and
                    // commit writes synchronously before the network call starts.
                    editor.clear();
                    editor.commit();


                    // Cached autocomplete data in its own preferences file is wiped the same way.
                    SharedPreferences autoCompleteDataListData = getSharedPreferences("autoCompleteDataList", MODE_PRIVATE);

                    autoCompleteDataListData.getString("autoCompleteData","0") ;

                    SharedPreferences.Editor editorData = autoCompleteDataListData.edit();

                    editorData.remove("autoCompleteData");

                    editorData.clear();
                    editorData.commit();

                    // The stored data is already gone at this point, so without a network the user
                    // stays on this screen with only a toast.
                    if(isNetworkAvailable()) {
                        // For a uid of 42 the request goes to the stored domain followed by
                        // /api/session-logout-authentication/42.
                        new updateLoggedInUserDetails().execute(userDetails.getDomain() + "/api/session-logout-authentication/" + UserId);
                    }
                    else{

                        Toast.makeText(POS_Shop_List.this, "Internet Not Connected, Please Check Your Connection", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };



    /**
     * Performs the logout request off the main thread; the response body reaches onPostExecute
     * through the jsonString field rather than the return value.
     */
    public class updateLoggedInUserDetails extends AsyncTask<String, Void, Boolean> {


        String jsonString;

        @Override
        protected Boolean doInBackground(String... params) {


            try {

                URL url = new URL(params[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                String jsonResponse;
                // Each line is appended with a newline and the whole body is trimmed afterwards,
                // so only the line breaks between lines remain.
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                jsonString = stringBuilder.toString().trim();

                // Sleeping here on the background thread holds back onPostExecute, and with it the
                // screen change, by two seconds after a successful read.
                Thread.sleep(2000);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean success) {

            // jsonString stays null if any step of the request threw, in which case nothing
            // happens and no navigation occurs.
            if (jsonString != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    // getString returns the text form of the value, so a JSON boolean true and the
                    // string "true" both pass the check below.
                    String responseStatus = jsonRootObject.getString("success");
                    // The result is discarded, but the call throws if data is missing or not an
                    // object, which skips the navigation.
                    jsonRootObject.getJSONObject("data");



                    if ("true".equals(responseStatus)) {


                        Intent home = new Intent(getApplicationContext(), LoginActivity.class);
                        // CLEAR_TASK with NEW_TASK makes the login screen the only activity in a
                        // new task, so Back cannot return to this screen.
                        home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(home);
                        // finishAffinity also closes activities below this one that share its task
                        // affinity.
                        ActivityCompat.finishAffinity(POS_Shop_List.this);


                        Toast.makeText(POS_Shop_List.this, UserXtag +", Has been logged Out", Toast.LENGTH_LONG).show();

                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }
    }


    // check network connection

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
