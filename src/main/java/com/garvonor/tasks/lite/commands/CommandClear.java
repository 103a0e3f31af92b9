/*
 * Clears a task list on the server, finding the list by its local id when the command runs; if the
 * list no longer exists, it fails without sending a request.
 */
package com.garvonor.tasks.lite.commands;

import com.garvonor.tasks.lite.ListData;

import java.io.IOException;

public class CommandClear extends CommandBase {

	private String mListId;
	public CommandClear(ListData list, ReturnCallback callback) {
		super(callback);
		mListId = list.localId;
	}

	@Override
	public ReturnData onRun() throws IOException {
		ListData list = account.getListByLocal(mListId);
		if (list == null) return new ReturnData(false);
		account.service.tasks().clear(list.id).execute();
		return new ReturnData(true);
	}
}
