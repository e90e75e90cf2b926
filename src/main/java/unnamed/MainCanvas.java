/*
 * Runs the game's front end on one canvas: a loading screen fed by a background thread, a logo, a
 * tile-sweep intro, the main menu, level select, options, high-score tables and a three-slider
 * set-up screen, ending in the hand-off to a new GameScreen. startLoading starts the loader
 * thread. run loads assets through Base, then initScreen lays out the menus and starts the 67 ms
 * animation timer. screenState decides what paint draws and how timerExpired and processEvent
 * react; most menu changes set it and then call enterScreenState, which sets up labels, item
 * counts and animation counters for the new screen. Save data, score tables, the pending score and
 * stage names are read from Base records at fixed offsets, and slider choices reach the game
 * through applyGameValues.
 */
package unnamed;

import com.nttdocomo.opt.ui.j3d.Figure;
import com.nttdocomo.opt.ui.j3d.Texture;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.util.Timer;
import com.nttdocomo.util.TimerListener;
import com.dalnevia.rftD.Base;

import java.io.DataInputStream;

/**
 * Listens to both timers, runs as the loader thread's Runnable and receives events from the shared
 * audio presenter; timerExpired tells the two timers apart by identity.
 */
public final class MainCanvas
    extends Canvas
    implements TimerListener, Runnable, MediaListener
{
    /**
     * Repeating 67 ms timer started last in initScreen; each tick advances the current screen in
     * timerExpired. openNextScreen stops it and onResume restarts it.
     */
    private Timer                   animTimer;
    /**
     * Each static label copies a Base text reference once, when this class is initialized, so
     * later changes to those Base fields do not reach these copies.
     */
    private static String           titleText           = Base.textChunk5;
    private static String           subtitleText        = Base.textChunk38;
    private static String           footerText          = Base.textChunk39;
    private static String           soundOnLabel      = Base.textChunk24;
    private static String           soundOffLabel     = Base.textChunk25;
    private static String           vibrationOnLabel      = Base.textChunk26;
    private static String           vibrationOffLabel     = Base.textChunk27;
    private static String           backLabel           = Base.textChunk29;
    private static String           selectLabel         = Base.textChunk28;
    private static String           menuLabel0          = Base.textChunk31;
    private static String           menuLabel1          = Base.textChunk33;
    private static String           menuLabel2          = Base.textChunk35;
    private static String           menuLabel3          = Base.textChunk20;
    private static String           choiceLabel0        = Base.textChunk41;
    private static String           choiceLabel1        = Base.textChunk42;
    private static String           choiceLabel2        = Base.textChunk43;
    private static String           headerText          = Base.textChunk40;

    /**
     * Set once in the constructor; the menu layout is computed from these two values, while the
     * loading and hand-off screens query getWidth and getHeight directly.
     */
    private int                     canvasHeight;
    private int                     canvasWidth;
    private Base                    game;
    private Font                    font;
    /**
     * Text for each item of the current screen, indexed like selectedIndex and refilled by
     * enterScreenState; on the stage screens it holds stageCount + 1 entries out of its ten slots.
     */
    private String[]                labelTexts;
    /**
     * Item shown by the carousel. On the slider screen it instead holds the cell index of the
     * selected row. A carousel key press sets it to the target, the first animation frame rolls it
     * back so the old item can leave, and frame 5 moves it forward again.
     */
    private byte                    selectedIndex;
    private Image                   logoImage;
    private Image                   headerImage;
    private Image                   arrowImage;
    private Image[]                 menuImages;
    /**
     * Points at menuImages on the main menu or rowImages on the stage screens; the options screen
     * keeps whatever it held before, because paint draws no item image there.
     */
    private Image[]                 activeImages;
    /**
     * Number of tiles across the screen. initScreen keeps it even.
     */
    private byte                    visibleSlots;
    /**
     * Position of the intro sweep: starts at -1 and grows by two each tick until it passes
     * visibleSlots.
     */
    private byte                    slideIndex;
    private short                   logoX;
    private short                   headerHeight;
    private short                   labelX;
    private short                   labelY;
    private short                   cursorX;
    private short                   cursorY;
    /**
     * Top of the 24-pixel label bar. It rests at canvasHeight - 20, and a carousel move drops it
     * off the bottom and raises it again.
     */
    private short                   barY;
    private Image                   centerImage;
    private Image[]                 sliderImages;
    private short                   sliderSpacing;
    private short                   sliderY;
    private short                   rowHeight;
    private short                   sliderX;
    private short                   sliderBaseY;
    /**
     * The three set-up values. The drawn cell count is value / 2 + 1, so 0 and 1 both show one
     * cell and 8 shows all five. applyGameValues copies them into game.
     */
    public byte[]                   sliderValues;
    /**
     * Blink phase of the selected slider row; when it is false that row's cells are not drawn.
     */
    private boolean                 blinkOn;
    /**
     * Slider row that the left and right keys act on, 0 to 2.
     */
    private byte                    selectedRow;
    private Image[]                 rowImages;
    private Image[]                 arrowImages;
    private short                   arrowY;
    private short                   leftArrowX;
    private short                   rightArrowX;
    private short                   bottomY;
    /**
     * On the level screen this is the chosen carousel item, so stage n is item n. loadSaveData
     * overwrites it with the saved level. openNextScreen subtracts one only for a new game.
     */
    public byte                     levelIndex;
    /**
     * Horizontal offset. The slider screen slides in by it, and on the menus it swings around zero
     * so the side arrows bob.
     */
    private short                   slideX;
    private short                   slideSpeed;
    /**
     * Countdown of the running transition. A carousel move starts at 20, and while it is non-zero
     * the step and confirm keys are ignored.
     */
    private short                   animFrames;
    /**
     * Carousel direction, -1 or 1. On the slider screen the timer reuses it as a tick counter for
     * the blink.
     */
    private short                   moveDirection;
    /**
     * Highest level index open on the level screen; an item n is open when n - 1 is not above it.
     */
    public int                      unlockedLevels;
    public int                      savedScore;
    /**
     * True while a valid save is loaded. Only then can the main menu's item 0 continue a game, and
     * openNextScreen passes the stored level unchanged.
     */
    private boolean                 hasSave;
    private int[]                   scores;
    private String[]                scoreNames;
    private char[]                  iconChars;
    /**
     * Modulus for wrapping selectedIndex, set per screen by enterScreenState.
     */
    private byte                    itemCount           = 4;
    /**
     * Screen codes used throughout: 10 loading, 6 logo, 7 intro sweep, 0 main menu, 1 level
     * select, 2 score tables, 3 options, 5 sliders, 8 game.drawBackdrop until game.updatePolygons
     * returns true, 81 hand-off.
     */
    public byte                     screenState         = 10;
    /**
     * Set while paint runs and while enterScreenState rewrites labels and images. paint returns at
     * once while it is set, so no frame is drawn from a half-changed screen.
     */
    public boolean                  painting            = false;
    /**
     * Mirrors the pending-score byte at offset 50. It makes the score screen offer soft key 0 and
     * lets detail 21 submit.
     */
    private boolean                 hasPendingScore;
    /**
     * 100 ms timer that keeps repainting the loading screen until loadDone is set.
     */
    private Timer                   repaintTimer;
    public Thread                  loaderThread;
    private int                     elapsedMs;
    private boolean                 loadDone            = false;
    /**
     * [0] counts loaded items and [1] is the total the progress bar divides by, 137 from the
     * constructor. loadAssets sets [0] to [1] at the end so the bar finishes full.
     */
    private int[]                   loadProgress        = new int[2];
    /**
     * Chooses the two-line loading text; taken from Base.isFirstRun in startLoading.
     */
    private boolean                 hasExtraLine;

    /**
     * Reads the unlocked-level count before the validity flag, so level locking works even without
     * a save. If the flag byte is zero it returns false and leaves levelIndex, savedScore and the
     * sliders untouched; otherwise it overwrites all of them from the record.
     */
    private boolean loadSaveData() {
        byte validationFlag;
        unlockedLevels = Base.readByteRecord(42);
        validationFlag = Base.readByteRecord(40);
        if (validationFlag == 0) {
            return false;
        }
        levelIndex = Base.readByteRecord(41);
        savedScore = Base.readIntRecord(43);
        sliderValues[0] = Base.readByteRecord(47);
        sliderValues[1] = Base.readByteRecord(48);
        sliderValues[2] = Base.readByteRecord(49);
        return true;
    }

    /**
     * Each table holds five 11-byte entries, 55 bytes in all. Level -1 starts at 51 and ends
     * exactly where level 0 starts: 51 + 55 = 106 = 50 + 56. Level 2 starts at 50 + 56 + 110 =
     * 216. The caller's arrays need at least five slots.
     */
    public static final void loadScoreTable(
        int levelIdx,
        int[] scores,
        String[] names) {
        int offset = 50;
        if (levelIdx == -1) {
            offset++;
        } else {
            offset = 50 + (56 + levelIdx * 55);
        }
        // each entry: a 4-byte score followed by a 7-byte name
        for (int i = 0; i < 5; i++) {
            scores[i] = Base.readIntRecord(offset);
            offset += 4;
            names[i] = Base.readStringRecord(offset);
            offset += 7;
        }
    }

    /**
     * Submits the int at offset 51 when the byte at 50 is non-zero; offset 51 is also where
     * loadScoreTable(-1) reads its first score. A non-zero result from Base.submitScore shows the
     * matching error text and leaves the flag set, so a later press tries again. Only success
     * clears the flag, hasPendingScore and soft label 0.
     */
    private void sendPendingScore() {
        byte recordFlag;
        int recordValue;
        int errorCode;
        recordFlag = Base.readByteRecord(50);
        if (recordFlag == 0) {
            showMessage(0, GameScreen.quitTitle, GameScreen.labelCredit);
            return;
        }
        recordValue = Base.readIntRecord(51);
        errorCode = Base.submitScore(recordValue, 0, 0, 0);
        if (errorCode != 0) {
            showMessage(errorCode, Base.textChunk7, "");
            return;
        }
        if (Base.resultText != null) {
            showMessage(0, GameScreen.quitTitle, Base.resultText);
            Base.resultText = null;
        }
        Base.saveByte(50, (byte) 0);
        hasPendingScore = false;
        setSoftLabel(0, "");
    }

    /**
     * startScreen 1 opens the score screen; 0 shows the logo and then plays the tile intro into
     * the main menu. Audio and the two logo images load first, so the logo can be painted before
     * the rest of the layout is built. enterScreenState, a two-second pause and then the animation
     * timer follow, so no tick runs before the layout exists. Any exception ends set-up silently.
     */
    public final void initScreen(int startScreen) {
        byte recordFlag;
        int spacing;
        try {
            System.gc();
            try  {
                Thread.sleep(1000L);
            } catch (Exception e) {}
            Base.audioPresenter.setMediaListener(this);
            try {
                game.bgmSound = Base.loadSound(236);
                loadProgress[0]++;
            } catch (Exception e) {}
            try {
                Base.audioPresenter.setSound(game.bgmSound);
            } catch (Exception e) {}
            // A non-zero byte at offset 50 marks a score still waiting to be submitted.
            recordFlag = Base.readByteRecord(50);
            if (recordFlag == 0) {
                hasPendingScore = false;
            } else {
                hasPendingScore = true;
            }
            logoImage = Base.loadImage(232);
            headerImage = Base.loadImage(234);
            // Centres the logo with (canvasWidth - width) >> 1; the header image is drawn at the
            // same x.
            logoX = (short) (canvasWidth - logoImage.getWidth() >> 1);
            headerHeight = (short) headerImage.getHeight();
            if (startScreen == 1) {
                screenState = 2;
            } else {
                screenState = 6;
                Display.setCurrent(this);
                repaint();
            }

            labelTexts = new String[10];
            // Enough tiles to cover the width plus one. For example, 240 / 48 gives 5 + 1 =
            // 6.
            visibleSlots = (byte) (1 + canvasWidth / game.tileImage.getWidth());
            // Evenness lets the intro reach every slot. With 6 slots the left-hand draw hits 1, 3
            // and 5 while the mirrored draw hits 4, 2 and 0.
            if ((visibleSlots & 1) == 1) {
                visibleSlots++;
            }
            // Starts one step before slot 0, so the first tick moves it to 1.
            slideIndex = -1;
            menuImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                menuImages[i] = Base.loadImage(85 + i);
            }
            arrowImages = new Image[2];
            arrowImages[0] = Base.loadImage(83);
            arrowImages[1] = Base.loadImage(82);
            // Centres the arrows vertically in the band between the header and the 20-pixel strip
            // at the bottom, using the arrow image's width as its extent.
            arrowY = (short) (headerImage.getHeight()
                + (
                    canvasHeight
                    - headerImage.getHeight()
                    - 20
                    - arrowImages[0].getWidth()
                    >> 1
                )
            );
            leftArrowX = 20;
            // Mirrors the left arrow: both sit 20 pixels in from their edge.
            rightArrowX = (short) (canvasWidth
                - 20
                - arrowImages[1].getWidth());
            centerImage = Base.loadImage(84);
            sliderImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                sliderImages[i] = Base.loadImage(5 + i);
            }
            sliderValues = new byte[3];
            for (int i = 0; i < 3; i++) {
                sliderValues[i] = 0;
            }
            arrowImage = Base.loadImage(10);
            // Splits the free width into three equal gaps: left of the centre image, between it
            // and the slider box, and right of the box. With width 240, a centre image of 80 and
            // cells of 24: (240 - 80 - 120) / 3 = 13, so the image is at 13 and the box runs from
            // 106 to 226.
            sliderSpacing = (short) ((canvasWidth
                - centerImage.getWidth()
                - 5 * sliderImages[0].getWidth()) / 3);
            sliderY = (short) (headerHeight
                + (canvasHeight - headerHeight - centerImage.getHeight()
                   >> 1));
            // Height left after three rows of label, slider and a 2-pixel gap, shared by four
            // equal gaps above, between and below the rows.
            spacing = canvasHeight
                - headerImage.getHeight()
                - 3 * (font.getBBoxHeight("|") + sliderImages[0].getHeight() + 2);
            spacing /= 4;
            // Vertical step between rows; the slider screen draws row i at sliderBaseY + i *
            // rowHeight.
            rowHeight = (short) (font.getBBoxHeight("|")
                            + sliderImages[0].getHeight()
                            + 2
                            + spacing
                            - 4);
            // Top of row 0's slider: one gap below the header, plus the label line above the
            // slider. The slider-screen labels sit 8 pixels above it.
            sliderBaseY = (short) (headerImage.getHeight()
                + spacing
                + 2
                + font.getBBoxHeight("|"));
            sliderX = (short) (2 * sliderSpacing + centerImage.getWidth());
            rowImages = new Image[9];
            for (int i = 0; i < 9; i++) {
                rowImages[i] = Base.loadImage(11 + i);
            }
            // Rest line of the label bar; the carousel places its text relative to it.
            bottomY = (short) (canvasHeight - 20);
            // Ten glyphs that paint draws with pictogram colour enabled: the first five lead the
            // score rows, and entries 1, 3, 5 and 7 appear on the hand-off screen.
            iconChars = new char[10];
            iconChars[0] = 59106;
            iconChars[1] = 59107;
            iconChars[2] = 59108;
            iconChars[3] = 59109;
            iconChars[4] = 59110;
            iconChars[5] = 59111;
            iconChars[6] = 59112;
            iconChars[7] = 59113;
            iconChars[8] = 59114;
            iconChars[9] = 59115;
            scores = new int[5];
            scoreNames = new String[5];
            // Only a cold start plays the intro. State 7 uses the main-menu branch of
            // enterScreenState, so the menu is ready when the sweep ends.
            if (startScreen == 0) {
                screenState = 7;
            }
            slideSpeed = 2;
            Base.playBgm(game.bgmSound);
            enterScreenState();
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
            // At 67 ms a 20-frame carousel move lasts about 1.3 seconds.
            animTimer = new Timer();
            animTimer.setListener(this);
            animTimer.setTime(67);
            animTimer.setRepeat(true);
            animTimer.start();
        } catch (Exception ex) {}

    }

    /**
     * Menu states 0, 1, 2, 3 and 5 share the default branch: header, a full row of tiles, then a
     * nested switch that picks the sliders, the score table or the carousel item. Exceptions are
     * swallowed, so the lock is still released and painting is cleared.
     */
    public final void paint(Graphics gfx) {
        if (painting) {
            return;
        }
        painting = true;
        gfx.lock();
        gfx.setFont(font);
        try {
            switch (screenState) {
                case 6:
                    gfx.drawImage(headerImage, logoX, 0);
                    gfx.drawImage(logoImage, logoX, headerHeight);
                    break;
                case 7:
                    // Draws only two tiles per frame and never clears, so the row fills in over
                    // several ticks from both ends.
                    gfx.drawImage(
                        game.tileImage,
                        slideIndex * game.tileImage.getWidth(),
                        headerHeight
                    );
                    gfx.drawImage(
                        game.tileImage,
                        (visibleSlots - slideIndex - 1)
                        * game.tileImage.getWidth(),
                        headerHeight
                    );
                    break;
                case 8:
                    // The game draws this screen itself while its animation runs; timerExpired
                    // watches for it to finish.
                    game.drawBackdrop(gfx);
                    break;
                default:
                    gfx.drawImage(headerImage, logoX, 0);
                    for (int i = 0; i < visibleSlots; i++) {
                        gfx.drawImage(
                            game.tileImage,
                            i * game.tileImage.getWidth(),
                            headerHeight
                        );
                    }
                    switch (screenState) {
                        case 5:
                            gfx.drawImage(
                                centerImage,
                                sliderSpacing - slideX,
                                sliderY
                            );
                            gfx.setColor(
                                Graphics.getColorOfRGB(250, 202, 0)
                            );
                            // Rows are drawn from the bottom up. The selected row's cells vanish
                            // on alternate blink phases while its frame stays visible.
                            for (int i = 3; --i >= 0;) {
                                if (selectedRow != i || blinkOn) {
                                    // value >> 1 is the last cell index: 4 draws cells 0 to 2, and
                                    // 8 draws all five.
                                    for (int cell = 0; cell <= sliderValues[i] >> 1; cell++) {
                                        gfx.drawImage(
                                            sliderImages[cell],
                                            sliderX
                                            + slideX
                                            + cell * sliderImages[cell].getWidth(),
                                            sliderBaseY
                                            + i * rowHeight
                                        );
                                    }
                                }
                                // The frame always spans five cells, so the empty part of each
                                // slider stays outlined.
                                gfx.drawRect(
                                    sliderX + slideX - 2,
                                    sliderBaseY + i * rowHeight - 2,
                                    5 * sliderImages[0].getWidth() + 3,
                                    sliderImages[0].getHeight() + 3
                                );
                            }
                            for (int i = 3; --i >= 0;) {
                                gfx.setColor(Graphics.getColorOfRGB(0, 0, 0));
                                // Draws a black shadow one pixel down and right, then the label in
                                // white if its row is selected or yellow otherwise.
                                gfx.drawString(
                                    labelTexts[i],
                                    labelX + slideX + 1,
                                    1 + labelY + i * rowHeight
                                );
                                if (selectedRow == i) {
                                    gfx.setColor(
                                        Graphics.getColorOfRGB(255, 255, 255)
                                    );
                                } else {
                                    gfx.setColor(
                                        Graphics.getColorOfRGB(250, 202, 0)
                                    );
                                }
                                gfx.drawString(
                                    labelTexts[i],
                                    labelX + slideX,
                                    labelY + i * rowHeight
                                );
                            }
                            break;
                        default:
                            gfx.setColor(
                                Graphics.getColorOfRGB(250, 202, 0)
                            );
                            gfx.fillRect(
                                0,
                                barY,
                                canvasWidth,
                                24
                            );
                            gfx.setColor(
                                Graphics.getColorOfRGB(0, 0, 0)
                            );
                            gfx.drawLine(
                                0,
                                barY,
                                canvasWidth,
                                barY
                            );
                            // The options screen shows text only, without an item image.
                            if (screenState != 3) {
                                gfx.drawImage(
                                    activeImages[selectedIndex],
                                    cursorX,
                                    cursorY
                                );
                                // On the level screen, an item whose level lies past
                                // unlockedLevels gets an extra marker at the image's lower right;
                                // confirm refuses those same items.
                                if (screenState == 1
                                        && selectedIndex - 1 > unlockedLevels) {
                                    gfx.drawImage(
                                        arrowImage,
                                        cursorX + activeImages[selectedIndex].getWidth(),
                                        cursorY + activeImages[selectedIndex].getHeight()
                                    );
                                }
                            }
                            gfx.setColor(
                                Graphics.getColorOfRGB(0, 0, 0)
                            );
                            gfx.drawString(
                                labelTexts[selectedIndex],
                                labelX + 1,
                                labelY + 1
                            );
                            gfx.setColor(
                                Graphics.getColorOfRGB(255, 255, 255)
                            );
                            gfx.drawString(
                                labelTexts[selectedIndex],
                                labelX,
                                labelY
                            );
                            // The side arrows show only when no move is running, and they bob in
                            // opposite directions by slideX.
                            if (animFrames == 0) {
                                gfx.drawImage(
                                    arrowImages[0],
                                    leftArrowX + slideX,
                                    arrowY
                                );
                                gfx.drawImage(
                                    arrowImages[1],
                                    rightArrowX - slideX,
                                    arrowY
                                );
                            }
                            break;
                        case 2:
                            // Score screen: the table for the current item, loaded by processEvent
                            // or enterScreenState.
                            drawScores(gfx);
                            break;
                    }
                    break;
                case 10:
                    drawLoading(gfx);
                    break;
                // Hand-off screen shown while openNextScreen frees the menu resources: tiles along
                // the bottom, black above them, the title, and the centre image with a glyph hint
                // on each side and above and below it.
                case 81:
                    for (int i = 0; i < visibleSlots; i++) {
                        gfx.drawImage(
                            game.tileImage,
                            i * game.tileImage.getWidth(),
                            getHeight() - game.tileImage.getHeight()
                        );
                    }
                    gfx.setColor(Graphics.getColorOfRGB(0, 0, 0));
                    gfx.fillRect(
                        0,
                        0,
                        canvasWidth,
                        getHeight() - game.tileImage.getHeight()
                    );
                    String title = titleText;
                    gfx.setColor(Graphics.getColorOfName(7));
                    gfx.drawString(
                        title,
                        canvasWidth - font.getBBoxWidth(title)
                        >> 1,
                        headerImage.getHeight() / 3 + font.getAscent()
                    );
                    // Centres the image in the area below the header; the four hint strings are
                    // placed around this rectangle.
                    int centerX = (canvasWidth - centerImage.getWidth()) / 2;
                    int areaHeight = canvasHeight - headerImage.getHeight();
                    int centerY = (areaHeight - centerImage.getHeight()) / 2
                        + headerImage.getHeight();
                    gfx.drawImage(centerImage, centerX, centerY);
                    gfx.setColor(Graphics.getColorOfName(7));
                    gfx.setPictoColorEnabled(true);
                    String s = new StringBuffer()
                        .append("\ue73c ").append(iconChars[3]).toString();
                    gfx.drawString(
                        s,
                        centerX - font.stringWidth(s) - 10,
                        centerY + centerImage.getHeight() / 2 + font.getAscent()
                    );
                    gfx.drawString(
                        new StringBuffer()
                        .append("\ue73c ").append(iconChars[5]).toString(),
                        centerX + centerImage.getWidth() + 10,
                        centerY + centerImage.getHeight() / 2 + font.getAscent()
                    );
                    String s1 = new StringBuffer()
                        .append("\ue73d ").append(iconChars[1])
                        .append(" ").append(subtitleText).toString();
                    gfx.drawString(
                        s1,
                        centerX + (centerImage.getWidth() - font.stringWidth(s1)) / 2,
                        centerY - font.getAscent()
                    );
                    String s2 = new StringBuffer()
                        .append("\ue73d ").append(iconChars[7])
                        .append(" ").append(footerText).toString();
                    gfx.drawString(
                        s2,
                        centerX + (centerImage.getWidth() - font.stringWidth(s2)) / 2,
                        centerY + centerImage.getHeight()
                        + font.getAscent()
                    );
                    break;
            }
        } catch (Exception ex) {}
        gfx.unlock(false);
        painting = false;
    }

    /**
     * After a suspend during the intro, play resumes directly on the main menu, whose set-up
     * already ran when the intro began. The animation timer restarts in every state.
     */
    public final void onResume() {
        if (screenState == 7) {
            screenState = 0;
            slideX = 0;
        }
        animTimer.start();
    }

    /**
     * Handles only eventType 0 and ignores every key during the intro. Details 16 and 18 step back
     * and forward (moveDirection -1 and 1), 17 and 19 change the slider row, 20 confirms, 21
     * submits a pending score from the score screen, and 22 goes back to the main menu or, from
     * the main menu or the loading screen, ends the application.
     */
    public final void processEvent(int eventType, int eventDetail) {
        try {
            if (screenState == 7) {
                return;
            }
            if (eventType == 0) {
                switch (eventDetail) {
                    case 21:
                        if (screenState == 2) {
                            if (hasPendingScore) {
                                sendPendingScore();
                            }
                        }
                        break;
                    case 22:
                        if (screenState == 0 || screenState == 10) {
                            IApplication.getCurrentApp().terminate();
                        } else {
                            screenState = 0;
                            enterScreenState();
                        }
                        break;
                    case 16:
                        // A running move blocks a new step, so each carousel animation finishes
                        // before the next one starts.
                        if (animFrames != 0) {
                            break;
                        }
                        if (screenState == 5) {
                            // the first slider trades points with the other two
                            switch (selectedRow) {
                                default:
                                    break;
                                case 0:
                                    // Every slider move keeps 2 * s0 + s1 + s2 unchanged, which is
                                    // 16 from the 4, 4, 4 default. Lowering s0 by 2 adds 2 to each
                                    // other slider, or 4 to one of them when the other is already
                                    // above 6: 4, 8, 0 becomes 2, 8, 4.
                                    if (sliderValues[0] > 1) {
                                        sliderValues[0]--;
                                        sliderValues[0]--;
                                        if (sliderValues[1] > 6) {
                                            sliderValues[2]++;
                                            sliderValues[2]++;
                                            sliderValues[2]++;
                                            sliderValues[2]++;
                                            break;
                                        }
                                        if (sliderValues[2] > 6) {
                                            sliderValues[1]++;
                                            sliderValues[1]++;
                                            sliderValues[1]++;
                                            sliderValues[1]++;
                                            break;
                                        }
                                        sliderValues[1]++;
                                        sliderValues[2]++;
                                        sliderValues[1]++;
                                        sliderValues[2]++;
                                    }
                                    break;
                                case 1:
                                    // Rows 1 and 2 give up 2 points for 1 on row 0, which must be
                                    // below 8: 4, 4, 4 becomes 5, 2, 4.
                                    if (sliderValues[1] > 1
                                            && sliderValues[0] < 8) {
                                        sliderValues[1]--;
                                        sliderValues[1]--;
                                        sliderValues[0]++;
                                    }
                                    break;
                                case 2:
                                    if (sliderValues[2] > 1
                                            && sliderValues[0] < 8) {
                                        sliderValues[2]--;
                                        sliderValues[2]--;
                                        sliderValues[0]++;
                                    }
                                    break;
                            }
                            // On the slider screen selectedIndex follows the current row's cell
                            // index rather than a menu item.
                            selectedIndex = (byte) (sliderValues[selectedRow] >> 1);
                        } else {
                            // Adding itemCount - 1 steps backwards without a negative remainder:
                            // item 0 of 5 becomes 4.
                            selectedIndex = (byte) ((selectedIndex + (itemCount - 1)) % itemCount);
                        }
                        // Without a save, item 0 is skipped: stepping back from 1 lands on 4.
                        if (screenState == 0 && !hasSave) {
                            if (selectedIndex == 0) {
                                selectedIndex = 4;
                            }
                        }
                        // The carousel path in timerExpired plays out these 20 frames; the slider
                        // and score screens clear them on the next tick.
                        moveDirection = -1;
                        animFrames = 20;
                        // The score screen swaps tables at once: item n shows level n - 1, and
                        // item 0 shows the table at offset 51.
                        if (screenState == 2) {
                            loadScoreTable(
                                selectedIndex - 1,
                                scores,
                                scoreNames
                            );
                        }
                        break;
                    case 17:
                        if (screenState == 5) {
                            // (row + 2) % 3 moves up one row with wrap-around, so 0 goes to 2.
                            selectedRow = (byte) ((selectedRow + 2) % 3);
                            selectedIndex = (byte) (sliderValues[selectedRow] >> 1);
                        }
                        break;
                    case 18:
                        if (animFrames != 0) {
                            break;
                        }
                        if (screenState == 5) {
                            switch (selectedRow) {
                                default:
                                    break;
                                case 0:
                                    // Raising s0 by 2 takes 2 from each other slider, or 4 from
                                    // one of them when the other is below 2: 4, 0, 8 becomes 6, 0,
                                    // 4.
                                    if (sliderValues[0] < 7) {
                                        sliderValues[0]++;
                                        sliderValues[0]++;
                                        if (sliderValues[1] < 2) {
                                            sliderValues[2]--;
                                            sliderValues[2]--;
                                            sliderValues[2]--;
                                            sliderValues[2]--;
                                            break;
                                        }
                                        if (sliderValues[2] < 2) {
                                            sliderValues[1]--;
                                            sliderValues[1]--;
                                            sliderValues[1]--;
                                            sliderValues[1]--;
                                            break;
                                        }
                                        sliderValues[1]--;
                                        sliderValues[2]--;
                                        sliderValues[1]--;
                                        sliderValues[2]--;
                                    }
                                    break;
                                case 1:
                                    if (sliderValues[1] < 7
                                            && sliderValues[0] > 0) {
                                        sliderValues[1]++;
                                        sliderValues[1]++;
                                        sliderValues[0]--;
                                    }
                                    break;
                                case 2:
                                    if (sliderValues[2] < 7
                                            && sliderValues[0] > 0) {
                                        sliderValues[2]++;
                                        sliderValues[2]++;
                                        sliderValues[0]--;
                                    }
                                    break;
                            }
                            selectedIndex = (byte) (sliderValues[selectedRow] >> 1);
                        } else {
                            selectedIndex = (byte) ((selectedIndex + 1)
                                % itemCount);
                        }
                        // Without a save, stepping forward onto item 0 jumps to 1.
                        if (screenState == 0 && !hasSave) {
                            if (selectedIndex == 0) {
                                selectedIndex = 1;
                            }
                        }
                        moveDirection = 1;
                        animFrames = 20;
                        if (screenState == 2) {
                            loadScoreTable(
                                selectedIndex - 1,
                                scores,
                                scoreNames
                            );
                        }
                        break;
                    case 19:
                        if (screenState == 5) {
                            // (row + 4) % 3 is row + 1 with wrap-around, so 2 goes to 0.
                            selectedRow = (byte) ((selectedRow + 4) % 3);
                            selectedIndex = (byte) (sliderValues[selectedRow] >> 1);
                        }
                        break;
                    case 20:
                        if (animFrames != 0) {
                            break;
                        }
                        switch (screenState) {
                            case 0:
                                switch (selectedIndex) {
                                    case 0:
                                        // Continue works only with a save. It starts state 8,
                                        // which ends in openNextScreen with the stored level.
                                        if (hasSave) {
                                            game.initPolygons();
                                            screenState = 8;
                                        }
                                        break;
                                    case 2:
                                        screenState = 2;
                                        enterScreenState();
                                        break;
                                    case 1:
                                        screenState = 1;
                                        enterScreenState();
                                        break;
                                    case 3:
                                        screenState = 3;
                                        enterScreenState();
                                        break;
                                    // Item 4 ends the application; the fall-through into default
                                    // only breaks.
                                    case 4:
                                        IApplication.getCurrentApp().terminate();
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (selectedIndex) {
                                    default:
                                        break;
                                    case 2:
                                        screenState = 0;
                                        enterScreenState();
                                        break;
                                    case 0:
                                        // Turning sound back on also restarts the background
                                        // music. The label is then read from the setting as it
                                        // stands after the toggle.
                                        if (Base.isSoundEnabled()) {
                                            Base.disableSoundSetting();
                                        } else {
                                            Base.enableSoundSetting();
                                            Base.playBgm(game.bgmSound);
                                        }
                                        labelTexts[0] = Base.isSoundEnabled()
                                            ? soundOnLabel
                                            : soundOffLabel;
                                        break;
                                    case 1:
                                        if (Base.isVibrationEnabled()) {
                                            Base.disableVibrationSetting();
                                        } else {
                                            Base.enableVibrationSetting();
                                        }
                                        labelTexts[1] = Base.isVibrationEnabled()
                                            ? vibrationOnLabel
                                            : vibrationOffLabel;
                                        break;
                                }
                                break;
                            case 1:
                                // Item n is level n - 1. Item 0, the header row, gives level -1,
                                // which GameScreen starts as the championship from stage 0. A
                                // level is open when n - 1 <= unlockedLevels.
                                if (selectedIndex - 1 <= unlockedLevels) {
                                    // Clearing hasSave makes openNextScreen treat this as a new
                                    // game and pass levelIndex - 1.
                                    levelIndex = selectedIndex;
                                    hasSave = false;
                                    screenState = 5;
                                    enterScreenState();
                                }
                                break;
                            case 5:
                                // Starting the game's state-8 animation; the timer calls
                                // openNextScreen when it reports completion.
                                game.initPolygons();
                                screenState = 8;
                                break;
                        }
                }
            }
        } catch (Exception ex) { return; }
    }

    /**
     * repaintTimer ticks only count time and repaint the loading screen until loadDone. animTimer
     * ticks advance the current screen and end with one repaint; an exception drops the rest of
     * the tick.
     */
    public final void timerExpired(Timer timer) {
        try {
            if (timer == repaintTimer) {
                elapsedMs += 100;
                if (!loadDone) {
                    repaint();
                }
                return;
            }
            if (screenState == 7) {
                // Moves two tiles per tick and ends on the main menu once slideIndex passes
                // visibleSlots.
                slideX -= 50;

                slideIndex += 2;
                if (slideIndex > visibleSlots) {
                    // With 6 slots slideIndex goes 1, 3, 5, 7, so the main menu appears on the
                    // fourth tick, and that tick returns without a repaint.
                    screenState = 0;
                    slideX = 0;
                    return;
                }
            } else if (screenState == 2) {
                // The score screen has no animation: any move is cancelled every tick.
                animFrames = 0;
                moveDirection = 0;
            } else if (screenState == 8) {
                if (game.updatePolygons()) {
                    openNextScreen();
                }
            } else if (screenState == 5) {
                // moveDirection counts ticks here, so the blink flips every third tick, about 200
                // ms.
                if (moveDirection == 2) {
                    blinkOn = !blinkOn;
                    moveDirection = 0;
                } else {
                    moveDirection++;
                }
                // A value above 5 can only come from a slider key press and is dropped at once.
                // The entry slide counts 5 down to 0 and moves slideX from half the width to zero:
                // 96, 72, 48, 24, 0 on a 240-pixel screen.
                if (animFrames > 5) {
                    animFrames = 0;
                } else if (animFrames > 0) {
                    animFrames--;
                }
                slideX = (short) (canvasWidth * animFrames / 10);
            } else {
                if (animFrames > 0) {
                    int shift;
                    // The key handler already moved selectedIndex to the target. This first frame
                    // steps it back so the old item slides out, and frame 5 below moves it forward
                    // again.
                    if (animFrames == 20) {
                        selectedIndex = (byte) ((
                            selectedIndex
                            + itemCount
                            - moveDirection
                        ) % itemCount);
                    }
                    animFrames--;
                    // Parks cursor and label off-screen at 500; on the bar frames, 15 to 6,
                    // neither is recomputed, so both stay hidden.
                    labelX = 500;
                    cursorX = 500;
                    if (animFrames > 15) {
                        // The old item accelerates out with shift = dir * W * (20 - f)^2 / 25. On
                        // a 240-pixel screen moving forward, f = 16 gives 240 * 16 / 25 = 153,
                        // which the >> 1 halves in the x position.
                        shift = moveDirection
                            * canvasWidth
                            * (20 - animFrames)
                            * (20 - animFrames) / 25;
                        cursorX = (short) (canvasWidth
                            - activeImages[selectedIndex].getWidth()
                            - shift >> 1);
                        labelX = (short) (canvasWidth
                            - font.getBBoxWidth(labelTexts[selectedIndex])
                            - shift >> 1);
                    } else if (animFrames > 10) {
                        // Frames 15 to 11 lower the bar: f = 15 puts it at H - 16 and f = 11 at H,
                        // just off the bottom.
                        barY = (short) (canvasHeight
                            - 20
                            + (16 - animFrames << 2));
                    } else if (animFrames > 5) {
                        // Frames 10 to 6 raise it again, from H - 4 back to its rest at H - 20.
                        barY = (short) (canvasHeight
                            - (11 - animFrames << 2));
                    } else {
                        // The new item enters from the other side with shift = dir * W * f^2 / 25,
                        // which is W at f = 5 and falls to 0, leaving the image centred.
                        if (animFrames == 5) {
                            selectedIndex = (byte) ((
                                selectedIndex
                                + itemCount
                                + moveDirection
                            ) % itemCount);
                        }
                        shift = moveDirection
                            * canvasWidth
                            * animFrames
                            * animFrames / 25;
                        cursorX = (short) (canvasWidth
                            - activeImages[selectedIndex].getWidth()
                            + shift >> 1);
                        // Centres the item vertically between the header and the bar's rest line.
                        cursorY = (short) ((canvasHeight
                            - activeImages[selectedIndex].getHeight()
                            - headerHeight
                            - 20 >> 1) + headerHeight);
                        labelX = (short) (canvasWidth
                            - font.getBBoxWidth(labelTexts[selectedIndex])
                            + shift >> 1);
                    }
                }
                // Spring toward zero: each tick the speed moves one step against slideX's sign.
                // From 0 with speed 2 the offset runs 2, 3, 3, 2, 0, -2, -3, -3, -2, 0 and
                // repeats.
                if (slideX > 0) {
                    slideSpeed--;
                } else if (slideX < 0) {
                    slideSpeed++;
                }
                slideX += slideSpeed;
            }
            repaint();
        } catch (Exception ex) { return; }
    }

    /**
     * Runs on the timer thread once state 8 reports completion. It shows the hand-off screen,
     * stops the timer and music, disposes every menu image and the menu music, pauses after
     * garbage collection, applies the slider values and gives the display to a new GameScreen. A
     * saved game keeps its stored level; a new game turns the carousel item into a level by
     * subtracting one.
     */
    private void openNextScreen() {
        try {
            screenState = 81;
            repaint();
            animTimer.stop();
            Base.stopBgm();
            try {
                Thread.sleep(300L);
            } catch (Exception ex) {}
            if (game.bgmSound != null) {
                game.bgmSound.dispose();
                game.bgmSound = null;
            }
            if (logoImage != null) {
                logoImage.dispose();
                logoImage = null;
            }
            if (headerImage != null) {
                headerImage.dispose();
                headerImage = null;
            }
            if (arrowImage != null) {
                arrowImage.dispose();
                arrowImage = null;
            }
            for (int i = 0; i < 5; i++) {
                if (menuImages[i] != null) {
                    menuImages[i].dispose();
                    menuImages[i] = null;
                }
            }
            if (arrowImages[0] != null) {
                arrowImages[0].dispose();
                arrowImages[0] = null;
            }
            if (arrowImages[1] != null) {
                arrowImages[1].dispose();
                arrowImages[1] = null;
            }
            if (centerImage != null) {
                centerImage.dispose();
                centerImage = null;
            }
            for (int i = 0; i < 5; i++) {
                if (sliderImages[i] != null) {
                    sliderImages[i].dispose();
                    sliderImages[i] = null;
                }
            }
            for (int i = 0; i < 9; i++) {
                if (rowImages[i] != null) {
                    rowImages[i].dispose();
                    rowImages[i] = null;
                }
            }
            menuImages = null;
            arrowImages = null;
            sliderImages = null;
            rowImages = null;
            System.gc();
            try {
                Thread.sleep(2000L);
            } catch (Exception ex) {}
            // Applied again here so the sliders chosen on the set-up screen reach the game.
            applyGameValues();
            game.inRace[0] = true;
            if (hasSave) {
                game.engine = new GameScreen(
                    game,
                    this,
                    levelIndex,
                    savedScore,
                    hasSave
                );
            } else {
                game.engine = new GameScreen(
                    game,
                    this,
                    levelIndex - 1,
                    savedScore,
                    hasSave
                );
            }
            Display.setCurrent(game.engine);
        } catch (Exception ex) {}

    }

    /**
     * Integer mapping of the sliders: curveFactor runs from 65536 at s1 = 0 to 196608 at s1 = 8,
     * and is 131072 at the default 4. maxFuel runs from 55 to 100 and is 77 at 4, since 45 * 4 / 8
     * = 22. targetSpeed is fixed.
     */
    public final void applyGameValues() {
        game.curveFactor = 131072 * sliderValues[1] / 8 + 65536;
        game.maxFuel = 45 * sliderValues[2] / 8 + 55;
        game.targetSpeed = 183500;
        for (int i = 0; i < 3; i++) {
            game.sliderValues[i] = sliderValues[i];
        }
    }

    /**
     * Sets up the screen named by screenState: soft labels, item count, label texts, images and
     * the animation that brings it in, with paint held off through painting. selectedIndex is set
     * one item before the one meant to show, because the carousel's frame 5 advances it by
     * moveDirection.
     */
    public final void enterScreenState() {
        painting = true;
        setSoftLabel(0, "");
        setSoftLabel(1, backLabel);
        try {
            selectedIndex = 0;
            switch (screenState) {
                // The main menu and the intro share this set-up. The sliders reset to 4 unless a
                // valid save overwrites them. Starting on 4 with a save gives (4 + 5 + 1) % 5 = 0,
                // the continue item; starting on 0 without one gives 1.
                case 0:
                case 7:
                    setSoftLabel(1, selectLabel);
                    sliderValues[0] = 4;
                    sliderValues[1] = 4;
                    sliderValues[2] = 4;
                    hasSave = loadSaveData();
                    if (hasSave) {
                        selectedIndex = 4;
                    } else {
                        selectedIndex = 0;
                    }
                    applyGameValues();
                    itemCount = 5;
                    labelTexts[0] = menuLabel0;
                    labelTexts[1] = menuLabel1;
                    labelTexts[2] = menuLabel2;
                    labelTexts[3] = menuLabel3;
                    labelTexts[4] = selectLabel;
                    // Places the text inside the bar when the bar rests at bottomY.
                    labelY = (short) (bottomY + font.getAscent() + 4);
                    activeImages = menuImages;
                    // Ten frames skip the slide-out, so the screen opens with the bar rising and
                    // then the item appearing.
                    animFrames = 10;
                    moveDirection = 1;
                    slideX = 0;
                    break;
                // Level select starts on stageCount and falls through to the shared stage set-up.
                // Frame 5 then gives (stageCount + stageCount + 1 + 1) % (stageCount + 1) = 0, the
                // header item.
                case 1:
                    selectedIndex = (byte) game.stageCount;
                    animFrames = 15;
                    moveDirection = 1;
                case 2:
                    setSoftLabel(1, backLabel);
                    itemCount = (byte) (game.stageCount + 1);
                    for (int i = 0; i < itemCount; i++) {
                        labelTexts[i] = game.stageNames[i];
                    }
                    activeImages = rowImages;
                    // The score screen opens on item 0 with the table at offset 51, and offers
                    // soft key 0 only when a score is pending.
                    if (screenState == 2) {
                        selectedIndex = 0;
                        loadScoreTable(
                            selectedIndex - 1,
                            scores,
                            scoreNames
                        );
                        if (hasPendingScore) {
                            setSoftLabel(0, GameScreen.labelFinish);
                        }
                    }
                    break;
                case 3:
                    setSoftLabel(1, backLabel);
                    itemCount = 3;
                    labelTexts[0] = Base.isSoundEnabled()
                        ? soundOnLabel
                        : soundOffLabel;
                    labelTexts[1] = Base.isVibrationEnabled()
                        ? vibrationOnLabel
                        : vibrationOffLabel;
                    labelTexts[2] = backLabel;
                    // Puts the options text in the middle of the band between the header and the
                    // bottom strip.
                    labelY = (short) (headerImage.getHeight()
                        + (font.getAscent() >> 2)
                        + (
                            canvasHeight
                            - headerImage.getHeight()
                            - 20
                            >> 1
                        )
                    );
                    animFrames = 15;
                    // Starting on 2 with direction 1 gives (2 + 3 + 1) % 3 = 0, the sound item.
                    selectedIndex = 2;
                    moveDirection = 1;
                    break;
                case 5:
                    // animFrames 5 with moveDirection 0 runs the slide-in in timerExpired, and row
                    // 0 starts selected.
                    itemCount = 5;
                    selectedRow = 0;
                    selectedIndex = (byte) (sliderValues[0] / 2);
                    labelTexts[0] = choiceLabel0;
                    labelTexts[1] = choiceLabel1;
                    labelTexts[2] = choiceLabel2;
                    labelX = sliderX;
                    labelY = (short) (sliderBaseY - 8);
                    animFrames = 5;
                    moveDirection = 0;
                    break;
            }
            painting = false;
        } catch (Exception ex) {}
    }

    /**
     * Lays out five rows below y = 51 with six equal gaps: gap = (H - 51 - 5 * ascent) / 6, which
     * is (260 - 51 - 60) / 6 = 24 for a 12-pixel ascent. Names start at (W - 160) / 2, and scores
     * end the same distance from the right edge: 40 and 200 on a 240-pixel screen.
     */
    private void drawScores(Graphics gfx) {
        String data;
        int rowGap;
        int yPos;
        int xPos;
        int scoreX;
        try {
            gfx.setPictoColorEnabled(true);
            gfx.setColor(Graphics.getColorOfRGB(255, 194, 28));
            gfx.fillRect(0, 33, canvasWidth, 18);
            yPos = (canvasHeight - 51 - font.getAscent() * 5) / 6;
            rowGap = yPos;
            yPos = yPos + 51 + font.getBBoxHeight("Cou");
            xPos = (canvasWidth - 160) / 2;
            for (int i = 0; i < 5; i++) {
                data = new StringBuffer()
                    .append(iconChars[i])
                    .append(" ")
                    .append(scoreNames[i])
                    .toString();
                gfx.setColor(0);
                gfx.drawString(data, xPos + 1, yPos + 1);
                gfx.setColor(Graphics.getColorOfRGB(255, 255, 255));
                gfx.drawString(data, xPos, yPos);
                data = String.valueOf(scores[i]);
                scoreX = canvasWidth - xPos - font.stringWidth(data);
                gfx.setColor(0);
                gfx.drawString(data, scoreX + 1, yPos + 1);
                gfx.setColor(Graphics.getColorOfRGB(255, 255, 255));
                gfx.drawString(data, scoreX, yPos);
                yPos = yPos + rowGap + font.getAscent();
            }
            // The selected stage name heads the table, centred in the band drawn at y 33.
            data = labelTexts[selectedIndex];
            gfx.setColor(Graphics.getColorOfRGB(0, 68, 255));
            gfx.drawString(
                data,
                (canvasWidth - font.stringWidth(data)) / 2,
                51 - font.getAscent() / 2
            );
        } catch (Exception ex) {}
    }

    /**
     * Forwards every audio presenter event to Base.
     */
    public final void mediaAction(MediaPresenter sender, int event, int param) {
        Base.onMediaStatus(sender, event, param);
    }

    /**
     * Starts the 100 ms repaint timer, then the loader thread that runs run().
     */
    public final void startLoading() {
        try {
            hasExtraLine = Base.isFirstRun();
            setSoftLabel(1, selectLabel);
            elapsedMs = 0;
            repaintTimer = new Timer();
            repaintTimer.setListener(this);
            repaintTimer.setTime(100);
            repaintTimer.setRepeat(true);
            repaintTimer.start();
            loaderThread = new Thread(this);
            loaderThread.start();
        } catch (Exception ex) {}
    }

    /**
     * The stage table at recordOffsets[3] holds a count byte, then one 4-byte offset per stage,
     * relative to the table start, that points at that stage's name.
     */
    public static final int readStageCount() {
        return Base.readByteRecord(Base.recordOffsets[3]);
    }

    /**
     * Fills dest from index 1 and leaves slot 0 for the caller's header row, so dest needs count +
     * 1 slots. Stage i's offset is read at table + 1 + 4 * i, for example table + 9 for i = 2.
     */
    public final void readStageNames(String[] dest) {
        int count = readStageCount();
        for (int i = 0; i < count; i++) {
            dest[i + 1] = Base.readStringRecord(
                Base.recordOffsets[3]
                + Base.readIntRecord(Base.recordOffsets[3] + 1 + 4 * i)
            );
        }
    }

    /**
     * Loads sounds, images, the 3D figure and texture, the tile image and the stage names into
     * game, bumping loadProgress[0] roughly once per item. A sound failure skips only the sounds;
     * any later failure stops the remaining loads and prints the trace.
     */
    private void loadAssets() {
        DataInputStream stream;
        DataInputStream stream1;
        try {
            game.clickSound = Base.loadSound(238);
            game.failSound = Base.loadSound(239);
            game.jingleSound = Base.loadSound(237);
        } catch (Exception e) {}
        loadProgress[0]++;
        try {
            game.digitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                game.digitImages[i] = Base.loadImage(54 + i);
                loadProgress[0]++;
            }
            game.speedDigitImages = new Image[10];
            for (int i = 0; i < 10; i++) {
                game.speedDigitImages[i] = Base.loadImage(64 + i);
                loadProgress[0]++;
            }
            game.speedometerImage = Base.loadImage(231);
            loadProgress[0]++;
            loadProgress[0]++;
            game.stripImages = new Image[50];
            // Only the even slots of each 50-entry array are filled, 25 images each; the odd slots
            // stay null.
            for (int i = 0; i < 50; i+=2) {
                game.stripImages[i] = Base.loadImage(137 + i / 2);
                loadProgress[0]++;
            }
            game.litStripImages = new Image[50];
            for (int i = 0; i < 50; i+=2) {
                game.litStripImages[i] = Base.loadImage(163 + i / 2);
                loadProgress[0]++;
            }
            game.warningImage = Base.loadImage(117);
            game.gameOverImage = Base.loadImage(74);
            game.emptyStarImage = Base.loadImage(20);
            game.starImage = Base.loadImage(21);
            loadProgress[0]++;
            loadProgress[0]++;
            loadProgress[0]++;
            game.crashFrames = new Image[2];
            game.crashFrames[0] = Base.loadImage(75);
            game.crashFrames[1] = Base.loadImage(76);
            loadProgress[0]++;
            loadProgress[0]++;
            game.numberImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                game.numberImages[i] = Base.loadImage(114 + i);
                loadProgress[0]++;
            }
            game.riderFramesA = new Image[8];
            game.riderFramesB = new Image[8];
            game.riderFramesC = new Image[8];
            game.riderFramesD = new Image[8];
            for (int i = 0; i < 8; i++) {
                game.riderFramesA[i] = Base.loadImage(189 + i);
                game.riderFramesB[i] = Base.loadImage(197 + i);
                game.riderFramesC[i] = Base.loadImage(215 + i);
                game.riderFramesD[i] = Base.loadImage(223 + i);
                loadProgress[0]++;
                loadProgress[0]++;
                loadProgress[0]++;
                loadProgress[0]++;
            }
            game.hudImage = Base.loadImage(4);
            loadProgress[0]++;
            game.riderIconImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                game.riderIconImages[i] = Base.loadImage(77 + i);
                loadProgress[0]++;
            }
            game.rankImage = Base.loadImage(134);
            game.scoreImage = Base.loadImage(135);
            game.timeImage = Base.loadImage(136);
            loadProgress[0]++;
            loadProgress[0]++;
            loadProgress[0]++;
            loadProgress[0]++;
            loadProgress[0]++;
            // The figure and texture come from record streams 1 and 2; the texture is attached
            // after both are read.
            stream = Base.openRecordStream(1);
            game.figure3d = new Figure(stream);
            stream.close();
            stream1 = Base.openRecordStream(2);
            game.texture = new Texture(stream1, false);
            stream1.close();
            game.figure3d.setTexture(game.texture);
            loadProgress[0]++;
            game.tileImage = Base.loadImage(233);
            loadProgress[0]++;
            game.stageCount = readStageCount();
            game.stageNames = new String[game.stageCount + 1];
            game.stageNames[0] = headerText;
            readStageNames(game.stageNames);
            // Forces the bar to full whatever the count reached.
            loadProgress[0] = loadProgress[1];
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Black screen with the loading image, one or two centred lines of text near the bottom, and a
     * 120-pixel progress bar under them.
     */
    public final void drawLoading(Graphics gfx) {
        gfx.lock();
        try {
            gfx.setColor(0);
            gfx.fillRect(0, 0, getWidth(), getHeight());
            if (Base.loadingImage != null) {
                gfx.drawImage(
                    Base.loadingImage,
                    getWidth() - Base.loadingImage.getWidth() >> 1,
                    28
                );
            }
            int y = getHeight() - 15;
            gfx.setColor(
                Graphics.getColorOfRGB(255, 255, 255)
            );
            Font loadFont = Font.getFont(1896874496);
            gfx.setFont(loadFont);
            String bottomLine;
            if (hasExtraLine) {
                String topLine = Base.textChunk1;
                gfx.drawString(
                    topLine,
                    (getWidth() - loadFont.stringWidth(topLine)) / 2,
                    y- 2 * loadFont.getHeight() + loadFont.getAscent() - 2
                );
                bottomLine = Base.textChunk2;
            } else {
                bottomLine = Base.textChunk3;
            }
            gfx.drawString(
                bottomLine,
                (getWidth() - loadFont.stringWidth(bottomLine)) / 2,
                (
                    y
                    - loadFont.getHeight()
                    + loadFont.getAscent()
                    - 2
                )
            );
            y += 5;
            // The bar width is done * 120 / total, so 68 of 137 gives 59 pixels; it is skipped
            // while the total is zero.
            if (loadProgress[1] > 0) {
                gfx.fillRect(
                    (getWidth() - 120) / 2,
                    y,
                    loadProgress[0] * 120 / loadProgress[1],
                    4
                );
            }
            gfx.drawRect(
                (getWidth() - 120) / 2 - 2,
                y - 2,
                123,
                7
            );
        } catch (Exception e) {}
        gfx.unlock(false);
    }

    /**
     * Known codes 1 to 4 and 6 to 9 map to fixed Base texts. Any other code, 0 included, shows
     * defaultMsg. Code 1 puts Base.credit between two texts.
     */
    public static final void showMessage(
        int errorCode,
        String title,
        String defaultMsg) {
        Dialog dlg;
        String message;
        switch (errorCode) {
            default:
                message = defaultMsg;
                break;
            case 1:
                message = new StringBuffer()
                    .append(Base.textChunk8)
                    .append(" ")
                    .append(Base.credit)
                    .append(" ")
                    .append(Base.textChunk9)
                    .toString();
                break;
            case 2:
                message = Base.textChunk11;
                break;
            case 3:
                message = Base.textChunk10;
                break;
            case 4:
                message = Base.textChunk13;
                break;
            case 6:
                message = Base.textChunk14;
                break;
            case 7:
                message = Base.textChunk15;
                break;
            case 8:
                message = Base.textChunk16;
                break;
            case 9:
                message = Base.textChunk17;
                break;
        }
        dlg = new Dialog(2, title);
        dlg.setBackground(Base.accentColor);
        dlg.setText(message);
        dlg.show();
    }

    /**
     * Loader thread body. initGame receives loadProgress so the bar can advance, and a non-zero
     * result is shown and followed by game.terminate(). Then assets load, any result text is
     * shown, the repaint timer stops, the loading image is freed and initScreen(0) continues on
     * this thread.
     */
    public final void run() {
        try {
            int error;
            if ((error = game.initGame(loadProgress)) != 0) {
                showMessage(error, Base.textChunk7, "");
                game.terminate();
            }
            loadAssets();
            if (Base.resultText != null) {
                showMessage(0, GameScreen.quitTitle, Base.resultText);
                Base.resultText = null;
            }
            // Stops the loading repaints before the loading image is disposed.
            loadDone = true;
            repaintTimer.stop();
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            if (Base.loadingImage != null) {
                Base.loadingImage.dispose();
                Base.loadingImage = null;
            }
            System.gc();
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
            screenState = 6;
            initScreen(0);
        } catch (Exception ex) {}
    }

    /**
     * Pauses a second after garbage collection, then caches the canvas size and sets the progress
     * total to 137; screenState starts at 10, the loading screen.
     */
    public MainCanvas(Base game) {
        try {
            System.gc();
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            this.game = game;
            font = Font.getFont(1896940032);
            canvasHeight = getHeight();
            canvasWidth = getWidth();
            loadProgress[0] = 0;
            loadProgress[1] = 137;
        } catch (Exception ex) {}
    }
}
