/*
 * Caches the current language's texts by id and draws one text wrapped to a box, paging through
 * it. reload fetches every id from Language and drops the wrapped lines; drawTextBox wraps on
 * first use and keeps the lines, page size and position that scroll, canScroll and formatPage then
 * read. drawTextBox draws on the Graphics last passed to setGraphics.
 */
package lanleto;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The texts of the current language, and the scrolling text box.
 */
final class TextResources {

    static final int TEXT_COUNT = 250;
    private final TextBuffer[] texts = new TextBuffer[TEXT_COUNT];
    private final TextBuffer empty = new TextBuffer(1);
    private Graphics graphics;
    private Vector lines;
    private int pageLines = 1;
    private int position;

    public void reload() {
        for (int id = 0; id < TEXT_COUNT; ++id) {
            this.texts[id] = Language.getName(Language.current, id, null);
        }
        this.clearCache();
    }

    public TextBuffer getText(int id) {
        if (id < 0 || id >= TEXT_COUNT || this.texts[id] == null) {
            // Missing ids share one empty buffer whose length is reset on each miss, so anything a
            // caller appends to it is lost on the next miss.
            this.empty.setLength(0);
            return this.empty;
        }
        return this.texts[id];
    }

    public TextBuffer createBuffer() {
        return new TextBuffer(64);
    }

    public void format(TextBuffer out, TextBuffer template, int[] values) {
        TextBuffer[] args = new TextBuffer[values.length];
        for (int i = 0; i < values.length; ++i) {
            args[i] = new TextBuffer(12).append(values[i]);
        }
        out.append(template.format(args));
    }

    void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws text id wrapped in the box, from the scroll position. The lines are wrapped once and
     * kept until clearCache.
     */
    public void drawTextBox(int x, int y, int w, int h, int id) {
        Graphics g = this.graphics;
        Font font = Font.getDefaultFont();
        if (this.lines == null) {
            // The id is read only when nothing is cached, so showing another text needs clearCache
            // first; 4 pixels of width go to the margin.
            this.lines = wrap(this.getText(id).toString(), font, w - 4);
            this.position = 0;
        }
        // The page size follows the current box height, is at least one line and is recomputed on
        // every draw.
        this.pageLines = Math.max(1, h / font.getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(font);
        for (int i = 0; i < this.pageLines && this.position + i < this.lines.size(); ++i) {
            g.drawString((String) this.lines.elementAt(this.position + i), x + 2, y + i * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static Vector wrap(String text, Font font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            // Grows the line while the text from start through end fits the width, remembering the
            // last space seen.
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                ++end;
            }
            // When text remains, the line breaks at its last space: if "one two three" fits only
            // through "one two t", the line is "one two" and the next starts at "three"; a word
            // wider than the box is cut where it stops fitting, and an empty line is forced to one
            // char so the loop advances.
            if (end < text.length() && lastSpace > start) {
                end = lastSpace;
            }
            if (end == start) {
                ++end;
            }
            out.addElement(text.substring(start, end));
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                ++start;
            }
        }
        return out;
    }

    public void scroll(int dir) {
        if (this.canScroll(dir)) {
            // Moves a whole page, so the last page may hold fewer than pageLines lines.
            this.position += dir * this.pageLines;
        }
    }

    public boolean canScroll(int dir) {
        if (this.lines == null) {
            return false;
        }
        return dir > 0 ? this.position + this.pageLines < this.lines.size() : this.position > 0;
    }

    /**
     * Writes "n/m", the page shown and the page count.
     */
    public TextBuffer formatPage(TextBuffer buf) {
        // Ceiling division: 7 lines at 3 per page give 3 pages, and position 3 writes "2/3".
        int pages = this.lines == null ? 1 : Math.max(1, (this.lines.size() + this.pageLines - 1) / this.pageLines);
        return buf.append(this.position / this.pageLines + 1).append('/').append(pages);
    }

    public void clearCache() {
        this.lines = null;
        this.position = 0;
    }
}
