/*
 * Checks engine rules on objects built directly while the game idles on its title: text paging,
 * tile clearance, the event queue and flags, collision priority, animation and image loading,
 * layer wrapping and the sprite window of tall levels. eventFlags and EventQueue are static, so
 * the tests that use them clear both first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules that need the emulator's display: the MIDlet is started and left on its title screen,
 * where the game loop touches none of what these tests build.
 */
public class EngineRulesTest {
    private static GameCanvas2 scene;

    @BeforeClass
    public static void startAtTheTitle() throws Exception {
        MidletHarness.start();
        MidletHarness.waitForState(2);
        scene = new GameCanvas2(MidletHarness.canvas);
        scene.level = new LevelLoader();
    }

    @Test
    public void textBreaksIntoLinesAndPages() {
        TextPager pager = new TextPager();
        int lineHeight = Font.getFont(64, 0, 0).getHeight();
        assertEquals(1, pager.getPageCount());

        // A page holds two lines of font height plus 2 pixels; /n breaks a line and /p forces a
        // page, so three lines need two pages, and one/ptwo needs two even though both lines would
        // fit.
        pager.setSize(144, 2 * (lineHeight + 2));
        pager.paginate("one/ntwo/nthree");
        assertEquals(2, pager.getPageCount());
        pager.paginate("one/ptwo");
        assertEquals(2, pager.getPageCount());
        pager.paginate("one/ntwo");
        assertEquals(1, pager.getPageCount());

        // one line a page: a long line wraps into several
        pager.setSize(60, lineHeight + 2);
        pager.paginate("alpha beta gamma delta");
        assertTrue(pager.getPageCount() > 2);

        // a page of the default 208 pixels holds only the lines that fit with their spacing
        pager = new TextPager();
        StringBuffer text = new StringBuffer("ab");
        // 208 / (lineHeight + 2) extra lines make one more line than the default page holds, e.g.
        // 14 lines with a 14-pixel font, so exactly one spills onto a second page.
        for (int i = 0; i < 208 / (lineHeight + 2); i++) {
            text.append("/nab");
        }
        pager.paginate(text.toString());
        assertEquals(2, pager.getPageCount());
    }

    @Test
    public void clearanceStopsAtSolidTiles() {
        LevelLoader loader = new LevelLoader();
        loader.load("LV1_1", false);
        // LV1_1: ground from y 176, a pit at x 560-607, a block at x 720-751, y 144-175
        assertEquals(6, loader.computeClearance(new int[] {100, 150, 16, 20}, 2, 10));
        assertEquals(10, loader.computeClearance(new int[] {570, 150, 16, 20}, 2, 10));
        assertEquals(-14, loader.computeClearance(new int[] {100, 170, 16, 20}, 2, 10));
        assertEquals(10, loader.computeClearance(new int[] {100, 150, 16, 20}, 0, 10));
        assertEquals(4, loader.computeClearance(new int[] {700, 150, 16, 20}, 1, 10));
        assertEquals(8, loader.computeClearance(new int[] {760, 150, 16, 20}, 3, 10));
        assertEquals(10, loader.computeClearance(null, 2, 10));
        assertEquals(10, loader.computeClearance(new int[] {100, 150, 16, 20}, 7, 10));
    }

    @Test
    public void queuedEventsRunWaitAndChain() {
        GameCanvas2.eventFlags = 0;
        EventQueue.reset();
        // Fields are matchId, action, flags, targetId, arg. A flag action n sets bit n - 1: event
        // 0 sets bit 2 on the first tick and wakes event 5, whose command -12 with arg 2 delays
        // event 6 setting bit 3 until the fifth tick; event 8 is never woken.
        EventQueue.add(event(0, 3, 0, 5, 0));
        EventQueue.add(event(5, -12, 0, 6, 2));
        EventQueue.add(event(6, 4, 0, -1, 0));
        EventQueue.add(event(7, 5, 1 << 2, -1, 0));
        EventQueue.add(event(8, 2, 0, -1, 0));

        EventQueue.tick();
        assertEquals(1 << 2, GameCanvas2.eventFlags);
        for (int i = 0; i < 3; i++) {
            EventQueue.tick();
        }
        assertEquals(1 << 2, GameCanvas2.eventFlags);
        EventQueue.tick();
        assertEquals(1 << 2 | 1 << 3, GameCanvas2.eventFlags);

        // woken, it waits for flag 1
        EventQueue.wake(7);
        EventQueue.tick();
        EventQueue.tick();
        assertEquals(1 << 2 | 1 << 3, GameCanvas2.eventFlags);
        // Event 7's mask 1 << 2 sits above the two kind bits and asks for bit 0, so only now does
        // it run and set bit 4.
        GameCanvas2.eventFlags |= 1;
        EventQueue.tick();
        assertEquals(1 | 1 << 2 | 1 << 3 | 1 << 4, GameCanvas2.eventFlags);
    }

    @Test
    public void tasksWaitingOnEventZeroAreQueuedOnceEach() {
        GameCanvas2.eventFlags = 0;
        EventQueue.reset();
        for (int flag = 1; flag <= 5; flag++) {
            EventQueue.add(event(0, flag, 0, -1, 0));
        }
        EventQueue.tick();
        assertEquals(31, GameCanvas2.eventFlags);
    }

