/*
 * Edits one task of one list. onCreate loads the task named by the two intent extras from the
 * signed-in UiAccount, fills the title, notes, completed and due-date widgets, and keeps the
 * chosen due date in mDueDate across rotations. The finish menu item calls save(), which applies
 * only the changed fields to the task in memory and queues a CommandUpdate. That command's
 * callback either chains a CommandMove for a newly completed task or rolls the fields back.
 * Discard and Up leave without saving and reopen TasksActivity for the same list.
 */
package com.garvonor.tasks.lite;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvonor.tasks.lite.commands.CommandBase;
import com.garvonor.tasks.lite.commands.CommandMove;
import com.garvonor.tasks.lite.commands.CommandUpdate;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TaskEditActivity extends SherlockActivity {
	/**
	 * Both extras are required; onCreate throws when either is missing.
	 */
	public static final String KEY_LIST_ID = "task.list.id";
	public static final String KEY_TASK_ID = "task.id";
	
	private String mListId;
	private String mTaskId;
	private TaskData mTask;
	/**
	 * Due date being edited, kept apart from mTask.dueDate until save() compares the two; null
	 * means no date.
	 */
	private Calendar mDueDate;
	
	private EditText mEditTitle;
	private EditText mEditNotes;
	private CheckBox mCheckCompleted;
	private Button mBtnDueDate;
	private ImageButton mBtnRemoveDueDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.task_edit);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without an account there is nothing to edit, so control goes to MainActivity and this
		// screen closes.
		if (UiAccount.get() == null) {
			this.startActivity(new Intent(this, MainActivity.class));
			this.finish();
		} else {
			Bundle extras = this.getIntent().getExtras();
			if (!extras.containsKey(KEY_LIST_ID) || !extras.containsKey(KEY_TASK_ID)) {
				throw new RuntimeException("KEY_LIST_ID and KEY_TASK_ID are required.");
			}
			
			mListId = extras.getString(KEY_LIST_ID);
			mTaskId = extras.getString(KEY_TASK_ID);
			
			// An unknown list throws, while a task that cannot be found only shows a toast and
			// closes the screen.
			if (UiAccount.get().getList(mListId) == null) {
				throw new RuntimeException("no such list as '" + mListId + "'");
			} else if (UiAccount.get().getTask(mListId, mTaskId) == null) {
				Toast.makeText(this, R.string.noSuchTask, Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
			mTask = UiAccount.get().getTask(mListId, mTaskId);
			
			mEditTitle = (EditText)this.findViewById(R.id.textTitle);
			mEditNotes = (EditText)this.findViewById(R.id.editNotes);
			mCheckCompleted = (CheckBox)this.findViewById(R.id.checkCompleted);
			mBtnDueDate = (Button)this.findViewById(R.id.btnDueDate);
			mBtnRemoveDueDate = (ImageButton)this.findViewById(R.id.btnRemoveDueDate);
			
			mBtnDueDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens on the task's stored due date when there is one, otherwise
					// on today in the device's time zone.
					GregorianCalendar cal = new GregorianCalendar();
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH);
					int day = cal.get(Calendar.DAY_OF_MONTH);
					
					if (mTask.dueDate != null) {
						year = mTask.dueDate.get(Calendar.YEAR);
						month = mTask.dueDate.get(Calendar.MONTH);
						day = mTask.dueDate.get(Calendar.DAY_OF_MONTH);
					}
					DatePickerDialog dialog = new DatePickerDialog(TaskEditActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Only mDueDate changes here; the task keeps its old date until save()
							// compares the two. Due dates are days in GMT, as TaskData reads them.
							mDueDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
							mDueDate.clear();
							mDueDate.set(year, monthOfYear, dayOfMonth);
							mBtnDueDate.setText(App.singleton.getDueDateFormatter().format(mDueDate.getTime()));
							mBtnRemoveDueDate.setVisibility(View.VISIBLE);
						}
					}, 
					year, month, day);
					dialog.show();
				}
			});
			
			mBtnRemoveDueDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing only clears mDueDate; save() then sees the change and sends 0 for
					// the date.
					mDueDate = null;
					mBtnDueDate.setText("No date set.");
					mBtnRemoveDueDate.setVisibility(View.GONE);
				}
			});
			
			// Fields are filled only on first creation, so text restored after a rotation is not
			// overwritten with the stored values.
			if (savedInstanceState == null) {
				// set fields to current task values
				mEditTitle.setText(mTask.title);
				mEditNotes.setText(mTask.notes);
				mCheckCompleted.setChecked(mTask.completed);
			}
			
			// set due date; after a rotation, the date picked or removed here is kept
			if (this.getLastNonConfigurationInstance() != null) {
				mDueDate = ((Calendar[])this.getLastNonConfigurationInstance())[0];
			} else {
				mDueDate = mTask.dueDate;
			}
			if (mDueDate != null) {
				mBtnDueDate.setText(App.singleton.getDueDateFormatter().format(mDueDate.getTime()));
				mBtnRemoveDueDate.setVisibility(View.VISIBLE);
			} else {
				mBtnDueDate.setText("No date set.");
				mBtnRemoveDueDate.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Wrapped, so a removed date (null) is kept too.
		return new Calendar[] { mDueDate };
	}
	
	void save() {
		// data collects only the fields that differ from the task. Each changed flag and original
		// value is captured before the task is touched, so the failure callback can restore it.
		Bundle data = new Bundle();
		final boolean titleChanged;
		{
			String title = mEditTitle.getText().toString();
			titleChanged = !title.equals(mTask.title);
		}
		final String titleOriginal = mTask.title;
		
		final boolean completed = mCheckCompleted.isChecked();
		final boolean completedChanged = completed ^ mTask.completed;
		final boolean completedOriginal = mTask.completed;
		
		Calendar due = mDueDate;
		// True when the date was added, removed, or moved to another instant. For example both
		// null gives false, and two separate calendars with equal millis also give false.
		final boolean dueChanged = 
				(mTask.dueDate == null && mDueDate != null) ||
				(mTask.dueDate != null && mDueDate == null) ||
				(mTask.dueDate != null && mDueDate != null &&
				due.getTimeInMillis() != mTask.dueDate.getTimeInMillis());
			
		final Calendar dueOriginal = mTask.dueDate;
		
		final boolean notesChanged;
		{
			String notes = mEditNotes.getText().toString();
			notesChanged = !notes.equals(mTask.notes);
		}
		final String notesOriginal = mTask.notes;
		
		// Position and the current last task are read before any reordering: lastTask is the
		// anchor for the later CommandMove, and originalPosition is where the task goes back if
		// that move fails.
		final int originalPosition = mTask.list.tasks.indexOf(mTask);
		final TaskData lastTask = mTask.list.tasks.get(mTask.list.tasks.size() - 1);
		
		{
			String title = mEditTitle.getText().toString();
			String notes = mEditNotes.getText().toString();
			
			if (titleChanged) {
				mTask.title = title;
				data.putString("title", mTask.title);
			}
			
			if (completedChanged) {
				mTask.completed = completed;
				data.putString("status", (completed) ? "completed" : "needsAction");
				
				// Uncompleting sends a null completed field alongside the status. Completing moves
				// the task to the end of the local list straight away, before the command runs.
				if (!completed) {
					data.putString("completed", null);
				} else {
					mTask.list.tasks.remove(mTask);
					mTask.list.tasks.add(mTask.list.tasks.size(), mTask);
				}
			}
			
			if (dueChanged) {
				mTask.dueDate = due;
				// A removed date is sent as 0.
				data.putLong("dueDate", (due != null) ? due.getTimeInMillis() : 0);
			}
			
			if (notesChanged) {
				mTask.notes = notes;
				data.putString("notes", notes);
			}
		}
		
		// The move is queued only from inside this callback, after the update succeeds, so the
		// status change is applied before the reorder.
		CommandUpdate upd = new CommandUpdate(mTask, data, new CommandBase.ReturnCallback() {
			@Override
			public void onFinish(CommandBase.ReturnData ret) {
				if (ret.success) {
					Toast.makeText(TaskEditActivity.this, "Task updated.", Toast.LENGTH_SHORT).show();
					if (completedChanged && completed) {
						CommandMove mv = new CommandMove(mTask, lastTask, new CommandBase.ReturnCallback() {
							@Override
							public void onFinish(CommandBase.ReturnData ret) {
								if (!ret.success) {
									mTask.list.tasks.remove(mTask);
									mTask.list.tasks.add(originalPosition, mTask);
								}
							}
						});
						UiAccount.uiQueue.add(mv);
					}
				} else {
					// Only fields this save changed are restored, each to the value captured
					// above.
					if (titleChanged) mTask.title = titleOriginal;
					if (completedChanged) mTask.completed = completedOriginal;
					if (dueChanged) mTask.dueDate = dueOriginal;
					if (notesChanged) mTask.notes = notesOriginal;
					Toast.makeText(TaskEditActivity.this, "Failed to update task.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		UiAccount.uiQueue.add(upd);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.task_edit, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.finish:
				// The update is only queued here; the activity finishes without waiting for its
				// callback.
				this.save();
				this.finish();
				return true;
			case R.id.discard:
				// Discard and Up both drop the edits and reopen this list's TasksActivity.
				Intent intent = new Intent(this, TasksActivity.class);
				intent.putExtra(TasksActivity.KEY_LIST_ID, mListId);
				this.startActivity(intent);
				this.finish();
				return true;
			case android.R.id.home:
				Intent intent1 = new Intent(this, TasksActivity.class);
				intent1.putExtra(TasksActivity.KEY_LIST_ID, mListId);
				this.startActivity(intent1);
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
