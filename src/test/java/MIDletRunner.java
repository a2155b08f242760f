import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

// Runs a test class in MicroEmulator with no display, loaded through a MIDletClassLoader of its own
// as the emulator loads the MIDlet, so the game's statics start fresh for each class.
// Its static side drives the game as GemBlastCanvas.run() does, a frame at a time.
public class MIDletRunner extends BlockJUnit4ClassRunner {

    private static boolean emulatorStarted = false;

    public static GemBlastCanvas canvas;
    private static Graphics graphics;
    private static Method update;
    private static Method processScreens;

    public MIDletRunner(Class<?> a_class) throws Exception {
        super(load(a_class));
    }

    private static Class<?> load(Class<?> a_class) throws Exception {
        if (!emulatorStarted) {
            Headless.main(new String[] { "--rms", "memory" });
            emulatorStarted = true;
        }
        MIDletClassLoader loader = new MIDletClassLoader(a_class.getClassLoader()) {
            public boolean classLoadByParent(String a_name) {
                return a_name.startsWith("org.junit.") || a_name.startsWith("org.microemu.") || a_name.startsWith("jdk.")
                        || super.classLoadByParent(a_name);
            }
        };
        loader.configure(new MIDletClassLoaderConfig(), false);
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(a_class.getName());
    }

    // What GemBlastCanvas.run() does before its loop.
    public static void startGame() throws Exception {
        canvas = new GemBlastCanvas();
        graphics = Image.createImage(GameCanvas.width, GameCanvas.height).getGraphics();
        update = GemBlastCanvas.class.getDeclaredMethod("update");
        update.setAccessible(true);
        processScreens = GemBlastCanvas.class.getDeclaredMethod("processScreens");
        processScreens.setAccessible(true);
        Method initFonts = GemBlastCanvas.class.getDeclaredMethod("initFonts");
        initFonts.setAccessible(true);
        initFonts.invoke(canvas);
        PuzzleGame.loadScores();
    }

    // One pass of the game loop.
    public static void frame() throws Exception {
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

    // A key pressed and let go within a frame; -6 and -7 are the soft keys.
    public static void press(int a_key) throws Exception {
        canvas.keyPressed(a_key);
        canvas.keyReleased(a_key);
        frame();
    }

    public static void pressAction(int a_action) throws Exception {
        press(canvas.getKeyCode(a_action));
    }

    // Starts the game and plays it past the splash screens into the title menu.
    public static void startToTitle() throws Exception {
        startGame();
        while (GameCanvas.state != -2) {
            frame();
        }
    }

    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int FIRE = Canvas.FIRE;
}
