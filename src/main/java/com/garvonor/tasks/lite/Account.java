/*
 * Holds one Google account's state: its name, the Tasks service, the access token that service was
 * built from, and the IguanaData tree of lists and tasks. A token comes from the platform account
 * manager, either through a callback for an activity or blocking for background threads. Each
 * fetch rebuilds the service with a Bearer header and the root URL from preferences; a null token
 * drops the service. The data can be saved to and read back from a per-account file by Java
 * serialization. Lookups walk that data by server id or by local id.
 */
package com.garvonor.tasks.lite;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A Google account: its sign-in through the device's account manager, the Tasks service built on
 * its token, and its data with the cache of it.
 */
public class Account {
	private static final String TAG = "Account";
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";

	public String name;
	public IguanaData data;
	public Tasks service;

	/**
	 * Null whenever service is null; setAccessToken and clearCredential change the two together.
	 */
	private String mAccessToken;

	public interface OnAuthorizeResult {
		public void onResult(boolean success, String reason);
	}

	public Account(String name) {
		this.name = name;
	}

	private android.accounts.Account getDeviceAccount() {
		return new android.accounts.Account(name, GoogleAccountManager.ACCOUNT_TYPE);
	}

	/**
	 * Asks for the token without blocking; the Activity lets the system ask the user to allow it.
	 * The result comes back on the main thread.
	 */
	public void authorizeFirst(Activity activity, final OnAuthorizeResult callback) {
		AccountManager.get(activity).getAuthToken(getDeviceAccount(), AUTH_TOKEN_TYPE, null, activity, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				String reason = null;
				try {
					setAccessToken(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
				} catch (Exception e) {
					Log.e(TAG, "Failed to get a token for " + name, e);
					reason = e.getMessage();
				}
				// Success is judged by the stored token, so a result without a token string fails
				// with a null reason.
				callback.onResult(mAccessToken != null, reason);
			}
		}, null);
	}

	/**
	 * Blocking; for background threads.
	 */
	public boolean authorize(Context context) {
		try {
			// With notifyAuthFailure true, a case that needs the user yields null plus a
			// notification, and setAccessToken(null) then drops the service.
			setAccessToken(AccountManager.get(context).blockingGetAuthToken(getDeviceAccount(), AUTH_TOKEN_TYPE, true));
		} catch (Exception e) {
			Log.e(TAG, "Failed to get a token for " + name, e);
		}
		return mAccessToken != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void clearCredential() {
		mAccessToken = null;
		service = null;
	}

	private void setAccessToken(final String token) {
		mAccessToken = token;
		if (token == null) {
			service = null;
			return;
		}
		// The root URL can point the client at another server than Google's.
		String rootUrl = PreferenceManager.getDefaultSharedPreferences(App.singleton).getString("tasks.rootUrl", Tasks.DEFAULT_ROOT_URL);
		// The initializer captures this token, so a refreshed token needs a new service, which
		// every call here builds.
		service = new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) {
				request.getHeaders().setAuthorization("Bearer " + token);
			}
		}).setRootUrl(rootUrl).setApplicationName("Tasks Lite").build();
	}

	private File getCacheFile() {
		return new File(App.singleton.getFilesDir(), "cache." + name);
	}

	public boolean hasCacheFile() {
		return getCacheFile().exists();
	}

	public boolean loadCached() {
		try {
			// A missing file, a broken stream or an incompatible class all land in the catch and
			// return false, leaving data unchanged.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(getCacheFile()));
			try {
				data = (IguanaData) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			Log.d(TAG, "No usable cache for " + name + ": " + e);
			return false;
		}
		// A cache holding a serialized null reads without error but still counts as unusable.
		return data != null;
	}

	public void saveToCache() {
		try {
			// Overwrites the whole file; when data is null, a null object is written, which
			// loadCached later reports as false.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getCacheFile()));
			try {
				out.writeObject(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to save the cache of " + name, e);
		}
	}

	public void clearCache() {
		getCacheFile().delete();
	}

	public ListData getList(String id) {
		// Null both when nothing is loaded and when no list matches; TextUtils.equals treats two
		// nulls as equal, so a null id matches the first list with no server id.
		if (data == null) return null;
		for (ListData list : data.lists) {
			if (TextUtils.equals(list.id, id)) return list;
		}
		return null;
	}

	public ListData getListByLocal(String localId) {
		if (data == null) return null;
		for (ListData list : data.lists) {
			if (TextUtils.equals(list.localId, localId)) return list;
		}
		return null;
	}

	public TaskData getTask(String listId, String taskId) {
		ListData list = getList(listId);
		if (list == null) return null;
		for (TaskData task : list.tasks) {
			if (TextUtils.equals(task.id, taskId)) return task;
		}
		return null;
	}

	public TaskData getTaskByLocal(String listLocalId, String taskLocalId) {
		ListData list = getListByLocal(listLocalId);
		if (list == null) return null;
		for (TaskData task : list.tasks) {
			if (TextUtils.equals(task.localId, taskLocalId)) return task;
		}
		return null;
	}

	public String getNameShort() {
		int at = name.indexOf('@');
		return at < 0 ? name : name.substring(0, at);
	}
}
