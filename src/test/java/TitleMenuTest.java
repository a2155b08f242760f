/*
 * These tests drive the game through MIDletRunner by starting it, pressing keys and stepping
 * frames, and then check the static fields of GameCanvas, TitleMenu and GemBlastCanvas. Those
 * fields are static and outlive a restart, so a test that changes options saves and restores them
 * itself. Each test except the first begins at the title menu through startToTitle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class TitleMenuTest extends MIDletRunner.Player {

    @Test
    public void startShowsSplashThenTitleMenuAndFireSkipsSecondSplash() throws Exception {
        MIDletRunner.startGame();
        // State -3 holds through 40 frames, so the change to -2 on the next check comes from the
        // FIRE press and not from a timer.
        assertEquals(-3, GameCanvas.state);
        MIDletRunner.frames(40);
        assertEquals(-3, GameCanvas.state);
        pressAction(FIRE);
        MIDletRunner.frame();
        assertEquals(-2, GameCanvas.state);
        assertEquals(1, TitleMenu.menuType);
        assertTrue(TitleMenu.bgCached);
        assertEquals(8, TitleMenu.mapRows);
    }

    @Test
    public void menusMoveWrapOpenAndGoBackToTheItemThatLedOn() throws Exception {
        MIDletRunner.startToTitle();
        // UP from item 0 lands on 4, and DOWN from 4 lands back on 0, so the main menu wraps
        // around its five items.
        pressAction(UP);
        assertEquals(4, TitleMenu.selectedItem);
        pressAction(DOWN);
        assertEquals(0, TitleMenu.selectedItem);
        pressAction(FIRE);
        assertEquals(3, TitleMenu.menuType);
        pressAction(DOWN);
        pressAction(DOWN);
        // Item 2 of menu 3 is selected when -6 opens menu 9. Each -7 then goes back one level and
        // restores the item that led on: item 2 in menu 3, then item 0 in menu 1.
        press(-6);
        assertEquals(9, TitleMenu.menuType);
        press(-7);
        assertEquals(3, TitleMenu.menuType);
        assertEquals(2, TitleMenu.selectedItem);
        press(-7);
        assertEquals(1, TitleMenu.menuType);
        assertEquals(0, TitleMenu.selectedItem);
    }

    @Test
    public void optionsFlipAndAreKeptAfterARestart() throws Exception {
        MIDletRunner.startToTitle();
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(2, TitleMenu.menuType);
        pressAction(FIRE);
        assertTrue(TitleMenu.soundOn);
        // Counts the screen pixels of colour 0xEE0000. The count must equal what underline gives
        // for the selected sound label with its state shown as on.
        int red = MIDletRunner.pixels(MIDletRunner.screen, 0xEE0000);
        assertEquals(underline(GemBlastCanvas.menuFont, TitleMenu.labelWithState(GameCanvas.strings[22], true)), red);
        // Snapshot the current values, since kept options may differ from one run to the next.
        boolean descriptions = TitleMenu.descriptionsOn;
        boolean grid = TitleMenu.gridOn;
        int startLevel = TitleMenu.startingLevel;

        pressAction(DOWN);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(!descriptions, TitleMenu.descriptionsOn);
        assertEquals(GameCanvas.strings[TitleMenu.descriptionsOn ? 20 : 21],
                TitleMenu.labelWithState("", TitleMenu.descriptionsOn).trim());
        pressAction(DOWN);
        pressAction(FIRE);
        // The starting level cycles from 1 to 9: 3 becomes 4, and 9 becomes 9 % 9 + 1 = 1.
        assertEquals(startLevel % 9 + 1, TitleMenu.startingLevel);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(!grid, TitleMenu.gridOn);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(7, TitleMenu.menuType);

        // Put the old values back in memory before restarting, so the flipped values checked below
        // can only come from what the restart loads.
        TitleMenu.descriptionsOn = descriptions;
        TitleMenu.gridOn = grid;
        TitleMenu.startingLevel = startLevel;
        MIDletRunner.startToTitle();
        assertEquals(!descriptions, TitleMenu.descriptionsOn);
        assertEquals(!grid, TitleMenu.gridOn);
        assertEquals(startLevel % 9 + 1, TitleMenu.startingLevel);
    }

    @Test
    public void highScoresShowEveryTableAndScroll() throws Exception {
        MIDletRunner.startToTitle();
        // Writes an entry into table 12 before the high score screen is built from the tables.
        GameCanvas.highScores[12][0] = 2;
        GameCanvas.highScores[12][1] = 999;
        pressAction(DOWN);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(5, TitleMenu.menuType);
        MIDletRunner.frame();
        assertTrue(GemBlastCanvas.dialogFont.text.indexOf("\n c   1.\n") > 0);
        assertTrue(GameCanvas.textLines > 0);
        pressAction(DOWN);
        // DOWN scrolls the text by one line. Going back resets scrollPos to 0 and selects item 2
        // again.
        assertEquals(1, GameCanvas.scrollPos);
        press(-7);
        assertEquals(1, TitleMenu.menuType);
        assertEquals(2, TitleMenu.selectedItem);
        assertEquals(0, GameCanvas.scrollPos);
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() throws Exception {
        MIDletRunner.startToTitle();
        pressAction(UP);
        pressAction(UP);
        pressAction(FIRE);
        assertEquals(7, TitleMenu.menuType);
        assertTrue(GameCanvas.textLines > 0);
        pressAction(DOWN);
        assertEquals(1, GameCanvas.scrollPos);
        press(-7);
        assertEquals(1, TitleMenu.menuType);
        assertEquals(3, TitleMenu.selectedItem);
        pressAction(DOWN);
        pressAction(FIRE);
        assertEquals(6, TitleMenu.menuType);
        assertEquals(GameCanvas.strings[48], GemBlastCanvas.dialogFont.text);
        // The about panel's top position must not move when a frame is drawn.
        int panelTop = TitleMenu.textY;
        MIDletRunner.frame();
        assertEquals(panelTop, TitleMenu.textY);
        press(-7);
        assertEquals(1, TitleMenu.menuType);
        assertEquals(4, TitleMenu.selectedItem);
    }

    /**
     * The timeout makes the test fail rather than hang if wrapping a word that is too long never
     * moves forward.
     */
    @Test(timeout = 10000)
    public void aWordWiderThanTheLineBreaksWithEveryLetterDrawn() throws Exception {
        MIDletRunner.startToTitle();
        BitmapFont font = GemBlastCanvas.dialogFont;
        String text = "A BCDEFGHIJKLMNOPQRSTUVWXYZBCDEFGHIJKLMNOPQRSTUVWXYZ";
        Image page = Image.createImage(80, 80);
        font.graphics = page.getGraphics();
        font.drawWrapped(text, 0, 0, 60, 80, 0, 20, false);
        // Sums the glyph width of every character in the text and subtracts the width at index 0
        // once. Multiplied by the font height, this must equal the number of pixels with value 0
        // on the page.
        int width = -font.glyphWidths[0];
        for (int i = 0; i < text.length(); i++) {
            width += font.glyphWidths[font.charset.indexOf(text.charAt(i))];
        }
        assertEquals(width * font.getFontHeight(), MIDletRunner.pixels(page, 0));
    }

    @Test
    public void backOnTheMainMenuAsksToQuit() throws Exception {
        MIDletRunner.startToTitle();
        // The first -7 opens the quit overlay and the second closes it. After a third -7 reopens
        // it, -6 clears running.
        press(-7);
        assertTrue(GameCanvas.overlayOpen);
        assertEquals(GameCanvas.strings[77], GemBlastCanvas.dialogFont.text);
        press(-7);
        assertFalse(GameCanvas.overlayOpen);
        press(-7);
        press(-6);
        assertFalse(GameCanvas.running);
    }
}
