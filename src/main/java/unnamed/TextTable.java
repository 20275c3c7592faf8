/*
 * Loads a line-per-text table once from a resource and hands out texts as TextBuffers that share
 * its byte array. It also formats texts with numbered arguments and draws them line by line at an
 * anchor, using a fixed font and colour per font index. A ring of sixteen scratch buffers takes
 * building texts from the append calls, and currentItem starts the next one. setTextBox wraps one
 * text into pages of the box's height, which canTurnPage, turnPage and appendPage then walk.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text table of the one language that ships: /text.txt holds one text per line in the
 * one-byte code page (ISO-8859-1), line n being text n. "\0" to "\9" in a text stand for format
 * arguments and '|' breaks a line. Text is drawn with lcdui fonts on the Graphics the canvas last
 * gave Platform. Besides the texts it keeps a ring of scratch buffers and lays out one paged text
 * (the help) in the box an area of the layout gives.
 */
final class TextTable implements GameScene {

    private static final String PATH = "/text.txt";

    // The lcdui font and colour standing for each of the KeyLayout fonts.
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
    /**
     * Entry i is the colour of fonts[i]; both tables have six entries, so font indexes run 0..5.
     */
    private static final int[] colors = {0xffffff, 0xffffff, 0xffe040, 0xffffff, 0x909090, 0xffffff};
    // The font of the paged text.
    private static final int PAGE_FONT = 3;

    private TextBuffer[] items;
    /**
     * Each scratch buffer is reused after sixteen more currentItem calls, so a built text stays
     * valid only until then.
     */
    private final TextBuffer[] scratch = new TextBuffer[16];
    /**
     * Index of the scratch buffer the append methods write to.
     */
    private int current;

    // The paged text: its id, box size, first line of each page and the lines.
    private int pageText = -1;
    private int pageWidth;
    private int pageHeight;
    private String[] lines;
    private int linesPerPage;
    private int page;

