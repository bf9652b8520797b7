/*
 * Hosts the point-of-sale screens: a two-page tabbed pager for product billing and customer
 * details, plus history, fine dining order, KOT history and receipt fragments that sit hidden in
 * one frame and are swapped in from the side drawer. Through InteractWithFragmentInterface it also
 * acts as a shared mailbox: fragments store product lists, customer details and flags here with
 * send methods, and other fragments read them back with the matching getters. On creation it loads
 * the shop's details from the server into shop_details, then fetches display flags that show or
 * hide the QSR and fine dining drawer entries. The QSR and fine dining billing mode fields are set
 * by drawer actions and KOT loading, and read back by the billing page. Logout clears the saved
 * preferences, calls a session logout endpoint and returns to the login screen.
 */
package com.evvenix.android.evvenix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvenix.android.evvenix.Interface.InteractWithFragmentInterface;
import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every send method overwrites a single slot with no queue, so a value is only kept until the next
 * send of the same kind, and a getter returns null or false until something has been sent.
 */
public class POS_Home extends AppCompatActivity implements InteractWithFragmentInterface{
    private DrawerLayout dLayout;
    private ActionBarDrawerToggle dToggle;
    private NavigationView nView;
    private SharedPreferencesUserDetails userDetails;
    /**
     * Filled only by the shop details callback in onCreate, so it stays empty until that response
     * arrives; getShopDetails hands out this same map rather than a copy.
     */
    HashMap<String,String> shop_details;
    private Fragment posHistoryFragment;
    private Fragment fineDiningOrderFragment;
    private Fragment fineDiningKotHistoryFragment;
    /**
     * Kept with its concrete type so printReceiptFromCustomerDetails can call
     * printReceiptFromBilling on it directly, even while it is hidden.
     */
    private Pos_reciept receiptPrinterFragment;
    String fragmentData;

    public void sendFragmentData(String data){
        fragmentData=data;
    }
    public String getFragmentData(){
        return fragmentData;
    }


    /**
     * Written by sendData and also by loadKotProductsIntoPos, so a KOT load replaces any list a
     * fragment stored earlier.
     */
    ArrayList<ArrayList<String>> productList;
    public void sendData(ArrayList<ArrayList<String>> data){
        productList = data;
    }


    public ArrayList<ArrayList<String>> receiveData(){
        return productList;
    }

    /**
     * loadKotProductsIntoPos sets this to false before storing KOT products, so a clear request
     * left over from an earlier bill does not apply to the loaded items.
     */
    boolean clearAllData=false;


    public void sendClearAllData(boolean data) {
        clearAllData=data;
    }

    public boolean getClearAllData() {
        return clearAllData;
    }

    String fragmentData1;
    String fragmentData2;

    /**
     * Stores two values at once; getFragmentData1 returns only the first one.
     */
    public void sendFragmentData1(String data,String password){
        fragmentData1=data;
        fragmentData2=password;
    }


    public String getFragmentData1(){
        return fragmentData1;
    }

    /**
     * A second product list and clear flag, kept separately from productList and clearAllData so
     * two exchanges can run without overwriting each other.
     */
    ArrayList<ArrayList<String>> productList1;

    public void sendData1(ArrayList<ArrayList<String>> data1){
        productList1 = data1;
    }

    public ArrayList<ArrayList<String>> receiveData1(){
        return productList1;
    }

    boolean clearAllData1=false;

    public void sendClearAllData1(boolean data1) {
        clearAllData1=data1;
    }


    public boolean getClearAllData1(){
        return clearAllData1;
    }

    /**
     * Set through sendClearAllCustomerData and put back to false by
     * resetCustomerDetailsFormIfLoaded once the customer form has actually been reset.
     */
    boolean clearCus=false;

    @Override
    public void sendClearAllCustomerData(boolean data) {
        clearCus=data;
    }

    @Override
    public boolean getClearAllCustomerData() {
        return clearCus;
    }

    boolean print=false;

    @Override
    public void sendToPrint(boolean data) {
        print=data;
    }

