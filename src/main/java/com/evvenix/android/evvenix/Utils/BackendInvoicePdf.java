/*
 * Fetches a point-of-sale invoice's print markup from the backend and turns it into a PDF file, a
 * preview dialog, or a system print job. The backend reply is either JSON carrying the markup
 * under one of several keys or a raw HTML body. One PDF path cleans the HTML with jsoup and
 * renders it through iText XMLWorker on a worker thread. The other lays a WebView out at page
 * width and draws it page by page onto an Android PdfDocument. Every PDF lands in the app's
 * external files folder under "mypdf", and progress dialogs are always dismissed through the main
 * looper.
 */
package com.evvenix.android.evvenix.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evvenix.android.evvenix.ShareReceiptTo;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

public class BackendInvoicePdf {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "BackendInvoicePdf";

    /**
     * Receives the finished PDF file or a user-facing error text; renderHtml delivers both results
     * on the main thread.
     */
    public interface Callback {
        void onSuccess(File file);

        void onError(String message);
    }

    /**
     * Receives the extracted printable markup string, or an error text when the reply holds no
     * usable markup.
     */
    public interface HtmlCallback {
        void onSuccess(String html);

        void onError(String message);
    }

    /**
     * Same as the full overload with kot set to false, so no "kot" parameter is sent.
     */
    public static void create(final Context context, String ordrId, String mbl, String invoiceNumber, String newFileName, final Callback callback) {
        create(context, ordrId, mbl, invoiceNumber, newFileName, false, callback);
    }

