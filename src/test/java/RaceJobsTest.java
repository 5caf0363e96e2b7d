/*
 * Plays whole races from the main menu with key presses, as a player would, and checks level
 * states, scores, saved records and the pause menu. Helpers walk the menus to a race's countdown
 * and move the player near the top so that a race ends within a few pedal strokes; rivals are
 * placed by writing their positions directly. Setup turns sound off, and each test returns to main
 * menu state 2 before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The race jobs, played through the keys from the main menu. */
public class RaceJobsTest {
    /**
     * One board row in position units: posY / Player.scale is board pixels, so one row is the tile
     * height times the scale.
     */
    static final int ROW = Board.tileHeight * Player.scale;

    Menu menu;
    GameLevel level;

    @Before
    public void toMainMenu() {
        menu = Phone.mainMenu();
        // Read before any race starts and used for every race after, so the menu keeps one
        // GameLevel across races.
        level = menu.level;
        Menu.soundSetting = 0;
    }

    /** Play > New game > the mode (0 single race on the track, 1 tournament), up to the countdown. */
    void newGame(int mode, int track) {
        // Row 0 of the main menu opens Play (state 4), its row 0 opens New game (state 11), and
        // the mode row picks the race type; only a single race asks for a track (state 12).
        Phone.choose(0);
        Phone.waitForMenuState(4, 1000);
        Phone.choose(0);
        Phone.waitForMenuState(11, 1000);
        Phone.choose(mode);
        if (mode == 0) {
            Phone.waitForMenuState(12, 1000);
            Phone.choose(track);
        }
        // Menu state 3 is the race screen and level state 1 is the Ready countdown.
        Phone.waitForMenuState(3, 1000);
        Phone.waitFor("Ready?", 3000, () -> level.state == 1);
    }

    void singleRace(int track) {
        newGame(0, track);
        // Level state 2 is the race itself, after the countdown.
        Phone.waitFor("the race", 5000, () -> level.state == 2);
    }

    /** Moves the player near the top row and pedals over the line. */
    void pedalToTheLine() {
        // At most 20 stroke pairs, stopping as soon as the level leaves state 2, so the helper
        // returns once the race ends either way.
        level.player.posY = 2 * ROW;
        for (int i = 0; i < 20 && level.state == 2; i++)
            Phone.pedal(1);
    }

