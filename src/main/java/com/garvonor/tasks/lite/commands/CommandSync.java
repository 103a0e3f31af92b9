package com.garvonor.tasks.lite.commands;

import android.util.Log;

import com.garvonor.tasks.lite.IguanaData;
import com.garvonor.tasks.lite.ListData;
import com.garvonor.tasks.lite.TaskData;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommandSync extends CommandBase {
	/**
	 * Produces a fresh IguanaData snapshot of all lists and tasks as the result data.
	 */
	public CommandSync(ReturnCallback callback) {
		super(callback);
	}
	private static final String TAG = "CommandSync";

	@Override
	public ReturnData onRun() throws IOException {
		Log.v(TAG, "Sync begin");
		
		Tasks service = account.service;
		TaskLists tasksLists = service.tasklists().list().execute();
		if(tasksLists == null) {
			Log.e(TAG, "tasksLists is null.");
			return new ReturnData(false);
		}
		IguanaData data = new IguanaData();
		data.version = 3;
		data.account = account.name;
		
		data.lists = new ArrayList<ListData>();
		for (TaskList _list : tasksLists.getItems())
		{
			// Existing local objects are reused by server id so their local ids stay stable across
			// syncs.
			ListData list = account.getList(_list.getId());
			if (list == null)
				list = new ListData();
			list.generateId();
			list.id = _list.getId();
			list.title = _list.getTitle();
			
			// A list with no tasks returns null items, which is handled below. The server sends
			// tasks a page at a time, so the next pages are added until there is none.
			com.google.api.services.tasks.model.Tasks page = service.tasks().list(list.id).execute();
			List<Task> tasks_ = page.getItems();
			while (page.getNextPageToken() != null) {
				page = service.tasks().list(list.id).setPageToken(page.getNextPageToken()).execute();
				if (page.getItems() != null) tasks_.addAll(page.getItems());
			}
			// The list keeps its old tasks until the new ones are built, so they are found and reused too.
			ArrayList<TaskData> tasks = new ArrayList<TaskData>();
			if (tasks_ != null) {
				for (Task _task : tasks_)
				{
					TaskData task = account.getTask(list.id, _task.getId());
					if (task == null)
						task = new TaskData();
					task.generateId();
					task.fromObject(_task);
					task.list = list;
					// Tasks with blank titles are skipped; trim assumes the title is not null.
					if (!task.title.trim().equals(""))
						tasks.add(task);
				}
			}
			list.tasks = tasks;
			data.lists.add(list);
		}
		
		Log.v(TAG, "Sync complete.");
		return new ReturnData(true, data);
	}
}
