/*
 * Static helpers shared by the app's screens: a signature check between this package and its
 * ".pro" sibling, patterned vibration, a crash-report mailer fed by two private stack-trace files,
 * dialog and toast messages, store links and a usage-stats probe. The methods are independent and
 * keep no state between calls, except the class-wide Handler that re-shows toasts. That Handler
 * binds to the Looper of whichever thread first loads the class, so the class must first be
 * touched from a thread that has one.
 */
package com.talvovex.noheadsupnougat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

public class Helper {

	/**
	 * Derived from this class's Java package, and used as the application id in store links and in
	 * the signature check.
	 */
	public static final String PACKAGE_NAME = Helper.class.getPackage().getName();
	public static final String PACKAGE_NAME_PRO = PACKAGE_NAME + ".pro";
	public static int HOST_ID = 5213926;
	private static final int SDK_NUMBER = android.os.Build.VERSION.SDK_INT;
	private static final float MIN_SCALE = 0.95f; // Scale to apply
	private static final float MIN_ALPHA = 0.92f; // Alpha to apply
	static final Handler handler = new Handler();

	/**
	 * Returns true only when the platform reports a signature match between this package and the
	 * ".pro" package; other results, such as one package not being installed, give false.
	 */
	public static Boolean isAnim(final Context c) {
		final PackageManager pm = c.getPackageManager();
		return pm.checkSignatures(PACKAGE_NAME, PACKAGE_NAME_PRO) == PackageManager.SIGNATURE_MATCH;
	}



	/**
	 * Type "1" returns without vibrating, "2" gives one pulse, "3" gives two, and any other value
	 * gives three, with 300 ms gaps between pulses. For example, type "3" with duration 200 builds
	 * {0, 200, 300, 200}: start at once, buzz 200 ms, pause 300 ms, buzz 200 ms. Repeat index -1
	 * plays the pattern once.
	 */
	public static void vibrate(Context c, String type, int duration) {
		Vibrator v = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
		long[] vpat = {};

		if (type.equals("1")) {
			return;
		} else if (type.equals("2")) {
			vpat = new long[] {0, duration};
		} else if (type.equals("3")) {
			vpat = new long[] {0, duration, 300, duration};
		} else {
			vpat = new long[] {0, duration, 300, duration, 300, duration};
		}
		if (v != null) v.vibrate(vpat, -1);
	}


	/**
	 * Reads both trace files into one text, silently skipping a file that is missing or
	 * unreadable, and offers it by mail only when something was collected.
	 */
	public static void checkForCrash(Context c) {
		String errormsg = "";
		String record;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new InputStreamReader( c.openFileInput("stack.trace")));
			while ((record = reader.readLine()) != null) {
				errormsg += record + "\n";
			}
			reader.close();
			// Three blank lines separate the first trace from the second. An existing but empty
			// first file still makes the text non-empty, so a report is offered.
			errormsg += ("\n\n\n");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		try {
			reader = new BufferedReader(new InputStreamReader(c.openFileInput("stack.trace_notif")));
			while ((record = reader.readLine()) != null) {
				errormsg += record + "\n";
			}
			reader.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		if (!errormsg.equals(""))
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			String subject = getPackageVersion(c) + " - Error report";
			String body = "Android " + android.os.Build.VERSION.SDK_INT + "\n\n" + errormsg + "\n";
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@reports.example"});
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.setType("message/rfc822");
			c.startActivity(Intent.createChooser(sendIntent, "Floatify crashed! \nPlease mail error report:"));
			// Both files are deleted as soon as the chooser starts, whether or not the user sends,
			// so each crash is offered only once.
			c.deleteFile("stack.trace");
			c.deleteFile("stack.trace_notif");
		}
	}


	public static void showInfoPopup(Context c, String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) { dialog.cancel(); }
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.show();
	}

	/**
	 * Shows the same Toast again after 2000 ms through the shared handler, so the message stays up
	 * about twice as long.
	 */
	public static void showInfoToast(final Context c, String title, String message)
	{
		final Toast toast= Toast.makeText(c, message, Toast.LENGTH_LONG);
		toast.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.show();
			}
		}, 2000 );
	}

	/**
	 * Gives "" when the lookup fails, so the mail subject then begins with " - Error report".
	 */
	private static String getPackageVersion(Context c) {
		PackageInfo pi = null;
		try {
			pi = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi != null ? "noHeadsUp " + pi.versionName + " (" + pi.versionCode + ")" : "";
	}

	/**
	 * Tries the store app's market: link first and falls back to the web page when no activity can
	 * handle it. NEW_TASK allows starting from a non-activity Context.
	 */
	public static void goPro(Context c) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME_PRO));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);

		} catch (android.content.ActivityNotFoundException anfe) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME_PRO));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);


		}
	}

	/**
	 * Same two-step store link as goPro, for this package.
	 */
	public static void goFloat(Context c){
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);


		}
	}

	/**
	 * Asks for daily usage buckets covering the last hour and returns true if any come back. The
	 * platform returns an empty list when usage access has not been granted.
	 */
	@SuppressLint("NewApi")
	public static boolean hasUsage(Context mContext) {
		Calendar beginCal = Calendar.getInstance();
		beginCal.add(Calendar.HOUR_OF_DAY, -1);
		Calendar endCal = Calendar.getInstance();
		UsageStatsManager mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
		if (mUsageStatsManager != null) {
			List<UsageStats> queryUsageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginCal.getTimeInMillis(), endCal.getTimeInMillis());
			if (queryUsageStats != null && queryUsageStats.size() > 0) {
				return true;
			}
		}

		return false;
	}
}
