import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTitleAndAKeyOpensTheMainMenu() throws Exception {
        MidletHarness.start();
        MidletHarness.waitForState(2);
        MidletHarness.press('5');
        MidletHarness.waitForState(-4);
        assertEquals(-4, GameCanvas.currentState);
    }
}
