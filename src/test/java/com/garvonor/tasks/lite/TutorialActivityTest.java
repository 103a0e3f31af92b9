/*
 * Robolectric test of the tutorial: each tap shows the next picture, and the tap after the last
 * one opens the lists screen and finishes the tutorial.
 */
package com.garvonor.tasks.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;

public class TutorialActivityTest extends AppTestBase {

	@Test
	public void eachTapShowsNextPictureThenTheLists() {
		TutorialActivity tutorial = launch(TutorialActivity.class, null);
		ImageView image = (ImageView) tutorial.findViewById(R.id.tutorialImage);
		assertEquals(R.drawable.addnewtask, shadowOf(image.getDrawable()).getCreatedFromResId());

		// Five taps go from the first picture to the last without leaving.
		for (int i = 0; i < 5; i++) {
			tap(tutorial);
		}
		assertEquals(R.drawable.draganddrop, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertNull(shadowOf(App.singleton).getNextStartedActivity());

		tap(tutorial);
		assertEquals(ListsActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	private static void tap(TutorialActivity tutorial) {
		// A tap is a down and an up at the same point, 50 ms apart, sent straight to the activity.
		long t = SystemClock.uptimeMillis();
		tutorial.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		tutorial.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}
}
