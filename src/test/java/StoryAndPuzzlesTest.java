/*
 * Checks the story levels and the five puzzle types, game types 14 to 18, reached by menus from
 * the title screen. It covers level lists, description and dialogue pages, what winning unlocks
 * and saves, the ending, and each puzzle's goal. The tests set TitleMenu and PuzzleGame fields
 * directly to skip ahead, then check them after key presses and frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class StoryAndPuzzlesTest extends MIDletRunner.Player {

    /**
     * Description text of puzzle types 0 to 4, in that order.
     */
    private static final int[] DESCRIPTIONS = { 65, 64, 67, 63, 66 };

    // From the title menu to the level list of puzzle type 0-4.
    private static void openPuzzleList(int a_type) throws Exception {
        pressAction(FIRE);
        for (int i = 0; i < 3; i++) {
            pressAction(DOWN);
        }
        pressAction(FIRE);
        for (int i = 0; i < a_type; i++) {
            pressAction(DOWN);
        }
        pressAction(FIRE);
    }

    private static void clearBoard() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 15; y++) {
                set(x, y, 0, 0);
            }
        }
    }

    @Test
    public void eachPuzzleTypeListsThreeLevelsShowsItsDescriptionAndStartsTheChosenMap() throws Exception {
        for (int type = 0; type < 5; type++) {
            MIDletRunner.startToTitle();
            openPuzzleList(type);
            assertEquals(101, TitleMenu.menuType);
            // With nothing saved, each type lists three levels, and the third is selected.
            assertEquals(3, TitleMenu.levelNames.length);
            assertEquals("LEVEL 3", TitleMenu.levelNames[TitleMenu.selectedItem]);
            pressAction(FIRE);
            assertEquals(GameCanvas.strings[DESCRIPTIONS[type]], TitleMenu.message);
            pressAction(FIRE);
            assertEquals(-1, GameCanvas.state);
            assertEquals(14 + type, PuzzleGame.gameType);
            assertEquals(3, PuzzleGame.level);
        }
        // collect_gems.txt l03m14 is "...ii.....", a gem that falls
        assertArrayEquals(new byte[] { 5, 0, 0, 0 }, PuzzleGame.grid[3][14]);
        assertEquals(0, tile(5, 14));
    }

    @Test
    public void winningUnlocksTheNextLevelForGoodAndTheLastShowsTheBanner() throws Exception {
        MIDletRunner.startToTitle();
        // With descriptions off, FIRE on the list starts level 3 at once.
        TitleMenu.descriptionsOn = false;
        openPuzzleList(0);
        pressAction(FIRE);
        assertEquals(1, tile(3, 13));
        // Each 2x2 piece of four bombs blasts on landing at column 3. Two of them, each followed
        // by 14 frames, win the level and unlock level 4.
        for (int row = 0; row < 2; row++) {
            PuzzleGame.currentPiece = new byte[] { 7, 7, 7, 7 };
            PuzzleGame.playerX = 3;
            dropPiece();
            MIDletRunner.frames(14);
        }
        assertArrayEquals(Constants.endMenuNext, PuzzleGame.menuItems);
        assertEquals(4, TitleMenu.clearAreaLevels);

        pressAction(FIRE);
        assertFalse(PuzzleGame.menuOpen);
        assertEquals(4, PuzzleGame.level);
        assertEquals(1, tile(7, 14));
        assertEquals(0, tile(3, 14));

        // Starting again restores 4 from the saved settings.
        TitleMenu.clearAreaLevels = 3;
        MIDletRunner.startToTitle();
        assertEquals(4, TitleMenu.clearAreaLevels);

        // Winning level 15 records 15, and its FIRE shows banner text 44 instead of a new level.
        // The left soft key then returns to the main menu.
        play(14, 15);
        clearBoard();
        MIDletRunner.frame();
        assertEquals(15, TitleMenu.clearAreaLevels);
        pressAction(FIRE);
        assertTrue(GameCanvas.gameFinished);
        assertEquals(GameCanvas.strings[44], GemBlastCanvas.dialogFont.text);
        press(-6);
        assertEquals(-2, GameCanvas.state);
        assertEquals(1, TitleMenu.menuType);
    }

    @Test
    public void storyLevelOpensWithFourDialoguePagesThenItsGoalPanel() throws Exception {
        MIDletRunner.startToTitle();
        pressAction(FIRE);
        // The story list has one level. Each page sets the stage, the portrait and the text with
        // its first two characters dropped.
        pressAction(FIRE);
        assertEquals(1, TitleMenu.levelNames.length);
        int[] portraits = { 56, 62, 50, 56 };
        for (int page = 0; page < 4; page++) {
            pressAction(FIRE);
            assertEquals(page, TitleMenu.stageId);
            assertEquals(portraits[page], TitleMenu.spriteIndex);
            assertEquals(GameCanvas.strings[79 + page].substring(2), TitleMenu.message);
        }
        pressAction(FIRE);
        assertEquals(-1, GameCanvas.state);
        assertEquals(1, PuzzleGame.storyMode);
        assertTrue(GameCanvas.infoMode);
        assertEquals(GameCanvas.strings[65], GemBlastCanvas.dialogFont.text);
        pressAction(FIRE);
        assertFalse(PuzzleGame.menuOpen);

        // startGame(2, n) sets up story level n directly. Level 8 floods from the screen's bottom,
        // 9 quakes without rain, 16 rains without a clock, and 17 has 15 seconds.
        PuzzleGame.startGame(2, 8);
        assertEquals(3, PuzzleGame.storyMode);
        assertEquals(30, PuzzleGame.liquidRise);
        assertEquals(GameCanvas.height, PuzzleGame.dropTarget);
        PuzzleGame.startGame(2, 9);
        assertEquals(12, PuzzleGame.quakeIntensity);
        assertEquals(-1, PuzzleGame.rainIntensity);
        PuzzleGame.startGame(2, 16);
        assertEquals(6, PuzzleGame.rainIntensity);
        assertEquals(0, PuzzleGame.timerInit);
        PuzzleGame.startGame(2, 17);
        assertEquals(15 * 12, PuzzleGame.timerInit);
        assertEquals(2, PuzzleGame.storyMode);
    }

    @Test
    public void winningAStoryLevelLeadsIntoTheNextDialogueAndTheLastIntoTheEnding() throws Exception {
        MIDletRunner.startToTitle();
        TitleMenu.descriptionsOn = false;
        pressAction(FIRE);
        pressAction(FIRE);
        for (int page = 0; page < 5; page++) {
            pressAction(FIRE);
        }
        // An empty board wins level 1 and unlocks level 2; FIRE then opens the next dialogue at
        // text 84.
        clearBoard();
        MIDletRunner.frame();
        assertArrayEquals(Constants.endMenuNext, PuzzleGame.menuItems);
        assertEquals(2, TitleMenu.levelLimit);
        pressAction(FIRE);
        assertEquals(-2, GameCanvas.state);
        assertEquals(2, TitleMenu.levelId);
        assertEquals(GameCanvas.strings[84].substring(2), TitleMenu.message);

        press(-7);
        // With levelLimit raised to 18, six FIRE presses start level 18. Winning it leaves the
        // limit at 18 and leads to ending pages 169 to 172.
        TitleMenu.levelLimit = 18;
        pressAction(FIRE);
        for (int page = 0; page < 5; page++) {
            pressAction(FIRE);
        }
        assertEquals(18, PuzzleGame.level);
        clearBoard();
        PuzzleGame.clearedCount = 1;
        MIDletRunner.frame();
        assertEquals(18, TitleMenu.levelLimit);
        pressAction(FIRE);
        for (int page = 0; page < 4; page++) {
            assertEquals(GameCanvas.strings[169 + page].substring(2), TitleMenu.message);
            pressAction(FIRE);
        }
        assertEquals(1, TitleMenu.menuType);
    }

    @Test
    public void eachPuzzleGoalDecidesTheWinAndOneBlastIsLostWithABombLeft() throws Exception {
        MIDletRunner.startToTitle();
        play(15, 1);
        MIDletRunner.frames(2);
        assertFalse(PuzzleGame.menuOpen);
        set(3, 12, 0, 0);
        set(4, 12, 0, 0);
        MIDletRunner.frames(2);
        assertEquals(0, tile(3, 13));
        assertArrayEquals(Constants.endMenuNext, PuzzleGame.menuItems);

        // Gem 3 with rock beside it does not win type 17, but with gem 6 beside it, it does.
        play(17, 1);
        set(3, 14, 3, 1);
        set(4, 14, 1, 1);
        MIDletRunner.frame();
        assertFalse(PuzzleGame.menuOpen);
        set(4, 14, 6, 1);
        MIDletRunner.frame();
        assertTrue(PuzzleGame.menuOpen);

        play(18, 1);
        set(0, 14, 1, 1);
        MIDletRunner.frame();
        assertFalse(PuzzleGame.menuOpen);
        set(4, 14, 0, 0);
        set(5, 14, 0, 0);
        MIDletRunner.frame();
        assertTrue(PuzzleGame.menuOpen);

        // With two bombs and dynamite added, type 16 shows the fail panel 14 frames later.
        play(16, 1);
        set(2, 13, 7, 0);
        set(3, 13, 7, 0);
        set(8, 14, 8, 0);
        MIDletRunner.frames(14);
        assertArrayEquals(Constants.endMenuFail, PuzzleGame.menuItems);
    }
}
