/*
 * Checks DrawUtil.collides on {x, y, w, h} boxes and KeyUtil.mapKey folding digit, arrow and soft
 * keys into game keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {
    @Test
    public void boxesCollideOnlyWhenTheyOverlap() {
        int[] box = {0, 0, 10, 10};
        assertEquals(1, DrawUtil.collides(box, new int[] {5, 5, 10, 10}));
        assertEquals(1, DrawUtil.collides(box, new int[] {2, 2, 4, 4}));
        // Edges don't overlap: a box from x 10 only touches one spanning 0 to 9 and gives 0, as
        // does a null box.
        assertEquals(0, DrawUtil.collides(box, new int[] {10, 0, 10, 10}));
        assertEquals(0, DrawUtil.collides(box, new int[] {0, 11, 10, 10}));
        assertEquals(0, DrawUtil.collides(box, null));
    }

    @Test
    public void deviceKeysFoldIntoTheGameKeys() {
        // mapKey reads currentState, so the menu state -4 is set first; there -5 maps to 10, in
        // play (-5) to 5.
        GameCanvas.currentState = -4;
        int[][] keys = {
            {'1', 1}, {'2', 2}, {-1, 2}, {'3', 7}, {'4', 4}, {-3, 4}, {'5', 5}, {'6', 6}, {-4, 6},
            {'7', 11}, {'8', 8}, {-2, 8}, {-6, 10}, {-7, 3}, {-5, 10}, {'#', '#'},
        };
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + keys[i][0], keys[i][1], KeyUtil.mapKey(keys[i][0]));
        }
        // in play the centre key jumps
        GameCanvas.currentState = -5;
        assertEquals(5, KeyUtil.mapKey(-5));
    }
}
