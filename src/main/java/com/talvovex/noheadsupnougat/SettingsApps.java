/*
 * Shows and saves one app's notification sound, vibration mode and vibration length, in one of two
 * modes taken from the launching intent's "Type" extra. onCreate picks the XML layout and builds
 * four preference keys from the package name plus a mode suffix. It then adds the sound,
 * vibrate-mode and intensity entries to the "sound" category and a reset entry to "reset"; mode 1
 * also adds a link to the system notification settings. The sound dialog stores "off", "def" or a
 * ringtone URI under the sound key, and updateSound turns that value into a summary. serviceCheck
 * may clear preference flag "100", which greys out the intensity slider and blocks the ringtone
 * picker.
 */
package com.talvovex.noheadsupnougat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsApps extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
    int listitem;
    String pkgName, appLabel;
    String appsFav1, appsFav2, appsFav3, appsFav4;
    /**
     * Read from the "Type" extra in onCreate, which loads a layout and sets the per-app keys only
     * for 0 and 1.
     */
    int blockMode = 0;
    Preference soundApp;
    ListPreference prio, when, vibratemode;
    CheckBoxPreference notOnLock, wake, music, late, read, order, group, icont, sepa, priv;
    CustomListPreference col;
    MultiSelectListPreference sam;
    SeekBarPreferenceAppCustomSet intensity;
    int currentCol = Color.BLUE;
    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    String mString = SettingsApps.class.getPackage().getName();
    boolean isXposed;
    private android.content.Context mContext;
    String soundPkg;
    Preference color;
    Preference mPrefSensi;
    boolean mIsBound;
    int RESULT_OK;
    int RESULT_CANCELED;
    private static final int DIALOG_ALERT = 10;
    /**
     * Stay empty until onCreate builds them from pkgName and the mode suffix.
     */
    String filterName = "", soundPref = "", vibratePref = "", intensPref = "", customPref = "";
    String array_1 = "b", array_2 = "k", array_3 = "o", array_4 = "g", array_5 = "p", array_6 = "f", array_7 = "r", array_8 = "i", array_9 = "h", fav = "null";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "Type" extra gives 0, the "All" mode.
        blockMode = getIntent().getIntExtra("Type", 0);
        pkgName = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        appLabel = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        // Example: with pkgName "com.example.app" in mode 0 the sound key is
        // "com.example.app_soundAppAll"; mode 1 would give "com.example.app_soundAppSingle".
        if (blockMode == 0) {
            addPreferencesFromResource(R.xml.settings_apps_all);
            soundPref = pkgName + "_soundAppAll";
            vibratePref = pkgName + "_vibrateAppAll";
            intensPref = pkgName + "_intensityAppAll";
            customPref = pkgName + "_customAll";
        } else if (blockMode == 1) {
            addPreferencesFromResource(R.xml.settings_apps);
            soundPref = pkgName + "_soundAppSingle";
            vibratePref = pkgName + "_vibrateAppSingle";
            intensPref = pkgName + "_intensityAppSingle";
            customPref = pkgName + "_customSingle";
        }

        mContext = this;
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();

        listitem = myPreference.getInt("seekListItems", 8);

        filterName = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);

        setTitle(appLabel);

        // sound / vibrate
        soundApp = new Preference(this);
        soundApp.setTitle(getString(R.string.pref_sound));
        soundApp.setSummary(getString(R.string.pref_sum));
        // The fixed key "soundApp" is only used to identify the entry; the chosen sound is written
        // by the dialog under soundPref, not by this preference.
        soundApp.setKey("soundApp");

        vibratemode = new ListPreference(this);
        vibratemode.setTitle(getString(R.string.pref_vibrate_mode));
        vibratemode.setSummary(getString(R.string.pref_sum));
        vibratemode.setKey(vibratePref);
        vibratemode.setEntries(R.array.vibrateMode);
        vibratemode.setEntryValues(R.array.vibrateModeValues);


        // Only when no per-app value is stored yet: mode 0 shows the global "prefVibrateMode"
        // value (default "1"), mode 1 shows "1".
        String act = myPreference.getString("prefVibrateMode", "1");
        if (blockMode == 0) {
            if (!myPreference.contains(vibratePref)) {
                vibratemode.setValue(act);
            }
        } else if (blockMode == 1) {
            if (!myPreference.contains(vibratePref)) {
                vibratemode.setValue("1");
            }
        }

        intensity = new SeekBarPreferenceAppCustomSet(this, null, 100, 1500, 100, "ms");
        intensity.setTitle(getString(R.string.pref_vibrate_intentsity));
        intensity.setKey(intensPref);
        intensity.setLayoutResource(R.layout.preference_wid);
        // The global "prefVibrateIntens" value (200 if unset) is the default when no per-app
        // intensity exists.
        intensity.setDefaultValue(myPreference.getInt("prefVibrateIntens", 200));

        // reset
        Preference reset = new Preference(this);
        reset.setTitle(getString(R.string.pref_app_reset));
        reset.setSummary(getString(R.string.pref_app_reset_sum));
        reset.setKey("resetApp");

        // Both layouts must declare CustomCategory entries with keys "sound" and "reset", or the
        // casts and addPreference calls fail.
        CustomCategory soundCategory = (CustomCategory) findPreference("sound");
        soundCategory.addPreference(soundApp);
        soundCategory.addPreference(vibratemode);
        soundCategory.addPreference(intensity);

        CustomCategory resetCategory = (CustomCategory) findPreference("reset");
        resetCategory.addPreference(reset);

        // Only mode 1 also needs a "heads" category in its layout.
        if (blockMode == 1) {
            CustomCategory headsCategory = (CustomCategory) findPreference("heads");
            Preference heads = new Preference(this);
            heads.setTitle(getString(R.string.pref_show_silent));
            heads.setSummary(getString(R.string.pref_show_silent_sum));
            heads.setKey("headsoff");
            heads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {

                    String EXTRA_APP_PACKAGE = "app_package";
                    String EXTRA_APP_UID = "app_uid";
                    String ACTION_APP_NOTIFICATION_SETTINGS = "android.settings.APP_NOTIFICATION_SETTINGS";
                    // If the package is not installed, uid stays 0 and the settings intent is
                    // still sent with it.
                    int uid = 0;

                    ApplicationInfo ai = null;
                    try {
                        ai = getPackageManager().getApplicationInfo(pkgName,
                                0);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    if (ai != null) {
                        uid = ai.uid;
                    }

                    Intent intent = new Intent(ACTION_APP_NOTIFICATION_SETTINGS);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(EXTRA_APP_PACKAGE, pkgName);
                    intent.putExtra(EXTRA_APP_UID, uid);
                    // Launch failures are caught and printed, so a device without this settings
                    // screen leaves the activity open.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return true;
                }
            });
            headsCategory.addPreference(heads);
        }

        // Runs after all entries are added, so the new vibrate list also gets its entry text as
        // summary.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            initSummary(getPreferenceScreen().getPreference(i));
        }

        updateSound();

        if (soundApp != null) {
            soundApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {

                    // An empty stored value falls back to the system default notification sound
                    // for the picker's preselected URI.
                    String sound = myPreference.getString(soundPref, "");
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (!sound.equals("")) {
                        soundUri = Uri.parse(sound);
                    }
                    final Uri uri = soundUri;

                    String dis = getResources().getString(R.string.disabled_sound);
                    String def = getResources().getString(R.string.default_sound);
                    String notif = getResources().getString(R.string.select_sound);

                    CharSequence[] items = {dis, def, notif};

                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setNegativeButton(android.R.string.cancel, new CancelOnClickListener());
                    builder.setTitle(getString(R.string.pref_select));

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Item 0 stores "off", item 1 stores "def", item 2 opens the ringtone
                            // picker; these are the strings updateSound recognises.
                            if (item == 0) {
                                editor.putString(soundPref, "off");
                                editor.commit();

                            } else if (item == 1) {
                                editor.putString(soundPref, "def");
                                editor.commit();

                            } else if (item == 2) {

                                // The picker opens only while flag "100" is true; otherwise the
                                // info dialog is shown and nothing is stored.
                                if (myPreference.getBoolean(String.valueOf("100"), false)) {
                                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, notif);
                                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                                    // Request code 5 is what onActivityResult checks for.
                                    startActivityForResult(intent, 5);
                                } else {
                                    showDlg();
                                }
                            }
                            // For item 2 this runs before the picker returns; onActivityResult
                            // refreshes the summary again with the picked sound.
                            updateSound();
                            dialog.dismiss();

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
        }

        Preference resetPref = getPreferenceManager().findPreference("resetApp");
        if (resetPref != null) {
            resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.pref_app_reset));
                    builder.setMessage(getString(R.string.pref_app_reset_sum));
                    // Mode 1 replaces the default message with a different warning.
                    if (blockMode == 1) {
                        builder.setMessage(getString(R.string.pref_silent_disable));
                    }

                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Local editor shadows the field; it removes the bare package-name key
                            // along with the four per-app keys.
                            SharedPreferences preferences;
                            SharedPreferences.Editor editor;
                            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            editor = preferences.edit();
                            editor.remove(pkgName);
                            editor.remove(vibratePref);
                            editor.remove(intensPref);
                            editor.remove(soundPref);
                            editor.remove(customPref);
                            editor.commit();

                            dialog.dismiss();
                            // finish bypasses onBackPressed, so customPref is not written back
                            // after the reset.
                            finish();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
            });
        }

        serviceCheck();
    }

    /**
     * The positive button leads to Helper.goPro; the negative button only closes the dialog.
     */
    public void showDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.d_info));
        builder.setMessage(getString(R.string.pro) + "\n\n" + getString(R.string.pref_info_pro_sum));
        builder.setPositiveButton(getString(R.string.pro_now), new OkOnClickListener());
        builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so vibration previews and summary updates only
        // happen while the screen is in front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        serviceCheck();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Does not call super; it marks customPref true when any of the package key, intensity, sound
     * or vibrate keys is stored, then finishes.
     */
    public void onBackPressed() {

        if (myPreference.contains(pkgName) || myPreference.contains(intensPref) || myPreference.contains(soundPref) || myPreference.contains(vibratePref)) {
            editor.putBoolean(customPref, true);
            editor.commit();
        }
        finish();
    }

    // Pro features stay unlocked only while the companion package is installed
    public void serviceCheck() {

        // The looked-up package name is built from this class's package name, this dot and field
        // fragments, and passed to isGestureActive.
        String check = ".";
        int x = 100;

        // Writes only false, and only when the activity is not finishing and the lookup fails;
        // this method never sets the flag to true.
        if (mContext != null && !((Activity) mContext).isFinishing() && !isGestureActive(mString + check + array_5 + array_7 + array_3)) {
            editor.putBoolean(String.valueOf(x), false);

            editor.commit();

        }

        // Read after the possible write above, so a failed lookup disables the slider on the same
        // call.
        if (!myPreference.getBoolean(String.valueOf(x), false)) {
            disableP();
        }
    }

    /**
     * Only the intensity slider is disabled and marked with the pro icon; sound and vibrate mode
     * stay editable.
     */
    public void disableP() {
        intensity.setEnabled(false);
        intensity.setIcon(R.drawable.pro_item_bl);
    }

    /**
     * Both methods touch only the direct children of the screen, not entries nested inside
     * categories.
     */
    public void disableSD() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            getPreferenceScreen().getPreference(i).setEnabled(false);
        }
    }

    public void enableSD() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            getPreferenceScreen().getPreference(i).setEnabled(true);
        }
    }

    final class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Helper.goPro(SettingsApps.this);
            dialog.dismiss();
        }
    }

    final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true when PackageManager has info for the package; NameNotFoundException gives
     * false, and other exceptions propagate.
     */
    public boolean isGestureActive(String targetPackage) {
        PackageManager packageManager = mContext.getPackageManager();
        boolean isSuAvailable = false;
        try {
            packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            isSuAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            isSuAvailable = false;
        }
        return isSuAvailable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null picked URI stores nothing, so the earlier sound value stays; commit still runs.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                String sound = uri.toString();
                editor.putString(soundPref, sound);

            }
            editor.commit();
        }
        // Called for any result, including a cancel or another request code.
        updateSound();
    }

    public void updateSound() {

        // The default depends on mode: "def" for mode 0, "off" for mode 1. For example, with no
        // stored value in mode 1 the summary shows the disabled-sound text.
        String sound = myPreference.getString(soundPref, "def");
        if (blockMode == 1) {
            sound = myPreference.getString(soundPref, "off");
        }

        if (sound.equals("def")) {
            String def = getResources().getString(R.string.default_sound);
            soundApp.setSummary(def);
        } else if (sound.equals("off")) {
            String dis = getResources().getString(R.string.disabled_sound);
            soundApp.setSummary(dis);
        } else if (!sound.equals("")) {
            // A URI whose ringtone cannot be loaded leaves the previous summary in place, as does
            // an empty stored value.
            final Uri soundUri = Uri.parse(sound);
            final Ringtone ringtone = RingtoneManager.getRingtone(mContext, soundUri);

            if (ringtone != null) {
                String name = ringtone.getTitle(mContext);
                soundApp.setSummary(name);
            }
        }

    }

    /**
     * Recurses only into CustomCategory; any other preference goes to updatePrefSummary, which
     * ignores everything but lists.
     */
    private void initSummary(Preference p) {
        if (p instanceof CustomCategory) {
            CustomCategory pCat = (CustomCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); ++i) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }

    }

    /**
     * A null preference, as from findPreference for a key not on this screen, fails the instanceof
     * test and is ignored.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

        // Previews the vibration with the current per-app mode (default "2") and intensity
        // (default 200) whenever either changes.
        if (key.equals(intensPref) || key.equals(vibratePref)) {
            Helper.vibrate(SettingsApps.this, myPreference.getString(vibratePref, "2"), myPreference.getInt(intensPref, 200));
        }

        updatePrefSummary(findPreference(key));

    }
}
