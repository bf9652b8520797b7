/*
 * Exercises the KOT history screen under Robolectric against TestBackend. KOTs are saved straight
 * through the backend as if from another device, and the cashier's home then opens the history
 * screen from the drawer. The helpers feed each other: saveKot and form build the requests,
 * openKotHistory finds the screen, search runs a query and waits for the table to settle, and tick
 * reaches a row's checkbox. The tests cover listing and filtering, the item dialog's status
 * changes before and after the KOT is billed elsewhere, and turning ticked KOTs into a fine-dine
 * bill that is then printed and listed as billed.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.BillingTest.row;
import static com.evvenix.android.evvenix.CustomerDetailsTest.showTab;
import static com.evvenix.android.evvenix.FineDiningOrderTest.cell;
import static com.evvenix.android.evvenix.FineDiningOrderTest.screen;
import static com.evvenix.android.evvenix.PrintBillTest.html;
import static com.evvenix.android.evvenix.PrintBillTest.invoiceNumber;
import static com.evvenix.android.evvenix.PrintBillTest.preview;
import static com.evvenix.android.evvenix.PrintBillTest.savedOrder;
import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.evvenix.android.pos.R;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** KOT history: listing, items and their status, and the bill made from KOTs. */
@RunWith(RobolectricTestRunner.class)
public class KotHistoryTest {

    /**
     * One KOT line of two teas at 20.00 each; the item dialog test expects its total to be 2 ×
     * 20.00 = 40.00, and several tests wrap it in brackets to make a one-item KOT.
     */
    static final String TEA = "{\"item_name\":\"Masala Tea - Tata\",\"shop_prod_id\":\"201\",\"price\":\"20.00\",\"quantity\":\"2\","
            + "\"shop_prod_code\":\"MT01\",\"tax_type\":\"cgst_sgst\",\"tax_rate\":\"5\",\"comments\":\"\"}";

    /** Saves a KOT as another waiter's device would; returns its id. */
    static String saveKot(String table, String items) throws Exception {
        // Only the items JSON is URL-encoded; the table name is appended raw, so it must hold no
        // characters that need escaping, and the ones used here do not.
        String form = "shop_id=101&user_id=11&waiter_name=Asha&table_no=" + table + "&items=" + URLEncoder.encode(items, "UTF-8");
        // Returns the kot_id field of the backend's JSON reply; a reply without that field throws
        // a JSONException and fails the test.
        return new JSONObject(TestBackend.call("/api/generate-finedine/", "application/x-www-form-urlencoded", form)).getString("kot_id");
    }

    /**
     * Takes alternating keys and values. Values are URL-encoded and keys are not, so form("a", "x
     * y") gives a=x+y. An odd count throws ArrayIndexOutOfBoundsException when the last key has no
     * value.
     */
    static String form(String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        return form.toString();
    }

    /**
     * Opens the screen through the drawer menu, as a user would, and idles so the fragment
     * transaction completes before screen() looks the fragment up.
     */
    static View openKotHistory(POS_Home home) {
        ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu().performIdentifierAction(R.id.history_page_kot, 0);
        idle();
        return screen(home, FineDiningKotHistory.class).getView();
    }

