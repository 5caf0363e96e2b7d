/*
 * Runs the game's front end as a numbered state machine. setState undoes what the old state set
 * up, then loads and resets for the new one; update runs once per tick to move between states;
 * render draws whatever the current state shows. Key events arrive through handleKey, which sets
 * held flags and one-shot pressed flags that the update code consumes by clearing them. In the
 * playing state control passes to the owned GameLevel for updating and painting, with a pause menu
 * drawn on top. Settings, high scores and a saved game each live in their own record store holding
 * a single record, written by saveRecord and read back by loadRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Each menu screen's images, cursor and key latches are instance fields, while layout numbers,
 * item labels, the settings and the score table are static and shared.
 */
public final class Menu {
    /**
     * Shared font for all menu text; the name-entry button boxes and the right-aligned menu items
     * are measured with it.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Current screen: 0 splash, 1 title, 2 main menu, 3 playing, 4 play menu, 5 options, 6 manual,
     * 7 credits, 8 high scores, 9 name entry, 10 a pass-through that picks 9 or 2, 11 race mode,
     * 12 track list; change it only through setState so images are loaded and released.
     */
    public int state;
    public GameCanvas canvas;
    public GameLevel level;
    /**
     * Deadline in milliseconds since the epoch, reused by the splash, title, credits and saving
     * states for their own delays.
     */
    public long timer;
    public Image splashLogo;
    public Image splashCaption;
    public static int splashLogoY = 60;
    public static int splashCaptionY = 130;
    public Image titleImage;
    public static int pressKeyY = 150;
    public Image backgroundImage;
    public Image arrowImage;
    public Image scrollbarImage;
    public Image creditsImage;
    /**
     * Stored in the settings record as 0 for off and 1 for on, and used directly as an index into
     * optionValues.
     */
    public static int soundSetting = 0;
    /**
     * Set to 1 once a game is saved and cleared to 0 when a game save fails; it enables Load game
     * and is written in the settings record.
     */
    public static int savedGameFlag = 0;
    /**
     * Cycles through 0, 1 and 2 from the options screen; render maps it onto optionValues starting
     * at index 2.
     */
    public static int difficulty = 0;
    /**
     * Lines shown by the manual screen; it must be filled before state 6 is entered, as
     * initScrollList reads its length.
     */
    public static String[] manualLines;
    public boolean loadGame;
    public boolean tournament;
    public boolean paused;
    public boolean pauseRequested;
    /**
     * Per-row enable flags for pauseItems; the save row is refreshed on every paused tick from the
     * level state.
     */
    public boolean[] pauseEnabled = new boolean[]{true, true, true};
    public static String[] pauseItems = new String[]{"save", "continue", "Exit"};

    public static int scoreTitleX = 3;
    public static int scoreTitleY = 55;
    public static int promptX = 3;
    public static int promptY = 70;
    public static int nameX = 5;
    public static int nameY = 110;
    public static int slotWidth = 6;
    public static int slotTopY = 105;
    public static int slotBottomY = 122;
    /**
     * Text positions of the clear and end buttons as x, y pairs; buttonRects is rebuilt from these
     * and the font each time name entry starts.
     */
    public static int[] buttonPositions = new int[]{32, 142, 82, 142};
    /**
     * Each button's x, y, width and height, overwritten in setState(9) before they are drawn.
     */
    public static int[][] buttonRects = new int[][]{{30, 140, 30, 14}, {80, 140, 30, 14}};
    public static String[] highScoreTexts = new String[]{"You get a High score.", "Enter your name:"};
    public static String[] nameButtons = new String[]{"clear", "end"};
    /**
     * Eight letter slots followed by the clear and end buttons, all selectable, so the cursor runs
     * 0 to 9 in name entry.
     */
    public static final boolean[] nameEntryEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
    /**
     * Eight characters, padded with spaces, that become the high score name when state 9 is left.
     */
    public char[] playerName;
    /**
     * Frame counter cycling 0 to 6 that makes the selected letter blink.
     */
    public int blinkCounter;
    public static int scoreNameX = 10;
    public static int scoreValueX = 120;
    public static int scoreTopY = 65;
    public static int scoreLineHeight = 14;
    public static int creditsX = 14;
    public static int creditsY = 70;
    public static int creditsLineHeight = 12;
    /**
     * Index into credits, advanced by drawCredits every 2.5 seconds and wrapped back to 0.
     */
    public int creditsPage;
    public static String[][] credits = new String[][]{new String[]{"Developed by", "Example Studio"}, new String[]{"Producer", "Alex Sample"}, new String[]{"Game Design:", "Sam Demo", "Chris Testcase"}, new String[]{"Graphics:", "Robin Placeholder"}, new String[]{"Programming:", "Jordan", "Mockwell"}, new String[]{"Music:", "Casey Tuner"}, new String[]{"Testing:", "Taylor Checker"}};
    /**
     * Pixel offset of the manual's first visible line, kept between 0 and maxScroll by update.
     */
    public int scrollOffset;
    public int maxScroll;
    public int visibleLines;
    public static int scrollbarX = 115;
    public static int listTop = 50;
    public static int listHeight = 100;
    public static int lineHeight = 12;
    public static int panelTop = 45;
    public static int menuX = 110;
    public static int menuY = 60;
    public static int menuLineHeight = 14;
    /**
     * Rows 1 and 3 are overwritten on every options frame with the current sound and difficulty
     * words, so these labels only fill them until the first draw.
     */
    public static String[] optionItems = new String[]{"Sounds", "On", "Difficulty", "Easy", "", "Back"};
    public boolean[] optionEnabled = new boolean[]{true, false, true, false, false, true};
    public static String[] optionValues = new String[]{"off", "on", "easy", "medium", "hard"};
    public static String[] playItems = new String[]{"New game", "Load game", "", "Back"};
    /**
     * Load game starts disabled and is enabled each time state 4 is entered if a saved game
     * exists; blank rows are disabled so the cursor skips them.
     */
    public boolean[] playEnabled = new boolean[]{true, false, false, true};
    public static String[] modeItems = new String[]{"Single race", "Tournament mode", "", "Back"};
    public boolean[] modeEnabled = new boolean[]{true, true, false, true};
    public static String[] trackItems = new String[]{"City", "Country", "Road", "", "Back"};
    public boolean[] trackEnabled = new boolean[]{true, true, true, false, true};

