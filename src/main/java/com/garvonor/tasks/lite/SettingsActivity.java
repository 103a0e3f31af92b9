/*
 * Preference screen for app-wide and per-account settings. onCreate binds the preferences from the
 * XML resource and installs listeners. This class handles clicks on clear cache, feedback and
 * upgrade, and changes to due format and background sync. Theme, font size and legal notices get
 * their own anonymous listeners. onResume refreshes the account section and the summaries each
 * time the screen returns. Background sync lives in a preferences file named after the account,
 * reached through getAccountPreferences.
 */
package com.garvonor.tasks.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.webkit.WebView;

import com.garvonor.tasks.lite.themes.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	public static final String KEY_ACCOUNT_CATEGORY = "categoryAccount";
	public static final String KEY_BACKGROUND_SYNC = "enableBackgroundSync";
	public static final String KEY_SHAKE_TO_CLEAR = "enableShakeClear";
	public static final String KEY_TASK_DUE_FORMAT = "taskDueFormat";
	public static final String KEY_THEME = "theme";
	private Preference mClearCache;
	private CheckBoxPreference mBackgroundSync;
	private PreferenceCategory mAccountCategory;
	private SharedPreferences mPrefs;
	private Preference mFeedback;
	private Preference mUpgrade;
	private ListPreference mTheme;
	private ListPreference mTaskDueFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// getPreferences(MODE_PRIVATE) is private to this activity and separate from both the
		// default preferences and the per-account file.
		mPrefs = this.getPreferences(MODE_PRIVATE);

		mBackgroundSync = (CheckBoxPreference) findPreference(KEY_BACKGROUND_SYNC);
		mClearCache = findPreference("clearCache");
		mTheme = (ListPreference) findPreference(KEY_THEME);
		mTaskDueFormat = (ListPreference) findPreference(KEY_TASK_DUE_FORMAT);
		mFeedback = findPreference("feedback");
		mUpgrade = findPreference("upgrade");
		mAccountCategory = (PreferenceCategory)findPreference(KEY_ACCOUNT_CATEGORY);
		
		mBackgroundSync.setOnPreferenceChangeListener(this);
		mClearCache.setOnPreferenceClickListener(this);
		mFeedback.setOnPreferenceClickListener(this);
	    mUpgrade.setOnPreferenceClickListener(this);
	    
	    try {
		    // If the package's own version can't be read, the error is only logged and the build
		    // summary is left unchanged.
		    findPreference("build").setSummary("Lite-"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
	    } catch(PackageManager.NameNotFoundException e) { e.printStackTrace(); }
	    
	    // THEME_NAMES and THEMES are parallel arrays, so a summary shows the name at the index
	    // where the theme value is found.
	    mTheme.setEntries(Theme.THEME_NAMES);
	    mTheme.setEntryValues(Theme.THEMES);
	    mTheme.setValue(App.singleton.themeName);
	    mTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				String value = (String)newValue;
				boolean changed = false;
				if(!value.equals(App.singleton.themeName)) {
					App.singleton.changeTheme(value);
					changed = true;
					mTheme.setSummary(Theme.THEME_NAMES[Utils.findInArray(App.singleton.themeName, Theme.THEMES)]);
				}
				// Returning false when the current theme is picked again tells the preference not
				// to store the value. A different theme is applied through changeTheme before its
				// summary is set.
				return changed;
			}
	    });
	    
	    // Each entry shows today's date in one style, so users choose by example. The values long,
	    // full and short line up with LONG, FULL and SHORT in that order.
	    mTaskDueFormat.setEntries(new String[] {
	            DateFormat.getDateInstance(DateFormat.LONG).format( new Date() ),
	            DateFormat.getDateInstance(DateFormat.FULL).format( new Date() ),
	            DateFormat.getDateInstance(DateFormat.SHORT).format( new Date() ) 
	    });
	    mTaskDueFormat.setEntryValues(new String[] { "long", "full", "short" });
	    mTaskDueFormat.setOnPreferenceChangeListener(this);
	    
	    
	    final ListPreference fontSize = (ListPreference)findPreference("fontSize");
	    // The summary is the entry label at the index where Utils.findInArray finds the value
	    // among the entry values.
	    fontSize.setSummary(fontSize.getEntries()[Utils.findInArray(fontSize.getValue(), fontSize.getEntryValues())]);
	    fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				fontSize.setSummary(fontSize.getEntries()[Utils.findInArray(newValue, fontSize.getEntryValues())]);
				return true;
			}
	    });
	    
	    Preference legalNotices = findPreference("legalNotices");
	    legalNotices.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showLegalNotices();
				return true;
			}
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Account account = UiAccount.get();
		// With no account, the whole account category is disabled. With one, clear cache is
		// enabled only if a cache file exists, and the sync box shows the per-account value, which
		// defaults to true when never set.
		if(account != null) {
			mAccountCategory.setTitle(account.name);
			mClearCache.setEnabled(account.hasCacheFile());
			mBackgroundSync.setChecked(getAccountPreferences(this, account).getBoolean(KEY_BACKGROUND_SYNC, true));
		}
		else {
			mAccountCategory.setEnabled(false);
		}
		
		mTheme.setSummary(Theme.THEME_NAMES[Utils.findInArray(App.singleton.themeName, Theme.THEMES)]);
		mTaskDueFormat.setSummary(mTaskDueFormat.getEntries()[Utils.findInArray(mTaskDueFormat.getValue(), mTaskDueFormat.getEntryValues())]);
	}
	
	private void showLegalNotices() {
		WebView view = new WebView(this);
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setView(view);
		d.setTitle(R.string.legalNoticesTitle);
		d.show();

		// The dialog is shown first, then the bundled notices page loads from the app assets into
		// its WebView.
		view.loadUrl("file:///android_asset/notices.html");		
	}

	@Override
	public boolean onPreferenceClick(Preference it) {
		Account account = UiAccount.get();
		// Stays true for the three preferences handled here and becomes false otherwise, so
		// default click handling still applies.
		boolean handled = true;

		if(it == mClearCache) {
			account.clearCache();
		}
		else if(it == mFeedback) {
			Intent send = new Intent(Intent.ACTION_SEND);
			
			StringBuilder body = new StringBuilder();
			body.append("GTI Lite version: " + App.singleton.getBuildName() + " (build " + App.singleton.getBuildInt() + ")\n"); 
			// Build.VERSION.SDK is the API level as a string.
			body.append("Android version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK + ")\n");
			body.append("Device name: " + Build.MODEL + "\n");
			body.append("----------------------------\n\n");
			
			// Attach the app log when external storage is available.
			boolean attach = false;
			// The log is written fresh to a file in the external storage root, replacing any
			// earlier copy. attach becomes true only if the write and close finish without an
			// IOException.
			File path = null;
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				try {
					path = new File(Environment.getExternalStorageDirectory(), "gti.log.txt");
					FileOutputStream fos  = new FileOutputStream(path);
				    OutputStreamWriter out = new OutputStreamWriter(fos);
				    try {
				        out.write(Utils.getLog());
				        out.flush();
				    } finally {
				        out.close();
				    }
				    attach = true;
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			send.putExtra(Intent.EXTRA_SUBJECT, "GTI Lite Feedback");
			send.putExtra(Intent.EXTRA_TEXT, body.toString());
			// Without a written log, the message carries only the device summary in its body.
			if(attach) {
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
			}
			
			startActivity(send);				
		}
		else if(it == mUpgrade) {
			// Opens the store page in whatever app handles a view intent for that address.
			startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garvonor.tasks")));
		}
		else {
			handled = false;
		}
		return handled;
	}
	
	public static SharedPreferences getAccountPreferences(Context context, Account account) {
		// Each account gets its own private preferences file named after the account, separate
		// from the default preferences.
		return context.getSharedPreferences(account.name, Context.MODE_PRIVATE);
	}

	@Override
	public boolean onPreferenceChange(Preference it, Object newValue) {
		Account account = UiAccount.get();
		boolean handled = true;
		
	    if(it == mTaskDueFormat) {
	    	// The summary uses the incoming value because the preference stores it only after this
	    	// returns true.
	    	mTaskDueFormat.setSummary(mTaskDueFormat.getEntries()[Utils.findInArray(newValue, mTaskDueFormat.getEntryValues())]);
	    }
		else if(it == mBackgroundSync) {
			boolean val = (Boolean)newValue;
			SharedPreferences prefs = SettingsActivity.getAccountPreferences(SettingsActivity.this, account);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_BACKGROUND_SYNC, val);
			// The per-account value is committed before BackgroundSyncManager.configure runs, so
			// it is already stored when configure is called. Returning true also lets the checkbox
			// keep its own value.
			editor.commit();
			mBackgroundSync.setChecked(val);
			BackgroundSyncManager.configure(this);
	    }
		else {
			handled = false;
		}
	    return handled;
	}
}
