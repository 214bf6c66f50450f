import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** At hp 0 the death screen; -7 continues from the level's restart level, -6 quits. */
public class DeathTest {
    /** Plays level 0's dialogue, then keeps beside the enemy without fighting until it has killed the player. */
    private static void dieOnLevelZero() {
        Game.playUntil("the end of the dialogue", () -> !Game.flag("bossFight"));
        Game.waitUntil("the death screen", () -> {
            if (Game.screen() == 9) {
                return true;
            }
            if (Game.actor(1) != null) {
                Game.hold(Game.actorInt(1, "posX") > Game.actorInt(0, "posX") ? Game.RIGHT : Game.LEFT, 150);
            }
            return false;
        });
        assertTrue(Game.flag("dead"));
        assertEquals(0, Game.integer("playerHp"));
    }

    @Test
    public void deathScreenContinuesOrQuits() {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        dieOnLevelZero();

        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(7);
        assertEquals(0, Game.integer("selectedLevel"));
        assertEquals(100, Game.integer("playerHp"));

        dieOnLevelZero();
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(5);
    }
}
