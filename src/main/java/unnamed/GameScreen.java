/*
 * Runs one race at a time: a road drawn as 50 screen rows, a 3D figure for the player, eight
 * computer riders, fuel, laps, ranking, and the save records that hold progress and score tables.
 * The constructor loads images, precomputes per-row widths and sprite sizes and calls startGame,
 * which enters state 2. A repeating 67 ms Timer then drives timerExpired, which moves riders and
 * the player, rebuilds rowData, rowFlags and the rider screen positions, and calls repaint; the
 * synchronized paint reads those same arrays. States run 2 (stage load), 5 (countdown), 1
 * (racing), then 4 (slowdown after the last lap) into 6 (results) or 3 (game over); running out of
 * fuel also leads to 3, 7 is the pause menu and 8 a fade to CreditScreen. processEvent handles
 * keys per state, and the static helpers read and write Base records for the resume point and the
 * high-score tables.
 */
package unnamed;

import com.nttdocomo.opt.ui.j3d.AffineTrans;
import com.nttdocomo.opt.ui.j3d.Graphics3D;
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

/**
 * Listens to its own gameTimer and, from the constructor on, to Base.audioPresenter.
 */
public final class GameScreen extends Canvas implements TimerListener, MediaListener {

    /**
     * Shown by CreditScreen, which word-wraps it to the screen width.
     */
    public static String title = new StringBuffer().append(Base.textChunk18).append(" ").append(Base.credit).append(" ").append(Base.textChunk19).toString();

    private static String labelOk = Base.textChunk28;
    private static String labelMenu = Base.textChunk34;
    private static String labelNext = Base.textChunk37;
    public static String labelFinish = Base.textChunk30;
    private static String labelRetry = Base.textChunk36;
    private static String labelPause = Base.textChunk31;
    private static String labelSelect = Base.textChunk32;
    private static String labelContinue = Base.textChunk21;
    private static String labelReset = Base.textChunk22;
    private static String labelRace = Base.textChunk23;
    /**
     * labelOk's text followed by " ?", used as the body of the quit dialog.
     */
    private static String quitPrompt = new StringBuffer().append(Base.textChunk28).append(" ?").toString();
    public static String labelCredit = Base.textChunk12;
    public static String quitTitle = Base.textChunk6;

    /**
     * clock value when state 8 began; fadeProgress is measured from it.
     */
    private int fadeStartTime;
    public Base game;
    private int screenWidth;
    private int screenHeight;
    /**
     * Number of footer tiles drawn across the results screen, computed in the constructor.
     */
    private byte tileColumns;
    /**
     * Scratch matrix reused for each rotation or scale before it is multiplied in; it carries
     * nothing between calls.
     */
    private AffineTrans scratchTrans;
    /**
     * Camera translation combined with the X tilt, built once per race by resetGame; updateCamera
     * multiplies it with a fresh Y rotation each tick.
     */
    private AffineTrans baseTrans;
    /**
     * Final view matrix handed to Graphics3D in paint: baseTrans, then a Y rotation, then a
     * uniform 10240 scale on each axis.
     */
    private AffineTrans viewTrans;
    /**
     * Added to the Y rotation in updateCamera; set every racing tick from steering and sideways
     * offset.
     */
    private int rollAngle;
    public Image[] fenceImages;
    public Image[] stoneImages;
    public Image[] treeImages;
    public Image[] leftSignImages;
    public Image[] rightSignImages;
    public Image[] roadImages;
    public Image[] cliffImages;
    /**
     * Per screen row, the image chosen in timerExpired for the blockTypesA object on that row;
     * paint draws it only where rowData[row][9] is positive.
     */
    public Image[] leftSignsNear;
    /**
     * Same for the blockTypesB object, gated by rowData[row][10].
     */
    public Image[] rightSignsNear;
    public Image leftTrackImage;
    public Image rightTrackImage;
    /**
     * For each rider, a set of eight frames indexed by rowData[row][11] of the row the rider is
     * on.
     */
    private Image[][] riderFrames;
    private Image[] riderIcons;
    private Font font;
    /**
     * -1 until startGame, then one of 1 to 8 as set by setState; paint, timerExpired and
     * processEvent all branch on it.
     */
    private int state;
    /**
     * Pause-menu selection, 0 to 2, wrapping at both ends.
     */
    private int menuIndex;
    public int lap;
    public int totalLaps;
    public int rank;
    public int minutes;
    public int seconds;
    public int centiseconds;
    /**
     * Racing time in ms, 67 per racing tick; it becomes the result time and is passed to
     * Base.addPlayTime.
     */
    private int elapsedMillis;
    public boolean brakePressed;
    public boolean leftPressed;
    public boolean rightPressed;
    /**
     * 50 rows by 16 columns, row 0 farthest and row 49 nearest. Columns used: 1 object size index,
     * 2 horizontal curve offset, 3 road width in px, 4 and 5 the A-side object position, 6 and 7
     * the B-side one, 8 the track position shown on the row or -1, 9 and 10 the A and B object
     * types or 0, 11 rider frame size, 12 vertical offset, 14 the rider on the row or -1, 15 the
     * road's left x.
     */
    private int[][] rowData;
    /**
     * Per-row bits set in timerExpired: 1 lit stripe (positions 0 and 1 of every 4), 2 start line
     * (positions 0 and 1), 4 interior of a type-1 section, 8 interior of a type-2 section.
     */
    private byte[] rowFlags;
    /**
     * Per-row strip image, the lit or plain one from game depending on bit 1 of rowFlags.
     */
    private Image[] rowImages;
    /**
     * True for a run through the stages in order, false for a single chosen stage.
     */
    private boolean championship;
    public int stageIndex;
    /**
     * Per track position curve amount in 16.16, filled by buildRoadOffsets; timerExpired sums it
     * into rowData column 2.
     */
    public int[] roadOffsets;
    /**
     * Per track position height in 16.16 px, filled by buildRoadHeights.
     */
    public int[] roadHeights;
    /**
     * Number of track positions in one lap, read by loadStage; every per-position array has this
     * length.
     */
    public int trackLength;
    /**
     * trackDistance rounded to a whole position.
     */
    private int trackPos;
    /**
     * Player's 16.16 position within the current lap; set back to 0 when a lap ends.
     */
    private int trackDistance;
    /**
     * Height under the nearest row: 16.16 while the rows are built, rounded to px afterwards.
     */
    private int baseHeight;
    /**
     * Height change from the previous position to the one under the nearest row, scaled by 16 and
     * rounded to px after the row pass; paint shifts the banners and sky by it.
     */
    private int segmentSlope;
    /**
     * Player marker x on the HUD progress bar, from 33 at the start of lap 1 toward 133 at the end
     * of the last lap.
     */
    private int progressMarker;
    /**
     * timeRemaining / 20, added to the score in setState(6).
     */
    private int timeBonus;
    /**
     * Score of the current stage; resetGame moves it into carriedScore before the next stage
     * starts.
     */
    private int score;
    /**
     * Scores of earlier stages in this run, including a resumed save's total; the results screen
     * and the overall table use score + carriedScore.
     */
    private int carriedScore;
    /**
     * Distance in 16.16 units that setState(6) turns into the base score by >> 16; resetGame does
     * not clear it.
     */
    private int distance;
    /**
     * How many result lines are shown, stepping from 0 to 4 every 250 ms in state 6.
     */
    private int resultStage;
    /**
     * Recomputed every tick; true only while stopped at the left edge of a type-2 interior.
     */
    private boolean refuelling;
    /**
     * Capped at 100 while refuelling; reaching 0 ends the run in state 3.
     */
    private int fuel;
    private int maxFuel;
    private int lastRefuelTime;
    /**
     * 16.16 distance travelled since the last fuel point was spent; the remainder carries over.
     */
    private int speedAccum;
    private int speedStep;
    /**
     * Whole units of travel that cost one fuel point.
     */
    private int unitsPerFuel;
    /**
     * Object type on the A side at each track position, 0 for none; buildRoadOffsets and
     * loadStage's object list write it.
     */
    public byte[] blockTypesA;
    /**
     * Same for the B side.
     */
    public byte[] blockTypesB;
    /**
     * 16.16 track positions per tick; 0x10000 is one position per 67 ms tick.
     */
    private int speed;
    /**
     * Cap that speed climbs toward. It is recomputed every racing tick from fuel and curveFactor,
     * so the value copied from game in the constructor only lasts until the first racing tick.
     */
    private int targetSpeed;
    /**
     * Per-tick speed gain, 2621 normally and 4369 with the second input, about 0.04 and 0.067
     * positions; braking and slowing use multiples of it.
     */
    private int acceleration;
    /**
     * 0x4000 is 0.25 in 16.16, so full steer of 2.0 takes eight ticks.
     */
    private int steerStep;
    /**
     * 16.16 multiplier on the sideways motion from steering; it also lowers targetSpeed by 3277
     * per whole unit above 1.0.
     */
    private int curveFactor;
    private int lastPhaseDistance;
    /**
     * Flips each time trackDistance advances more than 8192 past lastPhaseDistance.
     */
    private int wheelPhase;
    /**
     * lateralSpeed rounded to whole px; every road row, object and rider is shifted by it.
     */
    private int cameraOffsetX;
    /**
     * 16.16 px sideways offset of the road relative to the player, pushed by curves and steering
     * and clamped each tick to plus or minus the edge limit.
     */
    private int lateralSpeed;
    /**
     * Half the nearest row's width in 16.16: 204 << 15 is 102 px.
     */
    private int lateralLimit;
    /**
     * 16.16 steering, kept within ±131072 (±2.0) and eased back to 0 when neither direction is
     * held.
     */
    private int steerAngle;
    /**
     * Nearest track distance scanned for objects. It is also the offset between trackPos and rider
     * coordinates, so the player counts as being at trackPos + laneStart.
     */
    private int laneStart;
    /**
     * Farthest distance scanned; through rowForDistance, 8 to 138 spans roughly rows 49 down to 0.
     */
    private int laneEnd;
    private int riderCount;
    /**
     * 16.16 rider positions; riderTrackPos holds their rounded values.
     */
    private int[] riderFixedPos;
    private int[] riderTrackPos;
    private int[] riderLap;
    /**
     * HUD icon x for each rider, 33 to 133 with race progress.
     */
    private int[] riderIconX;
    private int[] riderScreenX;
    private int[] riderScreenY;
    /**
     * 16.16 per-tick speed of each rider, fixed for the race.
     */
    private int[] riderSpeed;
    /**
     * 16.16 fraction of the row width by which a rider sits off centre.
     */
    private int[] riderSway;
    /**
     * Per track position, the number of the rider there plus one, or 0; it holds one rider number
     * per position.
     */
    public byte[] trackOccupancy;
    /**
     * Banner x positions in 16.16 px; each image is drawn twice, the second copy one image width
     * to the left, so the scrolling strip keeps covering the screen.
     */
    private int leftBannerX;
    private int leftBannerX2;
    private int rightBannerX;
    private int rightBannerX2;
    /**
     * Extra lift of the right banner above the left one, read per stage and scaled to screen width
     * by resetGame.
     */
    public int bannerLift;
    private int ridePhase;
    /**
     * Stars shown in the countdown, 0 to 5; reaching 5 starts the race.
     */
    private int starCount;
    private boolean showStars;
    /**
     * Toggles about 250 ms on and 150 ms off inside a type-2 interior; while set, paint draws the
     * warning image, and the fuel-bar frame while refuelling.
     */
    private boolean warningBlink;
    /**
     * Same rhythm in state 3, for the red frame around the fuel bar or the rank.
     */
    private boolean flashOn;
    /**
     * Set when state 3 is entered and cleared by resetGame; setState(6) skips the time and rank
     * bonus when it is set.
     */
    private boolean finished;
    private int speedX;
    private int speedY;
    /**
     * Top-left of the speedometer image, 2 px in from the bottom-right corner; the three speed
     * digits sit just above it.
     */
    private int gaugeX;
    private int gaugeY;
    public int skyColor;
    /**
     * Per-row road colour gradient from loadStage; rowBaseColorsLit is a lighter gradient that
     * paint uses for lit wall rows.
     */
    public int[] rowBaseColors;
    public int[] rowBaseColorsLit;
    public int[] rowEdgeColors;
    public int[] rowEdgeColorsLit;
    public int[] rowStripeColors;
    /**
     * Section the player is in; it grows by one as sections are passed and returns to 0 at each
     * new lap.
     */
    public int segmentIndex;
    public int segmentCount;
    /**
     * Start positions of the sections; the player moves to the next section once trackPos passes
     * its start.
     */
    public int[] segmentStarts;
    /**
     * Section type 0, 1 or 2; it selects paint's drawing style and timerExpired's edge rules.
     */
    public byte[] segmentTypes;
    /**
     * Positions at each end of a section left out of its flagged interior.
     */
    private int lookAhead;
    /**
     * Which of two crash frames is drawn, flipped at most every 100 ms.
     */
    private int riderAnimIndex;
    private boolean crashed;
    /**
     * clock at the last crash-frame flip.
     */
    private int lastBumpTime;
    /**
     * False until the first state-6 tick; while it is true paint skips the road and draws the
     * results instead.
     */
    private boolean resultVisible;
    private Timer gameTimer;
    /**
     * Milliseconds in 67 ms steps, set to 1 by startGame and resetGame and to 0 when the countdown
     * starts; every stored time is compared only with clock.
     */
    private int clock;
    private int introStart;
    private int countdownStart;
    /**
     * Last toggle time for warningBlink and flashOn; also restarted at each lap and section
     * change.
     */
    private int blinkStart;
    private int starStart;
    private int resultStart;
    private int hudRedrawTime;
    /**
     * Whether the finished run's total made the overall table; it decides whether key 22 in state
     * 6 leads to sendPendingScore.
     */
    private boolean canContinue;
    /**
     * When true, paint redraws the HUD and fills the whole sky, then clears the flag; otherwise
     * the sky fill starts below the HUD so the last HUD stays on screen.
     */
    private boolean needsRedraw;
    /**
     * With state 1 it makes paint show only labelSelect and timerExpired only repaint; with state
     * 7 it shows the pause menu.
     */
    private boolean paused;

