/*
 * Turns the current bill into a saved order and an invoice preview. createPdf gathers product
 * rows, advance-receipt rows and customer fields from the host, fills defaults and validates them.
 * It posts them as one JSON object through ServerOperations and, on a successful reply, fetches
 * invoice HTML through BackendInvoicePdf, previews it and resets the bill through the listener.
 * ipdfGenerate instead draws an A4 receipt with iText into mypdf/POS_Invoice.pdf under the app's
 * external files folder, the file that printing and sharing read. Both depend on the mData,
 * mData1, mCustomerData and shop_details fields, which only createPdf fills, and on mListener,
 * which onAttach sets.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyLog;
import com.evvenix.android.evvenix.Interface.InteractWithFragmentInterface;
import com.evvenix.android.evvenix.Utils.BackendInvoicePdf;
import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.PdfDocumentAdapter;
import com.evvenix.android.evvenix.Utils.ServerOperations;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * The host must implement InteractWithFragmentInterface, which onAttach checks, and must also be a
 * POS_Home, because onCreate casts the activity to it.
 */
public class Pos_reciept extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code matched in onRequestPermissionsResult, where a grant for it reruns createPdf.
     */
    private static final int STORAGE_PERMISSION_CODE = 101;
    /**
     * Request code that only reaches the shared grant and deny toasts at the end of
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    View rootView;
    WebView webview;
    LinearLayout li;
    Button print_reciept;
    private String mParam1;
    private String mParam2;
    /**
     * Shop fields read by the keys "title", "shop_id", "shop_address", "shop_mobile_number_value",
     * "gstnumber_value" and "locality_value". The map starts empty in onCreate and is replaced
     * from POS_Home in createPdf, so ipdfGenerate sees real values only after createPdf has run.
     */
    HashMap<String, String> shop_details;
    /**
     * Checked after a successful save: only the value "yes" leads to fetching and previewing the
     * invoice. Nothing in this class changes it.
     */
    String canPrint = "yes";
    private InteractWithFragmentInterface mListener;
    POS_Home pos_home;
    /**
     * Product rows of the bill, each a list of strings read by position: 0 name, 1 quantity, 2
     * rate, 4 tax type, 5 tax rate, 6 tax amount, 7 shop product code and 8 discount percent.
     */
    ArrayList<ArrayList<String>> mData;
    /**
     * Advance-receipt rows. Only position 1, the amount, is read, and ipdfGenerate sums it into
     * the advance received.
     */
    ArrayList<ArrayList<String>> mData1;
    /**
     * Customer fields by position: 0 phone, 1 name, 2 email, 3 address, 4 payment mode, 7 GST
     * number, 8 bill-level discount and 9 grand total override. The fallback array built in
     * createPdf has 11 slots.
     */
    String[] mCustomerData;
    /**
     * Holds the last save-order request so that setUserVisibleHint can cancel it when the listener
     * asks for all data to be cleared.
     */
    ServerOperations fetchData;
    /**
     * Number handed to shareThroughWhatsapp when onActivityResult sees request code 1 with
     * RESULT_OK.
     */
    String phone = "+910000000000";
    /**
     * Source of the logged-in user id sent with the order and of the invoice notes printed in the
     * receipt footer.
     */
    SharedPreferencesUserDetails userDetails;


    public Pos_reciept() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Pos_reciept.
     */
    public static Pos_reciept newInstance(String param1, String param2) {
        // The two strings travel in the argument Bundle so they survive fragment recreation, and
        // onCreate reads them back.
        Pos_reciept fragment = new Pos_reciept();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments, keeps a typed reference to the host and prepares the shop map and the
     * preference reader before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The cast throws ClassCastException for any host that is not a POS_Home, so the later
        // null checks on pos_home only matter when the fragment has no activity.
        pos_home = (POS_Home) getActivity();
        shop_details = new HashMap<>();
        userDetails = new SharedPreferencesUserDetails(getContext());
    }

    /**
     * Inflates the receipt layout and wires the print button. setUserVisibleHint also triggers
     * this button programmatically through performClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pos_reciept, container, false);
        webview = rootView.findViewById(R.id.display_reciept);
        li = rootView.findViewById(R.id.display_pdf_container);
        print_reciept = rootView.findViewById(R.id.print_reciept);
        // Pressing the button saves the order through createPdf. It does not draw the local PDF.
        print_reciept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(VolleyLog.TAG, "print_reciept: Clicked");
                createPdf("test");
            }
        });
        return rootView;
    }

    /**
     * Entry point for the billing screen, taking the same path as pressing the print button.
     */
    public void printReceiptFromBilling() {
        createPdf("test");
    }

    private void viewInAdobePdf() {
        File file_directory = new File(getContext().getExternalFilesDir(null), "mypdf");
        File file = new File(file_directory, "POS_Invoice.pdf");
        Intent browseStorage = new Intent(Intent.ACTION_GET_CONTENT);
        // The authority is the package name plus ".fileProvider". It must match the provider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileProvider", file);
        browseStorage.setDataAndType(uri, "application/pdf");
        browseStorage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        browseStorage.addCategory(Intent.CATEGORY_OPENABLE);
        showPdfFromFile(file);
    }

    private void showPdfFromFile(File file) {
    }

    /**
     * Draws the receipt into mypdf/POS_Invoice.pdf from the shared fields and from invoice_number,
     * order_code and bill_date in res. In order it adds the shop header, customer table, product
     * rows, quantity and total, tax breakdown, discount and payable lines, and footer. mData must
     * be non-null, since group2Darray iterates it. A missing key in res throws JSONException,
     * which the last catch only logs.
     */
    public void ipdfGenerate(JSONObject res) {
        Document document = new Document();
        // Creation date, author and creator go into the PDF metadata, not onto the visible page.
        document.setPageSize(PageSize.A4);
        document.addCreationDate();
        document.addAuthor("!ShopPOS");
        document.addCreator("!ShopPOS");

        Log.e(VolleyLog.TAG, "Reciept Data: " + mData);
        Log.e(VolleyLog.TAG, "Reciept Data: " + mData1);

        // Map from tax rate to a map from tax type to its summed amount, built by group2Darray.
        HashMap<Double, HashMap<String, String>> tax_details_mapped = group2Darray(mData);
        ArrayList<Double> hash_map_keys = new ArrayList<>();
        // Rate 0 is kept out of the printed tax rows. When every row is rate 0, the single row of
        // zeros further down prints instead.
        for (Double key : tax_details_mapped.keySet()) {
            if (key != 0) {
                hash_map_keys.add(key);
            }
        }

        // Ascending order prints the tax rows from the lowest to the highest rate, for example 5,
        // 12, 18.
        Collections.sort(hash_map_keys);
        // Inner Text coloring
        BaseColor blue = new BaseColor(0, 153, 204, 255);
        // Creating Paragraph to add...
        try {
            // This Times Roman font is used only by the fonts built from bf below. Paragraphs
            // created without a font argument do not use it.
            BaseFont bf = BaseFont.createFont(BaseFont.TIMES_ROMAN, "UTF-8", BaseFont.EMBEDDED);
            // The folder and file names here are rebuilt separately in viewInAdobePdf,
            // printDocument, the share popup and shareThroughWhatsapp, so all of them must stay
            // the same.
            File externalFilesDir = getContext().getExternalFilesDir(null);
            File file_directory = new File(externalFilesDir, "mypdf");
            // mkdirs creates the mypdf folder the first time a receipt is written.
            if (!file_directory.exists()) {
                file_directory.mkdirs();
            }


            // Each call overwrites the previous POS_Invoice.pdf, so only the latest receipt is
            // kept on disk.
            File file = new File(file_directory, "POS_Invoice.pdf");
            // location to save PdfDocument
            PdfWriter.getInstance(document, new FileOutputStream(file));
            // Open to write
            document.open();
            //0 - Normal, 1 - bold, 2 - italic, 3- bold+italic
            Font catFont = new Font(bf, 18, Font.BOLD);
            // Sizes are in points: 18 for the shop name, totals and tax headings, 11 for column
            // headers and footer lines, and 7 for the shop contact block.
            Font smallBold = new Font(bf, 11, Font.BOLD);
            Font smallBold1 = new Font(bf, 11, Font.NORMAL);
            Font smallBoldMM = new Font(bf, 7, Font.NORMAL);

            // The centred shop block shows name, address, customer-care number, GSTIN and delivery
            // number. Both phone lines read the same shop_mobile_number_value.
            Paragraph shop_name = new Paragraph(shop_details.get("title"), catFont);
            shop_name.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_name);
            shop_name.setSpacingAfter(82);

            Paragraph shop_address = new Paragraph(shop_details.get("shop_address"), smallBoldMM);
            shop_address.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_address);
            shop_address.setSpacingAfter(80);

            Paragraph shop_phone = new Paragraph("Customer Care: " + shop_details.get("shop_mobile_number_value"), smallBoldMM);
            shop_phone.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_phone);
            shop_phone.setSpacingAfter(80);

            Paragraph shop_gst = new Paragraph("GSTIN: " + shop_details.get("gstnumber_value"), smallBoldMM);
            shop_gst.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_gst);
            shop_gst.setSpacingAfter(80);

            Paragraph shop_delivery = new Paragraph("Home delivery: " + shop_details.get("shop_mobile_number_value"), smallBoldMM);
            shop_delivery.setAlignment(Element.ALIGN_CENTER);
            document.add(shop_delivery);
            shop_delivery.setSpacingAfter(80);

            // A single dotted-separator chunk is reused between every section of the receipt.
            Chunk linebreak = new Chunk(new DottedLineSeparator());
            document.add(linebreak);

            // The table has two equal columns. The left one holds customer name, order code and
            // the optional customer fields, and the right one holds invoice number and date.
            PdfPTable table = new PdfPTable(2);
            table.setWidthPercentage(100);
            table.setWidths(new float[]{1, 1});
            Paragraph customer_phone;
            PdfPCell customer_details_cell1;
            Log.e(VolleyLog.TAG, "Customer Data1: " + mCustomerData);
            // Prints the name at position 1 when it is non-empty, otherwise COUNTER_SALE.
            // createPdf has normally defaulted this slot already.
            if ("Customer: " + mCustomerData[1] != null && !mCustomerData[1].isEmpty()) {
                customer_phone = new Paragraph(mCustomerData[1]);
            } else {
                customer_phone = new Paragraph("COUNTER_SALE");
            }
            customer_details_cell1 = new PdfPCell(customer_phone);
            customer_details_cell1.setBorder(Rectangle.NO_BORDER);
            customer_details_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            customer_details_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

            //Invoice number created below
            Paragraph neft_no = new Paragraph("Invoice No: " + res.getString("invoice_number"));
            PdfPCell customer_details_cell2 = new PdfPCell(neft_no);
            customer_details_cell2.setBorder(Rectangle.NO_BORDER);
            customer_details_cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            customer_details_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph order_code = new Paragraph("Order Code: " + res.getString("order_code"));
            PdfPCell customer_details_cell3 = new PdfPCell(order_code);
            customer_details_cell3.setBorder(Rectangle.NO_BORDER);
            customer_details_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            customer_details_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);

            //Bill Date created below
            Paragraph bill_dt = new Paragraph("Date: " + res.getString("bill_date"));
            PdfPCell customer_details_cell4 = new PdfPCell(bill_dt);
            customer_details_cell4.setBorder(Rectangle.NO_BORDER);
            customer_details_cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            customer_details_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

            // Cells fill the two columns row by row, so this order gives the rows "name | invoice
            // number" and "order code | date".
            table.addCell(customer_details_cell1);
            table.addCell(customer_details_cell2);
            table.addCell(customer_details_cell3);
            table.addCell(customer_details_cell4);

            // The extra phone, email, address and GST block appears only when a GST number is
            // present at position 7. createPdf sets that slot to "" when it is absent, which hides
            // the whole block.
            if (mCustomerData[7] != null && !mCustomerData[7].isEmpty()) {
                // Prints the phone from position 0, or a fixed digit string when it is empty.
                if ("Phone: " + mCustomerData[0] != null && !mCustomerData[0].isEmpty()) {
                    customer_phone = new Paragraph(mCustomerData[0]);
                } else {
                    customer_phone = new Paragraph("1111111111");
                }
                PdfPCell customer_details_cell5 = new PdfPCell(customer_phone);
                customer_details_cell5.setBorder(Rectangle.NO_BORDER);
                customer_details_cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

                // A blank cell fills the right column so that each customer field sits on its own
                // row. The same cell object is added four times.
                Paragraph neft = new Paragraph("");
                PdfPCell temp = new PdfPCell(neft);
                temp.setBorder(Rectangle.NO_BORDER);
                temp.setHorizontalAlignment(Element.ALIGN_LEFT);
                temp.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph customer_email;
                if ("Email: " + mCustomerData[2] != null && !mCustomerData[2].isEmpty()) {
                    customer_email = new Paragraph(mCustomerData[2]);
                } else {
                    customer_email = new Paragraph("countersale@pos-backend.example");
                }
                PdfPCell customer_details_cell6 = new PdfPCell(customer_email);
                customer_details_cell6.setBorder(Rectangle.NO_BORDER);
                customer_details_cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph customer_address;
                if ("Address: " + mCustomerData[3] != null && !mCustomerData[3].isEmpty()) {
                    customer_address = new Paragraph(mCustomerData[3]);
                } else {
                    customer_address = new Paragraph("COUNTER_SALE");
                }
                PdfPCell customer_details_cell7 = new PdfPCell(customer_address);
                customer_details_cell7.setBorder(Rectangle.NO_BORDER);
                customer_details_cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);

                Paragraph customer_gstnumber;
                if ("GST: " + mCustomerData[7] != null && !mCustomerData[7].isEmpty()) {
                    customer_gstnumber = new Paragraph(mCustomerData[7]);
                } else {
                    customer_gstnumber = new Paragraph("COUNTER_SALE111");
                }
                PdfPCell customer_details_cell8 = new PdfPCell(customer_gstnumber);
                customer_details_cell8.setBorder(Rectangle.NO_BORDER);
                customer_details_cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
                customer_details_cell8.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(customer_details_cell5);
                table.addCell(temp);
                table.addCell(customer_details_cell6);
                table.addCell(temp);
                table.addCell(customer_details_cell7);
                table.addCell(temp);
                table.addCell(customer_details_cell8);
                table.addCell(temp);
            }
            document.add(table);
            document.add(linebreak);


            //TABLE Header
            PdfPTable header_product_table = new PdfPTable(7);
            header_product_table.setWidthPercentage(100);
            header_product_table.setSpacingAfter(5);
            header_product_table.setWidths(new float[]{2, 4, 2, 2, 2, 1, 2});
            Paragraph code = new Paragraph("Batch/Code", smallBold);
            PdfPCell header_code_cell = new PdfPCell(code);
            header_code_cell.setBorder(Rectangle.NO_BORDER);
            header_code_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_code_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph product_name = new Paragraph("Product", smallBold);
            PdfPCell header_product_cell = new PdfPCell(product_name);
            header_product_cell.setBorder(Rectangle.NO_BORDER);
            header_product_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_product_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph price = new Paragraph("MRP", smallBold);
            PdfPCell header_mrp_cell = new PdfPCell(price);
            header_mrp_cell.setBorder(Rectangle.NO_BORDER);
            header_mrp_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_mrp_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph discount_percentage = new Paragraph("Disc(%)", smallBold);
            PdfPCell header_discp_cell = new PdfPCell(discount_percentage);
            header_discp_cell.setBorder(Rectangle.NO_BORDER);
            header_discp_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_discp_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph disc_amount_text = new Paragraph("Disc Amount", smallBold);
            PdfPCell header_disa_cell = new PdfPCell(disc_amount_text);
            header_disa_cell.setBorder(Rectangle.NO_BORDER);
            header_disa_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_disa_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph quantity = new Paragraph("Qty", smallBold);
            PdfPCell header_qty_cell = new PdfPCell(quantity);
            header_qty_cell.setBorder(Rectangle.NO_BORDER);
            header_qty_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            header_qty_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph amount = new Paragraph("Net Amount", smallBold);
            PdfPCell header_amt_cell = new PdfPCell(amount);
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
            // Running totals over all product rows, used later for Total Quantity and for the
            // product part of the discount line.
            double total_qty = 0;
            double total_disc_amount = 0;
            double amt, disc_per, discount_amount, product_amount, rate, afterdiscount_amt, qty;
            // Each product becomes its own one-row table with the header's widths rather than a
            // row inside the header table.
            for (int i = 0; i < mData.size(); i++) {
                PdfPTable product_details_table = new PdfPTable(7);
                product_details_table.setWidthPercentage(100);
                try {
                    product_details_table.setWidths(new float[]{2, 4, 2, 2, 2, 1, 2});
                    // Worked example: quantity 2, rate 50 and discount 10 give amt 100,
                    // afterdiscount_amt 90, product_amount 90 and discount_amount 10. A 100
                    // percent discount makes afterdiscount_amt 0, which the check below maps back
                    // to amt, so that row's discount_amount is 0.
                    qty = Double.parseDouble(mData.get(i).get(1));
                    rate = Double.parseDouble(mData.get(i).get(2));
                    amt = qty * rate;
                    total_qty = total_qty + qty;
                    disc_per = Double.parseDouble(mData.get(i).get(8));
                    afterdiscount_amt = amt - ((disc_per / 100) * amt);
                    // A zero result after the discount falls back to the full amount.
                    if (afterdiscount_amt == 0 || afterdiscount_amt == 0) {
                        product_amount = amt;
                    } else {
                        product_amount = afterdiscount_amt;
                    }
                    discount_amount = amt - product_amount;
                    total_disc_amount = total_disc_amount + discount_amount;

                    String shop_productcode = "";
                    // matches("") is true only for the empty string, so both a blank code and a
                    // null code leave the first cell empty.
                    if (mData.get(i).get(7) != null && !mData.get(i).get(7).matches("")) {
                        shop_productcode = mData.get(i).get(7);
                    }
                    Paragraph product_batch = new Paragraph(shop_productcode);
                    PdfPCell product_shop_code = new PdfPCell(product_batch);
                    product_shop_code.setBorder(Rectangle.NO_BORDER);
                    product_shop_code.setHorizontalAlignment(Element.ALIGN_LEFT);
                    product_shop_code.setVerticalAlignment(Element.ALIGN_MIDDLE);


                    Paragraph product = new Paragraph(mData.get(i).get(0));
                    PdfPCell product_cell = new PdfPCell(product);
                    product_cell.setBorder(Rectangle.NO_BORDER);
                    product_cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    product_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    // The MRP column shows the rate with two decimals, so 50 prints as "50.00".
                    Paragraph price_cell = new Paragraph(String.format("%.2f", Double.parseDouble(mData.get(i).get(2))));
                    PdfPCell mrp_cell = new PdfPCell(price_cell);
                    mrp_cell.setBorder(Rectangle.NO_BORDER);
                    mrp_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    mrp_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    // The discount percent is shown with two decimals, so 10 prints as "10.00".
                    Paragraph price_disc = new Paragraph(String.format("%.2f", disc_per));
                    PdfPCell price_disc_percentage = new PdfPCell(price_disc);
                    price_disc_percentage.setBorder(Rectangle.NO_BORDER);
                    price_disc_percentage.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    price_disc_percentage.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    price_disc = new Paragraph(String.format("%.2f", discount_amount));
                    PdfPCell price_discount_amount = new PdfPCell(price_disc);
                    price_discount_amount.setBorder(Rectangle.NO_BORDER);
                    price_discount_amount.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    price_discount_amount.setVerticalAlignment(Element.ALIGN_MIDDLE);


                    price_cell = new Paragraph(String.format("%.2f", Double.parseDouble(mData.get(i).get(2))));
                    PdfPCell price_rate_cell = new PdfPCell(price_cell);
                    price_rate_cell.setBorder(Rectangle.NO_BORDER);
                    price_rate_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    price_rate_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    // The quantity is also formatted with two decimals, so 2 prints as "2.00".
                    price_cell = new Paragraph(String.format("%.2f", Double.parseDouble(mData.get(i).get(1))));
                    PdfPCell qty_cell = new PdfPCell(price_cell);
                    qty_cell.setBorder(Rectangle.NO_BORDER);
                    qty_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    qty_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    // The last column prints amt, which is quantity times rate, for example
                    // "100.00" in the example above.
                    price_cell = new Paragraph(String.format("%.2f", amt));
                    PdfPCell amt_cell = new PdfPCell(price_cell);
                    amt_cell.setBorder(Rectangle.NO_BORDER);
                    amt_cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    amt_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    // The cell order must match the seven header cells added before the loop.
                    product_details_table.addCell(product_shop_code);
                    product_details_table.addCell(product_cell);
                    product_details_table.addCell(mrp_cell);
                    product_details_table.addCell(price_disc_percentage);
                    product_details_table.addCell(price_discount_amount);
                    product_details_table.addCell(qty_cell);
                    product_details_table.addCell(amt_cell);

                    document.add(product_details_table);
                } catch (Exception e) {
                    // An invalid product row stops the product listing
                    Toast.makeText(getActivity(), "Unable to generate reciept due to invalid product", Toast.LENGTH_LONG).show();
                    // Rows already added stay in the document, and the rest of the receipt is
                    // still drawn using totals from those rows only.
                    break;
                }
            }
            document.add(linebreak);


            //Total table
            PdfPTable total_table = new PdfPTable(2);
            total_table.setWidthPercentage(100);
            total_table.setSpacingBefore(5);
            total_table.setWidths(new float[]{1, 1});
            Paragraph total_qty_text = new Paragraph("Total Quantity: " + String.format("%.2f", total_qty), catFont);
            PdfPCell total_cell1 = new PdfPCell(total_qty_text);
            total_cell1.setBorder(Rectangle.NO_BORDER);
            total_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            total_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            Paragraph total_amt_text = new Paragraph("Total: " + mListener.getFragmentData(), catFont);
            PdfPCell total_cell2 = new PdfPCell(total_amt_text);
            total_cell2.setBorder(Rectangle.NO_BORDER);
            total_cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            total_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            total_table.addCell(total_cell1);
            total_table.addCell(total_cell2);
            document.add(total_table);
            document.add(linebreak);


            //Header Table to show each tax details
            PdfPTable header_tax_table = new PdfPTable(5);
            header_tax_table.setWidthPercentage(100);
            header_tax_table.setSpacingAfter(10);
            header_tax_table.setWidths(new float[]{1, 1, 1, 1, 1});

            Paragraph tax_intial = new Paragraph("TaxType", catFont);
            PdfPCell header_tax_cell1 = new PdfPCell(tax_intial);
            header_tax_cell1.setBorder(Rectangle.NO_BORDER);
            header_tax_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph central_intial = new Paragraph("CGST", catFont);
            PdfPCell header_tax_cell2 = new PdfPCell(central_intial);
            header_tax_cell2.setBorder(Rectangle.NO_BORDER);
            header_tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph state_intial = new Paragraph("SGST", catFont);
            PdfPCell header_tax_cell3 = new PdfPCell(state_intial);
            header_tax_cell3.setBorder(Rectangle.NO_BORDER);
            header_tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph igst_intial = new Paragraph("IGST", catFont);
            PdfPCell header_tax_cell4 = new PdfPCell(igst_intial);
            header_tax_cell4.setBorder(Rectangle.NO_BORDER);
            header_tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

            Paragraph total_tax_intial = new Paragraph("Total", catFont);
            PdfPCell header_tax_cell5 = new PdfPCell(total_tax_intial);
            header_tax_cell5.setBorder(Rectangle.NO_BORDER);
            header_tax_cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
            header_tax_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);

            header_tax_table.addCell(header_tax_cell1);
            header_tax_table.addCell(header_tax_cell2);
            header_tax_table.addCell(header_tax_cell3);
            header_tax_table.addCell(header_tax_cell4);
            header_tax_table.addCell(header_tax_cell5);

            document.add(header_tax_table);
            // When no non-zero rate exists, one row of zeros keeps the tax section from being
            // empty.
            if (hash_map_keys.size() == 0) {
                PdfPTable tax_table = new PdfPTable(5);
                tax_table.setWidthPercentage(100);
                tax_table.setWidths(new float[]{1, 1, 1, 1, 1});
                Paragraph key_text = new Paragraph("0");
                PdfPCell tax_cell1 = new PdfPCell(key_text);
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

                Paragraph total_text = new Paragraph("0.00");
                PdfPCell tax_cell5 = new PdfPCell(total_text);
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
            // One row per distinct non-zero rate, in the sorted order built above.
            for (int h = 0; h < hash_map_keys.size(); h++) {
                PdfPTable tax_table = new PdfPTable(5);
                tax_table.setWidthPercentage(100);
                tax_table.setWidths(new float[]{1, 1, 1, 1, 1});
                // %.0f rounds the rate to a whole number, so 18.0 prints as "18" and 2.5 as "3".
                Paragraph key_text = new Paragraph(String.format("%.0f", hash_map_keys.get(h)));
                PdfPCell tax_cell1 = new PdfPCell(key_text);
                tax_cell1.setBorder(Rectangle.NO_BORDER);
                tax_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);

                // The key comes from the same map's key set, so this lookup finds an entry for
                // every rate in the list.
                HashMap<String, String> single_key_value = tax_details_mapped.get(hash_map_keys.get(h));
                PdfPCell tax_cell2, tax_cell3, tax_cell4, tax_cell5;
                // Both cells start at 0.00 and are replaced only when the rate has a cgst_sgst
                // amount.
                Double total_row_tax = 0.0;
                Paragraph cgst_text, sgst_text, igst_text, total_text;
                cgst_text = new Paragraph("0.00");
                tax_cell2 = new PdfPCell(cgst_text);
                tax_cell2.setBorder(Rectangle.NO_BORDER);
                tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

                sgst_text = new Paragraph("0.00");
                tax_cell3 = new PdfPCell(sgst_text);
                tax_cell3.setBorder(Rectangle.NO_BORDER);
                tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                // A cgst_sgst amount is split evenly: 13.50 prints as 6.75 CGST and 6.75 SGST, and
                // the whole 13.50 adds to the row total.
                if (single_key_value.containsKey("cgst_sgst")) {
                    Double tax = Double.parseDouble(single_key_value.get("cgst_sgst"));
                    cgst_text = new Paragraph(String.format("%.2f", (tax / 2)));
                    tax_cell2 = new PdfPCell(cgst_text);
                    tax_cell2.setBorder(Rectangle.NO_BORDER);
                    tax_cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    sgst_text = new Paragraph(String.format("%.2f", (tax / 2)));
                    tax_cell3 = new PdfPCell(sgst_text);
                    tax_cell3.setBorder(Rectangle.NO_BORDER);
                    tax_cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    total_row_tax = total_row_tax + tax;
                }


                igst_text = new Paragraph("0.00");
                tax_cell4 = new PdfPCell(igst_text);
                tax_cell4.setBorder(Rectangle.NO_BORDER);
                tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
                tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);

                // The IGST cell prints the stored text as it is. A single entry keeps its original
                // text, while summed entries carry two decimals from group2Darray.
                if (single_key_value.containsKey("igst")) {
                    Double tax = Double.parseDouble(single_key_value.get("igst"));
                    igst_text = new Paragraph(single_key_value.get("igst"));
                    tax_cell4 = new PdfPCell(igst_text);
                    tax_cell4.setBorder(Rectangle.NO_BORDER);
                    tax_cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
                    tax_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    total_row_tax = total_row_tax + tax;
                }

                // Example: cgst_sgst 13.50 plus igst 4.00 prints a row total of 17.50.
                total_text = new Paragraph(String.format("%.2f", total_row_tax));
                tax_cell5 = new PdfPCell(total_text);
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


