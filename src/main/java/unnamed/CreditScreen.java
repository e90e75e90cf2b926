/*
 * Word-wraps GameScreen.title into lines once, in the constructor, then paints them over a
 * background image until a key ends the screen. The constructor fills lines and lineCount, paint
 * only reads them, and processEvent sets closing, which switches paint from the text page to a
 * single centred message. Keys 0 and 21 hand control to game.launch(1, args). Key 22 shows the
 * message, releases the background, waits a second and starts scene 0.
 */
package unnamed;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.dalnevia.rftD.Base;

public final class CreditScreen extends Canvas {

    /**
     * Number of entries of lines filled by the constructor; paint draws entries 0 to lineCount - 1
     * only.
     */
    private int lineCount;
    /**
     * Fixed at 32 slots, so the wrapped title has to fit in 32 lines.
     */
    private String[] lines;
    /**
     * Never reassigned in this class, so paint's centring formula adds and subtracts zero.
     */
    private int headerHeight = 0;
    private Base game;
    private Image bgImage;
    private Font font;
    /**
     * Refreshed from the font on every text paint rather than in the constructor.
     */
    private int lineHeight;
    /**
     * Set once by key 22 and never cleared. It selects the farewell drawing in paint and keeps a
     * second key 22 from repeating the exit.
     */
    private boolean closing = false;

    /**
     * Wraps the whole title up front. An exception ends construction quietly, keeping whatever
     * lines were stored by then.
     */
    public CreditScreen(GameScreen stageScreen, Base base) {
        try {
            game = base;
            setSoftLabel(0, Base.backLabel);
            setSoftLabel(1, Base.textChunk34);
            System.gc();
            bgImage = Base.loadImage(235);
            font = Font.getFont(0x71100200);
            lineCount = 0;
            lines = new String[32];
            String text = GameScreen.title;
            // Counts the characters not yet placed on a line, not the full length; the loop ends
            // when it reaches 0.
            int textLength = text.length();
            int lineStart = 0;
            while (textLength > 0) {
                // Break preference: a newline before the width limit, otherwise the end of the
                // text when the rest fits, otherwise the last space after the line start,
                // otherwise the hard break from getLineBreak. A newline or space at the break is
                // dropped; the character at a hard break starts the next line.
                int breakIdx = font.getLineBreak(text, lineStart, textLength, getWidth() - 4);
                int endIdx;
                int separator = 1;
                // A space found exactly at lineStart fails the <= test, so the line falls back to
                // the hard break instead of becoming empty.
                if (((endIdx = text.indexOf('\n', lineStart)) == -1 || endIdx > breakIdx) && (breakIdx == lineStart + textLength
                        || (endIdx = text.lastIndexOf(' ', breakIdx)) <= lineStart)) {
                    endIdx = breakIdx;
                    separator = 0;
                }
                // Example: if getLineBreak returns 10 and the last space at or before 10 is at 5,
                // the line is characters 0 to 4 and the space is dropped. lineStart then becomes 6
                // and textLength falls by 6.
                lines[lineCount++] = text.substring(lineStart, endIdx);
                textLength -= endIdx + separator - lineStart;

                lineStart = endIdx + separator;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.lock();
        try {
            if (closing) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(Graphics.getColorOfName(7));
                Font closingFont = Font.getFont(0x71100200);
                graphics.setFont(closingFont);
                String goodbye = Base.textChunk4;
                // Shift binds looser than subtraction, so y is (height - font height) / 2;
                // example: height 240 and font height 12 give 114.
                graphics.drawString(goodbye, (getWidth() - closingFont.stringWidth(goodbye)) / 2, getHeight() - closingFont.getHeight() >> 1);
            } else {
                graphics.drawImage(bgImage, 0, 0);
                graphics.setFont(font);
                graphics.setColor(Graphics.getColorOfName(7));
                lineHeight = font.getHeight();
                // The shift applies to the whole sum and halves it. Example: height 240, ascent
                // 10, five lines of 12 px and headerHeight 0 give (10 + 4 + 180) >> 1 = 97 as the
                // first baseline.
                int titleY = headerHeight + font.getAscent() + 4 + (getHeight() - headerHeight - lineCount * lineHeight) >> 1;
                for (int i = 0; i < lineCount; i++) {
                    graphics.drawString(lines[i], 2, titleY);
                    titleY += lineHeight;
                }
            }
        } catch (Exception exception) {
        }
        // Reached even when drawing throws, because the catch above is empty, so the lock taken at
        // the top is always released.
        graphics.unlock(false);
    }

    /**
     * Only eventType 0 is acted on, and each such event ends with a repaint.
     */
    public final void processEvent(int eventType, int keyCode) {
        try {
            if (eventType == 0) {
                switch (keyCode) {
                    case 0:
                    case 21:
                        String[] args = game.getArgs();
                        game.launch(1, args);
                        break;
                    default:
                        break;
                    case 22:
                        if (!closing) {
                            // closing is set and a repaint requested before the one-second sleep,
                            // so paint switches to the message. The background image is disposed
                            // because that drawing no longer uses it.
                            closing = true;
                            setSoftLabel(1, "");
                            repaint();
                            if (bgImage != null) {
                                bgImage.dispose();
                                bgImage = null;
                            }
                            System.gc();
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception exception) {
                            }
                            game.startScene(0);
                            break;
                        }
                        break;
                }
                repaint();
            }
        } catch (Exception exception) {
        }
    }
}
