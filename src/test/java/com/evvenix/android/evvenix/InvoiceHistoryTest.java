/*
 * Checks invoice history search, row selection and preview, and the PDF paths that render a saved
 * invoice, against orders posted straight to the test backend. saveOrder posts one fixed Spice
 * Garden order with a chosen customer name and advance list; the PDF assertions work from its
 * figures. day formats dates in the search fields' form, and pdfText extracts each page's text
 * with iText. The PDF test covers BackendInvoicePdf, the history fragment's own generator and
 * print adapter, and a backend reply that is not a PDF. The last test builds the receipt PDF for
 * the bill on screen after a failed print.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.FineDiningOrderTest.screen;
import static com.evvenix.android.evvenix.PrintBillTest.html;
import static com.evvenix.android.evvenix.PrintBillTest.preview;
import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvenix.android.evvenix.Utils.BackendInvoicePdf;
import com.evvenix.android.evvenix.Utils.PdfDocumentAdapter;
import com.evvenix.android.pos.R;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Invoice history and the invoice PDF calls, against saved orders. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceHistoryTest {

    /** Saves a Spice Garden order as a till would: Paneer Tikka, Chocolate Cake and two Masala Teas at 10 % off. */
    static JSONObject saveOrder(String customer, String advances) throws Exception {
        // A product row holds name, quantity, rate, an id, tax type, tax rate, tax amount, code
        // and a discount percentage. The tea row's 10 takes 2 × 20.00 = 40.00 down to 36.00, so
        // 236.00 + 118.00 + 36.00 = 390.00, the first shop field.
        String order = "{\"product_input_data\":["
                + "[\"Paneer Tikka - Half\",\"1.000\",\"236.00\",\"202\",\"cgst_sgst\",\"18\",\"36.00\",\"PT01\",\"0.00\"],"
                + "[\"Chocolate Cake - Amul\",\"1.000\",\"118.00\",\"204\",\"igst\",\"18\",\"18.00\",\"CC01\",\"0.00\"],"
                + "[\"Masala Tea - Tata\",\"2.000\",\"20.00\",\"201\",\"cgst_sgst\",\"5\",\"1.90\",\"MT01\",\"10\"]],"
                + "\"customer_input_data\":[\"9876543210\",\"" + customer + "\",\"\",\"\",\"Cash\",\"Pickup\",\"\",\"\",\"\",\"\",\"\"],"
                + "\"shop_input_data\":[\"390.00\",\"101\",\"Spice Garden\",\"\",\"11\"],\"adv_rcv_json\":" + advances + "}";
        // The backend's reply is parsed as JSON; callers read its order_id and invoice_number.
        return new JSONObject(TestBackend.call("/api/pos_save_order/", "application/json", order));
    }

    /**
     * Today's date moved by offset days, as dd-MM-yyyy; for example, -1 gives yesterday.
     */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime());
    }

    static String cell(View table, int row, int column) {
        TableRow cells = (TableRow) ((TableLayout) table).getChildAt(row);
        // Returns "" when the row does not exist yet, so polling a table that is still loading
        // does not throw.
        return cells == null ? "" : ((TextView) cells.getChildAt(column)).getText().toString();
    }

    static void search(View screen, String invoice, String start, String end) {
        // All three filters are set on every call, so an empty start or end date replaces any date
        // set earlier.
        type(screen, R.id.search_invoice_number, invoice);
        type(screen, R.id.search_start_date, start);
        type(screen, R.id.search_end_date, end);
        click(screen, R.id.search_invoice_button);
    }

    static String pdfText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs up to getNumberOfPages inclusive, with a
        // newline after each page.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return text.toString();
    }

    @Test
    public void listsSearchesAndPreviewsInvoices() throws Exception {
        String first = saveOrder("Leela Menon", "[]").getString("invoice_number");
        String second = saveOrder("Farhan Ali", "[]").getString("invoice_number");
        POS_Home home = cashierHome();
        View screen = screen(home, pos_invoice_history.class).getView();
        TableLayout table = screen.findViewById(R.id.invoice_history_table);
        // More than two rows are needed before reading. The later invoice sits in row 1, so the
        // list shows the newest first.
        waitUntil(() -> table.getChildCount() > 2);
        assertEquals(second, cell(table, 1, 0));
        assertEquals("Farhan Ali", cell(table, 1, 1));
        assertEquals(day(0), cell(table, 1, 2));
        assertEquals("Print", cell(table, 1, 3));
        // The start date defaults to today.
        assertEquals(day(0), text(screen, R.id.search_start_date));

        search(screen, first, day(0), day(0));
        // A search for the first invoice over today returns only that invoice. The three days
        // before today find nothing, and so does an unknown number with no dates.
        waitUntil(() -> table.getChildCount() == 2 && cell(table, 1, 0).equals(first));
        search(screen, first, day(-3), day(-1));
        waitUntil(() -> cell(table, 1, 0).equals("No Records Found"));
        search(screen, "INV999", "", "");
        waitUntil(() -> cell(table, 1, 0).equals("No Records Found"));
        // Clear filter empties all three search fields.
        click(screen, R.id.clearFilter);
        assertEquals("", text(screen, R.id.search_invoice_number));
        assertEquals("", text(screen, R.id.search_start_date));
        assertEquals("", text(screen, R.id.search_end_date));

        search(screen, first, "", "");
        waitUntil(() -> cell(table, 1, 0).equals(first));
        // Clicking a row highlights it in colorLightMango and previews that invoice's HTML.
        table.getChildAt(1).performClick();
        assertEquals(ContextCompat.getColor(home, R.color.colorLightMango), ((ColorDrawable) table.getChildAt(1).getBackground()).getColor());
        String html = html(preview());
        assertTrue(html.contains("Invoice No: " + first));
        assertTrue(html.contains("Leela Menon"));
    }

    @Test
    public void theInvoicePdfCallsWriteTheSavedOrder() throws Exception {
        // Two manual advances of 100 and 50 are stored with the order, 150.00 in all.
        JSONObject saved = saveOrder("Leela Menon", "[[\"add_manually_data\",\"100\",\"0\",\"Leela Menon\",\"9876543210\",\"Deposit\",\"\",\"\",\"Cash\",\"101\"],"
                + "[\"add_manually_data\",\"50\",\"0\",\"Leela Menon\",\"9876543210\",\"Deposit\",\"\",\"\",\"Cash\",\"101\"]]");
        String orderId = saved.getString("order_id"), invoice = saved.getString("invoice_number");
        POS_Home home = cashierHome();

        // One-element arrays let the anonymous callback pass its result back to the test.
        File[] created = new File[1];
        String[] error = new String[1];
        BackendInvoicePdf.Callback callback = new BackendInvoicePdf.Callback() {
            public void onSuccess(File file) {
                created[0] = file;
            }

            public void onError(String message) {
                error[0] = message;
            }
        };
        BackendInvoicePdf.create(home, orderId, "9876543210", invoice, "Invoice_" + orderId + ".pdf", callback);
        waitUntil(() -> created[0] != null || error[0] != null);
        // The PDF is written under the external files directory, in mypdf, with the given name.
        assertEquals(new File(new File(home.getExternalFilesDir(null), "mypdf"), "Invoice_" + orderId + ".pdf"), created[0]);
        assertTrue(pdfText(created[0]).contains("Invoice No: " + invoice));
        // Blank HTML is reported at once, since the error is checked with no wait.
        BackendInvoicePdf.createFromHtml(home, " ", "empty.pdf", callback);
        assertEquals("Print format is empty", error[0]);

        pos_invoice_history history = screen(home, pos_invoice_history.class);
        // The invoice is searched into the table before ipdfGenerate runs for it. The result is
        // always written to POS_Invoice_Generated.pdf.
        search(history.getView(), invoice, "", "");
        waitUntil(() -> cell(history.getView().findViewById(R.id.invoice_history_table), 1, 0).equals(invoice));
        history.ipdfGenerate(orderId);
        File generated = new File(new File(home.getExternalFilesDir(null), "mypdf"), "POS_Invoice_Generated.pdf");
        String text = pdfText(generated);
        assertTrue(text, text.contains("Invoice No: " + invoice));
        assertTrue(text, text.contains("Total: 390.00"));
        // Tax by rate: 5 % holds the teas' CGST and SGST halves, 18 % the cake's IGST beside the paneer's halves.
        assertTrue(text, text.contains("5 0.95 0.95 0.00 1.90"));
        // The 18 % row is the paneer's 18.00 + 18.00 halves plus the cake's 18.00 IGST, 54.00 in
        // all. Likewise, the 5 % row splits the teas' 1.90 into 0.95 + 0.95.
        assertTrue(text, text.contains("18 18.00 18.00 18.00 54.00"));
        assertTrue(text, text.contains("Adv. Received: 150.00"));
        // 390.00 − 150.00 = 240.00.
        assertTrue(text, text.contains("NET PAYABLE: 240.00"));

        // PdfDocumentAdapter is then driven by hand to write the generated PDF into a cache file,
        // which must match the original byte for byte.
        history.printDocument();
        File copy = new File(home.getCacheDir(), "printed.pdf");
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        boolean[] written = new boolean[1];
        new PdfDocumentAdapter(home, generated.getAbsolutePath()).onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        // The descriptor is closed before the copy is read back.
        destination.close();
        assertTrue(written[0]);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(generated.toPath()), Files.readAllBytes(copy.toPath())));

        // An order without advances nets to its full 390.00. The same generated file is
        // overwritten.
        JSONObject plain = saveOrder("Farhan Ali", "[]");
        search(history.getView(), plain.getString("invoice_number"), "", "");
        waitUntil(() -> cell(history.getView().findViewById(R.id.invoice_history_table), 1, 0).equals(plain.optString("invoice_number")));
        history.ipdfGenerate(plain.getString("order_id"));
        assertTrue(pdfText(generated).contains("NET PAYABLE: 390.00"));

        // A gateway's plain-text error page is no invoice (the backend comes back afresh after it).
        error[0] = null;
        // While the backend answers with plain text, create reports the API failure and leaves no
        // plain.pdf behind.
        TestBackend.whileAnswering("Service Unavailable", () -> {
            BackendInvoicePdf.create(home, orderId, "9876543210", invoice, "plain.pdf", callback);
            waitUntil(() -> error[0] != null);
        });
        assertEquals("Invoice print API failed", error[0]);
        assertFalse(new File(new File(home.getExternalFilesDir(null), "mypdf"), "plain.pdf").exists());
    }

    @Test
    public void theReceiptPdfHoldsTheCurrentBill() throws Exception {
        View root = CustomerDetailsTest.billedCustomerTab();
        // The drawer layout's context is the hosting activity.
        POS_Home home = (POS_Home) root.findViewById(R.id.drawer_layout).getContext();
        // With the backend down, printing fails with a toast, yet the fragment tagged
        // receipt_printer is found afterwards and still builds a PDF.
        TestBackend.whileDown(() -> {
            click(root, R.id.print_bill_button);
            waitUntil(() -> toast().equals("POS Billing Failed. Please try again."));
        });
        Pos_reciept receipt = (Pos_reciept) home.getSupportFragmentManager().findFragmentByTag("receipt_printer");
        // The JSON gives only the invoice number, order code and bill date. The shop, the items
        // and the 138.00 total in the PDF match the bill on screen.
        receipt.ipdfGenerate(new JSONObject().put("invoice_number", "INV101-0099").put("order_code", "ORD99").put("bill_date", day(0)));
        String text = pdfText(new File(new File(home.getExternalFilesDir(null), "mypdf"), "POS_Invoice.pdf"));
        assertTrue(text, text.contains("Spice Garden"));
        assertTrue(text, text.contains("Invoice No: INV101-0099"));
        assertTrue(text, text.contains("Chocolate Cake - Amul"));
        assertTrue(text, text.contains("GRAND TOTAL: 138.00"));
    }
}
