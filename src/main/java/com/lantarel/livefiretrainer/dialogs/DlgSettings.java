/*
 * Builds and shows a modal settings dialog for the activity held in df, filling each widget from
 * that activity's fields and writing them back. The caller must assign df before calling show(),
 * because show() reads it at once. The frequency and orientation spinners write into df as soon as
 * an item is picked, while the other widgets are read only when Save is pressed. Save checks and
 * applies the values, rebuilds the tones, persists the preferences and restarts the activity
 * through triggerRebirth when the language or orientation differs from the values shown when the
 * dialog opened.
 */
package com.lantarel.livefiretrainer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lantarel.livefiretrainer.LiveFireActivity;
import com.lantarel.livefiretrainer.R;

import java.util.Locale;

//---------------------------------------------------------------------------
public class DlgSettings {
    /**
     * Activity whose public fields are both the source of the initial widget states and the target
     * of every change; show() and the setup helpers dereference it without a null check.
     */
    public LiveFireActivity df;
    private Context _context;
    /**
     * Created only at the end of show(); the Save and Cancel listeners dismiss it, which works
     * because those clicks can only happen after the dialog is shown.
     */
    public AlertDialog alert;
    private RadioGroup rgStartBeep;
    /**
     * Working copy of the start beep length: seeded from df by setStartBeep, changed by the radio
     * listener, and copied back to df only on Save.
     */
    private float startBeepDuration;
    private EditText etDelay;
    private EditText etDelayRandomMax;
    private CheckBox cbVibrate;
    private TextView txtVibrate;
    private EditText etParMin;
    private EditText etParSec;
    private EditText etHitMissPenalty;
    private CheckBox cbIncludeScoring;
    private LinearLayout llStyle;
    private LinearLayout llPar;
    private LinearLayout llHitMissPenalty;
    private CheckBox cbShowAdjusters;
    private CheckBox cbShowAdjusterTips;
    private CheckBox cbShowTable;
    private TableLayout tblPersonal;
    private int windowHeight = 0;
    /**
     * Snapshot of df.screenOrientation taken when the dialog opens; Save compares it with the live
     * field, which the orientation spinner may have changed, to decide on a restart.
     */
    int holdScreenOrientation = -1;
    private Spinner spnStyle;
    private TextView tvDefinition;
    private String[] arDefinitions;
    public Spinner spnFrequencies;
    private int beepFrequency;
    private int spnPos;
    public Spinner spnMicMode;
    public Spinner spnLanguage;

    // -----------------------------------------------------------------------------
    public DlgSettings(Context context) {
        _context = context;
    }

