/*
 * Robolectric tests of the task list screen and its gestures. They cover themed rows with due
 * dates, strike-through and font size, adding a task through an overlay, and completing a task by
 * swiping right. They also cover hiding and then deleting by swiping left with undo, and
 * reordering by dragging near a row's right edge, including above the list and during auto-scroll.
 * The rest cover clearing completed tasks by shaking or a button, refreshing, and prompts for
 * review and share. Most tests check the local change at once and then wait for the server to
 * agree; with the server failing they wait for the local change to be undone.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.api.client.util.DateTime;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TasksActivityTest extends AppTestBase {
	private TasksActivity tasks;
	private TasksView list;

	/**
	 * Waiting until the given number of rows is laid out makes later lookups by child index valid.
	 */
	private void open(int rows) {
		tasks = start(TasksActivity.class);
		list = (TasksView) tasks.findViewById(R.id.taskList);
		waitFor(() -> list.getChildCount() == rows);
	}

	/**
	 * The tests compare against the account's first list, which holds the seeded tasks shown on
	 * screen.
	 */
	private ListData local() {
		return UiAccount.data().lists.get(0);
	}

	private TextView text(int row, int id) {
		return (TextView) list.getChildAt(row).findViewById(id);
	}

	/**
	 * The drag starts at x 20 and the vertical middle of the row, so a positive dx swipes right
	 * and a negative one left.
	 */
	private void swipe(int row, int dx) {
		View view = list.getChildAt(row);
		drag(list, 20, view.getTop() + view.getHeight() / 2, dx, 0);
	}

	/** One touch event at (x, y) on the list. */
	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		// Idling after each event runs what the list posts, so a reorder caused by a move is
		// visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DateTime day(int year, int month, int day) {
		// clear drops the current time of day the calendar starts with, so day(2030, 0, 2) is
		// exactly midnight GMT on 2 January 2030, and the zero offset keeps the DateTime in GMT.
		GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmt.clear();
		gmt.set(year, month, day);
		return new DateTime(gmt.getTimeInMillis(), 0);
	}

	@Test
	public void showsTasksThemedWithStrikeDueDatesFontSizeAndMotif() throws Exception {
		// The short due format and a 21 sp font are stored before the screen opens, so the rows
		// are built with them.
		prefs.edit().putString("taskDueFormat", "short").putString("fontSize", "21").commit();
		Calendar now = new GregorianCalendar();
		seed("Today", day(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)), false);
		seed("Later", day(2030, 0, 2), false);
		seed("Done", day(2030, 0, 2), true);
		open(3);

		assertEquals("My Tasks", tasks.getTitle());
		// A task due today shows a word instead of a date, and both due texts end with the same
		// wide space.
		assertEquals("Today　", text(0, R.id.taskDueDate).getText().toString());
		DateFormat inGmt = DateFormat.getDateInstance(DateFormat.SHORT);
		inGmt.setTimeZone(TimeZone.getTimeZone("GMT")); // due dates are days in GMT
		String later = inGmt.format(local().tasks.get(1).dueDate.getTime());
		assertEquals(later + "　", text(1, R.id.taskDueDate).getText().toString());
		TextView done = text(2, R.id.taskTitle);
		// The completed task is struck through and hides its due date, even though it has one.
		assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.taskDueDateContainer).getVisibility());
		// 21 sp in pixels is 21 times the scaled density, and the tolerance absorbs float
		// rounding.
		assertEquals(21 * tasks.getResources().getDisplayMetrics().scaledDensity, done.getTextSize(), 0.01);
		// The first row's background must carry the same gradient colours the theme builds for
		// that task at position 0.
		GradientDrawable themed = (GradientDrawable) App.singleton.theme.getTaskBG(local().tasks.get(0), 0);
		assertArrayEquals(themed.getColors(), ((GradientDrawable) list.getChildAt(0).findViewById(R.id.container).getBackground()).getColors());
		assertEquals(tasks.getString(R.string.motif_tasks), ((TextView) tasks.findViewById(R.id.motif)).getText().toString());
	}

	@Test
	public void addsTaskAtTopAtOnceThenOnServerAndBlankTitleCancels() throws Exception {
		seed("Old", null, false);
		open(1);
		View overlay = tasks.findViewById(R.id.new_task_overlay);
		EditText title = (EditText) tasks.findViewById(R.id.new_task_title);

		shadowOf(tasks).clickMenuItem(R.id.add);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		title.setText("Milk");
		// The done action adds Milk above Old locally at once, while the server order and the
		// task's server id follow later.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("Milk", "Old"), titles(local()));
		waitFor(() -> serverTitles().equals(Arrays.asList("Milk", "Old")) && local().tasks.get(0).id != null);
		waitFor(() -> overlay.getVisibility() == View.GONE);

		tasks.findViewById(R.id.openSpace).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// A title of only spaces closes the overlay without adding a task, and the extra wait
		// gives any stray insert time to show up.
		title.setText("  ");
		tasks.findViewById(R.id.new_task_confirm).performClick();
		waitFor(() -> overlay.getVisibility() == View.GONE);
		idle(200);
		assertEquals(2, local().tasks.size());
		assertEquals(2, server.tasks(LIST).size());

		// Launching with the new-task action opens the screen with the overlay already showing.
		Intent intent = new Intent().putExtra(TasksActivity.KEY_LIST_ID, LIST).putExtra(TasksActivity.KEY_ACTION, TasksActivity.ACTION_NEW_TASK);
		assertEquals(View.VISIBLE, launch(TasksActivity.class, intent).findViewById(R.id.new_task_overlay).getVisibility());
	}

	@Test
	public void insertAnsweredAfterThePlaceholderWasRemovedLeavesItOut() throws Exception {
		seed("Old", null, false);
		open(1);
		shadowOf(tasks).clickMenuItem(R.id.add);
		EditText title = (EditText) tasks.findViewById(R.id.new_task_title);
		title.setText("Milk");
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);

		while (!serverTitles().contains("Milk")) Thread.sleep(5); // the answer waits on the main thread
		local().tasks.remove(0); // as a shake-clear of it would

		// When the queued answer finally runs, it must not put back the task removed meanwhile.
		idle(300);
		assertEquals(Arrays.asList("Old"), titles(local()));
	}

	@Test
	public void slightSlideReleasedAtOnceOpensNoEditor() throws Exception {
		seed("A", null, false);
		open(1);

		int y = list.getChildAt(0).getHeight() / 2;
		// Each step is only 6 px and all three events share time 0, so the row is released before
		// a hold could start, and the waits then show that no editor opens late.
		for (int[] event : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 26}, {MotionEvent.ACTION_UP, 32}}) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, event[0], event[1], y, 0));
		}
		Thread.sleep(700); // the row checks the wall clock as well as its timer
		idle(700);

		assertNull(shadowOf(App.singleton).getNextStartedActivity());
	}

	@Test
	public void swipeRightCompletesOnServerMovesToEndAndReopens() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		open(2);

		// A 100 px right swipe completes A and moves it to the end, locally at once and later on
		// the server.
		swipe(0, 100);
		assertEquals(Arrays.asList("B", "A"), titles(local()));
		assertTrue(local().tasks.get(1).completed);
		waitFor(() -> serverTitles().equals(Arrays.asList("B", "A")) && TaskData.STATUS_COMPLETED.equals(server.tasks(LIST).get(1).getStatus()));

		// Waiting for row 1 to show A makes sure the list has redrawn before the second swipe,
		// which reopens the task.
		waitFor(() -> "A".equals(text(1, R.id.taskTitle).getText().toString()));
		swipe(1, 100);
		waitFor(() -> TaskData.STATUS_NORMAL.equals(server.tasks(LIST).get(1).getStatus()));
	}

	@Test
	public void failedCompleteIsUndoneLocally() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		open(2);
		server.setFailing(true);

		swipe(0, 100);
		assertTrue(local().tasks.get(1).completed);
		// The failed call restores both the completed flag and the original order.
		waitFor(() -> !local().tasks.get(0).completed && titles(local()).equals(Arrays.asList("A", "B")));
	}

	@Test
	public void swipeLeftHidesTaskThenDeletesWhenUndoBarHides() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		open(2);

		swipe(0, -100);
		// The adapter drops the task at once while the server still has both; the delete reaches
		// the server only later.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(2, server.tasks(LIST).size());
		waitFor(() -> serverTitles().equals(Arrays.asList("B")) && titles(local()).equals(Arrays.asList("B")));
	}

	@Test
	public void undoAndFailedDeleteShowTheTaskAgain() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		open(2);

		swipe(0, -100);
		// The undo bar lives in its own window, so its button is found through the window manager
		// instead of the activity's views.
		ShadowWindowManagerImpl windows = Shadow.extract(tasks.getWindowManager());
		Button undo = null;
		for (View view : windows.getViews()) {
			if (view.findViewById(R.id.undo) != null) undo = (Button) view.findViewById(R.id.undo);
		}
		undo.performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Five seconds of looper time pass without a delete, showing that undo cancelled it.
		idle(5000);
		assertEquals(2, server.tasks(LIST).size());

		server.setFailing(true);
		swipe(0, -100);
		assertEquals(1, list.getAdapter().getCount());
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("A", "B"), titles(local()));
	}

	@Test
	public void dragByHandleMovesTaskLocallyAndOnServer() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		seed("C", null, false);
		open(3);
		int height = list.getChildAt(0).getHeight();

		// Starting near the right edge grabs the row's handle, and moving down two rows carries A
		// below C.
		drag(list, list.getWidth() - 10, height / 4, 0, height * 2);

		assertEquals(Arrays.asList("B", "C", "A"), titles(local()));
		waitFor(() -> serverTitles().equals(Arrays.asList("B", "C", "A")));
	}

	@Test
	public void dragARowAboveTheListMovesTheTaskFirst() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		seed("C", null, false);
		open(3);
		int height = list.getChildAt(0).getHeight();
		int x = list.getWidth() - 10;

		touch(MotionEvent.ACTION_DOWN, x, height * 2 + height / 2);
		// A 10 px move starts the drag; going half a row above the list does not move C, but going
		// a full row plus 10 px above does.
		touch(MotionEvent.ACTION_MOVE, x, height * 2 + height / 2 - 10);
		touch(MotionEvent.ACTION_MOVE, x, -height / 2); // less than a row above the list
		assertEquals(Arrays.asList("A", "B", "C"), titles(local()));
		touch(MotionEvent.ACTION_MOVE, x, -height - 10);
		assertEquals(Arrays.asList("C", "A", "B"), titles(local()));

		touch(MotionEvent.ACTION_UP, x, -height - 10);
		waitFor(() -> serverTitles().equals(Arrays.asList("C", "A", "B")));
	}

	@Test
	public void dragBelowATaskBeingDeletedMovesOnlyTheDraggedTask() throws Exception {
		seed("A", null, false);
		seed("B", null, false);
		seed("C", null, false);
		seed("D", null, false);
		open(4);
		// A is hidden while its delete waits, so three rows show, with B first.
		swipe(0, -100);
		waitFor(() -> list.getChildCount() == 3);
		int height = list.getChildAt(0).getHeight();

		drag(list, list.getWidth() - 10, height / 4, 0, height * 2);

		// Locally A is still held at the front while its delete is pending, and only B has moved;
		// the server, without A by then, ends with C, D, B.
		assertEquals(Arrays.asList("A", "C", "D", "B"), titles(local()));
		waitFor(() -> serverTitles().equals(Arrays.asList("C", "D", "B")));
	}

	@Test
	public void dragWhileAutoScrollCarriesTheRowAway() throws Exception {
		// Thirty tasks are more than one screen, so holding a dragged row near the bottom edge
		// makes the list scroll by itself.
		for (int i = 0; i < 30; i++) server.addTask(LIST, "T" + i);
		tasks = start(TasksActivity.class);
		list = (TasksView) tasks.findViewById(R.id.taskList);
		waitFor(() -> list.getChildCount() > 0);
		int height = list.getChildAt(0).getHeight();
		int x = list.getWidth() - 10;

		touch(MotionEvent.ACTION_DOWN, x, height / 4);
		touch(MotionEvent.ACTION_MOVE, x, height / 4 + 10);
		touch(MotionEvent.ACTION_MOVE, x, list.getHeight() - 5);
		int last = list.getLastVisiblePosition();
		// Scrolling must go on until the first visible row is past the last row that was visible
		// when the finger reached the edge.
		waitFor(() -> list.getFirstVisiblePosition() > last);
		touch(MotionEvent.ACTION_MOVE, x, list.getHeight() / 2);
		touch(MotionEvent.ACTION_UP, x, list.getHeight() / 2);

		assertEquals(30, local().tasks.size());
		// The dropped row must have left the top on the server, with the server order matching the
		// local one.
		waitFor(() -> serverTitles().equals(titles(local())) && !"T0".equals(serverTitles().get(0)));
	}

	private void tilt(SensorManager sensors, long time, float x) {
		// Gravity sits on z and x is the sideways push; the timestamp goes from milliseconds to
		// the nanoseconds that sensor events use.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 9.81f}).setTimestamp(time * 1000000).build());
	}

	@Test
	public void shakeClearsCompletedTasksButRestAndPauseDoNot() throws Exception {
		SensorManager sensors = (SensorManager) App.singleton.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		seed("A", null, false);
		seed("B", null, true);
		open(2);

		// Ten still readings 100 ms apart set a resting baseline; then, while paused, six readings
		// swinging between 0 and 25 must clear nothing.
		for (int i = 0; i < 10; i++) tilt(sensors, i * 100, 0);
		controllerOf(tasks).pause();
		for (int i = 0; i < 6; i++) tilt(sensors, 2000 + i * 100, i % 2 * 25);
		idle(500);
		assertEquals(2, local().tasks.size());

		controllerOf(tasks).resume();
		// The same swings after resume clear the completed B at once.
		for (int i = 0; i < 6; i++) tilt(sensors, 4000 + i * 100, i % 2 * 25);
		assertEquals(Arrays.asList("A"), titles(local()));
		waitFor(() -> serverTitles().equals(Arrays.asList("A")));
	}

	@Test
	public void clearButtonWhenShakeIsOffAndFailurePutsTasksBack() throws Exception {
		// With shake clearing turned off, the screen offers a visible clear button instead.
		prefs.edit().putBoolean("enableShakeClear", false).commit();
		seed("A", null, true);
		seed("B", null, false);
		seed("C", null, true);
		open(3);
		View clear = tasks.findViewById(R.id.clearCompletedBtn);
		assertEquals(View.VISIBLE, clear.getVisibility());

		server.setFailing(true);
		clear.performClick();
		// The failed clear removes A and C locally at once, then puts them back and shows the
		// button again.
		assertEquals(Arrays.asList("B"), titles(local()));
		waitFor(() -> titles(local()).equals(Arrays.asList("A", "B", "C")) && clear.getVisibility() == View.VISIBLE);
		assertEquals(3, list.getAdapter().getCount());

		server.setFailing(false);
		clear.performClick();
		// A successful clear hides the button at once, since nothing completed is left.
		assertEquals(View.GONE, clear.getVisibility());
		waitFor(() -> serverTitles().equals(Arrays.asList("B")));
	}

	@Test
	public void refreshSyncsTheOpenScreen() throws Exception {
		seed("A", null, false);
		open(1);
		// The new task exists only on the server until refresh syncs it.
		server.addTask(LIST, "From the web");

		shadowOf(tasks).clickMenuItem(R.id.refresh);

		waitFor(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void asksForReviewAtFifteenthOpenAndToShareAtHundredth() {
		// openCount is set before each open: 15 brings the review prompt and 100 the share prompt,
		// whose positive button opens a chooser.
		App.singleton.openCount = 15;
		open(0);
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tasks.getString(R.string.reviewTitle), shadowOf(review).getTitle().toString());

		App.singleton.openCount = 100;
		launch(TasksActivity.class, new Intent().putExtra(TasksActivity.KEY_LIST_ID, LIST));
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tasks.getString(R.string.shareTitle), shadowOf(share).getTitle().toString());
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_CHOOSER, nextIntent().getAction());
	}
}
