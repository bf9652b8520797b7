/*
 * Runs the point-of-sale billing screen. A cashier adds items by typing a name and picking from a
 * dropdown, by entering or scanning a barcode, or by filling the form by hand, and each item
 * becomes a row handed to RecyclerViewAdapter, which also receives the total and product-count
 * views. Name lookups are debounced through a Handler and fill the rate and barcode fields from
 * the picked entry. Barcode lookups, whether from the camera scanner or from the field losing
 * focus, add the item at once with quantity 1. Each row built here is a list of nine strings:
 * name, quantity, rate, product id, tax type, tax value, included tax amount, shop product code
 * and discount percent. A server check can lock the rate and discount fields, and clearing is
 * shared with the host through InteractWithFragmentInterface flags that clearAllData raises and
 * setUserVisibleHint acts on.
 */
package com.evvenix.android.evvenix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.evvenix.android.evvenix.Interface.InteractWithFragmentInterface;
import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.RecyclerViewAdapter;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement InteractWithFragmentInterface, or onAttach throws. onCreateView
 * and updateBillingModeTitle cast it to POS_Home without a check, so this fragment only works
 * inside that activity.
 */
public class Pos_Billing extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    View rootView = null;

    private String mParam1;
    private String mParam2;

    /**
     * The barcode field. The add-item click looks it up again by id, so both references point at
     * the same view.
     */
    EditText  pos_barcode;
    /**
     * The _cal fields are bound in onCreateView and feed the live amount calculation and the name
     * autocomplete. The add-item click finds the same views again by id.
     */
    AutoCompleteTextView pos_item_name_cal;
    TextInputEditText pos_item_quantity_cal;
    TextInputEditText pos_item_rate_cal;
    TextInputEditText pos_item_disc_per_cal;
    TextInputEditText pos_item_amount_cal;

    /**
     * Both views are handed to RecyclerViewAdapter. This class writes them directly only when
     * resetting them to 0.00 and "0 : Products".
     */
    TextView bill_total_text_view;
    TextView product_count_text_view;

    /**
     * Holds the bill rows. Every add path here ends in addDataToRecycler on it, and getAdapter
     * exposes it. It is null until onCreateView runs.
     */
    RecyclerViewAdapter adapter;
    /**
     * Built in onCreateView from alldataList and the listener. Here it is only used to call
     * clearAllData1 during a shared clear.
     */
    public Adapter advrcvadapter;
    public List<Alldata> alldataList;
    /**
     * The host activity, set in onAttach and set back to null in onDetach. clearAllData and
     * setUserVisibleHint check it for null before use.
     */
    private InteractWithFragmentInterface mListener;
    public SharedPreferencesUserDetails userDetails;
    /**
     * Writes to the "UserDetails" preferences file. getInvoiceNotes stores the fetched notes
     * through it.
     */
    public SharedPreferences.Editor editor;

    /**
     * A new SurfaceView is made on every scan-button press. surface_view_container shows it while
     * pos_billing_linear_layout1, the billing form, is hidden, and the two swap back when a scan
     * ends or the scanner is closed.
     */
    SurfaceView surfaceView;
    RelativeLayout surface_view_container;
    LinearLayout pos_billing_linear_layout1;
    BarcodeDetector barcodeDetector;
    boolean firstDetection = true;
    /**
     * The six-entry product row chosen from the name dropdown: id, name, price, tax type, tax
     * value and shop product code. The add click uses it only when it has exactly six entries,
     * then empties it, so a later manual entry is not taken as that product.
     */
    ArrayList<String> dataToRecycler;
    /**
     * Display strings of the latest name lookup, in the form "name - brand". Index i here matches
     * key i in allAutocompleteData.
     */
    ArrayList<String> arrayList;
    HashMap<Integer, ArrayList<String>> allAutocompleteData;
    HashMap<String, String> shop_details;
    /**
     * Obtained in onCreate and used to hide the keyboard after an item is added.
     */
    InputMethodManager imm;
    boolean stopDbCall = false;



    long delay = 1000; // 1 seconds after user stops typing
    /**
     * Time of the last qualifying edit in the name field, in milliseconds. input_finish_checker
     * compares the clock against it.
     */
    long last_text_edit = 0;
    /**
     * The same instance must both post and remove input_finish_checker, so that each new keystroke
     * can cancel a pending lookup.
     */
    Handler handler = new Handler();

    public Pos_Billing() {
        // Required empty public constructor
    }

    /**
     * Stores two strings in the fragment's argument Bundle, which onCreate copies back out.
     * Arguments survive the system recreating the fragment.
     */
    public static Pos_Billing newInstance(String param1, String param2) {
        Pos_Billing fragment = new Pos_Billing();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from preferences here. The shop id and domain it returns feed both requests below.
        userDetails = new SharedPreferencesUserDetails(getActivity());

        String msp_shop_id = userDetails.getShopId();
        // Both requests are asynchronous, and Volley delivers their responses on the main thread
        // after onCreate returns. The views they touch are normally bound by then, and
        // getMspStatus1 catches the NullPointerException if they are not.
        getMspStatus1(msp_shop_id);

        //Notes integration for return invoice.
        String types="return_invoice_notes";
        getInvoiceNotes(msp_shop_id,types);

        //Shared pre for invoicenote in return invoice.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        // Assigned after getInvoiceNotes is queued. That request's response cannot run before
        // onCreate returns, so the editor is always set when the response handler uses it.
        editor = sharedPreferences.edit();



        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Created here, before onCreateView attaches the watchers that read and refill them.
        arrayList = new ArrayList<String>();
        allAutocompleteData = new HashMap<Integer, ArrayList<String>>();

        try {
            // SOFT_INPUT_ADJUST_NOTHING stops the layout from resizing or panning when the
            // keyboard opens. A failure here is only printed.
            imm= (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts shop_id to the domain's check-mspstatus endpoint. A "resdata" of "1" makes the rate
     * and discount fields read-only, and any other value makes them editable again. It runs on
     * create and again on every add-item click, so the lock follows the server's latest answer.
     */
    private void getMspStatus1(final  String shop_id){
        String url =  userDetails.getDomain()+"api/check-mspstatus";


        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject data = new JSONObject(response);
                    // getString throws JSONException when "resdata" is missing. The exception is
                    // logged and the fields keep their current state.
                    if(data.getString("resdata").equals("1")){
                        pos_item_rate_cal.setFocusable(false);
                        pos_item_rate_cal.setClickable(false);
                        pos_item_rate_cal.setEnabled(false);

                        pos_item_disc_per_cal.setFocusable(false);
                        pos_item_disc_per_cal.setClickable(false);
                        pos_item_disc_per_cal.setEnabled(false);

                    }else {
                        pos_item_rate_cal.setFocusable(true);
                        pos_item_rate_cal.setClickable(true);
                        pos_item_rate_cal.setEnabled(true);

                        pos_item_disc_per_cal.setFocusable(true);
                        pos_item_disc_per_cal.setClickable(true);
                        pos_item_disc_per_cal.setEnabled(true);
                    }


                } catch (JSONException e) {
                    Log.e("TAG", "JSONException: " + e.getMessage());
                    e.printStackTrace();

                } catch (NullPointerException e) {
                    // Reached if the response lands before onCreateView has bound the rate and
                    // discount fields.
                    Log.e("TAG", "NullPointerException: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network or server error only shows a toast. The fields keep whatever state
                // they had.
                Toast.makeText(getActivity(), "Somethings went worng!!! ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form-encoded body parameters of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", shop_id);

                return params;
            }
        };

        RequestQueue queue = FetchData.requestQueue(getActivity());
        queue.add(sr);
        // Sets a timeout of 0 ms, one retry and a backoff multiplier of 1. It is set after add, on
        // the same request object the queue holds.
        sr.setRetryPolicy(new DefaultRetryPolicy(0,1,1));
    }

    //For Getting Invoice Notes.
    private void getInvoiceNotes(final  String shop_id ,final String s){
        // Asks get-shop-details for the notes of the type given in s. onCreate passes
        // "return_invoice_notes".
        String url =  userDetails.getDomain()+"api/get-shop-details";


        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("TAG","----------function call for invoice notes ----"+ response  );

                try {
                    JSONObject data = new JSONObject(response);
                    // The whole "resdata" value is stored as one string under "invoicenotes".
                    // commit writes synchronously on the main thread.
                    String invoicenote = data.getString("resdata");
                    Log.d("TAG","----------function call for invoice notes ----"+ invoicenote  );
                    editor.putString("invoicenotes",invoicenote);
                    editor.commit();
                } catch (JSONException e) {
                    Log.e("TAG", "JSONException: " + e.getMessage());
                    e.printStackTrace();

                } catch (NullPointerException e) {
                    Log.e("TAG", "NullPointerException: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failure leaves whatever notes were stored before in place.
                Toast.makeText(getActivity(), "Somethings went worng!!! ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", shop_id);
                // The note type goes in "types" next to shop_id.
                params.put("types", s);
                return params;
            }
        };

        RequestQueue queue = FetchData.requestQueue(getActivity());
        queue.add(sr);
        sr.setRetryPolicy(new DefaultRetryPolicy(0,1,1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pos_billing, container, false);

        // Get shop details from activity
        POS_Home pos_home = POS_Home.class.cast(getActivity());
        // POS_Home.class.cast throws ClassCastException if the host is any other activity. The map
        // supplies the shop_id and can_tax values used in every product lookup URL.
        shop_details = pos_home.getShopDetails();
        
        // Update billing mode title based on QSR status
        updateBillingModeTitle();

        RecyclerView recyclerView = rootView.findViewById(R.id.pos_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Twelve strings, "1" to "12", are passed to RecyclerViewAdapter as its starting list.
        ArrayList<String> placeholderRows = new ArrayList<>();

        placeholderRows.add("1");
        placeholderRows.add("2");
        placeholderRows.add("3");
        placeholderRows.add("4");
        placeholderRows.add("5");
        placeholderRows.add("6");
        placeholderRows.add("7");
        placeholderRows.add("8");
        placeholderRows.add("9");
        placeholderRows.add("10");
        placeholderRows.add("11");
        placeholderRows.add("12");

        bill_total_text_view = rootView.findViewById(R.id.bill_total_text_view);
        product_count_text_view = rootView.findViewById(R.id.product_count_text_view);
        
        // Add clear all button functionality
        rootView.findViewById(R.id.btn_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Data is cleared only after the user confirms. "No" just closes the dialog.
                new AlertDialog.Builder(getContext())
                    .setMessage("Are you sure you want to clear all data?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllData();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
            }
        });
        // mListener is already set at this point, because onAttach runs before onCreateView.
        advrcvadapter=new Adapter(getContext(),alldataList,mListener);
        // The adapter gets the total and count views so it can update them as rows change.
        adapter = new RecyclerViewAdapter(getActivity(),placeholderRows, bill_total_text_view, product_count_text_view, mListener);
        recyclerView.setAdapter(adapter);

        pos_barcode = rootView.findViewById(R.id.pos_barcode);

        // Adds the form's item to the bill. Name, rate and quantity must be non-empty, and rate
        // and quantity must parse above zero. Otherwise a toast asks for a valid product and
        // nothing changes.
        rootView.findViewById(R.id.pos_add_item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e(VolleyLog.TAG, "userDetails.getInvoicenotes() sending: " + userDetails.getInvoicenotes());
                // Preferences are read again and the MSP lock rechecked on every add. The
                // recheck's answer arrives after this item has already been added.
                userDetails = new SharedPreferencesUserDetails(getActivity());
                String msp_shop_id=userDetails.getShopId();
                getMspStatus1(msp_shop_id);
                ArrayList<String> single_item = new ArrayList<String>();

                pos_barcode = rootView.findViewById(R.id.pos_barcode);

                AutoCompleteTextView pos_item_name = rootView.findViewById(R.id.pos_item_name);
                TextInputEditText pos_item_quantity = rootView.findViewById(R.id.pos_item_quantity);
                TextInputEditText pos_item_rate = rootView.findViewById(R.id.pos_item_rate);
                TextInputEditText pos_item_disc_per_cal = rootView.findViewById(R.id.pos_item_disc_percentage);


                // For example, a rate of "0" or a quantity of "-2" fails isZeroOrNegative and the
                // item is rejected, while a rate of "45.50" with a quantity of "2" passes.
                if(!pos_item_name.getText().toString().matches("")
                &&  !pos_item_rate.getText().toString().matches("") && Pos_Billing.this.isZeroOrNegative(pos_item_rate.getText().toString())
                && !pos_item_quantity.getText().toString().matches("") && Pos_Billing.this.isZeroOrNegative(pos_item_quantity.getText().toString())) {

                    single_item.add(pos_item_name.getText().toString());
                    single_item.add(pos_item_quantity.getText().toString());
                    single_item.add(pos_item_rate.getText().toString());

                    // A product picked from the dropdown supplies the id, tax type, tax value and
                    // product code. The tax is worked out from the rate field as it stands, not
                    // from the catalogue price.
                    if(dataToRecycler != null && dataToRecycler.size()==6) { // false for manually entered items
                        try {
                            single_item.add(dataToRecycler.get(0));
                            single_item.add(dataToRecycler.get(3));
                            single_item.add(dataToRecycler.get(4));
                            String tax_type = dataToRecycler.get(3);
                            String tax_value = dataToRecycler.get(4);
                            String rate_value = pos_item_rate.getText().toString();

                            // cgst_sgst and igst use the same tax-inclusive formula. Any other
                            // type, such as no_tax, keeps 0.0.
                            double tax_amt = 0.0;
                            if(tax_type.equals("cgst_sgst")){
                                double amt_amt = Double.parseDouble(rate_value) * 1.0; // Quantity is 1 for this item
                                // The tax is treated as part of the rate. With a rate of 118 and a
                                // tax_value of 18, 118 − (100/118)×118 = 18.00 is the tax share.
                                tax_amt = amt_amt - (100.0/(100.0 + Double.parseDouble(tax_value))) * amt_amt;

                            }else if(tax_type.equals("igst")){

                                double amt_amt = Double.parseDouble(rate_value) * 1.0;
                                tax_amt = amt_amt - (100.0/(100.0 +  Double.parseDouble(tax_value))) * amt_amt;

                            }

                            // String.format without a locale uses the device's default locale, so
                            // the decimal separator follows the device settings.
                            single_item.add(String.format("%.2f", tax_amt));
                            single_item.add(dataToRecycler.get(5));
                            // Discount percentage
                            single_item.add(pos_item_disc_per_cal.getText().toString());

                        }catch(Exception e){

                        }
                    }else{
                        // Manual items get an empty id and product code, tax type "no_tax", tax
                        // value "0" and tax amount "0.00", which keeps the nine-entry layout.
                        single_item.add("");
                        single_item.add("no_tax");
                        single_item.add("0");
                        single_item.add("0.00");
                        single_item.add("");
                        // Discount percentage
                        single_item.add(pos_item_disc_per_cal.getText().toString());


                    }

                    if(dataToRecycler!= null){
                        Log.e(VolleyLog.TAG, "Adapter sending: " + dataToRecycler);
                        // Emptying the picked product makes the next add a manual one unless
                        // another dropdown pick fills it again.
                        dataToRecycler.clear();

                    }


                    adapter.addDataToRecycler(single_item);


                    Log.d(VolleyLog.TAG, "single items1 - " + single_item);

                    // After adding, the form resets to quantity 1 and discount 0.00, and focus
                    // returns to the barcode field for the next item.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    pos_barcode.getText().clear();
                    pos_item_name.getText().clear();
                    pos_item_quantity.setText("1");
                    // Clearing the rate makes the amount watcher show 0.00.
                    pos_item_rate.getText().clear();
                    pos_item_disc_per_cal.setText("0.00");



                    pos_barcode.requestFocus();
                }else{
                    Toast.makeText(Pos_Billing.this.getContext(), "Enter A Valid Product", Toast.LENGTH_LONG).show();
                }
            }
        });


        // These are the same views the add click finds by id. Binding them after that listener is
        // set is fine, because a click can only arrive after onCreateView returns.
        pos_item_name_cal = rootView.findViewById(R.id.pos_item_name);
        pos_item_quantity_cal = rootView.findViewById(R.id.pos_item_quantity);
        pos_item_disc_per_cal = rootView.findViewById(R.id.pos_item_disc_percentage);
        // Discount, rate and amount start at 0.00. Quantity is not set here.
        pos_item_disc_per_cal.setText("0.00");

        pos_item_rate_cal = rootView.findViewById(R.id.pos_item_rate);
        pos_item_rate_cal.setText("0.00");
        pos_item_amount_cal = rootView.findViewById(R.id.pos_item_amount);
        pos_item_amount_cal.setText("0.00");


        //  Calculate Amount
        pos_item_quantity_cal.addTextChangedListener(mCalulateAmount);
        // Any edit to quantity, rate or discount recomputes the amount field.
        pos_item_rate_cal.addTextChangedListener(mCalulateAmount);
        pos_item_disc_per_cal.addTextChangedListener(mCalulateAmount);
        //  Initialize Barcode Scanner
        rootView.findViewById(R.id.barcode_scan).setOnClickListener(mBarCodeScan);

        // Leaving the barcode field with text in it looks the product up by barcode.
        pos_barcode.setOnFocusChangeListener(mFocusBarCode);

        // Typing in the name field schedules a debounced lookup that fills the dropdown.
        pos_item_name_cal.addTextChangedListener(mProductNameAutocomplete);
        // Losing focus closes the dropdown.
        pos_item_name_cal.setOnFocusChangeListener(mAutocompletefocuslose);

        surface_view_container = rootView.findViewById(R.id.surface_view_container);

        pos_billing_linear_layout1 = rootView.findViewById(R.id.pos_billing_linear_layout1);

        return rootView;
    }

    // QR code result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only request code 0 with RESULT_OK, and only shows the scanned text in a toast.
        // The bill is not changed.
        if (requestCode == 0) { // Matching request code
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                Toast.makeText(getActivity(), "Working: " + contents, Toast.LENGTH_LONG).show();
                String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
            }
        }
    }

    /**
     * Opens the camera scanner. A fresh SurfaceView fills surface_view_container, the form is
     * hidden, and a CameraSource feeds a BarcodeDetector set to all formats. The camera starts
     * once the surface exists and permission is held, and detections are handled on the UI thread
     * through barcodeText.post.
     */
    private void initialiseDetectorsAndSources() {
        //init SurfaceView
        surfaceView = new SurfaceView(getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The margin is 40 pixels, not dp, below the container's top.
        params.topMargin = 40;

        surfaceView.setLayoutParams(params);

        // Every press adds another SurfaceView. The close button removes the one at child index 1,
        // and a successful scan removes this one.
        surface_view_container.addView(surfaceView);


        Button surfaceView_close_button = rootView.findViewById(R.id.surfaceView_close_button);
        surfaceView_close_button.setOnClickListener(close_barcode_scanner);

        surface_view_container.setVisibility(View.VISIBLE);
        pos_billing_linear_layout1.setVisibility(View.GONE);


        final EditText barcodeText = rootView.findViewById(R.id.pos_barcode);

        barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();

        // 1920x1080 is a requested preview size, so the camera uses its closest supported size.
        final CameraSource cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();


        // Add Listener to SurfaceView
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without CAMERA permission this asks for it with request code 201 and starts
                    // nothing. The start is tried again only when another surface callback runs.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 201);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                try {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // This repeats the start attempt when the surface changes size or format
                        // after creation.
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 201);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The preview is gone (scanned, closed or backed out of): the camera is let go.
                cameraSource.release();
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                Log.e(VolleyLog.TAG, "Executing n times");
                // Detections arrive on the detector's own thread. Posting to barcodeText moves the
                // view work onto the UI thread.
                if (barcodes.size() != 0) {
                    barcodeText.post(new Runnable() {
                        String barcodeData;

                        @Override
                        public void run() {
                            // The camera goes on sending frames until it is released; those that
                            // arrive after the scanner closed are not scanned again.
                            if (surface_view_container.getVisibility() != View.VISIBLE) {
                                return;
                            }

                            // Each handled detection first resets the form to an empty name,
                            // quantity 1 and rate and discount 0.00.
                            pos_item_name_cal.setText("");
                            pos_item_quantity_cal.setText("1");
                            pos_item_rate_cal.setText("0.00");
                            pos_item_disc_per_cal.setText("0.00");

                            // An email barcode only puts its address in the field and leaves the
                            // scanner open. Every other type closes the scanner and starts a
                            // product lookup.
                            if (barcodes.valueAt(0).email != null) {
                                barcodeText.removeCallbacks(null);
                                barcodeData = barcodes.valueAt(0).email.address;
                                barcodeText.setText(barcodeData);
                            } else {
                                // displayValue is the barcode's readable text, which becomes the
                                // lookup key.
                                barcodeData = barcodes.valueAt(0).displayValue;
                                barcodeText.setText("");
                                barcodeText.setText(barcodeData);

                                // The form comes back before the lookup, so the cashier sees the
                                // result land in the bill.
                                surface_view_container.setVisibility(View.GONE);
                                pos_billing_linear_layout1.setVisibility(View.VISIBLE);
                                if (barcodeData != null) {
                                    try {
                                        // Releasing the camera stops new frames. Frames already
                                        // posted are dropped by the visibility check above.
                                        cameraSource.release();


                                        surface_view_container.removeView(surfaceView);
                                        // The URL is the barcode endpoint followed by shop_id, the
                                        // scanned text and can_tax, each ending with a slash. The
                                        // scanned text is inserted unchanged.
                                        FetchData fd = new FetchData(ConfigApiUrls.pos_product_details_barcode + shop_details.get("shop_id") + "/" + barcodeData + "/" + shop_details.get("can_tax") + "/", new FetchData.FetchDataCallbackInterface() {
                                            @Override
                                            public void fetchDataCallback(String result) {
                                                ArrayList<String> single_item = new ArrayList<String>();
                                                try {
                                                    JSONObject jRootObj = new JSONObject(result);

                                                    // A response holding a "failure" key means the shop
                                                    // has no product with this barcode.
                                                    if (!jRootObj.has("failure")) {
                                                        Log.d(VolleyLog.TAG, "single items2 - " + jRootObj);
                                                        String product_name = jRootObj.getString("product_name");
                                                        String product_brand = jRootObj.getString("product_brand");
                                                        // The display name is "name - brand". An empty brand
                                                        // leaves "name - " with the trailing separator.
                                                        String item_name_with_brand = (product_name != null ? product_name : "")
                                                                + " - " + (product_brand != null && !product_brand.isEmpty() && product_brand != "null" ? product_brand : "");
                                                        single_item.add(item_name_with_brand);
                                                        // Scanned items always start at quantity 1 at the
                                                        // catalogue price.
                                                        single_item.add("1");
                                                        single_item.add(jRootObj.getString("product_price"));
                                                        single_item.add(jRootObj.getString("product_id"));
                                                        String tax_type = jRootObj.getString("tax_type");
                                                        single_item.add(jRootObj.getString("tax_type"));
                                                        String tax_value = jRootObj.getString("tax_value");
                                                        single_item.add(tax_value);

                                                        double tax_amt = 0.0;
                                                        // The same tax-inclusive formula is used. For
                                                        // example, a price of 105 with tax 5 gives 105 −
                                                        // (100/105)×105 = 5.00.
                                                        if(tax_type.equals("cgst_sgst")){
                                                            double amt_amt = Double.parseDouble(jRootObj.getString("product_price")) * 1.0; // Quantity is 1 for this item
                                                            tax_amt = amt_amt - (100.0/(100.0 + Double.parseDouble(tax_value))) * amt_amt;

                                                        }else if(tax_type.equals("igst")){

                                                            double amt_amt = Double.parseDouble(jRootObj.getString("product_price")) * 1.0;
                                                            tax_amt = amt_amt - (100.0/(100.0 +  Double.parseDouble(tax_value))) * amt_amt;

                                                        }

                                                        single_item.add(String.format("%.2f", tax_amt));
                                                        String shop_product_code = jRootObj.getString("shop_product_code");
                                                        single_item.add(shop_product_code);
                                                        // The discount field was reset to 0.00 when this
                                                        // detection began, so scanned items normally carry
                                                        // 0.00.
                                                        single_item.add(pos_item_disc_per_cal.getText().toString());


                                                        adapter.addDataToRecycler(single_item);
                                                        // Making Beep sound
                                                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep3);
                                                        mp.setOnCompletionListener(MediaPlayer::release);
                                                        mp.start();

                                                        Log.d(VolleyLog.TAG, "single items2 - " + single_item);
                                                    } else {
                                                        Toast.makeText(getActivity(), "Product does not exists in Shop", Toast.LENGTH_SHORT).show();
                                                        // The same beep plays when the product is missing,
                                                        // so a scan is always confirmed by sound.
                                                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep3);
                                                        mp.setOnCompletionListener(MediaPlayer::release);
                                                        mp.start();
                                                    }

                                                    // Emptying the field means the next focus loss does
                                                    // not look this barcode up again.
                                                    pos_barcode.setText("");

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });

                                        fd.useLoading(getActivity(), true);
                                        fd.execute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Closes the scanner without a scan. It swaps the form back and removes the SurfaceView only
     * if one sits at child index 1; hiding and removing the surface ends the preview.
     */
    View.OnClickListener close_barcode_scanner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            surface_view_container.setVisibility(View.GONE);
            pos_billing_linear_layout1.setVisibility(View.VISIBLE);

            if(surface_view_container.getChildAt(1) instanceof SurfaceView){
                surface_view_container.removeView(surface_view_container.getChildAt(1));
            }

        }
    };

    /**
     * Debounces name lookups. onTextChanged cancels any pending check before afterTextChanged
     * posts a new one, so a request goes out only after a pause of delay ms following the last
     * edit.
     */
    private TextWatcher mProductNameAutocomplete = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            //avoid triggering event when text is too short
            if( (s.toString().length() >= 3) && !arrayList.contains(s.toString()) ) {
                // Text equal to a shown suggestion is skipped, so filling the field from a pick
                // does not start another lookup. For example, "ri" posts nothing and "ric" posts a
                // check.
                last_text_edit = System.currentTimeMillis();

                handler.postDelayed(input_finish_checker, delay);
            }

        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
            // onTextChanged runs before afterTextChanged for the same edit, so the old check is
            // removed before the new one is posted.
            handler.removeCallbacks(input_finish_checker);
        }
    };

    /**
     * Sends the name lookup, then rebuilds the dropdown and its pick handler from the returned
     * JSON array.
     */
    private Runnable input_finish_checker = new Runnable() {
        public void run() {

            // The check is posted delay ms after the edit, so the clock is normally near
            // last_text_edit + 1000, past the + 500 threshold. For example, a last edit at 10,000
            // ms runs at about 11,000 against a threshold of 10,500.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                // The word is read when the check runs, so the URL holds the field's text at that
                // moment.
                final String word = pos_item_name_cal.getText().toString();
                FetchData _fd = new FetchData(ConfigApiUrls.pos_product_details_item_name + shop_details.get("shop_id") + "/" + word.toString() + "/" + shop_details.get("can_tax") + "/", new FetchData.FetchDataCallbackInterface() {
                    @Override
                    public void fetchDataCallback(String result) {
                        Log.e(VolleyLog.TAG, "Result Data: " + result);
                        try {
                            JSONArray jsonArr = new JSONArray(result);
                            // Both lists are emptied before refilling, so index i always matches
                            // across them.
                            arrayList.clear();
                            allAutocompleteData.clear();
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jsonData = jsonArr.getJSONObject(i);
                                String product_id = jsonData.getString("product_id");
                                String product_name = jsonData.getString("product_name");
                                String product_price = jsonData.getString("product_price");
                                String tax_type = jsonData.getString("tax_type");
                                String tax_value = jsonData.getString("tax_value");
                                String product_brand = jsonData.getString("product_brand");
                                String shop_product_code = jsonData.getString("shop_product_code");

                                ArrayList<String> temp = new ArrayList<String>();


                                // getString never returns null. A missing key throws
                                // JSONException, which ends the loop and skips the dropdown update
                                // below.
                                temp.add(product_id != null ? product_id : "");
                                temp.add(product_name != null ? product_name : "");
                                temp.add(product_price != null ? product_price : "");
                                temp.add(tax_type != null ? tax_type : "");
                                temp.add(tax_value != null ? tax_value : "");
                                temp.add(shop_product_code != null ? shop_product_code : "null");


                                // Key i is this product's position in the response, matching
                                // arrayList index i.
                                allAutocompleteData.put(i, temp);

                                arrayList.add((product_name != null ? product_name : "") + " - " + (product_brand != null && !product_brand.isEmpty() && product_brand != "null" ? product_brand : ""));

                            }

                            Log.e(VolleyLog.TAG, "FETCHED PROD: " + allAutocompleteData);
                            Log.e(VolleyLog.TAG, "FETCHED PROD: " + arrayList);
                            // An empty result shows a single "No Result Found" entry, which the
                            // pick handler treats as no product.
                            if (arrayList.size() == 0) {
                                arrayList.add("No Result Found");
                            }
                            // Rows are drawn in black with 15 px horizontal and 10 px vertical
                            // padding.
                            ArrayAdapter<String> adapter =new ArrayAdapter<String>
                            (getActivity(),android.R.layout.simple_spinner_item, arrayList) {
                                Typeface font;

                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Cast the TextView to work up with.
                                    TextView v = (TextView) super.getView(position, convertView, parent);
                                    v.setTypeface(font);
                                    v.setTextColor(Color.BLACK);
                                    v.setPadding(15, 10, 15, 10);
                                    v.getTag(position);
                                    return v;
                                }

                                // Dropdown rows are built through the same super.getView, so list
                                // rows and dropdown rows look alike.
                                public View getDropDownView( int position, View convertView, ViewGroup parent) {
                                    // Cast the TextView to work up with.
                                    TextView v = (TextView) super.getView(position, convertView, parent);
                                    v.setTypeface(font);
                                    v.setTextColor(Color.BLACK);
                                    v.setPadding(15, 10, 15, 10);
                                    v.getTag(position);
                                    return v;
                                }
                            };


                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            pos_item_name_cal.setAdapter(adapter);
                            // The dropdown opens at once with the fresh results instead of waiting
                            // for more typing.
                            pos_item_name_cal.showDropDown();

                            // When only the placeholder was added, the dropdown closes itself
                            // after 2000 ms.
                            if(arrayList != null && arrayList.get(0) == "No Result Found"){
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pos_item_name_cal.dismissDropDown();
                                    }
                                }, 2000);
                            }

                            pos_item_name_cal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Further typing narrows the shown list; the picked name's
                                    // place in the full list is what the lists below are keyed by.
                                    position = arrayList.indexOf(parent.getItemAtPosition(position));
                                    // getItemIdAtPosition returns a long that is boxed here, so
                                    // item is never null. The check depends on the list being
                                    // non-empty and the pick not being the placeholder.
                                    Object item = parent.getItemIdAtPosition(position);



                                    if (item != null  && arrayList.size() > 0 && !arrayList.get(position).equals("No Result Found")) {
                                        String result = item.toString();


                                        pos_item_quantity_cal.requestFocus();


                                        // With two products of the same name and brand, indexOf
                                        // finds the first one, so that product's data is used.
                                        dataToRecycler = allAutocompleteData.get(position);
                                        Log.e(VolleyLog.TAG, "Value " + dataToRecycler );
                                        if(dataToRecycler != null){
                                            pos_item_quantity_cal.setText("1");
                                            pos_item_disc_per_cal.setText("0.00");
                                            // The rate gets the catalogue price (entry 2) and the
                                            // barcode field the shop product code (entry 5).
                                            // Quantity 1 is selected whole on focus, so typing
                                            // replaces it.
                                            pos_item_rate_cal.setText((dataToRecycler.get(2) != null ? dataToRecycler.get(2) : ""));
                                            pos_barcode.setText((dataToRecycler.get(5) != null ? dataToRecycler.get(5) : ""));
                                            pos_item_quantity_cal.setSelectAllOnFocus(true);


                                        }
                                    }
                                    else if(arrayList.size() > 0 && arrayList.get(position).equals("No Result Found")) {
                                        // Picking the placeholder puts back the word that was
                                        // typed instead of the placeholder text.
                                        pos_item_name_cal.setText(word);
                                    }else{
                                        pos_item_name_cal.setText(word);
                                    }

                                    // The lists are emptied after a pick. dataToRecycler still
                                    // holds the picked row, because the map only dropped its
                                    // reference to it.
                                    arrayList.clear();
                                    allAutocompleteData.clear();

                                    stopDbCall = true;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                _fd.execute();
            }
        }
    };
    private View.OnFocusChangeListener mAutocompletefocuslose = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(!hasFocus){
                // The dropdown closes so it does not stay over other fields.
                pos_item_name_cal.dismissDropDown();
            }else{
                stopDbCall = false;
            }
        }
    };

    private View.OnClickListener mBarCodeScan = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each press opens a new scanner and hides the form until a scan or close.
            initialiseDetectorsAndSources();

        }
    };

    /**
     * Looks the barcode up when the field loses focus with text in it, for example when the
     * cashier moves to another field. A found product is added at once at quantity 1.
     */
    private View.OnFocusChangeListener mFocusBarCode = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(!hasFocus){
                if(pos_barcode.getText().toString().length() > 0) {
                    // The field's text is put unchanged into the path between shop_id and can_tax.
                    FetchData fd = new FetchData(ConfigApiUrls.pos_product_details_barcode + shop_details.get("shop_id") + "/" + pos_barcode.getText() + "/" + shop_details.get("can_tax") + "/", new FetchData.FetchDataCallbackInterface() {
                        @Override
                        public void fetchDataCallback(String result) {
                            ArrayList<String> single_item = new ArrayList<String>();
                            try {
                                JSONObject jRootObj = new JSONObject(result);
                                if (!jRootObj.has("failure")) {
                                    Log.d(VolleyLog.TAG, "single items3 - " + jRootObj);
                                    String product_name = jRootObj.getString("product_name");
                                    String product_brand = jRootObj.getString("product_brand");
                                    // Same "name - brand" display name as the scanner path. An
                                    // empty brand leaves the trailing " - ".
                                    String item_name_with_brand = (product_name != null ? product_name : "") + " - " + (product_brand != null && !product_brand.isEmpty() && product_brand != "null" ? product_brand : "");
                                    single_item.add(item_name_with_brand);

                                    single_item.add("1");
                                    single_item.add(jRootObj.getString("product_price"));
                                    single_item.add(jRootObj.getString("product_id"));
                                    String tax_type = jRootObj.getString("tax_type");
                                    single_item.add(jRootObj.getString("tax_type"));
                                    String tax_value = jRootObj.getString("tax_value");
                                    single_item.add(tax_value);

                                    double tax_amt = 0.0;
                                    if(tax_type.equals("cgst_sgst")){
                                        double amt_amt = Double.parseDouble(jRootObj.getString("product_price")) * 1.0; // Quantity is 1 for this item
                                        // The same tax-inclusive split: a price of 236 at 18 gives
                                        // 236 − 200 = 36.00.
                                        tax_amt = amt_amt - (100.0/(100.0 + Double.parseDouble(tax_value))) * amt_amt;

                                    }else if(tax_type.equals("igst")){

                                        double amt_amt = Double.parseDouble(jRootObj.getString("product_price")) * 1.0;
                                        tax_amt = amt_amt - (100.0/(100.0 +  Double.parseDouble(tax_value))) * amt_amt;

                                    }

                                    single_item.add(String.format("%.2f", tax_amt));
                                    String shop_product_code = jRootObj.getString("shop_product_code");
                                    single_item.add(shop_product_code);
                                    // Discount percentage
                                    single_item.add(pos_item_disc_per_cal.getText().toString());

                                    adapter.addDataToRecycler(single_item);
                                    Log.d(VolleyLog.TAG, "single items3 - " + single_item);

                                } else {
                                    Toast.makeText(getActivity(), "Product does not exists in Shop", Toast.LENGTH_SHORT).show();
                                }

                                // Clearing and refocusing readies the field for the next barcode.
                                // With the text empty, the next focus loss sends nothing.
                                pos_barcode.setText("");
                                pos_barcode.requestFocus();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    fd.useLoading(getActivity(), true);
                    fd.execute();

                }
            }
        }
    };

    /**
     * Looks the barcode up when an Enter key event reaches the view this listener is set on.
     * Unlike the other lookups, the row name is the bare product name without the brand.
     */
    private View.OnKeyListener mEnteredBarcode = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                FetchData fd = new FetchData(ConfigApiUrls.pos_product_details_barcode + shop_details.get("shop_id") +"/" + pos_barcode.getText() + "/" + shop_details.get("can_tax") + "/", new FetchData.FetchDataCallbackInterface() {
                    @Override
                    public void fetchDataCallback(String result) {
                        ArrayList<String> single_item = new ArrayList<String>();
                        try {
                            JSONObject jRootObj = new JSONObject(result);
                            if (!jRootObj.has("failure")) {
                                single_item.add(jRootObj.getString("product_name"));
                                single_item.add("1");
                                single_item.add(jRootObj.getString("product_price"));
                                single_item.add(jRootObj.getString("product_id"));
                                String tax_type = jRootObj.getString("tax_type");
                                single_item.add(jRootObj.getString("tax_type"));
                                String tax_value = jRootObj.getString("tax_value");
                                single_item.add(tax_value);

                                double tax_amt = 0.0;
                                if(tax_type.equals("cgst_sgst")){
                                    double amt_amt = Double.parseDouble(jRootObj.getString("product_price")) * 1.0; // Quantity is 1 for this item
                                    tax_amt = amt_amt - (100.0/(100.0 + Double.parseDouble(tax_value))) * amt_amt;

                                }else if(tax_type.equals("igst")){

                                    double amt_amt = Double.parseDouble(jRootObj.getString("product_price")) * 1.0;
                                    tax_amt = amt_amt - (100.0/(100.0 +  Double.parseDouble(tax_value))) * amt_amt;

                                }

                                single_item.add(String.format("%.2f", tax_amt));
                                String shop_product_code = jRootObj.getString("shop_product_code");
                                single_item.add(shop_product_code);
                                // Discount percentage
                                single_item.add(pos_item_disc_per_cal.getText().toString());

                                adapter.addDataToRecycler(single_item);
                                Log.d(VolleyLog.TAG, "single items4 - " + single_item);
                            } else {
                                Toast.makeText(getActivity(), "Product does not exists in Shop", Toast.LENGTH_SHORT).show();
                            }

                            pos_barcode.setText("");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                fd.useLoading(getActivity(), true);
                fd.execute();
                // Returning true consumes the Enter key so the view does not also act on it.
                return true;
            }
            // Any other key is passed on to the view's normal handling.
            return false;
        }
    };

    /**
     * Recomputes the amount field on every change to quantity, rate or discount: quantity × rate,
     * less the discount percent. For example, quantity 2, rate 50 and discount 10 give 100 − 10 =
     * 90.00.
     */
    private TextWatcher mCalulateAmount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Unless quantity and rate both parse above zero, the amount shows 0.00.
            if(!(pos_item_quantity_cal.getText().toString().matches(""))
            && Pos_Billing.this.isZeroOrNegative(pos_item_quantity_cal.getText().toString())
            && !(pos_item_rate_cal.getText().toString().matches(""))
            && Pos_Billing.this.isZeroOrNegative(pos_item_rate_cal.getText().toString())) {
                double item_quantity_value = Double.parseDouble(pos_item_quantity_cal.getText().toString());
                double rate =         Double.parseDouble(pos_item_rate_cal.getText().toString());

                double amount = item_quantity_value * rate;

                String disc_per_string = pos_item_disc_per_cal.getText().toString();
                double disc_per = 0.0, amount_after_discount;

                // A lone "." or an unparseable discount counts as 0.
                if(!disc_per_string.matches("") && !disc_per_string.equals(".")){

                    try {
                        disc_per = Double.parseDouble(disc_per_string);
                    } catch (NumberFormatException e) {

                    }

                }

               // isZeroOrNegative of an empty string is false, so this holds exactly when the
               // discount field is empty, and the full amount is shown.
               if(pos_item_disc_per_cal.getText().toString().matches("") && !Pos_Billing.this.isZeroOrNegative(pos_item_disc_per_cal.getText().toString())){
                   amount_after_discount = amount;
                   pos_item_amount_cal.setText(String.format("%.2f", amount_after_discount));

               }else{
                   // For example, a discount of 12.5 on an amount of 80 gives 80 − 0.125×80 =
                   // 70.00.
                   amount_after_discount = amount - (disc_per / 100) * amount;
                    pos_item_amount_cal.setText(String.format("%.2f", amount_after_discount));

               }
            }else{
                pos_item_amount_cal.setText("0.00");
            }


        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    // Returns true only when the value parses to a number greater than zero
    public boolean isZeroOrNegative(String value){
        // For example, "3" and "0.01" give true, while "0", "-1", "", "abc" and null give false,
        // since every parse exception is caught.
        boolean flag = false;




        try {
            double val = Double.parseDouble(value);
            flag = (val > 0) ? true : false;
        }catch(Exception e){
            flag = false;
        }

        return flag;
    }

    /**
     * Exposes the bill's adapter to other classes. It is null before onCreateView.
     */
    public RecyclerViewAdapter getAdapter(){
        return adapter;
    }
    
    /**
     * Sets the billing_mode_title text from the host's QSR status: 1 gives "QSR Bill" and any
     * other value "POS Billing". It returns early before the view exists or after detaching, and
     * does nothing if the layout has no such view.
     */
    public void updateBillingModeTitle() {
        if (rootView == null || getActivity() == null) return;
        
        // Find and update the billing mode title
        TextView billingModeTitle = rootView.findViewById(R.id.billing_mode_title);
        if (billingModeTitle != null) {
            POS_Home posHome = (POS_Home) getActivity();
            int qsrStatus = posHome.getQsrStatus();
            billingModeTitle.setText(qsrStatus == 1 ? "QSR Bill" : "POS Billing");
        }
    }
    
    /**
     * Replaces the bill with the given rows. A null or empty list leaves the current bill alone,
     * and nothing happens before the adapter exists. Each row goes to addDataToRecycler unchanged.
     */
    public void loadKotProducts(ArrayList<ArrayList<String>> kotProducts) {
        if (adapter != null && kotProducts != null && kotProducts.size() != 0) {
            // Clear existing items
            adapter.clearAllData();
            
            // Add KOT products to POS billing
            for (ArrayList<String> product : kotProducts) {
                adapter.addDataToRecycler(product);
            }
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // On being shown, this refreshes the title. If the shared clear flag is raised, it resets
        // the bill, totals and form, then lowers both clear flags so the wipe happens once per
        // raise.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Update title when fragment becomes visible
            updateBillingModeTitle();
            
            // Clear all data if flag is set
            if (mListener != null && mListener.getClearAllData()) {
                // Here the rate, discount and amount reset to 0.00, while clearAllData empties
                // them instead.
                adapter.clearAllData();
                bill_total_text_view.setText("0.00");
                product_count_text_view.setText("0 : Products");
                
                // Clear form fields
                pos_barcode.setText("");
                pos_item_name_cal.setText("");
                pos_item_quantity_cal.setText("1");
                pos_item_rate_cal.setText("0.00");
                pos_item_disc_per_cal.setText("0.00");
                pos_item_amount_cal.setText("0.00");
                
                // Reset the flag
                mListener.sendClearAllData(false);
                // The second adapter is cleared before its own flag is lowered, matching the first
                // flag.
                advrcvadapter.clearAllData1();
                mListener.sendClearAllData1(false);
            }
        }
    }

    /**
     * Wipes the current sale everywhere: the host's fine-dine state, the shared flags, customer
     * data, print flag, total and item list in the activity, then this fragment's rows and form.
     */
    private void clearAllData() {
        // Reset Fine Dine billing status and KOT IDs
        if (getActivity() instanceof POS_Home) {
            ((POS_Home) getActivity()).setFineDineBillingStatus(false);
            ((POS_Home) getActivity()).setFineDineKotIds("");
        }
        
        // Send all reset signals to the host activity
        if (mListener != null) {
            // Reset all the flags
            mListener.sendClearAllData(true);
            // The raised flags are what setUserVisibleHint reads, and then lowers, when a fragment
            // is next shown.
            mListener.sendClearAllData1(true);
            mListener.sendClearAllCustomerData(true);
            mListener.sendToPrint(false);
            // Sends an empty eleven-slot customer array, all nulls.
            mListener.sendCustomerData(new String[11]);
            // The activity's total goes back to 0.00 along with an empty item list.
            mListener.sendFragmentData("0.00");
            mListener.sendData(new ArrayList<>());
        }
        
        // Clear the POS billing items
        if (adapter != null) {
            adapter.clearAllData();
        }
        
        // Reset all the form fields
        pos_barcode.setText("");
        pos_item_name_cal.setText("");
        pos_item_quantity_cal.setText("1");
        // Rate, discount and amount are left empty here, so the amount watcher shows 0.00 until a
        // rate is typed.
        pos_item_rate_cal.setText("");
        pos_item_disc_per_cal.setText("");
        pos_item_amount_cal.setText("");
        
        // Reset the total amount display
        bill_total_text_view.setText("0.00");
        // The same reset text that setUserVisibleHint uses.
        product_count_text_view.setText("0 : Products");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface. Any other host fails at attach with a
        // RuntimeException.
        if (context instanceof InteractWithFragmentInterface) {
            mListener = (InteractWithFragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is not kept. Later uses must check for null.
        mListener = null;
    }
}
