/*
 * Applies a partial edit to one server task. It fetches the task's current server copy, overwrites
 * only the fields whose keys appear in the Bundle, and sends the whole object back as an update.
 * Fields whose keys are absent keep the values the server had.
 */
package com.garvonor.tasks.lite.commands;

import android.os.Bundle;
import android.util.Log;

import com.garvonor.tasks.lite.TaskData;
import com.garvonor.tasks.lite.UiAccount;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;

import java.io.IOException;

public class CommandUpdate extends CommandBase {
	public CommandUpdate(TaskData task, Bundle data, ReturnCallback callback) {
		super(callback);
		mListId = task.list.localId;
		mTaskId = task.localId;
		mData = data;
	}

	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_STATUS = "status";
	public static final String KEY_DUE_DATE = "dueDate";
	public static final String KEY_NOTES = "notes";
	public static final String KEY_COMPLETED_DATE = "completed";

	public static final String VALUE_STATUS_NORMAL = "needsAction";
	public static final String VALUE_STATUS_COMPLETED = "completed";

	
	private String mListId;
	private String mTaskId;
	private Bundle mData;
	
	@Override
	public ReturnData onRun() throws IOException {
		Log.d("CommandUpdate", "Update " + mTaskId);

		Tasks service = account.service;
		TaskData task = UiAccount.get().getTaskByLocal(mListId, mTaskId);
		if (task == null) {
			Log.d("CommandUpdate", "Task is gone now.");
			return new ReturnData(false);
		}
		
		Task _task = service.tasks().get(task.list.id, task.id).execute();

		if (mData.containsKey(KEY_ID))
			_task.setId(mData.getString(KEY_ID));
		if (mData.containsKey(KEY_TITLE))
			_task.setTitle(mData.getString(KEY_TITLE));
		if (mData.containsKey(KEY_STATUS))
			_task.setStatus(mData.getString(KEY_STATUS));
		if (mData.containsKey(KEY_COMPLETED_DATE))
			_task.setCompleted((DateTime)mData.get(KEY_COMPLETED_DATE));
		if (mData.containsKey(KEY_DUE_DATE)) {
			// The due date is milliseconds since the epoch. A positive value becomes a DateTime
			// with a zero-minute zone offset, while 0, a negative value or a non-long entry (read
			// as the default 0) clears the due date.
			long timestamp = mData.getLong(KEY_DUE_DATE, 0);
			if (timestamp > 0)
				_task.setDue(new DateTime(timestamp, 0));
			else
				_task.setDue(null);
		}
		if (mData.containsKey(KEY_NOTES)) {
			_task.setNotes(mData.getString(KEY_NOTES));
		}

		service.tasks().update(task.list.id, task.id, _task).execute();
		return new ReturnData(true);
	}
}
