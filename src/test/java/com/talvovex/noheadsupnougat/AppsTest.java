/*
 * Drives the app list and the per-app settings screen through their intents, with two launcher
 * apps installed in reverse label order before each test. Rows are read back as "label: state"
 * strings, and dialogs are answered through the shadow of the newest alert dialog. Each check then
 * reads the default shared preferences, where every per-app key is the package name plus a suffix
 * ending in "All" for Type 0 or "Single" for Type 1. The pro-only case borrows HomeTest's helpers
 * to install the pro package and run home once before the settings screen opens.
 */
package com.talvovex.noheadsupnougat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	/**
	 * The app every settings test opens; its keys are this package name plus a suffix such as
	 * "_soundAppAll".
	 */
	private static final String ZETA = "com.example.zeta";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Registers a package with a fixed label; with launcher true it also gets a MAIN/LAUNCHER
	 * activity. HomeTest and ServiceTest reuse this, and ServiceTest passes false to get an app
	 * that falls under the system apps settings.
	 */
	static void installApp(String pkg, String label, boolean launcher) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	/**
	 * Zeta goes in before Alpha, so the row order the tests expect can only come from sorting, not
	 * from install order.
	 */
	@Before
	public void twoAppsOutOfOrder() {
		installApp(ZETA, "Zeta", true);
		installApp("com.example.alpha", "Alpha", true);
	}

	/** Opens the list the way the settings screen's entry does, and waits for its apps. */
	private static ActivityController<NotifAppsList> list(int type) throws InterruptedException {
		ActivityController<NotifAppsList> list = Robolectric.buildActivity(NotifAppsList.class, new Intent().putExtra("Type", type)).setup();
		// Polls up to 500 times, 10 ms apart, idling the main looper each time, so rows that
		// arrive later still appear; after about five seconds it returns whatever is there, and an
		// empty list then fails the assertions.
		for (int i = 0; i < 500 && list.get().getListAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return list;
	}

	private static View row(NotifAppsList list, int position) {
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static List<String> rows(NotifAppsList list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			View row = row(list, i);
			// Each row becomes "title: sound", for example "Zeta: Default".
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.sound)).getText());
		}
		return rows;
	}

	private static SettingsApps settingsApps(int type) {
		// EXTRA_TITLE carries the package and EXTRA_TEXT the label the screen shows as its title;
		// Type 0 selects the "All" keys and 1 the "Single" keys.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsApps.class)
				.putExtra(Intent.EXTRA_TITLE, ZETA).putExtra(Intent.EXTRA_TEXT, "Zeta").putExtra("Type", type);
		return Robolectric.buildActivity(SettingsApps.class, intent).setup().get();
	}

	private static void clickPreference(SettingsApps screen, Preference preference) {
		// Clicking through the preference screen opens the same dialog a tap would; idling lets
		// posted work finish.
		preference.performClick(screen.getPreferenceScreen());
		shadowOf(getMainLooper()).idle();
	}

	static void chooseItem(int index) {
		// Picks an entry of the newest dialog by index, as a list preference's choices are picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void listShowsLauncherAppsByLabelWithSystemAppsOnlyInAllMode() throws Exception {
		// The "System apps" row comes first only in Type 0; after it, labels are sorted, and
		// "noHeadsUp" landing between Alpha and Zeta shows the order ignores case.
		assertEquals(Arrays.asList("System apps: Default", "Alpha: Default", "noHeadsUp: Default", "Zeta: Default"), rows(list(0).get()));
		assertEquals(Arrays.asList("Alpha: Default", "noHeadsUp: Default", "Zeta: Default"), rows(list(1).get()));
	}

	@Test
	public void tappingARowOpensItsSettingsAndBackFromAChangeReadsCustom() throws Exception {
		ActivityController<NotifAppsList> list = list(0);
		// In Type 0 the rows are System apps, Alpha, noHeadsUp, Zeta, so index 3 is Zeta.
		row(list.get(), 3).performClick();
		Intent opened = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(SettingsApps.class.getName(), opened.getComponent().getClassName());
		assertEquals(ZETA, opened.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(0, opened.getIntExtra("Type", -1));

		SettingsApps settings = Robolectric.buildActivity(SettingsApps.class, opened).setup().get();
		assertEquals("Zeta", settings.getTitle().toString());
		clickPreference(settings, settings.findPreference("soundApp"));
		chooseItem(0);
		// Leaving after a change sets the app's "_customAll" flag and finishes the screen.
		settings.onBackPressed();
		assertTrue(prefs.getBoolean(ZETA + "_customAll", false));
		assertTrue(settings.isFinishing());

		// Pausing and resuming the list makes it read the flag again, turning Zeta's row to
		// "Custom".
		list.pause().resume();
		assertEquals("Zeta: Custom", rows(list.get()).get(3));
	}

	@Test
	public void longPressShowsThePackage() throws Exception {
		row(list(1).get(), 0).performLongClick();
		assertEquals("com.example.alpha", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundChoiceStoresOffAndDefaultAndPickNeedsPro() {
		SettingsApps settings = settingsApps(0);
		Preference sound = settings.findPreference("soundApp");
		clickPreference(settings, sound);
		chooseItem(0);
		// Item 0 stores "off" and item 1 stores "def", each with its own summary text.
		assertEquals("off", prefs.getString(ZETA + "_soundAppAll", null));
		assertEquals(app.getString(R.string.disabled_sound), sound.getSummary().toString());
		clickPreference(settings, sound);
		chooseItem(1);
		assertEquals("def", prefs.getString(ZETA + "_soundAppAll", null));
		assertEquals(app.getString(R.string.default_sound), sound.getSummary().toString());

		clickPreference(settings, sound);
		// Item 2, picking a sound, is pro-only: without the pro package it shows the pro dialog
		// and starts no picker.
		chooseItem(2);
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(pro).getMessage().toString().startsWith(app.getString(R.string.pro)));
		assertTrue(shadowOf(settings).getNextStartedActivity() == null);
	}

	@Test
	public void vibrationModeIsStoredAndPreviewed() {
		SettingsApps settings = settingsApps(0);
		ListPreference mode = (ListPreference) settings.findPreference(ZETA + "_vibrateAppAll");
		clickPreference(settings, mode);
		// The second entry is stored as the string "2" and previewed right away as one 200 ms
		// pulse.
		chooseItem(1);
		assertEquals("2", prefs.getString(ZETA + "_vibrateAppAll", null));
		assertEquals("Vibrate once", mode.getSummary().toString());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] {0, 200}, shadowOf(vibrator).getPattern());
	}

	@Test
	public void intensityIsProOnlyAndStoresEachChangeAsAnInt() {
		Preference intensity = settingsApps(0).findPreference(ZETA + "_intensityAppAll");
		// Without the pro package the intensity bar is disabled.
		assertFalse(intensity.isEnabled());

		// Installing pro is not enough by itself: home must run once so it stores the pro flag
		// that the settings screen reads.
		HomeTest.installPro();
		HomeTest.steadyHome();
		SettingsApps settings = settingsApps(0);
		intensity = settings.findPreference(ZETA + "_intensityAppAll");
		assertTrue(intensity.isEnabled());
		View view = intensity.getView(null, settings.getListView());
		SeekBar bar = view.findViewById(R.id.seekBar);
		// Progress 1 stands for 200 ms: (200 - 100) / 100 = 1.
		assertEquals(1, bar.getProgress());
		// Step 4 is stored as 100 + 4 * 100 = 500, as an int, at once.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
		assertEquals(500, prefs.getInt(ZETA + "_intensityAppAll", 0));
		assertEquals("500 ms", ((TextView) view.findViewById(android.R.id.summary)).getText().toString());
	}

	@Test
	public void resetAsksThenRemovesTheAppsKeysAndCloses() {
		SettingsApps settings = settingsApps(1);
		// Seeds two Single keys so the reset has something to remove.
		prefs.edit().putString(ZETA + "_soundAppSingle", "def").putBoolean(ZETA + "_customSingle", true).commit();
		clickPreference(settings, settings.findPreference("resetApp"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pref_silent_disable), shadowOf(ask).getMessage().toString());
		HomeTest.click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.contains(ZETA + "_soundAppSingle"));
		assertFalse(prefs.contains(ZETA + "_customSingle"));
		// This key was never written; it stays absent, so the reset removes keys and does not
		// recreate any.
		assertFalse(prefs.contains(ZETA + "_intensityAppSingle"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void singleModeOpensTheSystemNotificationSettingsOfTheApp() {
		SettingsApps settings = settingsApps(1);
		clickPreference(settings, settings.findPreference("headsoff"));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
		assertEquals(ZETA, intent.getStringExtra("app_package"));
		// The system notification settings entry exists only in Type 1; in Type 0 it is absent.
		assertTrue(settingsApps(0).findPreference("headsoff") == null);
	}
}
