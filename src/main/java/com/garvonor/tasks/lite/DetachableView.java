/*
 * Lifts a view out of its layout as a bitmap snapshot drawn in a separate full-screen overlay
 * window, so the snapshot can be animated up and down while the real view stays invisible. detach
 * takes the snapshot, places it at the view's on-screen y and hides the original. snap, move and
 * moveThenReattach reposition it with translate animations of zero or 250 ms. Each records the
 * target in mLastMoveY, so the next animation starts from there. reattach optionally slides back
 * to the original's current place, shows the original and removes the overlay. snap, move and
 * reattach use the snapshot, so detach must run first.
 */
package com.garvonor.tasks.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DetachableView {
    /**
     * Milliseconds for move, moveThenReattach and the animated reattach.
     */
    private static final int      ANIMATION_SPEED      = 250;

    private Context               mContext;
    private View                  mOriginalView;
    private LinearLayout          mOverlay;
    private LayoutParams          mLayoutParams;
    /**
     * Screen y at which the snapshot is drawn, and where the next animation starts.
     */
    private int                   mLastMoveY;
    private ImageView             mDetachedView;

    public DetachableView(Context context, View view) {
        mContext = context;
        mOriginalView = view;
    }
    
    // Call this if your original view will have to be recreated
    public void updateView(View updated) {
        mOriginalView = updated;
    }
    
    // Call this if your original view has been recreated and refuses to be looming about underneath
    public void updateViewAndResnapshot(View updated) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mOriginalView = updated;
        // Removes the overlay directly and nulls it, so the detach below skips its own kill and
        // snapshots the updated view.
        wm.removeView(mOverlay);
        mOverlay = null;
        // detach() sets the tracked y to the view's own place, so the dragged y is kept first.
        int lastMoveY = mLastMoveY;
        detach();
        // snap puts the new snapshot back at the dragged y saved before detach reset it.
        snap(0, lastMoveY);
    }

    public void detach() {
        detach(true);
    }
    
    // Call from the UI thread to start detaching the view
    public void detach(boolean onTop) {
        // A second detach replaces the earlier overlay rather than stacking another.
        if(mOverlay != null) {
            kill();
        }

        mOriginalView.buildDrawingCache();
        // The bitmap is copied before the drawing cache is destroyed, so the snapshot outlives the
        // cache.
        Bitmap bp = Bitmap.createBitmap(mOriginalView.getDrawingCache());
        mOriginalView.destroyDrawingCache();

        mLayoutParams = new LayoutParams();
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.width = LayoutParams.MATCH_PARENT;
        mLayoutParams.height = LayoutParams.MATCH_PARENT;
        // Not focusable and not touchable, so input passes to the app below; the overlay only
        // displays.
        mLayoutParams.flags = 
            LayoutParams.FLAG_NOT_FOCUSABLE 
                | LayoutParams.FLAG_NOT_TOUCHABLE
                | LayoutParams.FLAG_KEEP_SCREEN_ON 
                | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;

        // onTop picks a system overlay window type; otherwise an application panel is used.
        if(onTop) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        }

        mOverlay = new LinearLayout(mContext);
        mDetachedView = new ImageView(mContext);
        mDetachedView.setImageBitmap(bp);

        mOverlay.addView(mDetachedView);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mOverlay, mLayoutParams);

        // The overlay is anchored top-left at full screen size, so translating the snapshot by the
        // view's screen y draws it over the view.
        int[] loc = new int[2];
        mOriginalView.getLocationOnScreen(loc);
        mLastMoveY = loc[1];

        Animation anim = new TranslateAnimation(0, 0, mLastMoveY, mLastMoveY); // Instantly snap to where the clone started
        anim.setFillAfter(true);
        anim.setDuration(0);

        mDetachedView.startAnimation(anim);

        final View originalView = mOriginalView; // So the Runnable compiles
        // Hiding the original is posted, so it happens on a later pass of the UI queue after the
        // overlay has been added.
        originalView.post(new Runnable() {
            @Override
            public void run() {
                originalView.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Call from the UI thread to have the detached view killed
    public void kill() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if(mOverlay != null) {
            wm.removeView(mOverlay);
            mOverlay = null;
        }
    }

    /**
     * Places the snapshot at y at once with a zero-length animation and makes y the start of the
     * next move.
     */
    public void snap(int x, int y) {
        Animation anim = new TranslateAnimation(0, 0, y, y);
        anim.setFillAfter(true);
        anim.setDuration(0);

        mDetachedView.clearAnimation(); // Absolutely necessary
        mDetachedView.startAnimation(anim);

        mLastMoveY = y;
    }

    /**
     * E.g. with mLastMoveY 300, move(0, 420) slides from 300 to 420 over 250 ms. mLastMoveY
     * becomes 420 at once, so a move issued mid-slide starts from 420.
     */
    public void move(int x, int y) {
        Animation anim = new TranslateAnimation(0, 0, mLastMoveY, y);
        anim.setFillAfter(true);
        anim.setDuration(ANIMATION_SPEED);

        mDetachedView.clearAnimation(); // Absolutely necessary
        mDetachedView.startAnimation(anim);

        mLastMoveY = y;
    }

    /**
     * Same slide as move, with reattach started when the slide ends.
     */
    public void moveThenReattach(int x, int y, final boolean animateDisappear) {
        Animation anim = new TranslateAnimation(0, 0, mLastMoveY, y);
        anim.setFillAfter(true);
        anim.setDuration(ANIMATION_SPEED);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                reattach(animateDisappear);
            }
        });

        mDetachedView.clearAnimation(); // Absolutely necessary
        mDetachedView.startAnimation(anim);

        mLastMoveY = y;
    }

    public void reattach(final boolean animateDisappear) {
        int[] loc = new int[2];
        // The original's position is read at call time, so if the layout has shifted, the snapshot
        // slides to the view's new place.
        mOriginalView.getLocationOnScreen(loc);

        if(animateDisappear) {
            Animation anim = new TranslateAnimation(0, 0, mLastMoveY, loc[1]);
            anim.setFillAfter(true);
            anim.setDuration(ANIMATION_SPEED);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The original is made visible first, and kill is posted, so the overlay is
                    // removed on a later pass of the UI queue.
                    mOriginalView.setVisibility(View.VISIBLE);

                    mOriginalView.post(new Runnable() {
                        @Override
                        public void run() {
                            kill();
                        }
                    });
                }
            });

            mDetachedView.clearAnimation(); // Absolutely necessary
            mDetachedView.startAnimation(anim);
        }else {
            mOriginalView.setVisibility(View.VISIBLE);

            mOriginalView.post(new Runnable() {
                @Override
                public void run() {
                    kill();
                }
            });
        }
    }
}
