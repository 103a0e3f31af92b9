/*
 * Application subclass that publishes itself in a static singleton, which other classes use for
 * preferences, files and the theme. At start it loads the saved theme, increments a persisted
 * launch counter, and initializes UiAccount and background sync. Its helpers open a list screen
 * while saving that list as the account's current one, and open settings or a share chooser from a
 * non-activity context. It also reads the package version, builds the due-date formatter from a
 * setting, and plays sound assets.
 */
package com.garvonor.tasks.lite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.garvonor.tasks.lite.themes.Theme;

import java.io.IOException;
import java.text.DateFormat;
import java.util.TimeZone;

/**
 * The application: holds the theme and open count, and opens the screens that are reached from
 * several places.
 */
public class App extends Application {
	public static App singleton;

	public String themeName;
	public Theme theme;
	public int openCount;
	public boolean tutorialShown = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so code reached from here and every later screen can use
		// App.singleton.
		singleton = this;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		changeTheme(prefs.getString(SettingsActivity.KEY_THEME, Theme.DEFAULT));

		// Counted once per start of the app.
		openCount = prefs.getInt("openCount", 0) + 1;
		// commit writes synchronously, so the new count is stored at once.
		prefs.edit().putInt("openCount", openCount).commit();

		// The queue's Handler belongs to the thread that makes it, so this must run on the main thread.
		UiAccount.init();
		BackgroundSyncManager.configure(this);
	}

	public void changeTheme(String name) {
		themeName = name;
		theme = Theme.get(name);
	}

	public boolean openListSlide(Activity activity, String id) {
		// Returns false without opening anything when the current account has no list with that
		// server id.
		if (UiAccount.get().getList(id) == null) {
			return false;
		}
		openList(activity, TasksActivity.KEY_LIST_ID, id, false);
		return true;
	}

	public boolean openListByLocalSlide(Activity activity, String localId) {
		if (UiAccount.get().getListByLocal(localId) == null) {
			return false;
		}
		openList(activity, TasksActivity.KEY_LIST_LOCAL_ID, localId, true);
		return true;
	}

	// Opens the list and remembers it as the last viewed one, which MainActivity reopens.
	private void openList(Activity activity, String key, String id, boolean isLocal) {
		String nameShort = UiAccount.get().getNameShort();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("lists.current." + nameShort, id)
			.putBoolean("lists.current.isLocal." + nameShort, isLocal)
			.commit();

		Intent intent = new Intent(activity, TasksActivity.class);
		intent.putExtra(key, id);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void openSettings() {
		// FLAG_ACTIVITY_NEW_TASK is required because the Application context is not an activity.
		startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void openShare() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText));
		startActivity(Intent.createChooser(send, getString(R.string.shareTitle)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public String getBuildName() {
		try {
			// On a missing package this returns null, while getBuildInt returns 0.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public int getBuildInt() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public DateFormat getDueDateFormatter() {
		String format = PreferenceManager.getDefaultSharedPreferences(this).getString(SettingsActivity.KEY_TASK_DUE_FORMAT, "long");
		// Any value other than "full" or "short", including the "long" default or an unknown
		// string, gives DateFormat.LONG.
		int style = DateFormat.LONG;
		if ("full".equals(format)) {
			style = DateFormat.FULL;
		} else if ("short".equals(format)) {
			style = DateFormat.SHORT;
		}
		DateFormat formatter = DateFormat.getDateInstance(style);
		// Due dates are days in GMT (see TaskData.fromObject).
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter;
	}

	public void playSound(String assetPath) {
		try {
			AssetFileDescriptor afd = getAssets().openFd(assetPath);
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing in the completion listener frees each one-shot player once its
					// sound ends.
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