//          Grand Total paragraph  and advance rcv
            String grand_total_amt;
            // A non-zero amount at position 9 replaces the listener's total as the grand total.
            // The values "0", "0.00" and "" fall back to getFragmentData.
            if (!mCustomerData[9].matches("0") && !mCustomerData[9].matches("") && !mCustomerData[9].matches("0.00") && mCustomerData[9] != null) {
                grand_total_amt = mCustomerData[9];
            } else {
                grand_total_amt = mListener.getFragmentData();
            }
            String advance_rcv_amt = "";
            double totalnet_pay_amt;
            if (mData1 != null && mData1.size() > 0) {
                for (int j = 0; j < mData1.size(); j++) {
                    // Advance amounts are summed through a string: 100 and 50 give "150.0", and
                    // with a grand total of 500 the net payable is 350.0. Both values print as
                    // Java's default double text, not with two decimals.
                    advance_rcv_amt = String.valueOf((advance_rcv_amt.isEmpty() ? 0 : Double.parseDouble(advance_rcv_amt)) + Double.parseDouble(mData1.get(j).get(1)));
                }
                totalnet_pay_amt = Double.parseDouble(grand_total_amt) - Double.parseDouble(advance_rcv_amt);
            } else {
                // With no advance rows, the advance prints as 0.00 and the net payable equals the
                // grand total.
                advance_rcv_amt = "0.00";
                totalnet_pay_amt = Double.parseDouble(grand_total_amt);
            }

            double transactiondiscount;
            // Position 8 holds a bill-level discount. It is parsed only when set to something
            // other than "", "0" or "0.00".
            if (!mCustomerData[8].matches("0") && !mCustomerData[8].matches("0.00") && !mCustomerData[8].matches("")) {
                transactiondiscount = Double.parseDouble(mCustomerData[8]);
            } else {
                transactiondiscount = 0.0;
            }

            double productdiscount;
            if (total_disc_amount == 0 && total_disc_amount == 0) {
                productdiscount = 0.0;
            } else {
                productdiscount = total_disc_amount;
            }

            // Sums the bill-level discount and the per-row discounts from the product loop.
            double finalDiscount = transactiondiscount + productdiscount;

            // Builds the text after "Discount(": a bill-level discount of 20 and product discounts
            // of 10 give "Discount(20.00+10.00): 30.00".
            String total_discount = String.format("%.2f", transactiondiscount) + "+" + String.format("%.2f", productdiscount) + "): " + String.format("%.2f", finalDiscount);

            Paragraph total_discount_text = new Paragraph("Discount(" + total_discount, smallBold);
            total_discount_text.setAlignment(Element.ALIGN_RIGHT);

            Paragraph grand_total = new Paragraph("GRAND TOTAL: " + grand_total_amt, catFont);
            grand_total.setAlignment(Element.ALIGN_RIGHT);

            Paragraph advance_rcv = new Paragraph("Adv. Received: " + advance_rcv_amt, smallBold);
            advance_rcv.setAlignment(Element.ALIGN_RIGHT);

            Paragraph totalnet_pay = new Paragraph("NET PAYABLE: " + totalnet_pay_amt, catFont);
            totalnet_pay.setAlignment(Element.ALIGN_RIGHT);


            // The lines are added as discount, grand total, advance received and net payable, all
            // right-aligned.
            document.add(total_discount_text);
            document.add(grand_total);
            document.add(advance_rcv);
            document.add(totalnet_pay);
            grand_total.setSpacingAfter(10);
            document.add(linebreak);

            Paragraph footer_text_1 = new Paragraph("(Price inclusive of all taxes)", smallBold1);
            footer_text_1.setAlignment(Element.ALIGN_LEFT);
            document.add(footer_text_1);
            footer_text_1.setSpacingAfter(10);

            Paragraph footer_text_2 = new Paragraph("Customer Care: " + shop_details.get("shop_mobile_number_value"), smallBold1);
            footer_text_2.setAlignment(Element.ALIGN_LEFT);
            document.add(footer_text_2);
            footer_text_2.setSpacingAfter(10);

            Paragraph footer_text_3 = new Paragraph("Please verify items before leaving " + shop_details.get("title") + ", " + shop_details.get("locality_value"), smallBold1);
            footer_text_3.setAlignment(Element.ALIGN_LEFT);
            document.add(footer_text_3);
            footer_text_3.setSpacingAfter(10);

            Paragraph footer_notes1 = new Paragraph();
            Paragraph footer_notes2 = new Paragraph();
            String notes = userDetails.getInvoicenotes();
            // Invoice notes are stored as HTML; only their text is printed
            String wysiwygdata = Jsoup.parse(notes).text();
            // Empty notes print no heading, and an empty paragraph stands in for them so the two
            // add calls below run in both cases.
            if (!wysiwygdata.matches("")) {
                footer_notes1 = new Paragraph("Invoice Notes:", smallBold1);
                footer_notes1.setAlignment(Element.ALIGN_LEFT);
                footer_notes2 = new Paragraph(wysiwygdata, smallBold1);
                footer_notes2.setAlignment(Element.ALIGN_LEFT);
            } else {
                footer_notes2 = new Paragraph(wysiwygdata, smallBold1);
            }
            document.add(footer_notes1);
            document.add(footer_notes2);
            footer_notes2.setSpacingAfter(50);

            // A closing thank-you line, centred with space above it.
            Paragraph footer_text_4 = new Paragraph("**************Thank You Visit Again****************", smallBold1);
            footer_text_4.setAlignment(Element.ALIGN_CENTER);
            footer_text_4.setSpacingBefore(40);
            document.add(footer_text_4);


            // Close document.
            document.close();
            Log.d(VolleyLog.TAG, "createPdf: Document closed successfully");
        } catch (DocumentException de) {
            Log.e(VolleyLog.TAG, "createPdf: DocumentException", de);
            de.printStackTrace();
        } catch (IOException e) {
            Log.e(VolleyLog.TAG, "createPdf: IOException", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(VolleyLog.TAG, "createPdf: Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first failing message, checking phone, name, email, address and then payment
     * mode, or the exact string "valid", which createPdf compares against. Name and address are
     * tested as whole values against p, and email must match pattern2 in full.
     */
    private String checkDataValidation(String[] mCustData) {
        Pattern p = Pattern.compile("[^a-zA-Z0-9\'.@-_+]");
        String emailPattern2 = "^[a-zA-Z0-9_+&*-]+(?:\\." +
                "[a-zA-Z0-9_+&*-]+)*@" +
                "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,7}$";
        Pattern pattern2 = Pattern.compile(emailPattern2);
        String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

        boolean test = mCustData[2].matches(emailPattern);
        Log.e(VolleyLog.TAG, String.valueOf(test));
        // A non-empty phone must be exactly ten digits, so "98765" and "98765abcde" both fail.
        if (mCustData[0] != "" && !mCustData[0].isEmpty() && (mCustData[0].length() != 10 || !mCustData[0].matches("[0-9]+"))) {
            return "Invalid Customer Phone";
        } else if (!mCustData[1].isEmpty() && p.matcher(mCustData[1]).matches()) {
            return "Special characters are not allowed in Name";
        } else if (!mCustData[2].isEmpty() && !pattern2.matcher(mCustData[2]).matches()) {
            return "Invalid Email format";
        } else if (!mCustData[3].isEmpty() && p.matcher(mCustData[3]).matches()) {
            return "Special characters are not allowed in Address";
        } else if (mCustData[4] == null || mCustData[4].isEmpty()) {
            return "Select Payment Mode";
        } else {
            return "valid";
        }
    }


    /**
     * Builds no PDF here. It gathers the bill, validates the customer fields, posts the order and,
     * on a successful reply, shows the backend invoice. mListener must be non-null, so this must
     * only run while the fragment is attached.
     */
    private void createPdf(String sometext) {
        Log.d(VolleyLog.TAG, "createPdf: called");
        // The lists start empty and take the listener's rows only when its clear flags are unset,
        // so a bill cleared elsewhere is not sent again.
        mData = new ArrayList<>();
        mData1 = new ArrayList<>();
        if (mListener.receiveData() != null && !mListener.getClearAllData()) {
            mData = mListener.receiveData();
        }
        if (mListener.receiveData1() != null && !mListener.getClearAllData1()) {
            mData1 = mListener.receiveData1();
        }
        for (int i = 0; i < pos_home.recieveCustomerData().length; i++) {
            Log.e(VolleyLog.TAG, "Customer Data2: " + pos_home.recieveCustomerData()[i]);
        }

        // Get All data using below code
        if (pos_home != null && pos_home.recieveCustomerData().length > 0) {
            mCustomerData = pos_home.recieveCustomerData();
            // Empty phone, name, email and address get default values. Slots 6 to 9 become "" so
            // that the later isEmpty and matches calls on them do not meet null.
            if (mCustomerData[0] == null || mCustomerData[0].isEmpty()) {
                mCustomerData[0] = "1111111111";
            }
            if (mCustomerData[1] == null || mCustomerData[1].isEmpty()) {
                mCustomerData[1] = "COUNTER_SALE";
            }
            if (mCustomerData[2] == null || mCustomerData[2].isEmpty()) {
                mCustomerData[2] = "counter_sale@pos-backend.example";
            }
            if (mCustomerData[3] == null || mCustomerData[3].isEmpty()) {
                mCustomerData[3] = "COUNTER_SALE";
            }
            if (mCustomerData[6] == null || mCustomerData[6].isEmpty()) {
                mCustomerData[6] = "";
            }
            if (mCustomerData[7] == null || mCustomerData[7].isEmpty()) {
                mCustomerData[7] = "";
            }
            if (mCustomerData[8] == null || mCustomerData[8].isEmpty()) {
                mCustomerData[8] = "";
            }
            if (mCustomerData[9] == null || mCustomerData[9].isEmpty()) {
                mCustomerData[9] = "";
            }
        } else if (mListener.recieveCustomerData() != null && mListener.recieveCustomerData()[0] != null) {
            mCustomerData = mListener.recieveCustomerData();
            if (mCustomerData[0] == null || mCustomerData[0].isEmpty()) {
                mCustomerData[0] = "1111111111";
            }
            if (mCustomerData[1] == null || mCustomerData[1].isEmpty()) {
                mCustomerData[1] = "COUNTER_SALE";
            }
            if (mCustomerData[2] == null || mCustomerData[2].isEmpty()) {
                mCustomerData[2] = "counter_sale@pos-backend.example";
            }
            if (mCustomerData[3] == null || mCustomerData[3].isEmpty()) {
                mCustomerData[3] = "COUNTER_SALE";
            }
            if (mCustomerData[6] == null || mCustomerData[6].isEmpty()) {
                mCustomerData[6] = "";
            }
            if (mCustomerData[7] == null || mCustomerData[7].isEmpty()) {
                mCustomerData[7] = "";
            }
            if (mCustomerData[8] == null || mCustomerData[8].isEmpty()) {
                mCustomerData[8] = "";
            }
            if (mCustomerData[9] == null || mCustomerData[9].isEmpty()) {
                mCustomerData[9] = "";
            }
        } else {
            // The default customer carries payment mode "Cash", so it passes the payment check in
            // checkDataValidation.
            mCustomerData = new String[11];
            mCustomerData[0] = "1111111111";
            mCustomerData[1] = "COUNTER_SALE";
            mCustomerData[2] = "counter_sale@pos-backend.example";
            mCustomerData[3] = "COUNTER_SALE";
            mCustomerData[4] = "Cash";
            mCustomerData[5] = "Pickup";
            mCustomerData[6] = "";
            mCustomerData[7] = "";
            mCustomerData[8] = "";
            mCustomerData[9] = "";
            mCustomerData[10] = "";
        }
        // Shop data comes only from POS_Home. When pos_home is null, shop_id_input stays null and
        // the guard below refuses the bill with "Please add items for billing".
        String shop_id_input = null, shop_name = null, total_amt = null, shop_mobile = null, loguser_id = null;
        if (pos_home != null) {
            shop_details = pos_home.getShopDetails();
            if (mListener.getFragmentData() != null) {
                total_amt = mListener.getFragmentData();
            } else {
                // A missing total is sent as "0".
                total_amt = "0";
            }
            loguser_id = userDetails.getUid();
            shop_id_input = shop_details.get("shop_id");
            shop_name = shop_details.get("title");
            shop_mobile = shop_details.get("shop_mobile_number_value");
        }
        // Sending requires at least one product row and a non-empty shop id.
        if (mData != null && mData.size() > 0 && shop_id_input != null && !shop_id_input.isEmpty()) {
            try {
                String error_message = checkDataValidation(mCustomerData);
                Log.e(VolleyLog.TAG, "Cus : " + mCustomerData[0]);

                if (error_message.equals("valid")) {
                    // org.json wraps the nested lists, so product_input_data becomes an array of
                    // arrays, one per row, with the same positions as mData.
                    JSONArray product_json = new JSONArray(mData);
                    JSONArray adv_rcv_json = new JSONArray(mData1);
                    JSONArray customer_json = new JSONArray(mCustomerData);
                    // The order of these five adds sets the positions in shop_input_data: total,
                    // shop id, shop name, shop mobile and user id.
                    ArrayList<String> shop_temp = new ArrayList<>();
                    shop_temp.add(total_amt);
                    shop_temp.add(shop_id_input);
                    shop_temp.add(shop_name);
                    shop_temp.add(shop_mobile);
                    shop_temp.add(loguser_id);
                    JSONArray shop_json = new JSONArray(shop_temp);
                    JSONObject jo = new JSONObject();
                    jo.put("product_input_data", product_json);
                    jo.put("customer_input_data", customer_json);
                    jo.put("shop_input_data", shop_json);
                    jo.put("adv_rcv_json", adv_rcv_json);
                    // Without a host the QSR status is sent as 0.
                    int qsrStatus = pos_home != null ? pos_home.getQsrStatus() : 0;
                    jo.put("qsr_status", qsrStatus);
                    // finedine_status is "fine-dining" only for a fine-dine bill, and kot_ids then
                    // carries the host's KOT ids. Otherwise both are empty strings.
                    boolean isFineDineBill = pos_home != null && pos_home.getFineDineBillingStatus();
                    jo.put("finedine_status", isFineDineBill ? "fine-dining" : "");
                    jo.put("kot_ids", isFineDineBill && pos_home != null ? pos_home.getFineDineKotIds() : "");

                    Log.d(VolleyLog.TAG, "cOMMING HERE adv_rcv_json -  " + adv_rcv_json);
                    Log.e(VolleyLog.TAG, "JSON response-pre: " + URLEncoder.encode(jo.toString()));
                    Log.e(VolleyLog.TAG, "API: " + ConfigApiUrls.pos_save_order + URLEncoder.encode(jo.toString()));
                    // Receives the response text. A null or empty reply shows the billing-failed
                    // toast and leaves the bill untouched.
                    fetchData = new ServerOperations(getActivity(), new ServerOperations.ServerOperationCallbackInterface() {
                        @Override
                        public void serverOpearationCallback(String result) {
                            Log.e(VolleyLog.TAG, "JSON response: " + result);
                            String str;
                            try {
                                if (result != null && !result.isEmpty()) {
                                    // Text before the first '{' is dropped so that the JSON body
                                    // can be parsed even when the reply has leading output.
                                    int start = result.indexOf('{');
                                    int end = result.length();
                                    str = result.substring(start, end);
                                    JSONObject response = new JSONObject(str);

                                    // The four khata flags are checked in order only when
                                    // no_khata_subscription is present. The first match shows its
                                    // toast and blocks the invoice.
                                    boolean success_khata = true;
                                    if (response.has("no_khata_subscription")) {
                                        if (response.getString("no_khata_subscription").equals("true")) {
                                            success_khata = false;
                                            Toast.makeText(getActivity(), "There is no Khata Subscription for the Shop", Toast.LENGTH_LONG).show();
                                        } else if (response.getString("buyer_not_added").equals("true")) {
                                            success_khata = false;
                                            Toast.makeText(getActivity(), "Buyer is not Registered User. Cannot Extend Khata Facility.", Toast.LENGTH_LONG).show();
                                        } else if (response.getString("no_limit").equals("no_limit")) {
                                            success_khata = false;
                                            Toast.makeText(getActivity(), "Buyer does not have Khata limit. Cannot Extend Khata Facility.", Toast.LENGTH_LONG).show();
                                        } else if (response.getString("limit_exceeded").equals("true")) {
                                            success_khata = false;
                                            Toast.makeText(getActivity(), "Buyer has exceeded Khata Limit. Cannot Extend Khata Facility.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // The invoice is fetched only when no khata rule blocked it,
                                    // order_status is "success" and order_id is non-empty.
                                    if (success_khata && response.getString("order_status").equals("success") && response.getString("order_id") != null && !response.getString("order_id").isEmpty()) {
                                        if (canPrint.equals("yes")) {
                                            String orderId = response.getString("order_id");
                                            String invoiceNumber = response.optString("invoice_number", "");
                                            boolean isQsrMode = pos_home != null && pos_home.getQsrStatus() == 1;
                                            // Fine-dine billing is switched off before the invoice
                                            // fetch, so the next bill starts as a normal one.
                                            if (pos_home != null) {
                                                pos_home.setFineDineBillingStatus(false);
                                            }
                                            // The invoice layout comes from the backend as HTML,
                                            // requested with the order id, customer phone, invoice
                                            // number and QSR mode. ipdfGenerate is not used on
                                            // this path.
                                            BackendInvoicePdf.fetchHtml(getActivity(), orderId, mCustomerData[0], invoiceNumber, isQsrMode, new BackendInvoicePdf.HtmlCallback() {
                                                @Override
                                                public void onSuccess(String html) {
                                                    BackendInvoicePdf.showInvoicePreview(getActivity(), html, "POS Invoice " + invoiceNumber);
                                                    // The bill is cleared only after a successful fetch
                                                    // and preview. On error the bill data stays in
                                                    // place, so billing can be retried.
                                                    clearBillAfterPrintPopup();
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    Toast.makeText(getActivity(),
                                                            message == null ? "Unable to fetch invoice print format" : message,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "Receipt does not exists", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "POS Billing Failed. Please try again.", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Sends the JSON text to the save-order endpoint. The callback above handles
                    // the reply.
                    fetchData.execute(ConfigApiUrls.pos_save_order, jo.toString());
                } else {
                    Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please add items for billing", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a full-screen popup offering to print or share mypdf/POS_Invoice.pdf. Both actions
     * read that file from disk, so ipdfGenerate must have written it first.
     */
    private void showPrintSharePopupAfterBill() {
        LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout parameters on the popup layout's root are
        // not applied. The PopupWindow size below is used instead.
        View popupView = inflater.inflate(R.layout.custom_layout_print_options, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        Button close_popup = popupView.findViewById(R.id.cancel_option_button);
        Button accept_option = popupView.findViewById(R.id.accept_option_button);
        // The dialog does not block: show returns at once, so the mData and mData1 clears below
        // run whichever button is chosen. Only "Yes" also resets the listener state and closes the
        // popup.
        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to Cancel").
                        setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearBillAfterPrintPopup();
                                popupWindow.dismiss();
                            }
                        }).
                        setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                mData.clear();
                mData1.clear();
            }
        });
        accept_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox print_invoice_checkbox = popupView.findViewById(R.id.print_invoice_checkbox);
                CheckBox share_invoice_checkbox = popupView.findViewById(R.id.share_invoice_checkbox);
                // At least one box must be ticked. Printing and sharing can both run, and then the
                // bill is cleared and the popup closed.
                if (print_invoice_checkbox.isChecked() || share_invoice_checkbox.isChecked()) {
                    if (print_invoice_checkbox.isChecked()) {
                        printDocument();
                    }
                    if (share_invoice_checkbox.isChecked()) {
                        File file_directory = new File(getContext().getExternalFilesDir(null), "mypdf");
                        File shareInvoice = new File(file_directory, "POS_Invoice.pdf");
                        // Share PDF to desired social media
                        ShareReceiptTo shareRecieptforOrder = new ShareReceiptTo(shareInvoice, rootView.getContext(), getActivity());
                    }
                    clearBillAfterPrintPopup();
                    popupWindow.dismiss();
                } else {
                    Toast.makeText(getActivity(), "Choose any one of the options", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This toast appears as soon as the popup opens, before any option is chosen.
        Toast.makeText(getActivity(), "Invoice generated successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * Resets the bill on the listener. It sets the clear flags, turns the print flag off, and
     * sends an empty 11-slot customer array, a total of "0.00" and an empty product list. It then
     * empties the local lists, which must be non-null, and resets the host's customer form when
     * the host is a POS_Home.
     */
    private void clearBillAfterPrintPopup() {
        // Clear bill data after popup handling.
        mListener.sendClearAllData(true);
        mListener.sendClearAllData1(true);
        mListener.sendClearAllCustomerData(true);
        mListener.sendToPrint(false);
        mListener.sendCustomerData(new String[11]);
        mListener.sendFragmentData("0.00");
        mListener.sendData(new ArrayList<ArrayList<String>>());
        mData.clear();
        mData1.clear();
        if (getActivity() instanceof POS_Home) {
            ((POS_Home) getActivity()).resetCustomerDetailsFormIfLoaded();
        }
    }

    /**
     * Hands the saved PDF to the system print service through PdfDocumentAdapter, with the app
     * name plus " Document" as the job name. The existence check is only logged, so a missing file
     * still reaches the adapter.
     */
    public void printDocument() {
        Log.d(VolleyLog.TAG, "printDocument: Starting print job");
        PrintManager printManager = (PrintManager) getActivity()
                .getSystemService(Context.PRINT_SERVICE);
        String jobName = getActivity().getString(R.string.app_name) + " Document";
        File file_directory = new File(getContext().getExternalFilesDir(null), "mypdf");
        File file = new File(file_directory, "POS_Invoice.pdf");
        Log.d(VolleyLog.TAG, "printDocument: Printing file: " + file.getAbsolutePath() + " exists=" + file.exists());
        printManager.print(jobName, new PdfDocumentAdapter(getActivity(), file.getAbsolutePath()), null);
    }

    /**
     * Requests the permission when it is denied and leaves the next step to
     * onRequestPermissionsResult. When it is already granted, it goes straight to createPdf.
     */
    public void checkPermission(String permission, int requestCode) {
        // Checking the permission status
        int result = ContextCompat.checkSelfPermission(
                getActivity(), permission);

        // checking permission status
        if (result == PackageManager.PERMISSION_DENIED) {

            // Requesting the permission
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{permission},
                    requestCode
            );
        } else {
            createPdf("test");
        }
    }

    /**
     * A storage grant reruns createPdf, and a storage denial shows its own toast. Both known codes
     * then fall through to the shared grant or deny toasts below, while unknown codes return
     * early.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    createPdf("test");
                } else {
                    Toast.makeText(getActivity(),
                            "The app was not allowed to write in your storage",
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case PERMISSIONS_REQUEST_READ_CONTACTS:
                break;
            default:
                return;
        }

        // Every storage or contacts result ends with one of these two messages, after any storage
        // toast above.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), "Permission to add contacts is granted. Please resend the reciept", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Permission not granted. Cannot share Invoice", Toast.LENGTH_SHORT).show();
        }
    }

    // Groups the tax amounts of all rows by tax rate and tax type
    private HashMap<Double, HashMap<String, String>> group2Darray(ArrayList<ArrayList<String>> arr) {
        // The outer key is the rate parsed from position 5, the inner key the type at position 4,
        // and the value the amount text at position 6. Rows (cgst_sgst, 18, 9) and (cgst_sgst, 18,
        // 4.5) give {18.0={cgst_sgst=13.50}}, and a further row (igst, 18, 3) adds igst=3 under
        // the same rate.
        HashMap<Double, HashMap<String, String>> master_tax_map = new HashMap<>();
        for (int i = 0; i < arr.size(); i++) {
            try {
                ArrayList<String> row_data = arr.get(i);
                HashMap<String, String> category_and_value = master_tax_map.get(Double.parseDouble(row_data.get(5)));
                if (category_and_value != null) {
                    String tax_value = category_and_value.get(row_data.get(4));
                    // Only cgst_sgst and igst amounts are summed. Any other type keeps its first
                    // amount.
                    if (tax_value != null) {
                        if (row_data.get(4).equals("cgst_sgst")) {
                            double value = Double.parseDouble(tax_value) + Double.parseDouble(row_data.get(6));
                            // The first amount for a type is stored as given, and each sum is
                            // stored with two decimals.
                            category_and_value.put(row_data.get(4), String.format("%.2f", value));
                        }
                        if (row_data.get(4).equals("igst")) {
                            double value = Double.parseDouble(tax_value) + Double.parseDouble(row_data.get(6));
                            category_and_value.put(row_data.get(4), String.format("%.2f", value));
                        }
                    } else {
                        if (!category_and_value.containsKey(row_data.get(4))) {
                            category_and_value.put(row_data.get(4), row_data.get(6));
                        }
                    }
                    master_tax_map.put(Double.parseDouble(row_data.get(5)), category_and_value);
                } else {
                    if (!master_tax_map.containsKey(Double.parseDouble(row_data.get(5)))) {
                        HashMap<String, String> temp = new HashMap<>();
                        temp.put(row_data.get(4), row_data.get(6));
                        master_tax_map.put(Double.parseDouble(row_data.get(5)), temp);
                    }

                }

            } catch (Exception e) {

            }
        }
        Log.e(VolleyLog.TAG, "Tax Map result: " + master_tax_map);
        return master_tax_map;
    }

    /**
     * Opens the PDF through the package set on the intent. Failures are printed or logged, and the
     * user sees no message.
     */
    private void shareThroughWhatsapp(final String phone) {
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW);
            try {
                File file_directory = new File(getContext().getExternalFilesDir(null), "mypdf");
                File fileToBeShared = new File(file_directory, "POS_Invoice.pdf");
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileProvider", fileToBeShared);
                } else {
                    uri = Uri.fromFile(fileToBeShared);
                }
                String url = "https://api.whatsapp.com/send?phone="
                        + phone + "&text=" + URLEncoder.encode("hello", "UTF-8");
                i.setPackage("com.whatsapp");
                i.setData(Uri.parse(url));
                i.setDataAndType(uri, "application/pdf");
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(VolleyLog.TAG, e.getMessage());
        }
    }

    /**
     * Only request code 1 is handled: RESULT_OK shares to the number in the phone field, and
     * RESULT_CANCELED shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                shareThroughWhatsapp(phone);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Cancelled Added Contact", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs when this page's visibility changes. When the page becomes visible and the listener's
     * print flag is set, the button click runs createPdf before any clearing below. If the clear
     * flags are set, a pending save request is cancelled and the local lists and customer data are
     * dropped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible to the user
        if (isVisibleToUser) {
            if (mListener != null && rootView != null && mListener.getToPrint()) {
                Log.e(VolleyLog.TAG, "yesy here");
                View myView = rootView.findViewById(R.id.print_reciept);
                myView.performClick();
            } else {
                Log.e(VolleyLog.TAG, "yesy here -- ");
            }
            if (mListener != null && mListener.getClearAllData()) {
                Log.e(VolleyLog.TAG, "Main data: " + mData);
                if (fetchData != null) {
                    fetchData.cancel(true);
                }
                if (mData != null) {
                    Log.e(VolleyLog.TAG, "Clearing data");
                    mData.clear();
                    // Customer data is replaced with an empty 11-slot array, so the next createPdf
                    // call fills it again from the host or from defaults.
                    mCustomerData = new String[11];
                }
            }
            if (mListener != null && mListener.getClearAllData1()) {
                Log.e(VolleyLog.TAG, "Main data: " + mData1);
                if (mData1 != null) {
                    Log.e(VolleyLog.TAG, "Clearing data");
                    mData1.clear();
                }
            }
        }
    }

    /**
     * Any context that does not implement InteractWithFragmentInterface fails here with a
     * RuntimeException, before any view is created.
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
     * mListener is null after detach, so code that uses it must only run while the fragment is
     * attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
