/*
 * Shows every Google account on the device in the shared lists layout. On a tap it starts
 * MainActivity with that account's name in KEY_ACCOUNT_ID, then finishes so the picker is not left
 * on the back stack.
 */
package com.garvonor.tasks.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

/**
 * Lists the device's Google accounts; a tap signs in with the account through MainActivity.
 */
public class AccountsActivity extends SherlockActivity {
	private ListView mAccountsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lists);

		// Read once at creation; the adapter and the click listener share this array, so a
		// position means the same account in both.
		final android.accounts.Account[] accounts = new GoogleAccountManager(this).getAccounts();
		mAccountsList = (ListView) findViewById(R.id.listsList);
		mAccountsList.setAdapter(new ArrayAdapter<android.accounts.Account>(this, R.layout.list_row, accounts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// Only newly inflated rows get the touch listener; recycled rows already carry
				// theirs.
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.list_row, null);
					v.setOnTouchListener(new ListItemOnTouch());
				}

				TextView title = (TextView) v.findViewById(R.id.title);
				title.setText(accounts[position].name);
				// The background depends on both the account and its position, so it is set on
				// every bind, recycled row or not.
				v.setBackgroundDrawable(App.singleton.theme.getAccountBG(accounts[position], position));

				return v;
			}
		});
		mAccountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AccountsActivity.this, MainActivity.class);
				intent.putExtra(MainActivity.KEY_ACCOUNT_ID, accounts[position].name);
				startActivity(intent);
				finish();
			}
		});
	}
}
