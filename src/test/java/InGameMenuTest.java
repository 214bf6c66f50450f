/*
 * Drives a new game on level 0 into free play, then works through the in-game menu. The first test
 * resumes play, toggles the sound, opens help and exits. The second test hides the canvas behind a
 * Form and then shows it again. Both tests start from a fresh "memory" store through Game.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu: resume, main menu, sound, help, exit; and what a hidden canvas does. */
public class InGameMenuTest {
    /**
     * Plays until the opening dialogue is over (bossFight is false), so LEFT_SOFT opens the menu
     * rather than confirming a line.
     */
    private static void toPlay() {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        Game.playUntil("play", () -> Game.screen() == 7 && !Game.flag("bossFight"));
    }

    /**
     * The dead flag tells this menu apart from the death screen, which uses the same screenState
     * 9.
     */
    private static void openMenu() {
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(9);
        assertFalse(Game.flag("dead"));
        Game.sleep(1000);
    }

    /** The in-game menu (its main-menu entry is taken in SaveTest). */
    @Test
    public void menuResumesTogglesSoundShowsHelpAndExits() {
        toPlay();
        openMenu();
        Game.press(Game.FIRE);
        Game.waitForScreen(7);

        openMenu();
        // From the first entry (resume), two DOWN presses reach the third entry, sound.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitUntil("music on", () -> Game.flag("musicOn"));
        // Toggling the sound leaves the menu open (screen 9), so the next FIRE toggles it back
        // off.
        assertEquals(9, Game.screen());
        Game.press(Game.FIRE);
        Game.waitUntil("music off", () -> !Game.flag("musicOn"));

        // One more DOWN moves from sound to help; help shows on screen 11 with pageType 3.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForScreen(11);
        assertEquals(3, ((Number) Game.get("GameCanvas", "pageType")).intValue());
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(9);

        Game.sleep(1000);
        // Keeps a reference to the running MIDlet, so its end shows as MIDletBridge reporting a
        // different current MIDlet.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitUntil("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void hiddenCanvasStopsAndShownAgainOpensTheMenu() {
        toPlay();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, which sets both hidden and paused. Showing
        // the canvas again clears hidden and opens the in-game menu (9) instead of resuming play.
        display.setCurrent(new Form("call"));
        Game.waitUntil("hideNotify", () -> Game.flag("hidden") && Game.flag("paused"));
        display.setCurrent(canvas);
        Game.waitForScreen(9);
        assertFalse(Game.flag("hidden"));
        assertFalse(Game.flag("dead"));
    }
}
