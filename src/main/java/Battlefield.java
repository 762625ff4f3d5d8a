/**
 * Keeps a map of per-tile effect values built from a list of placed objects, and turns that map
 * into a score each time update runs outside rendering. setObjects must come first: it hands over
 * the object words and allocates the queue, pixel buffer and flag arrays that update reads. A
 * non-rendering update centres the view on the current block, reloads map size and terrain, and
 * rebuilds the object queue. It then recomputes every tile through rebuildPixels and applyEffect
 * and scores the objects in computeScore, which reads terrain back through shadowLevel. All state
 * is static, so each update depends on fields left by earlier calls, such as initPending,
 * skipUpdate, extraCount and timer.
 */
public final class Battlefield {
    /**
     * Six block entries of {column, row}; update picks one by frameIndex and multiplies each part
     * by 17 to get the pixel centre, so {17, 16} gives 289 by 272.
     */
    public static final int[][] blockSizes = {{17, 16}, {17, 16}, {17, 16}, {17, 16}, {17, 16}, {17, 16}};
    public static boolean[] pendingFlags;
    public static int stage;
    private static boolean initPending;
    private static boolean bonusFlag;
    /**
     * When set, the next non-rendering update does nothing except clear it, so exactly one update
     * is skipped.
     */
    public static boolean skipUpdate;
    private static boolean locked;
    private static boolean resultCached;
    public static int cycleCount = 0;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapWidth;
    private static int mapHeight;
    private static int offsetX;
    private static int offsetY;
    /**
     * Holds 300 object slots; a slot whose type byte (bits 8–15) is 255 is free, which is why
     * update fills every slot with 65280 (type byte 255, all other bytes 0).
     */
    private static int[] queue;
    private static byte[] terrain;
    /**
     * Holds one word per map tile: bits 0–10 sum the effects of kinds 6–15, bits 11–21 sum those
     * of kinds 20–23, bit 24 marks tiles on or next to an object's footprint, and bit 25 marks
     * tiles covered by kinds 16–19.
     */
    private static int[] pixelBuffer;
    private static int frameIndex;
    private static int cellX;
    private static int cellY;
    private static int pixelX;
    private static int pixelY;
    /**
     * Give the sizes of the three type-code ranges; the seen arrays and markedTiles are indexed by
     * code minus the range's minimum.
     */
    private static final int xSpan = (Stage.xTypeMax - Stage.xTypeMin) + 1;
    private static final int zSpan = (Stage.zTypeMax - Stage.zTypeMin) + 1;
    private static final int vSpan = (Stage.vTypeMax - Stage.vTypeMin) + 1;
    /**
     * Set for each of the first extraCount entries of trackedTypes and indexed from vTypeMin, so
     * those types must lie in the v range.
     */
    private static boolean[] markedTiles;
    private static final int[] trackedTypes = {Stage.pType, Stage.bType, Stage.qType, Stage.lType, Stage.cType, Stage.fType, Stage.mType, Stage.gType, Stage.hType, Stage.sType, Stage.jType, Stage.eType, Stage.nType, Stage.kType, Stage.rType, Stage.oType, Stage.dType, Stage.iType};
    private static int extraCount;
    private static boolean[] xTypeSeen;
    private static boolean[] vTypeSeen;
    private static boolean[] zTypeSeen;
    /**
     * Holds packed object words: x in bits 24–31, y in bits 16–23, type code in bits 8–15, and
     * power or base cost in bits 0–7.
     */
    private static int[] placedObjects;
    private static byte[] objectFlags;
    private static int objectCount;
    public static int score;
    private static int[] pendingQueue;
    private static int pendingTotal;
    private static int currentType;
    private static int timer;
    private static int[] sizeTable;
    private static int nextIndex;
    private static int extraCost;

