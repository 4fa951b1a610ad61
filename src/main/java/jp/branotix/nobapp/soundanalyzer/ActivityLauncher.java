/*
 * Starts an activity for a given intent and, when no installed app can handle it, shows an alert
 * dialog instead of letting ActivityNotFoundException escape.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * 他アプリの起動を行う。
 */
public abstract class ActivityLauncher {

    /**
     * Matches DialogInterface.OnClickListener so it can be passed as a method reference; the OK
     * button only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Drawable icon = AppCompatResources.getDrawable(context, android.R.drawable.ic_dialog_alert);
            // AppCompatResources.getDrawable may return null, and then the dialog is shown with no
            // tinted icon.
            if (icon != null) {
                icon.setColorFilter(new PorterDuffColorFilter(0xffffbb00, PorterDuff.Mode.SRC_IN));
            }
            new AlertDialog.Builder(context)
                    .setIcon(icon)
                    .setTitle(R.string.alert_title_app_not_found)
                    .setMessage(R.string.alert_message_app_not_found)
                    .setPositiveButton(android.R.string.ok, ActivityLauncher::dismissDialog)
                    .show();
        }
    }
}