    /**
     * Either set by a fragment or replaced by the tab listener in onCreate, which stores eleven
     * field values in a fixed order: phone, name, email, address, first dropdown, delivery, xtag,
     * GST, discount, total and bill amount.
     */
    String customerDetails[];
    public void sendCustomerData(String data[]){
        customerDetails = data;
    }


    public String[] recieveCustomerData(){
        return customerDetails;
    }

    @Override
    public boolean getToPrint() {
        return print;
    }

    public HashMap<String,String> getShopDetails(){
        return shop_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_home);

        Toolbar toolbar = findViewById(R.id.pos_toolbar);
        //Google Navigation View Code
        dLayout=findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon, and syncState makes the
        // icon match whether the drawer is open or closed right now.
        dToggle=new ActionBarDrawerToggle(this,dLayout,toolbar,R.string.Open,R.string.Close);
        dLayout.addDrawerListener(dToggle);
        dToggle.syncState();
        nView=findViewById(R.id.side_navigation_menu);
        // Index 0 is the first header view of the navigation menu; its close button shuts every
        // open drawer, not only this one.
        final View nav_header = nView.getHeaderView(0);
        Button close_side_nav_manu = nav_header.findViewById(R.id.close_side_menu_button);
        close_side_nav_manu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dLayout.closeDrawers();
            }
        });


        // New instances are built on each creation, which is why the restored copies in
        // content_frame are removed below rather than reused.
        posHistoryFragment = new pos_invoice_history();
        fineDiningOrderFragment = new FineDiningOrder();
        fineDiningKotHistoryFragment = new FineDiningKotHistory();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A recreated activity gets its side screens back from the saved state; they are dropped
        // here, as the fresh ones below take their place.
        for (Fragment restored : fragmentManager.getFragments()) {
            if (restored.getId() == R.id.content_frame) {
                fragmentManager.beginTransaction().remove(restored).commit();
            }
        }
        // The "receipt_printer" tag lets other code look this fragment up by name as well as
        // through this field.
        receiptPrinterFragment = Pos_reciept.newInstance("2", "Receipt");
        // All four screens are added to content_frame and hidden at once, so they all stay alive
        // and later navigation only switches visibility with hide and show, keeping each screen's
        // state. The commits are queued and run in order, so the separate hide for the history
        // screen runs after its add.
        fragmentManager.beginTransaction().add(R.id.content_frame, posHistoryFragment).commit();
        fragmentManager.beginTransaction().hide(posHistoryFragment).commit();
        fragmentManager.beginTransaction().add(R.id.content_frame, fineDiningOrderFragment).hide(fineDiningOrderFragment).commit();
        fragmentManager.beginTransaction().add(R.id.content_frame, fineDiningKotHistoryFragment).hide(fineDiningKotHistoryFragment).commit();
        fragmentManager.beginTransaction().add(R.id.content_frame, receiptPrinterFragment, "receipt_printer").hide(receiptPrinterFragment).commit();
        // Each branch first turns fine dining billing off, which also empties the stored KOT ids,
        // then either shows the pager and hides every frame fragment, or hides the pager so one
        // frame fragment can be seen. Returning true marks the item as selected.
        nView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();

                Log.e("MyTag","Comming here");
                // The QSR status is set once now and again in a posted runnable that runs after
                // the pager's pending work, so a billing page created or attached by that pass
                // also gets its title refreshed by setQsrStatus.
                if (id == R.id.home_page){
                    setFineDineBillingStatus(false);
                    setQsrStatus(0);
                    ViewPager fragmentContainer = findViewById(R.id.pos_view_pager);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    fragmentContainer.setCurrentItem(0);
                    fragmentContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            setQsrStatus(0);
                        }
                    });
                    fragmentManager.beginTransaction().hide(posHistoryFragment).hide(fineDiningOrderFragment).hide(fineDiningKotHistoryFragment).commit();
                    dLayout.closeDrawers();
                    Toast.makeText(POS_Home.this,"POS Billing",Toast.LENGTH_SHORT).show();
                }

                else if (id == R.id.history_page){
                    setFineDineBillingStatus(false);
                    ViewPager fragmentContainer = findViewById(R.id.pos_view_pager);
                    fragmentContainer.setVisibility(View.GONE);
                    fragmentManager.beginTransaction().hide(fineDiningOrderFragment).hide(fineDiningKotHistoryFragment).show(posHistoryFragment).commit();
                    dLayout.closeDrawers();
                }

                else if (id == R.id.qsr_kot){
                    setFineDineBillingStatus(false);
                    setQsrStatus(1);
                    ViewPager fragmentContainer = findViewById(R.id.pos_view_pager);
                    fragmentContainer.setVisibility(View.VISIBLE);
                    fragmentContainer.setCurrentItem(0);
                    fragmentContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            setQsrStatus(1);
                        }
                    });
                    fragmentManager.beginTransaction().hide(posHistoryFragment).hide(fineDiningOrderFragment).hide(fineDiningKotHistoryFragment).commit();
                    dLayout.closeDrawers();
                    Toast.makeText(POS_Home.this,"QSR Bill",Toast.LENGTH_SHORT).show();
                }

                else if (id == R.id.fine_dining){
                    setFineDineBillingStatus(false);
                    ViewPager fragmentContainer = findViewById(R.id.pos_view_pager);
                    fragmentContainer.setVisibility(View.GONE);
                    fragmentManager.beginTransaction().hide(posHistoryFragment).hide(fineDiningKotHistoryFragment).show(fineDiningOrderFragment).commit();
                    dLayout.closeDrawers();
                    Toast.makeText(POS_Home.this,"Fine Dining Order",Toast.LENGTH_SHORT).show();
                }
                else if (id == R.id.history_page_kot){
                    setFineDineBillingStatus(false);
                    openFineDiningKotHistory();
                    dLayout.closeDrawers();
                }
                else if (id == R.id.logout){
                    dLayout.closeDrawers();
                    new AlertDialog.Builder(POS_Home.this).setMessage("Are you sure you want to Logout?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
                return true;
            }
        });


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // to hide center title
        getSupportActionBar().setDisplayShowTitleEnabled(false);



        this.userDetails = new SharedPreferencesUserDetails(this);
        Log.e("test","Pref Data: "+ this.userDetails.getShopId());


        TextView header_text_toolbar = findViewById(R.id.header_text_toolbar);
        TextView header_text_toolbar_2 = findViewById(R.id.header_text_toolbar_2);
        String user_type = userDetails.getUserType();


        // Only these two user types get the drawer icon and use the saved shop id. Any other type
        // starts LoginActivity, but this activity is not finished, so the rest of onCreate still
        // runs and takes the shop id from the "shop_id" intent extra instead.
        if(user_type.equals("Shop Cashier") || user_type.equals("Shop Admin")){
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dLayout.openDrawer(Gravity.LEFT);
                }
            });
        }
        else{
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        }

        ViewPager viewPager = findViewById(R.id.pos_view_pager);
        FragmentPagerAdapter adapterViewPager = new PosPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        // An off-screen limit of 5 is larger than the two pages, so both pages stay created; the
        // tab listener and the tag lookups for pages 0 and 1 depend on their views and fragments
        // still existing.
        viewPager.setOffscreenPageLimit(5);


        TabLayout tabLayout = findViewById(R.id.pos_sliding_tabs);
        // Tab labels come from PosPagerAdapter.getPageTitle, one tab for each page.
        tabLayout.setupWithViewPager(viewPager);
        shop_details = new HashMap<String,String>();
        final Intent intent = getIntent();

        String shop_id = null;
        if(user_type.equals("Shop Cashier") || user_type.equals("Shop Admin")){
            shop_id = userDetails.getShopId();
        }
        else{
            shop_id = intent.getStringExtra("shop_id");
        }

        // The request URL is the shop details base plus the id and a slash, so shop id 12 gives
        // pos_shop_details + "12/". The reply is only used when "success" is true and "status" is
        // the text "true"; anything else leaves shop_details empty.
        FetchData data = new FetchData(ConfigApiUrls.pos_shop_details+shop_id+"/", new FetchData.FetchDataCallbackInterface() {

            @Override
            public void fetchDataCallback(String result) {
                try {
                    JSONObject obj = new JSONObject(result);

                    if (obj.getBoolean("success") && obj.getString("status").equals("true")) {
                        JSONArray master_data = obj.getJSONArray("data");
                        JSONObject shop;
                        // With more than one element, each later shop overwrites the same map keys
                        // and header texts, so the last element is the one that remains.
                        for (int i = 0; i < master_data.length(); i++) {
                             shop = master_data.getJSONObject(i);
                            // Each optional part is added with a ", " after it when the key exists
                            // and its value is not the text "null"; the country gets " - " instead
                            // so that the pin code can follow it.
                            StringBuilder address = new StringBuilder();
                            if(shop.has("door_no_value")){
                                if(shop.getString("door_no_value") != null && shop.getString("door_no_value") != "null") {
                                    address.append(shop.getString("door_no_value") + ", ");
                                }

                            }
                            if(shop.has("address_value")){
                                if(shop.getString("address_value") != null && shop.getString("address_value") != "null"){
                                    address.append(shop.getString("address_value") + ", ");}

                            }
                            if(shop.has("alternate_address_value")){
                                if(shop.getString("alternate_address_value") != null && shop.getString("alternate_address_value") != "null"){
                                    address.append(shop.getString("alternate_address_value") + ", ");}
                            }
                            if(shop.has("shop_address_line2_value")){
                                if(shop.getString("shop_address_line2_value") != null && shop.getString("shop_address_line2_value") != "null"){
                                    address.append(shop.getString("shop_address_line2_value") + ", ");}
                            }
                            if(shop.has("landmark_value")){
                                if(shop.getString("landmark_value") != null && shop.getString("landmark_value") != "null"){
                                    address.append(shop.getString("landmark_value") + ", ");}

                            }
                            if(shop.has("locality_value")){

                                if(shop.getString("locality_value") != null && shop.getString("locality_value") != "null"){
                                    address.append(shop.getString("locality_value") + ", ");}
                            }

                            if(shop.has("city_id_value")){

                                if(shop.getString("city_id_value") != null && shop.getString("city_id_value") != "null"){
                                    address.append(shop.getString("city_id_value") + ", ");
                                }


                            }
                            if(shop.has("shop_state_id_value")){

                                if(shop.getString("shop_state_id_value") != null && shop.getString("shop_state_id_value") != "null"){
                                    address.append(shop.getString("shop_state_id_value") + ", ");
                                }

                            }
                            if(shop.has("country_id_value")){

                                if(shop.getString("country_id_value") != null && shop.getString("country_id_value") != "null"){
                                    address.append(shop.getString("country_id_value") + " - ");
                                }

                            }
                            // Drops a trailing ", " by checking the second-to-last character. For
                            // example "12, Main St, " becomes "12, Main St". If the country was
                            // added, the text ends in " - ", so its second-to-last character is
                            // '-' and the separator is kept for the pin. The length check gives '
                            // ' for an empty or one-character address, so no index goes out of
                            // range.
                            char lastone = address.length() > 1 ? address.charAt(address.length() -2) : ' ';
                            if (lastone == new Character(',')){
                                address.deleteCharAt(address.length() -2);
                                address.deleteCharAt(address.length() -1);
                            }

                            // The pin code is appended with no separator after it, completing
                            // "Country - pin".
                            if(shop.has("pin_code_number_value")){
                            if(shop.getString("pin_code_number_value") != null && shop.getString("pin_code_number_value") != "null"){
                                address.append(shop.getString("pin_code_number_value"));
                            }
                        }

                            // Repeats the ", " trim after the pin step, and the next check handles
                            // a country separator that no pin followed.
                            char lastone2 = address.length() > 1 ? address.charAt(address.length() -2) : ' ';
                            if (lastone2 == new Character(',')){
                                address.deleteCharAt(address.length() -2);
                                address.deleteCharAt(address.length() -1);
                            }

                            // With a country but no pin, "Chennai, India - " has '-' second to
                            // last; deleting that character and then the last one leaves "Chennai,
                            // India " with one trailing space.
                            char lastone3 = address.length() > 1 ? address.charAt(address.length() -2) : ' ';
                            if (lastone3 == new Character('-')){
                                address.deleteCharAt(address.length() -2);
                                address.deleteCharAt(address.length() -1);
                            }



                            // getString throws JSONException when a key is missing, which jumps to
                            // the catch, leaving the map partly filled and skipping the display
                            // status fetch; only locality_value uses optString and falls back to
                            // an empty string.
                            shop_details.put("shop_id",shop.getString("shop_id"));
                            shop_details.put("title",shop.getString("title"));
                            shop_details.put("seller_id",shop.getString("seller_id"));
                            shop_details.put("shop_mobile_number_value",shop.getString("shop_mobile_number_value"));
                            shop_details.put("shop_address",address.toString());
                            shop_details.put("gstnumber_value",shop.getString("gstnumber_value"));
                            shop_details.put("can_tax",shop.getString("can_tax"));
                            shop_details.put("locality_value",shop.optString("locality_value"));

                            // The display flags are requested only after a shop entry has been
                            // read successfully, using the id the server returned.
                            fetchPosDisplayStatus(shop.getString("shop_id"));

                            header_text_toolbar.setText(userDetails.getXtag());
                            header_text_toolbar_2.setText("( " + userDetails.getUserType() + " )");

                            ((TextView) nav_header.findViewById(R.id.side_nav_shop_name)).setText(shop.getString("title"));
                            ((TextView) nav_header.findViewById(R.id.side_nav_shop_xtag)).setText(userDetails.getXtag());
                            ((TextView) nav_header.findViewById(R.id.side_nav_shop_user_type)).setText(userDetails.getUserType());


                        }
                    }


                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

            }

        });

        data.useLoading(this, true);
        data.execute();

        TabLayout tablayout ;
        tablayout = findViewById(R.id.pos_sliding_tabs);
        // Each time a tab is selected, the customer fields are read by id from the whole activity
        // layout and stored as a new customerDetails array, so the array reflects the form as it
        // was when the user last switched tabs.
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextInputEditText pos_user_phone = findViewById(R.id.pos_user_phone);
                TextInputEditText pos_user_name = findViewById(R.id.pos_user_name);
                TextInputEditText pos_user_email = findViewById(R.id.pos_user_email);
                TextInputEditText pos_user_address = findViewById(R.id.pos_user_address);
                TextInputEditText pos_discount_amounts = findViewById(R.id.pos_discount_amount);
                TextInputEditText pos_total_amounts = findViewById(R.id.pos_total_amount);
                TextInputEditText pos_bill_amounts = findViewById(R.id.pos_bill_amount);
                AutoCompleteTextView tv_with_spinner_behavior = findViewById(R.id.tv_with_spinner_behavior);
                AutoCompleteTextView delivery_spinner = findViewById(R.id.delivery_spinner);
                TextView pos_user_xtag = findViewById(R.id.pos_user_xtag);
                TextInputEditText pos_user_gst = findViewById(R.id.pos_user_gst);

                // The order of this array is the contract with whatever reads recieveCustomerData:
                // index 0 is the phone number and index 10 is the bill amount.
                String customer_details[] = {pos_user_phone.getText().toString(), pos_user_name.getText().toString(), pos_user_email.getText().toString(), pos_user_address.getText().toString(), tv_with_spinner_behavior.getText().toString(), delivery_spinner.getText().toString(), pos_user_xtag.getText().toString(), pos_user_gst.getText().toString(),pos_discount_amounts.getText().toString(),pos_total_amounts.getText().toString(),pos_bill_amounts.getText().toString()};
                customerDetails = customer_details;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

    }

    /**
     * A null or blank id returns at once, leaving the drawer entries as they are.
     */
    private void fetchPosDisplayStatus(String shopId) {
        if (shopId == null || shopId.trim().length() == 0) {
            return;
        }

        String url = ConfigApiUrls.pos_display_status + shopId + "/";
        Log.d("POS_Home", "pos-display-status URL: " + url);
        // The reply may hold a "data" array (its first element is used), a "data" object, or the
        // flags at the top level; the status object falls back in that order.
        FetchData statusData = new FetchData(url, result -> {
            Log.d("POS_Home", "pos-display-status response: " + result);
            try {
                JSONObject response = new JSONObject(result);
                JSONObject status = response;
                JSONArray dataArray = response.optJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    status = dataArray.getJSONObject(0);
                } else if (response.optJSONObject("data") != null) {
                    status = response.optJSONObject("data");
                }

                // A missing flag defaults to "1", so both entries stay visible unless the server
                // explicitly disables them.
                boolean showQsr = this.isDisplayEnabled(status.optString("display_qsr", "1"));
                boolean showFineDining = this.isDisplayEnabled(status.optString("display_fd", "1"));
                this.applyPosDisplayStatus(showQsr, showFineDining);
            } catch (Exception e) {
                Log.e("POS_Home", "Invalid pos-display-status response", e);
                // Any parse failure shows both entries instead of leaving a mix of earlier states.
                this.applyPosDisplayStatus(true, true);
            }
        });
        statusData.execute();
    }

    /**
     * Accepts null, an empty string, "1", or "true", "yes" or "on" in any case as enabled, after
     * trimming. For example " Yes " is true, while "0", "2" and "false" are all false.
     */
    private boolean isDisplayEnabled(String value) {
        if (value == null) {
            return true;
        }

        value = value.trim();
        return value.length() == 0 || value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
    }

    /**
     * Skipped while the navigation view is not yet bound; the fine dining flag controls both the
     * order entry and the KOT history entry.
     */
    private void applyPosDisplayStatus(boolean showQsr, boolean showFineDining) {
        if (nView == null) {
            return;
        }

        Menu menu = nView.getMenu();
        menu.findItem(R.id.qsr_kot).setVisible(showQsr);
        menu.findItem(R.id.fine_dining).setVisible(showFineDining);
        menu.findItem(R.id.history_page_kot).setVisible(showFineDining);
    }

    /**
     * FragmentPagerAdapter only calls getItem when it has no fragment yet under the tag
     * "android:switcher:<pager id>:<position>". That tag is what this activity searches for to
     * reach page 0 (billing) and page 1 (customer details).
     */
    public static class PosPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the cases in getItem and getPageTitle; a count above 2 would reach the
         * default branches, which return null.
         */
        private static int NUM_ITEMS = 2;

        public PosPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return Pos_Billing.newInstance("0", "Product Listing");
                case 1:
                    return Pos_customer_details.newInstance("1", "Customer Details");

                default:
                    return null;
            }
        }


        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Product Listing";
                case 1:
                    return "Customer Details";
                default:
                    return null;
            }
        }

    }

    /**
     * Clears the KOT ids and fine dining billing mode, shows only the KOT history screen, then
     * asks it to reload so the list is current each time it is opened.
     */
    public void openFineDiningKotHistory(){
        setFineDineBillingStatus(false);
        setFineDineKotIds("");
        ViewPager fragmentContainer = findViewById(R.id.pos_view_pager);
        fragmentContainer.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .hide(posHistoryFragment)
                .hide(fineDiningOrderFragment)
                .show(fineDiningKotHistoryFragment)
                .commit();
        if (fineDiningKotHistoryFragment instanceof FineDiningKotHistory){
            ((FineDiningKotHistory) fineDiningKotHistoryFragment).refreshHistory();
        }
    }

    /**
     * Loads products with an empty KOT id string.
     */
    public void loadKotProductsIntoPos(ArrayList<ArrayList<String>> products){
        loadKotProductsIntoPos(products, "");
    }

    /**
     * A null or empty list only shows a toast and changes nothing. Otherwise billing switches into
     * fine dining mode, the products go into the productList mailbox, and the billing page is
     * shown with the frame fragments hidden.
     */
    public void loadKotProductsIntoPos(ArrayList<ArrayList<String>> products, String kotIds){
        if (products == null || products.size() == 0){
            Toast.makeText(this, "No KOT products found", Toast.LENGTH_SHORT).show();
            return;
        }
        setFineDineBillingStatus(true);
        // The ids are set after the status, because setFineDineBillingStatus(false) would empty
        // them; with true they are kept, and a null id becomes "".
        setFineDineKotIds(kotIds);
        sendClearAllData(false);
        sendData(products);
        ViewPager fragmentContainer = findViewById(R.id.pos_view_pager);
        fragmentContainer.setVisibility(View.VISIBLE);
        fragmentContainer.setCurrentItem(0);
        getSupportFragmentManager().beginTransaction()
                .hide(posHistoryFragment)
                .hide(fineDiningOrderFragment)
                .hide(fineDiningKotHistoryFragment)
                .commit();
        // Posting waits until the pager has processed being made visible, then hands the products
        // straight to the billing page if it exists under its pager tag.
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                Fragment billingFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pos_view_pager + ":0");
                if (billingFragment instanceof Pos_Billing){
                    ((Pos_Billing) billingFragment).loadKotProducts(products);
                }
            }
        });
    }


    /**
     * Does nothing if the receipt fragment was never created; it prints even though that fragment
     * stays hidden.
     */
    public void printReceiptFromCustomerDetails(){
        if (receiptPrinterFragment != null){
            receiptPrinterFragment.printReceiptFromBilling();
        }
    }

    /**
     * Only when customer page 1 exists is the form reset and the clear flag put back to false;
     * otherwise the flag keeps its value.
     */
    public void resetCustomerDetailsFormIfLoaded(){
        Fragment customerFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pos_view_pager + ":1");
        if (customerFragment instanceof Pos_customer_details){
            ((Pos_customer_details) customerFragment).resetCustomerDetailsAfterBill();
            sendClearAllCustomerData(false);
        }
    }

    private int qsrStatus = 0;
    private boolean fineDineBillingStatus = false;
    private String fineDineKotIds = "";

    /**
     * The field is stored before the billing page is told to update, so a call to getQsrStatus
     * during that update sees the new value. A status of 1 titles the bar "QSR Bill", and any
     * other value titles it "POS Billing".
     */
    public void setQsrStatus(int status){
        qsrStatus = status;
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pos_view_pager + ":0");
        if (currentFragment instanceof Pos_Billing){
            ((Pos_Billing) currentFragment).updateBillingModeTitle();
        }
        TextView billingModeTitle = findViewById(R.id.billing_mode_title);
        if (billingModeTitle != null){
            billingModeTitle.setText(status == 1 ? "QSR Bill" : "POS Billing");
        }
    }
    public int getQsrStatus(){
        return qsrStatus;
    }

    /**
     * Turning the mode off also empties the KOT ids; turning it on leaves the current ids
     * untouched.
     */
    public void setFineDineBillingStatus(boolean status){
        fineDineBillingStatus = status;
        if (!status){
            fineDineKotIds = "";
        }
    }

    public boolean getFineDineBillingStatus(){
        return fineDineBillingStatus;
    }

    public void setFineDineKotIds(String kotIds){
        fineDineKotIds = kotIds == null ? "" : kotIds;
    }

    /**
     * Never returns null, so callers can use the ids string without a null check.
     */
    public String getFineDineKotIds(){
        return fineDineKotIds == null ? "" : fineDineKotIds;
    }

    // back press closes the surface view while streaming, otherwise asks before exiting
    @Override

    public void onBackPressed()
    {
        getSupportFragmentManager().findFragmentById(R.id.pos_billing_frame_layout_1);
        RelativeLayout myLayout = findViewById(R.id.surface_view_container);
        LinearLayout myLayout2 = findViewById(R.id.pos_billing_linear_layout1);
        // While the surface container is visible, back only hides it, brings back the billing
        // layout and removes its second child if that child is a SurfaceView; the activity stays
        // open. Otherwise a dialog asks before leaving.
        if(myLayout.getVisibility() == View.VISIBLE){
            myLayout.setVisibility(View.GONE);
            myLayout2.setVisibility(View.VISIBLE);
            if(myLayout.getChildAt(1) instanceof SurfaceView){
                myLayout.removeView(myLayout.getChildAt(1));
            }
        }
        else {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to Exit")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            superOnBackPressed();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

    }

    /**
     * Needed because inside the dialog's anonymous listener, super refers to the listener's own
     * superclass and not to this activity's.
     */
    public void superOnBackPressed() {
        super.onBackPressed();
    }

    public void logo(View v){

    }

    /**
     * Sends a GET to the URL in params[0] and reads the whole body into jsonString. The returned
     * Boolean is false on every path, so onPostExecute relies on jsonString alone, which stays
     * null after any connection or read error.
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

                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                jsonString = stringBuilder.toString().trim();
                // Holds the result back for two seconds after the body has been read, before
                // onPostExecute runs.
                Thread.sleep(2000);
                return false;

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

            if (jsonString != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    String response_status = jsonRootObject.getString("success");

                    // The returned object is not used, but the call throws if "data" is missing or
                    // is not an object, which skips the navigation below.
                    jsonRootObject.getJSONObject("data");
                    // getString turns a JSON boolean true into "true", so either a boolean or a
                    // string "true" passes this check.
                    if ("true".equals(response_status)) {
                        Intent home = new Intent(POS_Home.this.getApplicationContext(), LoginActivity.class);
                        // The flags start login as a fresh task, and finishAffinity closes this
                        // activity and those below it in the same affinity, so back cannot return
                        // to the POS screens.
                        home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        POS_Home.this.startActivity(home);
                        ActivityCompat.finishAffinity(POS_Home.this);
                        // Uses UserXtag, which was read before the preferences were cleared, since
                        // the stored xtag is gone by now.
                        Toast.makeText(POS_Home.this, UserXtag+", Has been logged Out", Toast.LENGTH_LONG).show();


                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

    }
    /**
     * Set only by the logout dialog handler and read by updateLoggedInUserDetails for its toast.
     */
    private String UserXtag=null;

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    SharedPreferences settings = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // xtag and uid are read before the clear, which removes every key in the
                    // "UserDetails" file; commit writes that change synchronously.
                    UserXtag = settings.getString("xtag","").toString();
                    String UserId= settings.getString("uid","").toString();
                    editor.putString("xtag", null);
                    editor.putString("uid", null);
                    editor.remove("xtag");
                    editor.remove("uid");
                    editor.clear();
                    editor.commit();

                    // The autocomplete list is cleared too; the getString result is not used.
                    SharedPreferences autoCompleteDataListData = getSharedPreferences("autoCompleteDataList", Context.MODE_PRIVATE);
                    autoCompleteDataListData.getString("autoCompleteData","0");
                    SharedPreferences.Editor editorData = autoCompleteDataListData.edit();
                    editorData.remove("autoCompleteData");
                    editorData.clear();
                    editorData.commit();


                    // With no network the preferences are already cleared, but only a toast
                    // appears and the user stays on this screen.
                    if (isNetworkAvailable()) {
                        //proceed
                        updateLoggedInUserDetails getProduct = new updateLoggedInUserDetails();
                        // The URL is the saved domain plus "/api/session-logout-authentication/"
                        // plus the uid, so uid 42 ends in
                        // ".../api/session-logout-authentication/42".
                        getProduct.execute(""+ userDetails.getDomain()+"/api/session-logout-authentication/"+UserId);
                    } else {
                        //if no connection
                        Toast.makeText(POS_Home.this, "Internet Not Connected, Please Check Your Connection", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };


    // check connection
    private boolean isNetworkAvailable() {
        // Connected only when an active network exists and reports itself as connected; no active
        // network counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