    /**
     * With rendering true, only the camera is placed; with false, the whole object state is
     * rebuilt and score is recomputed, unless skipUpdate consumes this call.
     */
    public static final void update(boolean rendering) {
        // Stage 13 keeps the last block position instead of reloading it from blockSizes.
        if (!rendering && stage != 13) {
            cellX = blockSizes[frameIndex][0];
            cellY = blockSizes[frameIndex][1];
            pixelX = cellX * 17;
            pixelY = cellY * 17;
        }
        viewWidth = Display.getWidth();
        viewHeight = Display.getHeight();
        Stage.setView(1, rendering);
        // Subtracting half the view size centres the block on screen; with a 240-wide view and
        // pixelX 289, the x offset is 169 plus offsetX.
        Stage.setOffset((pixelX - (viewWidth >> 1)) + offsetX, (pixelY - (viewHeight >> 1)) + offsetY);
        if (rendering) {
            return;
        }
        mapWidth = Stage.getWidth();
        mapHeight = Stage.getHeight();
        terrain = Stage.getTerrain();
        if (!skipUpdate) {
            // Counts the leading entries of pendingQueue up to the first free slot or the end, so
            // a queue that starts with a free word gives pendingTotal 0.
            if (initPending) {
                pendingTotal = 0;
                if (pendingQueue != null) {
                    int i = 0;
                    while (true) {
                        if (i >= pendingQueue.length) {
                            break;
                        } else if (((pendingQueue[i] >> 8) & 255) == 255) {
                            break;
                        } else {
                            pendingTotal++;
                            i++;
                        }
                    }
                }
                initPending = false;
                // bonusFlag is set only for positive multiples of four: cycleCount 8 sets it,
                // while 0 or 6 clear it.
                if (cycleCount % 4 != 0 || cycleCount <= 0) {
                    bonusFlag = false;
                } else {
                    bonusFlag = true;
                }
            } else if (stage != 3 && !skipUpdate) {
                bonusFlag = false;
            }
            if (locked) {
                bonusFlag = false;
            }
            // A new type is drawn only when nothing is pending and nextIndex is past the start;
            // pendingFlags is allocated by setObjects, so setObjects must run before the first
            // non-rendering update.
            if (pendingFlags[0] && pendingTotal <= 0 && nextIndex > 0) {
                advanceType();
            }
            // Clears all 300 slots and flags before re-adding the objects, so objects removed
            // since the last update drop out of the queue.
            for (int i2 = 0; i2 < 300; i2++) {
                queue[i2] = 65280;
                objectFlags[i2] = 0;
            }
            // enqueue pushes the whole queue to Stage after each insertion, so Stage sees it grow
            // one object at a time.
            for (int i3 = 0; i3 < objectCount; i3++) {
                enqueue(placedObjects[i3]);
            }
            rebuildPixels(pixelBuffer);
            // With no objects and tracking off the score is 0 and computeScore is not called.
            if (objectCount <= 0 && !Stage.trackingEnabled) {
                score = 0;
            } else {
                score = computeScore(pixelBuffer);
            }
            // timer restarts at 65535 on every scoring update; advanceType counts it down by one.
            timer = 65535;
            for (int i4 = 0; i4 < extraCount; i4++) {
                markedTiles[trackedTypes[i4] - Stage.vTypeMin] = true;
            }
            return;
        }
        // Reached only when skipUpdate was set; clearing it lets the next call do a full update.
        skipUpdate = false;
    }

    /**
     * Hands over the placed objects (packed words, see computeScore). The work arrays are made on
     * the first call; pixelBuffer holds one word per map tile.
     */
    public static final void setObjects(int[] objects, int count) {
        if (queue == null) {
            queue = new int[300];
            objectFlags = new byte[300];
            pixelBuffer = new int[Stage.getWidth() * Stage.getHeight()];
            pendingFlags = new boolean[1];
            markedTiles = new boolean[vSpan];
            xTypeSeen = new boolean[xSpan];
            vTypeSeen = new boolean[vSpan];
            zTypeSeen = new boolean[zSpan];
        }
        placedObjects = objects;
        objectCount = count;
    }

