/*
 * The MIDlet lifecycle. The first startApp creates the canvas, shows it and runs it on its own
 * thread; pausing opens its pause menu and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pop2MIDlet extends MIDlet {

    static Display display = null;
    static GameCanvas canvas = null;

    public static long lastPauseTime = -1;

    protected void startApp() {
	if (canvas == null) {
	    canvas = new GameCanvas(this);
	    Display.getDisplay(this).setCurrent(canvas);
	    (new Thread(canvas)).start();
	}
    }

    protected void pauseApp() {
	canvas.openPauseMenu();
    }

    protected void destroyApp(boolean unconditional) {
	if (canvas != null) {
	    canvas.shutdown();
	}
    }

}
