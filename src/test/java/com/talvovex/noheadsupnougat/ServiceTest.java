/*
 * Runs NotificationObserver under Robolectric and checks two effects: the interruption filter and
 * the alerts it plays itself. ALARMS stands for heads-up hidden and ALL for shown, and preferences
 * are changed mid-test to show that the service reacts to them live. Broadcasts, configuration
 * changes and usage events simulate the screen, calls, orientation and the foreground app. Posted
 * notifications come from a small builder, and vibration and media playback are read back through
 * their shadows. Sounds resolve only when registered with ShadowMediaPlayer, so an unregistered
 * URI stands for a sound that cannot be opened.
 */
package com.talvovex.noheadsupnougat;

import static android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS;
import static android.app.NotificationManager.INTERRUPTION_FILTER_ALL;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private static final String CHAT = "com.example.chat";
	/**
	 * A chosen sound; it is registered below so it can be played.
	 */
	private static final Uri PICKED = Uri.parse("content://media/internal/audio/media/7");
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	private ServiceController<NotificationObserver> controller;

	@Before
	public void policyAccessAndSounds() {
		// Without policy access the service could not change the interruption filter.
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// MediaInfo(100, 0) gives the default notification sound and PICKED a 100 ms length with
		// no prepare delay; any other URI fails to open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, def), new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, PICKED), new ShadowMediaPlayer.MediaInfo(100, 0));
		AppsTest.installApp(CHAT, "Chat", true);
	}

	@After
	public void stopPolling() {
		// Clears mFgApp on the service from the test that connected one, so it is not left set
		// once the test ends.
		if (controller != null) controller.get().mFgApp = false;
	}

	/** The service as the system runs it: created, then connected as the listener. */
	private NotificationObserver connected() {
		// buildService().create() does not connect a listener, so onListenerConnected is called by
		// hand, as the system would.
		controller = Robolectric.buildService(NotificationObserver.class).create();
		controller.get().onListenerConnected();
		return controller.get();
	}

	private void broadcast(Intent intent) {
		// Idling delivers the broadcast to the service's registered receivers before the caller
		// checks.
		app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
	}

	private void gameInFront() {
		UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// Reports the game as moved to the foreground just now, the event the service's foreground
		// check reads.
		shadowOf(usage).addEvent("com.example.game", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	private static StatusBarNotification posted(String pkg, Notification notification) {
		// Notification id 1, no tag, the current user; only the package and the notification
		// matter to the service.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
	}

	private Notification.Builder asking(int defaults) {
		// A small icon is required to build; defaults sets which sound and vibration the app asks
		// for.
		return new Notification.Builder(app, "chat").setSmallIcon(R.drawable.ic_launcher).setDefaults(defaults);
	}

	private boolean playing(NotificationObserver service) {
		// Playing means the service made a player and it reached STARTED.
		return service.mp != null && shadowOf(service.mp).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void allModeHidesHeadsUpWhileBlockedAndRestoresOnScreenOffCallsAndDestroy() throws Exception {
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockAlways", true).commit();
		connected();
		// With all mode and block always, connecting hides heads-up; screen off and a ringing call
		// show it, and user present and an idle call hide it again.
		assertEquals(INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertEquals(INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
		controller.destroy();
		// Destroying the service restores ALL.
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
		// Neither the receivers, the poll thread nor the preference listener may hide heads-up again.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		broadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
		prefs.edit().putBoolean("prefBlockApps", true).putBoolean("prefBlockLandscape", true).commit();
		gameInFront();
		// Waits up to 2.5 s for the poll thread to end, so a late re-hide would show in the check
		// below.
		controller.get().myThread.join(2500);
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
	}

	@Test
	public void withoutABlockRuleConnectingShowsHeadsUpAndALockedScreenIsNotMuted() {
		prefs.edit().putBoolean("prefAllMode", true).commit();
		connected();
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

		// A locked screen: even turning on block always now leaves heads-up showing.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		prefs.edit().putBoolean("prefBlockAlways", true).commit();
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
	}

	@Test
	public void landscapeBlockingFollowsTheOrientation() {
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockLandscape", true).commit();
		NotificationObserver service = connected();
		RuntimeEnvironment.setQualifiers("+land");
		// Robolectric does not call onConfigurationChanged on qualifier changes, so it is called
		// by hand after each rotation.
		service.onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals(INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
		RuntimeEnvironment.setQualifiers("+port");
		service.onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
	}

	@Test
	public void aForegroundAppInBlockAppsHidesHeadsUp() throws Exception {
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockApps", true)
				.putString("blockApps", "com.example.game/.Main|" + CHAT + "/.Main").commit();
		connected();
		assertEquals(INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
		gameInFront();
		// The foreground check runs on its own thread, so this waits up to 50 × 100 ms for the
		// filter to change.
		for (int i = 0; i < 50 && nm.getCurrentInterruptionFilter() == INTERRUPTION_FILTER_ALL; i++) Thread.sleep(100);
		assertEquals(INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
	}

	@Test
	public void allModeWhileMutedAlertsWithTheAppsPatternAndSound() {
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer created, to prove exactly one is made per alert.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockAlways", true).commit();
		NotificationObserver service = connected();
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_SOUND).build()));
		// Muted by block always, the service alerts itself: pattern 0, 200, 300, 200 ms and the
		// sound.
		assertArrayEquals(new long[] {0, 200, 300, 200}, shadowOf(vibrator).getPattern());
		assertEquals(true, playing(service));
		assertEquals(Collections.singletonList(service.mp), players);
		// The sound plays on the music stream.
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(service.mp).getTheAudioStreamType());
	}

	@Test
	public void aSoundThatCannotBeOpenedIsSkippedAndTheMusicVolumeKept() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Music and notification volumes differ, so any change made to the music stream would
		// show.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockAlways", true)
				.putString(CHAT + "_soundAppAll", "content://media/internal/audio/media/404").commit();
		NotificationObserver service = connected();
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_SOUND).build()));
		assertArrayEquals(new long[] {0, 200, 300, 200}, shadowOf(vibrator).getPattern());
		// The vibration still happens and music stays at 3.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void progressAndGroupedChildrenGetNoAlertButAGroupSummaryDoes() {
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockAlways", true).commit();
		NotificationObserver service = connected();
		// A progress update and a group child get no alert; the group's summary does.
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_ALL).setProgress(100, 5, false).build()));
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_ALL).setGroup("inbox").build()));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(service.mp);
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_ALL).setGroup("inbox").setGroupSummary(true).build()));
		assertEquals(true, playing(service));
	}

	@Test
	public void withSoundPriorityASilentNotificationGetsNoAlert() {
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockAlways", true).commit();
		NotificationObserver service = connected();
		// A notification asking for no sound gets no alert by default; with prefSoundPriority
		// false it gets one.
		service.onNotificationPosted(posted(CHAT, asking(0).build()));
		assertNull(service.mp);
		prefs.edit().putBoolean("prefSoundPriority", false).commit();
		service.onNotificationPosted(posted(CHAT, asking(0).build()));
		assertEquals(true, playing(service));
	}

	@Test
	public void anAppWithoutLauncherUsesTheSystemAppsSettings() {
		AppsTest.installApp("com.example.sync", "Sync", false);
		prefs.edit().putBoolean("prefAllMode", true).putBoolean("prefBlockAlways", true)
				.putString("com.talvovex.system_vibrateAppAll", "2")
				.putString("com.talvovex.system_soundAppAll", "off").commit();
		NotificationObserver service = connected();
		service.onNotificationPosted(posted("com.example.sync", asking(Notification.DEFAULT_ALL).build()));
		assertArrayEquals(new long[] {0, 200}, shadowOf(vibrator).getPattern());
		assertNull(service.mp);
	}

	@Test
	public void singleModeAlertsOnlyCustomAppsAndModeOnePlaysTheSoundWithoutVibrating() {
		prefs.edit().putBoolean("prefSingleMode", true).commit();
		NotificationObserver service = connected();
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_ALL).build()));
		// Single mode ignores apps not marked custom.
		assertNull(service.mp);

		// Once marked custom with a picked sound, the app's sound plays; no vibrate key is stored,
		// and the service does not vibrate.
		prefs.edit().putBoolean(CHAT + "_customSingle", true).putString(CHAT + "_soundAppSingle", PICKED.toString()).commit();
		service.onNotificationPosted(posted(CHAT, asking(Notification.DEFAULT_ALL).build()));
		assertEquals(true, playing(service));
		assertFalse(shadowOf(vibrator).isVibrating());
	}
}
