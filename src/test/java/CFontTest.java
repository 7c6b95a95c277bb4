/*
 * Checks CFont's layout and drawing under a headless MicroEmulator. Layout is checked on the
 * Vector that preprocessText returns: wrapped lines, then one string of per-line space counts and
 * one of per-line tag widths. Drawing is checked by rendering into a 100-pixel-wide image four
 * default-font lines high and comparing pixels or finding the leftmost dark column.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Lays texts out and draws them with MicroEmulator's default font.
 */
public class CFontTest
{
    @BeforeClass
    public static void setUpDevice() {
        // Runs once for the class so that Font and Image calls have an emulated device behind
        // them.
        Headless.main(new String[] {"X"});
    }

    private static CFont cfont() {
        final CFont cfont = new CFont();
        cfont.setFont(Font.getDefaultFont());
        return cfont;
    }

    private static Vector layout(final String text, final int width) {
        return cfont().preprocessText(text, width);
    }

    /** Draws the lines from startLine into an area of the given lines' height and returns the pixels of four lines. */
    private static int[] draw(final CFont cfont, final Vector lines, final int startLine, final int areaLines) {
        final int height = Font.getDefaultFont().getHeight();
        final Image image = Image.createImage(100, 4 * height);
        // The area height, areaLines lines, limits how many lines are drawn. The image always
        // holds four lines, so rows below the area stay blank.
        cfont.drawLineSeparatedText(lines, startLine, 0, 0, 100, areaLines * height, image.getGraphics());
        final int[] rgb = new int[100 * 4 * height];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 4 * height);
        return rgb;
    }

    private static int leftmostDarkColumn(final int[] rgb) {
        int left = 100;
        for (int i = 0; i < rgb.length; ++i) {
            // A pixel counts as dark when its low byte, the blue channel, is below 0x80. Black
            // text qualifies and the white background does not.
            if ((rgb[i] & 0xFF) < 0x80) {
                // Rows are 100 pixels wide, so i % 100 is the column. If no pixel is dark, 100 is
                // returned.
                left = Math.min(left, i % 100);
            }
        }
        return left;
    }

    @Test
    public void wordsWrapToTheWidthAndEachLineRecordsItsSpaces() {
        final String text = "one two three four five six seven eight nine ten";
        final Vector lines = layout(text, 60);
        final StringBuffer joined = new StringBuffer();
        final StringBuffer spaces = new StringBuffer();
        final StringBuffer tags = new StringBuffer();
        // The last two entries are the summaries, so only size() - 2 entries are text lines.
        for (int i = 0; i < lines.size() - 2; ++i) {
            final String line = (String) lines.elementAt(i);
            assertTrue(line, Font.getDefaultFont().stringWidth(line) <= 60);
            joined.append(line);
            // Counts the spaces inside the trimmed line. "one two " trims to "one two", which
            // gives 1.
            spaces.append(' ').append(line.trim().length() - line.trim().replace(" ", "").length());
            tags.append(" 0");
        }
        assertTrue(lines.size() - 2 > 1);
        // Joining the lines with no separator gives back the text, so each wrapped line keeps its
        // trailing space.
        assertEquals(text, joined.toString());
        assertEquals(spaces.toString(), lines.elementAt(lines.size() - 2));
        assertEquals(tags.toString(), lines.elementAt(lines.size() - 1));
    }

    @Test
    public void newlinesBreakLinesAndAFinalNewlineAddsNoLine() {
        // An empty line between two newlines is kept, and "b c" records one space.
        assertEquals(Arrays.asList("a", "", "b c", " 0 0 1", " 0 0 0"), layout("a\n\nb c", 100));
        assertEquals(Arrays.asList("a", "b", "c", " 0 0 0", " 0 0 0"), layout("a\nb\nc\n", 100));
    }

    @Test
    public void eachTextIsLaidOutAfreshAndAnEmptyOneHasNoLines() {
        final CFont cfont = cfont();
        final Vector first = cfont.preprocessText("a b", 100);
        assertEquals(Arrays.asList("c", " 0", " 0"), cfont.preprocessText("c", 100));
        // Laying out "c" left the earlier Vector as it was, so each call returns a separate
        // Vector.
        assertEquals(Arrays.asList("a b", " 1", " 0"), first);
        final Vector empty = cfont.preprocessText("", 100);
        assertEquals(Arrays.asList("", ""), empty);
        // A Vector holding only two empty summaries draws nothing, so the leftmost dark column
        // stays 100.
        assertEquals(100, leftmostDarkColumn(draw(cfont, empty, 0, 2)));
    }

    @Test
    public void tagWidthsAreLeftOutOfTheLineWidth() {
        final Font font = Font.getDefaultFont();
        final String text = "~bab~b ~ucd~u ~dx~d ~ly~l ~cFF0000FFz";
        // Expected tag width: each paired tag ~b, ~u, ~d and ~l counted twice, plus ~c and its
        // eight characters.
        final int tagWidth = 2 * (font.stringWidth("~b") + font.stringWidth("~u") + font.stringWidth("~d") + font.stringWidth("~l"))
            + font.stringWidth("~c") + font.stringWidth("FF0000FF");
        // The line fits in exactly the width of its visible text "ab cd x y z". The summaries show
        // its 4 spaces and its tag width.
        assertEquals(Arrays.asList(text, " 4", " " + tagWidth), layout(text, font.stringWidth("ab cd x y z")));
        // One pixel narrower, the text wraps into more than one line.
        assertTrue(layout(text, font.stringWidth("ab cd x y z") - 1).size() > 3);
    }

    @Test
    public void pictureTagsAreRemoved() {
        // The whole picture tag, with its digits, is removed from the line, and no tag width is
        // recorded.
        assertEquals(Arrays.asList("see here", " 1", " 0"), layout("see ~p00010here", 100));
    }

    @Test
    public void onlyTheLinesThatFitAreDrawnFromTheStartLine() {
        final int[] drawn = draw(cfont(), layout("a\nb\nc\nd", 100), 1, 2);
        assertArrayEquals(draw(cfont(), layout("b\nc", 100), 0, 2), drawn);
        assertTrue(leftmostDarkColumn(drawn) < 100);
        final Vector lines = layout("a\nb", 100);
        assertArrayEquals(draw(cfont(), lines, 0, 3), draw(cfont(), lines, 1, 3));
    }

    @Test
    public void linesAreDrawnInTheFontTheyAreLaidOutIn() {
        final CFont cfont = new CFont();
        cfont.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        final Vector lines = cfont.preprocessText("ab", 100);
        // The same lines drawn by a CFont with the large bold font differ from the default-font
        // drawing, so drawing uses the CFont's own font.
        assertFalse(Arrays.equals(draw(cfont(), lines, 0, 2), draw(cfont, lines, 0, 2)));
    }

    @Test
    public void centeringMovesAShortLineRight() {
        final CFont cfont = cfont();
        final Vector lines = cfont.preprocessText("ab", 100);
        final int left = leftmostDarkColumn(draw(cfont, lines, 0, 1));
        cfont.bCentering = true;
        // With bCentering set, "ab" moves more than 10 pixels right in the 100-pixel area.
        assertTrue(leftmostDarkColumn(draw(cfont, lines, 0, 1)) > left + 10);
    }
}
