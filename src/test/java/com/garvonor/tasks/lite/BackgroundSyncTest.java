/*
 * Checks background sync through broadcasts. A boot must schedule an hourly alarm whose sync
 * writes the account's cache. An account with background sync turned off must get neither an alarm
 * nor a cache file. The sync ends on another thread, so each test waits until syncRunning turns
 * false before checking results.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

public class BackgroundSyncTest extends AppTestBase {

	/** True until the receiver's sync has taken and released its wake lock and its thread has ended. */
	private static boolean syncRunning() {
		// A null lock means the sync has not begun yet, so it counts as still running.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock == null || lock.isHeld()
				|| Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.toString(stack).contains("BackgroundSyncReceiver"));
	}

	private AlarmManager alarms() {
		return (AlarmManager) App.singleton.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void bootSetsHourlyAlarmWhoseSyncSavesTheAccountsCache() {
		server.addTask(LIST, "A");
		App.singleton.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		long start = System.currentTimeMillis();
		synchronized (server) { // the server answers only once the receiver has returned
			shadowOf(alarms()).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The server is held blocked the whole time, so finishing in under 5 s shows the alarm's
		// receiver did not wait for the sync.
		assertTrue(System.currentTimeMillis() - start < 5000);
		waitFor(() -> !syncRunning());

		// A fresh Account reads the file the sync wrote rather than any in-memory copy.
		Account account = new Account(NAME);
		assertTrue(account.loadCached());
		assertEquals("A", account.getList(LIST).tasks.get(0).title);
	}

	@Test
	public void accountWithBackgroundSyncOffIsSkipped() {
		SettingsActivity.getAccountPreferences(App.singleton, new Account(NAME)).edit().putBoolean("enableBackgroundSync", false).commit();

		// The configuration broadcast comes first so the alarm setup sees the disabled preference;
		// the sync broadcast then checks that the sync itself writes no cache.
		App.singleton.sendBroadcast(new Intent(BackgroundSyncReceiver.ACTION_TOUCH_CONFIGURATION));
		App.singleton.sendBroadcast(new Intent(BackgroundSyncReceiver.ACTION_SYNC));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !syncRunning());

		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertFalse(new Account(NAME).hasCacheFile());
	}
}
