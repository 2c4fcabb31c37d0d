import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Sounds, numbers drawn with digit images, and the global score card read from the score server.
 */
public final class DigitRenderer {
    /**
     * Answers plain text, one "name,score" line an entry, best first, at most ten.
     */
    private static final String SCORE_LIST_URL = "http://www.scores.example/backend/scorelist.asp?game=FoosBall&series=N60";
    private static final int SCORES_LISTED = 10;

    /**
     * A MIDI player for the resource at path, realized and prefetched, or null if it cannot be
     * created.
     */
    public static Player createPlayer(String path) {
        // Realizing and prefetching here does the loading up front, so a later start() need not. A
        // MediaException still returns the player in whatever state it reached.
        Player player = loadMidi(path);
        if (player != null) {
            try {
                player.realize();
                player.prefetch();
            } catch (MediaException error) {
                error.printStackTrace();
            }
        }
        return player;
    }

    /**
     * A MIDI player for the resource at path, or null if it cannot be created.
     */
    public static Player loadMidi(String path) {
        try {
            return Manager.createPlayer(DigitRenderer.class.getResourceAsStream(path), "audio/midi");
        } catch (IOException error) {
            error.printStackTrace();
        } catch (MediaException error) {
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Draws value's digits left to right from x, y, gap px apart.
     */
    public static void drawNumber(Graphics g, Image[] digitImages, int x, int y, int gap, int value) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            // value must not be negative, since a minus sign would index -3. digitImages holds the
            // images for 0 to 9 at those indexes, so 205 draws images 2, 0 and 5.
            Image digit = digitImages[digits.charAt(i) - '0'];
            g.drawImage(digit, x, y, Graphics.TOP | Graphics.LEFT);
            // Each step uses the width of the digit just drawn, so digit images may differ in
            // width.
            x += digit.getWidth() + gap;
        }
    }

    /**
     * Reads the global score card: ten rows of {name, score}, rows past the last entry holding
     * nulls, or null when the request fails.
     */
    public static String[][] fetchGlobalScores() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(SCORE_LIST_URL);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.openInputStream();
            StringBuffer body = new StringBuffer();
            // Each byte becomes one char, so only single-byte text arrives unchanged.
            for (int c = input.read(); c != -1; c = input.read()) {
                body.append((char) c);
            }
            input.close();
            String[][] scores = new String[SCORES_LISTED][2];
            String text = body.toString();
            int row = 0;
            // Stops after ten rows or at the end of the body. Rows never filled keep their nulls.
            for (int start = 0; row < SCORES_LISTED && start < text.length();) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops the '\r' of a CRLF line ending, so it never reaches the score.
                String line = text.substring(start, end).trim();
                // The last comma splits, so a name may itself contain commas: "Ann, Lee,300" gives
                // "Ann, Lee" and "300". Lines with no comma, or a comma first, are skipped and use
                // up no row.
                int comma = line.lastIndexOf(',');
                if (comma > 0) {
                    scores[row][0] = line.substring(0, comma);
                    scores[row][1] = line.substring(comma + 1);
                    row++;
                }
                start = end + 1;
            }
            return scores;
        } catch (IOException error) {
            error.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return on a non-OK code. An error from close
            // is dropped so it cannot replace the result.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException error) {}
            }
        }
    }
}
