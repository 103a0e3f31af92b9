/*
 * Picks a colour theme by name through reflection and builds the gradient backgrounds for tasks,
 * lists and accounts. Each subclass supplies only two colours to getTasksBGSimple, which grades
 * them by the position argument. List and account backgrounds reuse that task path at PRIORITY_MAX
 * with a fresh TaskData.
 */
package com.garvonor.tasks.lite.themes;

import android.accounts.Account;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.garvonor.tasks.lite.ListData;
import com.garvonor.tasks.lite.TaskData;
import com.garvonor.tasks.lite.Utils;

public abstract class Theme {
    public static final String DEFAULT = "Sapphire";
    public static final String[] THEME_NAMES = { "Sapphire Blue", "Grassy Green", "Firey Red", "Pure Purple", "Eggplant", "Mono" }; // Pretty names
    /**
     * Each entry is appended to the class-name prefix in get, so it must match a Theme subclass
     * suffix; THEME_NAMES pairs with it by index.
     */
    public static final String[] THEMES = { "Sapphire", "Grassy", "Firey", "Purple", "Eggplant", "Mono"}; // Names (corresponding to classes)
    public static final int PRIORITY_MAX = 3;

    private static final String TAG = "Theme";

    public static Theme get(String name) {
        Theme ret;
        try {
            // "Sapphire" resolves to ThemeSapphire; a missing class or a failed instantiation or
            // access yields Fallback instead of throwing.
            ret = (Theme) Class.forName("com.garvonor.tasks.lite.themes.Theme"+name).newInstance();
        } catch (InstantiationException e) {
            Log.e(TAG, "Failed to instantiate theme "+name);
            e.printStackTrace();
            ret = new Fallback();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Failed to access theme "+name);
            e.printStackTrace();
            ret = new Fallback();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "No such theme as "+name);
            e.printStackTrace();
            ret = new Fallback();
        }
        return ret;
    }

    public Drawable getListBG(ListData list, int position) {
        return getTaskBG(new TaskData(), PRIORITY_MAX); // Default to max priority
    }

    public Drawable getAccountBG(Account account, int position) {
        return getTaskBG(new TaskData(), PRIORITY_MAX); // Default to max priority
    }

    public abstract Drawable getTaskBG(TaskData task, int position);

    Drawable getTasksBGSimple(TaskData task, int position, int baseColor, int gradientColor) {
        Drawable bg;

        if (task != null && task.completed) bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xffababab, 0xffbdbdbd});
        else {
            // Worked: position 0 gives start 0.8 and end 0.8-1/3+0.1 ≈ 0.567; position 2 gives
            // start ≈ 0.133, while end clamps to 0 and then becomes 0.1, as it also does at
            // PRIORITY_MAX.
            float start = Math.max(0.0f, 0.8f - ((float)position / PRIORITY_MAX));
            float end = Math.max(0.f, 0.8f - ((float)(position+1)/PRIORITY_MAX));
            end = Math.min(end+0.1f, 1.0f);
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Utils.colorLerp(baseColor, gradientColor, start),
                Utils.colorLerp(baseColor, gradientColor, end)
            });
        }
        return bg;
    }

    public static class Fallback extends ThemeSapphire{}
}
