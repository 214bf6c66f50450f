import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logos, the music prompt, and the main menu. */
public class StartTest {
    @Test
    public void musicPromptLeadsToTheMainMenuWithEitherAnswer() {
        Game.start("memory");
        Game.toMenu();
        assertFalse(Game.flag("musicOn"));
        // The menu counts one frame a paint, and the loop waits out 50 ms a frame: about 20 a second.
        int frames = Game.integer("frameCounter");
        Game.sleep(1000);
        assertTrue(Game.integer("frameCounter") - frames <= 25);

        Game.start("memory");
        Game.waitForScreen(8);
        Game.sleep(300);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(5);
        assertTrue(Game.flag("musicOn"));
    }
}
