import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in-process in the headless emulator, with its default MIDlet class loader, and
 * drives it as a player would: keys go in through the emulator's display, and the game's statics
 * are read by reflection through the MIDlet's own class loader (the test's copies are others).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    static void start(String rms) {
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

    static Object get(String className, String field) {
        try {
            java.lang.reflect.Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int integer(String field) {
        return ((Number) get("GameCanvas", field)).intValue();
    }

    static boolean flag(String field) {
        return (Boolean) get("GameCanvas", field);
    }

    static int screen() {
        return integer("screenState");
    }

    /** A tap: down and up at once; the next frame still sees it. */
    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(200);
    }

    static void hold(int code, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(100);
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
            sleep(50);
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