    /**
     * Puts the word in the first free slot (type byte 255) and hands the whole queue to Stage.
     */
    private static void enqueue(int typed) {
        int i = 0;
        while (i < queue.length && ((queue[i] >> 8) & 255) != 255) {
            i++;
        }
        queue[i] = typed;
        Stage.pushQueue(queue, null);
    }

    /**
     * Scores only objects whose code lies in the z range. Each object's value grows with the
     * strongest A and B effects under its footprint, is halved when uncovered (unless it is kind
     * 2), is halved again on marked tiles, and is weighted by terrain shading; the sum is then
     * raised by one sixth for each distinct x type present.
     */
    private static int computeScore(int[] pixels) {
        // While resultCached is set, the score is fixed at 17000 and no flags or seen arrays are
        // touched.
        if (resultCached) {
            return 17000;
        }
        for (int i = 0; i < xSpan; i++) {
            xTypeSeen[i] = false;
        }
        for (int i2 = 0; i2 < vSpan; i2++) {
            vTypeSeen[i2] = false;
        }
        for (int i3 = 0; i3 < zSpan; i3++) {
            zTypeSeen[i3] = false;
        }
        int total2 = 0;
        for (int i4 = 0; i4 < objectCount; i4++) {
            objectFlags[i4] = 0;
            int typed = placedObjects[i4];
            int code = (typed >> 8) & 255;
            int kind = Stage.objectTypes[code];
            // Each kind range marks its own seen array, but only xTypeSeen feeds the result below.
            if (kind >= 20 && kind <= 23) {
                xTypeSeen[code - Stage.xTypeMin] = true;
            }
            if (kind >= 2 && kind <= 5) {
                zTypeSeen[code - Stage.zTypeMin] = true;
            }
            if (kind >= 6 && kind <= 15) {
                vTypeSeen[code - Stage.vTypeMin] = true;
            }
            // objectFlags ends as 1 for a scored object that is covered or of kind 2, and 0 for
            // every other object.
            if (code >= Stage.zTypeMin && code <= Stage.zTypeMax) {
                objectFlags[i4] = 0;
                int objX = (typed >> 24) & 255;
                int objY = (typed >> 16) & 255;
                int baseCost = (typed >> 0) & 255;
                int spanW = Stage.sizeTable[code << 1];
                int spanH = Stage.sizeTable[(code << 1) + 1];
                int maxA = 0;
                int maxB = 0;
                int onBorder = 0;
                int covered = 0;
                int maxShade = 0;
                int row = objY;
                // Scan the object's footprint for the strongest bonuses and the two flag bits
                while (row > objY - spanH) {
                    // Rows run from objY up to objY - spanH + 1 and columns from objX to objX +
                    // spanW - 1, the same footprint that applyEffect uses.
                    for (int col = objX; col < objX + spanW; col++) {
                        int tile = pixels[col + (row * mapWidth)];
                        int pa = (tile >> 0) & 2047;
                        int pb = (tile >> 11) & 2047;
                        boolean tileCovered = ((tile >> 25) & 1) == 1;
                        boolean tileOnBorder = ((tile >> 24) & 1) == 1;
                        int shade = shadowLevel(col, row);
                        if (shade > maxShade) {
                            maxShade = shade;
                        }
                        if (pa > maxA) {
                            maxA = pa;
                        }
                        if (pb > maxB) {
                            maxB = pb;
                        }
                        if (tileOnBorder) {
                            onBorder = 1;
                        }
                        if (tileCovered) {
                            covered = 1;
                        }
                    }
                    row--;
                }
                // Example: baseCost 50 with maxA 20 and maxB 30 gives 50 * 150 / 100 = 75.
                int part = (baseCost * (100 + maxA + maxB)) / 100;
                // Uncovered objects that are not kind 2 lose half, so 75 becomes 37.
                if ((covered != 0 || kind == 2) ? false : true) {
                    objectFlags[i4] = 0;
                    part >>= 1;
                } else {
                    objectFlags[i4] = 1;
                }
                // Touching a bit-24 tile halves the value again, so 37 becomes 18.
                if (onBorder != 0) {
                    part >>= 1;
                }
                // maxShade is read in units of 128: 128 keeps 18, 166 gives 23, and 192 gives 27.
                total2 += (part * maxShade) >> 7;
            }
        }
        int count = 0;
        for (int i5 = 0; i5 < xSpan; i5++) {
            if (xTypeSeen[i5]) {
                count++;
            }
        }
        // Each distinct x type adds one sixth: total2 of 120 with three types gives 9 * 120 / 6 =
        // 180.
        int total3 = ((6 + count) * total2) / 6;
        return Stage.trackingEnabled ? total3 + extraCost : total3;
    }

