/*
 * Opens two text screens from the main menu, item 3 showing screen 0 and item 4 screen 3, turns
 * their pages with keys 6 and 4 and leaves with -6; the first must have several pages, the second
 * exactly one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PagesTest {
    @Test
    public void helpAndAboutTurnTheirPagesAndReturnToTheMenu() throws Exception {
        MidletHarness.openMenu();
        assertTrue(checkPages(3, 0, "pager", "pageIndex") > 1);
        assertEquals(1, checkPages(4, 3, "pager", "scrollIndex"));
    }

    /** Turns the pages of the screen that menu item opens, and returns how many it has. */
    private static int checkPages(int item, int screen, String pagerField, String pageField) throws Exception {
        GameCanvas.mainMenu.selectedIndex = (byte) item;
        MidletHarness.press(-6);
        MidletHarness.waitForState(screen);
        Screen shown = Screens.screens[screen];
        int pages = ((TextPager) MidletHarness.get(shown, pagerField)).getPageCount();
        MidletHarness.press('6');
        // 1 % pages is 1 with several pages and 0 with one; two presses of 4 then wrap backward to
        // the last page, e.g. with 3 pages from 1 to 0 to 2.
        assertEquals(1 % pages, MidletHarness.get(shown, pageField));
        MidletHarness.press('4');
        MidletHarness.press('4');
        assertEquals(pages - 1, MidletHarness.get(shown, pageField));
        MidletHarness.press(-6);
        MidletHarness.waitForState(-4);
        return pages;
    }
}
