/*
 * Runs a falling-block puzzle on a 10-column, 15-row grid in which each cell holds four bytes:
 * tile type, state bits, animation counter and timer. startGame clears the board, reads the level
 * tables for the chosen game type and fills the piece queue. handleInput, updateGame and drawGame
 * are the public entry points for play, and all three work on the same static fields. A 2-by-2
 * piece falls under the cursor and lands into the grid. Any connected group of four or more idle
 * bombs or dynamite detonates, chains into its neighbours and adds to the score. updateGame also
 * applies gravity, fuses, weather, the rising liquid and each game type's win or loss test, and
 * setEndState opens an overlay menu whose input handling and drawing take over until it closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Constants, which must supply tileLimits, iconFrames and the endMenu arrays, since
 * they are used here unqualified and are declared nowhere in this class.
 */
public final class PuzzleGame implements Constants {

    // Grid is indexed by column first, then row, then 4 properties per cell.
    public static byte[][][] grid = new byte[10][15][4];
    /**
     * Pixel offset added to boardX and boardY wherever a cell, the grid overlay, a pair icon or
     * the falling piece is drawn.
     */
    public static byte playerOffsetX = 0;
    public static byte playerOffsetY = 0;
    /**
     * One row per gem pair digit '1' to '5': [0] holds pairFlag while the pair is on the board,
     * and [1] and [2] hold the column and row of its top-left cell.
     */
    public static int[][] pairSlots = new int[5][3];
    /**
     * Bit that marks a pair slot as live; loadMap sets it in pairSlots[i][0] and checkPairsCleared
     * clears the whole entry when the pair is freed.
     */
    public static int pairFlag = 1;
    /**
     * Screen position of the top-left board cell, set by startLevel from the canvas size; boardY
     * is also the height at which the liquid ends the game.
     */
    public static int boardX = 0;
    public static int boardY = 0;
    /**
     * X positions of the side panel's next piece, level or timer label and score, all 20 pixels
     * from the right screen edge.
     */
    public static int previewX = 0;
    public static int levelLabelX = 0;
    public static int scoreX = 0;
    /**
     * Two-entry lookahead queue; entry 0 is shown in the preview and becomes the next falling
     * piece.
     */
    public static byte[][] nextPieces = new byte[2][4];
    /**
     * Relative odds of each slot value 0 to 8 in a rolled piece, where entry 0 is the chance of an
     * empty slot; set per level by loadSpawnWeights.
     */
    public static int[] spawnWeights = new int[9];
    /**
     * Grid column and row of the falling piece's top-left slot; the column may be -1 when the
     * piece's left column is empty.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * The falling piece as four slots in reading order (0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right), each a tile type or 0.
     */
    public static byte[] currentPiece = new byte[4];
    /**
     * Frames between automatic one-row drops; tickFall takes the canvas frame counter modulo this
     * value.
     */
    public static int fallInterval;
    /**
     * Set when a piece has landed and the next one has spawned; updateGame consumes it once to
     * raise the liquid and step the weather counters.
     */
    public static boolean grounded = false;
    /**
     * Besides ending moves, marks a spawn that was blocked while cells were exploding. updateGame
     * clears it when the piece fits after the explosions stop, and fails the level otherwise.
     */
    public static boolean gameOver = false;
    /**
     * True if any cell was exploding during updateGame's last fuse pass; the next tick reads it
     * before recomputing it.
     */
    public static boolean hasClearing = false;
    /**
     * Target and drawn y of the liquid surface in pixels. A dropTarget of -1 turns the liquid off,
     * and dropSpeed moves one pixel per tick toward dropTarget.
     */
    public static int dropTarget = 0;
    public static int dropSpeed = 0;
    /**
     * Level frame counter that drives piece and liquid animation; startLevel resets it.
     */
    public static int tick = 0;
    /**
     * 1 quick play, 2 story, 10 to 13 the challenges with timer, rain, quake and liquid, 14 to 18
     * the puzzle sets loaded from their level files, and -1 before any game.
     */
    public static int gameType = -1;
    public static int level = 0;
    /**
     * Blasts still needed to advance in quick play and the challenges. Story and puzzle levels set
     * -1, and updateGame only decrements values above zero, so it never reaches zero there.
     */
    public static int nextRemaining = 0;
    public static int score = 0;
    /**
     * Groups detonated since the level started; evaluateBoard returns no verdict while it is zero.
     */
    public static int clearedCount = 0;
    /**
     * Story win condition 1 to 5; these match, in order, the checks of puzzle types 14 to 18.
     */
    public static int storyMode = 0;
    /**
     * An event fires on every n-th landed piece, where n is its intensity; the counters track
     * landings since the last event, and an intensity below zero turns the event off.
     */
    public static int quakeIntensity = 0;
    public static int quakeCounter = 0;
    public static int rainIntensity = 0;
    public static int rainCounter = 0;
    /**
     * Remaining time in ticks, shown divided by 12. It only counts down while timerInit is
     * positive, and each detonated group adds timerInit to it.
     */
    public static int timer = 0;
    public static int timerInit = 0;
    /**
     * Percentages of one 8-pixel row by which each landed piece raises, and each blast lowers, the
     * liquid target.
     */
    public static int liquidRise = 0;
    public static int liquidFall = 0;
    /**
     * Explosives detonated in the current chain; reset before each group is scored.
     */
    public static int chainScore = 0;
    /**
     * Background size in 16-pixel tiles; tileSheet has one extra row for the bottom strip.
     */
    public static int bgCols = 0;
    public static int bgRows = 0;
    /**
     * True while startLevel's graphics are held, so that releaseResources knows whether there is
     * anything to free.
     */
    public static boolean fxloaded = false;
    /**
     * Frame per background column and row: column 0 is always frame 0, the last column frame 4,
     * and inner columns random values from random(3) + 1.
     */
    public static int[][] tileSheet = null;
    /**
     * Offscreen copy of the rendered background; fxready says whether drawBackground may blit it
     * instead of drawing the tiles.
     */
    public static Image fxcanvas = null;
    public static boolean fxready = false;
    /**
     * First of five consecutive atlas indices for the level's look (background, bottom strip, side
     * pieces, liquid, fourth gem); startLevel derives rowIndex as (theme - 7) / 5, and rowIndex
     * selects the rock and grid-overlay frame.
     */
    public static int theme = 0;
    public static int rowIndex = 0;
    /**
     * Random phase per liquid column; drawLiquid indexes it by the pixel offsets 0, 16, 32, 48 and
     * 64.
     */
    public static int[] tiles = null;
    /**
     * Quake and rain animations last quakeCheck and rainTimer ticks, and during that time the
     * falling piece is frozen and hidden.
     */
    public static boolean quakeActive = false;
    public static int quakeCheck = 0;
    public static boolean raining = false;
    public static int rainTimer = 0;
    /**
     * While the overlay menu is open, handleInput drives only the menu, and updateGame stops the
     * timer and the automatic drop while grid gravity and fuses keep running.
     */
    public static boolean menuOpen = false;
    /**
     * Selected option, counted from 0 over menuItems[1] onward.
     */
    public static int menuIndex = 0;
    /**
     * 0 pause, 1 level complete, 2 failed, -1 closed.
     */
    public static int menuState = 0;
    /**
     * String ids: entry 0 is the menu title and the remaining entries are the options.
     */
    public static int[] menuItems = null;
    /**
     * Letter index 0 to 4, shown as 'a' to 'e' during high score entry and stored with the score.
     */
    public static int entryLetter = 0;
    /**
     * Offset from atlas 62 for the decoration drawn at the bottom of the side panel; reset when
     * the highlight ends or the pause menu opens.
     */
    public static int menuFrame = 0;
    /**
     * Ticks left of the highlight that a blast starts.
     */
    public static int levelHighlight = 0;
    /**
     * Points per tile type 0 to 8, filled by loadScores and read by scoreCell.
     */
    public static int[] scoreTable = null;

    // Set the pool of available pieces (weights for each block type).
    private static boolean loadSpawnWeights(int[] a_weights) {
        // Any other length leaves the previous weights in place and returns false; no caller
        // checks the result, so the last level's table stays in use.
        if (a_weights.length == 9) {
            for (int i = 0; i < 9; ++i) {
                spawnWeights[i] = a_weights[i];
            }

            return true;
        }
        return false;
    }

    // Generate a random 2-by-2 piece based on the weight table; rerolls while all four slots are empty.
    private static byte[] rollPiece() {
        byte[] result = new byte[4];
        // Running totals turn the weights into ranges. With weights 3, 1, 2 and the rest 0,
        // cumulative is 3, 4, 6, 6 and so on, so a roll of 0 to 2 gives an empty slot, 3 gives
        // type 1, and 4 or 5 gives type 2.
        int[] cumulative = new int[9];

        cumulative[0] = spawnWeights[0];
        for (int i = 1; i < 9; ++i) {
            cumulative[i] = spawnWeights[i] + cumulative[i - 1];
        }
        int range = cumulative[8];
        int typeSum = 0;
        // typeSum only grows when a slot gets a type above 0, so the whole piece is rolled again
        // until at least one slot is filled.
        while (typeSum == 0) {
            typeSum = 0;
            for (int slot = 0; slot < 4; ++slot) {
                int roll = GameCanvas.random(range);
                byte type = 0;

                // Walks up the running totals; the slot gets the first index whose total exceeds
                // the roll.
                while (roll >= cumulative[type]) {

                    type++;
                    typeSum += type;
                }
                result[slot] = type;
            }
        }
        return result;
    }

    // Initialises the nextPieces lookahead and returns the first current piece.
    private static byte[] initPieces() {
        // Both lookahead entries are filled before the current piece, so the preview has a piece
        // as soon as play starts.
        for (int i = 0; i < 2; ++i) {
            nextPieces[i] = rollPiece();
        }
        return rollPiece();
    }

    // Dequeue the head of the lookahead queue and enqueue a freshly rolled piece at the tail end.
    private static byte[] nextPiece() {
        byte[] result = new byte[4];

        // Returns a copy of the head; the remaining entry moves forward and a fresh roll refills
        // the tail, so the preview always shows the piece that falls next.
        System.arraycopy(nextPieces[0], 0, result, 0, 4);
        for (int i = 1; i < 2; ++i) {
            nextPieces[i - 1] = nextPieces[i];
        }
        nextPieces[1] = rollPiece();
        return result;
    }

    /**
     * The spawn point covers columns 4 and 5 of the top two rows.
     */
    private static void resetCursor() {
        playerX = 4;
        playerY = 0;
    }

    /**
     * Turns the piece counter-clockwise: A B over C D becomes B D over A C.
     */
    private static void rotateLeft(byte[] a_piece) {
        byte tmp = a_piece[0];
        a_piece[0] = a_piece[1];
        a_piece[1] = a_piece[3];
        a_piece[3] = a_piece[2];
        a_piece[2] = tmp;
    }

    /**
     * Turns the piece clockwise: A B over C D becomes C A over D B.
     */
    private static void rotateRight(byte[] a_piece) {
        byte tmp = a_piece[0];
        a_piece[0] = a_piece[2];
        a_piece[2] = a_piece[3];
        a_piece[3] = a_piece[1];
        a_piece[1] = tmp;
    }

    // Returns true if a rotated copy of the piece (-1 left, 1 right) fits at the cursor.
    private static boolean tryRotate(int a_direction, byte[] a_piece) {
        // Tests a copy so that a blocked rotation leaves the real piece untouched; any direction
        // other than -1 or 1 is refused.
        byte[] rotated = new byte[4];
        System.arraycopy(a_piece, 0, rotated, 0, 4);

        switch (a_direction) {
            case -1:
                rotateLeft(rotated);
                break;

            case 1:
                rotateRight(rotated);
                break;

            default:
                return false;
        }
        if (canPlace(playerX, playerY, rotated)) {
            return true;
        }
        return false;
    }

