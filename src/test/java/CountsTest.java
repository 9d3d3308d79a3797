import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountsTest {
    @Test
    public void pickupsAddHpAndALifeAndAKillCountsItsTier() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        final Actor hero = MidletHarness.hero();
        assertEquals(4, hero.animStep);
        assertEquals(3, MidletHarness.get(scene, "lives"));
        // the walker's death runs a task on the sprite it names, the platform
        Actor walker = null;
        Actor platform = null;
        for (int i = scene.level.count - 1; i >= 0; i--) {
            if (scene.level.sprites[i].kindCode == 2) {
                walker = scene.level.sprites[i];
            } else if (scene.level.sprites[i].typeId == 30) {
                platform = scene.level.sprites[i];
            }
        }
        platform.hitLeft = 500;
        walker.task.sourceId = 500;
        walker.task.flags = 2;
        walker.task.action = -13;
        walker.task.arg = 99;

        // walking right takes the +1 hp and extra life pickups, then meets the walker
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return hero.posX > 160;
            }
        }, "the hero passes the pickups");
        assertEquals(5, hero.animStep);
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
