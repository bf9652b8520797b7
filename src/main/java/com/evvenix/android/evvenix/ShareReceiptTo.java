/*
 * Offers a choice of two apps for sending a receipt file and starts a share intent for the chosen
 * one. The three-argument constructor stores the file, context and activity, then immediately
 * shows a dialog with two icons. Each icon dismisses the dialog and hands the file to its share
 * method. Both share methods build a URI for the file, restrict the intent to a single app
 * package, and show a toast if anything fails.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyLog;
import com.evvenix.android.pos.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareReceiptTo {

    private FragmentActivity  getActivity;
    private Context rootContext;
    private static String mobile_no;
    private File shareFile;

    /**
     * Leaves the context and activity null, so shareReceiptTo and the share methods need an
     * instance made with the other constructor.
     */
    public ShareReceiptTo(){}
    public ShareReceiptTo(File file, Context context, FragmentActivity activity) {
        shareFile =file;
        rootContext=context;
        getActivity=activity;
        shareReceiptTo(file);
    }



    public void shareReceiptTo(File file) {

        // The dialog is built from rootContext, while the intents start from getActivity; the
        // constructor sets both.
        Dialog custom_share_dialog = new Dialog(rootContext);
        custom_share_dialog.setContentView(R.layout.custom_share_view);

        ImageView mail_clk=custom_share_dialog.findViewById(R.id.mail_icon_id);
        ImageView whatapp_clk=custom_share_dialog.findViewById(R.id.whatsapp_icon_id);

        mail_clk.setOnClickListener(mailListiner -> {
            Log.d(VolleyLog.TAG,"mail clicked");
            custom_share_dialog.dismiss();
            shareDocumentToMail(file);
        });
        whatapp_clk.setOnClickListener(whatsappListiner -> {
            Log.d(VolleyLog.TAG,"whatsapp clicked");
            custom_share_dialog.dismiss();
            shareDocumentToWhatsapp(file);
        });

        custom_share_dialog.show();


    }

    private void shareDocumentToMail(File fileToBeShared){
        try{

            Uri uri = null;
            // From Android N on, a content URI from FileProvider is used; its authority is the
            // package name plus .fileProvider and must match a provider declared for the app, or
            // getUriForFile throws and the toast below is shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getActivity, getActivity.getPackageName() + ".fileProvider", fileToBeShared);
            }
            else{
                uri = Uri.fromFile(fileToBeShared);
            }

            // The subject carries the time of the click, formatted with the device's default time
            // zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = new Date();

            String subject = "Invoice on "+formatter.format(date);
            String message = "";


            Intent intent=new Intent(android.content.Intent.ACTION_SEND);
            // message/rfc822 limits matches to mail apps, and setPackage narrows it further to the
            // one package named below; if that package is not installed, startActivity throws and
            // the toast is shown.
            intent.setType("message/rfc822");
            // The read-URI grant lets the receiving app read the file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.setPackage("com.google.android.gm");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            getActivity.startActivity(intent);

        }
        catch (Exception ex){
            Log.e(VolleyLog.TAG, ex.getMessage());
            Toast.makeText(getActivity, "Unable to Share Invoice. Please Try again.", Toast.LENGTH_LONG).show();

        }
    }

    private void shareDocumentToWhatsapp(File fileToBeShared){
        try{

            Uri uri = null;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getActivity, getActivity.getPackageName() + ".fileProvider", fileToBeShared);
            }
            else{
                uri = Uri.fromFile(fileToBeShared);
            }

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            // The MIME type follows the file extension rather than being fixed, unlike the mail
            // intent.
            share.setType(getShareMimeType(fileToBeShared));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setPackage("com.whatsapp");
            getActivity.startActivity(share);
        }
        catch (Exception ex){
            Log.e(VolleyLog.TAG, ex.getMessage());
            Toast.makeText(getActivity, "Unable to Share Invoice. Please Try again.", Toast.LENGTH_LONG).show();

        }
    }

    // HTML files are shared as text/html, everything else as PDF
    private String getShareMimeType(File fileToBeShared) {
        // Lowercasing makes the check case-insensitive, so Receipt.HTM gives text/html; a null
        // file yields an empty name and falls back to PDF.
        String mimeType = "application/pdf";

        String pathFromUrl = (fileToBeShared != null) ? fileToBeShared.getName().toLowerCase() : "";

        if (pathFromUrl.endsWith(".html") || pathFromUrl.endsWith(".htm")) {
            mimeType = "text/html";
        }

        return mimeType;
    }


}
