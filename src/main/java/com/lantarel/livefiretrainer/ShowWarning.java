/*
 * Shows the firearm-safety warning as a modal alert with a title, a stop-sign icon and one
 * acknowledgement button; the built dialog stays in alert so callers can reach it after show().
 */
package com.lantarel.livefiretrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import androidx.core.text.HtmlCompat;

public class ShowWarning {

    @SuppressWarnings("unused")
    private Cursor curHistory;
    private Context _context;
    public static ListView lv;
    public LiveFireActivity df;
    public AlertDialog alert = null;

    public ShowWarning(Context context) {
        this._context = context;

    }


    public void show() {

        // toString() drops the spans, so bold text or links in the raw HTML appear as plain text
        // in the message.
        @SuppressWarnings("deprecation")
        String txtWarning = HtmlCompat.fromHtml(Utils.readRawTextFile(_context, R.raw.warning),
                HtmlCompat.FROM_HTML_MODE_LEGACY).toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.firearm_safety_warning);
        builder.setIcon(R.drawable.stop_sign);
        builder.setMessage(txtWarning);
        // The empty listener means the button only closes the dialog, which AlertDialog does for
        // any of its buttons.
        builder.setNeutralButton(R.string.understood_and_accepted, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        alert = builder.create();
        alert.show();
    }

}
