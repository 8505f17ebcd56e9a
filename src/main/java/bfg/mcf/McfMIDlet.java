/*
 * MIDlet lifecycle entry point. The first startApp builds a GameCanvas2 and calls start2. Every
 * later startApp, like showScreen and restoreScreen, creates the GameEngine once and makes it the
 * current Displayable, and after that only sends it showNotify. pauseApp and destroyApp reach the
 * engine only once it exists.
 */
package bfg.mcf;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.GameEngine;

public class McfMIDlet extends MIDlet {
	private volatile GameCanvas screen;
	public static int launchCount = 0;
	public void startApp() {
		if (launchCount == 0) {
			GameCanvas2 splash = new GameCanvas2(this, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			splash.start2();
			launchCount++;
		} else {
			showScreen();
		}
	}
	
	public void destroyApp(boolean unconditional) {
		// During the splash there is no engine yet.
		if (screen != null) {
			screen.switchTo(3);
		}
	}
	
	public void pauseApp() {
		if (screen != null) {
			screen.hideNotify();
		}
	}
	
	public void onResume() {
		
	}
	
	public void showScreen() {
		if (screen == null) {
			screen = new GameEngine(this);
			Display.getDisplay(this).setCurrent(screen);
		} else {
			 screen.showNotify();
		}
	}
	
	public void resume() {
		onResume();
	}
	
	public void restoreScreen() {
		showScreen();
	}
}
