/*
 * Entry screen that decides where the app opens, then finishes itself. It takes an account name
 * from an intent extra or from the stored default preferences and authorizes it. It then saves the
 * name and token and loads cached data, or waits for a first sync. From there it forwards to
 * tasks, the tutorial, a list or the list picker. Control runs doAuth, then authFinished, then
 * afterAuth, and each failure sends the user to AccountsActivity.
 */
package com.garvonor.tasks.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

public class MainActivity extends Activity {
	private static final String TAG = "Iguana:MainActivity";
	/**
	 * Static, so every instance shares it, and it is replaced with the default preferences on each
	 * onCreate.
	 */
	private static SharedPreferences mPrefs;
	private View mAuthIndicator;
	private View mSyncIndicator;
	private String mAction;
	private Bundle mBundle;
	
	public static final String ACTION_TASKS = "tasks";
	public static final String KEY_ACTION = "action";
	public static final String KEY_BUNDLE = "bundle";
	public static final String KEY_ACCOUNT_ID = "account_id";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAuthIndicator = findViewById(R.id.authIndicator);
		mSyncIndicator = findViewById(R.id.syncIndicator);
		
		// Both values are optional; without extras they stay null and handleAction falls through.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mAction = extras.getString(KEY_ACTION);
			mBundle = extras.getBundle(KEY_BUNDLE);
		}
		
		// doAuth runs 33 ms after onCreate returns, from this thread's message queue.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doAuth();				
			}
		}, 33);
	}

	private void doAuth() {
		// Authenticate the account first.
		String accountName = getIntent().getStringExtra(KEY_ACCOUNT_ID);
		// Only the stored fallback name is checked against the device accounts; a name passed in
		// KEY_ACCOUNT_ID goes straight to authorization.
		if(accountName == null) {
			accountName = mPrefs.getString("account.name", null);
			if(accountName == null) {
				startActivity(new Intent(MainActivity.this, AccountsActivity.class));
				finish();
				return;
			}
			GoogleAccountManager gam = new GoogleAccountManager(this);
			if(gam.getAccountByName(accountName) == null) {
				Toast.makeText(MainActivity.this, "No such account as '" + accountName + "'", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(MainActivity.this, AccountsActivity.class));
				finish();
				return;
			}
		}
		
		mAuthIndicator.setVisibility(View.VISIBLE);
		final Account account = new Account(accountName);
		account.authorizeFirst(this, new Account.OnAuthorizeResult() {
			@Override
			public void onResult(boolean success, final String reason) {
				// The outcome is judged by whether an access token was obtained, not by the
				// success flag.
				if(account.getAccessToken() != null) {
					UiAccount.setAccount(account);
					authFinished();
				} else {
					Toast.makeText(MainActivity.this, "Failed to authenticate.", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(MainActivity.this, AccountsActivity.class));
					finish();
				}
			}
		});
	}
	
	private void authFinished() {
		mAuthIndicator.setVisibility(View.GONE);
		
	    // These go to the default preferences, the same store mPrefs reads, so the next launch
	    // finds this account through the account.name fallback.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("account.name", UiAccount.get().name);
	    editor.putString("account.accessToken", UiAccount.get().getAccessToken());
	    editor.commit();
	    
		boolean loadedCache = UiAccount.get().loadCached();
		// A sync starts whether or not a cache was loaded. With a cache, the next screen opens at
		// once; without one, this screen waits for the sync result.
		UiAccount.sync(null);
		if(!loadedCache) {
			mSyncIndicator.setVisibility(View.VISIBLE);
			UiAccount.registerSyncListener(new UiAccount.ActionCallback() {
				@Override
				public void onComplete(boolean success, Object data) {
					// The listener unregisters itself before acting, so later syncs do not call it
					// again.
					UiAccount.removeSyncListener(this);
					if(success) {
						afterAuth();
					} else {
						Toast.makeText(MainActivity.this, R.string.mainSyncFailed, Toast.LENGTH_LONG).show();
						startActivity(new Intent(MainActivity.this, AccountsActivity.class));
						finish();						
					}
				}
			});
		} else {
			afterAuth();
		}
	}
	
	private boolean handleAction() {
		// Only ACTION_TASKS is handled, and its bundle is passed to TasksActivity as extras.
		if(ACTION_TASKS.equals(mAction)) {
			Intent intent = new Intent(MainActivity.this, TasksActivity.class);
			intent.putExtras(mBundle);
			startActivity(intent);
			finish();
			 overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			return true;
		}
		return false;
	}
	
	private void afterAuth() {
		if(handleAction()) {
			return;
		}
		
		// Last-viewed list settings are kept per account, with keys ending in the account's short
		// name.
		String lastViewedListId = mPrefs.getString("lists.current." + UiAccount.get().getNameShort(), null);
		boolean lastViewedList_isLocal = mPrefs.getBoolean("lists.current.isLocal." + UiAccount.get().getNameShort(), false);
		// The tutorial shows on the first open only and takes priority over reopening any list.
		if(App.singleton.openCount == 1 && !App.singleton.tutorialShown) {
			App.singleton.tutorialShown = true;
			startActivity(new Intent(MainActivity.this, TutorialActivity.class));
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			finish();
			return;			
		}

		boolean success;
		if(lastViewedListId != null) {
			if(lastViewedList_isLocal) {
				success = App.singleton.openListByLocalSlide(MainActivity.this, lastViewedListId);
			} else {
				success = App.singleton.openListSlide(MainActivity.this, lastViewedListId);				
			}
			if(success) {
				finish();
				return;
			}
		}

		// If no list is remembered or it fails to open, the account's first list opens, or the
		// list picker when there are no lists.
		if(UiAccount.get().data.lists.size() > 0) {
			App.singleton.openListSlide(MainActivity.this, UiAccount.get().data.lists.get(0).id);
			finish();
		} else {
			startActivity(new Intent(MainActivity.this, ListsActivity.class));
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			finish();
		}
	}
}
