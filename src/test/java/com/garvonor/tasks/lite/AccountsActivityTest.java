/*
 * Adds a second device account beside AppTestBase's default one and checks that the picker shows
 * both, with the second at row 1. It taps that row, follows the app through MainActivity to
 * TasksActivity, and expects the tapped account to be the one in use and saved under account.name.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class AccountsActivityTest extends AppTestBase {

	@Test
	public void listsDeviceAccountsAndSignsInWithTheTappedOne() {
		addDeviceAccount(new android.accounts.Account("second@gmail.com", "com.google"), TOKEN);
		AccountsActivity accounts = launch(AccountsActivity.class, null);
		ListView list = (ListView) accounts.findViewById(R.id.listsList);
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title);
		assertEquals("second@gmail.com", row.getText().toString());

		clickRow(accounts, 1);
		// Marks the tutorial as seen before MainActivity is built, as AppTestBase.start does, so
		// the screen after it is TasksActivity.
		App.singleton.tutorialShown = true;
		next(MainActivity.class);

		next(TasksActivity.class);
		assertEquals("second@gmail.com", UiAccount.get().name);
		assertEquals("second@gmail.com", prefs.getString("account.name", null));
	}
}
