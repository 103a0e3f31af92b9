/*
 * Creates a task on the server from the local task found by its local ids, sending only its title.
 * It returns that same local task object as the result data.
 */
package com.garvonor.tasks.lite.commands;

import android.util.Log;

import com.garvonor.tasks.lite.TaskData;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;

import java.io.IOException;

public class CommandInsert extends CommandBase {
	private String mListId;
	private String mTaskId;
	public CommandInsert(TaskData task, ReturnCallback callback) {
		super(callback);
		mListId = task.list.localId;
		mTaskId = task.localId;
	}

	@Override
	public ReturnData onRun() throws IOException {
		Log.d("CommandInsert", "Insert " + mTaskId + " into list " + mListId);
		
		Tasks service = account.service;
		TaskData task = account.getTaskByLocal(mListId, mTaskId);
		if (task == null)
		{
			Log.d("CommandInsert", "Task is gone now.");
			return new ReturnData(false);
		}
		Task _task = new Task();
		_task.setTitle(task.title);
		_task = service.tasks().insert(task.list.id, _task).execute();
		// Refreshes the local task from the server's response object.
		task.fromObject(_task);
		
		return new ReturnData(true, task);
	}
}
