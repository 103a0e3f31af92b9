/*
 * Serializable task list, with a server id, a device-local id and its tasks; generateId gives the
 * local id a random value once.
 */
package com.garvonor.tasks.lite;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class ListData implements Serializable {

    private static final long serialVersionUID = 5;

    public String id;

    public String localId;

    public List<TaskData> tasks;

    public String title;

    /**
     * Set while this list is being deleted; not serialized.
     */
    public transient boolean deleting;

    /**
     * Keeps any existing localId, so repeated calls never change it.
     */
    public void generateId() {
        if(localId == null) {
            localId = UUID.randomUUID().toString();
        }
    }
}
