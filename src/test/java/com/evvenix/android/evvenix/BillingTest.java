package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.evvenix.android.pos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void addsAnItemPickedByName() {
        POS_Home home = cashierHome();
        View root = home.getWindow().getDecorView();
        AutoCompleteTextView name = root.findViewById(R.id.pos_item_name);
        name.requestFocus();
        name.setText("pane");
        pass(1100);
        waitUntil(() -> name.getAdapter() != null && name.getAdapter().getCount() > 0);
        assertEquals("Paneer Tikka - Half", name.getAdapter().getItem(0));
        name.setListSelection(0);
        name.performCompletion();
        assertEquals("236.00", text(root, R.id.pos_item_rate));
        assertEquals("PT01", text(root, R.id.pos_barcode));
        type(root, R.id.pos_item_quantity, "2");
        type(root, R.id.pos_item_disc_percentage, "10");
        assertEquals("424.80", text(root, R.id.pos_item_amount));
        click(root, R.id.pos_add_item2);
        assertEquals("424.80", text(root, R.id.bill_total_text_view));
        assertEquals("1 : Products", text(root, R.id.product_count_text_view));
    }
}
