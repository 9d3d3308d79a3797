/*
 * From the main menu, moves the selection with key 2 and confirms with soft key -6, then expects
 * state -7, the MIDlet gone from MIDletBridge and the canvas loop stopped.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitThanksAndDestroysTheMidlet() throws Exception {
        MidletHarness.openMenu();
        MidletHarness.press('2');
        MidletHarness.press(-6);
        MidletHarness.waitForState(-7);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Main);
            }
        }, "the MIDlet is destroyed");
        assertFalse(MidletHarness.canvas.running);
    }
}