    // Rotates the piece in place when the rotated form fits.
    private static void rotatePiece(int a_direction, byte[] a_piece) {
        // There is no wall kick: if the turned piece would collide at the current cursor, the
        // piece keeps its old orientation.
        if (tryRotate(a_direction, a_piece)) {
            switch (a_direction) {
                case -1:
                    rotateLeft(a_piece);
                    return;

                case 1:
                    rotateRight(a_piece);
                    break;
            }
        }
    }

    // Can the piece be placed at a_x a_y w/o collision?
    private static boolean canPlace(int a_x, int a_y, byte[] a_piece) {
        // Column -1 is allowed so that a piece with an empty left column can put its right column
        // against the left wall; column 9 likewise requires an empty right column.
        if (a_x < -1) {
            return false;
        }
        if (a_x >= 10) {
            return false;
        }
        if (a_y >= 15) {
            return false;
        }
        // Records which sides of the piece are empty; a side may hang outside the board only if it
        // is empty.
        boolean sideLeft = (a_piece[0] == 0) && (a_piece[2] == 0);
        boolean sideRight = (a_piece[1] == 0) && (a_piece[3] == 0);
        boolean sideBelow = (a_piece[2] == 0) && (a_piece[3] == 0);

        // Left column against the grid; at column -1 that column lies off the board, so it must be
        // empty instead.
        if (a_x >= 0) {
            if (a_piece[0] != 0 && grid[a_x][a_y][0] != 0) {
                return false;
            }

            // The a_y < 14 guard keeps the lower slot inside the grid; the bottom-row case is
            // handled by the sideBelow test further down.
            if (a_y < 14 && a_piece[2] != 0 && grid[a_x][a_y + 1][0] != 0) {
                return false;
            }
        } else if (!sideLeft) {
            return false;
        }

        // Right column against the grid; at column 9 that column would lie off the board, so it
        // must be empty.
        if (a_x < 9) {
            if (a_piece[1] != 0 && grid[a_x + 1][a_y][0] != 0) {
                return false;
            }
            if (a_y < 14 && a_piece[3] != 0 && grid[a_x + 1][a_y + 1][0] != 0) {
                return false;
            }
        } else {
            if (!sideRight) {
                return false;
            }
        }

        // On row 14 the lower slots would lie below the board, so the else branch refuses any
        // piece whose lower row is filled.
        if (a_y < 14) {
            if (a_piece[2] != 0 && grid[a_x][a_y + 1][0] != 0) {
                return false;
            }
            if (a_piece[3] != 0 && grid[a_x + 1][a_y + 1][0] != 0) {
                return false;
            }
        } else if (!sideBelow) {
            return false;
        }
        return true;
    }

    // Moves the falling piece (2 right, 3 down, 4 left). A blocked downward move lands the piece and
    // spawns the next one. Returns true while weather animations run or the spawn is on hold.
    private static boolean tryMove(int a_direction) {
        // While a quake or rain animation runs, every move reports success without moving, so
        // neither held keys nor gravity can fail the level.
        if (quakeActive || raining) {
            return true;
        }

        // With the spawn on hold the piece is neither drawn nor movable.
        if (gameOver) {
            return true;
        }

        switch (a_direction) {
            case 4:
                if (canPlace(playerX - 1, playerY, currentPiece)) {
                    playerX--;
                    return true;
                }
                return false;

            case 2:
                if (canPlace(playerX + 1, playerY, currentPiece)) {
                    playerX++;
                    return true;
                }
                return false;

            case 3:
                if (canPlace(playerX, playerY + 1, currentPiece)) {
                    playerY++;
                    return true;
                }
                // Landing writes the piece into the grid, makes the queue head the new piece and
                // returns the cursor to the spawn point before the new piece is tested.
                placePiece(playerX, playerY);
                currentPiece = nextPiece();
                resetCursor();

                if (canPlace(playerX, playerY, currentPiece)) {
                    // Tells updateGame that a landing happened this tick.
                    grounded = true;
                    return true;
                }

                // The new piece is blocked; wait if cells are still exploding.
                for (int row = 14; row >= 0; --row) {
                    // Only exploding cells count. If one is found the level is not lost yet:
                    // updateGame retries the spawn each tick until the explosions are over.
                    for (int col = 0; col < 10; ++col) {
                        if ((grid[col][row][1] & 0x40) > 0) {
                            gameOver = true;
                            grounded = true;
                            return true;
                        }
                    }
                }
        }
        // Reached when a left or right move is blocked, or when the new piece is blocked and
        // nothing is exploding; for a downward move, handleInput and updateGame then open the fail
        // menu.
        return false;
    }

    /**
     * Drops the piece one row on every fallInterval-th frame and returns tryMove's result on those
     * frames, and true on all others; with fallInterval 10, frames 0, 10, 20 and so on try a drop.
     */
    private static boolean tickFall(int a_tickCnt) {
        boolean result = true;

        if (gameOver) {
            return result;
        }
        if (quakeActive || raining) {
            return true;
        }
        if (a_tickCnt % fallInterval == 0) {
            result = tryMove(3);
        }
        return result;
    }

    // Write the current piece into the grid at a_x a_y, one cell per non-zero slot.
    private static void placePiece(int a_x, int a_y) {
        // Slot 1 goes one column right, slot 2 one row down and slot 3 both, matching the layout
        // canPlace tests; empty slots are skipped, so column -1 is never written.
        for (int slot = 0; slot < 4; ++slot) {
            byte tile;

            if ((tile = currentPiece[slot]) != 0) {
                int px = a_x;
                int py = a_y;

                switch (slot) {
                case 1:
                    px++;
                    break;

                case 2:
                    py++;
                    break;

                case 3:
                    px++;
                    py++;
                    break;
                }
                // Landed cells get state 0, so gravity moves them, and an animation counter that
                // starts at tileLimits of their type; updateGame advances only non-zero counters.
                setCell(px, py, tile, (byte) 0, tileLimits[tile], 0);
            }
        }
    }

    // Draw a 2-by-2 piece; nothing is drawn while the spawn is on hold.
    // a_itemNum drives the animation frame for each tile type.
    private static void drawPiece(Graphics a_g, int a_x, int a_y, byte[] a_piece, int a_itemNum) {
        // gameOver here means the next piece is on hold, and since the preview also goes through
        // this method, the preview is hidden as well.
        if (gameOver) {
            return;
        }

        for (int slot = 0; slot < 4; ++slot) {
            int x = a_x;
            int y = a_y;

            if (a_piece[slot] != 0) {
                int frameIdx = 0;

                // Cells are 8 pixels: case 3 adds the column offset and falls through to case 2,
                // which adds the row offset.
                switch (slot) {
                case 1:
                    x += 8;
                    break;

                case 3:
                    x += 8;
                case 2:
                    y += 8;
                }

                FrameAtlas fs;

                int frame;

                switch (a_piece[slot]) {
                case 1:
                    fs = GameCanvas.atlases[0];
                    // The rock frame follows rowIndex, so rocks match the theme.
                    frame = rowIndex;
                    break;

                case 2:
                    fs = GameCanvas.atlases[0];
                    frame = 6;
                    break;

                case 3:
                case 4:
                case 5:
                    // Gem frames come from the low seven bits of a_itemNum and are used only while
                    // below that gem's frame count; otherwise frame 0 is drawn.
                    if ((a_itemNum & 127) < tileLimits[a_piece[slot]]) {
                        frameIdx = a_itemNum & 127;
                    }

                    fs = GameCanvas.atlases[a_piece[slot]];
                    frame = frameIdx;

                    break;

                case 6:
                    if ((a_itemNum & 127) < tileLimits[a_piece[slot]]) {
                        frameIdx = a_itemNum & 127;
                    }

                    fs = GameCanvas.atlases[theme + 4];
                    frame = frameIdx;

                    break;

                case 7:
                    fs = GameCanvas.atlases[1];
                    // Bomb frames advance once per tick.
                    frame = a_itemNum % tileLimits[7];
                    break;

                case 8:
                    fs = GameCanvas.atlases[2];
                    // Dynamite holds each frame for two ticks: if tileLimits[8] were 3, ticks 0 to
                    // 5 would show frames 0, 0, 1, 1, 2, 2.
                    frame = a_itemNum % (tileLimits[8] * 2) / 2;
                    break;

                default:
                    // Types outside 1 to 8 draw nothing in the preview or the falling piece.
                    continue;
                }
                fs.draw(a_g, x, y, 0, 0, frame);
            }
        }
    }

    // Writes all four properties of a cell; ignores coordinates off the board.
    private static boolean setCell(int a_x, int a_y, byte a_tile, byte a_state, int a_objstate, int a_timer) {
        // Off-board writes return false without touching the grid; objstate and timer are narrowed
        // to bytes, so they must fit in -128 to 127.
        if (a_x < 0 || a_x > 9) {
            return false;
        }
        if (a_y < 0 || a_y > 14) {
            return false;
        }
        grid[a_x][a_y][0] = a_tile;
        grid[a_x][a_y][1] = a_state;
        grid[a_x][a_y][2] = (byte) a_objstate;
        grid[a_x][a_y][3] = (byte) a_timer;
        return true;
    }

    // Returns true if the cell holds a bomb or dynamite that is neither falling nor exploding.
    private static boolean isIdleExplosive(int a_x, int a_y) {
        // Off-board coordinates return false, which lets floodFill probe every neighbour without
        // its own bounds checks.
        if (a_x < 0 || a_x > 9) {
            return false;
        }
        if (a_y < 0 || a_y > 14) {
            return false;
        }

        byte[] cell;

        // Falling (0x20) and exploding (0x40) explosives are excluded, so a group in mid-fall is
        // not detonated and one already blowing is not counted again.
        if (((cell = grid[a_x][a_y])[0] == 7 || cell[0] == 8) && (cell[1] & 0x20) == 0
                && (cell[1] & 0x40) == 0) {
            return true;
        }
        return false;
    }

    // Build a 2-by-2 block of the given tile type anchored at (a_x, a_y), used for the gem pairs of level maps.
    private static boolean spawnBlock(byte a_tile, int a_x, int a_y) {
        // The whole 2-by-2 block must fit on the board.
        if (a_x < 0 || a_x + 1 >= 10) {
            return false;
        }
        if (a_y < 0 || a_y + 1 >= 15) {
            return false;
        }
        // Only the top-left cell gets a running animation counter and, in its timer byte, a
        // condition of random(5) + 1; drawGame draws the pair's icon from that cell alone.
        setCell(a_x, a_y, a_tile, (byte) 3, 64, (byte) (GameCanvas.random(5) + 1));
        // State 3 on every cell: bit 1 keeps gravity from moving them, and scoreCell skips tiles
        // 50 to 54 in any case.
        setCell(a_x + 1, a_y, a_tile, (byte) 3, 0, 0);
        setCell(a_x + 1, a_y + 1, a_tile, (byte) 3, 0, 0);
        setCell(a_x, a_y + 1, a_tile, (byte) 3, 0, 0);

        return false;
    }

    // Wipe the entire grid (used when starting a game).
    private static void clearBoard() {
        // Resets all four bytes of every cell, including fuses and animation counters.
        for (int row = 0; row < 15; ++row) {
            for (int col = 0; col < 10; ++col) {
                setCell(col, row, (byte) 0, (byte) 0, 0, 0);
            }
        }
    }

