/*
 * Schedules and runs background sync for the device's Google accounts. configure cancels any
 * existing alarm and, if at least one account has background sync enabled, sets an inexact hourly
 * wakeup alarm that broadcasts to the sync receiver. sync holds a partial wake lock, starts one
 * worker thread per enabled account through syncOne, and waits on a latch that gets one count-down
 * per account, from either the skip branch or the worker. When no account was enabled, sync also
 * cancels the alarm.
 */
package com.garvonor.tasks.lite;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.garvonor.tasks.lite.commands.CommandBase;
import com.garvonor.tasks.lite.commands.CommandSync;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackgroundSyncManager {

	private static final String TAG = "BackgroundSyncManager";

	/**
	 * The intent carries only the receiver class and the action, with request code 0, so each call
	 * yields a matching PendingIntent; that is why cancel here and in sync removes the alarm set
	 * earlier.
	 */
	private static PendingIntent getSyncPendingIntent(Context context) {
		Intent intent = new Intent(context, BackgroundSyncReceiver.class);
		intent.setAction(BackgroundSyncReceiver.ACTION_SYNC);
    	return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	private static void setupAlarms(Context context) {
		PendingIntent pi = getSyncPendingIntent(context);
		AlarmManager am  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
    	// Cancelling first leaves at most one alarm after repeated configure calls, and none when
    	// every account is disabled.
    	am.cancel(pi);
    	if(shouldAnyAccountSync(context)) {
    		Log.d(TAG, "Creating alarm");
    		// First run two minutes from now (120,000 ms), then roughly hourly; inexact lets the
    		// system batch wakeups.
    		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 120, AlarmManager.INTERVAL_HOUR, pi);
    		//TODO Decide how often to repeat
    	}else {
    		Log.d(TAG, "Dropped alarm.");
    	}
    }

    public static void configure(Context context) {
    	setupAlarms(context);
    }
    

    /**
     * Returns on the first account whose preference is true; with no accounts the loop is skipped
     * and the result is false.
     */
    private static boolean shouldAnyAccountSync(Context context) {
    	for(Account account : getAccounts(context)) {
    		if(shouldAccountSync(context, account)) {
    			return true;
    		}
    	}

    	return false;
    }

    private static boolean shouldAccountSync(Context context, Account account) {
    	// The preference defaults to true, so an account whose setting was never saved is synced.
    	return SettingsActivity.getAccountPreferences(context, account).getBoolean("enableBackgroundSync", true);
    }

    private static ArrayList<Account> getAccounts(Context context) {
		final AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        android.accounts.Account[] accounts = accountManager.getAccountsByType(GoogleAccountManager.ACCOUNT_TYPE);
        ArrayList<Account> accs = new ArrayList<Account>();

        for(android.accounts.Account account : accounts) {
        	accs.add(new Account(account.name));
        }

        return accs;
    }

    public static void sync(Context context) {
    	ArrayList<Account> accounts = getAccounts(context);
    	// The count is the number of all accounts, not only enabled ones, so each disabled account
    	// counts down at once. With zero accounts the latch starts at zero and await returns
    	// immediately.
    	final CountDownLatch latch = new CountDownLatch(accounts.size());

    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		Log.d(TAG, "Begin background sync");
		// A partial wake lock keeps the CPU running while the screen is off, so the worker threads
		// can progress; it is held until the wait below ends.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTI_BackgroundSync");
		wl.acquire();

		int accountCount = 0;
		for(final Account account : accounts) {
			if(shouldAccountSync(context, account)) {
				accountCount ++;
				syncOne(context, account, latch);
			}else {
				latch.countDown();
			}
		}
		
		try {
			// The boolean result is not checked, so after 70 seconds the lock is released whether
			// or not every worker has counted down.
			latch.await(70, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	wl.release();
    	Log.d(TAG, "Finished");

    	// accountCount counts only enabled accounts, so zero means no account wants the alarm to
    	// keep firing.
    	if(accountCount == 0) {
    		// Cancel the alarms
    		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		am.cancel(getSyncPendingIntent(context));
    		// TODO Make sure the alarms get set back up when an account is enabled again
    	}
    }

    /**
     * Each call starts its own thread, so several accounts authorize and sync in parallel; the
     * caller's latch is how sync learns they are done.
     */
    public static void syncOne(final Context context, final Account account, final CountDownLatch latch) {
		Log.d(TAG, "Authenticating " + account.name);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(!account.authorize(context)) {
					Log.e(TAG, "Failed to authorize account!");
				}else {
					account.loadCached();

					CommandSync syncer = new CommandSync(null);
					syncer.account = account;
					CommandBase.ReturnData result = syncer.execute();

					if(result.success) {
						// The result is stored and cached only on success; a failed sync leaves
						// the cached copy as it was.
						account.data = (IguanaData) result.data;
						account.saveToCache();
					}
				}

				// Reached after both the authorization failure and the success branch, so every
				// worker that returns normally counts down once.
				latch.countDown();
			}
		}).start();
    }
}