    static TableLayout search(View screen, String text) {
        type(screen, R.id.search_kot_number, text);
        click(screen, R.id.search_kot_button);
        TableLayout kots = screen.findViewById(R.id.kot_history_table);
        // A non-empty table is not enough, because rows from the previous query are already there.
        // The wait also requires the latest dialog to be the progress dialog and to have closed,
        // which the test takes as the load having ended.
        waitUntil(() -> kots.getChildCount() > 0 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        return kots;
    }

    /**
     * Each row's first cell is a group whose first child is the checkbox.
     */
    static CheckBox tick(TableLayout kots, int row) {
        return (CheckBox) ((ViewGroup) ((TableRow) kots.getChildAt(row)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void listsTheShopsKotsAndFiltersThem() throws Exception {
        saveKot("A1", "[" + TEA + "]");
        saveKot("B2", "[" + TEA + "]");
        View screen = openKotHistory(cashierHome());
        TableLayout kots = screen.findViewById(R.id.kot_history_table);
        // Waiting for B2 in row 0 shows that the list puts the newest KOT first, since B2 was
        // saved after A1. Column 2 holds the table and column 3 holds the waiter name sent by
        // saveKot.
        waitUntil(() -> kots.getChildCount() > 1 && cell(kots, 0, 2).equals("B2"));
        assertEquals("A1", cell(kots, 1, 2));
        assertEquals("Asha", cell(kots, 1, 3));
        // An unbilled KOT shows its checkbox; once the KOT is billed the checkbox turns INVISIBLE,
        // as the last test checks.
        assertEquals(View.VISIBLE, tick(kots, 0).getVisibility());

        // The lowercase query still finds B2, so the search ignores case.
        search(screen, "b2");
        assertEquals(1, kots.getChildCount());
        ((Spinner) screen.findViewById(R.id.kot_status_spinner)).setSelection(2);
        search(screen, "B2");
        assertEquals("No Records Found", cell(kots, 0, 0));
        ((Spinner) screen.findViewById(R.id.kot_status_spinner)).setSelection(1);
        // With the status at position 1 and the start date moved to InvoiceHistoryTest.day(1), B2
        // is filtered out again.
        type(screen, R.id.kot_search_start_date, InvoiceHistoryTest.day(1));
        search(screen, "B2");
        assertEquals("No Records Found", cell(kots, 0, 0));

        // Clearing resets every filter and reloads the list, so both KOTs return; the default date
        // range runs from day(-30) to day(0).
        click(screen, R.id.clear_kot_filter);
        waitUntil(() -> kots.getChildCount() > 1 && cell(kots, 1, 2).equals("A1"));
        assertEquals("", text(screen, R.id.search_kot_number));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.kot_status_spinner)).getSelectedItemPosition());
        assertEquals(InvoiceHistoryTest.day(0), text(screen, R.id.kot_search_end_date));
        assertEquals(InvoiceHistoryTest.day(-30), text(screen, R.id.kot_search_start_date));
    }

    /**
     * Reads the item status straight from the backend rather than from the screen, and looks only
     * at the KOT's first item.
     */
    static String itemStatus(String kotId) throws Exception {
        JSONArray items = new JSONObject(TestBackend.call("/api/get-finedine-order/", "application/x-www-form-urlencoded",
                form("shop_id", "101", "kot_ids", kotId, "api-type", "get-fine-dining-item-details"))).getJSONArray("result");
        return items.getJSONObject(0).getString("status");
    }

    @Test
    public void viewShowsTheItemsAndChangesTheirStatus() throws Exception {
        String kotId = saveKot("C3", "[" + TEA + "]");
        View screen = openKotHistory(cashierHome());
        TableLayout kots = search(screen, "C3");
        ((TableRow) kots.getChildAt(0)).getChildAt(6).performClick();
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        View items = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Masala Tea - Tata", text(items, R.id.kot_item_name));
        assertEquals("2", text(items, R.id.kot_item_qty));
        assertEquals("20.00", text(items, R.id.kot_item_price));
        // The total is qty × price, here 2 × 20.00 = 40.00.
        assertEquals("40.00", text(items, R.id.kot_item_total));
        Spinner status = items.findViewById(R.id.kot_item_status);
        assertEquals(0, status.getSelectedItemPosition());

        // Each selection change is sent to the server at once; position 2 is stored as "served".
        status.setSelection(2);
        waitUntil(() -> toast().equals("Status updated"));
        assertEquals("served", itemStatus(kotId));

        // Another till bills the KOT; its items can change no more.
        String bill = "{\"product_input_data\":[[\"Masala Tea - Tata\",\"2\",\"20.00\",\"201\",\"cgst_sgst\",\"5\",\"0.95\",\"MT01\",\"0.00\"]],"
                + "\"customer_input_data\":[\"1111111111\",\"COUNTER_SALE\",\"\",\"\",\"Cash\",\"Pickup\",\"\",\"\",\"\",\"\",\"\"],"
                + "\"shop_input_data\":[\"40.00\",\"101\",\"Spice Garden\",\"\",\"11\"],\"adv_rcv_json\":[],"
                + "\"finedine_status\":\"fine-dining\",\"kot_ids\":\"" + kotId + "\"}";
        // Billing the KOT directly in the backend, with its id in kot_ids, is what makes the next
        // status change get refused.
        TestBackend.call("/api/pos_save_order/", "application/json", bill);
        status.setSelection(1);
        waitUntil(() -> toast().equals("KOT already billed"));
        idle();
        // After the refusal the spinner returns to the last accepted position, 2, and the server
        // still holds "served".
        assertEquals(2, status.getSelectedItemPosition());
        assertEquals("served", itemStatus(kotId));
        // The refused status is not remembered: picking it again asks the server again.
        ShadowToast.reset();
        status.setSelection(1);
        waitUntil(() -> toast().equals("KOT already billed"));
    }

    @Test
    public void generateBillTurnsTickedKotsIntoAFineDineBill() throws Exception {
        // The three items test how prices get filled in. The dosa has price 0 but product_price
        // 80.00, the tea is the usual line, and the paneer has no product id, price 0 and a
        // fractional quantity.
        String kotId = saveKot("D4", "[{\"item_name\":\"Masala Dosa - Plain\",\"shop_prod_id\":\"206\",\"price\":\"0\",\"product_price\":\"80.00\","
                + "\"quantity\":\"1\",\"tax_type\":\"cgst_sgst\",\"tax_rate\":\"5\"}," + TEA + ",{\"item_name\":\"Paneer Tikka\",\"shop_prod_id\":\"\",\"price\":\"0\",\"quantity\":\"1.5\"}]");
        POS_Home home = cashierHome();
        View screen = openKotHistory(home);
        click(screen, R.id.fine_bill_generate);
        // With nothing ticked, the button only shows a toast and no bill is built.
        assertEquals("Select at least one KOT", toast());

        TableLayout kots = search(screen, "D4");
        tick(kots, 0).setChecked(true);
        click(screen, R.id.fine_bill_generate);
        View root = home.getWindow().getDecorView();
        // The bill lists the KOT's lines in reverse order: row 0 is the paneer, row 1 the tea and
        // row 2 the dosa.
        waitUntil(() -> text(root, R.id.product_count_text_view).equals("3 : Products"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.pos_view_pager).getVisibility());
        // 474.00 = 80.00 for the dosa + 2 × 20.00 for the tea + 1.5 × 236.00 = 354.00 for the
        // paneer.
        assertEquals("474.00", text(root, R.id.bill_total_text_view));
        assertEquals("80.00", text(row(root, 2), R.id.item_rate));
        View paneer = row(root, 0);
        // The paneer row carries a name, rate, product id and tax that the KOT did not supply, so
        // the test expects them to be looked up from the shop's products.
        assertEquals("Paneer Tikka - Half", text(paneer, R.id.item_name));
        assertEquals("1.500", text(paneer, R.id.item_qty));
        assertEquals("236.00", text(paneer, R.id.item_rate));
        assertEquals("202", text(paneer, R.id.product_id));
        assertEquals("36.00", text(paneer, R.id.product_tax_amt));
        assertEquals("0.95", text(row(root, 1), R.id.product_tax_amt));
        // The home keeps the fine-dine flag and the KOT ids so that the print step saves them with
        // the order, which is checked below.
        assertTrue(home.getFineDineBillingStatus());
        assertEquals(kotId, home.getFineDineKotIds());

        showTab(root, 1);
        waitUntil(() -> text(root, R.id.tv_with_spinner_behavior).equals("Cash"));
        click(root, R.id.print_bill_button);
        String invoice = invoiceNumber(html(preview()));
        JSONObject order = savedOrder(invoice);
        assertEquals("fine-dining", order.getString("finedine_status"));
        assertEquals(kotId, order.getString("kot_ids"));

        // Reopening the history and filtering on billed (position 2) shows the invoice number in
        // column 5 and hides the checkbox, so a billed KOT cannot be ticked again.
        screen = openKotHistory(home);
        ((Spinner) screen.findViewById(R.id.kot_status_spinner)).setSelection(2);
        kots = search(screen, "D4");
        assertEquals(invoice, cell(kots, 0, 5));
        assertEquals(View.INVISIBLE, tick(kots, 0).getVisibility());
    }
}
