/*
 * Drives each main-menu entry with simulated key presses on the running game and checks the static
 * Menu fields that each screen changes. Every test starts at the main menu through Phone.mainMenu
 * and ends back at menu state 2, so the next test finds the same start. Key events reach the
 * canvas on the host's event thread and take effect later, so each check polls with Phone.waitFor
 * instead of reading right after a press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu's jobs, each from the main menu and back to it. */
public class MenuJobsTest {
    /**
     * The controller that the game's canvas runs; the tests read its cursor, scroll and page
     * fields directly.
     */
    Menu menu;

    @Before
    public void toMainMenu() {
        // Starts the host on first use and, if the splash or title still shows, fires through to
        // the main menu.
        menu = Phone.mainMenu();
    }

    @Test
    public void optionsToggleSoundCycleDifficultyAndGoBack() {
        // Row 1 opens the options screen; the first Fire toggles sound, so the cursor starts on
        // the sound row there.
        Phone.choose(1);
        Phone.waitForMenuState(5, 1000);
        // Sound is 0 or 1, so 1 - sound is the other value whichever way the run began.
        int sound = Menu.soundSetting;
        Phone.fire();
        Phone.waitFor("sound toggled", 1000, () -> Menu.soundSetting == 1 - sound);
        // The sound row's label is optionValues indexed by the setting, e.g. setting 0 shows
        // optionValues[0].
        Phone.waitFor("label follows", 1000, () -> Menu.optionItems[1].equals(Menu.optionValues[1 - sound]));
        Phone.fire();
        Phone.waitFor("sound toggled back", 1000, () -> Menu.soundSetting == sound);

        // The disabled value row is skipped.
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.waitFor("cursor on Difficulty", 1000, () -> menu.cursor == 2);
        // Each Fire on Difficulty adds one modulo 3 and row 3 shows the new label; from 0 the
        // three presses give 1 medium, 2 hard, 0 easy, so the loop expects difficulty 0 on entry.
        String[] labels = { "medium", "hard", "easy" };
        for (int i = 0; i < 3; i++) {
            // Copied into a final local so that each lambda captures its own pass's label.
            final String label = labels[i];
            Phone.fire();
            Phone.waitFor(label, 1000, () -> Menu.optionItems[3].equals(label));
            assertEquals((i + 1) % 3, Menu.difficulty);
        }
        // Row 5 leaves the options screen for the main menu.
        Phone.choose(5);
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void manualScrollsAPageAtATimeWithinItsRange() {
        Phone.choose(2);
        Phone.waitForMenuState(6, 1000);
        // Every wrapped line must fit left of the scrollbar with a two-pixel gap; trim() drops the
        // trailing spaces that wrapText keeps at line ends.
        int width = Menu.scrollbarX - 2;
        for (int i = 0; i < Menu.manualLines.length; i++)
            assertTrue(Menu.manualLines[i], Menu.font.stringWidth(Menu.manualLines[i].trim()) <= width);
        assertTrue("the text needs scrolling", menu.maxScroll > 0);

        // One page in pixels: the visible line count times the line height; each Down moves the
        // offset by that much.
        int page = menu.visibleLines * Menu.lineHeight;
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.waitFor("one page down", 1000, () -> menu.scrollOffset == page);
        // Ten more presses overshoot the text on purpose; the sleeps let each press land before
        // the next.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.key(Canvas.DOWN));
            Phone.sleep(80);
        }
        // The last step is clamped, so the offset ends within one page of maxScroll and never past
        // it.
        Phone.waitFor("stops at the end", 1000, () -> menu.scrollOffset > menu.maxScroll - page);
        assertTrue(menu.scrollOffset <= menu.maxScroll);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.key(Canvas.UP));
            Phone.sleep(80);
        }
        Phone.waitFor("back at the top", 1000, () -> menu.scrollOffset == 0);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void highscoresShowTheScoreRecord() throws Exception {
        // openRecordStore with false throws if the SCORE store does not exist yet, so the table
        // must already have been written.
        RecordStore store = RecordStore.openRecordStore("SCORE", false);
        // The first record holds five entries in table order, each a UTF name followed by an int
        // score.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        store.closeRecordStore();
        String[] names = new String[5];
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        // Row 3 opens the high score table, which must show exactly the stored entries.
        Phone.choose(3);
        Phone.waitForMenuState(8, 1000);
        assertArrayEquals(names, Menu.highScoreNames);
        assertArrayEquals(scores, Menu.highScores);
        Phone.press(Menu.selectKeyCode);
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void creditsTurnEveryTwoAndAHalfSecondsAndWrap() {
        Phone.choose(4);
        Phone.waitForMenuState(7, 1000);
        assertEquals(0, menu.creditsPage);
        // Page 0 still shows at 2 s and page 1 must come by 3.5 s, which brackets a 2.5 s turn.
        Phone.sleep(2000);
        assertEquals(0, menu.creditsPage);
        Phone.waitFor("second page", 1500, () -> menu.creditsPage == 1);
        // Move the page clock to the last page's end: the next turn wraps to the first page.
        menu.creditsPage = Menu.credits.length - 1;
        menu.timer = System.currentTimeMillis();
        Phone.waitFor("wraps to the first page", 1000, () -> menu.creditsPage == 0);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void soundsOnPlayThroughMmapiPlayersAndSoundsOffPlayNone() {
        // The first run turns sounds on, and the title asked for its sound.
        assertNotNull(Assets.players[4]);
        // The game's Settings object holds the effect players; pendingIndex back at -1 means the
        // queued effect was taken and played.
        Settings sounds = Phone.midlet.game.config;
        // Forced on so that this test does not depend on where the sound row was left.
        Menu.soundSetting = 1;
        Assets.playEffect(1);
        Phone.waitFor("the Settings thread plays it", 1000, () -> sounds.players[1] != null && Settings.pendingIndex == -1);
        // A sound asked for again closes the player it replaces, on both paths.
        javax.microedition.media.Player effect = sounds.players[1];
        Assets.playEffect(1);
        Phone.waitFor("played again", 1000, () -> sounds.players[1] != effect);
        assertEquals(javax.microedition.media.Player.CLOSED, effect.getState());
        // playSound replaces the title player synchronously: the old one is already closed when
        // the call returns.
        javax.microedition.media.Player title = Assets.players[4];
        Assets.playSound(4);
        assertEquals(javax.microedition.media.Player.CLOSED, title.getState());

        Phone.choose(1);
        Phone.waitForMenuState(5, 1000);
        Phone.fire();
        Phone.waitFor("sounds off", 1000, () -> Menu.soundSetting == 0);
        // Slots are cleared so that any player made while sound is off would show up as non-null.
        Assets.players[4] = null;
        sounds.players[1] = null;
        Assets.playSound(4);
        Assets.playEffect(1);
        // With sound off, no effect is queued and no title player is made.
        assertEquals(-1, Settings.pendingIndex);
        assertNull(Assets.players[4]);
        // Turns sound back on before leaving the options screen.
        Phone.fire();
        Phone.waitFor("sounds on", 1000, () -> Menu.soundSetting == 1);
        Phone.choose(5);
        Phone.waitForMenuState(2, 1000);
    }
}
