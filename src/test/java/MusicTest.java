/*
 * Checks that music starts in a new game and again in a second new game begun after quitting to
 * the menu, by polling the private player of GameCanvas.music until it reports STARTED.
 */
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void musicPlaysInANewGameAndInANewGameAfterQuittingOne() throws Exception {
        MidletHarness.newGame();
        waitForMusic();

        MidletHarness.quitToMenu();
        GameCanvas.mainMenu.selectedIndex = 1;
        MidletHarness.press(-6);
        MidletHarness.waitForPlay();
        waitForMusic();
    }

    private static void waitForMusic() throws InterruptedException {
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Player player = (Player) MidletHarness.get(GameCanvas.music, "player");
                return player != null && player.getState() == Player.STARTED;
            }
        }, "the music plays");
    }
}
