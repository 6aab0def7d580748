/*
 * Passes paint and key callbacks from the display to the current BaseScreen, and calls that
 * screen's onUpdate on a java.util.Timer thread at a fixed rate. setScreen cancels any running
 * timer before it swaps screens. It starts a new timer only when the new screen's scrollY is
 * positive, and uses scrollY as both the first delay and the period in milliseconds. resetTimer
 * starts the timer again for the same screen.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that forwards paint and key events to the current BaseScreen and drives its periodic onUpdate
 * through a Timer when the screen's scrollY is positive.
 */
public final class MainCanvas extends Canvas {	
	public BaseScreen screen;
    public Timer timer;     
    private boolean painting;
	
    public MainCanvas() {
    	 // Full-screen mode gives the screen the whole display, with no title or ticker area.
    	 setFullScreenMode(true);
    }

    public final void paint(Graphics g) {    	
    	if (null != screen && !painting) {
        	try {
    			// Anything the screen's paint throws is swallowed here, so paint never throws back
    			// into the display thread.
    			screen.paint(g);    			
        	} catch (Throwable ex) {
    		} finally {
    			painting = false;
        	}
    	}
    }

    public final void keyPressed(int key) {
    	// This library call runs on every key press before the screen receives the key.
    	MobileClient.releaseEngine();
    	if (null != screen) {
			screen.onKeyPressed(key);
		}		
    }
    
    public final void keyRepeated(int key) {
    	if (null != screen) {
			screen.onKeyReleased(key);
		}		
    }
    
    public final void sizeChanged(int w, int h) {    	
    }
 
    public final synchronized void setScreen(final BaseScreen screen) {
        if (null != timer) {
        	// Cancelling first keeps at most one timer calling onUpdate, and a screen with scrollY
        	// of zero or less ends up with no timer.
        	timer.cancel(); 
        	timer = null;     	
        }
    	this.screen = screen;
        if (null != this.screen && this.screen.scrollY > 0) {
            timer = new Timer();
            // With scrollY of 50, onUpdate runs first after 50 ms and then every 50 ms, on the
            // Timer's thread rather than the display thread.
            timer.schedule(new TimerTask() {
                public final void run() {
                	screen.onUpdate();
                }
            }, this.screen.scrollY, this.screen.scrollY);        
        }    	
    }
    
    /**
     * With stop false, a running timer is left alone and only a missing one is started; with stop
     * true, the timer is always rebuilt when scrollY is positive.
     */
    public final void resetTimer(boolean stop) {
        if (stop && null != timer) {
        	timer.cancel();
        	timer = null;
        }
        
        if (null == timer && null != screen && screen.scrollY > 0) {
            // the task keeps the screen it was scheduled for
            final BaseScreen current = screen;
            timer = new Timer();    
            timer.schedule(new TimerTask() {
                public final void run() {
                	current.onUpdate();
                }
            }, screen.scrollY, screen.scrollY);                    	        	
        }
    }
    
}
