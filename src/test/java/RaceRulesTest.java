/*
 * Tests race rules on a fresh Menu and GameLevel, driven frame by frame, while the real game waits
 * in its main menu. Setup builds the City level, level 0, with a seeded Random and starts it in
 * race state 2; frame sets the held pedals and calls update once. Helpers place the player by
 * column and row and reset the rivals so that each check sees only the player's own moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a race rests on, on a level of its own that the test steps frame by frame while the
 * game itself waits in its main menu.
 */
public class RaceRulesTest {
    static final int ROW = Board.tileHeight * Player.scale;

    Menu menu;
    GameLevel level;
    Player player;

    @BeforeClass
    public static void startHost() {
        Phone.mainMenu();
    }

    @Before
    public void cityRace() {
        // A separate Menu with its own level; static fields such as difficulty and sound are
        // shared with the running game, so they are set before each test.
        menu = new Menu(Phone.midlet.game);
        Menu.difficulty = 0;
        Menu.soundSetting = 0;
        level = menu.level;
        // A fixed seed makes the level's random choices repeat on every run.
        level.random = new Random(7);
        level.initLevel(0);
        // Skips the countdown and starts in the race state.
        level.state = 2;
        player = level.player;
    }

    /** One update of the level with the given pedals held; the race clock stands still. */
    void frame(boolean up, boolean down) {
        level.secondTimer = 1000;
        menu.upHeld = up;
        menu.downHeld = down;
        level.update();
    }

    /** Puts the player on the given row and column with the given speed, away from the rivals. */
    void place(int column, int row, int speed) {
        player.posX = column * ROW;
        player.posY = row * ROW;
        player.speed = speed;
        level.resetOtherPlayers();
    }

    @Test
    public void pedallingNeedsAlternationCostsStaminaAndGivesNothingWhenSpent() {
        level.resetOtherPlayers();
        // A valid stroke sets speed to cruiseSpeed less the 5 lost each frame, and each frame
        // without a new stroke loses 5 more: cruise-5, -10, -15.
        frame(true, false);
        assertEquals("the first stroke is 8", 0, player.speed);
        assertFalse("holding 2 presses no Up for the menus", menu.upPressed);
        frame(false, true);
        assertEquals(Player.cruiseSpeed - 5, player.speed);
        frame(false, true);
        assertEquals("the same pedal twice adds nothing", Player.cruiseSpeed - 10, player.speed);
        frame(true, true);
        assertEquals("both pedals add nothing", Player.cruiseSpeed - 15, player.speed);
        int y = player.posY;
        boolean up = true;
        int health = player.health;
        // Ten alternating frames are five stroke pairs.
        for (int i = 0; i < 10; i++, up = !up)
            frame(up, !up);
        assertTrue(player.posY < y);
        assertTrue("strokes drain stamina", player.health < health);
        for (int i = 0; i < 100; i++, up = !up)
            frame(up, !up);
        // At zero stamina a stroke adds nothing, so speed 100 only loses the 5 per frame.
        place(7, 180, 100);
        player.health = 0;
        frame(up, !up);
        assertEquals("no speed at zero stamina", 100 - 5, player.speed);
    }

    @Test
    public void drinkingTradesWaterForStaminaAndLeaningMovesSideways() {
        place(5, 200, 300);
        player.health = 50;
        // From 50 water, frame 1 starts the drink and frames 2 and 3 take one water each, ending
        // at 48.
        menu.fireHeld = true;
        for (int i = 0; i < 3; i++)
            frame(false, false);
        assertEquals("one frame to start drinking, then a sip a frame", 48, player.water);
        // Two sips lift stamina from 50 past 55, so each sip gives back more stamina than the
        // water it costs.
        assertTrue(player.health > 55);
        menu.fireHeld = false;
        frame(false, false);
        int x = player.posX;
        menu.leftHeld = true;
        frame(false, false);
        frame(false, false);
        assertTrue(player.posX < x);
        menu.leftHeld = false;
        menu.rightHeld = true;
        x = player.posX;
        for (int i = 0; i < 5; i++)
            frame(false, false);
        assertTrue(player.posX > x);
    }

