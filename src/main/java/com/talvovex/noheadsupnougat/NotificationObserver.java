/*
 * Runs as a notification listener that switches the system interruption filter between all and
 * alarms-only, and plays its own sound and vibration for notifications that filter would otherwise
 * silence. onCreate loads preferences, registers screen and call-state receivers and starts a
 * low-priority thread that polls usage events for the foreground app. Those receivers, the thread,
 * orientation changes, preference changes and listener connection all re-run one check:
 * isShowAllowed decides, then hideAll or showAll applies it. onNotificationPosted filters incoming
 * notifications and passes qualifying ones to playSound, which reads per-package keys built from
 * the suffixes that updateBlockMode picks. blockMode and the package-name fields are read by both
 * the main thread and the polling thread.
 */
package com.talvovex.noheadsupnougat;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationObserver extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	/**
	 * Package names that keep the filter at all while they are in the foreground; rebuilt by
	 * setException and read by isShowAllowed.
	 */
	List<String> appsExclude;
	static ActivityInfo activityInfo;
	MediaPlayer mp;
	Thread myThread;
	AudioManager audioManager;
	NotificationManager notificationManager;
	PowerManager powerManager;
	private PowerManager.WakeLock mWakeLockSilent;
	AudioManager mAudioManager;
	KeyguardManager km;
	UsageStatsManager usageStatsManager;
	ScreenReceiver screenReceiver;
	PhoneStateReceiver phoneStateReceiver;

	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	final Handler handler = new Handler();
	
	/**
	 * isRinging and isVibrating stay true while a sound or vibration started by playSound runs, so
	 * later calls skip that part until it ends.
	 */
	boolean isRinging = false;
	boolean isVibrating = false;
	boolean isLandscape = false;
	String soundPref = "";
	String vibratePref = "";
	String intensPref = "";
	String customPref = "";
	/**
	 * Set by updateBlockMode: 1 when prefAllMode is on, 2 when only prefSingleMode is on, 0
	 * otherwise.
	 */
	int blockMode = 0;
	/**
	 * Loop condition of mAppObserver; volatile so the false written in onDestroy reaches the
	 * polling thread, which then exits after its current sleep.
	 */
	volatile boolean mFgApp = true;
	String packageNameNow = "";
	/**
	 * Starts non-empty, so even an empty first reading from getForegroundApp counts as a change.
	 */
	String packageNameLast = "xyz";

	@Override
	public void onCreate() {
		super.onCreate();
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		myPreference.registerOnSharedPreferenceChangeListener(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		km = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
		mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake");
		usageStatsManager = (UsageStatsManager)this.getSystemService(Context.USAGE_STATS_SERVICE);

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		this.registerReceiver(screenReceiver, screenFilter);
		IntentFilter phoneStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		phoneStateReceiver = new PhoneStateReceiver();
		this.registerReceiver(phoneStateReceiver, phoneStateFilter);

		// setException must run before updateBlockMode, because updateBlockMode calls
		// isShowAllowed, which reads appsExclude.
		setException();
		updateBlockMode();

		myThread=new Thread(mAppObserver);
		myThread.setPriority(Thread.MIN_PRIORITY);
		myThread.start();
	}

	/**
	 * Derives blockMode from the two mode preferences, with prefAllMode winning when both are on,
	 * and picks the key suffixes that playSound appends to a package name. In mode 0 the suffixes
	 * keep their previous values. It then reapplies the filter.
	 */
	public void updateBlockMode() {
		if (myPreference.getBoolean("prefAllMode", false)) blockMode = 1;
		else if (myPreference.getBoolean("prefSingleMode", false)) blockMode = 2;
		else blockMode = 0;
		if (blockMode==1) {
			soundPref = "_soundAppAll";
			vibratePref = "_vibrateAppAll";
			intensPref = "_intensityAppAll";
			customPref = "_customAll";
		}
		else if (blockMode==2) {
			soundPref = "_soundAppSingle";
			vibratePref = "_vibrateAppSingle";
			intensPref = "_intensityAppSingle";
			customPref = "_customSingle";
		} 

		if (myPreference.getBoolean("prefAllMode", false)) hideAll();
		else showAll();
		if (!isShowAllowed()) hideAll();
		else showAll();
	}

	/**
	 * True only when prefBlockAlways is off, the foreground package is not in appsExclude, and
	 * landscape blocking is off or the device is not landscape. Example: prefBlockLandscape on and
	 * isLandscape true gives false, so callers run hideAll.
	 */
	public boolean isShowAllowed() {
		if (!myPreference.getBoolean("prefBlockAlways", false) && !appsExclude.contains(packageNameNow) && 
			(!myPreference.getBoolean("prefBlockLandscape", false) || !isLandscape)) return true;
		else return false;
	}

    Runnable mAppObserver = new Runnable() {
	    @Override
	    public void run() {
	    	while(mFgApp){
		    	packageNameNow = getForegroundApp();
		    	if (!packageNameNow.equals(packageNameLast)) {
		    		if (blockMode==1) {
		    			if (myPreference.getBoolean("prefBlockApps", false)) {
							// packageNameLast is updated only in this branch, so in other modes or
							// with prefBlockApps off the same change is seen again on every poll,
							// with no effect.
							packageNameLast = packageNameNow;
			    			if (!isShowAllowed()) hideAll();
			    			else showAll();
						}
		    		}
		    	}
		    	try {
		    		// Foreground changes are therefore noticed up to about 1.2 seconds late.
		    		Thread.sleep(1200);
		    	} catch (InterruptedException e) {
		        	e.printStackTrace();
		    	}
		    }
	    }
    };

	/**
	 * Returns the package of the last MOVE_TO_FOREGROUND event in the past hour, or an empty
	 * string when the manager is null or no such event exists.
	 */
	public String getForegroundApp() {
	    String foregroundApp = "";
	    if(usageStatsManager!=null) {
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.HOUR_OF_DAY, -1);
	        UsageEvents usageEvents = usageStatsManager.queryEvents(cal.getTimeInMillis(), Calendar.getInstance().getTimeInMillis());
	        UsageEvents.Event event = new UsageEvents.Event();
	        while(usageEvents.hasNextEvent()){
	            usageEvents.getNextEvent(event);
	            // Events are read in order and each match overwrites the result. Example: app A
	            // moved to the front at 10:00 and app B at 10:20 gives B.
	            if (event.getEventType()==UsageEvents.Event.MOVE_TO_FOREGROUND)
	                foregroundApp = event.getPackageName();
	        }
	    }
		return foregroundApp;
	}

	public class ScreenReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent!=null) {
				// Screen off always restores the filter to all.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					showAll();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					// While the keyguard is up, nothing changes here; the later
					// ACTION_USER_PRESENT after unlock applies the check.
					if(!km.inKeyguardRestrictedInputMode()) {	
						if (!isShowAllowed()) hideAll();
						else showAll();
					}
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					if (!isShowAllowed()) hideAll();
					else showAll();
				}
			}
		}
	}

	public class PhoneStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent!=null) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // A ringing or active call restores the filter to all; returning to idle reapplies
                // the normal check.
                if(state.contains(TelephonyManager.EXTRA_STATE_RINGING)) {   
                    showAll();
                } else if(state.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    showAll();
                } else if(state.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if (!isShowAllowed()) hideAll();
					else showAll();
                }
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the poll loop, the receivers and the preference listener that onCreate started,
		// then restores ALL so the device is not left in alarms-only after the service stops.
		mFgApp = false;
		unregisterReceiver(screenReceiver);
		unregisterReceiver(phoneStateReceiver);
		myPreference.unregisterOnSharedPreferenceChangeListener(this);
	   	showAll();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // START_STICKY asks the system to recreate the service if it is killed.
	    return START_STICKY;
	}

	public void onListenerConnected() {
		super.onListenerConnected();
		if (!isShowAllowed()) hideAll();
		else showAll();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these keys react: the exclusion list rebuilds appsExclude, and the mode and
		// blocking keys reapply the filter through updateBlockMode.
		if (key.equals("blockApps")) setException();
		else if (key.equals("prefAllMode") || key.equals("prefSingleMode")) updateBlockMode();
        else if (key.equals("prefBlockAlways") || key.equals("prefBlockLandscape")) updateBlockMode();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Notification mNotification = sbn.getNotification();
		String pkg = sbn.getPackageName();
		// EXTRA_PROGRESS reads -1 when absent, so any notification carrying a progress value, such
		// as 50, is ignored entirely.
		if (mNotification.extras.getInt(Notification.EXTRA_PROGRESS, -1)==-1) {
			long vibrate[] = mNotification.vibrate;
			String groupKey = mNotification.getGroup();
			boolean isSmall = false;
			boolean isHigh = true;
			boolean isSound = true;
			boolean isVibrate = true;
			// A grouped child (not the summary, in a group the app set) is marked small and gets no
			// alert below.
			if ((!NotificationCompat.isGroupSummary(mNotification)) && (groupKey!=null) && (!groupKey.equals(""))) isSmall = true;

			// Vibration counts as requested either through the DEFAULT_VIBRATE bit or through an
			// explicit pattern.
			if ((mNotification.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE || vibrate!=null) isVibrate = true;
			else isVibrate = false;
			// A defaults value holding the DEFAULT_SOUND bit counts as sound.
			if ((mNotification.defaults & Notification.DEFAULT_SOUND) == Notification.DEFAULT_SOUND) isSound = true;
			else isSound = false;		
			// With prefSoundPriority on (the default), only notifications that asked for vibration
			// or sound count as high; with it off, every notification counts.
			if ((isVibrate || isSound) && myPreference.getBoolean("prefSoundPriority", true)) isHigh = true;
			else if (!myPreference.getBoolean("prefSoundPriority", true)) isHigh = true;
			else isHigh = false;

				// Notifications from the system UI and the framework package never get a sound
				// from this service.
				if (!pkg.equals("com.android.systemui") && !pkg.equals("android")) {
				boolean isApkSys=false;
			    // Packages without a launch intent share the key "com.talvovex.system", so all of
			    // them read one set of per-app sound and vibrate settings.
			    if (getPackageManager().getLaunchIntentForPackage(pkg) == null) isApkSys=true;
			    if (isApkSys) pkg = "com.talvovex.system";
			    
			    // Mode 1 plays only while the device is unlocked and the filter is not at all,
			    // that is, while hideAll's alarms-only state is muting the notification.
			    if (blockMode==1 && !km.inKeyguardRestrictedInputMode()) {
			    	if (isHigh && notificationManager.getCurrentInterruptionFilter()!=INTERRUPTION_FILTER_ALL) {
			    		if (!isSmall) playSound(pkg);
			    	}
			    } else if (blockMode==2 && myPreference.contains(pkg + customPref)){
			    	if (!isSmall) playSound(pkg);
			    }
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration myConfig) {
		super.onConfigurationChanged(myConfig);
		// Undefined or square orientations hit the default case and leave isLandscape and the
		// filter unchanged.
		int orient = this.getResources().getConfiguration().orientation;
		switch(orient)
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				isLandscape = true;
		        if (!isShowAllowed()) hideAll();
				else showAll();
			break;
			case Configuration.ORIENTATION_PORTRAIT:
				isLandscape = false;
				if (!isShowAllowed()) hideAll();
				else showAll();
			break;
			default:
			break;
		}
	}

	/**
	 * Parses blockApps as flattened component names joined by "|" and keeps only their package
	 * names; the default "none" yields an empty list. Example: "com.a/.Main|com.b/.Main" gives
	 * [com.a, com.b].
	 */
	public void setException() {
		appsExclude =  new ArrayList<String>();
		String appsExcl = myPreference.getString("blockApps", "none");
		if (!appsExcl.equals("none")) {
	        String[] flattened = appsExcl.split("\\|");
	        for (String flat : flattened) {
	        	// Parsing stops at the first empty segment, so anything after it is ignored.
	        	if (flat.equals("")) break;
	        	ComponentName cn = ComponentName.unflattenFromString(flat);
	        	appsExclude.add(cn.getPackageName());
	        }
		}
	}

	/**
	 * Takes effect only with policy access, prefAllMode on and the keyguard not restricting input;
	 * otherwise the current filter stays.
	 */
	public void hideAll() {
	    if (notificationManager.isNotificationPolicyAccessGranted()) {
			if (myPreference.getBoolean("prefAllMode", false) && !km.inKeyguardRestrictedInputMode()) {
				// Sets the priority policy first, so reminders, events and calls from any sender
				// are allowed, and screen-on effects are suppressed, before the filter moves to
				// alarms-only.
				NotificationManager.Policy policy = new NotificationManager.Policy(
						NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS | NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS
								| NotificationManager.Policy.PRIORITY_CATEGORY_CALLS,
						NotificationManager.Policy.PRIORITY_SENDERS_ANY, NotificationManager.Policy.PRIORITY_SENDERS_ANY,
						NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON);
				notificationManager.setNotificationPolicy(policy);
				notificationManager.setInterruptionFilter(INTERRUPTION_FILTER_ALARMS);
			}
		}
	}

	/**
	 * Without policy access this does nothing, so the filter stays as it is.
	 */
	public void showAll() {
	    if (notificationManager.isNotificationPolicyAccessGranted()) {
			notificationManager.setInterruptionFilter(INTERRUPTION_FILTER_ALL);
		}
	}

	/**
	 * True while a call is ringing or off hook.
	 */
	public boolean isCallActive(){
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) return false;
	    return true;
	}

	/**
	 * Plays a vibration and then a sound for pkg, each guarded separately by the ringer mode and
	 * by its own busy flag.
	 */
	public void playSound(String pkg) {
		int ringermode = mAudioManager.getRingerMode();

		// Vibration runs in normal ringer mode, or in vibrate mode only when no earlier pattern is
		// still marked as running.
		if (ringermode==AudioManager.RINGER_MODE_NORMAL || (ringermode==AudioManager.RINGER_MODE_VIBRATE && !isVibrating)) {
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			String mode = myPreference.getString("prefVibrateMode", "3");
			// In mode 2 the default is no vibration unless the package has its own vibrate
			// setting.
			if (blockMode==2) mode = "1";
		    long pattern[] = {0,0,0,0,0,0};
			int intens = myPreference.getInt("prefVibrateIntens", 200);
			// A per-package vibrate mode or intensity overrides the global preference.
			if (myPreference.contains(pkg + vibratePref)) {
				mode = myPreference.getString(pkg + vibratePref, "3");
		        if (blockMode==2) mode = myPreference.getString(pkg + vibratePref, "1");
			}
			if (myPreference.contains(pkg + intensPref)) intens = myPreference.getInt(pkg + intensPref, 200);

			// Mode "1" means no vibration: the pattern is dropped and only the sound section below
			// runs.
			if (mode.equals("1")) pattern = null;
			else if (mode.equals("2")) {
				// Mode "2" is one pulse of intens ms, mode "3" two pulses, and any other value
				// three, with 300 ms pauses between pulses.
				pattern = new long[] { 0, intens};
			} else if (mode.equals("3")) {
				pattern = new long[] {
					0, // Start without delay
					intens, // vibrate-1
					300, // pause-1
					intens // vibrate-2
				};
			} else {
				pattern = new long[] {
					0, // Start without delay
					intens, // vibrate-1
					300, // pause-1
					intens, // vibrate-2
					300, // pause-2
					intens // vibrate-3
				};
			}
			if (pattern!=null) {
				if (vibe!=null) {
					vibe.vibrate(pattern, -1);
				}
				isVibrating = true;
				// Clears isVibrating after intens*4 ms; with the default intensity of 200 this is
				// 800 ms.
				handler.postDelayed( new Runnable() {
					public void run() {
						isVibrating = false;
					}
				}, intens*4);
			}
		}

        // A new sound starts only in normal ringer mode and when none started here is still
        // playing.
        if (ringermode==AudioManager.RINGER_MODE_NORMAL && !isRinging) {
        	Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        // In mode 2 there is no default sound, so only a stored per-package URI plays.
	        if (blockMode==2) uri = null;
	        String sound = myPreference.getString(pkg + soundPref, "def");
	        if (blockMode==2) sound = myPreference.getString(pkg + soundPref, "off");
	        // A stored value other than "def" or "off" is treated as a sound URI and replaces the
	        // default.
	        if(!sound.equals("def") && !sound.equals("off")) uri = Uri.parse(sound);
	        if(uri!=null && !sound.equals("off")) {
	            // The music volume is saved so the completion listener can restore it.
	            final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	            mp = new MediaPlayer();
	            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            mp.setLooping(false);
	            try {
	            	mp.setDataSource(this, uri);
	            	mp.prepare();
	            } catch (IOException | IllegalArgumentException | SecurityException e) {
	            	// A sound that cannot be opened is skipped before the music volume is raised.
	            	mp.release();
	            	return;
	            }
	            // The sound plays on the music stream at the notification stream's volume.
	            // Example: music at 10 and notifications at 5 plays at 5, then restores 10.
	            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);
	            mp.start();
	            isRinging = true;
	            // On completion, isRinging is cleared and the player is released, so the next
	            // notification can play.
	            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mp) {
	                    isRinging = false;
	                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume, 0);
	                    mp.stop();
                        mp.release();
	                }
	            });
	        }
		} 
	}

}
