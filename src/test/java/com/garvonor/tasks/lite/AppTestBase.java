package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garvonor.tasks.stubs.TasksServer;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user does: App from the manifest, the account and its token in Robolectric's
 * account manager, and the stand-in Tasks server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String NAME = "user@gmail.com";
	static final String TOKEN = "token-1";
	static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";
	static final String LIST = "list1"; // the server's default list

	/**
	 * The server accepts only TOKEN, and addDeviceAccount gives the same token to the account
	 * manager.
	 */
	TasksServer server = new TasksServer(TOKEN);
	SharedPreferences prefs;
	AccountManager accountManager;
	android.accounts.Account deviceAccount = new android.accounts.Account(NAME, "com.google");
	private List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpHost() throws Exception {
		server.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(App.singleton);
		// Written before any Account builds its client, so requests go to the local server.
		prefs.edit().putString("tasks.rootUrl", server.rootUrl()).commit();
		accountManager = AccountManager.get(App.singleton);
		addDeviceAccount(deviceAccount, TOKEN);
		// The placeholder sounds: Robolectric's media player needs to be told they play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void tearDownHost() {
		for (ActivityController<?> controller : mControllers) {
			// Activities are wound down before the server stops, while their calls can still be
			// answered.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	void addDeviceAccount(android.accounts.Account account, String token) {
		shadowOf(accountManager).addAccount(account);
		accountManager.setAuthToken(account, TOKEN_TYPE, token);
	}

	/** Lets the main looper, the command queue's thread and the server run until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// At most 500 rounds of 20 ms of looper time plus a 5 ms real sleep, then the test fails
		// with "timed out".
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets ms of the main looper's time pass, and the other threads run meanwhile. */
	static void idle(int ms) {
		// Runs ms / 20 rounds of 20 ms: idle(100) runs 5 rounds. The remainder is dropped, so
		// idle(10) runs none.
		int[] steps = {0};
		waitFor(() -> steps[0]++ >= ms / 20);
	}

	<T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		mControllers.add(controller);
		return controller.get();
	}

	ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> controller : mControllers) {
			if (controller.get() == activity) return controller;
		}
		return null;
	}

	/** The intent of the next screen the app starts. */
	Intent nextIntent() {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent, so each started screen is returned once.
		waitFor(() -> (next[0] = shadowOf(App.singleton).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the next screen the app asks for, as Android would, and checks its class. */
	<T extends Activity> T next(Class<T> cls) {
		Intent intent = nextIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** Starts the app with the saved account, past the tutorial, and returns the screen it opens. */
	<T extends Activity> T start(Class<T> cls) {
		// A saved account name lets MainActivity skip the account chooser.
		prefs.edit().putString("account.name", NAME).commit();
		App.singleton.tutorialShown = true;
		launch(MainActivity.class, null);
		return next(cls);
	}

	/** Puts a task on the server, as another device of the user would. */
	Task seed(String title, DateTime due, boolean completed) throws Exception {
		Task task = server.addTask(LIST, title);
		task.setDue(due);
		task.setStatus(completed ? TaskData.STATUS_COMPLETED : TaskData.STATUS_NORMAL);
		// The date and status reach the server through the real client's update call, as another
		// device's would.
		return put(task);
	}

	/** Changes a task on the server, as another device of the user would. */
	Task put(Task task) throws Exception {
		Account other = new Account(NAME);
		// A separate Account, so the one under test keeps its own token and data.
		other.authorize(App.singleton);
		return other.service.tasks().update(LIST, task.getId(), task).execute();
	}

	List<String> serverTitles() {
		List<String> titles = new ArrayList<String>();
		for (Task task : server.tasks(LIST)) {
			titles.add(task.getTitle());
		}
		return titles;
	}

	static List<String> titles(ListData list) {
		List<String> titles = new ArrayList<String>();
		for (TaskData task : list.tasks) {
			titles.add(task.title);
		}
		return titles;
	}

	/** A tap on a row of a list screen. */
	static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listsList);
		// The position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A finger put down at (x, y), moved by (dx, dy) in steps and lifted, sent to the view. */
	static void drag(View view, int x, int y, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 4; step++) {
			// Four moves of a quarter each, e.g. dx = 200 gives 50, 100, 150, 200. The looper
			// idles between moves so posted work runs.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