    /**
     * Posts the order id, mobile and invoice number to the print endpoint, then renders the
     * returned markup to a PDF named newFileName; "kot" is added only when the flag is true.
     */
    public static void create(final Context context, String ordrId, String mbl, String invoiceNumber, String newFileName, boolean kot, final Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ordr_id", ordrId);
        params.put("mbl", mbl);
        params.put("invoicenumber", invoiceNumber);
        if (kot) {
            params.put("kot", "true");
        }

        Log.d(TAG, "print-pos-invoice URL: " + ConfigApiUrls.print_pos_invoice);
        Log.d(TAG, "print-pos-invoice payload: " + params.toString());

        // A reply that is null, blank or arrives with an error is reported as a fetch failure
        // before any parsing.
        new FormPostRequest(context, ConfigApiUrls.print_pos_invoice, params, true, (result, error) -> {
            if (error != null || result == null || result.trim().length() == 0) {
                Log.e(TAG, "Error fetching invoice: " + (error != null ? error.getMessage() : "Empty result"));
                callback.onError("Unable to fetch invoice print format");
                return;
            }

            // The trimmed copy is used for format checks and logging, and only its first 500
            // characters are logged.
            String safeResult = result.trim();
            Log.d(TAG, "Response received (first 500 chars): " + (safeResult.length() > 500 ? safeResult.substring(0, 500) : safeResult));
            // A JSON reply must carry markup; for example {"print_response":"<div>..</div>"}
            // renders, while {"data":"ok"} or unparseable JSON ends in "Invoice print API failed".
            if (safeResult.startsWith("{")) {
                try {
                    JSONObject response = new JSONObject(safeResult);
                    // Keys are tried in order invoice_html, print_response, printResponse, data,
                    // and the first non-blank value wins.
                    String html = response.optString("invoice_html", "");
                    if (html.trim().length() == 0) {
                        html = response.optString("print_response", "");
                    }
                    if (html.trim().length() == 0) {
                        html = response.optString("printResponse", "");
                    }
                    if (html.trim().length() == 0) {
                        html = response.optString("data", "");
                    }
                    // Only a value whose trimmed text starts with "<" counts as printable;
                    // anything else falls through to the error below.
                    if (html != null && html.trim().startsWith("<")) {
                        Log.d(TAG, "print-pos-invoice found printable HTML in JSON");
                        renderHtml(context, html, newFileName, callback);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse JSON response for invoice_html", e);
                }
                // Reached both when parsing throws and when no key held markup.
                Log.e(TAG, "print-pos-invoice error response: " + safeResult);
                callback.onError("Invoice print API failed");
                return;
            }

            Log.d(TAG, "print-pos-invoice response html length: " + result.length());
            // Any other body, untrimmed, is rendered as HTML when its trimmed text starts with "<",
            // as extractPrintableHtml requires; plain text is an error.
            if (!safeResult.startsWith("<")) {
                Log.e(TAG, "print-pos-invoice error response: " + safeResult);
                callback.onError("Invoice print API failed");
                return;
            }
            // The untrimmed body is passed on as received.
            renderHtml(context, result, newFileName, callback);
        }).execute();
    }

    /**
     * Sends the same request as create but hands back the markup itself instead of rendering a
     * PDF.
     */
    public static void fetchHtml(final Context context, String ordrId, String mbl, String invoiceNumber, boolean kot, final HtmlCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ordr_id", ordrId);
        params.put("mbl", mbl);
        params.put("invoicenumber", invoiceNumber);
        if (kot) {
            params.put("kot", "true");
        }

        Log.d(TAG, "print-pos-invoice URL: " + ConfigApiUrls.print_pos_invoice);
        Log.d(TAG, "print-pos-invoice payload: " + params.toString());

        new FormPostRequest(context, ConfigApiUrls.print_pos_invoice, params, true, (result, error) -> {
            if (error != null || result == null || result.trim().length() == 0) {
                Log.e(TAG, "Error fetching invoice: " + (error != null ? error.getMessage() : "Empty result"));
                callback.onError("Unable to fetch invoice print format");
                return;
            }
            // Unlike create, a JSON value here is accepted whenever it is non-blank, even if it
            // does not start with "<".
            String html = extractPrintableHtml(result);
            if (html.trim().length() == 0) {
                callback.onError("Invoice print API failed");
                return;
            }
            callback.onSuccess(html);
        }).execute();
    }

    /**
     * Shows the markup full screen in a dialog with Close, Share and Print buttons; it returns
     * silently when the context is not an Activity or the markup is blank.
     */
    public static void showInvoicePreview(final Context context, String html, final String newFileName) {
        if (!(context instanceof Activity) || html == null || html.trim().length() == 0) {
            return;
        }

        final Activity activity = (Activity) context;
        final Dialog dialog = new Dialog(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(activity);
        title.setText("Invoice Preview");
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(18);
        title.setPadding(20, 16, 20, 16);
        title.setBackgroundColor(Color.parseColor("#990066"));

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.RIGHT);
        actions.setPadding(12, 12, 12, 12);
        actions.setBackgroundColor(Color.parseColor("#F7F1F5"));

        Button close = createPreviewButton(activity, "Close", "#FFE0A3", "#990066");
        Button share = createPreviewButton(activity, "Share", "#692248", "#FFFFFF");
        Button print = createPreviewButton(activity, "Print", "#990066", "#FFFFFF");
        actions.addView(close);
        actions.addView(share);
        actions.addView(print);

        // The same WebView serves display, the Share PDF and the print adapter, so all three use
        // one rendering.
        WebView webView = new WebView(activity);
        configureInvoiceWebView(webView);
        // The base URL makes relative links in the invoice resolve against the backend host.
        webView.loadDataWithBaseURL(ConfigApiUrls.domainName, html, "text/html", "UTF-8", null);

        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the WebView fill all space between the title bar and the
        // button row.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        dialog.getWindow();
        dialog.show();
        // The full-screen size is applied after show, once the window has been created.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        close.setOnClickListener(view -> dialog.dismiss());
        // Share draws the on-screen WebView into a PDF; the result is only shared when the
        // activity is a FragmentActivity, and errors are only logged.
        share.setOnClickListener(view -> createPdfFromVisibleWebView(activity, webView, newFileName, new Callback() {
            @Override
            public void onSuccess(File file) {
                if (activity instanceof FragmentActivity) {
                    new ShareReceiptTo(file, activity, (FragmentActivity) activity);
                }
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, message != null ? message : "Unable to create invoice share PDF");
            }
        }));
        print.setOnClickListener(view -> {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // A null or blank file name falls back to the job name "POS Invoice".
            String jobName = newFileName != null && newFileName.trim().length() != 0 ? newFileName : "POS Invoice";
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
            // The print job asks for A4 paper with no minimum margins.
            printManager.print(jobName, adapter, new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build());
        });
    }

