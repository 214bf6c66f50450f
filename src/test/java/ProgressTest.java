import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game played through, in order. Job 13: each level's end loads the next, with the
 * story screens after levels 3 and 5. Job 15: the end of level 13 shows the ending and then the
 * main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    private static void playToLevel(int level) {
        Game.playUntil("level " + level, () -> Game.integer("selectedLevel") == level && Game.screen() == 7);
    }

    private static void playToStory(int screen, int nextLevel) {
        Game.playUntil("story screen " + screen, () -> Game.screen() == screen);
        assertEquals(nextLevel, Game.integer("selectedLevel"));
        Game.waitForScreen(7);
        assertEquals(nextLevel, Game.integer("selectedLevel"));
    }

    @Test
    public void test1FinishingALevelLoadsTheNext() {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        playToLevel(1);
        playToLevel(3);
        playToStory(12, 4);
    }

    @Test
    public void test2FinishingTheLastLevelShowsTheEnding() {
        playToStory(13, 6);
        for (int level = 7; level <= 13; level++) {
            playToLevel(level);
        }
        Game.playUntil("the ending", () -> Game.screen() == 16);
        Game.waitForScreen(5);
    }
}
