/*
 * Walks past the first pickups, pauses with -6, moves down one item with 8 and confirms, then
 * quits and loads through menu item 2; the loaded game must be LV1_1 with the same hero x, hp and
 * lives as when saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void aSavedGameLoadsInTheSameLevelAndPlace() throws Exception {
        GameCanvas2 scene = MidletHarness.newGame();
        final Actor hero = MidletHarness.hero();
        MidletHarness.canvas.keyPressed('6');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return hero.posX > 160;
            }
        }, "the hero takes the first pickups");
        MidletHarness.canvas.keyReleased('6');

        MidletHarness.press(-6);
        MidletHarness.waitForState(-4);
        int x = hero.posX;
        int hp = hero.hp;
        // lives is private, read by reflection and compared as the boxed value.
        Object lives = MidletHarness.get(scene, "lives");
        MidletHarness.press('8');
        MidletHarness.press(-6);
        MidletHarness.waitForState(-5);

        MidletHarness.quitToMenu();

        GameCanvas.mainMenu.selectedIndex = 2;
        MidletHarness.press(-6);
        MidletHarness.waitForPlay();
        GameCanvas2 loaded = GameCanvas.gameScene;
        assertEquals("LV1_1", loaded.levelName);
        assertEquals(x, MidletHarness.hero().posX);
        assertEquals(hp, MidletHarness.hero().hp);
        assertEquals(lives, MidletHarness.get(loaded, "lives"));
    }
}
