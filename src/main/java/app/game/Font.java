package app.game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text of the game: a string table read from a .dat file (UTF-8, one "id=text" a line, "\n" for a
 * line break, "%n" for the text set with setParam(n, ...)), drawn and measured with a device font.
 * A .font file names that font as four numbers: face, style, size and colour.
 */
public final class Font {
    public int lineHeight;
    public int wrapWidth;
    public int linesLimit;
    public int alignMode = 4;
    public int spacing;
    private javax.microedition.lcdui.Font face;
    private int color;
    private String[] strings = new String[0];
    private final String[] params = new String[10];

    /** The glyph image id is not used: the text is drawn with the device font. */
    public Font(int glyphImage, String path) {
        // These defaults are used when the .font file is missing or ends early: FACE_SYSTEM,
        // STYLE_PLAIN, SIZE_SMALL, colour 0xFFFFFF.
        int[] spec = {0, 0, 8, 16777215};
        try {
            String text = new String(StreamUtil.readAll(getClass().getResourceAsStream(path)), "UTF-8").trim();
            int n = 0;
            // Reads at most four space-separated numbers. A bad or empty field, such as one from a
            // double space, ends parsing and keeps the defaults from that field on.
            for (int start = 0; start <= text.length() && n < spec.length; n++) {
                int end = text.indexOf(' ', start);
                if (end < 0) {
                    end = text.length();
                }
                spec[n] = Integer.parseInt(text.substring(start, end));
                start = end + 1;
            }
        } catch (Exception e) {
        }
        this.face = javax.microedition.lcdui.Font.getFont(spec[0], spec[1], spec[2]);
        this.color = spec[3];
        this.lineHeight = this.face.getHeight();
        this.spacing = this.face.charWidth(' ');
        // Wrapping defaults to the screen width and paging to ten lines.
        this.wrapWidth = GameCanvas.screenWidth;
        this.linesLimit = 10;
    }