    /**
     * isSaved resumes a saved championship run at stage level, carrying savedScore over.
     * Otherwise a negative level starts a championship run at stage 0, and any other value plays
     * that single stage.
     */
    public GameScreen(Base base, MainCanvas parent, int level, int savedScore, boolean isSaved) {
        // -1 marks the screen as not started until setState(2) runs from startGame.
        state = -1;
        System.gc();
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
        game = base;
        screenWidth = getWidth();
        screenHeight = getHeight();
        score = 0;
        carriedScore = 0;
        if (isSaved) {
            championship = true;
            stageIndex = level;
            carriedScore = savedScore;
        } else if (level < 0) {
            championship = true;
            stageIndex = 0;
        } else {
            championship = false;
            stageIndex = level;
        }
        // Audio events from Base.audioPresenter now reach mediaAction.
        Base.audioPresenter.setMediaListener(this);
        try {
            Base.audioPresenter.setSound(game.clickSound);
        } catch (Exception e) {
        }
        try {
            setSoftLabel(0, labelOk);
            setSoftLabel(1, labelMenu);
            paused = false;
            fadeProgress = 0;
            // Number of tiles across the result footer, rounded up to an even count.
            // Example: width 240 with 16-px tiles gives 1 + 15 = 16; with 20-px tiles it gives 1 +
            // 12 = 13, bumped to 14.
            tileColumns = (byte) (1 + screenWidth / game.tileImage.getWidth());
            if ((tileColumns & 1) == 1) {
                tileColumns = (byte) (tileColumns + 1);
            }
            fenceImages = new Image[8];
            stoneImages = new Image[8];
            treeImages = new Image[8];
            leftSignImages = new Image[8];
            rightSignImages = new Image[8];
            roadImages = new Image[8];
            cliffImages = new Image[8];
            for (int l = 0; l < 8; l++) {
                fenceImages[l] = Base.loadImage(90 + l);
                stoneImages[l] = Base.loadImage(98 + l);
                treeImages[l] = Base.loadImage(106 + l);
                leftSignImages[l] = Base.loadImage(22 + l);
                rightSignImages[l] = Base.loadImage(30 + l);
                cliffImages[l] = Base.loadImage(126 + l);
                roadImages[l] = Base.loadImage(118 + l);
            }

            leftTrackImage = null;
            rightTrackImage = null;
            font = Font.getFont(0x71100200);
            rowData = new int[50][16];
            rowImages = new Image[50];
            rowFlags = new byte[50];
            for (int l = 0; l < 50; l++) {
                // Road width per row grows linearly from 12 px at row 0 to 204 px at row 49;
                // example: row 24 gets 192 * 24 / 49 + 12 = 106.
                rowData[l][3] = 192 * l / 49 + 12;
            }

            laneStart = 8;
            laneEnd = 138;
            // Walks from the nearest row outward and steps the rider frame size down by one
            // whenever the row is less than three times as wide as the current frame (k2 is 3.0 in
            // 16.16). The size never grows toward the horizon and drops at most one step per row.
            int k2 = 0x30000;
            int i3 = 7;
            for (int l = 49; l >= 0; l--) {
                if (((rowData[l][3] << 16) / game.riderFramesB[i3].getWidth()) < k2 && i3 > 0) {
                    i3--;
                }
                rowData[l][11] = i3;
            }

            int l;
            // Object size index per row: rows 29 to 49 use 7, 22 to 28 use 6, 17 to 21 use 5, 12
            // to 16 use 4, 8 to 11 use 3, 6 and 7 use 2, 4 and 5 use 1, and 0 to 3 use 0;
            // timerExpired places objects only from row 4 on.
            for (l = 49; l >= 29; l--) {
                rowData[l][1] = 7;
            }

            for (; l >= 22; l--) {
                rowData[l][1] = 6;
            }

            for (; l >= 17; l--) {
                rowData[l][1] = 5;
            }

            for (; l >= 12; l--) {
                rowData[l][1] = 4;
            }

            for (; l >= 8; l--) {
                rowData[l][1] = 3;
            }

            for (; l >= 6; l--) {
                rowData[l][1] = 2;
            }

            for (; l >= 4; l--) {
                rowData[l][1] = 1;
            }

            for (; l >= 0; l--) {
                rowData[l][1] = 0;
            }

            // Half of row 49's width: 204 << 15 = 102 px in 16.16.
            lateralLimit = rowData[49][3] << 15;
            // Speedometer and speed digits are anchored to the bottom-right corner, 2 px in, with
            // the digits above the gauge.
            gaugeX = (screenWidth - game.speedometerImage.getWidth()) - 2;
            gaugeY = (screenHeight - game.speedometerImage.getHeight()) - 2;
            speedX = (screenWidth - 3 * game.speedDigitImages[0].getWidth()) - 2;
            speedY = (gaugeY - game.speedDigitImages[0].getHeight()) - 2;
            leftSignsNear = new Image[50];
            rightSignsNear = new Image[50];
            lookAhead = 150;
            riderCount = 8;
            riderLap = new int[riderCount];
            riderFixedPos = new int[riderCount];
            riderTrackPos = new int[riderCount];
            riderIconX = new int[riderCount];
            riderIcons = new Image[riderCount];
            riderScreenX = new int[riderCount];
            riderScreenY = new int[riderCount];
            riderSpeed = new int[riderCount];
            riderSway = new int[riderCount];
            riderFrames = new Image[riderCount][8];
            rowBaseColors = new int[50];
            rowBaseColorsLit = new int[50];
            rowEdgeColors = new int[50];
            rowEdgeColorsLit = new int[50];
            rowStripeColors = new int[50];
            // The values from the setup sliders seed the target speed, the fuel and the
            // steering multiplier.
            targetSpeed = game.targetSpeed;
            // The fixed per-tick steering step; steerAngle reaches its ±131072 bound after eight
            // ticks.
            steerStep = 0x4000;
            fuel = game.maxFuel;
            maxFuel = game.maxFuel;
            curveFactor = game.curveFactor;
            viewTrans = new AffineTrans();
            baseTrans = new AffineTrans();
            scratchTrans = new AffineTrans();
            // startGame runs before the timer exists, so the first tick already sees state 2 with
            // the stage loaded.
            startGame(isSaved);
            gameTimer = new Timer();
            gameTimer.setListener(this);
            // 67 ms repeating ticks, about 15 per second; timerExpired advances clock by the same
            // 67.
            gameTimer.setTime(67);
            gameTimer.setRepeat(true);
            gameTimer.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Maps a fixed-point distance ahead of the player to a screen row index.
    private int rowForDistance(int dist) {
        // A row l lies 1650 / width(l) positions ahead, with width(l) = 192 * l / 49 + 12 from the
        // constructor; this inverts that. With d = dist / 16384, row = 49 * (1650 / d - 12) / 192,
        // rounded by the + 8192 >> 14. Example: d = 8.09 gives 49 and d = 137.5 gives 0.
        return ((27033600 - dist * 12) / 192 << 14) / dist * 49 + 8192 >> 14;
    }

    /**
     * str must hold digits only: each char minus '0' indexes digitImages, so any other character
     * throws. zeroPad copies of digit 0 are drawn first as leading zeros; zero or a negative pad
     * draws none. Example: "45" with pad 1 draws 045.
     */
    public final void drawNumber(Graphics g, Image[] digitImages, int startX, int startY, String str, int zeroPad) {
        int digitWidth = digitImages[0].getWidth();
        for (int i = 0; i < zeroPad; i++) {
            g.drawImage(digitImages[0], startX, startY);
            startX += digitWidth;
        }

        for (int pos = 0; pos < str.length();) {
            int digit = str.charAt(pos) - '0';
            g.drawImage(digitImages[digit], startX, startY);
            pos++;
            startX += digitWidth;
        }

    }

    /**
     * Writes a bend into roadOffsets. It ramps from 0 up to the full bend over rampLength
     * entries, holds that for holdLength entries, then mirrors the ramp back to 0. That covers 2 *
     * rampLength + holdLength entries from startIdx. dir sets the sign, and a smaller depth makes
     * the bend sharper. rampLength must not be 0, and the whole span must lie inside the track.
     */
    public final void buildRoadOffsets(int dir, int depth, int startIdx, int holdLength, int rampLength) {
        // Example: dir 1 and depth 16 give 65536 / 32 = 2048, a full bend of 1/32 px per position
        // in 16.16; dir -1 gives -2048.
        int slope = (dir * 65536) / (2 * depth);
        int counter;
        for (counter = startIdx; counter < startIdx + rampLength; counter++) {
            // t runs from -1.0 up to just under 0 in 2.14 fixed point, so 1 - t² eases the bend
            // in. Example with rampLength 4: factors 0, 0.4375, 0.75 and 0.9375 of slope.
            int t = ((counter - startIdx) - rampLength << 14) / rampLength;
            roadOffsets[counter] = (slope * (0x4000 - ((t * t) >> 14))) >> 14;
        }

        for (; counter < (startIdx + rampLength) + holdLength; counter++) {
            roadOffsets[counter] = slope;
        }

        int end = (startIdx + 2 * rampLength) + holdLength;
        int mirror = (startIdx + rampLength) - 1;
        while (counter < end) {
            roadOffsets[counter] = roadOffsets[mirror];
            counter++;
            mirror--;
        }
        // Sharp bends, depth below 17, also lay out objects on one side. Type 2 goes every 10
        // positions from 20 before the start to 20 after; then type 1 at start + 40, 7 at start +
        // 42, alternating up to start + 62. dir 1 writes blockTypesA and any other dir
        // blockTypesB, so startIdx must be at least 20 and startIdx + 62 inside the track.
        if (depth < 17) {
            if (dir == 1) {
                for (int l2 = startIdx - 20; l2 < startIdx + 30; l2 += 10) {
                    blockTypesA[l2] = 2;
                }

                boolean flag = false;
                for (int l2 = startIdx + 40; l2 < startIdx + 64; l2 += 2) {
                    if (flag) {
                        flag = false;
                        blockTypesA[l2] = 7;
                    } else {
                        flag = true;
                        blockTypesA[l2] = 1;
                    }
                }
            } else {
                for (int l2 = startIdx - 20; l2 < startIdx + 30; l2 += 10) {
                    blockTypesB[l2] = 2;
                }

                boolean flag1 = false;
                for (int l2 = startIdx + 40; l2 < startIdx + 64; l2 += 2) {
                    if (flag1) {
                        flag1 = false;
                        blockTypesB[l2] = 7;
                    } else {
                        flag1 = true;
                        blockTypesB[l2] = 1;
                    }
                }

            }
        }
    }

    /**
     * Writes a hill into roadHeights, in 16.16 px. It rises from 0 to delta over depth entries,
     * holds delta for holdLength entries, then falls back symmetrically. Example: delta 3 holds 3
     * << 16 = 196608. depth must not be 0.
     */
    public final void buildRoadHeights(int delta, int startIdx, int holdLength, int depth) {
        // delta << 11 times the curve value below, then >> 10, gives delta << 16 once the curve
        // reaches 2.0 (0x8000), so heights come out in 16.16 px.
        int i = delta << 11;
        int b = 0x8000 / depth;
        int j2 = startIdx;
        for (int k2 = 0; j2 < startIdx + depth; k2++) {
            // t steps from -1.0 toward 1.0 in 2.14. (3t - t³) / 2 + 1 climbs smoothly from 0 to 2
            // and is flat at both ends.
            int t = b * k2 - 0x4000;
            roadHeights[j2] = (i * ((3 * t - (((t * t) >> 14) * t >> 14)) / 2 + 0x4000)) >> 10;
            j2++;
        }
        // i << 5 equals delta << 16, the value the rise approaches, held across holdLength.
        for (int j = i << 5; j2 < (startIdx + depth) + holdLength; j2++) {
            roadHeights[j2] = j;
        }

        // The fall mirrors the rise position by position, as in buildRoadOffsets.
        int k1 = (startIdx + 2 * depth) + holdLength;
        int l1 = (startIdx + depth) - 1;
        while (j2 < k1) {
            roadHeights[j2] = roadHeights[l1];
            j2++;
            l1--;
        }
    }

    /**
     * Clears the resume flag and rewrites every score table with its defaults; record 42 and the
     * slider bytes keep their values.
     */
    public static final void resetProgress() {
        saveProgress(false, 0, 0, (byte) 0, (byte) 0, (byte) 0);
        initRecords();
    }

    /**
     * Save layout: byte 40 is the saved-run flag, 41 the stage to resume, 42 takes stageIdx - 1
     * only when that exceeds the stored value, the int at 43 is the carried score, and bytes 47..49
     * hold the three slider values. A false flag clears byte 40 only and leaves the rest as stored.
     */
    public static final void saveProgress(boolean hasSave, int stageIdx, int total, byte slider0, byte slider1, byte slider2) {
        if (hasSave) {
            Base.saveByte(40, (byte) 1);
            Base.saveByte(41, (byte) stageIdx);
            if (stageIdx - 1 > Base.readByteRecord(42)) {
                Base.saveByte(42, (byte) (stageIdx - 1));
            }
            Base.saveInt(43, total);
            Base.saveByte(47, slider0);
            Base.saveByte(48, slider1);
            Base.saveByte(49, slider2);
        } else {
            Base.saveByte(40, (byte) 0);
        }
    }

    /**
     * Lays out the score area from record 50: one flag byte, then the overall table of five
     * entries at 51, then eight stage tables. Each entry is a 4-byte score and 7 bytes for the
     * name, so each table takes 55 bytes and the area ends at 546. Defaults run from 5000 down to
     * 1000 overall and from 500 down to 100 per stage, all named "PLAYER".
     */
    public static void initRecords() {
        int offset = 50;
        Base.saveByte(offset, (byte) 0);
        offset++;
        for (int i = 0; i < 5; i++) {
            Base.saveInt(offset, 1000 * (5 - i));
            offset += 4;
            Base.saveString(offset, "PLAYER");
            offset += 7;
        }

        for (int stage = 0; stage < 8; stage++) {
            for (int i = 0; i < 5; i++) {
                Base.saveInt(offset, 100 * (5 - i));
                offset += 4;
                Base.saveString(offset, "PLAYER");
                offset += 7;
            }

        }
    }

    /**
     * Inserts newScore into stage stageIdx's table under the saved player name. A score must be
     * strictly greater to pass an entry, so ties rank below existing ones, and the fifth entry
     * drops off. Nothing is read or written when newScore is 0 or less. Otherwise the table is
     * rewritten even if unchanged. Returns whether the score made the table.
     */
    public final boolean insertStageScore(int stageIdx, int newScore) {
        boolean beaten = false;
        int[] scores = new int[5];
        String[] names = new String[5];
        String name = Base.readPlayerName();
        if (newScore > 0) {
            MainCanvas.loadScoreTable(stageIdx, scores, names);
            int pos;
            // Stops at the first entry the new score strictly beats. Example: table 500, 400, 300,
            // 200, 100 and a new 300 give pos 3, so the new 300 lands after the old one and 100
            // drops off.
            for (pos = 0; pos < 5 && newScore <= scores[pos]; pos++) {
            }
            if (pos < 5) {
                beaten = true;
                for (int i = 4; i > pos; i--) {
                    scores[i] = scores[i - 1];
                    names[i] = names[i - 1];
                }

                scores[pos] = newScore;
                names[pos] = name;
            }
            storeStageScores(stageIdx, scores, names);
        }
        return beaten;
    }

    /**
     * Writes a five-entry stage table back at the offsets initRecords uses; stageIdx has to be 0
     * to 7 to stay inside that layout.
     */
    private void storeStageScores(int stageIdx, int[] scores, String[] names) {
        int offset = 50;
        // 106 + 55 * stageIdx: skips the flag byte and the overall table (1 + 55 bytes) to reach
        // stage table stageIdx.
        offset += 56 + stageIdx * 11 * 5;
        for (int i = 0; i < 5; i++) {
            Base.saveInt(offset, scores[i]);
            offset += 4;
            Base.saveString(offset, names[i]);
            offset += 7;
        }

    }

    /**
     * Same insertion for the overall table at key 51, but without a positive-score check. Taking
     * first place also sets flag byte 50, which sendPendingScore reads before submitting.
     */
    public final boolean insertOverallScore(int total) {
        int[] scores = new int[5];
        String[] names = new String[5];
        boolean madeTable = false;
        int key = 50;
        String name = Base.readPlayerName();
        key++;
        for (int i = 0; i < 5; i++) {
            scores[i] = Base.readIntRecord(key);
            key += 4;
            names[i] = Base.readStringRecord(key);
            key += 7;
        }

        int pos;
        // Example: the default table 5000 to 1000 and a total of 5000 give pos 1, below the
        // existing 5000, so byte 50 is not set.
        for (pos = 0; pos < 5 && total <= scores[pos]; pos++) {
        }
        if (pos < 5) {
            madeTable = true;
            for (int i = 4; i > pos; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }

            scores[pos] = total;
            names[pos] = name;
            if (pos == 0) {
                Base.saveByte(50, (byte) 1);
            }
        }
        key = 51;
        for (int i = 0; i < 5; i++) {
            Base.saveInt(key, scores[i]);
            key += 4;
            Base.saveString(key, names[i]);
            key += 7;
        }

        return madeTable;
    }

    /**
     * Sets record 42 directly to readStageCount() - 1, without the raise-only check used in
     * saveProgress.
     */
    public static final void unlockAllStages() {
        Base.saveByte(42, (byte) (MainCanvas.readStageCount() - 1));
    }

    /**
     * Reads one stage record and rebuilds everything it describes. The directory at
     * recordOffsets[3] holds, from its second byte on, an int per stage giving that stage's offset
     * from recordOffsets[3]. The stage begins with its name, which is skipped. Then come, in
     * order, the banner type, bannerLift, sky RGB, two RGB road colours, laps, trackLength, the
     * section list, the curve list, the hill list and the object list. The only return is true.
     */
    public final boolean loadStage(int stage) {
        int offset;
        int len = Base.readStringRecord(offset = Base.recordOffsets[3] + Base.readIntRecord(Base.recordOffsets[3] + 1 + stage * 4)).length() + 1;
        offset += len;
        byte type = Base.readByteRecord(offset);
        offset++;
        // Banner images come in pairs: 38 + 2 * type for the left one and the next index for the
        // right.
        leftTrackImage = Base.loadImage(38 + type * 2);
        rightTrackImage = Base.loadImage(38 + type * 2 + 1);
        bannerLift = Base.readByteRecord(offset);
        offset++;
        int r;
        // Bytes are read as signed; adding 256 maps -128..-1 to 128..255, so each channel is 0 to
        // 255.
        if ((r = Base.readByteRecord(offset)) < 0) {
            r += 256;
        }
        offset++;
        int g;
        if ((g = Base.readByteRecord(offset)) < 0) {
            g += 256;
        }
        offset++;
        int b;
        if ((b = Base.readByteRecord(offset)) < 0) {
            b += 256;
        }
        offset++;
        skyColor = Graphics.getColorOfRGB(r, g, b);
        if ((r = Base.readByteRecord(offset)) < 0) {
            r += 256;
        }
        offset++;
        if ((g = Base.readByteRecord(offset)) < 0) {
            g += 256;
        }
        offset++;
        if ((b = Base.readByteRecord(offset)) < 0) {
            b += 256;
        }
        offset++;
        int r2;
        if ((r2 = Base.readByteRecord(offset)) < 0) {
            r2 += 256;
        }
        offset++;
        int g2;
        if ((g2 = Base.readByteRecord(offset)) < 0) {
            g2 += 256;
        }
        offset++;
        int j4;
        if ((j4 = Base.readByteRecord(offset)) < 0) {
            j4 += 256;
        }
        offset++;
        // Road gradient: row 49 gets the second colour and row 0 gets 49/50 of the way to the
        // first. Example: first red 200 and second 100 give 100 at row 49 and 100 + 49 * 100 / 50
        // = 198 at row 0.
        r -= r2;
        g -= g2;
        b -= j4;
        for (int i5 = 0; i5 < 50; i5++) {
            int j5;
            if ((j5 = (i5 * r) / 50 + r2) < 0) {
                j5 = 0;
            } else if (j5 > 255) {
                j5 = 255;
            }
            int k5;
            if ((k5 = (i5 * g) / 50 + g2) < 0) {
                k5 = 0;
            } else if (k5 > 255) {
                k5 = 255;
            }
            int l5;
            if ((l5 = (i5 * b) / 50 + j4) < 0) {
                l5 = 0;
            } else if (l5 > 255) {
                l5 = 255;
            }
            rowBaseColors[(50 - i5) - 1] = Graphics.getColorOfRGB(j5, k5, l5);
        }

        // Fixed stripe gradient from (201, 31, 34) at row 49 to (235, 132, 139) at row 0. The lit
        // copy raises each channel by a fifth, capped at 255, so 201 becomes 241.
        for (int j5 = 0; j5 < 50; j5++) {
            int k5;
            if ((k5 = 201 + (35 * j5) / 50) < 0) {
                k5 = 0;
            } else if (k5 > 255) {
                k5 = 255;
            }
            int l5;
            if ((l5 = 31 + (104 * j5) / 50) < 0) {
                l5 = 0;
            } else if (l5 > 255) {
                l5 = 255;
            }
            int i6;
            if ((i6 = 34 + (108 * j5) / 50) < 0) {
                i6 = 0;
            } else if (i6 > 255) {
                i6 = 255;
            }
            rowStripeColors[(50 - j5) - 1] = Graphics.getColorOfRGB(k5, l5, i6);
            int j6;
            if ((j6 = k5 + k5 / 5) > 255) {
                j6 = 255;
            }
            int k6;
            if ((k6 = l5 + l5 / 5) > 255) {
                k6 = 255;
            }
            int l6;
            if ((l6 = i6 + i6 / 5) > 255) {
                l6 = 255;
            }
            rowEdgeColorsLit[(50 - j5) - 1] = Graphics.getColorOfRGB(j6, k6, l6);
        }

        // Fixed edge gradient from (123, 123, 123) at row 49 to (252, 195, 31) at row 0, with the
        // same one-fifth brightening stored in rowBaseColorsLit.
        for (int l5 = 0; l5 < 50; l5++) {
            int i6;
            if ((i6 = 123 + (132 * l5) / 50) < 0) {
                i6 = 0;
            } else if (i6 > 255) {
                i6 = 255;
            }
            int j6;
            if ((j6 = 123 + (74 * l5) / 50) < 0) {
                j6 = 0;
            } else if (j6 > 255) {
                j6 = 255;
            }
            int k6;
            if ((k6 = 123 + (-94 * l5) / 50) < 0) {
                k6 = 0;
            } else if (k6 > 255) {
                k6 = 255;
            }
            rowEdgeColors[(50 - l5) - 1] = Graphics.getColorOfRGB(i6, j6, k6);
            int l6;
            if ((l6 = i6 + i6 / 5) > 255) {
                l6 = 255;
            }
            int i7;
            if ((i7 = j6 + j6 / 5) > 255) {
                i7 = 255;
            }
            int j7;
            if ((j7 = k6 + k6 / 5) > 255) {
                j7 = 255;
            }
            rowBaseColorsLit[(50 - l5) - 1] = Graphics.getColorOfRGB(l6, i7, j7);
        }

        // From here the per-position arrays are sized by trackLength, so every position in the
        // lists below has to be under trackLength.
        totalLaps = Base.readByteRecord(offset);
        offset++;
        trackLength = Base.readIntRecord(offset);
        offset += 4;
        roadOffsets = new int[trackLength];
        roadHeights = new int[trackLength];
        blockTypesA = new byte[trackLength];
        blockTypesB = new byte[trackLength];
        trackOccupancy = new byte[trackLength];
        for (int l5 = 0; l5 < trackLength; l5++) {
            roadOffsets[l5] = 0;
            roadHeights[l5] = 0;
            blockTypesA[l5] = 0;
            blockTypesB[l5] = 0;
            trackOccupancy[l5] = 0;
        }

        // Sections: a type byte and an int start position each.
        segmentCount = Base.readByteRecord(offset);
        offset++;
        segmentStarts = new int[segmentCount];
        segmentTypes = new byte[segmentCount];
        for (int i6 = 0; i6 < segmentCount; i6++) {
            segmentTypes[i6] = Base.readByteRecord(offset);
            offset++;
            segmentStarts[i6] = Base.readIntRecord(offset);
            offset += 4;
        }

        // Curve list entries: dir, depth, int start, hold length, ramp length.
        byte count = Base.readByteRecord(offset);
        offset++;
        for (int i = 0; i < count; i++) {
            byte dir = Base.readByteRecord(offset);
            offset++;
            byte depth = Base.readByteRecord(offset);
            offset++;
            int start = Base.readIntRecord(offset);
            offset += 4;
            byte holdLength = Base.readByteRecord(offset);
            offset++;
            byte rampLength = Base.readByteRecord(offset);
            offset++;
            // Curves are applied before the object list, so objects listed later overwrite those a
            // sharp bend placed at the same position.
            buildRoadOffsets(dir, depth, start, holdLength, rampLength);
        }

        // Hills: a delta byte, then start, hold length and ramp depth as ints.
        count = Base.readByteRecord(offset);
        offset++;
        for (int i = 0; i < count; i++) {
            byte delta = Base.readByteRecord(offset);
            offset++;
            int start = Base.readIntRecord(offset);
            offset += 4;
            int holdLength = Base.readIntRecord(offset);
            offset += 4;
            int depth = Base.readIntRecord(offset);
            offset += 4;
            buildRoadHeights(delta, start, holdLength, depth);
        }

        // Objects: an A type byte and a B type byte, then start and length ints; the types go on
        // every 8th position from start up to start + length.
        count = Base.readByteRecord(offset);
        offset++;
        for (int i = 0; i < count; i++) {
            byte typeA = Base.readByteRecord(offset);
            offset++;
            byte typeB = Base.readByteRecord(offset);
            offset++;
            int start = Base.readIntRecord(offset);
            offset += 4;
            int length = Base.readIntRecord(offset);
            offset += 4;
            for (int pos = start; pos < start + length; pos += 8) {
                blockTypesA[pos] = typeA;
                blockTypesB[pos] = typeB;
            }

        }

        return true;
    }

    /**
     * Does the entry work for a state and stores newState at the end; states with no case here, 1
     * and 7, are only stored. Case 2 also stores it first, so the state is already 2 during the
     * load.
     */
    private void setState(int newState) {
        switch (newState) {
            case 2:
                state = newState;
                // introStart stays 0 while the stage loads, so timerExpired's state-2 check, which
                // needs it nonzero, cannot start the countdown midway. It is set after resetGame,
                // which has just reset clock to 1.
                introStart = 0;
                System.gc();
                try {
                    Thread.sleep(500L);
                } catch (Exception exception) {
                }
                resetGame();
                elapsedMillis = 0;
                introStart = clock;
                showStars = true;
                break;
            // Run over, either out of fuel or finished outside the top three. In a championship run
            // the resume save is cleared, and play time is recorded. countdownStart makes
            // timerExpired leave for the credit screen 6000 ms later.
            case 3:
                state = newState;
                countdownStart = 0;
                if (championship) {
                    saveProgress(false, 0, 0, (byte) 0, (byte) 0, (byte) 0);
                    Base.addPlayTime(elapsedMillis);
                } else {
                    Base.addPlayTime(elapsedMillis);
                }
                countdownStart = clock;
                blinkStart = clock;
                flashOn = true;
                finished = true;
                System.gc();
                break;
            case 4:
                countdownStart = clock;
                break;
            case 5:
                starStart = clock;
                starCount = 0;
                break;
            case 6:
                resultVisible = false;
                resultStage = 0;
                // Example: 5000 positions driven, 30000 ms left and rank 2 give 5000 + 1500 + 8000
                // = 14500.
                score = distance >> 16;
                if (!finished) {
                    timeBonus = timeRemaining / 20;
                    score += timeBonus;
                    switch (rank) {
                        case 1:
                            score += 10000;
                            break;
                        case 2:
                            score += 8000;
                            break;
                        case 3:
                            score += 6000;
                            break;
                    }
                }
                insertStageScore(stageIndex, score);
                setSoftLabel(0, labelMenu);
                // For a finished championship run, the run total goes to the overall table. The
                // second soft key offers labelFinish only if the total made the table, and only
                // then can it reach sendPendingScore.
                if (finished) {
                    if (championship) {
                        canContinue = insertOverallScore(score + carriedScore);
                    }
                    if (canContinue) {
                        setSoftLabel(1, labelFinish);
                    } else {
                        setSoftLabel(1, "");
                    }
                } else if (championship) {
                    // With stages left, saves the resume point at the next stage with the running
                    // total and the three slider values. On the last stage it clears the save,
                    // sets record 42 and submits the total.
                    if (stageIndex < (game.stageCount - 1)) {
                        saveProgress(true, stageIndex + 1, score + carriedScore, game.sliderValues[0], game.sliderValues[1], game.sliderValues[2]);
                        Base.addPlayTime(elapsedMillis);
                        setSoftLabel(1, labelNext);
                    } else {
                        saveProgress(false, 0, 0, (byte) 0, (byte) 0, (byte) 0);
                        Base.addPlayTime(elapsedMillis);
                        unlockAllStages();
                        insertOverallScore(score + carriedScore);
                        setSoftLabel(1, labelFinish);
                    }
                } else {
                    Base.addPlayTime(elapsedMillis);
                    setSoftLabel(1, labelRetry);
                }
                break;
            case 8:
                // timerExpired grows fadeProgress from this point for one second, then leaves for
                // CreditScreen.
                fadeStartTime = clock;
                break;
        }
        state = newState;
    }

    /**
     * Called from setState(2) for each race or stage. It reloads the stage, resets the player,
     * riders, camera, timing and row state, and restarts clock at 1. Any exception ends the reset
     * early without a report.
     */
    private void resetGame() {
        try {
            loadStage(stageIndex);
            // Scaled from a 176 px reference width; example: 10 on a 240 px wide screen gives 13.
            bannerLift = (bannerLift * screenWidth) / 176;
            clock = 1;
            resultVisible = false;
            finished = false;
            // Moves the last stage's score into the running total; on the first race score is 0,
            // so only a resumed total is carried.
            carriedScore += score;
            score = 0;
            trackDistance = 0;
            trackPos = 0;
            baseHeight = 0;
            segmentIndex = 0;
            // Centres the player icon on x 33, the start of the progress bar.
            progressMarker = 33 - (game.riderIconImages[0].getWidth() / 2);
            rollAngle = 0;
            // baseTrans becomes the translation (0, 180, 850) combined with an X rotation of 2048;
            // viewTrans adds a Y rotation of 2048 and the scale. updateCamera rebuilds those last
            // two steps each tick with rollAngle added to the Y rotation.
            baseTrans.setIdentity();
            baseTrans.m03 += 0;
            baseTrans.m13 += 180;
            baseTrans.m23 += 850;
            scratchTrans.setIdentity();
            scratchTrans.setRotateX(2048);
            baseTrans.mul(scratchTrans);
            scratchTrans.setIdentity();
            scratchTrans.setRotateY(2048);
            viewTrans.mul(baseTrans, scratchTrans);
            scratchTrans.setIdentity();
            scratchTrans.m00 = 10240;
            scratchTrans.m11 = 10240;
            scratchTrans.m22 = 10240;
            viewTrans.mul(viewTrans, scratchTrans);
            wheelPhase = lastPhaseDistance = steerAngle = 0;
            lap = 1;
            // One past the last rider until the first racing tick ranks the player.
            rank = riderCount + 1;
            minutes = 0;
            seconds = 0;
            centiseconds = 0;
            // Budget of two thirds of a second per position over all laps; example: 3 laps of 1000
            // positions give 6000 / 3 * 1000 = 2000000 ms.
            timeRemaining = 2 * totalLaps * trackLength;
            timeRemaining /= 3;
            timeRemaining *= 1000;
            speed = 0;
            acceleration = 2621;
            fuel = maxFuel;
            speedAccum = lastRefuelTime = 0;
            unitsPerFuel = 90;
            for (int k = 0; k < riderCount; k++) {
                riderLap[k] = 1;
                // Rider k starts 5 * (8 - k) positions past laneStart, so rider 0 is at 48 and
                // rider 7 at 13, all ahead of the player's 8.
                riderTrackPos[k] = laneStart + 5 * (riderCount - k);
                riderFixedPos[k] = (laneStart + 5 * (riderCount - k)) << 16;
                riderScreenX[k] = riderScreenY[k] = 0;
                trackOccupancy[riderTrackPos[k]] = (byte) (k + 1);
                // Even riders start at -0x4000 and odd ones at +0x4000, a quarter row width to
                // either side.
                riderSway[k] = ((k % 2) << 15) - 0x4000;
                riderIconX[k] = 33 - (game.riderIconImages[k / 2 + 1].getWidth() / 2);
            }

            // Each rider's speed is a base value plus stageIndex, times 917.5. Example: rider 0 on
            // stage 0 gets 188 * 183500 / 200 = 172490, about 2.63 positions per tick. Each later
            // stage adds about 917 to every rider.
            riderSpeed[0] = ((188 + stageIndex) * 183500) / 200;
            riderSpeed[1] = ((186 + stageIndex) * 183500) / 200;
            riderSpeed[2] = ((182 + stageIndex) * 183500) / 200;
            riderSpeed[3] = ((174 + stageIndex) * 183500) / 200;
            riderSpeed[4] = ((162 + stageIndex) * 183500) / 200;
            riderSpeed[5] = ((146 + stageIndex) * 183500) / 200;
            riderSpeed[6] = ((126 + stageIndex) * 183500) / 200;
            riderSpeed[7] = ((102 + stageIndex) * 183500) / 200;
            // Riders share four frame sets and four icons in pairs; riderIconImages[0] is left for
            // the player marker.
            riderFrames[0] = game.riderFramesD;
            riderFrames[1] = game.riderFramesC;
            riderFrames[2] = game.riderFramesD;
            riderFrames[3] = game.riderFramesA;
            riderFrames[4] = game.riderFramesC;
            riderFrames[5] = game.riderFramesB;
            riderFrames[6] = game.riderFramesA;
            riderFrames[7] = game.riderFramesB;
            riderIcons[0] = game.riderIconImages[4];
            riderIcons[1] = game.riderIconImages[3];
            riderIcons[2] = game.riderIconImages[4];
            riderIcons[3] = game.riderIconImages[2];
            riderIcons[4] = game.riderIconImages[3];
            riderIcons[5] = game.riderIconImages[1];
            riderIcons[6] = game.riderIconImages[2];
            riderIcons[7] = game.riderIconImages[1];
            leftBannerX = 0;
            leftBannerX2 = leftTrackImage.getWidth();
            rightBannerX = 0;
            rightBannerX2 = rightTrackImage.getWidth();
            // paint draws only even rows, stepping by 2, so odd rows start without a strip image;
            // timerExpired assigns all rows on its first tick.
            for (int l = 0; l < 50; l++) {
                rowData[l][2] = 0;
                rowData[l][8] = -1;
                rowData[l][9] = 0;
                rowData[l][10] = 0;
                rowData[l][12] = 0;
                rowData[l][14] = -1;
                if ((l & 1) == 0) {
                    rowImages[l] = game.stripImages[l];
                } else {
                    rowImages[l] = null;
                }
                // Road centred on the screen until the first tick adds the curve and camera
                // offsets.
                rowData[l][15] = (screenWidth - rowData[l][3]) / 2;
                rowFlags[l] = 0;
            }

            ridePhase = cameraOffsetX = lateralSpeed = riderAnimIndex = 0;
            crashed = false;
            lastBumpTime = hudRedrawTime = 0;
            needsRedraw = true;
            canContinue = false;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * resumed is true for a resumed save; only fresh runs count as a play.
     */
    private void startGame(boolean resumed) {
        clock = 1;
        elapsedMillis = 0;
        idleStartTime = 0;
        if (!resumed) {
            Base.incrementPlayCount();
        }
        setState(2);
    }

    /**
     * Restarts the timer and forces a full HUD redraw. A race in state 1 comes back paused,
     * showing labelSelect until key 22 is pressed.
     */
    public final void resume() {
        if (state == 1) {
            paused = true;
            setSoftLabel(1, labelPause);
        }
        gameTimer.start();
        needsRedraw = true;
    }

    /**
     * Draws the text in black one pixel down and to the right, then in colour 7 on top, giving a
     * drop shadow.
     */
    private void drawShadowText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Graphics.getColorOfName(7));
        g.drawString(text, x, y);
    }

    /**
     * Draws in three layers. The paused screens return early; otherwise the road scene is drawn
     * unless results are showing, then a per-state overlay follows. Each return path unlocks the
     * graphics, and an exception ends drawing but still reaches the final unlock.
     */
    public final synchronized void paint(Graphics g) {
        // Stays 0, so the rider loop below covers every row.
        byte segColor = 0;
        g.lock();
        try {
            if (paused) {
                if (state == 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setFont(font);
                    String s = GameScreen.labelSelect;
                    g.setColor(Graphics.getColorOfRGB(255, 255, 255));
                    g.drawString(s, (screenWidth - font.stringWidth(s)) / 2, screenHeight / 2);
                    g.unlock(false);
                    return;
                }
                if (state == 7) {
                    g.setFont(font);
                    int lineH = font.getHeight() + 4;
                    int boxH = 3 * lineH + 4;
                    int boxW = 146;
                    int boxX = (screenWidth - boxW) / 2;
                    int boxY = (screenHeight - boxH) / 2;
                    g.setColor(Graphics.getColorOfRGB(0, 168, 140));
                    g.fillRect(boxX, boxY, boxW, boxH);
                    g.setColor(Graphics.getColorOfRGB(0, 229, 229));
                    g.drawRect(boxX - 1, boxY - 1, boxW + 1, boxH + 1);
                    boxY += 4;
                    g.setColor(Graphics.getColorOfRGB(0, 94, 94));
                    g.drawRect(boxX, (boxY + menuIndex * lineH) - 1, 145, lineH - 2);
                    boxX += 4;
                    drawShadowText(g, GameScreen.labelPause, boxX, boxY + font.getAscent());
                    boxY += 4 + font.getHeight();
                    String toggleLabel;
                    if (Base.isSoundEnabled()) {
                        toggleLabel = GameScreen.labelContinue;
                    } else {
                        toggleLabel = GameScreen.labelReset;
                    }
                    String resumeLabel = new StringBuffer().append(GameScreen.labelRace).append(" ").append(toggleLabel).toString();
                    drawShadowText(g, resumeLabel, boxX, boxY + font.getAscent());
                    boxY += 4 + font.getHeight();
                    drawShadowText(g, GameScreen.labelMenu, boxX, boxY + font.getAscent());
                    g.unlock(false);
                    return;
                }
            }
            if (!resultVisible) {
                // Top of the 50 px road band, raised by the farthest row's height offset; the
                // banners stand on it, shifted by the current slope.
                int bottomY = (screenHeight - 50) - rowData[0][12];
                int topY = bottomY + segmentSlope;
                int imgH = rightTrackImage.getHeight();
                // The right banner is lifted by bannerLift above where the left one stands, and
                // the sky fills only above it.
                int skyH = topY - imgH - bannerLift;
                // Positions are 16.16 px, rounded by adding 32768 before the shift.
                g.drawImage(rightTrackImage, (rightBannerX + 32768) >> 16, skyH);
                g.drawImage(rightTrackImage, (rightBannerX2 + 32768) >> 16, skyH);
                g.drawImage(leftTrackImage, (leftBannerX + 32768) >> 16, topY - leftTrackImage.getHeight());
                g.drawImage(leftTrackImage, (leftBannerX2 + 32768) >> 16, topY - leftTrackImage.getHeight());
                if (skyH > 0) {
                    g.setColor(skyColor);
                    // Full sky only when the HUD redraws too; otherwise the fill starts 2 px below
                    // the HUD image so the HUD is not painted over.
                    if (needsRedraw) {
                        g.fillRect(0, 0, screenWidth, skyH);
                    } else {
                        int skyTop = 2 + game.hudImage.getHeight();
                        g.fillRect(0, skyTop, screenWidth, skyH - skyTop);
                    }
                }
                segColor = 0;
                int y = 0;
                int baseSelTop = 0;
                // The section type under the player chooses how every row is drawn.
                switch (segmentTypes[segmentIndex]) {
                    default:
                        break;
                    case 0:
                        baseSelTop = screenHeight - 2;
                        // Draws even rows from near to far. Each row fills the lines between its
                        // own y and the next farther row's y, both shifted by height, repeating
                        // the strip image once per line.
                        for (int l1 = 48; l1 >= 0; l1 -= 2) {
                            y = baseSelTop - rowData[l1][12];
                            // Row 0 has no farther neighbour and gets a single line.
                            int i2 = l1 <= 0 ? y - 1 : (baseSelTop - 2) - rowData[l1 - 2][12];
                            // A farther row lying below this one is hidden behind a crest, and
                            // nothing beyond it is drawn.
                            if (y < i2) {
                                break;
                            }
                            int j2 = rowData[l1][15];
                            int k2 = y - i2;
                            Image img = rowImages[l1];
                            g.setColor(rowBaseColors[l1]);
                            g.fillRect(0, i2 + 1, screenWidth, k2);
                            for (int l2 = 0; l2 < k2; l2++) {
                                g.drawImage(img, j2, y - l2);
                            }

                            // Bit 2 (start line) covers the road part of the row in white.
                            if ((rowFlags[l1] & 2) != 0) {
                                g.setColor(Graphics.getColorOfRGB(255, 255, 255));
                                g.fillRect(j2, i2 + 1, rowData[l1][3], k2);
                            }
                            baseSelTop -= 2;
                        }

                        // On a falling slope the gap above the last drawn row is closed with row
                        // 0's colour.
                        if (segmentSlope < 0) {
                            g.setColor(rowBaseColors[0]);
                            g.fillRect(0, y + segmentSlope + 1, screenWidth, -segmentSlope);
                        }
                        // Side objects are drawn only in type-0 sections, at positions computed in
                        // timerExpired.
                        for (int i1 = 0; i1 < 50; i1++) {
                            if (rowData[i1][9] > 0) {
                                g.drawImage(leftSignsNear[i1], rowData[i1][4], rowData[i1][5]);
                            }
                            if (rowData[i1][10] > 0) {
                                g.drawImage(rightSignsNear[i1], rowData[i1][6], rowData[i1][7]);
                            }
                        }

                        break;
                    case 1: {
                        // Walled section: the half row width doubles as wall height.
                        int wallHeight = bottomY;
                        // Rows are drawn far to near in fixed 2 px steps from the top of the band,
                        // ignoring height offsets.
                        int j1 = screenHeight - 50;
                        int y1 = 0;
                        while (y1 < 50) {
                            g.setColor(rowBaseColors[y1]);
                            g.fillRect(0, j1, screenWidth, 2);
                            int l2 = rowData[y1][15];
                            Image image1 = rowImages[y1];
                            g.drawImage(image1, l2, j1);
                            if ((rowFlags[y1] & 2) != 0) {
                                g.setColor(Graphics.getColorOfRGB(255, 255, 255));
                                g.fillRect(l2, j1, rowData[y1][3], 2);
                            }
                            if ((rowFlags[y1] & 4) != 0) {
                                int l4;
                                // Lit rows (bit 1) take the lighter gradient and others the plain
                                // edge one, both indexed from the opposite end of the row range.
                                if ((rowFlags[y1] & 1) != 0) {
                                    l4 = rowBaseColorsLit[(50 - y1) - 1];
                                } else {
                                    l4 = rowEdgeColors[(50 - y1) - 1];
                                }
                                g.setColor(l4);
                                // Example: row 48 is 200 px wide, so its walls are 100 px tall.
                                wallHeight = rowData[y1][3] / 2;
                                int wallTop = j1 - wallHeight;
                                g.fillRect(l2 - 8, wallTop, 8, wallHeight);
                                g.fillRect(l2, wallTop, rowData[y1][3], 2);
                                g.fillRect(l2 + rowData[y1][3], wallTop, 8, wallHeight);
                            }
                            y1 += 2;
                            j1 += 2;
                        }

                        // After the loop y1 is 50, so this tests the nearest row. When it is
                        // walled, the areas beside it and everything above its wall top are filled
                        // in the last colour the loop set.
                        if ((rowFlags[y1 - 1] & 4) != 0) {
                            int l1 = j1 - 1 - wallHeight;
                            int rowW = rowData[y1 - 1][3];
                            int j4 = rowData[y1 - 1][15];
                            if (j4 > 0) {
                                g.fillRect(0, l1, j4, wallHeight);
                            }
                            g.fillRect(0, 0, screenWidth, l1);
                            if ((j4 + rowW) < screenWidth) {
                                g.fillRect(j4 + rowW, l1, (screenWidth - j4) - rowW, wallHeight);
                            }
                        }
                        break;
                    }
                    case 2: {
                        int rowY = screenHeight - 50;
                        for (int row = 0; row < 50; row += 2) {
                            g.setColor(rowBaseColors[row]);
                            g.fillRect(0, rowY, screenWidth, 2);
                            int j2 = rowData[row][15];
                            int stripeColor;
                            if ((rowFlags[row] & 1) != 0) {
                                stripeColor = rowEdgeColorsLit[(50 - row) - 1];
                            } else {
                                stripeColor = rowStripeColors[(50 - row) - 1];
                            }
                            Image img1 = rowImages[row];
                            g.drawImage(img1, j2, rowY);
                            if ((rowFlags[row] & 2) != 0) {
                                g.setColor(Graphics.getColorOfRGB(255, 255, 255));
                                g.fillRect(j2, rowY, rowData[row][3], 2);
                            }
                            // Bit 8 rows paint the stripe colour from the road's right edge to the
                            // screen edge.
                            if ((rowFlags[row] & 8) != 0) {
                                g.setColor(stripeColor);
                                int k4 = rowData[row][3];
                                if ((j2 + k4) < screenWidth) {
                                    g.fillRect(j2 + k4, rowY, (screenWidth - j2) - k4, 2);
                                }
                            }
                            rowY += 2;
                        }

                        // refuelling is set when stopped at the left edge inside a type-2
                        // section; see timerExpired. It shows three number images along the bottom
                        // and, while blinking, a red box around the fuel bar.
                        if (refuelling) {
                            Image digit0 = game.numberImages[0];
                            g.drawImage(digit0, ((screenWidth - 47) / 2) - digit0.getWidth(), screenHeight - digit0.getHeight());
                            Image digit1 = game.numberImages[1];
                            g.drawImage(digit1, (screenWidth + 23) / 2, screenHeight - digit1.getHeight());
                            Image digit2 = game.numberImages[2];
                            g.drawImage(digit2, screenWidth - digit2.getWidth(), screenHeight - digit2.getHeight());
                            if (warningBlink) {
                                g.setColor(Graphics.getColorOfRGB(255, 0, 0));
                                // This rectangle frames the fuel bar drawn at (50, 7, 90, 3).
                                g.drawRect(48, 5, 94, 7);
                            }
                        }
                        if (warningBlink) {
                            g.drawImage(game.warningImage, (screenWidth - game.warningImage.getWidth()) / 2, screenHeight / 4);
                        }
                        break;
                    }
                }
                // Riders are drawn far to near, so nearer ones cover farther ones, at the
                // positions timerExpired computed and with the frame size of their row.
                for (int i2 = segColor; i2 < 50; i2++) {
                    if ((y = rowData[i2][14]) > -1) {
                        g.drawImage(riderFrames[y][rowData[i2][11]], riderScreenX[y], riderScreenY[y]);
                    }
                }

                // The player is a 3D figure drawn through Graphics3D with viewTrans, centred
                // horizontally and 55 px above the bottom edge.
                Graphics3D graphics3d = (Graphics3D) g;
                graphics3d.enableLight(true);
                graphics3d.setAmbientLight(2048);
                graphics3d.setClipRect3D(0, 0, screenWidth, screenHeight);
                graphics3d.setScreenCenter(screenWidth / 2, screenHeight - 55);
                graphics3d.setPerspective(1, 950, 512);
                graphics3d.enableSemiTransparent(false);
                graphics3d.setViewTrans(viewTrans);
                graphics3d.drawFigure(game.figure3d);
                // While crashed, a crash frame is drawn centred at the bottom over the figure.
                if (crashed) {
                    g.drawImage(game.crashFrames[riderAnimIndex], (screenWidth - game.crashFrames[riderAnimIndex].getWidth()) / 2, (screenHeight - game.crashFrames[riderAnimIndex].getHeight()) - 2);
                }
                // HUD redraw: rank, lap of totalLaps, the fuel bar, the rider icons and the
                // player marker. The bar is fuel * 90 / 100 px, so fuel 100 fills 90 px. Icons and
                // marker move from x 33 to 133 with progress.
                if (needsRedraw) {
                    needsRedraw = false;
                    g.drawImage(game.hudImage, 7, 2);
                    String rankStr = Integer.toString(rank);
                    drawNumber(g, game.digitImages, 9, 12, rankStr, 0);
                    String lapStr = Integer.toString(lap);
                    drawNumber(g, game.digitImages, 146, 12, lapStr, 0);
                    String lapsStr = Integer.toString(totalLaps);
                    drawNumber(g, game.digitImages, 162, 12, lapsStr, 0);
                    g.setColor(Graphics.getColorOfRGB(255, 234, 0));
                    g.fillRect(50, 7, (fuel * 90) / 100, 3);
                    int iconY = 19 - (game.riderIconImages[1].getHeight() / 2);
                    for (int rider = riderCount - 1; rider >= 0; rider--) {
                        g.drawImage(riderIcons[rider], 7 + riderIconX[rider], iconY);
                    }

                    g.drawImage(game.riderIconImages[0], 7 + progressMarker, iconY);
                }
                if (!refuelling) {
                    // Displayed speed is speed * 111 >> 16, padded to three digits; example: 65536
                    // shows 111.
                    String speedStr = Integer.toString((speed * 111) >> 16);
                    drawNumber(g, game.speedDigitImages, speedX, speedY, speedStr, 3 - speedStr.length());
                    g.drawImage(game.speedometerImage, gaugeX, gaugeY);
                }
                // Four placeholders; state 5 draws starImage over them, one per second.
                if (showStars) {
                    int starX = (screenWidth - 4 * game.emptyStarImage.getWidth()) / 2;
                    for (int k = 0; k < 4; k++) {
                        g.drawImage(game.emptyStarImage, starX, screenHeight / 3);
                        starX += game.emptyStarImage.getWidth();
                    }
                }
            }
            // No overlay while racing.
            if (state == 1) {
                g.unlock(false);
                return;
            }
            switch (state) {
                case 3:
                    g.drawImage(game.gameOverImage, (screenWidth - game.gameOverImage.getWidth()) / 2, (screenHeight - game.gameOverImage.getHeight()) / 2);
                    g.setColor(Graphics.getColorOfRGB(255, 0, 0));
                    // Out of fuel flashes the frame around the fuel bar; otherwise the frame
                    // surrounds the first rank digit, drawn at (9, 12).
                    if (fuel == 0) {
                        if (flashOn) {
                            g.drawRect(48, 5, 94, 7);
                        }
                    } else if (flashOn) {
                        g.drawRect(8, 11, game.digitImages[0].getWidth() + 2, game.digitImages[0].getHeight() + 2);
                    }
                    break;
                case 5:
                    // Stars cover the placeholders left to right, one per starCount.
                    int starStartX = (screenWidth - 4 * game.emptyStarImage.getWidth()) / 2;
                    if (starCount > 0) {
                        g.drawImage(game.starImage, starStartX, screenHeight / 3);
                    }
                    if (starCount > 1) {
                        g.drawImage(game.starImage, starStartX + game.emptyStarImage.getWidth(), screenHeight / 3);
                    }
                    if (starCount > 2) {
                        g.drawImage(game.starImage, starStartX + 2 * game.emptyStarImage.getWidth(), screenHeight / 3);
                    }
                    if (starCount > 3) {
                        g.drawImage(game.starImage, starStartX + 3 * game.emptyStarImage.getWidth(), screenHeight / 3);
                    }
                    break;
                case 6:
                    if (resultVisible) {
                        // Results: a tiled footer, black above it, and three thirds of the screen
                        // for rank, time and score, each shown from a later resultStage.
                        for (int l4 = 0; l4 < tileColumns; l4++) {
                            g.drawImage(game.tileImage, l4 * game.tileImage.getWidth(), screenHeight - game.tileImage.getHeight());
                        }

                        g.setColor(Graphics.getColorOfRGB(0, 0, 0));
                        g.fillRect(0, 0, screenWidth, screenHeight - game.tileImage.getHeight());
                        int k4 = screenWidth / 3;
                        if (resultStage < 1) {
                            break;
                        }
                        int i5 = (k4 - game.rankImage.getHeight() - game.speedDigitImages[0].getHeight() - 4) / 2;
                        g.drawImage(game.rankImage, (screenWidth - game.rankImage.getWidth()) / 2, i5);
                        String rankStr = Integer.toString(rank);
                        drawNumber(g, game.speedDigitImages, (screenWidth - game.speedDigitImages[0].getWidth()) / 2, i5 + 4 + game.rankImage.getHeight(), rankStr, 0);
                        if (resultStage < 2) {
                            break;
                        }
                        i5 = k4 + (k4 - game.timeImage.getHeight() - game.digitImages[0].getHeight() - 4) / 2;
                        g.drawImage(game.timeImage, (screenWidth - game.timeImage.getWidth()) / 2, i5);
                        i5 += (game.timeImage.getHeight() / 2) + 4;
                        String minutesStr = Integer.toString(minutes);
                        // Time as two-digit minutes, seconds and centiseconds at fixed x
                        // positions.
                        drawNumber(g, game.digitImages, 59, i5, minutesStr, 2 - minutesStr.length());
                        String secondsStr = Integer.toString(seconds);
                        drawNumber(g, game.digitImages, 80, i5, secondsStr, 2 - secondsStr.length());
                        String centStr = Integer.toString(centiseconds);
                        drawNumber(g, game.digitImages, 106, i5, centStr, 2 - centStr.length());
                        if (resultStage < 3) {
                            break;
                        }
                        i5 = 2 * k4 + (k4 - game.scoreImage.getHeight() - game.digitImages[0].getHeight() - 4) / 2;
                        g.drawImage(game.scoreImage, (screenWidth - game.scoreImage.getWidth()) / 2, i5);
                        // The score line shows the run total, score + carriedScore.
                        String bonusStr = Integer.toString(score + carriedScore);
                        drawNumber(g, game.digitImages, (screenWidth - bonusStr.length() * game.digitImages[0].getWidth()) / 2, i5 + 4 + game.scoreImage.getHeight(), bonusStr, 0);
                    }
                    break;
            }
            if (state == 8) {
                g.setColor(Graphics.getColorOfRGB(0, 0, 0));
                // A black rectangle grows from the centre with fadeProgress; example: 50 on a 240
                // px wide screen gives x 60 and width 120.
                g.fillRect(((100 - fadeProgress) * screenWidth) / 2 / 100, ((100 - fadeProgress) * screenHeight) / 2 / 100, (fadeProgress * screenWidth) / 100, (fadeProgress * screenHeight) / 100);
            }
        } catch (Exception exception) {
        }
        g.unlock(false);
    }

    /**
     * Handles key events for states 1, 7 and 6 only; other states ignore keys, and exceptions are
     * swallowed.
     */
    public final void processEvent(int eventType, int keyCode) {
        try {
            if (eventType == 0) {
                switch (state) {
                    case 1:
                        switch (keyCode) {
                            // Key 21 while racing stops vibration, pauses and asks through a
                            // dialog. A show() result of 4 stops the music and timer and
                            // terminates the application; any other result resumes.
                            case 21:
                                if (state != -1) {
                                    Base.deactivateVibration();
                                    paused = true;
                                    Dialog dialog = new Dialog(3, GameScreen.quitTitle);
                                    dialog.setBackground(Base.accentColor);
                                    dialog.setText(quitPrompt);
                                    switch (dialog.show()) {
                                        default:
                                            paused = false;
                                            break;
                                        case 4:
                                            Base.stopBgm();
                                            gameTimer.stop();
                                            IApplication.getCurrentApp().terminate();
                                            break;
                                    }
                                }
                                break;
                            case 22:
                                // Key 22 toggles pause, and pausing enters the state-7 menu at
                                // entry 0. The else branch runs when resume() left the race paused
                                // in state 1.
                                paused = !paused;
                                if (paused) {
                                    Base.stopBgm();
                                    Base.deactivateVibration();
                                    menuIndex = 0;
                                    setState(7);
                                    setSoftLabel(0, "");
                                    setSoftLabel(1, GameScreen.labelPause);
                                } else {
                                    game.loopBgm = true;
                                    Base.replayBgm();
                                    setSoftLabel(0, GameScreen.labelOk);
                                    setSoftLabel(1, GameScreen.labelSelect);
                                }
                                break;
                        }
                        break;
                    case 7:
                        switch (keyCode) {
                            default:
                                break;
                            case 17:
                            case 16:
                                // Keys 16 and 17 move the selection back and keys 18 and 19
                                // forward, both wrapping between 0 and 2.
                                if (menuIndex > 0) {
                                    menuIndex--;
                                } else {
                                    menuIndex = 2;
                                }
                                repaint();
                                break;
                            case 18:
                            case 19:
                                if (menuIndex < 2) {
                                    menuIndex++;
                                } else {
                                    menuIndex = 0;
                                }
                                repaint();
                                break;
                            case 22:
                                // Key 22 resumes with replayBgm, while menu entry 0 below restarts
                                // jingleSound with playBgm.
                                paused = false;
                                setState(1);
                                game.loopBgm = true;
                                Base.replayBgm();
                                setSoftLabel(0, GameScreen.labelOk);
                                setSoftLabel(1, GameScreen.labelMenu);
                                break;
                            case 20:
                                switch (menuIndex) {
                                    case 0:
                                        paused = false;
                                        setState(1);
                                        game.loopBgm = true;
                                        Base.playBgm(game.jingleSound);
                                        setSoftLabel(0, GameScreen.labelOk);
                                        setSoftLabel(1, GameScreen.labelMenu);
                                        break;

                                    case 1:
                                        // Entry 1 toggles the sound setting and stays in the menu;
                                        // paint's label follows Base.isSoundEnabled.
                                        if (Base.isSoundEnabled()) {
                                            Base.disableSoundSetting();
                                        } else {
                                            Base.enableSoundSetting();
                                            game.loopBgm = true;
                                            Base.playBgm(game.jingleSound);
                                        }
                                        break;

                                    case 2:
                                        // Entry 2 leaves for scene 0 after stopping the timer and
                                        // releasing everything.
                                        Base.stopBgm();
                                        gameTimer.stop();
                                        releaseImages(true);
                                        game.startScene(0);
                                        break;
                                }
                                break;
                        }
                        break;
                    // Key 21 fades out to the credit screen. Key 22 depends on the run. A finished
                    // run that made the table submits the save and starts scene 1. A championship
                    // run with stages left loads the next stage. The last stage, like a finished
                    // run, submits the save and starts scene 1. A single-stage run restarts.
                    case 6:
                        switch (keyCode) {
                            case 21:
                                Base.stopBgm();
                                setState(8);
                                break;
                            case 22:
                                if (finished) {
                                    if (canContinue) {
                                        Base.stopBgm();
                                        gameTimer.stop();
                                        sendPendingScore();
                                        releaseImages(true);
                                        game.startScene(1);
                                    }
                                } else if (championship) {
                                    if (stageIndex < (game.stageCount - 1)) {
                                        // Only the track images and per-position arrays are
                                        // released; setState(2) loads the next stage into this
                                        // same screen.
                                        stageIndex++;
                                        setSoftLabel(0, GameScreen.labelOk);
                                        setSoftLabel(1, GameScreen.labelSelect);
                                        releaseImages(false);
                                        setState(2);
                                    } else {
                                        Base.stopBgm();
                                        gameTimer.stop();
                                        sendPendingScore();
                                        releaseImages(true);
                                        game.startScene(1);
                                    }
                                } else {
                                    setSoftLabel(0, GameScreen.labelOk);
                                    setSoftLabel(1, GameScreen.labelSelect);
                                    releaseImages(false);
                                    setState(2);
                                }
                                break;
                        }
                        break;
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Flag byte 50, set by insertOverallScore, gates the submit. It is cleared only after
     * Base.submitScore returns 0, so after a failed submit the flag stays set for another try. The
     * score sent is the top overall entry at key 51.
     */
    private void sendPendingScore() {
        if (Base.readByteRecord(50) == 0) {
            MainCanvas.showMessage(0, quitTitle, labelCredit);
            return;
        }
        int error;
        int topScore = Base.readIntRecord(51);
        if ((error = Base.submitScore(topScore, 0, stageIndex, lap)) != 0) {
            MainCanvas.showMessage(error, Base.textChunk7, "");
            return;
        }
        // Base.resultText is shown once and then cleared.
        if (Base.resultText != null) {
            MainCanvas.showMessage(0, GameScreen.quitTitle, Base.resultText);
            Base.resultText = null;
        }
        Base.saveByte(50, (byte) 0);
    }

    /**
     * Rebuilds viewTrans from baseTrans with a Y rotation of rollAngle + 2048 and the same uniform
     * scale as resetGame; called each racing tick after rollAngle changes.
     */
    private void updateCamera() {
        scratchTrans.setIdentity();
        scratchTrans.setRotateY(rollAngle + 2048);
        viewTrans.mul(baseTrans, scratchTrans);
        scratchTrans.setIdentity();
        scratchTrans.m00 = 10240;
        scratchTrans.m11 = 10240;
        scratchTrans.m22 = 10240;
        viewTrans.mul(viewTrans, scratchTrans);
    }

    /**
     * One 67 ms tick. In order it moves the riders, rebuilds the 50 rows from the track under
     * them, places objects and riders on rows, and applies edge limits, crashes and refuelling. It
     * then advances the player, spends fuel, runs the state's own logic and repaints. Ticks from
     * other timers are ignored, and exceptions are swallowed.
     */
    public final synchronized void timerExpired(Timer timer) {
        try {
            if (timer == gameTimer) {
                // While paused in state 1 or 7 clock stops, so no timed event advances.
                if (paused && (state == 1 || state == 7)) {
                    repaint();
                    return;
                }
                clock += 67;
                // Riders move during racing and during the state-4 slowdown.
                if (state == 1 || state == 4) {
                    for (int i = 0; i < riderCount; i++) {
                        // A rider at the player's own position whose sprite, measured with
                        // riderFramesB[7]'s width, overlaps the 17 px either side of the screen
                        // centre caps the player's speed at one position per tick.
                        if (trackPos + laneStart == riderTrackPos[i]) {
                            int threshold1 = screenWidth / 2 - 17;
                            int threshold2 = screenWidth / 2 + 17;
                            if (riderScreenX[i] + game.riderFramesB[7].getWidth() > threshold1 &&
                                riderScreenX[i] < threshold2 && speed > 0x10000) {
                                speed = 0x10000;
                            }
                        }
                    }
                    for (int i = 0; i < riderCount; i++) {
                        int savedPos = riderTrackPos[i];
                        riderFixedPos[i] += riderSpeed[i];
                        riderTrackPos[i] = (riderFixedPos[i] + 32768) >> 16;
                        // Passing the last position wraps the rider to 0 and counts a lap.
                        if (riderTrackPos[i] > trackLength - 1) {
                            riderFixedPos[i] = 0;
                            riderTrackPos[i] = 0;
                            riderLap[i]++;
                        }
                        trackOccupancy[savedPos] = 0;
                        trackOccupancy[riderTrackPos[i]] = (byte) (i + 1);
                        if (riderLap[i] <= totalLaps) {
                            // Example: with 3 laps of 1000 positions, a rider at 500 on lap 2 gets
                            // 33 + 1500 * 100 / 3000 = 83; after its last lap it is pinned at 133.
                            riderIconX[i] = 33 + (riderTrackPos[i] + (riderLap[i] - 1) * trackLength) * 100 / (totalLaps * trackLength);
                        } else {
                            riderIconX[i] = 133;
                        }
                    }
                }
                byte trackType = segmentTypes[segmentIndex];

                // Track position under the nearest row.
                int row = (trackDistance + 108134400 / rowData[49][3] + 32768) >> 16;
                // 108134400 / width is a row's distance ahead in 16.16: row 49's width of 204
                // gives 530070, about 8.09 positions, the inverse of rowForDistance. Positions
                // past the lap end wrap to its start.
                if (row >= trackLength) {
                    row -= trackLength;
                }
                int prevPos = row;
                // Curve accumulation starts from the nearest row's own curve value; each farther
                // row then adds the curves it passes.
                int offsetSum = roadOffsets[row];
                baseHeight = roadHeights[row];
                segmentSlope = baseHeight;
                // Position 0 has no earlier position, so the slope is taken as flat there.
                if (row > 0) {
                    segmentSlope -= roadHeights[row - 1];
                } else {
                    segmentSlope = 0;
                }
                rowData[49][2] = offsetSum;
                rowData[49][12] = 0;
                // Curves push the road sideways in proportion to speed, scaled from a 240 px
                // reference width. Example: speed 65536 and curve 2048 on a 240 px wide screen add
                // 204800, about 3.1 px per tick.
                int drift = (int) ((long) speed * offsetSum >> 16);
                int driftScaled = drift * 100 * screenWidth / 240;
                lateralSpeed += driftScaled;
                // Banners scroll with the curve too, the right one at half rate; each branch wraps
                // the position back into range and keeps the second copy exactly one image width
                // to its left.
                int horizonBase = 100 * (speed * roadOffsets[row] >> 16) * screenWidth / 240;
                int shifted;
                if ((shifted = leftBannerX - horizonBase) < 0) {
                    leftBannerX2 = shifted;
                    leftBannerX = leftBannerX2 + (leftTrackImage.getWidth() << 16);
                } else if (shifted > (leftTrackImage.getWidth() << 16)) {
                    leftBannerX = shifted - (leftTrackImage.getWidth() << 16);
                    leftBannerX2 = leftBannerX - (leftTrackImage.getWidth() << 16);
                } else {
                    leftBannerX = shifted;
                    leftBannerX2 = leftBannerX - (leftTrackImage.getWidth() << 16);
                }
                if ((shifted = rightBannerX - (horizonBase >> 1)) < 0) {
                    rightBannerX2 = shifted;
                    rightBannerX = rightBannerX2 + (rightTrackImage.getWidth() << 16);
                } else if (shifted > (rightTrackImage.getWidth() << 16)) {
                    rightBannerX = shifted - (rightTrackImage.getWidth() << 16);
                    rightBannerX2 = rightBannerX - (rightTrackImage.getWidth() << 16);
                } else {
                    rightBannerX = shifted;
                    rightBannerX2 = rightBannerX - (rightTrackImage.getWidth() << 16);
                }
                rowFlags[49] = 0;
                // Rows inside a type-1 or type-2 section, more than lookAhead positions from both
                // of its ends, get bit 4 or 8. Example: a section from 1000 to 2000 flags
                // positions 1151 to 1849.
                if (trackType != 0) {
                    int sectionEndPos = segmentIndex < segmentCount - 1 ? segmentStarts[segmentIndex + 1] : trackLength;
                    int safeEnd = sectionEndPos - lookAhead;
                    if (segmentStarts[segmentIndex] + lookAhead < row && row < safeEnd) {
                        if (trackType == 1) {
                            rowFlags[49] = (byte) (rowFlags[49] | 4);
                        } else {
                            rowFlags[49] = (byte) (rowFlags[49] | 8);
                        }
                    }
                }
                // pos - (pos >> 2 << 2) is pos mod 4, so positions 0 and 1 of every 4 are lit,
                // giving stripes two positions long.
                if (row - ((row >> 2) << 2) < 2) {
                    rowFlags[49] = (byte) (rowFlags[49] | 1);
                    rowImages[49] = game.litStripImages[49];
                } else {
                    rowImages[49] = game.stripImages[49];
                }
                if (row == 0 || row == 1) {
                    rowFlags[49] = (byte) (rowFlags[49] | 2);
                }
                int slopeSum = 0;
                for (int rowIdx = 48; rowIdx >= 0; rowIdx--) {
                    // Each farther row's position. The span passed since the nearer row adds its
                    // curve values to offsetSum and subtracts the current slope once per position,
                    // so each farther row is lowered by the slope under the player for every
                    // position it lies ahead.
                    int pos = (trackDistance + 108134400 / rowData[rowIdx][3] + 32768) >> 16;
                    if (pos >= trackLength) {
                        pos -= trackLength;
                    }
                    // When a farther row's position has wrapped past the lap end, the sum runs to
                    // the end and then on from 0.
                    if (prevPos > pos) {
                        for (int k = prevPos; k < trackLength; k++) {
                            offsetSum += roadOffsets[k];
                            slopeSum -= segmentSlope;
                        }
                        for (int k = 0; k < pos; k++) {
                            offsetSum += roadOffsets[k];
                            slopeSum -= segmentSlope;
                        }
                    } else {
                        for (int k = prevPos; k < pos; k++) {
                            offsetSum += roadOffsets[k];
                            slopeSum -= segmentSlope;
                        }
                    }
                    prevPos = pos;
                    rowData[rowIdx][2] = offsetSum;
                    // Adding the nearer row's total makes column 2 a running sum of running sums,
                    // so a steady curve bends the road more with each farther row.
                    rowData[rowIdx][2] += rowData[rowIdx + 1][2];
                    rowData[rowIdx][12] = roadHeights[pos] - baseHeight;
                    rowData[rowIdx][12] += slopeSum;
                    rowFlags[rowIdx] = 0;
                    if (trackType != 0) {
                        int sectionEndPos = segmentIndex < segmentCount - 1 ? segmentStarts[segmentIndex + 1] : trackLength;
                        int safeEnd = sectionEndPos - lookAhead;
                        if (segmentStarts[segmentIndex] + lookAhead < pos && pos < safeEnd) {
                            if (trackType == 1) {
                                rowFlags[rowIdx] = (byte) (rowFlags[rowIdx] | 4);
                            } else {
                                rowFlags[rowIdx] = (byte) (rowFlags[rowIdx] | 8);
                            }
                        }
                    }
                    if (pos - ((pos >> 2) << 2) < 2) {
                        rowFlags[rowIdx] = (byte) (rowFlags[rowIdx] | 1);
                        rowImages[rowIdx] = game.litStripImages[rowIdx];
                    } else {
                        rowImages[rowIdx] = game.stripImages[rowIdx];
                    }
                    if (pos == 0 || pos == 1) {
                        rowFlags[rowIdx] = (byte) (rowFlags[rowIdx] | 2);
                    }
                }
                // Rounded to whole px after the row pass, with negatives rounding away from zero.
                // The slope is scaled by 16 first; example: 8192 becomes 131072 and then 2 px.
                baseHeight = (baseHeight + 32768) >> 16;
                segmentSlope <<= 4;
                if (segmentSlope >= 0) {
                    segmentSlope = (segmentSlope + 32768) >> 16;
                } else {
                    segmentSlope = (segmentSlope - 32768) >> 16;
                }

                for (int i = 0; i < 50; i++) {
                    if (rowData[i][2] >= 0) {
                        rowData[i][2] = (rowData[i][2] + 32768) >> 16;
                    } else {
                        rowData[i][2] = (rowData[i][2] - 32768) >> 16;
                    }
                    // Road left edge: centred, plus the curve offset and the sideways camera
                    // offset.
                    rowData[i][15] = (screenWidth - rowData[i][3]) / 2 + rowData[i][2] + cameraOffsetX;
                    if (rowData[i][12] >= 0) {
                        rowData[i][12] = (rowData[i][12] + 32768) >> 16;
                    } else {
                        rowData[i][12] = (rowData[i][12] - 32768) >> 16;
                    }
                    // Object and rider slots are cleared on each tick before being reassigned
                    // below.
                    rowData[i][8] = -1;
                    rowData[i][9] = 0;
                    rowData[i][10] = 0;
                    rowData[i][14] = -1;
                }

                // Assign objects on the track ahead to the screen rows they fall on.
                for (int ahead = laneEnd; ahead >= laneStart; ahead--) {
                    // Scans from far to near, so when two positions map to one row the nearer one
                    // is stored last. The second term adds the sub-position gap between trackPos
                    // and trackDistance, shifted into the 14-bit fraction rowForDistance expects.
                    int pos = trackPos + ahead;
                    if (pos >= trackLength) {
                        pos -= trackLength;
                    }
                    int rowHit;
                    if (blockTypesA[pos] + blockTypesB[pos] + trackOccupancy[pos] > 0 && (rowHit = rowForDistance((ahead << 14) + (((trackPos << 16) - trackDistance) >> 2))) >= 0 && rowHit < 50) {
                        rowData[rowHit][8] = pos;
                    }
                }

                // Rows 0 to 3 are skipped, as are rows with no object (-1) and position 0.
                for (int i = 4; i < 50; i++) {
                    int pos = rowData[i][8];
                    if (pos > 0) {
                        if (blockTypesA[pos] > 0) {
                            int size = rowData[i][1];
                            Image image;
                            switch (blockTypesA[pos]) {
                                case 2:
                                    image = rightSignImages[size];
                                    break;
                                case 3:
                                    image = treeImages[size];
                                    break;
                                case 5:
                                    image = roadImages[size];
                                    break;
                                case 6:
                                    image = cliffImages[size];
                                    break;
                                case 7:
                                    image = fenceImages[size];
                                    break;
                                default:
                                    image = stoneImages[size];
                                    break;
                            }
                            rowData[i][9] = blockTypesA[pos];
                            leftSignsNear[i] = image;
                            // A-side objects stand with their right edge a quarter row width left
                            // of the road's left edge, and B-side objects start a quarter width
                            // right of its right edge. y puts the image base on the row's line in
                            // the band, raised by its height offset.
                            rowData[i][4] = cameraOffsetX + screenWidth / 2 - 3 * rowData[i][3] / 4 + rowData[i][2] - image.getWidth();
                            rowData[i][5] = screenHeight - 50 + i - image.getHeight() - rowData[i][12];
                        }
                        if (blockTypesB[pos] > 0) {
                            int size = rowData[i][1];
                            Image image;
                            switch (blockTypesB[pos]) {
                                case 2:
                                    image = leftSignImages[size];
                                    break;
                                case 3:
                                    image = treeImages[size];
                                    break;
                                case 5:
                                    image = roadImages[size];
                                    break;
                                case 6:
                                    image = cliffImages[size];
                                    break;
                                case 7:
                                    image = fenceImages[size];
                                    break;
                                default:
                                    image = stoneImages[size];
                                    break;
                            }
                            rowData[i][10] = blockTypesB[pos];
                            rightSignsNear[i] = image;
                            rowData[i][6] = cameraOffsetX + screenWidth / 2 + 3 * rowData[i][3] / 4 + rowData[i][2];
                            rowData[i][7] = screenHeight - 50 + i - image.getHeight() - rowData[i][12];
                        }
                        if (trackOccupancy[pos] > 0) {
                            int size = rowData[i][11];
                            int rider = trackOccupancy[pos] - 1;
                            rowData[i][14] = rider;
                            if (state == 1) {
                                // While racing, sway moves a quarter of the way toward six times
                                // the curve at the rider's position on each tick.
                                riderSway[rider] = 3 * (riderSway[rider] >> 2) + (6 * roadOffsets[pos] >> 2);
                            }
                            // Rider x: centred on the row, plus the curve and camera offsets, plus
                            // sway times the row width; example: sway -0x4000 on a 100 px row is
                            // 25 px to the left.
                            riderScreenX[rider] = cameraOffsetX + screenWidth / 2 - game.riderFramesB[size].getWidth() / 2 + rowData[i][2] + ((riderSway[rider] * rowData[i][3]) >> 16);
                            riderScreenY[rider] = screenHeight - 50 + i - game.riderFramesB[size].getHeight() - rowData[i][12];
                        }
                    }
                }

                // Flips every 8192, an eighth of a position travelled.
                if ((trackDistance - lastPhaseDistance) > 8192) {
                    lastPhaseDistance = trackDistance;
                    wheelPhase = 1 - wheelPhase;
                    ridePhase = 1 - ridePhase;
                }

                int walled;
                if (trackType == 1) {
                    walled = rowFlags[49] & 4;
                } else {
                    walled = 0;
                }
                int limit;
                int edge;
                // Example with row 49's 102 px half width: walled gives limit 78.5 px and edge 77,
                // so the clamp can carry the player past the edge onto the wall. Open road gives
                // edge 79 and limit 125.5, leaving room to run off the road.
                if (walled != 0) {
                    limit = lateralLimit - (47 << 15);
                    edge = (limit >> 16) - 1;
                } else {
                    limit = lateralLimit + (47 << 15);
                    edge = (lateralLimit >> 16) - 23;
                }
                if (lateralSpeed < -limit) {
                    lateralSpeed = -limit;
                }
                if (lateralSpeed > limit) {
                    lateralSpeed = limit;
                }
                if (lateralSpeed > 0) {
                    // Rounded to whole px, with negatives rounding away from zero.
                    cameraOffsetX = (lateralSpeed + 32768) >> 16;
                } else {
                    cameraOffsetX = (lateralSpeed - 32768) >> 16;
                }
                crashed = false;
                refuelling = false;
                if (cameraOffsetX < -edge || cameraOffsetX > edge) {
                    // Beyond the edge the player loses three accelerations per tick while faster
                    // than one position per tick.
                    if (speed > 0x10000) {
                        speed -= 3 * acceleration;
                    }
                    // Walls and type-2 interiors stop the player without a crash; open road beyond
                    // the edge crashes. In a type-2 interior, being stopped at the left edge sets
                    // refuelling and adds a fuel point every 200 ms, up to 100.
                    if (walled != 0 || (rowFlags[49] & 8) != 0) {
                        if (trackType == 2 && speed == 0 && cameraOffsetX < -edge) {
                            refuelling = true;
                            if ((clock - lastRefuelTime) > 200) {
                                lastRefuelTime = clock;
                                fuel++;
                                if (fuel > 100) {
                                    fuel = 100;
                                }
                            }
                        }
                    } else {
                        crashed = true;
                        // Crash frames alternate at most every 100 ms while off the road.
                        if ((clock - lastBumpTime) > 100) {
                            lastBumpTime = clock;
                            riderAnimIndex = 1 - riderAnimIndex;
                        }
                    }
                }
                if (crashed) {
                    Base.activateVibration();
                } else {
                    Base.deactivateVibration();
                }

                // Movement happens on every unpaused tick in every state, at the current speed.
                trackDistance += speed;
                trackPos = (trackDistance + 32768) >> 16;
                distance += speed;
                // Same 33-to-133 mapping as the rider icons, using the player's lap.
                progressMarker = 33 + (trackPos + (lap - 1) * trackLength) * 100 / (totalLaps * trackLength);
                // Every 90 units travelled (unitsPerFuel) costs one fuel point, and at 0 the run
                // ends in state 3. Example: at 1.5 units per tick, 90 units take 60 ticks, about
                // 4 s.
                speedStep = (speedAccum += speed) + 32768 >> 16;
                if (speedStep > unitsPerFuel) {
                    // Keeps the fractional remainder toward the next fuel point.
                    speedAccum -= unitsPerFuel << 16;
                    fuel--;
                    if (fuel < 1) {
                        fuel = 0;
                        // The state-3 case below already runs on this same tick.
                        setState(3);
                    }
                }
                // The HUD redraws at most once per second, or every tick while refuelling.
                if (!needsRedraw && ((clock - hudRedrawTime) > 1000 || refuelling)) {
                    needsRedraw = true;
                    hudRedrawTime = clock;
                }

                switch (state) {
                    case 1:
                        // Leaves through the fade once clock is more than 120000 ms past
                        // idleStartTime, the last tick that found a key held.
                        if ((clock - idleStartTime) > 120000) {
                            setState(8);
                            break;
                        }
                        // Race time and the time budget advance only while racing.
                        elapsedMillis += 67;
                        timeRemaining -= 67;
                        if (timeRemaining < 0) {
                            timeRemaining = 0;
                        }
                        // Each input accepts either of two keypad bits. brakePressed brakes by four
                        // accelerations per tick. The second input raises acceleration from 2621
                        // to 4369. rightPressed and leftPressed steer toward -2.0 and +2.0 in
                        // 0x4000 steps.
                        int keys = getKeypadState();
                        if (keys != 0) {
                            idleStartTime = clock;
                        }
                        if (((0x80000 & keys) > 0) || ((keys & 0x100) > 0)) {
                            brakePressed = true;
                        } else {
                            brakePressed = false;
                        }
                        if (((0x20000 & keys) > 0) || ((keys & 4) > 0)) {
                            acceleration = 4369;
                        } else {
                            acceleration = 2621;
                        }
                        if (((0x10000 & keys) > 0) || ((keys & 0x10) > 0)) {
                            leftPressed = true;
                        } else {
                            leftPressed = false;
                        }
                        if (((0x40000 & keys) > 0) || ((keys & 0x40) > 0)) {
                            rightPressed = true;
                        } else {
                            rightPressed = false;
                        }
                        // Speed climbs by one acceleration per tick and snaps to targetSpeed
                        // within one step of it, including when the target has dropped below the
                        // current speed; example: 95000 with step 2621 toward 96000 snaps to
                        // 96000.
                        if (speed < (targetSpeed - acceleration)) {
                            speed += acceleration;
                        } else {
                            speed = targetSpeed;
                        }
                        if (brakePressed) {
                            if (speed > 4 * acceleration) {
                                speed -= 4 * acceleration;
                            } else {
                                speed = 0;
                            }
                        }
                        // Steering only changes while moving; right lowers steerAngle and left
                        // raises it.
                        if (rightPressed && speed > 0 && steerAngle > -131072) {
                            steerAngle -= steerStep;
                        }
                        if (leftPressed && speed > 0 && steerAngle < 131072) {
                            steerAngle += steerStep;
                        }

                        // With no direction held, steerAngle returns toward 0 by one step per tick
                        // and snaps to 0 inside one step.
                        if (!leftPressed && !rightPressed) {
                            if (steerAngle < -steerStep) {
                                steerAngle += steerStep;
                            } else if (steerAngle > steerStep) {
                                steerAngle -= steerStep;
                            } else {
                                steerAngle = 0;
                            }
                        }
                        // Roll follows steering and sideways position, except that refuelling
                        // holds it at a fixed 228. Full right steer alone gives 228 / 2 = 114.
                        if (refuelling) {
                            rollAngle = 228;
                        } else {
                            rollAngle = steerAngle * 228 / 2 / 131072;
                            // Sideways offset turns the other way: lateralSpeed equal to
                            // lateralLimit subtracts (L / 2 * 228 / L) * 2 = 228, and the opposite
                            // side adds as much.
                            rollAngle -= lateralSpeed / 2 * 228 / lateralLimit * 2;
                        }
                        updateCamera();
                        // (speed >> 8) * (steerAngle >> 8) is their 16.16 product. Example: speed
                        // 1.0 and steer 2.0 give 131072, which curveFactor 1.0 on a 240 px wide
                        // screen turns into 2 px of sideways movement per tick.
                        int steerSpeed = (speed >> 8) * (steerAngle >> 8);
                        int steerScaled = steerSpeed * screenWidth / 240;
                        lateralSpeed = (int) (lateralSpeed + ((long) curveFactor * steerScaled >> 16));

                        // Top speed falls as fuel rises: 98304 less 65 per fuel point, plus
                        // another 98304 less 3277 per whole unit of curveFactor above 1.0.
                        // Example: fuel 100 and curveFactor 65536 give 91804 + 98304 = 190108,
                        // about 2.9 positions per tick.
                        targetSpeed = -65 * (fuel) + 98304;

                        targetSpeed += -3277 * ((curveFactor - 65536) >> 16) + 98304;

                        // Lap done: lap counts the laps, and after the last lap the finish slowdown
                        // starts in state 4.
                        if (trackPos > trackLength - 1) {
                            trackPos = trackDistance = lastPhaseDistance = 0;
                            // A new lap restarts the sections from 0 and the blink timer;
                            // finishing the last lap leaves this case before ranking.
                            if (lap < totalLaps) {
                                lap++;
                                segmentIndex = 0;
                                blinkStart = clock;
                            } else {
                                setState(4);
                                break;
                            }
                        } else if (segmentIndex < segmentCount - 1) {
                            // Advances at most one section per tick, once trackPos passes the next
                            // start.
                            if (trackPos > segmentStarts[segmentIndex + 1]) {
                                segmentIndex++;
                                blinkStart = clock;
                            }
                        }
                        // rank is one more than the index of the first rider, in index order, whom
                        // the player leads by lap or, on the same lap, by position. Example:
                        // behind riders 0 and 1 but ahead of rider 2 gives rank 3; leading none
                        // gives 9.
                        rank = riderCount + 1;
                        for (int rider = 0; rider < riderCount; rider++) {
                            if (lap > riderLap[rider]) {
                                rank = rider + 1;
                                break;
                            }
                            if (lap == riderLap[rider]) {
                                if (trackPos + laneStart > riderTrackPos[rider]) {
                                    rank = rider + 1;
                                    break;
                                }
                            }
                        }

                        // The placeholders disappear one second after the last countdown star.
                        if (clock - starStart > 1000) {
                            showStars = false;
                        }
                        // Inside a type-2 interior the warning blinks on for about 250 ms and off
                        // for about 150 ms; elsewhere it stays off.
                        if (trackType == 2 && ((rowFlags[49] & 8) != 0)) {
                            if (warningBlink) {
                                if ((clock - blinkStart) > 250) {
                                    blinkStart = clock;
                                    warningBlink = false;
                                }
                            } else if ((clock - blinkStart) > 150) {
                                blinkStart = clock;
                                warningBlink = true;
                            }
                        } else {
                            warningBlink = false;
                        }
                        break;
                    case 2:
                        // 2500 ms after the stage load, clock goes back to 0 and the countdown
                        // starts.
                        if (introStart != 0 && (clock - introStart) > 2500) {
                            clock = 0;
                            setState(5);
                        }
                        break;
                    case 3:
                        // Game over coasts to a stop, wrapping the position at the lap end while
                        // still moving.
                        if (speed > acceleration) {
                            speed -= acceleration;
                        } else {
                            speed = 0;
                            crashed = false;
                            Base.deactivateVibration();
                        }
                        if (trackPos > trackLength - 1) {
                            trackDistance = 0;
                            trackPos = 0;
                        }
                        // countdownStart is set by setState(3), so the flashing and the exit after
                        // 6000 ms only run after that.
                        if (countdownStart != 0) {
                            if (flashOn) {
                                if ((clock - blinkStart) > 250) {
                                    blinkStart = clock;
                                    flashOn = false;
                                }
                            } else if ((clock - blinkStart) > 150) {
                                blinkStart = clock;
                                flashOn = true;
                            }
                            if ((clock - countdownStart) > 6000) {
                                finished = true;
                                Base.stopBgm();
                                timer.stop();
                                releaseImages(true);
                                Display.setCurrent(new CreditScreen(this, game));
                                return;
                            }
                        }
                        break;
                    case 4:
                        // After the last lap the player slows to a stop; a top-three rank then
                        // reaches the results, any other rank goes to game over.
                        if (speed > acceleration) {
                            speed -= acceleration;
                        } else {
                            crashed = false;
                            speed = 0;
                        }
                        if (speed == 0) {
                            Base.deactivateVibration();
                            if (rank > 3) {
                                setState(3);
                            } else {
                                setState(6);
                            }
                        }
                        break;
                    // One step per second: steps 1..3 play clickSound, step 4 failSound, and step
                    // 5 starts the race with the jingle. game.loopBgm is false during the steps, so
                    // mediaAction does not forward their events.
                    case 5:
                        if (clock - starStart > 1000) {
                            starStart = clock;
                            starCount++;
                            if (starCount == 5) {
                                game.loopBgm = true;
                                Base.playBgm(game.jingleSound);
                                setState(1);
                            } else {
                                game.loopBgm = false;
                                if (starCount == 4) {
                                    Base.playBgm(game.failSound);
                                } else {
                                    Base.playBgm(game.clickSound);
                                }
                            }
                        }
                        break;
                    case 6:
                        crashed = false;
                        Base.deactivateVibration();
                        int elapsed = elapsedMillis;
                        // Example: 83450 ms gives 1 minute, 23 seconds and 45 centiseconds.
                        minutes = elapsed / 60000;
                        seconds = (elapsed -= minutes * 60000) / 1000;
                        centiseconds = (elapsed -= seconds * 1000) / 10;
                        // The first results tick shows the screen and stops the music; after that
                        // one more line appears every 250 ms, up to 4.
                        if (!resultVisible) {
                            resultVisible = true;
                            resultStart = clock;
                            Base.stopBgm();
                        } else if ((clock - resultStart) > 250) {
                            resultStart = clock;
                            if (resultStage < 4) {
                                resultStage++;
                            }
                        }
                        break;
                    case 8:
                        // Percentage of the one-second fade; past 1000 ms the timer stops and
                        // CreditScreen takes over.
                        fadeProgress = (clock - fadeStartTime) * 100 / 1000;
                        if ((clock - fadeStartTime) > 1000) {
                            Base.stopBgm();
                            timer.stop();
                            Base.deactivateVibration();
                            releaseImages(true);
                            Display.setCurrent(new CreditScreen(this, game));
                        }
                        break;
                }
                // Every unpaused tick ends with a repaint.
                repaint();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * With all false only the track images and per-position arrays go, for another stage on this
     * screen. With all true every image array and row or rider array goes too, and each such
     * caller has stopped the timer first. It sleeps 500 ms before the release and 2000 ms after
     * the collection.
     */
    private void releaseImages(boolean all) {
        Base.deactivateVibration();
        try {
            Thread.sleep(500L);
        } catch (Exception exception) {
        }
        if (leftTrackImage != null) {
            leftTrackImage.dispose();
            leftTrackImage = null;
        }
        if (rightTrackImage != null) {
            rightTrackImage.dispose();
            rightTrackImage = null;
        }
        roadOffsets = null;
        roadHeights = null;
        blockTypesA = null;
        blockTypesB = null;
        trackOccupancy = null;
        if (all) {
            for (int l = 0; l < 8; l++) {
                if (fenceImages[l] != null) {
                    fenceImages[l].dispose();
                    fenceImages[l] = null;
                }
                if (stoneImages[l] != null) {
                    stoneImages[l].dispose();
                    stoneImages[l] = null;
                }
                if (treeImages[l] != null) {
                    treeImages[l].dispose();
                    treeImages[l] = null;
                }
                if (leftSignImages[l] != null) {
                    leftSignImages[l].dispose();
                    leftSignImages[l] = null;
                }
                if (rightSignImages[l] != null) {
                    rightSignImages[l].dispose();
                    rightSignImages[l] = null;
                }
                if (roadImages[l] != null) {
                    roadImages[l].dispose();
                    roadImages[l] = null;
                }
                if (cliffImages[l] != null) {
                    cliffImages[l].dispose();
                    cliffImages[l] = null;
                }
            }

            fenceImages = null;
            stoneImages = null;
            treeImages = null;
            leftSignImages = null;
            rightSignImages = null;
            roadImages = null;
            cliffImages = null;
            riderFrames = null;
            riderIcons = null;
            leftSignsNear = null;
            rightSignsNear = null;
            rowData = null;
            rowImages = null;
            rowFlags = null;
            riderLap = null;
            riderFixedPos = null;
            riderTrackPos = null;
            riderIconX = null;
            riderScreenX = null;
            riderScreenY = null;
            riderSpeed = null;
            riderSway = null;
            rowBaseColors = null;
            rowBaseColorsLit = null;
            rowEdgeColors = null;
            rowEdgeColorsLit = null;
            rowStripeColors = null;
        }
        System.gc();
        try {
            Thread.sleep(2000L);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Forwards audio events only while game.loopBgm is set.
     */
    public final void mediaAction(MediaPresenter mp, int event, int data) {
        if (game.loopBgm) {
            Base.onMediaStatus(mp, event, data);
        }
    }

    /**
     * Fade percentage for state 8, (clock - fadeStartTime) * 100 / 1000.
     */
    private int fadeProgress;
    /**
     * clock at the last racing tick that found any key held; 120000 ms after it the race fades
     * out.
     */
    private int idleStartTime;
    /**
     * Time budget in ms, counted down while racing and floored at 0.
     */
    public int timeRemaining;
}