    // Reset all pair slots before rebuilding from the level map.
    private static void clearPairs() {
        // Clears the live flag and position of all five slots, so every digit may spawn its pair
        // again.
        for (int index = 0; index < 5; ++index) {
            pairSlots[index][0] = 0;
            pairSlots[index][1] = 0;
            pairSlots[index][2] = 0;
        }
    }

    // Build the level from the map rows stored in the level table, one character per cell.
    // Uppercase letters place tiles with state 1 or 3, lowercase letters with state 0 or 2,
    // '1'-'5' place a 2x2 gem pair (each pair is only spawned once via the flag bitmask).
    private static void loadMap(String[][] a_table, int a_rows, int a_level) {
        // Pairs are reset first, so each digit spawns at most one block per map load.
        clearPairs();

        // Map keys look like "l01m00" for level 1, row 0.
        String mapPrefix = "l";

        // Levels below 10 get a leading zero: level 3 gives l03 and level 12 gives l12.
        if (a_level < 10) {
            mapPrefix += "0";
        }
        String mapKey = GameCanvas.format("%s%d", new String[] { mapPrefix, Integer.toString(a_level) });

        for (int row = 0; row < 15; ++row) {
            // Fallback to all-empty if the row key is missing from the TSV.
            String rowData = "..........";

            if (row < 15) {
                String key = mapKey + "m";

                // Row keys are zero-padded as well: level 3, row 7 looks up l03m07, and row 12
                // looks up l03m12.
                if (row < 10) {
                    key += "0";
                }
                // Each row string must hold at least 10 characters, one per column.
                rowData = GameCanvas.getCell(a_table, a_rows, GameCanvas.format("%s%d",
                        new String[] { key, Integer.toString(row) }));
            }
            for (int col = 0; col < 10; ++col) {
                // Letters give tile and state: K hard rock (2), G to J gems 3 to 6, B bomb (7), D
                // dynamite (8), R rock (1). Uppercase sets state bit 1, so the cell never falls; U
                // and O set bit 2 on hard rock and rock, so scoreCell leaves them intact.
                switch (rowData.charAt(col)) {
                case 'K':
                    setCell(col, row + 0, (byte) 2, (byte) 1, 0, 0);
                    break;
                case 'k':
                    setCell(col, row + 0, (byte) 2, (byte) 0, 0, 0);
                    break;

                case 'J':
                    setCell(col, row + 0, (byte) 6, (byte) 1, 0, 0);
                    break;
                case 'j':
                    setCell(col, row + 0, (byte) 6, (byte) 0, 0, 0);
                    break;
                case 'I':
                    setCell(col, row + 0, (byte) 5, (byte) 1, 0, 0);
                    break;
                case 'i':
                    setCell(col, row + 0, (byte) 5, (byte) 0, 0, 0);
                    break;

                case 'H':
                    setCell(col, row + 0, (byte) 4, (byte) 1, 0, 0);
                    break;
                case 'h':
                    setCell(col, row + 0, (byte) 4, (byte) 0, 0, 0);
                    break;

                case 'G':
                    setCell(col, row + 0, (byte) 3, (byte) 1, 0, 0);
                    break;
                case 'g':
                    setCell(col, row + 0, (byte) 3, (byte) 0, 0, 0);
                    break;

                case 'D':
                    // Explosives start with animation counter 1, so updateGame animates them from
                    // the first tick.
                    setCell(col, row + 0, (byte) 8, (byte) 1, 1, 0);
                    break;
                case 'd':
                    setCell(col, row + 0, (byte) 8, (byte) 0, 1, 0);
                    break;

                case 'B':
                    setCell(col, row + 0, (byte) 7, (byte) 1, 1, 0);
                    break;
                case 'b':
                    setCell(col, row + 0, (byte) 7, (byte) 0, 1, 0);
                    break;

                case 'U':
                    setCell(col, row + 0, (byte) 2, (byte) 3, 0, 0);
                    break;
                case 'u':
                    setCell(col, row + 0, (byte) 2, (byte) 2, 0, 0);
                    break;

                case 'O':
                    setCell(col, row + 0, (byte) 1, (byte) 3, 0, 0);
                    break;
                case 'o':
                    setCell(col, row + 0, (byte) 1, (byte) 2, 0, 0);
                    break;

                case 'R':
                    setCell(col, row + 0, (byte) 1, (byte) 1, 0, 0);
                    break;
                case 'r':
                    setCell(col, row + 0, (byte) 1, (byte) 0, 0, 0);
                    break;

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                    // The digit's character code minus 49 (the code of '1') gives slot 0 to 4, and
                    // the tile becomes 50 to 54.
                    int slot = rowData.charAt(col) - 49;
                    byte tile = (byte) (50 + slot);

                    // Only the first occurrence, the top-left in reading order, spawns the block.
                    // Repeating the digit in the other three cells writes nothing, whereas a
                    // letter or '.' read there later would overwrite the block cell.
                    if ((pairSlots[slot][0] & pairFlag) == 0) {
                        spawnBlock(tile, col, row + 0);
                        pairSlots[slot][0] |= pairFlag;
                        pairSlots[slot][1] = col;
                        pairSlots[slot][2] = row + 0;
                    }
                    break;

                case '.':
                    setCell(col, row + 0, (byte) 0, (byte) 0, 0, 0);
                    break;

                default:
                    // Unknown characters are logged and leave the cell as it was.
                    GameCanvas.log("load_Map(): invalid value found while loading map: [" + rowData.charAt(col) + "]");
                    break;
                }
            }
        }
    }

    // Raises the unlocked level of a game type; returns true if a_level is unlocked afterwards.
    private static boolean unlockLevel(int a_type, int a_level) {
        boolean result = false;

        if (a_level < 1) {
            return result;
        }

        switch (a_type) {
            case 2:
                // A level already inside the unlocked range returns true at once, without saving.
                // Story levels go up to 18 and the puzzle sets up to 15; anything above returns
                // false.
                if (a_level <= TitleMenu.levelLimit) {
                    return true;
                }

                // The limit jumps straight to a_level, so raising it from 3 to 7 opens levels 4 to
                // 6 as well.
                if (a_level <= 18) {
                    TitleMenu.levelLimit = a_level;
                    result = true;
                }
                break;

            case 14:
                if (a_level <= TitleMenu.clearAreaLevels) {
                    return true;
                }
                if (a_level <= 15) {
                    TitleMenu.clearAreaLevels = a_level;
                    result = true;
                }
                break;

            case 15:
                if (a_level <= TitleMenu.rescueLevels) {
                    return true;
                }
                if (a_level <= 15) {
                    TitleMenu.rescueLevels = a_level;
                    result = true;
                }
                break;

            case 16:
                if (a_level <= TitleMenu.oneBlastLevels) {
                    return true;
                }

                if (a_level <= 15) {
                    TitleMenu.oneBlastLevels = a_level;
                    result = true;
                }
                break;

            case 17:
                if (a_level <= TitleMenu.gemRowLevels) {
                    return true;
                }

                if (a_level <= 15) {
                    TitleMenu.gemRowLevels = a_level;
                    result = true;
                }
                break;

            case 18:
                if (a_level <= TitleMenu.collectGemsLevels) {
                    return true;
                }
                if (a_level <= 15) {
                    TitleMenu.collectGemsLevels = a_level;
                    result = true;
                }
                break;

            default:
                // Quick play and the challenges (1, 10 to 13) have no unlock limit and end here
                // with a log entry.
                GameCanvas.log("invalid gametype level to unlock");
                return false;
        }
        // Reached both after a raise and after a refused level, so settings are saved in either
        // case.
        TitleMenu.saveSettings();
        return result;
    }

    /**
     * Because unlockLevel raises the limit itself, starting any level from 1 to 15 marks it
     * unlocked; only levels outside that range are refused.
     */
    private static boolean startPuzzleLevel(int a_gametype, int a_level) {
        if (!unlockLevel(a_gametype, a_level)) {
            return false;
        }

        gameType = a_gametype;
        level = a_level;
        clearedCount = 0;
        menuFrame = 0;
        score = 0;
        // -1 keeps the blast countdown inactive, so puzzle levels end only through their board
        // checks.
        nextRemaining = -1;
        // Twelve ticks per displayed unit, so 720 shows as 60; with timerInit 0 it never counts
        // down.
        timer = 12 * 60;
        timerInit = 0;
        // A dropTarget of -1 disables the liquid, and a dropSpeed equal to the screen height keeps
        // drawLiquid from drawing it.
        dropTarget = -1;
        dropSpeed = GameCanvas.height;
        gameOver = false;

        String[][] table = new String[300][2];
        int tabRows = 0;
        String file = "";

        switch (a_gametype) {
            case 14:
                file = "/levels/clear_area.txt";
                break;

            case 15:
                file = "/levels/rescue.txt";
                break;

            case 16:
                file = "/levels/one_blast.txt";
                break;

            case 17:
                file = "/levels/gem_row.txt";
                break;

            case 18:
                file = "/levels/collect_gems.txt";
                break;

            default:
                GameCanvas.log("load_PuzzleLevel(): unsupported game type");
                break;
        }

        // An unknown type leaves file empty. A row count of zero or less aborts, with the game
        // fields above already reset.
        if ((tabRows = GameCanvas.loadTable(table, file)) <= 0) {
            return false;
        }

        fallInterval = GameCanvas.getInt(table, tabRows, "fallspeed", 10);
        System.out.println("fall:" + fallInterval);

        // The map overwrites the board, and the weight row keyed level<n> chooses the pieces.
        loadMap(table, tabRows, a_level);

        int[] pieceWeights;

        pieceWeights = GameCanvas.getIntArray(table, tabRows, GameCanvas.format("level%d", new String[] { Integer
                .toString(a_level) }));
        loadSpawnWeights(pieceWeights);
        resetCursor();

        return true;
    }

    /**
     * Does not touch the score, the board or the timer, so updateGame can call it to advance a
     * level mid-game; startGame zeroes the score before the first call.
     */
    private static void startQuickPlay(int a_level) {
        int[] scoreValues = null;
        if (a_level < 1 || a_level > 9) {
            return;
        }
        gameType = 1;
        level = a_level;
        clearedCount = 0;
        menuFrame = 0;
        timer = 12 * 60;
        timerInit = 0;
        dropTarget = -1;
        dropSpeed = GameCanvas.height;
        gameOver = false;

        String[][] table = new String[90][2];
        int tabRows = 0;

        if ((tabRows = GameCanvas.loadTable(table, "/levels/quick_play.txt")) <= 0) {
            return;
        }
        int[] pieceWeights;

        String qpPrefix = "q";

        // Per-level settings are arrays with one value per level, read at index a_level - 1:
        // qfallspeed gives the drop interval and qnextlevel the blasts needed to advance.
        scoreValues = GameCanvas.getIntArray(table, tabRows, qpPrefix + "fallspeed");
        fallInterval = scoreValues[a_level - 1];
        System.out.println("fall:" + fallInterval);

        scoreValues = GameCanvas.getIntArray(table, tabRows, qpPrefix + "nextlevel");
        nextRemaining = scoreValues[a_level - 1];
        System.out.println("turns:" + nextRemaining);

        // Weights come from the row q + level + number, for example qlevel4.
        pieceWeights = GameCanvas.getIntArray(table, tabRows, GameCanvas.format("%slevel%d", new String[] {
                qpPrefix, Integer.toString(a_level) }));
        loadSpawnWeights(pieceWeights);
        resetCursor();
    }

