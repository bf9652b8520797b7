/*
 * Shows a filterable history of fine-dining KOTs and turns selected ones into POS bill rows. A
 * filter bar (search text, status spinner, date range) is posted to the order endpoint, and the
 * returned rows are drawn into a TableLayout, one row per distinct KOT id, each with a checkbox
 * and a View action. Checked ids gather in selectedKotIds. The bill button fetches their items,
 * looks up product details by name for incomplete rows one at a time, and hands the built rows to
 * the host activity. View opens a full-screen dialog whose per-item status spinners post changes
 * and revert on failure. Every request takes shop_id from the shop details the host activity
 * supplies.
 */
package com.evvenix.android.evvenix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.FormPostRequest;
import com.evvenix.android.pos.R;
import com.google.android.material.textfield.TextInputEditText;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be hosted by POS_Home: onCreateView casts getActivity() to it without a type check, so any
 * other host throws ClassCastException on creation.
 */
public class FineDiningKotHistory extends Fragment {

    private static final String TAG = "FineDiningKotHistory";

    private TextInputEditText searchKot;
    private Spinner statusSpinner;
    private TextView startDate, endDate;
    private HorizontalScrollView headerScroll, contentScroll;
    private TableLayout historyTable;
    /**
     * Comes from the host activity and is re-read on refresh and on any load that finds it null.
     * Every request payload takes its shop_id from this map.
     */
    private HashMap<String, String> shopDetails;
    /**
     * Ids of the checked history rows. Being a set, checking the same KOT twice adds it once. It
     * is emptied on every table render, on filter clear, and after products are handed to the
     * host.
     */
    private Set<String> selectedKotIds = new HashSet<>();

