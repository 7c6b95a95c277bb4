/*
 * Runs the MIDlet: the first startApp creates the Game screen and a backlight thread, and every
 * startApp shows that screen. quitApp destroys the MIDlet and clears the singleton.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet
{
    static X singleton;
    private static Game game = null;

    public X() {
        X.singleton = this;
    }

    public void startApp() {
        // The null check keeps a later startApp from creating a second Game or thread.
        if (X.game == null) {
            X.game = new Game();
            new LightThread().start();
        }
        Display.getDisplay(X.singleton).setCurrent(X.game);
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
    }

    static void quitApp() {
        X.singleton.destroyApp(true);
        X.singleton.notifyDestroyed();
        X.singleton = null;
    }

    /**
     * Keeps the backlight on by flashing it periodically.
     */
    final class LightThread extends Thread
    {
        public final void run() {
            while (true) {
                // A 10-second flash renewed every 5 seconds keeps the light on with no gap.
                Display.getDisplay(X.singleton).flashBacklight(10000);
                try {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
