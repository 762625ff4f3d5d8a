/*
 * Runs a placement game on a 34 by 32 tile map. The digit keys move a cursor, and 5 buys the
 * selected palette piece for the tile under it. Each placement is packed into one int and handed
 * to Battlefield, which scores it and passes back a queue of pieces to draw. init must run before
 * place reads costTable, and load must run before paint or place reads terrain. Funds only ever
 * fall, so update ends the game once they drop below the cheapest price.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game: a 34 x 32 tile map where the player places houses, parks and squares. Battlefield
 * turns the placed pieces into the score; the game ends when the funds cannot buy a piece.
 */
public final class Stage {
    // Code ranges Battlefield sorts by
    public static final int zTypeMin = 1;
    public static final int zTypeMax = 4;
    public static final int vTypeMin = 8;
    public static final int vTypeMax = 25;
    public static final int xTypeMin = 28;
    public static final int xTypeMax = 31;

    // The codes Battlefield tracks
    public static final int pType = 8;
    public static final int bType = 9;
    public static final int qType = 10;
    public static final int lType = 11;
    public static final int cType = 12;
    public static final int fType = 13;
    public static final int mType = 14;
    public static final int gType = 15;
    public static final int hType = 16;
    public static final int sType = 17;
    public static final int jType = 18;
    public static final int eType = 19;
    public static final int nType = 20;
    public static final int kType = 21;
    public static final int rType = 22;
    public static final int oType = 23;
    public static final int dType = 24;
    public static final int iType = 25;

    // Code -> kind, code * 2 -> footprint width and height, code -> {cost, radius, mode}
    public static int[] objectTypes;
    public static int[] sizeTable;
    public static int[][] costTable;

    public static boolean trackingEnabled = false;
    public static boolean overlayDismissable = false;
    // 0 = no game, 6 = a game in play
    public static int state;
    // The palette index of the piece to place, -1 = none
    public static int selected = -1;
    public static Object cachedData;

    // The palette: House, Park, Square (names are texts 300-302)
    private static final int[] CODES = {1, 8, 28};
    /**
     * KINDS, COSTS and COLOURS run parallel to CODES by palette index: index 1 is code 8, kind 6,
     * cost 60, radius 3, mode 2.
     */
    private static final int[] KINDS = {2, 6, 20};
    private static final int[][] COSTS = {{100, 0, 3}, {60, 3, 2}, {80, 4, 1}};
    private static final int[] COLOURS = {0xB04020, 0x205020, 0xA0A0A0};

    private static final int MAP_W = 34;
    private static final int MAP_H = 32;
    /**
     * Tiles are drawn 17 pixels square, so the map is 578 by 544 pixels.
     */
    private static final int TILE = 17;
    private static final int GRASS = 0;
    private static final int WATER = 24;
    private static final int START_FUNDS = 1000;
    /**
     * Equals the Park's 60, the lowest entry in COSTS; update uses it to decide that the game is
     * over.
     */
    private static final int CHEAPEST = 60;

    private static byte[] terrain;
    private static int camX;
    private static int camY;
    private static int curX;
    private static int curY;
    private static int funds;
    private static int count;
    private static int[] objects = new int[300];
    private static int[] drawQueue;
    private static boolean pauseRequested;

    private Stage() {
    }

    public static void init() {
        objectTypes = new int[256];
        sizeTable = new int[512];
        costTable = new int[256][3];
        // Only the three palette codes get a kind, a 1 by 1 footprint and a cost row; every other
        // code stays 0. The cost row is the COSTS row array itself, not a copy.
        for (int i = 0; i < CODES.length; i++) {
            int code = CODES[i];
            objectTypes[code] = KINDS[i];
            sizeTable[code * 2] = 1;
            sizeTable[code * 2 + 1] = 1;
            costTable[code] = COSTS[i];
        }
    }

    // The game draws with fills and Menu.font.
    public static void loadResources() {
    }

    public static void prepareGame2() {
        // Dropping the terrain makes the next load build it again.
        terrain = null;
    }

    public static void prepareGame3() {
        terrain = null;
    }

