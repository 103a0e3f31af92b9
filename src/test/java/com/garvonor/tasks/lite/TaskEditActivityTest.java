/*
 * Robolectric tests of the task editor. Holding a row opens it, and saving sends the changed title
 * and due date without overwriting notes edited elsewhere. A removed due date is cleared on the
 * server, and a failed save rolls back. The due date state outlives recreating the activity, and
 * discard and up return to the list without saving.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.TimeZone;

public class TaskEditActivityTest extends AppTestBase {
	private TaskEditActivity edit;

	/** Holds the first row of the list, as a user opens the editor. */
	private void openEditor() throws InterruptedException {
		// Waiting for one child makes sure the single seeded task is laid out before the press at
		// (20, 10) lands on it.
		TasksActivity tasks = start(TasksActivity.class);
		TasksView list = (TasksView) tasks.findViewById(R.id.taskList);
		waitFor(() -> list.getChildCount() == 1);
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, so the press stays down, and the 700 ms wait turns it into a
		// hold that opens the editor.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		Thread.sleep(700); // the row checks the wall clock as well as its timer
		idle(700);
		edit = next(TaskEditActivity.class);
	}

	/**
	 * Months are zero-based, so pick(2030, 0, 2) means 2 January 2030, and idling the main looper
	 * lets the dialog's date callback run before the test goes on.
	 */
	private void pick(int year, int month, int day) {
		edit.findViewById(R.id.btnDueDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TaskData task() {
		return UiAccount.data().lists.get(0).tasks.get(0);
	}

	@Test
	public void holdOpensEditorAndSaveSendsOnlyChangedFields() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// New York is behind GMT, so a day kept as local midnight would be another instant than
		// the GMT midnight the server must get; the old zone is restored even on failure.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			holdOpenAndSave();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void holdOpenAndSave() throws Exception {
		Task web = seed("A", null, false);
		web.setNotes("mine");
		put(web);
		openEditor();
		// The server's notes change after the editor loaded them, and since only title and due
		// date are edited, the save must leave these notes in place.
		web.setNotes("from the web");
		put(web);

		((EditText) edit.findViewById(R.id.textTitle)).setText("A2");
		pick(2030, 0, 2);
		shadowOf(edit).clickMenuItem(R.id.finish);

		assertTrue(edit.isFinishing());
		waitFor(() -> "A2".equals(server.tasks(LIST).get(0).getTitle()));
		Task saved = server.tasks(LIST).get(0);
		assertEquals(1893542400000L, saved.getDue().getValue()); // 2 January 2030, the day in GMT
		assertEquals("from the web", saved.getNotes());
	}

	@Test
	public void removedDueDateIsClearedOnServerAndFailedSaveRollsBack() throws Exception {
		// A due date one day ahead makes the editor open with the remove button showing.
		seed("A", new DateTime(System.currentTimeMillis() + 86400000L), false);
		openEditor();
		edit.findViewById(R.id.btnRemoveDueDate).performClick();
		shadowOf(edit).clickMenuItem(R.id.finish);
		waitFor(() -> server.tasks(LIST).get(0).getDue() == null);

		// With the server failing, the new title shows locally at once, and then both title and
		// notes are put back once the save fails.
		server.setFailing(true);
		Intent intent = new Intent().putExtra(TaskEditActivity.KEY_LIST_ID, LIST).putExtra(TaskEditActivity.KEY_TASK_ID, task().id);
		edit = launch(TaskEditActivity.class, intent);
		String notes = task().notes;
		((EditText) edit.findViewById(R.id.textTitle)).setText("B");
		((EditText) edit.findViewById(R.id.editNotes)).setText("notes");
		shadowOf(edit).clickMenuItem(R.id.finish);
		assertEquals("B", task().title);
		waitFor(() -> "A".equals(task().title));
		assertEquals(notes, task().notes);
	}

	@Test
	public void pickedOrRemovedDueDateOutlastsARotation() throws Exception {
		seed("A", new DateTime(1893542400000L), false);
		openEditor();
		edit.findViewById(R.id.btnRemoveDueDate).performClick();
		// Recreating the activity, as a rotation does, must keep the date removed rather than
		// reload it from the task.
		edit = (TaskEditActivity) controllerOf(edit).recreate().get();
		assertEquals(View.GONE, edit.findViewById(R.id.btnRemoveDueDate).getVisibility());
		assertEquals("No date set.", ((Button) edit.findViewById(R.id.btnDueDate)).getText().toString());

		pick(2031, 0, 3);
		edit = (TaskEditActivity) controllerOf(edit).recreate().get();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btnRemoveDueDate).getVisibility());
		String shown = ((Button) edit.findViewById(R.id.btnDueDate)).getText().toString();
		// 1925164800000 is 3 January 2031 at midnight GMT, a year and a day after 2 January 2030,
		// which matches the picked date.
		assertEquals(App.singleton.getDueDateFormatter().format(new Date(1925164800000L)), shown);
	}

	@Test
	public void discardAndUpReturnToTheList() throws Exception {
		seed("A", null, false);
		openEditor();
		shadowOf(edit).clickMenuItem(R.id.discard);
		assertEquals(LIST, nextIntent().getStringExtra(TasksActivity.KEY_LIST_ID));
		assertTrue(edit.isFinishing());

		Intent intent = new Intent().putExtra(TaskEditActivity.KEY_LIST_ID, LIST).putExtra(TaskEditActivity.KEY_TASK_ID, task().id);
		edit = launch(TaskEditActivity.class, intent);
		((EditText) edit.findViewById(R.id.textTitle)).setText("unsaved");
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertEquals(LIST, nextIntent().getStringExtra(TasksActivity.KEY_LIST_ID));
		// After leaving by up, a short wait shows that the unsaved title never reached the server.
		idle(200);
		assertEquals("A", server.tasks(LIST).get(0).getTitle());
	}
}