    /**
     * Levels 1 to 9 load from story1.txt and higher ones from story2.txt; after the settings it
     * picks a theme and builds the background through startLevel.
     */
    private static boolean startStory(int a_level) {
        if (!unlockLevel(2, a_level)) {
            return false;
        }
        gameType = 2;
        level = a_level;
        clearedCount = 0;
        menuFrame = 0;
        score = 0;
        nextRemaining = -1;
        timer = 12 * 60;
        timerInit = 0;
        dropTarget = -1;
        dropSpeed = GameCanvas.height;
        gameOver = false;

        int[] scoreValues = null;
        String[][] table = new String[225][2];
        int tabRows = 0;
        String file = "/levels/story1.txt";

        if (a_level > 9) {
            file = "/levels/story2.txt";
        }
        if ((tabRows = GameCanvas.loadTable(table, file)) <= 0) {
            return false;
        }
        int[] pieceWeights;
        fallInterval = GameCanvas.getInt(table, tabRows, "fallspeed", 10);
        loadMap(table, tabRows, a_level);

        // Per-level keys here are not zero-padded: level 3 reads l3mode, while loadMap used l03.
        String lvlPrefix = "l" + Integer.toString(a_level);

        storyMode = GameCanvas.getInt(table, tabRows, lvlPrefix + "mode", 10);
        quakeIntensity = GameCanvas.getInt(table, tabRows, lvlPrefix + "eaqu", 10);
        quakeCounter = 0;
        rainIntensity = GameCanvas.getInt(table, tabRows, lvlPrefix + "rora", 10);
        rainCounter = 0;
        timerInit = GameCanvas.getInt(table, tabRows, lvlPrefix + "txpv", 10);
        // The per-blast time bonus is stored in displayed units and kept in ticks, 12 per unit.
        timerInit *= 12;

        scoreValues = GameCanvas.getIntArray(table, tabRows, lvlPrefix + "liqu");
        // The liquid runs only when the first value (the rise) is above zero; it then starts at
        // the screen bottom, with target and drawn level equal. The array must hold at least two
        // values.
        if (scoreValues[0] > 0) {
            liquidRise = scoreValues[0];
            liquidFall = scoreValues[1];
            dropTarget = GameCanvas.height;
            dropSpeed = dropTarget;
        }
        pieceWeights = GameCanvas.getIntArray(table, tabRows, GameCanvas.format("level%d", new String[] { Integer
                .toString(a_level) }));
        loadSpawnWeights(pieceWeights);

        resetCursor();

        GameCanvas.getInt(table, tabRows, lvlPrefix + "tile", 10);

        System.gc();

        // The theme is 7 or 22, depending on whether random(100) is below 50, so rowIndex becomes
        // 0 or 3.
        theme = 7 + (GameCanvas.random(100) < 50 ? 0 : 3) * 5;
        startLevel(theme);

        return true;
    }

    /**
     * Covers levels 1 to 9 of types 10 to 13. Like startQuickPlay, it keeps the score, board and
     * timer, so updateGame can advance levels in place.
     */
    private static void startChallenge(int a_type, int a_level) {
        int[] scoreValues = null;
        if (a_level < 1 || a_level > 9) {
            return;
        }
        gameType = a_type;
        level = a_level;
        clearedCount = 0;
        menuFrame = 0;

        // Only the event of the chosen type is switched on below; the other stays at -1.
        quakeIntensity = -1;
        rainIntensity = -1;
        timerInit = 0;
        gameOver = false;

        String[][] table = new String[90][2];
        int tabRows = 0;

        if ((tabRows = GameCanvas.loadTable(table, "/levels/challenges.txt")) <= 0) {
            return;
        }
        int[] pieceWeights;
        String typePrefix = "";

        switch (a_type) {
            case 10:
                dropTarget = -1;
                dropSpeed = GameCanvas.height;

                typePrefix = "t";
                // texpvalue holds the per-blast time bonus per level in displayed units, converted
                // here to ticks.
                timerInit = 12 * GameCanvas.getIntArray(table, tabRows, typePrefix + "expvalue")[a_level - 1];
                break;

            case 11:
                dropTarget = -1;
                dropSpeed = GameCanvas.height;

                typePrefix = "r";
                scoreValues = GameCanvas.getIntArray(table, tabRows, typePrefix + "rainintens");
                rainIntensity = scoreValues[a_level - 1];
                rainCounter = 0;
                break;

            case 12:
                dropTarget = -1;
                dropSpeed = GameCanvas.height;

                typePrefix = "e";

                scoreValues = GameCanvas.getIntArray(table, tabRows, typePrefix + "quakeintens");
                quakeIntensity = scoreValues[a_level - 1];
                quakeCounter = 0;
                break;

            case 13:
                // Type 13 leaves dropTarget alone: startGame sets it to the screen height for a
                // new game, and a level advance keeps the current liquid height.
                typePrefix = "f";

                scoreValues = GameCanvas.getIntArray(table, tabRows, typePrefix + "increase");
                liquidRise = scoreValues[a_level - 1];
                scoreValues = GameCanvas.getIntArray(table, tabRows, typePrefix + "decrease");
                liquidFall = scoreValues[a_level - 1];
                break;
        }
        // The shared settings use the type's letter prefix, for example ffallspeed, enextlevel or
        // rlevel2.
        scoreValues = GameCanvas.getIntArray(table, tabRows, typePrefix + "fallspeed");
        fallInterval = scoreValues[a_level - 1];
        System.out.println("fall:" + fallInterval);

        scoreValues = GameCanvas.getIntArray(table, tabRows, typePrefix + "nextlevel");

        nextRemaining = scoreValues[a_level - 1];
        System.out.println("turns:" + nextRemaining);

        pieceWeights = GameCanvas.getIntArray(table, tabRows, GameCanvas.format("%slevel%d", new String[] {
                typePrefix, Integer.toString(a_level) }));
        loadSpawnWeights(pieceWeights);
        resetCursor();
    }

    /**
     * Resets the end flags and the board, then runs the setup for the type; an unknown type only
     * clears the board and rolls pieces with the previous weights.
     */
    public static void startGame(int a_gameType, int a_level) {
        GameCanvas.pendingEnd = false;
        GameCanvas.messageShown = false;

        GameCanvas.gameFinished = false;

        clearBoard();

        switch (a_gameType) {
            case 1:
                score = 0;
                startQuickPlay(a_level);
                break;

            case 2:
                startStory(a_level);
                break;

            case 13:
                // Type 13 places the liquid at the screen bottom, then falls through to the shared
                // challenge setup.
                dropTarget = GameCanvas.height;
                dropSpeed = dropTarget;
            case 10:
            case 11:
            case 12:
                // Challenges get a 720-tick timer and a zero score here, because startChallenge
                // keeps both across level advances.
                timer = 12 * 60;
                score = 0;
                startChallenge(a_gameType, a_level);
                break;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                startPuzzleLevel(a_gameType, a_level);
                break;
        }
        // Pieces are rolled only after the setup above has loaded the level's spawn weights.
        currentPiece = initPieces();
    }

    // Main game tick: gravity, explosions, scoring, the liquid level, the falling piece,
    // weather events (quake/rain) and the win/lose checks of each game type.
    public static void updateGame() {
        int tmpScore = 0;

        // A falling cell that now rests on a filled cell loses its falling bit; subtracting 32
        // clears 0x20 because the test has just seen it set.
        for (int row = 0; row < 14; ++row) {
            for (int col = 0; col < 10; ++col) {
                byte[] cell;
                if (((cell = grid[col][row])[1] & 0x20) > 0 && grid[col][row + 1][0] != 0) {
                    cell[1] -= 32;
                }
            }
        }
        // Cells on the bottom row always rest.
        for (int col = 0; col < 10; ++col) {
            byte[] cell;
            if (((cell = grid[col][14])[1] & 0x20) > 0) {
                cell[1] -= 32;
            }
        }

        // Gravity scans bottom-up, so a cell moved into row r is not seen again as an upper cell
        // this tick, and each cell falls at most one row per tick. Cells with state bit 1 never
        // move.
        for (int row = 14; row > 0; --row) {
            for (int col = 0; col < 10; ++col) {
                byte[] cellBelow = grid[col][row];
                byte[] cellAbove;
                if (((cellAbove = grid[col][row - 1])[1] & 1) == 0) {
                    if (cellBelow[0] == 0 && cellAbove[0] != 0) {
                        System.arraycopy(cellAbove, 0, cellBelow, 0, 4);
                        // The falling bit keeps isIdleExplosive and scoreCell away from the cell
                        // until it rests.
                        cellBelow[1] |= 0x20;
                        setCell(col, row - 1, (byte) 0, (byte) 0, 0, 0);
                    }
                }
            }
        }

        // Resolves a spawn held by tryMove. hasClearing still holds the previous tick's result, so
        // the hold ends only after a fuse pass found no exploding cell: then the piece resumes if
        // it fits, and the level fails if it does not.
        if (gameOver && !hasClearing) {
            if (canPlace(playerX, playerY, currentPiece)) {
                gameOver = false;
            } else {
                setEndState(2);
            }
        }

        hasClearing = false;

        // Count down explosion fuses; remove cells when timer hits zero.
        for (int row = 0; row < 15; ++row) {
            for (int col = 0; col < 10; ++col) {
                byte[] cell;
                if (((cell = grid[col][row])[1] & 0x40) > 0) {
                    hasClearing = true;

                    // A fuse of n set by scoreCell counts down over n ticks, and the cell is
                    // emptied on the tick after that; the removal tick still counts as clearing.
                    if (cell[3] > 0) {
                        cell[3]--;
                    } else {
                        setCell(col, row, (byte) 0, (byte) 0, 0, 0);
                    }
                }
            }
        }

        // Set when at least one group of explosives was detonated this tick.
        boolean blasted = false;

        // Detonate every group of more than three connected explosives and score the blast.
        for (int row = 0; row < 15; ++row) {
            for (int col = 0; col < 10; ++col) {
                // Each idle explosive starts a count. The first cell of a group of four or more
                // detonates the whole group, and its cells, now exploding, are skipped by the rest
                // of the scan.
                if (isIdleExplosive(col, row)) {
                    if (floodFill(col, row, 0, 0) > 3) {
                        blasted = true;

                        // chainScore counts the explosives of this group only.
                        chainScore = 0;
                        tmpScore = scoreCell(col, row);
                        score += tmpScore;
                        // Each detonated group, not each cell, counts one step toward the next
                        // level and adds timerInit to the timer.
                        if (nextRemaining > 0) {
                            nextRemaining--;
                        }

                        clearedCount++;
                        timer += timerInit;
                    }
                }
            }
        }

        // Advance per-cell animation counters.
        for (int row = 0; row < 15; ++row) {
            for (int col = 0; col < 10; ++col) {
                byte[] cell;
                // Only cells with a non-zero counter animate.
                if ((cell = grid[col][row])[2] > 0) {
                    cell[2]++;

                    // The byte counter goes back to 1 at 127 before it can overflow; pair tiles
                    // (50 and up) then get a new random condition for their icon.
                    if ((cell[2]) > 126) {
                        cell[2] = 1;

                        if ((cell[0]) >= 50) {
                            cell[3] = (byte) (GameCanvas.random(5) + 1);
                        }
                    }
                }
            }
        }

        // When the liquid is on, the drawn level dropSpeed moves one pixel per tick toward
        // dropTarget, so a target 8 pixels away takes 8 ticks; reaching the top of the board fails
        // the level.
        if (dropTarget > 0) {
            if (dropTarget > dropSpeed) {
                dropSpeed++;
            } else if (dropTarget < dropSpeed) {
                dropSpeed--;
            }

            if (dropSpeed <= boardY) {
                setEndState(2);
            }
        }

        tick++;
        tick = Math.abs(tick);

        // Weather animations count down and release the piece when they reach zero.
        if (quakeActive) {
            quakeCheck--;
            if (quakeCheck == 0) {
                quakeActive = false;
            }
        }

        if (raining) {
            rainTimer--;
            if (rainTimer == 0) {
                raining = false;
            }
        }
        // With the menu open, neither the timer nor the automatic drop advances.
        if (!menuOpen) {
            if (timerInit > 0) {
                timer--;
            }

            // The canvas frame counter times the drop; tick is used only for animation.
            if (!tickFall(GameCanvas.frameCount)) {
                setEndState(2);
            }
        }
        // A blast this tick lowers the liquid and starts the highlight.
        if (blasted) {
            startHighlight();
            if (dropTarget > 0) {
                lowerLiquid();
            }
        }
        // Each landing raises the liquid and steps the weather counters for the story and the rain
        // or quake challenges.
        if (grounded) {
            grounded = false;

            if (dropTarget > 0) {
                raiseLiquid();
            }

            switch (gameType) {
                case 2:
                    triggerQuake();
                    triggerRain();
                    break;

                case 11:
                    triggerRain();
                    break;

                case 12:
                    triggerQuake();
                    break;
            }
        }
        switch (gameType) {
            case 1:
                // At level 9 the countdown stays at zero and play continues until the player
                // loses.
                if (nextRemaining == 0 && level < 9) {
                    startQuickPlay(level + 1);
                }
                break;

            case 2:
                boolean win = false;
                boolean lose = false;

                // Story modes reuse the puzzle checks: 1 empty board, 2 all pairs freed, 3 every
                // explosive gone once something was cleared, 4 a row of gems, 5 no gems left.
                switch (storyMode) {
                case 1:
                    win = isBoardEmpty();
                    break;

                case 2:
                    win = checkPairsCleared();
                    break;

                case 3:
                    int wresult = evaluateBoard();
                    switch (wresult) {
                    case -1:
                        lose = true;
                        break;
                    case 1:
                        win = true;
                        break;
                    }
                    break;

                case 4:
                    win = checkRowBlocked();
                    break;

                case 5:
                    win = checkNoRocks();
                    break;
                }

                // The win is applied first. setEndState ignores later calls while the menu is
                // open, so a win and a timeout in the same tick count as a win.
                if (win) {
                    setEndState(1);
                }
                // Story timers run only when timerInit is positive; otherwise timer stays at 720
                // and this branch never fires.
                if (timer <= 0) {
                    lose = true;
                }

                if (lose) {
                    setEndState(2);
                }

                break;

            case 10:
                // The timer challenge fails when the countdown reaches exactly zero; the open menu
                // then stops the countdown.
                if (timer == 0) {
                    setEndState(2);
                }

                if (nextRemaining == 0 && level < 9) {
                    startChallenge(gameType, level + 1);
                }

                break;

            case 11:
            case 12:
            case 13:
                if (nextRemaining == 0 && level < 9) {
                    startChallenge(gameType, level + 1);
                }
                break;

            case 14:
                if (isBoardEmpty()) {
                    setEndState(1);
                }
                break;

            case 15:
                if (checkPairsCleared()) {
                    setEndState(1);
                }
                break;

            case 16:
                int result = evaluateBoard();
                switch (result) {
                case -1:
                    setEndState(2);
                    break;
                case 1:
                    setEndState(1);
                    break;
                }
                break;

            case 17:
                if (checkRowBlocked()) {
                    setEndState(1);
                }
                break;

            case 18:
                if (checkNoRocks()) {
                    setEndState(1);
                }
                break;
        }

        // When the highlight runs out, the side panel decoration returns to frame offset 0.
        if (levelHighlight > 0) {
            levelHighlight--;
            if (levelHighlight == 0) {
                menuFrame = 0;
            }
        }
    }

