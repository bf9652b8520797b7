/*
 * Builds a kitchen order in memory and sends it as one form POST. Typing three or more characters
 * into the name field schedules a product lookup one second after the last change, and its results
 * fill suggestedProducts and suggestionLabels with matching indices. Picking a label sets
 * pickedProduct. Add uses pickedProduct first and otherwise looks up the typed or scanned code;
 * each found product becomes one JSON item in kotItems plus one table row. Save sends those items
 * with the table, waiter, shop and user, and a successful reply clears the whole order.
 */
package com.evvenix.android.evvenix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.evvenix.android.evvenix.Utils.ConfigApiUrls;
import com.evvenix.android.evvenix.Utils.FetchData;
import com.evvenix.android.evvenix.Utils.FormPostRequest;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.pos.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a table's order and sends it to the kitchen as a KOT (kitchen order ticket). Products come
 * from the name suggestions, a typed product code or a camera scan, each with a quantity and
 * comments. Save KOT posts the order to generate-finedine, where FineDiningKotHistory reads it back.
 */
public class FineDiningOrder extends Fragment {

    private static final String TAG = "FineDiningOrder";

    View rootView;
    EditText fine_table_no, fine_waiter_name, fine_product_code, fine_product_qty, fine_comments;
    AutoCompleteTextView fine_product_name;
    TableLayout fine_product_table;
    TextView fine_product_count;
    LinearLayout fine_content_container;
    RelativeLayout fine_surface_view_container;
    /**
     * Preview for the current scan, made anew by every openScanner; closeScanner removes it, and
     * removing it ends its surface, which releases the camera.
     */
    SurfaceView surfaceView;

    /**
     * The KOT's items in the form the KOT history reads back: item_name, shop_prod_id, price,
     * quantity, shop_prod_code, tax_type, tax_rate and comments.
     */
    JSONArray kotItems = new JSONArray();
    /** Products of the last name lookup, by position in the suggestion list. */
    ArrayList<JSONObject> suggestedProducts = new ArrayList<>();
    /**
     * Labels at the same indices as suggestedProducts, so a label's index finds its product; the
     * watcher also uses them to spot text that a picked suggestion wrote back.
     */
    ArrayList<String> suggestionLabels = new ArrayList<>();
    /** The product picked from the suggestions, added by the next Add; null when none is picked. */
    JSONObject pickedProduct;

