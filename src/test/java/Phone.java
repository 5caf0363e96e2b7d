import javax.microedition.lcdui.Canvas;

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

    public static void press(int keyCode) {
        midlet.game.keyPressed(keyCode);
        midlet.game.keyReleased(keyCode);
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
