/*
 * Shows a setup dialog whose body is HTML text read from a raw resource. Its OK button asks the
 * user for storage and audio-recording permissions on behalf of the owning LiveFireActivity.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Utils;

public class DlgPermissions {

    /**
     * Serves as the context for inflation and resources, and as the activity that receives the
     * permission result.
     */
    public LiveFireActivity liveFireActivity;

    public DlgPermissions(LiveFireActivity liveFireActivity){
        this.liveFireActivity = liveFireActivity;
    }

    public void show(){
        LayoutInflater inflater = LayoutInflater.from(liveFireActivity);
        View view = inflater.inflate(R.layout.setup, null);

        String strSetupText = Utils.readRawTextFile(liveFireActivity, R.raw.setup);
        TextView tvSetupInfo = view.findViewById(R.id.setup_info);
        tvSetupInfo.setText(HtmlCompat.fromHtml(strSetupText,HtmlCompat.FROM_HTML_MODE_LEGACY));

        AlertDialog.Builder builder =
                new AlertDialog.Builder(liveFireActivity);
        builder.setTitle(R.string.permissions);
        builder.setIcon(R.drawable.ic_action_new);
        builder.setView(view);
        builder.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String[] perm = {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO};
                // The outcome reaches the activity's onRequestPermissionsResult under
                // LiveFireActivity.PERMISSION_REQUEST; closing the dialog any other way requests
                // nothing.
                ActivityCompat.requestPermissions(liveFireActivity, perm, LiveFireActivity.PERMISSION_REQUEST);
            }
        });
        builder.show();
    }

}
