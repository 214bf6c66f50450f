import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in-process in the headless emulator, with its default MIDlet class loader, and
 * drives it as a player would: keys go in through the emulator's display, and the game's fields
 * are read by reflection through the MIDlet's own class loader (the test's copies are others).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', POUND = '#';

    private Game() {
    }

    static void start(String rms) {
        javax.microedition.midlet.MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null && previous.getClass().getName().equals("cMIDlet")) {
            // Ends the running game the way its exit entry does (screenState 0 ends the loop,
            // which destroys the MIDlet), so that no two game loops share the machine.
            try {
                field(type("GameCanvas"), "screenState").setInt(null, 0);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            waitUntil("the previous game's end", () -> MIDletBridge.getCurrentMIDlet() != previous);
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms, "cMIDlet"});
        waitUntil("the game canvas", () -> MIDletBridge.getCurrentMIDlet() != null && get("cMIDlet", "game") != null);
    }

    static Class<?> type(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field, or a field of the running GameCanvas. */
    static Object get(String className, String name) {
        Field f = field(type(className), name);
        return read(f, Modifier.isStatic(f.getModifiers()) ? null : get("cMIDlet", "game"));
    }

    static int integer(String name) {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get("GameCanvas", name);
    }

    static int screen() {
        return integer("screenState");
    }

    static Object actor(int index) {
        return ((Object[]) get("ActorManager", "actors"))[index];
    }

    /** A field of actor index, e.g. "state" or "posX" (fixed point; px are >> 8). */
    static int actorInt(int index, String name) {
        Object actor = actor(index);
        return ((Number) read(field(actor.getClass(), name), actor)).intValue();
    }

    /** flags[0] is the facing (the player faces left when set), flags[3] active. */
    static boolean actorFlag(int index, int bit) {
        Object actor = actor(index);
        return actor != null && ((boolean[]) read(field(actor.getClass(), "flags"), actor))[bit];
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static Object read(Field f, Object owner) {
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A tap: down and up at once; the next frame still sees it. */
    static void tap(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** A tap, then time for the game to take it. */
    static void press(int code) {
        tap(code);
        sleep(200);
    }

    static void hold(int code, long millis) {
        display().keyPressed(code);
        sleep(millis);
        display().keyReleased(code);
        sleep(100);
    }

    /** From the music prompt to the main menu, music off. */
    static void toMenu() {
        waitForScreen(8);
        sleep(300);
        press(RIGHT_SOFT);
        waitForScreen(5);
        sleep(500);
    }

    /** New game from the main menu with no save: the prologue, skipped, then level 0. */
    static void newGame() {
        press(FIRE);
        waitForScreen(10);
        press(RIGHT_SOFT);
        waitForScreen(7);
    }

    /**
     * Plays as a player would: confirms each dialogue line, continues after a death, walks right
     * (left on level 7 once its event is done, where the exit lies behind), strikes at an enemy
     * that comes near, and attacks and jumps while none is in sight, until the condition holds.
     */
    static void playUntil(String what, Condition done) {
        long end = System.currentTimeMillis() + 180000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing for " + what + " (level " + integer("selectedLevel")
                        + ", screenState " + screen() + ")");
            }
            if (screen() == 7 && flag("bossFight")) {
                press(FIRE);
            } else if (screen() == 9 && flag("dead")) {
                press(RIGHT_SOFT);
            } else if (screen() == 7) {
                int dx = enemyNear(48);
                if (dx != NONE) {
                    // Keeps clear of the enemy's touch, faces it and strikes.
                    if (Math.abs(dx) < 16) {
                        hold(dx < 0 ? RIGHT : LEFT, 150);
                    }
                    if ((dx < 0) != actorFlag(0, 0)) {
                        press(dx < 0 ? LEFT : RIGHT);
                    }
                    press(FIRE);
                    continue;
                }
                boolean back = integer("selectedLevel") == 7 && flag("eventFlag");
                int way = back ? LEFT : RIGHT;
                // Walks on until an enemy comes near.
                display().keyPressed(way);
                long stop = System.currentTimeMillis() + (back ? 3000 : 1000);
                while (System.currentTimeMillis() < stop && enemyNear(48) == NONE && !done.holds()) {
                    sleep(20);
                }
                display().keyReleased(way);
                sleep(100);
                if (enemyNear(250) != NONE || done.holds()) {
                    continue;
                }
                press(FIRE);
                press(FIRE);
                // A jump starts only from idle, once the strikes are over.
                waitUntil("idle", () -> screen() != 7 || actorInt(0, "state") == integer("weaponType"));
                display().keyPressed(way);
                press(UP);
                display().keyReleased(way);
                sleep(100);
            } else {
                sleep(100);
            }
        }
    }

    private static final int NONE = Integer.MAX_VALUE;

    /**
     * How far (px, negative to the left) the first enemy of type 2 or 5 that is not yet falling
     * stands, if within range px; else NONE.
     */
    private static int enemyNear(int range) {
        int count = ((Number) get("ActorManager", "count")).intValue();
        for (int i = 1; i < count; i++) {
            if (actorFlag(i, 3) && (actorInt(i, "spriteType") == 2 || actorInt(i, "spriteType") == 5)
                    && actorInt(i, "state") < 4) {
                int dx = (actorInt(i, "posX") - actorInt(0, "posX")) >> 8;
                if (Math.abs(dx) <= range) {
                    return dx;
                }
            }
        }
        return NONE;
    }

    /** From play, through the in-game menu's second entry, back to the main menu. */
    static void backToMainMenu() {
        playUntil("play", () -> screen() == 7 && !flag("bossFight"));
        press(LEFT_SOFT);
        waitForScreen(9);
        sleep(1000);
        press(DOWN);
        press(FIRE);
        waitForScreen(5);
        sleep(500);
    }

    static void waitForScreen(int... states) {
        waitUntil("screenState in " + Arrays.toString(states), () -> {
            int now = screen();
            for (int s : states) {
                if (s == now) {
                    return true;
                }
            }
            return false;
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " (screenState " + screen() + ")");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
