/*
 * Checks that pickups raise hp and lives and that a walker's death is counted in pendingTier1 and
 * runs its task. The walker's task is rewritten before the walk so its effect shows on the
 * platform: sourceId 500 names the platform by objectId, and action -13 with arg 99 is expected to
 * land in platform.alt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountsTest {
    @Test
    public void pickupsAddHpAndALifeAndAKillCountsItsTier() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        final Actor hero = MidletHarness.hero();
        assertEquals(4, hero.hp);
        assertEquals(3, MidletHarness.get(scene, "lives"));
        // the walker's death runs a task on the sprite it names, the platform
        int walker = 0;
        // The first sprite of kindCode 2 is taken as the walker; the loop assumes one exists.
        while (scene.level.sprites[walker].kindCode != 2) {
            walker++;
        }
        EntityBase task = scene.level.sprites[walker].task;
        Actor platform = scene.level.sprites[MidletHarness.indexOf(30)];
        platform.objectId = 500;
        task.sourceId = 500;
        // Kind 2 in bits 0-1 with an empty flag mask above them.
        task.flags = 2;
        task.action = -13;
        task.arg = 99;

        // walking right takes the +1 hp and extra life pickups, then meets the walker
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return hero.posX > 160;
            }
        }, "the hero passes the pickups");
        // One hp is added to the starting 4 and one life to the starting 3.
        assertEquals(5, hero.hp);
        assertEquals(4, MidletHarness.get(scene, "lives"));

        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return ((Integer) MidletHarness.get(scene, "pendingTier1")).intValue() == 1;
            }
        }, "the walker is shot and counted");
        MidletHarness.canvas.keyReleased('6');
        assertEquals(99, platform.alt);
    }
}
