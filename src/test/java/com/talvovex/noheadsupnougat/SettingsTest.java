/*
 * Drives the settings screen the way a user reaches it from home. fromHome clicks the first card
 * on a home activity, then builds the activity that click asked for. The tests click preferences
 * and read back the default shared preferences to see what each click stored. withTitle finds
 * entries by their shown title. The ad banner must be visible, or gone once HomeTest.installPro
 * has run.
 */
package com.talvovex.noheadsupnougat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static SettingsSingle fromHome() {
		SettingsHome home = HomeTest.steadyHome();
		home.findViewById(R.id.card_view1).performClick();
		// Robolectric only records the started intent, so the test builds SettingsSingle from it
		// itself; setup runs create, start and resume.
		return Robolectric.buildActivity(SettingsSingle.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/**
	 * Scans the list adapter in order and returns the first Preference whose title equals the
	 * resolved string; if none matches it throws an AssertionError naming that title.
	 */
	private static Preference withTitle(SettingsSingle settings, int title) {
		for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
			Object item = settings.getListView().getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(title).equals(((Preference) item).getTitle())) return (Preference) item;
		}
		throw new AssertionError(settings.getString(title));
	}

	@Test
	public void settingsFromHomeStoreTheServiceKeysAndOpenBothAppLists() {
		SettingsSingle settings = fromHome();
		CheckBoxPreference allMode = (CheckBoxPreference) settings.findPreference("prefAllMode");
		// The assertion below expects true, so the checkbox must start unchecked for this click to
		// turn it on.
		allMode.performClick(settings.getPreferenceScreen());
		assertTrue(prefs.getBoolean("prefAllMode", false));

		ListPreference mode = (ListPreference) settings.findPreference("prefVibrateMode");
		assertEquals("Vibrate twice", mode.getSummary().toString());
		mode.performClick(settings.getPreferenceScreen());
		// Runs queued main-looper work so the list dialog is showing before an item is chosen from
		// it.
		shadowOf(getMainLooper()).idle();
		// Choosing the fourth item (index 3) should store "4" and change the summary to "Vibrate
		// three times".
		AppsTest.chooseItem(3);
		assertEquals("4", prefs.getString("prefVibrateMode", null));
		assertEquals("Vibrate three times", mode.getSummary().toString());

		// Each fallback differs from the expected value, so these pass only if the values are
		// actually stored.
		assertEquals(200, prefs.getInt("prefVibrateIntens", 0));
		assertEquals("none", prefs.getString("blockApps", null));
		assertTrue(prefs.getBoolean("prefSoundPriority", false));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.adView).getVisibility());

		// An entry's position in this array is the "Type" extra it must send: all apps gives 0,
		// single apps gives 1.
		int[] entries = {R.string.pref_apps_all, R.string.pref_apps_single};
		for (int type = 0; type < entries.length; type++) {
			withTitle(settings, entries[type]).performClick(settings.getPreferenceScreen());
			Intent list = shadowOf(settings).getNextStartedActivity();
			assertEquals(NotifAppsList.class.getName(), list.getComponent().getClassName());
			assertEquals(type, list.getIntExtra("Type", -1));
		}
	}

	@Test
	public void withProTheBannerIsGone() {
		// Runs before fromHome so the home and settings screens are built in pro state.
		HomeTest.installPro();
		assertEquals(View.GONE, fromHome().findViewById(R.id.adView).getVisibility());
	}
}