    /**
     * Adds one object's effect to the tile words; only kinds 6–23 act, and costTable mode 3 leaves
     * the tiles untouched.
     */
    private static void applyEffect(int typed, int[] pixels) {
        int code = (typed >> 8) & 255;
        int kind = Stage.objectTypes[code];
        if (kind >= 6 && kind <= 23) {
            int power = (typed >> 0) & 255;
            int centerX = (typed >> 24) & 255;
            int centerY = (typed >> 16) & 255;
            int spanW = Stage.sizeTable[code << 1];
            int spanH = Stage.sizeTable[(code << 1) + 1];
            int radius = Stage.costTable[code][1];
            int mode = Stage.costTable[code][2];
            if (mode == 3) {
                return;
            }
            // The box covers the footprint grown by radius + 1 on each side and is clamped to the
            // map.
            int startY = ((centerY - radius) - 1) - spanH;
            int endY = (centerY + radius) + 1;
            int startX = (centerX - radius) - 1;
            int endX = centerX + radius + 1 + spanW;
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            if (endX > mapWidth - 1) {
                endX = mapWidth - 1;
            }
            if (endY > mapHeight - 1) {
                endY = mapHeight - 1;
            }
            // Spread the effect over every tile within the radius of the object's footprint
            for (int y = startY; y < endY; y++) {
                for (int x = startX; x < endX; x++) {
                    for (int h = 0; h < spanH; h++) {
                        for (int w = 0; w < spanW; w++) {
                            // dx and dy are measured from footprint cell (centerX + w, centerY -
                            // h), because the footprint reaches upward from centerY.
                            int dx = (x - centerX) - w;
                            int dy = (y - centerY) + h;
                            // A tile gains the amount once for every footprint cell within radius,
                            // so a wider object adds more to the same tile.
                            if ((dy * dy) + (dx * dx) <= radius * radius) {
                                int idx = x + (y * mapWidth);
                                int cell = pixels[idx];
                                int amount = power;
                                int dist = Stage.distance(dx, dy) - 1;
                                // Mode 1 falls off linearly: power 100, radius 4 and dist 2 give
                                // 100 - 50 = 50; other modes add the full power.
                                if (mode == 1) {
                                    amount = power - ((power * dist) / radius);
                                }
                                if (kind >= 6 && kind <= 15) {
                                    int cur = (cell >> 0) & 2047;
                                    // XOR with the field's own bits zeroes just that field before
                                    // the new value is put back.
                                    int clear = cell ^ (cur << 0);
                                    int val = cur + amount;
                                    // Capping at 2047 keeps the 11-bit sum from spilling into the
                                    // next field.
                                    if (val >= 2047) {
                                        val = 2047;
                                    }
                                    cell = clear | (val << 0);
                                } else if (kind >= 20 && kind <= 23) {
                                    int cur2 = (cell >> 11) & 2047;
                                    int clear2 = cell ^ (cur2 << 11);
                                    int val2 = cur2 + amount;
                                    if (val2 >= 2047) {
                                        val2 = 2047;
                                    }
                                    cell = clear2 | (val2 << 11);
                                } else if (kind >= 16 && kind <= 19) {
                                    // Kinds 16–19 add no value; they only set bit 25, which
                                    // computeScore reads as covered.
                                    cell |= 33554432;
                                }
                                pixels[idx] = cell;
                            }
                        }
                    }
                }
            }
            // Marks bit 24 on the footprint plus a one-tile margin, clamped to the map;
            // computeScore halves objects whose footprint touches these tiles.
            int sx = centerX - 1;
            int sy = (centerY - 1) - (spanH - 1);
            int ex = centerX + (spanW - 1) + 2;
            int ey = centerY + 2;
            if (sx < 0) {
                sx = 0;
            }
            if (sy < 0) {
                sy = 0;
            }
            if (ex > mapWidth - 1) {
                ex = mapWidth - 1;
            }
            if (ey > mapHeight - 1) {
                ey = mapHeight - 1;
            }
            for (int y2 = sy; y2 < ey; y2++) {
                for (int x2 = sx; x2 < ex; x2++) {
                    int idx2 = x2 + (y2 * mapWidth);
                    pixels[idx2] = pixels[idx2] | 16777216;
                }
            }
        }
    }

