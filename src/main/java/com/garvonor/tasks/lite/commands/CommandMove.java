/*
 * Repositions a task within its list on the server, relative to an optional previous task. Both
 * tasks are looked up by local id in the UI account when the command runs.
 */
package com.garvonor.tasks.lite.commands;

import android.util.Log;

import com.garvonor.tasks.lite.TaskData;
import com.garvonor.tasks.lite.UiAccount;

import java.io.IOException;

public class CommandMove extends CommandBase {
	private String mListId;
	private String mTaskId;
	private String mPrevTaskId;
	public CommandMove(TaskData task, TaskData prevTask, ReturnCallback callback) {
		super(callback);
		mListId = task.list.localId;
		mTaskId = task.localId;
		mPrevTaskId = null;
		if (prevTask != null)
			mPrevTaskId = prevTask.localId;
	}

	@Override
	public ReturnData onRun() throws IOException {
		Log.d("CommandMove", "Move " + mTaskId + " before " + mPrevTaskId + " in list " + mListId);
		
		TaskData task = UiAccount.get().getTaskByLocal(mListId, mTaskId);
		if (task == null)
		{
			return new ReturnData(false);
		}
		TaskData prevTask = null;
		// A previous id that no longer resolves aborts the move, rather than falling back to a
		// null previous that would place the task differently.
		if (mPrevTaskId != null)
		{
			prevTask = UiAccount.get().getTaskByLocal(mListId, mPrevTaskId);
			if (prevTask == null)
			{
				Log.d("CommandMove", "Prev task is gone now.");
				return new ReturnData(false);
			}
		}
		account.service.tasks().move(task.list.id, task.id).setPrevious(prevTask != null ? prevTask.id : null).execute();
		return new ReturnData(true);
	}
}
