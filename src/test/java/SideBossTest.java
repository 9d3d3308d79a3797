import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SideBossTest {
    @Test
    public void theSideBossLoadsLV3_1WithTheHerosHpAndItsExitLeadsBackToLV1_2() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        // into the side area as its door does
        scene.levelName = "LV1_2_1";
        GameCanvas2.entryId = 1;
        scene.targetState = 40;
        MidletHarness.passTally(scene);
        MidletHarness.waitForArrival(scene, "LV1_2_1", 40);

        // an aimed shot fired at a hero right in its path steps the whole height in one tick
        int boss = MidletHarness.indexOf(8);
        int[] box = scene.level.sprites[boss].computeBoxes(0);
        int x = box[0];
        int y = box[1];
        MidletHarness.teleport(x + 10);
        Actor shot = scene.level.sprites[scene.spawnBullet(boss, x, y, 10)];
        assertEquals(Math.abs(y - MidletHarness.hero().posY), shot.tick2);

        // the hero's fire brings the type 8 down
        MidletHarness.teleport(180);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return "LV3_1".equals(scene.levelName);
            }
        }, "the type 8 dies");
        int hp = scene.savedHp;
        assertTrue(hp > 0);
        MidletHarness.passTally(scene);
        MidletHarness.waitForArrival(scene, "LV3_1", 40);
        assertEquals(hp, MidletHarness.hero().hp);

        MidletHarness.teleport(260);
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.passTally(scene);
        MidletHarness.canvas.keyReleased('6');
        MidletHarness.waitForArrival(scene, "LV1_2", 200);
    }
}
