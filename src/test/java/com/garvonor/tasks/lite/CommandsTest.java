/*
 * Runs each command as the app does: added to a CommandQueue bound to a signed-in Account, awaited
 * through its ReturnCallback, then checked against the TasksServer's state. Result keeps the last
 * ReturnData and counts callbacks, and run adds one command and waits for its result. The tests
 * cover insert, update, move, clear, delete and new list, sync paging and merging, and token
 * refresh after a rejected request. They also cover how dependent and independent queues treat a
 * failed command, and that execAsync reports once.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.garvonor.tasks.lite.commands.CommandBase;
import com.garvonor.tasks.lite.commands.CommandClear;
import com.garvonor.tasks.lite.commands.CommandDelete;
import com.garvonor.tasks.lite.commands.CommandInsert;
import com.garvonor.tasks.lite.commands.CommandMove;
import com.garvonor.tasks.lite.commands.CommandNewList;
import com.garvonor.tasks.lite.commands.CommandQueue;
import com.garvonor.tasks.lite.commands.CommandSync;
import com.garvonor.tasks.lite.commands.CommandUpdate;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The commands as a caller runs them: on a CommandQueue, against the server. */
public class CommandsTest extends AppTestBase {
	private Account account;
	private CommandQueue queue;

	/**
	 * Tests wait for ret to become non-null, so each Result serves one command; calls shows
	 * whether the callback came more than once.
	 */
	static class Result implements CommandBase.ReturnCallback {
		CommandBase.ReturnData ret;
		int calls;

		@Override
		public void onFinish(CommandBase.ReturnData ret) {
			this.ret = ret;
			calls++;
		}
	}

	@Before
	public void signIn() {
		account = new Account(NAME);
		// Fails early if no token is available for NAME, since every command needs the service
		// this builds.
		assertTrue(account.authorize(App.singleton));
		UiAccount.setAccount(account);
		// false makes the queue independent: a failed command does not drop later ones, as
		// dependentQueueDropsTheRestAfterAFailure checks.
		queue = new CommandQueue(account, false);
		// Lets 100 ms of looper time pass, with the queue's thread running, before the first
		// command.
		idle(100);
	}

	private boolean run(CommandBase command, Result result) {
		queue.add(command);
		waitFor(() -> result.ret != null);
		// Waits for the first callback only; a command that never calls back fails the test
		// through waitFor's time limit.
		return result.ret.success;
	}

	private TaskData insert(ListData list, String title) {
		TaskData task = new TaskData();
		task.generateId();
		task.title = title;
		task.list = list;
		// Put first locally, matching the server order B, A expected after two inserts.
		list.tasks.add(0, task);
		Result result = new Result();
		assertTrue(run(new CommandInsert(task, result), result));
		return task;
	}

	@Test
	public void eachCommandChangesTheServer() {
		Result synced = new Result();
		assertTrue(run(new CommandSync(synced), synced));
		// The synced tree becomes the account's data, so getList and later commands act on the
		// objects the server ids went into.
		account.data = (IguanaData) synced.ret.data;
		ListData list = account.getList(LIST);

		TaskData a = insert(list, "A");
		TaskData b = insert(list, "B");
		assertEquals(Arrays.asList("B", "A"), serverTitles());
		// B was inserted above A, so A sits at index 1; the insert wrote the server's id back into
		// the local task.
		assertEquals(server.tasks(LIST).get(1).getId(), a.id);

		Bundle data = new Bundle();
		data.putString(CommandUpdate.KEY_TITLE, "A2");
		data.putString(CommandUpdate.KEY_STATUS, CommandUpdate.VALUE_STATUS_COMPLETED);
		data.putString(CommandUpdate.KEY_NOTES, "notes");
		data.putLong(CommandUpdate.KEY_DUE_DATE, 1893542400000L);
		Result updated = new Result();
		assertTrue(run(new CommandUpdate(a, data, updated), updated));
		assertEquals("A2", server.tasks(LIST).get(1).getTitle());
		assertEquals(TaskData.STATUS_COMPLETED, server.tasks(LIST).get(1).getStatus());
		assertEquals("notes", server.tasks(LIST).get(1).getNotes());
		assertEquals(1893542400000L, server.tasks(LIST).get(1).getDue().getValue());

		Result moved = new Result();
		// A null previous task moves A to the top; passing b then places A right after B.
		assertTrue(run(new CommandMove(a, null, moved), moved));
		assertEquals(Arrays.asList("A2", "B"), serverTitles());
		Result movedAfter = new Result();
		assertTrue(run(new CommandMove(a, b, movedAfter), movedAfter));
		assertEquals(Arrays.asList("B", "A2"), serverTitles());

		Result cleared = new Result();
		// The update marked A2 completed, and only B remains after the clear.
		assertTrue(run(new CommandClear(list, cleared), cleared));
		assertEquals(Arrays.asList("B"), serverTitles());

		Result deleted = new Result();
		assertTrue(run(new CommandDelete(b, deleted), deleted));
		assertEquals(0, server.tasks(LIST).size());

		ListData work = new ListData();
		work.generateId();
		work.title = "Work";
		work.tasks = new ArrayList<TaskData>();
		account.data.lists.add(work);
		Result created = new Result();
		assertTrue(run(new CommandNewList(work, created), created));
		// The server list at index 1 must carry the local list's id, so the command keeps work.id
		// and the server id in step.
		assertEquals(work.id, server.lists().get(1).getId());
		assertEquals("Work", server.lists().get(1).getTitle());
	}

