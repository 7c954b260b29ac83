/*
 * Wraps one activity and, on show(), puts a modal accept-or-decline dialog over it, reading and
 * writing the default shared preferences.
 */
package com.talvovex.noheadsupnougat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shows the EULA until it is accepted. Accepting stores "eula"; declining finishes the activity
 * that showed it.
 */
public class Eula {

	private final Activity mActivity;

	public Eula(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		final SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Once "eula" is true, show() returns at once, so callers may call it on every start.
		if (myPreference.getBoolean("eula", false)) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Not cancelable, so back or an outside tap cannot close the dialog without a choice.
		builder.setCancelable(false);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit() writes synchronously, so a check made right after accepting already
				// sees true.
				myPreference.edit().putBoolean("eula", true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mActivity.finish();
			}
		});
		builder.create().show();
	}
}
