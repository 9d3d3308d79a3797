/*
 * Four presses of 8 reach the sound screen, state 1, where 6 raises the volume from 5 to 6 and -6
 * saves it; loadResources must then read 6 back over the zeroed field, with music on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    @Test
    public void volumeIsSavedByTheSoundScreenAndReadBackOnLoading() throws Exception {
        GameCanvas canvas = MidletHarness.openMenu();
        // no record yet: loading stores the default volume
        assertEquals(5, canvas.volume);
        for (int i = 0; i < 4; i++) {
            MidletHarness.press('8');
        }
        MidletHarness.press(-6);
        MidletHarness.waitForState(1);
        MidletHarness.press('6');
        MidletHarness.press(-6);
        MidletHarness.waitForState(-4);

        canvas.volume = 0;
        canvas.loadResources();
        assertEquals(6, canvas.volume);
        assertEquals(true, canvas.musicOn);
    }
}