    // -----------------------------------------------------------------------------
    public void show() {
        // Inflated with no parent because the AlertDialog becomes the view's host through setView.
        View v = LayoutInflater.from(_context).inflate(R.layout.settings, null);
        AlertDialog.Builder dlgSettings = new AlertDialog.Builder(_context);
        dlgSettings.setTitle(R.string.settings);
        dlgSettings.setIcon(R.drawable.ic_action_settings);
        dlgSettings.setView(v);

        cbShowAdjusters = (CheckBox) v.findViewById(R.id.cbAdjustersVisible);
        cbShowAdjusters.setChecked(df.bAdjustersVisible);
        cbShowAdjusterTips = (CheckBox) v.findViewById(R.id.cbAdjusterTips);
        cbShowAdjusterTips.setChecked(df.bAdjusterTipsVisible);

        cbShowTable = (CheckBox) v.findViewById(R.id.cbTableVisible);
        cbShowTable.setChecked(df.bTableVisible);

        tblPersonal = (TableLayout) v.findViewById(R.id.tblSettingsPersonal);
        llStyle = (LinearLayout) v.findViewById(R.id.llSettingsStyle);
        // The timing style and par sections are hidden, so their definitions text is loaded but
        // not seen.
        llStyle.setVisibility(View.GONE);
        llPar = (LinearLayout) v.findViewById(R.id.llPar);
        llPar.setVisibility(View.GONE);
        setupFrequency(v); // simple beep frequency
        // Taken before setupOrientation installs the listener that overwrites
        // df.screenOrientation, so it holds the orientation in force before any edit.
        holdScreenOrientation = df.screenOrientation;
        setupOrientation(v);

        tvDefinition = (TextView) v.findViewById(R.id.tvDefinition);
        arDefinitions = df.getResources().getStringArray(R.array.timingStyleDefinitions);

        Button btnSave = (Button) v.findViewById(R.id.btSettingsSave);
        Button btnCancel = (Button) v.findViewById(R.id.btSettingsCancel);
        etDelay = (EditText) v.findViewById(R.id.etStartDelay);
        etDelayRandomMax = (EditText) v.findViewById(R.id.etRandomFactor);
        cbIncludeScoring = (CheckBox) v.findViewById(R.id.cbIncludeScoring);
        etHitMissPenalty = (EditText) v.findViewById(R.id.etHitMissPenalty);
        llHitMissPenalty = (LinearLayout) v.findViewById(R.id.llHitMissPenalty);
        cbIncludeScoring.setChecked(df.includeScoring);
        // Locale.US forces a dot as the decimal separator, for example 1.5 becomes "1.50", which
        // matches the comma-to-dot replacement used when parsing on Save.
        etHitMissPenalty.setText(String.format(Locale.US, "%.2f",
                df.delayTime4HitMiss)); // .00 format to always have two
        // decimal places
        llHitMissPenalty.setVisibility(View.VISIBLE);

        cbVibrate = (CheckBox) v.findViewById(R.id.cbVibrate);
        txtVibrate = (TextView) v.findViewById(R.id.txtVibrate);

        if (!df.isVibratorAllowed) {
            txtVibrate.setEnabled(false);
            cbVibrate.setEnabled(false);
            df.isVibratorChecked = false;
        } else {
            cbVibrate.setEnabled(true);
            txtVibrate.setEnabled(true);
        }

        etDelay.setText(String.format(Locale.US, "%.2f",
                df.startBeepDelay));
        etDelayRandomMax.setText(String.format(Locale.US, "%.2f",
                df.startBeepDelayRandomMax));
        cbVibrate.setChecked(df.isVibratorChecked);
        rgStartBeep = (RadioGroup) v.findViewById(R.id.rgStartBeep);
        // Called before the change listener is attached, so the initial check does not pass
        // through the listener; startBeepDuration is already set from df inside setStartBeep.
        setStartBeep();
        rgStartBeep
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup arg0,
                                                 int whichButton) {
                        // Maps each radio button to its beep duration; any unknown id falls back
                        // to 0.5, the same value as the Half button.
                        switch (whichButton) {
                            case R.id.rbStartBeepHalf:
                                startBeepDuration = 0.5f;
                                break;
                            case R.id.rbStartBeepQuarter:
                                startBeepDuration = 0.25f;
                                break;
                            case R.id.rbStartBeepEigth:
                                startBeepDuration = 0.125f;
                                break;
                            case R.id.rbStartBeepLong:
                                startBeepDuration = 0.75f;
                                break;
                            default:
                                startBeepDuration = 0.5f;
                                break;
                        }
                    }
                });

        // setup Mic Setting
        spnMicMode = (Spinner) v.findViewById(R.id.spnMicMode);
        ArrayAdapter<CharSequence> spnAdapter = ArrayAdapter.createFromResource(
                df,
                R.array.mic_mode_options,
                android.R.layout.simple_spinner_item);
        spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMicMode.setAdapter(spnAdapter);
        // The position is taken directly from micMode, whereas Save stores the selected item's
        // text parsed as an integer, with 0 stored if that text is not a number.
        spnMicMode.setSelection(df.micMode);

        // setup Language Setting
        spnLanguage = (Spinner) v.findViewById(R.id.spnLanguage);
        ArrayAdapter<CharSequence> spnAdapterLanguage = ArrayAdapter.createFromResource(
                df,
                R.array.language_options,
                android.R.layout.simple_spinner_item);
        spnAdapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLanguage.setAdapter(spnAdapterLanguage);

        // select the option whose text contains the active language code, e.g. "(en)"
        String activeCode = "(" + df.languageCode + ")";
        String[] stringOptions = df.getResources().getStringArray(R.array.language_options);
        int ii = 0;
        // The loop leaves ii at the first matching option, or at the array length when none
        // matches, which the next test turns into position 0.
        for (ii=0;ii<stringOptions.length;ii++){
            if (stringOptions[ii].contains(activeCode)){
                break;
            }
        }
        if (ii<stringOptions.length) {
            spnLanguage.setSelection(ii);
        } else {
            spnLanguage.setSelection(0);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                double dDelay = 0.0;
                double dDelayRandomMax = 0.0;
                try {
                    // Commas are turned into dots so "1,5" parses as 1.5; empty or invalid text
                    // leaves the delay at 0.0.
                    dDelay = Double.parseDouble(etDelay.getText().toString().replace(',', '.')); // convert to
                    // US format
                    // for double
                } catch (Exception e) { // default to 0 delay
                }
                try {
                    dDelayRandomMax = Double.parseDouble(etDelayRandomMax
                            .getText().toString().replace(',', '.'));
                    // convert to US
                    // format for
                    // double
                } catch (Exception e) {
                    // 0 default
                }
                // The random maximum may be at most half of the delay: with a delay of 2.00, a
                // maximum of 1.00 is stored but 1.50 raises the alert and neither value is
                // changed, while the remaining settings are still applied.
                if (dDelay * 0.5 < dDelayRandomMax) {
                    df.helpers.alert(df.getResources().getString(R.string.random_max_factor));
                } else {
                    df.startBeepDelay = dDelay;
                    df.startBeepDelayRandomMax = dDelayRandomMax;
                }
                // showScoring is called only when the checkbox actually differs from the current
                // setting.
                if (df.includeScoring != cbIncludeScoring.isChecked()) {
                    df.includeScoring = cbIncludeScoring.isChecked();
                    df.showScoring();
                }
                // A negative penalty raises an alert and keeps the old value; text that does not
                // parse is ignored silently and also keeps the old value.
                try {
                    float fHitMiss = Float.parseFloat(etHitMissPenalty
                            .getText().toString().replace(',', '.')); // convert
                    // to
                    // US
                    // format
                    // for
                    // float
                    if (fHitMiss >= 0) {
                        df.delayTime4HitMiss = fHitMiss;
                        df.showScoredTime();
                    } else {
                        df.helpers.alert(df.getResources().getString(R.string.
                                hit_miss_penalty));
                    }
                } catch (Exception e) {
                    // default
                }
                df.bTableVisible = cbShowTable.isChecked();
                df.bAdjustersVisible = cbShowAdjusters.isChecked();
                df.bAdjusterTipsVisible = cbShowAdjusterTips.isChecked();
                df.isVibratorChecked = cbVibrate.isChecked();
                df.startBeepDuration = startBeepDuration;
                // Set when a change needs the activity to be recreated, either a new language or a
                // new orientation.
                boolean bRebirth = false;
                try {
                    String sTemp = spnMicMode.getSelectedItem().toString();

                    df.micMode = Integer.parseInt(sTemp);

                } catch (Exception e) {
                    df.micMode = 0;
                }
                // The mic mode is pushed to the input only on Android 10 (API 29) and later; on
                // older versions it is stored and saved but not applied here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    df.micInput.setMicMode(df.micMode);
                }


                String theLanguage = spnLanguage.getSelectedItem().toString();
                int iLeft = theLanguage.indexOf("(");
                // Takes the two characters after the first "(", for example "Deutsch (de)" gives
                // "de"; a new code marks the activity for a restart.
                String myCode = theLanguage.substring(iLeft+1, iLeft+3);
                if (!myCode.equals(df.languageCode)) {
                    df.languageCode = myCode;
                    bRebirth = true;
                }

                // df.screenOrientation may have been changed by the spinner listener, so any
                // difference from the opening snapshot also requires a restart.
                if (holdScreenOrientation != df.screenOrientation
                ) {
                    bRebirth = true;
                }
                // Tones are rebuilt after the frequency and start beep duration fields are
                // updated, and preferences are saved only after every df field above has been
                // written.
                df.initTones();
                df.savePreferences();
                df.showTable();
                clearFocus();
                df.initTones();
                // The dialog is dismissed before triggerRebirth so it is closed when the activity
                // restarts.
                alert.dismiss();
                if (bRebirth) {
                    df.triggerRebirth(df);
                }
            }

        });
        // Cancel only closes the dialog; frequency and orientation picks have already been written
        // to df by their listeners and remain there.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearFocus();
                alert.dismiss();
            }
        });
        alert = dlgSettings.create();
        alert.show();
    }

    // -----------------------------------------------------------------------------
    void setupFrequency(View v) {
        spnFrequencies = (Spinner) v.findViewById(R.id.spnFrequency);
        ArrayAdapter<CharSequence> spnAdapter = ArrayAdapter.createFromResource(
                df,
                R.array.frequencies, android.R.layout.simple_spinner_item);
        spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnFrequencies.setAdapter(spnAdapter);
        // Maps the stored frequency constant to a list position: low to 2, medium to 1, and every
        // other value, including high, to 0.
        int selected; // default to 1350
        switch (df.beepFrequency) {
            case LiveFireActivity.PITCH_FREQUENCY_LOW:
                selected = 2;
                break;
            case LiveFireActivity.PITCH_FREQUENCY_MED:
                selected = 1;
                break;
            default:
                selected = 0;
                break;
        }
        spnFrequencies.setSelection(selected);
        // Inverse of the mapping above, written to df on each selection; the initial setSelection
        // may also deliver a callback that writes the same value back.
        spnFrequencies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        df.beepFrequency = LiveFireActivity.PITCH_FREQUENCY_HIGH;
                        break;
                    case 1:
                        df.beepFrequency = LiveFireActivity.PITCH_FREQUENCY_MED;
                        break;
                    case 2:
                        df.beepFrequency = LiveFireActivity.PITCH_FREQUENCY_LOW;
                        break;
                    default:
                        df.beepFrequency = LiveFireActivity.PITCH_FREQUENCY_HIGH;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    void setupOrientation(View v) {
        Spinner spnOrientation = (Spinner) v.findViewById(R.id.spnOrientation);
        ArrayAdapter<CharSequence> spnAdapter = ArrayAdapter.createFromResource(
                df,
                R.array.orientations, android.R.layout.simple_spinner_item);
        spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnOrientation.setAdapter(spnAdapter);
        int selected = 0;
        // Landscape selects position 1; portrait and any other value select position 0.
        switch (df.screenOrientation) {
            case LiveFireActivity.SCREEN_ORIENTATION_LANDSCAPE:
                selected = 1;
                break;
            case LiveFireActivity.SCREEN_ORIENTATION_PORTRAIT:
            default: selected = 0;
                break;
        }
        spnOrientation.setSelection(selected);
        // Writes df.screenOrientation at once; Save detects the change by comparing against
        // holdScreenOrientation.
        spnOrientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {

                    case 1:
                        df.screenOrientation = LiveFireActivity.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case 0:
                    default:
                        df.screenOrientation = LiveFireActivity.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return;
    }

    // -----------------------------------------------------------------------------
    private void setStartBeep() {
        // Setup start beep rate on settings first display.
        startBeepDuration = df.startBeepDuration;
        // Each stored duration is rounded up to the nearest button: 0.3 selects Half and 0.6
        // selects Long, while anything above 0.75 falls back to Half.
        if (startBeepDuration <= 0.125) {
            rgStartBeep.check(R.id.rbStartBeepEigth);
        } else if (startBeepDuration <= 0.25) {
            rgStartBeep.check(R.id.rbStartBeepQuarter);
        } else if (startBeepDuration <= 0.5) {
            rgStartBeep.check(R.id.rbStartBeepHalf);
        } else if (startBeepDuration <= 0.75) {
            rgStartBeep.check(R.id.rbStartBeepLong);
        } else {
            rgStartBeep.check(R.id.rbStartBeepHalf);
        }

    }

    // -----------------------------------------------------------------------------
    private void clearFocus() {

    }

}
// ---------------------------------------------------------------------------
