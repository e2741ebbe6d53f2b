/*
 * Shows a purchase dialog whose body is HTML read from a raw resource and rendered through
 * HtmlCompat in legacy mode. If the resource reads as null or throws, the body is left empty
 * instead of failing. The positive button calls the activity's upgradeApp, and the negative button
 * only closes the dialog.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;
import com.lantarel.livefiretrainer.Utils;

public class Upgrade {
    public LiveFireActivity liveFireActivity;

    public Upgrade(LiveFireActivity context) {
        liveFireActivity = context;
    }

    public void show(){
        LayoutInflater inflater = LayoutInflater.from(liveFireActivity);
        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // called.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.upgrade, null);
        TextView upgradeInfo = view.findViewById(R.id.upgrade_info);
        //load txt file to text
        try{
            String upgradeMsg = Utils.readRawTextFile(liveFireActivity,R.raw.upgrade);
            if (upgradeMsg==null){
                upgradeInfo.setText("");
            }else{
                upgradeInfo.setText(HtmlCompat.fromHtml(upgradeMsg, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }catch (Exception e){
            // Any exception while reading or parsing leaves the body blank, and the dialog still
            // opens.
            upgradeInfo.setText("");
        }
        AlertDialog.Builder dlgUpgrade = new AlertDialog.Builder(liveFireActivity);
        dlgUpgrade.setTitle(R.string.purchase_upgrade);
        dlgUpgrade.setIcon(R.drawable.splits_launcher);
        dlgUpgrade.setView(view);
        dlgUpgrade.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                liveFireActivity.upgradeApp();
            }
        });
        // The empty handler adds no action of its own; the AlertDialog button closes the dialog.
        dlgUpgrade.setNegativeButton(R.string.not_yet,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog upgrade = dlgUpgrade.create();
        upgrade.show();

    }
}
