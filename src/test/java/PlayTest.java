/*
 * Plays level 0 after its dialogue and checks the player's moves and their effects, read through
 * the player's state (actor 0). Idle is 0 with weapon 0 and 1 with weapon 1. The test walks,
 * jumps, attacks with each weapon and throws the flying knife. It then kills actor 1 and collects
 * the pickups that follow, actors 2 and 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play on level 0: walk, jump, both weapons, the flying knife, hurt, a kill and pickups. */
public class PlayTest {
    /**
     * True when the player's state is any of the given values; the jump check, for example,
     * accepts 18 to 21.
     */
    private static boolean inState(int... states) {
        int now = Game.actorInt(0, "state");
        for (int s : states) {
            if (s == now) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playerWalksJumpsFightsAndPicksUp() {
        Game.start("memory");
        Game.toMenu();
        Game.newGame();
        Game.playUntil("the end of the dialogue", () -> !Game.flag("bossFight"));
        // The scripted walk ends when the enemy (actor 1) hits the player.
        Game.waitUntil("the enemy's hit", () -> Game.integer("playerHp") < 100);
        Game.waitUntil("control", () -> inState(0));

        // posX is fixed point, so the comparison only needs it to drop; it does not need whole
        // pixels.
        int x = Game.actorInt(0, "posX");
        Game.hold(Game.LEFT, 600);
        assertTrue(Game.actorInt(0, "posX") < x);

        Game.tap(Game.UP);
        Game.waitUntil("the jump", () -> inState(18, 19, 20, 21));
        Game.waitUntil("the landing", () -> inState(0));

        // Weapon 0 attacks in state 3. After STAR, idle becomes 1 and the attack becomes 7.
        Game.tap(Game.FIRE);
        Game.waitUntil("weapon 0's attack", () -> inState(3));
        Game.waitUntil("idle", () -> inState(0));
        Game.press(Game.STAR);
        Game.waitUntil("weapon 1", () -> inState(1));
        Game.tap(Game.FIRE);
        Game.waitUntil("weapon 1's attack", () -> inState(7));
        Game.waitUntil("idle", () -> inState(1));

        // The flying knife shows as state 24, and healthLevel (qi) reads 5 right after the throw.
        Game.tap(Game.POUND);
        Game.waitUntil("the flying knife", () -> inState(24));
        assertEquals(5, Game.integer("healthLevel"));

        // Each pass first steps right if the player faces left or stands more than 36 px behind.
        // 36 << 8 is 9216 in fixed point. Otherwise it throws the knife while the enemy's state is
        // 0 or 1. The loop ends once the enemy's state reaches 4 or more.
        Game.waitUntil("the enemy's death", () -> {
            if (Game.actorInt(1, "state") >= 4) {
                return true;
            }
            int enemyState = Game.actorInt(1, "state");
            if (Game.actorFlag(0, 0) || Game.actorInt(1, "posX") - Game.actorInt(0, "posX") > 36 << 8) {
                Game.hold(Game.RIGHT, 100);
            } else if (enemyState <= 1) {
                Game.press(Game.POUND);
            }
            return false;
        });
        // hp and qi are taken after the fight, so each pickup check compares against these lowered
        // values.
        int hp = Game.integer("playerHp");
        assertTrue(hp < 100);
        int qi = Game.integer("healthLevel");
        assertTrue(qi < 5);
        // Pickups lie ahead: qi +1 (actor 2), then hp +20 (actor 3).
        Game.waitUntil("the qi pickup", () -> {
            Game.hold(Game.RIGHT, 150);
            return Game.integer("healthLevel") == qi + 1;
        });
        Game.waitUntil("the hp pickup", () -> {
            Game.hold(Game.RIGHT, 150);
            return Game.integer("playerHp") > hp;
        });
        // A pickup that leaves the view is dropped; back in view, the taken qi pickup stays spent.
        Game.waitUntil("the qi pickup's drop", () -> {
            Game.hold(Game.LEFT, 150);
            return Game.actor(2) == null;
        });
        Game.waitUntil("the qi pickup's return", () -> {
            Game.hold(Game.RIGHT, 150);
            return Game.actor(2) != null;
        });
        // The returned pickup comes back with its active flag (flags[3]) off.
        assertFalse(Game.actorFlag(2, 3));
        assertEquals(0, Game.integer("selectedLevel"));
    }
}