    /**
     * Track index handed to GameLevel.resetToLevel for a new race; tournament mode sets it to -1.
     */
    public int selectedTrack;
    public static String[] mainItems = new String[]{"Play", "Options", "Manual", "Highscores", "Credits", "Quit"};
    public boolean[] mainEnabled = new boolean[]{true, true, true, true, true, true};
    /**
     * Row under the arrow in whichever list is showing; navigateCursor moves it and entering
     * states reset it where needed.
     */
    public int cursor;
    public static String savingText = "saving...";
    public boolean saving;
    public Image arrowRightImage;
    public static String pressKeyText = "Press any key";
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean key0Held;
    public boolean starHeld;
    public boolean hashHeld;
    public boolean selectHeld;
    /**
     * The Pressed flags latch a key press until a consumer clears them, while the Held flags
     * follow whether the key is down.
     */
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public boolean selectPressed;
    /**
     * Compared before any game action in handleKey, so this key maps to select rather than to a
     * direction.
     */
    public static int selectKeyCode = -4;
    /**
     * Record store names indexed by the argument of loadRecord and saveRecord: 0 saved game, 1
     * settings, 2 scores.
     */
    public static final String[] recordNames = new String[]{"GAME_STATE", "SETTINGS", "SCORE"};
    /**
     * Scores in descending order with names at the same index; these are the defaults until a
     * scores record loads, and they are written as the first scores record when none loads.
     */
    public static int[] highScores = new int[]{1000, 800, 600, 400, 200};
    public static String[] highScoreNames = new String[]{"Max", "Maxima", "Quess", "Hans", "Mary"};
    /**
     * Table position the finished race's score takes, found when state 10 is entered; state 9 is
     * entered only when it is not -1.
     */
    public int newScoreRank;

