/*
 * Shows the UTF-8 text of the /text.txt resource on a full-screen Canvas and lets Up and Down
 * scroll it one line at a time. The constructor reads the text once, and CFont.preprocessText
 * wraps it into a Vector whose last two entries are per-line summaries rather than text. paint
 * hands that Vector and the current startLine to CFont.drawLineSeparatedText, and keyPressed moves
 * startLine within range and asks for a repaint. The Exit command goes to X.quitApp.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: the text of /text.txt, scrolled with Up and Down.
 */
public final class Game extends Canvas implements CommandListener
{
    private final CFont font = new CFont();
    private final Vector lines;
    private int startLine = 0;

    public Game() {
        // MicroEmulator's getDisplay is not thread-safe: make the Display before X's backlight thread asks for it.
        Display.getDisplay(X.singleton);
        // The font must be set before preprocessText, because wrapping measures with it.
        this.font.setFont(Font.getDefaultFont());
        // Layout and paint use the same width, getWidth() - 6, so each wrapped line fits the width
        // it is drawn in.
        this.lines = this.font.preprocessText(readText("/text.txt"), this.getWidth() - 6);
        this.addCommand(new Command("Exit", Command.EXIT, 1));
        this.setCommandListener(this);
    }

    /**
     * Returns the text of a UTF-8 resource.
     */
    private static String readText(final String name) {
        final StringBuffer sb = new StringBuffer();
        try {
            final InputStreamReader reader = new InputStreamReader(Game.class.getResourceAsStream(name), "UTF-8");
            // Reads one char at a time until read returns -1. On IOException the text read so far
            // is returned, so a failed read shows a partial or empty text.
            for (int c = reader.read(); c != -1; c = reader.read()) {
                sb.append((char) c);
            }
            reader.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    protected void paint(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x000000);
        this.font.drawLineSeparatedText(this.lines, this.startLine, 0, 0, this.getWidth() - 6, this.getHeight(), g);
    }

    protected void keyPressed(final int keyCode) {
        final int action = this.getGameAction(keyCode);
        final int step = action == DOWN ? 1 : action == UP ? -1 : 0;
        // The two trailing summary entries are not text lines, hence the -2. Example: 30 entries
        // with room for 10 lines gives lastStart 30 - 2 - 10 = 18.
        final int lastStart = this.lines.size() - 2 - this.getHeight() / Font.getDefaultFont().getHeight();
        // Keeps startLine in 0..lastStart. Math.max is applied last, so a text shorter than the
        // screen, whose lastStart is negative, stays at 0.
        this.startLine = Math.max(0, Math.min(this.startLine + step, lastStart));
        this.repaint();
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            X.quitApp();
        }
    }
}
