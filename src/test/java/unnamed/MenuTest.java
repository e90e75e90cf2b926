/*
 * Drives the main menu and the screens it opens with the Phone helpers, reading selectedIndex,
 * screenState, labelTexts and other private fields by reflection and the scratchpad records
 * through Base. Most keys go through move, which waits for the menu's slide to end before the next
 * key is sent. Saved progress, unlocks and pending scores are written straight to the scratchpad,
 * then picked up with reload or a fresh start. Sound output is checked through the lines the audio
 * layer prints.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.rftD.Base;
import com.nttdocomo.util.Timer;

import server.GameServer;

/** The main menu and the screens it opens. */
public class MenuTest extends Phone {

    private static byte item(MainCanvas menu) {
        return get(menu, "selectedIndex");
    }

    @Test
    public void mainMenuSlidesThroughItsItemsReachesContinueOnlyWithASaveAndExits() throws Exception {
        MainCanvas menu = start();
        assertEquals(1, item(menu));
        // Right steps from item 1 through 2, 3 and 4 and wraps back to 1, and left from 1 wraps to
        // 4, so without a save item 0 is never reached.
        for (int expected : new int[] { 2, 3, 4, 1 }) {
            move(menu, 18);
            assertEquals(expected, item(menu));
        }
        move(menu, 16);
        assertEquals(4, item(menu));
        move(menu, 18);
        // With a championship saved and the menu reloaded, the selection starts on item 0. Left
        // from 0 then wraps to 4.
        GameScreen.saveProgress(true, 1, 500, (byte) 4, (byte) 4, (byte) 4);
        reload(menu);
        assertEquals(0, item(menu));
        move(menu, 16);
        assertEquals(4, item(menu));
        // Soft key 22 on the main menu ends the app, and so does select on item 4 after a fresh
        // start.
        press(22);
        assertTrue(app.isTerminated());
        menu = start();
        move(menu, 16);
        press(20);
        assertTrue(app.isTerminated());
    }

    @Test
    public void optionsToggleSoundAndVibrationAndKeepThemAfterARestart() throws Exception {
        MainCanvas menu = start();
        assertNotNull(Base.audioPresenter.playing);
        // Two steps right from item 1 reach item 3, which opens screenState 3 with its first row
        // selected.
        move(menu, 18);
        move(menu, 18);
        press(20);
        settle(menu);
        assertEquals(3, menu.screenState);
        assertEquals(0, item(menu));
        // Each select on row 0 toggles the music: off here, on at the next press, off again at the
        // third. Sound is therefore off going into the restart.
        press(20);
        assertNull(Base.audioPresenter.playing);
        assertEquals(Base.textChunk25, ((String[]) get(menu, "labelTexts"))[0]);
        press(20);
        assertNotNull(Base.audioPresenter.playing);
        press(20);
        move(menu, 18);
        press(20);
        assertEquals(0, Base.readByteRecord(3));
        assertEquals(Base.textChunk27, ((String[]) get(menu, "labelTexts"))[1]);
        // The old run's timers are stopped before the restart, so only the new run's state is
        // checked.
        Timer.stopAll();
        menu = start();
        assertFalse(Base.isSoundEnabled());
        assertFalse(Base.isVibrationEnabled());
        assertNull(Base.audioPresenter.playing);
    }

