// Stand-in for the POS backend, whose server cannot be had here (README: "Stand-ins"). One small
// HTTP server on 127.0.0.1 that serves every endpoint the app calls. It keeps its own seed data
// (users, shops, products, customers, payment modes, cash-book entries), stores the orders and KOTs
// that the app sends, and computes every answer from that data and the request.
package posbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosBackend {

    private static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat ISO_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat DAY_FIRST = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    private static final SimpleDateFormat DAY_FIRST_TIME = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
    private static final List<String> ITEM_STATUSES = Arrays.asList("preparing", "ready_to_serve", "served", "cancelled");

    private final HttpServer server;
    private final List<JSONObject> users = new ArrayList<>(), shops = new ArrayList<>(), products = new ArrayList<>(),
            customers = new ArrayList<>(), cashBook = new ArrayList<>(), orders = new ArrayList<>(), kots = new ArrayList<>();
    private int nextOrderId = 1001, nextKotId = 1, nextCashBookId = 601;

    /** Starts the server on 127.0.0.1 at the given port, 0 for any free one. */
    public static PosBackend start(int port) throws IOException {
        return new PosBackend(port);
    }

    private PosBackend(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "pos-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The address to give the app as pos.domain. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void seed() {
        try {
            users.add(user("11", "cashier@spicegarden.test", "cash123", "Ravi Kumar", "RAVI01", "Shop Cashier", "101", "101"));
            users.add(user("12", "admin@mangomart.test", "admin123", "Meena Iyer", "MEENA02", "Shop Admin", "102", "102"));
            users.add(user("13", "owner@shops.test", "owner123", "Arjun Rao", "ARJUN03", "Shop Owner", "", "101,102"));
            shops.add(shop("101", "Spice Garden", "1", "1", "1", "0", "1", "<p>Goods once sold will not be taken back.</p>", "Cash,Card,UPI"));
            shops.add(shop("102", "Mango Mart", "0", "0", "0", "1", "0", "", "Cash"));
            // A new stall whose record has no address yet and no payment modes set up.
            users.add(user("14", "cashier@teastall.test", "chai#100%", "Kiran Das", "KIRAN04", "Shop Cashier", "103", "103"));
            JSONObject stall = shop("103", "Tea Stall", "0", "0", "1", "0", "1", "", "");
            for (String key : new String[]{"door_no_value", "address_value", "locality_value", "city_id_value", "shop_state_id_value", "country_id_value", "pin_code_number_value"}) stall.remove(key);
            shops.add(stall);
            products.add(product("201", "101", "Masala Tea", "Tata", "20.00", "cgst_sgst", "5", "MT01", "8901001"));
            products.add(product("202", "101", "Paneer Tikka", "Half", "236.00", "cgst_sgst", "18", "PT01", "8901002"));
            products.add(product("203", "101", "Mineral Water", "Bisleri", "20.00", "no_tax", "0", "MW01", "8901003"));
            products.add(product("204", "101", "Chocolate Cake", "Amul", "118.00", "igst", "18", "CC01", "8901004"));
            products.add(product("206", "101", "Masala Dosa", "Plain", "90.00", "cgst_sgst", "5", "MD01", "8901005"));
            products.add(product("207", "101", "Paper Napkins", "Tissue", "10.00", "no_tax", "", "PN01", "8901006"));
            products.add(product("205", "102", "Basmati Rice", "India Gate", "120.00", "cgst_sgst", "5", "BR01", "8902001"));
            customers.add(new JSONObject().put("shop_id", "101").put("user_mobile", "9876543210").put("user_name", "Anita Sharma")
                    .put("user_mail", "anita@mail.test").put("user_address1", "12 MG Road").put("user_xtag_uname", "ANITA")
                    .put("user_buyer_gst", "29ABCDE1234F1Z5"));
            cashBook.add(cashBookEntry("501", "101", "Anita Sharma", "9876543210", "ADV-1", "100.00", "Birthday order", daysAgo(2), "Cash"));
            cashBook.add(cashBookEntry("502", "101", "Anita Sharma", "9876543210", "ADV-2", "50.00", "Cake order", daysAgo(1), "UPI"));
            cashBook.add(cashBookEntry("503", "101", "Rahul Verma", "9123456780", "ADV-3", "200.00", "Party booking", daysAgo(3), "Cash"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject user(String uid, String mail, String password, String name, String xtag, String type, String shopId, String shopIds) throws JSONException {
        return new JSONObject().put("uid", uid).put("mail", mail).put("password", password).put("name", name).put("xtag", xtag)
                .put("u_type", type).put("fld_agent_shop_id", shopId).put("shop_ids", shopIds).put("mobile", "98450" + uid + "000")
                .put("address1", "1 Market Street").put("locality", "Jayanagar").put("city", "Bengaluru").put("pin", "560041")
                .put("state", "Karnataka").put("country", "India");
    }

    private static JSONObject shop(String id, String title, String displayQsr, String displayFd, String allowDiscount, String mspLock, String canTax, String notes, String paymentModes) throws JSONException {
        return new JSONObject().put("shop_id", id).put("title", title).put("seller_id", "S" + id)
                .put("shop_mobile_number_value", "08041" + id + "00").put("gstnumber_value", "29AAACS" + id + "0Z1")
                .put("can_tax", canTax).put("door_no_value", id).put("address_value", "Market Road")
                .put("locality_value", "Jayanagar").put("city_id_value", "Bengaluru").put("shop_state_id_value", "Karnataka")
                .put("country_id_value", "India").put("pin_code_number_value", "560041").put("display_qsr", displayQsr)
                .put("display_fd", displayFd).put("allow_discount", allowDiscount).put("msp_lock", mspLock).put("invoice_notes", notes)
                .put("payment_modes", paymentModes);
    }

    private static JSONObject product(String id, String shopId, String name, String brand, String price, String taxType, String taxValue, String code, String barcode) throws JSONException {
        return new JSONObject().put("product_id", id).put("shop_id", shopId).put("product_name", name).put("product_brand", brand)
                .put("product_price", price).put("tax_type", taxType).put("tax_value", taxValue).put("shop_product_code", code)
                .put("barcode", barcode);
    }

    private static JSONObject cashBookEntry(String id, String shopId, String name, String mobile, String reference, String amount, String purpose, String date, String mode) throws JSONException {
        return new JSONObject().put("id", id).put("shop_id", shopId).put("txn_name", name).put("txn_mobile_no", mobile)
                .put("txn_reference", reference).put("txn_amount", amount).put("txn_purpose", purpose)
                .put("txn_payment_receipt_date", date).put("txn_mode_of_payment", mode).put("pos_invoice_no", "");
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return ISO_DATE.format(calendar.getTime());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        String type = "application/json";
        int status = 200;
        try {
            // The app writes some paths with a doubled slash after the host.
            // (the raw text: a path starting "//" would otherwise read as an authority)
            String path = exchange.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/").replaceFirst("^/", "");
            String body = read(exchange.getRequestBody());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded") ? parseForm(body) : new HashMap<>();
            String[] parts = path.split("/", 3);
            String endpoint = parts.length > 1 && parts[0].equals("api") ? parts[1] : "";
            String rest = parts.length > 2 ? parts[2] : "";
            List<String> args = new ArrayList<>();
            for (String segment : rest.split("/")) if (!segment.isEmpty()) args.add(decode(segment));
            switch (endpoint) {
                case "pos_login_authentication": answer = login(args); break;
                case "session-logout-authentication": answer = logout(arg(args, 0)); break;
                case "pos_shop_list": answer = shopList(arg(args, 0)); break;
                case "pos_shop_details": answer = shopDetails(arg(args, 0)); break;
                case "pos-display-status": answer = displayStatus(arg(args, 0)); break;
                case "pos_product_details_item_name": answer = productsByName(arg(args, 0), arg(args, 1), arg(args, 2)); break;
                case "pos_product_details_barcode": answer = productByCode(arg(args, 0), arg(args, 1), arg(args, 2)); break;
                case "pos_existing_customer": answer = existingCustomer(arg(args, 0), arg(args, 1)); break;
                case "pos_payment_modes": answer = paymentModes(args.isEmpty() ? form.get("shop_id") : args.get(0)); break;
                case "pos_history_search": answer = historySearch(new JSONObject(decode(rest))); break;
                case "check-mspstatus": answer = new JSONObject().put("resdata", shopField(form.get("shop_id"), "msp_lock", "0")).toString(); break;
                case "get-shop-details": answer = shopSetting(form.get("shop_id"), form.get("types")); break;
                case "adjust-payment-receipt-mob": answer = cashBookSearch(form); break;
                case "pos_save_order": answer = saveOrder(new JSONObject(body)); break;
                case "print-pos-invoice":
                    answer = printInvoice(form);
                    if (answer.startsWith("<")) type = "text/html";
                    break;
                case "generate-finedine": answer = generateKot(form); break;
                case "get-finedine-order":
                    answer = "get-fine-dining-item-details".equals(form.get("api-type")) ? kotItems(form) : kotList(form);
                    break;
                case "update-finedine-item-status": answer = updateItemStatus(form); break;
                default:
                    status = 404;
                    answer = new JSONObject().put("success", false).put("msg", "Unknown endpoint " + path).toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"success\":false,\"msg\":\"Bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return form;
    }

    private static String arg(List<String> args, int index) {
        return index < args.size() ? args.get(index) : "";
    }

    private static JSONObject find(List<JSONObject> records, String key, String value) {
        for (JSONObject record : records) if (record.optString(key).equals(value)) return record;
        return null;
    }

    private String shopField(String shopId, String key, String fallback) {
        JSONObject shop = find(shops, "shop_id", String.valueOf(shopId));
        return shop == null ? fallback : shop.optString(key, fallback);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // Sign-in, shops and settings

    private String login(List<String> args) throws JSONException {
        String mail = arg(args, 0).replaceFirst("^!", "");
        JSONObject user = null;
        for (JSONObject candidate : users) if (candidate.optString("mail").equalsIgnoreCase(mail)) user = candidate;
        if (user == null || !user.optString("password").equals(arg(args, 1))) {
            return new JSONObject().put("success", "false").put("data", new JSONObject().put("msg", "Invalid Email or Password")).toString();
        }
        JSONObject data = new JSONObject(user.toString());
        data.remove("password");
        data.remove("shop_ids");
        data.put("msg", "Login Successful");
        return new JSONObject().put("success", "true").put("data", data).toString();
    }

    private String logout(String uid) throws JSONException {
        boolean known = find(users, "uid", uid) != null;
        return new JSONObject().put("success", known ? "true" : "false")
                .put("data", new JSONObject().put("msg", known ? "Logged out" : "Unknown user")).toString();
    }

    private String shopList(String uid) throws JSONException {
        JSONObject user = find(users, "uid", uid);
        JSONArray data = new JSONArray();
        if (user != null) {
            for (String shopId : user.optString("shop_ids").split(",")) {
                JSONObject shop = find(shops, "shop_id", shopId);
                if (shop != null) data.put(new JSONObject().put("shop_id", shopId).put("title", shop.optString("title")));
            }
        }
        return new JSONObject().put("success", user != null).put("status", String.valueOf(user != null)).put("data", data).toString();
    }

    private String shopDetails(String shopId) throws JSONException {
        JSONObject shop = find(shops, "shop_id", shopId);
        JSONArray data = new JSONArray();
        if (shop != null) data.put(shop);
        return new JSONObject().put("success", shop != null).put("status", String.valueOf(shop != null)).put("data", data).toString();
    }

    private String displayStatus(String shopId) throws JSONException {
        return new JSONObject().put("success", true).put("data", new JSONObject()
                .put("display_qsr", shopField(shopId, "display_qsr", "0")).put("display_fd", shopField(shopId, "display_fd", "0"))).toString();
    }

    private String shopSetting(String shopId, String types) throws JSONException {
        String value = "allow_discount".equals(types) ? shopField(shopId, "allow_discount", "0")
                : "return_invoice_notes".equals(types) ? shopField(shopId, "invoice_notes", "") : "";
        return new JSONObject().put("resdata", value).toString();
    }

    private String paymentModes(String shopId) throws JSONException {
        boolean known = find(shops, "shop_id", String.valueOf(shopId)) != null;
        JSONArray modes = new JSONArray();
        if (known) for (String mode : shopField(shopId, "payment_modes", "").split(",")) if (!mode.isEmpty()) modes.put(mode);
        return new JSONObject().put("success", known ? "success" : "failure").put("data", modes).toString();
    }

    // Products and customers

    private JSONObject productAnswer(JSONObject product, String canTax) throws JSONException {
        boolean taxed = "1".equals(canTax);
        return new JSONObject().put("product_id", product.optString("product_id")).put("product_name", product.optString("product_name"))
                .put("product_brand", product.optString("product_brand")).put("product_price", product.optString("product_price"))
                .put("tax_type", taxed ? product.optString("tax_type") : "no_tax").put("tax_value", taxed ? product.optString("tax_value") : "0")
                .put("shop_product_code", product.optString("shop_product_code"));
    }

    private String productsByName(String shopId, String word, String canTax) throws JSONException {
        JSONArray matches = new JSONArray();
        for (JSONObject product : products) {
            if (product.optString("shop_id").equals(shopId) && !word.trim().isEmpty()
                    && product.optString("product_name").toLowerCase(Locale.US).contains(word.trim().toLowerCase(Locale.US))) {
                matches.put(productAnswer(product, canTax));
            }
        }
        return matches.toString();
    }

    private String productByCode(String shopId, String code, String canTax) throws JSONException {
        for (JSONObject product : products) {
            if (product.optString("shop_id").equals(shopId) && (product.optString("barcode").equalsIgnoreCase(code.trim())
                    || product.optString("shop_product_code").equalsIgnoreCase(code.trim()))) {
                return productAnswer(product, canTax).toString();
            }
        }
        return new JSONObject().put("failure", "Product does not exists in Shop").toString();
    }

    private String existingCustomer(String shopId, String mobile) throws JSONException {
        for (JSONObject customer : customers) {
            if (customer.optString("shop_id").equals(shopId) && customer.optString("user_mobile").equals(mobile)) {
                return new JSONObject().put("success", "true").put("data", customer).toString();
            }
        }
        return new JSONObject().put("success", "false").put("data", new JSONObject()).toString();
    }

    // Advance receipts

    private String cashBookSearch(Map<String, String> form) throws JSONException, ParseException {
        String mobile = form.getOrDefault("userMob", "").trim(), name = form.getOrDefault("userName", "").trim().toLowerCase(Locale.US),
                reference = form.getOrDefault("userReference", "").trim().toLowerCase(Locale.US);
        String from = form.getOrDefault("search_from_date", ""), to = form.getOrDefault("search_to_date", "");
        JSONArray data = new JSONArray();
        if (!(mobile.isEmpty() && name.isEmpty() && reference.isEmpty())) {
            for (JSONObject entry : cashBook) {
                String day = entry.optString("txn_payment_receipt_date");
                if (entry.optString("shop_id").equals(form.get("shopid"))
                        && (mobile.isEmpty() || entry.optString("txn_mobile_no").contains(mobile))
                        && (name.isEmpty() || entry.optString("txn_name").toLowerCase(Locale.US).contains(name))
                        && (reference.isEmpty() || entry.optString("txn_reference").toLowerCase(Locale.US).contains(reference))
                        && (from.isEmpty() || day.compareTo(ISO_DATE.format(DAY_FIRST.parse(from))) >= 0)
                        && (to.isEmpty() || day.compareTo(ISO_DATE.format(DAY_FIRST.parse(to))) <= 0)) {
                    data.put(entry);
                }
            }
        }
        return new JSONObject().put("success", String.valueOf(data.length() > 0)).put("data", data).toString();
    }

    // Orders

    private String refuse(String message) throws JSONException {
        return new JSONObject().put("order_status", "failure").put("msg", message).toString();
    }

    private String saveOrder(JSONObject request) throws JSONException {
        JSONArray rows = request.optJSONArray("product_input_data"), customer = request.optJSONArray("customer_input_data"),
                shopInput = request.optJSONArray("shop_input_data"), advances = request.optJSONArray("adv_rcv_json");
        JSONObject shop = shopInput == null ? null : find(shops, "shop_id", shopInput.optString(1));
        if (shop == null) return refuse("Unknown shop");
        if (rows == null || rows.length() == 0) return refuse("No products in the bill");
        String shopId = shop.optString("shop_id");
        List<JSONObject> usedEntries = new ArrayList<>();
        for (int i = 0; advances != null && i < advances.length(); i++) {
            JSONArray advance = advances.getJSONArray(i);
            if ("check_box_entry".equals(advance.optString(0))) {
                JSONObject entry = find(cashBook, "id", advance.optString(2));
                if (entry == null || !entry.optString("shop_id").equals(shopId)) return refuse("Unknown advance receipt");
                if (!entry.optString("pos_invoice_no").isEmpty()) return refuse("Advance already adjusted");
                usedEntries.add(entry);
            }
        }
        List<JSONObject> billedKots = new ArrayList<>();
        if ("fine-dining".equals(request.optString("finedine_status"))) {
            for (String kotId : request.optString("kot_ids").split(",")) {
                if (kotId.trim().isEmpty()) continue;
                JSONObject kot = find(kots, "kot_id", kotId.trim());
                if (kot == null || !kot.optString("shop_id").equals(shopId)) return refuse("Unknown KOT");
                if ("1".equals(kot.optString("status"))) return refuse("KOT already billed");
                billedKots.add(kot);
            }
        }

        JSONArray lines = new JSONArray();
        double total = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            double qty = number(row.optString(1)), rate = number(row.optString(2)), discPer = number(row.optString(8));
            if (qty <= 0 || rate <= 0) return refuse("Invalid product " + row.optString(0));
            double amount = qty * rate, discount = amount * discPer / 100;
            total += amount - discount;
            lines.put(new JSONObject().put("product_id", row.optString(3)).put("product_name", row.optString(0))
                    .put("shop_productcode", row.optString(7)).put("product_price", money(rate)).put("product_quantity", row.optString(1))
                    .put("disc_percentage", money(discPer)).put("discount_amount", money(discount)).put("product_amount", money(amount - discount))
                    .put("tax_type", row.optString(4)).put("tax_value", row.optString(5)).put("tax_amount", row.optString(6)));
        }
        double discount = number(customer == null ? "" : customer.optString(8));
        int orderId = nextOrderId++;
        long count = orders.stream().filter(o -> o.optString("shop_id").equals(shopId)).count() + 1;
        String invoiceNumber = "INV" + shopId + "-" + String.format(Locale.US, "%04d", count);
        Date now = new Date();
        JSONArray advanceLines = new JSONArray();
        double advanceTotal = 0;
        for (int i = 0; advances != null && i < advances.length(); i++) {
            JSONArray advance = advances.getJSONArray(i);
            advanceTotal += number(advance.optString(1));
            advanceLines.put(new JSONObject().put("old_txn_amount", money(number(advance.optString(1)))).put("txn_name", advance.optString(3)));
            if ("add_manually_data".equals(advance.optString(0))) {
                // An advance taken at the counter joins the cash book, already adjusted.
                cashBook.add(cashBookEntry(String.valueOf(nextCashBookId++), shopId, advance.optString(3), advance.optString(4),
                        advance.optString(6), money(number(advance.optString(1))), advance.optString(5), ISO_DATE.format(now), advance.optString(8))
                        .put("pos_invoice_no", invoiceNumber));
            }
        }
        for (JSONObject entry : usedEntries) entry.put("pos_invoice_no", invoiceNumber);
        for (JSONObject kot : billedKots) kot.put("status", "1").put("pos_invoice_no", invoiceNumber);

        JSONObject order = new JSONObject().put("orderid", String.valueOf(orderId)).put("shop_id", shopId).put("invoice_number", invoiceNumber)
                .put("OrderCode", "ORD" + orderId).put("datetime", DATE_TIME.format(now)).put("name", customer == null ? "" : customer.optString(1))
                .put("mob_no", customer == null ? "" : customer.optString(0)).put("mail", customer == null ? "" : customer.optString(2))
                .put("address1", customer == null ? "" : customer.optString(3)).put("payment_mode", customer == null ? "" : customer.optString(4))
                .put("delivery", customer == null ? "" : customer.optString(5)).put("buyer_gst", customer == null ? "" : customer.optString(7))
                .put("total_amt", money(total)).put("discount", money(discount)).put("grand_total_amt", money(total - discount))
                .put("advance_amt", money(advanceTotal)).put("net_payable", money(total - discount - advanceTotal))
                .put("qsr_status", request.optInt("qsr_status", 0)).put("finedine_status", request.optString("finedine_status"))
                .put("kot_ids", request.optString("kot_ids")).put("user_id", shopInput.optString(4)).put("products", lines)
                .put("advances", advanceLines).put("notes", shop.optString("invoice_notes"));
        orders.add(order);
        return new JSONObject().put("order_status", "success").put("order_id", String.valueOf(orderId)).put("invoice_number", invoiceNumber)
                .put("order_code", order.getString("OrderCode")).put("bill_date", DAY_FIRST_TIME.format(now)).toString();
    }

    private String historySearch(JSONObject search) throws JSONException, ParseException {
        String shopId = search.optString("ShopID"), invoice = search.optString("InvoiceNumber").trim().toLowerCase(Locale.US);
        String start = search.optString("StartDate"), end = search.optString("EndDate");
        String from = start.isEmpty() ? "" : DATE_TIME.format(DAY_FIRST_TIME.parse(start));
        String to = end.isEmpty() ? "" : DATE_TIME.format(DAY_FIRST_TIME.parse(end)).replaceFirst(":00$", ":59");
        JSONObject orderData = new JSONObject(), productData = new JSONObject(), notes = new JSONObject(), advances = new JSONObject();
        int limit = search.optBoolean("FetchLimitedRecords") ? 10 : Integer.MAX_VALUE;
        // Newest first.
        for (int i = orders.size() - 1; i >= 0 && orderData.length() < limit; i--) {
            JSONObject order = orders.get(i);
            String when = order.optString("datetime");
            if (!order.optString("shop_id").equals(shopId)
                    || (!invoice.isEmpty() && !order.optString("invoice_number").toLowerCase(Locale.US).contains(invoice))
                    || (!from.isEmpty() && when.compareTo(from) < 0) || (!to.isEmpty() && when.compareTo(to) > 0)) {
                continue;
            }
            String id = order.optString("orderid");
            JSONObject summary = new JSONObject(order.toString());
            summary.remove("products");
            summary.remove("advances");
            summary.remove("notes");
            orderData.put(id, summary);
            productData.put(id, order.getJSONArray("products"));
            notes.put(id, new JSONArray().put(new JSONObject().put("pos_notes", order.optString("notes"))));
            advances.put(id, order.getJSONArray("advances"));
        }
        return new JSONObject().put("POS_ORDER_DATA", orderData).put("POS_PRODUCT_DATA", productData)
                .put("POS_NOTES", notes).put("POS_ADV_RCV", advances).toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The invoice of a saved order as HTML; with kot=true its kitchen copy. */
    private String printInvoice(Map<String, String> form) throws JSONException {
        JSONObject order = find(orders, "orderid", String.valueOf(form.get("ordr_id")));
        if (order == null) return new JSONObject().put("success", false).put("msg", "Order not found").toString();
        JSONObject shop = find(shops, "shop_id", order.optString("shop_id"));
        boolean kot = "true".equals(form.get("kot"));
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(order.optString("invoice_number")))
                .append("</title></head><body><h2>").append(escape(shop.optString("title"))).append("</h2><p>")
                .append(escape(shop.optString("door_no_value") + ", " + shop.optString("address_value") + ", " + shop.optString("locality_value")))
                .append("<br/>GSTIN: ").append(escape(shop.optString("gstnumber_value"))).append("</p><h3>").append(kot ? "KOT" : "Tax Invoice")
                .append("</h3><p>Invoice No: ").append(escape(order.optString("invoice_number"))).append("<br/>Order Code: ")
                .append(escape(order.optString("OrderCode"))).append("<br/>Date: ").append(escape(order.optString("datetime")))
                .append("<br/>Customer: ").append(escape(order.optString("name"))).append(" (").append(escape(order.optString("mob_no")))
                .append(")</p><table border=\"1\" width=\"100%\"><tr><th>Code</th><th>Product</th><th>Qty</th>");
        if (!kot) html.append("<th>Rate</th><th>Disc(%)</th><th>Amount</th>");
        html.append("</tr>");
        JSONArray lines = order.getJSONArray("products");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            html.append("<tr><td>").append(escape(line.optString("shop_productcode"))).append("</td><td>").append(escape(line.optString("product_name")))
                    .append("</td><td>").append(escape(line.optString("product_quantity"))).append("</td>");
            if (!kot) {
                html.append("<td>").append(line.optString("product_price")).append("</td><td>").append(line.optString("disc_percentage"))
                        .append("</td><td>").append(line.optString("product_amount")).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
        if (!kot) {
            html.append("<p>Total: ").append(order.optString("total_amt")).append("<br/>Discount: ").append(order.optString("discount"))
                    .append("<br/>Grand Total: ").append(order.optString("grand_total_amt")).append("<br/>Adv. Received: ")
                    .append(order.optString("advance_amt")).append("<br/>Net Payable: ").append(order.optString("net_payable"))
                    .append("<br/>Payment Mode: ").append(escape(order.optString("payment_mode"))).append("</p>").append(order.optString("notes"));
        }
        return html.append("</body></html>").toString();
    }

    // Fine dining

    private String generateKot(Map<String, String> form) throws JSONException {
        String shopId = String.valueOf(form.get("shop_id"));
        JSONArray items = new JSONArray(form.getOrDefault("items", "[]"));
        if (find(shops, "shop_id", shopId) == null) return new JSONObject().put("status", false).put("msg", "Unknown shop").toString();
        if (form.getOrDefault("table_no", "").trim().isEmpty()) return new JSONObject().put("status", false).put("msg", "Table number is required").toString();
        if (items.length() == 0) return new JSONObject().put("status", false).put("msg", "No products in the KOT").toString();
        String kotId = String.valueOf(nextKotId++);
        JSONArray stored = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (number(item.optString("quantity")) <= 0) return new JSONObject().put("status", false).put("msg", "Invalid quantity").toString();
            stored.put(new JSONObject(item.toString()).put("status", "preparing").put("kot_id", kotId));
        }
        String code = "KOT-" + String.format(Locale.US, "%04d", Integer.parseInt(kotId));
        kots.add(new JSONObject().put("kot_id", kotId).put("kot_code", code).put("shop_id", shopId).put("tableNumber", form.get("table_no").trim())
                .put("waiterName", form.getOrDefault("waiter_name", "")).put("entry_date_time", DATE_TIME.format(new Date()))
                .put("status", "0").put("pos_invoice_no", "").put("user_id", form.getOrDefault("user_id", "")).put("items", stored));
        return new JSONObject().put("status", true).put("kot_id", kotId).put("kot_code", code).put("msg", "KOT saved").toString();
    }

    private static JSONObject kotHeader(JSONObject kot) throws JSONException {
        return new JSONObject().put("kot_id", kot.optString("kot_id")).put("kot_code", kot.optString("kot_code"))
                .put("status", kot.optString("status")).put("tableNumber", kot.optString("tableNumber"))
                .put("waiterName", kot.optString("waiterName")).put("entry_date_time", kot.optString("entry_date_time"))
                .put("pos_invoice_no", kot.optString("pos_invoice_no"));
    }

    private String kotList(Map<String, String> form) throws JSONException {
        String search = form.getOrDefault("search", "").trim().toLowerCase(Locale.US), status = form.getOrDefault("status", "");
        String from = form.getOrDefault("from_date", ""), to = form.getOrDefault("to_date", "");
        JSONArray data = new JSONArray();
        for (int i = kots.size() - 1; i >= 0; i--) {
            JSONObject kot = kots.get(i);
            String day = kot.optString("entry_date_time").substring(0, 10);
            String text = (kot.optString("kot_code") + " " + kot.optString("tableNumber") + " " + kot.optString("waiterName")).toLowerCase(Locale.US);
            if (kot.optString("shop_id").equals(form.get("shop_id")) && text.contains(search)
                    && (status.isEmpty() || kot.optString("status").equals(status))
                    && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                data.put(kotHeader(kot));
            }
        }
        return new JSONObject().put("status", true).put("data", data).toString();
    }

    private String kotItems(Map<String, String> form) throws JSONException {
        JSONArray result = new JSONArray(), headers = new JSONArray();
        for (String kotId : form.getOrDefault("kot_ids", "").split(",")) {
            JSONObject kot = find(kots, "kot_id", kotId.trim());
            if (kot == null || !kot.optString("shop_id").equals(form.get("shop_id"))) continue;
            headers.put(kotHeader(kot));
            JSONArray items = kot.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) result.put(items.getJSONObject(i));
        }
        return new JSONObject().put("status", true).put("result", result).put("headers", headers).toString();
    }

    private String updateItemStatus(Map<String, String> form) throws JSONException {
        JSONObject kot = find(kots, "kot_id", String.valueOf(form.get("kot_id")));
        String status = form.getOrDefault("status", "");
        if (kot == null || !kot.optString("shop_id").equals(form.get("shop_id"))) return new JSONObject().put("status", false).put("msg", "KOT not found").toString();
        if (!kot.optString("pos_invoice_no").isEmpty()) return new JSONObject().put("status", false).put("msg", "KOT already billed").toString();
        if (!ITEM_STATUSES.contains(status)) return new JSONObject().put("status", false).put("msg", "Unknown status").toString();
        JSONArray items = kot.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("shop_prod_id").equals(form.get("shop_prod_id"))
                    && (form.getOrDefault("item_name", "").isEmpty() || item.optString("item_name").equals(form.get("item_name")))) {
                item.put("status", status);
                return new JSONObject().put("status", true).put("msg", "Status updated").toString();
            }
        }
        return new JSONObject().put("status", false).put("msg", "Item not found in KOT").toString();
    }
}
