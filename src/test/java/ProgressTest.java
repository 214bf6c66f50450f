import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game played through, in order: each level's end loads the next, with the story
 * screens after levels 3 and 5; on level 2, its type-10 enemy's grab and prompt; the end of
 * level 13 shows the ending and then the main menu.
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
        playToLevel(2);
    }

    /** Level 2's actors: the type-11 prompt and the type-10 enemy; the prompt's keys by its state. */
    private static final int PROMPT = 1, ENEMY = 2;
    private static final int[] PROMPT_KEYS = {Game.UP, Game.LEFT, Game.DOWN, Game.RIGHT, Game.FIRE};
    private static int held;

    private static int enemyState() {
        return Game.actorInt(ENEMY, "state");
    }

    /** How far the enemy stands from the player, in px, negative to the left. */
    private static int enemyDistance() {
        return (Game.actorInt(ENEMY, "posX") - Game.actorInt(0, "posX")) >> 8;
    }

    /** The arrow that walks toward a point dx px away. */
    private static int arrowToward(int dx) {
        return dx < 0 ? Game.LEFT : Game.RIGHT;
    }

    /**
     * Holds key down (0: none), letting go of the key held before. A walk goes on while any arrow
     * is held, so a frame without keys comes between two arrows.
     */
    private static void holdKey(int key) {
        if (held != 0 && key != 0 && key != held) {
            Game.display().keyReleased(held);
            releaseKeys();
        }
        if (key != 0) {
            Game.display().keyPressed(key);
        } else if (held != 0) {
            Game.display().keyReleased(held);
        }
        held = key;
    }

    /** Waits for a frame that sees no key, so that a tap of the key let go last is not lost. */
    private static void releaseKeys() {
        Game.waitUntil("a frame without keys", () -> Game.integer("prevKeys") == 0);
    }

    /**
     * Walks to min to max px from the enemy: held down from afar, and near in single steps (the
     * third tap of an arrow takes one), so that it does not overshoot into the enemy's reach.
     */
    private static void approach(int min, int max) {
        int dx = enemyDistance();
        if (Math.abs(dx) > max + 24) {
            holdKey(arrowToward(dx));
        } else if (Math.abs(dx) < min) {
            holdKey(arrowToward(-dx));
        } else {
            holdKey(0);
            if (Math.abs(dx) > max) {
                Game.tap(arrowToward(dx));
            }
        }
    }

    /**
     * Stands 34 to 40 px off, where the enemy's strike (reach 32 px) misses, and walks in when it
     * reaches for a grab (5) until it holds the player (7).
     */
    private static void getGrabbed() {
        long end = System.currentTimeMillis() + 60000;
        while (enemyState() != 7) {
            assertTrue("no grab", System.currentTimeMillis() < end);
            if (enemyState() == 5) {
                holdKey(arrowToward(enemyDistance()));
            } else {
                approach(34, 40);
            }
            Game.sleep(5);
        }
        holdKey(0);
    }

    /** From out of the strike's reach, faces the enemy and throws the flying knife until it is stunned (11). */
    private static void stunWithKnife() {
        Game.waitUntil("the stun", () -> {
            approach(34, 40);
            int dx = enemyDistance();
            if (held == 0 && Math.abs(dx) <= 40 && Game.actorInt(0, "state") == Game.integer("weaponType")) {
                Game.tap((dx < 0) != Game.actorFlag(0, 0) ? arrowToward(dx) : Game.POUND);
            }
            return enemyState() == 11;
        });
        holdKey(0);
    }

    /**
     * Within the stun, walks up, faces left and holds DOWN: the enemy is held (12) and the prompt
     * opens. Facing left, the player's jump when the prompt closes goes away from the marker.
     */
    private static void grabStunnedEnemy() {
        Game.waitUntil("the grab", () -> {
            int dx = enemyDistance();
            if (Math.abs(dx) > 24) {
                holdKey(arrowToward(dx));
            } else if (!Game.actorFlag(0, 0)) {
                holdKey(0);
                Game.tap(Game.LEFT);
            } else {
                holdKey(Game.DOWN);
            }
            return enemyState() == 12;
        });
        holdKey(0);
        assertTrue(Game.actorFlag(PROMPT, 3));
        releaseKeys();
    }

    @Test
    public void test2Level2EnemyGrabsAndItsPromptIsAnswered() {
        assertEquals(2, Game.integer("selectedLevel"));
        // Meets the enemy near x 150: there the view stays clear of the level's end marker (x 600),
        // whose sight ends the level.
        Game.waitUntil("the enemy", () -> {
            holdKey(Game.actorInt(0, "posX") >> 8 < 150 ? Game.RIGHT : 0);
            return Math.abs(enemyDistance()) <= 60;
        });
        getGrabbed();
        int hp = Game.integer("playerHp");
        Game.tap(Game.UP);
        // UP during the hold is the escape (8): the player is let go unhurt, not after 20 hp (9).
        Game.waitUntil("the player's return", () -> Game.actorFlag(0, 3));
        assertEquals(hp, Game.integer("playerHp"));

        stunWithKnife();
        grabStunnedEnemy();
        // A wrong key closes the prompt: the enemy breaks free (14) and recovers with energy 20.
        Game.tap(PROMPT_KEYS[(Game.actorInt(PROMPT, "state") + 1) % 5]);
        Game.waitUntil("the enemy's recovery", () -> enemyState() == 0);
        assertFalse(Game.actorFlag(PROMPT, 3));
        assertEquals(20, Game.actorInt(ENEMY, "energy"));

        stunWithKnife();
        grabStunnedEnemy();
        // Three right keys, one for each key the prompt shows, beat the enemy (13, then 4).
        while (Game.actorFlag(PROMPT, 3)) {
            int answered = Game.actorInt(PROMPT, "actionTimer");
            Game.tap(PROMPT_KEYS[Game.actorInt(PROMPT, "state")]);
            Game.waitUntil("the prompt's next key", () -> !Game.actorFlag(PROMPT, 3)
                    || Game.actorInt(PROMPT, "actionTimer") != answered);
            releaseKeys();
        }
        Game.waitUntil("the enemy's defeat", () -> enemyState() == 4);
    }

    @Test
    public void test3FinishingLevelsThreeAndFiveShowsTheStory() {
        playToLevel(3);
        playToStory(12, 4);
    }

    @Test
    public void test4FinishingTheLastLevelShowsTheEnding() {
        playToStory(13, 6);
        for (int level = 7; level <= 13; level++) {
            playToLevel(level);
        }
        Game.playUntil("the ending", () -> Game.screen() == 16);
        Game.waitForScreen(5);
    }
}
