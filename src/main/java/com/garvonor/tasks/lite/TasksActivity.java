/*
 * Shows the tasks of one list and lets the user add a task through a sliding overlay and clear
 * completed tasks with a button or a shake. onCreate finds the list from the intent's id or local
 * id, wires up the overlay and list view, and registers a sync callback that refreshes the screen.
 * If the account or the list is missing, it opens another activity instead. Edits change the
 * in-memory list first and are then queued as commands on UiAccount.uiQueue, whose callbacks keep
 * or undo the change. The sync and shake listeners are detached in onPause and reattached in
 * onResume, and updateMotif fades a hint text in or out.
 */
package com.garvonor.tasks.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvonor.tasks.lite.commands.CommandBase;
import com.garvonor.tasks.lite.commands.CommandClear;
import com.garvonor.tasks.lite.commands.CommandInsert;
import com.hlidskialf.android.hardware.ShakeListener;

import java.util.ArrayList;
import java.util.List;

public class TasksActivity extends SherlockActivity {
	private static final String TAG = "IG:TaskListActivity";

	/**
	 * Intent extra keys. At least one of KEY_LIST_ID or KEY_LIST_LOCAL_ID must be present, or
	 * onCreate throws; KEY_ACTION set to ACTION_NEW_TASK opens the new-task overlay at once.
	 */
	public static String KEY_LIST_ID = "list_id";
	public static String KEY_LIST_LOCAL_ID = "list_local_id";
	public static String KEY_ACTION = "task_action";
	public static String ACTION_NEW_TASK = "new_task";

	/**
	 * onActivityResult refreshes the list only for this request code, whatever the result code is.
	 */
	public static int REQUEST_UPDATE = 0xFF;
	
	/**
	 * These flags are static, so each prompt shows at most once per process, even when the
	 * activity is recreated.
	 */
	private static boolean reviewShown = false;
	private static boolean shareShown = false;

	private ListData mList;
	private TasksView mTaskList;
	private TasksAdapter mAdapter;

	private LinearLayout mNewTaskOverlay;
	private LinearLayout mNewTaskContainer;
	private EditText mNewTaskTitle;
	private ImageButton mNewTaskCancel;
	private ImageButton mNewTaskConfirm;

	private LinearLayout mOpenSpace;

	private TextView mMotif;
	private SharedPreferences mPrefs;

	private AnimationSet mNewTaskOverlayAnimation;

	/**
	 * Kept in a field so the same instance can be removed in onPause and onDestroy and registered
	 * again in onResume.
	 */
	private UiAccount.ActionCallback mSyncCallback;