    /**
     * Pause, in milliseconds, between the last change to the name field and the lookup.
     */
    long delay = 1000;
    /**
     * Holds at most one pending lookup: each change removes it and a long enough input posts it
     * again, so only the last pause leads to a request.
     */
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fine_dining_order, container, false);
        fine_table_no = rootView.findViewById(R.id.fine_table_no);
        fine_waiter_name = rootView.findViewById(R.id.fine_waiter_name);
        fine_product_code = rootView.findViewById(R.id.fine_product_code);
        fine_product_name = rootView.findViewById(R.id.fine_product_name);
        fine_product_qty = rootView.findViewById(R.id.fine_product_qty);
        fine_comments = rootView.findViewById(R.id.fine_comments);
        fine_product_table = rootView.findViewById(R.id.fine_product_table);
        fine_product_count = rootView.findViewById(R.id.fine_product_count);
        fine_content_container = rootView.findViewById(R.id.fine_content_container);
        fine_surface_view_container = rootView.findViewById(R.id.fine_surface_view_container);

        fine_product_name.addTextChangedListener(mProductNameAutocomplete);
        fine_product_name.setOnItemClickListener((parent, view, shown, id) -> {
            // The shown list narrows as the user types on; the product is found by its label.
            int position = suggestionLabels.indexOf(parent.getItemAtPosition(shown));
            // indexOf gives -1 when the clicked label is not in the current lists, for example
            // when an older adapter is still showing, and then the click changes nothing.
            if (position >= 0 && position < suggestedProducts.size()) {
                pickedProduct = suggestedProducts.get(position);
                // The code is only shown here; Add still takes pickedProduct, so no barcode lookup
                // follows a pick.
                fine_product_code.setText(pickedProduct.optString("shop_product_code"));
                fine_product_qty.requestFocus();
            }
        });
        rootView.findViewById(R.id.fine_add_product).setOnClickListener(v -> addProduct());
        rootView.findViewById(R.id.fine_barcode_icon).setOnClickListener(v -> openScanner());
        rootView.findViewById(R.id.fine_surface_close_button).setOnClickListener(v -> closeScanner());
        rootView.findViewById(R.id.fine_save_kot).setOnClickListener(v -> saveKot());
        rootView.findViewById(R.id.fine_cancel).setOnClickListener(v -> clearOrder());
        rootView.findViewById(R.id.fine_order_history).setOnClickListener(v -> ((POS_Home) getActivity()).openFineDiningKotHistory());
        return rootView;
    }

    /**
     * Read again on every call; shop_id and can_tax from it become path segments of each product
     * URL.
     */
    private HashMap<String, String> shopDetails() {
        return ((POS_Home) getActivity()).getShopDetails();
    }

    private final TextWatcher mProductNameAutocomplete = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change cancels any lookup still waiting, so the one-second count starts again
            // from the newest change.
            handler.removeCallbacks(input_finish_checker);
        }

        public void afterTextChanged(Editable s) {
            // A picked suggestion writes its own label back; that needs no new lookup.
            if (s.length() >= 3 && !suggestionLabels.contains(s.toString())) {
                // The typed text no longer names the picked product, so the pick is dropped and
                // Add falls back to the code field.
                pickedProduct = null;
                // Example: typing "pan" and then "pane" within a second leaves one pending lookup,
                // which runs for "pane" 1000 ms after the last letter. Text of one or two
                // characters schedules nothing, but any earlier lookup was already removed.
                handler.postDelayed(input_finish_checker, delay);
            }
        }
    };

    private final Runnable input_finish_checker = new Runnable() {
        public void run() {
            // The field is read when the lookup fires, not when it was scheduled. The raw word
            // goes into the path, and the shown FetchData.request percent-encodes spaces and
            // non-ASCII bytes before it connects.
            String word = fine_product_name.getText().toString();
            new FetchData(ConfigApiUrls.pos_product_details_item_name + shopDetails().get("shop_id") + "/" + word + "/" + shopDetails().get("can_tax") + "/", result -> {
                try {
                    JSONArray products = new JSONArray(result);
                    // Parsing comes first, so a failed request (FetchData hands back "") or a body
                    // that is not an array throws before this point and keeps the previous
                    // suggestions. Both lists are then cleared and refilled together, so their
                    // indices stay paired.
                    suggestedProducts.clear();
                    suggestionLabels.clear();
                    for (int i = 0; i < products.length(); i++) {
                        suggestedProducts.add(products.getJSONObject(i));
                        suggestionLabels.add(itemName(products.getJSONObject(i)));
                    }
                    // With no results, the old adapter stays on the field; a pick from it finds no
                    // index in the emptied lists and is ignored.
                    if (suggestionLabels.isEmpty()) {
                        Toast.makeText(getActivity(), "No Result Found", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The adapter receives its own copy of the labels, so suggestionLabels stays
                    // paired with suggestedProducts whatever the adapter does to its list.
                    fine_product_name.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_product_autocomplete_compact, new ArrayList<>(suggestionLabels)));
                    fine_product_name.showDropDown();
                } catch (JSONException e) {
                    Log.e(TAG, "Product suggestions: " + e.getMessage());
                }
            }).execute();
        }
    };

    /** "name - brand", as billing shows a product. */
    private String itemName(JSONObject product) {
        String brand = product.optString("product_brand", "");
        // optString turns a JSON null brand into the text "null", which is blanked here. Example:
        // "Paneer Tikka" with brand "Half" gives "Paneer Tikka - Half", and a product with a null
        // brand gives "Napkins - ".
        return product.optString("product_name") + " - " + (brand.equals("null") ? "" : brand);
    }

    /**
     * Checks run in this order: quantity, then the picked suggestion, then the code field. A code
     * needs a network lookup, so that item is added later, when the reply arrives.
     */
    private void addProduct() {
        // isZeroOrNegative is true only for a number above zero, so "0", "-1", "" and "abc" are
        // refused here, while "2" or "0.5" goes on.
        if (!isZeroOrNegative(fine_product_qty.getText().toString().trim())) {
            Toast.makeText(getActivity(), "Enter A Valid Quantity", Toast.LENGTH_SHORT).show();
        } else if (pickedProduct != null) {
            addItem(pickedProduct);
        } else if (fine_product_code.getText().toString().trim().length() > 0) {
            lookupCodeAndAdd(fine_product_code.getText().toString().trim());
        } else {
            Toast.makeText(getActivity(), "Enter A Valid Product", Toast.LENGTH_SHORT).show();
        }
    }

    private void lookupCodeAndAdd(String code) {
        // The reply is either a product object or an object holding a "failure" key. An empty or
        // non-JSON body, which is what a failed request gives, lands in the catch and shows the
        // same message.
        FetchData fd = new FetchData(ConfigApiUrls.pos_product_details_barcode + shopDetails().get("shop_id") + "/" + code + "/" + shopDetails().get("can_tax") + "/", result -> {
            try {
                JSONObject product = new JSONObject(result);
                if (!product.has("failure")) {
                    addItem(product);
                } else {
                    Toast.makeText(getActivity(), "Product does not exists in Shop", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), "Product does not exists in Shop", Toast.LENGTH_SHORT).show();
            }
        });
        // The dialog cannot be dismissed by the user, so input is held until the reply comes and
        // the dialog is closed.
        fd.useLoading(getActivity(), true);
        fd.execute();
    }

    /**
     * Quantity and comments are read from the fields when this runs; after a code lookup, that is
     * what they hold when the reply arrives, not when Add was pressed. Every value is stored as a
     * string.
     */
    private void addItem(JSONObject product) {
        try {
            JSONObject item = new JSONObject();
            item.put("item_name", itemName(product));
            item.put("shop_prod_id", product.optString("product_id"));
            item.put("price", product.optString("product_price"));
            item.put("quantity", fine_product_qty.getText().toString().trim());
            item.put("shop_prod_code", product.optString("shop_product_code"));
            item.put("tax_type", product.optString("tax_type"));
            item.put("tax_rate", product.optString("tax_value"));
            item.put("comments", fine_comments.getText().toString().trim());
            kotItems.put(item);

            TableRow row = new TableRow(getActivity());
            row.setPadding(8, 8, 8, 8);
            // Each row shows name, quantity and comments in that order, one TextView per cell.
            for (String text : new String[]{item.getString("item_name"), item.getString("quantity"), item.getString("comments")}) {
                TextView cell = new TextView(getActivity());
                cell.setText(text);
                cell.setPadding(0, 0, 16, 0);
                row.addView(cell);
            }
            fine_product_table.addView(row);
            // Example: the third added item sets the count to "3 : Products".
            fine_product_count.setText(kotItems.length() + " : Products");
        } catch (JSONException e) {
            Log.e(TAG, "Unable to add product: " + e.getMessage());
        }
        // The entry fields reset even if the item could not be built, with the quantity back at 1
        // for the next product; the table number and waiter are kept for the rest of the order.
        pickedProduct = null;
        fine_product_name.setText("");
        fine_product_code.setText("");
        fine_product_qty.setText("1");
        fine_comments.setText("");
    }

    private void saveKot() {
        String table = fine_table_no.getText().toString().trim();
        // Only the table number is required; the waiter name may be empty.
        if (table.isEmpty()) {
            Toast.makeText(getActivity(), "Enter Table Number", Toast.LENGTH_SHORT).show();
            return;
        }
        if (kotItems.length() == 0) {
            Toast.makeText(getActivity(), "Add at least one product", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("shop_id", shopDetails().get("shop_id"));
        data.put("user_id", new SharedPreferencesUserDetails(getActivity()).getUid());
        data.put("table_no", table);
        data.put("waiter_name", fine_waiter_name.getText().toString().trim());
        // The items travel as one JSON text inside a single form field, which FormPostRequest then
        // URL-encodes.
        data.put("items", kotItems.toString());

        new FormPostRequest(getActivity(), ConfigApiUrls.generate_finedine, data, true, (result, ex) -> {
            // FormPostRequest passes either a body or an exception. A null or blank body counts as
            // a failure too, and every failure keeps the order so the user can try again.
            if (ex != null || result == null || result.trim().isEmpty()) {
                Toast.makeText(getActivity(), "Unable to save KOT", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject obj = new JSONObject(result.trim());
                // The order is cleared only when the reply is a JSON object with status true.
                // Otherwise the server's msg, or a fixed message, is shown and the items stay.
                if (obj.optBoolean("status", false)) {
                    Toast.makeText(getActivity(), "KOT " + obj.optString("kot_code") + " saved", Toast.LENGTH_LONG).show();
                    clearOrder();
                } else {
                    Toast.makeText(getActivity(), obj.optString("msg", "Unable to save KOT"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), "Invalid KOT response", Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    private void clearOrder() {
        // kotItems is replaced by a new array rather than emptied. Unlike addItem's reset, this
        // also clears the table number and waiter.
        kotItems = new JSONArray();
        pickedProduct = null;
        fine_product_table.removeAllViews();
        fine_product_count.setText("0 : Products");
        fine_table_no.setText("");
        fine_waiter_name.setText("");
        fine_product_name.setText("");
        fine_product_code.setText("");
        fine_product_qty.setText("1");
        fine_comments.setText("");
    }

    private void openScanner() {
        // Each open builds a new preview, detector and camera source. The camera starts only once
        // the surface exists and camera permission is granted; when permission is missing, it is
        // requested with code 201 and the camera is not started.
        surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fine_surface_view_container.addView(surfaceView);
        fine_surface_view_container.setVisibility(View.VISIBLE);
        fine_content_container.setVisibility(View.GONE);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        final CameraSource cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector).setAutoFocusEnabled(true).build();
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(holder);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 201);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Runs when closeScanner removes the preview, so closing the scanner frees the
                // camera.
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
                if (barcodes.size() != 0) {
                    // Detections arrive off the main thread.
                    fine_product_code.post(() -> {
                        // Frames keep coming until the camera is released; one scan is taken.
                        if (fine_surface_view_container.getVisibility() != View.VISIBLE) {
                            return;
                        }
                        // The release stops new frames, and the visibility check above drops any
                        // that were already queued, so one scan adds at most one item.
                        cameraSource.release();
                        closeScanner();
                        // The scanned value goes straight to lookupCodeAndAdd, skipping
                        // addProduct's quantity check and any picked suggestion.
                        fine_product_code.setText(barcodes.valueAt(0).displayValue);
                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep3);
                        // Each scan creates a player that releases itself when the beep ends.
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                        lookupCodeAndAdd(barcodes.valueAt(0).displayValue);
                    });
                }
            }
        });
    }

    private void closeScanner() {
        // With no scanner ever opened, surfaceView is null and only the two visibilities change.
        fine_surface_view_container.setVisibility(View.GONE);
        fine_content_container.setVisibility(View.VISIBLE);
        if (surfaceView != null) fine_surface_view_container.removeView(surfaceView);
    }

    // Returns true only when the value parses to a number greater than zero
    public boolean isZeroOrNegative(String value) {
        try {
            // Example: "2" gives true, while "0", "-3", "" and "abc" give false. "NaN" also gives
            // false because the comparison with NaN fails, and "Infinity" gives true.
            return Double.parseDouble(value) > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
