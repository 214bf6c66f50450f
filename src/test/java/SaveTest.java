/*
 * Writes a save by reaching level 1, then checks how the main menu treats it. Continue opens level
 * select (22) only when a save exists. New game over a save shows a warning (18). The "memory"
 * store is lost on each Game.start, while the "file" store keeps the save across a restart.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Saves in the record store "wusong": the warning over a save, level select, and a restart. */
public class SaveTest {
    /** A new game played into level 1, which writes the save, then back to the main menu. */
    private static void saveAtLevelOne(String rms) {
        Game.start(rms);
        Game.toMenu();
        Game.newGame();
        Game.playUntil("level 1", () -> Game.integer("selectedLevel") == 1 && Game.screen() == 7);
        assertEquals(1, Game.integer("unlockedLevels"));
        Game.backToMainMenu();
    }

    /**
     * Moves from entry 1 to entry 2 (continue). It waits for no particular screen, because without
     * a save the menu stays on 5.
     */
    private static void pressContinue() {
        Game.press(Game.DOWN);
        assertEquals(2, Game.integer("menuSelection"));
        Game.press(Game.FIRE);
        Game.sleep(500);
    }

    @Test
    public void newGameOverASaveWarnsFirst() {
        saveAtLevelOne("memory");
        Game.press(Game.FIRE);
        Game.waitForScreen(18);
        // RIGHT_SOFT on the warning declines it and leaves the save in place, so continue still
        // opens level select.
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(5);
        pressContinue();
        Game.waitForScreen(22);
        // A new start on the "memory" store begins with nothing unlocked.
        Game.start("memory");
        assertEquals(0, Game.integer("unlockedLevels"));
    }

    /** -6 over the warning deletes the save and starts the prologue. */
    @Test
    public void newGameOverASaveDeletesItOnYes() {
        saveAtLevelOne("memory");
        Game.press(Game.FIRE);
        Game.waitForScreen(18);
        // LEFT_SOFT accepts the warning. The game then runs only on level 0 before returning to
        // the menu, so no new save is written and continue does nothing.
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(10);
        Game.press(Game.RIGHT_SOFT);
        Game.backToMainMenu();
        pressContinue();
        assertEquals(5, Game.screen());
    }

    @Test
    public void continueOpensLevelSelectOnlyWithASave() {
        Game.start("memory");
        Game.toMenu();
        pressContinue();
        assertEquals(5, Game.screen());
        // Moves the selection back from continue to new game, which newGame's FIRE then takes.
        Game.press(Game.UP);

        Game.newGame();
        Game.playUntil("level 1", () -> Game.integer("selectedLevel") == 1 && Game.screen() == 7);
        Game.backToMainMenu();
        pressContinue();
        Game.waitForScreen(22);
        assertEquals(0, Game.integer("selectedLevel"));
        // The selection wraps within the unlocked levels 0 and 1: RIGHT goes from 1 to 0 and LEFT
        // goes from 0 to 1.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.integer("selectedLevel"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.integer("selectedLevel"));
        Game.press(Game.LEFT);
        assertEquals(1, Game.integer("selectedLevel"));
        Game.press(Game.FIRE);
        Game.waitForScreen(7);
        assertEquals(1, Game.integer("selectedLevel"));
    }

    @Test
    public void saveSurvivesARestart() {
        // Deleting the emulator's file for the store makes the "file" run start without an earlier
        // save.
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/wusong.rs");
        store.delete();
        saveAtLevelOne("file");
        Game.start("file");
        Game.toMenu();
        pressContinue();
        Game.waitForScreen(22);
        assertEquals(1, Game.integer("unlockedLevels"));
    }
}
