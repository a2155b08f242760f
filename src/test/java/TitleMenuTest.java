import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class TitleMenuTest {

    @Test
    public void startShowsSplashThenTitleMenuAndFireSkipsSecondSplash() throws Exception {
        MIDletRunner.startGame();
        assertEquals(-3, GameCanvas.state);
        MIDletRunner.frames(40);
        assertEquals(-3, GameCanvas.state);
        MIDletRunner.pressAction(MIDletRunner.FIRE);
        MIDletRunner.frame();
        assertEquals(-2, GameCanvas.state);
        assertEquals(1, TitleMenu.menuType);
        assertTrue(TitleMenu.bgCached);
        assertEquals(8, TitleMenu.mapRows);
    }
}
