/*
 * Opens each main-menu entry from a fresh "memory" start and checks what it does. The sound entry
 * flips its label and musicOn with each FIRE. Help and about page through a fixed number of pages
 * and do not wrap. Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's entries: 1 new game, 2 continue, 3 sound, 4 help, 5 about, 6 exit. */
public class MenuTest {
    /**
     * menuSelection counts from 1, so entry n takes n-1 DOWN presses; for example, open(4) presses
     * DOWN three times and expects 4.
     */
    private static void open(int entry) {
        Game.start("memory");
        Game.toMenu();
        for (int i = 1; i < entry; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(entry, Game.integer("menuSelection"));
        Game.press(Game.FIRE);
    }

    @Test
    public void soundSettingTogglesMusicAndGoesBack() {
        open(3);
        Game.waitForScreen(11);
        // The label starts on off because toMenu answers the music prompt with RIGHT_SOFT, which
        // leaves music off.
        Game.waitUntil("the label", () -> "音乐:关闭".equals(Game.get("GameCanvas", "soundLabel")));
        Game.press(Game.FIRE);
        Game.waitUntil("music on", () -> "音乐:开启".equals(Game.get("GameCanvas", "soundLabel")));
        assertTrue(Game.flag("musicOn"));
        Game.press(Game.FIRE);
        Game.waitUntil("music off", () -> "音乐:关闭".equals(Game.get("GameCanvas", "soundLabel")));
        assertFalse(Game.flag("musicOn"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(5);
    }

    /**
     * helpPage counts from 0. FIRE goes forward one page but stays put on the last page, UP goes
     * back one page, and RIGHT_SOFT returns to the menu with helpPage reset to 0. For example,
     * with three pages helpPage runs 0, 1, 2, stays 2 after another FIRE, then drops to 1 after
     * UP.
     */
    private static void turnPages(int pages) {
        Game.waitForScreen(11);
        for (int page = 1; page < pages; page++) {
            assertEquals(page - 1, Game.integer("helpPage"));
            Game.press(Game.FIRE);
        }
        assertEquals(pages - 1, Game.integer("helpPage"));
        Game.press(Game.FIRE);
        assertEquals(pages - 1, Game.integer("helpPage"));
        Game.press(Game.UP);
        assertEquals(pages - 2, Game.integer("helpPage"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(5);
        assertEquals(0, Game.integer("helpPage"));
    }

    @Test
    public void helpHasThreePages() {
        open(4);
        turnPages(3);
    }

    @Test
    public void aboutHasTwoPages() {
        open(5);
        turnPages(2);
    }

    @Test
    public void exitEndsTheMidlet() {
        Game.start("memory");
        Game.toMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        // UP on the first entry wraps round to the last entry, 6, which is exit.
        Game.press(Game.UP);
        assertEquals(6, Game.integer("menuSelection"));
        Game.press(Game.FIRE);
        Game.waitUntil("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
