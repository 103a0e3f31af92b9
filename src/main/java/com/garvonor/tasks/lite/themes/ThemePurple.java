/*
 * Hands the Purple colour pair to Theme's shared gradient, graded by position, with completed
 * tasks shown grey.
 */
package com.garvonor.tasks.lite.themes;

import android.graphics.drawable.Drawable;

import com.garvonor.tasks.lite.TaskData;

public class ThemePurple extends Theme {
    @Override
    public Drawable getTaskBG(TaskData task, int position) {
        return getTasksBGSimple(task, position, 0xffd5199e, 0xff830f61);
    }
}
