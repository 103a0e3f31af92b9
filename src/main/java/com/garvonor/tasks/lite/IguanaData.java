package com.garvonor.tasks.lite;

import java.io.Serializable;
import java.util.List;

/*
  Serializable schema classes
 */

public class IguanaData implements Serializable {

    /**
     * Bumping this makes older caches fail to deserialize.
     */
    private static final long serialVersionUID = 1;

    /**
     * List of lists
     */
    public List<ListData> lists;

    /**
     * Version number
     */
    public int version;

    /**
     * Account name who this data belongs to
     */
    public String account;
}
