/*
 * Collects the buyer's details for a point-of-sale bill, keeps the payable total in step with the
 * bill amount, discount and adjusted advances, and hands the filled customer array to the host
 * activity for printing. The host activity must implement InteractWithFragmentInterface. It
 * supplies the cart, the bill amount and the list of selected advances, and it receives totals,
 * clear requests and customer data back. Views are bound in onCreateView through
 * initializeControls before any listener that reads them is attached. Edits to the discount run
 * lastNetPayableAmount, and the advance popup, the print button and the cancel dialog all rewrite
 * the same amount fields.
 */
package com.evvenix.android.evvenix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evvenix.android.evvenix.Interface.InteractWithFragmentInterface;
import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//** This fragment has two purpose
//** 1)Get customer detailes
//** 2)Print the bill
public class Pos_customer_details extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bound in onCreateView to the activity's main container; its global-layout listener shrinks
     * the customer-details scroll view while the soft keyboard covers part of the window.
     */
    ConstraintLayout contentView;
    /**
     * The bill amount arrives from the host through setUserVisibleHint and the discount is typed
     * by the user. Total, advance and net payable are written by lastNetPayableAmount and by the
     * advance popup, always as two-decimal text.
     */
    TextInputEditText pos_discount_amounts, pos_total_amounts, advance_rcv_amts, total_net_pays, pos_bill_amount;
    public TextInputLayout discount_field, grand_total_field;
    TextInputEditText pos_user_phone, pos_user_name, pos_user_email, pos_user_address, pos_user_gst;
    TextView pos_user_xtag;
    AutoCompleteTextView tv_with_spinner_behavior, delivery_spinner;
    Button print_bill_button, cancel_bill_button, adjust_advanced_button;
    private String mParam1;
    private String mParam2;
    static ViewPager viewPager;
    HashMap<String, String> shop_details;
    /**
     * Eleven slots, allocated in onCreate and on every reset. mPrintBill fills slots 0 to 9 in the
     * order phone, name, email, address, payment mode, delivery, tag, GST, discount and total,
     * then passes the array to the host.
     */
    String[] customer_details;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; every calculation and button
     * here reads the cart and advance lists through it.
     */
    private InteractWithFragmentInterface mListener;
    TabLayout tablayout;
    POS_Home pos_home2;
    SharedPreferencesUserDetails userDetails;
    ProgressDialog mProgressBar;
    /**
     * Date fields of the advance popup, kept as fields so the shared date listeners below can
     * write to the popup opened most recently.
     */
    public EditText et_start_date, cab_date;
    public EditText et_end_date;
    /**
     * One calendar shared by the three date pickers and by the label formatters. A date picked in
     * any of them becomes the starting date of the others and of cab_date.
     */
    public Calendar calendar = Calendar.getInstance();

    /**
     * Points at the list inside the most recently opened advance popup; it is reassigned each time
     * adjustPaymentReceipt runs.
     */
    public RecyclerView recyclerView;
    /**
     * Only assigned when a cash-book search response arrives, so it is still null when
     * onCreateView builds the first adapter.
     */
    public List<Alldata> alldataList;
    public Adapter advrcvadapter;
    /**
     * Attached only to the discount field. Typing a discount, or any setText on that field, reruns
     * the whole net-payable calculation; setting the other amount fields does not.
     */
    private final TextWatcher mCalulateAmount = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastNetPayableAmount();
        }

        public void afterTextChanged(Editable arg0) {
        }
    };
    /**
     * When the phone field loses focus holding exactly ten characters, looks the number up among
     * the shop's existing customers and fills the form from the reply. Shorter or longer input
     * sends no request.
     */
    private final View.OnFocusChangeListener mFocusCustomerDetails = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Only the length is checked here, not that the characters are digits, and the
                // text goes into the URL as typed.
                if (pos_user_phone.getText().toString().length() == 10) {
                    FetchData fetchData = new FetchData(ConfigApiUrls.pos_existing_customer + shop_details.get("shop_id") + "/" + pos_user_phone.getText().toString() + "/", new FetchData.FetchDataCallbackInterface() {
                        @Override
                        public void fetchDataCallback(String result) {
                            try {
                                JSONObject obj_master = new JSONObject(result);
                                // A reply whose success is not the string true blanks all five
                                // fields. With success true, only fields that are present,
                                // non-empty and not the literal text null are overwritten, so
                                // absent ones keep what the user typed.
                                if (obj_master.getString("success").equals("true")) {
                                    JSONObject obj = obj_master.getJSONObject("data");
                                    if (obj.has("user_name") && !obj.getString("user_name").isEmpty() && !obj.getString("user_name").equals("null"))
                                        pos_user_name.setText(obj.getString("user_name"));
                                    if (obj.has("user_mail") && !obj.getString("user_mail").isEmpty() && !obj.getString("user_mail").equals("null"))
                                        pos_user_email.setText(obj.getString("user_mail"));
                                    if (obj.has("user_address1") && !obj.getString("user_address1").isEmpty() && !obj.getString("user_address1").equals("null"))
                                        pos_user_address.setText(obj.getString("user_address1"));
                                    if (obj.has("user_xtag_uname") && !obj.getString("user_xtag_uname").isEmpty() && !obj.getString("user_xtag_uname").equals("null"))
                                        pos_user_xtag.setText(obj.getString("user_xtag_uname"));
                                    if (obj.has("user_buyer_gst") && !obj.getString("user_buyer_gst").isEmpty() && !obj.getString("user_buyer_gst").equals("null"))
                                        pos_user_gst.setText(obj.getString("user_buyer_gst"));

                                } else {
                                    pos_user_name.setText("");
                                    pos_user_email.setText("");
                                    pos_user_address.setText("");
                                    pos_user_xtag.setText("");
                                    pos_user_gst.setText("");

                                }
                            } catch (JSONException e) {
                                // A malformed reply, or one lacking success or data, is only
                                // logged and leaves the form as it was.
                                e.printStackTrace();
                            }
                        }
                    });
                    // Shows FetchData's loading indicator on the activity while the lookup runs.
                    fetchData.useLoading(getActivity(), true);
                    fetchData.execute();
                }
            }
        }
    };

    /**
     * Handles both buttons of the cancel-bill dialog. Only Yes clears the form, zeroes every
     * amount and sends zeroed totals and clear flags to the host.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Replaces the array so values from the cancelled bill are not carried into
                    // the next print.
                    customer_details = new String[11];
                    pos_user_phone.setText("");
                    pos_user_name.setText("");
                    pos_user_email.setText("");
                    pos_user_address.setText("");

                    pos_bill_amount.setText("0.00");
                    pos_discount_amounts.setText("0.00");
                    pos_total_amounts.setText("0.00");
                    advance_rcv_amts.setText("0.00");
                    total_net_pays.setText("0.00");
                    pos_user_gst.setText("");
                    // Resets the payment mode to the first loaded mode; the checks cover a
                    // payment-mode list that has not arrived or was empty. Passing false to
                    // setText stops the dropdown from filtering and popping up.
                    if (tv_with_spinner_behavior.getAdapter() != null && tv_with_spinner_behavior.getAdapter().getCount() > 0 && tv_with_spinner_behavior.getAdapter().getItem(0) != null) {
                        tv_with_spinner_behavior.setText(tv_with_spinner_behavior.getAdapter().getItem(0).toString(), false);
                    } else {
                        tv_with_spinner_behavior.setText("", false);
                    }
                    delivery_spinner.setText("Pickup", false);
                    pos_user_xtag.setText("");
                    // The fields above only reset this fragment's own views, so the host is also
                    // sent zero totals and both clear flags.
                    mListener.sendFragmentData("0.00");
                    mListener.sendFragmentData1("0.00","0.00");
                    mListener.sendClearAllData(true);
                    mListener.sendClearAllData1(true);
                    // Drops the advances chosen in the popup, matching the advance field reset to
                    // 0.00 above, and restores the adjust label so mAdjustAdvanced opens the popup
                    // on the next tap.
                    advrcvadapter.clearAllData1();
                    adjust_advanced_button.setText(getString(R.string.adjust_advanced));
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Asks for confirmation before dialogClickListener wipes the bill.
     */
    View.OnClickListener mCancel_bill_button = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getContext())
                    .setMessage("Are you sure you want to Cancel the Bill?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
    };
    /**
     * Toggles on the button's label. The literal Cancel Advance must equal the text of the
     * cancel_advanced resource that the popup sets; otherwise the cancel branch is never taken and
     * the popup opens instead.
     */
    View.OnClickListener mAdjustAdvanced = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adjust_advanced_button.getText().toString().trim().equals("Cancel Advance")) {
                // Cancelling zeroes the advance, drops the chosen advances and recomputes. The
                // explicit lastNetPayableAmount call is needed because the advance field has no
                // text watcher.
                advance_rcv_amts.setText("0.00");
                advrcvadapter.clearAllData1();
                lastNetPayableAmount();
                adjust_advanced_button.setText(getString(R.string.adjust_advanced));
            } else {
                // The popup opens only when the host's cart holds at least one item.
                if (mListener.receiveData() != null && mListener.receiveData().size() != 0) {
                    adjustPaymentReceipt(v);
                } else {
                    Toast.makeText(getActivity(), "Please add items for billing", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * A date picked in the cab_date dialog is written into the shared calendar, then formatted
     * into cab_date.
     */
    DatePickerDialog.OnDateSetListener fromDatePickerCurrentDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            currentdate(cab_date);
        }
    };

    /**
     * Same as above for the search start date. Because the calendar is shared, the end-date and
     * cab_date dialogs then open on this date too.
     */
    DatePickerDialog.OnDateSetListener fromDatePickerfromDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLablefromDate(et_start_date);
        }
    };
    /**
     * End-date counterpart of the listener above; it also moves the shared calendar.
     */
    DatePickerDialog.OnDateSetListener fromDatePickertoDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabletoDate(et_end_date);
        }
    };
    /**
     * Builds the customer array with defaults for empty fields, validates it, and on success hands
     * it to the host and asks the activity to print. Empty phone, name, email and address take
     * fixed counter-sale values and tag and GST stay empty. The discount falls back to 0.00 and
     * the total falls back to the bill amount.
     */
    View.OnClickListener mPrintBill = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only a null cart is rejected here; an empty but non-null cart still goes on to
            // validation and printing.
            if (mListener.receiveData() != null) {
                customer_details[0] = !pos_user_phone.getText().toString().isEmpty() ? pos_user_phone.getText().toString() : "1111111111";
                customer_details[1] = !pos_user_name.getText().toString().isEmpty() ? pos_user_name.getText().toString() : "COUNTER_SALE";
                customer_details[2] = !pos_user_email.getText().toString().isEmpty() ? pos_user_email.getText().toString() : "counter_sale@pos-portal.example";
                customer_details[3] = !pos_user_address.getText().toString().isEmpty() ? pos_user_address.getText().toString() : "COUNTER_SALE";
                customer_details[4] = tv_with_spinner_behavior.getText().toString();
                customer_details[5] = delivery_spinner.getText().toString();
                customer_details[6] = !pos_user_xtag.getText().toString().isEmpty() ? pos_user_xtag.getText().toString() : "";
                customer_details[7] = !pos_user_gst.getText().toString().isEmpty() ? pos_user_gst.getText().toString() : "";
                customer_details[8] = !pos_discount_amounts.getText().toString().isEmpty() ? pos_discount_amounts.getText().toString() : "0.00";
                // An empty total falls back to the bill amount text, which may itself be empty.
                customer_details[9] = !pos_total_amounts.getText().toString().isEmpty() ? pos_total_amounts.getText().toString() : pos_bill_amount.getText().toString();
                // checkDataValidation returns either the literal valid or the first error message;
                // on an error the message is shown as a toast and nothing is sent.
                String error_message = checkDataValidation(customer_details);



                if(error_message.equals("valid"))
                {
                    // Sends the data and the print flag before asking the activity to print. The
                    // cast below requires the host to be POS_Home as well as an implementer of the
                    // listener interface.
                    mListener.sendCustomerData(customer_details);
                    mListener.sendToPrint(true);
                    ((POS_Home) getActivity()).printReceiptFromCustomerDetails();
                }
                else
                {
                    Toast.makeText(getActivity(),error_message,Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(getActivity(), "Please add items for billing", Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * The framework recreates fragments through this no-argument constructor, so parameters travel
     * through newInstance and the argument Bundle instead.
     */
    public Pos_customer_details() {
        // Required empty public constructor
    }

    /**
     * Stores both values in the argument Bundle so they survive recreation; onCreate reads them
     * back.
     */
    public static Pos_customer_details newInstance(String param1, String param2) {
        Pos_customer_details fragment = new Pos_customer_details();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Starts the allow-discount request for the logged-in shop before any view exists, so the
     * reply may arrive before or after onCreateView binds the discount field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userDetails = new SharedPreferencesUserDetails(getActivity());
        String msp_shop_id = userDetails.getShopId();
        String types = "allow_discount";
        getShopsDetails(msp_shop_id,types);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Pans the window instead of resizing it when the keyboard opens; the layout listener in
        // onCreateView does its own resizing of the scroll view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        customer_details = new String[11];
        userDetails = new SharedPreferencesUserDetails(getActivity());


    }
    /**
     * Posts the shop id and setting type to the shop-details endpoint. A resdata of 1 enables the
     * discount field; any other value makes it unfocusable, unclickable and disabled.
     */
    public void getShopsDetails(String shop_id,String types) {
        // The endpoint is built on the domain stored in preferences.
        String url = userDetails.getDomain() + "api/get-shop-details";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parsing json
                    JSONObject obj = new JSONObject(response);
                    String resdata=obj.getString("resdata");

                    if (resdata.equals("1")){
                        pos_discount_amounts.setFocusable(true);
                        pos_discount_amounts.setClickable(true);
                        pos_discount_amounts.setEnabled(true);
                    }else{
                        pos_discount_amounts.setFocusable(false);
                        pos_discount_amounts.setClickable(false);
                        pos_discount_amounts.setEnabled(false);
                    }
                } catch (JSONException e) {
                    Log.e("TAG", "JSONException: " + e.getMessage());
                    e.printStackTrace();
                }catch (NullPointerException e){
                    // Reached when the reply arrives before onCreateView has bound
                    // pos_discount_amounts; the field then keeps the state its layout gives it.
                    Log.e("TAG", "NullPointerException: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only show a toast; the discount field keeps whatever enabled state it
                // already had.
                Toast.makeText(getActivity(), "Somethings went worng!!! ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // StringRequest sends these as form parameters in the POST body.
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", shop_id);
                params.put("types", types);

                return params;
            }

        };
        RequestQueue queue = FetchData.requestQueue(getActivity());
        queue.add(request);
        // DefaultRetryPolicy's arguments are initial timeout, retry count and backoff multiplier:
        // here zero, one and one.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
    }

    /**
     * Inflates the form and wires the keyboard-aware resizing, the two dropdowns and the
     * payment-mode fetch. It then binds every field through initializeControls before attaching
     * the button and focus listeners that read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pos_customer_details, container, false);
        // Created before any search, so it wraps alldataList as it is at that moment, which is
        // null on the first view. Cancel and recompute paths call clearAllData1 on whichever
        // adapter instance this field holds.
        advrcvadapter = new Adapter(getContext(), alldataList, mListener);
        final ScrollView scrolling_customer_details = rootView.findViewById(R.id.scrolling_customer_details);
        LinearLayout kpd = new LinearLayout(getActivity());
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Bound early only so the discount watcher can be attached; initializeControls binds the
        // same ids again later.
        pos_discount_amounts = rootView.findViewById(R.id.pos_discount_amount);
        pos_total_amounts = rootView.findViewById(R.id.pos_total_amount);
        advance_rcv_amts = rootView.findViewById(R.id.advance_rcv_amt);
        total_net_pays = rootView.findViewById(R.id.total_net_pay);
        pos_discount_amounts.addTextChangedListener(mCalulateAmount);

        // Looked up on the activity, not on this fragment's view, because the listener needs the
        // whole window's layout. A fragment restored with its activity is created before the
        // activity has its layout, so this is done here and not in onCreate.
        contentView = getActivity().findViewById(R.id.pos_main_container);
        // Treats the keyboard as open when the part of the root view below the visible frame
        // exceeds 15% of the root height, and shrinks the scroll view by that amount less a 280 px
        // allowance.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();

                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // This is the height of the scroll content, not of the scroll view itself.
                    int scrollViewOriginalHeight = scrolling_customer_details.getChildAt(0).getHeight();
                    // Example: root 2000 px and visible frame bottom 1200 give keypad 800, above
                    // the 300 threshold; a 1500 px content child then makes the scroll view 1500 -
                    // 800 + 280 = 980 px high.
                    int new_height = scrollViewOriginalHeight - keypadHeight + 280;
                    // Params are set only when the height changes: setting them lays the window out
                    // again, which calls this listener again.
                    if (scrolling_customer_details.getLayoutParams().height != new_height) {
                        scrolling_customer_details.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, new_height));
                    }
                } else if (scrolling_customer_details.getLayoutParams().height != FrameLayout.LayoutParams.MATCH_PARENT) {
                    // When the keyboard is gone, the scroll view returns to MATCH_PARENT height.
                    scrolling_customer_details.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        });


        // The activity must be POS_Home; its shop details map supplies the shop_id used by the
        // existing-customer lookup.
        POS_Home pos_home = (POS_Home) getActivity();
        shop_details = pos_home.getShopDetails();

        // Fixed delivery choices; Pickup is the value the cancel and reset paths restore by text.
        String[] delivery_spinner_list = {"Pickup", "Home Delivery", "Not Applicable"};
        // Renders each item as black text with padding.
        ArrayAdapter<String> delivery_spinner_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, delivery_spinner_list) {
            Typeface font;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTypeface(font);
                v.setTextColor(Color.BLACK);
                v.setPadding(15, 10, 15, 10);

                v.getTag(position);


                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTextColor(Color.BLACK);
                return v;
            }

        };

        // This local variable shadows the field of the same name; initializeControls later binds
        // the field to this same view, and the reset paths use the field.
        final AutoCompleteTextView delivery_spinner = rootView.findViewById(R.id.delivery_spinner);
        delivery_spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        delivery_spinner.setAdapter(delivery_spinner_adapter);
        // Removing the key listener makes the field read-only, so it acts as a spinner: focus or a
        // tap opens the list and hides the keyboard.
        delivery_spinner.setKeyListener(null);
        delivery_spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the list; losing focus does nothing.
                if (hasFocus) {

                    ((AutoCompleteTextView) v).showDropDown();
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        delivery_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AutoCompleteTextView) v).showDropDown();
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });


        // Shop cashiers and shop admins work on the shop stored in preferences; any other user
        // type takes the shop id from the launching intent's extra.
        Intent intent = getActivity().getIntent();
        String shop_id, user_type;
        user_type = userDetails.getUserType();
        if (user_type.equals("Shop Cashier") || user_type.equals("Shop Admin")) {
            shop_id = userDetails.getShopId();
        } else {
            shop_id = intent.getStringExtra("shop_id");
        }
        // Loads the shop's payment modes and fills the payment-mode field when the reply arrives.
        FetchData fetchData = new FetchData(ConfigApiUrls.pos_payment_modes + shop_id + "/", new FetchData.FetchDataCallbackInterface() {
            @Override
            public void fetchDataCallback(String result) {
                String s;
                JSONArray master_data;
                ArrayList<String> mode_list = new ArrayList<String>();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);

                    // This endpoint signals success with the string success, unlike the customer
                    // lookup, which uses true.
                    if ((obj.getString("success").equals("success"))) {
                        master_data = obj.getJSONArray("data");
                        for (int i = 0; i < master_data.length(); i++) {
                            // Each array element is converted to its string form and trimmed, so
                            // non-string entries in data still become list items.
                            s = master_data.get(i).toString().trim();
                            mode_list.add(s);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mode_list) {
                            Typeface font;

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                TextView v = (TextView) super.getView(position, convertView, parent);
                                v.setTypeface(font);
                                v.setTextColor(Color.BLACK);
                                v.setPadding(15, 10, 15, 10);
                                v.getTag(position);
                                return v;
                            }

                            @Override
                            public View getDropDownView(int position, View convertView,
                                                        ViewGroup parent) {

                                TextView v = (TextView) super.getView(position, convertView, parent);
                                v.setTextColor(Color.BLACK);
                                return v;
                            }
                        };


                        // Looked up directly in rootView, so the callback does not depend on
                        // tv_with_spinner_behavior having been bound.
                        AutoCompleteTextView mTextView = rootView.findViewById(R.id.tv_with_spinner_behavior);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mTextView.setAdapter(adapter);
                        // An empty mode list makes get(0) throw. The catch leaves the field blank,
                        // which checkDataValidation later rejects with Select Payment Mode.
                        try {
                            mTextView.setText(mode_list.get(0), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mTextView.setKeyListener(null);
                        mTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    ((AutoCompleteTextView) v).showDropDown();
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                            }
                        });
                        mTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((AutoCompleteTextView) v).showDropDown();
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fetchData.execute();
        // Must run before the listeners below, which need the buttons and the phone field bound.
        initializeControls(rootView);
        adjust_advanced_button.setOnClickListener(mAdjustAdvanced);
        print_bill_button.setOnClickListener(mPrintBill);
        cancel_bill_button.setOnClickListener(mCancel_bill_button);
        pos_user_phone.setOnFocusChangeListener(mFocusCustomerDetails);
        return rootView;
    }

    /**
     * Recomputes the total and net payable from the bill, discount and advance fields; each parses
     * to 0.0 when it is empty, a lone dot or not a number. A discount above the bill is refused.
     * Otherwise the total is bill minus discount, and the net is total minus advance, with the
     * advance counted only while the host holds selected advances and dropped if it exceeds the
     * total.
     */
    private void lastNetPayableAmount() {
        double discountAmount = 0.0;
        double totalAmount = 0.0;
        double advRcvAmount = 0.0;
        double netPayableAmount = 0.0;

// Parse discount amount safely
        String discAmountStr = pos_discount_amounts.getText().toString();
        // A lone dot is a partly typed decimal such as .5, so it counts as zero instead of going
        // to the parser.
        if (discAmountStr.isEmpty() || discAmountStr.equals(".")) {
            discountAmount = 0.0;
        } else {
            try {
                discountAmount = Double.parseDouble(discAmountStr);
            } catch (NumberFormatException e) {
                discountAmount = 0.0;
            }
        }

// Parse bill amount safely
        String billAmountStr = pos_bill_amount.getText().toString();
        try {
            if (billAmountStr.isEmpty() || billAmountStr.equals(".")) {
                totalAmount = 0.0;
            } else {
                totalAmount = Double.parseDouble(billAmountStr);
            }
        } catch (NumberFormatException e) {
            totalAmount = 0.0;  // Set to 0 if parsing fails
        }

// Parse advance amount safely
        String advAmountStr = advance_rcv_amts.getText().toString();
        try {
            if (advAmountStr.isEmpty() || advAmountStr.equals(".")) {
                advRcvAmount = 0.0;
            } else {
                advRcvAmount = Double.parseDouble(advAmountStr);
            }
        } catch (NumberFormatException e) {
            advRcvAmount = 0.0;
        }
// Calculate net amount and update total_net_pay
        if (discountAmount <= totalAmount) {
            // The discount is subtracted only when both texts are non-empty and parse above zero.
            // A zero discount or a zero bill takes the else branch, which yields the same figures
            // without the subtraction.
            if (!pos_discount_amounts.getText().toString().matches("") && isZeroOrNegative(pos_discount_amounts.getText().toString()) && !pos_bill_amount.getText().toString().matches("") && isZeroOrNegative(pos_bill_amount.getText().toString())) {
                netPayableAmount = totalAmount - discountAmount;
                pos_total_amounts.setText(String.format("%.2f", netPayableAmount));
                // Example: bill 500, discount 50 and advance 100 with advances selected give total
                // 450.00 and net 350.00. With an advance of 500 instead, the advance is cleared
                // and the net is 450.00.
                if (advRcvAmount <= netPayableAmount) {
                    // With no selected advances on the host, a leftover advance value is ignored
                    // and the net equals the total.
                    if (mListener.receiveData1() == null || mListener.receiveData1().size() == 0) {
                        total_net_pays.setText(String.format("%.2f", netPayableAmount));
                    } else {
                        netPayableAmount = netPayableAmount - advRcvAmount;
                        total_net_pays.setText(String.format("%.2f", netPayableAmount));
                    }
                } else {

                    // An advance larger than the discounted total is dropped entirely: the list is
                    // cleared, the label reset and the field zeroed, so the net falls back to the
                    // total.
                    advrcvadapter.clearAllData1();
                    adjust_advanced_button.setText(getString(R.string.adjust_advanced));
                    advance_rcv_amts.setText("0.00");

                    total_net_pays.setText(String.format("%.2f", netPayableAmount));
                }

            } else {
                // Used when the discount or bill is empty or not above zero; the bill passes
                // through unchanged as the total.
                pos_total_amounts.setText(String.format("%.2f", totalAmount));
                if (advRcvAmount <= totalAmount) {
                    if (mListener.receiveData1() == null || mListener.receiveData1().size() == 0) {
                        total_net_pays.setText(String.format("%.2f", totalAmount));
                    } else {
                        netPayableAmount = totalAmount - advRcvAmount;
                        total_net_pays.setText(String.format("%.2f", netPayableAmount));
                    }
                } else {
                    advrcvadapter.clearAllData1();
                    adjust_advanced_button.setText(getString(R.string.adjust_advanced));
                    advance_rcv_amts.setText("0.00");

                    netPayableAmount = totalAmount;
                    total_net_pays.setText(String.format("%.2f", netPayableAmount));
                }

            }
        } else {
            // Resetting the discount to 0.00 fires the watcher, so lastNetPayableAmount runs again
            // with a zero discount and rewrites the total and net fields.
            Toast.makeText(getActivity(), "Discount amount is not greater than bill amount", Toast.LENGTH_SHORT).show();
            pos_discount_amounts.setText("0.00");
            pos_total_amounts.setText(String.format("%.2f", totalAmount));
        }
    }

    /**
     * Returns true only when the text parses to a number greater than zero; empty, non-numeric,
     * zero and negative text all give false.
     */
    public boolean isZeroOrNegative(String value) {
        try {
            return Double.parseDouble(value) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Binds every view field from the inflated layout, plus the activity's tab layout. It must run
     * after inflation and before any code reads these fields.
     */
    public void initializeControls(View rootView) {
        pos_bill_amount = rootView.findViewById(R.id.pos_bill_amount);
        pos_discount_amounts = rootView.findViewById(R.id.pos_discount_amount);
        pos_total_amounts = rootView.findViewById(R.id.pos_total_amount);
        advance_rcv_amts = rootView.findViewById(R.id.advance_rcv_amt);
        total_net_pays = rootView.findViewById(R.id.total_net_pay);
        print_bill_button = rootView.findViewById(R.id.print_bill_button);
        pos_user_phone = rootView.findViewById(R.id.pos_user_phone);
        pos_user_name = rootView.findViewById(R.id.pos_user_name);
        pos_user_email = rootView.findViewById(R.id.pos_user_email);
        pos_user_address = rootView.findViewById(R.id.pos_user_address);
        pos_user_gst = rootView.findViewById(R.id.pos_user_gst);
        // GST input is upper-cased as it is typed and capped at 15 characters.
        pos_user_gst.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(15)});
        tv_with_spinner_behavior = rootView.findViewById(R.id.tv_with_spinner_behavior);
        delivery_spinner = rootView.findViewById(R.id.delivery_spinner);
        pos_user_xtag = rootView.findViewById(R.id.pos_user_xtag);
        cancel_bill_button = rootView.findViewById(R.id.cancel_bill_button);
        adjust_advanced_button = rootView.findViewById(R.id.adjust_advanced_button);
        tablayout = getActivity().findViewById(R.id.pos_sliding_tabs);
    }

    /**
     * Opens a full-screen popup with two modes. Search lists earlier receipts for a mobile, name
     * or reference within a date range; add records a new receipt by hand. Update and Save sum the
     * host's selected advances and apply them only while the sum stays below the total.
     */
    public void adjustPaymentReceipt(View view) {
        String cab_shop_id = userDetails.getShopId();
        // inflate the layout of the popup window
        Context cabContext = view.getContext();
        Context mContext = view.getContext();
        LayoutInflater inflater = (LayoutInflater) cabContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.adjust_payment_receipt_popup, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        // Focusable so the popup's text fields can take keyboard input.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // initializing cab variables
        RadioButton search_user_details, add_adv_rcv;
        EditText txn_mob, txn_name, txn_reference, cab_mobile, cab_name, cab_reference, cab_pupose, cab_amount;
        Spinner cab_paymode;
        LinearLayout searchUserdetails_adv_rev, addUserdetails_adv_rev;
        //=========for cab view=======
        search_user_details = popupView.findViewById(R.id.search_user_details);
        add_adv_rcv = popupView.findViewById(R.id.add_adv_rcv);

        txn_mob = popupView.findViewById(R.id.txn_mob);
        txn_name = popupView.findViewById(R.id.txn_name);
        txn_reference = popupView.findViewById(R.id.txn_reference);
        et_start_date = popupView.findViewById(R.id.txn_start_date);
        et_end_date = popupView.findViewById(R.id.txn_end_date);
        cab_mobile = popupView.findViewById(R.id.cab_mobile);
        cab_name = popupView.findViewById(R.id.cab_name);
        cab_reference = popupView.findViewById(R.id.cab_reference);
        cab_date = popupView.findViewById(R.id.cab_date);
        cab_paymode = popupView.findViewById(R.id.cab_paymode);
        cab_amount = popupView.findViewById(R.id.cab_amount);
        cab_pupose = popupView.findViewById(R.id.cab_pupose);
        searchUserdetails_adv_rev = popupView.findViewById(R.id.searchUserdetails_adv_rev);
        addUserdetails_adv_rev = popupView.findViewById(R.id.addUserdetails_adv_rev);


        //recycleview
        recyclerView=popupView.findViewById(R.id.adjust_payment_receipt);
        //=========================================================================================================================

        String phone_customer = pos_user_phone.getText().toString().trim();
        String name_customer = pos_user_name.getText().toString().trim();
        // Phone and name already on the customer form seed the search fields now, and the add
        // fields when add mode is chosen.
        if (!phone_customer.isEmpty()) {
            txn_mob.setText(phone_customer);
        }
        if (!name_customer.isEmpty()) {
            txn_name.setText(name_customer);
        }
        //Add user Details if user details are missing in customer details

        //===========cab region

        search_user_details.setOnClickListener(v -> {
            // Each radio handler unchecks the other button and swaps which panel is visible.
            addUserdetails_adv_rev.setVisibility(View.GONE);
            searchUserdetails_adv_rev.setVisibility(View.VISIBLE);
            add_adv_rcv.setChecked(false);
        });
        add_adv_rcv.setOnClickListener(v -> {
            searchUserdetails_adv_rev.setVisibility(View.GONE);
            addUserdetails_adv_rev.setVisibility(View.VISIBLE);
            search_user_details.setChecked(false);
            if (!phone_customer.isEmpty()) {
                cab_mobile.setText(phone_customer);
            }
            if (!name_customer.isEmpty()) {
                cab_name.setText(name_customer);
            }
        });
        // Fills the popup's payment-mode spinner from the server; Save reads its selection and
        // uses an empty string when nothing is selected.
        loadPaymentMode(cab_shop_id, cab_paymode);


        // Default range: the start is seven days before today, taken from a fresh calendar. The
        // end uses the shared calendar, which shows today unless a date was picked earlier in this
        // fragment.
        updateLablefromDateprev7(et_start_date);
        updateLabletoDate(et_end_date);
        //calander function

        et_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getContext(), fromDatePickertoDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        et_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getContext(), fromDatePickerfromDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 7).show();
            }
        });
        // cab_date also takes the shared calendar, so it shows the last date picked in any of the
        // three dialogs.
        currentdate(cab_date);
        cab_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getContext(), fromDatePickerCurrentDate, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //=============================================================================================================================================================

        // dismiss the popup window on clear
        popupView.findViewById(R.id.popup_clear).setOnClickListener(v -> {
            // Clear and close both just dismiss the popup without touching the amount fields.
            popupWindow.dismiss();

        });

        //close button
        popupView.findViewById(R.id.popup_close).setOnClickListener(v -> {
            popupWindow.dismiss();

        });
        //search
        popupView.findViewById(R.id.popup_search).setOnClickListener(v -> {

            //apitype
            final String apitype1 = "get-cashbook-details";
            // The date range is sent exactly as the labels show it, in dd-MM-yyyy form.
            String tx_mob = txn_mob.getText().toString().trim();
            String tx_nm = txn_name.getText().toString().trim();
            String tx_ref = txn_reference.getText().toString().trim();
            String tx_fromdt = et_start_date.getText().toString().trim();
            String tx_todt = et_end_date.getText().toString().trim();
            String loguser_id = userDetails.getUid().trim();


            // When all three filters are empty, the search is refused and focus goes to the mobile
            // field.
            if (tx_mob.isEmpty() && tx_nm.isEmpty() && tx_ref.isEmpty()) {
                Toast toast = Toast.makeText(getActivity(), "Please Enter Name/Number/Reference.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                txn_mob.requestFocus();


            } else {
                retriveCabHistory( cab_shop_id,loguser_id,tx_mob,tx_nm,tx_ref,tx_fromdt,tx_todt,apitype1);
            }


        });
        //update button

        popupView.findViewById(R.id.popup_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update applies the advances currently selected on the host: index 1 of each
                // entry is read as its amount and summed.
                if (mListener.receiveData1() != null && mListener.receiveData1().size() != 0) {
                    String postotalamounts = pos_total_amounts.getText().toString().trim();
                    double advrcvamount = 0.0;
                    double netPayble;

                    for (int i = 0; i < mListener.receiveData1().size(); i++) {
                        advrcvamount += Double.parseDouble(mListener.receiveData1().get(i).get(1));
                    }
                    DecimalFormat df = new DecimalFormat("0.00");

                    // The total field text is parsed directly, so it must hold a plain number, as
                    // lastNetPayableAmount writes it.
                    netPayble = Double.parseDouble(postotalamounts) - advrcvamount;

                    // The sum must be strictly below the total. Example: a total of 1000.00 with
                    // selected amounts 300 and 200 gives advance 500.00 and net 500.00; selections
                    // summing to 1000 or more leave the fields unchanged and show a toast.
                    if (advrcvamount < Double.parseDouble(postotalamounts)) {
                        advance_rcv_amts.setText(String.valueOf(df.format(advrcvamount)));
                        total_net_pays.setText(String.valueOf(df.format(netPayble)));
                        mListener.sendFragmentData1(String.format("%.2f", advrcvamount), String.valueOf(df.format(netPayble)));
                        adjust_advanced_button.setText(getString(R.string.cancel_advanced));
                        popupWindow.dismiss();
                    }
                    else {
                        Toast toast = Toast.makeText(getActivity(), "Please Choose Valid Amount.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }



                } else {
                    // With nothing selected, Update just closes the popup without changing any
                    // amount.
                    popupWindow.dismiss();
                }



            }

        });
        //SAVE
        popupView.findViewById(R.id.popup_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save checks, in order, a ten-character mobile, a non-empty received-from name, a
                // non-empty amount and a purpose. It stops at the first failure with a toast and
                // puts focus on that field; the amount is not parsed at this stage.
                String cab_mobile1 = cab_mobile.getText().toString().trim();
                String cab_name1 = cab_name.getText().toString().trim();
                String cab_reference1 = cab_reference.getText().toString().trim();
                String cab_date1= cab_date.getText().toString().trim();
                // An empty spinner, as after a failed mode load, gives an empty payment mode
                // instead of an exception.
                String cab_paymode1 = cab_paymode.getSelectedItem() == null ? "" : cab_paymode.getSelectedItem().toString().trim();
                String cab_amt1= cab_amount.getText().toString().trim();
                String cab_pupose1 = cab_pupose.getText().toString().trim();

                if (cab_mobile1.length() != 10) {
                    Toast toast = Toast.makeText(getActivity(), "Please Enter Valid Mobile Number.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    cab_mobile.requestFocus();

                } else {
                    if (cab_name1.isEmpty()) {
                        Toast toast = Toast.makeText(getActivity(), "Please Enter Received from", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        cab_name.requestFocus();

                    } else {

                        if (cab_amt1.isEmpty() || cab_amt1.length() == 0) {
                            Toast toast = Toast.makeText(getActivity(), "Please Enter Valid Amount", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            cab_amount.requestFocus();

                        } else {
                            if (cab_pupose1.isEmpty()) {
                                Toast toast = Toast.makeText(getActivity(), "Please Enter Purpose", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                cab_pupose.requestFocus();
                            } else {


                                // Populate the dataset with your data
                                final ArrayList<String> single_item = new ArrayList<>();
                                // Entry layout: entry type, amount, transaction id 0 for a manual
                                // entry, name, mobile, purpose, reference, date, payment mode and
                                // shop id. The amount must stay at index 1, because Update and
                                // Save sum index 1.
                                String enteryType="add_manually_data";
                                String txid="0";
                                single_item.add(enteryType);
                                single_item.add(cab_amt1);
                                single_item.add(txid);
                                single_item.add(cab_name1);
                                single_item.add(cab_mobile1);
                                single_item.add(cab_pupose1);
                                single_item.add(cab_reference1);
                                single_item.add(cab_date1);
                                single_item.add(cab_paymode1);
                                single_item.add(cab_shop_id);
                                // A new adapter instance replaces advrcvadapter before the entry
                                // is added, so later clearAllData1 calls from the form go through
                                // this instance.
                                advrcvadapter = new Adapter(getContext(), alldataList,mListener);
                                advrcvadapter.addDataToRecycler2(single_item);

                                // If the host still holds no selected advances after the add, the
                                // popup closes with the amounts unchanged. Otherwise the same
                                // sum-and-compare as Update runs.
                                if (mListener.receiveData1() == null || mListener.receiveData1().size() <= 0) {
                                    popupWindow.dismiss();
                                } else {
                                    String postotalamounts = pos_total_amounts.getText().toString().trim();
                                    double advrcvamount = 0.0;
                                    double netPayble = 0.0;

                                    for (int i = 0; i < mListener.receiveData1().size(); i++) {
                                        advrcvamount += Double.parseDouble(mListener.receiveData1().get(i).get(1));
                                    }
                                    DecimalFormat df = new DecimalFormat("0.00");

                                    netPayble = Double.parseDouble(postotalamounts) - advrcvamount;

                                    if (advrcvamount < Double.parseDouble(postotalamounts)) {
                                        advance_rcv_amts.setText(String.valueOf(df.format(advrcvamount)));
                                        total_net_pays.setText(String.valueOf(df.format(netPayble)));
                                        mListener.sendFragmentData1(String.valueOf(df.format(advrcvamount)), String.valueOf(df.format(netPayble)));
                                        adjust_advanced_button.setText(getString(R.string.cancel_advanced));
                                        popupWindow.dismiss();
                                        // After a successful apply, the receipt's mobile and name
                                        // are copied into the customer form, replacing what was
                                        // there.
                                        if(!cab_mobile1.isEmpty()){
                                            pos_user_phone.setText(cab_mobile1);
                                        }
                                        if(!cab_name1.isEmpty()){
                                            pos_user_name.setText(cab_name1);
                                        }
                                    }else {
                                        Toast toast = Toast.makeText(getActivity(), "Please Choose Valid Amount.", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }



                                }


                            }

                        }
                    }
                }




            }

        });


    }

    /**
     * Posts the search filters to the adjust-payment-receipt endpoint and shows the matching
     * receipts in the popup's list. A cancelable progress dialog runs meanwhile and is dismissed
     * on every outcome.
     */
    public void retriveCabHistory( String cab_shop_id,String loguser_id,String tx_mob,String tx_nm,String tx_ref,String tx_fromdt,String tx_todt,String apitype1)
    {
        mProgressBar = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
        mProgressBar.setCancelable(true);
        mProgressBar.setMessage(getResources().getString(R.string.processing));

        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mProgressBar.show();

        String url;

        url = userDetails.getDomain()+"api/adjust-payment-receipt-mob";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Each reply gets a new list, so a search replaces the previous results instead of
                // adding to them; on failure or no records the list stays empty.
                alldataList=new ArrayList<>();

                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    String status=jsonObject.getString("success");


                    if (status.equals("true")) {
                        final JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Each record is mapped key by key into an Alldata. A record lacking any
                        // of the nine keys throws JSONException, which ends the loop but keeps the
                        // records already added.
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {

                                final JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                final Alldata alldata = new Alldata();

                                alldata.setName(jsonObject1.getString("txn_name").trim());
                                alldata.setMobile(jsonObject1.getString("txn_mobile_no").trim());
                                alldata.setReference(jsonObject1.getString("txn_reference").trim());
                                alldata.setAmount(jsonObject1.getString("txn_amount").trim());
                                alldata.setPurpose(jsonObject1.getString("txn_purpose").trim());
                                alldata.setPosinvoiceno(jsonObject1.getString("pos_invoice_no").trim());
                                alldata.setTxid(jsonObject1.getString("id").trim());
                                alldata.setDate(jsonObject1.getString("txn_payment_receipt_date").trim());
                                alldata.setModeofpayment(jsonObject1.getString("txn_mode_of_payment").trim());


                                alldataList.add(alldata);
                            }


                        } else {

                            // Success true with an empty data array and any other success value
                            // both end in this message and an empty list.
                            Toast toast = Toast.makeText(getActivity(), "No Record Found", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();


                        }
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "No Record Found", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                } catch (JSONException e) {

                    Log.e("TAG", "JSONException: " + e.getMessage());
                    e.printStackTrace();

                    // cancel progress loading
                    mProgressBar.dismiss();

                } catch (NullPointerException e) {
                    Log.e("TAG", "NullPointerException: " + e.getMessage());

                    // cancel progress loading
                    mProgressBar.dismiss();

                }
               // Runs after every reply that reaches the listener, including empty ones and failed
               // parses, so the list always shows the latest search.
               recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // Replaces the shared adapter with one built on the new results; later
                // clearAllData1 calls from the form act on this instance.
                advrcvadapter = new Adapter(getContext(), alldataList,mListener);
                recyclerView.setAdapter(advrcvadapter);
                advrcvadapter.notifyDataSetChanged();

                // cancel progress loading
                mProgressBar.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // cancel progress loading
                mProgressBar.dismiss();
                Toast.makeText(getContext(), "Somethings went worng!!! ", Toast.LENGTH_SHORT).show();


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("search_from_date", tx_fromdt);
                params.put("search_to_date",tx_todt);
                params.put("shopid", cab_shop_id);
                params.put("loguserid", loguser_id);
                params.put("userMob", tx_mob);
                params.put("userName", tx_nm);
                params.put("userReference", tx_ref);
                params.put("apitype", apitype1);
                return params;
            }
        };
        RequestQueue queue = FetchData.requestQueue(getContext());
        queue.add(request);
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));

    }
    /**
     * Loads payment modes through a POST carrying shop_id and fills the popup's Spinner. A failed
     * or unsuccessful reply leaves the spinner without entries, so Save sends an empty payment
     * mode.
     */
    private void loadPaymentMode(String cab_shop_id,Spinner cab_paymode) {
        String url = userDetails.getDomain() + "api/pos_payment_modes";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String s;
                JSONArray master_data;
                ArrayList<String> mode_list1 = new ArrayList<String>();
                JSONObject obj = null;

                try {
                    // Parsing json
                    obj = new JSONObject(response);


                    // As in onCreateView, this endpoint reports success with the string success.
                    if ((obj.getString("success").equals("success"))) {
                        master_data = obj.getJSONArray("data");
                        for (int i = 0; i < master_data.length(); i++) {
                            s = master_data.get(i).toString().trim();
                            mode_list1.add(s);
                        }

                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, mode_list1) {
                            Typeface font;

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                TextView v = (TextView) super.getView(position, convertView, parent);
                                v.setTextColor(Color.BLACK);
                                v.setPadding(15, 10, 15, 10);
                                v.getTag(position);
                                return v;
                            }

                            @Override
                            public View getDropDownView(int position, View convertView,
                                                        ViewGroup parent) {

                                TextView v = (TextView) super.getView(position, convertView, parent);
                                v.setTypeface(font);
                                v.setTextColor(Color.BLACK);
                                v.setPadding(15, 10, 15, 10);
                                v.getTag(position);
                                return v;
                            }
                        };
                        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // The adapter is set only on a successful reply.
                        cab_paymode.setAdapter(adapter1);
                    }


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
                Toast.makeText(getActivity(), "Somethings went worng!!! ", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", cab_shop_id);


                return params;
            }

        };
        RequestQueue queue = FetchData.requestQueue(getActivity());
        queue.add(request);
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
    }

    /**
     * Writes the shared calendar as a two-digit day, a two-digit month and a four-digit year
     * separated by dashes; Locale.US keeps the digits in ASCII whatever the device locale.
     */
    private void currentdate(EditText date_picker) {
        String dateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);


        date_picker.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Formats the shared calendar into the start-date field after a pick.
     */
    private void updateLablefromDate(EditText et_start_date) {
        String dateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        et_start_date.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Uses its own calendar, so the result is always today minus seven days and the shared
     * calendar is left alone; Calendar.add handles month and year rollover.
     */
    private void updateLablefromDateprev7(EditText et_start_date) {
        String dateFormat = "dd-MM-yyyy";
        // Create a calendar object with today's date
        java.util.Calendar currentCal = java.util.Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);

        // Move the calendar back seven days
        currentCal.add(java.util.Calendar.DATE, -7);
        String fromDate = sdf.format(currentCal.getTime());
        et_start_date.setText(fromDate);
    }

    /**
     * Same format as the start label, applied to the end-date field from the shared calendar.
     */
    private void updateLabletoDate(EditText et_end_date) {
        String dateFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        et_end_date.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Returns the first failing message, or the literal valid, checking phone, name, email,
     * address and payment mode in that order; slots 5 to 9 are not checked.
     */
    public String checkDataValidation(String[] mCustomerData) {

        Pattern p = Pattern.compile("[^a-zA-Z0-9'.@-_+]");
        String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-z"
                + "A-Z]{2,7}$";

        // Compile the ReGex
        Pattern pat = Pattern.compile(emailRegex);

        String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
        boolean status = mCustomerData[2].matches(emailPattern);

        if (mCustomerData[0] == "" || mCustomerData[0].isEmpty()) {

        } else {
            // A non-empty phone must be exactly ten characters, all of them digits.
            if (mCustomerData[0].length() != 10 || !mCustomerData[0].matches("[0-9]+")) {
                return "Invalid Customer Phone";
            }
        }

        if (!mCustomerData[1].isEmpty()) {
            if (p.matcher(mCustomerData[1]).matches()) {
                return "Special characters are not allowed in Name";
            }
        }

        if (mCustomerData[2].isEmpty()) {

        } else {
            if (!pat.matcher(mCustomerData[2]).matches()) {
                return "Invalid Email format";
            }
        }

        if (!mCustomerData[3].isEmpty()) {
            if (p.matcher(mCustomerData[3]).matches()) {
                return "Special characters are not allowed in Address";
            }
        }


        // The payment mode is empty when the mode list never loaded or was empty.
        if (mCustomerData[4].isEmpty() || mCustomerData[4] == null) {

            return "Select Payment Mode";
        }

        return "valid";
    }

    public boolean frontEndValidation() {

        if (mListener.getFragmentData().equals("0")) {
            return false;
        }
        if (mListener.receiveData().size() < 1) {
            return false;
        }
        return false;
    }

    /**
     * Clears the form after a bill is printed, without sending the host notifications that the
     * cancel dialog sends. It returns early when the view has not been created yet, because the
     * fields would still be null.
     */
    public void resetCustomerDetailsAfterBill() {
        customer_details = new String[11];
        if (pos_user_phone == null) return;
        pos_user_phone.setText("");
        pos_user_name.setText("");
        pos_user_email.setText("");
        pos_user_address.setText("");

        pos_user_gst.setText("");
        pos_discount_amounts.setText("0.00");
        pos_total_amounts.setText("0.00");
        advance_rcv_amts.setText("0.00");
        total_net_pays.setText("0.00");
        if (tv_with_spinner_behavior != null)
            if (tv_with_spinner_behavior.getAdapter() != null && tv_with_spinner_behavior.getAdapter().getItem(0) != null) {
                tv_with_spinner_behavior.setText(tv_with_spinner_behavior.getAdapter().getItem(0).toString(), false);
            } else {
                tv_with_spinner_behavior.setText("", false);
            }
        if (delivery_spinner != null)
            delivery_spinner.setText("Pickup", false);
        if (pos_user_xtag != null)
            pos_user_xtag.setText("");
        if (adjust_advanced_button != null)
            adjust_advanced_button.setText(getString(R.string.adjust_advanced));
        // Drops the selected advances held by the current adapter, matching the zeroed advance
        // field.
        if (advrcvadapter != null)
            advrcvadapter.clearAllData1();
    }

    /**
     * Called when this page's visibility changes. On becoming visible, the host's bill amount is
     * copied into the bill field and the totals are recomputed; then any pending clear request is
     * carried out and acknowledged.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            // lastNetPayableAmount then rebuilds the total and net from this bill amount and the
            // current discount and advance.
            if (mListener != null && mListener.getFragmentData() != null && mListener.getFragmentData() != "") {
                pos_bill_amount.setText(mListener.getFragmentData());
                lastNetPayableAmount();
            }
            // Resetting the flag after the clear makes each clear request run only once.
            if (mListener != null && mListener.getClearAllCustomerData()) {
                resetCustomerDetailsAfterBill();
                mListener.sendClearAllCustomerData(false);
            }


        }
    }


    /**
     * Binds the host as mListener. A host that does not implement the interface fails here at
     * attach time instead of on first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractWithFragmentInterface) {
            mListener = (InteractWithFragmentInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