    @Test
    public void highScoresBrowseTheOverallAndEachStageTable() throws Exception {
        MainCanvas menu = start();
        move(menu, 18);
        press(20);
        settle(menu);
        assertEquals(2, menu.screenState);
        // The first table has five overall scores. One step right switches to the table of the
        // stage named by the selected label, Valley.
        assertArrayEquals(new int[] { 5000, 4000, 3000, 2000, 1000 }, get(menu, "scores"));
        move(menu, 18);
        assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, get(menu, "scores"));
        assertEquals("Valley", ((String[]) get(menu, "labelTexts"))[item(menu)]);
        // Two steps left from Valley land on Summit, which shows that the stage tables wrap.
        move(menu, 16);
        move(menu, 16);
        assertEquals("Summit", ((String[]) get(menu, "labelTexts"))[item(menu)]);
        assertEquals("PLAYER", ((String[]) get(menu, "scoreNames"))[0]);
    }

    @Test
    public void pendingBestScoreIsSentFromTheHighScoresAndKeptWhileSendingFails() throws Exception {
        start();
        // Record 50 at 1 marks a best score still waiting to be sent. Stopping the server makes
        // the first send fail.
        Base.saveByte(50, (byte) 1);
        int port = server.getAddress().getPort();
        server.stop(0);
        MainCanvas menu = start();
        move(menu, 18);
        press(20);
        settle(menu);
        assertEquals(Base.textChunk30, menu.getSoftLabel(0));
        // The first soft key on the high scores screen sends the pending score. The failure shows
        // the connection-error dialog and leaves record 50 at 1.
        press(21);
        assertTrue(printed(), printed().contains("[dialog] " + Base.textChunk7 + ": " + Base.textChunk11));
        assertEquals(1, Base.readByteRecord(50));
        // The server is restarted on the same port so the game reaches it again. A successful send
        // prints the rank, clears record 50 and empties the soft label.
        server = GameServer.start(port, "TESTER");
        press(21);
        assertTrue(printed(), printed().contains("[dialog] " + GameScreen.quitTitle + ": Rank 1 of 1"));
        assertEquals(0, Base.readByteRecord(50));
        assertEquals("", menu.getSoftLabel(0));
    }

    @Test
    public void levelListStartsAnUnlockedStageAloneEvenWithASavedChampionship() throws Exception {
        MainCanvas menu = start();
        GameScreen.saveProgress(true, 1, 500, (byte) 4, (byte) 4, (byte) 4);
        reload(menu);
        // The reload leaves item 0 selected, so one step right reaches item 1 before pick opens
        // the level list.
        move(menu, 18);
        GameScreen race = pick(menu, 1);
        assertFalse((boolean) get(race, "championship"));
        assertEquals(0, race.stageIndex);
        assertEquals(0, (int) get(race, "carriedScore"));
    }

    @Test
    public void lockedLevelsCarryTheirMarkerAndAreRefusedUntilUnlocked() throws Exception {
        MainCanvas menu = start();
        press(20);
        settle(menu);
        move(menu, 18);
        move(menu, 18);
        assertEquals(2, item(menu));
        Thread.sleep(200);
        // The pixel at (175, 160) carries the locked marker while item 2 is selected, and select
        // on it leaves screenState at 1.
        assertEquals(0xAD1457, menu.getScreen().getRGB(175, 160) & 0xFFFFFF);
        press(20);
        assertEquals(1, menu.screenState);
        // Once record 42 is 1 and the list is left and opened again, item 2 loses the marker. Item
        // 3 is still refused, while item 2 opens the sliders (state 5).
        Base.saveByte(42, (byte) 1);
        press(22);
        settle(menu);
        press(20);
        settle(menu);
        move(menu, 18);
        move(menu, 18);
        Thread.sleep(200);
        assertNotEquals(0xAD1457, menu.getScreen().getRGB(175, 160) & 0xFFFFFF);
        move(menu, 18);
        press(20);
        assertEquals(1, menu.screenState);
        move(menu, 16);
        press(20);
        assertEquals(5, menu.screenState);
    }

    @Test
    public void slidersTradePointsWithinTheirBoundsAndSetTheRace() throws Exception {
        MainCanvas menu = start();
        press(20);
        settle(menu);
        move(menu, 18);
        press(20);
        settle(menu);
        // values is the menu's own array, so each assertion sees the sliders as the last key left
        // them.
        byte[] values = menu.sliderValues;
        // Each row is a key followed by the three slider values expected after it. Every value
        // stays between 0 and 8, and rows three, ten and fourteen show that a key pushing against
        // a bound changes nothing.
        int[][] steps = {
            { 18, 6, 2, 2 }, { 18, 8, 0, 0 }, { 18, 8, 0, 0 }, { 19, 8, 0, 0 }, { 16, 8, 0, 0 },
            { 18, 7, 2, 0 }, { 18, 6, 4, 0 }, { 18, 5, 6, 0 }, { 18, 4, 8, 0 }, { 18, 4, 8, 0 },
            { 17, 4, 8, 0 }, { 16, 2, 8, 4 }, { 16, 0, 8, 8 }, { 16, 0, 8, 8 },
            { 17, 0, 8, 8 }, { 16, 1, 8, 6 }, { 19, 1, 8, 6 }, { 18, 3, 6, 4 },
        };
        for (int[] step : steps) {
            move(menu, step[0]);
            assertArrayEquals("after key " + step[0], new byte[] { (byte) step[1], (byte) step[2], (byte) step[3] }, values);
        }
        press(20);
        GameScreen race = race();
        // With the sliders at 3, 6 and 4, integer arithmetic gives curveFactor 131072*6/8+65536 =
        // 163840 and maxFuel 45*4/8+55 = 77.
        assertEquals(131072 * 6 / 8 + 65536, (int) get(race, "curveFactor"));
        assertEquals(45 * 4 / 8 + 55, (int) get(race, "maxFuel"));
        assertEquals(183500, (int) get(race, "targetSpeed"));
    }

    @Test
    public void menuMusicStartsAgainWhenItEndsWhileSoundIsOn() throws Exception {
        start();
        Thread.sleep(3500);
        String music = "[sound] scratchpad:///0;pos=" + Base.recordOffsets[236];
        // Splitting with limit -1 yields more than two parts only if the music line was printed at
        // least twice, so the music started again within 3.5 seconds.
        assertTrue(printed(), printed().split(java.util.regex.Pattern.quote(music), -1).length > 2);
        Base.disableSoundSetting();
        printed.reset();
        Thread.sleep(3500);
        assertFalse(printed(), printed().contains(music));
    }
}