    private static EntityBase event(int matchId, int action, int flags, int targetId, int arg) {
        EntityBase event = new EntityBase();
        event.matchId = (short) matchId;
        event.action = (byte) action;
        event.flags = flags;
        event.targetId = (short) targetId;
        event.arg = arg;
        return event;
    }

    @Test
    public void eventFlagsGateTriggersByKindAndMask() {
        GameCanvas2.eventFlags = 1;
        // A trigger passes when its kind in bits 0-1 matches the kind asked for and every bit of
        // its mask is set in eventFlags: mask 5 needs bits 0 and 2, failing with 1 and passing
        // with 5.
        assertTrue(scene.hasEventFlag(1, 1));
        assertFalse(scene.hasEventFlag(1, 0));
        assertFalse(scene.hasEventFlag(5 << 2 | 1, 1));
        GameCanvas2.eventFlags = 5;
        assertTrue(scene.hasEventFlag(5 << 2 | 1, 1));
        assertTrue(scene.hasEventFlag(1 << 2 | 2, 2));
    }

    @Test
    public void collisionPriorityPicksWhoActs() {
        int[][] rules = {
            // modes: 0 hero, 1 enemy, 3 pickup, 5 platform, 6 hero shot, 7 enemy shot
            {0, 1, 1}, {1, 0, -1}, {0, 3, 1}, {3, 0, -1}, {5, 0, -1}, {0, 5, 1},
            {1, 6, 1}, {6, 1, -1}, {0, 7, 1}, {6, 3, 0}, {1, 7, 0}, {0, 6, 0}, {0, 0, 0},
        };
        // Rows are {mode, other mode, expected}; swapped pairs such as 0 on 1 expect opposite
        // signs, and pairs such as hero on hero shot expect 0.
        for (int i = 0; i < rules.length; i++) {
            assertEquals(rules[i][0] + " on " + rules[i][1], rules[i][2],
                    scene.collisionPriority((short) rules[i][0], (short) rules[i][1]));
        }
    }

    @Test
    public void animationsLoadPastAMissingFileAndAgainAfterARelease() {
        AnimationLoader loader = new AnimationLoader();
        // type 2 has no .anj
        loader.loadTypes(2, new short[] {0, 2});
        loader.release();
        loader.loadTypes(1, new short[] {1});
        assertEquals(48, loader.getPartW(0, 0, 0, 0));
    }

    @Test
    public void repeatingLayersWrapAndAMapReusingPagesReadsOn() {
        LevelLoader loader = new LevelLoader();
        loader.load("LV1_1", true);
        // Layer 0 repeats in both directions, so a setTile one whole layer back, in pixels by
        // shifting the tile counts, rebuilds the same first column.
        loader.setLayerFlags(0, true, true);
        loader.setTile(0, 0, 0);
        byte[] firstColumn = (byte[]) loader.level.viewIndices[0][0].clone();
        // one whole layer to the left and above wraps round to the same tiles
        loader.setTile(0, -(loader.level.widths[0] << loader.shiftX), -(loader.level.heights[0] << loader.shiftY));
        assertArrayEquals(firstColumn, loader.level.viewIndices[0][0]);

        // its first page is LV1_1's, and it has one page where LV1_1 has two
        loader.load("OnePage", true);
        assertEquals(20, loader.level.widths[0]);
        assertEquals(13, loader.level.heights[0]);
    }

    @Test
    public void tallLevelsSlideTheSpriteWindowWithTheCamera() {
        GameCanvas2 tall = new GameCanvas2(MidletHarness.canvas);
        tall.level = new LevelLoader();
        tall.level.load("LV1_1", true);
        tall.level.mapColumns = 0;
        // the hero first, then one sprite every 100 px down
        tall.level.startIndex = 0;
        for (int i = 0; i < tall.level.count; i++) {
            tall.level.sprites[i].posY = i * 100;
        }
        // the window is focusY - 208 to focusY + 208, and no sprite is 100 px tall
        MidletHarness.set(tall, "focusY", Integer.valueOf(1000));
        MidletHarness.set(tall, "rangeStart", Integer.valueOf(1));
        MidletHarness.set(tall, "rangeEnd", Integer.valueOf(tall.level.count - 1));
        // With focusY 1000 the window is 792 to 1208, so the start moves from 1 to sprite 8 at y
        // 800 and the end back to sprite 12 at y 1200.
        tall.adjustVisibleRange(4);
        assertEquals(8, MidletHarness.get(tall, "rangeStart"));
        tall.adjustVisibleRange(1);
        assertEquals(12, MidletHarness.get(tall, "rangeEnd"));

        // above every sprite the end stops at the first one, even where that is the hero
        MidletHarness.set(tall, "focusY", Integer.valueOf(-1000));
        tall.adjustVisibleRange(1);
        assertEquals(0, MidletHarness.get(tall, "rangeEnd"));
    }

    @Test
    public void imagesLoadOnlyFromTheGamesOwnForm() {
        ImageLoader loader = new ImageLoader();
        // The name loads with or without .png; a missing resource and foreign, a file not in the
        // game's own form, both give null.
        Image heart = loader.loadImage("heart");
        assertEquals(10, heart.getWidth());
        assertEquals(10, loader.loadImage("heart.png").getHeight());
        assertNull(loader.loadImage("missing"));
        assertNull(loader.loadImage("foreign"));
    }
}
