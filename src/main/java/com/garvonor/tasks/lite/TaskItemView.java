/*
 * A task row that turns touch gestures into actions. A hold of LONG_CLICK_TIME milliseconds
 * without much movement vibrates and opens TaskEditActivity, while a mostly horizontal slide drags
 * the row's container sideways with the delete or complete icon following. onTouchEvent drives the
 * slide through dragStart, repeated short translate and fade animations, and dragFinish, which
 * springs the row back; releasing far enough left calls doDelete and far enough right
 * doToggleComplete. Both actions change the TaskData in the view's tag at once, refresh the list,
 * and queue commands on UiAccount.uiQueue whose callbacks undo the local change on failure. The
 * casts require a TasksView parent with a TasksAdapter, inside a TasksActivity.
 */
package com.garvonor.tasks.lite;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvonor.tasks.lite.commands.CommandBase;
import com.garvonor.tasks.lite.commands.CommandDelete;
import com.garvonor.tasks.lite.commands.CommandMove;
import com.garvonor.tasks.lite.commands.CommandUpdate;

public class TaskItemView extends LinearLayout {
	/**
	 * Hold time in milliseconds before a touch counts as a long click; used both as the post delay
	 * and in the elapsed-time check.
	 */
	private static final int LONG_CLICK_TIME = 650;
	
	private Context mContext;
	private TasksView mListView;
	
	private LinearLayout mContainer;
	
	private ImageView mDeleteIcon;
	private ImageView mCompleteIcon;
	private ImageView mDragHandle;
	
	private Animation mContainerAnimation;
	private Animation mDeleteIconAnimation;
	private Animation mCompleteIconAnimation;
	private Animation mDragHandleAnimation;
	
	/**
	 * Set by dragStart and cleared by dragFinish; while set, every move keeps sliding whatever its
	 * direction.
	 */
	private boolean mDragging = false;
	/**
	 * Set once a slide has changed the row's alpha or background, telling resetBG to restore them.
	 */
	private boolean mResetBG = false;
	
	private int mTouchX;
	private int mTouchY;
	/**
	 * Latest x seen, read by the delayed long-click check to see how far the finger has moved
	 * since the down event.
	 */
	private int mCurX;
	/**
	 * Offset the container was last translated to. Each new translate starts here so the short
	 * animations join up, and dragFinish slides back from it.
	 */
	private int mLastDelta = 0;
	private float mLastAlpha = 1;
	/**
	 * True from the down event until release, cancel or the long click firing; the delayed check
	 * does nothing once it is false.
	 */
	private boolean mLongWait;
	private long mTouchTime;
	
	private Vibrator mVibrator;
	
	public TaskItemView(Context context, TasksView listView) {
		super(context);
		mContext = context;
		mListView = listView;
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.task_row, this);
		
