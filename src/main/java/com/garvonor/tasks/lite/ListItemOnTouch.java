/*
 * Press highlight for any view with a background: a color filter on press is cleared on release or
 * cancel.
 */
package com.garvonor.tasks.lite;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

public class ListItemOnTouch implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                view.getBackground().setColorFilter(0xCCFFFFFF, PorterDuff.Mode.MULTIPLY);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                view.getBackground().clearColorFilter();
                break;
            }
        }

        // Returning false leaves the event unconsumed, so click listeners on the same view still
        // fire.
        return false;
    }
}
