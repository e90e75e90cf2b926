/*
 * Checks, through a GameScreen picked from a started application, that stage and overall score
 * tables accept, order and cap their entries, and that loading a stage record fills the track
 * arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.rftD.Base;

/** The score tables and the track that a stage record builds. */
public class RulesTest extends Phone {

    @Test
    public void scoreTablesRankTiesBelowDropTheFifthSkipNonPositiveAndFlagFirstPlaceOverall() throws Exception {
        GameScreen race = pick(start(), 1);
        int[] scores = new int[5];
        String[] names = new String[5];
        assertTrue(race.insertStageScore(1, 300));
        MainCanvas.loadScoreTable(1, scores, names);
        // After inserting 300 the table still holds five entries, so its former lowest score has
        // dropped off.
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, scores);
        assertArrayEquals(new String[] { "PLAYER", "PLAYER", "PLAYER", "TESTER", "PLAYER" }, names);
        // A score of 200 only equals the lowest entry and is refused, and so are zero and negative
        // scores.
        assertFalse(race.insertStageScore(1, 200));
        assertFalse(race.insertStageScore(1, 0));
        assertFalse(race.insertStageScore(1, -50));
        MainCanvas.loadScoreTable(1, scores, names);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, scores);
        assertTrue(race.insertOverallScore(4500));
        // Byte record 50 stays 0 for 4500, which is below the top score of 5000, and becomes 1
        // once 6000 passes it.
        assertEquals(0, Base.readByteRecord(50));
        assertTrue(race.insertOverallScore(6000));
        assertEquals(1, Base.readByteRecord(50));
        // Table -1 is the overall table.
        MainCanvas.loadScoreTable(-1, scores, names);
        assertArrayEquals(new int[] { 6000, 5000, 4500, 4000, 3000 }, scores);
    }

    @Test
    public void loadStageBuildsTheTrackFromTheStageRecord() throws Exception {
        GameScreen race = pick(start(), 1);
        race.loadStage(1);
        assertEquals(1500, race.trackLength);
        assertEquals(2, race.totalLaps);
        assertArrayEquals(new byte[] { 0, 1, 2 }, race.segmentTypes);
        assertArrayEquals(new int[] { 0, 600, 1000 }, race.segmentStarts);
        // Integer division truncates toward zero: 65536 / -100 is -655 and 65536 / 24 is 2730.
        assertEquals(65536 / -100, race.roadOffsets[140]);
        assertEquals(65536 / 24, race.roadOffsets[335]);
        assertEquals(0, race.roadOffsets[400]);
        assertEquals(2, race.blockTypesA[280]);
        assertEquals(1, race.blockTypesA[340]);
        assertEquals(7, race.blockTypesA[342]);
        assertEquals(2, race.blockTypesB[450]);
        race.loadStage(0);
        assertEquals(0, race.roadHeights[499]);
        // Heights are 16.16 fixed point, so 6 << 16 = 393216 stands for 6.0.
        assertEquals(6 << 16, race.roadHeights[600]);
        assertEquals(race.roadHeights[540], race.roadHeights[719]);
        assertEquals(3, race.blockTypesA[100]);
        assertEquals(6, race.blockTypesA[1100]);
        assertEquals(5, race.blockTypesB[1100]);
    }
}
