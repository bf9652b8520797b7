/*
 * Keeps a point-of-sale bill as a list of item rows, shows each row in a RecyclerView card, and
 * keeps a running bill total and a product count in step with every change. Each row is a list of
 * strings read and written by position: name, quantity, rate, product id, tax category, tax slab,
 * tax amount, shop product code and discount percent. Rows enter through addDataToRecycler, which
 * merges by product id. They change through the card's quantity buttons, delete button and edit
 * popup. Each change works out the discounted line amount and passes the old and new amounts to
 * calculateBill, which updates billTotalAmount, the total view and the listener.
 */
package com.evvenix.android.evvenix.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.evvenix.android.evvenix.Interface.InteractWithFragmentInterface;
import com.evvenix.android.pos.R;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row order in mData matches adapter positions, so every position from getAdapterPosition indexes
 * mData directly.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Progress dialog shown while the edit popup's status request runs; it is replaced on each
     * popup opening and dismissed in the response, parse-failure and error paths.
     */
    ProgressDialog dialog;
    /**
     * Starts empty; rows enter only through addDataToRecycler, and the quantity, merge and
     * popup-save paths replace a row with a new list rather than editing it in place.
     */
    private ArrayList<ArrayList<String>> mData;
    private LayoutInflater mInflater;
    /**
     * Recreated on each popup opening to read the shop id and server domain.
     */
    public SharedPreferencesUserDetails userDetails;
    private Context context;
    // all fields from card are stored in a list
    // Adapter is used to insert data to the RV
    TextView bill_total_text_view,product_count_text_view;
    /**
     * Running sum of discounted line amounts, changed only in calculateBill and clearAllData, so
     * any path that edits a row's quantity, rate or discount must report its old and new amounts
     * there to keep the total right.
     */
    double billTotalAmount = 0;

    /**
     * Receives the formatted total and the full row list after every total change and on clearing.
     */
    InteractWithFragmentInterface mListener;

    // data is passed into the constructor
    public RecyclerViewAdapter(Context context, List<String> data, View bill_total_text_view,View product_count_text_view, InteractWithFragmentInterface mListener) {
        // Both passed views are cast to TextView; the product count view may be null, which
        // updateProductCount and clearAllData check before using it.
        this.mInflater = LayoutInflater.from(context);
        this.mData = new ArrayList<ArrayList<String>>();
        this.context = context;
        this.bill_total_text_view = (TextView)bill_total_text_view;
        this.product_count_text_view = (TextView) product_count_text_view;
        this.mListener = mListener;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false for attach lets RecyclerView add the card itself while the parent still
        // supplies layout params.
        View view = mInflater.inflate(R.layout.custom_layout_pos_items, viewGroup, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ArrayList<String> row_data = mData.get(position);
        viewHolder.item_name_display.setText(row_data.get(0));

        // Parsing runs in field order, so a bad number stops at that field: earlier fields keep
        // their new text, later ones keep whatever the recycled view last showed, and only the
        // amount is blanked.
        try {
            viewHolder.item_shop_product_code.setText(row_data.get(7));

            double disc_double_value = Double.parseDouble(row_data.get(8));
            viewHolder.item_item_disc.setText(String.format("%.2f",disc_double_value));


            double qty_double_value = Double.parseDouble(row_data.get(1));
            viewHolder.item_qty_display.setText(String.format("%.3f",qty_double_value));

            double rate_double_value = Double.parseDouble(row_data.get(2));
            viewHolder.item_rate_display.setText(String.format("%.2f",rate_double_value));

            //calculate discounted amount of the item
            double amt_double_value = (Double.parseDouble(row_data.get(1))* Double.parseDouble(row_data.get(2)) );
            // The shown amount is quantity times rate less the discount percent, e.g. qty 2, rate
            // 50, discount 10 gives 100 − 10 = 90.00.
            double new_amt_double_value = amt_double_value - (disc_double_value/100)*amt_double_value;
            viewHolder.item_amt_display.setText(String.format("%.2f", new_amt_double_value));

            viewHolder.product_id_display.setText(row_data.get(3));
            viewHolder.product_tax_category_display.setText(row_data.get(4));
            viewHolder.product_tax_slab_display.setText(row_data.get(5));
            viewHolder.product_tax_amt_display.setText(row_data.get(6));

        }catch (Exception e){

            viewHolder.item_amt_display.setText("");
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {

        return mData.size();
    }


    //find whether an item already exists in dataset by checking its product id (unique attribute)
    //return index of Match
    //else return -1
    public int existsInDataset(String value){
        int index = -1;
        // An empty id never matches, so rows without a product id are always added as new rows.
        if(value.matches("")) return -1;
        for (ArrayList<String> move: mData){
            if(move.get(3) != null && move.get(3).equals(value)) {
                // indexOf returns the first list equal to this row; since the loop stops at the
                // first id match, any earlier equal list would share that id, so the index is the
                // matching row's.
                index = mData.indexOf(move);
                break;
            }
        }
        return index;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        boolean click = true;
        View view;

        TextView item_qty_display;
        TextView item_rate_display;
        TextView item_name_display;
        TextView item_amt_display;
        TextView item_item_disc;
        TextView item_shop_product_code;

        TextView product_id_display;
        TextView product_tax_category_display;
        TextView product_tax_slab_display;
        TextView product_tax_amt_display;


        Button increase_qty;
        Button decrease_qty;
        PopupWindow popUp;

        public ViewHolder(View itemView) {
            super(itemView);
            item_qty_display = itemView.findViewById(R.id.item_qty);
            item_rate_display = itemView.findViewById(R.id.item_rate);
            item_name_display = itemView.findViewById(R.id.item_name);
            item_amt_display = itemView.findViewById(R.id.item_amt);
            item_item_disc = itemView.findViewById(R.id.item_disc);
            item_shop_product_code = itemView.findViewById(R.id.shop_product_code);


            product_id_display = itemView.findViewById(R.id.product_id);
            product_tax_category_display = itemView.findViewById(R.id.product_tax_category);
            product_tax_slab_display = itemView.findViewById(R.id.product_tax_slab);
            product_tax_amt_display = itemView.findViewById(R.id.product_tax_amt);

            increase_qty = itemView.findViewById(R.id.increase_qty);
            decrease_qty = itemView.findViewById(R.id.decrease_qty);

            view = itemView;
            popUp = new PopupWindow(context);
            LinearLayout mLinearLayout = new LinearLayout(context);

            //set item edit listener
            itemView.findViewById(R.id.pos_card_view_item).setOnClickListener(mPopUpOpenListener);

            //set delete listener
            itemView.findViewById(R.id.delete_item).setOnClickListener(mDeleteItem);

            //increase qty for this item from pos live view
            increase_qty.setOnClickListener(mIncreaseQuantity);
            //decrease qty for this item from pos live view
            decrease_qty.setOnClickListener(mDecreaseQuantity);


        }

        // Reusable helper method for inc/dec qty
        private void updateQuantity(int delta){
            // Shared by the plus and minus buttons: rebuilds the row with the new quantity and tax
            // amount, rebinds the card, then swaps the old discounted amount for the new one in
            // the bill total. NO_POSITION means the card has no current row, so the click is
            // ignored.
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            try {
                ArrayList<String> row = mData.get(position);
                double oldQty = Double.parseDouble(row.get(1));
                double newQty = oldQty + delta;
                // Quantity may not go below 1: at qty 1 a decrease gives 0 and is rejected, and at
                // qty 1.5 it gives 0.5 and is rejected too, with nothing changed.
                if(newQty < 1){
                    Toast.makeText(context, "Quantity cannot be less than 1", Toast.LENGTH_SHORT).show();
                    return;
                }
                double rate = Double.parseDouble(row.get(2));
                double disc = Double.parseDouble(row.get(8));
                // compute old discounted amount and new discounted amount
                double oldAmt = oldQty * rate;
                // The old amount is taken before the row is replaced so calculateBill can take it
                // out of the total.
                double oldDiscountedAmt = oldAmt - (disc / 100) * oldAmt;

                // Quantity times rate is rounded to two places through its formatted text before
                // the tax split.
                double amtTo = Double.parseDouble(String.format("%.2f", newQty * rate));

                ArrayList<String> updatedRow = new ArrayList<>();
                updatedRow.add(row.get(0)); // name
                updatedRow.add(String.format("%.3f", newQty));
                updatedRow.add(row.get(2));
                updatedRow.add(row.get(3));
                updatedRow.add(row.get(4));
                updatedRow.add(row.get(5));

                double slab = taxSlab(row.get(5));
                // Takes the tax held inside a tax-inclusive amount: with 118.00 at slab 18, 118 −
                // (100/118)×118 = 18; the discount then cuts that tax, so 10% leaves 16.20.
                double taxAmt = amtTo - (100 / (slab + 100)) * amtTo;
                double newTaxAmt = taxAmt - (disc / 100) * taxAmt;
                updatedRow.add(String.format("%.2f", newTaxAmt));
                updatedRow.add(row.get(7));
                updatedRow.add(row.get(8));

                // The new list keeps the same positions as the old one, and notifyItemChanged
                // rebinds the card so the new quantity and amount show.
                mData.set(position, updatedRow);
                notifyItemChanged(position);

                // update bill total using discounted amounts
                double newAmt = newQty * rate;
                double newDiscountedAmt = newAmt - (disc / 100) * newAmt;
                // Example: rate 50, discount 10, quantity 2 → 3 moves the total by 135 − 90 = 45.
                calculateBill(newDiscountedAmt, oldDiscountedAmt, "edit");


            } catch (Exception err) {
                Toast.makeText(context, "Unable to update quantity", Toast.LENGTH_SHORT).show();
            }
        }

        private View.OnClickListener mIncreaseQuantity = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateQuantity(1);
            }
        };

        private View.OnClickListener mDecreaseQuantity = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateQuantity(-1);
            }
        };

        private View.OnClickListener mDeleteItem = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return;

                try {

                    // The amount to subtract is worked out from the stored row, not read from the
                    // card's text.
                    ArrayList<String> row = mData.get(position);
                    double qty = Double.parseDouble(row.get(1));
                    double rate = Double.parseDouble(row.get(2));
                    double disc = Double.parseDouble(row.get(8));
                    double amt = qty * rate;
                    double discountedAmt = amt - (disc / 100) * amt;

                    // If any stored number fails to parse, the subtraction is skipped but the row
                    // is still removed below, leaving the total unchanged.
                    calculateBill(discountedAmt,0,"subtract");
                } catch (Exception ex) {
                    Log.e(VolleyLog.TAG, "Error calculating subtraction: " + ex.getMessage());
                }


                mData.remove(position);
                notifyItemRemoved(position);
                // Rebinding the rows after the removed one keeps their views in step with their
                // shifted positions.
                notifyItemRangeChanged(position, mData.size());
                updateProductCount();

            }
        };

        private View.OnClickListener mPopUpOpenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        };

        /**
         * Returns true only for text that parses to a number greater than zero; empty or
         * non-numeric text gives false. The save check uses it to require a positive quantity and
         * rate.
         */
        public boolean isZeroOrNegative(String value) {
            try{
                double num = Double.parseDouble(value);
                if(num > (double)0 ) return true;
                else return false;
            }
            catch (Exception ex){
                return false;
            }
        }

        /**
         * Opens a full-screen edit popup filled from this card, live-updates its amount while
         * typing, and writes a valid save back into mData and the total. Each opening also starts
         * a server request that decides whether rate and discount can be edited.
         */
        private void showPopupMenu(){
            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.pos_edit_items_popup, null);

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            boolean focusable = true; // lets taps outside the popup also dismiss it
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

            // The popup is shown first and its fields are filled right after, in the same call.
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
            TextView edit_text_display_header = popupView.findViewById(R.id.edit_text_display_header);

            final TextView product_name = popupView.findViewById(R.id.pos_edit_text1);
            final TextInputEditText product_qty = popupView.findViewById(R.id.pos_edit_text2);

            final TextInputEditText product_rate = popupView.findViewById(R.id.pos_edit_text3);

            final TextInputEditText product_disc = popupView.findViewById(R.id.pos_edit_text5);

            final TextInputEditText product_amt = popupView.findViewById(R.id.pos_edit_text4);

            // Starting values come from the card's formatted text, so quantity arrives with three
            // decimals and rate and discount with two, not as the raw strings in mData.
            TextView item_name = view.findViewById(R.id.item_name);
            String item_name_string = item_name.getText().toString();

            TextView item_qty = view.findViewById(R.id.item_qty);
            String item_qty_string = item_qty.getText().toString();

            TextView item_rate = view.findViewById(R.id.item_rate);
            String item_rate_string = item_rate.getText().toString();

            TextView item_disc = view.findViewById(R.id.item_disc);
            String item_disc_string = item_disc.getText().toString();


            TextView item_amt = view.findViewById(R.id.item_amt);

            edit_text_display_header.setText(item_name_string);

            product_name.setText(item_name_string);
            product_qty.setText(item_qty_string);
            product_rate.setText(item_rate_string);
            product_disc.setText(item_disc_string);

            try {
                // The starting amount uses the same discounted formula as the card; a blank or
                // unparsable field shows a toast and leaves the amount empty.
                double prd_amt = Double.parseDouble(product_qty.getText().toString())* Double.parseDouble(product_rate.getText().toString());
                double new_amt_double_value = prd_amt - (Double.parseDouble(product_disc.getText().toString())/100)*prd_amt;
                product_amt.setText(String.format("%.2f", new_amt_double_value));
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(context,"Please enter valid Quantity and Rate",Toast.LENGTH_SHORT).show();
            }

            // The quantity and rate watchers recompute the same discounted amount on each
            // keystroke, so clearing either field shows the toast until it parses again.
            TextWatcher qty_watcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try{
                        double prd_amt = Double.parseDouble(product_qty.getText().toString())*Double.parseDouble(product_rate.getText().toString());
                        double new_amt_double_value = prd_amt - (Double.parseDouble(product_disc.getText().toString())/100)*prd_amt;
                        product_amt.setText(String.format("%.2f",new_amt_double_value));

                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context,"Please enter valid Quantity and Rate",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            TextWatcher rate_watcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try{
                        double prd_amt = Double.parseDouble(product_qty.getText().toString())*Double.parseDouble(product_rate.getText().toString());
                        double new_amt_double_value = prd_amt - (Double.parseDouble(product_disc.getText().toString())/100)*prd_amt;
                        product_amt.setText(String.format("%.2f",new_amt_double_value));

                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context,"Please enter valid Quantity and Rate",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };


            TextWatcher disc_watcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // An empty discount counts as 0% here, so while the field is cleared the
                    // amount shows the undiscounted quantity times rate; save still rejects an
                    // empty discount.
                    if(product_disc.getText().toString().matches("")){
                        double disc_per = 0;
                        try{
                            double prd_amt = Double.parseDouble(product_qty.getText().toString())*Double.parseDouble(product_rate.getText().toString());
                            double new_amt_double_value = prd_amt - (disc_per/100)*prd_amt;
                            product_amt.setText(String.format("%.2f",new_amt_double_value));

                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(context,"Please enter valid Discount Percentage",Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        try{
                            double prd_amt = Double.parseDouble(product_qty.getText().toString())*Double.parseDouble(product_rate.getText().toString());
                            double new_amt_double_value = prd_amt - (Double.parseDouble(product_disc.getText().toString())/100)*prd_amt;
                            product_amt.setText(String.format("%.2f",new_amt_double_value));

                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(context,"Please enter valid Discount Percentage",Toast.LENGTH_SHORT).show();
                        }

                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            product_qty.addTextChangedListener(qty_watcher);
            product_rate.addTextChangedListener(rate_watcher);
            product_disc.addTextChangedListener(disc_watcher);

            popupView.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    popupWindow.dismiss();
                }
            });
            popupView.findViewById(R.id.popup_save).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    int position = getAdapterPosition();
                    // Save needs a name and a discount that are not empty, and a quantity and rate
                    // that both parse above zero; otherwise it shows a toast and the popup stays
                    // open.
                    if(product_name.getText().toString().matches("")|| product_rate.getText().toString().matches("") || product_disc.getText().toString().matches("") ||
                            !isZeroOrNegative(product_rate.getText().toString()) || product_qty.getText().toString().matches("")  ||!isZeroOrNegative(product_qty.getText().toString())) {
                        Toast toast = Toast.makeText(context, "Value cannot be empty", Toast.LENGTH_LONG);
                        toast.show();
                    }else{

                        double qty = Double.parseDouble(product_qty.getText().toString());
                        double rate = Double.parseDouble(product_rate.getText().toString());
                        double disc_perc = Double.parseDouble(product_disc.getText().toString());
                        double old_amt_double_value = 0;
                        DecimalFormat df = new DecimalFormat("#.##");
                        ArrayList<String> temp_update_list = new ArrayList<String>();
                        temp_update_list.add(product_name.getText().toString()); //set name at position 1
                        temp_update_list.add(product_qty.getText().toString()); // set qty at position 2
                        temp_update_list.add(product_rate.getText().toString());

                        try{
                            // The old discounted amount is read from mData before the row is
                            // replaced below, so it can be taken out of the total.
                            double old_amt_double_values = Double.parseDouble(mData.get(position).get(1)) * Double.parseDouble(mData.get(position).get(2));
                            old_amt_double_value = old_amt_double_values -(Double.parseDouble(mData.get(position).get(8))/100)*old_amt_double_values;

                            double amt_to = Double.parseDouble(String.format("%.2f",qty * rate));
                            // Id, tax category, slab and shop code are copied from this card's
                            // views, so the fields the popup does not edit keep their values.
                            temp_update_list.add(product_id_display.getText().toString());
                            temp_update_list.add(product_tax_category_display.getText().toString());
                            temp_update_list.add(product_tax_slab_display.getText().toString());
                            double slab = taxSlab(product_tax_slab_display.getText().toString());
                            double tax_amt = amt_to - (100/(slab+100))*amt_to;
                            double new_amt_double_value = tax_amt - (disc_perc/100)*tax_amt;
                            // Tax is split from the edited amount and cut by the new discount, as
                            // in updateQuantity.
                            temp_update_list.add(String.format("%.2f", new_amt_double_value));

                            temp_update_list.add(item_shop_product_code.getText().toString());
                            // Discount, quantity and rate are stored as typed, not reformatted.
                            temp_update_list.add(product_disc.getText().toString());



                        }catch (Exception ex){

                        }


                        // If the block above stopped partway, the row stored here holds only the
                        // entries added before that point, and the total update below then fails
                        // its index reads and is skipped.
                        mData.set(position,temp_update_list);
                        notifyItemChanged(position);

                            try{

                                double new_amt_double_value = Double.parseDouble(mData.get(position).get(1)) * Double.parseDouble(mData.get(position).get(2));
                                double new_amt_double_value1 = new_amt_double_value -(Double.parseDouble(mData.get(position).get(8))/100)*new_amt_double_value ;
                                // Example: stored qty 2, rate 50, discount 10 counts as 90; saving
                                // qty 2, rate 60, discount 0 gives 120, so the total rises by 30.
                                calculateBill(new_amt_double_value1,old_amt_double_value,"edit");
                            }catch(Exception ex){
                            }


                        // The keyboard is hidden through the save button's window, then the popup
                        // closes; both happen only on a valid save.
                        hideKeybord(arg0);


                        popupWindow.dismiss();
                    }

                }
            });
            // The progress dialog ignores outside taps and stays up until the reply or error
            // arrives.
            userDetails = new SharedPreferencesUserDetails(context);
            final String shop_id = userDetails.getShopId();
            dialog = new ProgressDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage("Processing...");
            dialog.show();
            String url = userDetails.getDomain() + "api/check-mspstatus";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String resdata = jsonResponse.getString("resdata");
                        // A resdata of "1" disables the rate and discount fields so only quantity
                        // and name can change; any other value enables them. Until the reply
                        // arrives the fields stay as the layout set them.
                        if (resdata.equals("1")) {
                            product_rate.setFocusable(false);
                            product_rate.setClickable(false);
                            product_rate.setEnabled(false);
                            product_disc.setFocusable(false);
                            product_disc.setClickable(false);
                            product_disc.setEnabled(false);

                        } else {
                            product_rate.setFocusable(true);
                            product_rate.setClickable(true);
                            product_rate.setEnabled(true);
                            product_disc.setFocusable(true);
                            product_disc.setClickable(true);
                            product_disc.setEnabled(true);
                        }
                        dialog.dismiss();

                    } catch (JSONException e) {
                        // A missing resdata key or a malformed body only logs and closes the
                        // dialog; the fields keep their current state.
                        Log.e("TAG","JSONException: " + e.getMessage());
                        e.printStackTrace();
                        dialog.dismiss();
                    }  catch (NullPointerException ex){
                        Log.e("TAG","NullPointerException: " + ex.getMessage());
                        dialog.dismiss();
                    }


                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Somethings went worng!!! ",Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }

            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Posted as form parameters, with the shop id read when the popup opened.
                    Map<String, String> MyData = new HashMap<>();
                    MyData.put("shop_id",shop_id);
                    return MyData;
                }
            };
            RequestQueue MyRequestQueue = FetchData.requestQueue(context);
            MyRequestQueue.add(stringRequest);
            // Volley retry policy: timeout 0 ms, one retry, backoff multiplier 1.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));




        }

        /**
         * Hides the soft keyboard attached to the given view's window; any failure only logs.
         */
        void hideKeybord(View v){
            try {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }catch (Exception ex){
                Log.e(VolleyLog.TAG, "Exception: " + ex.getMessage());
            }
        }

    }

    /**
     * Adds one product row, or merges it into the row with the same product id by adding the
     * quantities; either way the bill total is adjusted through calculateBill.
     */
    public void addDataToRecycler(ArrayList<String> addData) {
        Log.e(VolleyLog.TAG, "DataSet: " + addData);

        // A null or blank discount becomes "0.00" so the amount formulas can parse it; a row of
        // eight or fewer entries is left as it is.
        if (addData.size() > 8 && (addData.get(8) == null || addData.get(8).trim().isEmpty())) {
            addData.set(8, "0.00");
        }

        // The product id at position 3 is the merge key.
        int index = existsInDataset(addData.get(3));

        if(index != -1){

            ArrayList<String> temp_update_list = new ArrayList<String>();
            // The merged row keeps the existing row's name, rate, ids, tax fields, code and
            // discount; only the incoming quantity is used, added to the stored one.
            temp_update_list.add(mData.get(index).get(0)); //set name at position 1

            try{
                double qty_new = Double.parseDouble(addData.get(1)) + Double.parseDouble(mData.get(index).get(1));
                temp_update_list.add(String.format("%.3f",qty_new)); // set qty at position 2
                temp_update_list.add(mData.get(index).get(2));

                double parseDouble = Double.parseDouble(mData.get(index).get(1));
                double old_amt_double_values = (parseDouble) * Double.parseDouble(mData.get(index).get(2));
                // Example: an existing row with qty 2, rate 50 and discount 10 has an old amount
                // of 90.
                double old_amt_double_value = old_amt_double_values - (Double.parseDouble(mData.get(index).get(8))/100)*old_amt_double_values ;

                // This amount multiplies the summed quantity by the row's own rate at index 2, which
                // the row keeps.
                double amt_to = Double.parseDouble(String.format("%.2f",qty_new * Double.parseDouble(mData.get(index).get(2)))) ;
                temp_update_list.add(mData.get(index).get(3));
                temp_update_list.add(mData.get(index).get(4));
                temp_update_list.add(mData.get(index).get(5));
                double slab = taxSlab(mData.get(index).get(5));
                // Tax split of the merged amount, stored with no discount step: qty 3 at rate 50
                // and slab 18 gives 150 − 127.12 = 22.88.
                double tax_amt = amt_to - (100/(slab+100))*amt_to;
                temp_update_list.add(String.format("%.2f",tax_amt));

                temp_update_list.add(mData.get(index).get(7));
                temp_update_list.add(mData.get(index).get(8));

                mData.set(index,temp_update_list);

                Log.e(VolleyLog.TAG, "Adapter sending199: " + mData);

                notifyItemChanged(index);

                updateProductCount();

                double new_amt_double_value = Double.parseDouble(mData.get(index).get(1)) * Double.parseDouble(mData.get(index).get(2));
                double new_amt_double_value1 = new_amt_double_value -(Double.parseDouble(mData.get(index).get(8))/100)*new_amt_double_value;
                // Continuing the example, the new amount 3 × 50 less 10% is 135, so the edit
                // raises the total by 45.
                calculateBill(new_amt_double_value1,old_amt_double_value,"edit");

            }catch (Exception ex){
                Toast.makeText(context, "Unable to update item total", Toast.LENGTH_SHORT).show();
            }


        }else{
            // New rows go to the top, and the row is added before its numbers are parsed, so a bad
            // number only skips the total update and shows the toast.
            mData.add(0, addData);
            notifyDataSetChanged();
            updateProductCount();
            Log.e(VolleyLog.TAG, "Dataset_add: " + mData);
            try{
                double parseDouble = Double.parseDouble(addData.get(1));
                double amt_double_value = parseDouble * Double.parseDouble(addData.get(2));
                double new_amt_double_value1 = amt_double_value -(Double.parseDouble(addData.get(8))/100)*amt_double_value;


                calculateBill(new_amt_double_value1,0,"add");
            }catch (Exception ex){
                Toast.makeText(context, "Unable to add item total", Toast.LENGTH_SHORT).show();
            }

        }
    }

    // A product with no tax slab set, whose row holds no number there, is taxed at 0.
    private static double taxSlab(String slab) {
        // Parses the slab text; the fallback below also covers any text that is not a number.
        try {
            return Double.parseDouble(slab);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void clearAllData(){
        final int size = mData.size(); // Capture the size before clearing
        mData.clear();
        notifyItemRangeRemoved(0, size); // Use the captured size

        // The total view, the stored total and the listener are all reset to zero, then the
        // listener gets the now-empty list.
        if(bill_total_text_view != null){
            bill_total_text_view.setText("0.00");
        }
        billTotalAmount = 0;
        mListener.sendFragmentData("0.00");
        mListener.sendData(mData);
        updateProductCount();
    }

    //update the total product count when add or delete happens
    private void updateProductCount(){
        // The count is the number of rows, not the sum of their quantities.
        if(product_count_text_view != null)
            product_count_text_view.setText(mData.size() + " : Products");
    }


    /**
     * "add" adds bill_value, "subtract" takes it away, and "edit" takes away old_amt and adds
     * bill_value; any other string changes nothing. Each case then shows the total with two
     * decimals and sends it and mData to the listener.
     */
    private void calculateBill(double bill_value, double old_amt , String operation){

        switch (operation){

            case "add":
                try{
                    // The stored total changes before the view is set, so a failure in the display
                    // steps leaves the new total in place.
                    billTotalAmount += bill_value;
                    bill_total_text_view.setText(String.format("%.2f",billTotalAmount));
                    mListener.sendFragmentData(String.format("%.2f",billTotalAmount));
                    mListener.sendData(mData);

                }catch (Exception ex){
                    Toast.makeText(context,"Error: Bill Amount is Invalid",Toast.LENGTH_SHORT).show();
                }
                break;

            case "subtract":
                try{
                    double tempBillAmount = billTotalAmount - bill_value;
                    // Results under 0.01, negatives included, become 0, e.g. 90 − 90.004 shows
                    // 0.00 rather than -0.00.
                    if(tempBillAmount<0.01)
                        tempBillAmount = 0;
                    billTotalAmount = tempBillAmount;
                    bill_total_text_view.setText(String.format("%.2f", billTotalAmount));
                    mListener.sendFragmentData(String.format("%.2f", billTotalAmount));
                    mListener.sendData(mData);


                }catch (Exception ex){
                    Toast.makeText(context,"Error updating total",Toast.LENGTH_SHORT).show();
                }
                break;

            case "edit":
                // An edit whose old amount is below zero leaves the total untouched. A row at 100%
                // discount has an old amount of zero, and its new amount is still added.
                if(old_amt >= 0){
                    try{

                        double tempBillAmount = billTotalAmount - old_amt;

                        // The clamp comes before the new amount is added: a total of 50 with old
                        // 90 and new 135 gives 0 + 135 = 135, not 95.
                        if(tempBillAmount < 0)
                            tempBillAmount = 0;

                        tempBillAmount += bill_value;

                        billTotalAmount = tempBillAmount;

                        bill_total_text_view.setText(String.format("%.2f",billTotalAmount));
                        mListener.sendFragmentData(String.format("%.2f",billTotalAmount));
                        mListener.sendData(mData);
                    }catch (Exception ex){
                        Toast.makeText(context,"Error: Bill Amount is Invalid",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }

}
