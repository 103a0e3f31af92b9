/*
 * Feeds the Firey colour pair into Theme's shared position-graded gradient, which still greys out
 * completed tasks.
 */
package com.garvonor.tasks.lite.themes;

import android.graphics.drawable.Drawable;

import com.garvonor.tasks.lite.TaskData;

public class ThemeFirey extends Theme{
    @Override
    public Drawable getTaskBG(TaskData task, int position) {
        return getTasksBGSimple(task, position, 0xffc11717, 0xff8e0808);
    }
}