    // false when a back event cut the load short
    public static boolean load(int m) {
        if (DCWind.step(50)) return false;
        if (terrain == null) {
            // Map 0, the only one: a ring of water round the grass and a pond left of the centre.
            terrain = new byte[MAP_W * MAP_H];
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < MAP_W; x++) {
                    // The index is x + y * 34. Tile (13, 13) falls in the 3 by 3 pond spanning
                    // 12..14 and is water, like every border tile.
                    boolean ring = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
                    boolean pond = x >= 12 && x <= 14 && y >= 12 && y <= 14;
                    terrain[x + y * MAP_W] = (byte) (ring || pond ? WATER : GRASS);
                }
            }
        }
        return true;
    }

    // The game has one mode, so only the view is placed again.
    public static void setup(int m, boolean rebuild) {
        follow();
    }

    public static void resetState() {
        // Starts with 1000 in funds, no pieces and the cursor at (17, 16), the centre of the map.
        // Battlefield is given a count of 0, so it sees no pieces.
        funds = START_FUNDS;
        count = 0;
        curX = 17;
        curY = 16;
        pauseRequested = false;
        Battlefield.setObjects(objects, 0);
        Battlefield.update(false);
        follow();
    }

    public static void start() {
        // A palette choice is kept across games; only the first start picks House.
        if (selected < 0) selected = 0;
        state = 6;
        Display.reset();
        Display.showMenu(10, 0);
        Display.showMenu(9, 0);
    }

    public static void refresh() {
        Display.refresh();
    }

    public static void resume() {
    }

    public static void reload() {
    }

    public static void abandon() {
        state = 0;
        count = 0;
    }

    // Map 0 is the only map.
    public static void setSlot(int n) {
    }

    public static void createOverlay() {
        DCWind.showOverlay(-1, -1, null, -1, 0);
    }

    public static void onKey(int keyCode, int eventType) {
        int a = Display.toAction(keyCode);
        // Event types 0 and 2 move the cursor one tile, clamped to the map, and the view follows.
        if (eventType == 0 || eventType == 2) {
            if (a == '2' && curY > 0) curY--;
            if (a == '8' && curY < MAP_H - 1) curY++;
            if (a == '4' && curX > 0) curX--;
            if (a == '6' && curX < MAP_W - 1) curX++;
            follow();
        }
        // The place, palette and pause actions take only event type 0, or type 3 with key code 1.
        if (eventType != 0 && !(eventType == 3 && keyCode == 1)) return;
        if (a == '5') {
            place();
        } else if (a == -6) {
            selected = (selected + 1) % CODES.length;
        } else if (a == -7) {
            // The pause is only flagged here; update returns it on its next call.
            pauseRequested = true;
        }
    }

    // Places the chosen piece on free grass when the funds cover it; otherwise nothing happens.
    private static void place() {
        int code = CODES[selected];
        int cost = costTable[code][0];
        // Rejects water, a price above the funds and a full array; the loop below rejects a tile
        // that is already taken.
        if (terrain[curX + curY * MAP_W] != GRASS || funds < cost || count >= objects.length) return;
        for (int i = 0; i < count; i++) {
            // objects[i] >>> 16 is the stored (x << 8) | y, so one comparison checks both
            // coordinates.
            if ((objects[i] >>> 16) == ((curX << 8) | curY)) return;
        }
        // Packs x into bits 24-31, y into 16-23, the code into 8-15 and the cost into 0-7: a House
        // at (17, 16) is (17 << 24) | (16 << 16) | (1 << 8) | 100. Each field must stay below 256.
        objects[count++] = (curX << 24) | (curY << 16) | (code << 8) | cost;
        funds -= cost;
        // Battlefield gets the shared array and the new count on every placement.
        Battlefield.setObjects(objects, count);
        Battlefield.update(false);
        follow();
    }

    // 1 = pause asked for, 3 = the game is over, 0 = go on
    public static int update(int deltaMs) {
        // Pause is checked first, so when both are due, the game-over result waits for the next
        // call.
        if (pauseRequested) {
            pauseRequested = false;
            return 1;
        }
        if (funds < CHEAPEST) {
            state = 0;
            return 3;
        }
        return 0;
    }

    public static void paint(Graphics g) {
        int w = Display.getWidth();
        int h = Display.getHeight();
        // Starts at the first tile the camera shows and stops at the first one off screen: camX
        // 209 starts at column 12.
        for (int ty = Math.max(0, camY / TILE); ty < MAP_H && ty * TILE - camY < h; ty++) {
            for (int tx = Math.max(0, camX / TILE); tx < MAP_W && tx * TILE - camX < w; tx++) {
                g.setColor(terrain[tx + ty * MAP_W] == GRASS ? 0x60B040 : 0x3070D0);
                g.fillRect(tx * TILE - camX, ty * TILE - camY, TILE, TILE);
            }
        }
        if (drawQueue != null) {
            for (int i = 0; i < drawQueue.length; i++) {
                int code = (drawQueue[i] >> 8) & 255;
                // Queue entries with code 255 are skipped; the others use the same packing as
                // objects.
                if (code == 255) continue;
                for (int p = 0; p < CODES.length; p++) {
                    if (CODES[p] == code) g.setColor(COLOURS[p]);
                }
                int px = (drawQueue[i] >> 24) & 255;
                int py = (drawQueue[i] >> 16) & 255;
                // Each piece is a 13 pixel square, inset 2 pixels in its 17 pixel tile.
                g.fillRect(px * TILE - camX + 2, py * TILE - camY + 2, 13, 13);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawRect(curX * TILE - camX, curY * TILE - camY, TILE - 1, TILE - 1);

        // Both bars are one font line plus 2 pixels tall. The top bar shows funds and score, and
        // the bottom bar shows the two bar command labels and the selected piece's name and price.
        int barH = Menu.font.getHeight() + 2;
        g.setFont(Menu.font);
        g.setColor(0);
        g.fillRect(0, 0, w, barH);
        g.fillRect(0, h - barH, w, barH);
        g.setColor(0xFFFFFF);
        g.drawString(Display.getText(295) + " " + funds + "  " + Display.getText(296) + " " + Battlefield.score, 2, 1, Graphics.TOP | Graphics.LEFT);
        String left = Display.commandLabel(Display.barCommand(0));
        String right = Display.commandLabel(Display.barCommand(1));
        if (left != null) g.drawString(left, 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(Display.getText(300 + selected) + " " + COSTS[selected][0], w / 2, h - 1, Graphics.BOTTOM | Graphics.HCENTER);
        if (right != null) g.drawString(right, w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Centres the view on the cursor, kept inside the map.
    private static void follow() {
        // Centres on the middle of the cursor tile: on a 176 pixel wide screen, curX 17 gives 17 *
        // 17 + 8 - 88 = 209, which lies within 0..402.
        setOffset(clamp(curX * TILE + TILE / 2 - Display.getWidth() / 2, MAP_W * TILE - Display.getWidth()),
                clamp(curY * TILE + TILE / 2 - Display.getHeight() / 2, MAP_H * TILE - Display.getHeight()));
    }

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }

    // The game has one view.
    public static void setView(int v, boolean rendering) {
    }

    public static void setOffset(int px, int py) {
        camX = px;
        camY = py;
    }

    public static int getWidth() {
        return MAP_W;
    }

    public static int getHeight() {
        return MAP_H;
    }

    public static byte[] getTerrain() {
        return terrain;
    }

    // Battlefield's queue of placed pieces, the same array on every call
    public static void pushQueue(int[] queue, int[] extra) {
        drawQueue = queue;
    }

    // 1 + the whole part of the straight distance, so both end tiles count
    public static int distance(int dx, int dy) {
        // Counts n up to the integer square root: (3, 4) gives d 25, n 5 and a result of 6; (1, 1)
        // gives d 2, n 1 and 2; (0, 0) gives 1.
        int d = dx * dx + dy * dy;
        int n = 0;
        while ((n + 1) * (n + 1) <= d) {
            n++;
        }
        return 1 + n;
    }
}
