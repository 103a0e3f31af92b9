package com.garvonor.tasks.lite;

import com.garvonor.tasks.lite.commands.CommandBase;
import com.garvonor.tasks.lite.commands.CommandQueue;
import com.garvonor.tasks.lite.commands.CommandSync;

import java.util.ArrayList;
import java.util.List;

// This class is what everything on the UI thread should access
public class UiAccount {
	private static Account mAccount;
	public static CommandQueue uiQueue;
	
	public static int latestId = 1;
	public static int obtainId() {
		// Post-increment returns the current value, so the first id handed out is 1.
		return latestId++;
	}
	
	public static Account get() {
		return mAccount;
	}
	
	public static IguanaData data() {
		return mAccount.data;
	}
	
	public static boolean valid() {
		return mAccount != null;
	}
	
	public static void setAccount(Account inAccount) {
		mAccount = inAccount;
		// init must have been called first, or uiQueue is still null here.
		uiQueue.updateAccount(mAccount);
	}
	
	// Listeners which are notified after every sync (as well as the callback passed when sync is called)
	private static List<ActionCallback> mSyncListeners = new ArrayList<ActionCallback>();
	public static void registerSyncListener(ActionCallback inListener) {
		mSyncListeners.add(inListener);
	}
	
	public static void removeSyncListener(ActionCallback inListener) {
		mSyncListeners.remove(inListener);
	}
	
	// Initialize and listen for commands
	public static void init() {
		// The queue gets whatever account is set at this time, which may be null; setAccount
		// passes on later changes.
		uiQueue = new CommandQueue(mAccount, false);
	}
	
	// Shutdown and stop listening for commands / clean up
	public static void destroy() {
		uiQueue.destroy();
		uiQueue = null;
	}
	
	public interface ActionCallback {
		public void onComplete(boolean success, Object obj);
	}
	
	// Background sync with event queueing until finished
	public static void sync(final ActionCallback callback) {
		uiQueue.add(new CommandSync(new CommandBase.ReturnCallback() {
			public void onFinish(CommandBase.ReturnData ret) {
				if (ret.success) {
					get().data = (IguanaData)ret.data;
				}
				
				if (callback != null) {
					// Call the registered callback
					callback.onComplete(ret.success, ret.data);
				}
				
				for (ActionCallback cb : new ArrayList<ActionCallback>(mSyncListeners)) {
					cb.onComplete(ret.success, ret.data);
				}
			}
		}));
	}
	
}
