/*
 * Adapts a list's tasks to rows for TasksView. sync copies the tasks not marked deleting into a
 * private array, which getCount, getItem and getView read. The overridden notifyDataSetChanged
 * runs sync again before notifying, then saves the account to cache. getView fills recycled
 * TaskItemView rows using preferences for font size and due-date display, and using the
 * draggingTask flag that the list view sets while a row is dragged.
 */
package com.garvonor.tasks.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

// Manages an array of task data for rendering the list
public class TasksAdapter extends BaseAdapter {
	private Context mContext;
	private TasksView mListView;
	/**
	 * Filtered copy of mList.tasks that changes only in sync, so edits to the list appear only
	 * after sync or notifyDataSetChanged runs.
	 */
	private ArrayList<TaskData> mData;
	private ListData mList;
    private SharedPreferences mPrefs;
	
	/**
	 * While true, getView hides the drag handle on every row except the one whose task has
	 * dragging set.
	 */
	public boolean draggingTask;
	
	public TasksAdapter(Context context, ListData inList, TasksView listView) {
		mContext = context;
		mList = inList;
		mListView = listView;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mData = new ArrayList<TaskData>();
		// Filled here so that getCount is valid before the list first asks for rows.
		sync();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Read each time a row is bound, so a changed preference applies on the next redraw; the
	    // stored string must parse as a float.
	    final float textSize = Float.parseFloat(mPrefs.getString("fontSize", "17"));
	    
        // Create a new view if one doesn't exist
	    if (convertView == null) {
	    	convertView = new TaskItemView(mContext, mListView);
		}
		
		// Get sub views
		final View container = convertView.findViewById(R.id.container);
		TextView taskName = (TextView)convertView.findViewById(R.id.taskTitle);
		TextView taskDueDate = (TextView)convertView.findViewById(R.id.taskDueDate);
		ImageView taskDueDateIcon = (ImageView)convertView.findViewById(R.id.taskDueDateIcon);
		View taskDueDateContainer = convertView.findViewById(R.id.taskDueDateContainer);
		
		// Grab corresponding data (if there is any)
		if (position < getCount()) {
			final TaskData task = (TaskData)getItem(position);
			
			if (task != null) {
				// Set view properties
				taskName.setTextSize(textSize);
				taskName.setText(task.title);
				
				taskDueDate.setTextSize(textSize-4);
				
				// Scale due icon
				ViewGroup.LayoutParams lp = taskDueDateIcon.getLayoutParams();
				// A size of 17 or more gives 24, 15 or 16.5 gives 16, and 14 gives 12; these go
				// straight into layout params, so they are pixels.
				int iconSize = textSize>=17 ? 24 : textSize>=15 ? 16 : 12;
				lp.height = iconSize;
				lp.width = iconSize;
				
				taskDueDateIcon.setLayoutParams(lp);
				
				convertView.setTag(task);
				
				// Rows are recycled, so the strikethrough bit is set or cleared on the current
				// flags rather than only added.
				int textFlags = taskName.getPaintFlags();
				int textCol;
				
				// Strikethrough complete tasks
				if (task.completed) {
					textFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
					textCol = Color.BLACK;
				}else{
					textFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
					textCol = Color.WHITE;
				}
				
				taskName.setPaintFlags(textFlags);
				taskName.setTextColor(textCol);
				taskDueDate.setPaintFlags(textFlags);
				taskDueDate.setTextColor(textCol);
				
				// Hide drag icon for non-dragging rows while in drag mode
				if (!draggingTask || task.dragging) {
					convertView.findViewById(R.id.drag_handle).setVisibility(View.VISIBLE);
				}else{
					convertView.findViewById(R.id.drag_handle).setVisibility(View.INVISIBLE);
				}
				
				if(mPrefs.getBoolean("tasksShowDue", true) && (task.dueDate != null) && !task.completed){
					taskDueDateContainer.setVisibility(View.VISIBLE);
					GregorianCalendar curDate = new GregorianCalendar();
					//compare the two dates
					if(task.dueDate.get(Calendar.MONTH) == curDate.get(Calendar.MONTH) && task.dueDate.get(Calendar.DAY_OF_MONTH) == curDate.get(Calendar.DAY_OF_MONTH) && task.dueDate.get(Calendar.YEAR) == curDate.get(Calendar.YEAR)){
						taskDueDate.setText("Today　");
					}else{
						taskDueDate.setText(App.singleton.getDueDateFormatter().format(task.dueDate.getTime())+"　");
					}
				}else{
					taskDueDateContainer.setVisibility(View.GONE);
				}

				// Get the appropriate background for this view
				Drawable taskBg = App.singleton.theme.getTaskBG(task, position);
				container.setBackgroundDrawable(taskBg);
			}
		}
		
		return convertView;
	}
	
	@Override
	public void notifyDataSetChanged(){
		// Synced before the super call so that observers re-reading getCount see the refreshed
		// filtered array.
		sync();
		super.notifyDataSetChanged();
		
		UiAccount.get().saveToCache();
	}
	
	// Ensures this array matches the list's tasks, skipping those being deleted
	public void sync(){
		mData.clear();
		
		for (TaskData task : mList.tasks) {
			if (!task.deleting) {
				mData.add(task);
			}
		}
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int index) {
		return mData.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are positions, so a task's id changes whenever it moves.
		return index;
	}
	
	/**
	 * Finds the task by identity in the full task list, which includes tasks marked deleting, so
	 * the result can differ from the adapter position; returns -1 when the task is absent.
	 */
	public int getPosition(TaskData task) {
		int pos = 0;
		
		for (TaskData _task : mList.tasks) {
			if (_task == task) {
				return pos;
			}
			pos++;
		}
		
		return -1;
	}
}
