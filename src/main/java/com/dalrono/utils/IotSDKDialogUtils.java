/*
 * Shows short toasts and modal alert dialogs through static helpers that need only a Context.
 * displayAlertDialog adds each button only when its label is non-empty and its listener is
 * non-null, and logs failures instead of throwing. displayAlert adds one OK button that dismisses
 * the dialog, and stores the dialog it built in the shared static alert field.
 */
package com.dalrono.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dalrono.log.IotSDKLog;

public class IotSDKDialogUtils {

    private static String TAG = IotSDKDialogUtils.class.getSimpleName();

    /**
     * Overwritten by each displayAlert call, so it refers only to the most recently built dialog;
     * displayAlertDialog never sets it.
     */
    public static AlertDialog alert;

    public static void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void displayAlertDialog(Context context, String message,
                                          String posButton, String negButton,
                                          DialogInterface.OnClickListener posListener,
                                          DialogInterface.OnClickListener negListener) {
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // Non-cancelable, so back presses and outside taps do not close it; if neither button
            // is added, nothing in this method closes it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(message);
            if (posButton != null && posListener != null) {
                if (!posButton.equalsIgnoreCase("")) {
                    alertDialogBuilder.setPositiveButton(posButton, posListener);
                }
            }
            if (negButton != null && negListener != null) {
                if (!negButton.equalsIgnoreCase("")) {
                    alertDialogBuilder.setNegativeButton(negButton, negListener);
                }
            }
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            IotSDKLog.e(TAG, e.getMessage());
        }
    }

    public static void displayAlert(Context context, String strMessage) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        alert = builder1.create();
        alert.show();
    }
}
