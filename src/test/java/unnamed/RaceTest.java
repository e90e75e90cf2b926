/*
 * Runs whole races with Phone.finish and checks the outcome state, the score tables and
 * championship records in the scratchpad, and the soft keys offered afterwards. Steering at 40 is
 * used where the tests expect a top-three place, and 0 where they expect a rank above 3.
 * Championship saves are written beforehand with GameScreen.saveProgress and read back through
 * reload, so a test can begin at a later stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.rftD.Base;
import com.nttdocomo.ui.Display;

/** Race ends and the championship. */
public class RaceTest extends Phone {

    @Test
    public void singleStageInTheTopThreeShowsResultsEntersTheTableAndOffersRetry() throws Exception {
        GameScreen race = pick(start(), 1);
        go(race);
        finish(race, 40);
        assertEquals(6, state(race));
        assertTrue(race.rank <= 3);
        // A top-three single stage ends in state 6, and its score heads table 0 under the player
        // name TESTER.
        assertTrue((int) get(race, "resultStage") >= 3);
        int score = get(race, "score");
        int[] scores = new int[5];
        String[] names = new String[5];
        MainCanvas.loadScoreTable(0, scores, names);
        assertEquals(score, scores[0]);
        assertEquals("TESTER", names[0]);
        assertEquals(Base.textChunk36, race.getSoftLabel(1));
        // Soft key 22 retries: the race goes back to state 2 on the same stage.
        press(22);
        assertEquals(2, state(race));
        assertEquals(0, race.stageIndex);
    }

    @Test
    public void resultsFirstSoftKeyFadesToTheCreditScreen() throws Exception {
        GameScreen race = pick(start(), 1);
        go(race);
        finish(race, 40);
        press(21);
        // Twenty ticks after the first soft key, the fade has reached the credit screen.
        tick(race, 20);
        assertTrue(Display.getCurrent() instanceof CreditScreen);
    }

    @Test
    public void outsideTheTopThreeTheRunIsOverAndGoesToTheCreditScreen() throws Exception {
        GameScreen race = pick(start(), 1);
        go(race);
        finish(race, 0);
        // Outside the top three the run ends in state 3, and 95 ticks later the credit screen
        // shows.
        assertEquals(3, state(race));
        assertTrue(race.rank > 3);
        tick(race, 95);
        assertTrue(Display.getCurrent() instanceof CreditScreen);
    }

    @Test
    public void championshipStageInTheTopThreeSavesTheRunAndOffersTheNext() throws Exception {
        GameScreen race = pick(start(), 0);
        go(race);
        finish(race, 40);
        assertEquals(6, state(race));
        // A top-three championship stage writes 1 to records 40 and 41, the stage score to record
        // 43 and 4 to record 48. Soft key 22 then starts stage 1.
        assertEquals(1, Base.readByteRecord(40));
        assertEquals(1, Base.readByteRecord(41));
        assertEquals((int) get(race, "score"), Base.readIntRecord(43));
        assertEquals(4, Base.readByteRecord(48));
        assertEquals(Base.textChunk37, race.getSoftLabel(1));
        press(22);
        assertEquals(2, state(race));
        assertEquals(1, race.stageIndex);
    }

    @Test
    public void savedChampionshipContinuesFromTheMainMenu() throws Exception {
        MainCanvas menu = start();
        // The saved run is at stage 1 with 777 points and sliders 2, 6 and 4. The middle slider
        // gives curveFactor 131072*6/8+65536 = 163840.
        GameScreen.saveProgress(true, 1, 777, (byte) 2, (byte) 6, (byte) 4);
        reload(menu);
        assertEquals(0, (byte) get(menu, "selectedIndex"));
        press(20);
        GameScreen race = race();
        assertEquals(1, race.stageIndex);
        assertEquals(777, (int) get(race, "carriedScore"));
        assertEquals(131072 * 6 / 8 + 65536, (int) get(race, "curveFactor"));
    }

    @Test
    public void lastStageUnlocksAllStagesAndSendsAFirstPlaceTotal() throws Exception {
        MainCanvas menu = start();
        // Saved at stage 2 with 1000 points carried, so finishing sets the total to this stage's
        // score plus 1000.
        GameScreen.saveProgress(true, 2, 1000, (byte) 4, (byte) 4, (byte) 4);
        reload(menu);
        press(20);
        GameScreen race = race();
        go(race);
        finish(race, 40);
        assertEquals(6, state(race));
        int total = (int) get(race, "score") + 1000;
        // The final stage sets record 42 to 2 and record 40 to 0, and stores the total in record
        // 51 with record 50 marking it to send.
        assertEquals(2, Base.readByteRecord(42));
        assertEquals(0, Base.readByteRecord(40));
        assertEquals(total, Base.readIntRecord(51));
        assertEquals(1, Base.readByteRecord(50));
        assertEquals(Base.textChunk30, race.getSoftLabel(1));
        press(22);
        // Soft key 22 goes to the high scores, which send the total, print "Rank 1 of 1" and clear
        // record 50.
        waitFor("the high scores", () -> Display.getCurrent() == menu && menu.screenState == 2, 20000);
        assertTrue(printed(), printed().contains("Rank 1 of 1"));
        assertEquals(0, Base.readByteRecord(50));
    }

    @Test
    public void lastStageTotalBelowFirstPlaceShowsTheInformationMessageInsteadOfSending() throws Exception {
        MainCanvas menu = start();
        // Record 51 is set to 999999 and nothing is carried, so this run's total stays below it.
        // Record 50 stays 0, no rank is printed, and the information dialog shows instead.
        Base.saveInt(51, 999999);
        GameScreen.saveProgress(true, 2, 0, (byte) 4, (byte) 4, (byte) 4);
        reload(menu);
        press(20);
        GameScreen race = race();
        go(race);
        finish(race, 40);
        assertEquals(6, state(race));
        assertEquals(0, Base.readByteRecord(50));
        press(22);
        waitFor("the high scores", () -> Display.getCurrent() == menu && menu.screenState == 2, 20000);
        assertTrue(printed(), printed().contains("[dialog] " + GameScreen.quitTitle + ": " + GameScreen.labelCredit));
        assertFalse(printed(), printed().contains("Rank"));
    }
}
