import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in-process, as MicroEmulator's Headless runner does, and drives its
 * canvas through the key handlers. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class MidletHarness {
    public static GameCanvas canvas;

    public static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
            }
        }, "the GameCanvas is shown");
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return canvas;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentState == state;
            }
        }, "GameCanvas state " + state);
    }

    /** Starts the MIDlet and goes from its title screen to the main menu. */
    public static GameCanvas openMenu() throws Exception {
        start();
        waitForState(2);
        press('5');
        waitForState(-4);
        return canvas;
    }

    /** Starts a new game from the main menu; returns once it plays. */
    public static GameCanvas2 newGame() throws Exception {
        openMenu();
        press(-6);
        waitForPlay();
        return GameCanvas.gameScene;
    }

    /** From play: pause, Exit, confirm Yes; returns at the main menu with the game ended. */
    public static void quitToMenu() throws InterruptedException {
        press(-6);
        waitForState(-4);
        for (int i = 0; i < 5; i++) {
            press('8');
        }
        press(-6);
        waitForState(-6);
        press('4');
        press(-6);
        waitForState(-4);
    }

    /** Waits for the tally of a new level and passes it once it takes keys. */
    public static void passTally(final GameCanvas2 scene) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return scene.currentState == 46;
            }
        }, "the tally");
        Thread.sleep(3200);
        press('5');
    }

    public static void waitForArrival(final GameCanvas2 scene, final String name, final int x) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return name.equals(scene.levelName) && scene.currentState == 41 && hero().posX == x;
            }
        }, "arriving in " + name);
    }

    public static void waitForPlay() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameScene != null && GameCanvas.gameScene.currentState == 41;
            }
        }, "the game plays");
    }

    public static Actor hero() {
        return GameCanvas.gameScene.level.sprites[GameCanvas.gameScene.level.startIndex];
    }

    /** The index of the first of the level's sprites of that type. */
    public static int indexOf(int typeId) {
        int index = 0;
        while (GameCanvas.gameScene.level.sprites[index].typeId != typeId) {
            index++;
        }
        return index;
    }

    /** Moves the hero, and the camera with it, as a respawn does. */
    public static void teleport(int x) {
        hero().posX = x;
        set(GameCanvas.gameScene, "lastPlayerX", Integer.valueOf(x));
        GameCanvas.gameScene.resetCamera();
    }

    /** Reads a private field of the game, which keeps most of its state to itself. */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isTrue(Object owner, String name) {
        return ((Boolean) get(owner, name)).booleanValue();
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a device key code, one frame apart. */
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
