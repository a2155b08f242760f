/*
 * Runs the game on its own thread: each frame counts up, reads key states, advances the current
 * screen, repaints and sleeps to hold the frame rate. state selects the screen: -3 shows two timed
 * splash images, -2 hands keys and painting to TitleMenu, -1 hands them to PuzzleGame, and paint
 * skips drawing while state is -4. A static block fills the shared ImageAtlas tables before any
 * instance exists. run calls initFonts before the loop, so fonts, text and softkey commands are
 * ready for the first frame. stopGame clears running, which ends the loop and destroys the
 * application.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GemBlastCanvas
    extends GameCanvas
    implements Runnable, CommandListener, Constants
{
    public static BitmapFont menuFont;

    public static BitmapFont numberFont;

    public static BitmapFont dialogFont;

    /**
     * Left x offset of each glyph in the menu font image, in menuChars order; bindString rejects
     * the pair unless the two lengths match.
     */
    public int[] menuGlyphOffsets = {
        0, 3, 12, 21, 29, 38, 46, 54, 64, 73, 78, 86, 95, 104, 115, 124, 133, 142, 151, 160, 
        169, 178, 187, 195, 205, 213, 221, 229, 237, 245, 253, 261, 269, 278, 287, 296, 304, 312, 319, 323, 
        329, 338, 347, 356, 365, 374, 383, 392, 401, 410
    };

    public int[] numberGlyphOffsets = {
        0, 4, 7, 11, 15, 19, 23, 27, 31, 35
    };

    public int[] dialogGlyphOffsets = {
        0, 3, 10, 13, 20, 26, 33, 40, 47, 54, 61, 68, 76, 82, 88, 94, 100, 106, 113, 
        119, 122, 127, 133, 139, 146, 153, 159, 165, 171, 177, 183, 189, 195, 203, 213, 221, 227, 233, 235, 
        238, 241, 244, 251, 257, 265, 271, 277, 280, 283, 287, 293, 299, 305, 311, 317, 324, 331, 338, 345, 
        349, 353, 356, 359, 365, 371, 377, 383, 389, 395, 401, 407, 414, 420, 431, 443, 455, 465
    };

    /**
     * The character at index i draws glyph i of the matching offsets table, so characters and
     * offsets must change together.
     */
    public String menuChars = " ABCDEFGHIJKLMNOPQRSTUVWXYZßË?É?ÄÂÁ??ÎÍ?ÖÔÓ?Ü?Ú??Ç";

    public String numberChars = "0123456789";

    public String dialogChars = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\':.,@©/??!?-ßË?É?ÄÂÁ??ÎÍ?ÖÔÓ?Ü?Ú??Çabcde";

    static
    {
        // Goes in front of every image path, the font images included.
        ImageAtlas.pathPrefix = "/seT610/";
        // Each row gives a file name, a count and "h" or "v", the kinds of values FrameAtlas.split
        // takes; render draws atlases[81] and atlases[80] for the two splash images.
        ImageAtlas.imageTable = (new String[][] {
            new String[] { "blocks.png", "8", "h" }, // 0
            new String[] { "bomb.png", "3", "h" }, // 1
            new String[] { "dynamite.png", "3", "h" }, // 2
            new String[] { "gem01.png", "5", "h" }, // 3
            new String[] { "gem02.png", "5", "h" }, // 4
            new String[] { "gem03.png", "5", "h" }, // 5
            new String[] { "boom.png", "5", "h" }, // 6
            
            new String[] { "tileset_sewers_inner.png", "5", "h" }, // 7
            new String[] { "tileset_sewers_lower.png", "5", "h" }, // 8
            new String[] { "tileset_sewers_side.png", "2", "h" }, // 9
            new String[] { "tileset_sewers_liquid.png", "8", "h" }, // 10
            new String[] { "gem06_sewers.png", "5", "h" }, // 11
            
            new String[] { "tileset_cave_inner.png", "5", "h" }, // 12
            new String[] { "tileset_cave_lower.png", "5", "h" }, // 13
            new String[] { "tileset_cave_side.png", "2", "h" }, // 14
            new String[] { "tileset_cave_liquid.png", "8", "h" }, // 15
            new String[] { "gem04_cave.png", "5", "h" }, // 16
            
            new String[] { "tileset_lava_inner.png", "5", "h" }, // 17
            new String[] { "tileset_lava_lower.png", "5", "h" }, // 18
            new String[] { "tileset_lava_side.png", "2", "h" }, // 19
            new String[] { "tileset_lava_liquid.png", "8", "h" }, // 20
            new String[] { "gem05_lava.png", "5", "h" }, // 21
            
            new String[] { "tileset_snow_inner.png", "5", "h" }, // 22
            new String[] { "tileset_snow_lower.png", "5", "h" }, // 23
            new String[] { "tileset_snow_side.png", "2", "h" }, // 24
            new String[] { "tileset_snow_liquid.png", "8", "h" }, // 25
            new String[] { "gem07_snow.png", "5", "h" }, // 26
            
            new String[] { "tileset_mine_inner.png", "5", "h" }, // 27
            new String[] { "tileset_mine_lower.png", "5", "h" }, // 28
            new String[] { "tileset_mine_side.png", "2", "h" }, // 29
            new String[] { "tileset_cave_liquid.png", "8", "h" }, // 30
            new String[] { "gem08_mine.png", "5", "h" }, // 31
            
            new String[] { "tileset_crystal_inner.png", "5", "h" }, // 32
            new String[] { "tileset_crystal_lower.png", "5", "h" }, // 33
            new String[] { "tileset_crystal_side.png", "2", "h" }, // 34
            new String[] { "tileset_cave_liquid.png", "8", "h" }, // 35
            new String[] { "gem09_crystal.png", "5", "h" }, // 36
            
            new String[] { "grid.png", "6", "h" }, // 37
            new String[] { "game_icons.png", "4", "h" }, // 38
            
            new String[] { "fig_anim_evil.png", "10", "v" }, // 39
            new String[] { "fig_anim_oldminer.png", "10", "v" }, // 40
            new String[] { "fig_anim_hero.png", "10", "v" }, // 41
            new String[] { "fig_anim_friend.png", "10", "v" }, // 42
            new String[] { "fig_anim_girl.png", "10", "v" }, // 43
            
            new String[] { "menu_back.png", "1", "h" }, // 44
            new String[] { "menu_icons.png", "3", "h" }, // 45
            
            new String[] { "winelements.png", "10", "h" }, // 46
            new String[] { "tileset_dialogs.png", "5", "h" }, // 47
            new String[] { "arrows_dialog.png", "2", "h" }, // 48
            new String[] { "arrow_down.png", "1", "h" }, // 49
            
            new String[] { "fig_evil_default.png", "1", "h" }, // 50
            new String[] { "fig_evil_happy.png", "1", "h" }, // 51
            new String[] { "fig_evil_sad.png", "1", "h" }, // 52
            new String[] { "fig_evil_angry.png", "1", "h" }, // 53
            new String[] { "fig_evil_surprised.png", "1", "h" }, // 54
            new String[] { "fig_evil_bombed.png", "1", "h" }, // 55
            
            new String[] { "fig_miner_default.png", "1", "h" }, // 56
            new String[] { "fig_miner_happy.png", "1", "h" }, // 57
            new String[] { "fig_miner_sad.png", "1", "h" }, // 58
            new String[] { "fig_miner_angry.png", "1", "h" }, // 59
            new String[] { "fig_miner_surprised.png", "1", "h" }, // 60
            new String[] { "fig_miner_bombed.png", "1", "h" }, // 61
            
            new String[] { "fig_hero_default.png", "1", "h" }, // 62
            new String[] { "fig_hero_happy.png", "1", "h" }, // 63
            new String[] { "fig_hero_sad.png", "1", "h" }, // 64
            new String[] { "fig_hero_angry.png", "1", "h" }, // 65
            new String[] { "fig_hero_surprised.png", "1", "h" }, // 66
            new String[] { "fig_hero_bombed.png", "1", "h" }, // 67

            new String[] { "fig_friend_default.png", "1", "h" }, // 68
            new String[] { "fig_friend_happy.png", "1", "h" }, // 69
            new String[] { "fig_friend_sad.png", "1", "h" }, // 70
            new String[] { "fig_friend_angry.png", "1", "h" }, // 71
            new String[] { "fig_friend_surprised.png", "1", "h" }, // 72
            new String[] { "fig_friend_bombed.png", "1", "h" }, // 73

            new String[] { "fig_girl_default.png", "1", "h" }, // 74
            new String[] { "fig_girl_happy.png", "1", "h" }, // 75
            new String[] { "fig_girl_sad.png", "1", "h" }, // 76
            new String[] { "fig_girl_angry.png", "1", "h" }, // 77
            new String[] { "fig_girl_surprised.png", "1", "h" }, // 78
            new String[] { "fig_girl_bombed.png", "1", "h" }, // 79
            
            new String[] { "titlescreen.png", "1", "h" }, // 80
            new String[] { "splash0.png", "1", "h" }, // 81
        });
        
        // Each row lists imageTable indices kept together; row 0 holds the two splash images, and
        // initFonts passes group 0 to loadAtlas.
        ImageAtlas.groupIndices = (new short[][] {
            new short[] { 80, 81 },
            new short[] { 44, 13, 45, 46, 47, 48, 0, 1, 2, 3, 4, 5, 39, 40, 41, 42, 43, 38, 56 },
            new short[] { 0, 1, 2, 3, 4, 5, 6, 38, 49, 45 },
        });
    }
    
    private void initFonts() {
        // menu softkeys
        Command okCommand = new Command("*", Command.OK, 0);
        Command helpCommand = new Command("#", Command.HELP, 0);
        addCommand(okCommand);
        addCommand(helpCommand);
        setCommandListener(this);

        ImageAtlas.loadAtlas((byte)0, false);

        strings = GameCanvas.loadText("/text.txt");
        
        menuFont = new BitmapFont();
        numberFont = new BitmapFont();
        dialogFont = new BitmapFont();
        menuFont.loadFont(ImageAtlas.pathPrefix + "font_menu.png");
        // A spacing of -1 overlaps neighbouring menu glyphs by one pixel; the other fonts sit
        // flush.
        menuFont.bindString(menuChars,menuGlyphOffsets, -1);
        numberFont.loadFont(ImageAtlas.pathPrefix + "font_numbers.png");
        numberFont.bindString(numberChars,numberGlyphOffsets, 0);
        dialogFont.loadFont(ImageAtlas.pathPrefix + "font_dialog.png");
        dialogFont.bindString(dialogChars,dialogGlyphOffsets, 0);
        
        // start with the splash screens
        state = -3;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        int i = command.getCommandType();
        if( i == Command.OK ) { keyPressed(-6); }
        if( i == Command.HELP ) { keyPressed(-7); }
    }

    public static void stopGame()
    {
        running = false;
    }
    
    public GemBlastCanvas()
    {
    }

    /**
     * Bit 0 of a key state is raised to bit 2 for this frame, so handlers test > 3 to see a press
     * exactly once. Afterwards a raised value keeps only bit 1 and any other keeps bits 0 and 1: 1
     * becomes 5, then 0; 3 becomes 7, then 2.
     */
    private void update() {
        for (int i = 0; i < 11; i++) {
            keyStates[i] += ((keyStates[i] & 0x01) << 2);
        }

        switch(state) {
            case -2: // title screen
                TitleMenu.handleKeys(keyStates);
                break;

            case -3: // splash
                // render sets step 1 after the first splash image and step 4 after the second.
                // Here the step advances and frameCount restarts at 1, so the next step comes at
                // frameCount 32, 31 frames later. Step 6 frees both images and opens the title
                // menu.
                if (introStep == 1) {
                    introStep++;
                    frameCount = 1;
                }
                if (introStep == 4) {
                    introStep++;
                    frameCount = 1;
                }
                if ((frameCount & 0x1f) == 0)
                    introStep++;
                if (introStep >= 6)
                {
                    atlases[80].release();
                    atlases[81].release();
                    System.gc();
                    TitleMenu.initScreen(1);
                    state = -2;
                }
                // skip
                if (introStep >= 3) {
                    // Skipping needs step 3 or later and a fresh press of key 4 or 5; because step
                    // 6 is set after the check above, the switch happens on the next frame.
                    if (keyStates[4] > 3 || keyStates[5] > 3)
                        introStep = 6;
                }
                break;

            case -1: // in game
                PuzzleGame.handleInput(keyStates);
                break;
        }

        for (int i = 0; i < 11; i++) {
            if (keyStates[i] > 3)
                keyStates[i] &= 2;
            else
                keyStates[i] &= 3;
        }
    }

    /**
     * Only state -1 runs per-frame logic here; update advances the splash, and the title menu
     * reacts only to keys.
     */
    private static void processScreens() {
        switch (state)
        {
            case -2:
                return;

            case -1:
                PuzzleGame.updateGame();
                break;
        }
    }

    private void render(Graphics g)
    {
        screen = g;

        // Each splash image is drawn once, where introStep is 0 or 3; the step moves on at once,
        // so later frames in this state draw nothing.
        if (state == -3) {

            if (introStep == 0) {
                screen.setColor(0xffffff);
                screen.fillRect(0, 0, width, height);
                atlases[81].draw(screen, splashX, splashY, Graphics.VCENTER | Graphics.HCENTER, 0, 0);
                introStep = 1;
            }
            if (introStep == 3) {
                screen.setColor(0x000000);
                screen.fillRect(0, 0, width, height);
                atlases[80].draw(screen, splashX, splashY, Graphics.VCENTER | Graphics.HCENTER, 0, 0);
                introStep = 4;
            }
            return;
        }

        if (state == -2) {
            // The background offset grows by 3 each frame, animating it.
            TitleMenu.paintBackground(screen, frameCount*3);
            TitleMenu.paintMenu(screen);
            return;
        }

        // any other state draws the game
        PuzzleGame.drawGame(screen);
        
        // The in-game menu is drawn over the game picture.
        if (PuzzleGame.menuOpen)
            PuzzleGame.drawMenu(screen);
    }

    public final void paint(Graphics g) {
        if (state == -4)
            return;

        render(g);
    }

    public final void run()
    {
        log("canvas W: "+width+" H: "+height);

        System.gc();
        log("free memory on start: " + Runtime.getRuntime().freeMemory());

        initFonts();
    	PuzzleGame.loadScores();

        // game loop
        while(running) {
            // frameCount rises before update, and the splash timing counts these frames.
            frameCount++;

            try {
                // execute the loop body
                long t = System.currentTimeMillis();
            	
                update();

                processScreens();

                repaint();
                // serviceRepaints waits for the pending paint, so the measured time includes
                // drawing.
                serviceRepaints();

                // limit the frame rate
                long tx = (System.currentTimeMillis() - t);

                // Sleeps only the rest of frameDelay: a 20 ms frame under a 50 ms delay sleeps 30
                // ms, and a slower frame goes straight to the next.
                if (tx < frameDelay) try {
                    Thread.sleep(frameDelay - tx);
                } catch(Exception ex) { }
            } catch(Exception e1) {
                // A failing frame is printed, and the loop continues.
                e1.printStackTrace();
            }
        }
        // Reached once stopGame clears running.
        gemblast.instance.notifyDestroyed();
    }
}
