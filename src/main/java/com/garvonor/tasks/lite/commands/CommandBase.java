/*
 * Runs one Tasks API operation and reports its outcome. Subclasses implement onRun against the
 * account field. execute wraps onRun with a single retry after an expired-token error, then hands
 * the result to the optional callback, either directly or posted through a Handler. execAsync runs
 * execute on a background AsyncTask with a Handler bound to the caller's thread, so the callback
 * comes back to that thread. handleGoogleException can also be called on its own with any account
 * and IOException.
 */
package com.garvonor.tasks.lite.commands;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garvonor.tasks.lite.Account;
import com.garvonor.tasks.lite.App;
import com.garvonor.tasks.lite.UiAccount;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;

public abstract class CommandBase {
	private static final String TAG = "IG_CommandBase";

	public interface ReturnCallback {
		public abstract void onFinish(ReturnData ret);
	}
	
	public class ReturnData {
		public boolean success;
		public Object data;
		public ReturnData(boolean success) {
			this.success = success;
		}
		
		public ReturnData(boolean success, Object data) {
			this.success = success;
			this.data = data;
		}
	}
	
	public abstract ReturnData onRun() throws IOException;
	
	public Account account;//updated by CommandQueue.
	
	private Handler mHandler;
	private ReturnCallback mCallback;
	public CommandBase(ReturnCallback callback) {
		mCallback = callback;
	}
	
	public ReturnData execute() {
		
		// Starts as failure, so success is false when a first attempt throws and cannot be
		// recovered, or when the retry also throws.
		ReturnData ret = new ReturnData(false);
		try {
			ret = onRun();
		} catch(IOException e) {
			if(handleGoogleException(account, e)) {
				try {
					// Retried only once; a second IOException is printed and not handled again.
					ret = onRun();
				} catch(IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		if (mCallback != null)
		{
			// Without a handler, the callback runs synchronously on whatever thread called
			// execute.
			if (mHandler == null) {
				mCallback.onFinish(ret);
			} else {
				final ReturnData fret = ret;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onFinish(fret);
					}
				});
			}
		}

		return ret;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Runs off the main thread; execute posts the callback, once, to the calling thread.
	 */
	public void execAsync() {
		// The Handler binds to the calling thread's Looper, so execAsync must be called from a
		// thread that has one, such as the main thread.
		setHandler(new Handler());
		new AsyncTask<Void, Void, CommandBase.ReturnData>() {
			@Override
			protected CommandBase.ReturnData doInBackground(Void... params) {
				return CommandBase.this.execute();
			}
		}.execute();
	}

	/**
	 * tries to handle google exceptoins
	 * @return true if hadnled, false if not.
	 */
	public static boolean handleGoogleException(Account account, IOException e) {
		// is UiAccount? (to update preferencs)
		boolean isUiAccount = account == UiAccount.get();
		// preferences editor
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.singleton).edit();
		// Only an HTTP 401 from the JSON API is treated as recoverable; every other error is
		// printed and reported as unhandled.
		if (e instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException exception = (GoogleJsonResponseException)e;
			if (exception.getStatusCode() == 401) {
				Log.d(TAG, "Access token is out of date. Acquiring new one.");
				GoogleAccountManager accounts = new GoogleAccountManager(App.singleton);
				// The token is invalidated before re-authorizing so the account manager stops
				// handing out this token.
				accounts.invalidateAuthToken(account.getAccessToken());
				account.clearCredential();
				//our preference file is now the bearer of the invalid token. make it forget.
				if (isUiAccount) {
					editor.remove("account.accessToken");
					editor.commit();
				}
				if (account.authorize(App.singleton)) {
					//ok, we're cool, the access token is updated.
					if (isUiAccount) {
						editor.putString("account.name", account.name);
						editor.putString("account.accessToken", account.getAccessToken());
						editor.commit();
					}
					return true;
				} else {
					//our auth has utterly failed!
					return false;
				}
			}
		}
		e.printStackTrace();
		return false;
	}
}