    @Test
    public void aBlockedTileCrashesTheRiderWhoRespawnsOnFreeGround() {
        // The City map has a blocked tile at column 3, row 205.
        place(3, 207, 200);
        // Starting two rows below the blocked row at speed 200, the rider reaches it within 20
        // frames, falls to state 3 and stops.
        for (int i = 0; i < 20 && player.state != 3; i++)
            frame(false, false);
        assertEquals("fallen", 3, player.state);
        assertEquals(0, player.speed);
        for (int i = 0; i < 20 && player.state == 3; i++)
            frame(false, false);
        assertEquals("riding again", 0, player.state);
        // posX / Player.scale is the pixel x that findSafeColumn returns for the rider's row, and
        // that cell's block bit 1 must be clear.
        int x = player.posX / Player.scale;
        assertEquals(level.stage.findSafeColumn(player.posY / Player.scale), x);
        assertEquals(0, level.stage.getCellFlags(x, player.posY / Player.scale) & 1);
        assertTrue("grace after the fall", player.hitTimer > 0);
    }

    @Test
    public void aWaterStationRefillsWater() {
        // Each obstacle is an int array whose first two values are its x and y in position units.
        int[] station = (int[]) level.obstacles.elementAt(0);
        place(0, 0, 0);
        player.posX = station[0];
        player.posY = station[1];
        player.water = 10;
        frame(false, false);
        // One visit adds 25 water: 10 becomes 35.
        assertEquals(35, player.water);
        player.water = 40;
        player.hitTimer = 0;
        station[2] = 0;
        frame(false, false);
        // 40 plus 25 would be 65; the refill stops at 50.
        assertEquals("water is capped", 50, player.water);
    }

    @Test
    public void eachCheckpointFlagAddsFifteenSecondsOnce() {
        // Row 162 lies just below checkpoint row 160; at speed 400 the rider passes it within 20
        // frames, and with the clock frozen only the flag changes secondsLeft.
        place(5, 162, 400);
        int seconds = level.secondsLeft;
        for (int i = 0; i < 20; i++)
            frame(false, false);
        assertEquals(seconds + 15, level.secondsLeft);
        place(5, 162, 400);
        for (int i = 0; i < 20; i++)
            frame(false, false);
        assertEquals("once", seconds + 15, level.secondsLeft);
        // Row 102 lies just below the next flag, which counts once more.
        place(5, 102, 400);
        for (int i = 0; i < 20; i++)
            frame(false, false);
        assertEquals(seconds + 30, level.secondsLeft);
    }

    @Test
    public void climbsSlowAndDescentsSpeedTheRider() {
        // City: rows 200-215 climb, rows 120-130 fall, row 180 is flat.
        int[] rows = { 210, 180, 127 };
        int[] speeds = new int[3];
        for (int i = 0; i < 3; i++) {
            // One frame from each row at the same speed 300: the climb must lose more speed than
            // flat ground, the descent less.
            place(7, rows[i], 300);
            frame(false, false);
            speeds[i] = player.speed;
        }
        assertTrue(speeds[0] < speeds[1]);
        assertTrue(speeds[2] > speeds[1]);
    }

    @Test
    public void rivalsRideAndSteer() {
        int[] start = new int[7];
        for (int i = 0; i < 7; i++)
            start[i] = ((Player) level.otherPlayers.elementAt(i)).posY;
        boolean leaned = false;
        // update is called with no held keys, so the player stays; over 300 frames each rival must
        // climb more than 30 rows and at least one must lean, rider state 1 or 2.
        for (int f = 0; f < 300; f++) {
            level.update();
            for (int i = 0; i < 7; i++) {
                int state = ((Player) level.otherPlayers.elementAt(i)).state;
                leaned |= state == 1 || state == 2;
            }
        }
        for (int i = 0; i < 7; i++)
            assertTrue(((Player) level.otherPlayers.elementAt(i)).posY < start[i] - 30 * ROW);
        assertTrue(leaned);
        // Paints once before the rank is read; with every rival ahead, the player is 8th of 8.
        level.paint(Phone.midlet.game.bufferGraphics);
        assertEquals("the player stood still: last", 8, level.rank);
    }

