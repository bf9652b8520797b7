/*
 * Turns the params into an application/x-www-form-urlencoded body and POSTs it through
 * FetchData.request. When loading is requested, a dialog the user cannot dismiss stays up from
 * onPreExecute until onPostExecute. Any failure while encoding or sending is kept in error and the
 * result is null, so the callback gets either a body, possibly empty, or an exception.
 */
package com.evvenix.android.evvenix.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POST run off the main thread. The body, or the exception that stopped the request,
 * reaches the callback on the main thread.
 */
public class FormPostRequest extends AsyncTask<Void, Void, String> {

    public interface Callback {
        void onComplete(String result, Exception error);
    }

    private final String url;
    private final HashMap<String, String> params;
    private final Callback callback;
    private final ProgressDialog progressDialog;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    private Exception error;

    public FormPostRequest(Context context, String url, HashMap<String, String> params, boolean loading, Callback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.progressDialog = loading ? FetchData.createProgressDialog(context) : null;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Example: the params a=1 and b="x y" give "a=1&b=x+y"; pair order follows the
                // HashMap's iteration and is not fixed.
                if (form.length() > 0) form.append('&');
                // A null value is sent as an empty one, for example "waiter_name=".
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            return FetchData.request(url, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) progressDialog.dismiss();
        callback.onComplete(result, error);
    }
}
