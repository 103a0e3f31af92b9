/*
 * Shows a brief message bar with an undo button at the bottom of the screen, added straight to the
 * WindowManager rather than to an activity layout. One instance is shown at a time: the static
 * sCurrentBread holds the active one, and show hides the previous one before taking its place.
 * show fades the bar in and schedules an unforced hide; hide fades it out and then calls kill,
 * which removes the window and reports onHidden. The view and container exist only after show, so
 * hide and kill need show to have run first.
 */
package com.garvonor.tasks.lite;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Bread {
    /**
     * Milliseconds for the fade-in and the unforced fade-out; a forced hide uses 166 instead.
     */
    private static final long FADE_DURATION = 250;

    public interface BreadListener {
        public void onShown(Bread instance);
        public void onHidden(Bread instance);
        public void onUndo(Bread instance);
    }

    private WindowManager mWM;
    private LinearLayout mContainer;

    private String mMsg;
    /**
     * mShowing blocks a repeated show during the fade-in, mHiding blocks a second fade-out once
     * one has begun, and mDisposed makes kill take effect only once.
     */
    private boolean mShowing = false, mHiding = false, mDisposed = false;
    private View mView;
    private Context mContext;
    private BreadListener mBreadListener;

    /**
     * Static, so it is shared by every instance and marks the bar currently on screen.
     */
    private static Bread sCurrentBread;

    public Bread(Context context, String message) {
        mContext = context;
        mMsg = message;

        mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // A no-op listener is installed by default, so the callbacks are called without null
        // checks.
        mBreadListener = new BreadListener() {
            @Override
            public void onHidden(Bread instance) {}
            @Override
            public void onShown(Bread instance) {}
            @Override
            public void onUndo(Bread instance) {}
        };
    }
    public Bread(Context context, int message) {
        this(context, context.getString(message));
    }

    /**
     * Returns this so calls chain, e.g. new Bread(ctx, msg).setBreadListener(l).show(3000).
     */
    public Bread setBreadListener(BreadListener l) {
        mBreadListener = l;
        return this;
    }

    public void show(final int duration) {
        if(mShowing) return;

        // hide() is a forced hide, so the previous bar fades out over 166 ms while this one
        // appears.
        if(sCurrentBread != null) sCurrentBread.hide();
        sCurrentBread = this;

        mShowing = true;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.bread, null);
        mContainer = new LinearLayout(mContext);

        LayoutParams lp = new LayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the bar reach the windows behind it.
        lp.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.format = PixelFormat.TRANSLUCENT;

        TextView message = (TextView) mView.findViewById(R.id.message);
        message.setText(mMsg);

        Button undo = (Button) mView.findViewById(R.id.undo);
        undo.setOnTouchListener(new ListItemOnTouch());
        undo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBreadListener.onUndo(Bread.this);
            }
        });

        mContainer.addView(mView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The wrapper container, not mView, is the window, and kill removes that same container.
        mWM.addView(mContainer, lp);
        //Hide after timeout
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hide(false);
            }
        }, duration);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(FADE_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // mShowing is cleared when the fade-in ends, not when the bar is removed.
                mShowing = false;
                mBreadListener.onShown(Bread.this);
            }
        });
        mView.startAnimation(anim);
    }

    /**
     * Start the fade out animation of this bread, unless `kill(true)` is called during the fade out animation.
     */
    public void hide() {
        hide(true);
    }

    /**
     * Fade out this bread and kill it afterwards; a forced hide uses a shorter fade.
     */
    public void hide(boolean forced) {
        // mHiding is set only when the fade-out animation starts, not at this call.
        if(mHiding) return;

        AlphaAnimation anim = new AlphaAnimation(1, 0);
        // Fill-after keeps the view transparent after the fade until kill removes the window.
        anim.setFillAfter(true);
        anim.setDuration(forced ? 166 : FADE_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                mHiding = true;
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                kill(true);
            }
        });

        mView.startAnimation(anim);
    }

    /**
     * Only the first call removes the window and fires onHidden. The static slot is cleared only
     * if it still points here, so a newer bar that replaced this one stays current.
     */
    public void kill(boolean event) {
        if(mDisposed) return;

        mHiding = false;
        mWM.removeView(mContainer);
        mDisposed = true;
        mBreadListener.onHidden(this);
        if(sCurrentBread == this) sCurrentBread = null;
    }

    /**
     * Removes the active bar at once, with no fade.
     */
    public static void killCurrent(boolean event) {
        if(sCurrentBread != null) {
            sCurrentBread.kill(event);
        }
    }
}
