/*
 * Runs the app's home screen. It builds a custom action bar title, connects four cards and three
 * share icons to click handlers, and on each launch decides whether to show a tutorial or an
 * agreement dialog. Several flows go out through startActivityForResult and come back in
 * onActivityResult, told apart by request codes 1, 2, 999 and 2000. Some of them close the
 * activity if the tutorial or the notification observer is still not in place. Every resume
 * refreshes a stored flag from a signature check against the companion package, advances a launch
 * counter that drives a rating prompt, re-checks the observer service and updates the sixth entry.
 */
package com.talvovex.noheadsupnougat;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

public class SettingsHome extends Activity {
	public static final String NOTIFICATION = "packpro";
	/**
	 * Read once when the class loads, and every version gate in this class compares against it.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	public static final String ANIMATION = SettingsHome.class.getPackage().getName();
	/**
	 * The companion package name is this package with ".pro" appended, e.g.
	 * "com.talvovex.noheadsupnougat.pro".
	 */
	public static final String AUTOSTART = ANIMATION
			+ ".pro";
	
	/**
	 * Returns true only when both packages are installed and signed with matching certificates. A
	 * missing companion package yields SIGNATURE_UNKNOWN_PACKAGE and so false. onResume uses this
	 * static form, and proText uses the instance form below, which makes the same check.
	 */
	public static Boolean isAnim(Context context) {
		PackageManager pm = context.getPackageManager();
		int sig = pm.checkSignatures(ANIMATION, AUTOSTART);
		return sig == PackageManager.SIGNATURE_MATCH;
	}

	ViewPager mViewPager;
	Context mContext;
	SharedPreferences myPreference;
	/**
	 * One editor is created in onCreate and reused by onResume and the rating dialog. Each write
	 * is followed by commit, so the value is stored before the next read.
	 */
	SharedPreferences.Editor editor;
	ActivityManager activityManager;
	InterstitialAd mInterstitialAd;
	private ActionBar actionBar;
	final int NOTIFICATION_PRO = 5;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();

		mContext = this;
		// Must run before setContentView, or the framework throws. It is what makes getActionBar
		// return a bar for the custom title below.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		actionBar = getActionBar();

		if(actionBar != null){
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			LayoutInflater mInflater = getLayoutInflater();
			View custom = mInflater.inflate(R.layout.action_bar_home, null);

			TextView float_1 = (TextView) custom.findViewById(R.id.float_1);
			TextView float_2 = (TextView) custom.findViewById(R.id.float_2);
			Typeface type = Typeface.create("sans-serif-light", Typeface.NORMAL);
			float_1.setTypeface(type, Typeface.BOLD);
			float_2.setTypeface(type, Typeface.NORMAL);

			// The title reads the "100" flag written in onResume, so onCreate sees the value
			// stored by an earlier resume, or false if none was ever written.
			if(myPreference.getBoolean("100", false)) float_2.setText("HeadsUp Pro");
			else float_2.setText("HeadsUp");

			// setLetterSpacing exists only from API 21, so older devices keep the default spacing.
			if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP) {
				float_1.setLetterSpacing(0.05f);
				float_2.setLetterSpacing(0.05f);
			}

			// Left margin of the custom action bar view, 20dp
			Resources r = getResources();
			// For example, at a display density of 3.0 applyDimension returns 60.0, which the cast
			// turns into a 60 px margin.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
			ActionBar.LayoutParams aParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
			aParams.leftMargin = px;

