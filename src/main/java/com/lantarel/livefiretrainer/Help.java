/*
 * Shows a Help dialog with three text sections, one each for fields, menu and what's new, each
 * read from its own raw HTML resource. Unlike the About dialog, the HTML is rendered with
 * HtmlCompat and the resulting styled spans are kept.
 */
package com.lantarel.livefiretrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

public class Help {


    private Context _context;

    public Help(Context context) {
        _context = context;
    }
    public void show() {
        View help_content = LayoutInflater.from(_context).inflate(R.layout.help, null);
        TextView tv = help_content.findViewById(R.id.help_fields);
        String s = Utils.readRawTextFile(_context, R.raw.help_fields);
        // Legacy mode separates block elements such as paragraphs with blank lines.
        CharSequence styledText = HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY);
        tv.setText(styledText);

        TextView tv2 = help_content.findViewById(R.id.help_menu);
        String s2 = Utils.readRawTextFile(_context, R.raw.help_menu);
        CharSequence styledText2 = HtmlCompat.fromHtml(s2, HtmlCompat.FROM_HTML_MODE_LEGACY);
        tv2.setText(styledText2);

        TextView tv3 = help_content.findViewById(R.id.help_whats_new);
        String s3 = Utils.readRawTextFile(_context, R.raw.whats_new);
        CharSequence styledText3 = HtmlCompat.fromHtml(s3, HtmlCompat.FROM_HTML_MODE_LEGACY);
        tv3.setText(styledText3);

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle("Help");
        builder.setIcon(R.drawable.splits_launcher);
        builder.setView(help_content);
        // The empty handler is enough because the button closes the dialog by itself.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