    /**
     * Switches screens in two phases: the first switch undoes what the old state set up, the
     * second prepares the new one. Sound is stopped and key latches are cleared first, so a press
     * that ended the old screen is not acted on again by the next.
     */
    public final void setState(int i) {
        System.out.println("menu.setState");
        Assets.stopCurrentSound();
        this.clearKeys();
        // release what the state being left has loaded
        switch (state) {
            case 0:
                splashCaption = null;
                splashLogo = null;
                break;
            // Leaving the title is the way into the menus, so the shared menu background and arrow
            // are loaded here and kept while the menus show.
            case 1:
                titleImage = null;
                backgroundImage = Assets.loadImage("menu/menu");
                arrowImage = Assets.loadImage("menu/menu_arrow");
                arrowRightImage = null;
                break;
            case 3:
                // Drop the level's references before releasing images so the collection below can
                // free the race's memory; the menu background comes back as play ends.
                for (int slot = 0; slot < 8; ++slot) {
                    level.rankedPlayers[slot] = null;
                }

                Assets.releaseImages();
                level.stage.release();
                level.otherPlayers = null;
                level.obstacles = null;
                level.player = null;

                backgroundImage = Assets.loadImage("menu/menu");
                break;
            case 6:
                scrollbarImage = null;
                break;
            case 7:
                creditsImage = null;
                break;
            case 9:
                // Leaving name entry stores the typed name at the rank found in state 10 and
                // writes the score table.
                this.insertScore(newScoreRank, new String(playerName), level.totalScore);
                saveRecord(2);
                break;
            default:
                break;
        }

        // Collect between freeing the old state's images and loading the new ones, so the freed
        // memory is available for the new loads.
        System.gc();
        state = i;
        switch (i) {
            case 0:
                // A missing or unreadable settings record is replaced with defaults and written
                // back; a failed scores load writes out the default table the same way.
                if (loadRecord(1) != 0) {
                    difficulty = 0;
                    soundSetting = 1;
                    savedGameFlag = 0;
                    saveRecord(1);
                }

                if (loadRecord(2) != 0) {
                    saveRecord(2);
                }

                splashLogo = Assets.loadImage("menu/maxies");
                splashCaption = Assets.loadImage("menu/maxpre");
                // The splash stays for three seconds; the title below waits up to ten.
                timer = System.currentTimeMillis() + 3000L;
                break;
            case 1:
                Assets.playSound(4);
                timer = System.currentTimeMillis() + 10000L;
                titleImage = Assets.loadImage("menu/title");
                break;
            case 2:
                cursor = 0;
                break;
            case 3:
                // The menu background is dropped while racing, and the level either restores the
                // stored game or starts the chosen track.
                arrowRightImage = Assets.loadImage("menu/menu_arrow_r");
                backgroundImage = null;
                System.gc();
                if (loadGame) {
                    level.loadSavedGame();
                } else {
                    level.resetToLevel(selectedTrack);
                }
                break;
            case 4:
                // Falls through so the play menu also resets its cursor like the options screen.
                playEnabled[1] = savedGameFlag == 1;
            case 5:
                cursor = 0;
                break;
            case 6:
                initScrollList();
                scrollbarImage = Assets.loadImage("menu/scrollgfx");
                break;
            case 7:
                creditsImage = Assets.loadImage("menu/creditscreen");
                creditsPage = 0;
                timer = System.currentTimeMillis() + 2500L;
                break;
            case 8:
                break;
            case 9:
                // Each button's box starts two pixels up and left of its text and is three pixels
                // larger than the text, e.g. a 20-pixel word in an 11-pixel font gives a 23 by 14
                // box.
                buttonRects[0][0] = buttonPositions[0] - 2;
                buttonRects[0][1] = buttonPositions[1] - 2;
                buttonRects[0][2] = font.stringWidth(nameButtons[0]) + 3;
                buttonRects[0][3] = font.getHeight() + 3;
                buttonRects[1][0] = buttonPositions[2] - 2;
                buttonRects[1][1] = buttonPositions[3] - 2;
                buttonRects[1][2] = font.stringWidth(nameButtons[1]) + 3;
                buttonRects[1][3] = font.getHeight() + 3;
                cursor = 0;
                // Eight spaces; changeNameChar turns a space into A or Z on the first up or down
                // press.
                playerName = "        ".toCharArray();
                break;
            case 10:
                // State 10 is never drawn: it forwards at once, to name entry when the score beats
                // an entry, else to the main menu; the nested call's leave step finds nothing to
                // undo for state 10.
                newScoreRank = this.findScoreRank(level.totalScore);
                if (newScoreRank != -1) {
                    this.setState(9);
                } else {
                    this.setState(2);
                }
                break;
            case 11:
                cursor = 0;
                break;
            case 12:
                cursor = 0;
            default:
                break;
        }

    }

