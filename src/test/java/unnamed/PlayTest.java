/*
 * Plays races to check the pause menu, the quit dialog, suspend and resume, and running out of
 * fuel, which leads to the credit screen. It relies on Phone's manual ticking and reflective
 * reads, and on two static hooks. Dialog.headlessAnswer sets the answer a dialog gets.
 * GameScreen.title supplies the credit text, and one test swaps it and puts it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.rftD.Base;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.util.Timer;

/** Pausing, quitting and resuming a race, and the credit screen. */
public class PlayTest extends Phone {

    @Test
    public void pauseMenuResumesTogglesSoundAndLeavesAndQuittingAsksFirst() throws Exception {
        MainCanvas menu = start();
        GameScreen race = pick(menu, 1);
        go(race);
        // Soft key 22 pauses the race (state 7) and changes the second soft label.
        press(22);
        assertEquals(7, state(race));
        assertEquals(Base.textChunk31, race.getSoftLabel(1));
        // Down then select turns sound off, another select turns it on, and up then select resumes
        // the race in state 1.
        press(19, 20);
        assertFalse(Base.isSoundEnabled());
        press(20);
        assertTrue(Base.isSoundEnabled());
        press(17, 20);
        assertEquals(1, state(race));
        assertFalse((boolean) get(race, "paused"));
        // With the default answer, the quit dialog leaves the app running and the race unpaused.
        press(21);
        assertTrue(printed(), printed().contains("[dialog] " + GameScreen.quitTitle + ":"));
        assertFalse((boolean) get(race, "paused"));
        assertFalse(app.isTerminated());
        // Pausing, stepping down twice and selecting leaves the race for the main menu.
        press(22, 19, 19, 20);
        waitFor("the main menu", () -> Display.getCurrent() == menu && menu.screenState == 0, 20000);
        settle(menu);
        race = pick(menu, 1);
        go(race);
        // Answer 4 makes the quit dialog end the app. The finally block restores 8 even if the
        // press throws, so later tests get the usual answer.
        Dialog.headlessAnswer = 4;
        try {
            press(21);
        } finally {
            Dialog.headlessAnswer = 8;
        }
        assertTrue(app.isTerminated());
    }

    @Test
    public void resumeSkipsTheOpeningSlideAndBringsARaceBackPaused() throws Exception {
        launch();
        MainCanvas menu = menu();
        waitFor("the opening slide", () -> menu.screenState == 7, 30000);
        Display.suspend();
        // Resuming during the opening slide (screenState 7) jumps straight to the main menu. The
        // menu's timer is then awaited before the next key.
        Display.resumeApp();
        idle();
        assertEquals(0, menu.screenState);
        waitFor("the menu timer", () -> get(menu, "animTimer") != null, 5000);
        settle(menu);
        GameScreen race = pick(menu, 1);
        go(race);
        Display.suspend();
        Display.resumeApp();
        idle();
        ((Timer) get(race, "gameTimer")).stop();
        assertTrue((boolean) get(race, "paused"));
        assertEquals(Base.textChunk31, race.getSoftLabel(1));
        int clock = get(race, "clock");
        tick(race, 5);
        // While paused, ticks leave the clock unchanged. After soft key 22, five ticks bring back
        // state 1 and move the clock on.
        assertEquals(clock, (int) get(race, "clock"));
        press(22);
        tick(race, 5);
        assertEquals(1, state(race));
        assertTrue((int) get(race, "clock") > clock);
    }

    @Test
    public void outOfFuelTheRunEndsOnTheCreditScreenWhichWrapsItsTextOpensTheSiteAndReturns() throws Exception {
        MainCanvas menu = start();
        GameScreen race = pick(menu, 1);
        go(race);
        set(race, "fuel", 1);
        drive(race, 40, () -> state(race) != 1, 200);
        assertEquals(3, state(race));
        assertEquals(0, (int) get(race, "fuel"));
        String title = GameScreen.title;
        String text = "Thanks for racing the valley, the coast and the summit. See you on the road again soon.";
        // The long title is in place for the 95 ticks that build the credit screen, then restored.
        GameScreen.title = text;
        tick(race, 95);
        GameScreen.title = title;
        CreditScreen credit = (CreditScreen) Display.getCurrent();
        String[] lines = get(credit, "lines");
        int count = get(credit, "lineCount");
        assertTrue(count > 1);
        Font font = Font.getFont(0x71100200);
        // Each line fits within the screen width less 4. The next word would not have fit on any
        // line but the last, so the lines are filled greedily.
        for (int i = 0; i < count; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= credit.getWidth() - 4);
            // a line breaks only where the next word does not fit
            assertTrue(lines[i], i == count - 1 || font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > credit.getWidth() - 4);
        }
        // Joining the lines with spaces gives back the text, so no word is dropped or split.
        assertEquals(text, String.join(" ", java.util.Arrays.copyOf(lines, count)));
        assertEquals(Base.backLabel, credit.getSoftLabel(0));
        press(21);
        // The first soft key opens the site on the test server's port. Soft key 22 returns to the
        // main menu.
        assertTrue(printed(), printed().contains("[browser] http://localhost:" + server.getAddress().getPort() + "/rft/site"));
        press(22);
        waitFor("the main menu", () -> Display.getCurrent() == menu && menu.screenState == 0, 20000);
    }
}
