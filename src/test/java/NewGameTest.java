import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game with no save: the prologue, then level 0 and its opening dialogue. */
public class NewGameTest {
    @Test
    public void prologueLeadsToLevelZeroWhoseDialogueAdvancesUntilPlay() {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        assertEquals(0, Game.integer("selectedLevel"));
        assertTrue(Game.flag("bossFight"));
        int presses = 0;
        while (Game.flag("bossFight")) {
            int step = Game.integer("storyStep");
            Game.press(Game.FIRE);
            Game.waitUntil("the next line", () -> Game.integer("storyStep") == step + 2);
            presses++;
        }
        assertEquals(8, presses);
        assertEquals(1, Game.integer("storyIndex"));
        // The scene hands the player its scripted walk (25), which play then takes over.
        assertEquals(25, Game.actorInt(0, "state"));
        int x = Game.actorInt(0, "posX");
        Game.waitUntil("the walk", () -> Game.actorInt(0, "posX") > x);
    }
}
