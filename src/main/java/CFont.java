/*
 * Wraps text into lines that fit a pixel width, then draws those lines, optionally centered.
 * preprocessText splits the input at spaces and newlines and measures each candidate line with the
 * active font, subtracting the width of "~" tag markers and removing picture tags. It returns a
 * Vector of line strings followed by two strings of space-separated numbers: a space count and a
 * tag width for each line. drawLineSeparatedText takes that Vector, reads the tag widths back
 * through getIntFromString, and draws the visible lines top to bottom. setFont must be called
 * before either method, because both read the font's height directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CFont
{
    private Font fntActiveFont;
    private Image imgActiveFontImage;
    private Vector vecLineSepStr;
    /**
     * Last buffer content that still fit the width; it is emitted when the next word overflows.
     */
    private String sHlpString;
    /**
     * Text gathered for the line being built, including each word's trailing delimiter until the
     * line is emitted.
     */
    private StringBuffer sbStr = new StringBuffer();
    /**
     * sbSpaces and sbTags each get one " n" entry per emitted line, in line order, so entry i
     * matches line i.
     */
    private StringBuffer sbSpaces = new StringBuffer();
    private StringBuffer sbTags = new StringBuffer();
    /**
     * Scratch buffer for compactPictureTags, reset on every call.
     */
    private StringBuffer fixedSB = new StringBuffer();
    private int iLinesOnScreen;
    private int screenWidth;
    private Vector vecDefColor;
    private boolean bTags = false;
    public boolean bCentering;
    /**
     * For each emitted line, vecIsImage gets "1" when bImgInLine is set and "0" otherwise, and
     * vecImageH always gets "0".
     */
    private Vector vecImageH;
    private Vector vecIsImage;
    private boolean bImgInLine = false;

    public CFont() {
        imgActiveFontImage = null;
        fntActiveFont = null;
        bTags = false;
        vecLineSepStr = new Vector();
        vecDefColor = new Vector();
        vecImageH = new Vector();
        vecIsImage = new Vector();
    }

    public final void setFont(final Font font) {
        this.imgActiveFontImage = null;
        this.fntActiveFont = font;
    }

    /**
     * Returns -1 instead of a width when no font is set.
     */
    private int stringWidth(final String s) {
        if (this.fntActiveFont != null) {
            return this.fntActiveFont.stringWidth(s);
        }
        return -1;
    }

    /**
     * Returns the index-th space separated number of a string that starts with a space.
     */
    private static int getIntFromString(final String s, final int index) {
        // Each pass advances to the next space. For " 5 12 0" with index 1, the loop stops with
        // start=2 and end=5 and parses "12". For the last number, end is -1, so the rest of the
        // string is parsed.
        int start = 0;
        int from = 0;
        int end = 0;
        int count = 0;
        while (count <= index) {
            start = s.indexOf(" ", from);
            end = s.indexOf(" ", start + 1);
            ++count;
            from = end;
        }
        int value;
        if (end != -1) {
            value = Integer.parseInt(s.substring(start + 1, end));
        }
        else {
            value = Integer.parseInt(s.substring(start + 1, s.length()));
        }
        return value;
    }

    private static void drawString(final String s, final int x, final int y, final Graphics graphics) {
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Greedy wrapper that returns a new Vector on each call, so earlier results stay intact. The
     * lines come first and the spaces and tag-width strings are the last two elements; empty input
     * yields only those two, both empty.
     */
    public final Vector preprocessText(final String s, final int screenWidth) {
        this.fntActiveFont.getHeight();
        this.screenWidth = screenWidth;
        final int length = s.length();
        int pos = 0;
        int segStart = 0;
        int wordEnd = 0;
        int spaceCount = 0;
        int lastWordEnd = 0;
        int lineSpaces = 0;
        int lineTags = 0;
        int tagWidth = 0;
        int pendingNewline = 0;
        // Widths of the bare tag markers, measured once and added for every occurrence found
        // below.
        final int bWidth = this.stringWidth("~b");
        final int uWidth = this.stringWidth("~u");
        final int dWidth = this.stringWidth("~d");
        final int lWidth = this.stringWidth("~l");
        final int cWidth = this.stringWidth("~c");
        this.sbStr.setLength(0);
        this.sbSpaces.setLength(0);
        this.sbTags.setLength(0);
        this.vecLineSepStr = new Vector();
        this.vecIsImage.removeAllElements();
        this.vecImageH.removeAllElements();
        if (length == 0) {
            this.vecLineSepStr.addElement(this.sbSpaces.toString());
            this.vecLineSepStr.addElement(this.sbTags.toString());
            return this.vecLineSepStr;
        }
        while (pos < length) {
            // A word ends at the nearer of the next newline or space. A newline marks the line to
            // end after this word, and a space counts one more gap.
            final int newlineIndex = s.indexOf('\n', pos);
            final int spaceIndex = s.indexOf(' ', pos);
            if (newlineIndex == -1 && spaceIndex == -1) {
                wordEnd = length;
            }
            else if (newlineIndex != -1 && spaceIndex != -1) {
                if (newlineIndex < spaceIndex) {
                    wordEnd = newlineIndex;
                    pendingNewline = 1;
                }
                if (newlineIndex > spaceIndex) {
                    wordEnd = spaceIndex;
                    ++spaceCount;
                }
            }
            if (newlineIndex != -1 && spaceIndex == -1) {
                wordEnd = newlineIndex;
                pendingNewline = 1;
            }
            if (newlineIndex == -1 && spaceIndex != -1) {
                wordEnd = spaceIndex;
                ++spaceCount;
            }
            // Appending through wordEnd keeps the delimiter in the buffer; the final word has none
            // to keep.
            if (newlineIndex == -1 && spaceIndex == -1) {
                this.sbStr.append(s.substring(segStart, wordEnd));
            }
            else {
                this.sbStr.append(s.substring(segStart, wordEnd + 1));
            }
            // Sum the width of the formatting tags, which are not drawn.
            tagWidth = 0;
            int searchFrom = 0;
            // The whole buffer is rescanned after each word, so tagWidth always covers the entire
            // candidate line.
            while (this.sbStr.toString().indexOf("~", searchFrom) != -1) {
                final int tagIndex = this.sbStr.toString().indexOf("~", searchFrom);
                final char tag = this.sbStr.toString().charAt(tagIndex + 1);
                if (tagIndex != -1) {
                    switch (tag) {
                        case 'b':
                            tagWidth += bWidth;
                            break;
                        case 'c':
                            // A color tag carries eight more characters, and their width is
                            // discounted too.
                            tagWidth += cWidth + this.stringWidth(this.sbStr.toString().substring(tagIndex + 2, tagIndex + 10));
                            break;
                        case 'd':
                            tagWidth += dWidth;
                            break;
                        case 'l':
                            tagWidth += lWidth;
                            break;
                        case 'p':
                            pendingNewline = 0;
                            this.bImgInLine = false;
                            //Picture index.
                            Integer.parseInt(this.sbStr.toString().substring(tagIndex + 3, tagIndex + 6));
                            final String compacted = this.compactPictureTags(this.sbStr.toString());
                            this.sbStr.setLength(0);
                            this.sbStr.append(compacted);
                            break;
                        case 'u':
                            tagWidth += uWidth;
                            break;
                        default:
                            break;
                    }
                    searchFrom = tagIndex + 1;
                }
            }
            // A lone word (at most one counted space) wider than the screen cannot break at a
            // space. If its only counted space is its own trailing separator, it is emitted as a
            // line by itself, using the previous line's space and tag values.
            if (this.stringWidth(this.sbStr.toString()) - tagWidth > screenWidth && (spaceCount == 0 || spaceCount == 1)) {
                if (this.sbStr.toString().charAt(this.sbStr.toString().length() - 1) == ' ') {
                    --spaceCount;
                }
                if (spaceCount == 0) {
                    this.vecLineSepStr.addElement(this.sbStr.toString());
                    this.sbSpaces.append(" ").append(Integer.toString(lineSpaces));
                    this.sbTags.append(" ").append(Integer.toString(lineTags));
                    if (this.bImgInLine) {
                        this.vecIsImage.addElement(Integer.toString(1));
                        this.vecImageH.addElement(Integer.toString(0));
                    }
                    else {
                        this.vecIsImage.addElement(Integer.toString(0));
                        this.vecImageH.addElement(Integer.toString(0));
                    }
                    this.bImgInLine = false;
                    this.sbStr.setLength(0);
                    spaceCount = 0;
                }
            }
            // Fits, so snapshot it. lineSpaces loses one for a leading space, which is stripped,
            // and one for a trailing space, which stays in the string.
            if (this.stringWidth(this.sbStr.toString()) - tagWidth <= screenWidth) {
                this.sHlpString = this.sbStr.toString();
                lineSpaces = spaceCount;
                lineTags = tagWidth;
                if (this.sHlpString.length() > 1 && this.sHlpString.charAt(0) == ' ') {
                    this.sHlpString = this.sHlpString.substring(1, this.sHlpString.length());
                    --lineSpaces;
                }
                if (this.sHlpString.length() != 0 && this.sHlpString.charAt(this.sHlpString.length() - 1) == ' ') {
                    --lineSpaces;
                }
                // A newline ends the line at once: the '\n' is dropped and 0 spaces and 0 tag
                // width are recorded. A buffer holding only "\n" becomes an empty line.
                if (pendingNewline != 0) {
                    if (this.sHlpString.length() - 1 == 0) {
                        this.sHlpString = " ";
                    }
                    this.sHlpString = this.sHlpString.substring(0, this.sHlpString.length() - 1);
                    this.vecLineSepStr.addElement(this.sHlpString);
                    if (this.bImgInLine) {
                        this.vecIsImage.addElement(Integer.toString(1));
                        this.vecImageH.addElement(Integer.toString(0));
                    }
                    else {
                        this.vecIsImage.addElement(Integer.toString(0));
                        this.vecImageH.addElement(Integer.toString(0));
                    }
                    this.bImgInLine = false;
                    this.sbSpaces.append(" ").append(Integer.toString(0));
                    this.sbTags.append(" ").append(Integer.toString(0));
                    pendingNewline = 0;
                    this.sbStr.setLength(0);
                    spaceCount = 0;
                }
                // lastWordEnd marks where the fitting part ends, so an overflow can restart right
                // after it.
                lastWordEnd = wordEnd;
                segStart = wordEnd + 1;
                pos = wordEnd + 1;
            }
            else {
                // Overflow: emit the last fitting snapshot and rewind so the overflowing word
                // starts the next line. For "aa bb cc" where only "aa bb " fits, "aa bb " is
                // emitted with 1 space, scanning restarts at index 6, and "cc" is emitted after
                // the loop.
                this.vecLineSepStr.addElement(this.sHlpString);
                this.sbSpaces.append(" ").append(Integer.toString(lineSpaces));
                this.sbTags.append(" ").append(Integer.toString(lineTags));
                if (this.bImgInLine) {
                    this.vecIsImage.addElement(Integer.toString(1));
                    this.vecImageH.addElement(Integer.toString(0));
                }
                else {
                    this.vecIsImage.addElement(Integer.toString(0));
                    this.vecImageH.addElement(Integer.toString(0));
                }
                this.bImgInLine = false;
                this.sbStr.setLength(0);
                spaceCount = 0;
                segStart = lastWordEnd + 1;
                pos = lastWordEnd + 1;
            }
        }
        // Flushes the words left after the loop, using the last snapshot with the current
        // spaceCount and tagWidth.
        if (this.sbStr.length() > 0) {
            this.vecLineSepStr.addElement(this.sHlpString);
            if (this.bImgInLine) {
                this.vecIsImage.addElement(Integer.toString(1));
                this.vecImageH.addElement(Integer.toString(0));
            }
            else {
                this.vecIsImage.addElement(Integer.toString(0));
                this.vecImageH.addElement(Integer.toString(0));
            }
            this.bImgInLine = false;
            if (this.sHlpString.length() != 0 && this.sHlpString.charAt(this.sHlpString.length() - 1) == ' ') {
                spaceCount--;
            }
            this.sbSpaces.append(" ").append(Integer.toString(spaceCount));
            this.sbTags.append(" ").append(Integer.toString(tagWidth));
            this.sbStr.setLength(0);
        }
        // These two go last, so callers get the line count as size minus 2.
        this.vecLineSepStr.addElement(this.sbSpaces.toString());
        this.vecLineSepStr.addElement(this.sbTags.toString());
        return this.vecLineSepStr;
    }

    /**
     * Removes every picture tag ("~p" followed by five characters) from the string.
     */
    private String compactPictureTags(final String s) {
        // Copies the text between picture tags. "a~p00123b" has a tag at index 1, so "a" is
        // copied, copyFrom jumps to 8, and "b" is appended, giving "ab".
        int searchFrom = 0;
        int copyFrom = 0;
        this.fixedSB.setLength(0);
        while (s.indexOf('~', searchFrom) != -1) {
            final int tagIndex = s.indexOf('~', searchFrom);
            final char tag = s.charAt(tagIndex + 1);
            searchFrom = tagIndex + 1;
            // Only 'p' tags move copyFrom, so all other tags remain in the output.
            if (tag == 'p') {
                this.fixedSB.append(s.substring(copyFrom, tagIndex));
                copyFrom = tagIndex + 7;
            }
        }
        if (copyFrom < s.length()) {
            this.fixedSB.append(s.substring(copyFrom, s.length()));
        }
        return this.fixedSB.toString();
    }

    /**
     * Draws lines at rows one font height apart starting at y. The number of rows is areaHeight
     * divided by the font height, rounded down.
     */
    public final void drawLineSeparatedText(final Vector lines, final int startLine, final int x, int y, final int areaWidth, final int areaHeight, final Graphics graphics) {
        final int height = this.fntActiveFont.getHeight();
        this.iLinesOnScreen = areaHeight / height;
        final int lineCount = lines.size() - 2;
        final String tags = lines.elementAt(lines.size() - 1).toString();
        graphics.setFont(this.fntActiveFont);
        // When all lines fit the area, startLine is ignored and drawing starts from the first
        // line.
        if (lineCount >= this.iLinesOnScreen) {
            for (int i = 0; i < this.iLinesOnScreen && i + startLine < lineCount; ++i) {
                final int offset = this.bCentering ? (areaWidth - this.stringWidth(lines.elementAt(startLine + i).toString()) + getIntFromString(tags, startLine + i)) : 0;
                drawString(lines.elementAt(startLine + i).toString(), 3 + offset / 2, y, graphics);
                y += height;
            }
        }
        else {
            for (int j = 0; j < lineCount; ++j) {
                final int offset = this.bCentering ? (areaWidth - this.stringWidth(lines.elementAt(j).toString()) + getIntFromString(tags, j)) : 0;
                drawString(lines.elementAt(j).toString(), 3 + offset / 2, y, graphics);
                y += height;
            }
        }
    }
}
