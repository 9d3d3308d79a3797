/*
 * Runs the playing part of the game as a small state machine. updateState enters states 40 to 46
 * (loading, play, respawn, finish, game over, exit, tally), and tickState, drawState and the key
 * handlers send each frame to the current state's update, paint and input methods. tickState
 * passes any targetState below 40 back to the caller as a screen request. In play, each tick runs
 * the event queue, sprite updates, gravity, player input and touch triggers, the camera, a rebuild
 * of the per-frame sprite buckets, enemy movement, firing, pair collisions and the goal check, in
 * that order. Sprites live in level.sprites: the player at level.startIndex, the level's own
 * sprites below level.count, and 40 slots after that for spawned shots. Map events from sprite
 * tasks and level effects go through hasEventFlag and runAction, which share the static eventFlags
 * bits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 {
    GameCanvas app;
    public SaveStore saveStore;
    /**
     * Frame countdown for the loading, respawn, finish and game-over transitions. Loading and
     * respawn start it at 9 or 17 and do their reload on the tick it reaches 8, when paintRespawn
     * fills the whole view. The game-over bars close as it falls from 9.
     */
    public int fadeTimer;
    private int lives;
    /**
     * Screen request returned by tickState; -1 means stay on this game screen.
     */
    private int nextScreen;
    /**
     * Requested state. Values 40 to 46 are in-game states that updateState enters on its next
     * call. Any value below 40 is a screen id that tickState passes out once and then discards.
     */
    protected int targetState;
    /**
     * State whose update, paint and key methods run now. It starts at -1, so the first updateState
     * call enters loading (40) from the constructor's targetState.
     */
    protected int currentState;
    /**
     * Off-screen frame the size of the view. drawLevel and renderMap paint it, and paintGame
     * copies it to the screen.
     */
    private Image levelImage;
    private Graphics levelGraphics;
    /**
     * Copy of the last tile frame renderMap produced, so the next call can shift it instead of
     * redrawing every tile.
     */
    private Image mapImage;
    private Graphics mapGraphics;
    /**
     * Held-key bits that keyDown sets and keyUp clears. Bit 1 is jump (key 5), 2 moves right (key
     * 6), 8 moves left (key 4) and 4 comes from key 8. Keys 1 and 7 set jump plus left (9) or jump
     * plus right (3) in one press.
     */
    public byte keyFlags;
    LevelLoader level;
    EventQueue events;
    /**
     * Camera position computed by the last resetCamera; -1 until the first one.
     */
    public static int startCameraX;
    public static int startCameraY;
    private int cameraX;
    private int cameraY;
    /**
     * Camera rectangle in map pixels. x and y follow cameraX and cameraY after each camera update,
     * and the width and height stay 176 and 208. DrawUtil.collides against it decides whether a
     * sprite is on screen or has left the view.
     */
    private int[] viewRect;
    /**
     * Starting speed of a new camera scroll, 12 px from the constructor's loop. Each scroll then
     * slows by 2 px a tick, down to 2.
     */
    private int scrollSpeed;
    private int scrollSpeedX;
    private int scrollSpeedY;
    /**
     * Active scroll directions, in the bits adjustVisibleRange tests. At most one horizontal and
     * one vertical bit are set, because setting one direction clears its opposite.
     */
    private int scrollFlags;
    /**
     * Camera limits. resetCamera and action -10 set them to the whole map (0 to the map size minus
     * the view). Action -9 freezes them around the current camera.
     */
    private int maxCameraX;
    private int maxCameraY;
    private int minCameraX;
    private int minCameraY;
    /**
     * Horizontal follow anchors, measured from the camera's left edge. followXFacingRight applies
     * while the player faces right and followX otherwise; both become 88 (the middle of the view)
     * while the camera is locked. followY is also the vertical offset used when resetting the
     * camera and when scrolling up.
     */
    private int followX;
    private int followY;
    private int followXFacingRight;
    /**
     * How far below the camera top the player may rise before an upward scroll starts. It is also
     * the distance a downward scroll keeps between the player and the top.
     */
    private int topMargin;
    /**
     * Set by action -9 and cleared by -10. While it is set, focusX and focusY stop following the
     * player, camera moves do not adjust the sprite window, and updateGoal checks whether the
     * window's mode-1 sprites are all gone.
     */
    private boolean cameraLocked;
    /**
     * Centre the sprite-window scans measure against: the player's x and its mid-height y.
     */
    private int focusX;
    private int focusY;
    /**
     * Camera position that mapImage was rendered at. The starting -1 makes the first renderMap
     * call differ on both axes and redraw every tile.
     */
    private int lastMapX;
    private int lastMapY;
    /**
     * Player position at the end of the last updateCamera. updateCamera moves the camera by the
     * difference from it, and updatePlayerInput compares posY with it to tell whether the player
     * is still vertically.
     */
    private int lastPlayerX;
    private int lastPlayerY;
    /**
     * Drawing order of the map layers. loadLevel fills it as 0, 1, 2 and so on.
     */
    private int[] layerOrder;
    /**
     * Entry point for the next loadLevel, taken from the effect that opened a door or warp. -1
     * makes loadLevel start at LV1_1, and respawn sets 0 so the current levelName is reloaded. It
     * is also saved and restored with the game.
     */
    public static short entryId;
    public String levelName;
    /**
     * Set when a -3 event run by a flag or death trigger starts a warp, and cleared on entering
     * play. A warp load stops the music, uses the longer 17-tick fade and keeps the loading view
     * black.
     */
    public boolean warping;
    /**
     * Per-frame buckets indexed [dir][flip][n], with visibleCounts holding how many ids
     * each bucket has this frame. updateLoading sizes every bucket to count + 40, enough for all
     * level sprites plus all spawn slots.
     */
    private int[][][] visibleIds;
    private int[][] visibleCounts;
    /**
     * Inclusive window of level sprite indices kept near the focus, with the scans stepping over
     * the player's index. Each scan stops at the first sprite outside the bound, so the window is
     * complete only when the level's sprites are ordered along the scanned axis.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Player-only data (jump flags, aiming, hurt and ammo timers), shared through a static field.
     * updateLoading creates it for the loaded player sprite whenever it is null.
     */
    public static PlayerStats playerState;
    /**
     * Body boxes taken by moveEntityToward before a move and used for both axes of that move.
     */
    private int[] boxes;
    private int spareOffset;
    private int spareIndex;
    /**
     * Per-axis split of one moveStep in moveEntityToward. previousPos holds the coordinate before
     * the move, so a rider can be carried by the same amount.
     */
    private int stepX;
    private int stepY;
    private int previousPos;
    private boolean spareFlag;
    /**
     * Global event bits. setEventFlag(n) sets bit n - 1, and hasEventFlag requires an event's
     * listed bits to be set. updateGoal clears bit 0 on every play tick, so flag 1 lasts only
     * until then.
     */
    public static int eventFlags;
    /**
     * Door offer. updateTriggers clears doorPending each tick, and action -3 sets it with the
     * effect index while the player touches one of the four door effects; key 2 then enters that
     * door.
     */
    private boolean doorPending;
    private int doorIndex;
    private EntityBase doorEvent;
    private int[] spareRect;
    /**
     * Level-name banner shown after the level number changes. bannerX is its slide position, and
     * tallyTimer times how long it holds.
     */
    private boolean showBanner;
    /**
     * Number shown in the banner and the tally, taken from level.levelNumber on load. It starts at
     * -1 so the first load counts as a new level, and LV2_5 is forced to 3.
     */
    private byte currentLevel;
    private int bannerX;
    /**
     * Shared tick counter. The tally screen counts it up to 35 to reveal its rows, and
     * updateBanner counts it while the banner holds. onTallyKey and updateLoading reset it to 0.
     */
    private int tallyTimer;
    private Image[] icons;
    /**
     * Kills counted in the tally, one counter per tier. enterTally turns them into score at 10,
     * 20, 25 and 30 points each, and onTallyKey clears them.
     */
    private int killsTier1;
    private int killsTier2;
    private int killsTier3;
    private int killsTier4;
    /**
     * Kills made since the last load, counted by applyDamage from each victim's kindCode.
     * updateLoading adds them to the tallies after the next load, and respawn throws them away.
     */
    private int pendingTier1;
    private int pendingTier2;
    private int pendingTier3;
    private int pendingTier4;
    private int score;
    /**
     * Shown at the top right. Each shot of the special weapon 62 costs 1, and key 11 needs it
     * above 0 to select that weapon. A pickup with arg 20 adds 10, and respawn sets it back to 10.
     */
    private int health;
    /**
     * Weapon linkedId the player had before key 11 switched to 62. updateSpawns puts it back after
     * one shot.
     */
    private short savedItem;
    private Image headIcon;
    private Image heartIcon;
    private Image propIcon;
    /**
     * Adds the two side shots to each player volley and changes the paths of player shots. Pickup
     * arg 61 sets it, and respawn clears it.
     */
    private boolean spreadShot;
    /**
     * False until paintLoading has drawn the loading text once. updateLoading does nothing before
     * then, so the text reaches the screen before the slow level load. The typeId 8 death path
     * clears it so the text is shown again.
     */
    private boolean loadingShown;
    /**
     * One entry per door slot 1 to 4, set to 1 once that door has been taken. keyDown offers a
     * door only while its entry is 0, and loadGame sets an entry when the saved level is that
     * door's level.
     */
    private byte[] levelsCompleted;
    /**
     * Player hp copied before a door, warp or boss-death load. updateLoading puts it back on the
     * new player sprite when it is above 0.
     */
    public int savedHp;

    /**
     * Sets up a new game (3 lives, 10 health, no spread shot) and creates the two view-sized
     * images, but loads no level; the first state entered is loading.
     */
    public GameCanvas2(GameCanvas app) {
        this.app = app;
        this.saveStore = new SaveStore("Game0030");
        this.lives = 3;
        this.loadingShown = false;
        this.health = 10;
        this.spreadShot = false;
        this.events = new EventQueue(this);
        this.currentLevel = -1;
        this.keyFlags = 0;
        this.showBanner = false;
        this.currentState = -1;
        this.targetState = 40;
        this.levelImage = Image.createImage(176, 208);
        this.levelGraphics = this.levelImage.getGraphics();
        this.mapImage = Image.createImage(176, 208);
        this.mapGraphics = this.mapImage.getGraphics();
        this.levelsCompleted = new byte[4];
        startCameraX = -1;
        startCameraY = -1;
        this.viewRect = new int[4];
        this.viewRect[2] = 176;
        this.viewRect[3] = 208;
        this.lastMapX = -1;
        this.lastMapY = -1;
        int j;
        // largest j for which 2 * j + j * j stays below 58
        for (j = 1; j * 2 + (j * 2 * j >> 1) < 58; ++j) {
            ;
        }

        // The loop stops one past the answer. j = 7 gives 14 + 49 = 63, so j drops back to 6 and
        // scrollSpeed becomes 12.
        --j;
        this.scrollSpeed = Math.max(j * 2, 2);
        this.spareRect = new int[4];
        this.doorPending = false;
        entryId = -1;
        this.warping = false;
        this.icons = new Image[4];
        this.heartIcon = GameCanvas.imageLoader.loadImage("heart");
        this.headIcon = GameCanvas.imageLoader.loadImage("head");
        this.propIcon = GameCanvas.imageLoader.loadImage("prop3");

        for (j = 0; j < 4; ++j) {
            this.levelsCompleted[j] = 0;
        }

    }

    /**
     * Drops the level and its per-level buffers. Only the constructor creates viewRect and
     * levelImage, so after this call the object cannot draw or run play again and has to be built
     * anew.
     */
    public void releaseLevel() {
        this.viewRect = null;
        this.visibleIds = null;
        this.visibleCounts = null;
        this.layerOrder = null;
        this.boxes = null;
        if (this.level != null) {
            this.level.reset();
            this.level = null;
        }

        this.levelImage = null;
    }

    /**
     * Slot 1 layout: level byte, entryId short, name length int, the name bytes, four kill tiers,
     * player x and y, score, health, player hp, lives, spreadShot, loop byte,
     * linkedId short. loadGame reads the same order. This needs a loaded level and a non-null
     * levelName. If a write throws, the bytes written before it are still stored.
     */
    public void saveGame() {
        // getBytes here and loadGame's new String both use the platform default encoding, so a
        // name reads back the same under the same encoding.
        byte[] nameBytes = this.levelName.getBytes();
        int length = nameBytes.length;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeByte(this.currentLevel);
            out.writeShort(entryId);
            out.writeInt(length);

            for (int i = 0; i < length; ++i) {
                out.writeByte(nameBytes[i]);
            }

            out.writeInt(this.killsTier1);
            out.writeInt(this.killsTier2);
            out.writeInt(this.killsTier3);
            out.writeInt(this.killsTier4);
            out.writeInt(this.level.sprites[this.level.startIndex].posX);
            out.writeInt(this.level.sprites[this.level.startIndex].posY);
            out.writeInt(this.score);
            out.writeInt(this.health);
            out.writeInt(this.level.sprites[this.level.startIndex].hp);
            out.writeInt(this.lives);
            out.writeBoolean(this.spreadShot);
            out.writeByte(this.level.sprites[this.level.startIndex].loop);
            out.writeShort(this.level.sprites[this.level.startIndex].linkedId);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after close, so the buffer holds every byte that was written.
        byte[] data = buffer.toByteArray();
        this.saveStore.writeRecord(1, data);
    }

    /**
     * Reads record 1 in two passes. Mode 1 reads only the header (level, entryId, name) so
     * updateLoading knows which level to load. Mode 2 reads the header again and then the rest
     * into the player sprite, so it needs the level to be loaded already. A missing record changes
     * nothing, and a read error keeps the fields read before it.
     */
    public void loadGame(int mode) {
        byte[] data = this.saveStore.readRecord(1);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            try {
                this.currentLevel = in.readByte();
                entryId = in.readShort();
                int length = in.readInt();
                byte[] nameBytes = new byte[length];

                for (int i = 0; i < length; ++i) {
                    nameBytes[i] = in.readByte();
                }

                this.levelName = new String(nameBytes);
                // Only the saved level's own name is checked, so this marks at most one door slot.
                if (this.levelName.equals("LV2_5")) {
                    this.currentLevel = 3;
                } else if (this.levelName.equals("LV1_2_1")) {
                    this.levelsCompleted[0] = 1;
                } else if (this.levelName.equals("LV2_3_1")) {
                    this.levelsCompleted[1] = 1;
                } else if (this.levelName.equals("LV3_3_1")) {
                    this.levelsCompleted[2] = 1;
                } else if (this.levelName.equals("LV4_3_1")) {
                    this.levelsCompleted[3] = 1;
                }

                if (mode == 2) {
                    this.killsTier1 = in.readInt();
                    this.killsTier2 = in.readInt();
                    this.killsTier3 = in.readInt();
                    this.killsTier4 = in.readInt();
                    this.level.sprites[this.level.startIndex].posX = in.readInt();
                    this.level.sprites[this.level.startIndex].posY = in.readInt();
                    this.score = in.readInt();
                    this.health = in.readInt();
                    this.level.sprites[this.level.startIndex].hp = in.readInt();
                    this.lives = in.readInt();
                    this.spreadShot = in.readBoolean();
                    this.level.sprites[this.level.startIndex].loop = in.readByte();
                    this.level.sprites[this.level.startIndex].linkedId = in.readShort();
                }

                System.out.println("Load over--" + mode);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void updateState() {
        // Enter methods run before currentState changes, so they can still read the old state. One
        // that set targetState would have that value copied into currentState below without its
        // own enter method running. frameCounter restarts at 0 on every transition, which resets the
        // modulo-based rates.
        if (this.targetState != this.currentState && this.targetState >= 40) {
            GameCanvas.frameCounter = 0;
            switch (this.targetState) {
                case 40:
                    this.enterLoading();
                    break;
                case 41:
                    this.enterPlay();
                    break;
                case 42:
                    this.enterRespawn();
                    break;
                case 43:
                    this.enterFinish();
                    break;
                case 44:
                    this.enterGameOver();
                    break;
                case 45:
                    this.enterExit();
                    break;
                case 46:
                    this.enterTally();
                    break;
                default:
                    break;
            }

            this.currentState = this.targetState;
        }

    }

    /**
     * Runs one update of the current state and returns a screen id, or -1. When the update leaves
     * targetState below 40, that value is returned once and targetState goes back to currentState,
     * so the in-game state does not change. For example, key 10 in play sets -4; the next call
     * returns -4, and targetState returns to 41.
     */
    public int tickState() {
        this.nextScreen = -1;
        switch (this.currentState) {
            case 40:
                this.updateLoading();
                break;
            case 41:
                this.updatePlay();
                break;
            case 42:
                this.updateRespawn();
                break;
            case 43:
                this.updateFinish();
                break;
            case 44:
                this.updateGameOver();
                break;
            case 45:
                this.updateExit();
                break;
            case 46:
                this.updateTally();
                break;
            default:
                break;
        }

        if (this.targetState < 40) {
            this.nextScreen = this.targetState;
            this.targetState = this.currentState;
        }

        return this.nextScreen;
    }

    /**
     * Paints the current state. States with an empty paint method, such as finish, leave the
     * screen as it was.
     */
    public void drawState(Graphics graphics) {
        switch (this.currentState) {
            case 40:
                this.paintLoading(graphics);
                break;
            case 41:
                this.paintGame(graphics);
                break;
            case 42:
                this.paintRespawn(graphics);
                break;
            case 43:
                this.paintFinish(graphics);
                break;
            case 44:
                this.paintGameOver(graphics);
                break;
            case 45:
                this.paintExit(graphics);
                break;
            case 46:
                this.paintTally(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Sends a key press to the current state's handler. In play, keys become keyFlags bits and
     * actions.
     */
    public void onKeyPressed(int key) {
        switch (this.currentState) {
            case 40:
                this.onLoadingKeyPressed(key);
                break;
            case 41:
                this.keyDown(key);
                break;
            case 42:
                this.onRespawnKeyPressed(key);
                break;
            case 43:
                this.onFinishKeyPressed(key);
                break;
            case 44:
                this.onGameOverKeyPressed(key);
                break;
            case 45:
                this.onExitKeyPressed(key);
                break;
            case 46:
                this.onTallyKey(key);
                break;
            default:
                break;
        }

    }

    /**
     * Sends a key release to the current state's handler. State 46 has no case, so releases during
     * the tally are ignored.
     */
    public void onKeyReleased(int key) {
        switch (this.currentState) {
            case 40:
                this.onLoadingKeyReleased(key);
                break;
            case 41:
                this.keyUp(key);
                break;
            case 42:
                this.onRespawnKeyReleased(key);
                break;
            case 43:
                this.onFinishKeyReleased(key);
                break;
            case 44:
                this.onGameOverKeyReleased(key);
                break;
            case 45:
                this.onExitKeyReleased(key);
                break;
            default:
                break;
        }

    }

    /**
     * Stops the play music and loads the four tally icons, then adds the kill bonus to score. For
     * example, 3 tier-1 kills and 2 tier-4 kills add 3 * 10 + 2 * 30 = 90.
     */
    public void enterTally() {
        if (this.app.musicOn) {
            GameCanvas.music.stop();
            GameCanvas.music.rewind();
            this.app.musicState = 0;
        }

        this.icons[0] = GameCanvas.imageLoader.loadImage("icon_2");
        this.icons[1] = GameCanvas.imageLoader.loadImage("icon_3");
        this.icons[2] = GameCanvas.imageLoader.loadImage("icon_4");
        this.icons[3] = GameCanvas.imageLoader.loadImage("icon_7");
        this.score = this.score + this.killsTier1 * 10 + this.killsTier2 * 20 + this.killsTier3 * 25 + this.killsTier4 * 30;
    }

    /**
     * Advances tallyTimer by one per tick and holds it at 35, the pace that paintTally and
     * onTallyKey read.
     */
    public void updateTally() {
        if (this.tallyTimer < 35) {
            ++this.tallyTimer;
        }

    }

    /**
     * Redraws the whole tally each frame and reveals one row every 5 ticks: the tier rows after
     * ticks 5, 10, 15 and 20, and the score after 25. Entries 3, 0, 1 and 2 of icons go with kill
     * tiers 1 to 4.
     */
    public void paintTally(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        DrawUtil.drawOutlinedText(graphics, "Level  " + this.currentLevel, 60, 10, 16711680, 16777215, 20);
        if (this.tallyTimer > 5) {
            this.drawIcon(this.icons[3], graphics, 20, 35);
            DrawUtil.drawOutlinedText(graphics, "" + this.killsTier1, 90, 35, 16711680, 16777215, 20);
            DrawUtil.drawOutlinedText(graphics, "×10", 130, 35, 16711680, 16777215, 20);
        }

        if (this.tallyTimer > 10) {
            this.drawIcon(this.icons[0], graphics, 20, 60);
            DrawUtil.drawOutlinedText(graphics, "" + this.killsTier2, 90, 60, 16711680, 16777215, 20);
            DrawUtil.drawOutlinedText(graphics, "×20", 130, 60, 16711680, 16777215, 20);
        }

        if (this.tallyTimer > 15) {
            this.drawIcon(this.icons[1], graphics, 20, 85);
            DrawUtil.drawOutlinedText(graphics, "" + this.killsTier3, 90, 85, 16711680, 16777215, 20);
            DrawUtil.drawOutlinedText(graphics, "×25", 130, 85, 16711680, 16777215, 20);
        }

        if (this.tallyTimer > 20) {
            this.drawIcon(this.icons[2], graphics, 20, 110);
            DrawUtil.drawOutlinedText(graphics, "" + this.killsTier4, 90, 110, 16711680, 16777215, 20);
            DrawUtil.drawOutlinedText(graphics, "×30", 130, 110, 16711680, 16777215, 20);
        }

        DrawUtil.drawOutlinedText(graphics, "------------------------------", 0, 130, 16711680, 16777215, 20);
        DrawUtil.drawOutlinedText(graphics, Texts.scoreLabel, 10, 150, 16711680, 16777215, 20);
        if (this.tallyTimer > 25) {
            DrawUtil.drawOutlinedText(graphics, "" + this.score, 130, 150, 16711680, 16777215, 20);
        }

    }

    /**
     * Any positive key after tick 30 leaves the tally for play. drawLevel fills levelImage for the
     * first play frame, and tallyTimer goes back to 0 for the banner. The kills are cleared
     * because enterTally already added them to score.
     */
    public void onTallyKey(int key) {
        if (this.tallyTimer > 30 && key > 0) {
            this.targetState = 41;
            this.drawLevel();
            this.tallyTimer = 0;
            this.clearKillTallies();
        }

    }

    /**
     * Clears warping, so the next load uses the short fade unless a new warp starts.
     */
    public void enterPlay() {
        this.warping = false;
    }

    private void updatePlay() {
        // music is rebuilt from track 0 and started once per stay in play, with musicState 1
        // marking it as running, since the main menu releases it. The tally, finish, game-over and
        // warp-loading paths stop and rewind it and set musicState back to 0, so the next play tick
        // starts it again.
        if (this.app.musicOn && this.app.musicState != 1) {
            GameCanvas.music.release();
            GameCanvas.music.load(0);
            GameCanvas.music.setVolume(this.app.volume);
            GameCanvas.music.play(true);
            this.app.musicState = 1;
        }

        // Sprites update and fall before the player's input and the camera use their positions.
        // The buckets are rebuilt after the camera moves the sprite window, so AI, firing and
        // collisions see this tick's set. A shot spawned in this tick joins the buckets only at
        // the next tick's rebuild.
        EventQueue.tick();
        this.updateEntities();
        this.applyGravity();
        this.updatePlayer();
        this.updateCamera();
        this.rebuildVisibleList();
        this.updateAllEntities();
        this.updateGoal();
        if (this.showBanner) {
            this.updateBanner();
        }

    }

    /**
     * Slides the banner in, holds it, then slides it out. From bannerX -20 it moves 15 px a tick
     * (-5, 10, 25, 40, 55, 70) and stops. tallyTimer then counts up; from 10 the banner moves
     * right again by 15 px a tick, and at 30 it is hidden.
     */
    public void updateBanner() {
        if (this.bannerX < 60) {
            this.bannerX += 15;
        } else {
            ++this.tallyTimer;
        }

        if (this.tallyTimer >= 10) {
            this.bannerX += 15;
        }

        if (this.tallyTimer >= 30) {
            this.showBanner = false;
        }

    }

    /**
     * Redraws the whole view on every call: layers in layerOrder, each followed by its sprites
     * bucket by bucket, so higher flip rows paint over lower ones. The banner is drawn
     * after each layer's tiles, so later layers and the last layer's sprites can cover it.
     */
    public void drawLevel() {
        this.levelGraphics.setClip(0, 0, 176, 208);
        this.levelGraphics.setColor(0);
        this.levelGraphics.fillRect(0, 0, 176, 208);

        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            this.level.render(this.levelGraphics, this.layerOrder[layer], this.cameraX, this.cameraY);
            if (this.showBanner) {
                DrawUtil.drawOutlinedText(this.levelGraphics, "Level  " + (this.currentLevel + 1), this.bannerX, 60, 16711680, 16777215, 20);
            }

            // Each layer's sprites come from that layer's bucket rows in visibleIds. Only sprites
            // that updateEnemyAi marked onScreen are drawn.
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                for (int k = 0; k < this.visibleCounts[layer][row]; ++k) {
                    if (this.level.sprites[this.visibleIds[layer][row][k]].onScreen) {
                        this.level.sprites[this.visibleIds[layer][row][k]].draw(this.levelGraphics, this.cameraX, this.cameraY);
                    }
                }
            }
        }

    }

    /**
     * Paints one map layer into levelImage and reuses the previous frame. With the camera
     * unchanged it copies mapImage back, and with both axes changed it redraws every tile. With
     * one axis changed it shifts mapImage by the camera delta and repaints only the three tile
     * rows or columns on the side the view moved toward. It ends by copying the result into
     * mapImage and recording the camera position.
     */
    public void renderMap(int layer) {
        this.levelGraphics.setClip(0, 0, 176, 208);
        if (this.cameraX == this.lastMapX && this.cameraY == this.lastMapY) {
            this.levelGraphics.drawImage(this.mapImage, 0, 0, 20);
            return;
        }

        if (this.cameraX != this.lastMapX && this.cameraY != this.lastMapY) {
            // Tiles are drawn from the right and bottom edges back to 0, and the mask needs
            // offsetX to be a power of two. With offsetX 16 and cameraX 37, 37 & 15 = 5, so the
            // first tile is drawn at x 171 and col runs from 176 >> 4 = 11 down to 0. col and row
            // count tiles within the view, which is how viewIndices is indexed.
            int x = -(this.cameraX & this.level.offsetX - 1) + 176;

            for (int col = 176 >> this.level.shiftX; col >= 0; --col) {
                if (this.level.level.repeatX[layer] || col >= 0 && col < this.level.level.widths[layer]) {
                    int y = -(this.cameraY & this.level.offsetY - 1) + 208;

                    for (int row = 208 >> this.level.shiftY; row >= 0; --row) {
                        if ((this.level.level.repeatY[layer] || row >= 0 && row < this.level.level.heights[layer]) && this.level.level.viewIndices[layer][col][row] > -1) {
                            if (this.level.level.viewIndices[layer][col][row] < this.level.level.images.length) {
                                if (this.level.level.images[this.level.level.viewIndices[layer][col][row]] != null) {
                                    this.levelGraphics.drawImage(this.level.level.images[this.level.level.viewIndices[layer][col][row]], x, y, 20);
                                }
                            } else {
                                System.out.println("Please output the map data with index id.");
                            }
                        }

                        y -= this.level.offsetY;
                    }
                }

                x -= this.level.offsetX;
            }
        } else if (this.cameraX == this.lastMapX) {
            if (this.cameraY > this.lastMapY) {
                this.levelGraphics.drawImage(this.mapImage, 0, this.lastMapY - this.cameraY, 20);
                int y = -(this.cameraY & this.level.offsetY - 1) + 208;
                int lastRow = 208 >> this.level.shiftY;

                for (int row = lastRow; row >= lastRow - 2; --row) {
                    int x = -(this.cameraX & this.level.offsetX - 1) + 176;

                    for (int col = 176 >> this.level.shiftX; col >= 0; --col) {
                        if ((this.level.level.repeatX[layer] && this.level.level.repeatY[layer] || col >= 0 && col < this.level.level.widths[layer] && row >= 0 && row < this.level.level.heights[layer]) && this.level.level.viewIndices[layer][col][row] > -1) {
                            if (this.level.level.viewIndices[layer][col][row] < this.level.level.images.length) {
                                if (this.level.level.images[this.level.level.viewIndices[layer][col][row]] != null) {
                                    this.levelGraphics.drawImage(this.level.level.images[this.level.level.viewIndices[layer][col][row]], x, y, 20);
                                }
                            } else {
                                System.out.println("Please output the map data with index id.");
                            }
                        }

                        x -= this.level.offsetX;
                    }

                    y -= this.level.offsetY;
                }
            } else {
                this.levelGraphics.drawImage(this.mapImage, 0, this.lastMapY - this.cameraY, 20);
                // Moving up puts the new rows at the top. Drawing starts from row 2, two tile
                // heights below the top edge, and works up to row 0.
                int y = -(this.cameraY & this.level.offsetY - 1) + (this.level.offsetY << 1);
                int firstRow = 2;

                for (int row = firstRow; row >= firstRow - 2; --row) {
                    int x = -(this.cameraX & this.level.offsetX - 1) + 176;

                    for (int col = 176 >> this.level.shiftX; col >= 0; --col) {
                        if ((this.level.level.repeatX[layer] && this.level.level.repeatY[layer] || col >= 0 && col < this.level.level.widths[layer] && row >= 0 && row < this.level.level.heights[layer]) && this.level.level.viewIndices[layer][col][row] > -1) {
                            if (this.level.level.viewIndices[layer][col][row] < this.level.level.images.length) {
                                if (this.level.level.images[this.level.level.viewIndices[layer][col][row]] != null) {
                                    this.levelGraphics.drawImage(this.level.level.images[this.level.level.viewIndices[layer][col][row]], x, y, 20);
                                }
                            } else {
                                System.out.println("Please output the map data with index id.");
                            }
                        }

                        x -= this.level.offsetX;
                    }

                    y -= this.level.offsetY;
                }
            }
        } else if (this.cameraX > this.lastMapX) {
            this.levelGraphics.drawImage(this.mapImage, this.lastMapX - this.cameraX, 0, 20);
            int x = -(this.cameraX & this.level.offsetX - 1) + 176;
            int lastCol = 176 >> this.level.shiftX;

            for (int col = lastCol; col >= lastCol - 2; --col) {
                int y = -(this.cameraY & this.level.offsetY - 1) + 208;

                for (int row = 208 >> this.level.shiftY; row >= 0; --row) {
                    if ((this.level.level.repeatX[layer] && this.level.level.repeatY[layer] || col >= 0 && col < this.level.level.widths[layer] && row >= 0 && row < this.level.level.heights[layer]) && this.level.level.viewIndices[layer][col][row] > -1) {
                        if (this.level.level.viewIndices[layer][col][row] < this.level.level.images.length) {
                            if (this.level.level.images[this.level.level.viewIndices[layer][col][row]] != null) {
                                this.levelGraphics.drawImage(this.level.level.images[this.level.level.viewIndices[layer][col][row]], x, y, 20);
                            }
                        } else {
                            System.out.println("Please output the map data with index id.");
                        }
                    }

                    y -= this.level.offsetY;
                }

                x -= this.level.offsetX;
            }
        } else {
            this.levelGraphics.drawImage(this.mapImage, this.lastMapX - this.cameraX, 0, 20);
            int x = -(this.cameraX & this.level.offsetX - 1) + (this.level.offsetX << 1);
            int firstCol = 2;

            for (int col = firstCol; col >= firstCol - 2; --col) {
                int y = -(this.cameraY & this.level.offsetY - 1) + 208;

                for (int row = 208 >> this.level.shiftY; row >= 0; --row) {
                    if (col >= 0 && col < this.level.level.widths[layer] && row >= 0 && row < this.level.level.heights[layer] && (this.level.level.repeatX[layer] && this.level.level.repeatY[layer] || col >= 0 && col < this.level.level.widths[layer] && row >= 0 && row < this.level.level.heights[layer]) && this.level.level.viewIndices[layer][col][row] > -1) {
                        if (this.level.level.viewIndices[layer][col][row] < this.level.level.images.length) {
                            if (this.level.level.images[this.level.level.viewIndices[layer][col][row]] != null) {
                                this.levelGraphics.drawImage(this.level.level.images[this.level.level.viewIndices[layer][col][row]], x, y, 20);
                            }
                        } else {
                            System.out.println("Please output the map data with index id.");
                        }
                    }

                    y -= this.level.offsetY;
                }

                x -= this.level.offsetX;
            }
        }

        // mapImage now holds the finished frame, which the next call shifts.
        this.mapGraphics.drawImage(this.levelImage, 0, 0, 20);
        this.lastMapX = this.cameraX;
        this.lastMapY = this.cameraY;
    }

    /**
     * Redraws the level into levelImage every frame, then draws the HUD over it: head icon and
     * lives, weapon icon and health, and hp - 1 hearts. Effects in the 20 worker slots are drawn
     * over everything, offset by the camera.
     */
    public void paintGame(Graphics graphics) {
        this.drawLevel();
        if (this.levelImage != null) {
            graphics.drawImage(this.levelImage, 0, 0, 20);
        }

        if (this.headIcon != null) {
            this.drawIcon(this.headIcon, graphics, 5, 5);
        }

        graphics.setColor(16711680);
        // Lives are shown with a leading 0, so 3 reads 03.
        graphics.drawString("0" + this.lives, 5, 22, 20);
        if (this.propIcon != null) {
            this.drawIcon(this.propIcon, graphics, 136, 5);
        }

        graphics.drawString("" + this.health, 158, 3, 20);
        // hp - 1 hearts are drawn 14 px apart, so hp 5 draws 4 hearts at x 25, 39, 53
        // and 67.
        if (this.level.sprites[this.level.startIndex].hp - 1 >= 0) {
            for (int i = 0; i < this.level.sprites[this.level.startIndex].hp - 1; ++i) {
                this.drawIcon(this.heartIcon, graphics, 25 + i * 14, 8);
            }
        }

        for (int i = 0; i < 20; ++i) {
            if (this.level.workers[i].mode != 0) {
                this.level.workers[i].draw(graphics, this.cameraX, this.cameraY);
            }
        }

        // The clip limits arrowImage to its top-left 16x16 cell, and it stays set after this
        // method returns.
        graphics.setClip(16, 190, 16, 16);
        graphics.drawImage(this.app.arrowImage, 16, 190, 20);
    }

    /**
     * Turns a pressed key into keyFlags bits or an action. Keys 4 and 6 set their movement bits
     * only outside the aiming stance, and key 5 jumps and ends aiming. Key 10 selects entry 1 of
     * the main menu and asks for screen -4. Key 11 arms the special weapon 62 for one shot while
     * health is above 0, keeping the current weapon in savedItem.
     */
    private void keyDown(int key) {
        switch (key) {
            case 1:
                this.keyFlags |= 9;
                break;
            case 2:
                // A door touched this tick whose slot (1 to 4) is not yet taken is entered. The
                // slot is marked, hp is kept in savedHp, and the effect's label and targetId
                // become the next level. A door whose slot is already taken falls through to the
                // aiming code.
                if (this.doorPending && this.doorIndex > -1 && this.level.effects[this.doorIndex].doorSlot > 0 && this.levelsCompleted[this.level.effects[this.doorIndex].doorSlot - 1] == 0) {
                    this.savedHp = this.level.sprites[this.level.startIndex].hp;
                    this.levelsCompleted[this.level.effects[this.doorIndex].doorSlot - 1] = 1;
                    this.doorPending = false;
                    this.levelName = this.level.effects[this.doorIndex].label;
                    entryId = this.level.effects[this.doorIndex].targetId;
                    this.targetState = 40;
                    break;
                }

                // Otherwise key 2 sets the aiming stance while standing (state 2), and keyUp clears
                // it. While it is set, keys 4 and 6 leave bits 8 and 2 alone and shots go upward.
                if (this.level.sprites[this.level.startIndex].state == 2) {
                    playerState.aimingUp = true;
                    this.level.sprites[this.level.startIndex].startAnim(15);
                }
                break;
            case 4:
                if (!playerState.aimingUp) {
                    this.keyFlags |= 8;
                }
                break;
            case 5:
                playerState.aimingUp = false;
                this.keyFlags |= 1;
                break;
            case 6:
                if (!playerState.aimingUp) {
                    this.keyFlags |= 2;
                }
                break;
            case 7:
                this.keyFlags |= 3;
                break;
            case 8:
                this.keyFlags |= 4;
                break;
            case 10:
                GameCanvas.mainMenu.selectedIndex = 1;
                this.targetState = -4;
                break;
            case 11:
                // When 62 is already held, the key does nothing, so savedItem keeps the weapon
                // from before.
                if (this.level.sprites[this.level.startIndex].linkedId != 62 && this.health > 0) {
                    this.savedItem = this.level.sprites[this.level.startIndex].linkedId;
                    this.level.sprites[this.level.startIndex].setLinked((short) 62);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Clears what keyDown set. Releasing 4 or 6 clears nothing while aiming, so a movement bit set
     * before the stance began stays set.
     */
    private void keyUp(int key) {
        switch (key) {
            case 1:
                this.keyFlags &= ~9;
                break;
            case 2:
                playerState.aimingUp = false;
                break;
            case 4:
                if (!playerState.aimingUp) {
                    this.keyFlags &= ~8;
                }
                break;
            case 5:
                this.keyFlags &= ~1;
                break;
            case 6:
                if (!playerState.aimingUp) {
                    this.keyFlags &= ~2;
                }
                break;
            case 7:
                this.keyFlags &= ~3;
                break;
            case 8:
                this.keyFlags &= ~4;
                break;
            default:
                break;
        }

    }

    /**
     * Starts the 17-tick respawn fade. Held keys are dropped and kills since the last load are
     * discarded. entryId 0 keeps loadLevel on the current levelName instead of LV1_1.
     */
    private void enterRespawn() {
        this.keyFlags = 0;
        this.clearPendingKills();
        entryId = 0;
        this.fadeTimer = 17;
    }

    /**
     * Counts fadeTimer down from 17. At 8, nine ticks in, the view is fully black: the player is
     * reset (state 2, hp 5, health 10, no spread, no ammo, start facing), the level is reloaded,
     * and the camera and tiles are rebuilt. At 0 it returns to play.
     */
    private void updateRespawn() {
        if (this.fadeTimer > 0) {
            --this.fadeTimer;
            if (this.fadeTimer == 8) {
                EventQueue.reset();
                this.spreadShot = false;
                this.health = 10;
                this.keyFlags = 0;
                playerState.aimingUp = false;
                playerState.hurtTimer = 0;
                playerState.jumpFlags = 0;
                playerState.airborne = false;
                this.level.sprites[this.level.startIndex].state = 2;
                this.level.sprites[this.level.startIndex].hp = 5;
                this.setEntityState(this.level.startIndex, this.level.sprites[this.level.startIndex].defaultAnim);
                this.level.sprites[this.level.startIndex].facing = this.level.sprites[this.level.startIndex].startFacing;
                playerState.ammo = 0;
                this.loadLevel();
                this.lastPlayerX = this.level.sprites[this.level.startIndex].prevX = this.level.sprites[this.level.startIndex].posX;
                this.lastPlayerY = this.level.sprites[this.level.startIndex].prevY = this.level.sprites[this.level.startIndex].posY;
                this.resetCamera();

                for (int layer = 0; layer < this.level.layerCount; ++layer) {
                    this.level.setTile(layer, this.cameraX, this.cameraY);
                    this.level.setLayerFlags(layer, true, false);
                }

                this.drawLevel();
            }
        } else {
            this.level.sprites[this.level.startIndex].state = 2;
            this.targetState = 41;
        }

    }

    /**
     * Closes black bars from the top and bottom, then opens them. Above 8 each bar is 26 * (17 -
     * fadeTimer) high, so at 9 both are 208 and cover the view. At 8 the view is filled and the
     * level is not painted while it reloads. Below 8 the bars shrink as 26 * fadeTimer.
     */
    private void paintRespawn(Graphics graphics) {
        if (this.fadeTimer != 8) {
            this.paintGame(graphics);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        if (this.fadeTimer > 8) {
            graphics.fillRect(0, 0, 176, 26 * (17 - this.fadeTimer));
            graphics.fillRect(0, 208 - 26 * (17 - this.fadeTimer), 176, 26 * (17 - this.fadeTimer));
        } else if (this.fadeTimer < 8) {
            graphics.fillRect(0, 0, 176, 26 * this.fadeTimer);
            graphics.fillRect(0, 208 - 26 * this.fadeTimer, 176, 26 * this.fadeTimer);
        } else {
            graphics.fillRect(0, 0, 176, 208);
        }

    }

    private void onRespawnKeyPressed(int key) {
    }

    private void onRespawnKeyReleased(int key) {
    }

    /**
     * Picks the fade length. A normal load gets 9 ticks, so updateLoading loads on its first tick.
     * A warp, or a load of LV3_1, gets 17 ticks and also stops the music.
     */
    private void enterLoading() {
        this.keyFlags = 0;
        this.doorPending = false;
        if (!this.warping && (this.levelName == null || !this.levelName.equals("LV3_1"))) {
            this.fadeTimer = 9;
        } else {
            this.fadeTimer = 17;
            if (this.app.musicOn) {
                GameCanvas.music.stop();
                GameCanvas.music.rewind();
                this.app.musicState = 0;
            }
        }

    }

    /**
     * Loads the level once fadeTimer reaches 8, after paintLoading has shown the loading text. It
     * then builds the sprite buckets, applies any saved game, moves pending kills into the
     * tallies, resets the camera and tiles, and starts the banner for a new level number. A normal
     * load goes straight to the tally (for a new level past the first) or to play. A warp keeps
     * counting to 0 and then plays.
     */
    private void updateLoading() {
        if (this.loadingShown) {
            if (this.fadeTimer > 0) {
                --this.fadeTimer;
            }

            if (this.fadeTimer == 0) {
                this.targetState = 41;
                return;
            }

            // Only the tick at 8 loads; ticks 16 to 9 of a warp just wait.
            if (this.fadeTimer != 8) {
                return;
            }

            EventQueue.reset();
            // The save's header picks the level, and playerState is dropped so it is rebuilt for
            // the new player sprite.
            if (GameCanvas.loadRequested) {
                playerState = null;
                this.loadGame(1);
            }

            this.loadLevel();
            this.visibleIds = new int[this.level.layerCount][][];

            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.visibleIds[layer] = new int[this.level.heights[layer]][this.level.count + 40];
            }

            this.visibleCounts = new int[this.level.layerCount][];

            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.visibleCounts[layer] = new int[this.level.heights[layer]];
            }

            if (playerState == null) {
                playerState = new PlayerStats(this.level.sprites[this.level.startIndex]);
            }

            // Mode 2 needs the loaded sprites, so the rest of the save is read only after
            // loadLevel. loadRequested is then cleared so later loads start fresh.
            if (GameCanvas.loadRequested) {
                this.level.sprites[this.level.startIndex].state = 2;
                this.loadGame(2);
                GameCanvas.loadRequested = false;
            }

            this.addPendingKills();
            this.clearPendingKills();
            this.lastPlayerX = this.level.sprites[this.level.startIndex].prevX = this.level.sprites[this.level.startIndex].posX;
            this.lastPlayerY = this.level.sprites[this.level.startIndex].prevY = this.level.sprites[this.level.startIndex].posY;
            this.resetCamera();

            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.level.setTile(layer, this.cameraX, this.cameraY);
                this.level.setLayerFlags(layer, true, false);
            }

            // A level number different from the one shown starts the banner from x -20 and
            // restarts tallyTimer.
            if (this.currentLevel != this.level.levelNumber) {
                this.showBanner = true;
                this.currentLevel = this.level.levelNumber;
                this.bannerX = -20;
                this.tallyTimer = 0;
                if (this.levelName.equals("LV2_5")) {
                    this.currentLevel = 3;
                }
            }

            if (this.savedHp > 0) {
                this.level.sprites[this.level.startIndex].hp = this.savedHp;
            }

            if (!this.warping) {
                if (this.showBanner && this.currentLevel != 0 && !this.levelName.equals("LV2_5")) {
                    this.targetState = 46;
                } else {
                    this.targetState = 41;
                }
            } else {
                this.keyFlags = 0;
                playerState.hurtTimer = 0;
                playerState.jumpFlags = 0;
                playerState.airborne = false;
                // Zeroing playerState.lives stops the player's automatic fire in updateSpawns,
                // which needs it above 0 outside state 4.
                playerState.lives = 0;
                this.setEntityState(this.level.startIndex, (byte) 2);
            }
        }
    }

    /**
     * The first call only draws the loading text, centred at x 88 with its bottom at 120 (anchor
     * 33 is HCENTER | BOTTOM). Later calls draw the level behind the fade, except for LV2_1, LV3_1
     * and LV4_1, and except during a warp's load tick or while its banner shows. During a warp the
     * view is then filled with the current colour.
     */
    private void paintLoading(Graphics graphics) {
        if (!this.loadingShown) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            DrawUtil.drawOutlinedText(graphics, Texts.loadingText, 88, 120, 16711680, 16777215, 33);
            this.loadingShown = true;
        } else {
            if ((!this.warping || this.fadeTimer != 8 && !this.showBanner) && !this.levelName.equals("LV2_1") && !this.levelName.equals("LV3_1") && !this.levelName.equals("LV4_1")) {
                this.drawLevel();
                this.paintGame(graphics);
            }

            if (this.warping) {
                graphics.fillRect(0, 0, 176, 208);
            }
        }

    }

    private void onLoadingKeyPressed(int key) {
    }

    private void onLoadingKeyReleased(int key) {
    }

    private void enterFinish() {
        this.fadeTimer = 0;
        if (this.app.musicOn) {
            GameCanvas.music.stop();
            GameCanvas.music.rewind();
            this.app.musicState = 0;
        }

    }

    /**
     * Counts a positive fadeTimer down and moves to exit when it reaches 0. While fadeTimer is 0
     * it waits.
     */
    private void updateFinish() {
        if (this.fadeTimer > 0) {
            --this.fadeTimer;
            if (this.fadeTimer == 0) {
                this.targetState = 45;
            }
        }

    }

    private void paintFinish(Graphics graphics) {
    }

    private void onFinishKeyPressed(int key) {
    }

    private void onFinishKeyReleased(int key) {
    }

    /**
     * Resets the four tallies once they have been added to score.
     */
    private void clearKillTallies() {
        this.killsTier4 = 0;
        this.killsTier3 = 0;
        this.killsTier2 = 0;
        this.killsTier1 = 0;
    }

    /**
     * Moves kills made since the last load into the tallies. updateLoading calls it right after a
     * load and then clears the pending counts.
     */
    private void addPendingKills() {
        this.killsTier1 += this.pendingTier1;
        this.killsTier2 += this.pendingTier2;
        this.killsTier3 += this.pendingTier3;
        this.killsTier4 += this.pendingTier4;
    }

    private void clearPendingKills() {
        this.pendingTier4 = 0;
        this.pendingTier3 = 0;
        this.pendingTier2 = 0;
        this.pendingTier1 = 0;
    }

    /**
     * Starts a 9-tick closing fade and stops the music.
     */
    private void enterGameOver() {
        this.fadeTimer = 9;
        if (this.app.musicOn) {
            GameCanvas.music.stop();
            GameCanvas.music.rewind();
            this.app.musicState = 0;
        }

    }

    private void updateGameOver() {
        if (this.fadeTimer > 0) {
            --this.fadeTimer;
            if (this.fadeTimer == 0) {
                this.targetState = 45;
            }
        }

    }

    /**
     * The bars grow from the top and bottom by 26 px a tick as fadeTimer falls: 0 high at 9 and
     * 208 each at 1, so the view is covered before the exit.
     */
    private void paintGameOver(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 26 * (9 - this.fadeTimer));
        graphics.fillRect(0, 208 - 26 * (9 - this.fadeTimer), 176, 26 * (9 - this.fadeTimer));
    }

    private void onGameOverKeyPressed(int key) {
    }

    private void onGameOverKeyReleased(int key) {
    }

    private void enterExit() {
    }

    /**
     * Ends the game session and asks for screen -4 on every tick. tickState returns the request
     * and keeps the state at 45.
     */
    private void updateExit() {
        GameCanvas.gameStarted = false;
        this.targetState = -4;
    }

    private void paintExit(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    private void onExitKeyPressed(int key) {
    }

    private void onExitKeyReleased(int key) {
    }

    /**
     * Creates the loader on first use and loads levelName, falling back to LV1_1 when entryId is
     * -1 (a fresh game). loadRequested is passed on to the loader. layerOrder is rebuilt because
     * the layer count can differ from level to level.
     */
    public void loadLevel() {
        if (this.level == null) {
            this.level = new LevelLoader();
        }

        if (entryId == -1) {
            this.levelName = "LV1_1";
        }

        this.level.load(this.levelName, GameCanvas.loadRequested);
        this.layerOrder = new int[this.level.layerCount];

        for (int i = 0; i < this.level.layerCount; ++i) {
            this.layerOrder[i] = i;
        }

    }

    /**
     * Runs the own update of each live sprite in the buckets, then updates the 20 effect workers
     * that are in modes 1 and 2.
     */
    public void updateEntities() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                for (int k = 0; k < this.visibleCounts[layer][row]; ++k) {
                    int id = this.visibleIds[layer][row][k];
                    if (this.level.sprites[id].state > 0) {
                        this.level.sprites[id].update();
                        if (id == this.level.startIndex) {
                            // After its own update, the player sinks at most 1 px if there is room
                            // below.
                            int push = this.level.computeClearance(this.level.sprites[this.level.startIndex].computeBoxes(0), 2, 1);
                            this.level.sprites[this.level.startIndex].posY += push;
                            // The clearance ahead in the facing direction is at most 1. A zero or
                            // negative result is applied against the facing, which backs the
                            // player out of an overlap by that amount.
                            int side = this.level.computeClearance(this.level.sprites[this.level.startIndex].computeBoxes(0), this.level.sprites[this.level.startIndex].facing, 1);
                            if (side <= 0) {
                                if (this.level.sprites[this.level.startIndex].facing == 1) {
                                    this.level.sprites[this.level.startIndex].posX += side;
                                } else if (this.level.sprites[this.level.startIndex].facing == 3) {
                                    this.level.sprites[this.level.startIndex].posX -= side;
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 20; ++i) {
            if (this.level.workers[i].mode == 1 || this.level.workers[i].mode == 2) {
                this.level.workers[i].update();
            }
        }

    }

    /**
     * Applies gravity to each bucketed sprite that has visible set. speed grows by 6 a tick up to
     * 30, and the sprite moves by as much of it as computeClearance allows: down for positive
     * speed, up for negative. Every bucketed sprite then records prevX and prevY, which
     * handleContact compares.
     */
    public void applyGravity() {
        // prevSpeed keeps the player's speed from before this tick's gravity. handleContact uses
        // it to step the player's bottom back.
        this.level.sprites[this.level.startIndex].prevSpeed = this.level.sprites[this.level.startIndex].speed;

        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                for (int k = 0; k < this.visibleCounts[layer][row]; ++k) {
                    int id = this.visibleIds[layer][row][k];
                    int blocked = 0;
                    if (this.level.sprites[id].visible) {
                        this.level.sprites[id].speed += 6;
                        if (this.level.sprites[id].speed > 30) {
                            this.level.sprites[id].speed = 30;
                        }

                        if (this.level.sprites[id].speed > 0) {
                            int moved = this.level.computeClearance(this.level.sprites[id].computeBoxes(0), 2, this.level.sprites[id].speed);
                            this.level.sprites[id].posY += moved;
                            if (moved < this.level.sprites[id].speed) {
                                blocked = 1;
                            }
                        } else if (this.level.sprites[id].speed < 0) {
                            int moved = this.level.computeClearance(this.level.sprites[id].computeBoxes(0), 0, -this.level.sprites[id].speed);
                            this.level.sprites[id].posY -= moved;
                            // posY is the sprite's bottom, so posY - height is its top. The
                            // player's top is held at the camera's top edge.
                            if (id == this.level.startIndex && this.level.sprites[id].posY - this.level.sprites[id].getHeight() <= this.cameraY) {
                                this.level.sprites[id].posY = this.cameraY + this.level.sprites[id].getHeight();
                                System.out.println("1");
                                blocked = 1;
                            }

                            if (moved < -this.level.sprites[id].speed) {
                                blocked = 1;
                            }
                        }

                        // Blocked while falling means landed: speed stops, and a player marked
                        // airborne leaves its jump state. Blocked while rising flips
                        // speed so the sprite falls back at the same rate.
                        if (blocked != 0) {
                            if (this.level.sprites[id].speed > 0) {
                                this.level.sprites[id].speed = 0;
                                if (id == this.level.startIndex && playerState.airborne && (this.level.sprites[this.level.startIndex].state == 2 || this.level.sprites[this.level.startIndex].state == 3)) {
                                    playerState.jumpFlags = 0;
                                    playerState.airborne = false;
                                    this.setEntityState(id, (byte) 2);
                                }
                            } else {
                                this.level.sprites[id].speed = (byte) -this.level.sprites[id].speed;
                                this.level.sprites[id].tick = (short) (byte) (this.level.sprites[this.level.startIndex].frameCount - this.level.sprites[this.level.startIndex].tick);
                            }
                        }
                    }

                    this.level.sprites[id].prevX = this.level.sprites[id].posX;
                    this.level.sprites[id].prevY = this.level.sprites[id].posY;
                }
            }
        }

    }

    /**
     * Places the camera on the player after a load or respawn and resets scrolling. With posX 300,
     * facing right gives cameraX 300 - 58 = 242 and facing left gives 300 - 117 = 183. posY 100
     * gives 100 - 156 = -56, which is clamped to 0. It then rescans the sprite window around the
     * player.
     */
    public void resetCamera() {
        this.followX = 117;
        this.followY = 156;
        this.followXFacingRight = 58;
        this.topMargin = 52;
        // maxCameraX is map width minus the 176-px view; for example, 100 columns of 16 px give
        // 1600 - 176 = 1424. mapRows is the map's row count for the vertical bound.
        this.maxCameraX = (this.level.mapColumns << this.level.shiftX) - 176;
        this.maxCameraY = (this.level.mapRows << this.level.shiftY) - 208;
        this.minCameraX = 0;
        this.minCameraY = 0;
        if (this.level.sprites[this.level.startIndex].facing == 1) {
            startCameraX = Math.max(this.minCameraX, Math.min(this.level.sprites[this.level.startIndex].posX - this.followXFacingRight, this.maxCameraX));
        } else {
            startCameraX = Math.max(this.minCameraX, Math.min(this.level.sprites[this.level.startIndex].posX - this.followX, this.maxCameraX));
        }

        startCameraY = Math.max(this.minCameraY, Math.min(this.level.sprites[this.level.startIndex].posY - this.followY, this.maxCameraY));
        this.cameraX = startCameraX;
        this.cameraY = startCameraY;
        this.viewRect[0] = this.cameraX;
        this.viewRect[1] = this.cameraY;
        this.scrollFlags = 0;
        this.updateVisibleRange();
        this.cameraLocked = false;
    }

    /**
     * Moves the camera with the player, eases the player toward the follow anchors by scrolling,
     * refreshes the tile windows when anything moved, and shifts the sprite window in the
     * direction of travel. lastPlayerX and lastPlayerY are updated last, so every test here
     * compares with the previous tick.
     */
    public void updateCamera() {
        int changed = 0;
        int oldCameraX = this.cameraX;
        // The camera first moves by the player's x change since the last tick, clamped to the
        // bounds, so the player keeps its screen x.
        this.cameraX = Math.min(Math.max(this.minCameraX, this.cameraX + this.level.sprites[this.level.startIndex].posX - this.lastPlayerX), this.maxCameraX);
        // The y change is applied only while posY is 69 or less. Further down, the camera keeps
        // its y and the scroll code below does the vertical following.
        this.cameraY = Math.min(Math.max(this.minCameraY, this.level.sprites[this.level.startIndex].posY > 69 ? this.cameraY : this.cameraY + this.level.sprites[this.level.startIndex].posY - this.lastPlayerY), this.maxCameraY);
        int anchorX;
        // Facing right (facing 1), the anchor at 58 px leaves 118 px of view ahead. Facing left,
        // the anchor at 117 leaves 117 px ahead on the left.
        if (this.level.sprites[this.level.startIndex].facing == 1) {
            anchorX = this.cameraX + this.followXFacingRight;
        } else {
            anchorX = this.cameraX + this.followX;
        }

        // scroll flags: 1 up, 2 right, 4 down, 8 left
        if (this.level.sprites[this.level.startIndex].posX > anchorX) {
            if (this.cameraX < this.maxCameraX) {
                // A scroll just starting in this direction begins at scrollSpeed; a continuing
                // scroll keeps its decaying speed.
                if ((this.scrollFlags & 2) == 0) {
                    this.scrollSpeedX = this.scrollSpeed;
                }

                this.scrollFlags = this.scrollFlags & ~8 | 2;
            }
        } else if (this.level.sprites[this.level.startIndex].posX < anchorX && this.cameraX > this.minCameraX) {
            if ((this.scrollFlags & 8) == 0) {
                this.scrollSpeedX = this.scrollSpeed;
            }

            this.scrollFlags = this.scrollFlags & ~2 | 8;
        }

        // Any downward motion of the player starts or continues a downward scroll, unless the
        // camera is already at its bottom bound.
        if (this.lastPlayerY < this.level.sprites[this.level.startIndex].posY) {
            if (this.cameraY < this.maxCameraY) {
                if ((this.scrollFlags & 4) != 4) {
                    this.scrollSpeedY = this.scrollSpeed;
                }

                this.scrollFlags = this.scrollFlags & ~1 | 4;
            } else {
                this.scrollFlags &= ~4;
            }
        } else if (this.level.sprites[this.level.startIndex].posY < this.cameraY + this.topMargin && this.cameraY > this.minCameraY) {
            // An upward scroll that reverses a downward one starts at half speed; otherwise it
            // starts at 2.
            if ((this.scrollFlags & 4) == 4) {
                this.scrollSpeedY = this.scrollSpeed >> 1;
            } else {
                this.scrollSpeedY = 2;
            }

            this.scrollFlags = this.scrollFlags & ~4 | 1;
        } else {
            this.scrollFlags &= ~5;
        }

        // Any scroll or player motion marks the tile windows and the sprite window for refresh
        // below.
        if (this.scrollFlags != 0 || this.level.sprites[this.level.startIndex].posX != this.lastPlayerX || this.level.sprites[this.level.startIndex].posY != this.lastPlayerY) {
            changed = 1;
        }

        // A right scroll that would pass the anchor is pulled back so the player sits exactly on
        // it. With anchor 58, cameraX 100 and posX 165, cameraX becomes 112 and target is 158 + 12
        // = 170. Since 165 <= 170, cameraX drops by 5 to 107, and 107 + 58 = 165.
        if ((this.scrollFlags & 2) == 2) {
            this.cameraX += this.scrollSpeedX;
            int target = anchorX + this.scrollSpeedX;
            if (this.level.sprites[this.level.startIndex].posX <= target) {
                this.cameraX -= target - this.level.sprites[this.level.startIndex].posX;
                this.scrollFlags &= ~2;
            }

            if (this.cameraX >= this.maxCameraX) {
                this.cameraX = this.maxCameraX;
                this.scrollFlags &= ~2;
            }

            if (this.scrollSpeedX > 2) {
                this.scrollSpeedX = Math.max(this.scrollSpeedX - 2, 2);
            }
        } else if ((this.scrollFlags & 8) == 8) {
            this.cameraX -= this.scrollSpeedX;
            int target = anchorX - this.scrollSpeedX;
            if (this.level.sprites[this.level.startIndex].posX >= target) {
                this.cameraX += this.level.sprites[this.level.startIndex].posX - target;
                this.scrollFlags &= ~8;
            }

            if (this.cameraX <= this.minCameraX) {
                this.cameraX = this.minCameraX;
                this.scrollFlags &= ~8;
            }

            if (this.scrollSpeedX > 2) {
                this.scrollSpeedX = Math.max(this.scrollSpeedX - 2, 2);
            }
        }

        // An upward scroll stops once the player is at least topMargin below the top or the camera
        // is at its bound. It never lifts the camera above posY - followY.
        if ((this.scrollFlags & 1) == 1) {
            if (this.level.sprites[this.level.startIndex].posY < this.cameraY + this.topMargin && this.cameraY > this.minCameraY) {
                this.cameraY = Math.max(Math.max(this.cameraY - this.scrollSpeedY, this.level.sprites[this.level.startIndex].posY - this.followY), this.minCameraY);
                if (this.scrollSpeedY > 2) {
                    this.scrollSpeedY = Math.max(this.scrollSpeedY - 2, 2);
                }
            } else {
                this.scrollFlags &= ~1;
            }
        } else if ((this.scrollFlags & 4) == 4) {
            // A downward scroll runs while the player is more than followY below the top. It stops
            // short of bringing the player closer than topMargin to the top.
            if (this.level.sprites[this.level.startIndex].posY > this.cameraY + this.followY && this.cameraY < this.maxCameraY) {
                this.cameraY = Math.min(Math.min(this.cameraY + this.scrollSpeedY, this.level.sprites[this.level.startIndex].posY - this.topMargin), this.maxCameraY);
                if (this.scrollSpeedY > 2) {
                    this.scrollSpeedY = Math.max(this.scrollSpeedY - 2, 2);
                }
            } else {
                this.scrollFlags &= ~4;
            }
        }

        if (changed != 0) {
            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.level.setTile(layer, this.cameraX, this.cameraY);
            }

            // With no scroll, the player's own x motion picks the direction (2 right, 8 left) in
            // which the sprite window is shifted.
            if (!this.cameraLocked) {
                if (this.scrollFlags != 0) {
                    this.adjustVisibleRange(this.scrollFlags);
                } else if (this.lastPlayerX < this.level.sprites[this.level.startIndex].posX) {
                    this.adjustVisibleRange(2);
                } else if (this.lastPlayerX > this.level.sprites[this.level.startIndex].posX) {
                    this.adjustVisibleRange(8);
                }
            }
        }

        this.viewRect[0] = this.cameraX;
        this.viewRect[1] = this.cameraY;
        this.lastPlayerX = this.level.sprites[this.level.startIndex].posX;
        this.lastPlayerY = this.level.sprites[this.level.startIndex].posY;
    }

    /**
     * Full rescan of the sprite window, used after a camera reset. Wide levels (mapColumns >=
     * mapRows) keep sprites from focusX - 264 to focusX + 528, that is 1.5 view widths to the
     * left and 3 to the right of the 176-px view. Tall levels keep focusY ± 208, and
     * rebuildVisibleList then filters the other axis.
     */
    public void updateVisibleRange() {
        // Starts from the whole list and steps past the player's index at either end.
        this.rangeStart = 0;
        if (this.rangeStart == this.level.startIndex && this.rangeStart < this.level.count - 1) {
            ++this.rangeStart;
        }

        this.rangeEnd = this.level.count - 1;
        if (this.rangeEnd == this.level.startIndex && this.rangeEnd > 0) {
            --this.rangeEnd;
        }

        this.focusX = this.level.sprites[this.level.startIndex].posX;
        this.focusY = this.level.sprites[this.level.startIndex].posY - (this.level.sprites[this.level.startIndex].getHeight() >> 1);
        if (this.level.mapColumns >= this.level.mapRows) {
            while (this.level.sprites[this.rangeStart].posX < this.focusX - 264) {
                ++this.rangeStart;
                if (this.rangeStart == this.level.startIndex) {
                    ++this.rangeStart;
                }

                if (this.rangeStart >= this.level.count) {
                    this.rangeStart = this.level.count - 1;
                    break;
                }
            }

            // Breaking out of the labelled block keeps the end that was found. Leaving the loop
            // means no sprite was within the bound, so the end becomes 0.
            scanEnd: {
                do {
                    if (this.level.sprites[this.rangeEnd].posX <= this.focusX + 528) {
                        break scanEnd;
                    }

                    --this.rangeEnd;
                    if (this.rangeEnd == this.level.startIndex) {
                        --this.rangeEnd;
                    }
                } while (this.rangeEnd > 0);

                this.rangeEnd = 0;
            }
        } else {
            while (this.level.sprites[this.rangeStart].posY < this.focusY - 208) {
                ++this.rangeStart;
                if (this.rangeStart == this.level.startIndex) {
                    ++this.rangeStart;
                }

                if (this.rangeStart >= this.level.count) {
                    this.rangeStart = this.level.count - 1;
                    break;
                }
            }

            scanEnd: {
                do {
                    if (this.level.sprites[this.rangeEnd].posY <= this.focusY + 208) {
                        break scanEnd;
                    }

                    --this.rangeEnd;
                    if (this.rangeEnd == this.level.startIndex) {
                        --this.rangeEnd;
                    }
                } while (this.rangeEnd > 0);

                this.rangeEnd = 0;
            }
        }

        this.rebuildVisibleList();
    }

    /**
     * Shifts the sprite window a little in the direction of camera travel instead of rescanning.
     * Moving right drops sprites at the start whose centre is more than 264 px left of focusX, and
     * takes in following sprites whose left edge is before focusX + 528; moving left does the
     * reverse. Tall levels do the same on y, with 208 px on each side. A direction with no bit on
     * the level's main axis changes nothing.
     */
    public void adjustVisibleRange(int direction) {
        if (this.level.mapColumns >= this.level.mapRows) {
            if ((direction & 0xa) == 2) {
                while (this.level.sprites[this.rangeStart].posX + (this.level.sprites[this.rangeStart].getWidth() >> 1) < this.focusX - 264) {
                    ++this.rangeStart;
                    if (this.rangeStart == this.level.startIndex) {
                        ++this.rangeStart;
                    }

                    if (this.rangeStart >= this.level.count) {
                        this.rangeStart = this.level.count - 1;
                        break;
                    }
                }

                // The end grows only while another sprite follows it; reaching the last sprite
                // pins the end there.
                if (this.rangeEnd < this.level.count - 1) {
                    do {
                        if (this.level.sprites[this.rangeEnd + 1].posX - (this.level.sprites[this.rangeEnd + 1].getWidth() >> 1) >= this.focusX + 528) {
                            return;
                        }

                        ++this.rangeEnd;
                        if (this.rangeEnd == this.level.startIndex) {
                            ++this.rangeEnd;
                        }
                    } while (this.rangeEnd < this.level.count - 1);

                    this.rangeEnd = this.level.count - 1;
                }
                return;
            }

            if ((direction & 0xa) == 8) {
                scanStart: {
                    if (this.rangeStart > 0) {
                        do {
                            if (this.level.sprites[this.rangeStart - 1].posX + (this.level.sprites[this.rangeStart - 1].getWidth() >> 1) <= this.focusX - 264) {
                                break scanStart;
                            }

                            --this.rangeStart;
                            if (this.rangeStart == this.level.startIndex) {
                                --this.rangeStart;
                            }
                        } while (this.rangeStart > 0);

                        this.rangeStart = 0;
                    }
                }

                do {
                    if (this.level.sprites[this.rangeEnd].posX - (this.level.sprites[this.rangeEnd].getWidth() >> 1) <= this.focusX + 528) {
                        return;
                    }

                    --this.rangeEnd;
                    if (this.rangeEnd == this.level.startIndex) {
                        --this.rangeEnd;
                    }
                } while (this.rangeEnd > 0);

                this.rangeEnd = 0;
            }
        } else {
            if ((direction & 5) == 1) {
                scanStart: {
                    if (this.rangeStart > 0) {
                        do {
                            if (this.level.sprites[this.rangeStart - 1].posY <= this.focusY - 208) {
                                break scanStart;
                            }

                            --this.rangeStart;
                            if (this.rangeStart == this.level.startIndex) {
                                --this.rangeStart;
                            }
                        } while (this.rangeStart > 0);

                        this.rangeStart = 0;
                    }
                }

                do {
                    if (this.level.sprites[this.rangeEnd].posY - this.level.sprites[this.rangeEnd].getHeight() <= this.focusY + 208) {
                        return;
                    }

                    --this.rangeEnd;
                    if (this.rangeEnd == this.level.startIndex) {
                        --this.rangeEnd;
                    }
                } while (this.rangeEnd > 0);

                this.rangeEnd = 0;
                return;
            }

            if ((direction & 5) == 4) {
                while (this.level.sprites[this.rangeStart].posY < this.focusY - 208) {
                    ++this.rangeStart;
                    if (this.rangeStart == this.level.startIndex) {
                        ++this.rangeStart;
                    }

                    if (this.rangeStart >= this.level.count) {
                        this.rangeStart = this.level.count - 1;
                        break;
                    }
                }

                if (this.rangeEnd < this.level.count - 1) {
                    do {
                        if (this.level.sprites[this.rangeEnd + 1].posY - this.level.sprites[this.rangeEnd + 1].getHeight() >= this.focusY + 208) {
                            return;
                        }

                        ++this.rangeEnd;
                        if (this.rangeEnd == this.level.startIndex) {
                            ++this.rangeEnd;
                        }
                    } while (this.rangeEnd < this.level.count - 1);

                    this.rangeEnd = this.level.count - 1;
                }
                return;
            }
        }

    }

    /**
     * Refills the buckets each play tick. The player goes first, then each live sprite in the
     * window that passes a filter on the other axis, then each live spawn slot wherever it is.
     * Wide levels keep sprites within 208 px of focusY, and tall levels keep those between focusX
     * - 264 and focusX + 528. Buckets are chosen by each sprite's dir and flip, which the loops
     * treat as layer and row, so dir must be below layerCount and flip below that layer's height.
     */
    public void rebuildVisibleList() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                this.visibleCounts[layer][row] = 0;
            }
        }

        // The player takes slot 0 of its bucket, so it updates and draws before the others in that
        // bucket.
        if (this.level.startIndex != -1) {
            this.visibleIds[this.level.sprites[this.level.startIndex].dir][this.level.sprites[this.level.startIndex].flip][0] = this.level.startIndex;
            this.visibleCounts[this.level.sprites[this.level.startIndex].dir][this.level.sprites[this.level.startIndex].flip]++;
        }

        if (this.level.mapColumns >= this.level.mapRows) {
            for (int id = this.rangeStart; id <= this.rangeEnd; ++id) {
                if (id != this.level.startIndex && this.level.sprites[id].state > 0 && this.level.sprites[id].posY > this.focusY - 208 && this.level.sprites[id].posY - this.level.sprites[id].getHeight() < this.focusY + 208) {
                    this.visibleIds[this.level.sprites[id].dir][this.level.sprites[id].flip][this.visibleCounts[this.level.sprites[id].dir][this.level.sprites[id].flip]] = id;
                    this.visibleCounts[this.level.sprites[id].dir][this.level.sprites[id].flip]++;
                }
            }
        } else {
            for (int id = this.rangeStart; id <= this.rangeEnd; ++id) {
                if (id != this.level.startIndex && this.level.sprites[id].state > 0 && this.level.sprites[id].posX + (this.level.sprites[id].getWidth() >> 1) > this.focusX - 264 && this.level.sprites[id].posX - (this.level.sprites[id].getWidth() >> 1) < this.focusX + 528) {
                    this.visibleIds[this.level.sprites[id].dir][this.level.sprites[id].flip][this.visibleCounts[this.level.sprites[id].dir][this.level.sprites[id].flip]] = id;
                    this.visibleCounts[this.level.sprites[id].dir][this.level.sprites[id].flip]++;
                }
            }
        }

        // spawned sprites live in the 40 slots after the level's own sprites
        for (int id = this.level.count; id < this.level.count + 40; ++id) {
            if (this.level.sprites[id].state > 0) {
                this.visibleIds[this.level.sprites[id].dir][this.level.sprites[id].flip][this.visibleCounts[this.level.sprites[id].dir][this.level.sprites[id].flip]] = id;
                this.visibleCounts[this.level.sprites[id].dir][this.level.sprites[id].flip]++;
            }
        }

    }

    /**
     * Sets the state and picks the animation. facing is a direction (0 up, 1 right, 2 down, 3
     * left), and facing >> 1 adds 0 for up/right and 1 for down/left, so each state uses a pair
     * of animations. State 0 hides the sprite, and a mode-1 sprite leaving a live state leaves
     * effect 80 behind. The player's states 2 and 3 use animations 6/7 while airborne.
     */
    public void setEntityState(int id, byte newState) {
        if (newState == 0) {
            if (this.level.sprites[id].mode == 1 && this.level.sprites[id].state != 0) {
                this.spawnEffect(GameConstants.TYPE_BLAST, 16, this.level.sprites[id].posX, this.level.sprites[id].posY);
            }

            this.level.sprites[id].state = newState;
            this.level.sprites[id].startAnim(0);
            this.level.sprites[id].onScreen = false;
        } else {
            this.level.sprites[id].state = newState;
        }

        if (newState == 1) {
            this.level.sprites[id].startAnim(1);
        } else if (newState == 2) {
            if (id == this.level.startIndex) {
                if (playerState.airborne) {
                    this.level.sprites[id].startAnim(6 + (this.level.sprites[id].facing >> 1));
                } else {
                    this.level.sprites[id].startAnim(8 + (this.level.sprites[id].facing >> 1));
                }
            } else {
                this.level.sprites[id].startAnim(2 + (this.level.sprites[id].facing >> 1));
            }
        } else if (newState == 3) {
            if (id == this.level.startIndex) {
                if (playerState.airborne) {
                    this.level.sprites[id].startAnim(6 + (this.level.sprites[id].facing >> 1));
                } else {
                    this.level.sprites[id].startAnim(4 + (this.level.sprites[id].facing >> 1));
                }
            } else {
                this.level.sprites[id].startAnim(4 + (this.level.sprites[id].facing >> 1));
            }
        } else if (newState == 4) {
            // In state 4 the player changes animation only outside the aiming stance; otherwise it
            // keeps the current one.
            if (id == this.level.startIndex) {
                if (!playerState.aimingUp) {
                    this.level.sprites[id].startAnim(8 + (this.level.sprites[id].facing >> 1));
                }
            } else if (this.level.sprites[id].typeId != this.level.sprites[this.level.startIndex].linkedId && this.level.sprites[id].mode != 7) {
                // Other sprites in state 4 take animation 8/9 unless they have the player's weapon
                // type or are mode 7, like spawnBullet's shots. Those of the player's weapon type
                // take 21 while the player aims up, and the rest take 19/20.
                this.level.sprites[id].startAnim(8 + (this.level.sprites[id].facing >> 1));
            } else if (this.level.sprites[id].typeId == this.level.sprites[this.level.startIndex].linkedId && playerState.aimingUp) {
                this.level.sprites[id].startAnim(21);
            } else {
                this.level.sprites[id].startAnim(19 + (this.level.sprites[id].facing >> 1));
            }
        } else if (newState == 5) {
            this.level.sprites[id].startAnim(16);
        }

    }

    /**
     * hurtTimer counts down the invulnerable ticks set after a hit. targetState is only read at
     * the next updateState, so the rest of this tick still runs after a death.
     */
    public void updatePlayer() {
        if (playerState.hurtTimer > 0) {
            --playerState.hurtTimer;
        }

        // The player dies when it is below y 220 with its body no longer overlapping the view, or
        // when its state is 0, which applyDamage sets at hp 0. A remaining life buys a respawn;
        // with none left, the game is over.
        if (this.level.sprites[this.level.startIndex].posY > 220 && DrawUtil.collides(this.level.sprites[this.level.startIndex].computeBoxes(0), this.viewRect) == 0 || this.level.sprites[this.level.startIndex].state == 0) {
            if (this.lives > 0) {
                --this.lives;
                this.targetState = 42;
            } else {
                this.targetState = 44;
            }
        }

        // Input runs before triggers, so a door or warp touched after this tick's move is seen in
        // the same tick.
        this.updatePlayerInput();
        this.updateTriggers();
        // Each hit on an enemy sets timer to 50, so the player's ammo is cleared 50 ticks after
        // the last such hit.
        if (playerState.timer > 0) {
            --playerState.timer;
            if (playerState.timer == 0) {
                playerState.ammo = 0;
            }
        }

        // Riding is forgotten every tick. handleContact sets lastFrame again later in the same
        // tick if the player still stands on something.
        this.level.sprites[this.level.startIndex].lastFrame = -1;
    }

    public void updatePlayerInput() {
        // With no direction or jump bits held and not in the aiming stance, a walking, standing or
        // riding player returns to state 2.
        if ((this.keyFlags & 0xf) == 0 && !playerState.aimingUp && (this.level.sprites[this.level.startIndex].state == 3 || this.level.sprites[this.level.startIndex].state == 2 || this.level.sprites[this.level.startIndex].lastFrame > 0)) {
            this.setEntityState(this.level.startIndex, (byte) 2);
        }

        // A jump needs jump held without bit 4, a grounded player that is still vertically (or
        // riding), and the walking or standing state.
        if ((this.keyFlags & 5) == 1 && !playerState.airborne && (this.lastPlayerY == this.level.sprites[this.level.startIndex].posY || this.level.sprites[this.level.startIndex].lastFrame != -1)
                && (this.level.sprites[this.level.startIndex].lastFrame == -1 && this.level.sprites[this.level.startIndex].prevY == this.level.sprites[this.level.startIndex].posY || this.level.sprites[this.level.startIndex].lastFrame > -1)
                && (this.level.sprites[this.level.startIndex].state == 3 || this.level.sprites[this.level.startIndex].state == 2)) {
            this.level.sprites[this.level.startIndex].speed = -30;
            // playerState.jumpFlags records the jump: 1 is straight up, 3 (1|2) is to the right, 9
            // (1|8) is to the left. During the jump these bits keep the player moving and block
            // turning the other way. A straight jump can be steered once, which adds 2 or 8 and
            // then commits it.
            if ((this.keyFlags & 0xa) == 2) {
                playerState.jumpFlags = 3;
            } else if ((this.keyFlags & 0xa) == 8) {
                playerState.jumpFlags = 9;
            } else {
                playerState.jumpFlags = 1;
            }

            // With gravity adding 6 a tick, the jump rises 24 px here, then 18, 12 and 6 px on the
            // next ticks in applyGravity: 60 px in all before the fall.
            playerState.airborne = true;
            this.setEntityState(this.level.startIndex, this.level.sprites[this.level.startIndex].state);
            this.level.sprites[this.level.startIndex].speed += 6;
            int rise = this.level.computeClearance(this.level.sprites[this.level.startIndex].computeBoxes(0), 0, -this.level.sprites[this.level.startIndex].speed);
            this.level.sprites[this.level.startIndex].posY -= rise;
            if (rise < Math.abs(this.level.sprites[this.level.startIndex].speed)) {
                this.level.sprites[this.level.startIndex].speed = (byte) -this.level.sprites[this.level.startIndex].speed;
                this.level.sprites[this.level.startIndex].tick = (short) (byte) (this.level.sprites[this.level.startIndex].frameCount - this.level.sprites[this.level.startIndex].tick);
            }

            // The player's top may not go above minCameraY; hitting it turns the rise into a fall.
            if (this.level.sprites[this.level.startIndex].posY - this.level.sprites[this.level.startIndex].getHeight() < this.minCameraY) {
                this.level.sprites[this.level.startIndex].posY = this.level.sprites[this.level.startIndex].getHeight() + this.minCameraY;
                this.level.sprites[this.level.startIndex].speed = (byte) -this.level.sprites[this.level.startIndex].speed;
                this.level.sprites[this.level.startIndex].tick = (short) (byte) (this.level.sprites[this.level.startIndex].frameCount - this.level.sprites[this.level.startIndex].tick);
            }
        }

        // Right movement runs when only the right bit is held, or when the player is airborne with
        // jump bit 2. The left branch mirrors it, and holding both keys while walking returns to
        // standing. Either way it needs state 2 or 3, or state 4 while airborne.
        if ((this.keyFlags & 0xa) != 2 && (!playerState.airborne || (playerState.jumpFlags & 2) != 2)) {
            if ((this.keyFlags & 0xa) != 8 && (!playerState.airborne || (playerState.jumpFlags & 8) != 8)) {
                if ((this.keyFlags & 0xa) == 10 && this.level.sprites[this.level.startIndex].state == 3) {
                    this.setEntityState(this.level.startIndex, (byte) 2);
                }
            } else if (this.level.sprites[this.level.startIndex].state == 2 || this.level.sprites[this.level.startIndex].state == 3 || this.level.sprites[this.level.startIndex].state == 4 && playerState.airborne) {
                if (this.level.sprites[this.level.startIndex].state == 2) {
                    this.setEntityState(this.level.startIndex, (byte) 3);
                }

                if ((playerState.jumpFlags & 3) != 3) {
                    if (playerState.airborne) {
                        playerState.jumpFlags |= 8;
                    }

                    this.moveEntityToward(this.level.startIndex, this.level.sprites[this.level.startIndex].posX - this.level.sprites[this.level.startIndex].moveStep, this.level.sprites[this.level.startIndex].posY);
                }
            }
        } else if (this.level.sprites[this.level.startIndex].state == 2 || this.level.sprites[this.level.startIndex].state == 3 || this.level.sprites[this.level.startIndex].state == 4 && playerState.airborne) {
            if (this.level.sprites[this.level.startIndex].state == 2) {
                this.setEntityState(this.level.startIndex, (byte) 3);
            }

            if ((playerState.jumpFlags & 9) != 9) {
                if (playerState.airborne) {
                    playerState.jumpFlags |= 2;
                }

                this.moveEntityToward(this.level.startIndex, this.level.sprites[this.level.startIndex].posX + this.level.sprites[this.level.startIndex].posX + this.level.sprites[this.level.startIndex].moveStep, this.level.sprites[this.level.startIndex].posY);
            }
        }

        // Moving vertically without a jump, for example after walking off a ledge, makes the
        // player airborne so setEntityState picks animation 6/7.
        if (this.level.sprites[this.level.startIndex].speed != 0 && !playerState.airborne && this.level.sprites[this.level.startIndex].lastFrame == -1) {
            playerState.airborne = true;
            this.setEntityState(this.level.startIndex, this.level.sprites[this.level.startIndex].state);
        }

        if (!this.cameraLocked) {
            this.focusX = this.level.sprites[this.level.startIndex].posX;
            this.focusY = this.level.sprites[this.level.startIndex].posY - (this.level.sprites[this.level.startIndex].getHeight() >> 1);
        }

    }

    /**
     * Touch-triggered map events (trigger 1). An event fires once and is then disarmed (level 0),
     * except -3 and -8, which fire on every tick the player overlaps them. doorPending is cleared
     * first, so a door is offered only while it is touched.
     */
    public void updateTriggers() {
        this.doorPending = false;
        if (this.level.sprites[this.level.startIndex].state > 0) {
            for (int i = 0; i < this.level.itemCount; ++i) {
                if (this.level.effects[i].armed == 1 && DrawUtil.collides(this.level.sprites[this.level.startIndex].computeBoxes(0), this.level.effects[i].box) > 0 && this.hasEventFlag(this.level.effects[i].flags, 1)) {
                    int target = this.resolveTarget(this.level.effects[i], this.level.startIndex, i);
                    this.runAction(this.level.effects[i], target, i);
                    // A triggered effect that names a target id also wakes that event-queue entry.
                    if (this.level.effects[i].targetId > -1) {
                        EventQueue.wake(this.level.effects[i].targetId);
                    }

                    if (this.level.effects[i].action != -3 && this.level.effects[i].action != -8) {
                        this.level.effects[i].armed = 0;
                    }
                }
            }
        }
    }

    /**
     * Moves one moveStep toward (x, y) without passing it, split between the axes in
     * proportion to the distance. For example, moveStep 6 with dx 30 and dy 10 gives stepY = 10 * 6
     * / 40 = 1 and stepX = 5. Returns false once at the target and true while still moving; for
     * falling sprites only x counts, since gravity owns their y.
     */
    public boolean moveEntityToward(int id, int x, int y) {
        if (this.level.sprites[id].posX == x && this.level.sprites[id].posY == y) {
            return false;
        }

        // Boxes are taken before the move and used for both axes.
        this.boxes = this.level.sprites[id].computeBoxes(0);
        if (this.level.sprites[id].posX == x) {
            this.stepY = this.level.sprites[id].moveStep;
            this.stepX = 0;
        } else if (this.level.sprites[id].posY == y) {
            this.stepX = this.level.sprites[id].moveStep;
            this.stepY = 0;
        } else {
            this.stepY = Math.abs(y - this.level.sprites[id].posY) * this.level.sprites[id].moveStep / (Math.abs(x - this.level.sprites[id].posX) + Math.abs(y - this.level.sprites[id].posY));
            this.stepX = this.level.sprites[id].moveStep - this.stepY;
        }

        this.previousPos = this.level.sprites[id].posX;
        if (this.level.sprites[id].posX > x) {
            // A change of facing re-runs setEntityState so the animation for the new facing is
            // chosen.
            if (this.level.sprites[id].facing != 3) {
                this.level.sprites[id].facing = 3;
                this.setEntityState(id, this.level.sprites[id].state);
            }

            this.level.sprites[id].posX = Math.max(x, this.level.sprites[id].posX - this.level.computeClearance(this.boxes, 3, this.stepX));
            if (id == this.level.startIndex) {
                // The player's x is kept within the camera bounds, inset by half its width. With
                // maxCameraX 1424 and width 20, x can reach at most 1424 + 176 - 10 = 1590.
                this.level.sprites[id].posX = Math.max(this.level.sprites[id].posX, this.minCameraX + (this.level.sprites[id].getWidth() >> 1));
            }
        } else if (this.level.sprites[id].posX < x) {
            if (this.level.sprites[id].facing != 1) {
                this.level.sprites[id].facing = 1;
                this.setEntityState(id, this.level.sprites[id].state);
            }

            this.level.sprites[id].posX = Math.min(x, this.level.sprites[id].posX + this.level.computeClearance(this.boxes, 1, this.stepX));
            if (id == this.level.startIndex) {
                this.level.sprites[id].posX = Math.min(this.level.sprites[id].posX, this.maxCameraX + 176 - (this.level.sprites[id].getWidth() >> 1));
            }
        }

        // carry whatever stands on this sprite along with it
        if (this.level.sprites[id].lastFrame > -1 && this.level.sprites[this.level.sprites[id].lastFrame].mode != 5) {
            this.level.sprites[this.level.sprites[id].lastFrame].posX += this.level.sprites[id].posX - this.previousPos;
        }

        // Sprites without visible, which gravity skips (spawnBullet's shots among them), also move
        // on y here.
        if (!this.level.sprites[id].visible) {
            this.previousPos = this.level.sprites[id].posY;
            if (this.level.sprites[id].posY > y) {
                this.level.sprites[id].posY = Math.max(y, this.level.sprites[id].posY - this.level.computeClearance(this.boxes, 0, this.stepY));
                if (id == this.level.startIndex) {
                    this.level.sprites[id].posY = Math.max(this.level.sprites[id].posY, this.minCameraY + this.level.sprites[id].getHeight());
                }
            } else if (this.level.sprites[id].posY < y) {
                this.level.sprites[id].posY = Math.min(y, this.level.sprites[id].posY + this.level.computeClearance(this.boxes, 2, this.stepY));
                if (id == this.level.startIndex) {
                    this.level.sprites[id].posY = Math.min(this.level.sprites[id].posY, this.maxCameraY);
                }
            }

            if (this.level.sprites[id].lastFrame > -1 && this.level.sprites[this.level.sprites[id].lastFrame].mode != 5) {
                this.level.sprites[this.level.sprites[id].lastFrame].posY += this.level.sprites[id].posY - this.previousPos;
            }
        }

        if (this.level.sprites[id].posX == x && (this.level.sprites[id].visible || this.level.sprites[id].posY == y)) {
            return false;
        }

        return true;
    }

    /**
     * Reverses a direction: 0 and 2 swap, and 1 and 3 swap.
     */
    public int flipDirection(int direction) {
        if (direction < 2) {
            direction += 2;
            return direction;
        }

        direction -= 2;
        return direction;
    }

    /**
     * Enemy movement runs before firing, and both run before collisions, so hits use this tick's
     * positions.
     */
    public void updateAllEntities() {
        this.updateEnemyAi();
        this.updateSpawns();
        this.resolveCollisions();
    }

    /**
     * Moves each live non-player sprite in the buckets by its alt movement mode, then updates
     * onScreen for each live bucketed sprite. Most shot modes move a fixed amount each tick and
     * set state 0 directly, with no blast, once the body leaves the view.
     */
    public void updateEnemyAi() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                for (int k = 0; k < this.visibleCounts[layer][row]; ++k) {
                    int id = this.visibleIds[layer][row][k];
                    if (this.level.sprites[id].state > 0) {
                        if (id != this.level.startIndex) {
                            // alt 1 walks a waypoint path: hitsX/hitsY[xOffset] is the next point,
                            // frameData[xOffset] is the ticks to wait there (0 moves on at once),
                            // and reaching jump wraps to recordIndex. typeId 2 moves only while tick
                            // is 3 to 5. typeId 7 also drops a downward shot (kind 3, alt 8) every
                            // 15 ticks.
                            if (this.level.sprites[id].alt == 1) {
                                if (this.level.sprites[id].typeId != 2 || this.level.sprites[id].typeId == 2 && this.level.sprites[id].tick > 2 && this.level.sprites[id].tick < 6) {
                                    if (this.level.sprites[id].typeId == 7) {
                                        if (GameCanvas.frameCounter % 15 == 0) {
                                            int[] origin = this.level.sprites[id].computeBoxes(0);
                                            if (origin != null && !this.level.sprites[id].busy) {
                                                this.spawnBullet(id, origin[0], origin[1], 3);
                                            }
                                        }
                                    }

                                    if (this.level.sprites[id].edge > 0) {
                                        this.level.sprites[id].edge--;
                                        if (this.level.sprites[id].edge == 0) {
                                            this.level.sprites[id].xOffset++;
                                            if (this.level.sprites[id].xOffset == this.level.sprites[id].jump) {
                                                this.level.sprites[id].xOffset = this.level.sprites[id].recordIndex;
                                            }

                                            this.setEntityState(id, (byte) 3);
                                        }
                                    } else {
                                        if (this.level.sprites[id].state != 3) {
                                            this.setEntityState(id, (byte) 3);
                                        }

                                        if (!this.moveEntityToward(id, this.level.sprites[id].hitsX[this.level.sprites[id].xOffset], this.level.sprites[id].hitsY[this.level.sprites[id].xOffset])) {
                                            this.level.sprites[id].edge = this.level.sprites[id].frameData[this.level.sprites[id].xOffset];
                                            if (this.level.sprites[id].edge == 0) {
                                                this.level.sprites[id].xOffset++;
                                                if (this.level.sprites[id].xOffset == this.level.sprites[id].jump) {
                                                    this.level.sprites[id].xOffset = this.level.sprites[id].recordIndex;
                                                }
                                            } else {
                                                this.setEntityState(id, this.level.sprites[id].defaultAnim);
                                            }
                                        }
                                    }
                                }
                            } else if (this.level.sprites[id].alt == 2) {
                                // alt 2 wanders around baseX, with timer holding the allowed
                                // distance. In state 2 it starts moving with a 1 in 10 chance a
                                // tick, and while moving it stops with a 1 in 100 chance. Past the
                                // distance it turns back: baseX 200, timer 40 and posX 245 give 45
                                // > 40, so it faces left (3).
                                if (this.level.sprites[id].state == 3 || this.level.sprites[id].state == 2 && DrawUtil.randomInt(10) == 0) {
                                    this.setEntityState(id, (byte) 3);
                                    if (Math.abs(this.level.sprites[id].posX - this.level.sprites[id].baseX) > this.level.sprites[id].timer) {
                                        if (this.level.sprites[id].posX - this.level.sprites[id].baseX > this.level.sprites[id].timer) {
                                            this.level.sprites[id].facing = 3;
                                        } else {
                                            this.level.sprites[id].facing = 1;
                                        }
                                    } else {
                                        // Inside the range it may turn around, with a 1 in 3
                                        // chance, on ticks divisible by 18 to 21 depending on id.
                                        if (GameCanvas.frameCounter % (18 + (id & 3)) == 0 && DrawUtil.randomInt(3) == 0) {
                                            this.level.sprites[id].facing = (byte) this.flipDirection(this.level.sprites[id].facing);
                                        }
                                    }

                                    switch (this.level.sprites[id].facing) {
                                        case 0:
                                            this.moveEntityToward(id, this.level.sprites[id].posX, this.level.sprites[id].posY - this.level.sprites[id].moveStep);
                                            break;
                                        case 1:
                                            this.moveEntityToward(id, this.level.sprites[id].posX + this.level.sprites[id].moveStep, this.level.sprites[id].posY);
                                            break;
                                        case 2:
                                            this.moveEntityToward(id, this.level.sprites[id].posX, this.level.sprites[id].posY + this.level.sprites[id].moveStep);
                                            break;
                                        case 3:
                                            this.moveEntityToward(id, this.level.sprites[id].posX - this.level.sprites[id].moveStep, this.level.sprites[id].posY);
                                            break;
                                        default:
                                            break;
                                    }

                                    if (DrawUtil.randomInt(100) == 0) {
                                        this.setEntityState(id, (byte) 2);
                                    }
                                }
                            } else if (this.level.sprites[id].alt == 3) {
                                // 2 - facing is +1 when facing right (1) and -1 when facing left
                                // (3).
                                this.level.sprites[id].posX += this.level.sprites[id].moveStep * (2 - this.level.sprites[id].facing);
                                if (this.level.sprites[id].state == 1) {
                                    this.setEntityState(id, (byte) 3);
                                }

                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 4) {
                                // alt 4 jumps straight to each waypoint instead of walking there.
                                // It waits frameData ticks at a point, then appears at the next
                                // one, facing the way it moved.
                                if (this.level.sprites[id].edge > 0) {
                                    this.level.sprites[id].edge--;
                                    if (this.level.sprites[id].edge == 0) {
                                        this.level.sprites[id].xOffset++;
                                        if (this.level.sprites[id].xOffset == this.level.sprites[id].jump) {
                                            this.level.sprites[id].xOffset = this.level.sprites[id].recordIndex;
                                        }
                                    }
                                } else {
                                    if (this.level.sprites[id].posX < this.level.sprites[id].hitsX[this.level.sprites[id].xOffset]) {
                                        this.level.sprites[id].facing = 1;
                                    } else if (this.level.sprites[id].posX > this.level.sprites[id].hitsX[this.level.sprites[id].xOffset]) {
                                        this.level.sprites[id].facing = 3;
                                    }

                                    this.level.sprites[id].posX = this.level.sprites[id].hitsX[this.level.sprites[id].xOffset];
                                    this.level.sprites[id].posY = this.level.sprites[id].hitsY[this.level.sprites[id].xOffset];

                                    this.setEntityState(id, this.level.sprites[id].defaultAnim);
                                    this.level.sprites[id].edge = this.level.sprites[id].frameData[this.level.sprites[id].xOffset];
                                    if (this.level.sprites[id].edge == 0) {
                                        this.level.sprites[id].xOffset++;
                                        if (this.level.sprites[id].xOffset == this.level.sprites[id].jump) {
                                            this.level.sprites[id].xOffset = this.level.sprites[id].recordIndex;
                                        }
                                    }
                                }
                            } else if (this.level.sprites[id].alt == 5) {
                                // alt 5 to 11 are shot paths. spawnBullet gives enemies alt 5 +
                                // kind, so kind 3 gives the downward alt 8 and kind 5 the up-left
                                // alt 10.
                                this.level.sprites[id].posX -= this.level.sprites[id].moveStep;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 6) {
                                this.level.sprites[id].posX += this.level.sprites[id].moveStep * (2 - this.level.sprites[id].facing);
                                this.level.sprites[id].posY -= 2;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 7) {
                                this.level.sprites[id].posX += this.level.sprites[id].moveStep * (2 - this.level.sprites[id].facing);
                                this.level.sprites[id].posY += 2;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 8) {
                                this.level.sprites[id].posY += this.level.sprites[id].moveStep;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 9) {
                                this.level.sprites[id].posY -= this.level.sprites[id].moveStep;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 10) {
                                this.level.sprites[id].posY -= this.level.sprites[id].moveStep;
                                this.level.sprites[id].posX -= 2;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 11) {
                                this.level.sprites[id].posY -= this.level.sprites[id].moveStep;
                                this.level.sprites[id].posX += 2;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 15) {
                                // alt 15 and 16 are the aimed shots of kinds 10 and 11. Each tick
                                // they move hitCount (3) px left and tick2 px down or up, with
                                // tick2 set by spawnBullet.
                                this.level.sprites[id].posY += this.level.sprites[id].tick2;
                                this.level.sprites[id].posX -= this.level.sprites[id].hitCount;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 16) {
                                this.level.sprites[id].posY -= this.level.sprites[id].tick2;
                                this.level.sprites[id].posX -= this.level.sprites[id].hitCount;
                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt >= 25 && this.level.sprites[id].alt <= 32) {
                                // alt 25 to 32 are the eight-way ring of kinds 20 to 27, from
                                // up-right round through up, left and down to right.
                                switch (this.level.sprites[id].alt) {
                                    case 25:
                                        this.level.sprites[id].posY -= 2;
                                        this.level.sprites[id].posX += 2;
                                        break;
                                    case 26:
                                        this.level.sprites[id].posY -= 3;
                                        break;
                                    case 27:
                                        this.level.sprites[id].posY -= 2;
                                        this.level.sprites[id].posX -= 2;
                                        break;
                                    case 28:
                                        this.level.sprites[id].posX -= 3;
                                        break;
                                    case 29:
                                        this.level.sprites[id].posY += 2;
                                        this.level.sprites[id].posX -= 2;
                                        break;
                                    case 30:
                                        this.level.sprites[id].posY += 3;
                                        break;
                                    case 31:
                                        this.level.sprites[id].posY += 2;
                                        this.level.sprites[id].posX += 2;
                                        break;
                                    case 32:
                                        this.level.sprites[id].posX += 3;
                                        break;
                                    default:
                                        break;
                                }

                                if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) == 0) {
                                    this.level.sprites[id].state = 0;
                                }
                            } else if (this.level.sprites[id].alt == 35) {
                                // alt 35 is kind 30, dropped from y -40. It falls 25 px a tick and
                                // is removed at y 250 rather than by the view test.
                                this.level.sprites[id].posY += 25;
                                if (this.level.sprites[id].posY >= 250) {
                                    this.level.sprites[id].state = 0;
                                }
                            }
                        }

                        // onScreen is set whenever the sprite overlaps the view. Sprites with
                        // typeId 69 and above keep it once it is set.
                        if (DrawUtil.collides(this.level.sprites[id].computeBoxes(0), this.viewRect) > 0) {
                            this.level.sprites[id].onScreen = true;
                        } else if (this.level.sprites[id].typeId < 69) {
                            this.level.sprites[id].onScreen = false;
                        }
                    }
                }
            }
        }

    }

    /**
     * Firing covers onScreen sprites in state 4, or the player while playerState.lives > 0,
     * with loop 1. The gates below sit inside frameCounter % 3, so the player fires every 6
     * ticks, other enemies every 12, and typeId 8 volleys every 15; typeId 8 instead fires kind 5
     * during its animation ticks 33 to 35.
     */
    public void updateSpawns() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                for (int k = 0; k < this.visibleCounts[layer][row]; ++k) {
                    int id = this.visibleIds[layer][row][k];
                    // Only sprites marked onScreen fire.
                    if (this.level.sprites[id].onScreen && (this.level.sprites[id].state == 4 || id == this.level.startIndex && playerState.lives > 0)) {
                        if (this.level.sprites[id].loop == 1) {
                            if (GameCanvas.frameCounter % 3 == 0 && this.level.sprites[id].typeId != 1) {
                                int[] origin = this.level.sprites[id].computeBoxes(0);
                                if (origin != null && !this.level.sprites[id].busy) {
                                    if (this.level.sprites[id].typeId == 8) {
                                        if (this.level.sprites[id].tick > 32 && this.level.sprites[id].tick < 36) {
                                            this.spawnBullet(id, origin[0], origin[1], 5);
                                            continue;
                                        }

                                        if (GameCanvas.frameCounter % 15 == 0) {
                                            this.spawnBullet(id, origin[0], origin[1], 10);
                                            this.spawnBullet(id, origin[0], origin[1], 11);
                                        }
                                        continue;
                                    }

                                    if (id == this.level.startIndex) {
                                        if (GameCanvas.frameCounter % 6 == 0) {
                                            if (this.spreadShot && playerState.aimingUp) {
                                                this.spawnBullet(id, origin[0], origin[1], 0);
                                            } else {
                                                this.spawnBullet(id, origin[0], origin[1], -2);
                                            }

                                            // A shot fired while holding 62 costs 1 health,
                                            // restores the previous weapon and skips the spread
                                            // shots for that volley.
                                            if (this.level.sprites[this.level.startIndex].linkedId == 62) {
                                                --this.health;
                                                this.level.sprites[this.level.startIndex].setLinked(this.savedItem);
                                                continue;
                                            }

                                            if (this.spreadShot) {
                                                this.spawnBullet(id, origin[0], origin[1], 1);
                                                this.spawnBullet(id, origin[0], origin[1], 2);
                                            }
                                        }
                                        continue;
                                    }

                                    if (GameCanvas.frameCounter % 12 == 0) {
                                        this.spawnBullet(id, origin[0], origin[1], -2);
                                    }
                                }
                                continue;
                            }
                        }

                        // typeId 1 fires here instead. It fires a ring of eight shots (kinds 20 to
                        // 27) on animation tick 37, and outside ticks 30 to 45 a kind-30 drop
                        // every 6 ticks.
                        if (this.level.sprites[id].loop == 1 && this.level.sprites[id].typeId == 1) {
                            if (this.level.sprites[id].tick == 37) {
                                int[] origin = this.level.sprites[id].computeBoxes(0);

                                for (int shot = 0; shot < 8; ++shot) {
                                    this.spawnBullet(id, origin[0], origin[1], shot + 20);
                                }
                            } else if (this.level.sprites[id].tick < 30 || this.level.sprites[id].tick > 45) {
                                if (GameCanvas.frameCounter % 6 == 0) {
                                    int[] origin = this.level.sprites[id].computeBoxes(0);
                                    this.spawnBullet(id, origin[0], origin[1], 30);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Tests each pair of live sprites (states 1 to 4) in the same layer once. For the sprite at
     * row and k, it visits the later slots in that row and every slot in later rows.
     * collisionPriority decides which sprite is the active side, and pairs with priority 0 are not
     * tested.
     */
    public void resolveCollisions() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int row = 0; row < this.level.heights[layer]; ++row) {
                for (int k = 0; k < this.visibleCounts[layer][row]; ++k) {
                    int first = this.visibleIds[layer][row][k];
                    if (this.level.sprites[first].state > 0 && this.level.sprites[first].state < 5) {
                        for (int otherRow = row; otherRow < this.level.heights[layer]; ++otherRow) {
                            for (int m = 0; m < this.visibleCounts[layer][otherRow]; ++m) {
                                if (otherRow != row || m > k) {
                                    int second = this.visibleIds[layer][otherRow][m];
                                    if (this.level.sprites[second].state > 0 && this.level.sprites[second].state < 5) {
                                        byte priority = this.collisionPriority((short) this.level.sprites[first].mode, (short) this.level.sprites[second].mode);
                                        if (priority > 0) {
                                            this.handleCollision(first, second);
                                        }

                                        if (priority < 0) {
                                            this.handleCollision(second, first);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Body boxes (computeBoxes(0)) drive contact and riding, while damage uses box set 1. A mode-6
     * projectile whose ownerType is 0 hurts a mode-1 sprite, and a mode-7 one hurts mode 0. The
     * amount is -(rate + counter), with counter taken from spawnBullet's table.
     */
    public void handleCollision(int active, int passive) {
        if (DrawUtil.collides(this.level.sprites[active].computeBoxes(0), this.level.sprites[passive].computeBoxes(0)) > 0) {
            this.handleContact(active, passive);
        } else if (this.level.sprites[passive].lastFrame == active) {
            // A sprite no longer touched by the one it recorded as its rider forgets it.
            this.level.sprites[passive].lastFrame = -1;
        }

        if (this.level.sprites[passive].ownerType == 0 && this.level.sprites[passive].mode == 6 && this.level.sprites[active].mode == 1) {
            if (DrawUtil.collides(this.level.sprites[passive].computeBoxes(1), this.level.sprites[active].computeBoxes(1)) > 0) {
                this.applyDamage(active, passive, -this.level.sprites[passive].rate - this.level.sprites[passive].counter);
            }
        } else if (this.level.sprites[active].mode == 0 && this.level.sprites[passive].mode == 7 && DrawUtil.collides(this.level.sprites[passive].computeBoxes(1), this.level.sprites[active].computeBoxes(1)) > 0) {
            this.applyDamage(active, passive, -this.level.sprites[passive].rate - this.level.sprites[passive].counter);
        }

    }

    /**
     * A touched sprite with speedX bit 1 and a mode below 6 carries the mover when the mover's
     * bottom, taken back by prevSpeed, was not below the other's bottom. The mover is then placed
     * on its top and stopped, and both record each other in lastFrame. Landing ends the player's
     * jump state.
     */
    public void handleContact(int mover, int other) {
        if ((this.level.sprites[other].speedX & 1) == 1 && this.level.sprites[other].mode < 6) {
            if (this.level.sprites[mover].prevY - this.level.sprites[mover].prevSpeed <= this.level.sprites[other].prevY) {
                this.level.sprites[mover].prevY = this.level.sprites[mover].posY = this.level.sprites[other].posY - this.level.sprites[other].getHeight();
                this.level.sprites[mover].speed = 0;
                this.level.sprites[other].lastFrame = mover;
                this.level.sprites[mover].lastFrame = other;
                if (mover == this.level.startIndex && playerState.jumpFlags > 0) {
                    playerState.jumpFlags = 0;
                    playerState.airborne = false;
                    this.setEntityState(mover, (byte) 2);
                }
            } else if (this.level.sprites[other].lastFrame == mover) {
                this.level.sprites[other].lastFrame = -1;
            }
        }

        // A non-zero health on the touched sprite is applied to the mover as an amount, negative
        // meaning damage.
        if (this.level.sprites[other].health != 0) {
            this.applyDamage(mover, other, this.level.sprites[other].health);
        }

        this.triggerEvent(mover, other);
        // Mode-3 sprites disappear on contact, after their task has run.
        if (this.level.sprites[other].mode == 3) {
            this.setEntityState(other, (byte) 0);
        }

    }

    /**
     * Runs the touched sprite's task when its trigger type is 1 (contact) and its required event
     * bits are set. The toucher is the target unless the task names a sprite by objectId.
     */
    public void triggerEvent(int source, int owner) {
        if (!this.hasEventFlag(this.level.sprites[owner].task.flags, 1)) {
            return;
        }

        int target = this.resolveTarget(this.level.sprites[owner].task, source, owner);
        this.runAction(this.level.sprites[owner].task, target, owner);
    }

    /**
     * Fills a free spawn slot with a shot for the given owner and returns the slot index. kind
     * picks the sprite type and the path: 30 and up use type 75, 10 to 29 use type 73, and lower
     * kinds use the owner's weapon. The shot copies the owner's bucket, facing and flag, takes the
     * owner's idle as its speed, and starts in state 4, marked onScreen and skipped by gravity.
     */
    public int spawnBullet(int owner, int x, int y, int kind) {
        // Searches from the first spawn slot. If every slot up to count + 39 is busy, that last
        // slot is reused.
        int slot = this.level.count;
        while (this.level.sprites[slot].state > 0) {
            ++slot;
            if (slot >= this.level.count + 40 - 1) {
                break;
            }
        }

        if (kind >= 30) {
            this.level.sprites[slot].setSpriteType((short) 75);
        } else if (kind > 19) {
            this.level.sprites[slot].setSpriteType((short) 73);
        } else if (kind > 9) {
            this.level.sprites[slot].setSpriteType((short) 73);
        } else {
            // Weapon 61 is changed to 60 on the owner itself before the shot takes its type.
            if (this.level.sprites[owner].linkedId == 61) {
                this.level.sprites[owner].linkedId = 60;
            }

            this.level.sprites[slot].setSpriteType(this.level.sprites[owner].linkedId);
        }

        this.level.sprites[slot].mode = this.level.getCategory(this.level.sprites[slot].typeId);
        this.level.sprites[slot].moveStep = this.level.sprites[owner].idle;
        // Mode-0 owners, the ones that use playerState's aiming, fire 15 px down from either 5 px
        // past their width (facing right) or 20 px left of the box origin. While aiming up they
        // fire from the origin itself.
        if (this.level.sprites[owner].mode == 0) {
            if (!playerState.aimingUp) {
                if (this.level.sprites[owner].facing == 1) {
                    this.level.sprites[slot].posX = x + this.level.sprites[owner].getWidth() + 5;
                } else {
                    this.level.sprites[slot].posX = x - 20;
                }

                this.level.sprites[slot].posY = y + 15;
            } else {
                this.level.sprites[slot].posX = x;
                this.level.sprites[slot].posY = y;
            }
        } else if (this.level.sprites[owner].typeId == 8) {
            switch (kind) {
                case 5:
                    this.level.sprites[slot].posX = x;
                    this.level.sprites[slot].posY = y + 33;
                    break;
                case 10:
                    this.level.sprites[slot].posX = x + 10;
                    this.level.sprites[slot].posY = y;
                    this.level.sprites[slot].hitCount = 3;
                    // tick2 is the vertical step that reaches the player's height while moving 3
                    // px per tick across. For example, dx 90 and dy 60 give 60 / (90 / 3) = 2.
                    // Under 3 px away the player is reached in one tick, so the step is all of dy.
                    this.level.sprites[slot].tick2 = Math.abs(this.level.sprites[slot].posY - this.level.sprites[this.level.startIndex].posY) / Math.max(1, Math.abs(this.level.sprites[slot].posX - this.level.sprites[this.level.startIndex].posX) / 3);
                    break;
                case 11:
                    this.level.sprites[slot].posX = x + 10;
                    this.level.sprites[slot].posY = y + 60;
                    this.level.sprites[slot].hitCount = 3;
                    this.level.sprites[slot].tick2 = Math.abs(this.level.sprites[slot].posY - this.level.sprites[this.level.startIndex].posY) / Math.max(1, Math.abs(this.level.sprites[slot].posX - this.level.sprites[this.level.startIndex].posX) / 3);
                    break;
                default:
                    break;
            }
        } else if (this.level.sprites[owner].typeId == 1) {
            // kind 30 drops start above the view top, at 280 plus a random offset.
            if (kind == 30) {
                this.level.sprites[slot].posX = 280 + DrawUtil.randomInt(180);
                this.level.sprites[slot].posY = -40;
            } else {
                this.level.sprites[slot].posX = x;
                this.level.sprites[slot].posY = y + 28;
            }
        } else {
            // Other owners fire 18 px down, from either 5 px past their width (facing right) or 10
            // px left of the origin.
            if (this.level.sprites[owner].facing == 1) {
                this.level.sprites[slot].posX = x + this.level.sprites[owner].getWidth() + 5;
            } else {
                this.level.sprites[slot].posX = x - 10;
            }

            this.level.sprites[slot].posY = y + 18;
        }

        // ownerType records the firer's typeId. handleCollision lets a shot hurt a mode-1 sprite
        // only when its ownerType is 0.
        this.level.sprites[slot].ownerType = (byte) this.level.sprites[owner].typeId;
        // counter is added to rate for damage: 10 for linkedId 60 and 61, 40 for the special 62,
        // 1 for 71 to 75.
        switch (this.level.sprites[owner].linkedId) {
            case 60:
                this.level.sprites[slot].counter = 10;
                break;
            case 61:
                this.level.sprites[slot].counter = 10;
                break;
            case 62:
                this.level.sprites[slot].counter = 40;
                break;
            case 71:
                this.level.sprites[slot].counter = 1;
                break;
            case 72:
                this.level.sprites[slot].counter = 1;
                break;
            case 73:
                this.level.sprites[slot].counter = 1;
                break;
            case 74:
                this.level.sprites[slot].counter = 1;
                break;
            case 75:
                this.level.sprites[slot].counter = 1;
                break;
            default:
                break;
        }

        // dir and flip put the shot in the owner's bucket, so both share a layer for collisions.
        this.level.sprites[slot].dir = this.level.sprites[owner].dir;
        this.level.sprites[slot].flip = this.level.sprites[owner].flip;
        this.level.sprites[slot].facing = this.level.sprites[owner].facing;
        this.level.sprites[slot].onScreen = true;
        // visible false keeps shots out of applyGravity and lets moveEntityToward move them on
        // both axes.
        this.level.sprites[slot].visible = false;
        this.level.sprites[slot].state = 4;
        // Movement mode (alt): player shots are 3 (straight ahead) without spread and 5 + kind
        // with it, so kinds -2, 1, 2 give 3, 6, 7. When aiming up they are 9, or 9 + kind with
        // spread, so kinds 0, 1, 2 give 9, 10, 11: up, up-left, up-right. Other owners get 5 +
        // kind.
        if (!playerState.aimingUp && this.level.sprites[owner].mode == 0) {
            if (!this.spreadShot) {
                this.level.sprites[slot].alt = 3;
            } else {
                this.level.sprites[slot].alt = (byte) (5 + kind);
            }
        } else if (playerState.aimingUp && this.level.sprites[owner].mode == 0) {
            if (this.spreadShot) {
                this.level.sprites[slot].alt = (byte) (9 + kind);
            } else {
                this.level.sprites[slot].alt = 9;
            }
        } else {
            this.level.sprites[slot].alt = (byte) (5 + kind);
        }

        // The shot's own task gets action -6, sourceId -2, and an arg equal to the owner's damage
        // value, -(rate + counter).
        this.level.sprites[slot].task.action = -6;
        this.level.sprites[slot].task.sourceId = -2;
        this.level.sprites[slot].task.arg = -this.level.sprites[owner].rate - this.level.sprites[owner].counter;
        this.level.sprites[slot].flag = this.level.sprites[owner].flag;
        this.setEntityState(slot, (byte) 4);
        return slot;
    }

    /**
     * Checks an event's flags word. Its low two bits are the trigger type and must equal trigger;
     * callers pass 0 when a flag changes, 1 on touch and 2 on death. The remaining bits list
     * eventFlags bits that must all be set. For flags 21, the trigger is 1 and bits 0 and 2 are
     * required. Flags whose upper bits are 0 pass whenever the trigger matches.
     */
    public boolean hasEventFlag(int flags, int trigger) {
        if ((flags & 3) != trigger) {
            return false;
        }

        if ((flags >>> 2 & eventFlags) == flags >>> 2) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first level sprite, spawn slots excluded, whose objectId matches the event's
     * sourceId. sourceId -1, -2 or -3, or no match, returns the fallback.
     */
    public int resolveTarget(EntityBase event, int fallback, int index) {
        if (event.sourceId == -1) {
            return fallback;
        }

        if (event.sourceId == -2) {
            return fallback;
        }

        if (event.sourceId == -3) {
            return fallback;
        }

        for (int i = 0; i < this.level.count; ++i) {
            if (this.level.sprites[i].objectId == event.sourceId) {
                return i;
            }
        }

        return fallback;
    }

    /**
     * Carries out one event action. target comes from resolveTarget and can be -1 when no sprite
     * was found, and index is the effect or sprite that owns the event. Actions that read
     * effects[index] need an effect index, and those that read sprites[index] need a sprite index.
     * Positive action numbers set event flags, which can run further events.
     */
    public void runAction(EntityBase event, int target, int index) {
        switch (event.action) {
            case -15:
                EventQueue.clearSlots();
                EventQueue.wake(event.targetId);
                break;
            case -13:
                this.level.sprites[target].alt = (byte) event.arg;
                break;
            case -12:
                EventQueue.setWait(event.arg);
                break;
            case -11:
                EventQueue.wake(event.arg);
                break;
            case -10:
                // -10 unlocks the camera and restores the whole-map bounds and the normal anchors.
                this.cameraLocked = false;
                this.followX = 117;
                this.followXFacingRight = 58;
                this.maxCameraX = (this.level.mapColumns << this.level.shiftX) - 176;
                this.maxCameraY = (this.level.mapRows << this.level.shiftY) - 208;
                this.minCameraX = 0;
                this.minCameraY = 0;
                break;
            case -9:
                // -9 locks the camera in place: the max bounds become the current camera, and
                // minCameraX = 176 - 2 * (player x - cameraX). With cameraX 400 and player x 460
                // that gives 176 - 120 = 56.
                this.cameraLocked = true;
                this.followX = 88;
                this.followXFacingRight = 88;
                this.maxCameraX = this.cameraX;
                this.maxCameraY = this.cameraY;
                this.minCameraX = 176 - (this.level.sprites[this.level.startIndex].posX - this.cameraX << 1);
                this.minCameraY = this.cameraY;
                break;
            case -8:
                // -8 hurts the target while the player lives. If the player is still alive
                // afterwards, it moves the target to the effect whose matchId equals this effect's
                // targetId.
                if (this.level.sprites[this.level.startIndex].hp > 0) {
                    this.applyDamage(target, index, event.arg);
                }

                if (this.level.sprites[this.level.startIndex].hp > 0) {
                    for (int i = 0; i < this.level.itemCount; ++i) {
                        if (this.level.effects[i].matchId == this.level.effects[index].targetId) {
                            this.level.sprites[target].posX = this.level.effects[i].posX;
                            this.level.sprites[target].posY = this.level.effects[i].posY;
                            break;
                        }
                    }
                }
                break;
            // Pickups reach here through triggerEvent, so index is the touched sprite. arg 61
            // turns on spread shots and arg 20 adds 10 health. Otherwise the player takes the
            // pickup's weapon (its linkedId, or its typeId when that is -1) along with its rate,
            // loop and idle.
            case -7:
                if (target == this.level.startIndex) {
                    if (event.arg == 61) {
                        this.spreadShot = true;
                        break;
                    }

                    if (event.arg == 20) {
                        this.health += 10;
                        break;
                    }

                    if (this.level.sprites[index].linkedId == -1) {
                        this.level.sprites[target].setLinked(this.level.sprites[index].typeId);
                    } else {
                        this.level.sprites[target].setLinked(this.level.sprites[index].linkedId);
                    }

                    this.level.sprites[target].rate = this.level.sprites[index].counter;
                    this.level.sprites[target].loop = this.level.sprites[index].loop;
                    this.level.sprites[target].idle = this.level.sprites[index].idle;
                }
                break;
            // typeId 13 gives an extra life and anything else adds one hp; the pickup
            // is removed either way.
            case -6:
                if (this.level.sprites[index].typeId == 13) {
                    ++this.lives;
                } else {
                    this.level.sprites[this.level.startIndex].hp++;
                }

                this.setEntityState(index, (byte) 0);
                break;
            case -5:
                this.level.sprites[target].visible = !this.level.sprites[target].visible;
                break;
            case -4:
                this.setEntityState(target, (byte) event.arg);
                break;
            case -3:
                // -3 is a door or level change. The four door levels are only offered, and key 2
                // enters them; any other label loads at once, keeping hp in savedHp.
                if (!this.level.effects[index].label.equals("LV1_2_1") && !this.level.effects[index].label.equals("LV2_3_1")
                        && !this.level.effects[index].label.equals("LV3_3_1") && !this.level.effects[index].label.equals("LV4_3_1")) {
                    this.savedHp = this.level.sprites[this.level.startIndex].hp;
                    this.levelName = this.level.effects[index].label;
                    entryId = this.level.effects[index].targetId;
                    this.targetState = 40;
                    // When the event's low flag bit is 0 (a flag or death trigger rather than a
                    // touch), the load becomes a warp. The player's weapon id then goes up by 1,
                    // and its counter by 16.
                    if (!this.warping && (event.flags & 1) == 0) {
                        this.warping = true;
                        this.level.sprites[this.level.startIndex].linkedId++;
                        this.level.sprites[this.level.startIndex].counter += 16;
                    }
                    break;
                }

                this.doorEvent = event;
                this.doorPending = true;
                this.doorIndex = index;
                break;
            case -2:
                this.targetState = 44;
                break;
            case -1:
                return;
            default:
                // Positive action numbers name an event flag to set.
                this.setEventFlag(event.action);
                break;
        }

    }

    /**
     * Sets bit flag - 1 of eventFlags for flags 1 to 30. It then runs each level sprite task and
     * each effect whose trigger type is 0 and whose required bits are now all set. Nothing disarms
     * these, so an event already satisfied runs again on each later flag. For example, flag 3 sets
     * the bit with value 4.
     */
    public void setEventFlag(byte flag) {
        if (flag > 0 && flag < 31) {
            eventFlags |= 1 << flag - 1;

            for (int i = 0; i < this.level.count; ++i) {
                if (this.hasEventFlag(this.level.sprites[i].task.flags, 0)) {
                    int target = this.resolveTarget(this.level.sprites[i].task, -1, i);
                    this.runAction(this.level.sprites[i].task, target, i);
                }
            }

            for (int i = 0; i < this.level.itemCount; ++i) {
                if (this.hasEventFlag(this.level.effects[i].flags, 0)) {
                    int target = this.resolveTarget(this.level.effects[i], -1, i);
                    this.runAction(this.level.effects[i], target, i);
                }
            }
        }
    }

    /**
     * Clears event bit 0 each tick, so flag 1 acts as a one-tick pulse for the events that wait on
     * it. While the camera is locked and the window holds no live mode-1 sprite, action 1 runs and
     * sets flag 1 again, which repeats on every such tick.
     */
    public void updateGoal() {
        if ((eventFlags & 1) != 0) {
            eventFlags &= ~1;
        }

        if (this.cameraLocked) {
            int cleared = 1;

            for (int id = this.rangeStart; id <= this.rangeEnd; ++id) {
                if (this.level.sprites[id].mode == 1 && this.level.sprites[id].state > 0) {
                    cleared = 0;
                    break;
                }
            }

            if (cleared != 0) {
                EntityBase event = new EntityBase();
                event.action = 1;
                this.runAction(event, -1, -1);
                event = null;
            }
            return;
        }
    }

    /**
     * hp holds hit points, and -1 marks a sprite that can't be hurt. An amount below 0 is
     * damage and above 0 is healing, clamped to 0..maxHp. The player is skipped while hurtTimer
     * (invulnerable ticks) is above 0, unless healing.
     */
    public void applyDamage(int target, int source, int amount) {
        if (this.level.sprites[target].hp != -1) {
            if (target != this.level.startIndex || playerState.hurtTimer == 0 || amount > 0) {
                // hp is clamped to 0..maxHp. For example, hp 3 with maxHp 5 gives 0 for amount -10
                // and 5 for amount +4.
                this.level.sprites[target].hp = Math.max(0, Math.min(this.level.sprites[target].maxHp, this.level.sprites[target].hp + amount));
                if (amount < 0) {
                    if (target == this.level.startIndex) {
                        int color = 16711680;
                        if (this.level.sprites[target].hp > 0) {
                            // A player hit that leaves hp above 0 gives 10 ticks of
                            // invulnerability. At 0 the player sprite goes to state 0, which
                            // updatePlayer turns into a respawn or game over, and a death effect
                            // is shown.
                            playerState.hurtTimer = 10;
                        } else {
                            this.setEntityState(target, (byte) 0);
                            this.spawnEffect(GameConstants.TYPE_HERO_DEAD, 11, this.level.sprites[target].posX, this.level.sprites[target].posY - (this.level.sprites[target].getHeight() >> 1));
                        }
                    } else {
                        int color = 16711935;
                        playerState.timer = 50;
                        if (this.level.sprites[target].hp == 0) {
                            // kindCode picks the tally: 1 counts as tier 4 (30 points), 2 as tier
                            // 1, 3 as tier 2 and 4 as tier 3.
                            switch (this.level.sprites[target].kindCode) {
                                case 1:
                                    ++this.pendingTier4;
                                    break;
                                case 2:
                                    ++this.pendingTier1;
                                    break;
                                case 3:
                                    ++this.pendingTier2;
                                    break;
                                case 4:
                                    ++this.pendingTier3;
                                    break;
                                default:
                                    break;
                            }

                            this.setEntityState(target, (byte) 0);
                            // Killing typeId 8 loads LV3_1 from entry 0 and shows the loading text
                            // again. Killing typeId 1 ends the game session.
                            if (this.level.sprites[target].typeId == 8) {
                                this.savedHp = this.level.sprites[this.level.startIndex].hp;
                                this.levelName = "LV3_1";
                                entryId = 0;
                                this.loadingShown = false;
                                this.targetState = 40;
                            } else if (this.level.sprites[target].typeId == 1) {
                                GameCanvas.gameStarted = false;
                                GameCanvas.nextState = -4;
                            }

                            // The victim's own task runs when its trigger type is 2 (death) and
                            // its required bits are set.
                            if (this.level.sprites[target].task.action != -1 && this.hasEventFlag(this.level.sprites[target].task.flags, 2)) {
                                int resolved = this.resolveTarget(this.level.sprites[target].task, -1, target);
                                this.runAction(this.level.sprites[target].task, resolved, target);
                            }
                        }
                    }

                    if (target != this.level.startIndex) {
                        this.spawnEffect(GameConstants.TYPE_BLAST, 16, this.level.sprites[target].typeId == 1 ? this.level.sprites[target].posX - 40 : this.level.sprites[target].posX,
                                this.level.sprites[target].typeId == 1 ? this.level.sprites[target].posY - (this.level.sprites[target].getHeight() >> 1) + 10 : this.level.sprites[target].posY - (this.level.sprites[target].getHeight() >> 1));
                    }
                } else {
                    int color = 65280;
                }

                // A shot that hit is removed unless its flag is set or its type is 74.
                if ((this.level.sprites[source].mode == 6 || this.level.sprites[source].mode == 7) && !this.level.sprites[source].flag && this.level.sprites[source].typeId != 74) {
                    this.setEntityState(source, (byte) 0);
                }
            }
        } else {
            int color = 255;
        }

    }

    /**
     * Starts a visual effect in the first idle (mode 0) slot of the 20 workers that paintGame
     * draws.
     */
    public void spawnEffect(short effectType, int frames, int x, int y) {
        int slot = 0;
        while (this.level.workers[slot].mode != 0 && ++slot != 20) {
        }

        this.level.workers[slot].showSprite(effectType, frames, x, y);
    }

    /**
     * Returns 1 when the first mode should be the active side in handleCollision, -1 when the
     * second should, and 0 when the pair is not tested. Mode 5 is always passive against modes 0
     * to 7, and modes 3 and 4 behave like mode 2. Mode 1 is active against mode-6 shots, which
     * handleCollision's damage check needs.
     */
    public byte collisionPriority(short first, short second) {
        if (first == 0) {
            if (second == 1 || second == 2 || second == 3 || second == 4 || second == 5 || second == 7 || second == 9) {
                return 1;
            }
        } else if (first == 1) {
            if (second == 0) {
                return -1;
            }

            if (second == 5 || second == 6) {
                return 1;
            }
        } else if (first == 2) {
            if (second == 5) {
                return 1;
            }

            if (second == 0) {
                return -1;
            }
        } else if (first != 3 && first != 4) {
            if (first == 5) {
                if (second == 0 || second == 1 || second == 2 || second == 3 || second == 4 || second == 5 || second == 7 || second == 6) {
                    return -1;
                }
            } else if (first == 6) {
                if (second == 5) {
                    return 1;
                }

                if (second == 1) {
                    return -1;
                }
            } else if (first == 7) {
                if (second == 5) {
                    return 1;
                }

                if (second == 6) {
                    return -1;
                }
            } else if (first == 9 && second == 6) {
                return -1;
            }
        } else {
            if (second == 5) {
                return 1;
            }

            if (second == 0) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Draws the image with its top-left corner at x, y (anchor 20 is TOP | LEFT), and skips a
     * missing image.
     */
    public void drawIcon(Image image, Graphics graphics, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, 20);
        }

    }
}