    /**
     * Clears the whole map before replaying every object, so the buffer never keeps effects from
     * an earlier update.
     */
    private static void rebuildPixels(int[] pixels) {
        int length = mapWidth * mapHeight;
        for (int i = 0; i < length; i++) {
            pixels[i] = 0;
        }
        for (int i2 = 0; i2 < objectCount; i2++) {
            applyEffect(placedObjects[i2], pixels);
        }
    }

    /**
     * Clamps coordinates to the nearest edge tile, so shadowLevel can look past the map border.
     */
    private static final int getTile(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        if (y >= mapHeight) {
            y = mapHeight - 1;
        }
        return terrain[x + (y * mapWidth)];
    }

    /**
     * Searches a 4 by 4 window, from two tiles before to one tile after the point on each axis and
     * skipping the point itself, for terrain types 24–53. It returns 192 at Chebyshev distance 1,
     * 166 at distance 2, and 128 when none is found; computeScore shifts by 7, so these act as
     * factors of 1.5, about 1.3, and 1.
     */
    private static final int shadowLevel(int px, int py) {
        int best = 255;
        for (int y = py - 2; y < py + 2; y++) {
            for (int x = px - 2; x < px + 2; x++) {
                if (x != px || y != py) {
                    int type = getTile(x, y);
                    if (type >= 24 && type <= 53) {
                        best = Math.min(best, Math.max(Math.abs(px - x), Math.abs(py - y)));
                    }
                }
            }
        }
        if (best == 1) {
            return 192;
        }
        return best == 2 ? 166 : 128;
    }

    /**
     * Reads the type at nextIndex; type 2 also raises extraCount, which widens the markedTiles
     * loop in update.
     */
    private static void advanceType() {
        currentType = sizeTable[nextIndex];
        timer--;
        if (currentType == 2) {
            extraCount++;
            DCWind.showOverlay(194, -1, null, -1, 1);
        }
        if (currentType == 3) {
            DCWind.showOverlay(273, -1, null, -1, 1);
        }
        showStageCommands();
    }

    /**
     * Resets Display and shows the command set for the current stage; stages not listed get no
     * commands.
     */
    private static void showStageCommands() {
        Display.reset();
        if (stage == 10 || stage == 9) {
            Display.showMenu(1, 0);
        } else if (stage == 14 || stage == 7) {
            Display.showMenu(101, 0);
            Display.showMenu(102, 0);
        } else if (stage == 13) {
            Display.showMenu(1, 0);
            Display.showMenu(11, 0);
        } else if (stage == 4) {
            Display.showMenu(0, 0);
            Display.showMenu(9, 0);
        } else if (stage == 6 || stage == 5) {
            Display.showMenu(0, 0);
            Display.showMenu(5, 0);
        } else if (stage == 8) {
            Display.showMenu(100, 0);
        } else if (stage == 12) {
            Display.showMenu(104, 0);
            Display.showMenu(5, 0);
        } else if (stage == 11) {
            Display.showMenu(1, 0);
        }
    }
}
