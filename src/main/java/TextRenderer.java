import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with bitmap fonts. A font image is a strip of the printable ASCII characters from
 * space to '~' in equal cells, in that order. An instance holds the wrapped lines of one screen's
 * text; the static methods draw one line centred on x with its top at y.
 */
public final class TextRenderer {
    private static final char FIRST_CHAR = ' ';
    /**
     * There are 95 cells, so the cell width is the image width / 95: a 950 px strip gives 10 px
     * cells.
     */
    private static final int CHAR_COUNT = '~' - FIRST_CHAR + 1;
    /**
     * Screens draw their title with its top at this y, and their text is laid out below it.
     */
    private static final int TITLE_Y = 30;

    private final int width;
    private final int height;
    private String title = "";
    private String[] lines = new String[0];

    public TextRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps the title and wraps the text at spaces into lines of at most lineLength characters; a
     * longer word stands on a line of its own.
     */
    public void setText(String title, String text, int lineLength) {
        this.title = title;
        Vector wrapped = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            // Words split on single spaces, so two spaces in a row yield an empty word.
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            // The 1 counts the joining space. With lineLength 10, "aaaa bbbbb" fits exactly and
            // adding " c" wraps. The length > 0 test lets an over-long word start a line instead
            // of leaving an empty one behind.
            if (line.length() > 0 && line.length() + 1 + word.length() > lineLength) {
                wrapped.addElement(line);
                line = word;
            } else {
                line = line.length() == 0 ? word : line + " " + word;
            }
        }
        if (line.length() > 0) {
            wrapped.addElement(line);
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
    }

    /**
     * Draws the title, if any, centred, then the lines from x = left, starting top px below the
     * screen's title row and lineHeight px apart.
     */
    public void drawText(Graphics g, int top, int left, int lineHeight, Image titleFont, Image textFont) {
        int y = TITLE_Y + top;
        if (title.length() > 0) {
            drawString(g, title, width / 2, y, titleFont);
            y += lineHeight;
        }
        // Lines stop once y reaches the height; the rest are not drawn.
        for (int i = 0; i < lines.length && y < height; i++, y += lineHeight) {
            drawChars(g, lines[i], left, y, textFont);
        }
    }

    public static void drawTitle(Graphics g, String s, int x, int y, Image font) {
        drawString(g, s, x, y, font);
    }

    public static void drawMenuText(Graphics g, String s, int x, int y, Image font) {
        drawString(g, s, x, y, font);
    }

    public static void drawText(Graphics g, String s, int x, int y, Image font) {
        drawString(g, s, x, y, font);
    }

    public static void drawString(Graphics g, String s, int x, int y, Image font) {
        // Shifts left by half the string's width: 5 chars of 8 px centred on 88 start at 68.
        drawChars(g, s, x - s.length() * (font.getWidth() / CHAR_COUNT) / 2, y, font);
    }

    private static void drawChars(Graphics g, String s, int x, int y, Image font) {
        int cellWidth = font.getWidth() / CHAR_COUNT;
        for (int i = 0; i < s.length(); i++) {
            int cell = s.charAt(i) - FIRST_CHAR;
            // Characters outside the strip are not drawn but still take up a cell's width.
            if (cell >= 0 && cell < CHAR_COUNT) {
                g.drawRegion(font, cell * cellWidth, 0, cellWidth, font.getHeight(), Sprite.TRANS_NONE,
                        x + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
