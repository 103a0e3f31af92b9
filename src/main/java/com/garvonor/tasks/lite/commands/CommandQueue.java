package com.garvonor.tasks.lite.commands;

import android.os.Handler;
import android.util.Log;

import com.garvonor.tasks.lite.Account;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandQueue {
	private QueueThread mThread;
	private Queue<CommandBase> mCommands;
	private Account mAccount;
	private Handler mHandler;
	private boolean mDependant;
	
	/**
	 * The thread starts immediately; the Handler binds to the constructing thread's Looper, which
	 * receives callbacks.
	 */
	public CommandQueue(Account account, boolean requiresDependable) {
		mDependant = requiresDependable;
		mCommands = new ConcurrentLinkedQueue<CommandBase>();
		mThread = new QueueThread();
		mThread.start();
		mHandler = new Handler();
		mAccount = account;
	}

	/**
	 * will not destroy the current queue, but set its work onto a new account
	 * @param account - the new account to use
	 */
	public void updateAccount(Account account) {
		mAccount = account;
	}
	
	/**
	 * The interrupt wakes the thread from wait so the new command runs promptly.
	 */
	public void add(CommandBase command) {
		mCommands.add(command);
		mThread.interrupt();
	}

	/**
	 * adds a command, but does not poke the  queue to make the command actually get executed.
	 * this will not run your command until the next poke() or add() is called.
	 * @param command
	 */
	public void addSilent(CommandBase command) {
		mCommands.add(command);
	}
	
	/**
	 * forces the thread to execute.
	 */
	public void poke() {
		mThread.interrupt();
	}
	
	public void destroy() {
		mThread.finish();
	}
	
	private static int COUNTER = 0;
	private class QueueThread extends Thread {
		boolean mFinished = false;
		/**
		 * Read before the constructor increments COUNTER, so this tag is one lower than the thread
		 * name.
		 */
		String tag = "CommandQueue_" + COUNTER;
		
		public QueueThread() {
			super("CommandQueue_" + (++COUNTER));
		}

		@Override
		public void run() {
			Log.d(tag, "Running QueueThread.");
			while (true) {
				if (mFinished) return;
				Log.d(tag, "Executing commands {");
				runCommands();
				Log.d(tag, "}");
				
				synchronized(this) {
					try {
						// Only an interrupt ends this wait; no notify is ever called.
						this.wait();
					} catch(InterruptedException e) {
					}
				}
			}
		}
		
		/**
		 * Each command is taken from the queue before it runs, so a command is never run twice.
		 */
		void runCommands() {
			Log.d(tag, "Processing " + mCommands.size() + " commands.");
			Iterator<CommandBase> iter = mCommands.iterator();
			
			boolean lineKilled = false;
			
			while (iter.hasNext()) {
				CommandBase command = iter.next();
				command.account = mAccount;
				iter.remove();

				// Once a dependent queue has a failure, the rest are dropped unrun and get no
				// callback.
				if (lineKilled) continue;
				command.setHandler(mHandler);
				
				Log.d(tag, " Running a command");
				CommandBase.ReturnData ret = command.execute();
				if (mDependant && !ret.success)
					lineKilled = true;
			}
		}
		
		void finish() {
			mFinished = true;
			interrupt();
		}
	}
}