	@Test
	public void syncFetchesEveryPageOfAList() {
		// 45 tasks, with T44 expected at index 44, so the sync must go on requesting pages until
		// none remain.
		for (int i = 0; i < 45; i++) server.addTask(LIST, "T" + i);
		Result synced = new Result();
		assertTrue(run(new CommandSync(synced), synced));
		ListData list = ((IguanaData) synced.ret.data).lists.get(0);
		assertEquals(45, list.tasks.size());
		assertEquals("T44", list.tasks.get(44).title);
	}

	@Test
	public void syncKeepsEachTaskAndTakesTheServersChanges() throws Exception {
		Task web = seed("A", new DateTime(1893542400000L), false);
		Result first = new Result();
		assertTrue(run(new CommandSync(first), first));
		account.data = (IguanaData) first.ret.data;
		TaskData a = account.getTask(LIST, web.getId());
		assertNotNull(a.dueDate);

		web.setDue(null);
		put(web); // another device removes the date
		Result again = new Result();
		assertTrue(run(new CommandSync(again), again));
		// assertSame shows the second sync updates the existing TaskData in place instead of
		// replacing it.
		assertSame(a, ((IguanaData) again.ret.data).lists.get(0).tasks.get(0));
		assertNull(a.dueDate);
	}

	@Test
	public void updateWithZeroDueDateClearsIt() throws Exception {
		seed("A", new com.google.api.client.util.DateTime(1893542400000L), false);
		Result synced = new Result();
		assertTrue(run(new CommandSync(synced), synced));
		account.data = (IguanaData) synced.ret.data;

		Bundle data = new Bundle();
		// A due date of 0 clears the date; the unchanged title shows the task's other fields are
		// kept.
		data.putLong(CommandUpdate.KEY_DUE_DATE, 0);
		Result updated = new Result();
		assertTrue(run(new CommandUpdate(account.getList(LIST).tasks.get(0), data, updated), updated));
		assertNull(server.tasks(LIST).get(0).getDue());
		assertEquals("A", server.tasks(LIST).get(0).getTitle());
	}

	@Test
	public void unauthorizedRefreshesTheTokenAndRetriesOnce() {
		// The server now rejects token-1 while the account manager holds token-2, so the sync must
		// fetch token-2, retry, succeed and save it under account.accessToken.
		server.setToken("token-2");
		accountManager.setAuthToken(deviceAccount, TOKEN_TYPE, "token-2");
		Result first = new Result();
		assertTrue(run(new CommandSync(first), first));
		assertEquals("token-2", account.getAccessToken());
		assertEquals("token-2", prefs.getString("account.accessToken", null));

		server.setToken("token-3"); // one the account manager can't give
		Result second = new Result();
		// The account manager still gives token-2, so the one retry fails too and the account's
		// token ends up null.
		assertFalse(run(new CommandSync(second), second));
		assertNull(account.getAccessToken());
	}

	@Test
	public void dependentQueueDropsTheRestAfterAFailure() {
		// A task with no ids in a list with none; both runs expect deleting it to fail.
		TaskData gone = new TaskData();
		gone.list = new ListData();
		for (boolean dependent : new boolean[] {true, false}) {
			CommandQueue line = new CommandQueue(account, dependent);
			idle(100);
			Result failed = new Result();
			Result next = new Result();
			// Both commands are queued before poke, so the sync already waits behind the delete
			// when it fails.
			line.addSilent(new CommandDelete(gone, failed));
			line.addSilent(new CommandSync(next));
			line.poke();
			// A dependent queue never calls back the sync, so the wait there covers only the
			// failed delete.
			waitFor(() -> failed.ret != null && (dependent || next.ret != null));
			// Extra time so a late sync callback on the dependent queue would arrive before the
			// check.
			idle(300);
			assertFalse(failed.ret.success);
			assertEquals(dependent, next.ret == null);
		}
	}

	@Test
	public void execAsyncCallsBackOnce() {
		Result result = new Result();
		CommandSync sync = new CommandSync(result);
		// Without a queue the account is set directly on the command before it runs.
		sync.account = account;

		sync.execAsync();

		waitFor(() -> result.ret != null);
		// Extra time for any second callback to arrive before calls is checked.
		idle(300);
		assertEquals(1, result.calls);
		assertNotNull(result.ret.data);
	}
}
