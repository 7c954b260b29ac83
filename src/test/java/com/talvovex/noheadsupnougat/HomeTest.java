/*
 * Drives the home screen through first run, EULA, pro detection, its cards, sharing, the rating
 * prompt and crash mail. The static helpers fake a running listener, a finished first run and an
 * installed, same-signed pro package, and AppsTest and ServiceTest reuse them. Tutorial results
 * are fed back by hand with receiveResult, since no real activity stack returns them. Dialogs are
 * found through the shadow of the newest alert dialog, so tests reset it before checking that no
 * new dialog appears.
 */
package com.talvovex.noheadsupnougat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Makes the activity manager report NotificationObserver as a running service, which home and
	 * the tutorial take as listener access being on.
	 */
	static void listenerRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), NotificationObserver.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(info));
	}

	/** Home after the tutorial and the EULA, with the listener running. */
	static SettingsHome steadyHome() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tut_3", true).putBoolean("eula", true).commit();
		listenerRunning();
		// setup() carries the activity through resume, so each launch here also counts as a resume
		// for the rating prompt.
		return Robolectric.buildActivity(SettingsHome.class).setup().get();
	}

	/** Signs this app and installs a ".pro" package with the same signature. */
	static void installPro() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		Signature[] signatures = {new Signature("0102")};
		// The app's own package info gets the same signatures, so the two packages' signatures can
		// match.
		pm.getInternalMutablePackageInfo(Helper.PACKAGE_NAME).signatures = signatures;
		PackageInfo pro = new PackageInfo();
		pro.packageName = Helper.PACKAGE_NAME_PRO;
		// A non-zero versionCode gives the pro package a real installed version.
		pro.versionCode = 1;
		pro.signatures = signatures;
		pm.installPackage(pro);
	}

	/**
	 * Sends a down then an up event at (0, 0) through dispatchTouchEvent, the full sequence a
	 * finger tap delivers.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void click(int which) {
		// Presses a button of the newest dialog, then idles so whatever that button posts has run
		// before the caller checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String title(SettingsHome home) {
		// The shown title lives in the action bar's custom view, not in the activity title.
		return ((TextView) home.getActionBar().getCustomView().findViewById(R.id.float_2)).getText().toString();
	}

	@Test
	public void firstRunWalksEulaListenerAccessAndDoneBackToHome() {
		ActivityController<SettingsHome> home = Robolectric.buildActivity(SettingsHome.class).setup();
		// A first run starts the tutorial for a result with request code 1; a stopped listener
		// uses 2.
		IntentForResult tutorial = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(Tutorial.class.getName(), tutorial.intent.getComponent().getClassName());
		assertEquals(1, tutorial.requestCode);

		Tutorial tut = Robolectric.buildActivity(Tutorial.class, tutorial.intent).setup().get();
		TextView button = tut.findViewById(R.id.button2);
		assertEquals("Next", button.getText().toString());
		// The first tap on the button opens the EULA, which must not be cancelable.
		touch(button);
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("eula", false));

		touch(button);
		// With the EULA accepted, the next tap opens the system notification listener settings for
		// a result.
		IntentForResult settings = shadowOf(tut).getNextStartedActivityForResult();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
		// The listener is marked running before the result arrives, so the tutorial sees access
		// granted and relabels the button "Done".
		listenerRunning();
		shadowOf(tut).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals("Done", button.getText().toString());

		touch(button);
		// The last tap stores tut_3 and finishes the tutorial.
		assertTrue(prefs.getBoolean("tut_3", false));
		assertTrue(tut.isFinishing());
		// Home receives RESULT_OK and stays open.
		shadowOf(home.get()).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
		assertFalse(home.get().isFinishing());
	}

	@Test
	public void decliningTheEulaClosesTutorialAndHome() {
		SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
		IntentForResult tutorial = shadowOf(home).getNextStartedActivityForResult();
		Tutorial tut = Robolectric.buildActivity(Tutorial.class, tutorial.intent).setup().get();
		touch(tut.findViewById(R.id.button2));
		click(DialogInterface.BUTTON_NEGATIVE);
		// Declining leaves "eula" false and finishes the tutorial; home then gets RESULT_CANCELED
		// and finishes too.
		assertFalse(prefs.getBoolean("eula", false));
		assertTrue(tut.isFinishing());
		shadowOf(home).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeShowsTheEulaUntilAccepted() {
		// First run is marked done but the EULA is not, so home shows the EULA itself.
		prefs.edit().putBoolean("tut_3", true).commit();
		listenerRunning();
		Robolectric.buildActivity(SettingsHome.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.eula), shadowOf(eula).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("eula", false));

		// Clears the remembered dialog so a second launch that shows none reads as null.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SettingsHome.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutTheProPackageHomeOffersPro() {
		SettingsHome home = steadyHome();
		assertEquals("HeadsUp", title(home));
		assertEquals(app.getString(R.string.pref_info_pro), ((TextView) home.findViewById(R.id.text6)).getText().toString());
		// A default of true proves "100" was written as false, not left absent.
		assertFalse(prefs.getBoolean("100", true));
	}

	@Test
	public void aSignedProPackageGivesTheProTitleAndThanks() {
		installPro();
		steadyHome();
		// With the pro package present, home stores "100" as true.
		assertTrue(prefs.getBoolean("100", false));
		// A fresh home built after the flag is stored shows the Pro title and the thanks text.
		SettingsHome again = Robolectric.buildActivity(SettingsHome.class).setup().get();
		assertEquals("HeadsUp Pro", title(again));
		assertEquals(app.getString(R.string.pref_thanks), ((TextView) again.findViewById(R.id.text6)).getText().toString());
	}

	@Test
	public void cardsOpenSettingsCommunityProAndTheOtherApp() {
		SettingsHome home = steadyHome();
		// Card 1 opens the settings screen, card 2 a community web page, card 3 the store page of
		// the pro package and card 4 a store page for another app.
		home.findViewById(R.id.card_view1).performClick();
		assertEquals(SettingsSingle.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.card_view2).performClick();
		assertEquals("plus.google.com", shadowOf(home).getNextStartedActivity().getData().getHost());
		home.findViewById(R.id.card_view3).performClick();
		assertEquals("market://details?id=" + Helper.PACKAGE_NAME_PRO, shadowOf(home).getNextStartedActivity().getDataString());
		home.findViewById(R.id.card_view4).performClick();
		assertEquals("market://details?id=com.talvovex.floatify", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutAStoreAppTheStorePageOpensOnTheWeb() {
		SettingsHome home = steadyHome();
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// From here on, only registered activities can be started; only an http browser is
		// registered, so the store link has no handler and home falls back to the web store
		// address.
		shadowOf(app).checkActivities(true);

		home.findViewById(R.id.card_view4).performClick();
		assertEquals("http://play.google.com/store/apps/details?id=com.talvovex.floatify", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareGoesToTheInstalledAppElseToTheWebPage() {
		SettingsHome home = steadyHome();
		home.findViewById(R.id.f).performClick();
		// With no share app installed, sharing opens the web share page with the link as a query
		// parameter.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));

		// Once that app is installed, sharing becomes ACTION_SEND aimed at its package, carrying
		// the store link of this app.
		AppsTest.installApp("com.facebook.katana", "Facebook", true);
		home.findViewById(R.id.f).performClick();
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("http://play.google.com/store/apps/details?id=" + Helper.PACKAGE_NAME, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void the16thResumeAsksForARatingUntilRated() {
		// A stored count of 15 makes this launch the 16th, which asks for a rating.
		prefs.edit().putInt("mCount205", 15).commit();
		SettingsHome home = steadyHome();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rating), shadowOf(rating).getMessage().toString());
		// The negative button here opens the store page and stores mRate205 as true.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.talvovex.noheadsupnougat", shadowOf(home).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("mRate205", false));

		ShadowAlertDialog.reset();
		// Rated, with the count at 30: no prompt appears and the count stays at 30, so it is no
		// longer increased.
		prefs.edit().putInt("mCount205", 30).commit();
		Robolectric.buildActivity(SettingsHome.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(30, prefs.getInt("mCount205", 0));
	}

	@Test
	public void aStoppedListenerRunsTheTutorialAgainAndClosesHome() {
		prefs.edit().putBoolean("tut_3", true).putBoolean("eula", true).commit();
		SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
		IntentForResult tutorial = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Tutorial.class.getName(), tutorial.intent.getComponent().getClassName());
		// With first run and EULA done but no running listener, home starts the tutorial again
		// with request code 2 and finishes when it is canceled.
		assertEquals(2, tutorial.requestCode);
		shadowOf(home).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void aSavedCrashIsOfferedByMailAndDeleted() throws Exception {
		// A crash trace saved as "stack.trace" in the app's private files is picked up on the next
		// home launch.
		try (FileOutputStream out = app.openFileOutput("stack.trace", Context.MODE_PRIVATE)) {
			out.write("java.lang.IllegalStateException: boom".getBytes());
		}
		SettingsHome home = steadyHome();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
		// Home sends the trace in a chooser-wrapped mail intent and deletes the file, so the same
		// crash is offered once.
		assertFalse(new File(app.getFilesDir(), "stack.trace").exists());
	}
}
