package com.dalvevel.gabbychat.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * Builds the app's dialogs without showing them; callers show and dismiss them.
 */
public class DialogUtils {

    public static ProgressDialog showProgressDialog(Context context, String message) {
        // The dialog is made on each call, and it is shown only where the context can show
        // windows, such as an activity.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    // The inflated layout is the whole content; its own buttons close the dialog.
    public static AlertDialog.Builder CustomAlertDialog(View view, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        return builder;
    }
}