    private static void raiseLiquid() {
        // Rising means a smaller y: liquidRise 50 takes 8 * 50 / 100 = 4 pixels off the target,
        // which never goes above boardY.
        dropTarget -= 8 * liquidRise / 100;
        if (dropTarget < boardY) {
            dropTarget = boardY;
        }
    }

    private static void lowerLiquid() {
        // Lowering stops 8 pixels above the screen bottom, so the surface stays on screen;
        // liquidFall 25 adds 2 pixels.
        int upperLimit = GameCanvas.height - 8;

        dropTarget += 8 * liquidFall / 100;
        if (dropTarget > upperLimit) {
            dropTarget = upperLimit;
        }
    }

    // Fire an earthquake every 'quakeIntensity' turns; fills every empty top-row cell with rock.
    private static void triggerQuake() {
        // Intensity n fires on every n-th landing: with 3 the counter goes 0, 1, 2, and the third
        // call fires and resets it; 0 and 1 fire on every landing.
        if (quakeIntensity < 0) {
            return;
        }
        if (quakeCounter < quakeIntensity - 1) {
            quakeCounter++;
            return;
        }
        quakeCounter = 0;

        quakeActive = true;
        // Animation length in ticks; the piece stays frozen until it ends.
        quakeCheck = 22;

        for (int col = 0; col < 10; ++col) {
            if (grid[col][0][0] == 0) {
                // New rocks get state 0, so gravity drops them onto the stack in the following
                // ticks.
                setCell(col, 0, (byte) 1, (byte) 0, tileLimits[1], 0);
            }
        }
    }

    // Fire a rain event every 'rainIntensity' turns; drops one rock into a random empty top-row cell.
    private static void triggerRain() {
        // Same counting as triggerQuake, with its own counter.
        if (rainIntensity < 0) {
            return;
        }
        if (rainCounter < rainIntensity - 1) {
            rainCounter++;
            return;
        }
        rainCounter = 0;

        // no rock rains into a full top row
        int rainX = 0;
        // A free top cell is found first so that the random search below is sure to end; with a
        // full row the counter is spent and nothing falls.
        while (rainX < 10 && grid[rainX][0][0] != 0) {
            rainX++;
        }
        if (rainX == 10) {
            return;
        }
        raining = true;
        rainTimer = 22;

        do {
            rainX = GameCanvas.random(10);
        } while (grid[rainX][0][0] != 0);

        setCell(rainX, 0, (byte) 1, (byte) 0, tileLimits[1], 0);
    }

    // Once something was cleared: returns 1 if no bomb or dynamite remains, -1 if some remain
    // but none is exploding, and 0 otherwise.
    private static int evaluateBoard() {
        // The scan records whether any bomb or dynamite remains and whether one is exploding; the
        // break leaves only the column loop, which does not change the outcome.
        boolean bombFound = false;
        boolean bombBlowing = false;

        for (int row = 14; row >= 0; row--) {
            for (int col = 0; col < 10; col++) {
                byte[] cell;

                if ((cell = grid[col][row])[0] == 7 || cell[0] == 8) {
                    bombFound = true;

                    if ((cell[1] & 0x40) > 0) {
                        bombBlowing = true;
                        break;
                    }
                }
            }
        }
        int result = 0;

        // Before the first blast the result is 0. After it, explosives that remain but are not
        // blowing mean the level is lost, and none left means it is won.
        if (clearedCount > 0) {
            if (bombFound) {
                if (bombBlowing) {
                    return result;
                } else {
                    result = -1;
                }
            } else {
                result = 1;
            }
        }
        return result;
    }

    // Removes each gem pair whose columns above it are empty; returns true when no pair was left.
    private static boolean checkPairsCleared() {
        // wincon is false if any pair was live when the call began, so the win is reported on the
        // tick after the last pair is removed.
        boolean wincon = true;

        for (int slot = 0; slot < 5; ++slot) {
            if ((pairSlots[slot][0] & pairFlag) > 0) {
                wincon = false;

                int px = pairSlots[slot][1];
                int py = pairSlots[slot][2];
                boolean clear = true;

                // A pair is freed when both of its columns are empty from the row above it up to
                // row 0; a pair on row 0 is freed at once.
                for (int row = py - 1; row >= 0; --row) {
                    if (grid[px][row][0] != 0 || grid[px + 1][row][0] != 0) {
                        clear = false;
                        break;
                    }
                }

                if (clear) {
                    pairSlots[slot][0] = 0;
                    pairSlots[slot][1] = 0;
                    pairSlots[slot][2] = 0;

                    // The block cells are emptied directly, with no explosion and no score.
                    setCell(px, py, (byte) 0, (byte) 0, 0, 0);
                    setCell(px + 1, py, (byte) 0, (byte) 0, 0, 0);
                    setCell(px + 1, py + 1, (byte) 0, (byte) 0, 0, 0);
                    setCell(px, py + 1, (byte) 0, (byte) 0, 0, 0);
                }
            }
        }

        return wincon;
    }

    /**
     * Any non-zero tile, including a cell still exploding or a fixed block, keeps the board from
     * counting as empty.
     */
    private static boolean isBoardEmpty() {
        boolean clear = true;

        for (int row = 14; row >= 0; --row) {
            for (int col = 0; col < 10; ++col) {
                if (grid[col][row][0] != 0) {
                    return false;
                }
            }
        }
        return clear;
    }

    // Returns true if some row consists only of gems.
    private static boolean checkRowBlocked() {
        // A row counts only if every column holds a gem type 3 to 6; rows are tested from the
        // bottom up, and the first full one returns true.
        boolean fullRow = true;

        for (int row = 14; row >= 0; row--) {
            fullRow = true;

            for (int col = 0; col < 10; col++) {
                byte tile;

                if ((tile = grid[col][row][0]) < 3 || tile > 6) {
                    fullRow = false;
                    break;
                }
            }
            if (fullRow) {
                return fullRow;
            }
        }
        return fullRow;
    }

    // Returns true if no gem is left on the board.
    private static boolean checkNoRocks() {
        // Only gem types 3 to 6 count; rocks, hard rocks and explosives may remain.
        boolean clear = true;

        for (int row = 14; row >= 0; row--) {
            for (int col = 0; col < 10; col++) {
                byte tile;

                if ((tile = grid[col][row][0]) == 3 || tile == 4 || tile == 5 || tile == 6) {
                    return false;
                }
            }
        }
        return clear;
    }

    // Counts connected live explosives, stopping once more than three are found;
    // a_flag marks the neighbour we came from so it is not visited again.
    private static int floodFill(int a_x, int a_y, int a_flag, int a_cnt) {
        // The count includes the current cell and stops growing once it passes 3, since the caller
        // only needs to know whether a group is larger than three.
        ++a_cnt;

        if (a_cnt > 3) {
            return a_cnt;
        }
        // Flags are 1 left, 2 up, 4 right, 8 down; stepping left passes 4 so the neighbour does
        // not step straight back. Only the way back is blocked, but the smallest loop on the grid
        // has four cells, so groups of three or fewer are counted exactly: an L of three returns
        // 3.
        if ((a_flag & 1) == 0 && isIdleExplosive(a_x - 1, a_y)) {
            a_cnt = floodFill(a_x - 1, a_y, 4, a_cnt);
        }
        if ((a_flag & 2) == 0 && isIdleExplosive(a_x, a_y - 1)) {
            a_cnt = floodFill(a_x, a_y - 1, 8, a_cnt);
        }
        if ((a_flag & 4) == 0 && isIdleExplosive(a_x + 1, a_y)) {
            a_cnt = floodFill(a_x + 1, a_y, 1, a_cnt);
        }
        if ((a_flag & 8) == 0 && isIdleExplosive(a_x, a_y + 1)) {
            a_cnt = floodFill(a_x, a_y + 1, 2, a_cnt);
        }

        return a_cnt;
    }

