import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountsTest {
    @Test
    public void pickupsAddHpAndALifeAndAKillCountsItsTier() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        final Actor hero = MidletHarness.hero();
        assertEquals(4, hero.animStep);
        assertEquals(3, MidletHarness.get(scene, "lives"));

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
    }
}
