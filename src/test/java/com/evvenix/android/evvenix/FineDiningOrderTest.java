/*
 * Exercises the fine-dining order fragment opened from POS_Home's side navigation. Products are
 * added by code, by name completion and by a simulated camera scan, then saved as a KOT and read
 * back in the KOT history fragment and its item dialog. screen finds an attached fragment of a
 * given class and is reused by InvoiceHistoryTest; cell reads one text cell of a TableLayout. A
 * second test checks the validation toasts and that cancel empties the order.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvenix.android.pos.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The fine-dining order screen: a table's order, saved as a KOT. */
@RunWith(RobolectricTestRunner.class)
public class FineDiningOrderTest {

    /**
     * Walks the fragments held by the activity's support fragment manager and returns the first
     * instance of the class. It fails with an AssertionError naming the class when none is
     * attached.
     */
    static <T extends Fragment> T screen(POS_Home home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View openFineDining(POS_Home home) {
        ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu().performIdentifierAction(R.id.fine_dining, 0);
        idle();
        FineDiningOrder order = screen(home, FineDiningOrder.class);
        assertFalse(order.isHidden());
        return order.getView();
    }

    static String cell(TableLayout table, int row, int column) {
        // Every row must be a TableRow whose cell is a TextView; a row index past the end gives a
        // NullPointerException.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void takesAnOrderAndSavesItAsAKotThatTheHistoryReadsBack() {
        POS_Home home = cashierHome();
        View order = openFineDining(home);
        type(order, R.id.fine_table_no, "T7");
        type(order, R.id.fine_waiter_name, "Sam");

        AutoCompleteTextView name = order.findViewById(R.id.fine_product_name);
        // The field is focused and time is let pass before polling for suggestions. Picking the
        // first suggestion fills the product code with MT01.
        name.requestFocus();
        name.setText("masala");
        pass(1100);
        waitUntil(() -> name.getAdapter() != null && name.getAdapter().getCount() > 0);
        name.setListSelection(0);
        name.performCompletion();
        assertEquals("MT01", text(order, R.id.fine_product_code));
        type(order, R.id.fine_product_qty, "2");
        type(order, R.id.fine_comments, "less sugar");
        click(order, R.id.fine_add_product);
        // Each add puts a row with name, quantity and comment into the product table, as the
        // checks after the scan confirm.
        assertEquals("1 : Products", text(order, R.id.fine_product_count));

        type(order, R.id.fine_product_code, "CC01");
        click(order, R.id.fine_add_product);
        waitUntil(() -> text(order, R.id.fine_product_count).equals("2 : Products"));
        type(order, R.id.fine_product_code, "XX99");
        click(order, R.id.fine_add_product);
        // An unknown code is refused with a toast and adds no row, so the count stays at two until
        // the scan.
        waitUntil(() -> toast().equals("Product does not exists in Shop"));

        // Camera permission, a media info provider that answers any data source, and the system
        // property are set only around the scan. The finally block clears the property so it
        // cannot reach other tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        System.setProperty("pos.camera.barcode", "8901002");
        try {
            click(order, R.id.fine_barcode_icon);
            RelativeLayout scanner = order.findViewById(R.id.fine_surface_view_container);
            SurfaceView preview = (SurfaceView) scanner.getChildAt(1);
            // Each callback registered on the fake surface holder is told by hand that the surface
            // exists, which starts the preview.
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(preview.getHolder());
            }
            sleep(100); // the main thread is busy while the camera sends frames
            waitUntil(() -> text(order, R.id.fine_product_count).equals("3 : Products"));
            // A successful scan adds a third product and hides the scanner container.
            assertEquals(View.GONE, scanner.getVisibility());
        } finally {
            System.clearProperty("pos.camera.barcode");
        }
        TableLayout products = order.findViewById(R.id.fine_product_table);
        // Row 0 is the tea line, with name and brand, quantity 2 and its comment. Row 2 is the
        // scanned product.
        assertEquals("Masala Tea - Tata", cell(products, 0, 0));
        assertEquals("2", cell(products, 0, 1));
        assertEquals("less sugar", cell(products, 0, 2));
        assertEquals("Paneer Tikka - Half", cell(products, 2, 0));

        click(order, R.id.fine_save_kot);
        waitUntil(() -> toast().matches("KOT KOT-\\d+ saved"));
        // The toast reads "KOT <code> saved", so its second word is the code that the history must
        // show.
        String kotCode = toast().split(" ")[1];
        // Saving clears both the product list and the table number.
        assertEquals("0 : Products", text(order, R.id.fine_product_count));
        assertEquals("", text(order, R.id.fine_table_no));

        click(order, R.id.fine_order_history);
        FineDiningKotHistory history = screen(home, FineDiningKotHistory.class);
        assertFalse(history.isHidden());
        TableLayout kots = history.getView().findViewById(R.id.kot_history_table);
        // The new KOT sits in row 0: column 1 holds the code, 2 the table, 3 the waiter, and 5
        // shows "-".
        waitUntil(() -> kots.getChildCount() > 0 && cell(kots, 0, 1).equals(kotCode));
        assertEquals("T7", cell(kots, 0, 2));
        assertEquals("Sam", cell(kots, 0, 3));
        assertEquals("-", cell(kots, 0, 5));

        ((TableRow) kots.getChildAt(0)).getChildAt(6).performClick();
        // Column 6 opens the item dialog. A progress dialog can be the latest dialog while the
        // items load, so the wait skips it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog items = ShadowDialog.getLatestDialog();
        View content = items.getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // 394.00 matches 2 × 20.00 + 118.00 + 236.00 for the tea, cake and paneer lines.
        content.findViewsWithText(found, "Total Amount: 394.00", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // findViewsWithText appends to the same list, so a size of 2 means one more view matched
        // the product count.
        content.findViewsWithText(found, "Product info  3", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
    }

    @Test
    public void nothingIsSentWithoutATableOrProducts() {
        View order = openFineDining(cashierHome());
        // Saving checks the table number before the product list. Adding checks for a product
        // code, then for a quantity above zero.
        click(order, R.id.fine_save_kot);
        assertEquals("Enter Table Number", toast());
        type(order, R.id.fine_table_no, "T9");
        click(order, R.id.fine_save_kot);
        assertEquals("Add at least one product", toast());
        click(order, R.id.fine_add_product);
        assertEquals("Enter A Valid Product", toast());
        type(order, R.id.fine_product_code, "MT01");
        type(order, R.id.fine_product_qty, "0");
        click(order, R.id.fine_add_product);
        assertEquals("Enter A Valid Quantity", toast());
        assertEquals("0 : Products", text(order, R.id.fine_product_count));

        type(order, R.id.fine_product_qty, "1");
        click(order, R.id.fine_add_product);
        waitUntil(() -> text(order, R.id.fine_product_count).equals("1 : Products"));
        // Cancel clears the count, the table number and every row of the product table.
        click(order, R.id.fine_cancel);
        assertEquals("0 : Products", text(order, R.id.fine_product_count));
        assertEquals("", text(order, R.id.fine_table_no));
        assertEquals(0, ((TableLayout) order.findViewById(R.id.fine_product_table)).getChildCount());
    }
}
