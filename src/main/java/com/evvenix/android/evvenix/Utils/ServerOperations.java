/*
 * Sends params[1] as a JSON body to the URL in params[0] through FetchData.request, with a loading
 * dialog the user cannot dismiss showing until the reply or a cancellation. Every failure is
 * logged and turned into a null result, so callbacks must handle null.
 */
package com.evvenix.android.evvenix.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body, execute(url, json), off the main thread. The response body reaches the
 * callback on the main thread, or null when the request failed.
 */
public class ServerOperations extends AsyncTask<String, Void, String> {

    public interface ServerOperationCallbackInterface {
        void serverOpearationCallback(String result);
    }

    private final ServerOperationCallbackInterface callback;
    private final ProgressDialog progressDialog;

    public ServerOperations(Activity activity, ServerOperationCallbackInterface callback) {
        this.callback = callback;
        this.progressDialog = FetchData.createProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Missing either string throws inside this try as well, so a call with fewer than two
            // params also ends in null.
            return FetchData.request(params[0], "application/json", params[1].getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("ServerOperations", "POST " + params[0] + " failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog is closed before the callback, so the callback may open its own dialog.
        progressDialog.dismiss();
        callback.serverOpearationCallback(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the dialog is closed here and the
        // callback is not called.
        progressDialog.dismiss();
    }
}