    /**
     * Parallel to statusValues: the spinner position picks both the label and the value sent, so
     * the two arrays must keep the same length and order.
     */
    private final String[] statusOptions = {"All", "Pending", "Paid"};
    /**
     * "All" sends an empty status. "1" is also the value createCheckBox treats as paid.
     */
    private final String[] statusValues = {"", "0", "1"};
    /**
     * The date fields show this pattern. toApiDate converts it to apiDateFormat's year-first
     * pattern for the from_date and to_date keys.
     */
    private final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    private final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Set true only at the end of onCreateView, so refreshHistory called before the views exist
     * returns instead of touching null fields.
     */
    private boolean viewReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fine_dining_kot_history, container, false);

        // Read here, before the first load at the end of this method, so that load normally has a
        // shop_id.
        shopDetails = ((POS_Home) getActivity()).getShopDetails();

        searchKot = view.findViewById(R.id.search_kot_number);
        statusSpinner = view.findViewById(R.id.kot_status_spinner);
        startDate = view.findViewById(R.id.kot_search_start_date);
        endDate = view.findViewById(R.id.kot_search_end_date);
        // The header scroller is only found as the parent of the header layout. When that parent
        // is not a HorizontalScrollView this stays null and no scroll syncing is set up.
        headerScroll = view.findViewById(R.id.kot_header_layout).getParent() instanceof HorizontalScrollView
                ? (HorizontalScrollView) view.findViewById(R.id.kot_header_layout).getParent()
                : null;
        contentScroll = view.findViewById(R.id.kot_horizontal_view);
        historyTable = view.findViewById(R.id.kot_history_table);

        // Keep the header row scrolled in step with the table content
        if (headerScroll != null && contentScroll != null) {
            // One-way sync: the content's horizontal offset is copied to the header with vertical
            // offset 0. Scrolling the header does not move the content.
            contentScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> headerScroll.scrollTo(scrollX, 0));
        }

        // The adapter position is later used directly as the index into statusValues in
        // loadKotHistory.
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, statusOptions);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);

        // Must run before loadKotHistory below, which reads both date fields as the default 30-day
        // range.
        setDefaultDates();

        startDate.setOnClickListener(v -> showDatePicker(startDate));
        endDate.setOnClickListener(v -> showDatePicker(endDate));
        view.findViewById(R.id.search_kot_button).setOnClickListener(v -> loadKotHistory());
        // The bill button only proceeds when at least one KOT is checked. See showSelectedKotIds.
        view.findViewById(R.id.fine_bill_generate).setOnClickListener(v -> showSelectedKotIds());
        // Resets search, status and dates to their defaults, then reloads. renderRows clears the
        // selection again, but clearing it here keeps it empty while the request is pending.
        view.findViewById(R.id.clear_kot_filter).setOnClickListener(v -> {
            searchKot.setText("");
            statusSpinner.setSelection(0);
            selectedKotIds.clear();
            setDefaultDates();
            loadKotHistory();
        });

        // The minimum width is the screen width minus 16dp, so a table with few or narrow columns
        // still spans the screen.
        historyTable.setMinimumWidth(getResources().getDisplayMetrics().widthPixels - dp(16));

        // Set before the first load so a refresh from the host during the request is no longer
        // ignored.
        viewReady = true;
        loadKotHistory();
        return view;
    }

    /**
     * Public entry for the host. It re-reads shop details and resets dates and status to their
     * defaults but keeps the search text, then reloads.
     */
    public void refreshHistory() {
        if (!viewReady || getActivity() == null) return;
        shopDetails = ((POS_Home) getActivity()).getShopDetails();
        setDefaultDates();
        if (statusSpinner != null) statusSpinner.setSelection(0);
        loadKotHistory();
    }

    /**
     * Builds the form payload from the current filters, posts it with api-type get-kot-fd-details,
     * and passes the "data" array of the response to renderRows. Nothing is sent while shop_id is
     * missing.
     */
    private void loadKotHistory() {
        if (shopDetails == null && getActivity() instanceof POS_Home) {
            shopDetails = ((POS_Home) getActivity()).getShopDetails();
        }
        if (shopDetails == null || shopDetails.get("shop_id") == null) {
            Log.d(TAG, "Shop details not ready, skipping KOT history load");
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("shop_id", shopDetails.get("shop_id"));
        // The same trimmed search text is sent under both search and search_fd_details. getText()
        // is guarded because it can return null.
        data.put("search", searchKot.getText() == null ? "" : searchKot.getText().toString().trim());
        // toApiDate yields an empty string when the field does not parse, so a bad date sends an
        // empty bound rather than failing.
        data.put("from_date", toApiDate(startDate.getText().toString().trim()));
        data.put("to_date", toApiDate(endDate.getText().toString().trim()));
        // Example: with "Paid" selected (position 2), status is sent as "1".
        data.put("status", statusValues[statusSpinner.getSelectedItemPosition()]);
        data.put("search_fd_details", searchKot.getText() == null ? "" : searchKot.getText().toString().trim());
        // These two keys carry the dates in the display pattern, not converted like from_date and
        // to_date.
        data.put("search_date_from1", startDate.getText().toString().trim());
        data.put("search_date_to1", endDate.getText().toString().trim());
        data.put("invoicetype", "");
        data.put("api-type", "get-kot-fd-details");

        Log.d(TAG, "get-finedine-order URL: " + ConfigApiUrls.get_finedine_order);
        Log.d(TAG, "get-finedine-order payload: " + data.toString());

        new FormPostRequest(getActivity(), ConfigApiUrls.get_finedine_order, data, true, (result, ex) -> {
            Log.d(TAG, "get-finedine-order response: " + result);
            if (ex != null) {
                Log.e(TAG, "get-finedine-order exception: ", ex);
            }
            // An exception, a null or a blank response all end the same way. The table is redrawn
            // empty, showing "No Records Found" instead of rows from an earlier search.
            if (ex != null || result == null || result.trim().isEmpty()) {
                Toast.makeText(getActivity(), "Unable to load KOT history", Toast.LENGTH_LONG).show();
                try {
                    renderRows(new JSONArray());
                } catch (Exception ignored) {
                }
                return;
            }

            try {
                JSONObject obj = new JSONObject(result.trim());
                // A response without a "data" array is treated as zero records, not as an error.
                JSONArray data1 = obj.optJSONArray("data");
                renderRows(data1 == null ? new JSONArray() : data1);
            } catch (Exception e) {
                Log.e(TAG, "Invalid KOT history response", e);
                Toast.makeText(getActivity(), "Invalid KOT history response", Toast.LENGTH_LONG).show();
                try {
                    renderRows(new JSONArray());
                } catch (Exception ignored) {
                }
            }
        }).execute();
    }

    /**
     * Rebuilds the table from scratch. The selection is cleared because every checkbox is
     * recreated unchecked, so old ids would otherwise be billed without being visible as checked.
     */
    private void renderRows(JSONArray rows) throws Exception {
        historyTable.removeAllViews();
        selectedKotIds.clear();
        // Tracks ids already drawn in this render, so a KOT returned more than once gets only its
        // first row.
        Set<String> seenKotIds = new HashSet<>();

        // A null or empty response gets one wide 800dp placeholder cell, centred with larger
        // padding.
        if (rows == null || rows.length() == 0) {
            TableRow empty = createRow();
            TextView emptyText = createCell("No Records Found", false, 800);
            emptyText.setPadding(dp(20), dp(20), dp(20), dp(20));
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            empty.addView(emptyText);
            historyTable.addView(empty);
            return;
        }

        historyTable.setVisibility(View.VISIBLE);
        int visibleRows = 0;
        for (int i = 0; i < rows.length(); i++) {
            String id;
            String status;
            String kotCode;
            String table;
            String waiter;
            String orderDate;
            String posBillNo;

            // Two row shapes are accepted. Positional arrays read id at 0, code at 2, status at 3,
            // table at 5, waiter at 6, date at 7 and invoice at 11. Keyed objects read the same
            // fields by name.
            if (rows.opt(i) instanceof JSONArray) {
                JSONArray row = rows.getJSONArray(i);
                // Skip a leading header row
                if (i == 0 && "kot_id".equalsIgnoreCase(row.optString(0))) continue;
                id = row.optString(0);
                status = row.optString(3);
                kotCode = row.optString(2);
                table = row.optString(5);
                waiter = row.optString(6);
                orderDate = row.optString(7);
                // The "-" default applies only when index 11 is absent. An explicit JSON null
                // comes back as the text "null", which the check below catches.
                posBillNo = row.optString(11, "-");
            } else {
                JSONObject row = rows.getJSONObject(i);
                id = row.optString("kot_id");
                status = row.optString("status");
                kotCode = row.optString("kot_code");
                table = row.optString("tableNumber");
                waiter = row.optString("waiterName");
                orderDate = row.optString("entry_date_time");
                posBillNo = row.optString("pos_invoice_no", "-");
            }

            // Normalises a missing, blank or "null" invoice number to exactly "-", which
            // createCheckBox relies on to decide whether the KOT is already invoiced.
            if (posBillNo == null || posBillNo.trim().isEmpty() || posBillNo.equalsIgnoreCase("null")) {
                posBillNo = "-";
            }
            // Rows whose id is blank, the text "null", or already drawn are skipped. Only drawn
            // rows count towards visibleRows.
            if (id != null && id.trim().length() != 0 && !"null".equalsIgnoreCase(id.trim()) && !seenKotIds.contains(id)) {
                seenKotIds.add(id);
                TableRow row = createRow();
                row.addView(createCheckBox(id, posBillNo, status));
                row.addView(createCell(kotCode, false, 100));
                row.addView(createCell(table, false, 80));
                row.addView(createCell(waiter, false, 100));
                row.addView(createCell(formatHistoryDate(orderDate), false, 140));
                row.addView(createCell(posBillNo, false, 120));
                TextView view = createCell("View", true, 80);
                // Each View cell captures its own row's id and opens that KOT's item dialog.
                view.setOnClickListener(v -> loadKotItems(id));
                row.addView(view);
                historyTable.addView(row);
                visibleRows++;
            }
        }

        // Reached when the response had rows but none was drawn, for example only a header row or
        // only blank or duplicate ids. It gets a smaller 400dp placeholder.
        if (visibleRows == 0) {
            TableRow empty = createRow();
            TextView emptyText = createCell("No Records Found", false, 400);
            emptyText.setPadding(dp(14), dp(14), dp(14), dp(14));
            empty.addView(emptyText);
            historyTable.addView(empty);
        }
    }

    /**
     * Creates a white table row with fixed padding. Every history row, including the placeholders,
     * starts from this.
     */
    private TableRow createRow() {
        TableRow row = new TableRow(getActivity());
        row.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        return row;
    }

    /**
     * widthDp is converted to pixels through dp(). Null or empty text shows "-". Action cells use
     * the accent colour and bold type.
     */
    private TextView createCell(String text, boolean action, int widthDp) {
        TextView cell = new TextView(getActivity());
        cell.setLayoutParams(new TableRow.LayoutParams(dp(widthDp), ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setText(text == null || text.length() == 0 ? "-" : text);
        cell.setTextColor(getResources().getColor(action ? R.color.colorAccent : android.R.color.black));
        cell.setTextSize(13);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 0, dp(14), 0);
        if (action) {
            cell.setTypeface(null, Typeface.BOLD);
        }
        return cell;
    }

    /**
     * Wraps the checkbox in a 60dp centred layout so it lines up with the first column like the
     * text cells.
     */
    private View createCheckBox(String kotId, String posBillNo, String status) {
        LinearLayout wrapper = new LinearLayout(getActivity());
        wrapper.setLayoutParams(new TableRow.LayoutParams(dp(60), ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.setGravity(Gravity.CENTER);

        CheckBox checkBox = new CheckBox(getActivity());
        // Paid or already invoiced KOTs cannot be selected for billing
        if ("1".equals(status) || !posBillNo.equals("-")) {
            // INVISIBLE rather than GONE keeps the 60dp slot, so the columns of locked rows stay
            // aligned. The listener below is still attached but cannot be reached by a tap.
            checkBox.setVisibility(View.INVISIBLE);
        }
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedKotIds.add(kotId);
            } else {
                selectedKotIds.remove(kotId);
            }
        });
        wrapper.addView(checkBox);
        return wrapper;
    }

    /**
     * Guards the bill action: with nothing checked, only a toast is shown and no request is made.
     */
    private void showSelectedKotIds() {
        if (selectedKotIds.isEmpty()) {
            Toast.makeText(getActivity(), "Select at least one KOT", Toast.LENGTH_SHORT).show();
            return;
        }
        loadSelectedKotProductsForBilling();
    }

    /**
     * Posts the comma-joined ids under kot_ids and selectedKotCodes with api-type
     * get-fine-dining-item-details. It then turns the "result" rows into POS rows and hands them,
     * with the same id string, to the host.
     */
    private void loadSelectedKotProductsForBilling() {
        // Joined once, so the ids sent to the server and the ids passed to the host are the same
        // string even though the selection is cleared before the hand-off.
        String kotIds = joinSelectedKotIds();
        HashMap<String, String> data = new HashMap<>();
        data.put("shop_id", shopDetails.get("shop_id"));
        data.put("kot_ids", kotIds);
        data.put("selectedKotCodes", kotIds);
        data.put("api-type", "get-fine-dining-item-details");

        Log.d(TAG, "Bill Generate KOT item payload: " + data.toString());

        new FormPostRequest(getActivity(), ConfigApiUrls.get_finedine_order, data, true, (result, ex) -> {
            Log.d(TAG, "Bill Generate KOT item response: " + result);
            if (ex != null || result == null || result.trim().isEmpty()) {
                Toast.makeText(getActivity(), "Unable to load selected KOT products", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject obj = new JSONObject(result.trim());
                JSONArray rows = obj.optJSONArray("result");
                // A missing or empty result stops here with a toast and leaves the selection as it
                // was, so the user can retry.
                if (rows == null || rows.length() == 0) {
                    Toast.makeText(getActivity(), "No products found for selected KOT", Toast.LENGTH_LONG).show();
                    return;
                }

                buildPosProducts(rows, products -> {
                    // The selection is cleared only when the host is POS_Home and actually
                    // receives the products.
                    if (getActivity() instanceof POS_Home) {
                        selectedKotIds.clear();
                        ((POS_Home) getActivity()).loadKotProductsIntoPos(products, kotIds);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse selected KOT products", e);
                Toast.makeText(getActivity(), "Invalid selected KOT product response", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Follows HashSet iteration order, not the order the boxes were checked. Checking 12 then 7
     * may join to "7,12" or "12,7". An empty set gives "".
     */
    private String joinSelectedKotIds() {
        StringBuilder builder = new StringBuilder();
        for (String id : selectedKotIds) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Receives the finished rows once every KOT item has been processed.
     */
    private interface PosProductBuildCallback {
        void onComplete(ArrayList<ArrayList<String>> products);
    }

    /**
     * Starts the sequential enrichment at index 0 with an empty list that every step appends to.
     */
    private void buildPosProducts(JSONArray rows, PosProductBuildCallback callback) throws Exception {
        ArrayList<ArrayList<String>> products = new ArrayList<>();
        enrichKotProduct(0, rows, products, callback);
    }

    // Processes rows one at a time so that asynchronous product lookups keep their order
    private void enrichKotProduct(int index, JSONArray rows, ArrayList<ArrayList<String>> products, PosProductBuildCallback callback) {
        // The end of the chain: the callback runs once, after the last index, with all rows that
        // were built.
        if (index >= rows.length()) {
            callback.onComplete(products);
            return;
        }

        // Rows needing a lookup continue in the lookup's callback, and all others recurse
        // directly. Either way the next index starts only after this row is appended, so output
        // order matches input order.
        try {
            JSONObject row = rows.getJSONObject(index);
            if (needsProductFallback(row)) {
                fetchProductFallback(row.optString("item_name", ""), fallback -> {
                    products.add(buildPosRow(row, fallback));
                    enrichKotProduct(index + 1, rows, products, callback);
                });
            } else {
                products.add(buildPosRow(row, null));
                enrichKotProduct(index + 1, rows, products, callback);
            }
        } catch (Exception e) {
            // A row that is not a JSON object or fails to build is logged and skipped, and the
            // chain carries on so the callback still fires.
            Log.e(TAG, "Skipping invalid KOT product row", e);
            enrichKotProduct(index + 1, rows, products, callback);
        }
    }

    /**
     * A lookup is needed when the row has no shop_prod_id, when its price parses to 0 or less, or
     * when the item name lacks " - ". A complete row named "Soup" priced 120 is still looked up
     * because of the missing separator.
     */
    private boolean needsProductFallback(JSONObject row) {
        String itemName = row.optString("item_name", "");
        String prodId = row.optString("shop_prod_id", "");
        double price = parseDouble(row.optString("price", "0"));
        return prodId.trim().length() == 0 || price <= 0 || !itemName.contains(" - ");
    }

    private interface ProductFallbackCallback {
        void onComplete(JSONObject product);
    }

    /**
     * Looks up a product by item name. With no name or no shop_id it answers null at once. Every
     * branch shown ends in exactly one callback call, null when nothing usable came back.
     */
    private void fetchProductFallback(String itemName, ProductFallbackCallback callback) {
        if (itemName == null || itemName.trim().length() == 0 || shopDetails == null || !shopDetails.containsKey("shop_id")) {
            callback.onComplete(null);
            return;
        }

        try {
            // can_tax defaults to "0" when the shop details do not carry it.
            String canTax = shopDetails.get("can_tax") == null ? "0" : shopDetails.get("can_tax");
            // The path is the shop id, the URL-encoded item name and can_tax. URLEncoder turns a
            // space into "+", so "Paneer Tikka" becomes "Paneer+Tikka".
            String url = ConfigApiUrls.pos_product_details_item_name + shopDetails.get("shop_id") + "/" + URLEncoder.encode(itemName, "UTF-8") + "/" + canTax + "/";
            Log.d(TAG, "KOT product fallback URL: " + url);
            new FetchData(url, result -> {
                try {
                    // The response may be an array, whose first element is used (empty means no
                    // match), or a single object. An object with a "failure" key counts as no
                    // match.
                    JSONArray rows = new JSONArray(result);
                    callback.onComplete(rows.length() > 0 ? rows.getJSONObject(0) : null);
                } catch (Exception e) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        callback.onComplete(obj.has("failure") ? null : obj);
                    } catch (Exception objectError) {
                        Log.e(TAG, "KOT product fallback parse failed", objectError);
                        callback.onComplete(null);
                    }
                }
            }).execute();
        } catch (Exception e) {
            Log.e(TAG, "KOT product fallback failed", e);
            callback.onComplete(null);
        }
    }

    /**
     * Builds one POS row as nine positional strings: name, quantity, price, product id, tax type,
     * tax rate, tax amount, product code and a fixed "0.00". Each value is taken from the KOT row
     * first and from the looked-up product, when there is one, as a fallback.
     */
    private ArrayList<String> buildPosRow(JSONObject kotRow, JSONObject productRow) {
        String productName = firstValue(kotRow.optString("item_name", ""), productRow == null ? "" : productRow.optString("product_name", ""));
        String productBrand = productRow == null ? "" : productRow.optString("product_brand", "");
        // Appends the looked-up brand unless it is already in the name, so "Tea" with brand
        // "Brand" becomes "Tea - Brand", but a name already holding " - Brand" is left alone.
        if (productRow != null && productBrand.length() > 0 && !"null".equalsIgnoreCase(productBrand) && !productName.contains(" - " + productBrand)) {
            productName = productName + " - " + productBrand;
        }

        // Missing quantity defaults to "1". See formatQuantity for how whole and fractional values
        // print.
        String qty = formatQuantity(kotRow.optString("quantity", "1"));
        String price = kotRow.optString("price", "");
        // The first positive one of the KOT's price, product_price and sale_price is billed.
        if (parseDouble(price) <= 0) {
            price = kotRow.optString("product_price", "");
        }
        if (parseDouble(price) <= 0) {
            price = kotRow.optString("sale_price", "");
        }
        // The looked-up product's price is the last fallback. If every candidate is non-positive
        // or unparseable, formatMoney below yields "0.00".
        if (parseDouble(price) <= 0 && productRow != null) {
            price = productRow.optString("product_price", "");
        }
        price = formatMoney(price);
        // The first non-blank, non-"null" id among five candidates wins, KOT fields before product
        // fields.
        String prodId = firstValue(
                kotRow.optString("shop_prod_id", ""),
                kotRow.optString("product_id", ""),
                kotRow.optString("id", ""),
                productRow == null ? "" : productRow.optString("product_id", ""),
                productRow == null ? "" : productRow.optString("id", "")
        );
        // The final literal entries are the defaults: "no_tax" for the type and "0" for the rate.
        String taxType = firstValue(kotRow.optString("tax_type", ""), productRow == null ? "" : productRow.optString("tax_type", ""), "no_tax");
        String taxRate = firstValue(kotRow.optString("tax_rate", ""), kotRow.optString("tax_value", ""), productRow == null ? "" : productRow.optString("tax_value", ""), productRow == null ? "" : productRow.optString("tax_rate", ""), "0");
        if (taxRate.equalsIgnoreCase("null")) {
            taxRate = "0";
        }
        String prodCode = firstValue(kotRow.optString("shop_prod_code", ""), productRow == null ? "" : productRow.optString("shop_product_code", ""));
        if (prodCode.equalsIgnoreCase("null")) {
            prodCode = "";
        }

        ArrayList<String> row = new ArrayList<>();
        row.add(productName);
        row.add(qty);
        row.add(price);
        row.add(prodId);
        row.add(taxType);
        row.add(taxRate);
        // Computed from the already formatted price, so both the price and the tax amount in the
        // row are two-decimal strings.
        row.add(calculateTaxAmount(price, taxRate));
        row.add(prodCode);
        row.add("0.00");
        Log.d(TAG, "KOT POS row: " + row.toString());
        return row;
    }

    // Tax portion contained in a tax-inclusive price
    private String calculateTaxAmount(String price, String taxRate) {
        // Example: price 118 at rate 18 gives 100 / 118 × 118 = 100, so the tax is 18.00. Because
        // rate is a double, 100 / (rate + 100) is floating division, not integer division.
        // Unparseable input returns "0.00".
        try {
            double amount = Double.parseDouble(price);
            double rate = Double.parseDouble(taxRate);
            double taxAmount = amount - ((100 / (rate + 100)) * amount);
            return String.format(Locale.US, "%.2f", taxAmount);
        } catch (Exception e) {
            return "0.00";
        }
    }

    /**
     * Whole numbers print without decimals and others with three: "2.0" gives "2" and "1.5" gives
     * "1.500". Unparseable text is returned unchanged, while null or empty gives "1".
     */
    private String formatQuantity(String value) {
        try {
            double qty = Double.parseDouble(value);
            if (qty == (long) qty) {
                return String.format(Locale.US, "%d", (long) qty);
            }
            return String.format(Locale.US, "%.3f", qty);
        } catch (Exception e) {
            return value == null || value.length() == 0 ? "1" : value;
        }
    }

    /**
     * Always two decimals: "12.5" gives "12.50", and blank, "null" or unparseable values give
     * "0.00".
     */
    private String formatMoney(String value) {
        return String.format(Locale.US, "%.2f", parseDouble(value));
    }

    /**
     * Lenient parse: null, blank, the text "null" and anything Double.parseDouble rejects all
     * become 0, which callers treat as "no price".
     */
    private double parseDouble(String value) {
        try {
            return value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim())
                    ? 0
                    : Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first argument that is non-null, non-blank and not the text "null", trimmed, or
     * "" when none qualifies. Callers put a literal default last to get a guaranteed value.
     */
    private String firstValue(String... values) {
        for (String value : values) {
            if (value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Fetches one KOT's items with the same api-type as billing, but for a single id, and shows
     * them in the detail dialog together with the response's "headers" array.
     */
    private void loadKotItems(String id) {
        HashMap<String, String> data = new HashMap<>();
        data.put("shop_id", shopDetails.get("shop_id"));
        data.put("kot_ids", id);
        data.put("selectedKotCodes", id);
        data.put("api-type", "get-fine-dining-item-details");

        Log.d(TAG, "get-finedine-order items payload: " + data.toString());

        new FormPostRequest(getActivity(), ConfigApiUrls.get_finedine_order, data, true, (result, ex) -> {
            Log.d(TAG, "get-finedine-order items response: " + result);
            if (ex != null || result == null || result.trim().isEmpty()) {
                Toast.makeText(getActivity(), "Unable to load KOT items", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject obj = new JSONObject(result.trim());
                JSONArray rows = obj.optJSONArray("result");
                // A missing "result" becomes an empty array, so the dialog still opens and shows
                // "No items found".
                if (rows == null) {
                    rows = new JSONArray();
                }
                JSONArray headers = obj.optJSONArray("headers");
                showKotItemsDialog(id, headers, rows);
            } catch (Exception e) {
                Log.e(TAG, "Invalid KOT item response", e);
                Toast.makeText(getActivity(), "Invalid KOT item response", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Builds the detail dialog entirely in code. Only the first element of headerArray supplies
     * the KOT code, table, waiter, date and invoice, and each falls back when it is absent.
     */
    private void showKotItemsDialog(String kotId, JSONArray headerArray, JSONArray itemArray) throws Exception {
        JSONObject header = headerArray != null && headerArray.length() > 0 ? headerArray.optJSONObject(0) : null;
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        LinearLayout top = new LinearLayout(getActivity());
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(18), dp(14), dp(10), dp(14));
        top.setBackgroundColor(getResources().getColor(R.color.colorJamun));

        LinearLayout titleWrap = new LinearLayout(getActivity());
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        titleWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView title = new TextView(getActivity());
        title.setText("KOT Details");
        title.setTextColor(getResources().getColor(R.color.colorWhite));
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        titleWrap.addView(title);

        TextView subtitle = new TextView(getActivity());
        // Without a header, the subtitle shows the requested KOT id in place of the code.
        subtitle.setText("KOT Code: " + getHeaderValue(header, "kot_code", kotId)
                + "  -  Table " + getHeaderValue(header, "tableNumber", "-")
                + "  -  Waiter: " + getHeaderValue(header, "waiterName", "-"));
        subtitle.setTextColor(getResources().getColor(R.color.colorWhite));
        subtitle.setTextSize(14);
        titleWrap.addView(subtitle);

        top.addView(titleWrap);

        ImageButton closeBtn = new ImageButton(getActivity());
        closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeBtn.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        closeBtn.setColorFilter(getResources().getColor(R.color.colorWhite));
        closeBtn.setPadding(dp(8), dp(8), dp(8), dp(8));
        // The close button is the only dismiss control built here. The dialog's default cancel
        // behaviour is left unchanged.
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        top.addView(closeBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top);

        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout body = new LinearLayout(getActivity());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(14), dp(14), dp(24));
        body.setBackgroundColor(getResources().getColor(R.color.colorGrey));

        LinearLayout row1 = new LinearLayout(getActivity());
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setPadding(0, 0, 0, dp(8));
        addInfoChip(row1, "Date", formatHistoryDate(getHeaderValue(header, "entry_date_time", "")));
        addInfoChip(row1, "Table", getHeaderValue(header, "tableNumber", "-"));
        body.addView(row1);

        LinearLayout row2 = new LinearLayout(getActivity());
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setPadding(0, 0, 0, dp(12));
        addInfoChip(row2, "Waiter", getHeaderValue(header, "waiterName", "-"));
        addInfoChip(row2, "Invoice", getHeaderValue(header, "pos_invoice_no", "-"));
        body.addView(row2);

        TextView productTitle = new TextView(getActivity());
        // The count is the length of the item array, including entries the loop below would fail
        // to read as objects.
        productTitle.setText("Product info  " + itemArray.length());
        productTitle.setTextColor(getResources().getColor(R.color.colorJamun));
        productTitle.setTextSize(16);
        productTitle.setTypeface(null, Typeface.BOLD);
        productTitle.setPadding(0, 0, 0, dp(10));
        body.addView(productTitle);

        TextView total = new TextView(getActivity());
        // The total is the sum of price × quantity over the items, formatted to two decimals. See
        // calculateItemsTotal.
        total.setText("Total Amount: " + formatMoney(String.valueOf(calculateItemsTotal(itemArray))));
        total.setTextColor(getResources().getColor(android.R.color.black));
        total.setTextSize(15);
        total.setTypeface(null, Typeface.BOLD);
        total.setPadding(0, 0, 0, dp(10));
        body.addView(total);

        if (itemArray.length() == 0) {
            TextView empty = new TextView(getActivity());
            empty.setText("No items found");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(20), 0, dp(20));
            body.addView(empty);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject item = itemArray.getJSONObject(i);
                // Inflated with attachToRoot false so the card takes its layout params from body
                // and is then added explicitly.
                View card = inflater.inflate(R.layout.item_kot_product, body, false);
                TextView name = card.findViewById(R.id.kot_item_name);
                TextView code = card.findViewById(R.id.kot_item_code);
                TextView qty = card.findViewById(R.id.kot_item_qty);
                TextView price = card.findViewById(R.id.kot_item_price);
                TextView amount = card.findViewById(R.id.kot_item_total);
                Spinner status = card.findViewById(R.id.kot_item_status);
                // Missing or unparseable price and quantity become 0, so such an item shows a zero
                // amount instead of failing.
                double itemPrice = parseDouble(item.optString("price", "0"));
                double itemQty = parseDouble(item.optString("quantity", "0"));

                name.setText(item.optString("item_name", "-"));
                code.setText(item.optString("shop_prod_code", "-"));
                qty.setText(item.optString("quantity", "0"));
                price.setText(formatMoney(String.valueOf(itemPrice)));
                amount.setText(formatMoney(String.valueOf(itemPrice * itemQty)));
                // Every item gets the KOT's invoice number, so an invoiced KOT locks the status
                // spinner of all its items.
                setupItemStatusSpinner(status, item, getHeaderValue(header, "pos_invoice_no", "-"));
                body.addView(card);
            }
        }

        scrollView.addView(body);
        // Height 0 with weight 1 makes the scroll area fill whatever the top bar leaves.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        dialog.setContentView(root);
        dialog.show();
        // The window size is set after show() so the dialog fills the screen instead of wrapping
        // its content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Sums price × quantity, skipping entries that are not JSON objects. Items at 2 × 50 and 1 ×
     * 30 give 130.
     */
    private double calculateItemsTotal(JSONArray items) {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            total += parseDouble(item.optString("price", "0")) * parseDouble(item.optString("quantity", "0"));
        }
        return total;
    }

    /**
     * Each chip has weight 1 with zero width, so two chips in a row split it evenly. A null or
     * empty value shows "-".
     */
    private void addInfoChip(LinearLayout parent, String label, String value) {
        TextView chip = new TextView(getActivity());
        chip.setText(label + ": " + (value == null || value.length() == 0 ? "-" : value));
        chip.setTextSize(13);
        chip.setTextColor(getResources().getColor(R.color.colorDarkGray));
        chip.setPadding(dp(10), dp(8), dp(10), dp(8));
        chip.setBackgroundResource(R.drawable.rounded_edittext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, 0, dp(6), 0);
        parent.addView(chip, params);
    }

    /**
     * Configures one item's status spinner. labels and values are parallel arrays, and the
     * selected position maps to the value sent to the server.
     */
    private void setupItemStatusSpinner(Spinner spinner, JSONObject item, String invoiceNo) {
        String[] labels = {"Preparing", "Ready to Serve", "Served", "Cancelled"};
        String[] values = {"preparing", "ready_to_serve", "served", "cancelled"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        String prodId = firstValue(item.optString("shop_prod_id", ""), item.optString("product_id", ""));
        // Invoiced KOTs and items without a product id cannot change status
        if (invoiceNo != null && !invoiceNo.equals("-") && !invoiceNo.trim().isEmpty() || prodId.length() == 0) {
            spinner.setEnabled(false);
            spinner.setAlpha(0.6f);
        }

        // Held in a one-element array so the anonymous listener can update it. A status matching
        // none of values leaves the spinner at position 0 ("Preparing") while currentStatus keeps
        // the unmatched text.
        String[] currentStatus = {firstValue(item.optString("status", ""), item.optString("item_status", ""), item.optString("kot_status", ""), "preparing")};
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(currentStatus[0])) {
                spinner.setSelection(i);
                break;
            }
        }

        // The first selection callback comes from the initial setup, not from the user
        boolean[] userChanged = {false};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A true tag marks the selection that setSpinnerStatus makes when reverting. That
                // one callback is consumed and the tag cleared, so the revert is not sent back to
                // the server as a new status; the reverted status is remembered again.
                if (Boolean.TRUE.equals(spinner.getTag())) {
                    spinner.setTag(null);
                    currentStatus[0] = values[position];
                    return;
                }
                if (!userChanged[0]) {
                    userChanged[0] = true;
                    return;
                }
                String newStatus = values[position];
                // Picking the status already held sends nothing.
                if (newStatus.equalsIgnoreCase(currentStatus[0])) {
                    return;
                }
                updateKotItemStatus(item, newStatus, currentStatus[0], spinner, values);
                // currentStatus takes the new value as soon as the request is sent. A failed
                // request reverts the spinner, and so currentStatus, to the oldStatus passed here.
                currentStatus[0] = newStatus;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Posts one item's new status with api-type save-kot-fd-status. On a missing id, failed
     * request, unsuccessful reply or unparseable reply, it shows a toast and reverts the spinner
     * to oldStatus.
     */
    private void updateKotItemStatus(JSONObject item, String status, String oldStatus, Spinner spinner, String[] values) {
        String prodId = firstValue(item.optString("shop_prod_id", ""), item.optString("product_id", ""));
        // Without kot_id in the item JSON, the update stops here even when a product id exists.
        String kotId = item.optString("kot_id", "");
        String itemName = item.optString("item_name", "");
        if (prodId.length() == 0 || kotId.length() == 0) {
            Toast.makeText(getActivity(), "Product id missing, status cannot update", Toast.LENGTH_LONG).show();
            setSpinnerStatus(spinner, values, oldStatus);
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("shop_id", shopDetails.get("shop_id"));
        data.put("kot_id", kotId);
        data.put("shop_prod_id", prodId);
        data.put("prd_id", prodId);
        data.put("item_name", itemName);
        data.put("status", status);
        data.put("api-type", "save-kot-fd-status");

        Log.d(TAG, "update-finedine-item-status URL: " + ConfigApiUrls.update_finedine_item_status);
        Log.d(TAG, "update-finedine-item-status payload: " + data.toString());

        new FormPostRequest(getActivity(), ConfigApiUrls.update_finedine_item_status, data, true, (result, ex) -> {
            Log.d(TAG, "update-finedine-item-status response: " + result);
            if (ex != null || result == null || result.trim().isEmpty()) {
                Toast.makeText(getActivity(), "Unable to update status", Toast.LENGTH_LONG).show();
                setSpinnerStatus(spinner, values, oldStatus);
                return;
            }

            try {
                JSONObject obj = new JSONObject(result.trim());
                // Success is read from a "status" flag and falls back to a "success" flag when
                // "status" is absent or not boolean. {"success":true} counts as success.
                boolean success = obj.optBoolean("status", obj.optBoolean("success", false));
                if (!success) {
                    Toast.makeText(getActivity(), obj.optString("msg", "Status update failed"), Toast.LENGTH_LONG).show();
                    setSpinnerStatus(spinner, values, oldStatus);
                    return;
                }
                // Updates the in-memory item so the dialog's JSON matches the saved status.
                item.put("status", status);
                Toast.makeText(getActivity(), "Status updated", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "Invalid status update response", e);
                Toast.makeText(getActivity(), "Invalid status update response", Toast.LENGTH_LONG).show();
                setSpinnerStatus(spinner, values, oldStatus);
            }
        }).execute();
    }

    // Reverts the spinner; the tag tells the listener to ignore this programmatic change
    private void setSpinnerStatus(Spinner spinner, String[] values, String status) {
        // The tag is set only when a matching value is found. For an unknown status nothing
        // changes and the listener is not told to skip anything.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(status)) {
                spinner.setTag(Boolean.TRUE);
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Uses the fallback when there is no header object or when the key's value is blank or the
     * text "null".
     */
    private String getHeaderValue(JSONObject header, String key, String fallback) {
        return header == null ? fallback : firstValue(header.optString(key, ""), fallback);
    }

    /**
     * A bold, accent-coloured variant of createPopupCell.
     */
    private TextView createPopupHeader(String text) {
        TextView header = createPopupCell(text);
        header.setTextColor(getResources().getColor(R.color.colorAccent));
        header.setTypeface(null, Typeface.BOLD);
        return header;
    }

    /**
     * A padded 13sp black cell that shows "-" for null or empty text.
     */
    private TextView createPopupCell(String text) {
        TextView cell = new TextView(getActivity());
        cell.setText(text == null || text.length() == 0 ? "-" : text);
        cell.setTextColor(getResources().getColor(android.R.color.black));
        cell.setTextSize(13);
        cell.setPadding(dp(6), dp(6), dp(6), dp(6));
        return cell;
    }

    /**
     * Opens the picker at the field's current date, or at today when the text does not parse.
     * Dates later than today cannot be picked.
     */
    private void showDatePicker(TextView target) {
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = displayDateFormat.parse(target.getText().toString());
            if (date != null) {
                calendar.setTime(date);
            }
        } catch (Exception ignored) {
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year, month, day) -> {
            Calendar selected = Calendar.getInstance();
            // Calendar.set keeps the current time of day, but only the date is formatted back into
            // the field. The month is zero-based both here and in the picker.
            selected.set(year, month, day);
            target.setText(displayDateFormat.format(selected.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        // For the start field, the latest allowed date moves back to the end field's date, so a
        // start after the end cannot be picked.
        if (target == startDate) {
            try {
                Date end = displayDateFormat.parse(endDate.getText().toString());
                if (end != null) {
                    dialog.getDatePicker().setMaxDate(end.getTime());
                }
            } catch (ParseException ignored) {
            }
        }
        dialog.show();
    }

    /**
     * Sets the range to the 30 days ending today, counted from the current time and shown in the
     * display pattern.
     */
    private void setDefaultDates() {
        Calendar today = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -30);
        startDate.setText(displayDateFormat.format(start.getTime()));
        endDate.setText(displayDateFormat.format(today.getTime()));
    }

    /**
     * Converts a display-pattern date to the API pattern. An unparseable value gives "", and the
     * request is still sent.
     */
    private String toApiDate(String value) {
        try {
            Date date = displayDateFormat.parse(value);
            return date == null ? "" : apiDateFormat.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rewrites "yyyy-MM-dd HH:mm:ss" as "dd-MM-yyyy HH:mm", dropping the seconds. Text that does
     * not parse is returned unchanged, and null or blank gives "-".
     */
    private String formatHistoryDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "-";
        }
        try {
            SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = apiFormat.parse(value);
            return date == null ? value : new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, 15dp is 22.5 + 0.5 = 23 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