    @Test
    public void cellFlagsAtTheEdgesAndSafeColumns() {
        Board board = level.stage;
        assertEquals("left of the board is blocked", 1, board.getCellFlags(-1, 100));
        assertEquals("above the board is open", 0, board.getCellFlags(50, -1));
        assertEquals("past the bottom reads open", 0, board.getCellFlags(50, 250 * Board.tileHeight));
        assertEquals("edge column", 1, board.getCellFlags(5, 100));
        assertEquals("road", 0, board.getCellFlags(50, 100));
        assertEquals("checkpoint row", 2, board.getCellFlags(50, 160 * Board.tileHeight));
        // Row 205: columns 1-2 free, 3 blocked: the middle of the first free run.
        assertEquals(2 * Board.tileWidth, board.findSafeColumn(205 * Board.tileHeight));
        // A clear row: columns 1-10 free up to the blocked edge column 11.
        assertEquals(6 * Board.tileWidth, board.findSafeColumn(20 * Board.tileHeight));
    }

    @Test
    public void scoreRankAndInsertKeepTheTableSorted() {
        Menu.highScores = new int[] { 1000, 800, 600, 400, 200 };
        Menu.highScoreNames = new String[] { "A", "B", "C", "D", "E" };
        // findScoreRank returns the first index whose score is lower, or -1: 1001 gives 0, 700
        // gives 2, and 200 ties the last and gives -1.
        assertEquals(0, menu.findScoreRank(1001));
        assertEquals(2, menu.findScoreRank(700));
        assertEquals("a tie does not rank", -1, menu.findScoreRank(200));
        // insertScore shifts the lower entries down one place and drops the last, keeping both
        // arrays aligned.
        menu.insertScore(2, "N", 700);
        assertEquals("[1000, 800, 700, 600, 400]", java.util.Arrays.toString(Menu.highScores));
        assertEquals("[A, B, N, C, D]", java.util.Arrays.toString(Menu.highScoreNames));
        menu.insertScore(4, "L", 500);
        assertEquals("[1000, 800, 700, 600, 500]", java.util.Arrays.toString(Menu.highScores));
        assertEquals("[A, B, N, C, L]", java.util.Arrays.toString(Menu.highScoreNames));
    }

    @Test
    public void saveAndLoadRoundTripARace() throws Exception {
        menu.tournament = true;
        // Forty alternating frames move the player off the start, so the saved state differs from
        // a fresh level.
        for (int f = 0; f < 40; f++)
            frame(f % 2 == 0, f % 2 == 1);
        level.totalPoints[3] = 12;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.saveState(new DataOutputStream(bytes));

        // A second Menu with its own level, so the load fills new objects instead of reusing the
        // first level's.
        Menu other = new Menu(Phone.midlet.game);
        other.level.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        GameLevel copy = other.level;
        assertTrue(other.tournament);
        assertEquals(level.secondsLeft, copy.secondsLeft);
        assertEquals(12, copy.totalPoints[3]);
        assertEquals(0, copy.stage.level);
        assertEquals(player.posX, copy.player.posX);
        assertEquals(player.posY, copy.player.posY);
        assertEquals(player.health, copy.player.health);
        assertEquals(7, copy.otherPlayers.size());
        for (int i = 0; i < 7; i++) {
            Player rival = (Player) level.otherPlayers.elementAt(i);
            Player loaded = (Player) copy.otherPlayers.elementAt(i);
            assertEquals(rival.posY, loaded.posY);
            assertEquals(rival.riderType, loaded.riderType);
        }
        // The obstacles are restored too.
        assertFalse(copy.obstacles.isEmpty());
    }
}
