package com.quamedor.xspa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A dialog with a spinner and a message, shown while a request waits for its answer.
 */
public class LoadingDialog {

    public static Dialog showLoadingDialog(Context context, String msg) {
        // The dialog is indeterminate and not cancelable, so the caller must dismiss it once the
        // answer arrives.
        return ProgressDialog.show(context, null, msg, true, false);
    }

    public static void dismissLoadingDialog(Dialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
