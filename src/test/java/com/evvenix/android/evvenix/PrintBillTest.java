/*
 * Drives the print-bill path on the cashier's home under Robolectric: a bill is built, Print Bill
 * saves it through TestBackend, and the saved order is looked up by the invoice number read from
 * the preview's HTML. The helpers chain in that order: preview waits for the dialog, webView and
 * html pull the loaded markup out of it, invoiceNumber extracts the number, and savedOrder fetches
 * the order through the history search. Other tests cover sharing, the QSR mode, a save refused
 * because the advance was used elsewhere, and no reply from the server, where the bill must stay
 * intact.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.BillingTest.addByBarcode;
import static com.evvenix.android.evvenix.CustomerDetailsTest.*;
import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.evvenix.android.pos.R;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/** Print bill: the order is saved, its invoice previewed, printed or shared, and the bill cleared. */
@RunWith(RobolectricTestRunner.class)
public class PrintBillTest {

    /** The invoice preview dialog, once it shows. */
    static Dialog preview() {
        // Progress dialogs are skipped, so this returns only after the loader has closed and the
        // preview itself is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null when there
     * is none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static String html(Dialog preview) {
        // The preview's markup comes from the last loadDataWithBaseURL call recorded by
        // Robolectric's shadow, not from any rendering.
        return shadowOf(webView(preview.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
    }

    static Button button(Dialog dialog, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, and the
        // first match is taken. An empty result throws IndexOutOfBoundsException, and a match that
        // is not a Button throws ClassCastException.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    static JSONObject savedOrder(String invoiceNumber) throws Exception {
        JSONObject search = new JSONObject().put("ShopID", "101").put("InvoiceNumber", invoiceNumber).put("StartDate", "").put("EndDate", "");
        // The search JSON goes into the URL path. URLEncoder writes spaces as +, which is replaced
        // with %20 for a path. The empty dates leave the invoice number as the only criterion.
        JSONObject orders = new JSONObject(TestBackend.call("/api/pos_history_search/" + URLEncoder.encode(search.toString(), "UTF-8").replace("+", "%20"), null, null))
                .getJSONObject("POS_ORDER_DATA");
        // Returns the order under whichever key the iterator gives first, so the search must match
        // exactly one order; no match throws NoSuchElementException.
        return orders.getJSONObject(orders.keys().next());
    }

    static String invoiceNumber(String html) {
        // (?s) lets .* span line breaks in the HTML, and the group keeps INV followed by digits
        // and hyphens. If the label is absent, replaceFirst returns the whole HTML unchanged.
        return html.replaceFirst("(?s).*Invoice No: (INV[0-9-]+).*", "$1");
    }

    @Test
    public void printingSavesTheOrderPreviewsItsInvoiceAndClearsTheBill() throws Exception {
        View root = billedCustomerTab();
        type(root, R.id.pos_user_phone, "9876543210");
        type(root, R.id.pos_user_name, "Anita Sharma");
        click(root, R.id.print_bill_button);
        Dialog preview = preview();
        String html = html(preview);
        assertTrue(html.contains("Tax Invoice"));
        assertTrue(html.contains("Chocolate Cake - Amul"));
        JSONObject order = savedOrder(invoiceNumber(html));
        assertEquals("138.00", order.getString("total_amt"));
        assertEquals("Anita Sharma", order.getString("name"));
        // qsr_status 0 marks an ordinary bill; the QSR test below expects 1.
        assertEquals(0, order.getInt("qsr_status"));

        // The bill is cleared as soon as the save succeeds, while the preview is still open.
        assertEquals("", text(root, R.id.pos_user_phone));
        assertEquals("0.00", text(root, R.id.total_net_pay));
        showTab(root, 0);
        assertEquals("0 : Products", text(root, R.id.product_count_text_view));

        // Print leaves the preview open; only Close dismisses it.
        button(preview, "Print").performClick();
        idle();
        assertTrue(preview.isShowing());
        button(preview, "Close").performClick();
        assertFalse(preview.isShowing());
    }

    @Test
    public void shareMakesAPdfOfThePreview() {
        View root = billedCustomerTab();
        click(root, R.id.print_bill_button);
        Dialog preview = preview();
        button(preview, "Share").performClick();
        // Share first shows a progress dialog while the PDF is being prepared.
        Dialog preparing = ShadowDialog.getLatestDialog();
        assertTrue(preparing instanceof ProgressDialog && preparing.isShowing());
        // Robolectric's PdfDocument cannot draw a page, so the share ends at this step.
        pass(500);
        assertFalse(preparing.isShowing());
    }

    @Test
    public void shareReceiptToStartsMailAndWhatsApp() throws Exception {
        Activity home = cashierHome();
        // Creates an empty file where the share expects the invoice; only the file's path behind
        // the provider URI matters, not its content.
        File dir = new File(home.getExternalFilesDir(null), "mypdf");
        dir.mkdirs();
        File invoice = new File(dir, "POS_Invoice.pdf");
        new FileOutputStream(invoice).close();
        // The provider authority plus the mypdf path is the URI the file provider is expected to
        // hand out for that file.
        Uri expected = Uri.parse("content://com.evvenix.android.pos.fileProvider/mypdf/POS_Invoice.pdf");

        new ShareReceiptTo(invoice, home, (androidx.fragment.app.FragmentActivity) home);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mail_icon_id);
        // getNextStartedActivity consumes the intent, so the second share reads its own intent.
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(expected, mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // A fresh instance is made for the second target, because each instance shows its own
        // dialog and the test clicks the latest one.
        new ShareReceiptTo(invoice, home, (androidx.fragment.app.FragmentActivity) home);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.whatsapp_icon_id);
        Intent whatsapp = shadowOf(home).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("application/pdf", whatsapp.getType());
        assertEquals(expected, whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void qsrBillSavesAQsrOrderWithItsKot() throws Exception {
        POS_Home home = cashierHome();
        View root = home.getWindow().getDecorView();
        ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu().performIdentifierAction(R.id.qsr_kot, 0);
        idle();
        assertEquals("QSR Bill", text(root, R.id.billing_mode_title));
        addByBarcode(root, "PT01", "1 : Products");
        showTab(root, 1);
        waitUntil(() -> text(root, R.id.tv_with_spinner_behavior).equals("Cash"));
        click(root, R.id.print_bill_button);
        String html = html(preview());
        assertTrue(html.contains("<h3>KOT</h3>"));
        assertEquals(1, savedOrder(invoiceNumber(html)).getInt("qsr_status"));

        ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu().performIdentifierAction(R.id.home_page, 0);
        idle();
        assertEquals("POS Billing", text(root, R.id.billing_mode_title));
        assertEquals(0, home.getQsrStatus());
    }

    @Test
    public void aRefusedSaveKeepsTheBill() throws Exception {
        View root = cashierHome().getWindow().getDecorView();
        addByBarcode(root, "PT01", "1 : Products");
        showTab(root, 1);
        View popup = advancePopup(root);
        type(popup, R.id.txn_name, "Rahul");
        click(popup, R.id.popup_search);
        waitUntil(() -> entry(popup, 0) != null);
        click(entry(popup, 0), R.id.his_cab_choose_amt);
        click(popup, R.id.popup_update);
        // The chosen advance pays part of the bill: 236.00 − 200.00 = 36.00 net to pay.
        assertEquals("36.00", text(root, R.id.total_net_pay));

        // Another till adjusts the same advance first.
        String other = "{\"product_input_data\":[[\"Masala Tea - Tata\",\"1\",\"20.00\",\"201\",\"cgst_sgst\",\"5\",\"0.95\",\"MT01\",\"0\"]],"
                + "\"customer_input_data\":[\"9123456780\",\"Rahul Verma\",\"\",\"\",\"Cash\",\"Pickup\",\"\",\"\",\"\",\"\",\"\"],"
                + "\"shop_input_data\":[\"20.00\",\"101\",\"Spice Garden\",\"\",\"11\"],"
                + "\"adv_rcv_json\":[[\"check_box_entry\",\"200.00\",\"503\",\"Rahul Verma\",\"9123456780\",\"\",\"ADV-3\",\"\",\"Cash\",\"0\"]]}";
        // This order uses the same advance receipt, so the app's later save of this bill is
        // refused by the server.
        assertEquals("success", new JSONObject(TestBackend.call("/api/pos_save_order/", "application/json", other)).getString("order_status"));
        click(root, R.id.print_bill_button);
        // On refusal the server's message is shown, and the bill amount and the product stay as
        // they were.
        waitUntil(() -> toast().equals("Receipt does not exists"));
        assertEquals("236.00", text(root, R.id.pos_bill_amount));
        showTab(root, 0);
        assertEquals("1 : Products", text(root, R.id.product_count_text_view));
    }

    @Test
    public void noAnswerShowsThatBillingFailed() throws Exception {
        View root = billedCustomerTab();
        // With the backend down, the save gets no answer and the failure toast shows; the two
        // products stay on the bill afterwards.
        TestBackend.whileDown(() -> {
            click(root, R.id.print_bill_button);
            waitUntil(() -> toast().equals("POS Billing Failed. Please try again."));
        });
        showTab(root, 0);
        assertEquals("2 : Products", text(root, R.id.product_count_text_view));
    }
}
