/*
 * Shows an informational dialog whose text and OK action depend on the mode string. show() picks a
 * raw HTML resource by mode, and for backup and restore also by SDK level, renders it into the
 * cloud_note view, then builds the dialog. For those modes and export, OK runs the matching action
 * on the activity's fileAccess and then closes the dialog. Modes are compared with equals, so mode
 * must be non-null.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Utils;

public class CloudNote {

    private String mode;
    private LiveFireActivity liveFireActivity;
    private AlertDialog alertDialog = null;

    public CloudNote(LiveFireActivity liveFireActivity, String mode) {
        this.mode = mode;
        this.liveFireActivity = liveFireActivity;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(liveFireActivity);
        View dialogView = inflater.inflate(R.layout.cloudnote, null);

        Spanned txtCloudNote;
        TextView cloudNote = (TextView) dialogView.findViewById(R.id.cloud_note);

        if (mode.equals(LiveFireActivity.WARN_BACKUP)) {
            // Devices below Lollipop get the _19 variant of the backup note, chosen from the
            // activity's sdkNumber.
            if (liveFireActivity.sdkNumber < Build.VERSION_CODES.LOLLIPOP) {
                txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.note_backup_19),
                        HtmlCompat.FROM_HTML_MODE_LEGACY);
            } else {
                txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.note_backup),
                        HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
        } else if (mode.equals(LiveFireActivity.WARN_WARN)) {
            txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.note_cloud),
                    HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else if (mode.equals(LiveFireActivity.WARN_EXPORT)) {
            txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.export),
                    HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else if (mode.equals(LiveFireActivity.WARN_AUDIO_DENIED)) {
            txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.audio_denied),
                    HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else {

            // Every mode not matched above, WARN_RESTORE included, falls through to the restore
            // note.
            if (liveFireActivity.sdkNumber < Build.VERSION_CODES.LOLLIPOP) {
                txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.note_restore_19),
                        HtmlCompat.FROM_HTML_MODE_LEGACY);
            } else {
                txtCloudNote = HtmlCompat.fromHtml(Utils.readRawTextFile(liveFireActivity, R.raw.note_restore),
                        HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
        }

        // A null spanned value is shown as empty text so the dialog still opens.
        if (txtCloudNote == null) {
            cloudNote.setText("");
        } else {

            cloudNote.setText(txtCloudNote);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
        // Export gets its own title; all other modes share cloudnote_02.
        if (mode.equals(LiveFireActivity.WARN_EXPORT)) {
            builder.setTitle(R.string.cloudnote_01);
        } else {
            builder.setTitle(R.string.cloudnote_02);
        }

        builder.setView(dialogView);

        // The listeners refer to alertDialog, which is assigned only after create(); this works
        // because clicks can happen only after show().
        builder.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Any mode other than these three, such as WARN_WARN or WARN_AUDIO_DENIED, starts
                // no file action; OK just closes the dialog.
                if (mode.equals(LiveFireActivity.WARN_BACKUP)) {
                    liveFireActivity.fileAccess.backupDBfolder();
                } else if (mode.equals(LiveFireActivity.WARN_RESTORE)) {
                    liveFireActivity.fileAccess.restoreDBfolder();
                } else if (mode.equals(LiveFireActivity.WARN_EXPORT)) {
                    liveFireActivity.fileAccess.exportStats();
                }

                alertDialog.cancel();
            }
        });

        // WARN_WARN shows only OK, since it runs no action that could be cancelled; every other
        // mode adds a Cancel button that closes the dialog without running an action.
        if (!mode.equals(LiveFireActivity.WARN_WARN)) {
            builder.setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.

                    alertDialog.cancel();
                }
            });
        }

        alertDialog = builder.create();
        alertDialog.show();
    }
}
