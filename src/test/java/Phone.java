import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game the way MicroEmulator's headless host does, once per test JVM, and
 * plays keys into its canvas as the phone sends them.
 */
public final class Phone {
    public static CyclingMIDlet midlet;

    public interface Condition {
        boolean holds();
    }

    public static synchronized CyclingMIDlet start() {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CyclingMIDlet" });
            midlet = CyclingMIDlet.instance;
        }
        return midlet;
    }

    public static Menu menu() {
        return midlet.game.controller;
    }

    /** The host's side of the MIDlet: its lifecycle calls and its display. */
    public static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Presses and releases a key; the host hands both to the canvas on its event thread. */
    public static void press(int keyCode) {
        host().getDisplayAccess().keyPressed(keyCode);
        host().getDisplayAccess().keyReleased(keyCode);
    }

    public static void fire() {
        press(key(Canvas.FIRE));
    }

    /** The key code the phone sends for a game action such as Canvas.DOWN. */
    public static int key(int gameAction) {
        return midlet.game.getKeyCode(gameAction);
    }

    /** Moves the menu cursor down to the row and presses Fire on it. */
    public static void choose(int row) {
        while (menu().cursor != row) {
            final int from = menu().cursor;
            press(key(Canvas.DOWN));
            waitFor("cursor to move", 1000, () -> menu().cursor != from);
        }
        fire();
    }

    /** Holds a key down for the given time, long enough for the game's frames to see it held. */
    public static void hold(int keyCode, long millis) {
        host().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        host().getDisplayAccess().keyReleased(keyCode);
    }

    /** Alternates 8 and 2, the pedals, for the given number of stroke pairs. */
    public static void pedal(int pairs) {
        for (int i = 0; i < pairs; i++) {
            hold('8', 100);
            hold('2', 100);
        }
    }

    /** Waits for the condition, polling every 20 ms; fails the test after the given time. */
    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void waitForMenuState(final int state, long millis) {
        waitFor("menu state " + state, millis, () -> menu().state == state);
    }

    /** Starts the game if needed and goes from the splash through the title to the main menu. */
    public static Menu mainMenu() {
        start();
        if (menu().state < 2) {
            waitForMenuState(1, 5000);
            fire();
            waitForMenuState(2, 2000);
        }
        return menu();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
