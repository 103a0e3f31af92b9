/*
 * Robolectric tests of the screen that lists an account's task lists. They check which rows it
 * shows, and what tapping a row opens and stores in preferences. They also check that the rows
 * appear once a first sync ends, and where the settings and share menu entries and the up button
 * lead.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ListsActivityTest extends AppTestBase {

	@Test
	public void showsListsAndOpensTheTappedOne() {
		server.addList("Work");
		start(TasksActivity.class);
		ListsActivity lists = launch(ListsActivity.class, null);
		assertEquals("user", lists.getTitle());
		ListView list = (ListView) lists.findViewById(R.id.listsList);
		// Work is expected at position 1, after the list the account starts with, and the row's
		// title view is read straight from the adapter.
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("Work", row.getText().toString());

		clickRow(lists, 1);

		Intent open = nextIntent();
		// The intent carries the list's local id rather than its server id, and that same id is
		// stored as the current list and marked local by the isLocal flag.
		String localId = open.getStringExtra(TasksActivity.KEY_LIST_LOCAL_ID);
		assertEquals("Work", UiAccount.get().getListByLocal(localId).title);
		assertEquals(localId, prefs.getString("lists.current.user", null));
		assertTrue(prefs.getBoolean("lists.current.isLocal.user", false));
	}

	@Test
	public void opensBeforeTheFirstSyncAndShowsTheListsOnceItEnds() {
		Account account = new Account(NAME);
		account.authorize(App.singleton);
		UiAccount.setAccount(account);

		ListsActivity lists = launch(ListsActivity.class, null);

		ListView list = (ListView) lists.findViewById(R.id.listsList);
		// The account is authorized but holds no data yet, so the adapter starts empty and the
		// test waits until the sync fills it with the one list.
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void menuOpensSettingsAndShareAndUpGoesToAccounts() {
		start(TasksActivity.class);
		ListsActivity lists = launch(ListsActivity.class, null);

		shadowOf(lists).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), nextIntent().getComponent().getClassName());

		shadowOf(lists).clickMenuItem(R.id.share);
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(lists.getString(R.string.shareText), send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(lists).clickMenuItem(android.R.id.home);
		assertEquals(AccountsActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Up starts the accounts screen and also finishes this one.
		assertTrue(lists.isFinishing());
	}
}
