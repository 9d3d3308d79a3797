/*
 * Starts a new game and checks that LV1_1 loads and the hero walks, jumps and fires: holding 6
 * must move it more than 20 pixels right, and 5 must lift it over 30 above the ground and bring it
 * back to exactly the ground y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void newGameLoadsTheFirstLevelWhereTheHeroWalksJumpsAndFires() throws Exception {
        final GameCanvas2 scene = MidletHarness.newGame();
        assertEquals("LV1_1", scene.levelName);
        final Actor hero = MidletHarness.hero();
        final int startX = hero.posX;
        final int groundY = hero.posY;

        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return hero.posX > startX + 20;
            }
        }, "the hero walks right");
        MidletHarness.canvas.keyReleased('6');

        MidletHarness.press('5');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return hero.posY < groundY - 30;
            }
        }, "the hero jumps");
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return hero.posY == groundY;
            }
        }, "the hero lands");

        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // Shots sit in the 40 slots after the level's count sprites; one with state above
                // 0, type 60 and ahead of the hero counts as fired, though no fire key is pressed.
                for (int i = scene.level.count; i < scene.level.count + 40; i++) {
                    Actor shot = scene.level.sprites[i];
                    if (shot.state > 0 && shot.typeId == 60 && shot.posX > hero.posX) {
                        return true;
                    }
                }
                return false;
            }
        }, "a shot flies ahead of the hero");
        assertTrue(hero.hp > 0);
    }
}
