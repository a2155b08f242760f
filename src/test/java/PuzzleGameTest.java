/*
 * Checks the falling-piece game through its static state. Each test reaches the title screen and
 * starts a game by menus or by play. It then writes tiles and counters on PuzzleGame directly,
 * advances frames or presses keys, and checks the board, score, level, timers and end panels. The
 * board is 10 columns by 15 rows with row 14 at the bottom, and set writes {tile, state}; tiles 7
 * and 8 are the bomb and the dynamite. Game types 1 and 10 to 13 are quick play, timed, rain,
 * quake and flood.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class PuzzleGameTest extends MIDletRunner.Player {

    private static void start(int a_type, int a_level) throws Exception {
        MIDletRunner.startToTitle();
        play(a_type, a_level);
    }

    @Test
    public void quickPlayStartsAtTheStartLevelAndThePieceFallsMovesTurnsAndLands() throws Exception {
        MIDletRunner.startToTitle();
        // FIRE opens menuTable row 3, and DOWN picks its second item, target 200. With
        // descriptions on, the next FIRE shows text 58 and the one after starts the game.
        TitleMenu.startingLevel = 3;
        TitleMenu.descriptionsOn = true;
        pressAction(FIRE);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(GameCanvas.strings[58], TitleMenu.message);
        pressAction(FIRE);
        assertEquals(-1, GameCanvas.state);
        assertEquals(1, PuzzleGame.gameType);
        assertEquals(3, PuzzleGame.level);
        // At level 3 the piece waits 10 frames for each row.
        assertEquals(10, PuzzleGame.fallInterval);

        int y = PuzzleGame.playerY;
        MIDletRunner.frames(10);
        assertEquals(y + 1, PuzzleGame.playerY);
        pressAction(LEFT);
        assertEquals(3, PuzzleGame.playerX);
        pressAction(RIGHT);
        assertEquals(4, PuzzleGame.playerX);
        PuzzleGame.currentPiece = new byte[] { 7, 0, 0, 0 };
        pressAction(FIRE);
        // Turning moves the cell at index 0 to index 1.
        assertArrayEquals(new byte[] { 0, 7, 0, 0 }, PuzzleGame.currentPiece);

        // The head of the queue is copied before the drop, so the piece that follows the landing
        // can be compared with it.
        byte[] next = (byte[]) PuzzleGame.nextPieces[0].clone();
        dropPiece();
        // Cell index 1 lies in column playerX + 1, so the bomb lands at column 5 on the bottom
        // row, and the next piece starts at row 0.
        assertEquals(7, tile(5, 14));
        assertEquals(0, PuzzleGame.playerY);
        assertArrayEquals(next, PuzzleGame.currentPiece);
    }

    @Test
    public void blastsScoreCrackHardRockDropWhatStoodAboveAndLeadToTheNextLevel() throws Exception {
        start(1, 1);
        // Four bombs touch along the bottom row beside hard rock 2 at (4,14), with a rock and a
        // gem on top of them. Because nextRemaining is 1, this blast also completes the level.
        for (int x = 0; x < 4; x++) {
            set(x, 14, 7, 0);
        }
        set(4, 14, 2, 0);
        set(0, 13, 1, 0);
        set(1, 13, 3, 0);
        set(0, 12, 1, 0);
        PuzzleGame.nextRemaining = 1;

        MIDletRunner.frame();
        // The one blast frame gives 4 * 5 + 10 + 50 = 80 points, and level 2 brings fallInterval
        // 11 and a new quota of 3.
        assertEquals(4 * 5 + 10 + 50, PuzzleGame.score);
        assertEquals(2, tile(4, 14));
        assertTrue((PuzzleGame.grid[4][14][1] & 8) != 0);
        assertEquals(2, PuzzleGame.level);
        assertEquals(11, PuzzleGame.fallInterval);
        assertEquals(3, PuzzleGame.nextRemaining);

        // Fourteen frames let the blast end and column 0 fall, so row 12 empties and a rock
        // reaches row 14.
        MIDletRunner.frames(14);
        assertEquals(1, tile(0, 14));
        assertEquals(0, tile(0, 12));
        assertEquals(0, tile(1, 14));
        assertEquals(0, tile(1, 13));
    }

    @Test
    public void losingAsksForInitialsAndKeepsTheHighScoreInOrderAfterARestart() throws Exception {
        start(1, 1);
        // Rows 12 to 14 hold {initial, score} in falling score order, so a final score of 250
        // belongs between 300 and 200.
        int[][] table = { { 0, 300 }, { 1, 200 }, { 2, 100 } };
        for (int i = 0; i < 3; i++) {
            GameCanvas.highScores[12 + i] = (int[]) table[i].clone();
        }
        // Fixed rock fills columns 4 and 5 up to row 2, so dropping the full rock piece ends the
        // game at once.
        for (int y = 2; y < 15; y++) {
            set(4, y, 1, 1);
            set(5, y, 1, 1);
        }
        PuzzleGame.score = 250;
        PuzzleGame.currentPiece = new byte[] { 1, 1, 1, 1 };
        PuzzleGame.nextPieces[0] = new byte[] { 1, 1, 1, 1 };
        dropPiece();
        assertTrue(PuzzleGame.menuOpen);
        assertArrayEquals(Constants.endMenuFail, PuzzleGame.menuItems);
        assertTrue(GameCanvas.messageShown);

        // Two DOWNs and FIRE enter initial 2. The score 250 takes row 13, 200 moves to row 14 and
        // 100 drops out.
        pressAction(DOWN);
        pressAction(DOWN);
        pressAction(FIRE);
        assertFalse(GameCanvas.messageShown);
        assertArrayEquals(new int[] { 2, 250 }, GameCanvas.highScores[13]);
        assertArrayEquals(new int[] { 1, 200 }, GameCanvas.highScores[14]);

        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(-2, GameCanvas.state);
        // Clearing row 13 in memory and starting again shows the score came back from storage. The
        // third title item then lists the table, with initials 2 and 1 shown as c and b.
        GameCanvas.highScores[13] = new int[2];
        MIDletRunner.startToTitle();
        assertArrayEquals(new int[] { 2, 250 }, GameCanvas.highScores[13]);
        pressAction(DOWN);
        pressAction(DOWN);
        pressAction(FIRE);
        MIDletRunner.frame();
        assertTrue(GemBlastCanvas.dialogFont.text.endsWith("\n c   2.\n\n b   3.\n"));
    }

    @Test
    public void pausePanelTogglesShowsInfoRestartsExitsAndBackPlaysOn() throws Exception {
        start(1, 1);
        press(-7);
        assertTrue(PuzzleGame.menuOpen);
        assertArrayEquals(Constants.endMenuDefault, PuzzleGame.menuItems);
        // FIRE flips sound. The red underline, counted in pixels, must match the label text
        // showing the new setting.
        boolean toggle = TitleMenu.soundOn;
        pressAction(FIRE);
        assertEquals(!toggle, TitleMenu.soundOn);
        int red = MIDletRunner.pixels(MIDletRunner.screen, 0xEE0000);
        assertEquals(underline(GemBlastCanvas.dialogFont, TitleMenu.labelWithState(GameCanvas.strings[36], !toggle)), red);

        pressAction(DOWN);
        pressAction(FIRE);
        assertTrue(GameCanvas.infoMode);
        assertEquals(GameCanvas.strings[58], GemBlastCanvas.dialogFont.text);
        pressAction(FIRE);
        assertFalse(GameCanvas.infoMode);
        assertTrue(PuzzleGame.menuOpen);

        press(-7);
        assertFalse(PuzzleGame.menuOpen);
        int y = PuzzleGame.playerY;
        MIDletRunner.frames(12);
        assertEquals(y + 1, PuzzleGame.playerY);

        set(0, 14, 1, 0);
        PuzzleGame.score = 40;
        // Restart (40) is two items down; it resets the score and the board and closes the panel.
        press(-7);
        pressAction(DOWN);
        pressAction(DOWN);
        pressAction(FIRE);
        assertFalse(PuzzleGame.menuOpen);
        assertEquals(0, PuzzleGame.score);
        assertEquals(0, tile(0, 14));

        press(-7);
        pressAction(UP);
        pressAction(FIRE);
        assertEquals(-2, GameCanvas.state);
        assertEquals(1, TitleMenu.menuType);
    }

    /**
     * The timeout fails the test if a frame loop never ends.
     */
    @Test(timeout = 10000)
    public void rainDropsARockIntoTheTopRowEveryFewPiecesButNoneIntoAFullOne() throws Exception {
        start(11, 1);
        // With rain intensity 5, four pieces land dry and the fifth brings one rock into row 0.
        assertEquals(5, PuzzleGame.rainIntensity);
        for (int i = 0; i < 4; i++) {
            dropPiece();
            assertFalse(PuzzleGame.raining);
        }
        dropPiece();
        assertTrue(PuzzleGame.raining);
        int rocks = 0;
        for (int x = 0; x < 10; x++) {
            rocks += tile(x, 0);
        }
        assertEquals(1, rocks);

        while (PuzzleGame.raining) {
            MIDletRunner.frame();
        }
        // The top row is fixed rock except column 4, with rock under that gap, so one bomb fills
        // the row. rainCounter makes this drop the fifth piece, so rain is due but finds no free
        // cell. The next piece has only cell index 3, so it enters without the game being lost.
        for (int x = 0; x < 10; x++) {
            set(x, 0, x == 4 ? 0 : 1, 1);
        }
        set(4, 1, 1, 1);
        PuzzleGame.playerX = 4;
        PuzzleGame.playerY = 0;
        PuzzleGame.currentPiece = new byte[] { 7, 0, 0, 0 };
        PuzzleGame.nextPieces[0] = new byte[] { 0, 0, 0, 7 };
        PuzzleGame.rainCounter = PuzzleGame.rainIntensity - 1;
        dropPiece();
        assertEquals(7, tile(4, 0));
        assertFalse(PuzzleGame.raining);
        assertFalse(PuzzleGame.menuOpen);
    }

    @Test
    public void quakeFillsTheTopRowWithRockEveryFewPieces() throws Exception {
        start(12, 1);
        // Quake intensity minus 2 makes the second drop the one that fills the top row with rock.
        PuzzleGame.quakeCounter = PuzzleGame.quakeIntensity - 2;
        dropPiece();
        assertFalse(PuzzleGame.quakeActive);
        dropPiece();
        assertTrue(PuzzleGame.quakeActive);
        for (int x = 0; x < 10; x++) {
            assertEquals(1, tile(x, 0));
        }
    }

    @Test
    public void floodRisesWithEachPieceSinksWithEachBlastAndIsLostAtTheTop() throws Exception {
        start(13, 1);
        // dropTarget is the liquid line's y. It drops by 8 * 50 / 100 = 4 for each piece and grows
        // by 8 * 200 / 100 = 16 for a blast.
        int level = PuzzleGame.dropTarget;
        PuzzleGame.currentPiece = new byte[] { 1, 1, 1, 1 };
        dropPiece();
        assertEquals(level - 8 * 50 / 100, PuzzleGame.dropTarget);

        PuzzleGame.dropTarget = 100;
        for (int x = 0; x < 4; x++) {
            set(x, 14, 7, 0);
        }
        MIDletRunner.frame();
        assertEquals(100 + 8 * 200 / 100, PuzzleGame.dropTarget);

        // The target is at the board's top and dropSpeed is 9 below it, so the loss comes only
        // after the frames needed to reach it: none after one frame, loss within eight more.
        PuzzleGame.dropTarget = PuzzleGame.boardY;
        PuzzleGame.dropSpeed = PuzzleGame.boardY + 9;
        MIDletRunner.frame();
        assertFalse(PuzzleGame.menuOpen);
        MIDletRunner.frames(8);
        assertTrue(PuzzleGame.menuOpen);
        assertArrayEquals(Constants.endMenuFail, PuzzleGame.menuItems);
    }

    @Test
    public void timedCountsDownFromSixtyAddsTimeForABlastAndIsLostAtZero() throws Exception {
        start(10, 1);
        assertEquals(60 * 12, PuzzleGame.timer);
        MIDletRunner.frames(12);
        assertEquals(59 * 12, PuzzleGame.timer);

        for (int x = 0; x < 4; x++) {
            set(x, 14, 7, 0);
        }
        MIDletRunner.frame();
        // The blast frame ticks once more and adds 10 seconds: 708 - 1 + 120 = 827.
        assertEquals(59 * 12 - 1 + 10 * 12, PuzzleGame.timer);

        PuzzleGame.timer = 2;
        MIDletRunner.frames(2);
        assertTrue(PuzzleGame.menuOpen);
        assertArrayEquals(Constants.endMenuFail, PuzzleGame.menuItems);
    }

    @Test
    public void piecesStopAtTheEdgesUnlessTheirEmptySideHangsOver() throws Exception {
        start(1, 1);
        // With its left column empty, the piece can hang off to column -1, and it does not turn
        // there.
        PuzzleGame.currentPiece = new byte[] { 0, 7, 0, 7 };
        for (int i = 0; i < 6; i++) {
            pressAction(LEFT);
        }
        assertEquals(-1, PuzzleGame.playerX);
        pressAction(FIRE);
        assertArrayEquals(new byte[] { 0, 7, 0, 7 }, PuzzleGame.currentPiece);

        PuzzleGame.currentPiece = new byte[] { 7, 7, 7, 7 };
        PuzzleGame.playerX = 0;
        set(2, PuzzleGame.playerY, 1, 1);
        pressAction(RIGHT);
        assertEquals(0, PuzzleGame.playerX);
        set(2, PuzzleGame.playerY, 0, 0);
        // Twelve RIGHT presses stop the full piece at column 8. A piece with an empty right column
        // then reaches column 9.
        for (int i = 0; i < 12; i++) {
            pressAction(RIGHT);
        }
        assertEquals(8, PuzzleGame.playerX);
        PuzzleGame.currentPiece = new byte[] { 7, 0, 7, 0 };
        pressAction(RIGHT);
        assertEquals(9, PuzzleGame.playerX);
    }

    @Test
    public void onlyFourOrMoreTouchingExplosivesThatLieStillBlast() throws Exception {
        start(1, 1);
        set(0, 12, 7, 0);
        set(0, 13, 8, 0);
        set(0, 14, 7, 0);
        set(1, 12, 8, 0);
        MIDletRunner.frame();
        assertEquals(0, PuzzleGame.clearedCount);
        MIDletRunner.frames(2);
        assertEquals(1, PuzzleGame.clearedCount);
        assertTrue((PuzzleGame.grid[0][12][1] & 0x40) != 0);
    }

    @Test
    public void dynamiteTakesItsDiagonalsAndUnbreakableTilesStay() throws Exception {
        start(1, 1);
        // Three bombs and dynamite blast. (4,13), diagonal to the dynamite, goes, while state 2
        // above the bombs and state 3 beside the dynamite stay. The score is 3 * 5 + 10 + 10 = 35.
        for (int x = 0; x < 3; x++) {
            set(x, 14, 7, 0);
        }
        set(3, 14, 8, 0);
        set(4, 13, 1, 0);
        set(1, 13, 1, 2);
        set(4, 14, 1, 3);
        set(5, 13, 1, 0);
        MIDletRunner.frame();
        assertEquals(3 * 5 + 10 + 10, PuzzleGame.score);
        MIDletRunner.frames(14);
        assertEquals(0, tile(4, 13));
        assertEquals(1, tile(1, 14));
        assertEquals(1, tile(4, 14));
        assertEquals(1, tile(5, 14));
    }

    @Test
    public void looseTilesFallAndFixedOnesHold() throws Exception {
        // State 0 tiles fall nine rows within twelve frames. A gem with state 1 holds, and so does
        // the rock resting on it.
        start(1, 1);
        set(0, 5, 3, 0);
        set(0, 4, 1, 0);
        set(1, 5, 3, 1);
        set(1, 4, 1, 0);
        MIDletRunner.frames(12);
        assertEquals(3, tile(0, 14));
        assertEquals(1, tile(0, 13));
        assertEquals(3, tile(1, 5));
        assertEquals(1, tile(1, 4));
    }
}
