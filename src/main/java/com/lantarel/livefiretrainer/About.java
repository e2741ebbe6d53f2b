/*
 * Builds and shows the About dialog. It reads the about text from a raw HTML resource and flattens
 * it to plain text, puts the app version in front of it and adds the trial-period text unless
 * ownershipType is 1, then turns web URLs into links. It also sets the legal text, which handles
 * taps; wires four buttons that each start an outside activity through an Intent; and shows
 * everything in an AlertDialog with a single OK button. All state it reads or changes, such as the
 * trial fields, the override counter, the version name and the alert helper, lives on the
 * LiveFireActivity passed to the constructor.
 */
package com.lantarel.livefiretrainer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class About {

    LiveFireActivity liveFireActivity;

    int nTapCount;

    public About(LiveFireActivity liveFireActivity) {
        this.liveFireActivity = liveFireActivity;
    }

    public void show() {

        nTapCount = 0;

        // The view is inflated with a null parent because the AlertDialog, not a layout, becomes
        // its host through setView.
        View about_content = LayoutInflater.from(liveFireActivity).inflate(R.layout.about, null);
        TextView ts = about_content.findViewById(R.id.about_info);
        String s = Utils.readRawTextFile(liveFireActivity, R.raw.about);
        CharSequence styledText = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);

        // Calling toString() drops the HTML styling, so the info view shows plain text, and
        // Linkify at the end re-adds clickable spans only for web URLs.
        String s3 = styledText.toString();
        // Any ownershipType other than 1 gets the trial-period text appended after the about text.
        if (liveFireActivity.ownershipType != 1) {
            s3 += liveFireActivity.sTrialPeriod;
        }
        if (!liveFireActivity.appVersionName.isEmpty()) {
            String s2 = Html.fromHtml("<p>Version " + liveFireActivity.appVersionName + "</p>", Html.FROM_HTML_MODE_LEGACY).toString();
            // The version paragraph goes in front, so the info view reads version, then about
            // text, then any trial text.
            s3 = s2 + s3;
        }
        ts.setText(s3);
        Linkify.addLinks(ts, Linkify.WEB_URLS);

        TextView tl = about_content.findViewById(R.id.about_legal);
        String s2 = Utils.readRawTextFile(liveFireActivity, R.raw.about_legal);
        tl.setText(Html.fromHtml(s2, Html.FROM_HTML_MODE_LEGACY));
        // repeated taps on the legal text after the trial has ended restart the trial period
        tl.setOnClickListener(v -> {
            if (liveFireActivity.isTrialPeriodOver) {
                // overrideCount lives on the activity and is not reset by show(), so taps made
                // across several openings of the dialog add up; the seventh tap while the trial is
                // over passes the check below.
                liveFireActivity.overrideCount++;
                if (liveFireActivity.overrideCount > 6) {
                    Calendar calendar = Calendar.getInstance();
                    // The start date is set to 29 days before now, and _calcTrialDays then
                    // recomputes the remaining days from that start.
                    calendar.add(Calendar.DAY_OF_MONTH, -29);
                    liveFireActivity.trialDateStart = calendar.getTimeInMillis();
                    liveFireActivity.isTrialPeriodOver = false;
                    liveFireActivity._calcTrialDays();
                }
            }
        });


        Button btEMail = about_content.findViewById(R.id.btEMAIL);
        btEMail.setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 MIME type asks for apps that handle email messages, and the
            // chooser lets the user pick one of them.
            emailIntent.setType("message/rfc822");
            String[] mailto = {"support@rangeworks.example"};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Splits - Split Timer");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Enter your email");
            liveFireActivity.startActivity(Intent.createChooser(emailIntent, ""));
        });

        Button btRate = about_content.findViewById(R.id.btRateThis);
        btRate.setOnClickListener(v -> {
            // The market: scheme with this app's own package name opens its store listing; when no
            // app handles the scheme, startActivity throws ActivityNotFoundException and the user
            // gets an alert instead.
            Uri uri = Uri.parse("market://details?id=" + liveFireActivity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                liveFireActivity.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                liveFireActivity.helpers.alert("Couldn't launch the market. Please rate later.");
            }
        });

        Button btFB = about_content.findViewById(R.id.btFaceBook);
        btFB.setOnClickListener(v -> {
            // Any exception from starting the browser is caught here, not just a missing handler,
            // so a failure only shows an alert.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/rangeworks"));
                liveFireActivity.startActivity(intent);
            } catch (Exception e) {
                liveFireActivity.helpers.alert("FaceBook not accessible at this time. Please rate later.");
            }
        });

        Button btPP = about_content.findViewById(R.id.btPrivacyPolicy);
        btPP.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.rangeworks.example"));
                liveFireActivity.startActivity(intent);
            } catch (Exception e) {
                liveFireActivity.helpers.alert("Rangeworks Privacy Policy not accessible at this time.");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(liveFireActivity);
        builder.setTitle("About Splits - Split Shot Timer");
        builder.setIcon(R.drawable.splits_launcher);
        builder.setView(about_content);
        // The listener does nothing because an AlertDialog button already dismisses the dialog.
        builder.setPositiveButton("OK", (dialog, which) -> {
        });
        builder.show();
    }
}
