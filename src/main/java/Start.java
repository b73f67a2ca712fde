/*
 * Creates the host canvas at construction and shows it when the platform starts the application.
 * It keeps the display, canvas and MIDlet in static fields, and exit clears the display before
 * telling the platform it is done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 */
public final class Start extends MIDlet {

    protected static Display display;
    protected static Canvas canvas;
    protected static MIDlet midlet;

    public Start() {
        midlet = this;
        display = Display.getDisplay(this);
        try {
            // A failure here is swallowed, leaving canvas null for startApp.
            canvas = new MidletHost(this);
        } catch (Exception ioe) {
        }
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    public void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
