/*
 * A settings screen built from the settings_single preference XML. Each list preference shows its
 * chosen entry as its summary: set once at creation, then refreshed through the shared-preference
 * listener, which is registered in onResume and removed in onPause. isAnim compares the signing
 * certificates of this package and of the ".pro" package. When they do not match, a banner ad is
 * requested and faded in; otherwise the ad view is removed from layout. The banner is resumed,
 * paused and destroyed along with the activity. Helpers report device-admin state, usage-stats
 * access and whether a package is installed, and showDlg offers the ".pro" package's store page.
 */
package com.talvovex.noheadsupnougat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsSingle extends PreferenceActivity implements OnSharedPreferenceChangeListener {
 	
	/**
	 * Read once when the class loads and compared against version codes to pick API-specific
	 * behaviour.
	 */
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
    Preference mPrefSensi;
	boolean mIsBound, isXposed;
	NotificationManager notificationManager;
	int RESULT_OK, RESULT_CANCELED;
	String mString = SettingsSingle.class.getPackage().getName();
	/**
	 * ANIMATION is the runtime package name of this class, and AUTOSTART is that name plus ".pro";
	 * both are used as package names, not as animation or startup flags.
	 */
	public static final String ANIMATION = SettingsSingle.class.getPackage().getName();
	public static final String AUTOSTART = ANIMATION + ".pro";
		
	private int mHour,mMinute,mDay,mMonth,mYear;
	private Context mContext;
	private AdView mAdView;
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    // Home (the action bar's up arrow) closes the screen and reports the item as handled;
	    // every other item goes to the superclass.
	    boolean ret = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
		          break;
	        default: ret = super.onOptionsItemSelected(item); break;
	    }
	    return ret;
	}	
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        // Preferences are added before the content view is replaced, so preferences_layout must
        // supply the ListView that PreferenceActivity binds them to.
        addPreferencesFromResource(R.xml.settings_single);
     	setContentView(R.layout.preferences_layout);
     	mContext = this;
     	
     	myPreference = PreferenceManager.getDefaultSharedPreferences(this);
     	editor = myPreference.edit();
     
     	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
     	
     	// Below Lollipop the action bar gets the app colour and a transparent icon; later versions
     	// keep the theme's bar.
     	if(SDK_NUMBER<Build.VERSION_CODES.LOLLIPOP) {
     		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));	
     		getActionBar().setIcon(android.R.color.transparent);
     	}
     	
     	getActionBar().setDisplayHomeAsUpEnabled(true);
     	
     	int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
     	
     	ListView listView = getListView();
     	
     	if (listView != null) {    		
     		listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));
 		}

     	if(!isAnim()) disableP();	     
     	
     	final Preference energyPref = getPreferenceManager().findPreference("prefEnergy");
     	if (energyPref != null) {
     	    energyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				 @Override
				 public boolean onPreferenceClick(Preference preference) {
					  return true;
				 }
     	    });
     	}
     	
     	// preferences_layout must contain R.id.adView, since the branch below calls methods on it
     	// without a null check.
     	mAdView = (AdView) findViewById(R.id.adView);
     	// Ads are shown only when the ".pro" signature check fails. The banner starts fully
     	// transparent and fades to opaque over 750 ms once onAdLoaded fires, so a failed request
     	// leaves it invisible.
     	if(!this.isAnim()){
     		mAdView.setEnabled(true);
     		mAdView.setVisibility(View.VISIBLE);
     		AdRequest adRequest = new AdRequest.Builder()
     			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
     			.addTestDevice("29CB50CEDA064D194FE7C82E5A6C09AA")
     			.build();
     		mAdView.loadAd(adRequest);
     		mAdView.setAlpha(0f);
		    mAdView.setAdListener(new AdListener() {
	        	@Override
			    public void onAdLoaded() {
	        		mAdView.animate().alpha(1f).setDuration(750);
			    }
	        });

     	} else {
     		mAdView.setEnabled(false);
     		mAdView.setVisibility(View.GONE);
     	}
     	
     	// Only top-level items are iterated here; initSummary recurses into categories to reach
     	// nested list preferences.
     	for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
        	this.initSummary(getPreferenceScreen().getPreference(i));
    }

	/**
	 * Returns null when the ANIMATION package cannot be found, so callers must check before use.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try { pi =  getPackageManager().getPackageInfo(ANIMATION, PackageManager.GET_ACTIVITIES); } 
		catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
		return pi;
	}	
	
	/**
	 * The dialog cannot be dismissed with back or an outside touch; the user must press either the
	 * store button or OK.
	 */
	public void showDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.d_info));
		builder.setMessage(getString(R.string.pro));
		builder.setPositiveButton(getString(R.string.pref_info_pro), new OkOnClickListener());
		builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
    @Override
    public void onResume() {  	
    	super.onResume();
    	// Registration here and removal in onPause must stay paired, so summaries update only
    	// while the screen is in the foreground and the activity is not kept referenced by the
    	// preferences after it stops.
    	this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	if(!isAnim()) disableP(); //disable pref here
    	if (mAdView != null) mAdView.resume();
    }
   
    @Override
    public void onPause() { 
    	super.onPause();   	
    	this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    	if (mAdView != null) mAdView.pause();
    }

    @Override
    public void onDestroy() {
    	// The ad view is torn down before the superclass destroys the activity that hosts it.
    	if (mAdView != null) mAdView.destroy();
    	super.onDestroy();
    }

    /**
     * checkSignatures returns SIGNATURE_MATCH only if both packages are installed and share
     * certificates; a missing ".pro" package gives SIGNATURE_UNKNOWN_PACKAGE and so false. The
     * boxed Boolean is auto-unboxed where callers write !isAnim().
     */
    public Boolean isAnim() {
		PackageManager pm = getPackageManager();
	    return pm.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH;	    
	}
    
    public void disableP() {
    }
    
    /**
     * Only direct children of the root screen are toggled, whether they are single preferences or
     * whole categories.
     */
    public void disableSD() {
    	for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
    		getPreferenceScreen().getPreference(i).setEnabled(false);
	    }
    }
    
    public void enableSD() {
	   	for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
	   		getPreferenceScreen().getPreference(i).setEnabled(true);
    }
    
    @SuppressLint("NewApi")
    public boolean hasUsage() {
    	 Calendar cal = Calendar.getInstance();
         cal.add(Calendar.HOUR_OF_DAY, -1);
         Calendar endCal = Calendar.getInstance();
         UsageStatsManager mUsageStatsManager = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
         if (mUsageStatsManager != null) {
	         List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(), endCal.getTimeInMillis());
	         if (stats != null && stats.size() > 0) return true; 
        }
        return false;
    }
    
    /**
     * Returns true exactly when the package manager knows package p, meaning it is installed.
     * NameNotFoundException is the only outcome mapped to false.
     */
    public boolean isGestureActive(String p) {
    	PackageManager pm = mContext.getPackageManager(); 
    	boolean app_installed = false;
    	try {
    	    pm.getPackageInfo(p, PackageManager.GET_META_DATA);
    	    app_installed = true;
    	} catch (PackageManager.NameNotFoundException e) { app_installed = false; }
    	return app_installed;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Walks categories depth-first so list preferences at any nesting level get a summary;
	 * anything that is not a category is passed to updatePrefSummary.
	 */
	private void initSummary(Preference p){
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) 
				initSummary(pCat.getPreference(i));

		} else {
			updatePrefSummary(p);
		}
		
	}
	
	/**
	 * Non-list preferences are left unchanged. getEntry gives the display label for the stored
	 * value, or null when the value matches no entry, which clears the summary.
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
	}

	/**
	 * Checks whether the DevAdminRec receiver is currently an active device administrator, logging
	 * the result either way.
	 */
	public Boolean hasAdmin() {
		ComponentName compName = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		 if(!mgr.isAdminActive(compName)){
			 Log.i("hasAdmin","false");		
			return false;
		 } else {
		 	 Log.i("hasAdmin","true");		
			return true;
		}
	}
	
	private void adminOff() {
		ComponentName compName = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mgr.removeActiveAdmin(compName);
	}

	/**
	 * Opens the system prompt for activating DevAdminRec as a device admin. Its result comes back
	 * under request code 100 to onActivityResult, which only forwards it to the superclass.
	 */
	private void adminOn() {
		ComponentName compName = new ComponentName(this, DevAdminRec.class);
		DevicePolicyManager mgr = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
		startActivityForResult(intent, 100);
		Log.i("screenOff","screenOff");	
	}	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("prefFace") && myPreference.getBoolean("prefFace", false)){
		}
		
		// findPreference returns null for keys not shown on this screen; the instanceof test in
		// updatePrefSummary turns that into a no-op.
		updatePrefSummary(findPreference(key));			
	}
	
	/**
	 * Tries the store app's market: link for the ".pro" package first, and falls back to the web
	 * store page when no activity can handle that scheme.
	 */
	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                    AUTOSTART))); } 
			catch (android.content.ActivityNotFoundException anfe) {
			   	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +
			   			AUTOSTART))); 
			}
			dialog.dismiss();
		}
	}

	/**
	 * Opens the system notification-listener access screen under request code 200.
	 */
	final class KeybOnClickListener implements DialogInterface.OnClickListener {
		@SuppressLint("InlinedApi")
		public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			startActivityForResult(intent,200);	
		}
	}		
	
	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
}
