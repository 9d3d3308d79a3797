/**
 * Holds the game's shared constants: key codes, directions, animation numbers, screen and menu
 * geometry, object categories and type ids, and the attribute keys that LevelLoader.applyAttribute
 * switches on. Two parallel tables, levelIds and spriteNames, pair numeric ids with names, and
 * actionNames gives a name to each animation number. scriptOps lists ids that LevelLoader adds to
 * its type list on every load. The primitive and String constants are compile-time constants
 * inlined into the classes that use them, so changing one means recompiling those classes as well.
 */
public final class GameConstants
{
    public static final byte KEY_DOWN = -2;
    public static final byte KEY_LEFT = -3;
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_FIRE = -5;
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    public static final byte KEY_UP = -1;
    /**
     * These match the direction codes of LevelLoader.computeClearance: 0 scans above a box, 1 to
     * the right, 2 below, 3 to the left; LevelLoader.init also sets an unset startFacing to 1 or
     * 3.
     */
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte OBJECT_46 = 46;
    public static final byte OBJECT_40 = 40;
    public static final byte OBJECT_41 = 41;
    public static final byte OBJECT_42 = 42;
    public static final byte OBJECT_43 = 43;
    public static final byte OBJECT_44 = 44;
    public static final byte OBJECT_45 = 45;
    /**
     * Each ANIM_ value is a position in actionNames: 1 is "normal", 2 "stand_r", 8 "attack_r";
     * both 10 and 11 name "die".
     */
    public static final byte ANIM_STAND_R = 2;
    public static final byte ANIM_MOVE_R = 4;
    public static final byte ANIM_JUMP_R = 6;
    public static final byte ANIM_ATTACK_R = 8;
    public static final byte ANIM_DIE = 10;
    public static final byte ANIM_STAND_L = 3;
    public static final byte ANIM_MOVE_L = 5;
    public static final byte ANIM_NORMAL = 1;
    public static final byte ANIM_JUMP_L = 7;
    public static final byte ANIM_DIE_L = 11;
    public static final byte DEFAULT_SPEED = 5;
    public static final int START_INDEX = 0;
    public static final byte PHASE_IDLE = 0;
    public static final byte PHASE_RUN = 1;
    public static final byte PHASE_END = 2;
    public static final String TITLE_NAME = "title";
    public static final String UI_NAME = "ui";
    /**
     * levelIds and spriteNames both hold 34 entries and pair by index, for example 0 with "hero",
     * 80 with "baozha", 100 with "guide" and 102 with "entrance", the same ids as TYPE_HERO,
     * TYPE_BLAST, TYPE_GUIDE and TYPE_ENTRANCE.
     */
    public static final short[] levelIds = new short[] {
            0, 30, 31, 32, 33, 34, 35, 36, 37, 1,
            2, 3, 4, 5, 6, 7, 8, 11, 12, 13,
            14, 60, 62, 71, 72, 73, 74, 75, 80, 81,
            100, 101, 102, 103
    };
    public static final String[] spriteNames = new String[] {
            "hero", "tiaoban_01", "tiaoban_02", "tiaoban_03", "tiaoban_04", "tiaoban_05", "tiaoban_06", "tiaoban_07", "tiaoban_08", "npc1",
            "npc2", "npc3", "npc4", "npc5", "npc6", "npc7", "npc8", "prop4", "prop5", "prop6",
            "prop7", "ball01", "ball03", "ball04", "ball05", "ball06", "ball07", "ball08", "baozha", "herodead",
            "guide", "affair", "entrance", "exit"
    };
    /**
     * 22 entries; since the ANIM_ constants are positions in this array, reordering it changes
     * what they refer to.
     */
    public static final String[] actionNames = new String[] {
            "none", "normal", "stand_r", "stand_l", "move_r", "move_l", "jump_r", "jump_l", "attack_r", "attack_l",
            "die", "die", "move_ud", "move_rl", "shot", "attack_up", "blast_01", "blast_02", "blast_03",
            "shot_r", "shot_l", "shot_up"
    };
    public static final String firstLevel = "LV1_1";
    public static final int START_STAGE = 1;
    public static final byte MAX_PERCENT = 100;
    public static final int PLAYER_LIVES = 2;
    public static final int CONTINUES = 2;
    public static final int MENU_LEFT = 52;
    public static final int MENU_RIGHT = 156;
    public static final int MENU_TOP = 58;
    public static final int MENU_BOTTOM = 117;
    /**
     * DrawUtil clips to 176 by 208 with literals, so this height also appears there.
     */
    public static final int SCREEN_HEIGHT = 208;
    public static final int MAP_WIDTH = 264;
    public static final int MAP_WIDTH_DOUBLE = 528;
    public static final int VIEW_HEIGHT = 208;
    public static final int SCROLL_STEP_X = 1;
    public static final int SCROLL_STEP_Y = 1;
    public static final int SCROLL_STEP_FAST = 2;
    public static final int SOUND_OFF = 0;
    public static final int SOUND_ON = 1;
    public static final int SOUND_VIBRA = 2;
    public static final byte LEVEL_COUNT = 6;
    public static final byte FRAME_RATE = 30;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_PLAY = 2;
    public static final byte STATE_PAUSE = 3;
    public static final byte STATE_WIN = 4;
    public static final byte STATE_OVER = 5;
    /**
     * LevelLoader.getCategory maps ids to these: 0 gives HERO, other ids below 10 NPC, 10 to 19
     * PROP, 20 to 39 and 50 to 59 PLATFORM, 40 to 49 ITEM, 60 to 69 BALL, 70 to 79 BALL_ALT,
     * anything else EFFECT; it returns neither OTHER nor SPECIAL.
     */
    public static final byte CATEGORY_HERO = 0;
    public static final byte CATEGORY_NPC = 1;
    public static final byte CATEGORY_OTHER = 2;
    public static final byte CATEGORY_PROP = 3;
    public static final byte CATEGORY_ITEM = 4;
    public static final byte CATEGORY_PLATFORM = 5;
    public static final byte CATEGORY_BALL = 6;
    public static final byte CATEGORY_BALL_ALT = 7;
    public static final byte CATEGORY_SPECIAL = 8;
    public static final byte CATEGORY_EFFECT = 9;
    /**
     * LevelLoader.init reads TYPE_GUIDE objects as path nodes, TYPE_ENTRANCE as entrances matched
     * by id, and TYPE_EVENT as event groups for EventQueue; other ids above 100 become effect
     * entries and the rest actors.
     */
    public static final short TYPE_HERO = 0;
    public static final short TYPE_GUIDE = 100;
    public static final short TYPE_ENTRANCE = 102;
    public static final short TYPE_BLAST = 80;
    public static final short TYPE_HERO_DEAD = 81;
    public static final short TYPE_EVENT = 127;
    public static final short TYPE_LIMIT = 128;
    public static final short TYPE_PLATFORM = 30;
    public static final byte EVENT_CODE_1 = -1;
    public static final byte EVENT_CODE_2 = -2;
    public static final byte EVENT_CODE_3 = -3;
    public static final byte EVENT_CODE_4 = -4;
    public static final byte EVENT_CODE_5 = -5;
    public static final byte EVENT_CODE_6 = -6;
    public static final byte EVENT_CODE_7 = -7;
    public static final byte EVENT_CODE_8 = -8;
    public static final byte EVENT_CODE_9 = -9;
    public static final byte EVENT_CODE_10 = -10;
    public static final byte EVENT_CODE_11 = -11;
    public static final byte EVENT_CODE_12 = -12;
    public static final byte EVENT_CODE_13 = -13;
    public static final byte EVENT_CODE_14 = -14;
    public static final byte EVENT_CODE_15 = -15;
    public static final byte EVENT_REPEAT = 1;
    public static final int FULL_HEALTH = 100;
    public static final int HEALTH_STEP = 10;
    public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_NORMAL = 1;
    public static final int DIFFICULTY_HARD = 2;
    public static final byte BONUS_LARGE = 40;
    public static final byte BONUS_SMALL = 20;
    public static final byte BONUS_MEDIUM = 30;
    public static final byte BONUS_HUGE = 50;
    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT = 2;
    public static final int TILE_SIZE = 16;
    public static final int FONT_HEIGHT = 11;
    public static final int LINE_SPACING = 1;
    /**
     * LevelLoader.init adds each of these ids to its type list on every load, whether or not the
     * map contains them; all six also appear in levelIds.
     */
    public static final short[] scriptOps = new short[] { 80, 81, 60, 62, 73, 75 };
    /**
     * COLOR_RED equals the 16711680 literal that DrawUtil.drawBanner uses for its outline.
     */
    public static final int COLOR_RED = 16711680;
    public static final int COLOR_MAGENTA = 16711935;
    public static final int COLOR_GREEN = 65280;
    public static final int COLOR_YELLOW = 16776960;
    public static final int COLOR_BLUE = 255;
    /**
     * Keys compared with TileMap.attrIds in LevelLoader.applyAttribute. As case labels of one
     * switch they must stay distinct, and each key fixes which value table (attrBytes, attrShorts,
     * attrInts or attrStrings) is read for it.
     */
    public static final short ATTR_ID = -12222;
    public static final short ATTR_NEXT_ID = 5040;
    public static final short ATTR_LINK_TYPE = 31226;
    public static final short ATTR_FLIP = -16033;
    public static final short ATTR_DIR = -8789;
    public static final short ATTR_DEFAULT_ANIM = -25603;
    public static final short ATTR_HEALTH = 14045;
    public static final short ATTR_START_FACING = -3135;
    public static final short ATTR_MAX_HP = 6113;
    public static final short ATTR_RATE = -15735;
    public static final short ATTR_VISIBLE = 2927;
    public static final short ATTR_SPEED_X = 989;
    public static final short ATTR_ALT = -12164;
    public static final short ATTR_MOVE_STEP = -15612;
    public static final short ATTR_TIMER = -571;
    public static final short ATTR_LOOP = 15548;
    public static final short ATTR_COUNTER = 24743;
    public static final short ATTR_DELAY = -4716;
    public static final short ATTR_DIR_MODE = -20135;
    public static final short ATTR_LINKED_ID = -9944;
    public static final short ATTR_IDLE = -19659;
    public static final short ATTR_FLAG = -32700;
    public static final short ATTR_ACTION = 6745;
    public static final short ATTR_ARG = 13935;
    public static final short ATTR_SOURCE_ID = -31067;
    public static final short ATTR_EVENT_FLAGS = 11772;
    public static final short ATTR_MARGIN_X = 27455;
    public static final short ATTR_MARGIN_Y = -2300;
    public static final short ATTR_LABEL = 26201;
    public static final short ATTR_KIND = 22963;
    public static final short ATTR_LEVEL_NUMBER = -17405;
    public static final short ATTR_DOOR_SLOT = 31618;
}
