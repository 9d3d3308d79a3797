/*
 * Turns a loaded TileMap into the runtime data of a level: actors in sprites, entrances and other
 * effect entries in effects, event groups pushed to EventQueue, and guide nodes chained into
 * per-actor paths. load must come first: it loads the map, sizes the type list from the map's
 * object count and runs init. init reads every map object, routes its attributes through
 * applyAttribute into the record being built, hands the collected type ids to the AnimationLoader
 * and sorts the actors. computeClearance answers tile collision queries against the same map, and
 * reset drops the per-level arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelLoader
{
    public TileMap level;
    /**
     * Receives the deduplicated type list in init and is shared through setData by the actors and
     * by every TextEffect in workers.
     */
    private AnimationLoader solver;
    public byte levelNumber;
    /**
     * Only the first listSize entries of list are valid; its length can be larger.
     */
    private int listSize;
    private short[] list;
    public int mapColumns;
    public int mapRows;
    public int offsetX;
    public int offsetY;
    public int shiftX;
    public int shiftY;
    public int layerCount;
    /**
     * Guide nodes in map order, indexed by linkCount; these arrays live only during init and are
     * set to null at its end.
     */
    private int linkCount;
    private int[] linkTargetX;
    private int[] linkTargetY;
    private short[] linkSrc;
    private short[] linkNext;
    private byte[] linkType;
    /**
     * The event group applyAttribute fills while an event object is read; null otherwise.
     */
    private EntityBase currentGroup;
    /**
     * Actors taken from the map, plus the hero on a fresh start; slots from count up hold blank
     * spare actors.
     */
    public int count;
    public Actor[] sprites;
    /**
     * One entry per layer: for each dir, one more than the largest flip among actors with that
     * dir.
     */
    public int[] heights;
    /**
     * Slot of the hero in sprites, set in init and again after sorting.
     */
    public int startIndex = -1;
    /**
     * Used slots of effects, whose capacity is a fixed 30.
     */
    public int itemCount;
    public EntityDef[] effects;
    private boolean isStart;
    public TextEffect[] workers;

    public LevelLoader()
    {
        if (level == null) {
            level = new TileMap(this);
        }
        if (solver == null) {
            solver = new AnimationLoader();
        }
    }

    /**
     * Appends value unless it is already present, so list holds no duplicates; the search is
     * linear. When full, the array grows by exactly one slot and is copied. Example: a full list
     * {0, 30} ignores 30, then grows to length 3 and stores 60 as its third entry.
     */
    private void addUnique(short value)
    {
        int idx = 0;
        if (listSize != 0) {
            while (value != list[idx]) {
                idx++;
                if (idx == listSize) break;
            }
            if (idx == listSize) {
                if (listSize == list.length) {
                    short[] oldList = list;
                    list = new short[listSize + 1];
                    for (int copyIndex = 0; copyIndex < listSize; copyIndex++) {
                        list[copyIndex] = oldList[copyIndex];
                    }
                    oldList = null;
                }
                list[listSize] = value;
                listSize++;
            }
        } else {
            list[listSize] = value;
            listSize++;
        }
    }

    /**
     * Drops the actor, height and effect arrays and tells the map and the animation loader to
     * release their data; list, workers and the index fields keep their values until the next
     * load.
     */
    public void reset()
    {
        sprites = null;
        heights = null;
        effects = null;
        if (level != null) {
            level.releaseData();
        }
        if (solver != null) {
            solver.release();
        }
    }

    /**
     * Order matters: the map is loaded before list is sized from its objectCount, and list must
     * exist before init calls addUnique. isStart chooses between creating a fresh hero and taking
     * over GameCanvas2.playerState.owner at the matching entrance.
     */
    public void load(String name, boolean isStart)
    {
        this.isStart = isStart;
        level.load(name);
        listSize = 0;
        list = new short[level.objectCount];

        init();
    }

    public void setLayerFlags(int layer, boolean repeatX, boolean repeatY)
    {
        level.setRepeat(layer, repeatX, repeatY);
    }

    public void setTile(int layer, int x, int y)
    {
        level.buildViewIndices(layer, x, y);
    }

    public void render(Graphics graphics, int x, int y, int layer)
    {
        level.paint(graphics, x, y, layer);
    }

    /**
     * Returns how far the box [x, y, w, h] can move, up to maxDist, in direction 0 up, 1 right, 2
     * down or 3 left before meeting a tile whose value is 1. It scans each tile overlapping the
     * maxDist-wide strip on that side and keeps the smallest gap; a null box, an unknown direction
     * or no such tile gives maxDist.
     */
    public int computeClearance(int[] box, int direction, int maxDist)
    {
        if (box == null) {
            return maxDist;
        }
        int clearance = maxDist;
        int x0;
        int x1;
        int y0;
        int y1;
        switch (direction) {
            case 0:
                x0 = box[0];
                x1 = box[0] + box[2];
                y0 = box[1] - maxDist;
                y1 = box[1];
                break;
            case 1:
                x0 = box[0] + box[2];
                x1 = box[0] + box[2] + maxDist;
                y0 = box[1];
                y1 = box[1] + box[3];
                break;
            case 2:
                x0 = box[0];
                x1 = box[0] + box[2];
                y0 = box[1] + box[3];
                y1 = box[1] + box[3] + maxDist;
                break;
            case 3:
                x0 = box[0] - maxDist;
                x1 = box[0];
                y0 = box[1];
                y1 = box[1] + box[3];
                break;
            default:
                return maxDist;
        }
        // Tiles are 1 << shiftX by 1 << shiftY pixels and the -1 makes the strip end exclusive.
        // Example, direction 1, shiftX 4, box x 20, width 10, maxDist 8: the strip 30..37 covers
        // tiles 1 and 2; a solid tile 2 (left 32) gives 8 - (38 - 32) = 2, while a solid tile 1
        // overlaps the box itself and gives -14, so results can be negative.
        for (int tx = x0 >> shiftX; tx <= (x1 - 1) >> shiftX; tx++) {
            for (int ty = y0 >> shiftY; ty <= (y1 - 1) >> shiftY; ty++) {
                if (level.getTile(tx, ty) == 1) {
                    switch (direction) {
                        case 0:
                            // Each formula reduces to the gap; for up, maxDist - (tileBottom - (y
                            // - maxDist)) = y - tileBottom.
                            clearance = Math.min(clearance, maxDist - (((ty + 1) << shiftY) - y0));
                            break;
                        case 1:
                            clearance = Math.min(clearance, maxDist - (x1 - (tx << shiftX)));
                            break;
                        case 2:
                            clearance = Math.min(clearance, maxDist - (y1 - (ty << shiftY)));
                            break;
                        case 3:
                            clearance = Math.min(clearance, maxDist - (((tx + 1) << shiftX) - x0));
                            break;
                    }
                }
            }
        }
        return clearance;
    }

    /**
     * Sizes are fixed from objectCount: sprites gets 40 slots beyond the objects, the link arrays
     * one per object, effects always 30. applyAttribute writes to sprites[count],
     * effects[itemCount], currentGroup or link slot linkCount, so each record is created before
     * its attributes are applied and its counter is raised only afterwards.
     */
    private void init()
    {
        int attr;
        count = 0;
        sprites = new Actor[level.objectCount + 40];
        itemCount = 0;
        effects = new EntityDef[30];
        linkCount = 0;
        linkTargetX = new int[level.objectCount];
        linkTargetY = new int[level.objectCount];
        linkSrc = new short[level.objectCount];
        linkNext = new short[level.objectCount];
        linkType = new byte[level.objectCount];
        heights = new int[layerCount];
        for (int idx = 0; idx < layerCount; idx++) {
            heights[idx] = 0;
        }
        // On a fresh start the hero comes first, with fixed stats and without baseX or baseY.
        if (isStart) {
            addUnique(GameConstants.TYPE_HERO);
            startIndex = count;
            sprites[count] = new Actor(GameConstants.TYPE_HERO);
            sprites[count].mode = getCategory(GameConstants.TYPE_HERO);
            sprites[count].moveStep = 7;
            sprites[count].idle = 15;
            sprites[count].loop = 1;
            sprites[count].state = 2;
            sprites[count].maxHp = 4;
            count++;
        }
        for (int idx = 0; idx < level.objectCount; idx++) {
            // A guide stores only its position here; applyAttribute fills linkSrc, linkNext and
            // linkType at the same linkCount slot.
            if (level.objectTypes[idx] == GameConstants.TYPE_GUIDE) {
                linkTargetX[linkCount] = level.objectXs[idx];
                linkTargetY[linkCount] = level.objectYs[idx];
                for (attr = 0; attr < level.objectAttrCounts[idx]; attr++) {
                    applyAttribute(idx, attr);
                }
                linkCount++;
            } else if (level.objectTypes[idx] == GameConstants.TYPE_ENTRANCE) {
                effects[itemCount] = new EntityDef(level.objectTypes[idx]);
                effects[itemCount].posX = level.objectXs[idx];
                effects[itemCount].posY = level.objectYs[idx];
                // The scan for the ATTR_ID entry has no upper bound, so every entrance must carry
                // one; no other entrance attribute is applied.
                for (attr = 0; level.attrIds[idx][attr] != GameConstants.ATTR_ID; attr++) ;
                effects[itemCount].matchId = level.attrShorts[idx][attr];
                // When entering a level rather than starting fresh, the entrance whose id equals
                // GameCanvas2.entryId gets the existing player actor, moved to the entrance
                // coordinates, instead of a new hero.
                if (level.attrShorts[idx][attr] == GameCanvas2.entryId && !isStart) {
                    startIndex = count;
                    sprites[count] = GameCanvas2.playerState.owner;
                    sprites[count].baseX = effects[itemCount].posX;
                    sprites[count].baseY = effects[itemCount].posY;
                    sprites[count].defaultAnim = sprites[count].state;
                    sprites[count].pose = sprites[count].rawFrame;
                    sprites[count].startFacing = sprites[count].facing;
                    addUnique(GameConstants.TYPE_HERO);
                    // Same height bookkeeping as for map actors; the actor's linked id is also
                    // queued for loading.
                    if (sprites[count].flip >= heights[sprites[count].dir]) {
                        heights[sprites[count].dir] = sprites[count].flip + 1;
                    }
                    addUnique(sprites[count].linkedId);
                    count++;
                }
                itemCount++;
            } else if (level.objectTypes[idx] == GameConstants.TYPE_EVENT) {
                // Only ATTR_SOURCE_ID, ATTR_ID, ATTR_NEXT_ID, ATTR_ACTION, ATTR_EVENT_FLAGS and
                // ATTR_ARG route into currentGroup.
                currentGroup = new EntityBase();
                for (attr = 0; attr < level.objectAttrCounts[idx]; attr++) {
                    applyAttribute(idx, attr);
                }
                EventQueue.add(currentGroup);
                currentGroup = null;
            } else if (level.objectTypes[idx] > 100) {
                effects[itemCount] = new EntityDef(level.objectTypes[idx]);
                effects[itemCount].variant = 9;
                effects[itemCount].posX = level.objectXs[idx];
                effects[itemCount].posY = level.objectYs[idx];
                effects[itemCount].box = new int[4];
                for (attr = 0; attr < level.objectAttrCounts[idx]; attr++) {
                    applyAttribute(idx, attr);
                }
                // box is centred on the effect position. Example: x 100, offsetX 16,
                // marginX 4 gives left 100 - 8 - 4 = 88 and width 16 + 8 = 24.
                effects[itemCount].box[0] = effects[itemCount].posX - (offsetX >> 1) - effects[itemCount].marginX;
                effects[itemCount].box[1] = effects[itemCount].posY - offsetY - effects[itemCount].marginY;
                effects[itemCount].box[2] = offsetX + 2 * effects[itemCount].marginX;
                effects[itemCount].box[3] = offsetY + 2 * effects[itemCount].marginY;
                itemCount++;
            } else {
                // Ids up to 99 become actors; a map object of type 0 gets category 0 and becomes
                // startIndex.
                sprites[count] = new Actor(level.objectTypes[idx]);
                sprites[count].mode = getCategory(level.objectTypes[idx]);
                sprites[count].baseY = level.objectYs[idx];
                sprites[count].baseX = level.objectXs[idx];
                if (sprites[count].mode == 0) {
                    startIndex = count;
                }

                // The type is queued before its attributes run; ATTR_LINKED_ID may queue one more
                // id.
                addUnique(level.objectTypes[idx]);
                for (attr = 0; attr < level.objectAttrCounts[idx]; attr++) {
                    applyAttribute(idx, attr);
                }
                // heights[dir] keeps the largest flip seen for each dir, plus one. dir must be
                // below layerCount.
                if (sprites[count].flip >= heights[sprites[count].dir]) {
                    heights[sprites[count].dir] = sprites[count].flip + 1;
                }
                count++;
            }
        }
        // The map's object tables are read only above this call.
        level.releaseObjects();
        for (int idx = 0; idx < GameConstants.scriptOps.length; idx++) {
            addUnique(GameConstants.scriptOps[idx]);
        }
        // The loader receives every id gathered above plus the six script ids, each once.
        solver.loadTypes(listSize, list);
        workers = new TextEffect[20];
        for (int idx = 0; idx < 20; idx++) {
            workers[idx] = new TextEffect(solver);
        }
        // Node indices of one path at a time; linkCount entries suffice because the walk stops
        // before a node id repeats.
        int[] chain = new int[linkCount];
        for (int idx = 0; idx < count; idx++) {
            // Categories 6 and up skip facing, setData and path building here.
            if (sprites[idx].mode <= 5) {
                // An unset facing (-1) becomes 1 or 3 depending on whether the actor starts left of
                // the hero. This reads sprites[startIndex], so startIndex must already point at
                // the hero.
                if (sprites[idx].startFacing == -1) {
                    if (sprites[idx].posX < sprites[startIndex].posX) {
                        sprites[idx].startFacing = 1;
                    } else {
                        sprites[idx].startFacing = 3;
                    }
                }
                sprites[idx].setData(solver);
                // For actors recordIndex holds the ATTR_NEXT_ID value, the id of the first node;
                // -1 means no path.
                if (sprites[idx].recordIndex != -1) {
                    // follow the chain of link nodes until it ends or loops back
                    sprites[idx].jump = 0;
                    // jump counts nodes taken and recordIndex is reused as the check index.
                    // Afterwards recordIndex is the path position the last node leads back to, or
                    // jump if the path ends. Example: A (id 5, next 6) and B (id 6, next 5) give
                    // jump 2 and recordIndex 0. If no node has the starting id, jump stays 0 and
                    // recordIndex keeps that id.
                    short linkKey = (short) sprites[idx].recordIndex;
                    int scan = 0;
                    while (scan < linkCount) {
                        if (linkSrc[scan] == linkKey) {
                            chain[sprites[idx].jump++] = scan;
                            linkKey = linkNext[scan];
                            scan = 0;
                            sprites[idx].recordIndex = 0;
                            while (sprites[idx].recordIndex < sprites[idx].jump) {
                                if (linkKey == linkSrc[chain[sprites[idx].recordIndex]]) {
                                    scan = linkCount;
                                    break;
                                }
                                sprites[idx].recordIndex++;
                            }
                        } else {
                            scan++;
                        }
                    }
                    // Path node positions and link types are copied in walk order.
                    sprites[idx].hitsX = new int[sprites[idx].jump];
                    sprites[idx].hitsY = new int[sprites[idx].jump];
                    sprites[idx].frameData = new byte[sprites[idx].jump];
                    for (int li = 0; li < sprites[idx].jump; li++) {
                        sprites[idx].hitsX[li] = linkTargetX[chain[li]];
                        sprites[idx].hitsY[li] = linkTargetY[chain[li]];
                        sprites[idx].frameData[li] = linkType[chain[li]];
                    }
                }
            }
        }
        // Spare slots get blank actors of type -1 with state 0, so every entry of sprites is
        // non-null.
        for (int spriteIdx = count; spriteIdx < level.objectCount + 40; spriteIdx++) {
            sprites[spriteIdx] = new Actor((short) -1);
            sprites[spriteIdx].state = 0;
            sprites[spriteIdx].setData(solver);
        }
        // Runs after facing used startIndex; sortByOrder finds the hero's slot again.
        sortByOrder();
        linkTargetX = null;
        linkTargetY = null;
        linkSrc = null;
        linkNext = null;
        linkType = null;
    }

    /**
     * Exchange sort by posX when mapColumns >= mapRows, otherwise by posY. Equal positions may
     * change order. startIndex is found again afterwards because the hero may have moved.
     */
    private void sortByOrder()
    {
        Actor tmp;
        if (mapColumns >= mapRows) {
            for (int outer = 0; outer < count - 1; outer++) {
                for (int inner = outer + 1; inner < count; inner++) {
                    if (sprites[outer].posX > sprites[inner].posX) {
                        tmp = sprites[outer];
                        sprites[outer] = sprites[inner];
                        sprites[inner] = tmp;
                    }
                }
            }
        } else {
            for (int outer = 0; outer < count - 1; outer++) {
                for (int inner = outer + 1; inner < count; inner++) {
                    if (sprites[outer].posY > sprites[inner].posY) {
                        tmp = sprites[outer];
                        sprites[outer] = sprites[inner];
                        sprites[inner] = tmp;
                    }
                }
            }
        }
        // Each mode-0 actor is marked primary and the last one in sorted order becomes startIndex;
        // only slots below count are sorted, so the spares stay at the end.
        for (int idx = 0; idx < count; idx++) {
            if (sprites[idx].mode == 0) {
                startIndex = idx;
                sprites[idx].primary = true;
            }
        }
    }

    /**
     * Maps a type id to a category by ranges; negative ids fall into category 1. Examples: 45
     * gives 4, 30 and 55 give 5, 100 gives 9.
     */
    public byte getCategory(short typeId)
    {
        if (typeId == 0) {
            return 0;
        }
        if (typeId < 10) {
            return 1;
        }
        if (typeId < 20) {
            return 3;
        }
        if (typeId < 40) {
            return 5;
        }
        if (typeId < 50) {
            return 4;
        }
        if (typeId < 60) {
            return 5;
        }
        if (typeId < 70) {
            return 6;
        }
        if (typeId < 80) {
            return 7;
        }
        return 9;
    }

    /**
     * Copies one map attribute into the record being built. Keys shared by several object kinds
     * check the type: events (127) go to currentGroup, ids above 100 to effects[itemCount], guides
     * (100) to the link arrays for ID, NEXT_ID and LINK_TYPE, anything else to sprites[count] or
     * its task. Keys without such checks write their one target whatever the object type.
     */
    private void applyAttribute(int entryIdx, int attrIdx)
    {
        switch (level.attrIds[entryIdx][attrIdx]) {
            case GameConstants.ATTR_FLAG:
                // Any nonzero byte sets flag.
                if (level.attrBytes[entryIdx][attrIdx] == 0) {
                    sprites[count].flag = false;
                } else {
                    sprites[count].flag = true;
                }
                break;
            case GameConstants.ATTR_SOURCE_ID:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_EVENT) {
                    currentGroup.sourceId = level.attrShorts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].sourceId = level.attrShorts[entryIdx][attrIdx];
                } else {
                    sprites[count].task.sourceId = level.attrShorts[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_DEFAULT_ANIM:
                if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].armed = level.attrBytes[entryIdx][attrIdx];
                } else {
                    sprites[count].defaultAnim = level.attrBytes[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_DIR_MODE:
                sprites[count].dirMode = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_IDLE:
                sprites[count].idle = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_LEVEL_NUMBER:
                // A level-wide value: the last object carrying this key sets it.
                levelNumber = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_FLIP:
                sprites[count].flip = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_RATE:
                sprites[count].rate = level.attrShorts[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_MOVE_STEP:
                sprites[count].moveStep = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_ID:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_GUIDE) {
                    linkSrc[linkCount] = level.attrShorts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] == GameConstants.TYPE_EVENT) {
                    currentGroup.matchId = level.attrShorts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].matchId = level.attrShorts[entryIdx][attrIdx];
                } else {
                    sprites[count].objectId = level.attrShorts[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_SPEED_X:
                // A speed entry sets speedX from the short table and, by falling into the next
                // case, alt from the byte table of the same entry.
                sprites[count].speedX = level.attrShorts[entryIdx][attrIdx];
                // falls through
            case GameConstants.ATTR_ALT:
                sprites[count].alt = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_LINKED_ID:
                // Negative ids are ignored; others are stored and queued for solver.loadTypes.
                if (level.attrShorts[entryIdx][attrIdx] > -1) {
                    sprites[count].linkedId = level.attrShorts[entryIdx][attrIdx];
                    addUnique(level.attrShorts[entryIdx][attrIdx]);
                }
                break;
            case GameConstants.ATTR_DIR:
                sprites[count].dir = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_DELAY:
                sprites[count].delay = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_START_FACING:
                sprites[count].startFacing = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_MARGIN_Y:
                effects[itemCount].marginY = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_TIMER:
                sprites[count].timer = level.attrShorts[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_VISIBLE:
                // Inverted: a zero byte makes the actor visible, any other value hides it.
                if (level.attrBytes[entryIdx][attrIdx] == 0) {
                    sprites[count].visible = true;
                } else {
                    sprites[count].visible = false;
                }
                break;
            case GameConstants.ATTR_NEXT_ID:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_GUIDE) {
                    linkNext[linkCount] = level.attrShorts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] == GameConstants.TYPE_EVENT) {
                    currentGroup.targetId = level.attrShorts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].targetId = level.attrShorts[entryIdx][attrIdx];
                } else {
                    // For actors this is the id of the first path node, walked in init.
                    sprites[count].recordIndex = level.attrShorts[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_MAX_HP:
                sprites[count].maxHp = level.attrInts[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_ACTION:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_EVENT) {
                    currentGroup.action = level.attrBytes[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].action = level.attrBytes[entryIdx][attrIdx];
                } else {
                    sprites[count].task.action = level.attrBytes[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_EVENT_FLAGS:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_EVENT) {
                    currentGroup.flags = level.attrInts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].flags = level.attrInts[entryIdx][attrIdx];
                } else {
                    sprites[count].task.flags = level.attrInts[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_ARG:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_EVENT) {
                    currentGroup.arg = level.attrInts[entryIdx][attrIdx];
                } else if (level.objectTypes[entryIdx] > 100) {
                    effects[itemCount].arg = level.attrInts[entryIdx][attrIdx];
                } else {
                    sprites[count].task.arg = level.attrInts[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_HEALTH:
                sprites[count].health = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_LOOP:
                sprites[count].loop = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_KIND:
                sprites[count].kindCode = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_COUNTER:
                sprites[count].counter = level.attrShorts[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_LABEL:
                effects[itemCount].label = level.attrStrings[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_MARGIN_X:
                effects[itemCount].marginX = level.attrBytes[entryIdx][attrIdx];
                break;
            case GameConstants.ATTR_LINK_TYPE:
                if (level.objectTypes[entryIdx] == GameConstants.TYPE_GUIDE) {
                    // Link types are kept only for guides.
                    linkType[linkCount] = level.attrBytes[entryIdx][attrIdx];
                }
                break;
            case GameConstants.ATTR_DOOR_SLOT:
                effects[itemCount].doorSlot = level.attrBytes[entryIdx][attrIdx];
        }
    }
}
