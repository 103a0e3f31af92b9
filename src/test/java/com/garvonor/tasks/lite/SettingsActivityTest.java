/*
 * Robolectric tests of the settings screen. A picked theme takes effect at once and shows as the
 * summary, and the chosen due format drives the app's formatter. The per-account background sync
 * switch schedules or cancels an hourly alarm, and clearing the cache deletes the cache file. The
 * about entries show the version, open feedback mail and the upgrade page, and show the legal
 * notices dialog.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.garvonor.tasks.lite.themes.ThemeMono;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SettingsActivityTest extends AppTestBase {

	/** What a ListPreference does with the value the user picks. */
	private static void pick(ListPreference preference, String value) {
		// The change listener may reject the value, so the value is stored only when the listener
		// returns true.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) preference.setValue(value);
	}

	@Test
	public void themeAppliesAtOnceAndDueFormatIsUsed() {
		SettingsActivity settings = launch(SettingsActivity.class, null);

		pick((ListPreference) settings.findPreference("theme"), "Mono");
		assertTrue(App.singleton.theme instanceof ThemeMono);
		assertEquals("Mono", prefs.getString("theme", null));
		assertEquals("Mono", settings.findPreference("theme").getSummary());

		pick((ListPreference) settings.findPreference("taskDueFormat"), "full");
		// The epoch, formatted in the full style in GMT, must match the app's formatter, so the
		// formatter both follows the setting and works in GMT.
		Date date = new Date(0);
		DateFormat full = DateFormat.getDateInstance(DateFormat.FULL);
		full.setTimeZone(TimeZone.getTimeZone("GMT")); // due dates are days in GMT
		assertEquals(full.format(date), App.singleton.getDueDateFormatter().format(date));
	}

	@Test
	public void accountSettingsSetTheAlarmAndClearTheCache() {
		// Starting the tasks screen first gives the account a cache file, which the clear entry
		// later removes.
		start(TasksActivity.class);
		SettingsActivity settings = launch(SettingsActivity.class, null);
		AlarmManager alarms = (AlarmManager) App.singleton.getSystemService(Context.ALARM_SERVICE);
		Preference sync = settings.findPreference("enableBackgroundSync");

		// Calling the change handler with false must store false in the account's own preferences
		// and leave no alarm scheduled.
		settings.onPreferenceChange(sync, false);
		assertFalse(SettingsActivity.getAccountPreferences(App.singleton, UiAccount.get()).getBoolean("enableBackgroundSync", true));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		settings.onPreferenceChange(sync, true);
		// Turning sync back on schedules a repeating alarm one hour apart.
		assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

		assertTrue(UiAccount.get().hasCacheFile());
		settings.onPreferenceClick(settings.findPreference("clearCache"));
		assertFalse(UiAccount.get().hasCacheFile());
	}

	@Test
	public void aboutEntriesSendFeedbackOpenUpgradeAndShowVersionAndNotices() {
		SettingsActivity settings = launch(SettingsActivity.class, null);
		assertEquals("Lite-1.0", settings.findPreference("build").getSummary());

		settings.onPreferenceClick(settings.findPreference("feedback"));
		Intent mail = nextIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0 (build 1)"));

		settings.onPreferenceClick(settings.findPreference("upgrade"));
		assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());

		Preference notices = settings.findPreference("legalNotices");
		// The notices entry is clicked through its own listener rather than the activity's
		// onPreferenceClick used for the other entries.
		notices.getOnPreferenceClickListener().onPreferenceClick(notices);
		assertEquals(settings.getString(R.string.legalNoticesTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