			actionBar.setCustomView(custom, aParams);
		}

		// tut_3 picks the launch path: false starts the tutorial with request 1, and true shows
		// the agreement dialog instead.
		boolean hasBeenShown = myPreference.getBoolean("tut_3", false);

		setContentView(R.layout.activity_home);
		
		initClick();
		initListener();

		if (!hasBeenShown) {
			Intent tutorialIntent = new Intent(this, Tutorial.class);
			// If the user leaves the tutorial and tut_3 is still false, onActivityResult finishes
			// this activity.
			startActivityForResult(tutorialIntent, 1);
		} else {
			new Eula(this).show();
		}
	}

	public void startOverlayAccess() {
		try {
			// Request 999 comes back to onActivityResult, which then moves on to the
			// notification-listener settings. Any exception here, such as no screen handling the
			// action, is ignored and the chain stops.
			final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 999);
		} catch (Exception e) {}
	}
	
	public void proText() {
		TextView mText6 = (TextView) findViewById(R.id.text6);
		ImageView i6 = (ImageView) findViewById(R.id.icon6);
		// Icon and text for the sixth entry follow the signature check, so they change on the next
		// resume after the companion package is installed or removed.
		if(isAnim()){
			i6.setBackgroundResource(R.drawable.h_61);
			mText6.setText(R.string.pref_thanks);
		} else {
			i6.setBackgroundResource(R.drawable.h_6);
			mText6.setText(R.string.pref_info_pro);
		}
	}

	public void showAd() {
		
	}
	
	public void startNotificationListener() {
		// Opens the listener-access settings only when the observer service is not running and the
		// prefNotif preference is on; otherwise nothing happens.
		if(!isNotiServiceRunning() && myPreference.getBoolean("prefNotif", false) ) {
			Intent notilist = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			startActivityForResult(notilist, 1001);
		}
	}
	
	/**
	 * Checks whether the DevAdminRec receiver is an active device admin, and also logs the answer
	 * under the hasAdmin tag.
	 */
	public Boolean hasAdmin() {
		Boolean hasAdmin = false;
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(!dpm.isAdminActive(mDeviceAdmin)){
			Log.i("hasAdmin", "false");
			hasAdmin = false;
		} else {
			Log.i("hasAdmin", "true");
			hasAdmin = true;
		} 
		return hasAdmin;
	}
	
	private void adminOff() {
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(mDeviceAdmin);
	}
	
	private void adminOn() {
		ComponentName mDeviceAdmin = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Opens the system prompt to activate DevAdminRec as a device admin, using request code
		// 100.
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
		startActivityForResult(intent, 100);
	}

	public void initListener(){
		// All four cards share itemClick, which tells them apart by view id.
		LinearLayout l = (LinearLayout) findViewById(R.id.card_view1);
		l.setClickable(true);
		l.setOnClickListener(itemClick);
		LinearLayout l2 = (LinearLayout) findViewById(R.id.card_view2);
		l2.setClickable(true);
		l2.setOnClickListener(itemClick);
		LinearLayout l3 = (LinearLayout) findViewById(R.id.card_view3);
		l3.setClickable(true);
		l3.setOnClickListener(itemClick);
		LinearLayout l4 = (LinearLayout) findViewById(R.id.card_view4);
		l4.setClickable(true);
		l4.setOnClickListener(itemClick);
	}

	public void initClick() {
		// The index passed to shareBy (0, 1 or 2) chooses which web share page it falls back to.
		ImageView socialf = (ImageView) findViewById(R.id.f);
		socialf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBy("com.facebook.katana", 0);
			}
		});

		ImageView socialt = (ImageView) findViewById(R.id.t);
		socialt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBy("com.twitter.android", 1);
			}
		});

		ImageView socialg = (ImageView) findViewById(R.id.g);
		socialg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBy("com.google.android.apps.plus", 2);
			}
		});
	}

	public void shareBy(String packageName, int i){
		boolean appInstalled = false;
		// A null launch intent means the package is not installed or has no launcher entry, so the
		// direct share is skipped.
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, "noHeadsUp");
			share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id="+ANIMATION);
			// setPackage limits the share to that one app. If it has no matching activity,
			// startActivity throws, the exception is swallowed, and appInstalled stays false.
			share.setPackage(packageName);
			try {
				startActivity(share);
				appInstalled = true;
			} catch (Exception e) {}
		} 
		// Fall back to the web share page if the app is missing or could not share
		if (!appInstalled) {
			// An index other than 0, 1 or 2 opens nothing.
			if(i == 0){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=http://play.google.com/store/apps/details?id="+ANIMATION)));
			} else if (i == 1) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=http://play.google.com/store/apps/details?id="+ANIMATION)));
			} else if (i == 2) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/share?url=http://play.google.com/store/apps/details?id="+ANIMATION)));
			}
		}
	}
	
	View.OnClickListener itemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			showAd();
			
			switch (v.getId()) {
			case R.id.card_view1:
				Intent i1 = new Intent(mContext, SettingsSingle.class);
				startActivity(i1);
				break;
			case R.id.card_view2:
				// If no browser handles the link, the exception is ignored and the tap does
				// nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://plus.google.com/communities/000000000000000000000")));
				} catch (ActivityNotFoundException anf) { }
				break;
			case R.id.card_view3:
				Helper.goPro(SettingsHome.this);
				
				break;
			case R.id.card_view4:
				try {
					// The market scheme needs a store app to handle it; without one, the http
					// store page opens instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.floatify")));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.floatify")));
				}
				break;
			}
		}
	};
		
	private boolean isNotiServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if(manager != null){
			// Integer.MAX_VALUE asks for every running service. The match is made on the fully
			// qualified class name of NotificationObserver.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (NotificationObserver.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		} 
		return false;
	}

	@SuppressLint("NewApi")
	public void serviceUpdate(){
		boolean hasBeenShown = myPreference.getBoolean("tut_3", false);

		// When the tutorial is done but the observer is not running, the tutorial starts again
		// with request 2. In every other case, including a first launch before tut_3 is set,
		// Helper.checkForCrash runs.
		if (hasBeenShown && !isNotiServiceRunning()) {
			Intent tutorialIntent = new Intent(this, Tutorial.class);
			startActivityForResult(tutorialIntent, 2);
		} else {
			Helper.checkForCrash(this);
		}
	}

	@SuppressLint("NewApi")
	private boolean canDraw() {
		// Before API 23, overlay permission is granted at install, so only newer versions query
		// Settings.canDrawOverlays.
		return SDK_NUMBER < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
	}

	public Boolean isAnim() {
		PackageManager pm = getPackageManager();
		int sig = pm.checkSignatures(ANIMATION, AUTOSTART);
		return sig == PackageManager.SIGNATURE_MATCH;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	final class CancelOnClickListener implements
	DialogInterface.OnClickListener {
		
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	final class OkOnClickListener implements DialogInterface.OnClickListener {
		
		public void onClick(DialogInterface dialog, int which) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.noheadsupnougat")));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.noheadsupnougat")));
			}
			dialog.dismiss();
			// Setting mRate205 ends both the prompt and the counting in onResume.
			editor.putBoolean("mRate205", true);
			editor.commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Flag "100" becomes true only if the signature check passes and the companion's
		// versionCode is at least 1; every other case stores false.
		if(isAnim(this)) {
			int ver = getInfo().versionCode;
			if(ver >= 1){
				editor.putBoolean("100", true);
				editor.commit();
			} else {
				editor.putBoolean("100", false);
				editor.commit();
			}
		} else {
			editor.putBoolean("100", false);
			editor.commit();
		}
	
		// mCount205 counts resumes. For example, a stored 14 shows no prompt and saves 15; the
		// next resume reads 15, shows the prompt and saves 16. The prompt comes back at 30 and 45.
		int count = myPreference.getInt("mCount205", 0);
		Boolean rate = myPreference.getBoolean("mRate205", false);

		if((count == 15 || count == 30 || count == 45) && !rate) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// With cancel turned off, the dialog closes only through a button. The negative one,
			// labelled yesok, opens the store listing and records the rating; the positive one
			// only dismisses.
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.support));
			builder.setMessage(getString(R.string.rating));
			builder.setNegativeButton(getString(R.string.yesok), new OkOnClickListener());
			builder.setPositiveButton(getString(R.string.nothanks), new CancelOnClickListener());
			AlertDialog dialog = builder.create();
			dialog.show(); 
		} 
		
		// Counting stops once mRate205 is true or the count reaches 65, so the stored value never
		// goes above 65.
		if(!rate && count < 65){
				editor.putInt("mCount205", (count+1));
				editor.commit();		
		}	
		
		// Runs on every resume, so coming back from the tutorial or a settings screen re-checks
		// the observer service.
		serviceUpdate();
		
		proText();

	}
	
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(ANIMATION, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pi;
	}

	private PackageInfo getInfo() {
		PackageInfo pi = null;
		try {
			// Returns null when the companion package is not installed; the exception is only
			// logged.
			pi = getPackageManager().getPackageInfo(AUTOSTART, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pi;
	}

	@Override
	public void onActivityResult(int request, int result, Intent data){
		super.onActivityResult(request, result, data);
		// Request 1 is the first-run tutorial, 2 is the repeat tutorial from serviceUpdate, 999 is
		// the overlay permission screen, and 2000 re-runs serviceUpdate.
		if (request == 1) {
			boolean hasBeenShown = myPreference.getBoolean("tut_3", false); // Get Tutorial
			if (hasBeenShown == false) { // Tutorial isn't finished, so close
				finish();
			}
		} else if(request == 2) {
			// The observer is required only from API 18, the level that added notification
			// listener services, so older devices stay on this screen.
			if (SDK_NUMBER >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !isNotiServiceRunning()){
				finish();
			}
		} else if (request == 2000) {
			serviceUpdate();
		} else if (request == 999) {
			startNotificationListener();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The home button closes this screen instead of moving to a parent screen.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
