/*
 * Deletes one task on the server. Only local ids are kept at construction; the task is found when
 * the command runs, so the request uses the server ids that the task and its list carry at that
 * moment.
 */
package com.garvonor.tasks.lite.commands;

import android.util.Log;

import com.garvonor.tasks.lite.TaskData;

import java.io.IOException;

public class CommandDelete extends CommandBase {
	private String mListId;
	private String mTaskId;
	public CommandDelete(TaskData task, ReturnCallback callback) {
		super(callback);
		mListId = task.list.localId;
		mTaskId = task.localId;
	}

	@Override
	public ReturnData onRun() throws IOException {
		Log.d("CommandDelete", "Delete " + mTaskId + " in list " + mListId);
		
		TaskData task = account.getTaskByLocal(mListId, mTaskId);
		if (task == null) {
			Log.d("CommandDelete", "Task was gone already.");
			return new ReturnData(false);
		}
		account.service.tasks().delete(task.list.id, task.id).execute();
		return new ReturnData(true);
	}
}
