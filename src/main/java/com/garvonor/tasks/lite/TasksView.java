package com.garvonor.tasks.lite;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garvonor.tasks.lite.commands.CommandMove;

import java.util.Timer;
import java.util.TimerTask;

// Main list rendering class
public class TasksView extends ListView {
	public boolean isSlidingItem = false;
	public boolean isDragging = false;

	private static final String TAG = "IG:TaskListView";
	private static final int DRAG_HANDLE_SIZE = 84;

	// Scroll automatically when dragging
	private static final int SCROLL_UPDATE_MS = 33;
	
	private static final int DIR_UP = 0;
	private static final int DIR_DOWN = 1;
	
	private Timer mScrollTimer;
	private ScrollTask mScrollTask;
	private int scrollSpeed;

	// Owning activity
	private TasksActivity mActivity;
	
	// Touch variables
	private int mTouchX;
	private int mTouchY;
	
	// Drag
	private DetachableView mDrag;
	private TaskData mDraggedTask;
	private int mDragTopOffset;
	private int mDragBottomOffset;
	private int mLastDragY;
	
	// Drag move
	private int mCurItem;
	
	public TasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TasksView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mScrollTimer = new Timer();
		
		mActivity = (TasksActivity)getContext();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The timer's thread would otherwise outlive this view.
		mScrollTimer.cancel();
	}
	
	public void setOnUpdateListener(OnUpdateListener inListener) {
		mOnUpdate = inListener;
	}
	
	protected void update() {
		if (mOnUpdate != null) {
			mOnUpdate.onUpdate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int x = (int)e.getX();
		int y = (int)e.getY();

		switch (e.getAction()) {
			// Make a note of where the press occurred and pass the event down
			case MotionEvent.ACTION_DOWN:
				mTouchX = x;
				mTouchY = y;
				break;
				
			case MotionEvent.ACTION_UP:
				// If dragging, steal the touch event
				if (isDragging) {
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Angle from vertical: atan2 of dx over dy, made non-negative, so near 0 or near
				// PI means mostly vertical movement.
				double theta = Math.abs(Math.atan2(x - mTouchX, y - mTouchY));
				double thetaTolerance = Math.PI/3;
				
				// If we are sliding an item, we can't be doing anything else
				if (!isSlidingItem) {
					// If we are already dragging, steal the event
					if (isDragging) {
						return true;
					}
					
					// Detect when the swipe occurs vertically
					else if ((theta > -thetaTolerance && theta < thetaTolerance) || // Within a margin around 0
							(theta > Math.PI-thetaTolerance && theta < Math.PI+thetaTolerance) // Within a margin around PI
							) {
						// Detect when the swipe and drag falls into the drag handle area
						if (mTouchX > getWidth() - Utils.dpToPx(DRAG_HANDLE_SIZE)) {
							// Start dragging this row
							startDrag(x, y);
							return true;
						}
						// Give up touch control; the listview will handle the gesture
						else {
							return super.onInterceptTouchEvent(e);
						}
					}
				}
				// Moves that are neither vertical nor claimed are withheld from the list while an
				// item is sliding.
				return false;
				
			default:
				break;
		}
		
		return super.onInterceptTouchEvent(e);
	}
	
	private int getFirstY() {
		int[] firstLoc = new int[2];
		View firstTask = getChildAt(0);
		firstTask.getLocationOnScreen(firstLoc);
		
		return firstLoc[1];
	}
	
	private int getFirstHeight() {
		View firstTask = getChildAt(0);
		return firstTask.getHeight();
	}
	
	private int getLastY() {
		int[] lastLoc = new int[2];
		// The child index is relative to the first visible position, because ListView children
		// cover only the visible rows.
		View lastTask = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		lastTask.getLocationOnScreen(lastLoc);
		
		return lastLoc[1];
	}
	
    @Override public boolean onTouchEvent(MotionEvent e) {

		int x = (int)e.getX();
		int y = (int)e.getY();

		switch (e.getAction()) {
			case MotionEvent.ACTION_CANCEL: // the gesture was taken away: the drag ends where it is
			case MotionEvent.ACTION_UP:
				// Release dragging
				if (isDragging) {
					stopDrag(x, y);
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (isDragging) {
					processDragMove(x, y, false);
					return true;
				}
				break;
				
			default:
				break;
		}
		return super.onTouchEvent(e);
	}

	private void startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		
		if (position >= 0) {
			View dragged = getChildAt(position - getFirstVisiblePosition());

			// Preserve the touch offset into the row to use during drag tracking
			int[] topLoc = new int[2];
			dragged.getLocationOnScreen(topLoc);
			// Both offsets are the row's screen top minus the touch Y; the top offset also
			// subtracts the row height.
			mDragTopOffset = topLoc[1] - y - dragged.getHeight();
			mDragBottomOffset = topLoc[1] - y;
			
			mLastDragY = y;
			mCurItem = position;
			
			mDraggedTask = (TaskData)dragged.getTag();
			
			// Hand the row off to an overlay view
			mDrag = new DetachableView(getContext(), dragged);
			// The overlay stands in for the row while the finger moves it.
			mDrag.detach();
			
			isDragging = true;
			
			final TasksAdapter adapter = (TasksAdapter)getAdapter(); 
			adapter.draggingTask = true;
			mActivity.updateMotif();
			
			// Hide drag handles for all non-dragged tasks until the drag is finished
			dragged.post(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private void stopDrag(int x, int y) {
		// A final move is applied at the release point before the overlay is returned.
		processDragMove(x, y, false);
		
		// Return the dragged row to the list
		mDrag.reattach(true);
		
		// Release dragging
		isDragging = false;
		
		// Make previously locked action items visible again
		TasksAdapter adapter = (TasksAdapter)getAdapter();
		adapter.draggingTask = false;
		adapter.notifyDataSetChanged();
		
		// Queue a command for the drag movement
		CommandMove mv = new CommandMove(
			mDraggedTask,
			mCurItem > 0 ? (TaskData)adapter.getItem(mCurItem-1) : null,
			null
		);
		UiAccount.uiQueue.add(mv);
		mActivity.updateMotif();
		
		// Finish any scrolling routine and release the resources
		if (mScrollTask != null) {
			scrollSpeed = 0;
			mScrollTask.cancel();
			mScrollTask = null;
		}
	}
	
	private void processDragMove(int x, int y, boolean forceUpdate) {
		int firstVisible = getFirstVisiblePosition();
		
		// Handling only occurs when the Y coordinate changes (row actually changes)
		// Allow first drag event (forceUpdate)
		if (y != mLastDragY || forceUpdate) {
			mDrag.move(x, mDragBottomOffset + y);
			
			int dir = DIR_UP;
			if (y > mLastDragY) {
				dir = DIR_DOWN;
			}
			
			// Begin/stop auto-scrolling if at an edge
			// Don't do this when scrolling automatically
			if (!forceUpdate) {
				// Thresholds below/above which auto-scrolling starts
				int maxY1 = (int)(getHeight()/1.5);
				int maxY2 = (int)(getHeight()/2.5);
				
				// Moving down
				if (dir == DIR_DOWN && y > maxY1 && canScrollVertically(1)) {
					scrollSpeed = y - maxY1;
					if (mScrollTask == null) {
						// Only one scroll task runs at a time; later moves just change
						// scrollSpeed, which the running task reads.
						mScrollTimer.schedule(mScrollTask = new ScrollTask(new Handler()), 0, SCROLL_UPDATE_MS);
					}
				}
				
				// Moving up
				else if (dir == DIR_UP && y < maxY2 && canScrollVertically(-1)) {
					scrollSpeed = -(maxY2 - y);
					if (mScrollTask == null) {
						mScrollTimer.schedule(mScrollTask = new ScrollTask(new Handler()), 0, SCROLL_UPDATE_MS);
					}
				}
				
				// Turn off scrolling
				else if (mScrollTask != null) {
					scrollSpeed = 0;
					mScrollTask.cancel();
					mScrollTask = null;
				}
			}
			
			// Preserve this Y coordinate for comparison to the next event
			mLastDragY = y;
			
			// Retrieve the row we are over (going from the selected row)
			int item = pointToPosition(x, y);
			
			// If we hit the top/bottom of the list, use the first/last visible row
			if (item == -1) {
				// Positions beyond the visible rows fall back to the first or last visible row so
				// dragging past an edge still moves the task. The rows' Y is on screen, so the
				// touch is compared on screen too.
				int[] listLoc = new int[2];
				getLocationOnScreen(listLoc);
				if (listLoc[1] + y < getFirstY() - getFirstHeight()) {
					item = getFirstVisiblePosition();
				}else if (listLoc[1] + y > getLastY()) {
					item = getLastVisiblePosition();
				}
			}
			
			if (item != -1) {
				if ((mCurItem != item) || forceUpdate) {
					// Perform the swap
					final int	fromPos = mCurItem;
					final int	toPos = item;
					
					final View fromItemView = getChildAt(fromPos - firstVisible);
					final View toItemView = getChildAt(toPos - firstVisible);
					
					Log.d(TAG, "Move "+fromPos+" > "+toPos);
					
					TaskData fromTask = mDraggedTask;
					ListData list = fromTask.list;
					// Remove then insert at the target index moves the task by one slot per step,
					// shifting the rows between. Positions count only the rows shown, which leave
					// out tasks being deleted, so the target's index in the full list is found first.
					int toIndex = -1;
					for (int shown = -1; shown < toPos; ) {
						if (!list.tasks.get(++toIndex).deleting) shown++;
					}
					list.tasks.remove(fromTask);
					list.tasks.add(toIndex, fromTask);
					
					// Swap out the moving row
					post(new Runnable() {
						public void run() {
							// Auto-scroll may have carried the old row off screen; it then has no view.
							if (fromItemView != null) fromItemView.setVisibility(View.VISIBLE);
							toItemView.setVisibility(View.GONE);
							
							TasksAdapter adapter = (TasksAdapter)getAdapter(); 
							adapter.notifyDataSetChanged();
						}
					});
					
					// Update the overlay to match the new size of the row under the overlay
					mDrag.updateView(toItemView);
					
					// Preserve position
					mCurItem = item;
					
					// Vibrate
					Vibrator v = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(20);
				}
			}
		}
	}
	
	private class ScrollTask extends TimerTask {
		private Handler mHandler;
		
		public ScrollTask(Handler inHandler) {
			mHandler = inHandler;
		}
		
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					// Timer threads may not touch views, so each tick is posted to the handler's
					// thread.
					smoothScrollBy(scrollSpeed, SCROLL_UPDATE_MS);
				}
			});
		}
	}
	
	public interface OnUpdateListener {
		public void onUpdate();
	}
	private OnUpdateListener mOnUpdate;
}
