/*
 * Drives a new game through the real MIDlet to check that the first type 30 sprite carries the
 * hero and that an arena holds the camera until its enemies die. Each stage teleports the hero,
 * feeds keys to the canvas and polls the scene through MidletHarness.waitFor, which fails after 20
 * seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArenaTest {
    @Test
    public void thePlatformCarriesTheHeroAndTheArenaLocksUntilItsEnemiesDie() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        final Actor hero = MidletHarness.hero();
        int index = MidletHarness.indexOf(30);
        final Actor platform = scene.level.sprites[index];

        // step from the ledge onto the platform at the left end of its path, then ride it
        MidletHarness.teleport(944);
        // Waiting for xOffset 1 with x below 990 catches the platform heading right near the
        // ledge, so the short step right lands on it.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return platform.xOffset == 1 && platform.posX < 990;
            }
        }, "the platform at the ledge");
        MidletHarness.canvas.keyPressed('6');
        Thread.sleep(400);
        MidletHarness.canvas.keyReleased('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return platform.posX > 1040;
            }
        }, "the platform moves right");
        // The hero's feet at the platform's top, posY minus its height, show it rides the platform
        // rather than falling through.
        assertEquals(index, hero.lastFrame);
        assertEquals(platform.posY - platform.getHeight(), hero.posY);

        MidletHarness.teleport(1150);
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.isTrue(scene, "cameraLocked");
            }
        }, "the arena locks the camera");
        MidletHarness.canvas.keyReleased('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !MidletHarness.isTrue(scene, "cameraLocked");
            }
        }, "the arena's enemies die and the camera unlocks");
    }
}
