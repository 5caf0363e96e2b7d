/*
 * Runs one race level as a numbered state machine, toward the top row of the board. The canvas
 * calls update for logic and paint for drawing. update moves through the states: loading a level,
 * a timed ready countdown, the race itself (the local player, seven AI riders and the obstacles),
 * then the finish, ranking, bonus summary and result screens, before handing control back with
 * canvas.setState(10). paint draws the screen for the current state, and some drawing steps also
 * change game state: drawHud sets rank, drawSummary advances the bonus tally, and drawObstacles
 * steps the obstacle animations. saveState and loadState write and read the same fields in the
 * same order so a game can be resumed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {

    /**
     * Owner of the frame timing and screen size, read through its static frameTime, screenWidth
     * and screenHeight.
     */
    public GameCanvas screen;
    /**
     * Supplies the key flags, the tournament flag, outlined text drawing and the final setState
     * call.
     */
    public Menu canvas;

    /**
     * Fonts are created once when the class loads and are shared by every screen this class draws.
     */
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Current step of the state machine; update changes it and paint only reads it. States 3 and 8
     * are never set here.
     */
    public int state;
    /**
     * Tile board for the current level; its level field also records which level is being played.
     */
    public Board stage;
    /**
     * Positions are fixed-point: dividing by Player.scale gives pixels, and dividing again by
     * Board.tileHeight gives the tile row.
     */
    public Player player;
    public Random random;

    /**
     * Starts at 60 - difficulty * 3, so difficulty 2 gives 54, and drops once per second of race
     * time.
     */
    public int secondsLeft;
    /**
     * Milliseconds left before the next secondsLeft tick. It starts at 0, so the first race frame
     * ticks at once.
     */
    public long secondTimer;
    /**
     * Accumulated across levels by the summary screens; resetToLevel clears it.
     */
    public int totalScore;
    /**
     * Wall-clock time in milliseconds after which a timed state moves on. Each state compares it
     * with System.currentTimeMillis().
     */
    public long stateDeadline;
    /**
     * Index into readyTexts for the countdown state; once it passes the last entry, the race
     * starts.
     */
    public int readyIndex;
    public static String[] readyTexts = { "Ready?", "- 3 -", "- 2 -", "- 1 -", "Go!" };
    public static String timeUpText = "Time's Up!";
    public static String doneText = "You did it!";
    public static String loadingText = "Loading...";
    /**
     * Points for finishing places 1 to 6 in a tournament; places 7 and 8 score nothing.
     */
    public final int[] rankPoints = { 8, 6, 4, 3, 2, 1 };
    /**
     * roundPoints and totalPoints are indexed by riderType, not by finishing place, so each rider
     * keeps its running total across levels.
     */
    public int[] roundPoints;
    public int[] totalPoints;
    /**
     * Filled only when a tournament round ends: first sorted by height on the board, then by total
     * points for the standings table.
     */
    public Player[] rankedPlayers;

    public static String[] distanceBonusLabels = { "distance x5=" };
    public static String[] timeBonusLabels = { "Time x100=", "Bonus x5000=" };
    /**
     * Layout of the summary rows: labels are left-anchored at labelX, values right-anchored at
     * valueX, and row i sits at rowTop + i * rowGap.
     */
    public static int labelX = 10;
    public static int valueX = 110;
    public static int rowTop = 60;
    public static int rowGap = 20;
    /**
     * The four summary arrays run in parallel, one entry per summary row. showSummary replaces
     * them, and drawSummary changes values and counts as the tally runs.
     */
    public String[] summaryLabels;
    public int[] summaryValues;
    public int[] summaryBonusCounts;
    public int[] summaryBonusStep;
    public int summaryIndex;
    public boolean summaryDone;
    /**
     * Screen positions for the HUD progress marker, the profile image and the health bar.
     */
    public static int markerX = 70;
    public static int markerBaseY = 170;
    public static int markerTravel = 47;
    public static int markerOffsetX = 65;
    public static int markerY = 145;
    public static int barX = 5;
    public static int barY = 159;
    public static int barWidth = 50;
    public static int barHeight = 10;
    /**
     * Place of the local player, 1 to 8, computed each frame by drawHud. update reads it when the
     * player finishes, so it holds the value from the latest paint.
     */
    public int rank;
    /**
     * Held flags mirror the keys currently down; pressed flags are one-shot presses that the code
     * clears once it acts on them.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public Vector otherPlayers;

    /**
     * Per level, a list of {column, row} tile positions; addObstacle turns each into fixed-point
     * coordinates. The outer index is the level number passed to initLevel.
     */
    public static final int[][][] levelObstacles = {
        { { 6, 197 }, { 2, 133 }, { 4, 82 }, { 2, 27 } },
        { { 4, 199 }, { 5, 140 }, { 3, 79 }, { 2, 26 } },
        { { 6, 190 }, { 6, 108 }, { 6, 50 } },
        { { 4, 183 }, { 7, 112 }, { 1, 60 }, { 1, 29 } }
    };
    /**
     * Maps the obstacle animation counter (6 down to 0) to a cell in a 3-wide sprite sheet.
     * Counter 0 gives frame 2, the idle cell.
     */
    public static final int[] obstacleFrameOrder = { 2, 1, 0, 6, 5, 4, 3 };
    /**
     * Each element is an int[3]: fixed-point x, fixed-point y, and an animation counter that is 0
     * when idle.
     */
    public Vector obstacles;
    public static int obstacleWidth = 16;
    public static int obstacleHeight = 8;

    /**
     * The summary arrays get placeholder contents until the first showSummary call replaces them.
     */
    public GameLevel(Menu canvas, GameCanvas screen) {
        this.roundPoints = new int[8];
        this.totalPoints = new int[8];
        this.rankedPlayers = new Player[8];
        this.summaryLabels = new String[] { "line 1 =", "line 2 =" };
        this.summaryValues = new int[] { 0, 1 };
        this.summaryBonusCounts = new int[] { 10, 20 };
        this.summaryBonusStep = new int[] { 100, 20 };
        this.screen = screen;
        this.canvas = canvas;
        this.stage = new Board();
        // Seeded from the clock, so randomBelow gives a different sequence each run.
        this.random = new Random(System.currentTimeMillis());
    }

    /**
     * State 0 loads level + 1 on the next update, so passing n starts level n + 1. The total score
     * is cleared for the new run.
     */
    public final void resetToLevel(int level) {
        this.state = 0;
        this.stage.level = level;
        this.totalScore = 0;
    }

    /**
     * State 15 shows the loading screen while the next update calls canvas.loadRecord(0), then
     * goes straight to the racing state.
     */
    public final void loadSavedGame() {
        this.state = 15;
    }

    /**
     * Key flags are loaded first so drawSummary sees this frame's fire press, and saved last so
     * any press it consumes stays cleared on the canvas.
     */
    public final void paint(Graphics g) {
        this.loadInput();
        switch (this.state) {
        case 0:
        case 14:
        case 15:
            // Anchor 17 is HCENTER | TOP in the MIDP Graphics constants, so the text is centered
            // on the screen's midpoint.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(GameLevel.largeFont);
            this.canvas.drawOutlinedText(g, GameLevel.loadingText,
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, 16777215);
            break;
        case 1:
            this.drawWorld(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(GameLevel.largeFont);
            this.canvas.drawOutlinedText(g, GameLevel.readyTexts[this.readyIndex],
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, 16777215);
            break;
        case 4:
        case 7:
            this.drawWorld(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(GameLevel.mediumFont);
            this.canvas.drawOutlinedText(g, GameLevel.doneText,
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, 16777215);
            break;
        case 9:
        case 12:
            this.drawWorld(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(GameLevel.mediumFont);
            this.canvas.drawOutlinedText(g, "You failed!",
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, 16777215);
            break;
        case 10:
            this.drawWorld(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(GameLevel.mediumFont);
            this.canvas.drawOutlinedText(g, GameLevel.timeUpText,
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17, 16777215);
            break;
        // State 16 lasts one update, so the world is drawn a final time just before update
        // releases the board and opens the summary.
        case 2:
        case 16:
            this.drawWorld(g);
            break;
        // drawSummary both draws and advances the bonus tally, so the tally moves on only while
        // these states are painted.
        case 6:
        case 11:
            this.drawSummary(g);
            break;
        // Tournament standings, one row per rider, 12 pixels apart from y = 30. Rider type 0, the
        // local player, is drawn in a separate color.
        case 5:
            this.drawWorld(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setFont(GameLevel.smallFont);
            this.canvas.drawOutlinedText(g, "Name", 2, 15, 0, 43520);
            this.canvas.drawOutlinedText(g, "Score", 65, 15, 0, 43520);
            this.canvas.drawOutlinedText(g, "Total", 100, 15, 0, 43520);
            for (int i = 0; i < 8; ++i) {
                this.canvas.drawOutlinedText(g,
                    Player.riderNames[this.rankedPlayers[i].riderType], 2, 30 + 12 * i, 0,
                    (this.rankedPlayers[i].riderType == 0) ? 16776960 : 16777215);
                this.canvas.drawOutlinedText(g,
                    this.rankedPlayers[i].roundPoints + "", 75, 30 + 12 * i,
                    17, (this.rankedPlayers[i].riderType == 0) ? 16776960 : 16777215);
                this.canvas.drawOutlinedText(g,
                    this.rankedPlayers[i].totalPoints + "", 110, 30 + 12 * i,
                    17, (this.rankedPlayers[i].riderType == 0) ? 16776960 : 16777215);
            }
            break;
        case 13:
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(Assets.resultImage, 0, 0, 0);
            break;
        }
        this.saveInput();
    }

    /**
     * The camera is centered on the local player's pixel position before anything is drawn.
     * Obstacles, AI riders, the player and the HUD then draw in that order, so later ones appear
     * on top.
     */
    public final void drawWorld(Graphics g) {
        this.stage.centerCamera(this.player.posX / Player.scale, this.player.posY / Player.scale);
        this.stage.render(g);
        this.drawObstacles(g);
        this.paintOtherPlayers(g);
        this.player.draw(g);
        this.drawHud(g);
    }

    /**
     * The obstacles and the other riders are rebuilt before the board changes. The local player
     * starts at tile (4, 243). Rider i goes to column 6 if i is odd and column 4 if i is even, on
     * row 243 + (i / 2) * 2: rider 1 at (6, 243), rider 2 at (4, 245), up to rider 7 at (6, 249).
     * The ready countdown starts with a 500 ms deadline.
     */
    public final void initLevel(int index) {
        this.resetOtherPlayers();
        this.buildObstacles(index);
        this.stage.setLevel(index);
        this.player = new Player(this,
            4 * Board.tileWidth * Player.scale,
            243 * Board.tileHeight * Player.scale, 0);
        for (int i = 1; i < 8; ++i) {
            int px = 4 + ((i % 2 == 1) ? 2 : 0);
            int py = 243 + i / 2 * 2;
            Player p = new Player(this,
                px * Board.tileWidth * Player.scale,
                py * Board.tileHeight * Player.scale, i);
            this.otherPlayers.addElement(p);
        }
        this.secondsLeft = 60 - Menu.difficulty * 3;
        this.secondTimer = 0L;
        this.readyIndex = 0;
        this.stateDeadline = System.currentTimeMillis() + 500L;
        this.state = 1;
    }

    /**
     * Advances the state machine by one step. Most timed states wait until stateDeadline has
     * passed, then set the next state and a new deadline together.
     */
    public final void update() {
        this.loadInput();
        switch (this.state) {
        case 0:
            this.initLevel(this.stage.level + 1);
            break;
        case 1:
            // Each countdown text shows for 500 ms, and the final "Go!" for 200 ms. After
            // readyIndex passes 4, racing (state 2) begins.
            if (this.stateDeadline >= System.currentTimeMillis()) {
                break;
            }
            ++this.readyIndex;
            if (this.readyIndex >= GameLevel.readyTexts.length) {
                this.state = 2;
                break;
            }
            this.stateDeadline = System.currentTimeMillis() + 500L;
            if (this.readyIndex == GameLevel.readyTexts.length - 1) {
                this.stateDeadline = System.currentTimeMillis() + 200L;
                break;
            }
            break;
        case 2:
            // Player input is read, the player is stepped, and the input is written back before
            // the AI riders move, so every rider in the frame sees the player's new position.
            this.player.readInput();
            this.player.update();
            this.player.writeInput();
            this.updateOtherPlayers();
            this.checkObstacleHits();
            // The finish is reached when the player's tile row drops below 1. In a tournament,
            // places 1 to 6 go to the done screen (4) and places 7 and 8 to the failed screen (9).
            // Outside a tournament, only first place counts as a win (7); any other place goes to
            // 12.
            if (this.player.posY / Player.scale / Board.tileHeight < 1) {
                Assets.playSound(6);
                if (this.canvas.tournament) {
                    if (this.rank > 6) {
                        this.state = 9;
                    } else {
                        this.state = 4;
                    }
                } else if (this.rank > 1) {
                    this.state = 12;
                } else {
                    this.state = 7;
                }
                this.stateDeadline = System.currentTimeMillis() + 2000L;
                break;
            }
            // Each frame takes at least 60 ms off the timer, so short frames still count down.
            // After 1000 ms a second is taken off.
            if (GameCanvas.frameTime < 60L) {
                this.secondTimer -= 60L;
            } else {
                this.secondTimer -= GameCanvas.frameTime;
            }
            if (this.secondTimer >= 0L) {
                break;
            }
            this.secondTimer = 1000L;
            --this.secondsLeft;
            // Time runs out only when the counter would go below zero, so the display reaches 0
            // and holds it for one more second before time-up.
            if (this.secondsLeft < 0) {
                this.secondsLeft = 0;
                if (this.canvas.tournament) {
                    this.state = 10;
                } else {
                    this.state = 12;
                }
                this.stateDeadline = System.currentTimeMillis() + 2000L;
                break;
            }
            break;
        case 4:
            if (this.stateDeadline < System.currentTimeMillis()) {
                this.state = 5;
                this.stateDeadline = System.currentTimeMillis() + 5000L;
                // Slot 0 is the local player and slots 1 to 7 are the AI riders in list order, so
                // the sorts below need all eight slots filled.
                this.rankedPlayers[0] = this.player;
                for (int j = 0; j < this.otherPlayers.size(); ++j) {
                    this.rankedPlayers[j + 1] = (Player) this.otherPlayers.elementAt(j);
                }
                // Bubble sort by posY, smallest first, so the rider highest on the board ranks
                // first. Swaps happen only on a strict difference, so ties keep the list order.
                for (int l = 0; l < 7; ++l) {
                    for (int index = 6; index >= l; --index) {
                        Player current = this.rankedPlayers[index];
                        Player next = this.rankedPlayers[index + 1];
                        if (next.posY < current.posY) {
                            this.rankedPlayers[index] = next;
                            this.rankedPlayers[index + 1] = current;
                        }
                    }
                }
                // The top six places score rankPoints. For example, finishing second adds 6 to
                // that rider type's total. Places 7 and 8 keep roundPoints from earlier rounds on
                // their Player objects.
                for (int l = 0; l < 6; ++l) {
                    this.roundPoints[this.rankedPlayers[l].riderType] = this.rankPoints[l];
                    this.totalPoints[this.rankedPlayers[l].riderType] += this.rankPoints[l];
                    this.rankedPlayers[l].roundPoints = this.rankPoints[l];
                    this.rankedPlayers[l].totalPoints = this.totalPoints[this.rankedPlayers[l].riderType];
                }
                // A second bubble sort orders the standings table by total points, highest first.
                for (int l = 0; l < 7; ++l) {
                    for (int index = 6; index >= l; --index) {
                        Player current = this.rankedPlayers[index];
                        Player next = this.rankedPlayers[index + 1];
                        if (next.totalPoints > current.totalPoints) {
                            this.rankedPlayers[index] = next;
                            this.rankedPlayers[index + 1] = current;
                        }
                    }
                }
                break;
            }
            break;
        case 5:
            if (this.stateDeadline < System.currentTimeMillis()) {
                this.state = 16;
                this.stateDeadline = System.currentTimeMillis() + 10000L;
                break;
            }
            break;
        case 16:
            this.state = 6;
            this.stage.release();
            Assets.loadSummaryImages();
            this.stateDeadline = System.currentTimeMillis() + 10000L;
            // Time bonus: row one adds 100 per remaining second, and row two adds 5000 once. With
            // 20 seconds left, 2000 + 5000 = 7000 goes to totalScore.
            this.showSummary(GameLevel.timeBonusLabels, new int[] { 0, 0 },
                new int[] { 100, 5000 }, new int[] { this.secondsLeft, 1 });
            break;
        case 6:
            // Once the tally is done, the screen waits for the deadline or a fire press. Level 2
            // ends with the victory screen; any other level loads the next one through state 14.
            if (this.summaryDone && (this.stateDeadline < System.currentTimeMillis() || this.firePressed)) {
                this.firePressed = false;
                Assets.stopCurrentSound();
                if (this.stage.level == 2) {
                    this.stateDeadline = System.currentTimeMillis() + 10000L;
                    Assets.resultImage = Assets.loadImage("victory");
                    this.state = 13;
                    Assets.playSound(5);
                    break;
                }
                this.state = 14;
                break;
            }
            break;
        case 7:
            if (this.stateDeadline < System.currentTimeMillis()) {
                this.stage.release();
                Assets.stopCurrentSound();
                this.stateDeadline = System.currentTimeMillis() + 10000L;
                Assets.resultImage = Assets.loadImage("victory");
                this.state = 13;
                Assets.playSound(5);
                break;
            }
            break;
        case 9:
            if (this.stateDeadline < System.currentTimeMillis()) {
                this.state = 11;
                this.stage.release();
                Assets.loadSummaryImages();
                // Distance bonus: 5 points for each tile row climbed from 250. Ending on row 100
                // gives 150 steps, or 750 points.
                this.showSummary(GameLevel.distanceBonusLabels, new int[1],
                    new int[] { 5 }, new int[] {
                    250 - this.player.posY / Player.scale / Board.tileHeight
                });
                break;
            }
            break;
        case 10:
            if (this.stateDeadline < System.currentTimeMillis()) {
                this.state = 11;
                this.stage.release();
                Assets.loadSummaryImages();
                this.showSummary(GameLevel.distanceBonusLabels, new int[1],
                    new int[] { 5 }, new int[] {
                    250 - this.player.posY / Player.scale / Board.tileHeight
                });
                break;
            }
            break;
        case 11:
            if (this.summaryDone && (this.stateDeadline < System.currentTimeMillis() || this.firePressed)) {
                this.firePressed = false;
                this.stateDeadline = System.currentTimeMillis() + 10000L;
                this.state = 13;
                Assets.resultImage = Assets.loadImage("gameover");
                Assets.playSound(3);
                break;
            }
            break;
        case 12:
            if (this.stateDeadline < System.currentTimeMillis()) {
                this.stage.release();
                Assets.stopCurrentSound();
                this.stateDeadline = System.currentTimeMillis() + 10000L;
                this.state = 13;
                Assets.resultImage = Assets.loadImage("gameover");
                Assets.playSound(3);
                break;
            }
            break;
        case 13:
            // Clears the ranking slots before the canvas takes over, so no references to this
            // race's riders remain here.
            if (this.stateDeadline < System.currentTimeMillis() || this.firePressed) {
                this.firePressed = false;
                this.canvas.setState(10);
                for (int j = 0; j < 8; ++j) {
                    this.rankedPlayers[j] = null;
                }
                // saveInput is skipped: it would put back the keys that setState has just cleared.
                return;
            }
            break;
        case 14:
            this.initLevel(this.stage.level + 1);
            break;
        // canvas.loadRecord(0) is expected to restore this object's state. The racing state is
        // then set directly, skipping the countdown.
        case 15: {
            this.canvas.loadRecord(0);
            this.state = 2;
            break;
        }
        }
        this.saveInput();
    }

    /**
     * Takes the absolute value of the next random int and returns its remainder by range.
     */
    public final int randomBelow(int range) {
        return Math.abs(this.random.nextInt()) % range;
    }

    /**
     * Restarts the animated tally at row 0. The arrays are kept by reference, so drawSummary's
     * changes to values and counts land in the caller's arrays.
     */
    public final void showSummary(String[] labels, int[] values, int[] steps, int[] counts) {
        this.summaryIndex = 0;
        this.summaryDone = false;
        this.summaryLabels = labels;
        this.summaryBonusStep = steps;
        this.summaryBonusCounts = counts;
        this.summaryValues = values;
        Assets.playSound(1);
    }

    /**
     * Called from paint, it runs one tally step per frame. The current row gains one step while
     * its count is above zero, and fire adds the whole remaining count at once. When the count
     * reaches zero, the next row starts; after the last row, every value is added to totalScore
     * and summaryDone is set.
     */
    public final void drawSummary(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(Assets.scoreBox, GameCanvas.screenWidth / 2,
            GameCanvas.screenHeight / 2, 3);
        g.setFont(GameLevel.smallFont);
        g.setColor(255, 255, 255);
        for (int i = 0; i <= this.summaryIndex; ++i) {
            // Rows up to summaryIndex are drawn, so rows appear one at a time as the tally reaches
            // them.
            if (this.summaryLabels[this.summaryIndex] != null) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawString(this.summaryLabels[i], GameLevel.labelX,
                    GameLevel.rowTop + i * GameLevel.rowGap, 20);
                g.drawString(this.summaryValues[i] + "", GameLevel.valueX,
                    GameLevel.rowTop + i * GameLevel.rowGap, 24);
            }
        }
        if (this.summaryDone) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawString("TOTAL = ", GameCanvas.screenWidth / 2, GameLevel.rowTop + 2
                * GameLevel.rowGap, 17);
            drawNumber(g, this.totalScore, 6, GameCanvas.screenWidth / 2 - 36,
                GameLevel.rowTop + 3 * GameLevel.rowGap, false);
        } else if (this.summaryBonusCounts[this.summaryIndex] != 0) {
            if (this.firePressed) {
                this.firePressed = false;
                this.summaryValues[this.summaryIndex] += this.summaryBonusStep[this.summaryIndex]
                    * this.summaryBonusCounts[this.summaryIndex];
                this.summaryBonusCounts[this.summaryIndex] = 0;
            } else {
                --this.summaryBonusCounts[this.summaryIndex];
                this.summaryValues[this.summaryIndex] += this.summaryBonusStep[this.summaryIndex];
                Assets.playEffect(1);
            }
        } else {
            ++this.summaryIndex;
            // Stepping past the last row moves the index back so it stays valid for the arrays,
            // then opens the 10-second wait before the summary can be left.
            if (this.summaryIndex == this.summaryLabels.length) {
                --this.summaryIndex;
                this.stateDeadline = System.currentTimeMillis() + 10000L;
                this.summaryDone = true;
                for (int i = 0; i < this.summaryValues.length; ++i) {
                    this.totalScore += this.summaryValues[i];
                }
            } else if (this.summaryLabels[this.summaryIndex] == null) {
                ++this.summaryIndex;
            }
        }
    }

    /**
     * The seconds counter uses the second row of the digit strip when 10 or fewer remain. The cell
     * right after the two digits draws glyph 10 (offset -120) from the same strip.
     */
    public final void drawHud(Graphics g) {
        drawNumber(g, this.secondsLeft, 2, GameCanvas.screenWidth / 2 - 12, 8,
            this.secondsLeft <= 10);
        g.setClip(GameCanvas.screenWidth / 2 - 12 + 24, 8, 12,
            9);
        g.drawImage(Assets.numbers, GameCanvas.screenWidth / 2 - 12 + 24
            - 120, 8
            - ((this.secondsLeft <= 10) ? 9 : 0), 0);
        // The marker slides from left to right as the player climbs. At row 243, 47 - 243 * 47 *
        // 100 / 25000 = 47 - 45 = 2 pixels; at row 0 it reaches the full 47.
        final int distance = this.player.posY / Player.scale
            / Board.tileHeight;
        final int progress = GameLevel.markerTravel - distance
            * GameLevel.markerTravel * 100 / 25000;
        g.setClip(GameLevel.markerOffsetX + progress,
            GameLevel.markerY,
            Assets.positionIndicator.getWidth(), Assets.positionIndicator.getHeight());
        g.drawImage(Assets.positionIndicator,
            GameLevel.markerOffsetX + progress,
            GameLevel.markerY, 0);
        g.setClip(GameLevel.markerX, GameLevel.markerBaseY
            - Assets.profile.getHeight(), Assets.profile.getWidth(),
            Assets.profile.getHeight());
        g.drawImage(Assets.profile, GameLevel.markerX,
            GameLevel.markerBaseY - Assets.profile.getHeight(), 0);
        // Health 100 fills the 50-pixel bar exactly. The bar is clipped to barWidth, so higher
        // values never overflow it.
        int healthWidth = this.player.health * GameLevel.barWidth * 100 / 10000;
        g.setClip(GameLevel.barX, GameLevel.barY, GameLevel.barWidth,
            GameLevel.barHeight);
        g.setColor(247, 148, 28);
        g.fillRect(GameLevel.barX, GameLevel.barY, healthWidth,
            GameLevel.barHeight);
        g.setColor(255, 255, 255);
        g.drawRect(GameLevel.barX, GameLevel.barY, GameLevel.barWidth - 1,
            GameLevel.barHeight - 1);
        // The gauge marker is placed at twice the scaled water value. Water is capped at 50 in
        // checkObstacleHits.
        int gaugeWidth = this.player.water * GameLevel.barWidth * 99 / 10000;
        g.setClip(GameLevel.barX + gaugeWidth * 2, GameLevel.barY - 1,
            Assets.waterIndicator.getWidth(), Assets.waterIndicator.getHeight());
        g.drawImage(Assets.waterIndicator, GameLevel.barX + gaugeWidth * 2,
            GameLevel.barY - 1, 0);
        // Place is 1 plus the number of AI riders higher on the board, that is, with a smaller
        // posY. Riders level with the player do not push the place down.
        int place = 1;
        for (int i = 0; i < this.otherPlayers.size(); ++i) {
            Player other = (Player) this.otherPlayers.elementAt(i);
            if (other.posY < this.player.posY) {
                ++place;
            }
        }
        g.setClip(GameCanvas.screenWidth - 20, 0, 20, 20);
        drawNumber(g, place, 1, GameCanvas.screenWidth - 20, 0, false);
        this.rank = place;
    }

    /**
     * The number is padded with leading zeros to at least the given digit count, so 7 with 2
     * digits becomes "07". Each digit is drawn from a strip of 12 by 9 pixel cells by clipping to
     * one cell and shifting the image left by digit * 12. When high is set, the image shifts up 9
     * pixels to use the second row.
     */
    public static final void drawNumber(Graphics g, int value, int digits, int x, int y,
        boolean high) {
        StringBuffer buffer = new StringBuffer(Integer.toString(value));
        if (buffer.length() < digits) {
            for (int i = digits - buffer.length(), j = 0; j < i; ++j) {
                buffer.insert(0, '0');
            }
        }
        for (int i = 0; i < buffer.length(); ++i) {
            g.setClip(x, y, 12, 9);
            g.drawImage(Assets.numbers, x - (buffer.charAt(i) - '0') * 12, y
                - (high ? 9 : 0), 0);
            x += 12;
        }
    }

    /**
     * Pressed flags are copied in at the start of each frame and written back by saveInput, so
     * clearing firePressed here also clears the canvas flag. The held flags are read only.
     */
    public final void loadInput() {
        this.upHeld = this.canvas.upHeld;
        this.upPressed = this.canvas.upPressed;
        this.downHeld = this.canvas.downHeld;
        this.downPressed = this.canvas.downPressed;
        this.fireHeld = this.canvas.fireHeld;
        this.firePressed = this.canvas.firePressed;
        this.leftHeld = this.canvas.leftHeld;
        this.leftPressed = this.canvas.leftPressed;
        this.rightHeld = this.canvas.rightHeld;
        this.rightPressed = this.canvas.rightPressed;
    }

    /**
     * Held flags are not written back; the canvas keeps ownership of them.
     */
    public final void saveInput() {
        this.canvas.upPressed = this.upPressed;
        this.canvas.downPressed = this.downPressed;
        this.canvas.firePressed = this.firePressed;
        this.canvas.leftPressed = this.leftPressed;
        this.canvas.rightPressed = this.rightPressed;
    }

    /**
     * Replaces the list rather than clearing it, so earlier Player objects stay only where
     * something else still refers to them.
     */
    public final void resetOtherPlayers() {
        this.otherPlayers = new Vector();
    }

    public final void updateOtherPlayers() {
        for (int i = 0; i < this.otherPlayers.size(); ++i) {
            Player p = (Player) this.otherPlayers.elementAt(i);
            p.updateAi();
        }
    }

    public final void paintOtherPlayers(Graphics g) {
        for (int i = 0; i < this.otherPlayers.size(); ++i) {
            Player p = (Player) this.otherPlayers.elementAt(i);
            p.draw(g);
        }
    }

    /**
     * Reports whether any rider other than excluded overlaps the point, checking the local player
     * first. Passing a rider as excluded lets it test a spot without colliding with itself.
     */
    public final boolean isOccupied(Player excluded, int px, int py) {
        if (this.player != excluded && this.player.overlaps(px, py)) {
            return true;
        }
        for (int i = 0; i < this.otherPlayers.size(); ++i) {
            Player p = (Player) this.otherPlayers.elementAt(i);
            if (p != excluded && p.overlaps(px, py)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the obstacle list with a fresh one for the level, with every animation counter at
     * zero.
     */
    public final void buildObstacles(int levelIndex) {
        this.obstacles = new Vector();
        for (int i = 0; i < GameLevel.levelObstacles[levelIndex].length; ++i) {
            final int[] obstacle = GameLevel.levelObstacles[levelIndex][i];
            this.addObstacle(obstacle[0], obstacle[1]);
        }
    }

    public final void addObstacle(int col, int row) {
        // The column is shifted right by one, then a third of a tile is taken off. Column 6 gives
        // x = 7 * tileWidth * scale - tileWidth * scale / 3.
        ++col;
        int[] obstacle = new int[3];
        obstacle[0] = col * Player.scale * Board.tileWidth
            - Player.scale * Board.tileWidth / 3;
        obstacle[1] = row * Player.scale * Board.tileHeight;
        obstacle[2] = 0;
        this.obstacles.addElement(obstacle);
    }

    public final void drawObstacles(Graphics g) {
        for (int i = 0; i < this.obstacles.size(); ++i) {
            int[] obstacle = (int[]) this.obstacles.elementAt(i);
            int px = obstacle[0] / Player.scale;
            int py = obstacle[1] / Player.scale;
            int frame = GameLevel.obstacleFrameOrder[obstacle[2]];

            // Sprite cells are 16 by 8 in a 3-column sheet. Frame 3, for example, is at (0, 8).
            int srcX = frame % 3 * GameLevel.obstacleWidth;
            int srcY = frame / 3 * GameLevel.obstacleHeight;
            g.setClip(px - Board.cameraX, py - Board.cameraY,
                GameLevel.obstacleWidth, GameLevel.obstacleHeight);
            g.drawImage(Assets.waterGuy, px - Board.cameraX - srcX,
                py - Board.cameraY - srcY, 0);
            // Animation counters fall by one per drawn frame, so a hit animation lasts six paints
            // before returning to the idle cell.
            if (obstacle[2] > 0) {
                --obstacle[2];
            }
        }
    }

    public final void checkObstacleHits() {
        int px = this.player.posX / Player.scale;
        int py = this.player.posY / Player.scale;
        for (int i = 0; i < this.obstacles.size(); ++i) {
            final int[] obstacle = (int[]) this.obstacles.elementAt(i);
            // Only idle obstacles can hit, so one obstacle cannot hit the player again until its
            // animation has finished.
            if (obstacle[2] <= 0) {
                int ox = obstacle[0] / Player.scale;
                int oy = obstacle[1] / Player.scale;
                // Bounding boxes in pixels with inclusive edges, so boxes that only touch still
                // count as a hit.
                if (px + Player.cellWidth >= ox && px <= ox + GameLevel.obstacleWidth
                    && py + Player.cellHeight >= oy && py <= oy + GameLevel.obstacleHeight) {
                    // A hit sets the player's hitTimer to 15 and adds 25 water, capped at 50, then
                    // restarts the obstacle animation from the last frame.
                    this.player.hitTimer = 15;
                    this.player.water += 25;
                    if (this.player.water > 50) {
                        this.player.water = 50;
                    }
                    obstacle[2] = GameLevel.obstacleFrameOrder.length - 1;
                }
            }
        }
    }

    /**
     * The field order here must match loadState exactly. The summary rows are written as label,
     * value, count and step, and the board, player and AI riders follow after them.
     */
    public final void saveState(DataOutputStream out) throws Exception {
        out.writeBoolean(this.canvas.tournament);
        out.writeInt(this.state);
        out.writeInt(this.secondsLeft);
        out.writeInt(this.totalScore);
        out.writeInt(this.readyIndex);
        out.writeInt(this.summaryIndex);
        out.writeBoolean(this.summaryDone);
        out.writeInt(this.rank);
        for (int i = 0; i < 8; ++i) {
            out.writeInt(this.roundPoints[i]);
            out.writeInt(this.totalPoints[i]);
        }
        out.writeInt(this.summaryLabels.length);
        for (int i = 0; i < this.summaryLabels.length; ++i) {
            out.writeUTF(this.summaryLabels[i]);
            out.writeInt(this.summaryValues[i]);
            out.writeInt(this.summaryBonusCounts[i]);
            out.writeInt(this.summaryBonusStep[i]);
        }
        this.stage.save(out);
        this.player.save(out);
        out.writeInt(this.otherPlayers.size());
        for (int i = 0; i < this.otherPlayers.size(); ++i) {
            ((Player) this.otherPlayers.elementAt(i)).save(out);
        }
    }

    /**
     * Reads fields in saveState's order. The player is built at a fixed start tile before load
     * reads its saved fields. Obstacles are rebuilt from stage.level after the board loads, so
     * their animations restart idle. AI riders get rider types 1 onward in the order they were
     * saved.
     */
    public final void loadState(DataInputStream in) throws Exception {
        this.canvas.tournament = in.readBoolean();
        this.state = in.readInt();
        this.secondsLeft = in.readInt();
        this.totalScore = in.readInt();
        this.readyIndex = in.readInt();
        this.summaryIndex = in.readInt();
        this.summaryDone = in.readBoolean();
        this.rank = in.readInt();
        for (int i = 0; i < 8; ++i) {
            this.roundPoints[i] = in.readInt();
            this.totalPoints[i] = in.readInt();
        }
        int count = in.readInt();
        this.summaryLabels = new String[count];
        this.summaryValues = new int[count];
        this.summaryBonusCounts = new int[count];
        this.summaryBonusStep = new int[count];
        for (int i = 0; i < count; ++i) {
            this.summaryLabels[i] = in.readUTF();
            this.summaryValues[i] = in.readInt();
            this.summaryBonusCounts[i] = in.readInt();
            this.summaryBonusStep[i] = in.readInt();
        }
        System.out.println("Free: " + Runtime.getRuntime().freeMemory() / 1024L);
        this.stage.load(in);
        System.out.println("Free: " + Runtime.getRuntime().freeMemory() / 1024L);
        this.player = new Player(this,
            8 * Board.tileWidth * Player.scale,
            245 * Board.tileHeight * Player.scale, 0);
        this.player.load(in);
        int otherCount = in.readInt();
        this.resetOtherPlayers();
        this.buildObstacles(this.stage.level);
        for (int i = 0; i < otherCount; ++i) {
            Player p = new Player(this, 0, 0, i + 1);
            p.load(in);
            this.otherPlayers.addElement(p);
        }
    }
}
