import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.Suite;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

// Runs each test in MicroEmulator with no display, its class loaded through a MIDletClassLoader of its own
// as the emulator loads the MIDlet, so each test starts the game fresh, on a phone with no saved settings.
// Its static side drives the game as GemBlastCanvas.run() does, a frame at a time.
public class MIDletRunner extends Suite {

    /**
     * The emulator is started once for the whole run and shared by every test's loader.
     */
    private static boolean emulatorStarted = false;

    public static GemBlastCanvas canvas;
    public static Image screen;
    private static Graphics graphics;
    private static Method update;
    private static Method processScreens;

    public MIDletRunner(Class<?> a_class) throws Exception {
        // Each @Test method becomes a child runner of its own.
        super(a_class, perTest(a_class));
    }

    private static List<Runner> perTest(Class<?> a_class) throws Exception {
        List<Runner> runners = new ArrayList<Runner>();

        for (Method test : a_class.getMethods()) {
            if (test.isAnnotationPresent(Test.class)) {
                // A new loader per test method gives the game classes new statics, so state,
                // scores and settings from one test never reach the next.
                final ClassLoader loader = newLoader(a_class);
                Class<?> loaded = loader.loadClass(a_class.getName());
                BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(loaded) {
                    public void run(RunNotifier a_notifier) {
                        // This static is shared by all loaders, so it is set when the test runs,
                        // not when the runner is built.
                        MIDletResourceLoader.classLoader = loader;
                        try {
                            // Clearing the store is what gives every test a phone with no saved
                            // settings or scores.
                            RecordStore.deleteRecordStore("gemblast");
                        } catch (RecordStoreException e) {
                            // a phone the game has not run on yet
                        }
                        super.run(a_notifier);
                    }
                };
                // Without the filter this runner would run every test of the class, not just its
                // own.
                runner.filter(Filter.matchMethodDescription(Description.createTestDescription(loaded, test.getName())));
                runners.add(runner);
            }
        }
        return runners;
    }

    private static ClassLoader newLoader(Class<?> a_class) throws Exception {
        if (!emulatorStarted) {
            // "--rms memory" keeps record stores in memory for the run.
            Headless.main(new String[] { "--rms", "memory" });
            emulatorStarted = true;
        }
        MIDletClassLoader loader = new MIDletClassLoader(a_class.getClassLoader()) {
            public boolean classLoadByParent(String a_name) {
                // JUnit, emulator and JDK classes come from the parent, so the @Test annotation
                // and the emulator state seen by the loaded test are the same classes the runner
                // uses.
                return a_name.startsWith("org.junit.") || a_name.startsWith("org.microemu.") || a_name.startsWith("jdk.")
                        || super.classLoadByParent(a_name);
            }
        };
        loader.configure(new MIDletClassLoaderConfig(), false);
        return loader;
    }

    // What GemBlastCanvas.run() does before its loop.
    public static void startGame() throws Exception {
        canvas = new GemBlastCanvas();
        screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        graphics = screen.getGraphics();
        // update and processScreens are not public, so they are reached by reflection.
        // processScreens is static, hence the null receiver below.
        update = GemBlastCanvas.class.getDeclaredMethod("update");
        update.setAccessible(true);
        processScreens = GemBlastCanvas.class.getDeclaredMethod("processScreens");
        processScreens.setAccessible(true);
        Method initFonts = GemBlastCanvas.class.getDeclaredMethod("initFonts");
        initFonts.setAccessible(true);
        initFonts.invoke(canvas);
        // Scores load after the fonts, in the same order as GemBlastCanvas.run().
        PuzzleGame.loadScores();
    }

    // One pass of the game loop.
    public static void frame() throws Exception {
        // The frame counter goes up before update, as in the real loop.
        GameCanvas.frameCount++;
        update.invoke(canvas);
        processScreens.invoke(null);
        canvas.paint(graphics);
    }

    public static void frames(int a_count) throws Exception {
        for (int i = 0; i < a_count; i++) {
            frame();
        }
    }

    // Starts the game and plays it past the splash screens into the title menu.
    public static void startToTitle() throws Exception {
        startGame();
        // This has no frame limit; if the title is never reached, it runs until the test's
        // timeout, if it has one.
        while (GameCanvas.state != -2) {
            frame();
        }
    }

    // How many pixels of a_image have the colour a_rgb: the last frame's, with MIDletRunner.screen.
    public static int pixels(Image a_image, int a_rgb) {
        int[] argb = new int[a_image.getWidth() * a_image.getHeight()];
        a_image.getRGB(argb, 0, a_image.getWidth(), 0, 0, a_image.getWidth(), a_image.getHeight());
        int count = 0;
        for (int i = 0; i < argb.length; i++) {
            // Alpha is masked off, so a_rgb is given without it, e.g. 0xEE0000.
            if ((argb[i] & 0xFFFFFF) == a_rgb) {
                count++;
            }
        }
        return count;
    }

    // What a test does as the player: pressAction(FIRE), press(-6), a tile set on the board.
    public static class Player {
        public static final int UP = Canvas.UP;
        public static final int DOWN = Canvas.DOWN;
        public static final int LEFT = Canvas.LEFT;
        public static final int RIGHT = Canvas.RIGHT;
        public static final int FIRE = Canvas.FIRE;

        // A key pressed and let go within a frame; -6 and -7 are the soft keys.
        public static void press(int a_key) throws Exception {
            // The release clears the held bit before the frame, but the pressed bit stays, so the
            // frame sees one tap.
            canvas.keyPressed(a_key);
            canvas.keyReleased(a_key);
            frame();
        }

        public static void pressAction(int a_action) throws Exception {
            press(canvas.getKeyCode(a_action));
        }

        // The length of the red line that a menu drawn in a_font puts under its selected item a_label.
        public static int underline(BitmapFont a_font, String a_label) {
            // The halving drops the remainder: a drawText result of 30 or 31 both give 2 * (15 +
            // 8) + 1 = 47.
            return 2 * (a_font.drawText(a_label, 0, 0, 20) / 2 + 8) + 1;
        }

        // Holds a key down (true) or lets it go (false).
        public static void hold(int a_action, boolean a_down) {
            if (a_down) {
                canvas.keyPressed(canvas.getKeyCode(a_action));
            } else {
                canvas.keyReleased(canvas.getKeyCode(a_action));
            }
        }

        // Starts a game as TitleMenu.startStage does, or the pause panel's restart.
        public static void play(int a_type, int a_level) {
            PuzzleGame.startLevel(7);
            PuzzleGame.startGame(a_type, a_level);
            // Clearing menuOpen and setting state -1 puts the test straight into play, skipping
            // any panel the start opened.
            PuzzleGame.menuOpen = false;
            GameCanvas.state = -1;
        }

        public static void set(int a_x, int a_y, int a_tile, int a_state) {
            // A new 4-byte cell: tile, state, then two zero bytes.
            PuzzleGame.grid[a_x][a_y] = new byte[] { (byte) a_tile, (byte) a_state, 0, 0 };
        }

        public static int tile(int a_x, int a_y) {
            return PuzzleGame.grid[a_x][a_y][0];
        }

        // Holds down until the falling piece has landed.
        public static void dropPiece() throws Exception {
            byte[] piece = PuzzleGame.currentPiece;
            hold(DOWN, true);
            // Landing swaps in another array, so the reference check ends the loop. A menu
            // opening, as when the game is lost, also ends it.
            while (PuzzleGame.currentPiece == piece && !PuzzleGame.menuOpen) {
                frame();
            }
            // Let go, so the next piece does not start with DOWN held.
            hold(DOWN, false);
        }
    }
}