    TextTable() {
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = new TextBuffer(1024);
        }
    }

    /**
     * Loads lazily: a non-null table means the file has already been read.
     */
    public final void update() {
        if (items != null) {
            return;
        }
        byte[] data;
        try {
            InputStream in = getClass().getResourceAsStream(PATH);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[1024];
            int n;
            while ((n = in.read(block)) > 0) {
                out.write(block, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            // A failed read leaves an empty table.
            data = new byte[0];
        }
        // Only newline-terminated lines count: "a\nb" gives one text, "a". A carriage return
        // before a newline stays in the text.
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                count++;
            }
        }
        TextBuffer[] table = new TextBuffer[count];
        int start = 0;
        int id = 0;
        for (int i = 0; i < data.length && id < count; i++) {
            if (data[i] == '\n') {
                TextBuffer text = new TextBuffer();
                // Every text is a view into the one file buffer, not a copy.
                text.data = data;
                text.offset = start;
                text.length = (short) (i - start);
                text.encoding = 1;
                table[id++] = text;
                start = i + 1;
            }
        }
        items = table;
    }

    /**
     * The next getItem reads the file again. pageText -1 forces setTextBox to rewrap.
     */
    public final void reset() {
        items = null;
        pageText = -1;
        lines = null;
    }

    /**
     * index must be below the number of lines in the file.
     */
    public final TextBuffer getItem(int index) {
        update();
        return items[index];
    }

    /**
     * Moves to the next buffer before clearing it: from 15 the ring wraps to 0.
     */
    public final TextBuffer currentItem() {
        current = (current + 1) % scratch.length;
        scratch[current].setLength(0);
        return scratch[current];
    }

    public final void appendItem(int index) {
        scratch[current].appendBuffer(getItem(index));
    }

    public final void appendBuffer(TextBuffer text) {
        scratch[current].appendBuffer(text);
    }

    public final void appendString(String text) {
        scratch[current].appendString(text);
    }

    public final void appendNumber(int number) {
        scratch[current].appendInt(number);
    }

    /**
     * "\d" becomes args[d] in decimal, "\\" becomes one backslash, and any other backslash is
     * kept. "Lap \0/\1" with args 2, 3 gives "Lap 2/3". The result goes to out, not the scratch
     * ring.
     */
    public final void appendFormatted(TextBuffer out, TextBuffer pattern, int[] args) {
        StringBuffer text = new StringBuffer();
        int length = pattern.getLength();
        for (int i = 0; i < length; i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < length) {
                char next = pattern.charAt(i + 1);
                if (next >= '0' && next <= '9') {
                    text.append(args[next - '0']);
                    i++;
                    continue;
                }
                if (next == '\\') {
                    i++;
                }
            }
            text.append(c);
        }
        out.appendString(text.toString());
    }

    /**
     * Needs Platform.setGraphics for the current frame. Each '|' starts a new line one font height
     * lower.
     */
    public final void drawText(TextBuffer text, int fontIndex, int x, int y, int anchor) {
        Graphics g = Platform.getGraphics();
        Font font = fonts[fontIndex];
        g.setFont(font);
        g.setColor(colors[fontIndex]);
        String s = text.toString();
        int count = 1;
        for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
            count++;
        }
        int lineHeight = font.getHeight();
        // lcdui draws strings from the top, baseline or bottom only: a vertical centre becomes a top.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            // Moves the block up by half its height: three 12-pixel lines centred at y = 100 start
            // at 82.
            y -= count * lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            // Puts the bottom of the last line at y: three 12-pixel lines move up 24.
            y -= (count - 1) * lineHeight;
        }
        // drawString needs one vertical and one horizontal anchor bit, so the missing ones default
        // to top and left.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = s.length();
            }
            g.drawString(s.substring(start, end), x, y + i * lineHeight, anchor);
            start = end + 1;
        }
    }

    public final void setTextBox(int x1, int y1, int x2, int y2, int textId) {
        // Rewraps only when the text or the box size changes, so moving the box keeps the current
        // page.
        if (textId == pageText && x2 - x1 == pageWidth && y2 - y1 == pageHeight) {
            return;
        }
        pageText = textId;
        pageWidth = x2 - x1;
        pageHeight = y2 - y1;
        page = 0;
        Font font = fonts[PAGE_FONT];
        // A 50-pixel box with a 12-pixel font holds 4 lines; a box lower than one line still gets
        // one.
        linesPerPage = Math.max(1, pageHeight / font.getHeight());
        // Breaks the text at each '|' and wraps it at spaces to the width of the box.
        String s = getItem(textId).toString();
        // Each wrapped line uses up at least one character and each '|' ends one, so length + 1
        // slots always suffice.
        String[] wrapped = new String[s.length() + 1];
        int count = 0;
        int start = 0;
        // Using <= gives an empty text one empty line, and a trailing '|' gives an empty last
        // line.
        while (start <= s.length()) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = s.length();
            }
            int lineStart = start;
            // Looks back for the last space where the text before it fits; the line ends there and
            // the space is dropped.
            while (font.substringWidth(s, lineStart, end - lineStart) > pageWidth) {
                int cut = end;
                while (cut > lineStart && (s.charAt(cut - 1) != ' '
                        || font.substringWidth(s, lineStart, cut - 1 - lineStart) > pageWidth)) {
                    cut--;
                }
                // A single word wider than the box has no such space, so it stays whole on its
                // line.
                if (cut == lineStart) {
                    break;
                }
                wrapped[count++] = s.substring(lineStart, cut - 1);
                lineStart = cut;
            }
            wrapped[count++] = s.substring(lineStart, end);
            start = end + 1;
        }
        lines = new String[count];
        System.arraycopy(wrapped, 0, lines, 0, count);
    }

    public final boolean canTurnPage(int pages) {
        int target = page + pages;
        // The target page must start inside the lines: with 10 lines of 4 per page, pages 0 to 2
        // exist. This is false before any setTextBox.
        return lines != null && target >= 0 && target * linesPerPage < lines.length;
    }

    public final void turnPage(int pages) {
        if (canTurnPage(pages)) {
            page += pages;
        }
    }

    /**
     * Joins the current page's lines with '|' so drawText splits them again; without a layout the
     * buffer comes back unchanged.
     */
    public final TextBuffer appendPage(TextBuffer text) {
        if (lines == null) {
            return text;
        }
        int first = page * linesPerPage;
        int last = Math.min(lines.length, first + linesPerPage);
        StringBuffer s = new StringBuffer();
        for (int i = first; i < last; i++) {
            if (i > first) {
                s.append('|');
            }
            s.append(lines[i]);
        }
        return text.appendString(s.toString());
    }
}
