package com.garvonor.tasks.lite;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

// Contains general helper functions
public class Utils {
	private static DisplayMetrics dm;
	
	// Convert density-independent pixels to actual pixels
	public static int dpToPx(int inDp) {
		// Display metrics are read once and cached, so later density changes are not seen.
		if (dm == null) {
			WindowManager wm = (WindowManager)App.singleton.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			dm = new DisplayMetrics();
			display.getMetrics(dm);
		}
		
		return (int)(inDp * dm.density);
	}
	
	public static int colorLerp(int x, int y, float z) {
		// Alpha is shifted without sign, so an alpha of 0x80 or more stays 128 to 255.
		int xa = (x & 0xFF000000) >>> 24;
		int xr = (x & 0x00FF0000) >> 16;
		int xg = (x & 0x0000FF00) >>  8;
		int xb = (x & 0x000000FF);
		
		int ya = (y & 0xFF000000) >>> 24;
		int yr = (y & 0x00FF0000) >> 16;
		int yg = (y & 0x0000FF00) >>  8;
		int yb = (y & 0x000000FF);
		
		// A z of 0 returns x and a z of 1 returns y; halfway between 0x00 and 0xFF gives
		// floor(127.5), that is 127.
		int ia = (int)Math.floor(xa + (ya - xa) * z);
		int ir = (int)Math.floor(xr + (yr - xr) * z);
		int ig = (int)Math.floor(xg + (yg - xg) * z);
		int ib = (int)Math.floor(xb + (yb - xb) * z);
		
		return (ia<<24) + (ir<<16) + (ig<<8) + ib;
	}
	
	public static int findInArray(Object needle, Object[] haystack) {
		int i = 0;
		for (Object o : haystack) {
			// Calls equals on each element, so a null element throws NullPointerException; returns
			// -1 when nothing matches.
			if (o.equals(needle)) {
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
    // Add an item to a list but if the index exceeds the list size, insert it at the last index
    public static void addMax(List list, int position, Object obj) {
    	// When position exceeds the size, the object goes at the end.
    	list.add(list.size() < position ? list.size() : position, obj);
    }
    
    // Retrieve the log. This may include debugging output and other information.
    public static String getLog() {
    	String log = null;
    	
    	Process process = null;
    	try {
    	    process = Runtime.getRuntime().exec("logcat -d");
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
    	
    	if (process != null) {
    	    BufferedReader bufferedReader = new BufferedReader(
    	            new InputStreamReader(process.getInputStream()));
    	    
    	    StringBuilder builder = new StringBuilder();
    	    String line;
    	    try {
    	    	while ((line = bufferedReader.readLine()) != null) {
    	    		builder.append(line);
    	    		builder.append("\n");
    	    	}
    	    	// The result stays null if the process could not start or reading failed.
    	    	log = builder.toString();
    	    } catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			// Also closes the reader's stream.
    			process.destroy();
    		}
    	}
    	
    	return log;
    }
	
	public static class AnimHelpers {
		public static class HideAfter implements Animation.AnimationListener {
			private View mView;
			
			public HideAfter(View inView) {
				mView = inView;
			}
			
			public void onAnimationEnd(Animation animation){
			    // Hiding as the animation ends keeps the view from snapping back once the
			    // animation is cleared.
			    mView.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationStart(Animation animation){}
		}
	}
}
