/*
 * Walks through six tutorial images, one single tap at a time. The gesture detector built in
 * onCreate receives each touch the activity handles, and its single-tap callback advances mTutImg
 * and swaps the shown image. A tap on the last image opens ListsActivity and finishes this
 * activity, so pressing back does not return to the tutorial.
 */
package com.garvonor.tasks.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TutorialActivity extends Activity {
	
	private static final int[] TUTORIAL_IMAGES = {
		R.drawable.addnewtask,
		R.drawable.completetask,
		R.drawable.deletetasks,
		R.drawable.editatask,
		R.drawable.clearcompleted,
		R.drawable.draganddrop
	};
    private GestureDetector mGestureDetector;
    private ImageView mImgView;
    /**
     * Index into TUTORIAL_IMAGES of the image now shown, from 0 to 5.
     */
    private int mTutImg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tutorial);
		
		setTitle(R.string.tutorialTitle);
        mGestureDetector = new GestureDetector(this,new GestureDetector.OnGestureListener() {
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	// With six images, taps at indexes 0 to 4 move to the next image, and a tap at
            	// index 5 leaves the tutorial.
            	if(mTutImg < TUTORIAL_IMAGES.length - 1){
            		mTutImg++;
            		mImgView.setImageResource(TUTORIAL_IMAGES[mTutImg]);
            	}else{
                    startActivity(new Intent(TutorialActivity.this, ListsActivity.class));
                    finish();
            	}
                return true;
            }
            
            @Override
            public void onShowPress(MotionEvent e) {
            }
            
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
                return false;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {  
            }

            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
                return false;
            }
            
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });
        // Start at the first tutorial image
        mTutImg = 0;
        mImgView = (ImageView) findViewById(R.id.tutorialImage);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Touches the detector does not consume fall through to the Activity's default handling.
	    return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

}
