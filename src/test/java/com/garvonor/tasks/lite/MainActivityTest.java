/*
 * Robolectric tests of the entry screen, which decides where the app opens. A first sign-in and
 * sync lead to the tutorial. Otherwise it opens the last viewed list from the cache or a list
 * named by the launching intent. It falls back to the accounts screen when the account, its token
 * or the first sync is missing or fails.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void signsInSyncsAndShowsTutorialOnFirstOpen() {
		// Only the saved account name is given, and the test expects the screen to fetch the
		// token, store it and load the lists before the tutorial starts.
		prefs.edit().putString("account.name", NAME).commit();
		launch(MainActivity.class, null);

		next(TutorialActivity.class);
		assertEquals(NAME, UiAccount.get().name);
		assertEquals(TOKEN, prefs.getString("account.accessToken", null));
		assertEquals("My Tasks", UiAccount.data().lists.get(0).title);
	}

	@Test
	public void reopensLastViewedListFromCache() {
		String work = server.addList("Work").getId();
		start(TasksActivity.class);
		clickRow(launch(ListsActivity.class, null), 1);
		next(TasksActivity.class); // Work, remembered; its adapter saves the cache

		server.setFailing(true); // so only the cache can give the lists
		launch(MainActivity.class, null);

		TasksActivity reopened = next(TasksActivity.class);
		assertEquals("Work", reopened.getTitle());
		// Loading from the cache must keep the remembered local id mapped to Work's server id.
		assertEquals(work, UiAccount.get().getListByLocal(prefs.getString("lists.current.user", null)).id);
	}

	@Test
	public void opensListNamedByIntentAction() {
		String work = server.addList("Work").getId();
		prefs.edit().putString("account.name", NAME).commit();
		Bundle bundle = new Bundle();
		bundle.putString(TasksActivity.KEY_LIST_ID, work);
		// The list is named by its server id inside a bundle under the action key, not by a local
		// id.
		Intent intent = new Intent().putExtra(MainActivity.KEY_ACTION, MainActivity.ACTION_TASKS).putExtra(MainActivity.KEY_BUNDLE, bundle);
		launch(MainActivity.class, intent);

		assertEquals("Work", next(TasksActivity.class).getTitle());
	}

	@Test
	public void failuresGoToAccountsScreen() {
		// No saved account.
		launch(MainActivity.class, null);
		next(AccountsActivity.class);

		// A saved account that the device doesn't have.
		prefs.edit().putString("account.name", "gone@gmail.com").commit();
		launch(MainActivity.class, null);
		next(AccountsActivity.class);

		// The first sync fails.
		prefs.edit().putString("account.name", NAME).commit();
		server.setFailing(true);
		launch(MainActivity.class, null);
		next(AccountsActivity.class);
		// A failed first sync leaves no cache file behind.
		assertFalse(UiAccount.get().hasCacheFile());

		// No token.
		accountManager.invalidateAuthToken("com.google", TOKEN);
		// With the token invalidated the screen cannot sign in, and it finishes itself as it hands
		// over to the accounts screen.
		MainActivity main = launch(MainActivity.class, null);
		next(AccountsActivity.class);
		assertTrue(main.isFinishing());
	}
}
