/*
 * Robolectric tests for IotSDKDialogUtils covering the short toast, the two-button alert dialog
 * and its button rules, the logged failure with no activity, and the single-button alert kept in a
 * static field. Each dialog is checked through shown() to be visible, to show its message and to
 * be non-cancelable.
 */
package com.dalrono.utils;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IotSDKDialogUtilsTest {

    /**
     * JUnit builds a new instance per test, so each test gets a fresh, set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showToastShowsTheTextShortly() {
        IotSDKDialogUtils.showToast("Connected", activity);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void displayAlertDialogShowsAButtonOnlyWithALabelAndAListenerAndLogsAFailure() {
        List<Integer> clicks = new ArrayList<>();
        // One listener records the button id of each click, so the test can check both the order
        // and which button fired.
        DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);
        IotSDKDialogUtils.displayAlertDialog(activity, "Reboot?", "Yes", "No", listener, listener);
        AlertDialog dialog = shown("Reboot?");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        // Clicks are dispatched through the main looper, so it is idled before the recorded ids
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + BUTTON_POSITIVE + ", " + BUTTON_NEGATIVE + "]", clicks.toString());

        // An empty positive label and a null negative listener must each leave their button
        // hidden.
        IotSDKDialogUtils.displayAlertDialog(activity, "Wait", "", "No", listener, null);
        dialog = shown("Wait");
        assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());

        // A null activity must not show a dialog. Exactly one entry is expected under the class's
        // log tag.
        IotSDKDialogUtils.displayAlertDialog(null, "Lost", "Yes", "No", null, null);
        assertEquals(1, ShadowLog.getLogsForTag("IotSDKDialogUtils").size());
    }

    @Test
    public void displayAlertKeepsTheDialogAndOkDismissesIt() {
        IotSDKDialogUtils.displayAlert(activity, "Firmware updated");
        AlertDialog alert = shown("Firmware updated");
        // displayAlert keeps the dialog it shows in the static alert field.
        assertEquals(alert, IotSDKDialogUtils.alert);
        assertEquals("OK", alert.getButton(BUTTON_POSITIVE).getText().toString());
        alert.getButton(BUTTON_POSITIVE).performClick();
        // The dismissal is posted, so the looper must run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    // The latest dialog, once it is seen showing the message and not cancelable.
    private static AlertDialog shown(String message) {
        // Taken from Robolectric's record of the most recently shown dialog, so each call checks
        // the dialog just displayed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }
}
