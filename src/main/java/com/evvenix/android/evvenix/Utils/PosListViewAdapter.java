/*
 * Fills a list with one radio-button row per shop and opens POS_Home when a row is checked. The
 * row's position picks a name from shop_name and an id from shop_id. The id is parked in a
 * TextView on the row, and the check listener reads it back to pass as the "shop_id" extra.
 */
package com.evvenix.android.evvenix.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvenix.android.evvenix.POS_Home;
import com.evvenix.android.pos.R;

import java.util.ArrayList;

public class PosListViewAdapter extends ArrayAdapter<String> {
    Context context;
    ArrayList<String> shop_name;
    ArrayList<String> shop_id;
    ArrayList<String> shop_uid;

    /**
     * shop_name backs the adapter and sets the row count, so shop_id needs at least as many
     * entries in the same order, or get(position) in getView throws IndexOutOfBoundsException.
     */
    public PosListViewAdapter(Activity context,ArrayList<String>shop_name,ArrayList<String>shop_id) {
        super(context, R.layout.custom_pos_shop_list, shop_name);
        this.context = context;
        this.shop_name=shop_name;
        this.shop_id=shop_id;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; the recycled view argument is ignored.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.custom_pos_shop_list, null, true);

        TextView pos_shop_id =  rowView.findViewById(R.id.pos_shop_id);
        final RadioButton pos_radio_button1 = rowView.findViewById(R.id.pos_radio_button1);

        pos_shop_id.setText(shop_id.get(position));
        pos_radio_button1.setText(shop_name.get(position));

        pos_radio_button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Unchecking below fires this listener again with isChecked false, which this
                // branch skips, so each tap starts one activity.
                if (isChecked){
                    Intent new_intent = new Intent(context, POS_Home.class);
                    new_intent.putExtra("shop_id",pos_shop_id.getText().toString());
                    // Uncheck so the row can be selected again after returning
                    pos_radio_button1.setChecked(false);
                    context.startActivity(new_intent);
                }
            }
        });

        return rowView;
    }


};
