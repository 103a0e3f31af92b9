/*
 * Shows the current account's task lists, or sends the user to the main screen when no account is
 * set. Tapping a row opens that list through the app singleton by its local id. With no loaded
 * data it triggers a sync and refreshes the list on success. The menu offers settings, sharing,
 * and a home button that returns to the accounts screen.
 */
package com.garvonor.tasks.lite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ListsActivity extends SherlockActivity {
	private ListsAdapter mAdapter;
	private ListView mListsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lists);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (UiAccount.get() == null) {
			// we somehow lost our account

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// finish removes this screen from the back stack, so back does not return to an
			// activity with no account.
			finish();
		} else {
			mListsList = (ListView) findViewById(R.id.listsList);

			mListsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tag is the ListData set on the row by ListsAdapter.getView.
					ListData list = (ListData) view.getTag();
					App.singleton.openListByLocalSlide(ListsActivity.this,
							list.localId);
				}
			});

			setTitle(UiAccount.get().getNameShort());

			mAdapter = new ListsAdapter(this);
			mListsList.setAdapter(mAdapter);

			// ListsAdapter shows no rows while UiAccount.data() is null, so the adapter can be set
			// before this check.
			if (UiAccount.get().data == null) {
				// Wait until a sync has completed to show the data.

				Toast.makeText(this, "Syncing...", Toast.LENGTH_SHORT).show();

				// The callback only refreshes the adapter on success; on failure the list stays
				// empty and a toast reports it.
				UiAccount.sync(new UiAccount.ActionCallback() {
					public void onComplete(boolean success, Object data) {
						if (success) {
							updateData();
						} else {
							Toast.makeText(ListsActivity.this,
									"Sync failed!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				updateData();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, and picks up list changes made while another
		// screen was in front.
		updateData();
	}

	void updateData() {
		// The adapter's override rebuilds its copy from the account data before notifying the
		// view.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.lists, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			App.singleton.openSettings();
			break;
		case R.id.share:
			App.singleton.openShare();
			break;
			
		// The home button opens the accounts screen and closes this one with the close transition.
		case android.R.id.home: // Accounts back button
			Intent intent = new Intent(this, AccountsActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.activity_close_enter,
					R.anim.activity_close_exit);
			break;
			
		default:
			// Unhandled items go to the superclass; handled ones fall through to return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
