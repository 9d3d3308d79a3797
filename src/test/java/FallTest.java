/*
 * Teleports the hero into the pit at x 584 twice: the first fall costs one of three lives and
 * respawns it at x 40 through state 42, and with lives set to 0 the second fall ends the game at
 * the main menu, state -4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FallTest {
    private static final int PIT_X = 584;

    @Test
    public void aFallCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        GameCanvas2 scene = MidletHarness.newGame();
        MidletHarness.teleport(PIT_X);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return GameCanvas.gameScene.currentState == 42;
            }
        }, "the respawn");
        assertEquals(2, MidletHarness.get(scene, "lives"));
        MidletHarness.waitForPlay();
        assertEquals(40, MidletHarness.hero().posX);

        MidletHarness.set(scene, "lives", Integer.valueOf(0));
        MidletHarness.teleport(PIT_X);
        MidletHarness.waitForState(-4);
        assertFalse(GameCanvas.gameStarted);
    }
}
