/*
 * MIDlet entry point: the game screen is built once in the constructor, and each startApp shows it
 * and calls its startThread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpaceTaxi extends MIDlet {

    private GameScreen screen = null;

    public SpaceTaxi() {
        screen = new GameScreen(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