    @Test
    public void singleRaceCountsDownThenPedallingWinsIt() {
        newGame(0, 0);
        assertEquals(0, level.stage.level);
        // readyIndex 3 is the countdown's "- 1 -" step, right before the race.
        Phone.waitFor("- 1 -", 3000, () -> level.readyIndex == 3);
        Phone.waitFor("the race", 1000, () -> level.state == 2);

        Player player = level.player;
        // posY falls as the rider climbs the track, so pedalling must lower it.
        int y = player.posY;
        Phone.pedal(5);
        assertTrue("pedalling climbs the track", player.posY < y);
        assertTrue(player.speed > 0);
        // Holding 5 drinks; water is capped at 50, so any sip leaves it below that.
        Phone.hold('5', 400);
        assertTrue("drinking uses water", player.water < 50);

        pedalToTheLine();
        // State 7 is read straight after the last stroke, before the result screen, state 13,
        // follows.
        assertEquals("first over the line", 7, level.state);
        Phone.waitFor("victory screen", 3000, () -> level.state == 13);
        assertNotNull(Assets.resultImage);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void singleRaceBehindARivalOrOutOfTimeIsLost() {
        singleRace(1);
        assertEquals(1, level.stage.level);
        Player rival = (Player) level.otherPlayers.elementAt(0);
        // Rival 0 on row 1 is ahead of the player's row 2 and finishes first, so the player ends
        // second: state 12.
        rival.posY = ROW;
        pedalToTheLine();
        assertEquals("second over the line", 12, level.state);
        Phone.waitFor("game over", 3000, () -> level.state == 13);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);

        singleRace(2);
        assertEquals(2, level.stage.level);
        // A zero clock ends the race as lost, in the same state 12 as a lost place.
        level.secondsLeft = 0;
        Phone.waitFor("time's up", 2000, () -> level.state == 12);
        Phone.waitFor("game over", 3000, () -> level.state == 13);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void tournamentScoresEachTrackCountsTheBonusAndEndsInVictory() {
        newGame(1, 0);
        int total = 0;
        for (int track = 0; track < 3; track++) {
            final int stage = track;
            // Each track starts after the last one's screens; the long wait covers the standings,
            // the bonus and the next countdown.
            Phone.waitFor("the race", 15000, () -> level.state == 2 && level.stage.level == stage);
            pedalToTheLine();
            int seconds = level.secondsLeft;
            Phone.waitFor("standings", 3000, () -> level.state == 5);
            // Sorted round points of the eight riders: the winner's 8 down to 0 for the last two.
            int[] round = new int[8];
            for (int i = 0; i < 8; i++)
                round[i] = level.rankedPlayers[i].roundPoints;
            Arrays.sort(round);
            assertEquals("[0, 0, 1, 2, 3, 4, 6, 8]", Arrays.toString(round));
            // The player wins each track, so rankedPlayers[0] is riderType 0 and its total after n
            // tracks is 8n.
            assertEquals(0, level.rankedPlayers[0].riderType);
            assertEquals(8 * (track + 1), level.rankedPlayers[0].totalPoints);

            // State 6 is the time bonus screen; summaryDone false means its count is still
            // running.
            Phone.waitFor("time bonus", 7000, () -> level.state == 6 && !level.summaryDone);
            Phone.waitFor("counting up", 1000, () -> level.summaryValues[0] > 0);
            // Fire skips the count to its end; the sleep lets the score settle before it is read.
            Phone.fire();
            Phone.waitFor("the bonus", 2000, () -> level.summaryDone);
            Phone.sleep(100);
            // Per-track bonus: 100 points per second left plus 5000, e.g. 40 seconds left adds
            // 9000.
            total += seconds * 100 + 5000;
            assertEquals(total, level.totalScore);
            Phone.fire();
        }
        Phone.waitFor("victory", 2000, () -> level.state == 13);
        assertNotNull(Assets.resultImage);
        // The total makes the high score table; "end" leaves the name entry.
        Phone.fire();
        Phone.waitForMenuState(9, 1000);
        Phone.press(Phone.key(Canvas.LEFT));
        Phone.waitFor("end", 1000, () -> menu.cursor == 9);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void tournamentBehindSixthGivesTheDistanceBonusThenTheNameEntryStoresTheScore() throws Exception {
        newGame(1, 0);
        Phone.waitFor("the race", 5000, () -> level.state == 2);
        // Six rivals moved to row 1, ahead of the player, leave the player seventh.
        for (int i = 0; i < 6; i++)
            ((Player) level.otherPlayers.elementAt(i)).posY = ROW;
        pedalToTheLine();
        assertEquals("seventh", 9, level.state);
        // Level state 11 with the distance bonus labels follows a seventh place.
        Phone.waitFor("distance bonus", 3000, () -> level.state == 11 && level.summaryLabels == GameLevel.distanceBonusLabels);
        Phone.fire();
        Phone.waitFor("the bonus", 2000, () -> level.summaryDone);
        Phone.sleep(100);
        int score = level.totalScore;
        assertTrue(score > 1000);
        Phone.fire();
        // After game over, Fire reaches name entry because the score ranks in the table.
        Phone.waitFor("game over", 1000, () -> level.state == 13);
        Phone.fire();
        Phone.waitForMenuState(9, 1000);

        // On this phone the right arrow is the select key, so 6 moves right.
        int up = Phone.key(Canvas.UP), down = Phone.key(Canvas.DOWN), right = '6';
        // Letters cycle both ways from blank: Up gives A and then B, Down gives Z.
        Phone.press(up);
        Phone.waitFor("A", 1000, () -> menu.playerName[0] == 'A');
        Phone.press(up);
        Phone.waitFor("B", 1000, () -> menu.playerName[0] == 'B');
        Phone.press(right);
        Phone.waitFor("second letter", 1000, () -> menu.cursor == 1);
        Phone.press(down);
        Phone.waitFor("Z", 1000, () -> menu.playerName[1] == 'Z');
        Phone.press(right);
        Phone.waitFor("third letter", 1000, () -> menu.cursor == 2);
        Phone.press(up);
        Phone.waitFor("A", 1000, () -> menu.playerName[2] == 'A');
        // Steps right past the letters to item 8, whose Fire blanks playerName[2], the A set last.
        while (menu.cursor != 8) {
            Phone.press(right);
            Phone.sleep(100);
        }
        Phone.fire();
        Phone.waitFor("clear", 1000, () -> menu.playerName[2] == ' ');
        Phone.press(right);
        Phone.waitFor("end", 1000, () -> menu.cursor == 9);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
        // Names are stored padded to eight characters: the two kept letters, then six spaces.
        assertEquals("BZ      ", Menu.highScoreNames[menu.newScoreRank]);
        assertEquals(score, Menu.highScores[menu.newScoreRank]);
        RecordStore store = RecordStore.openRecordStore("SCORE", false);
        // The whole table is kept as a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Phone.choose(3);
        Phone.waitForMenuState(8, 1000);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }

    @Test
    public void selectKeyPausesContinueResumesExitReleasesTheLevel() throws Exception {
        singleRace(0);
        // The select key opens the pause menu during a race.
        Phone.press(Menu.selectKeyCode);
        Phone.waitFor("pause menu", 1000, () -> menu.paused);
        int y = level.player.posY;
        // Down from row 0, save, lands on row 1; Fire there resumes, and the posY check proves the
        // race runs on.
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.fire();
        Phone.waitFor("racing again", 1000, () -> !menu.paused);
        Phone.pedal(3);
        assertTrue(level.player.posY < y);

        // Another screen hides the canvas for a while.
        Display display = Display.getDisplay(Phone.midlet);
        // Showing another Displayable hides the canvas; when the canvas returns, the game must
        // show the pause menu.
        display.setCurrent(new Form("call"));
        Phone.sleep(300);
        display.setCurrent(Phone.midlet.game);
        Phone.waitFor("pause menu on return", 1000, () -> menu.paused);
        Phone.fire();
        Phone.waitFor("racing again", 1000, () -> !menu.paused);
        // The same through the MIDlet lifecycle: pauseApp then startApp must end on the pause
        // menu.
        Phone.host().pauseApp();
        Phone.sleep(300);
        Phone.host().startApp();
        Phone.waitFor("pause menu after the MIDlet's pause", 1000, () -> menu.paused);

        // The host shows the canvas again on its event thread; keys go to it after that.
        Phone.sleep(300);
        Phone.press(Phone.key(Canvas.DOWN));
        // Row 2 of the pause menu is Exit.
        Phone.waitFor("Exit", 1000, () -> menu.cursor == 2);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
        // Exit drops the race's players and the biker image.
        assertNull(level.player);
        assertNull(level.otherPlayers);
        assertNull(Assets.biker);
    }

    @Test
    public void saveWhileRacingThenLoadGameRacesOnFromThere() throws Exception {
        newGame(1, 0);
        Phone.waitFor("the race", 5000, () -> level.state == 2);
        Phone.pedal(5);
        Phone.press(Menu.selectKeyCode);
        Phone.waitFor("pause menu", 1000, () -> menu.paused);
        assertEquals("save is offered first", 0, menu.cursor);
        Phone.fire();
        Phone.waitFor("saving...", 1000, () -> menu.saving);
        // The race is paused, so these values match what the save writes.
        int y = level.player.posY, seconds = level.secondsLeft, rivalY = ((Player) level.otherPlayers.elementAt(3)).posY;
        Phone.waitFor("saved", 1500, () -> !menu.saving);
        RecordStore store = RecordStore.openRecordStore("GAME_STATE", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Up from row 0 wraps to row 2, Exit.
        Phone.press(Phone.key(Canvas.UP));
        Phone.waitFor("Exit", 1000, () -> menu.cursor == 2);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);

        Phone.choose(0);
        Phone.waitForMenuState(4, 1000);
        assertTrue("Load game is enabled", menu.playEnabled[1]);
        // Cleared so that the assert below proves the load restores the tournament flag.
        menu.tournament = false;
        Phone.choose(1);
        Phone.waitForMenuState(3, 1000);
        Phone.waitFor("loaded", 3000, () -> level.player != null && level.state == 2);
        assertTrue(menu.tournament);
        assertEquals(0, level.stage.level);
        // The race runs between the load and these checks, so the clock may lose up to a second
        // and the rider may gain up to 20 rows.
        assertTrue(level.secondsLeft >= seconds - 1);
        assertTrue(level.player.posY <= y && level.player.posY > y - 20 * ROW);
        assertTrue(((Player) level.otherPlayers.elementAt(3)).posY <= rivalY);
        int loadedY = level.player.posY;
        Phone.pedal(2);
        assertTrue("races on", level.player.posY < loadedY);
        Phone.press(Menu.selectKeyCode);
        Phone.waitFor("pause menu", 1000, () -> menu.paused);
        Phone.press(Phone.key(Canvas.UP));
        Phone.waitFor("Exit", 1000, () -> menu.cursor == 2);
        Phone.fire();
        Phone.waitForMenuState(2, 1000);
    }
}
