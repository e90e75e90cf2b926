/*
 * Drives races through the shared Phone helpers, which start the game, press keys and tick the
 * race's stopped timer by hand on the event thread, and reads the race's private fields by
 * reflection to check what the keys and the track did. The first test walks from the menu to the
 * race and watches the start steps and their sounds. The second checks boost, brake, steering and
 * the idle ending. The third unlocks and drives stage 2 through a bend, a wall, the refuelling
 * section, a second lap and a crash. Each step relies on the state the previous step left, so the
 * order of calls inside a test matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.rftD.Base;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.PhoneSystem;

/** Racing: the start, the keypad, the track's parts, and the idle limit. */
public class DriveTest extends Phone {

    private static int speed(GameScreen race) {
        return get(race, "speed");
    }

    /**
     * cameraOffsetX is the sideways value that steering changes and that Phone.drive steers
     * against.
     */
    private static int offset(GameScreen race) {
        return get(race, "cameraOffsetX");
    }

    /**
     * The release happens after the last tick, so the key counts as down for exactly the given
     * number of ticks and as up from the next tick on.
     */
    private static void hold(GameScreen race, int key, int ticks) throws Exception {
        Display.keyPressed(key);
        tick(race, ticks);
        Display.keyReleased(key);
    }

    @Test
    public void transitionHandOverIntroAndFourStepStartLeadToTheRaceWithItsMusic() throws Exception {
        MainCanvas menu = start();
        press(20);
        settle(menu);
        // The level list opens on item 0, the championship, so one step right selects item 1, a
        // single stage.
        move(menu, 18);
        press(20);
        settle(menu);
        // Records each screenState in the order it is first seen, with a comma before each, so
        // only states caught by a 20 ms poll appear.
        StringBuilder shown = new StringBuilder();
        press(20);
        waitFor("the hand-over screen", () -> {
            if (shown.indexOf("," + menu.screenState) < 0) {
                shown.append(",").append(menu.screenState);
            }
            return menu.screenState == 81;
        }, 10000);
        // Between the select key and the hand-over, only state 8 and then state 81 may be seen.
        assertEquals(",8,81", shown.toString());
        GameScreen race = race();
        // race() returns in state 2, and 38 manual ticks must bring state 5.
        tick(race, 38);
        assertEquals(5, state(race));
        // Marks each starCount value seen while state 5 lasts, for at most 90 ticks; the index
        // stays within 0 to 5 only while starCount does.
        int[] counts = new int[6];
        for (int i = 0; i < 90 && state(race) == 5; i++) {
            tick(race, 1);
            counts[(int) get(race, "starCount")] = 1;
        }
        assertEquals(1, state(race));
        // Each of starCount 1 to 4 must show at least once before state 1: the four start steps.
        assertEquals(4, counts[1] + counts[2] + counts[3] + counts[4]);
        String jingle = "[sound] scratchpad:///0;pos=" + Base.recordOffsets[237];
        // The sound at record 239 has already been printed by now, and printed is cleared so the
        // next check sees only output from the following 3.5 seconds.
        assertTrue(printed().contains("[sound] scratchpad:///0;pos=" + Base.recordOffsets[239]));
        printed.reset();
        Thread.sleep(3500);
        assertTrue(printed(), printed().contains(jingle));
    }

