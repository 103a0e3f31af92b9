/*
 * Serializable model of one task that copies its fields from a Tasks API Task and can give itself
 * a random local id.
 */
package com.garvonor.tasks.lite;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

public class TaskData implements Serializable {
	private static final long serialVersionUID = 5L;
	public ListData list;
	public boolean completed, deleting;
	public Calendar dueDate;
	/**
	 * Transient, so drag state is not serialized and reads back as false.
	 */
	public transient boolean dragging = false;
	public String title, id, notes, localId;
	
	public final static String STATUS_NORMAL = "needsAction";
	public final static String STATUS_COMPLETED = "completed";
	
	public void generateId() {
		// An existing localId is kept, so repeated calls never change it.
		if(localId == null) {
			localId = UUID.randomUUID().toString();
		}
	}
	
	/**
	 * Only the server-backed fields are overwritten; list, deleting and localId keep their values.
	 */
	public void fromObject(Task newData) {
		id = newData.getId();
		title = newData.getTitle();
		completed = newData.getStatus().equals(STATUS_COMPLETED);
		notes = newData.getNotes();
		if(newData.getDue() != null) {
			DateTime due = newData.getDue();
			// The due timestamp's milliseconds are placed in a GMT calendar.
			dueDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			dueDate.setTimeInMillis(due.getValue());
		} else {
			// A due date removed on the server is removed here too.
			dueDate = null;
		}
	}
}