    /**
     * Builds one rounded, bordered action button from two hex colour strings.
     */
    private static Button createPreviewButton(Context context, String label, String backgroundColor, String textColor) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor(textColor));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(backgroundColor));
        background.setCornerRadius(8);
        background.setStroke(1, Color.parseColor("#D6B6CB"));
        button.setBackground(background);
        // Zero width with weight 1 makes the three buttons split the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(6, 0, 6, 0);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Writes the markup as UTF-8 to "mypdf/<name>.html" and returns the file, or null when any
     * step throws.
     */
    private static File createShareHtmlFile(Context context, String html, String newFileName) {
        try {
            File pdfDir = new File(context.getExternalFilesDir(null), "mypdf");
            if (!pdfDir.exists()) {
                pdfDir.mkdirs();
            }
            // Characters other than letters, digits, "_" and "-" become "_", so "INV/24 A" yields
            // "INV_24_A"; a blank name gives "POS_Invoice".
            String safeName = newFileName != null && newFileName.trim().length() != 0
                    ? newFileName.replaceAll("[^a-zA-Z0-9_-]", "_")
                    : "POS_Invoice";
            File file = new File(pdfDir, safeName + ".html");
            FileOutputStream output = new FileOutputStream(file);
            output.write(html.getBytes(Charset.forName("UTF-8")));
            output.close();
            return file;
        } catch (Exception e) {
            Log.e(TAG, "Unable to create invoice share file", e);
            return null;
        }
    }

    /**
     * Draws the currently loaded WebView into "mypdf/<safe name>.pdf" on the WebView's UI thread
     * after a 400 ms delay and reports through the callback.
     */
    private static void createPdfFromVisibleWebView(final Context context, final WebView webView, final String newFileName, final Callback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Preparing PDF...");
        progressDialog.setCanceledOnTouchOutside(false);
        // A failed show, for example from a non-Activity context, is only logged, and the PDF is
        // still produced.
        try {
            progressDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show share ProgressDialog", e);
        }

        // An earlier file of the same name is deleted before writing.
        webView.postDelayed(() -> {
            try {
                File pdfDir = new File(context.getExternalFilesDir(null), "mypdf");
                if (!pdfDir.exists()) {
                    pdfDir.mkdirs();
                }
                String safeName = newFileName != null && newFileName.trim().length() != 0
                        ? newFileName.replaceAll("[^a-zA-Z0-9_-]", "_")
                        : "POS_Invoice";
                File output = new File(pdfDir, safeName + ".pdf");
                if (output.exists()) {
                    output.delete();
                }

                // Page width is at least 595, and height keeps the A4 ratio with a floor of 842: a
                // 1080 px wide view gives 1080 × 1.4151261 = 1528 px pages.
                int pageWidth = Math.max(webView.getWidth(), 595);
                int pageHeight = (int) Math.max(842f, pageWidth * 1.4151261f);
                float density = context.getResources().getDisplayMetrics().density;
                // getContentHeight is in CSS pixels, so it is scaled by density: 1000 at density
                // 2.0 gives 2000, never less than one page.
                int contentHeight = Math.max(pageHeight, (int) (webView.getContentHeight() * density));

                // The view is re-measured and laid out to the full content height so draw paints
                // the whole document, not just the visible part.
                webView.measure(
                        View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
                );
                webView.layout(0, 0, pageWidth, contentHeight);

                PdfDocument pdfDocument = new PdfDocument();
                // With 2000 px of content and 1528 px pages this gives ceil(1.31) = 2 pages.
                int pageCount = (int) Math.ceil((double) contentHeight / pageHeight);
                for (int i = 0; i < pageCount; i++) {
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                    PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                    Canvas canvas = page.getCanvas();
                    canvas.drawColor(Color.WHITE);
                    // Each page shifts the canvas up by i page heights, so page 2 shows rows 1528
                    // to 3055.
                    canvas.translate(0, -i * pageHeight);
                    webView.draw(canvas);
                    pdfDocument.finishPage(page);
                }

                FileOutputStream outputStream = new FileOutputStream(output);
                pdfDocument.writeTo(outputStream);
                outputStream.close();
                pdfDocument.close();
                // Progress is dismissed on success and failure alike before the callback fires.
                dismissProgress(progressDialog);
                callback.onSuccess(output);
            } catch (Exception e) {
                Log.e(TAG, "Unable to create share PDF from WebView", e);
                dismissProgress(progressDialog);
                callback.onError("Unable to create invoice PDF: " + e.getMessage());
            }
        }, 400);
    }

    /**
     * Returns printable markup from a JSON or raw reply, or "" when none is found or the JSON
     * fails to parse.
     */
    private static String extractPrintableHtml(String response) {
        String safeResponse = response == null ? "" : response.trim();
        // JSON keys follow the same priority as in create.
        if (safeResponse.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(safeResponse);
                String html = jsonObject.optString("invoice_html", "");
                if (html.trim().length() == 0) {
                    html = jsonObject.optString("print_response", "");
                }
                if (html.trim().length() == 0) {
                    html = jsonObject.optString("printResponse", "");
                }
                if (html.trim().length() == 0) {
                    html = jsonObject.optString("data", "");
                }
                return html != null ? html : "";
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse invoice print JSON", e);
                return "";
            }
        }
        // A raw reply is returned untrimmed when its trimmed text starts with "<"; plain text
        // gives "".
        return safeResponse.startsWith("<") ? response : "";
    }

    /**
     * Renders caller-supplied markup to a PDF; blank markup is rejected synchronously on the
     * caller's thread.
     */
    public static void createFromHtml(final Context context, String html, final String newFileName, final Callback callback) {
        if (html == null || html.trim().length() == 0) {
            callback.onError("Print format is empty");
            return;
        }
        renderHtml(context, html, newFileName, callback);
    }

    /**
     * Converts the markup with iText on a new thread, writing to "mypdf/<newFileName>" with the
     * name used as given, so it must already include its extension.
     */
    private static void renderHtml(final Context context, final String html, final String newFileName, final Callback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Generating PDF...");
        progressDialog.setCanceledOnTouchOutside(false);
        // If show throws, the conversion still runs and dismissProgress later skips the dialog
        // because it is not showing.
        try {
            progressDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show ProgressDialog", e);
        }

        new Thread(() -> {
            try {
                File pdfDir = new File(context.getExternalFilesDir(null), "mypdf");
                if (!pdfDir.exists()) {
                    pdfDir.mkdirs();
                }
                // A null file name makes this File constructor throw, which lands in the catch and
                // becomes onError.
                File output = new File(pdfDir, newFileName);
                if (output.exists()) {
                    output.delete();
                }

                // XMLWorker needs well-formed XHTML, so the markup is cleaned first.
                String printableHtml = normalizeInvoiceHtml(html);
                // A4 with 18-point margins on every side.
                Document document = new Document(PageSize.A4, 18, 18, 18, 18);
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(output));
                document.open();
                XMLWorkerHelper.getInstance().parseXHtml(
                        writer,
                        document,
                        new ByteArrayInputStream(printableHtml.getBytes(Charset.forName("UTF-8"))),
                        Charset.forName("UTF-8")
                );
                document.close();

                dismissProgress(progressDialog);
                // Callbacks are posted to the main looper because this code runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(output));
            } catch (Exception e) {
                Log.e(TAG, "iText HTML to PDF failed", e);
                dismissProgress(progressDialog);
                new Handler(Looper.getMainLooper()).post(() -> callback.onError("Unable to generate invoice PDF: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * Applies the WebView settings used for the invoice preview.
     */
    private static void configureInvoiceWebView(WebView webView) {
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on so scripted invoice layouts render.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport with overview mode scales a wide invoice to fit the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        // Content and file access are all off, so the page reaches only network resources.
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Compatibility mode lets a secure page still load some insecure subresources, such as
        // images.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * Root-relative image paths get the backend host prefixed. Images without a width get 80, and
     * every image is capped at 180 px wide. Each hr becomes a div with a dotted top border. The
     * output uses XML syntax with XHTML escaping so XMLWorker can parse it.
     */
    private static String normalizeInvoiceHtml(String html) {
        org.jsoup.nodes.Document document = Jsoup.parse(html);
        // Meta elements are removed before the document is re-serialised.
        document.select("meta").remove();
        document.select("img").forEach(element -> {
            String src = element.attr("src");
            // Only root-relative paths such as "/logo.png" are prefixed; absolute and relative
            // URLs are left alone.
            if (src != null && src.startsWith("/")) {
                element.attr("src", ConfigApiUrls.domainName + src);
            }
            if (!element.hasAttr("width")) {
                element.attr("width", "80");
            }
            // The cap is appended after any existing style: "color:red" becomes
            // "color:red;max-width:180px;height:auto;".
            element.attr("style", element.attr("style") + ";max-width:180px;height:auto;");
        });
        document.select("hr").forEach(element -> element.replaceWith(new Element("div").attr("style", "border-top:1px dotted #000;height:1px;margin:4px 0;")));
        document.outputSettings()
                .syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .charset("UTF-8");
        return document.html();
    }

    /**
     * Renders after delayMs unless another render already claimed the shared flag; compareAndSet
     * lets exactly one scheduled call through.
     */
    private static void scheduleWebViewPdf(final Context context, final WebView webView, final File output, final ProgressDialog progressDialog, final Callback callback, final AtomicBoolean renderStarted, long delayMs) {
        webView.postDelayed(() -> {
            if (renderStarted.compareAndSet(false, true)) {
                writeWebViewPdf(context, webView, output, progressDialog, callback, renderStarted, 0);
            }
        }, delayMs);
    }

    /**
     * Waits until the WebView reports content, then renders after a further 350 ms.
     */
    private static void writeWebViewPdf(final Context context, final WebView webView, final File output, final ProgressDialog progressDialog, final Callback callback, final AtomicBoolean renderStarted, final int retryCount) {
        try {
            int contentHeight = webView.getContentHeight();
            Log.d(TAG, "writeWebViewPdf: retry=" + retryCount + " contentHeight=" + contentHeight);
            // A zero height clears the flag and retries after one second; calls with retryCount 0
            // to 4 retry, so the fifth retry always proceeds.
            if (contentHeight <= 0 && retryCount < 5) {
                renderStarted.set(false);
                webView.postDelayed(() -> {
                    if (renderStarted.compareAndSet(false, true)) {
                        writeWebViewPdf(context, webView, output, progressDialog, callback, renderStarted, retryCount + 1);
                    }
                }, 1000);
                return;
            }
            // After the last retry a zero height is only logged; the fixed-size overload then
            // draws a single 842 px page.
            if (contentHeight <= 0) {
                Log.e(TAG, "WebView reported 0 height after max retries");
            }
            // The extra 350 ms delay gives the WebView time to paint before it is drawn.
            webView.postDelayed(() -> writeWebViewPdf(context, webView, output, progressDialog, callback), 350);
        } catch (Exception e) {
            Log.e(TAG, "WebView PDF generation failed before render", e);
            dismissProgress(progressDialog);
            destroyWebView(webView);
            callback.onError("Unable to generate invoice PDF: " + e.getMessage());
        }
    }

    /**
     * Draws the WebView onto fixed A4-point pages of 595 × 842, then removes and destroys the
     * WebView on both outcomes.
     */
    private static void writeWebViewPdf(final Context context, final WebView webView, final File output, final ProgressDialog progressDialog, final Callback callback) {
        final int pageWidth = 595;
        final int pageHeight = 842;
        try {
            float density = context.getResources().getDisplayMetrics().density;
            // Density scaling converts CSS pixels to view pixels; 0 falls back to one page height.
            int contentHeight = (int) (webView.getContentHeight() * density);
            if (contentHeight <= 0) {
                contentHeight = pageHeight;
            }
            Log.d(TAG, "Rendering PDF: width=" + pageWidth + " contentHeight=" + contentHeight);
            webView.measure(
                    View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
            );
            webView.layout(0, 0, pageWidth, contentHeight);

            PdfDocument pdfDocument = new PdfDocument();
            // For example, 2000 px of content gives ceil(2000 / 842) = 3 pages.
            int pageCount = (int) Math.ceil((double) contentHeight / pageHeight);
            for (int i = 0; i < pageCount; i++) {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                canvas.translate(0, -i * pageHeight);
                webView.draw(canvas);
                pdfDocument.finishPage(page);
            }

            FileOutputStream outputStream = new FileOutputStream(output);
            pdfDocument.writeTo(outputStream);
            outputStream.close();
            pdfDocument.close();
            dismissProgress(progressDialog);
            // The WebView is destroyed before the callback, so callers must not touch it
            // afterwards.
            destroyWebView(webView);
            callback.onSuccess(output);
        } catch (Exception e) {
            Log.e(TAG, "WebView PDF generation failed", e);
            dismissProgress(progressDialog);
            destroyWebView(webView);
            callback.onError("Unable to generate invoice PDF: " + e.getMessage());
        }
    }

    /**
     * Attaches the WebView to the Activity's decor view at 595 × 842 so it lays out and draws
     * while hidden; non-Activity contexts are ignored.
     */
    private static void attachHiddenWebView(Context context, WebView webView) {
        if (!(context instanceof Activity)) return;
        try {
            ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(595, 842);
            webView.setAlpha(1f);
            webView.setBackgroundColor(Color.WHITE);
            // keep it outside the visible screen without using alpha
            webView.setTranslationX(-5000);
            // Any failure to attach is only logged, leaving the WebView detached.
            root.addView(webView, params);
            Log.d(TAG, "Hidden WebView attached for PDF rendering");
        } catch (Exception e) {
            Log.e(TAG, "Unable to attach hidden WebView", e);
        }
    }

    /**
     * The view is detached from its parent before destroy, and any exception is swallowed.
     */
    private static void destroyWebView(WebView webView) {
        try {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call from any thread because the dismiss is posted to the main looper.
     */
    private static void dismissProgress(final ProgressDialog progressDialog) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                // The isShowing check skips a dialog whose show failed or that was already
                // dismissed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Splits the body at tags whose style sets page-break-before:always and wraps each piece with
     * the original head into its own HTML page.
     */
    private static List<String> splitHtmlByPageBreak(org.jsoup.nodes.Document doc) {
        String head = doc.head() != null ? doc.head().html() : "";
        String body = doc.body() != null ? doc.body().html() : doc.html();
        String marker = "<!--ANDROID_PAGE_BREAK-->";
        // A marker is inserted before each matching opening tag, once for double-quoted and once
        // for single-quoted style values, matching case-insensitively.
        body = body.replaceAll("(?i)(<[^>]+style\\s*=\\s*\"[^\"]*page-break-before\\s*:\\s*always[^\"]*\"[^>]*>)", marker + "$1");
        body = body.replaceAll("(?i)(<[^>]+style\\s*=\\s*'[^']*page-break-before\\s*:\\s*always[^']*'[^>]*>)", marker + "$1");

        // For example "<p>A</p><div style=\"page-break-before:always\">B</div>" splits into
        // "<p>A</p>" and the div.
        String[] chunks = body.split(marker);
        List<String> pages = new ArrayList<>();
        for (String chunk : chunks) {
            String cleanChunk = chunk == null ? "" : chunk.trim();
            // Blank pieces, such as one before a break at the very start, are skipped.
            if (cleanChunk.length() == 0) {
                continue;
            }
            // Break properties are stripped so no page adds another break, and each hr becomes a
            // dotted-border div.
            cleanChunk = cleanChunk
                    .replaceAll("(?i)page-break-before\\s*:\\s*always\\s*;?", "")
                    .replaceAll("(?i)break-before\\s*:\\s*page\\s*;?", "")
                    .replaceAll("(?i)<hr[^>]*>", "<div style=\"border-top:1px dotted #000; height:1px; margin:4px 0;\"></div>");
            pages.add("<html><head>" + head + "</head><body>" + cleanChunk + "</body></html>");
        }
        // If every piece was blank, the whole document, with its hr tags replaced, becomes the
        // single page.
        if (pages.size() == 0) {
            pages.add(doc.html()
                    .replaceAll("(?i)<hr[^>]*>", "<div style=\"border-top:1px dotted #000; height:1px; margin:4px 0;\"></div>"));
        }
        Log.d(TAG, "HTML PDF page chunks: " + pages.size());
        return pages;
    }
}
