/*
 * Starts the MIDlet X in a headless MicroEmulator before each test and drives its current Canvas
 * through DisplayAccess, as the phone would. Key presses and commands go into the display.
 * handleEvents then waits on callSerially until the display's queue has drained, so the following
 * paint shows the result. Pixels are compared whole or counted as dark per line band, using the
 * default font's height to find each line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet X in MicroEmulator and drives its screen as the phone does.
 */
public class GameTest
{
    private MIDlet midlet;
    private DisplayAccess display;
    private Canvas game;

    @Before
    public void start() throws InterruptedException {
        Headless.main(new String[] {"X"});
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        // The current displayable is read only after the startup events are handled.
        this.handleEvents();
        this.game = (Canvas) this.display.getCurrent();
    }

    /** Paints the screen and returns its pixels. */
    private int[] paint() {
        final int width = this.game.getWidth();
        final Image image = Image.createImage(width, this.game.getHeight());
        // The display paints the current Canvas into an offscreen image of the Canvas's size.
        this.display.paint(image.getGraphics());
        final int[] rgb = new int[width * image.getHeight()];
        image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());
        return rgb;
    }

    /** Presses the key of a game action and waits until the MIDlet has handled it. */
    private void press(final int action) throws InterruptedException {
        this.display.keyPressed(this.game.getKeyCode(action));
        this.handleEvents();
    }

    /** Waits until the MIDlet's display has handled the events given to it so far. */
    private void handleEvents() throws InterruptedException {
        final CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs the countdown after the events queued before it. The 5-second wait
        // fails the test if that never happens.
        Display.getDisplay(this.midlet).callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    private static int darkPixels(final int[] rgb, final int from, final int to) {
        int count = 0;
        for (int i = from; i < to; ++i) {
            // Uses the same dark threshold as CFontTest: blue below 0x80, over the pixels from
            // index from up to but not including to.
            if ((rgb[i] & 0xFF) < 0x80) {
                ++count;
            }
        }
        return count;
    }

    @Test
    public void startShowsTheTextOnTheGameScreen() {
        assertEquals("Game", this.game.getClass().getName());
        final int lineHeight = Font.getDefaultFont().getHeight();
        assertTrue(darkPixels(this.paint(), 0, this.game.getWidth() * lineHeight) > 0);
    }

    @Test
    public void upAndDownScrollByOneLineAndStopAtBothEnds() throws InterruptedException {
        // row is the number of pixels in one line's band across the whole screen width.
        final int row = this.game.getWidth() * Font.getDefaultFont().getHeight();
        final int linesThatFit = this.game.getHeight() / Font.getDefaultFont().getHeight();
        final int[] top = this.paint();
        this.press(Canvas.UP);
        // Up at the top does not move the text.
        assertArrayEquals(top, this.paint());
        this.press(Canvas.DOWN);
        final int[] second = this.paint();
        assertFalse(Arrays.equals(top, second));
        assertArrayEquals(Arrays.copyOfRange(top, row, linesThatFit * row), Arrays.copyOfRange(second, 0, (linesThatFit - 1) * row));
        for (int i = 0; i < 100; ++i) {
            this.press(Canvas.DOWN);
        }
        final int[] end = this.paint();
        // After many Downs, the last full line on screen still holds text.
        assertTrue(darkPixels(end, (linesThatFit - 1) * row, linesThatFit * row) > 0);
        this.press(Canvas.DOWN);
        assertArrayEquals(end, this.paint());
    }

    @Test
    public void exitEndsTheMIDlet() {
        assertTrue(MIDletBridge.getMIDletContext(this.midlet) != null);
        this.display.commandAction(new Command("Exit", Command.EXIT, 1), this.game);
        // The MIDlet's context is null once Exit has ended it.
        assertNull(MIDletBridge.getMIDletContext(this.midlet));
    }
}