    /** Reads a string table; a table that cannot be read leaves the current one. */
    public void load(String path) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            if (stream == null) {
                return;
            }
            String text = new String(StreamUtil.readAll(stream), "UTF-8");
            Vector ids = new Vector();
            Vector texts = new Vector();
            int max = -1;
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                start = end + 1;
                int eq = line.indexOf('=');
                // A line without '=', or one that starts with '=', is skipped. A non-numeric id
                // throws, and the current table stays unchanged because it is only replaced at the
                // end.
                if (eq <= 0) {
                    continue;
                }
                int id = Integer.parseInt(line.substring(0, eq).trim());
                StringBuffer value = new StringBuffer();
                for (int i = eq + 1; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // Only the two characters backslash and n become a line break. '\r' is dropped
                    // so CRLF files read the same as LF files.
                    if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                        value.append('\n');
                        i++;
                    } else if (c != '\r') {
                        value.append(c);
                    }
                }
                ids.addElement(new Integer(id));
                texts.addElement(value.toString());
                max = Math.max(max, id);
            }
            // The table is sized by the largest id. Missing ids stay null and read as "". A
            // repeated id keeps its last text. A negative id throws and keeps the old table.
            String[] table = new String[max + 1];
            for (int i = 0; i < ids.size(); i++) {
                table[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
            }
            this.strings = table;
        } catch (Exception e) {
        }
    }

    /** Uses the string table of another font; the id is that of the text listing the characters of a glyph font, which a device font does not need. */
    public void loadFrom(Font source, int charsetId) {
        // This shares the source's array as it is now. A later load on the source puts in a new
        // array, so it does not reach this font.
        this.strings = source.strings;
    }

    public String getString(int id) {
        // Unknown, negative or missing ids give "".
        if (id < 0 || id >= this.strings.length || this.strings[id] == null) {
            return "";
        }
        return this.strings[id];
    }

    /** Sets the text that stands for "%n" in the strings. */
    public void setParam(int n, String value) {
        // n must be 0 to 9, the digits that expand reads.
        this.params[n] = value;
    }

    private String expand(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                // Only one digit is read, so "%12" is parameter 1 followed by "2". A '%' that is
                // not before a digit stays as it is.
                String value = this.params[text.charAt(++i) - '0'];
                out.append(value == null ? "" : value);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public int textWidth(int id) {
        return textWidth(getString(id));
    }

    public int textWidth(StringBuffer text) {
        return textWidth(text.toString());
    }

    /** The width of the widest line. */
    public int textWidth(String text) {
        text = expand(text);
        int width = 0;
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            width = Math.max(width, this.face.stringWidth(text.substring(start, end)));
            start = end + 1;
        }
        // This measures the last line, or the whole text when it has no '\n'; empty text gives 0.
        return Math.max(width, this.face.stringWidth(text.substring(start)));
    }

    public void drawText(Graphics graphics, int x, int y, int id) {
        drawText(graphics, x, y, getString(id));
    }

    public void drawText(Graphics graphics, int x, int y, StringBuffer text) {
        drawText(graphics, x, y, text.toString());
    }

    /** Draws each line at x as alignMode says: bit 1 centres the line on x, bit 8 ends it at x. */
    public void drawText(Graphics graphics, int x, int y, String text) {
        text = expand(text);
        int start = 0;
        // The test is <= so a text ending in '\n' draws a trailing empty line. An empty text still
        // moves down one line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            drawLine(graphics, x, y, text.substring(start, end));
            y += this.lineHeight;
            start = end + 1;
        }
    }

    private void drawLine(Graphics graphics, int x, int y, String line) {
        int width = this.face.stringWidth(line);
        // Bit 1 wins over bit 8 when both are set.
        if ((this.alignMode & 1) != 0) {
            x -= width >> 1;
        } else if ((this.alignMode & 8) != 0) {
            x -= width;
        }
        graphics.setFont(this.face);
        graphics.setColor(this.color);
        graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The width a wrapped line starting at x may take: up to wrapWidth, on both sides of x when centred. */
    private int widthFrom(int x) {
        // When centred, x is the middle of the line. With wrapWidth 176 and x 88, a centred line
        // gets 176 and a left-aligned one gets 88.
        return (this.alignMode & 1) != 0 ? (this.wrapWidth - x) << 1 : this.wrapWidth - x;
    }

    /** Where each line of text starts, from start on, wrapped at width; the text's length ends the list. */
    private Vector breakLines(String text, int start, int width) {
        Vector starts = new Vector();
        while (start < text.length()) {
            starts.addElement(new Integer(start));
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // The end > start test keeps at least one character per line, even one wider than
                // width, so the loop always moves on.
                if (this.face.substringWidth(text, start, end - start + 1) > width && end > start) {
                    break;
                }
                end++;
            }
            // An overflowing line goes back to its last space. A word with no space before it is
            // cut where it overflowed.
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // This skips the '\n' or space that ended the line, so the next line does not start
            // with it.
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        // The text's length is a closing entry: line i runs from starts[i] to starts[i + 1].
        starts.addElement(new Integer(text.length()));
        return starts;
    }

    private void drawLines(Graphics graphics, int x, int y, String text, int start, int width, int maxLines) {
        text = expand(text);
        // A start outside the text draws nothing.
        if (start < 0 || start > text.length()) {
            return;
        }
        Vector starts = breakLines(text, start, width);
        for (int i = 0; i + 1 < starts.size() && (maxLines < 0 || i < maxLines); i++) {
            int from = ((Integer) starts.elementAt(i)).intValue();
            int to = ((Integer) starts.elementAt(i + 1)).intValue();
            String line = text.substring(from, to);
            // Each span may end with the one separator that broke it; that separator is not drawn.
            if (line.endsWith("\n") || line.endsWith(" ")) {
                line = line.substring(0, line.length() - 1);
            }
            drawLine(graphics, x, y, line);
            y += this.lineHeight;
        }
    }

    /** Draws text id from character start, wrapped at wrapWidth, at most linesLimit lines. */
    public void draw(Graphics graphics, int x, int y, int id, int start) {
        drawLines(graphics, x, y, getString(id), start, widthFrom(x), this.linesLimit);
    }

    /** Draws text id from character start, wrapped at wrapWidth, at most maxLines lines (-1: all). */
    public void draw(Graphics graphics, int x, int y, int id, int maxLines, int start) {
        drawLines(graphics, x, y, getString(id), start, widthFrom(x), maxLines);
    }

    public void draw(Graphics graphics, int x, int y, StringBuffer text, int start) {
        drawLines(graphics, x, y, text.toString(), start, widthFrom(x), this.linesLimit);
    }

    public void draw(Graphics graphics, int x, int y, int width, String text, int start) {
        drawLines(graphics, x, y, text, start, width, this.linesLimit);
    }

    /**
     * The character where page starts when text is wrapped from x and a page holds linesLimit
     * lines, or -1 when the text ends before that page.
     */
    public int fitPage(int x, StringBuffer text, int page) {
        Vector starts = breakLines(expand(text.toString()), 0, widthFrom(x));
        int line = page * this.linesLimit;
        if (page > 0 && line >= starts.size() - 1) {
            return -1;
        }
        return ((Integer) starts.elementAt(Math.min(line, starts.size() - 1))).intValue();
    }

    /** Wraps text id at width from character start: element 0 is the line count (at least minLines), then where each line starts. */
    public int[] wrap(int id, int width, int minLines, int start) {
        Vector starts = breakLines(expand(getString(id)), start, width);
        int[] lines = new int[starts.size()];
        // The count may exceed the number of starts that follow when minLines is larger. The
        // closing text-length entry is left out.
        lines[0] = Math.max(starts.size() - 1, minLines);
        for (int i = 1; i < lines.length; i++) {
            lines[i] = ((Integer) starts.elementAt(i - 1)).intValue();
        }
        return lines;
    }
}
