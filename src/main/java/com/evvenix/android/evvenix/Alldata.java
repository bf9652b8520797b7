/*
 * Plain holder for one entry's nine values, each kept as a String and read or written through its
 * own getter and setter, with no checks or conversion in between.
 */
package com.evvenix.android.evvenix;

/**
 * One cash-book entry (an advance received) as the adjust-payment-receipt search returns it.
 */
public class Alldata {

    /**
     * Amounts and dates stay text exactly as they were set, and nothing here parses them, so a
     * caller that sums amounts or orders by date must convert them itself; a field never set reads
     * back as null.
     */
    private String name, mobile, reference, amount, purpose, posinvoiceno, txid, date, modeofpayment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getPosinvoiceno() {
        return posinvoiceno;
    }

    public void setPosinvoiceno(String posinvoiceno) {
        this.posinvoiceno = posinvoiceno;
    }

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getModeofpayment() {
        return modeofpayment;
    }

    public void setModeofpayment(String modeofpayment) {
        this.modeofpayment = modeofpayment;
    }
}
