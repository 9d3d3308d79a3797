/*
 * Walks LV1_1's exit into LV1_2 at x 40 after passTally dismisses the tally, then the side door at
 * x 196 into LV1_2_1, whose exit at x 430 returns to LV1_2 at x 200; at x 300 the game ends at the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void theExitAndTheDoorLoadTheirLevelsAndTheBossEndsTheGame() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        MidletHarness.teleport(1510);
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.passTally(scene);
        MidletHarness.canvas.keyReleased('6');
        assertEquals("LV1_2", scene.levelName);
        MidletHarness.waitForArrival(scene, "LV1_2", 40);

        // the side door is offered once the level banner has gone
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !MidletHarness.isTrue(scene, "showBanner");
            }
        }, "the banner ends");
        // Key 2 only takes the door once the banner is gone, hence the wait above and the pause
        // before pressing.
        MidletHarness.teleport(196);
        Thread.sleep(200);
        MidletHarness.press('2');
        MidletHarness.waitForArrival(scene, "LV1_2_1", 40);

        MidletHarness.teleport(430);
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitForArrival(scene, "LV1_2", 200);
        MidletHarness.canvas.keyReleased('6');

        MidletHarness.teleport(300);
        MidletHarness.waitForState(-4);
        assertFalse(GameCanvas.gameStarted);
    }
}
