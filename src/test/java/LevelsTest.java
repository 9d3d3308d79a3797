import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void theExitAndTheDoorLoadTheirLevelsAndTheBossEndsTheGame() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        MidletHarness.teleport(1510);
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return scene.currentState == 46;
            }
        }, "the tally");
        MidletHarness.canvas.keyReleased('6');
        assertEquals("LV1_2", scene.levelName);
        // the tally takes keys once all its rows are shown
        Thread.sleep(3200);
        MidletHarness.press('5');
        waitForArrival(scene, "LV1_2", 40);

        // the side door is offered once the level banner has gone
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !MidletHarness.isTrue(scene, "showBanner");
            }
        }, "the banner ends");
        MidletHarness.teleport(196);
        Thread.sleep(200);
        MidletHarness.press('2');
        waitForArrival(scene, "LV1_2_1", 40);

        MidletHarness.teleport(270);
        MidletHarness.canvas.keyPressed('6');
        waitForArrival(scene, "LV1_2", 200);
        MidletHarness.canvas.keyReleased('6');

        MidletHarness.teleport(300);
        MidletHarness.waitForState(-4);
        assertFalse(GameCanvas.gameStarted);
    }

    private static void waitForArrival(final GameCanvas2 scene, final String name, final int x) throws InterruptedException {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return name.equals(scene.levelName) && scene.currentState == 41 && MidletHarness.hero().posX == x;
            }
        }, "arriving in " + name);
    }
}