    /**
     * Called once per tick; each state reads and clears the latches it uses and may call setState,
     * after which the new state's logic runs on the next tick.
     */
    public final void update() {
        int choice;
        switch (state) {
            case 0:
                if (timer < System.currentTimeMillis()) {
                    setState(1);
                }
                break;
            case 1:
                // Leaves for the main menu on fire or when the ten seconds run out.
                if (timer >= System.currentTimeMillis() && !firePressed) {
                    break;
                }
                firePressed = false;
                setState(2);
                break;
            case 2:
                // navigateCursor returns -1 until fire is pressed, so the switch acts only on a
                // confirmed row.
                choice = this.navigateCursor(this.mainEnabled, 5, true);
                switch (choice) {
                    case 0:
                        setState(4);
                        break;
                    case 1:
                        setState(5);
                        break;
                    case 2:
                        this.setState(6);
                        break;
                    case 3:
                        this.setState(8);
                        break;
                    case 4:
                        this.setState(7);
                        break;
                    case 5:
                        // Settings, including savedGameFlag, are written before the application
                        // quits.
                        this.saveRecord(1);
                        CyclingMIDlet.quitApp();
                }
                break;
            case 3:
                // While the saving message shows, the race and the pause menu are frozen until the
                // one-second timer passes.
                if (saving) {
                    saving = timer > System.currentTimeMillis();
                    break;
                }
                // Select asks for a pause; pauseRequested makes the pause block below run in this
                // same tick.
                if (selectPressed && !paused) {
                    clearKeys();
                    cursor = 0;
                    pauseRequested = true;
                }
                if (!paused && !pauseRequested) {
                    level.update();
                    break;
                }
                // saving is only offered in the level state 2
                pauseEnabled[0] = level.state == 2;
                // A cursor left on the save row while saving is disabled moves to continue, e.g.
                // on the first pause, when the cursor was just reset to 0.
                if (cursor == 0 && !pauseEnabled[0]) {
                    cursor = 1;
                }
                paused = true;
                pauseRequested = false;
                choice = this.navigateCursor(this.pauseEnabled, 2, true);
                switch (choice) {
                    case 0:
                        // Writes the game record, then shows the saving text for one second before
                        // the pause menu returns.
                        this.saveRecord(0);
                        this.timer = System.currentTimeMillis() + 1000L;
                        this.saving = true;
                        break;
                    case 1:
                        this.paused = false;
                        break;
                    case 2:
                        this.paused = false;
                        // Exit returns to the main menu, and leaving state 3 releases the level.
                        this.setState(2);
                }
                break;
            case 4:
                choice = this.navigateCursor(this.playEnabled, 3, true);
                switch (choice) {
                    case 0:
                        loadGame = false;
                        setState(11);
                        break;
                    case 1:
                        loadGame = true;
                        setState(3);
                        break;
                    case 3:
                        setState(2);
                }
                break;
            case 5:
                choice = this.navigateCursor(this.optionEnabled, 5, true);
                switch (choice) {
                    case 0:
                        // Toggles between 0 and 1; it is written to storage when the settings
                        // record is saved on Quit.
                        soundSetting = 1 - soundSetting;
                        break;
                    case 2:
                        // Cycles 0, 1, 2, then back to 0.
                        difficulty = (difficulty + 1) % 3;
                        break;
                    case 5:
                        this.setState(2);
                }
                break;
            case 6:
                if (this.upPressed) {
                    this.upPressed = false;
                    // Up and down page by a whole view, 8 lines of 12 pixels or 96 pixels, clamped
                    // to 0 and maxScroll.
                    this.scrollOffset -= this.visibleLines * lineHeight;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }

                if (this.downPressed) {
                    this.downPressed = false;
                    this.scrollOffset += this.visibleLines * lineHeight;
                    if (this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                    }
                }

                if (this.selectPressed || this.firePressed) {
                    this.setState(2);
                }
                break;
            case 7:
                if (this.firePressed) {
                    this.firePressed = false;
                    this.setState(2);
                }
                break;
            case 8:
                if (this.selectPressed || this.firePressed) {
                    this.setState(2);
                }
                break;
            case 9:
                // Up and down change letters only while the cursor is on one of the eight slots;
                // left and right move across slots and buttons.
                if (this.cursor < 8) {
                    if (this.upPressed) {
                        this.upPressed = false;
                        this.changeNameChar(1);
                    }

                    if (this.downPressed) {
                        this.downPressed = false;
                        this.changeNameChar(-1);
                    }
                }

                choice = this.navigateCursor(nameEntryEnabled, 9, false);
                // End leaves for the main menu, and setState stores the score on the way out.
                if (choice == 9) {
                    this.setState(2);
                }

                // Clear removes the last non-space letter, e.g. "AB" padded to eight becomes "A"
                // padded to eight.
                if (choice == 8) {
                    for (int i = 7; i >= 0; --i) {
                        if (this.playerName[i] != ' ') {
                            this.playerName[i] = ' ';
                            break;
                        }
                    }
                }
                break;
            case 11:
                // Single race goes on to the track list, while tournament starts play at once.
                choice = this.navigateCursor(this.modeEnabled, 3, true);
                switch (choice) {
                    case 0:
                        loadGame = false;
                        tournament = false;
                        setState(12);
                        break;
                    case 1:
                        loadGame = false;
                        tournament = true;
                        selectedTrack = -1;
                        setState(3);
                        break;
                    case 3:
                        setState(4);
                        break;
                }
                break;
            case 12:
                choice = this.navigateCursor(this.trackEnabled, 4, true);
                if (choice == 4) {
                    setState(11);
                } else if (choice > -1) {
                    this.selectedTrack = this.cursor - 1;
                    this.setState(3);
                }
        }

    }

    /**
     * Steps the letter under the cursor by delta and keeps it within A to Z, wrapping at both
     * ends; a space steps to 33 or 31, which become A or Z, so the first press always lands on a
     * letter. E.g. 'Z' + 1 is 91, above 90, so it becomes 'A'.
     */
    public final void changeNameChar(int delta) {
        this.playerName[this.cursor] = (char) (this.playerName[this.cursor] + delta);
        if (this.playerName[this.cursor] > 90 || this.playerName[this.cursor] == 33) {
            this.playerName[this.cursor] = 65;
        }

        if (this.playerName[this.cursor] < 65) {
            this.playerName[this.cursor] = 90;
        }

    }

