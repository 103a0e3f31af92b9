/*
 * Drives the whole app under Robolectric and prints each screen it opens. It first starts a
 * TasksServer with a fixed token and points the app's Tasks client at it through the tasks.rootUrl
 * preference. It then registers a Google account holding the same token, so the service that
 * Account builds is accepted. MainActivity is launched, and the run loops: wait for the next
 * activity the app starts, build it, print it, and play the user's part on the account picker and
 * the tutorial. The loop ends when nothing starts within the wait, and the server is stopped
 * either way.
 */
package com.garvonor.tasks.lite;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvonor.tasks.stubs.TasksServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, signed in through Robolectric's account
 * manager and talking to the stand-in Tasks server from stubs/ on loopback. It follows each screen
 * the app opens and prints what it shows. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	/**
	 * Given both to the server and to the account manager, so the token the app obtains is the one
	 * the server expects.
	 */
	private static final String TOKEN = "demo-token";

	@Test
	public void run() throws Exception {
		TasksServer server = new TasksServer(TOKEN);
		server.start();
		try {
			// Must be stored before any Account gets a token, because setAccessToken reads the
			// root URL at that moment; commit writes synchronously.
			PreferenceManager.getDefaultSharedPreferences(App.singleton).edit().putString("tasks.rootUrl", server.rootUrl()).commit();
			android.accounts.Account account = new android.accounts.Account("demo@gmail.com", "com.google");
			AccountManager accountManager = AccountManager.get(App.singleton);
			shadowOf(accountManager).addAccount(account);
			// The scope string equals Account's AUTH_TOKEN_TYPE, so the app's token lookup finds
			// this value.
			accountManager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/tasks", TOKEN);

			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			System.out.println("Started " + activity.getClass().getSimpleName() + ", signing in as " + account.name);
			Intent next;
			// Robolectric only records startActivity calls, so the loop builds each recorded
			// activity itself, passing the intent so its extras reach onCreate.
			while ((next = waitForNext()) != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				print(activity);
				if (activity instanceof AccountsActivity) {
					// No account is saved yet: pick the first one, as a user would.
					ListView list = (ListView) activity.findViewById(R.id.listsList);
					// getView with a null convertView inflates a fresh row for performItemClick,
					// which fires the adapter's click listener as a real tap would.
					list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
				} else if (activity instanceof TutorialActivity) {
					for (int i = 0; i < 6; i++) {
						tap(activity);
					}
				}
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Each round advances the main looper by 50 ms so posted work runs, then sleeps 10 ms so other
	 * threads progress; after 200 rounds (10 s of looper time) it returns null and the run ends.
	 */
	private static Intent waitForNext() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(App.singleton).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(10);
		}
		return null;
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		// Screens without a listsList view print only their title; rows are built through the
		// adapter, so unlaid-out rows print too.
		ListView list = (ListView) activity.findViewById(R.id.listsList);
		if (list != null) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
				System.out.println("   - " + title.getText());
			}
		}
		if (activity instanceof TutorialActivity) {
			System.out.println("   (a picture; each tap shows the next of six)");
		}
	}

	/**
	 * Down and up share one down time, 50 ms apart at (10, 10), forming one tap delivered straight
	 * to the activity's onTouchEvent.
	 */
	private static void tap(Activity activity) {
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
