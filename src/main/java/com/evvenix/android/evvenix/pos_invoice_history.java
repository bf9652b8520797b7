/*
 * Lists a shop's past point-of-sale invoices in a table, filtered by invoice number and a
 * dd-MM-yyyy date range, and prints a chosen one. onCreateView wires the filter views and runs a
 * first limited search. retrieveInvoiceHistory sends the filter as JSON through FetchData; its
 * callback stores the response sections in the shared JSON fields and rebuilds the table rows,
 * each tagged with its order id. Tapping a row passes that id to generateInvoice, which asks
 * BackendInvoicePdf for HTML to preview. ipdfGenerate instead builds a local A4 PDF with iText
 * from the same fields, and printDocument sends that file to the print service.
 */
package com.evvenix.android.evvenix;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evvenix.android.evvenix.Utils.BackendInvoicePdf;
import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.PdfDocumentAdapter;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;
import com.google.android.material.textfield.TextInputEditText;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.DottedLineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class pos_invoice_history extends Fragment {
    private static final String ARG_PARAM1 = "param1";//Param Name to get Data 1 from Arguments
    private static final String ARG_PARAM2 = "param2";//Param Name to get Data 2 from Arguments
    private static final String TAG = "pos_invoice_history";
    private String mParam1;//Variable to store Data 1 from Arguments
    private String mParam2;//Variable to store Data 2 from Arguments

    /**
     * Nothing shown here assigns this listener. onDetach sets it to null, and onButtonPressed
     * forwards to it only when it is set.
     */
    private OnFragmentInteractionListener mListener;
    View rootView;
    SharedPreferencesUserDetails userDetails;
    TextInputEditText search_invoice_number;
    TextView search_start_date;
    TextView search_end_date;
    Button search_invoice_button;
    Button clearFilter;

    DatePickerDialog datePickerDialog;
    String date_time = "";
    int mYear;
    int mMonth;
    int mDay;

    /**
     * Filled by the latest search callback. ORDER_DATA and PRODUCT_DATA are replaced only when the
     * response holds at least one order, so after an empty result they keep the previous search's
     * values. POS_NOTES and POS_ADV_RCV are overwritten on every parsed response. generateInvoice
     * and ipdfGenerate index all of them by order id.
     */
    JSONObject MASTER_DATA;
    JSONObject ORDER_DATA;
    JSONObject PRODUCT_DATA;
    JSONObject POS_NOTES;
    JSONObject POS_ADV_RCV;

    /**
     * Child 0 is the header row, which is kept across searches; result rows always start at child
     * index 1.
     */
    TableLayout invoice_history_table;

    /**
     * Carries the order id across a runtime permission request so onRequestPermissionsResult can
     * resume printing the same order once the user answers.
     */
    String order_id_main;

    /**
     * Child index of the currently highlighted row. 0 means no row is highlighted, since index 0
     * is the header. It is reset to 0 after every rebuild of the table.
     */
    int row_index;
    /**
     * Taken from the hosting POS_Home. It supplies "can_tax" for the search request and the shop
     * title, address, phone, GST number and locality for the local PDF.
     */
    HashMap<String,String> shop_details;
    /**
     * Empties all three filter fields. A later search then sends empty StartDate and EndDate
     * values, because buildHistoryDate returns an empty string for blank text.
     */
    View.OnClickListener mClearFilter = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            search_invoice_number.setText("");
            search_start_date.setText("");
            search_end_date.setText("");
        }
    };

    /**
     * One listener serves both date fields. datePicker uses the clicked view's id to decide which
     * field to read, limit and write back to.
     */
    View.OnClickListener mSelectDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            datePicker(v);
        }
    };

    /**
     * A user-started search sends the typed invoice number and date range and passes false, so
     * FetchLimitedRecords is false and the start date field is not overwritten afterwards.
     */
    View.OnClickListener mSearchInvoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retrieveInvoiceHistory(false);
        }
    };

    /**
     * Attached both to each result row and to that row's Print label, so tapping either one prints
     * the same order.
     */
    private View.OnClickListener mPrintInvoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "mPrintInvoiceListener: Clicked");
            // Handle different view types safely
            TableRow tab_row;
            // A tap on the row body delivers the TableRow itself. A tap on the Print label
            // delivers the TextView, whose parent is the row.
            if (v instanceof TableRow) {
                tab_row = (TableRow) v;
            } else {
                tab_row = (TableRow) v.getParent();
            }
            // The tag holds the order's "orderid" string, set when the row was built. It is the
            // key into ORDER_DATA and PRODUCT_DATA.
            String order_id = tab_row.getTag().toString();

            // Restores the stripe colour of the previously highlighted row, using the same rule as
            // when rows are built: even child index grey, odd white. For example, a previous
            // row_index of 3 goes back to white. Index 0 is skipped so the header never gets
            // recoloured.
            if(row_index != 0) {
                if (row_index % 2 == 0) {
                    int color = ContextCompat.getColor(requireContext(), R.color.colorGrey);
                    invoice_history_table.getChildAt(row_index).setBackgroundColor(color);
                } else {
                    int color = ContextCompat.getColor(requireContext(), R.color.colorWhite);
                    invoice_history_table.getChildAt(row_index).setBackgroundColor(color);
                }
            }

            int color = ContextCompat.getColor(requireContext(), R.color.colorLightMango);
            tab_row.setBackgroundColor(color);

            // Records the new row's index so the next tap can restore its stripe colour. The
            // parent is cast to TableLayout because rows are added directly to
            // invoice_history_table.
            row_index = ((TableLayout)tab_row.getParent()).indexOfChild(tab_row);

            // Refuses to print when the tag is empty or the text null, or before any search
            // response has filled PRODUCT_DATA. The row still stays highlighted.
            if(order_id.isEmpty() || order_id.equals("null") || PRODUCT_DATA == null) {
                Log.e(TAG, "Print failed: order_id=" + order_id + ", PRODUCT_DATA=" + (PRODUCT_DATA != null ? "not null" : "null"));
                Toast.makeText(getActivity(), "Unable To Print Receipt", Toast.LENGTH_LONG).show();
            }
            else{
                // Any exception from generateInvoice is only logged. The user then gets no toast,
                // and the row stays highlighted.
                try{
                    Log.d(TAG, "Calling generateInvoice for Order ID: " + order_id);
                    generateInvoice(order_id);
                }catch (Exception e){
                    Log.e(TAG, "Exception in generateInvoice: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Stores both strings in the fragment's arguments Bundle. onCreate reads them back into
     * mParam1 and mParam2, and they survive re-creation because the Bundle is kept with the
     * fragment.
     */
    public static pos_invoice_history newInstance(String param1, String param2) {
        pos_invoice_history fragment = new pos_invoice_history();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are null when the fragment is created without newInstance. mParam1 and
        // mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pos_invoice_history, container, false);
        userDetails = new SharedPreferencesUserDetails(getActivity());
        // The host activity must be POS_Home; any other host makes this cast throw
        // ClassCastException before the view is returned.
        POS_Home pos_home = (POS_Home)getActivity();
        shop_details = pos_home.getShopDetails();

        clearFilter = rootView.findViewById(R.id.clearFilter);
        clearFilter.setOnClickListener(mClearFilter);

        search_invoice_number = rootView.findViewById(R.id.search_invoice_number);

        // Both date fields start at today's date in dd-MM-yyyy, the format datePicker splits on
        // "-" and buildHistoryDate appends a time to.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy");

        search_start_date = rootView.findViewById(R.id.search_start_date);
        search_start_date.setText(mDateFormat.format(calendar.getTime()));
        search_end_date = rootView.findViewById(R.id.search_end_date);
        search_end_date.setText(mDateFormat.format(calendar.getTime()));

        search_invoice_button = rootView.findViewById(R.id.search_invoice_button);

        search_start_date.setOnClickListener(mSelectDateListener);
        search_end_date.setOnClickListener(mSelectDateListener);
        search_invoice_button.setOnClickListener(mSearchInvoiceListener);

        // The table's minimum width is the screen width minus 16dp, so it stretches across the
        // display even when the columns are narrow.
        int width = getScreenWidth(getActivity());

        invoice_history_table = rootView.findViewById(R.id.invoice_history_table);
        invoice_history_table.setMinimumWidth(width);

        // The first load runs in limited mode: empty filters, FetchLimitedRecords true. The start
        // date field is then moved to the date of the last listed order.
        retrieveInvoiceHistory(true);

        return rootView;
    }

    /**
     * Reads the default display's full width in pixels and subtracts 16dp converted with the
     * resources' density. Example: 1080px wide at density 3.0 gives 1080 - 48 = 1032. Context must
     * be non-null, or getSystemService throws.
     */
    int getScreenWidth(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        return (int) (dm.widthPixels - px);
    }

    /**
     * Builds the search request and clears old result rows before the request starts. It then
     * refills the table from the asynchronous response, which also replaces the shared JSON fields
     * and resets row_index. With fetchLimitedRecords true, the filter fields are ignored and the
     * start date field is rewritten from the results.
     */
    private void retrieveInvoiceHistory(boolean fetchLimitedRecords){
        JSONObject obj = new JSONObject();
        try{
            obj.put("ShopID", userDetails.getShopId());
            // In limited mode all three filter values are sent empty, whatever the fields show,
            // and only the FetchLimitedRecords flag differs from an unfiltered search.
            if (fetchLimitedRecords) {
                obj.put("InvoiceNumber", "");
                obj.put("StartDate", "");
                obj.put("EndDate", "");
            } else {
                obj.put("InvoiceNumber", search_invoice_number.getText());
                // The start text gets " 00:00" and the end text gets " 23:59" appended, so a range
                // whose two fields hold the same day covers that whole day.
                obj.put("StartDate", buildHistoryDate(search_start_date.getText().toString(), true));
                obj.put("EndDate", buildHistoryDate(search_end_date.getText().toString(), false));
            }
            obj.put("TaxEnabled", shop_details.get("can_tax"));
            obj.put("FetchLimitedRecords", fetchLimitedRecords);

            // The filter JSON is appended straight to the search URL, so the whole request is
            // carried as text after the base address and logged that way.
            Log.e("his", "URL: " + ConfigApiUrls.pos_history_search + obj.toString());

            // The loop runs from the last child down to index 1. Removing from the end keeps the
            // lower indexes still to visit valid, and stopping at 1 keeps the header row.
            int table_row_count = invoice_history_table.getChildCount();

            // Keep the header row, drop all previous result rows
            for(int i = (table_row_count -1) ; i >= 1 ; i--){
                invoice_history_table.removeView(invoice_history_table.getChildAt(i));
            }

            // FetchData calls back with the raw response text. All table building and field
            // updates happen inside this callback, after the request finishes.
            FetchData fetchData = new FetchData(ConfigApiUrls.pos_history_search + obj.toString(), new FetchData.FetchDataCallbackInterface() {
                @Override
                public void fetchDataCallback(String output) {
                    Log.e("his","History: "+output+"");
                    // A screen dropped while the search ran (its activity recreated) has nothing to fill.
                    if (getActivity() == null) {
                        return;
                    }
                    // The response must contain the objects POS_ORDER_DATA, POS_NOTES and
                    // POS_ADV_RCV. If any is missing, JSONException jumps to the catch below, the
                    // table keeps only its header, and row_index is not reset.
                    try {
                        MASTER_DATA = new JSONObject(output);
                        JSONObject order_arr = MASTER_DATA.getJSONObject("POS_ORDER_DATA");
                        POS_NOTES = MASTER_DATA.getJSONObject("POS_NOTES");
                        POS_ADV_RCV = MASTER_DATA.getJSONObject("POS_ADV_RCV");

                        if(order_arr.length() > 0) {

                            Iterator<String> order_arr_keys_iter = order_arr.keys();
                            ORDER_DATA = order_arr;
                            // Product lines are read only when at least one order came back. They
                            // are keyed by the same order ids as ORDER_DATA.
                            PRODUCT_DATA = MASTER_DATA.getJSONObject("POS_PRODUCT_DATA");

                            if(order_arr_keys_iter.hasNext()) {

                                SimpleDateFormat mMysqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy");

                                // Starts at 1 so the first row goes directly under the header. It
                                // equals each row's child index, which is why the even/odd stripe
                                // rule here matches the restore rule in mPrintInvoiceListener.
                                int invoice_table_row_index = 1;

                                // Rows appear in the iteration order of the response object's
                                // keys. In limited mode, the last key visited decides the start
                                // date shown afterwards.
                                while (order_arr_keys_iter.hasNext()){

                                    String key = order_arr_keys_iter.next();
                                    JSONObject order = order_arr.getJSONObject(key);

                                    TableRow row = new TableRow(getActivity());
                                    TableRow.LayoutParams tblParams = new TableRow.LayoutParams(
                                            TableRow.LayoutParams.MATCH_PARENT,
                                            TableRow.LayoutParams.WRAP_CONTENT);
                                    row.setLayoutParams(tblParams);
                                    // The listener on the whole row makes a tap anywhere in it
                                    // print the order, not only a tap on the Print label.
                                    row.setOnClickListener(mPrintInvoiceListener);
                                    int color = ContextCompat.getColor(requireContext(), R.color.colorWhite);

                                    if((invoice_table_row_index % 2) == 0)
                                        color = ContextCompat.getColor(requireContext(), R.color.colorGrey);
                                    else
                                        color = ContextCompat.getColor(requireContext(), R.color.colorWhite);

                                    row.setBackgroundColor(color);

                                    // convertDpToPx caches the display density on its first call,
                                    // so the paddings stay consistent across rows.
                                    int padding_10dp = convertDpToPx( 10, getActivity() );
                                    row.setPadding(padding_10dp, padding_10dp, padding_10dp, padding_10dp);

                                    // orderid is the key into all four response sections.
                                    // mPrintInvoiceListener reads it back from this tag.
                                    row.setTag(order.getString("orderid"));

                                    int padding_4dp = convertDpToPx(4, getActivity());
                                    int padding_2dp = convertDpToPx(2, getActivity());

                                    TextView txt_inv = new TextView(getActivity());
                                    txt_inv.setText(order.getString("invoice_number"));
                                    color = ContextCompat.getColor(requireContext(), R.color.cardview_dark_background);
                                    txt_inv.setTextColor(color);
                                    txt_inv.setPadding(0,0,padding_4dp, padding_2dp);

                                    TextView txt_name = new TextView(getActivity());
                                    txt_name.setText(order.getString("name"));
                                    txt_name.setTextColor(ContextCompat.getColor(requireContext(), R.color.cardview_dark_background));
                                    txt_name.setPadding(0,0,padding_4dp, padding_2dp);

                                    TextView txt_order_date = new TextView(getActivity());
                                    Date date;
                                    // The server's datetime is expected as yyyy-MM-dd HH:mm:ss and
                                    // is shown as dd-MM-yyyy. If parsing fails, the date cell
                                    // stays empty and the row is still added.
                                    try {
                                        date = mMysqlDateFormat.parse(order.getString("datetime"));
                                        txt_order_date.setText(mDateFormat.format(date));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    txt_order_date.setTextColor(ContextCompat.getColor(requireContext(), R.color.cardview_dark_background));
                                    txt_order_date.setPadding(0,0, padding_4dp, padding_2dp);

                                    TextView text_view_print = new TextView(getActivity());
                                    text_view_print.setText("Print");
                                    text_view_print.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));
                                    // END gravity right-aligns the Print label inside its cell, so
                                    // it reads as the action column.
                                    text_view_print.setGravity(Gravity.END);
                                    text_view_print.setPadding(0,0,0,padding_2dp);
                                    text_view_print.setOnClickListener(mPrintInvoiceListener);

                                    row.addView(txt_inv);
                                    row.addView(txt_name);
                                    row.addView(txt_order_date);
                                    row.addView(text_view_print);

                                    // Inserting at an explicit index keeps rows in key order
                                    // directly below the header row.
                                    invoice_history_table.addView(row, invoice_table_row_index);

                                    invoice_table_row_index += 1;

                                    // After the last order in limited mode, the start date field
                                    // is set to that order's date, so the filter then starts from
                                    // it. The end date field keeps today's date.
                                    if(fetchLimitedRecords && !order_arr_keys_iter.hasNext()){
                                        try {
                                            Date tempStartDate = mMysqlDateFormat.parse(order.getString("datetime"));
                                            Log.e("his","History: "+tempStartDate.toString()+"");
                                            search_start_date.setText(mDateFormat.format(tempStartDate));

                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }

                            }else {
                                TableRow row = new TableRow(getActivity());
                                TableRow.LayoutParams tblParams = new TableRow.LayoutParams(
                                        TableRow.LayoutParams.MATCH_PARENT,
                                        TableRow.LayoutParams.MATCH_PARENT);
                                row.setLayoutParams(tblParams);
                                int color = ContextCompat.getColor(requireContext(), R.color.colorGrey);
                                row.setBackgroundColor(color);

                                TextView txt_no_records = new TextView(getActivity());
                                txt_no_records.setText("No Records Found");

                                row.addView(txt_no_records);

                                invoice_history_table.addView(row, 1);
                            }

                        }else {
                            // Shown when the response holds no orders: a single grey "No Records
                            // Found" row at index 1. It has no tag or click listener, so it cannot
                            // trigger a print.
                            TableRow row = new TableRow(getActivity());
                            TableRow.LayoutParams tblParams = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.MATCH_PARENT);
                            row.setLayoutParams(tblParams);
                            int color = ContextCompat.getColor(requireContext(), R.color.colorGrey);
                            row.setBackgroundColor(color);

                            int padding_10dp = convertDpToPx( 10, getActivity() );

                            TextView txt_no_records = new TextView(getActivity());
                            txt_no_records.setText("No Records Found");
                            txt_no_records.setPadding(padding_10dp,padding_10dp,padding_10dp,0);

                            row.addView(txt_no_records);

                            invoice_history_table.addView(row, 1);
                        }

                        // The old rows were removed, so any earlier highlighted index is now
                        // meaningless. Resetting to 0 stops the next tap from recolouring whatever
                        // child now sits there.
                        row_index = 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            // The result rows were already removed above, so until the callback runs the table
            // shows only its header.
            fetchData.useLoading(getActivity(), true);
            fetchData.execute();

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Opens a DatePickerDialog seeded with the date in the tapped field, or today's date if that
     * text does not parse. The chosen date is written back as dd-MM-yyyy. Future days are blocked,
     * and the start picker is also capped at the end field's date.
     */
    private void datePicker(final View v) {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        if(v.getId() == R.id.search_start_date){
            try{
                // Text is split on a space, then on "-": "dd-MM-yyyy" yields day, month, year. One
                // is subtracted from the month because Calendar months run from 0. If parsing
                // fails, the seed stays today's date.
                String[] start_date_time = search_start_date.getText().toString().split(" ");
                String[] start_date = start_date_time[0].split("-");
                mYear = Integer.parseInt(start_date[2]);
                mMonth = Integer.parseInt(start_date[1]) - 1;
                mDay = Integer.parseInt(start_date[0]);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        if(v.getId() == R.id.search_end_date){
            try{
                String[] end_date_time = search_end_date.getText().toString().split(" ");
                String[] end_date = end_date_time[0].split("-");
                mYear = Integer.parseInt(end_date[2]);
                mMonth = Integer.parseInt(end_date[1]) - 1;
                mDay = Integer.parseInt(end_date[0]);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        String dt;

                        // Day and month are zero-padded to two digits. Day 5 becomes "05", and
                        // monthOfYear 2 (March) becomes "03" after adding one.
                        if(dayOfMonth < 10) {
                            dt = "0"+String.valueOf(dayOfMonth);
                        }else
                            dt = String.valueOf(dayOfMonth);

                        String mt;

                        if(monthOfYear + 1 < 10) {
                            mt = "0"+String.valueOf(monthOfYear+1);
                        }else
                            mt = String.valueOf(monthOfYear+1);

                        String yt;

                        // A year below 1000 gets one leading zero, so 999 becomes "0999"; other
                        // years are written as they are.
                        if(year < 1000) {
                            yt = "0"+String.valueOf(year);
                        }else
                            yt = String.valueOf(year);

                        // This is the same dd-MM-yyyy layout that onCreateView writes and this
                        // method parses, so a field can be reopened and re-seeded from its own
                        // text.
                        date_time = dt + "-" + mt + "-" + yt;

                        ((TextView) v).setText(date_time);

                    }
                }, mYear, mMonth, mDay);
        // Today is the latest selectable day for both pickers.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        // For the start picker, the end field's date becomes the latest selectable day. The Date
        // constructor takes years since 1900 and a 0-based month, giving local midnight of that
        // day. If the end field is empty or malformed, the exception is caught and the cap stays
        // at today. The end picker is not limited by the start date.
        if(v.getId() == R.id.search_start_date){
            try{

                String[] end_date_time = search_end_date.getText().toString().split(" ");
                String[] end_date = end_date_time[0].split("-");
                Date date = new Date(Integer.parseInt(end_date[2])-1900,Integer.parseInt(end_date[1])-1,Integer.parseInt(end_date[0]));
                datePickerDialog.getDatePicker().setMaxDate(date.getTime());

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        datePickerDialog.show();
    }

    /**
     * Null or blank text returns an empty string, so the request carries an empty bound. Otherwise
     * the trimmed text gets " 00:00" for a start bound or " 23:59" for an end bound.
     */
    private String buildHistoryDate(String rawDate, boolean startOfDay) {
        if (rawDate == null || rawDate.trim().isEmpty()) {
            return "";
        }

        return rawDate.trim() + (startOfDay ? " 00:00" : " 23:59");
    }

    /**
     * If the permission is denied, the order id is saved in order_id_main and the permission is
     * requested. The answer is handled in onRequestPermissionsResult for request code 101. If
     * already granted, the invoice is generated at once.
     */
    private void checkPermission(String permission, int requestCode, String order_id){
        int permissionState = ContextCompat.checkSelfPermission(getActivity(),
                permission);

        // If permission not granted then ask for permission real time.
        if(permissionState == PackageManager.PERMISSION_DENIED){
            order_id_main = order_id;
            Log.e(TAG,"oRDER ID: "+order_id_main);
            ActivityCompat.requestPermissions(getActivity(), new String[] {permission}, requestCode);
        }

        // If permission granted generate the invoice.
        else
            generateInvoice(order_id);
    }

    /**
     * Only request code 101 is handled. A grant with a saved order id continues to
     * generateInvoice. A grant without one, or a denial, only shows a toast, and other codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int [] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch(requestCode){
            case 101 :
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission has been granted.
                    if(order_id_main == null || order_id_main.isEmpty()){
                        Toast.makeText(getActivity(), "Something went Wrong. Please Try Again.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    generateInvoice(order_id_main);
                } else
                    Toast.makeText(getActivity(), "Permission Not Granted. Cannot Print the Invoice", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Reads the mobile number and invoice number from the stored order and asks BackendInvoicePdf
     * for the invoice HTML. On success it shows a preview titled "POS Invoice " plus the number;
     * on error it shows a toast. Exceptions thrown while starting the request are only printed.
     */
    private void generateInvoice(final String order_id) {
        Log.d(TAG, "generateInvoice: called with order_id=" + order_id);
        try {
            // An order id missing from ORDER_DATA, or a null ORDER_DATA, yields an empty object.
            // The mobile then takes the fixed default digits, and the invoice number is empty, so
            // the preview title is just "POS Invoice ".
            JSONObject orderDetails = (ORDER_DATA != null && ORDER_DATA.has(order_id))
                    ? ORDER_DATA.getJSONObject(order_id) : new JSONObject();
            String mobile = orderDetails.optString("mob_no", "1111111111");
            String invoiceNumber = orderDetails.optString("invoice_number", "");

            BackendInvoicePdf.fetchHtml(
                    getActivity(),
                    order_id,
                    mobile,
                    invoiceNumber,
                    false,
                    new BackendInvoicePdf.HtmlCallback() {
                        @Override
                        public void onSuccess(String html) {
                            BackendInvoicePdf.showInvoicePreview(getActivity(), html, "POS Invoice " + invoiceNumber);
                        }

                        @Override
                        public void onError(String message) {
                            // A null error message falls back to a generic text, so the toast
                            // always has something to show.
                            Toast.makeText(getActivity(), message == null ? "Unable to generate invoice PDF" : message, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a receipt PDF for one order from the stored response fields. It writes
     * mypdf/POS_Invoice_Generated.pdf under the app's external files directory, replacing any
     * earlier file at that path. printDocument reads the same path, so this must run first. The
     * sections are shop header, customer block, product lines, quantity and total, tax table by
     * rate, discount and payment lines, notes and a closing line.
     */
    public void ipdfGenerate(String order_id) {
        Log.d(TAG, "ipdfGenerate: Starting for order_id: " + order_id);
        Log.e(TAG,"oRDER ID2: "+order_id);
        Document document = new Document();
        document.setPageSize(PageSize.A4);
        document.addCreationDate();
        document.addAuthor("!PosVendor");
        document.addCreator("!PosVendor");

        JSONArray product_details = null;
        JSONObject order_details = null;
        JSONArray order_pos_notes = null;
        JSONArray order_pos_adv_rcv = null;

        // The four sections are read in order. If a key is missing, that variable and every one
        // read after it stay null, and only the stack trace is printed.
        try {
            product_details = PRODUCT_DATA.getJSONArray(order_id);
            order_details = ORDER_DATA.getJSONObject(order_id);
            order_pos_notes = POS_NOTES.getJSONArray(order_id);
            order_pos_adv_rcv = POS_ADV_RCV.getJSONArray(order_id);
            Log.d(TAG, "Order Details - " + order_details);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Maps each tax rate to its tax-type amounts; group2Darray describes how the amounts are
        // built.
        HashMap<Double, HashMap<String, String>> tax_details_mapped = group2Darray(product_details);

        ArrayList<Double> hash_map_keys = new ArrayList<Double>();

        Iterator<Double> iter_list = tax_details_mapped.keySet().iterator();

        // Tax rates sorted ascending, zero rate left out
        while (iter_list.hasNext()) {
            double key = iter_list.next();
            if (key != 0)
                hash_map_keys.add(key);
        }

        // The rates are sorted so tax rows print from lowest to highest. For example, keys 18.0,
        // 5.0 and 0.0 become the list [5.0, 18.0].
        Collections.sort(hash_map_keys);

        String discountTag = "discount";

        BaseColor blue = new BaseColor(0, 153, 204, 255);

        try {
            // Every font in the document uses this Times-Roman base font, created with UTF-8
            // encoding and the embedded flag set to true.
            BaseFont urName = BaseFont.createFont("Times-Roman", "UTF-8", true);

            // The mypdf folder is created on demand inside the app's external files directory.
            // getContext() must be non-null, so this needs the fragment to be attached.
            File pdfFolder1 = new File(getContext().getExternalFilesDir(null),"mypdf");
            if (!pdfFolder1.exists()) {
                pdfFolder1.mkdirs();
            }
            File file = new File(pdfFolder1, "POS_Invoice_Generated." + "pdf");
            // iText needs the writer bound to the output stream before document.open(); content
            // added before that would have nowhere to be written.
            PdfWriter.getInstance(document, new FileOutputStream(file));
            Log.d(TAG, "ipdfGenerate: PdfWriter instance created");
            document.open();
            Log.d(TAG, "ipdfGenerate: Document opened");
            Font catFont = new Font(urName, 18, Font.BOLD);
            Font smallBold = new Font(urName, 11, Font.BOLD);
            Font mediumFont = new Font(urName, 11, Font.NORMAL);
            Font smallBoldMM = new Font(urName, 7, Font.NORMAL);

            Paragraph shopName = new Paragraph(shop_details.get("title"), catFont);
            shopName.setAlignment(Element.ALIGN_CENTER);
            document.add(shopName);
            shopName.setSpacingAfter(82);

            Paragraph shop_address = new Paragraph(shop_details.get("shop_address"),smallBoldMM);
            shop_address.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_address);
            shop_address.setSpacingAfter(80);
            Paragraph shop_phone = new Paragraph("Customer Care: "+shop_details.get("shop_mobile_number_value"),smallBoldMM);
            shop_phone.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_phone);
            shop_phone.setSpacingAfter(80);
            Paragraph shop_gst = new Paragraph("GSTIN: "+shop_details.get("gstnumber_value"),smallBoldMM);
            shop_gst.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_gst);
            shop_gst.setSpacingAfter(80);
            Paragraph shop_delivery = new Paragraph("Home delivery: "+shop_details.get("shop_mobile_number_value"),smallBoldMM);
            shop_delivery.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_delivery);
            shop_delivery.setSpacingAfter(80);

            // One dotted-line Chunk is reused as the divider between every section of the receipt.
            DottedLineSeparator separator = new DottedLineSeparator();
            Chunk linebreak = new Chunk(separator);
            document.add(linebreak);

            // A two-column table with equal widths. Cells fill left to right, giving rows of name
            // | invoice number and order code | date.
            PdfPTable customer_details_table = new PdfPTable(2);
            customer_details_table.setWidthPercentage(100);
            customer_details_table.setWidths(new float[]{1, 1});

            // A missing or empty customer name prints as COUNTER_SALE.
            Paragraph customer_name_label = new Paragraph("Customer: " + (order_details.has("name") && !order_details.getString("name").isEmpty() ? order_details.getString("name") : "COUNTER_SALE"));
            PdfPCell customer_details_cell1 = new PdfPCell(customer_name_label);
            customer_details_cell1.setBorder(Rectangle.NO_BORDER);
            customer_details_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            customer_details_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            Paragraph customer_invoice_no = new Paragraph("Invoice No: " + order_details.getString("invoice_number"));
            PdfPCell customer_details_cell2 = new PdfPCell(customer_invoice_no);
            customer_details_cell2.setBorder(Rectangle.NO_BORDER);
            customer_details_cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            customer_details_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            Paragraph customer_code = new Paragraph("Order Code: " + order_details.getString("OrderCode"));
            PdfPCell customer_details_cell3 = new PdfPCell(customer_code);
            customer_details_cell3.setBorder(Rectangle.NO_BORDER);
            customer_details_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            customer_details_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            Paragraph customer_invoice_date = new Paragraph("Date: " + order_details.getString("datetime"));
            PdfPCell customer_details_cell4 = new PdfPCell(customer_invoice_date);
            customer_details_cell4.setBorder(Rectangle.NO_BORDER);
            customer_details_cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            customer_details_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

            customer_details_table.addCell(customer_details_cell1);
            customer_details_table.addCell(customer_details_cell2);
            customer_details_table.addCell(customer_details_cell3);
            customer_details_table.addCell(customer_details_cell4);

            // Buyer contact block only for buyers with a GST number
            if (order_details.getString("buyer_gst") != null && !order_details.getString("buyer_gst").isEmpty() && !order_details.getString("buyer_gst").equals("null")) {

                // Each detail line is paired with the empty temp1 cell, so it takes a full row of
                // the two-column table by itself. The phone, email, address and GST fall back to
                // fixed defaults when missing or empty.
                Paragraph customer_phone = new Paragraph("Phone: " + (order_details.has("mob_no") && !order_details.getString("mob_no").isEmpty() ? order_details.getString("mob_no") : "1111111111"));
                PdfPCell customer_details_cell5 = new PdfPCell(customer_phone);
                customer_details_cell5.setBorder(Rectangle.NO_BORDER);
                customer_details_cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                Paragraph temp = new Paragraph("");
                PdfPCell temp1 = new PdfPCell(temp);
                temp1.setBorder(Rectangle.NO_BORDER);
                temp1.setHorizontalAlignment(Element.ALIGN_LEFT);
                temp1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                Paragraph customer_email = new Paragraph("Email: " + (order_details.has("mail") && !order_details.getString("mail").isEmpty() ? order_details.getString("mail") : "countersale@pos-vendor.example"));
                PdfPCell customer_details_cell6 = new PdfPCell(customer_email);
                customer_details_cell6.setBorder(Rectangle.NO_BORDER);
                customer_details_cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph c_address = new Paragraph("Address: " + (order_details.has("address1") && !order_details.getString("address1").isEmpty() ? order_details.getString("address1") : "COUNTER_SALE"));
                PdfPCell customer_details_cell7 = new PdfPCell(c_address);
                customer_details_cell7.setBorder(Rectangle.NO_BORDER);
                customer_details_cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
                Paragraph c_gstin = new Paragraph("GST: " + (order_details.has("buyer_gst") && !order_details.getString("buyer_gst").isEmpty() ? order_details.getString("buyer_gst") : "COUNTER_SALE111"));
                PdfPCell customer_details_cell8 = new PdfPCell(c_gstin);
                customer_details_cell8.setBorder(Rectangle.NO_BORDER);
                customer_details_cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell8.setVerticalAlignment(Element.ALIGN_MIDDLE);

                customer_details_table.addCell(customer_details_cell5);
                customer_details_table.addCell(temp1);
                customer_details_table.addCell(customer_details_cell6);
                customer_details_table.addCell(temp1);
                customer_details_table.addCell(customer_details_cell7);
                customer_details_table.addCell(temp1);
                customer_details_table.addCell(customer_details_cell8);
                customer_details_table.addCell(temp1);

            }

            document.add(customer_details_table);
            document.add(linebreak);

            // Seven columns with relative widths 2,4,2,2,2,1,2, so the product name gets twice the
            // width of most columns and Qty half. The header and every product line use the same
            // widths so columns line up across their separate tables.
            PdfPTable header_product_table = new PdfPTable(7);
            header_product_table.setWidthPercentage(100);
            header_product_table.setSpacingAfter(5);
            header_product_table.setWidths(new float[]{2, 4, 2, 2, 2, 1, 2});

            Paragraph header_batch_code = new Paragraph("Batch/Code", smallBold);
            PdfPCell header_code_cell = new PdfPCell(header_batch_code);
            header_code_cell.setBorder(Rectangle.NO_BORDER);
            header_code_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_code_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_product = new Paragraph("Product", smallBold);
            PdfPCell header_product_cell = new PdfPCell(header_product);
            header_product_cell.setBorder(Rectangle.NO_BORDER);
            header_product_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_product_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_mrp = new Paragraph("MRP", smallBold);
            PdfPCell header_mrp_cell = new PdfPCell(header_mrp);
            header_mrp_cell.setBorder(Rectangle.NO_BORDER);
            header_mrp_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_mrp_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_discp = new Paragraph("Disc(%)", smallBold);
            PdfPCell header_discp_cell = new PdfPCell(header_discp);
            header_discp_cell.setBorder(Rectangle.NO_BORDER);
            header_discp_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_discp_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_disa = new Paragraph("Disc Amount", smallBold);
            PdfPCell header_disa_cell = new PdfPCell(header_disa);
            header_disa_cell.setBorder(Rectangle.NO_BORDER);
            header_disa_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_disa_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_qty = new Paragraph("Qty", smallBold);
            PdfPCell header_qty_cell = new PdfPCell(header_qty);
            header_qty_cell.setBorder(Rectangle.NO_BORDER);
            header_qty_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_qty_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_amt = new Paragraph("Net Amount", smallBold);
            PdfPCell header_amt_cell = new PdfPCell(header_amt);
            header_amt_cell.setBorder(Rectangle.NO_BORDER);
            header_amt_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_amt_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            header_product_table.addCell(header_code_cell);
            header_product_table.addCell(header_product_cell);
            header_product_table.addCell(header_mrp_cell);
            header_product_table.addCell(header_discp_cell);
            header_product_table.addCell(header_disa_cell);
            header_product_table.addCell(header_qty_cell);
            header_product_table.addCell(header_amt_cell);

            document.add(header_product_table);

            // Running totals for line discounts and quantities, used later for the discount line
            // and the Total Quantity cell.
            double total_disc_amount = 0.0;
            double total_qty = 0.0;
            for (int i = 0; i < product_details.length(); i++) {
                // Each product gets its own one-row table added directly to the document.
                PdfPTable product_details_table = new PdfPTable(7);
                product_details_table.setWidthPercentage(100);
                try{
                    // The line discount is added before the rest of the row is read. If a later
                    // field fails, that discount is already counted while the row is not printed,
                    // and the loop stops at that product with a toast.
                    total_disc_amount += Double.parseDouble(product_details.getJSONObject(i).getString("discount_amount"));

                    product_details_table.setWidths(new float[]{2, 4, 2, 2, 2, 1, 2});

                    Paragraph product_shop_code_label = new Paragraph(product_details.getJSONObject(i).getString("shop_productcode"));
                    PdfPCell product_shop_code = new PdfPCell(product_shop_code_label);
                    product_shop_code.setBorder(Rectangle.NO_BORDER);
                    product_shop_code.setHorizontalAlignment(Element.ALIGN_LEFT);
                    product_shop_code.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    Paragraph product_name_label = new Paragraph(product_details.getJSONObject(i).getString("product_name"));
                    PdfPCell product_cell = new PdfPCell(product_name_label);
                    product_cell.setBorder(Rectangle.NO_BORDER);
                    product_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    product_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    // MRP, discount percent, discount amount and quantity are each printed with
                    // two decimals from the product's string fields.
                    Double product_price = Double.parseDouble(product_details.getJSONObject(i).getString("product_price"));
                    Paragraph mrp = new Paragraph(String.format("%.2f", product_price));
                    PdfPCell mrp_cell = new PdfPCell(mrp);
                    mrp_cell.setBorder(Rectangle.NO_BORDER);
                    mrp_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    mrp_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    Double disc_percentage = Double.parseDouble(product_details.getJSONObject(i).getString("disc_percentage"));
                    Paragraph price_disc_percentage_label = new Paragraph(String.format("%.2f", disc_percentage));
                    PdfPCell price_disc_percentage = new PdfPCell(price_disc_percentage_label);
                    price_disc_percentage.setBorder(Rectangle.NO_BORDER);
                    price_disc_percentage.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    price_disc_percentage.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    Double discount_amount = Double.parseDouble(product_details.getJSONObject(i).getString("discount_amount"));
                    Paragraph discount_amount_label = new Paragraph(String.format("%.2f", discount_amount));
                    PdfPCell price_discount_amount = new PdfPCell(discount_amount_label);
                    price_discount_amount.setBorder(Rectangle.NO_BORDER);
                    price_discount_amount.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    price_discount_amount.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    Double product_quantity = Double.parseDouble(product_details.getJSONObject(i).getString("product_quantity"));
                    Paragraph qty = new Paragraph(String.format("%.2f", product_quantity));
                    PdfPCell qty_cell = new PdfPCell(qty);
                    qty_cell.setBorder(Rectangle.NO_BORDER);
                    qty_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    qty_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    double quantity = Double.parseDouble(product_details.getJSONObject(i).getString("product_quantity"));
                    double price = Double.parseDouble(product_details.getJSONObject(i).getString("product_price"));
                    double qtyamt = quantity * price;
                    // Quantities are summed as doubles. For example, 2 and 1.5 give a Total
                    // Quantity of "3.50".
                    total_qty += quantity;
                    // The Net Amount column shows the server's product_amount as sent, formatted
                    // to two decimals.
                    Paragraph amt = new Paragraph(String.format("%.2f", Double.parseDouble(product_details.getJSONObject(i).getString("product_amount"))));

                    PdfPCell amt_cell = new PdfPCell(amt);
                    amt_cell.setBorder(Rectangle.NO_BORDER);
                    amt_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    amt_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    product_details_table.addCell(product_shop_code);
                    product_details_table.addCell(product_cell);
                    product_details_table.addCell(mrp_cell);
                    product_details_table.addCell(price_disc_percentage);
                    product_details_table.addCell(price_discount_amount);
                    product_details_table.addCell(qty_cell);
                    product_details_table.addCell(amt_cell);

                    document.add(product_details_table);
                }
                catch (Exception e)
                {
                    Log.d(TAG, "error Details - " + e);
                    Toast.makeText(getActivity(), "Unable to generate reciept due to invalid product", Toast.LENGTH_LONG).show();
                    break;
                }
            }

            document.add(linebreak);

            PdfPTable total_table = new PdfPTable(2);
            total_table.setWidthPercentage(100);
            total_table.setSpacingBefore(5);
            total_table.setWidths(new float[]{1, 1});

            Paragraph total_qty_label = new Paragraph("Total Quantity: " + String.format("%.2f", total_qty), catFont);
            PdfPCell total_cell1 = new PdfPCell(total_qty_label);
            total_cell1.setBorder(Rectangle.NO_BORDER);
            total_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            total_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

            // Total is the order's total_amt formatted to two decimals; a non-numeric value throws
            // and ends the document early.
            String total_amt = order_details.getString("total_amt");
            double totalamt = Double.parseDouble(total_amt);

            Paragraph total_label = new Paragraph("Total: " + String.format("%.2f", totalamt), catFont);
            PdfPCell total_cell2 = new PdfPCell(total_label);
            total_cell2.setBorder(Rectangle.NO_BORDER);
            total_cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            total_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

            total_table.addCell(total_cell1);
            total_table.addCell(total_cell2);

            document.add(total_table);

            document.add(linebreak);

            // Five equal columns: tax rate, CGST, SGST, IGST and the row's tax total.
            PdfPTable header_tax_table = new PdfPTable(5);
            header_tax_table.setWidthPercentage(100);
            header_tax_table.setSpacingAfter(10);
            header_tax_table.setWidths(new float[]{1, 1, 1, 1, 1});

            Paragraph header_tax_label = new Paragraph("TaxType", catFont);
            PdfPCell header_tax_cell1 = new PdfPCell(header_tax_label);
            header_tax_cell1.setBorder(Rectangle.NO_BORDER);
            header_tax_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

            PdfPCell header_tax_cell2 = new PdfPCell(new Paragraph("CGST", catFont));
            header_tax_cell2.setBorder(Rectangle.NO_BORDER);
            header_tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

            PdfPCell header_tax_cell3 = new PdfPCell(new Paragraph("SGST", catFont));
            header_tax_cell3.setBorder(Rectangle.NO_BORDER);
            header_tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);

            PdfPCell header_tax_cell4 = new PdfPCell(new Paragraph("IGST", catFont));
            header_tax_cell4.setBorder(Rectangle.NO_BORDER);
            header_tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph header_total_label_tax = new Paragraph("Total", catFont);
            PdfPCell header_tax_cell5 = new PdfPCell(header_total_label_tax);
            header_tax_cell5.setBorder(Rectangle.NO_BORDER);
            header_tax_cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

            header_tax_table.addCell(header_tax_cell1);
            header_tax_table.addCell(header_tax_cell2);
            header_tax_table.addCell(header_tax_cell3);
            header_tax_table.addCell(header_tax_cell4);
            header_tax_table.addCell(header_tax_cell5);

            document.add(header_tax_table);

            // One row for each nonzero rate in ascending order. With no such rate, a single row of
            // zeros is printed instead.
            if (!(hash_map_keys.size() == 0)) {
                for (int x = 0; x < hash_map_keys.size(); x++) {

                    PdfPTable tax_table = new PdfPTable(5);
                    tax_table.setWidthPercentage(100);
                    tax_table.setWidths(new float[]{1, 1, 1, 1, 1});

                    // The rate is printed without decimals: 12.0 shows as "12", and 2.5 rounds to
                    // "3".
                    Paragraph tax_value_label = new Paragraph(String.format("%.0f", hash_map_keys.get(x)));
                    PdfPCell tax_cell1 = new PdfPCell(tax_value_label);
                    tax_cell1.setBorder(Rectangle.NO_BORDER);
                    tax_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    HashMap<String, String> single_key_value = tax_details_mapped.get(hash_map_keys.get(x));

                    double total_row_tax = 0.00;

                    Paragraph cgst = new Paragraph("0.00");
                    PdfPCell tax_cell2 = new PdfPCell(cgst);
                    tax_cell2.setBorder(Rectangle.NO_BORDER);
                    tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    Paragraph sgst = new Paragraph("0.00");
                    PdfPCell tax_cell3 = new PdfPCell(sgst);
                    tax_cell3.setBorder(Rectangle.NO_BORDER);
                    tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    // CGST and SGST each take half of the combined amount
                    if (single_key_value.containsKey("cgst_sgst")) {
                        // The combined amount is split evenly. For example, cgst_sgst 18.00 gives
                        // CGST 9.00, SGST 9.00 and a row total of 18.00.
                        double value = Double.parseDouble(single_key_value.get("cgst_sgst"));
                        Double cgst_amount = value / 2;
                        cgst = new Paragraph(String.format("%.2f", cgst_amount));
                        tax_cell2 = new PdfPCell(cgst);
                        tax_cell2.setBorder(Rectangle.NO_BORDER);
                        tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                        tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);


                        Double sgst_amount = value / 2;
                        sgst = new Paragraph(String.format("%.2f", sgst_amount));
                        tax_cell3 = new PdfPCell(sgst);
                        tax_cell3.setBorder(Rectangle.NO_BORDER);
                        tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                        tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);

                        total_row_tax += value;
                    }

                    Paragraph igst = new Paragraph("0.00");
                    PdfPCell tax_cell4 = new PdfPCell(igst);
                    tax_cell4.setBorder(Rectangle.NO_BORDER);
                    tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);


                    // IGST adds to the same row total, so a rate with both kinds of tax shows
                    // their sum in the last column.
                    if (single_key_value.containsKey("igst")) {
                        double value = Double.parseDouble(single_key_value.get("igst"));
                        igst = new Paragraph(String.format("%.2f", value));
                        tax_cell4 = new PdfPCell(igst);
                        tax_cell4.setBorder(Rectangle.NO_BORDER);
                        tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
                        tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

                        total_row_tax += value;
                    }

                    Paragraph total = new Paragraph(String.format("%.2f", total_row_tax));
                    PdfPCell tax_cell5 = new PdfPCell(total);
                    tax_cell5.setBorder(Rectangle.NO_BORDER);
                    tax_cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    tax_table.addCell(tax_cell1);
                    tax_table.addCell(tax_cell2);
                    tax_table.addCell(tax_cell3);
                    tax_table.addCell(tax_cell4);
                    tax_table.addCell(tax_cell5);

                    document.add(tax_table);
                }

            } else {

                // The fallback row shows rate 0 and 0.00 in every amount column.
                PdfPTable tax_table = new PdfPTable(5);
                tax_table.setWidthPercentage(100);
                tax_table.setWidths(new float[]{1, 1, 1, 1, 1});

                Paragraph tax_value_label = new Paragraph("0");
                PdfPCell tax_cell1 = new PdfPCell(tax_value_label);
                tax_cell1.setBorder(Rectangle.NO_BORDER);
                tax_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph cgst = new Paragraph("0.00");
                PdfPCell tax_cell2 = new PdfPCell(cgst);
                tax_cell2.setBorder(Rectangle.NO_BORDER);
                tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph sgst = new Paragraph("0.00");
                PdfPCell tax_cell3 = new PdfPCell(sgst);
                tax_cell3.setBorder(Rectangle.NO_BORDER);
                tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph igst = new Paragraph("0.00");
                PdfPCell tax_cell4 = new PdfPCell(igst);
                tax_cell4.setBorder(Rectangle.NO_BORDER);
                tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph total = new Paragraph("0.00");
                PdfPCell tax_cell5 = new PdfPCell(total);
                tax_cell5.setBorder(Rectangle.NO_BORDER);
                tax_cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

                tax_table.addCell(tax_cell1);
                tax_table.addCell(tax_cell2);
                tax_table.addCell(tax_cell3);
                tax_table.addCell(tax_cell4);
                tax_table.addCell(tax_cell5);

                document.add(tax_table);


            }

            String grand_total_amt;

            // A grand_total_amt of "0", "" or "0.00" falls back to total_amt. These are regex
            // matches against the whole string.
            if (order_details.getString("grand_total_amt").matches("0") || order_details.getString("grand_total_amt").matches("") || order_details.getString("grand_total_amt").matches("0.00") || order_details.getString("grand_total_amt") == null) {
                grand_total_amt = order_details.getString("total_amt");
            } else {
                grand_total_amt = order_details.getString("grand_total_amt");
            }


            // Advances are summed from old_txn_amount, and net payable is grand total minus that
            // sum. For example, a grand total of 500 with advances 100 and 50 gives 150.0 received
            // and 350.00 payable. An empty amount resets the advance to 0.00 and net payable to
            // the grand total, and later entries add from there.
            String advance_rcv_amt = "";
            double totalnet_pay_amt = Double.parseDouble(grand_total_amt);
            for (int i = 0; i < order_pos_adv_rcv.length(); i++) {
                String total_received = order_pos_adv_rcv.getJSONObject(i).getString("old_txn_amount");
                if (total_received != null && total_received.length() > 0 && !total_received.equals("")) {
                    advance_rcv_amt = String.valueOf((advance_rcv_amt.isEmpty() ? 0 : Double.parseDouble(advance_rcv_amt)) + Double.parseDouble(total_received));
                    totalnet_pay_amt = Double.parseDouble(grand_total_amt) - Double.parseDouble(advance_rcv_amt);
                } else {
                    advance_rcv_amt = "0.00";
                    totalnet_pay_amt = Double.parseDouble(grand_total_amt);
                }
            }

            // The order-level discount comes from "discount"; "0", "0.00" and "" count as zero,
            // and any other text must parse as a number.
            double transactiondiscount = 0;
            if (order_details.getString(discountTag).matches("0") || order_details.getString(discountTag).matches("0.00") || order_details.getString(discountTag).matches("")) {
                transactiondiscount = 0;
            } else {
                transactiondiscount = Double.parseDouble(order_details.getString(discountTag));

            }
            // The product discount is the sum of the line discounts gathered in the product loop.
            double productdiscount = 0.0;
            if (total_disc_amount == 0.00 && total_disc_amount == 0.0) {
                productdiscount = 0.00;
            } else {
                productdiscount = total_disc_amount;
            }
            // Shown as transaction plus product discount. For example, 10 and 5.5 print
            // "Discount(10.00+5.50): 15.50".
            double finalDiscount = transactiondiscount + productdiscount;

            Paragraph totalDiscount = new Paragraph("Discount(" + String.format("%.2f", transactiondiscount) + "+" + String.format("%.2f", productdiscount) + "): " + String.format("%.2f", finalDiscount), smallBold);
            totalDiscount.setAlignment(Element.ALIGN_RIGHT);
            // The grand total is printed as the raw string chosen above, not reformatted to two
            // decimals.
            Paragraph total = new Paragraph("GRAND TOTAL: " + grand_total_amt, catFont);
            total.setAlignment(Element.ALIGN_RIGHT);
            Paragraph totalReceived = new Paragraph("Adv. Received: " + String.format("%.2f", advance_rcv_amt.isEmpty() ? 0 : Double.parseDouble(advance_rcv_amt)), smallBold);
            totalReceived.setAlignment(Element.ALIGN_RIGHT);
            Paragraph totalnetpayable = new Paragraph("NET PAYABLE: " + String.format("%.2f", totalnet_pay_amt), catFont);
            totalnetpayable.setAlignment(Element.ALIGN_RIGHT);

            document.add(totalDiscount);
            document.add(total);
            document.add(totalReceived);
            document.add(totalnetpayable);
            total.setSpacingAfter(10);
            document.add(linebreak);

            Paragraph calculations = new Paragraph("(Price inclusive of all taxes)", mediumFont);
            calculations.setAlignment(Element.ALIGN_LEFT);
            document.add(calculations);
            calculations.setSpacingAfter(10);

            Paragraph contactus = new Paragraph("Customer Care: " + shop_details.get("shop_mobile_number_value"), mediumFont);
            contactus.setAlignment(Element.ALIGN_LEFT);
            document.add(contactus);
            contactus.setSpacingAfter(10);

            Paragraph organization_info = new Paragraph("Please verify items before leaving " + shop_details.get("title") + ", " + shop_details.get("locality_value"), mediumFont);
            organization_info.setAlignment(Element.ALIGN_LEFT);
            document.add(organization_info);
            organization_info.setSpacingAfter(10);

            // Both note paragraphs start empty, so an order without notes adds two empty
            // paragraphs.
            Paragraph footer_notes1 = new Paragraph();
            Paragraph footer_notes2 = new Paragraph();

            for (int i = 0; i < order_pos_notes.length(); i++) {

                // Jsoup reduces each note's HTML to plain text. Each pass replaces footer_notes2,
                // so the last note in the array is the one shown. A non-empty note also sets the
                // "Invoice Notes:" heading, which stays even if a later note is empty.
                String fnotes = Jsoup.parse(order_pos_notes.getJSONObject(i).getString("pos_notes")).text();

                if (fnotes.matches("")) {
                    footer_notes2 = new Paragraph(fnotes, mediumFont);
                } else {
                    footer_notes1 = new Paragraph("Invoice Notes:", mediumFont);
                    footer_notes1.setAlignment(Element.ALIGN_LEFT);
                    footer_notes2 = new Paragraph(fnotes, mediumFont);
                    footer_notes2.setAlignment(Element.ALIGN_LEFT);
                }

            }

            document.add(footer_notes1);
            document.add(footer_notes2);

            footer_notes2.setSpacingAfter(50);

            Paragraph thankyou = new Paragraph("**************Thank You Visit Again****************", mediumFont);
            thankyou.setAlignment(Element.ALIGN_CENTER);
            thankyou.setSpacingBefore(40);
            document.add(thankyou);

            // Closing flushes and finishes the file. An exception after open skips this, and the
            // catches below only log it.
            document.close();
            Log.d(TAG, "ipdfGenerate: Document closed successfully");
        } catch (DocumentException e) {
            Log.e(TAG, "ipdfGenerate: DocumentException", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "ipdfGenerate: IOException", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "ipdfGenerate: Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns tax rate mapped to a map of tax type to a two-decimal tax amount string. For the
     * types cgst_sgst and igst, amounts for the same rate and type are added together; any other
     * type keeps its first value. A product whose fields fail to parse is skipped. Example: two
     * cgst_sgst products at rate 18 adding 9.15 and 4.58 give "13.73".
     */
    private HashMap<Double, HashMap<String, String>> group2Darray(JSONArray product_details) {

        // Groups the products' tax amounts by tax rate, then by tax type
        HashMap<Double, HashMap<String, String>> master_tax_map = new HashMap<>();
        for(int i = 0; i < product_details.length(); i++){
            try {
                JSONObject row_data = product_details.getJSONObject(i);

                String product_price = row_data.getString("product_price");
                String product_quantity = row_data.getString("product_quantity");

                // Keys are the parsed double of tax_value, so "18" and "18.00" land under the same
                // key, 18.0.
                HashMap<String, String> category_and_value = master_tax_map.get(Double.parseDouble(row_data.getString("tax_value")));

                if(category_and_value != null){

                    String tax_value = category_and_value.get(row_data.getString("tax_type"));

                    if(tax_value != null) {
                        if(row_data.getString("tax_type").equals("cgst_sgst")){
                            double value = Double.parseDouble(tax_value) +
                                    Double.parseDouble(calculateGST(product_price, product_quantity, Double.parseDouble(row_data.getString("tax_value"))));
                            category_and_value.put(row_data.getString("tax_type"), String.format("%.2f", value));
                        }
                        if(row_data.getString("tax_type").equals("igst")){
                            double value = Double.parseDouble(tax_value) +
                                    Double.parseDouble(calculateGST(product_price, product_quantity, Double.parseDouble(row_data.getString("tax_value"))));
                            category_and_value.put(row_data.getString("tax_type"), String.format("%.2f", value));
                        }

                    }
                    else{
                        // A rate already present but seeing a new tax type gets that type added
                        // with this product's amount.
                        if(!category_and_value.containsKey(row_data.getString("tax_type")))
                            category_and_value.put(row_data.getString("tax_type"), String.valueOf(calculateGST(product_price, product_quantity, Double.parseDouble(row_data.getString("tax_value")))));
                    }

                    master_tax_map.put(Double.parseDouble(row_data.getString("tax_value")), category_and_value);
                }
                else{
                    // The first product at a rate creates its inner map holding just this
                    // product's type and amount.
                    if(!master_tax_map.containsKey(Double.parseDouble(row_data.getString("tax_value")))) {
                        HashMap<String, String> temp = new HashMap<>();
                        temp.put(row_data.getString("tax_type"), String.valueOf(calculateGST(product_price, product_quantity, Double.parseDouble(row_data.getString("tax_value")))));
                        master_tax_map.put(Double.parseDouble(row_data.getString("tax_value")), temp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "Tax Map result: "+master_tax_map+"");

        return master_tax_map;
    }

    // Tax portion contained in a tax-inclusive amount
    private String calculateGST(String amt, String price, double tax_tax_value){

        // Multiplies the first two arguments to get a tax-inclusive amount, then takes out the tax
        // share: amount - amount*100/(100+rate). Callers pass product price then quantity.
        // Example: 59 × 2 = 118 at rate 18 gives 118 - 100 = "18.00". Any parse failure returns
        // "0.00".
        double tax_amt = 0.00;

        try{
            double amt_double = Double.parseDouble(amt);

            double price_double = Double.parseDouble(price);

            double amt_amt = amt_double*price_double;

            double gst_rate = tax_tax_value;

            double gst_rate_per = 100 + gst_rate;

            tax_amt = (amt_amt - ((100/gst_rate_per)*amt_amt));
        }catch (Exception e){

        }

        return String.format("%.2f", tax_amt);
    }

    /**
     * The display density is cached on first use by convertDpToPx and reused for later calls.
     */
    private Float scale;

    /**
     * Converts dp to pixels and truncates toward zero. For example, 10dp at density 2.75 gives 27
     * pixels.
     */
    public int convertDpToPx(int dp, Context context) {

        if (scale == null)
            this.scale = context.getResources().getDisplayMetrics().density;

        return (int) (dp * scale);
    }

    /**
     * Sends the file written by ipdfGenerate to Android's PrintManager through PdfDocumentAdapter,
     * with a job name of the app name plus " Document". The file's existence is only logged, not
     * checked.
     */
    public void printDocument() {
        Log.d(TAG, "printDocument: Starting print job");
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        String jobName = getActivity().getString(R.string.app_name) + " Document";
        File pdfFolder1 = new File(getContext().getExternalFilesDir(null),"mypdf");
        File file = new File(pdfFolder1, "POS_Invoice_Generated." + "pdf");
        Log.d(TAG, "printDocument: Printing file: " + file.getAbsolutePath() + " exists=" + file.exists());
        printManager.print(jobName, new PdfDocumentAdapter(getActivity(), file.getAbsolutePath()), null);
    }

    /**
     * Forwards a Uri to the host only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach stops onButtonPressed from calling a host that is no
        // longer attached.
        mListener = null;
    }

    /**
     * Callback the host can implement to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
