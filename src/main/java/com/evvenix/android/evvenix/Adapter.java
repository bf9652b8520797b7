/*
 * Shows a list of Alldata records as rows and keeps a separate selection list, mData1, built from
 * rows whose check box the user taps. Each row binds text fields from one record; the check box
 * appears only on records without a POS invoice number. A tap packs the record into a list of
 * strings and hands it to addDataToRecycler1, which adds or removes it. addDataToRecycler2
 * replaces the whole selection with one entry. Every change ends with mListener.sendData1(mData1),
 * so the listener always receives the current selection.
 */
package com.evvenix.android.evvenix;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenix.android.evvenix.Interface.InteractWithFragmentInterface;
import com.evvenix.android.pos.R;

import java.util.ArrayList;
import java.util.List;

public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

    List<Alldata> alldataList;
    LayoutInflater inflater;
    Context ctx;
    Integer countList;
    /**
     * Selection entries, newest first: each is a string list with the entry type at index 0 and
     * the transaction id at index 2, which the two lookup methods below depend on.
     */
    private ArrayList<ArrayList<String>> mData1 ;
    /**
     * Receives mData1 after each add, remove or replace, through sendData1.
     */
    InteractWithFragmentInterface mListener;

    public Adapter(Context context, List<Alldata> alldataList, InteractWithFragmentInterface mlistener) {
        this.inflater = LayoutInflater.from(context);
        this.alldataList = alldataList;
        this.ctx = context;
        this.mData1 = new ArrayList<>();
        this.mListener  = mlistener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; every row then gets
        // the grey background.
        View v = inflater.inflate(R.layout.table_layout1,parent,false);
        v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorGrey));
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Alldata alldata = alldataList.get(position);
        String mob = "";
        holder.cab_name.setText(alldata.getName());
        holder.cab_purpose.setText(alldata.getPurpose());
        holder.cab_amount.setText(alldata.getAmount());
        holder.cab_modeofpayment.setText(alldata.getModeofpayment());
        holder.cab_invoiceno.setText(alldata.getPosinvoiceno());
        holder.cab_id.setText(alldata.getTxid());
        holder.cab_date.setText(alldata.getDate());
        // A null mobile, the literal text "null" or an empty string all show as a blank field.
        if(alldata.getMobile() != null && !alldata.getMobile().equals("null") && !alldata.getMobile().equals("")){
            mob = alldata.getMobile();
        }
        holder.cab_mob.setText(mob);
        String reference = "";
        if(!alldata.getReference().equals("null") && !alldata.getReference().equals("")){
            reference = alldata.getReference();
        }
        holder.cab_reference.setText(reference);
        // Records that already carry a POS invoice number cannot be selected, so their check box
        // is removed from the layout; all others show it.
        if(!alldata.getPosinvoiceno().equals("null") && !alldata.getPosinvoiceno().equals("")) {
            holder.choose_cab_record.setVisibility(View.GONE);
        }else{
            holder.choose_cab_record.setVisibility(View.VISIBLE);
        }
        // A recycled row shows its own record's tick.
        holder.choose_cab_record.setChecked(existsInDataset(alldata.getTxid()) != -1);
        // Builds a 10-element entry: type "check_box_entry", amount, txid, name, mobile, purpose,
        // reference, date, mode of payment and shop id "0", in that order, so index 2 holds the
        // txid used for matching.
        holder.choose_cab_record.setOnClickListener(view -> {
            ArrayList<String> single_item = new ArrayList<>();
            String enteryType = "check_box_entry";
            String shopid = "0";
            single_item.add(enteryType);
            single_item.add(alldata.getAmount());//1
            single_item.add(alldata.getTxid()); //2
            single_item.add(alldata.getName());//3
            single_item.add(alldata.getMobile());//4
            single_item.add(alldata.getPurpose());//5
            single_item.add(alldata.getReference()); //6
            single_item.add(alldata.getDate());
            single_item.add(alldata.getModeofpayment());
            single_item.add(shopid);
            addDataToRecycler1(single_item);
        });
    }

    @Override
    public int getItemCount() {
        return alldataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView cab_id,cab_date,cab_name,cab_mob,cab_purpose,cab_reference,cab_amount, cab_modeofpayment, cab_invoiceno;
        public CheckBox choose_cab_record;

        public ViewHolder(View itemView) {
            super(itemView);
            cab_name = itemView.findViewById(R.id.his_cab_name);
            cab_mob = itemView.findViewById(R.id.his_cab_mobile);
            cab_reference = itemView.findViewById(R.id.his_cab_reference);
            cab_amount=itemView.findViewById(R.id.his_cab_amount);
            choose_cab_record = itemView.findViewById(R.id.his_cab_choose_amt);
            cab_id=itemView.findViewById(R.id.his_cab_txid);
            cab_purpose=itemView.findViewById(R.id.his_cab_purpose);
            cab_date=itemView.findViewById(R.id.his_cab_date);
            cab_modeofpayment=itemView.findViewById(R.id.txn_cab_modeofpayment);
            cab_invoiceno=itemView.findViewById(R.id.txn_cab_invoiceno);
        }
    }

    /**
     * Returns the index in mData1 of the first entry whose txid (index 2) equals value, or -1 when
     * none matches or value is empty; entries with a null txid are skipped.
     */
    public int existsInDataset(String value){
        int i = -1;
        // An empty regex matches only the empty string, so an empty id is never searched.
        if(!value.matches("")) {
            for (ArrayList<String> item : mData1)
            {
                if (item.get(2) == null) continue;//get(2) : txn id
                if (item.get(2).equals(value))
                {
                    i = mData1.indexOf(item);
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Same search as existsInDataset but on the entry type at index 0, e.g. "check_box_entry" or
     * "add_manually_data".
     */
    public int checkAdjustType(String value){
        int i = -1;
        if(!value.matches("")) {
            for (ArrayList<String> item : mData1)
            {
                if (item.get(0) == null) continue;//get(0) : other or check(adjust) type
                if (item.get(0).equals(value))
                {
                    i = mData1.indexOf(item);
                    break;
                }
            }
        }
        return i;
    }

    public void addDataToRecycler1(ArrayList<String> addData)
    {
        // If any manually added entry is present, the selection is emptied and holds only this
        // entry; otherwise the tap toggles this txid.
        int i =  checkAdjustType("add_manually_data");
        if(i != -1) {
            if(mData1.size()>0) {
                clearAllData1();
            }
            mData1.add(0,addData);
            mListener.sendData1(mData1);
        }else{
            // Toggle example: tapping A then B gives [B, A]; tapping A again removes it and leaves
            // [B].
            i = existsInDataset(addData.get(2));
            Log.e("TAG", "i  123 : "+i);
            if(i != -1){
                mData1.remove(i);
            }else{
                mData1.add(0,addData);
            }
            Log.e("TAG", "mData1: "+mData1);
            mListener.sendData1(mData1);
        }
    }

    /**
     * Whichever branch runs, mData1 is emptied and then holds only addData before the listener is
     * told.
     */
    public void addDataToRecycler2(ArrayList<String> addData)
    {
        Log.e("TAG", "mData1: "+mData1);
        int j =  checkAdjustType("check_box_entry");
        if(j != -1){
            if(mData1.size()>=0) {
                clearAllData1();
            }
            mData1.add(0,addData);
            mListener.sendData1(mData1);
        }else{
            if(mData1.size()>=0) {
                clearAllData1();
            }
            Log.e("TAG", "i  mData1 : "+mData1);
            mData1.add(0,addData);
            Log.e("TAG", "mData1: "+mData1);
            mListener.sendData1(mData1);
        }
    }

    /**
     * Empties the selection without calling the listener; callers send the update themselves.
     */
    public void clearAllData1()
    {
        this.mData1.clear();
    }
}
