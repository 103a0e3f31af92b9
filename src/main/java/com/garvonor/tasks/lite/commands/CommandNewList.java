/*
 * Creates a task list on the server with only the local list's title, then writes the
 * server-assigned id into that local list so later commands can address it. The result carries no
 * data.
 */
package com.garvonor.tasks.lite.commands;

import android.util.Log;

import com.garvonor.tasks.lite.ListData;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;

public class CommandNewList extends CommandBase {
	private String mListId;
	public CommandNewList(ListData list, ReturnCallback callback) {
		super(callback);
		mListId = list.localId;
	}

	@Override
	public ReturnData onRun() throws IOException {
		Log.d("CommandNewList", "insert list");
		
		Tasks service = account.service;
		ListData list = account.getListByLocal(mListId);
		// Nothing is sent when the list was removed locally before the command ran.
		if (list == null) {
			Log.d("CommandNewList", "List was already gone!");
			return new ReturnData(false);
		}
		
		TaskList _list = new TaskList();
		_list.setTitle(list.title);
			
		_list = service.tasklists().insert(_list).execute();
		list.id = _list.getId();
		return new ReturnData(true);
	}
}