	/**
	 * Null until setupShakeListener runs, and set back to null by onResume when the shake
	 * preference is turned off.
	 */
	private ShakeListener mShakeListener;
	/**
	 * While true, newTask does nothing and updateMotif keeps the hint hidden; restrictNew and
	 * unrestrictNew toggle it.
	 */
	private boolean mRestrictNew;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tasks);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// The return skips all view setup, so nothing below runs on an activity that is already
		// finishing.
		if (!UiAccount.valid()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		Bundle extras = getIntent().getExtras();
		
		// Either key is enough. When both are given, the server id wins and the local id is not
		// consulted.
		if (extras == null || (!extras.containsKey(KEY_LIST_ID) && !extras.containsKey(KEY_LIST_LOCAL_ID))) {
			throw new RuntimeException(KEY_LIST_ID + " not provided.");
		} else {
			String id = extras.getString(KEY_LIST_ID);
			if (id != null) {
				mList = UiAccount.get().getList(id);
				Log.d(TAG, "Fetching by id");
			} else {
				id = extras.getString(KEY_LIST_LOCAL_ID);
				if (id != null) {
					mList = UiAccount.get().getListByLocal(id);
					Log.d(TAG, "Fetching by local id");
				}
			}
		}

		// Also reached when an id was supplied but no list matches it.
		if (mList == null) {
			Log.e(TAG, "No such list.");
			startActivity(new Intent(this, ListsActivity.class));
			finish();
			return;
		}

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Both counts are exact matches, so a prompt appears only on that exact open count. The
		// else-if means at most one dialog per onCreate.
		if (App.singleton.openCount == 15 && !TasksActivity.reviewShown) {
			TasksActivity.reviewShown = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.reviewTitle);
			alert.setMessage(R.string.reviewMessage);
			
			alert.setPositiveButton(R.string.reviewOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intentAndroid = new Intent(Intent.ACTION_VIEW);
				    // Views a store search for this app's own package name.
				    intentAndroid.setData(Uri.parse("market://search?q=pname:"+getApplicationContext().getPackageName()));
				    intentAndroid.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivity( intentAndroid );
				}
			});
			
			alert.setNegativeButton(R.string.reviewNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			
			alert.setCancelable(true);

			alert.create().show();
		} else if (App.singleton.openCount == 100 && !TasksActivity.shareShown) {
			TasksActivity.shareShown = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.shareTitle);
			alert.setMessage(R.string.shareMessage);
			
			alert.setPositiveButton(R.string.shareOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					App.singleton.openShare();
				}
			});
			
			alert.setNegativeButton(R.string.shareNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			
			alert.setCancelable(true);

			alert.create().show();
		}

		mTaskList = (TasksView) findViewById(R.id.taskList);
		mNewTaskOverlay = (LinearLayout) findViewById(R.id.new_task_overlay);
		mNewTaskContainer = (LinearLayout) findViewById(R.id.new_task_container);
		mNewTaskTitle = (EditText) findViewById(R.id.new_task_title);
		mNewTaskCancel = (ImageButton) findViewById(R.id.new_task_cancel);
		mNewTaskConfirm = (ImageButton) findViewById(R.id.new_task_confirm);
		mOpenSpace = (LinearLayout) findViewById(R.id.openSpace);

		mMotif = (TextView) findViewById(R.id.motif);

		findViewById(R.id.clearCompletedBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCompleted();
			}
		});

		// Restores the overlay's visibility and typed title saved by
		// onRetainNonConfigurationInstance across a configuration change, without replaying the
		// open animation.
		NewTaskState nts = (NewTaskState) getLastNonConfigurationInstance();
		if (nts != null && nts.visible) {
			mNewTaskOverlay.setVisibility(View.VISIBLE);
			mNewTaskTitle.setText(nts.title);
		}

		// Opens the overlay directly, without the animation that newTask plays, and without
		// clearing a restored title.
		if (TasksActivity.ACTION_NEW_TASK.equals(extras.getString(KEY_ACTION))) {
			mNewTaskOverlay.setVisibility(View.VISIBLE);
		}

		mNewTaskTitle.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					confirmNewTask();
					return true;
				}
				return false;
			}
		});

		// Each key release re-evaluates the hint text and consumes the up event; key-down events
		// fall through to the EditText.
		mNewTaskTitle.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					updateMotif();
					return true;
				}
				return false;
			}
		});

		mNewTaskCancel.setOnTouchListener(new ListItemOnTouch());
		mNewTaskCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelNewTask();
			}
		});

		mNewTaskConfirm.setOnTouchListener(new ListItemOnTouch());
		mNewTaskConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmNewTask();
			}
		});

		setTitle(mList.title);
		mAdapter = new TasksAdapter(this, mList, mTaskList);
		mTaskList.setAdapter(mAdapter);
		// Any update reported by the list view triggers a full refresh through updateData.
		mTaskList.setOnUpdateListener(new TasksView.OnUpdateListener() {
			@Override
			public void onUpdate() {
				updateData();
			}
		});

		mOpenSpace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleNewTask();
			}
		});

		// Only successful syncs refresh the screen; a failed sync leaves it as it is.
		mSyncCallback = new UiAccount.ActionCallback() {
			@Override
			public void onComplete(boolean success, Object data) {
				if (success) {
					updateData();
				}
			}
		};

		UiAccount.registerSyncListener(mSyncCallback);

		// The preference defaults to true. With shake enabled the clear button stays hidden;
		// without it, the button shows only when there is a completed task to clear.
		if (mPrefs.getBoolean("enableShakeClear", true)) {
			setupShakeListener();
		} else {
			if (hasCompletedTasks()) {
				showClearBtn();
			}
		}
		
		updateMotif();
	}

	/**
	 * cur is true when the hint is currently not visible, and next is true when it should be
	 * hidden. An animation runs only when they differ. For example, with the overlay open and the
	 * hint showing, cur=false and next=true, so the hint fades out over 200 ms and HideAfter hides
	 * it. The text is updated either way.
	 */
	public void updateMotif() {
		boolean cur = mMotif.getVisibility() != View.VISIBLE;
		boolean next = false;
		
		if (mRestrictNew) {
			next = true;
		} else if (mNewTaskOverlay.getVisibility() != View.GONE) {
			next = true;
		} else if (mTaskList.isDragging) {
			next = true;
		}
		
		if (cur != next) {
			if (next) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(200);
				anim.setAnimationListener(new Utils.AnimHelpers.HideAfter(mMotif));
				mMotif.startAnimation(anim);
			} else {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(200);
				mMotif.setVisibility(View.VISIBLE);
				mMotif.startAnimation(anim);
			}
		}
		
		if (mList.tasks.size() > 0) {
			mMotif.setText(R.string.motif_tasks);
		} else {
			mMotif.setText(R.string.motif_noTasks);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UiAccount.removeSyncListener(mSyncCallback);
	}

	@Override
	public void onPause() {
		// Unregistered so sync results do not refresh a paused screen; onResume registers it
		// again.
		UiAccount.removeSyncListener(mSyncCallback);
		if (mPrefs.getBoolean("enableShakeClear", true) && mShakeListener != null) {
			mShakeListener.pause();
		}
		Bread.killCurrent(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The list may have been removed while paused, so it is looked up again by local id.
		// super.onResume is still called before returning because Android requires it.
		ListData test = UiAccount.get().getListByLocal(mList.localId);
		if (test == null) {
			//This list died.
			Log.e(TAG, "List died!");
			startActivity(new Intent(this, ListsActivity.class));
			finish();
			super.onResume();
			return;
		}

		UiAccount.registerSyncListener(mSyncCallback);

		// Matches the listener to a preference that may have changed while paused. When enabled,
		// the existing listener resumes, or a new one is created and the button is hidden. When
		// disabled, an existing listener is dropped and the button is shown if needed; with no
		// listener, nothing changes.
		if (mPrefs.getBoolean("enableShakeClear", true)) {
			if (mShakeListener != null) {
				mShakeListener.resume();
			} else {
				setupShakeListener();
				hideClearBtn();
			}
		} else {
			if (mShakeListener != null) {
				mShakeListener.pause();
				mShakeListener = null;
				if (hasCompletedTasks()) {
					showClearBtn();
				}
			}
		}

		// Tasks may have changed while the activity was paused.
		mAdapter.notifyDataSetChanged();

		super.onResume();
	}


	private void showClearBtn() {
		findViewById(R.id.clearCompletedBtn).setVisibility(View.VISIBLE);
	}

	private void hideClearBtn() {
		findViewById(R.id.clearCompletedBtn).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Up always opens the lists activity explicitly and plays the close transition.
		case android.R.id.home: {
			startActivity(new Intent(TasksActivity.this, ListsActivity.class));
			finish();
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
			return true;
		}
		case R.id.refresh: {
			// A progress view replaces the refresh item until the sync callback removes it,
			// whether the sync succeeded or failed.
			item.setActionView(R.layout.actionbar_indeterminate_progress);

			UiAccount.sync(new UiAccount.ActionCallback() {
				@Override
				public void onComplete(boolean success, Object data) {
					item.setActionView(null);
				}
			});

			return true;
		}
		case R.id.add: {
			newTask();
			return true;
		}
		case R.id.share: {
			App.singleton.openShare();
			return true;
		}
		case R.id.settings: {
			App.singleton.openSettings();
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		NewTaskState nts = new NewTaskState();
		nts.visible = mNewTaskOverlay.getVisibility() == View.VISIBLE;
		nts.title = mNewTaskTitle.getText().toString();
		return nts;
	}

	class NewTaskState {
		public boolean visible;
		public String title;
	}

	private void setupShakeListener() {
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				clearCompleted();
			}
		});
	}

	/**
	 * The overlay opens when it is hidden. When it is open and empty, it closes. When it is open
	 * with text, newTask returns at its visibility check, so nothing happens.
	 */
	private void toggleNewTask() {
		if (mNewTaskOverlay.getVisibility() == View.GONE || !mNewTaskTitle.getText().toString().equals("")) {
			newTask();
		} else {
			cancelNewTask();
		}
	}

	/**
	 * Does nothing while restricted or while the overlay is not GONE, so a second call cannot
	 * reset a title being typed. Any running overlay animation is cleared before the open
	 * animation starts.
	 */
	private void newTask() {
		if (mRestrictNew) {
			return;
		}

		if (mNewTaskOverlay.getVisibility() != View.GONE) {
			return;
		}

		mNewTaskOverlay.setVisibility(View.VISIBLE);
		mNewTaskTitle.setText("");
		mNewTaskTitle.requestFocus();

		if (mNewTaskOverlayAnimation != null) {
			mNewTaskOverlay.clearAnimation();
			mNewTaskOverlayAnimation = null;
		}

		Animation animationFade = new AlphaAnimation(0.0f, 1.0f);
		animationFade.setDuration(256);

		// The overlay slides up from one container height below its resting place while fading in
		// over 256 ms.
		Animation animationSlide = new TranslateAnimation(0f, 0f, mNewTaskContainer.getHeight(), 0f);
		animationSlide.setDuration(256);

		mNewTaskOverlayAnimation = new AnimationSet(true);
		mNewTaskOverlayAnimation.addAnimation(animationFade);
		mNewTaskOverlayAnimation.addAnimation(animationSlide);

		mNewTaskOverlay.startAnimation(mNewTaskOverlayAnimation);
		
		updateMotif();
	}

	/**
	 * Plays the reverse of the open animation. The overlay stays VISIBLE until the end listener
	 * sets it GONE, so the hint is re-evaluated only then. The soft keyboard is hidden at once.
	 */
	private void cancelNewTask() {
		if (mNewTaskOverlay.getVisibility() != View.VISIBLE) {
			return;
		}

		if (mNewTaskOverlayAnimation != null) {
			mNewTaskOverlay.clearAnimation();
			mNewTaskOverlayAnimation = null;
		}

		Animation animationFade = new AlphaAnimation(1.0f, 0.0f);
		animationFade.setDuration(256);

		Animation animationSlide = new TranslateAnimation(0f, 0f, 0f, mNewTaskContainer.getHeight());
		animationSlide.setDuration(256);

		mNewTaskOverlayAnimation = new AnimationSet(true);
		mNewTaskOverlayAnimation.addAnimation(animationFade);
		mNewTaskOverlayAnimation.addAnimation(animationSlide);
		mNewTaskOverlayAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mNewTaskOverlay.setVisibility(View.GONE);
				updateMotif();
			}
		});

		mNewTaskOverlay.startAnimation(mNewTaskOverlayAnimation);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNewTaskTitle.getWindowToken(), 0);
	}

	/**
	 * A blank or whitespace-only title cancels instead of creating a task. Otherwise the overlay
	 * closes and a placeholder task is inserted at the top before the server command runs.
	 */
	private void confirmNewTask() {
		if (mNewTaskOverlay.getVisibility() != View.VISIBLE) {
			return;
		}

		if (mNewTaskTitle.getText().toString().trim().equals("")) {
			cancelNewTask();
			return;
		}

		Animation animationFade = new AlphaAnimation(1.0f, 0.0f);
		animationFade.setDuration(256);

		Animation animationSlide = new TranslateAnimation(0f, 0f, 0f, mNewTaskContainer.getHeight());
		animationSlide.setDuration(256);

		mNewTaskOverlayAnimation = new AnimationSet(true);
		mNewTaskOverlayAnimation.addAnimation(animationFade);
		mNewTaskOverlayAnimation.addAnimation(animationSlide);

		mNewTaskOverlayAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mNewTaskOverlay.setVisibility(View.GONE);
			}
		});

		mNewTaskOverlay.startAnimation(mNewTaskOverlayAnimation);

		// The placeholder gets a generated id so it can be shown and referenced until the command
		// returns the real task.
		final TaskData task = new TaskData();
		task.generateId();
		task.title = mNewTaskTitle.getText().toString();
		task.list = mList;
		mList.tasks.add(0, task);

		updateData();

		CommandInsert ins = new CommandInsert(task, new CommandBase.ReturnCallback() {
			@Override
			public void onFinish(CommandBase.ReturnData dat) {
				// On failure the placeholder is removed through task.list, so the change is undone
				// on the list the task was added to.
				if (!dat.success) {
					Log.e(TAG, "FAILED!");
					task.list.tasks.remove(task);
				} else {
					TaskData realTask = (TaskData) dat.data;
					// The local placeholder is replaced at its current index, not at 0, since
					// other tasks may have been added ahead of it while the command was queued;
					// a placeholder that was removed meanwhile is not put back.
					int index = task.list.tasks.indexOf(task);
					if (task.list.tasks.remove(task)) {
						task.list.tasks.add(index, realTask);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		// The command runs later from the queue, and its callback then updates the adapter.
		UiAccount.uiQueue.add(ins);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mNewTaskTitle.getWindowToken(), 0);
	}

	/**
	 * Blocks newTask and hides the hint until unrestrictNew is called.
	 */
	protected void restrictNew() {
		mRestrictNew = true;
		updateMotif();
	}

	protected void unrestrictNew() {
		mRestrictNew = false;
		updateMotif();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/*
		 * Versions without onBackPressed() (SDK below 5) handle the back key
		 * here; repeated back events are passed on to super.
		 */
		if (Integer.parseInt(Build.VERSION.SDK) < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!onBackPressed_bool()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * This handles condition checking and returns true if the activity can be
	 * closed.
	 */
	public boolean onBackPressed_bool() {
		// An open overlay absorbs the back press: the overlay closes and the activity stays.
		if (mNewTaskOverlay.getVisibility() == View.VISIBLE) {
			cancelNewTask();
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (onBackPressed_bool()) {
			super.onBackPressed();
		}
	}

	/**
	 * Repeats the same missing-list check as onResume, then refreshes the title, the rows, the
	 * clear button's visibility and the hint.
	 */
	void updateData() {
		ListData test = UiAccount.get().getListByLocal(mList.localId);
		if (test == null) {
			//This list died.
			Log.e(TAG, "List died.");
			startActivity(new Intent(this, ListsActivity.class));
			finish();
			return;
		}

		setTitle(mList.title);
		mAdapter.notifyDataSetChanged();

		if (hasCompletedTasks()) {
			showClearBtn();
		} else {
			hideClearBtn();
		}
		
		updateMotif();
	}

	/**
	 * Stops at the first completed task; an empty list gives false.
	 */
	boolean hasCompletedTasks() {
		boolean needClear = false;
		for (TaskData t : mList.tasks) {
			if (t.completed) {
				needClear = true;
				break;
			}
		}
		return needClear;
	}

	/**
	 * Removes completed tasks locally first and records their original positions so a failed
	 * command can restore them. For example, [A, B*, C, D*] records positions [1, 3] and leaves
	 * [A, C]. Reinserting B at 1 gives [A, B, C], then D at 3 gives [A, B, C, D], because
	 * positions are restored in ascending order.
	 */
	void clearCompleted() {
		Log.d(TAG, "Clearing completed tasks...");
		Toast.makeText(TasksActivity.this, "Clearing compeleted tasks...", Toast.LENGTH_SHORT).show();

		final List<TaskData> tasksToBeRemoved = new ArrayList<TaskData>();
		final List<Integer> taskPositions = new ArrayList<Integer>();
		int pos = 0;
		for (TaskData task : mList.tasks) {
			if (task.completed) {
				tasksToBeRemoved.add(task);
				taskPositions.add(pos);
			}
			pos++;
		}

		// Removal happens after the scan, because removing inside the for-each over the same list
		// would throw ConcurrentModificationException.
		for (TaskData task : tasksToBeRemoved) {
			mList.tasks.remove(task);
		}

		CommandClear clear = new CommandClear(mList, new CommandBase.ReturnCallback() {
			@Override
			public void onFinish(CommandBase.ReturnData dat) {
				if (!dat.success) {
					int index = 0;
					for (TaskData task : tasksToBeRemoved) {
						mList.tasks.add(taskPositions.get(index), task);
						index++;
					}
					mAdapter.notifyDataSetChanged();

					Toast.makeText(TasksActivity.this, "Failed to clear completed tasks.", Toast.LENGTH_SHORT).show();
					showClearBtn();
				} else {
					Toast.makeText(TasksActivity.this, "Cleared.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The command is queued after the local removal, and a sync is started right away with no
		// callback.
		UiAccount.uiQueue.add(clear);

		mAdapter.notifyDataSetChanged();
		UiAccount.sync(null);
		hideClearBtn();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for this request code refreshes the list, whatever the result code is.
		if (requestCode == TasksActivity.REQUEST_UPDATE) {
			updateData();
		}
	}
}
