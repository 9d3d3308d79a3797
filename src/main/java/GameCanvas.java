/*
 * Drives the application's scenes on a fixed 100 ms frame loop. Each pass of run() calls
 * updateState to clean up the scene being left, dispatchKeyEvents to hand that frame's queued keys
 * to the current scene, changeState to enter the requested scene, and tick to advance that scene,
 * take its next-state request and repaint. Negative state ids are scenes handled in this class.
 * Non-negative ids index sceneList.screens, which, like mainMenu and music, exists only after
 * loadResources has run in the loading scene. nextState and currentState are static, so other
 * scenes request a transition by writing nextState.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    // ------------------------------------------------------------------ //
    //  Constants
    // ------------------------------------------------------------------ //
    private static final int TICK_MS      = 100;  // target ms per frame

    // State IDs (negative = internal scenes, >= 0 = screen indices)
    private static final int STATE_QUIT       = -6;
    private static final int STATE_GAME       = -5;
    private static final int STATE_MAIN_MENU  = -4;
    private static final int STATE_LOADING    = -3;
    private static final int STATE_LOGO       = -2;
    /**
     * Declared out of numeric order. The switches below match on the value, so the order of
     * declaration has no effect.
     */
    private static final int STATE_THANK_YOU  = -7;
    private static final int STATE_NONE       = -1; // idle / no transition
    /**
     * Doubles as index 0 into sceneList.screens, the slot that checkPrepared and quitKey test for
     * a "Prepare" screen.
     */
    private static final int STATE_MENU       = 0;

    // Loading constants
    private static final int LOADING_STEPS         = 5;
    /**
     * The outline spans x 12..164. The fill starts at x 14 and grows to at most 148 columns,
     * ending at x 162, so it stays inside the outline.
     */
    private static final int LOADING_BAR_X         = 12;
    private static final int LOADING_BAR_Y         = 106;
    private static final int LOADING_BAR_W         = 152;
    private static final int LOADING_BAR_H         = 12;
    private static final int LOADING_BAR_INNER_X   = 14;
    private static final int LOADING_BAR_INNER_Y   = 108;
    private static final int LOADING_BAR_INNER_H   = 9;

    // ------------------------------------------------------------------ //
    //  Fields
    // ------------------------------------------------------------------ //
    private Main midlet;
    Display display;

    /**
     * Null until the first startGame, which replaces it with a new generator for each new game.
     */
    public static Random rng;

    public boolean running;
    // Set by hideNotify and showNotify on the platform's thread and read by the loop's thread.
    public volatile boolean paused;

    /**
     * Reset to 0 on every state change in changeState. In tick it counts up to 2520 and then wraps
     * back to 0.
     */
    public static int frameCounter;
    /**
     * Shared by two scenes: the logo counts it up, 16 ticks per image, and the thank-you screen
     * counts it down from 20 to 0.
     */
    public static int logoFrame;

    public Image uiImage;
    public Image logoImage;
    public Image arrowImage;

    /**
     * Requested state for the next frame. Any scene may write it, and tick overwrites it only with
     * a value other than STATE_NONE.
     */
    public static int nextState;
    /**
     * State whose tick, paint and key handlers run. Only changeState assigns it after the
     * constructor, once the new scene has been entered.
     */
    public static int currentState;
    /**
     * The quit screen returns to this state when cancelled, through key 3 or by confirming "no".
     */
    public int previousState;

    /**
     * Built in the constructor because the logo scene loads images before loadResources runs.
     */
    public static ImageLoader imageLoader;
    /**
     * Survives leaving the game state while gameStarted is true. It is released only once no game
     * is running.
     */
    public static GameCanvas2 gameScene;    // game scene
    public static MainMenu mainMenu;    // menu scene
    public static Screens sceneList;
    public static MidiPlayer music;  // background music
    public static SaveStore saveStore;

    /**
     * loadingTotal is the number of loading steps, loadingProgress the steps done so far, and
     * loadingPercent the fill width in pixels (0..148), not a percentage.
     */
    public int loadingTotal;
    public int loadingProgress;
    public int loadingPercent;

    /**
     * Key queue filled by the platform's key callbacks and drained once per frame. Row [i][0] is 1
     * for a press and 2 for a release, and [i][1] is the mapped key code.
     */
    private int eventIndex;
    private int eventCount;
    private int[][] keyEvents;

    public boolean quitChoiceYes;
    public boolean musicOn;
    /**
     * Set to 0 here and to 2 by hideNotify when musicOn is set.
     */
    public byte musicState;
    /**
     * Loaded from save record 1 in loadResources and passed to each new MidiPlayer.
     */
    public byte volume;
    /**
     * While true, stopGame and releaseScene keep gameScene alive. Only quitKey clears it, on a
     * confirmed quit.
     */
    public static boolean gameStarted;

    private static long frameStartTime;
    public static boolean loadRequested = false;

    // ------------------------------------------------------------------ //
    //  Constructor
    // ------------------------------------------------------------------ //
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        // Starting at STATE_NONE with nextState at STATE_LOGO makes the first frame's changeState
        // enter the logo scene. paint draws nothing until then.
        currentState = STATE_NONE;  // -1: idle
        nextState    = STATE_LOGO;  // -2: show logo state
        eventCount   = 0;
        // Five slots, matching the eventCount < 5 limit in the key callbacks.
        keyEvents    = new int[5][2];
        imageLoader  = new ImageLoader();
        gameStarted  = false;
        setFullScreenMode(true);
        musicState = 0;
        // Only sets the loop flags. The thread that executes run() is not started here.
        start();
    }

    /**
     * Frees the game scene only when no game is running, so a scene kept for a running game is not
     * freed here.
     */
    public void releaseScene() {
        if (!gameStarted && gameScene != null) {
            gameScene.releaseLevel();
            gameScene = null;
        }
    }

    public void start() {
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
    }

    protected void hideNotify() {
        paused = true;
        // Before loading has built the music player there is nothing else to do.
        if (music == null) return;
        // The player is released and replaced by a fresh one on track 0 at the stored volume.
        music.release();
        music = new MidiPlayer();
        music.load(0);
        music.setVolume(volume);
        // With musicOn set, the rebuilt music stays stopped and musicState becomes 2.
        if (musicOn) {
            music.stop();
            musicState = 2;
        }
        // A running game has its keyFlags cleared. It is then sent back to the game state when
        // its scene is in state 40, otherwise to the main menu.
        if (gameStarted) {
            // When a game is running, the main menu's selection is set to its second entry so that
            // menu opens there on return.
            mainMenu.selectedIndex = 1;
            gameScene.keyFlags = 0;
            if (gameScene.currentState == 40) {
                nextState = STATE_GAME;
            } else {
                nextState = STATE_MAIN_MENU;
            }
        }
    }

    protected void showNotify() {
        // Only lets the loop resume. The music player rebuilt in hideNotify is not started here.
        paused = false;
    }

    public void run() {
        while (running) {
            // While paused, the loop goes straight back to the top and does no frame work until
            // showNotify clears the flag.
            if (paused) continue;
            frameStartTime = System.currentTimeMillis();
            // updateState must run before changeState. Both return early once currentState equals
            // nextState, and changeState is the one that assigns currentState. Swapping them would
            // skip the old scene's cleanup.
            updateState();
            // Keys are dispatched before the transition, so a frame's keys go to the scene that
            // was current when they were pressed.
            dispatchKeyEvents();
            changeState();
            tick();
            // Yields until 100 ms have passed since the frame began. If the frame took 30 ms it
            // yields for about 70 ms, and a frame that took over 100 ms gets no wait.
            while (System.currentTimeMillis() - frameStartTime < TICK_MS) {
                Thread.yield();
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  State machine
    // ------------------------------------------------------------------ //
    public void changeState() {
        // Dispatch updateState to the game scene before transition check
        if (nextState == STATE_GAME && gameScene != null) {
            // Runs on every frame while the game state is requested, even when no transition is
            // pending.
            gameScene.updateState();
        }
        if (nextState == currentState) return;
        // Each newly entered scene sees frameCounter start from 0.
        frameCounter = 0;
        switch (nextState) {
            case STATE_THANK_YOU: // -7
                startThankYou();
                break;
            case STATE_QUIT: // -6
                resetQuitChoice();
                break;
            case STATE_GAME: // -5
                startGame();
                break;
            case STATE_MAIN_MENU: // -4
                // Relies on mainMenu, which loadResources creates during the loading scene.
                mainMenu.loadBulletImage();
                break;
            case STATE_LOADING: // -3
                initLoading();
                break;
            case STATE_LOGO: // -2
                resetLogo();
                break;
            case STATE_MENU: // 0
            default:
                // Any non-negative state is used as an index into sceneList.screens. tick never
                // requests STATE_NONE, so the index -1 is not reached from there.
                sceneList.screens[nextState].load();
                break;
        }
        currentState = nextState;
    }

    public void tick() {
        int next = STATE_NONE;
        // frameCounter runs 0..2520. The tick after it reaches 2520 sets it back to 0.
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        switch (currentState) {
            case STATE_THANK_YOU:
                next = updateThankYou();
                break;
            case STATE_QUIT:
                // The quit screen never leaves by itself. Only quitKey sets nextState.
                next = noTransition();
                break;
            case STATE_GAME:
                next = updateGame();
                break;
            case STATE_MAIN_MENU:
                next = mainMenu.tick();
                break;
            case STATE_LOADING:
                next = checkPrepared();
                break;
            case STATE_LOGO:
                next = loadLogo();
                break;
            case STATE_MENU:
            default:
                next = sceneList.screens[currentState].getNextScreen();
                break;
        }
        // STATE_NONE from a scene means "stay", so a nextState written earlier by a key handler is
        // not undone.
        if (next != STATE_NONE) {
            nextState = next;
        }
        repaint();
    }

    protected void paint(Graphics g) {
        // Resets the clip each frame, because drawQuit and IntroScene.paint finish with a narrow
        // 16x16 clip still set.
        g.setClip(0, 0, 176, 208);
        switch (currentState) {
            // Painted before the first frame
            case STATE_NONE: // painted before the first frame
                break;
            case STATE_THANK_YOU:
                drawThankYou(g);
                break;
            case STATE_QUIT:
                drawQuit(g);
                break;
            case STATE_GAME:
                drawGame(g);
                break;
            case STATE_MAIN_MENU:
                mainMenu.paint(g);
                break;
            case STATE_LOADING:
                drawLoading(g);
                break;
            case STATE_LOGO:
                drawLogo(g);
                break;
            case STATE_MENU:
            default:
                sceneList.screens[currentState].paint(g);
                break;
        }
    }

    public void updateState() {
        // Runs the current scene's exit handling only when a transition is pending, one frame step
        // before changeState enters the new scene.
        if (nextState == currentState) return;
        switch (currentState) {
            case STATE_THANK_YOU:
                idleThankYou();
                break;
            case STATE_QUIT:
                updateQuit();
                break;
            case STATE_GAME:
                // stopGame returns early while gameStarted is true, so moving from the game to the
                // quit screen or the main menu keeps the scene.
                stopGame();
                break;
            case STATE_MAIN_MENU:
                mainMenu.releaseImage();
                break;
            case STATE_LOADING:
                updateLoading();
                break;
            case STATE_LOGO:
                idle();
                break;
            case STATE_NONE:
                break;
            case STATE_MENU:
            default:
                sceneList.screens[currentState].unload();
                break;
        }
    }

    // ------------------------------------------------------------------ //
    //  Input handling
    // ------------------------------------------------------------------ //
    public synchronized void keyPressed(int keyCode) {
        // Runs on the platform's event thread. The synchronized methods keep it from appending
        // while dispatchKeyEvents drains the queue, and events past five in one frame are dropped.
        if (eventCount < 5) {
            keyEvents[eventCount][0] = 1;
            // Tags the event as a press (1) and stores KeyUtil's mapped code, not the raw key
            // code.
            keyEvents[eventCount++][1] = KeyUtil.mapKey(keyCode);
        }
    }

    public synchronized void keyReleased(int keyCode) {
        if (eventCount < 5) {
            // Tags the event as a release (2).
            keyEvents[eventCount][0] = 2;
            keyEvents[eventCount++][1] = KeyUtil.mapKey(keyCode);
        }
    }

    public synchronized void dispatchKeyEvents() {
        eventIndex = 0;
        switch (currentState) {
            case STATE_THANK_YOU:
            // These scenes take no input. Their events are still discarded when eventCount is
            // cleared below.
            case STATE_LOADING:
                break; // no input
            case STATE_LOGO:
                while (eventIndex < eventCount) {
                    if (keyEvents[eventIndex][0] == 1) {
                        // eventIndex advances inside the argument, so each event is consumed
                        // exactly once whichever branch handles it.
                        skipLogo(keyEvents[eventIndex++][1]);
                    } else {
                        ignoreKey(keyEvents[eventIndex++][1]);
                    }
                }
                break;
            case STATE_QUIT:
                while (eventIndex < eventCount) {
                    if (keyEvents[eventIndex][0] == 1) {
                        quitKey(keyEvents[eventIndex++][1]);
                    } else {
                        quitKeyReleased(keyEvents[eventIndex++][1]);
                    }
                }
                break;
            case STATE_GAME:
                while (eventIndex < eventCount) {
                    if (keyEvents[eventIndex][0] == 1) {
                        gameKey(keyEvents[eventIndex++][1]);
                    } else {
                        gameKeyReleased(keyEvents[eventIndex++][1]);
                    }
                }
                break;
            case STATE_MAIN_MENU:
                while (eventIndex < eventCount) {
                    if (keyEvents[eventIndex][0] == 1) {
                        mainMenu.keyPressed(keyEvents[eventIndex++][1]);
                    } else {
                        mainMenu.keyReleased(keyEvents[eventIndex++][1]);
                    }
                }
                break;
            case STATE_MENU:
            default:
                while (eventIndex < eventCount) {
                    if (keyEvents[eventIndex][0] == 1) {
                        sceneList.screens[currentState].keyPressed(keyEvents[eventIndex++][1]);
                    } else {
                        sceneList.screens[currentState].keyReleased(keyEvents[eventIndex++][1]);
                    }
                }
                break;
        }
        // Clearing the count empties the queue for the next frame's key callbacks.
        eventCount = 0;
    }

    // ------------------------------------------------------------------ //
    //  Logo screen (state -2)
    //  Displays Logo1, Logo2, ... until the next one is missing
    // ------------------------------------------------------------------ //
    private void resetLogo() {
        logoFrame = 0;
    }

    private int loadLogo() {
        // A new image is loaded every 16 ticks: logoFrame 0 loads "Logo1", 16 loads "Logo2" and 32
        // loads "Logo3". The first name with no image ends the logo scene.
        if ((logoFrame & 15) == 0) {
            logoImage = imageLoader.loadImage("Logo" + ((logoFrame >> 4) + 1));
            if (logoImage == null) {
                return STATE_LOADING;
            }
        }
        logoFrame++;
        return STATE_NONE;
    }

    private void drawLogo(Graphics g) {
        if (logoImage == null) return;
        // The background follows the logo number: the first logo is drawn over black, the second
        // over white, and any later one gets no background fill.
        switch ((logoFrame >> 4) + 1) {
            case 1:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                break;
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 208);
                break;
            case 3:
            default:
                break;
        }
        // Centres the image on the 176x208 screen. A 100x50 image lands at x 38, y 79.
        g.drawImage(logoImage, (176 - logoImage.getWidth()) >> 1,
                (208 - logoImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
    }

    private void idle() {
        // no-op
    }

    private void skipLogo(int keyCode) {
        // Any key code other than -1 skips the remaining logos and goes straight to loading.
        if (keyCode != -1) {
            nextState = STATE_LOADING;
        }
    }

    private void ignoreKey(int keyCode) {
        // no-op
    }

    // ------------------------------------------------------------------ //
    //  Loading screen
    // ------------------------------------------------------------------ //
    private void initLoading() {
        // Five steps, one for each advanceLoading call in loadResources.
        loadingTotal = LOADING_STEPS;
        loadingProgress = 0;
        loadingPercent = 0;
    }

    private int checkPrepared() {
        // All resources load synchronously here, inside tick on the loop thread. This frame lasts
        // as long as the loading takes, and the repaints requested on the way show the bar's
        // progress.
        loadResources();
        // getName gives the bare class name for classes in the default package. If screen 0 is a
        // Prepare screen the loader goes to it, otherwise to screen 2.
        if (sceneList.screens[STATE_MENU].getClass().getName().equals("Prepare")) {
            return STATE_MENU;
        }
        return 2;
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        g.setColor(0xBBBBBB);
        // The caption sits centred, 4 px above the bar's top edge.
        g.drawString(Texts.loadingText, 88, LOADING_BAR_Y - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawRect(LOADING_BAR_X, LOADING_BAR_Y, LOADING_BAR_W, LOADING_BAR_H);
        for (int i = 0; i < loadingPercent; i++) {
            // Shades each column by its distance from the middle of a 64-column cycle. Column 0
            // gives 64 + (32 << 2) = 192, column 32 gives 64, and column 64 gives 192 again, so
            // light and dark bands repeat every 64 px.
            int c = 64 + (Math.abs(0x20 - (i & 0x3F)) << 2);
            g.setColor(c, c, c);
            g.fillRect(LOADING_BAR_INNER_X + i, LOADING_BAR_INNER_Y, 1, LOADING_BAR_INNER_H);
        }
    }

    private void updateLoading() {
    }

    public void advanceLoading() {
        loadingProgress++;
        // Turns the step count into a pixel width out of 148. With 5 steps, step 1 gives 148 / 5 =
        // 29, step 2 gives 59 and step 5 gives the full 148.
        loadingPercent = (loadingProgress * 148) / loadingTotal;
        repaint();
    }

    public void loadResources() {
        // Each advanceLoading marks one of the five steps, interleaved with the work so the bar
        // moves as loading proceeds.
        advanceLoading();
        uiImage = imageLoader.loadImage("ui");
        advanceLoading();
        mainMenu = new MainMenu(this);
        arrowImage = imageLoader.loadImage("jiantou");
        advanceLoading();
        sceneList = new Screens(this);
        advanceLoading();
        
        saveStore = new SaveStore("Game");
        advanceLoading();
        // Record 1 holds one byte, used both as the music volume and, when non-zero, as musicOn. A
        // missing record is created with the value 5.
        byte[] existingRecord = saveStore.readRecord(1);
        if (existingRecord == null) {
            byte[] recordData = new byte[1];
            musicOn = true;
            volume = 5;
            recordData[0] = volume;
            saveStore.writeRecord(1, recordData);
        } else {
            volume = existingRecord[0];
            // The byte is signed, so a stored value of 0 or below leaves the music off.
            if (volume > 0) {
                musicOn = true;
            } else {
                musicOn = false;
            }
        }
        
        // Built last so the player gets the volume just read. Until this line music is null, which
        // hideNotify checks for.
        music = new MidiPlayer();
        music.load(0);
        music.setVolume(volume);
    }

    // ------------------------------------------------------------------ //
    //  Game scene (state -5)
    // ------------------------------------------------------------------ //
    private void startGame() {
        // Entering the game state while a game is running, for example back from the quit screen
        // or the main menu, keeps the existing scene.
        if (gameStarted) return;
        rng = new Random();
        // Frees any scene left from an earlier game before building a new one.
        if (gameScene != null) {
            gameScene.releaseLevel();
            gameScene = null;
        }
        gameScene = new GameCanvas2(this);
        gameScene.updateState();
        gameStarted = true;
    }

    private int updateGame() {
        // The scene's returned value becomes the next state. STATE_NONE keeps the game running.
        return gameScene.tickState();
    }

    private void drawGame(Graphics g) {
        gameScene.drawState(g);
    }

    private void stopGame() {
        // Leaving the game state mid-game keeps the scene so startGame can resume it. It is freed
        // only once gameStarted is false.
        if (gameStarted) return;
        gameScene.releaseLevel();
        gameScene = null;
    }

    private void gameKey(int keyCode) {
        gameScene.onKeyPressed(keyCode);
    }

    private void gameKeyReleased(int keyCode) {
        gameScene.onKeyReleased(keyCode);
    }

    // ------------------------------------------------------------------ //
    //  Quit / confirm screen (state -6)
    // ------------------------------------------------------------------ //
    public void resetQuitChoice() {
        // The quit screen always opens with "no" selected.
        quitChoiceYes = false;
    }

    public int noTransition() {
        return STATE_NONE;
    }

    public void updateQuit() {
    }

    public void drawQuit(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Outlined text is used here; drawQuit fills the whole screen black before drawing.
        DrawUtil.drawOutlinedText(g, Texts.quitText, 88, 61, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.HCENTER);
        int color;
        if (quitChoiceYes) {
            color = 0xFF0000;
        } else {
            color = 0xFFFFFF;
        }
        DrawUtil.drawOutlinedText(g, Texts.yesText, 58, 130, color, 0, Graphics.BOTTOM | Graphics.HCENTER);
        // The XOR swaps the two colours, so the selected answer is red. With "yes" white, "no"
        // gets 0xFFFFFF ^ 0xFF0000 ^ 0xFFFFFF = 0xFF0000. With "yes" red, "no" gets white.
        DrawUtil.drawOutlinedText(g, Texts.noText, 117, 130, color ^ 0xFF0000 ^ 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(16, 180, 16, 16);
        g.drawImage(arrowImage, 16, 180, Graphics.LEFT | Graphics.TOP);
        // The right window is 16 px right of where the image is drawn, so it shows the part of
        // arrowImage 16 px in from its left edge, while the left window shows its first 16 px.
        g.setClip(144, 180, 16, 16);
        g.drawImage(arrowImage, 128, 180, Graphics.LEFT | Graphics.TOP);
    }

    public void quitKey(int keyCode) {
        switch (keyCode) {
            // Key 3 cancels, keys 4 and 6 toggle the choice, and key 10 confirms it.
            case 3:
                nextState = previousState;
                break;
            case 4:
            case 6:
                if (quitChoiceYes) {
                    quitChoiceYes = false;
                } else {
                    quitChoiceYes = true;
                }
                break;
            case 10:
                if (quitChoiceYes) {
                    // A confirmed quit frees the running game, rewinds the music and clears
                    // gameStarted, so later game-state exits no longer keep a scene.
                    gameScene.releaseLevel();
                    gameScene = null;
                    music.rewind();
                    gameStarted = false;
                    if (sceneList.screens[STATE_MENU].getClass().getName().equals("Prepare")) {
                        nextState = STATE_MENU;
                    } else {
                        nextState = STATE_MAIN_MENU;
                    }
                } else {
                    nextState = previousState;
                }
                break;
        }
    }

    public void quitKeyReleased(int keyCode) {
        // no-op
    }

    // ------------------------------------------------------------------ //
    //  Thank you / exit screen (state -7)
    // ------------------------------------------------------------------ //
    private void startThankYou() {
        // A countdown of 20 ticks at 100 ms each, about two seconds on screen.
        logoFrame = 20;
    }

    private int updateThankYou() {
        if (logoFrame > 0) {
            logoFrame--;
            // On the last tick the loop is stopped and the application is destroyed. releaseScene
            // frees the game scene only if no game is running.
            if (logoFrame == 0) {
                releaseScene();
                // running is cleared, so run() exits after this frame finishes its repaint and
                // wait.
                stop();
                midlet.destroyApp(true);
            }
        }
        return STATE_NONE;
    }

    private void drawThankYou(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xF2ECC3);
        g.drawString(Texts.thankYouText, 88, 96, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(Texts.spaceText, 88, 112, Graphics.TOP | Graphics.HCENTER);
    }

    private void idleThankYou() {
        // no-op
    }

    // ------------------------------------------------------------------ //
    //  UI helper: tiled background drawing
    // ------------------------------------------------------------------ //
    public void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
        int col;
        int row;
        // At least two 24 px cells are needed each way so the start and end cells are distinct.
        if (width < 48 || height < 48) {
            System.out.println("UI error: size error!");
            return; // this method does not handle small draw size
        }
        // Without the UI image the whole screen is cleared black, not only the requested area.
        if (uiImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            return;
        }

        // Draw tiled background pattern
        int tileW = 24;
        int tileH = 24;
        // Walks the area in 24x24 cells and clips each one. The draw offset picks which 24 px
        // column and row of uiImage shows through: an offset of 0 shows its first, -24 its second
        // and -48 its third. Start cells use the first, inner cells the second and end cells the
        // third.
        for (col = 0; col < width; col += tileW) {
            for (row = 0; row < height; row += tileH) {
                if (col == 0) {
                    // Left edge
                    if (row == 0) {
                        g.setClip(x + col, y + row, tileW, tileH);
                        g.drawImage(uiImage, x + col, y + row, Graphics.LEFT | Graphics.TOP);
                    } else if (height - row <= tileH) {
                        g.setClip(x + col, y + height - tileH, tileW, tileH);
                        g.drawImage(uiImage, x + col, y + (height - tileH) - (tileH << 1), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setClip(x + col, y + row, tileW, tileH);
                        g.drawImage(uiImage, x + col, y + row - tileH, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (width - col <= tileW) {
                    // Right edge
                    if (row == 0) {
                        g.setClip(x + (width - tileW), y + row, tileW, tileH);
                        g.drawImage(uiImage, x + (width - tileW) - (tileW << 1), y + row, Graphics.LEFT | Graphics.TOP);
                    } else if (height - row <= tileH) {
                        g.setClip(x + (width - tileW), y + (height - tileH), tileW, tileH);
                        g.drawImage(uiImage, x + (width - tileW) - (tileW << 1), y + (height - tileH) - (tileH << 1), Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setClip(x + (width - tileW), y + row, tileW, tileH);
                        g.drawImage(uiImage, x + (width - tileW) - (tileW << 1), y + row - tileH, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (row == 0) {
                    // Top edge
                    g.setClip(x + col, y + row, tileW, tileH);
                    g.drawImage(uiImage, x + col - tileW, y + row, Graphics.LEFT | Graphics.TOP);
                } else if (height - row <= tileH) {
                    // Bottom edge
                    g.setClip(x + col, y + (height - tileH), tileW, tileH);
                    g.drawImage(uiImage, x + col - tileW, y + (height - tileH) - (tileH << 1), Graphics.LEFT | Graphics.TOP);
                } else {
                    // Center
                    g.setClip(x + col, y + row, tileW, tileH);
                    g.drawImage(uiImage, x + col - tileW, y + row - tileH, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Restores the full-screen clip narrowed by the per-cell clips.
        g.setClip(0, 0, 176, 208);
    }
}
