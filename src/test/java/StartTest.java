import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTitleAndAKeyOpensTheMainMenu() throws Exception {
        GameCanvas canvas = MidletHarness.start();
        // hidden and shown again while the logo is up, before loading has built the music
        assertNull(GameCanvas.music);
        canvas.hideNotify();
        canvas.showNotify();
        MidletHarness.waitForState(2);

        // hidden on the title, where a paint in the idle state before the first frame draws
        // nothing; shown again, the loop goes on
        canvas.hideNotify();
        Thread.sleep(300);
        GameCanvas.currentState = -1;
        canvas.paint(Image.createImage(176, 208).getGraphics());
        GameCanvas.currentState = 2;
        canvas.showNotify();

        MidletHarness.press('5');
        MidletHarness.waitForState(-4);
        assertEquals(-4, GameCanvas.currentState);
    }
}
