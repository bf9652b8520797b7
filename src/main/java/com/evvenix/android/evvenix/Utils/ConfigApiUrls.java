/*
 * Holds the backend endpoint addresses as constants, each built by appending an "/api/.../" path
 * to domainName. All of them are static finals computed once, when the class is first loaded. The
 * "pos.domain" system property must therefore be set before any of them is read, and a later
 * change to the property leaves them unchanged.
 */
package com.evvenix.android.evvenix.Utils;

public class ConfigApiUrls {

    /**
     * The backend's address, from the system property "pos.domain", https://www.posapp.example
     * when it is not set. No trailing slash here, because every path below starts with "/" and
     * ends with "/".
     */
    public static final String domainName = System.getProperty("pos.domain", "https://www.posapp.example");

    public static final String pos_shop_list = domainName + "/api/pos_shop_list/";
    public static final String generate_finedine = domainName + "/api/generate-finedine/";
    public static final String get_finedine_order = domainName + "/api/get-finedine-order/";
    public static final String purchase_stock_auto_sugg = domainName + "/api/purchase-stock-auto-sugg/";
    public static final String pos_product_details_item_name = domainName + "/api/pos_product_details_item_name/";
    public static final String pos_product_details_barcode = domainName + "/api/pos_product_details_barcode/";
    public static final String pos_payment_modes = domainName + "/api/pos_payment_modes/";
    public static final String pos_shop_details = domainName + "/api/pos_shop_details/";
    public static final String pos_existing_customer = domainName + "/api/pos_existing_customer/";
    public static final String pos_save_order = domainName + "/api/pos_save_order/";
    public static final String pos_history_search = domainName + "/api/pos_history_search/";
    public static final String pos_display_status = domainName + "/api/pos-display-status/";
    public static final String print_pos_invoice = domainName + "/api/print-pos-invoice/";
    /**
     * Resolves to the same address as generate_finedine, so both names reach one endpoint.
     */
    public static final String save_kot_fine_dining = domainName + "/api/generate-finedine/";
    public static final String update_finedine_item_status = domainName+ "/api/update-finedine-item-status/";
}
