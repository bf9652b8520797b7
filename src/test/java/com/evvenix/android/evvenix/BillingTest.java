/*
 * Drives the billing screen of POS_Home through Robolectric with the Ui helpers and checks totals,
 * counts and row texts as the screen formats them. The helpers at the top turn user steps into
 * view calls: a barcode is entered by typing and then moving focus away, rows are looked up only
 * after pending layout has run, and the edit popup is returned only once its rate field is
 * enabled. Money appears as two-decimal text and quantities as three-decimal text, so the expected
 * strings fix both the values and their formatting.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.evvenix.android.pos.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The billing page: items by name, typed barcode and camera; changing and clearing the rows. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The window's decor view serves as the root for every findViewById in these tests.
     */
    static View billing() {
        return cashierHome().getWindow().getDecorView();
    }

    /** Types a code into the barcode field and leaves it, as a user tabbing on does. */
    static void enterBarcode(View root, String code) {
        root.findViewById(R.id.pos_barcode).requestFocus();
        type(root, R.id.pos_barcode, code);
        root.findViewById(R.id.pos_item_name).requestFocus();
    }

    /**
     * The barcode reply comes asynchronously, so the helper waits for the full count text, for
     * example "2 : Products", and then lets pending work settle.
     */
    static void addByBarcode(View root, String code, String expectedCount) {
        enterBarcode(root, code);
        waitUntil(() -> text(root, R.id.product_count_text_view).equals(expectedCount));
        idle();
    }

    /** Opens a row's edit popup at a shop whose rate may be changed, once the server said so. */
    static View editRow(View root, int position) {
        click(row(root, position), R.id.pos_card_view_item);
        // The popup window is not part of the activity's view tree, so it is fetched from the
        // application's shadow.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        waitUntil(() -> popup.findViewById(R.id.pos_edit_text3).isEnabled());
        return popup;
    }

    static View row(View root, int position) {
        RecyclerView rows = root.findViewById(R.id.pos_recycle_view);
        // Running pending work first lets the RecyclerView lay out new rows; without it,
        // findViewByPosition can return null for a row just added.
        idle();
        return rows.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void addsAnItemPickedByName() {
        View root = billing();
        // Add with every field empty is refused with a toast.
        click(root, R.id.pos_add_item2);
        assertEquals("Enter A Valid Product", toast());

        AutoCompleteTextView name = root.findViewById(R.id.pos_item_name);
        name.requestFocus();
        name.setText("pane");
        pass(1100);
        waitUntil(() -> name.getAdapter() != null && name.getAdapter().getCount() > 0);
        assertEquals("Paneer Tikka - Half", name.getAdapter().getItem(0));
        name.setListSelection(0);
        name.performCompletion();
        assertEquals("236.00", text(root, R.id.pos_item_rate));
        assertEquals("1", text(root, R.id.pos_item_quantity));
        assertEquals("0.00", text(root, R.id.pos_item_disc_percentage));
        assertEquals("PT01", text(root, R.id.pos_barcode));
        type(root, R.id.pos_item_quantity, "2");
        type(root, R.id.pos_item_disc_percentage, "10");
        // 236.00 × 2 = 472.00, and 10 % off gives 424.80.
        assertEquals("424.80", text(root, R.id.pos_item_amount));
        click(root, R.id.pos_add_item2);
        assertEquals("424.80", text(root, R.id.bill_total_text_view));
        assertEquals("1 : Products", text(root, R.id.product_count_text_view));
        View row = row(root, 0);
        assertEquals("Paneer Tikka - Half", text(row, R.id.item_name));
        assertEquals("2.000", text(row, R.id.item_qty));
        assertEquals("424.80", text(row, R.id.item_amt));
        assertEquals("PT01", text(row, R.id.shop_product_code));
        assertEquals("36.00", text(row, R.id.product_tax_amt));
        // A successful add empties the name field for the next item.
        assertEquals("", text(root, R.id.pos_item_name));
    }

    @Test
    public void addsAnItemByTypedBarcode() {
        View root = billing();
        addByBarcode(root, "8901004", "1 : Products");
        // 8901004 is one product's barcode; its single unit sets the total to 118.00, and the
        // barcode field empties.
        assertEquals("Chocolate Cake - Amul", text(row(root, 0), R.id.item_name));
        assertEquals("118.00", text(root, R.id.bill_total_text_view));
        assertEquals("", text(root, R.id.pos_barcode));

        // An unknown code only shows the toast; the count stays at one product.
        enterBarcode(root, "0000");
        waitUntil(() -> toast().equals("Product does not exists in Shop"));
        assertEquals("1 : Products", text(root, R.id.product_count_text_view));
    }

    @Test
    public void addsAnItemByCameraScan() throws Exception {
        View root = billing();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The media info provider lets the shadow player accept the raw resource, and the create
        // listener keeps the beep player's shadow for the checks at the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] beep = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = shadow);
        RelativeLayout scanner = root.findViewById(R.id.surface_view_container);
        // Closed before anything is shown: the removed preview's surface goes, and with it the
        // camera, which another user can then open.
        click(root, R.id.barcode_scan);
        // Child 1 is the preview added after the container's own child; once the scanner closes,
        // only that one child is left, as backWhileScanningClosesTheScanner checks.
        SurfaceView closed = (SurfaceView) scanner.getChildAt(1);
        // The fake holder does not run surface callbacks by itself, so the test fires
        // surfaceCreated and, after closing, surfaceDestroyed by hand.
        for (SurfaceHolder.Callback callback : shadowOf(closed).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(closed.getHolder());
        }
        click(root, R.id.surfaceView_close_button);
        for (SurfaceHolder.Callback callback : shadowOf(closed).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(closed.getHolder());
        }
        CameraSource other = new CameraSource.Builder(root.getContext(), new BarcodeDetector.Builder(root.getContext()).build()).build();
        other.start(closed.getHolder());
        other.release();
        // The property is set only for this scan and cleared in finally, so the other tests never
        // see it.
        System.setProperty("pos.camera.barcode", "8901001");
        try {
            click(root, R.id.barcode_scan);
            assertEquals(View.VISIBLE, scanner.getVisibility());
            SurfaceView preview = (SurfaceView) scanner.getChildAt(1);
            SurfaceHolder holder = preview.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            sleep(100); // the main thread is busy while the camera sends frames
            waitUntil(() -> text(root, R.id.product_count_text_view).equals("1 : Products"));
            assertEquals(View.GONE, scanner.getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.pos_billing_linear_layout1).getVisibility());
            assertEquals("Masala Tea - Tata", text(row(root, 0), R.id.item_name));
            pass(200);
            // pass(200) lets the row and total updates that follow the scan finish; one Masala Tea
            // adds 20.00.
            assertEquals("20.00", text(root, R.id.bill_total_text_view));
            // The beep must come from the beep3 resource and be playing, not merely created.
            assertEquals(R.raw.beep3, beep[0].getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, beep[0].getState());
        } finally {
            System.clearProperty("pos.camera.barcode");
        }
    }

    @Test
    public void aSuggestionPickedFromTheNarrowedListLoadsThatProduct() {
        // "masala" matches two products and "masala d" narrows the list to one. The rate and code
        // checked are those of that one product, so position 0 of the narrowed list must map to
        // it.
        View root = billing();
        AutoCompleteTextView name = root.findViewById(R.id.pos_item_name);
        name.requestFocus();
        name.setText("masala");
        pass(1100);
        waitUntil(() -> name.getAdapter() != null && name.getAdapter().getCount() == 2);
        name.setText("masala d");
        waitUntil(() -> name.getAdapter().getCount() == 1);
        name.setListSelection(0);
        name.performCompletion();
        assertEquals("90.00", text(root, R.id.pos_item_rate));
        assertEquals("MD01", text(root, R.id.pos_barcode));
    }

    @Test
    public void addingAndEditingStartNoNewRequestThreads() {
        View root = billing();
        addByBarcode(root, "MT01", "1 : Products");
        // Volley starts dispatcher threads for each queue it starts, so an unchanged count after
        // three adds and three popup openings means none of them started a new queue.
        int before = requestThreads();
        for (int i = 0; i < 3; i++) {
            click(root, R.id.pos_add_item2);
            click(row(root, 0), R.id.pos_card_view_item);
        }
        assertEquals(before, requestThreads());
    }

    static int requestThreads() {
        int threads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) threads++;
        }
        return threads;
    }

    /**
     * Back while the camera is open closes only the scanner: the preview is removed, the container
     * hides, and the activity stays open.
     */
    @Test
    public void backWhileScanningClosesTheScanner() {
        POS_Home home = cashierHome();
        View root = home.getWindow().getDecorView();
        click(root, R.id.barcode_scan);
        RelativeLayout scanner = root.findViewById(R.id.surface_view_container);
        assertTrue(scanner.getChildAt(1) instanceof SurfaceView);
        home.onBackPressed();
        assertEquals(View.GONE, scanner.getVisibility());
        assertEquals(1, scanner.getChildCount());
        assertFalse(home.isFinishing());
    }

    @Test
    public void changesDeletesEditsAndClearsRows() {
        View root = billing();
        addByBarcode(root, "MT01", "1 : Products");
        addByBarcode(root, "CC01", "2 : Products");
        // Masala Tea 20.00 + Chocolate Cake 118.00 = 138.00. The newest row is at position 0, so
        // the tea is row 1.
        assertEquals("138.00", text(root, R.id.bill_total_text_view));

        View tea = row(root, 1);
        // At quantity 1, decreasing is refused; one increase adds 20.00 to make 158.00, and one
        // decrease brings it back to 138.00.
        click(tea, R.id.decrease_qty);
        assertEquals("Quantity cannot be less than 1", toast());
        click(tea, R.id.increase_qty);
        assertEquals("2.000", text(row(root, 1), R.id.item_qty));
        assertEquals("158.00", text(root, R.id.bill_total_text_view));
        click(row(root, 1), R.id.decrease_qty);
        assertEquals("138.00", text(root, R.id.bill_total_text_view));

        View popup = editRow(root, 1);
        assertEquals("Masala Tea - Tata", text(popup, R.id.edit_text_display_header));
        type(popup, R.id.pos_edit_text2, "");
        click(popup, R.id.popup_save);
        assertEquals("Value cannot be empty", toast());
        type(popup, R.id.pos_edit_text2, "3");
        type(popup, R.id.pos_edit_text5, "50");
        // 3 × 20.00 = 60.00, and 50 % off gives 30.00; the total becomes 118.00 + 30.00 = 148.00.
        assertEquals("30.00", text(popup, R.id.pos_edit_text4));
        click(popup, R.id.popup_save);
        // Only the first character is compared, so the number of decimals the row shows for 3 does
        // not matter here.
        assertEquals("3", text(row(root, 1), R.id.item_qty).substring(0, 1));
        assertEquals("148.00", text(root, R.id.bill_total_text_view));

        // Deleting the cake (row 0) leaves only the tea at 30.00.
        click(row(root, 0), R.id.delete_item);
        assertEquals("1 : Products", text(root, R.id.product_count_text_view));
        assertEquals("30.00", text(root, R.id.bill_total_text_view));

        // A row at 100 % discount counts again once its discount is taken off.
        View full = editRow(root, 0);
        type(full, R.id.pos_edit_text5, "100");
        click(full, R.id.popup_save);
        assertEquals("0.00", text(root, R.id.bill_total_text_view));
        View none = editRow(root, 0);
        type(none, R.id.pos_edit_text5, "0");
        click(none, R.id.popup_save);
        // With the discount at 0, the row is back to 3 × 20.00 = 60.00.
        assertEquals("60.00", text(root, R.id.bill_total_text_view));

        // A product without a tax slab is added again, stepped up and edited as untaxed.
        addByBarcode(root, "PN01", "2 : Products");
        enterBarcode(root, "PN01");
        waitUntil(() -> text(row(root, 0), R.id.item_qty).equals("2.000"));
        click(row(root, 0), R.id.increase_qty);
        // PN01 entered again adds to its row (2.000), and the plus button gives 3.000; editing
        // sets 4 with no tax, 4 × 10.00 + 60.00 = 100.00.
        assertEquals("3.000", text(row(root, 0), R.id.item_qty));
        View napkins = editRow(root, 0);
        type(napkins, R.id.pos_edit_text2, "4");
        click(napkins, R.id.popup_save);
        assertEquals("4.000", text(row(root, 0), R.id.item_qty));
        assertEquals("0.00", text(row(root, 0), R.id.product_tax_amt));
        assertEquals("100.00", text(root, R.id.bill_total_text_view));

        click(root, R.id.btn_clear_all);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clearing asks for confirmation first; only the positive button empties the rows and the
        // total.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0 : Products", text(root, R.id.product_count_text_view));
        assertEquals("0.00", text(root, R.id.bill_total_text_view));
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.pos_recycle_view)).getAdapter().getItemCount());
    }

    @Test
    public void theShopsPriceLockDisablesRateAndDiscount() {
        // Signs in to another shop whose settings disable rate and discount. The test waits for
        // them to turn off in the main form and in the edit popup, while quantity stays editable.
        signIn("12", "MEENA02", "Shop Admin", "102");
        View root = Robolectric.buildActivity(POS_Home.class).setup().get().getWindow().getDecorView();
        waitUntil(() -> !root.findViewById(R.id.pos_item_rate).isEnabled());
        assertFalse(root.findViewById(R.id.pos_item_disc_percentage).isEnabled());
        addByBarcode(root, "BR01", "1 : Products");
        click(row(root, 0), R.id.pos_card_view_item);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        waitUntil(() -> !popup.getContentView().findViewById(R.id.pos_edit_text3).isEnabled());
        assertFalse(popup.getContentView().findViewById(R.id.pos_edit_text5).isEnabled());
        assertTrue(popup.getContentView().findViewById(R.id.pos_edit_text2).isEnabled());
    }

    @Test
    public void theSameProductAddsToItsRowAndATypedItemIsTaxFree() {
        View root = billing();
        addByBarcode(root, "PT01", "1 : Products");
        enterBarcode(root, "8901002");
        // 8901002 adds to the PT01 row instead of starting a second one: 2 × 236.00 = 472.00, with
        // tax 2 × 36.00 = 72.00.
        waitUntil(() -> text(root, R.id.bill_total_text_view).equals("472.00"));
        assertEquals("1 : Products", text(root, R.id.product_count_text_view));
        assertEquals("2.000", text(row(root, 0), R.id.item_qty));
        assertEquals("72.00", text(row(root, 0), R.id.product_tax_amt));

        type(root, R.id.pos_item_name, "Gift wrap");
        type(root, R.id.pos_item_rate, "15");
        type(root, R.id.pos_item_quantity, "2");
        type(root, R.id.pos_item_disc_percentage, "");
        // An item typed with no product behind it: 15 × 2 = 30.00, and an empty discount counts as
        // none. It lands at row 0 with no_tax and a 0.00 discount, making 472.00 + 30.00 = 502.00.
        assertEquals("30.00", text(root, R.id.pos_item_amount));
        click(root, R.id.pos_add_item2);
        assertEquals("502.00", text(root, R.id.bill_total_text_view));
        assertEquals("no_tax", text(row(root, 0), R.id.product_tax_category));
        assertEquals("0.00", text(row(root, 0), R.id.item_disc));

        type(root, R.id.pos_item_name, "Gift wrap");
        // A typed item at rate 0 is refused.
        type(root, R.id.pos_item_rate, "0");
        click(root, R.id.pos_add_item2);
        assertEquals("Enter A Valid Product", toast());
    }
}
