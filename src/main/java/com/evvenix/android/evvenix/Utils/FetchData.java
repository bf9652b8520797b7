package com.evvenix.android.evvenix.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET request run off the main thread. The body reaches the callback on the main thread; a failed
 * request hands it "", so the callers' JSON parsing takes their error paths.
 */
public class FetchData extends AsyncTask<Void, Void, String> {

    public interface FetchDataCallbackInterface {
        void fetchDataCallback(String result);
    }

    private final String url;
    private final FetchDataCallbackInterface callback;
    private ProgressDialog progressDialog;
    private static RequestQueue requestQueue;

    public FetchData(String url, FetchDataCallbackInterface callback) {
        this.url = url;
        this.callback = callback;
    }

    public void useLoading(Context context, boolean loading) {
        progressDialog = loading ? createProgressDialog(context) : null;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return request(url, null, null);
        } catch (IOException e) {
            Log.e("FetchData", "GET " + url + " failed: " + e.getMessage());
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) progressDialog.dismiss();
        callback.fetchDataCallback(result);
    }

    /** The app's one Volley queue: its dispatcher threads start once, not with every request. */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Sends a GET, or a POST when a body is given, and returns the response body. The callers put
     * raw text into the path, so characters that a URL may not hold are percent-encoded first, as
     * Android's own HTTP stack does; escapes already there stay.
     */
    static String request(String address, String contentType, byte[] body) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (byte b : address.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>^`{}|\\".indexOf(c) >= 0) {
                encoded.append(String.format("%%%02X", c));
            } else {
                encoded.append((char) c);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(encoded.toString()).openConnection();
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