    // Sets the cell exploding and returns its score; bombs and dynamite chain into their neighbours.
    private static int scoreCell(int a_x, int a_y) {
        // Off-board targets score nothing, so bombs at the edge can call their neighbours without
        // checks.
        if (a_x < 0 || a_x > 9) {
            return 0;
        }

        if (a_y < 0 || a_y > 14) {
            return 0;
        }

        int score = 0;
        byte[] cell;

        // Falling or exploding cells score nothing. Each exploding cell is marked before its
        // neighbours are hit, so the recursion never returns to it.
        if (((cell = grid[a_x][a_y])[1] & 0x60) != 0) {
            return score;
        }
        // Fuse length for this cell, 10 minus random(2).
        byte a_objstate = (byte) (10 - GameCanvas.random(2));

        switch (cell[0]) {
            case 0:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                return score;

            case 2:
                // The first hit only cracks a hard rock.
                if ((cell[1] & 8) == 0 && (cell[1] & 2) == 0) {
                    cell[1] |= 8;
                    return score;
                }
            default:
                // State bit 2 protects a rock or gem from blasts; the bomb and dynamite branches
                // do not test it.
                if ((cell[1] & 2) != 0) {
                    return score;
                }
                cell[1] |= 0x40;
                cell[3] = a_objstate;
                // Rocks, cracked hard rock and gems score their own table value.
                score = scoreTable[cell[0]];
                break;

            case 7:
                cell[1] |= 0x40;
                cell[3] = a_objstate;
                chainScore++;

                // A bomb adds its four orthogonal neighbours: a bomb between a rock and a gem
                // scores scoreTable[7] + scoreTable[1] + the gem's value, plus whatever those
                // cells chain into.
                score = scoreTable[7] + scoreCell(a_x - 1, a_y) + scoreCell(a_x, a_y - 1)
                        + scoreCell(a_x + 1, a_y) + scoreCell(a_x, a_y + 1);
                break;

            case 8:
                cell[1] |= 0x40;
                cell[3] = a_objstate;
                chainScore++;

                // Dynamite hits all eight surrounding cells, diagonals included.
                score = scoreTable[8] + scoreCell(a_x - 1, a_y) + scoreCell(a_x - 1, a_y - 1)
                        + scoreCell(a_x, a_y - 1) + scoreCell(a_x + 1, a_y - 1) + scoreCell(a_x + 1, a_y)
                        + scoreCell(a_x + 1, a_y + 1) + scoreCell(a_x, a_y + 1) + scoreCell(a_x - 1, a_y + 1);
                break;
        }

        return score;
    }

    /**
     * Builds the level graphics for theme a_itemNum: board position, a random background layout,
     * an offscreen image of it and the liquid phases.
     */
    public static void startLevel(int a_itemNum) {
        if (fxloaded) {
            releaseResources();
        }

        theme = a_itemNum;
        rowIndex = (theme - 7) / 5;
        fxready = false;

        tick = 0;

        // The 80-by-120 pixel board ends 33 pixels from the right screen edge, where
        // drawBackground puts the side column, and 8 pixels above the bottom edge.
        boardX = GameCanvas.width - 113;
        boardY = GameCanvas.height - 128;

        previewX = GameCanvas.width - 20;
        levelLabelX = GameCanvas.width - 20;
        scoreX = GameCanvas.width - 20;

        resetCursor();
        ImageAtlas.loadAtlas((byte) 2, true);

        int bgWidth = GameCanvas.width - 33;

        // For a 176 by 208 screen: bgCols = 143 / 16 = 8 and bgRows = 192 / 16 + 1 = 13.
        bgCols = bgWidth / 16;
        bgRows = (GameCanvas.height - 16) / 16 + 1;

        tileSheet = new int[bgCols][bgRows + 1];
        for (int j = 0; j < bgRows; ++j) {
            tileSheet[0][j] = 0;
            for (int i = 1; i < bgCols; ++i) {
                tileSheet[i][j] = GameCanvas.random(3) + 1;
            }

            // Frame 4 replaces the random value that the inner loop wrote to the last column.
            tileSheet[bgCols - 1][j] = 4;
        }

        // Row bgRows is the bottom strip, which drawBackground draws with the next atlas.
        tileSheet[0][bgRows] = 0;
        for (int i = 1; i < bgCols - 1; ++i) {
            tileSheet[i][bgRows] = GameCanvas.random(3) + 1;
        }
        tileSheet[bgCols - 1][bgRows] = 4;

        try {
            // The background is rendered once into an offscreen image. fxready is false during
            // that render, so drawBackground draws tiles instead of blitting the image into
            // itself; if anything fails, fxready stays false.
            fxcanvas = Image.createImage(GameCanvas.width, GameCanvas.height);
            drawBackground(fxcanvas.getGraphics(), a_itemNum);
            fxready = true;
        } catch (Exception e) {
            fxready = false;
        }

        // Random liquid phases from 1 to 4; drawLiquid reads only the entries at 0, 16, 32, 48 and
        // 64.
        tiles = new int[GameCanvas.width - (33 + boardX) / 16 + 1];

        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = GameCanvas.random(4) + 1;
        }