		mContainer = (LinearLayout)findViewById(R.id.container);
		mDeleteIcon = (ImageView)findViewById(R.id.delete_icon);
		mCompleteIcon = (ImageView)findViewById(R.id.complete_icon);
		mDragHandle = (ImageView)findViewById(R.id.drag_handle);
	}
	
	void longClick() {
		mVibrator.vibrate(100);
		showOptions();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int)event.getX();
		final int y = (int)event.getY();
		final int delta = x - mTouchX;
		// Worked through for a 300 px row with 48 px icons: commonThreshold is 100, both outer
		// thresholds are 148, and the action points leftThresholdMin and rightThresholdMin are
		// 59.2. So a release at least 59.2 px to the left deletes, and the slide stops following
		// past 148 px.
		final int commonThreshold = this.getWidth() / 3;
		final int delIconWidth = mDeleteIcon.getWidth();
		final int completeIconWidth = mCompleteIcon.getWidth();
		final int leftThreshold = delIconWidth + commonThreshold;
		final int rightThreshold = completeIconWidth + commonThreshold;
		final float leftThresholdMin = leftThreshold * 0.4f;
		final float rightThresholdMin = rightThreshold * 0.4f;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: { // new event
				mTouchX = x;
				mTouchY = y;
				mCurX = x;
				mLongWait = true;
				mTouchTime = System.currentTimeMillis();
				
				// The delayed check re-tests everything, since by the time it runs the finger may
				// have moved or lifted, or the list may be dragging. The 32 dp limit applies only
				// to horizontal movement.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final int delta = mCurX - mTouchX;
						if (mLongWait && !mListView.isDragging &&
								Math.abs(delta) < Utils.dpToPx(32) &&
								(mTouchTime + LONG_CLICK_TIME) < System.currentTimeMillis()) {
							longClick();
							mLongWait = false;
						}
					}
				}, LONG_CLICK_TIME);
				
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// atan2(dx, dy) is measured from the vertical axis, so its absolute value is near
				// pi/2 for sideways movement. With range pi/4 a slide starts when the move lies
				// between pi/4 and 3pi/4, within 45 degrees of horizontal; once dragging, it
				// continues regardless.
				final double angle = Math.abs(Math.atan2(x - mTouchX, y - mTouchY));
				final double range = (Math.PI / 2) / 2;
				final double halfPi = Math.PI / 2;
				mCurX = x;
				
				if (mDragging ||
						angle > -halfPi - range && angle < -halfPi + range ||
						angle >  halfPi - range && angle <  halfPi + range) {
					if (!mDragging) {
						dragStart();
					}
					// slide only while within the thresholds
					if (-delta < leftThreshold && delta < rightThreshold) {
						// A still-running translate is cleared first so the new one starts from
						// mLastDelta.
						if (mContainerAnimation != null &&
								!mContainerAnimation.hasEnded()) {
							mContainer.clearAnimation();
							mContainerAnimation = null;
						}
						mContainerAnimation = new TranslateAnimation(
								mLastDelta,
								delta,
								0, 0);
						mContainerAnimation.setDuration(100);
						mContainerAnimation.setFillAfter(true);
						mContainer.startAnimation(mContainerAnimation);
						
						if (delta < 0) {
							if (mDeleteIconAnimation != null &&
									!mDeleteIconAnimation.hasEnded()) {
								mDeleteIcon.clearAnimation();
								mDeleteIconAnimation = null;
							}
							// The delete icon is kept one icon width to the right of the
							// container's offset, so it slides in with the row; the complete icon
							// mirrors this one width to the left.
							mDeleteIconAnimation = new TranslateAnimation(
									mLastDelta + delIconWidth, 
									delta + delIconWidth, 
									0, 0);
							mDeleteIconAnimation.setDuration(100);
							mDeleteIconAnimation.setFillAfter(true);
							mDeleteIcon.startAnimation(mDeleteIconAnimation);
						} else if (delta > 0) {
							if (mCompleteIconAnimation != null &&
									!mCompleteIconAnimation.hasEnded()) {
								mCompleteIcon.clearAnimation();
								mCompleteIconAnimation = null;
							}
							mCompleteIconAnimation = new TranslateAnimation(
									mLastDelta - completeIconWidth, 
									delta - completeIconWidth, 
									0, 0);
							mCompleteIconAnimation.setDuration(100);
							mCompleteIconAnimation.setFillAfter(true);
							mCompleteIcon.startAnimation(mCompleteIconAnimation);
						}
						
						mLastDelta = delta;
					}
					
					// fading
					if (delta < 0) {
						// Alpha falls linearly to 0 at twice leftThresholdMin. With
						// leftThresholdMin 59.2, delta -59 gives about 0.5 and delta -120 gives 0.
						// Duration 0 with fill-after simply sets the level.
						float alpha = 1 - Math.min((-delta) / (leftThresholdMin * 2), 1);
						AlphaAnimation fadeAnim =
								new AlphaAnimation(mLastAlpha, alpha);
						fadeAnim.setDuration(0);
						fadeAnim.setFillAfter(true);
						this.startAnimation(fadeAnim);
						mLastAlpha = alpha;
						
						mResetBG = true;
					} else if (delta > rightThresholdMin) {
						GradientDrawable gradient = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] {0xff53db3d, 0xff5ae045});
						mContainer.setBackgroundDrawable(gradient);
						mResetBG = true;
					} else if (mResetBG) {
						resetBG();
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mDragging) {
					// A release short of both action points only springs back in dragFinish.
					if (-delta >= leftThresholdMin) {
						mVibrator.vibrate(100);
						doDelete();
						App.singleton.playSound("sounds/trash.wav");
					} else if (delta >= rightThresholdMin) {
						mVibrator.vibrate(100);
						doToggleComplete();
						App.singleton.playSound("sounds/complete.wav");
					}
					dragFinish();
				}
				// Any release, after a tap or a slide, cancels the pending long click.
				mLongWait = false;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (mDragging) {
					dragFinish();
				}
				mLongWait = false;
				break;
			}
		}
		
		// Returning true for every action keeps this view receiving the rest of the gesture after
		// the down event.
		return true;
	}
	
	void resetBG() {
		mResetBG = false;
		// The theme background depends on the task's position in the adapter, so it is looked up
		// each time.
		TasksView lv = (TasksView)this.getParent();
		TasksAdapter adapter = (TasksAdapter)lv.getAdapter();
		TaskData task = (TaskData)this.getTag();
		Drawable bg = App.singleton.theme.getTaskBG(task, adapter.getPosition(task));
		mContainer.setBackgroundDrawable(bg);
		// Fades from whatever alpha the slide left back to fully opaque over 250 ms, then clears
		// the animation and records alpha 1 so the next slide starts from there.
		AlphaAnimation fadeAnim = new AlphaAnimation(mLastAlpha, 1);
		fadeAnim.setDuration(250);
		fadeAnim.setFillAfter(true);
		fadeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				TaskItemView.this.clearAnimation();
				mLastAlpha = 1;
			}
		});
		this.startAnimation(fadeAnim);
		mContainer.getBackground().clearColorFilter();
	}
	
	void dragStart() {
		mDragging = true;
		// isSlidingItem tells the parent list a row is sliding; dragFinish clears it.
		TasksView lv  = (TasksView)this.getParent();
		lv.isSlidingItem = true;
		// Drops any fill-after fade left on the row before the slide starts.
		this.clearAnimation();
		
		if (mDragHandleAnimation != null &&
				!mDragHandleAnimation.hasEnded()) {
			mDragHandle.clearAnimation();
			mDragHandleAnimation = null;
		}
		mDragHandleAnimation = new AlphaAnimation(1, 0);
		mDragHandleAnimation.setFillAfter(true);
		mDragHandleAnimation.setDuration(250);
		mDragHandle.startAnimation(mDragHandleAnimation);
		
		((FrameLayout.LayoutParams)mContainer.getLayoutParams()).width = this.getWidth();
		this.requestLayout();
	}
	
	void dragFinish() {
		final int delIconWidth = mDeleteIcon.getWidth();
		final int completeIconWidth = mCompleteIcon.getWidth();
		mDragging = false;
		TasksView lv  = (TasksView)this.getParent();
		lv.isSlidingItem = false;
		
		// Background and alpha are restored before the slide-back starts, so the row fades in as
		// it returns.
		if (mResetBG) resetBG();
		
		if (mDragHandleAnimation != null &&
				!mDragHandleAnimation.hasEnded()) {
			mDragHandle.clearAnimation();
			mDragHandleAnimation = null;
		}
		
		// Slides from the last offset back to 0 over 250 ms; mLastDelta is zeroed at the end of
		// this method so the next drag starts from rest.
		mContainerAnimation = new TranslateAnimation(mLastDelta,  0, 0, 0);
		mContainerAnimation.setDuration(250);
		mContainerAnimation.setFillAfter(true);
		mContainerAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				((FrameLayout.LayoutParams)mContainer.getLayoutParams()).width = FrameLayout.LayoutParams.FILL_PARENT;
				TaskItemView.this.requestLayout();
			}
		});
		mContainer.startAnimation(mContainerAnimation);
		
		mDragHandleAnimation = new AlphaAnimation(0, 1);
		mDragHandleAnimation.setDuration(500);
		mDragHandle.startAnimation(mDragHandleAnimation);
		
		// Only the icon on the side that was slid is animated back to its resting offset.
		if (mLastDelta < 0) {
			if (mDeleteIconAnimation != null &&
					!mDeleteIconAnimation.hasEnded()) {
				mDeleteIcon.clearAnimation();
				mDeleteIconAnimation = null;
			}
			mDeleteIconAnimation = new TranslateAnimation(mLastDelta + delIconWidth,  delIconWidth, 0, 0);
			mDeleteIconAnimation.setDuration(500);
			mDeleteIcon.startAnimation(mDeleteIconAnimation);
		} else if (mLastDelta > 0) {
			if (mCompleteIconAnimation != null &&
					!mCompleteIconAnimation.hasEnded()) {
				mCompleteIcon.clearAnimation();
				mCompleteIconAnimation = null;
			}
			mCompleteIconAnimation = new TranslateAnimation(mLastDelta - completeIconWidth,  -completeIconWidth, 0, 0);
			mCompleteIconAnimation.setDuration(500);
			mCompleteIcon.startAnimation(mCompleteIconAnimation);
		}
		
		mLastDelta = 0;
	}
	
	void doDelete() {
		TasksView lv = (TasksView)this.getParent();
		final TasksAdapter adapter = (TasksAdapter)lv.getAdapter();
		final TaskData task = (TaskData)this.getTag();
		final ListData list = task.list;
		// The task is marked and the list refreshed at once, but the CommandDelete is queued only
		// when the undo bar hides without Undo, after its 4000 ms showing. On failure the flag is
		// cleared again.
		task.deleting = true;
		((TasksActivity)lv.getContext()).updateData();
		
		final CommandDelete del = new CommandDelete(task, new CommandBase.ReturnCallback() {
			@Override
			public void onFinish(CommandBase.ReturnData ret) {
				if (ret.success) {
					// The task leaves the list only once the command reports success.
					list.tasks.remove(task);
				} else {
					task.deleting = false;
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		new Bread(this.getContext(), "Task deleted.")
		.setBreadListener(new Bread.BreadListener() {
			private boolean mUndone = false;
			@Override
			public void onUndo(Bread bread) {
				mUndone = true;
				bread.hide();
				task.deleting = false;
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onShown(Bread bread) {}

			@Override
			public void onHidden(Bread bread) {
				if (!mUndone) {
					UiAccount.uiQueue.add(del);
				}
			}
		}).show(4000);
	}
	
	void doToggleComplete() {
		TasksView lv = (TasksView)this.getParent();
		final TasksAdapter adapter = (TasksAdapter)lv.getAdapter();
		final TaskData task = (TaskData)this.getTag();
		Bundle data = new Bundle();
		
		// The flag flips, and a completed task moves to the end of the list locally before
		// anything is sent. originalPosition and lastTask are captured first, for the move and its
		// rollback.
		task.completed = !task.completed;
		data.putString("status", (task.completed) ? "completed" : "needsAction");
		final int originalPosition = task.list.tasks.indexOf(task);
		final TaskData lastTask = task.list.tasks.get(task.list.tasks.size() - 1);
		
		final ListData list = task.list;
		
		if (!task.completed) {
			data.putString("completed", null);
		} else {
			list.tasks.remove(task);
			list.tasks.add(list.tasks.size(), task);
		}
		
		((TasksActivity)lv.getContext()).updateData();
		
		CommandUpdate upd = new CommandUpdate(task, data, new CommandBase.ReturnCallback() {
			@Override
			public void onFinish(CommandBase.ReturnData ret) {
				if (ret.success) {
					if (task.completed) {
						// After a successful update, a completed task is moved after the task that
						// was last before the local reorder; if that move fails the task goes back
						// to originalPosition.
						CommandMove mv = new CommandMove(task, lastTask, new CommandBase.ReturnCallback() {
							@Override
							public void onFinish(CommandBase.ReturnData ret) {
								if (!ret.success) {
									task.list.tasks.remove(task);
									Utils.addMax(list.tasks, originalPosition, task);
									adapter.notifyDataSetChanged();
								}
							}
						});
						UiAccount.uiQueue.add(mv);
					}
				} else {
					// On failure the flag is flipped back. If that leaves the task uncompleted it
					// had been moved to the end, so it is returned to originalPosition.
					task.completed = !task.completed;
					if (!task.completed) {
						task.list.tasks.remove(task);
						Utils.addMax(list.tasks, originalPosition, task);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		UiAccount.uiQueue.add(upd);
	}
	
	void showOptions() {
		TaskData task = (TaskData)this.getTag();
		// Opens the editor for this row's task, named by list and task id, with REQUEST_UPDATE so
		// TasksActivity receives a result.
		Intent intent = new Intent(mContext, TaskEditActivity.class);
		intent.putExtra(TaskEditActivity.KEY_LIST_ID, task.list.id);
		intent.putExtra(TaskEditActivity.KEY_TASK_ID, task.id);
		
		TasksActivity activity = (TasksActivity)this.getContext();
		activity.startActivityForResult(intent, TasksActivity.REQUEST_UPDATE);
	}
	
	public void notifyDragStart() {
		
	}
	
	public void notifyDragEnd() {
		
	}
}
