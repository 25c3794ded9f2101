/*
 * Application entry point that creates the GameCanvas on first start, then forwards pause and
 * resume to its hideNotify and showNotify; quit stops the tick timer before ending.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public Midlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        if (canvas != null) {
            canvas.stopTimer();
        }
        canvas.self = null;
        canvas = null;
        instance = null;
        notifyDestroyed();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() {
        // No current displayable means a first start; otherwise this is a resume after pauseApp.
        if (Display.getDisplay(this).getCurrent() == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startTimer();
        } else {
            canvas.showNotify();
        }
    }

    public static Midlet instance;
    public GameCanvas canvas;
}
