/*
 * Drives the POS home screen's customer tab under Robolectric and checks totals, discount limits,
 * phone lookup, bill cancellation and advance adjustment through the text on screen and the
 * toasts. Most tests start from billedCustomerTab, which bills two scanned products for 138.00 and
 * waits for the payment modes to appear. The small helpers switch tabs, move focus, accept dialogs
 * and reach the rows of the advance popup. They share no state: each reads the live view tree or
 * Robolectric's latest dialog or popup, so each must be called after the action that creates what
 * it reads. InvoiceHistoryTest reuses billedCustomerTab.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.BillingTest.addByBarcode;
import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.evvenix.android.pos.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The customer details tab: totals, discount, customer lookup, payment, cancel and advances. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailsTest {

    /** The cashier's home with Masala Tea (20.00) and Chocolate Cake (118.00) billed, on the customer tab. */
    static View billedCustomerTab() {
        // The second scan expects "2 : Products", so each barcode must add a new line. The bill
        // comes to 20.00 + 118.00 = 138.00.
        View root = cashierHome().getWindow().getDecorView();
        addByBarcode(root, "MT01", "1 : Products");
        addByBarcode(root, "CC01", "2 : Products");
        showTab(root, 1);
        // Waiting for "Cash" in the payment-mode field means tests start only once the payment
        // modes are on screen.
        waitUntil(() -> text(root, R.id.tv_with_spinner_behavior).equals("Cash"));
        return root;
    }

    /**
     * Index 0 is the products tab and 1 the customer details tab. The idle call after selecting
     * lets the switch settle before any view is read.
     */
    static void showTab(View root, int index) {
        ((TabLayout) root.findViewById(R.id.pos_sliding_tabs)).getTabAt(index).select();
        idle();
    }

    /**
     * Focuses the given field and then the address field, so the given field loses focus and its
     * focus-lost handling, such as the phone lookup, runs. Passing the address field itself leaves
     * focus where it is and triggers nothing.
     */
    static void leave(View root, int id) {
        root.findViewById(id).requestFocus();
        root.findViewById(R.id.pos_user_address).requestFocus();
    }

    /**
     * Clicks the positive button of the most recent AlertDialog. A dialog must already have been
     * shown; otherwise getLatestAlertDialog gives null and the call throws.
     */
    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The popup is read back as the application's latest popup window, so the click must actually
     * open one. With no items billed, the button only shows a toast.
     */
    static View advancePopup(View root) {
        click(root, R.id.adjust_advanced_button);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Returns null both while the list has no layout manager and while the row at that position is
     * not laid out, so waitUntil can poll it until search results arrive.
     */
    static View entry(View popup, int position) {
        RecyclerView entries = popup.findViewById(R.id.adjust_payment_receipt);
        idle();
        return entries.getLayoutManager() == null ? null : entries.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void totalsFollowTheBillAndTheDiscount() {
        View root = billedCustomerTab();
        // Bill, total and net pay agree at 138.00 while no discount or advance applies.
        assertEquals("138.00", text(root, R.id.pos_bill_amount));
        assertEquals("138.00", text(root, R.id.pos_total_amount));
        assertEquals("138.00", text(root, R.id.total_net_pay));
        // The payment-mode dropdown holds three modes. Delivery defaults to Pickup, with "Not
        // Applicable" as its third choice.
        assertEquals(3, ((AutoCompleteTextView) root.findViewById(R.id.tv_with_spinner_behavior)).getAdapter().getCount());
        AutoCompleteTextView delivery = root.findViewById(R.id.delivery_spinner);
        assertEquals("Pickup", delivery.getText().toString());
        assertEquals("Not Applicable", delivery.getAdapter().getItem(2));

        waitUntil(() -> root.findViewById(R.id.pos_discount_amount).isEnabled());
        type(root, R.id.pos_discount_amount, "38");
        // 138.00 − 38 = 100.00, for both the total and the net pay.
        assertEquals("100.00", text(root, R.id.pos_total_amount));
        assertEquals("100.00", text(root, R.id.total_net_pay));
        type(root, R.id.pos_discount_amount, "200");
        // A discount of 200 exceeds the 138.00 bill, so it is refused with a toast and reset to
        // 0.00, which restores the undiscounted totals.
        assertEquals("Discount amount is not greater than bill amount", toast());
        assertEquals("0.00", text(root, R.id.pos_discount_amount));
        assertEquals("138.00", text(root, R.id.pos_total_amount));
        assertEquals("138.00", text(root, R.id.total_net_pay));
    }

    @Test
    public void discountIsLockedWhereTheShopAllowsNone() {
        // The admin of shop 102 gets a shop where discounts are not allowed; the discount field
        // must still be disabled after the payment modes load.
        signIn("12", "MEENA02", "Shop Admin", "102");
        View root = Robolectric.buildActivity(POS_Home.class).setup().get().getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.tv_with_spinner_behavior).equals("Cash"));
        waitUntil(() -> !root.findViewById(R.id.pos_discount_amount).isEnabled());
    }

    @Test
    public void aKnownPhoneFillsTheCustomerAndAnUnknownOneClearsIt() {
        View root = billedCustomerTab();
        // A known number, once focus leaves the field, fills name, email, address, tag and GST
        // number from the stored customer.
        type(root, R.id.pos_user_phone, "9876543210");
        leave(root, R.id.pos_user_phone);
        waitUntil(() -> text(root, R.id.pos_user_name).equals("Anita Sharma"));
        assertEquals("anita@mail.test", text(root, R.id.pos_user_email));
        assertEquals("12 MG Road", text(root, R.id.pos_user_address));
        assertEquals("ANITA", text(root, R.id.pos_user_xtag));
        assertEquals("29ABCDE1234F1Z5", text(root, R.id.pos_user_gst));

        // An unknown number clears the fields that the earlier lookup filled, including GST.
        type(root, R.id.pos_user_phone, "9000000000");
        leave(root, R.id.pos_user_phone);
        waitUntil(() -> text(root, R.id.pos_user_name).isEmpty());
        assertEquals("", text(root, R.id.pos_user_gst));
    }

    @Test
    public void cancelBillResetsTheFormAndTheBill() {
        View root = billedCustomerTab();
        type(root, R.id.pos_user_phone, "9123456780");
        type(root, R.id.pos_user_name, "Rahul");
        // Cancelling asks for confirmation. Once it is accepted, the customer fields and amounts
        // empty and the payment mode returns to Cash.
        click(root, R.id.cancel_bill_button);
        confirm();
        assertEquals("", text(root, R.id.pos_user_phone));
        assertEquals("", text(root, R.id.pos_user_name));
        assertEquals("0.00", text(root, R.id.pos_bill_amount));
        assertEquals("0.00", text(root, R.id.total_net_pay));
        assertEquals("Cash", text(root, R.id.tv_with_spinner_behavior));
        // The products tab is emptied too, so cancel resets both tabs.
        showTab(root, 0);
        assertEquals("0 : Products", text(root, R.id.product_count_text_view));
        assertEquals("0.00", text(root, R.id.bill_total_text_view));
    }

    @Test
    public void advancesFromTheCashBookReduceTheNetPayable() {
        View root = cashierHome().getWindow().getDecorView();
        showTab(root, 1);
        // Before any item is billed, the adjust button only shows a toast and opens no popup.
        click(root, R.id.adjust_advanced_button);
        assertEquals("Please add items for billing", toast());
        showTab(root, 0);
        addByBarcode(root, "MT01", "1 : Products");
        addByBarcode(root, "CC01", "2 : Products");
        showTab(root, 1);

        View popup = advancePopup(root);
        // Search needs a name, number or reference. An empty search and an unmatched name each
        // give their own toast.
        click(popup, R.id.popup_search);
        assertEquals("Please Enter Name/Number/Reference.", toast());
        type(popup, R.id.txn_name, "Nobody");
        click(popup, R.id.popup_search);
        waitUntil(() -> toast().equals("No Record Found"));

        type(popup, R.id.txn_name, "anita");
        click(popup, R.id.popup_search);
        // Waiting for row 1 makes sure at least two advances for the customer are listed.
        waitUntil(() -> entry(popup, 1) != null);
        assertEquals("ADV-1", text(entry(popup, 0), R.id.his_cab_reference));
        // Choosing both advances and updating is refused. Clicking row 1's choose control again
        // deselects it, leaving only the first advance, worth 100.00.
        click(entry(popup, 0), R.id.his_cab_choose_amt);
        click(entry(popup, 1), R.id.his_cab_choose_amt);
        click(popup, R.id.popup_update);
        assertEquals("Please Choose Valid Amount.", toast());
        click(entry(popup, 1), R.id.his_cab_choose_amt);
        click(popup, R.id.popup_update);
        assertEquals("100.00", text(root, R.id.advance_rcv_amt));
        // 138.00 − 100.00 = 38.00 net pay, and the button now offers to cancel the advance.
        assertEquals("38.00", text(root, R.id.total_net_pay));
        assertEquals("Cancel Advance", text(root, R.id.adjust_advanced_button));

        // A discount that leaves the total below the advance drops the advance.
        type(root, R.id.pos_discount_amount, "50");
        // 138.00 − 50 = 88.00, which is below the 100.00 advance, so the advance becomes 0.00 and
        // net pay equals the new total.
        assertEquals("88.00", text(root, R.id.pos_total_amount));
        assertEquals("0.00", text(root, R.id.advance_rcv_amt));
        assertEquals("88.00", text(root, R.id.total_net_pay));
        assertEquals("Adjust Advance", text(root, R.id.adjust_advanced_button));
    }

    @Test
    public void anAdvanceAddedByHandIsCheckedThenCancelled() {
        View root = billedCustomerTab();
        View popup = advancePopup(root);
        // Add shows the manual-entry form inside the popup. Its payment-mode spinner gets its
        // adapter later, hence the wait.
        click(popup, R.id.add_adv_rcv);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.addUserdetails_adv_rev).getVisibility());
        Spinner modes = popup.findViewById(R.id.cab_paymode);
        waitUntil(() -> modes.getAdapter() != null);
        // Save checks one field at a time in this order: a full mobile number (five digits fail),
        // the payer's name, the amount, then the purpose. Each attempt reports only the first
        // problem.
        type(popup, R.id.cab_mobile, "98765");
        click(popup, R.id.popup_save);
        assertEquals("Please Enter Valid Mobile Number.", toast());
        type(popup, R.id.cab_mobile, "9988776655");
        click(popup, R.id.popup_save);
        assertEquals("Please Enter Received from", toast());
        type(popup, R.id.cab_name, "Kiran");
        click(popup, R.id.popup_save);
        assertEquals("Please Enter Valid Amount", toast());
        type(popup, R.id.cab_amount, "40");
        click(popup, R.id.popup_save);
        assertEquals("Please Enter Purpose", toast());
        type(popup, R.id.cab_pupose, "Deposit");
        click(popup, R.id.popup_save);
        // A saved manual advance of 40 gives 138.00 − 40 = 98.00 net pay, and the payer's mobile
        // and name are copied into the customer fields.
        assertEquals("40.00", text(root, R.id.advance_rcv_amt));
        assertEquals("98.00", text(root, R.id.total_net_pay));
        assertEquals("9988776655", text(root, R.id.pos_user_phone));
        assertEquals("Kiran", text(root, R.id.pos_user_name));

        // With an advance applied, the same button cancels it, and net pay returns to 138.00.
        click(root, R.id.adjust_advanced_button);
        assertEquals("0.00", text(root, R.id.advance_rcv_amt));
        assertEquals("138.00", text(root, R.id.total_net_pay));
        assertEquals("Adjust Advance", text(root, R.id.adjust_advanced_button));
    }

    @Test
    public void aShopWithNoPaymentModesTakesAnAdvanceByHandAndCancelsTheBill() {
        // Shop 103's cashier. Waiting on shop_id makes sure the shop details are loaded before an
        // item is entered by name, rate and quantity instead of by barcode.
        signIn("14", "KIRAN04", "Shop Cashier", "103");
        POS_Home home = Robolectric.buildActivity(POS_Home.class).setup().get();
        View root = home.getWindow().getDecorView();
        waitUntil(() -> "103".equals(home.getShopDetails().get("shop_id")));
        type(root, R.id.pos_item_name, "Ginger Tea");
        type(root, R.id.pos_item_rate, "100");
        type(root, R.id.pos_item_quantity, "1");
        click(root, R.id.pos_add_item2);
        showTab(root, 1);
        assertEquals("100.00", text(root, R.id.pos_bill_amount));

        View popup = advancePopup(root);
        click(popup, R.id.add_adv_rcv);
        Spinner modes = popup.findViewById(R.id.cab_paymode);
        // The manual advance form still opens and saves for this shop.
        waitUntil(() -> modes.getAdapter() != null);
        type(popup, R.id.cab_mobile, "9988776655");
        type(popup, R.id.cab_name, "Kiran");
        type(popup, R.id.cab_amount, "40");
        type(popup, R.id.cab_pupose, "Deposit");
        click(popup, R.id.popup_save);
        assertEquals("40.00", text(root, R.id.advance_rcv_amt));

        click(root, R.id.cancel_bill_button);
        confirm();
        // After the cancel, the advance is cleared along with the bill, and the payment-mode field
        // is empty rather than Cash.
        assertEquals("0.00", text(root, R.id.advance_rcv_amt));
        assertEquals("", text(root, R.id.tv_with_spinner_behavior));
        assertEquals("", text(root, R.id.pos_user_phone));
    }

    @Test
    public void printingChecksTheCustomersDetails() {
        Pos_customer_details form = new Pos_customer_details();
        // checkDataValidation takes phone, name, email, address, payment mode and delivery, then
        // five more fields. A blank form with only Cash and Pickup passes, and each case below
        // fails on a single field: a letter in the phone, an email without a dot after the @, or
        // no payment mode.
        assertEquals("valid", form.checkDataValidation(new String[]{"", "", "", "", "Cash", "Pickup", "", "", "", "", ""}));
        assertEquals("Invalid Customer Phone", form.checkDataValidation(new String[]{"98765x4321", "", "", "", "Cash", "", "", "", "", "", ""}));
        assertEquals("Invalid Email format", form.checkDataValidation(new String[]{"9876543210", "Anita", "anita@mail", "", "Cash", "", "", "", "", "", ""}));
        assertEquals("Select Payment Mode", form.checkDataValidation(new String[]{"9876543210", "Anita", "anita@mail.test", "12 MG Road", "", "", "", "", "", "", ""}));
        assertTrue(form.isZeroOrNegative("0.5"));
        assertFalse(form.isZeroOrNegative("0"));

        View root = billedCustomerTab();
        // Print runs the same email check on the fields on screen and reports the result as a
        // toast.
        type(root, R.id.pos_user_email, "not-an-email");
        click(root, R.id.print_bill_button);
        assertEquals("Invalid Email format", toast());
    }
}