        fxloaded = true;
    }

    /**
     * Frees the level graphics; does nothing if startLevel has not run since the last release.
     */
    private static void releaseResources() {
        if (!fxloaded) {
            return;
        }
        fxloaded = false;

        ImageAtlas.loadAtlas((byte) 1, true);

        tileSheet = null;
        fxcanvas = null;

        fxready = false;

        System.gc();
    }

    // Blits the cached background once it is ready; otherwise renders the tiles into a_g.
    private static void drawBackground(Graphics a_g, int a_theme) {
        if (fxready) {
            a_g.drawImage(fxcanvas, 0, 0, 0);
            return;
        }
        // With no image, for example after releaseResources, nothing is drawn.
        if (fxcanvas == null) {
            return;
        }
        // Background tiles from atlas theme + 0 fill 16-pixel cells from the board's left edge,
        // rows 0 to bgRows.
        for (int row = 0; row <= bgRows; row++) {
            for (int col = 0; col < bgCols; col++) {
                GameCanvas.atlases[a_theme + 0].draw(a_g, boardX + col * 16, row * 16, 0, 0, tileSheet[col][row]);
            }
        }
        // The bottom strip uses atlas theme + 1 and the extra tileSheet row, 8 pixels above the
        // screen bottom.
        for (int col = 0; col < bgCols; col++) {
            GameCanvas.atlases[a_theme + 1].draw(a_g, boardX + col * 16, GameCanvas.height - 8, 0, 0,
                    tileSheet[col][bgRows]);
        }

        // Side pieces: frame 0 forms a column just right of the board, and frame 1 repeats every
        // 33 pixels leftward from the board's left edge.
        for (int row = 0; row < GameCanvas.height; row += 16) {
            GameCanvas.atlases[a_theme + 2].draw(a_g, GameCanvas.width - 33, row, 0, 0, 0);
        }
        for (int row = 0; row < GameCanvas.height; row += 16) {
            for (int col = boardX; col >= 0; col -= 33) {
                GameCanvas.atlases[a_theme + 2].draw(a_g, col - 33, row, 0, 0, 1);
            }
        }
    }

    // Draws the liquid surface at a_y and fills the area below it.
    private static void drawLiquid(Graphics a_g, int a_theme, int a_y, int a_frame) {
        // A level off screen, such as dropSpeed at the screen height, draws nothing.
        if (a_y < 0 || a_y >= GameCanvas.height) {
            return;
        }
        // Clipped to the 80-pixel board, so the liquid never covers the side panel.
        a_g.setClip(boardX, 0, 80, GameCanvas.height);
        for (int col = 0; col < 80; col += 16) {
            // Surface tiles use frames 0 to 3, each column offset by its phase from tiles; the
            // fill below uses frames 4 to 7 down to one tile past the screen bottom.
            GameCanvas.atlases[a_theme + 3].draw(a_g, boardX + col, a_y - 7, 0, 0, (a_frame + tiles[col]) % 4);
        }
        if (a_y + 16 - 7 < GameCanvas.height) {
            for (int col = 0; col < 80; col += 16) {
                for (int row = a_y + 16; row < GameCanvas.height + 16; row += 16) {
                    GameCanvas.atlases[a_theme + 3]
                            .draw(a_g, boardX + col, row - 7, 0, 0, 4 + (a_frame + tiles[col]) % 4);
                }
            }
        }
        // Restores the full-screen clip for whatever is drawn next.
        a_g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    // Draws the optional grid overlay over the board.
    private static void drawTileGrid(Graphics a_g, int a_x, int a_y, int a_w, int a_h, int a_scaleX, int a_scaleY) {
        // Draws frame rowIndex of atlas 37 once per cell, a_scaleX and a_scaleY pixels apart.
        for (int j = 0; j < a_h; j++) {
            for (int i = 0; i < a_w; i++) {
                GameCanvas.atlases[37].draw(a_g, a_x + a_scaleX * i, a_y + a_scaleY * j, 0, 0, rowIndex);
            }
        }
    }

    /**
     * iconFrames holds five frame sequences per pair tile, chosen by a_cond 1 to 5, with frames
     * stored 1-based; a_index steps through the sequence, and past its end frame 0 is shown.
     */
    private static void drawIcon(Graphics a_g, int a_tile, int a_x, int a_y, int a_cond, int a_index) {
        final int ps = 8;
        int x = boardX + playerOffsetX + a_x * ps;
        int y = boardY + playerOffsetY + a_y * ps;
        int[] s = iconFrames[a_tile * 5 + (a_cond - 1)];

        if (s.length > a_index) {
            GameCanvas.atlases[39 + a_tile].draw(a_g, x, y, 0, 0, s[a_index] - 1);
        } else {
            GameCanvas.atlases[39 + a_tile].draw(a_g, x, y, 0, 0, 0);
        }
    }

    /**
     * Draw order: background, optional grid, cells, side panel, falling piece, liquid over the
     * board, then the soft key or the menu.
     */
    public static void drawGame(Graphics a_g) {

        a_g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

        // whether or not we've already drawn an icon-tile for the nth gem pair
        boolean[] iconDrawn = new boolean[5];

        drawBackground(a_g, theme);

        if (TitleMenu.gridOn) {
            drawTileGrid(a_g, boardX + playerOffsetX, boardY + playerOffsetY, 10, 15, 8, 8);
        }

        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 10; col++) {
                byte frameIdx = 0;
                final int ps = 8;
                int x = boardX + playerOffsetX + col * ps;
                int y = boardY + playerOffsetY + row * ps;

                byte[] cell = grid[col][row];

                // Exploding cells show a blast frame: a fuse of 10 gives 10 * 5 / 11 = 4 and frame
                // 0, and as the fuse drops to 0 the frame rises to 4.
                if ((cell[1] & 0x40) > 0) {
                    if (cell[0] != 0) {
                        int blowingAge = cell[3] * 5 / 11;
                        // The blast image is larger than a cell; half of the extra height shifts
                        // it left and up to centre it on the cell.
                        int frameHeight = (GameCanvas.atlases[6].getHeight() - ps) / 2;

                        GameCanvas.atlases[6].draw(a_g, x - frameHeight, y - frameHeight, 0, 0, 4 - blowingAge);
                    }
                } else {
                    switch (cell[0]) {
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                            // A pair's four cells share one tile value; only the first one met in
                            // reading order, the top-left, draws the icon, and its counter / 3
                            // gives one icon step every three ticks.
                            if (!iconDrawn[cell[0] - 50]) {
                                int cond = cell[3];
                                int index = (cell[2]) / 3;

                                drawIcon(a_g, (byte) (cell[0] - 50), col, row, cond, index);
                                iconDrawn[cell[0] - 50] = true;
                            }

                            break;

                        case 3:
                        case 4:
                        case 5:
                            // Gems show their counter as the frame only while it is below the
                            // gem's frame count.
                            if (cell[2] < tileLimits[cell[0]]) {
                                frameIdx = cell[2];
                            }
                            GameCanvas.atlases[cell[0]].draw(a_g, x, y, 0, 0, frameIdx);
                            break;

                        case 6:
                            if (cell[2] < tileLimits[cell[0]]) {
                                frameIdx = cell[2];
                            }
                            GameCanvas.atlases[theme + 4].draw(a_g, x, y, 0, 0, frameIdx);
                            break;

                        case 7:
                            GameCanvas.atlases[1].draw(a_g, x, y, 0, 0, (cell[2]) % 3);
                            break;

                        case 8:
                            GameCanvas.atlases[2].draw(a_g, x, y, 0, 0, (cell[2]) % 6 / 2);
                            break;

                        case 1:
                            GameCanvas.atlases[0].draw(a_g, x, y, 0, 0, rowIndex);
                            break;

                        case 2:
                            // Hard rock shows frame 7 once cracked.
                            if ((cell[1] & 8) == 0) {
                                GameCanvas.atlases[0].draw(a_g, x, y, 0, 0, 6);
                            } else {
                                GameCanvas.atlases[0].draw(a_g, x, y, 0, 0, 7);
                            }
                            break;
                    }
                }
            }
        }

        // bh is the height above the soft key bar, and the side panel splits it into quarters:
        // with bh 160 the preview piece sits at 40, the level or timer at 80 and the score at 120.
        int bh = (GameCanvas.height - GameCanvas.atlases[49].getHeight(0) - 34);

        // draw the next piece on the right side of the board.
        int rowSpace = bh / 4;

        GameCanvas.atlases[38].draw(a_g, previewX, bh - 3 * rowSpace - 16, 0, 0, 0);
        drawPiece(a_g, previewX, bh - 3 * rowSpace, nextPieces[0], tick);

        // draw the level info / timer on the right side of the board.
        GemBlastCanvas.numberFont.graphics = a_g;

        // Levels without a time bonus show the level number; timed ones show timer / 12.
        if (timerInit == 0) {
            String sl = Integer.toString(level);

            GameCanvas.atlases[38].draw(a_g, levelLabelX, bh - 2 * rowSpace, 0, 0, 1);
            GemBlastCanvas.numberFont.drawText(sl, levelLabelX + 8, bh - 2 * rowSpace + 16, 17);
        } else {
            String st = Integer.toString(timer / 12);

            GameCanvas.atlases[38].draw(a_g, levelLabelX, bh - 2 * rowSpace, 0, 0, 2);
            GemBlastCanvas.numberFont.drawText(st, levelLabelX + 8, bh - 2 * rowSpace + 16, 17);
        }

        String ss = Integer.toString(score);

        GameCanvas.atlases[38].draw(a_g, scoreX, bh - 1 * rowSpace, 0, 0, 3);
        GemBlastCanvas.numberFont.drawText(ss, scoreX + 8, bh - 1 * rowSpace + 16, 17);

        // draw the falling piece at the cursor.
        a_g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

        final int ps = 8;
        int x = boardX + playerOffsetX + playerX * ps;
        int y = boardY + playerOffsetY + playerY * ps;

        // The falling piece is hidden during weather animations.
        if (!quakeActive && !raining) {
            drawPiece(a_g, x, y, currentPiece, tick);
        }

        // The liquid is drawn after the piece, so it covers it; tick / 3 advances its frames every
        // third tick.
        drawLiquid(a_g, theme, dropSpeed, tick / 3);

        GameCanvas.atlases[62 + menuFrame].draw(a_g, GameCanvas.width - 28, bh, 0, 0, 0);

        if (!menuOpen) {
            GameCanvas.atlases[49].draw(a_g, GameCanvas.width - GameCanvas.atlases[49].getWidth(0),
                    GameCanvas.height - GameCanvas.atlases[49].getHeight(0), 0, 0, 0);
        } else {
            // textLines is reset before drawMenu, which may set it again for scrolling text.
            GameCanvas.textLines = 0;
            drawMenu(a_g);
        }
    }

    /**
     * While the menu is open, all keys go to it. Otherwise key 4 rotates clockwise, keys 3 and 2
     * move right and left, key 1 drops one row and key 6 opens the pause menu; values above 3
     * trigger, or above 1 for the drop.
     */
    public static int handleInput(byte[] a_keys) {
        if (menuOpen) {
            handleMenuInput(a_keys);
            return 0;
        }
        if (a_keys[4] > 3) {
            rotatePiece(1, currentPiece);
        }
        if (a_keys[3] > 3) {
            tryMove(2);
        }
        if (a_keys[2] > 3) {
            tryMove(4);
        }
        // A drop that cannot spawn the next piece fails the level, just as the automatic drop does
        // in updateGame.
        if (a_keys[1] > 1 && !tryMove(3)) {
            setEndState(2);
        }
        if (a_keys[6] > 3) {
            setEndState(0);
        }
        return 0;
    }

    // Opens the overlay menu: 0 pause, 1 level complete, 2 failed.
    private static void setEndState(int a_type) {
        // Only the first call while the menu is closed takes effect.
        if (menuOpen) {
            return;
        }
        menuState = a_type;
        menuIndex = 0;

        switch (a_type) {
            case 0:
                menuItems = endMenuDefault;
                menuFrame = 0;
                break;

            case 1:
                // Completing a level unlocks the next one; unlockLevel logs and refuses for types
                // that have no limit.
                unlockLevel(gameType, level + 1);
                TitleMenu.saveSettings();

                menuItems = endMenuNext;
                break;

            case 2:
                // pendingEnd makes drawMenu offer high score entry for the scoring game types.
                GameCanvas.pendingEnd = true;
                menuItems = endMenuFail;
                break;
        }
        menuOpen = true;
    }

    // Insert a new score into a sorted 3-slot block, re-sorting descending by points.
    private static void insertScore(int a_start, int a_score, int a_slot) {
        // Each scoring type owns three consecutive rows of highScores, [0] the letter and [1] the
        // points, in descending order. The new score replaces the lowest row and the pair loop
        // re-sorts: 500, 300, 100 plus 400 becomes 500, 300, 400 and then 500, 400, 300.
        GameCanvas.highScores[a_start + 2][1] = a_score;
        GameCanvas.highScores[a_start + 2][0] = a_slot;

        for (int i = a_start; i <= a_start + 2; ++i) {
            for (int j = i + 1; j <= a_start + 2; ++j) {
                if (GameCanvas.highScores[j][1] > GameCanvas.highScores[i][1]) {
                    int v = GameCanvas.highScores[i][1];
                    int lt = GameCanvas.highScores[i][0];

                    GameCanvas.highScores[i][1] = GameCanvas.highScores[j][1];
                    GameCanvas.highScores[i][0] = GameCanvas.highScores[j][0];

                    GameCanvas.highScores[j][1] = v;
                    GameCanvas.highScores[j][0] = lt;
                }
            }
        }
    }

    // Draws the overlay: high score entry, the option list or the description of the game type.
    public static void drawMenu(Graphics a_g) {
        GemBlastCanvas.dialogFont.graphics = a_g;

        // Scoring types map to their three-row block: 10 at 0, 11 at 3, 12 at 6, 13 at 9 and quick
        // play at 12.
        if (gameType == 13 || gameType == 11 || gameType == 12 || gameType == 10 || gameType == 1) {
            int h = 0;

            switch (gameType) {
                case 1:
                    h = 12;
                    break;
                case 10:
                    h = 0;
                    break;
                case 11:
                    h = 3;
                    break;
                case 12:
                    h = 6;
                    break;
                case 13:
                    h = 9;
                    break;
            }

            // Entry is offered after a failed game whose score beats any of the three stored ones;
            // messageShown then routes input to handleScoreEntryInput.
            if (GameCanvas.pendingEnd && (score > GameCanvas.highScores[h][1]
                    || score > GameCanvas.highScores[h + 1][1] || score > GameCanvas.highScores[h + 2][1])) {
                GameCanvas.messageShown = true;

                TitleMenu.drawPanel(a_g, 70, 9, true);

                String scoreText = GameCanvas.strings[13] + "\n";

                String a = "";

                switch (entryLetter) {
                    case 0:
                        a = "a";
                        break;

                    case 1:
                        a = "b";
                        break;

                    case 2:
                        a = "c";
                        break;

                    case 3:
                        a = "d";
                        break;

                    case 4:
                        a = "e";
                        break;
                }

                String a_text = scoreText + score + "\n\n" + GameCanvas.strings[42] + "\n\n" + a;

                // The letter is the sixth text line (title, score, blank, prompt, blank, letter),
                // so frames 1 and 0 of atlas 48 sit one line above and one line below it.
                GameCanvas.atlases[48].draw(a_g, GameCanvas.centerX,
                        TitleMenu.textY + 4 * GemBlastCanvas.dialogFont.getFontHeight(), 17, 0, 1);
                GameCanvas.atlases[48].draw(a_g, GameCanvas.centerX,
                        TitleMenu.textY + 6 * GemBlastCanvas.dialogFont.getFontHeight(), 17, 0, 0);

                GemBlastCanvas.dialogFont.drawWrapped(a_text, GameCanvas.centerX, TitleMenu.textY, TitleMenu.textW,
                        TitleMenu.textH, GameCanvas.scrollPos, 17, false);

                GameCanvas.atlases[56].draw(a_g, GameCanvas.atlases[45].getWidth(0), GameCanvas.height - 34, 0,
                        0, 0);

                int ok = GameCanvas.height - 12;
                int cancel = GameCanvas.width - 12;

                GameCanvas.atlases[45].draw(a_g, 0, ok, 0, 0, 0);

                if (menuState == 0) {
                    GameCanvas.atlases[45].draw(a_g, cancel, ok, 0, 0, 2);
                }

                return;
            }
        }

        if (GameCanvas.gameFinished) {
            drawLevelBanner(a_g);
            return;
        }

        // The option list: menuItems[0] is the title, then each option 14 pixels lower, with the
        // selected one underlined in red.
        if (!GameCanvas.infoMode) {
            TitleMenu.drawPanel(a_g, 100, 10, false);

            String a_text = GameCanvas.strings[menuItems[0]];
            GemBlastCanvas.dialogFont.drawWrapped(a_text, TitleMenu.textX + TitleMenu.textW / 2, TitleMenu.textY,
                    TitleMenu.textW, TitleMenu.textH, GameCanvas.scrollPos, 17, false);

            for (int i = 0; i < menuItems.length - 1; i++) {
                int yOffset = TitleMenu.textY + 14 * (i + 1);

                int tx = GameCanvas.width / 2;
                int ty = yOffset;

                a_text = GameCanvas.strings[menuItems[i + 1]];

                // String 36 gets the sound state added to its label.
                if (menuItems[i + 1] == 36) {
                    a_text = TitleMenu.labelWithState(a_text, TitleMenu.soundOn);
                }

                int w = GemBlastCanvas.dialogFont.drawText(a_text, tx, ty, 17);

                if (i == menuIndex) {
                    // The underline spans the text width plus 8 pixels on each side.
                    int x = (w / 2) + 8;
                    int lineY = ty + GemBlastCanvas.dialogFont.getFontHeight();
                    a_g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    a_g.setColor(0xEE0000);
                    a_g.drawLine(tx - x, lineY, tx + x, lineY);
                }
            }
        } else {
            // Info mode shows a description for the game type; story levels use the text of the
            // puzzle type that has the same check.
            int textId = 65;

            switch (gameType) {
            case 1:
                textId = 58;
                break;
            case 2:
                switch (storyMode) {
                case 1:
                    textId = 65;
                    break;
                case 2:
                    textId = 64;
                    break;
                case 3:
                    textId = 67;
                    break;
                case 4:
                    textId = 63;
                    break;
                case 5:
                    textId = 66;
                    break;
                }
                break;
            case 10:
                textId = 61;
                break;
            case 11:
                textId = 60;
                break;
            case 12:
                textId = 59;
                break;
            case 13:
                textId = 62;
                break;

            case 14:
                textId = 65;
                break;
            case 15:
                textId = 64;
                break;
            case 16:
                textId = 67;
                break;
            case 17:
                textId = 63;
                break;
            case 18:
                textId = 66;
                break;
            }

            String a_text = GameCanvas.strings[textId];

            TitleMenu.layoutFullScreen();

            // The first wrapped pass sets lineCount, which sizes the panel; the second pass draws
            // the text over the panel, and its result is stored in textLines, which gates
            // scrolling.
            GemBlastCanvas.dialogFont.drawWrapped(a_text, TitleMenu.textX, TitleMenu.textY, TitleMenu.textW,
                    TitleMenu.textH, GameCanvas.scrollPos, 20, true);
            TitleMenu.drawPanel(a_g, (GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight(),
                    9, true);

            GameCanvas.atlases[56].draw(a_g, GameCanvas.atlases[45].getWidth(0), GameCanvas.height - 34, 0, 0,
                    0);

            GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(a_text, TitleMenu.textX, TitleMenu.textY,
                    TitleMenu.textW, TitleMenu.textH, GameCanvas.scrollPos, 20, false);
        }

        // The left soft key is always drawn and the right one only on the pause menu, since key 6
        // closes only that menu.
        int ok = GameCanvas.height - 12;
        int cancel = (GameCanvas.width - 12);

        GameCanvas.atlases[45].draw(a_g, 0, ok, 0, 0, 0);

        if (menuState == 0) {
            GameCanvas.atlases[45].draw(a_g, cancel, ok, 0, 0, 2);
        }
    }

    // Shown after the last level of a puzzle game type.
    private static void drawLevelBanner(Graphics a_g) {
        // Only the puzzle types have banner text; handleMenuInput sets gameFinished after their
        // level 15.
        String a_text = "";

        switch (gameType) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                a_text = GameCanvas.strings[44];
                break;
        }

        TitleMenu.layoutFullScreen();

        GemBlastCanvas.dialogFont.drawWrapped(a_text, TitleMenu.textX, TitleMenu.textY, TitleMenu.textW, TitleMenu.textH,
                GameCanvas.scrollPos, 20, true);
        TitleMenu.drawPanel(a_g, (GemBlastCanvas.dialogFont.lineCount + 3) * GemBlastCanvas.dialogFont.getFontHeight(), 9,
                true);

        GameCanvas.atlases[56].draw(a_g, GameCanvas.atlases[45].getWidth(0), GameCanvas.height - 34, 0, 0, 0);

        GameCanvas.textLines = GemBlastCanvas.dialogFont.drawWrapped(a_text, TitleMenu.textX, TitleMenu.textY,
                TitleMenu.textW, TitleMenu.textH, GameCanvas.scrollPos, 20, false);

        int ok = GameCanvas.height - 12;
        GameCanvas.atlases[45].draw(a_g, 0, ok, 0, 0, 0);
    }

    // High score entry: up/down pick the letter, confirm stores the score.
    private static int handleScoreEntryInput(byte[] a_keys) {
        // Up and down cycle the letter through 0 to 4 with wrap-around: down from 4 gives 0 and up
        // from 0 gives 4.
        int tbl = 0;

        if (a_keys[0] > 3) {
            entryLetter = (entryLetter <= 0 ? 4 : entryLetter - 1);
        }

        if (a_keys[1] > 3) {
            entryLetter = (entryLetter >= 4 ? 0 : entryLetter + 1);
        }

        // Nothing is stored until key 4 or 5 confirms.
        if (a_keys[4] <= 3 && a_keys[5] <= 3) {
            return 0;
        }
        switch (gameType) {
            case 1:
                tbl = 12;

                insertScore(tbl, score, entryLetter);
                TitleMenu.saveSettings();
                break;
            case 10:
                tbl = 0;

                insertScore(tbl, score, entryLetter);
                TitleMenu.saveSettings();
                break;
            case 11:
                tbl = 3;

                insertScore(tbl, score, entryLetter);
                TitleMenu.saveSettings();
                break;
            case 12:
                tbl = 6;

                insertScore(tbl, score, entryLetter);
                TitleMenu.saveSettings();
                break;
            case 13:
                tbl = 9;

                insertScore(tbl, score, entryLetter);
                TitleMenu.saveSettings();
                break;
        }
        // Sets score to -1, so the entry check in drawMenu fails on the next frame as long as
        // stored scores are not below -1, and the option list behind it shows.
        entryLetter = 0;
        GameCanvas.textLines = 0;
        GameCanvas.scrollPos = 0;
        GameCanvas.messageShown = false;
        score = -1;
        return 0;
    }

    private static void handleBannerInput(byte[] a_keys) {
        // Key 5 leaves the finished banner for the title menu; up and down scroll while the text
        // has lines.
        if (a_keys[5] > 3) {
            GameCanvas.textLines = 0;
            GameCanvas.scrollPos = 0;
            GameCanvas.gameFinished = false;

            exitToMenu();
            return;
        }

        if (a_keys[1] > 1 && GameCanvas.textLines > 0) {
            GameCanvas.scrollPos++;
        }

        if (a_keys[0] > 1 && GameCanvas.scrollPos > 0) {
            GameCanvas.scrollPos--;
        }
    }

    private static void handleInfoInput(byte[] a_keys) {
        // Any confirm or back key ends info mode; if closeRequested was set, the whole menu closes
        // as well and play resumes.
        if (a_keys[4] > 3 || a_keys[5] > 3 || a_keys[6] > 3) {
            GameCanvas.textLines = 0;
            GameCanvas.scrollPos = 0;
            GameCanvas.infoMode = false;

            if (GameCanvas.closeRequested) {
                GameCanvas.closeRequested = false;

                menuOpen = false;
                menuState = -1;
            }
        }

        if (a_keys[1] > 1 && GameCanvas.textLines > 0) {
            GameCanvas.scrollPos++;
        }
        if (a_keys[0] > 1 && GameCanvas.scrollPos > 0) {
            GameCanvas.scrollPos--;
        }
    }

    private static void handleMenuInput(byte[] a_keys) {
        // Dispatches in a fixed order: high score entry, then info text, then the finished banner,
        // and only then the option list.
        if (GameCanvas.messageShown) {
            handleScoreEntryInput(a_keys);
            return;
        }

        if (GameCanvas.infoMode) {
            handleInfoInput(a_keys);
            return;
        }

        if (GameCanvas.gameFinished) {
            handleBannerInput(a_keys);
            return;
        }

        // up
        if (a_keys[0] > 3) {
            // Option indices run from 0 to menuItems.length - 2 and wrap: with four entries (a
            // title and three options), up from 0 goes to 2.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 2;
            }
        }

        // down
        if (a_keys[1] > 3) {
            menuIndex++;
            if (menuIndex > (menuItems.length - 2)) {
                menuIndex = 0;
            }
        }

        // select option
        if (a_keys[4] > 3 || a_keys[5] > 3) {

            // Options are identified by their string id, not by their position in the list.
            switch (menuItems[menuIndex + 1]) {
                case 36:
                    TitleMenu.soundOn = !TitleMenu.soundOn;
                    TitleMenu.saveSettings();
                    break;

                case 40:
                    // Restart: the scoring types begin again from the chosen starting level, while
                    // story and puzzle restart the current level.
                    int t = gameType;
                    int l = level;

                    switch (t) {
                        case 1:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            l = TitleMenu.startingLevel;
                            break;
                    }

                    startGame(t, l);
                    menuOpen = false;
                    menuState = -1;
                    break;

                case 41:
                    exitToMenu();
                    return;

                // Next: story returns to the title menu and shows the message for the following
                // level; the puzzle sets load the next level in place, or show the banner after
                // 15; other types exit.
                case 38:
                    switch (gameType) {
                        case 2:
                            exitToMenu();
                            TitleMenu.showMessage(TitleMenu.itemId, (level + 1), 0);
                            return;

                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            if (level < 15) {
                                // The next puzzle level keeps the current piece, the queue and the
                                // graphics; only the map and the settings are reloaded.
                                startPuzzleLevel(gameType, level + 1);
                            } else {
                                GameCanvas.gameFinished = true;
                            }
                            break;

                        default:
                            exitToMenu();
                            return;
                    }

                    menuOpen = false;
                    menuState = -1;
                    break;

                case 39:
                    GameCanvas.infoMode = !GameCanvas.infoMode;
                    break;
            }
        }

        // Key 6 resumes play only from the pause menu.
        if (a_keys[6] > 3 && menuState == 0) {
            menuIndex = 0;
            menuOpen = false;
            menuState = -1;
        }
    }

    /**
     * Frees the level graphics, switches to title screen 1 and leaves the game, menu and end flags
     * all reset.
     */
    private static void exitToMenu() {
        releaseResources();

        TitleMenu.initScreen(1);
        GameCanvas.state = -2;

        gameOver = false;

        menuOpen = false;
        menuState = -1;

        GameCanvas.pendingEnd = false;
    }

    /**
     * The highlight lasts 18 ticks.
     */
    private static void startHighlight() {
        levelHighlight = 3 * 6;
    }

    // Load score bonus values from score.txt into scoreTable[] for all 9 tile types.
    public static boolean loadScores() {
        // Reads the eight named tile values into scoreTable indices 1 to 8; scoreCell indexes this
        // table, so this must have run before the first blast.
        scoreTable = new int[9];

        String[][] table = new String[9][2];
        int rows = GameCanvas.loadTable(table, "/levels/score.txt");

        // A row count other than eight rejects the whole file and leaves scoreTable allocated but
        // all zeros.
        if (rows != 8) {
            GameCanvas.log("Wrong number of values in score file: " + rows + " expected: " + 8);
            return false;
        }
        scoreTable[0] = 0;

        try {
            scoreTable[1] = GameCanvas.getInt(table, rows, "tile_rock", 10);
            scoreTable[2] = GameCanvas.getInt(table, rows, "tile_hardrock", 10);
            scoreTable[3] = GameCanvas.getInt(table, rows, "tile_gem1", 10);
            scoreTable[4] = GameCanvas.getInt(table, rows, "tile_gem2", 10);
            scoreTable[5] = GameCanvas.getInt(table, rows, "tile_gem3", 10);
            scoreTable[6] = GameCanvas.getInt(table, rows, "tile_gem4", 10);
            scoreTable[7] = GameCanvas.getInt(table, rows, "tile_bomb", 10);
            scoreTable[8] = GameCanvas.getInt(table, rows, "tile_dynamite", 10);
            return true;
        } catch (Exception e) {
            GameCanvas.log("Something Bad(tm) happenned while loading scores.");
            return false;
        }

    }

}