    @Test
    public void keypadBoostsBrakesAndSteersAndTheRaceEndsAfter120SecondsWithoutAKey() throws Exception {
        GameScreen race = pick(start(), 1);
        go(race);
        Display.keyPressed(17);
        tick(race, 1);
        // Holding up gives acceleration 4369 from the first tick, and one tick after the release
        // it drops back to 2621.
        assertEquals(4369, (int) get(race, "acceleration"));
        tick(race, 40);
        Display.keyReleased(17);
        tick(race, 1);
        assertEquals(2621, (int) get(race, "acceleration"));
        int before = offset(race);
        // Key 16 raises cameraOffsetX and key 18 lowers it.
        hold(race, 16, 4);
        assertTrue(offset(race) > before);
        before = offset(race);
        hold(race, 18, 12);
        assertTrue(offset(race) < before);
        // Fifteen ticks of down bring the speed all the way to 0.
        hold(race, 19, 15);
        assertEquals(0, speed(race));
        // two minutes after the start, with keys pressed since, the race goes on
        set(race, "clock", 120000);
        tick(race, 1);
        assertEquals(1, state(race));
        set(race, "clock", (int) get(race, "idleStartTime") + 120000);
        tick(race, 1);
        assertEquals(8, state(race));
        // Seventeen more ticks carry the ending over to the credit screen.
        tick(race, 17);
        assertTrue(Display.getCurrent() instanceof CreditScreen);
    }

    @Test
    public void bendsWallsTheRefuellingSectionRidersLapsFuelAndCrashes() throws Exception {
        MainCanvas menu = start();
        // Record 42 at 1 unlocks stage 2, and reload makes the menu read the save again before the
        // level list is opened.
        Base.saveByte(42, (byte) 1);
        reload(menu);
        GameScreen race = pick(menu, 2);
        go(race);
        assertEquals("Coast", ((String[]) app.stageNames)[2]);
        // the left bend pushes the player left, without steering
        Display.keyPressed(17);
        // Only up is held, so any sideways change up to trackPos 150 comes from the track itself.
        while ((int) get(race, "trackPos") < 150) {
            tick(race, 1);
        }
        Display.keyReleased(17);
        assertTrue(offset(race) < -5);
        int fuel = get(race, "fuel");
        // Drive steers toward 40 at full boost until trackPos passes 760, giving up after 1000
        // ticks.
        drive(race, 40, () -> (int) get(race, "trackPos") > 760, 1000);
        assertTrue(race.rank < 9);
        assertTrue((int) get(race, "fuel") < fuel);
        // a wall stops the player without a crash
        Display.keyPressed(17);
        hold(race, 16, 12);
        Display.keyReleased(17);
        assertTrue(offset(race) <= 79);
        assertFalse((boolean) get(race, "crashed"));
        // Attribute 1 reads 0 here and 1 after the crash below, so hitting the wall sets off no
        // vibration.
        assertEquals(0, PhoneSystem.getAttribute(1));
        // at the refuelling section's left edge, standing still refuels
        drive(race, 40, () -> (int) get(race, "trackPos") > 1160, 1000);
        int rank = race.rank;
        // Eighteen moves toward the section's edge for 12 ticks, then 20 ticks of down stop the
        // player there.
        hold(race, 18, 12);
        hold(race, 19, 20);
        assertEquals(0, speed(race));
        assertTrue((boolean) get(race, "refuelling"));
        fuel = get(race, "fuel");
        tick(race, 30);
        assertTrue((int) get(race, "fuel") > fuel);
        // While the player stands still, the rank number grows.
        assertTrue(race.rank > rank);
        // the second lap, and a crash off the open road, with vibration
        drive(race, 40, () -> race.lap == 2 && (int) get(race, "trackPos") > 450, 1000);
        Display.keyPressed(17);
        Display.keyPressed(16);
        // Holding up and 16 together leaves the open road; the loop stops at the crash or after 40
        // ticks.
        for (int i = 0; i < 40 && !(boolean) get(race, "crashed"); i++) {
            tick(race, 1);
        }
        Display.keyReleased(16);
        Display.keyReleased(17);
        assertTrue((boolean) get(race, "crashed"));
        assertEquals(1, PhoneSystem.getAttribute(1));
        assertNotNull(race.getScreen());
        // The pixel at (8, 3) must be 0xAD1457, the same colour that MenuTest reads as the
        // locked-level marker.
        assertEquals(0xAD1457, race.getScreen().getRGB(8, 3) & 0xFFFFFF);
    }
}