    /**
     * Draws the current state's screen; each branch that draws first restores a full-screen clip
     * because drawScrollbar narrows it.
     */
    public final void render(Graphics g) {
        int shade;
        switch (state) {
            case 0:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(189, 173, 222);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(splashLogo, GameCanvas.screenWidth / 2, splashLogoY, 3 | 0);
                g.drawImage(splashCaption, GameCanvas.screenWidth / 2, splashCaptionY, 3 | 0);
                break;
            case 1:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(titleImage, 0, 0, 0 | 0);
                // Masking off the sign bit keeps the remainder at 0 to 254, and copying it into
                // all three color channels gives a grey that brightens and snaps back every 255
                // ms.
                shade = (int) (System.currentTimeMillis() & 0x7fffffff);
                shade %= 255;
                g.setFont(font);
                this.drawOutlinedText(g, pressKeyText, GameCanvas.screenWidth / 2, pressKeyY, 1 | 16, shade | shade << 8 | shade << 16);
                break;
            case 2:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                this.drawMenuItems(g, mainItems, this.mainEnabled, menuX, menuY);
                break;
            case 3:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                level.paint(g);
                // The pause overlay is drawn over the frozen level; while saving it shows only the
                // saving text.
                if (paused) {
                    g.setFont(font);
                    if (!saving) {
                        drawPauseMenu(g, pauseItems, pauseEnabled, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20);
                    } else {
                        this.drawOutlinedText(g, savingText, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16, 16777215);
                    }
                }
                break;
            case 4:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                this.drawMenuItems(g, playItems, this.playEnabled, menuX, menuY);
                break;
            case 5:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                // Fill the value rows from the current settings, e.g. difficulty 1 shows
                // optionValues[3].
                optionItems[1] = optionValues[soundSetting];
                optionItems[3] = optionValues[2 + difficulty];
                this.drawMenuItems(g, optionItems, this.optionEnabled, menuX, menuY);
                break;
            case 6:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                g.setColor(0, 48, 106);
                // A panel fills the screen below panelTop behind the manual; the scores and
                // name-entry screens draw the same panel.
                g.fillRect(0, panelTop, GameCanvas.screenWidth, GameCanvas.screenHeight - panelTop);
                this.paintScrollList(g);
                break;
            case 7:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                this.drawCredits(g);
                break;
            case 8:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                g.setColor(0, 48, 106);
                g.fillRect(0, panelTop, GameCanvas.screenWidth, GameCanvas.screenHeight - panelTop);
                this.drawScores(g);
                break;
            case 9:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                g.setColor(0, 48, 106);
                g.fillRect(0, panelTop, GameCanvas.screenWidth, GameCanvas.screenHeight - panelTop);
                this.drawNameEntry(g);
                break;
            case 11:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                drawMenuItems(g, modeItems, modeEnabled, menuX, menuY);
                break;

            case 12:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0 | 0);
                drawMenuItems(g, trackItems, trackEnabled, menuX, menuY);
                break;
            default:
                break;
        }

    }

    /**
     * Draws the prompts, the two buttons, then eight letter slots marked above and below, with the
     * cursor's slot and letter emphasized. Slot n starts at nameX + n * (slotWidth + width of W),
     * so with a W 8 pixels wide slot 2 is at 5 + 2 * 14 = 33.
     */
    public final void drawNameEntry(Graphics g) {
        ++blinkCounter;
        blinkCounter %= 7;
        g.setFont(font);
        this.drawOutlinedText(g, highScoreTexts[0], scoreTitleX, scoreTitleY, 0 | 0, 16777215);
        this.drawOutlinedText(g, highScoreTexts[1], promptX, promptY, 0 | 0, 16777215);
        this.drawOutlinedText(g, nameButtons[0], buttonPositions[0], buttonPositions[1], 0 | 0, 10526880);
        this.drawOutlinedText(g, nameButtons[1], buttonPositions[2], buttonPositions[3], 0 | 0, 10526880);
        int charWidth = font.charWidth('W');

        for (int slot = 0; slot < 8; ++slot) {
            // The selected slot gets marks two pixels thick, the top one raised by one pixel.
            if (this.cursor == slot) {
                g.setColor(16777215);
                g.drawRect(nameX + slot * slotWidth + slot * charWidth, slotTopY - 1, slotWidth, 2);
                g.drawRect(nameX + slot * slotWidth + slot * charWidth, slotBottomY, slotWidth, 2);
            } else {
                g.setColor(11579568);
                g.drawRect(nameX + slot * slotWidth + slot * charWidth, slotTopY, slotWidth, 1);
                g.drawRect(nameX + slot * slotWidth + slot * charWidth, slotBottomY, slotWidth, 1);
            }

            // the selected letter blinks
            if (this.cursor != slot || this.blinkCounter >= 3) {
                g.drawChar(this.playerName[slot], nameX + slot * slotWidth + slot * charWidth + slotWidth / 2, nameY, 1 | 16);
            }
        }

        // Cursor 8 or 9 picks clear or end: its box from setState is outlined and its label
        // redrawn in the highlight color.
        if (this.cursor >= 8) {
            g.setColor(16777215);
            int button = this.cursor - 8;
            g.drawRect(buttonRects[button][0], buttonRects[button][1], buttonRects[button][2], buttonRects[button][3]);

            g.drawRect(buttonRects[button][0], buttonRects[button][1], buttonRects[button][2], buttonRects[button][3]);

            this.drawOutlinedText(g, nameButtons[button], buttonPositions[button * 2], buttonPositions[button * 2 + 1], 0 | 0, 16777215);
        }
    }

    /**
     * Lists each name left-aligned at scoreNameX and its score right-aligned at scoreValueX, one
     * row per scoreLineHeight.
     */
    public final void drawScores(Graphics g) {
        g.setFont(font);

        for (int i = 0; i < highScoreNames.length; ++i) {
            this.drawOutlinedText(g, highScoreNames[i], scoreNameX, scoreTopY + i * scoreLineHeight, 4 | 16, 16777215);
            this.drawOutlinedText(g, highScores[i] + "", scoreValueX, scoreTopY + i * scoreLineHeight, 8 | 16, 16777215);
        }

        this.drawOutlinedText(g, pressKeyText, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - (font.getHeight() + 2), 1 | 16, 16777215);
    }

    /**
     * Shows one credits page over creditsImage with its lines centered vertically in the image,
     * and turns the page every 2.5 seconds from inside drawing, so pages advance only while frames
     * are drawn. E.g. a 60-pixel image and a 2-line page give top = 3 + 70 + (60 - 24) / 2 = 91.
     */
    public final void drawCredits(Graphics g) {
        int top = 3 + creditsY + (creditsImage.getHeight() - credits[creditsPage].length * creditsLineHeight) / 2;
        g.drawImage(creditsImage, creditsX, creditsY, 0 | 0);
        g.setFont(font);
        g.setColor(16777215);

        for (int i = 0; i < credits[creditsPage].length; ++i) {
            this.drawOutlinedText(g, credits[creditsPage][i], GameCanvas.screenWidth / 2, top + i * creditsLineHeight, 1 | 16, 16777215);
        }

        if (timer < System.currentTimeMillis()) {
            timer = System.currentTimeMillis() + 2500L;
            creditsPage++;
            if (creditsPage >= credits.length) {
                creditsPage = 0;
            }
        }

        this.drawOutlinedText(g, pressKeyText, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - (font.getHeight() + 2), 1 | 16, 16777215);
    }

    /**
     * 100 / 12 gives 8 visible lines, and when the text is longer, maxScroll is the hidden lines'
     * height plus 5 pixels, e.g. 20 lines give 5 + 12 * 12 = 149.
     */
    public final void initScrollList() {
        this.scrollOffset = 0;
        this.maxScroll = 0;
        this.visibleLines = listHeight / lineHeight;
        if (manualLines.length > this.visibleLines) {
            this.maxScroll = 5 + (manualLines.length - this.visibleLines) * lineHeight;
        }

    }

    public final void paintScrollList(Graphics g) {
        int y1 = listTop;
        g.setFont(font);
        g.setColor(255, 255, 255);

        for (int i = 0; i < this.visibleLines && i + this.scrollOffset / lineHeight < manualLines.length; ++i) {
            this.drawOutlinedText(g, manualLines[i + this.scrollOffset / lineHeight], 3, y1 + 2 + lineHeight * i - this.scrollOffset % lineHeight, 0 | 0, 16777215);
        }

        if (this.maxScroll > 0) {
            drawScrollbar(g, scrollbarX, listTop, listHeight, this.maxScroll, this.scrollOffset);
        }

        this.drawOutlinedText(g, "Back", GameCanvas.screenWidth - (font.stringWidth("Back") + 4), GameCanvas.screenHeight - (font.getHeight() + 2), 0 | 0, 16777215);
    }

    /**
     * Draws the bar from strips of one image by clipping; a range below 1 is raised to 1 so the
     * thumb scaling never divides by zero.
     */
    public final void drawScrollbar(Graphics g, int x, int y, int height, int range, int position) {
        if (range <= 0) {
            range = 1;
        }
        // top cap, bottom cap, then the thumb in 16.16 fixed point
        g.setClip(x, y, 11, 7);
        g.drawImage(scrollbarImage, x, y, 0 | 0);
        g.setClip(x, y + height - 7, 11, 7);
        g.drawImage(scrollbarImage, x, y + height - 14, 0 | 0);
        // The thumb travels height - 23 pixels, scaled by position / range, e.g. height 100, range
        // 149 and position 149 give (77 << 16) / 149 = 33867, and 149 * 33867 >> 16 = 76.
        height -= 23;
        int thumbOffset = position * ((height << 16) / range) >> 16;
        g.setClip(x, y + 7 + thumbOffset, 11, 10);
        g.drawImage(scrollbarImage, x, y + 7 + thumbOffset - 16, 0 | 0);
    }

    /**
     * Moves cursor with down and up when useKeyState is true, or right and left when false,
     * skipping disabled rows and wrapping between 0 and len, so len is the last index, not the
     * count. It tries at most len steps, consumes the direction and fire latches, and returns
     * cursor when fire was pressed, else -1.
     */
    public final int navigateCursor(boolean[] states, int len, boolean useKeyState) {
        int step;
        if (downPressed && useKeyState || rightPressed && !useKeyState) {
            rightPressed = false;
            downPressed = false;

            for (step = 0; step < len; ++step) {
                ++cursor;
                if (cursor > len) {
                    cursor = 0;
                }

                // E.g. in the play menu with no save, down from row 0 passes disabled rows 1 and 2
                // and stops at Back, row 3.
                if (states[cursor]) {
                    break;
                }
            }
        }

        if (upPressed && useKeyState || leftPressed && !useKeyState) {
            leftPressed = false;
            upPressed = false;

            for (step = 0; step < len; ++step) {
                --cursor;
                if (cursor < 0) {
                    cursor = len;
                }

                if (states[cursor]) {
                    break;
                }
            }
        }

        if (firePressed) {
            firePressed = false;
            return cursor;
        } else {
            return -1;
        }
    }

    /**
     * Right-aligns each item so it ends at x, draws disabled rows in the second color, and puts
     * the arrow just right of the text on the cursor's row.
     */
    public final void drawMenuItems(Graphics g, String[] items, boolean[] enabled, int x, int y) {
        g.setFont(font);
        g.setColor(255, 255, 255);

        for (int row = 0; row < items.length; ++row) {
            this.drawOutlinedText(g, items[row], x - font.stringWidth(items[row]), y + row * menuLineHeight, 0 | 0, enabled[row] ? 16777215 : 10526880);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(arrowImage, x + 2, y + this.cursor * menuLineHeight + 2, 0 | 0);
    }

    /**
     * Centers each item on centerX and tracks the widest item's left and right edges, so arrows on
     * both sides frame the selected row.
     */
    public final void drawPauseMenu(Graphics g, String[] items, boolean[] enabled, int centerX, int top) {
        g.setFont(font);
        g.setColor(255, 255, 255);
        int left = centerX;
        int right = centerX;
        this.drawOutlinedText(g, "PAUSED", centerX, top - 20, 1 | 16, 16777215);

        for (int i = 0; i < items.length; ++i) {
            this.drawOutlinedText(g, items[i], centerX, top + i * menuLineHeight, 1 | 16, enabled[i] ? 16777215 : 10526880);
            if (centerX - font.stringWidth(items[i]) / 2 < left) {
                left = centerX - font.stringWidth(items[i]) / 2;
            }

            if (centerX + font.stringWidth(items[i]) / 2 > right) {
                right = centerX + font.stringWidth(items[i]) / 2;
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(arrowRightImage, left - 6, top + this.cursor * menuLineHeight + 2, 0 | 0);
        g.drawImage(arrowImage, right + 2, top + this.cursor * menuLineHeight + 2, 0 | 0);
    }

    /**
     * Diagonal offsets for the outline; index 1 alone is the shadow one pixel right and down.
     */
    public static final int[][] outlineOffsets = new int[][]{{-1, -1}, {1, 1}, {-1, 1}, {1, -1}};

    /**
     * Draws the text in black at the offsets first and then in color on top; resetting the clip to
     * the full screen keeps earlier clipping from cutting the text.
     */
    public final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0, 0, 0);
        // the title screen gets a full outline, elsewhere only a drop shadow
        if (state == 1) {
            for (int i = 0; i < 4; ++i) {
                g.drawString(text, x + outlineOffsets[i][0], y + outlineOffsets[i][1], anchor);
            }
        } else {
            for (int i = 1; i < 2; ++i) {
                g.drawString(text, x + outlineOffsets[i][0], y + outlineOffsets[i][1], anchor);
            }
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The held flag follows pressed, and a press also sets the one-shot latch, which a release
     * leaves set until a consumer clears it. Tests run in order, so select, then the directions,
     * then fire win when a key matches more than one. Keys 1 and 3 act as up plus left or right at
     * once.
     */
    public final void handleKey(int keyCode, int gameAction, boolean pressed) {
        if (keyCode == selectKeyCode) {
            this.selectHeld = pressed;
            if (pressed) {
                this.selectPressed = true;
                return;
            }
        } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            this.leftHeld = pressed;
            if (pressed) {
                this.leftPressed = true;
                return;
            }
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            this.rightHeld = pressed;
            if (pressed) {
                this.rightPressed = true;
                return;
            }
        } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            this.upHeld = pressed;
            if (pressed) {
                this.upPressed = true;
                return;
            }
        } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            this.downHeld = pressed;
            if (pressed) {
                this.downPressed = true;
                return;
            }
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            this.fireHeld = pressed;
            if (pressed) {
                this.firePressed = true;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM0) {
            this.key0Held = pressed;
            if (pressed) {
                return;
            }
        } else if (keyCode == Canvas.KEY_STAR) {
            this.starHeld = pressed;
            if (pressed) {
                return;
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            this.hashHeld = pressed;
            if (pressed) {
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM1) {
            this.leftHeld = pressed;
            this.upHeld = pressed;
            if (pressed) {
                this.leftPressed = true;
                this.upPressed = true;
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM3) {
            this.rightHeld = pressed;
            this.upHeld = pressed;
            if (pressed) {
                this.rightPressed = true;
                this.upPressed = true;
            }
        }

    }

    /**
     * Drops every held and latched key; setState and the pause request call it so a press never
     * carries across screens.
     */
    public final void clearKeys() {
        key0Held = false;
        downPressed = false;
        downHeld = false;
        firePressed = false;
        fireHeld = false;
        leftPressed = false;
        leftHeld = false;
        hashHeld = false;
        rightPressed = false;
        rightHeld = false;
        starHeld = false;
        upPressed = false;
        upHeld = false;
        selectPressed = false;
        selectHeld = false;
    }

    /**
     * Reads the first record of the named store and fills the matching fields: the level state,
     * three settings bytes, or the score table as name and int pairs. Returns 0 on success and 1
     * when the store is missing or the data cannot be read, in which case fields read before the
     * failure keep their new values.
     */
    public final int loadRecord(int i) {
        String sName = recordNames[i];
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(sName, false);
            // saveRecord leaves one record per store, so the first one enumerated holds the data.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            byte[] sData = recordEnum.nextRecord();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(sData));
            switch (i) {
                case 0:
                    level.loadState(in);
                    break;
                case 1:
                    soundSetting = in.readByte();
                    difficulty = in.readByte();
                    savedGameFlag = in.readByte();
                    break;
                case 2:
                    for (int entry = 0; entry < highScoreNames.length; ++entry) {
                        highScoreNames[entry] = in.readUTF();
                        highScores[entry] = in.readInt();
                    }
                    break;
                default:
                    break;
            }

            recordEnum.destroy();
            recordStore.closeRecordStore();
            System.out.println("LOAD OK! " + sName + " " + i);
            return 0;
        } catch (RecordStoreException e) {
            ;
        } catch (Exception e) {
            ;
        }
        // A store that opened but could not be read, such as one left empty by a failed write, is
        // closed so that the next save can delete it.
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }
        return 1;
    }

    /**
     * Rewrites a store from scratch: it deletes the old store, opens a new one, serializes the
     * same layout loadRecord reads, and adds it as the only record. Returns 0 on success and 1 on
     * failure.
     */
    public final int saveRecord(int i) {
        String sName = recordNames[i];
        RecordStore recordStore = null;

        try {
            // Deleting first keeps each store at one record, which loadRecord relies on; a store
            // that does not yet exist throws, and that is ignored.
            RecordStore.deleteRecordStore(sName);
            RecordStore.deleteRecordStore("menu save");
        } catch (RecordStoreException e) {
            ;
        }

        try {
            recordStore = RecordStore.openRecordStore(sName, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
            switch (i) {
                case 0:
                    level.saveState(out);
                    // The flag is set before the record is added; the failure path below clears it
                    // again.
                    savedGameFlag = 1;
                    break;
                case 1:
                    out.writeByte(soundSetting);
                    out.writeByte(difficulty);
                    out.writeByte(savedGameFlag);
                    break;
                case 2:
                    for (int k = 0; k < highScoreNames.length; ++k) {
                        out.writeUTF(highScoreNames[k]);
                        out.writeInt(highScores[k]);
                    }
                    break;
                default:
                    break;
            }

            byte[] data = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
            System.out.println("SAVE OK! " + sName + " " + i);
            return 0;
        } catch (RecordStoreException e) {
            ;
        } catch (Exception e) {
            ;
        }
        // A failed write leaves no saved game, as the old one was deleted above, and the store it
        // opened is closed so that the next save can delete it.
        if (i == 0) {
            savedGameFlag = 0;
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            ;
        }
        return 1;
    }

    /**
     * Returns the first row whose score is strictly lower, so a tie ranks below older entries;
     * e.g. 700 against the defaults gives 2, and 200 gives -1.
     */
    public final int findScoreRank(int score) {
        for (int i = 0; i < highScores.length; ++i) {
            if (highScores[i] < score) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the entries below rank down one place, dropping the last, then writes the new one;
     * e.g. rank 2 moves rows 2 and 3 to rows 3 and 4.
     */
    public final void insertScore(int rank, String name, int score) {
        if (rank == highScores.length - 1) {
            highScores[rank] = score;
            highScoreNames[rank] = name;
        } else {
            for (int entry = highScores.length - 1; entry > rank; --entry) {
                highScoreNames[entry] = highScoreNames[entry - 1];
                highScores[entry] = highScores[entry - 1];
            }

            highScores[rank] = score;
            highScoreNames[rank] = name;
        }
    }

    /**
     * Creates the level with a reference back to this menu, then enters the splash; state is still
     * 0 here, so the leave step only clears the unset splash images.
     */
    public Menu(GameCanvas canvas) {
        System.out.println("menu()");
        this.canvas = canvas;
        this.level = new GameLevel(this, canvas);
        this.setState(0);
    }

    /**
     * Copies each element's toString into an array of the same length, such as the lines wrapText
     * returns.
     */
    public static final String[] toStringArray(Vector vector) {
        String[] arr = new String[vector.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = vector.elementAt(i).toString();
        }
        return arr;
    }

    /**
     * Splits str into lines no wider than width pixels in font: a line breaks after its last
     * space, or, if it has none, before the character that overflowed, and a space that itself
     * overflows is dropped and ends the line. E.g. in a font where five characters fit, "ab cdef"
     * gives "ab " and then "cdef".
     */
    public static final Vector wrapText(String str, int width, Font font) {
        Vector wrapLines = new Vector();
        String output = "";
        char ch;
        int breakIndex = -1;
        for (int i = 0; i < str.length(); ++i) {
            // a carriage return or line feed ends the current line
            if ((ch = str.charAt(i)) != 13 && ch != 10) {
                if (ch != 10) {
                    output += ch;
                    if (ch == ' ') {
                        breakIndex = output.length() - 1;
                    }
                    if (font.stringWidth(output) > width) {
                        if (ch == ' ') {
                            wrapLines.addElement(output.substring(0, output.length() - 1));
                            output = "";
                        } else if (breakIndex != -1) {
                            wrapLines.addElement(output.substring(0, breakIndex + 1));
                            output = output.substring(breakIndex + 1);
                        } else {
                            wrapLines.addElement(output.substring(0, output.length() - 1));
                            output = "" + ch;
                        }
                        breakIndex = -1;
                    }
                }
            } else {
                wrapLines.addElement(output);
                output = "";
                breakIndex = -1;
            }
        }
        // Text after the last line break is kept only if non-empty, so a trailing line feed adds
        // no empty line.
        if (output.length() > 0) {
            wrapLines.addElement(output);
        }
        return wrapLines;
    }
}
