/*
 * Runs the whole game on one full-screen MIDP canvas: the constructor starts a thread that calls
 * updateFrame about every 66 ms and then repaints, and both updateFrame and paint switch on the
 * static screen id that setState changes. Startup shows two logo screens and a language menu, then
 * loadStage does one loading step per frame while a progress bar fills, and the main menu follows.
 * A level is parsed from a binary resource into a packed tile map and layered entity arrays, and
 * each frame only actors inside a window around the player, or inside the level bounds, are
 * updated. The map is drawn into a back buffer that scrolls as a wrapped ring, so only newly
 * exposed strips are redrawn through a small queue of copies. All state is static and shared, so
 * order matters: setState resets the state timer and pending keys, restoreState runs before the
 * actors are reset, and settings plus a level snapshot are kept in the record store through
 * loadSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field and helper is static; the single instance only receives paint, key and visibility
 * callbacks and runs the frame loop, so all code shares state through class fields rather than
 * through objects.
 */
public final class PlayCanvas extends Canvas implements Runnable, GameConstants, LevelData {
    /**
     * The tile image is set at asset step 1 and its frame data at step 15; drawTile draws its
     * frames as 24×24 cells.
     */
    public static FontSheet tileSheet;
    /**
     * Current state id, tested by updateFrame, paint, showNotify and hideNotify; setState is the
     * normal way to change it, because it also resets stateTimeMs, pending keys, hints and music.
     */
    public static int screen;
    public static int frameCounter;
    /**
     * The three option flags are toggled in the options menu and stored as settings bytes 0 to 2
     * by loadSettings.
     */
    public static boolean soundOn = true;
    public static boolean hintsOn = true;
    public static boolean vibrateOn = true;
    /**
     * Each hint flag is set once its one-time hint has been shown and is stored as settings bytes
     * 6 to 10, so a hint stays dismissed across runs.
     */
    public static boolean duelHintShown = false;
    public static boolean liftHintShown = false;
    public static boolean catchHintShown = false;
    public static boolean mountHintShown = false;
    public static boolean tapHintShown = false;
    /**
     * Index of the current level, 0 to 6; it picks the level file in updateFrame, the intro text
     * in levelScripts, the title string 85 + levelIndex and the stats layout in drawStats.
     */
    public static byte levelIndex;
    public static int noise;
    /**
     * -1 means no frame has run yet, so the first updateFrame uses a time step of 0 instead of a
     * time since the epoch.
     */
    public static long lastFrameTime = -1L;
    /**
     * Milliseconds spent in the current screen; setState zeroes it and updateFrame adds the
     * clamped frame time, which the logo screens compare against 3000.
     */
    public static long stateTimeMs;
    /**
     * State entered by the dialogue screen (10) once no text is showing; showText and
     * startSequence set it to 2.
     */
    public static int nextState;
    public static Player musicPlayer;
    /**
     * Indices used by playTrack: 0 on the main menu, 1 on the stats screen, 2 on the defeat
     * screen, and 3 when sound is turned on from the pause options.
     */
    public static String[] musicTracks = {"/mainmenu.mid", "/victory.mid", "/defeat.mid", "/good.mid"};
    /**
     * Raw MIDI bytes read at asset step 12; playTrack builds a new Player from these bytes instead
     * of reopening the resource.
     */
    public static byte[][] musicData;
    /**
     * -1 means no player is active; stopMusic and hideNotify put it back to -1 so the next
     * playTrack creates a fresh player.
     */
    public static int currentTrack = -1;
    /**
     * Top byte selects the face frame drawn in the HUD (flags >> 24); loadLevel sets 33554432 for
     * level type 3, which shifts down to frame 2, and 0 for every other type.
     */
    public static int playerFaceFlags;
    /**
     * Holds the last four digits typed on the pause screen as a decimal number.
     */
    public static int cheatCode = 0;
    /**
     * String i spans stringData from stringOffsets[i] up to stringOffsets[i + 1], so the last
     * offset is the end of the table and N offsets describe N - 1 strings.
     */
    public static short[] stringOffsets;
    /**
     * Loading step counter run by loadStage; the loading bar fills in proportion to assetStep / 15
     * and loading ends when it reaches 16.
     */
    public static int assetStep = 0;
    public static boolean assetsDone = false;
    /**
     * Scratch buffer for readResource; a resource read through it must fit, including the extra
     * slot used for the end-of-stream marker.
     */
    public static byte[] readBuffer = new byte[5120];
    /**
     * Read from the MIDlet-Version application property and put in place of the first % in the
     * about text.
     */
    public static String appVersion = "";
    /**
     * Every text string is drawn with this sheet; drawMenu swaps its image between fontImage1 for
     * the selected row and fontImage2 for the others, then sets fontImage1 back.
     */
    public static FontSheet fontSheetSmall;
    public static Image fontImage1;
    public static Image fontImage2;
    /**
     * Frames used here: 0 and 1 page arrows, 5 the bar cap, 8 the item icon, 21 and 22 empty and
     * full hearts; its image is also reused by gargoyleSheets.
     */
    public static FontSheet spriteSheet;
    public static Image menuImage;
    public static FontSheet langSheet;
    public static FontSheet owlSheet;
    public static Random random = new Random();
    /**
     * Sheet arrays handed to actors by sheetsFor; many of them share one image and differ only in
     * the frame data loaded into them.
     */
    public static FontSheet[] heroSheets = new FontSheet[2];
    public static FontSheet[] hermioneSheets = new FontSheet[1];
    public static FontSheet[] nevilleSheets = new FontSheet[1];
    public static FontSheet[] ronSheets = new FontSheet[2];
    public static FontSheet[] ginnySheets = new FontSheet[1];
    public static FontSheet[] smallSheets = new FontSheet[1];
    public static FontSheet[] gargoyleSheets = new FontSheet[1];
    public static FontSheet[] umbridgeSheets = new FontSheet[1];
    public static FontSheet[] snapeSheets = new FontSheet[1];
    public static FontSheet[] lunaSheets = new FontSheet[1];
    public static FontSheet[] deathSheets = new FontSheet[1];
    public static FontSheet[] bellatrixSheets = new FontSheet[1];
    public static FontSheet[] dumbledoreSheets = new FontSheet[1];
    public static FontSheet[] voldemortSheets = new FontSheet[1];
    public static FontSheet[] siriusSheets = new FontSheet[1];
    public static FontSheet[] luciusSheets = new FontSheet[1];
    public static FontSheet ingredSheet;
    /**
     * Drawn with a frame index taken from the top byte of a face flags value.
     */
    public static FontSheet facesSheet;
    public static FontSheet hpSheet;
    public static final short[][] shapeSpecs = {{1, 0, -6, -6, 6, 6, 34}, {1, 0, -6, -6, 6, 6, 35}};
    /**
     * Stat arrays share a layout read in this class: [0] maximum health, [1] a kind code checked
     * by the radar, [2] and [4] left and right extents from posX, [6] and [5] top and bottom
     * extents from posY; for heroStats the box runs from -9 to 9 across and from -32 to 12 down,
     * 18 by 44 pixels.
     */
    public static final short[] heroStats = {100, 0, -9, 0, 9, 12, -32, 500, 12, 8, 0, 4, 12, 12, 12, 16};
    public static final short[] smallBoxStats = {100, 0, -4, -4, 4, 4};
    public static final short[] trapStats = {100, 0, -9, 0, 9, 12, -32, 8, 0, 8, 8};
    public static final short[] studentHazardStats = {100, 0, -9, 0, 9, 12, -32, 12, 0, 4, 12};
    public static final short[] minionStats = {20, 1, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 20, 250, 0, 1,
            8, 4, 0, 12, 13, 8, 4, 4};
    public static final short[] umbridgeStats = {20, 8, -9, 0, 9, 15, -40, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] defaultMonsterStats = {20, 0, -9, 0, 9, 15, -40, 120, 10, 1000, 10, 500, 10, 24, 250,
            0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] guardStats = {20, 7, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 8,
            4, 0, 12, 13, 8, 4, 4};
    public static final short[] gargoyleStats = {20, 10, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] gargoyleAltStats = {20, 11, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0,
            1, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] studentStats = {100, 14, -9, 0, 9, 12, -32, 1000, 10, 1000, 250, 500, 10, 24, 250, 0,
            1, 12, 8, 0, 0, 512, 4, 4, 4};
    public static final short[] choStats = {20, 17, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 0,
            0, 0, 0, 0, 0, 0, 0};
    public static final short[] lunaStats = {20, 9, -9, 0, 9, 12, -32, 120, 10, 1000, 10, 500, 10, 24, 250, 0, 1, 2, 2,
            2, 2, 2, 2, 2, 2};
    public static final short[] deathEaterStats = {30, 2, -9, 0, 9, 15, -40, 1500, 100, 500, 250, 500, 4000, 250, 250,
            0, 1, 4, 4, 0, 4, 12, 4, 8, 12};
    public static final short[] bellatrixStats = {255, 21, -9, 0, 9, 15, -40, 1000, 10, 1000, 250, 500, 10, 24, 250, 0,
            1, 4, 4, 0, 4, 12, 4, 8, 12};
    /**
     * Built by buildMenu; its size depends on progress and the distribution setting, so code
     * compares menus by reference and never by content.
     */
    public static int[] mainMenu;
    /**
     * Menus are arrays of string ids: slot 0 is the title or -1 for none, and rows start at 1;
     * string 85 + i is the name of level i, and the array is rebuilt from maxLevel when Continue
     * is chosen.
     */
    public static int[] levelMenu = {-1, 85, 86, 87, 88, 89, 90, 91};
    public static int[] pauseMenu = {-1, 92, 93, 14, 15, 94};
    /**
     * Title 96 with rows 111 and 112; choosing 111 ends the frame loop, any other row returns to
     * the main menu.
     */
    public static int[] quitMenu = {96, 111, 112};
    public static String[] languageNames = {"ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL"};
    /**
     * Negative ids below -1 name languages: drawMenu shows languageNames[-2 - id], so -3 shows
     * entry 1, and row r selects localeCodes[r - 1].
     */
    public static int[] languageMenu = {-1, -2, -3, -4, -5, -6};
    /**
     * The full options menu offered from the main menu adds row 110 (language); optionsSubMenu,
     * used from the pause menu, leaves it out.
     */
    public static int[] optionsMenu = {-1, 104, 108, 106, 110};
    public static int[] optionsSubMenu = {-1, 104, 108, 106};
    public static int[] menuItems;
    /**
     * 1-based row index, because slot 0 of each menu is the title.
     */
    public static int menuSelection = 1;
    /**
     * One extra pixel between text rows.
     */
    public static final int lineHeight = FontSheet.fontHeight + 1;
    /**
     * String ids drawn in the bottom-left and bottom-right corners by drawHints; -1 hides that
     * corner.
     */
    public static int hintLeft = -1;
    public static int hintRight = -1;
    /**
     * Cleared by the quit menu; run then leaves its loop, saves settings and destroys the MIDlet.
     */
    public static boolean running = true;
    /**
     * Indexed by savedSlot to pick the strings file and the language sheet.
     */
    public static String[] localeCodes = {"en", "fr", "it", "de", "es"};
    public static Graphics graphics;
    /**
     * Loaded lazily by paint on the logo screens and set to null after 3 seconds so the next logo
     * can load and the memory can be reclaimed.
     */
    public static Image logoImage;
    /**
     * Pages of text cut by splitText; textPage is the page shown, kept within 0 to
     * textLines.length - 1 by the paging keys.
     */
    public static String[] textLines = null;
    public static int textPage = 0;
    /**
     * String id of the banner shown on screen 22; updateFrame advances it through fixed sequences
     * before play resumes.
     */
    public static int bannerId = 51;
    public static boolean paused = false;
    /**
     * One bit per key group as given by keyMask; keyPressed sets bits, handlers test them with
     * keyDown and clear them once they have acted.
     */
    public static int inputMask = 0;
    /**
     * Last released key code, or -255 for none; its bit is cleared at the end of the next
     * updateFrame.
     */
    public static int lastKeyCode = -255;
    /**
     * String id of each level's intro text, indexed by levelIndex; -1 makes setState(5) go
     * straight to loading that level.
     */
    public static int[] levelScripts = {99, -1, 100, 101, 102, 103, -1};
    /**
     * Only one resource is open at a time; openResource replaces this stream and closeResource
     * closes it and sets it to null.
     */
    public static InputStream resourceStream;
    /**
     * returnFrom is the play state a pause was entered from (2 or 10) and is restored by Resume;
     * returnTo is where the options, help and info screens go back to, 13 for the main menu and 14
     * for the pause menu.
     */
    public static int returnFrom = 0;
    public static int returnTo = 0;
    /**
     * Byte slices cut out of one resource at asset step 6; slot 10 is left unassigned.
     */
    public static byte[][] binSprites;
    public static byte[] packGroupFirst = {0, 1, 2, 14};
    public static byte[] packGroupSecond = {3, 4, 8, 13};
    public static byte[] packGroupThird = {5, 6, 11, 12};
    public static byte[] packGroupFourth = {7, 9, 16, 18};
    public static byte[][] packGroups = {packGroupFirst, packGroupSecond, packGroupThird, packGroupFourth};
    /**
     * Highest level index offered in the level menu, capped at 6; a nonzero value adds the
     * Continue row to the main menu.
     */
    public static byte maxLevel = 0;
    public static byte lastLevel = -1;
    /**
     * Holds the chosen language index, -1 until a language is picked; it is stored in settings
     * byte 4 and preselects the language menu row.
     */
    public static byte savedSlot = -1;
    /**
     * Level snapshot written by saveLevel and kept as record 2 of the record store; its first two
     * bytes must match the loaded level for restoreState to use it.
     */
    public static byte[] saveData = new byte[1024];
    /**
     * Read and write position shared by all the save helpers; each save or restore starts it at 0.
     */
    public static int saveDataPos = 0;
    /**
     * Active duel settings; refreshSpellMenu compares it to difficultyEasy by reference and
     * startClash picks a random entry of its attacks.
     */
    public static Difficulty difficulty;
    public static final Difficulty difficultyEasy = new Difficulty(new int[]{6, 7, 6, 7, 7, 6, 6, 7},
            new int[]{0, 1, 2, 3, 4}, 60, new int[]{2, 4}, new int[]{4, 2}, 1000, 40, 4, 30, 2, 30, 3, 40, 0);
    public static final Difficulty difficultyNormal = new Difficulty(new int[]{0, 1, 1, 0, 1, 0, 0, 1},
            new int[]{0, 1, 2, 3, 4}, 60, new int[]{2, 4, 0, 1}, new int[]{1, 4, 2, 0}, 1000, 50, 4, 35, 2, 20, 3,
            45, 0);
    public static final Difficulty difficultyHard = new Difficulty(new int[]{3, 1, 3, 1, 1, 3, 1, 3, 3, 1},
            new int[]{0, 1, 2, 3, 4}, 60, new int[]{2, 4, 0, 1}, new int[]{1, 4, 2, 0}, 1000, 60, 6, 40, 2, 20, 3,
            50, 0);
    public static final Difficulty difficultyExpert = new Difficulty(
            new int[]{8, 4, 8, 8, 4, 8, 4, 4, 8, 8, 4, 8, 4, 4, 8, 8, 4}, new int[]{0, 1, 2, 3, 4}, 60,
            new int[]{2, 4, 0, 1}, new int[]{1, 4, 2, 0}, 1000, 70, 6, 60, 2, 20, 3, 60, 0);
    /**
     * Empty settings assigned whenever a level is loaded.
     */
    public static final Difficulty difficultyNone = new Difficulty(new int[0], new int[0], 60, new int[0], new int[0],
            0, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Start of the packed high-bit area in mapTiles, equal to the number of map cells.
     */
    public static int attrOffset;
    /**
     * True while a line started by startTimedSequence is drawn over live play instead of on the
     * dialogue screen.
     */
    public static boolean textOverPlay;
    /**
     * fadeLevel is the combined height of the black letterbox bars and moves toward fadeTarget at
     * 299 pixels per second; while they differ, updateGame skips the simulation.
     */
    public static int fadeLevel = 0;
    public static int fadeTarget = 0;
    /**
     * Duel mode: the spell menu, status panel and countdown text are shown, layer 2 events are not
     * updated and the camera does not follow the player.
     */
    public static boolean timedMode;
    public static boolean catchGameActive = false;
    public static boolean tapGameActive = false;
    /**
     * Map size in 24-pixel tiles, each read as one unsigned byte from the level file.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * The layer-0 actor of the current level; set by loadLevel and cleared by unloadLevel.
     */
    public static InputHandler player;
    public static Attack activeAttack;
    /**
     * Time left in the duel countdown; while above zero updateGame does not advance the play
     * timers.
     */
    public static int countdownMs;
    /**
     * Grown by loadLevel to cover every path point read from the level file.
     */
    public static int mapMinX;
    public static int mapMinY;
    public static int mapMaxX;
    public static int mapMaxY;
    /**
     * Draw list for depth-sorted actors, 40 slots allocated once and refilled by drawEntities on
     * every paint.
     */
    public static Actor[] visibleEntities = null;
    /**
     * Actors by layer as read from the level file: 0 the player, 2 MapEvent, 3 hazards, 4 paths, 5
     * monsters, 6 chests, 8 animators.
     */
    public static Actor[][] entities;
    /**
     * Number of filled slots in visibleEntities for the current paint.
     */
    public static int visibleCount;
    /**
     * One low tile-id byte per cell in row-major order, followed by (cells + 3) / 4 bytes that
     * hold two high bits per cell.
     */
    public static byte[] mapTiles;
    public static int tileDefCount;
    /**
     * Packed definition per tile id: bits 0-7, 8-15 and 16-23 are three layer frames, bit 24 marks
     * a blocking cell, and bits 26-31 hold a 2-bit transform for each layer.
     */
    public static int[] tileDefs;
    /**
     * Set from loadLevel's type argument, the level index; 3 selects ronSheets and a face frame, 5
     * ends when every monster is down, and 5 or more uses the level bounds and the full HUD.
     */
    public static int levelType;
    /**
     * Maps an Integer group id to a Vector of short-lived actors: 64 sparks, 65 bursts, 66
     * missiles; created on the first addToGroup and dropped by rebuildLevel.
     */
    public static Hashtable entityGroups;
    /**
     * Receives the same milliseconds as playerStats[0] but is not cleared by loadLevel.
     */
    public static int playedMs = 0;
    /**
     * Recounted each frame for level type 5; reaching 0 opens the stats screen.
     */
    public static int monstersAlive;
    /**
     * spellMenuOpen shows the duel choice menu and routes input to updateMenu; spellMenuPending
     * asks updateFrame to reopen it once the clash bursts have finished.
     */
    public static boolean spellMenuOpen = false;
    /**
     * Strength of the selected spell, 10 + 10 × row, so row 3 gives 40.
     */
    public static int spellPower = 0;
    public static boolean spellMenuPending = false;
    /**
     * Per-level counters cleared by loadLevel; [0] is play time in ms and the others are shown by
     * drawStats and combined in computeScore.
     */
    public static final int[] playerStats = new int[17];
    /**
     * Set when a new dialogue line starts; drawDialog then redraws the whole backdrop once and
     * clears it.
     */
    public static boolean stepStarted = false;
    /**
     * Index of the running script in LevelData.SCRIPT_LENGTHS, or -1 for a one-off line built in
     * slot 0.
     */
    public static int textScript;
    /**
     * Number of lines of the current script already passed.
     */
    public static int stepCount;
    /**
     * Milliseconds since the current line appeared, compared against wordTimeLimit.
     */
    public static int stepTimer;
    /**
     * Index in LevelData.SCRIPT_LINES of the line on screen; -1 means no text, and 0 is the
     * scratch slot written by startSequence and startTimedSequence.
     */
    public static int wordCursor = -1;
    /**
     * Display time of the line in tenths of a second, -1 for none; updateText closes the line
     * after 100 × limit ms, so 30 gives 3000 ms.
     */
    public static int wordTimeLimit = -1;
    /**
     * Concatenated string bytes; getString cuts them by stringOffsets.
     */
    public static byte[] stringData;
    /**
     * Camera position in 1/64 pixel, which lets stepCamera move by fractions of a pixel per frame;
     * camDrawX and camDrawY are the whole-pixel values derived from it.
     */
    public static int camFixedX;
    public static int camFixedY;
    /**
     * Top-left map pixel of the view used for drawing and culling.
     */
    public static int camDrawX;
    public static int camDrawY;
    /**
     * Camera target, clamped to the bounds by clampView.
     */
    public static int camMoveToX = -1;
    public static int camMoveToY = -1;
    /**
     * View size in pixels, the same as the screen and the back buffer.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 299;
    /**
     * Set by moveCameraTo or timed mode to keep stepCamera from re-aiming at the player for one
     * frame.
     */
    public static boolean cameraMoved;
    /**
     * Area the camera is kept inside; for level types 5 and up it is also the window in which
     * actors are updated.
     */
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    /**
     * Facing from facingOf that decides where focusOnPlayer frames the player: 0 moving right
     * (+x), 1 left, 2 up (-y), 3 down.
     */
    public static int cameraMode = 2;
    /**
     * Ring origin: the back-buffer pixel that holds the map point at scrollBaseX, scrollBaseY,
     * that is the screen's top-left corner.
     */
    public static int tileOffsetX;
    public static int tileOffsetY;
    /**
     * Camera position at the last scrollTo, used to find how far the view moved.
     */
    public static int lastScrollX;
    public static int lastScrollY;
    /**
     * Map position of the screen's top-left corner as mapped into the back buffer.
     */
    public static short scrollBaseX = 600;
    public static short scrollBaseY = 600;
    /**
     * Ring size, equal to the back buffer, 240 × 299.
     */
    public static int tileW = 240;
    public static int tileH = 299;
    /**
     * The first scrollTo redraws the whole buffer, since nothing valid is in it yet.
     */
    public static boolean firstScroll = true;
    /**
     * Pending back-buffer redraws, six ints each; the 48 slots hold 8 copies, the most one
     * scrollTo can queue (two strips of two copies on each axis).
     */
    public static int copyCount;
    public static int[] copyRects = new int[48];
    /**
     * Offscreen image holding the map in wrapped form, or the menu picture after blitStatic.
     */
    public static Image backBuffer = Image.createImage(240, 299);
    /**
     * Time the menu track last started, used by playTrack to avoid restarting it too soon.
     */
    private static long lastMusicStart = 0L;

    // Cheat helpers
    private static void applyCheatDigit(int k) {
        // Converts an ASCII key code to a digit and keeps the last four digits typed; for example,
        // typing 1, 7, 2, 9, 6 leaves 17296 % 10000 = 7296, which toggles player.cheatEnabled.
        int d = k - 48;
        if (d < 0||d>9) return;
        cheatCode *= 10;
        cheatCode += d;
        cheatCode %= 10000;
        if (cheatCode == 7296) player.cheatEnabled = !player.cheatEnabled;
        // Sets screen directly rather than through setState, so the state timer, hints and music
        // are left as they are.
        if (cheatCode == 7134) screen = 6;
        if (cheatCode == 9713) screen = 7;
        if (cheatCode == 7173) maxLevel = (byte) 6;
    }

    /**
     * Loads the language-specific strings, then the language sheet (frames and image) that
     * renderBackground draws.
     */
    private static void loadStrings(String lang) {
        openResource("/strings_" + lang + ".sbin");
        // Strings file layout, little-endian: string count, one short that is read and discarded,
        // count offsets, then the text bytes.
        short strCount = readShort();
        stringOffsets = new short[strCount];
        readShort();
        for (int i= 0; i < strCount; i++) {
            stringOffsets[i] = readShort();
        }
        // The text block ends at the final offset, so its length equals that value.
        stringData = new byte[stringOffsets[strCount - 1]];
        // An IOException is swallowed, leaving the unread part of stringData as zeros.
        try { new DataInputStream(resourceStream).readFully(stringData); } catch (IOException ex) {}
        closeResource();
        System.gc();

        langSheet= new FontSheet();
        byte[] langRecs = readResource("l" + lang + ".mfa");
        langSheet.load(langRecs);
        try {
            langSheet.image = Image.createImage("/l" + lang + ".png");
        } catch (IOException ex) { }
    }

    /**
     * Runs once in the constructor before the frame thread starts: restores saved settings, then
     * loads the small font and its two images so the logo screens and the language menu can draw
     * text before loadStage runs; always returns true.
     */
    private static boolean initAssets() {
        frameCounter = 0;
        // Must come before any menu is built, because maxLevel and savedSlot from the store decide
        // the menu contents and the preselected language.
        loadSettings(true);

        fontSheetSmall = new FontSheet();
        // Tightens the small font's spacing by one pixel.
        fontSheetSmall.spacing = -1;

        byte[] smallMfb = readResource("/font.mfa");
        fontSheetSmall.load(smallMfb);

        try {
            fontImage1 = Image.createImage("/font1.png");
            fontImage2 = Image.createImage("/font2.png");
        } catch (IOException ex) {}
        // fontImage1 is the default, and drawMenu switches to fontImage2 for unselected rows.
        fontSheetSmall.image = fontImage1;
        appVersion = HPMIDlet.instance.getAppProperty("MIDlet-Version");

        return true;
    }

    /**
     * Returns a new array holding len bytes of buf starting at from.
     */
    private static byte[] copyRange(byte[] buf, int from, int len) {
        byte[] part = new byte[len];
        System.arraycopy(buf, from, part, 0, len);
        return part;
    }

    /**
     * Performs one loading step per call; updateFrame calls it once per frame on screen 0, so the
     * bar advances and the garbage collector can run between large loads. Later steps depend on
     * earlier ones: step 10 reuses the image from step 5, step 14 loads frame data into sheets
     * made in step 11, and step 15 loads frames for the images from steps 1, 2, 3 and 5. Steps 0
     * and 4 load nothing. Returns true once assetStep reaches 16.
     */
    private static boolean loadStage() {
        System.gc();

        try {
            if (assetStep == 1) {
                tileSheet = new FontSheet();
                tileSheet.image = Image.createImage("/tileset.png");
                System.gc();
            }
            if (assetStep == 2) {
                heroSheets[0] = new FontSheet();
                heroSheets[0].image = Image.createImage("/h0.png");
                System.gc();
            }
            if (assetStep == 3) {
                deathSheets[0] = new FontSheet();
                deathSheets[0].image = Image.createImage("/death.png");
                smallSheets[0] = new FontSheet();
                smallSheets[0].image = Image.createImage("/s0.png");
                System.gc();
            }
            if (assetStep == 5) {
                spriteSheet = new FontSheet();
                spriteSheet.image = Image.createImage("/sprites.png");
                System.gc();
            }
            if (assetStep == 6) {
                // 18 binary sprite entries cut out of one shared resource
                byte[] binStrip = readResource("/bin.png");
                binSprites = new byte[19][];
                binSprites[0] = copyRange(binStrip, 756, 51);
                binSprites[1] = copyRange(binStrip, 807, 36);
                binSprites[2] = copyRange(binStrip, 843, 48);
                binSprites[3] = copyRange(binStrip, 891, 72);
                binSprites[4] = copyRange(binStrip, 963, 129);
                binSprites[5] = copyRange(binStrip, 1092, 120);
                binSprites[6] = copyRange(binStrip, 1212, 87);
                binSprites[7] = copyRange(binStrip, 1299, 114);
                binSprites[8] = copyRange(binStrip, 1413, 117);
                binSprites[9] = copyRange(binStrip, 1530, 141);
                binSprites[11] = copyRange(binStrip, 1671, 141);
                binSprites[12] = copyRange(binStrip, 1812, 39);
                binSprites[13] = copyRange(binStrip, 1851, 72);
                binSprites[14] = copyRange(binStrip, 1923, 36);
                binSprites[15] = copyRange(binStrip, 1959, 72);
                binSprites[16] = copyRange(binStrip, 2031, 111);
                binSprites[17] = copyRange(binStrip, 2142, 48);
                binSprites[18] = copyRange(binStrip, 2190, 87);
            }
            if (assetStep == 7) {
                ingredSheet = new FontSheet();
                ingredSheet.image = Image.createImage("/ingred.png");
                ingredSheet.load(readResource("/ingred.mfa"));

                hpSheet = new FontSheet();
                hpSheet.image = Image.createImage("/hp.png");
                hpSheet.load(readResource("/hp.mfa"));
            }
            if (assetStep == 8) {
                facesSheet = new FontSheet();
                facesSheet.image = Image.createImage("/faces.png");
                facesSheet.load(readResource("/faces.mfa"));
            }
            if (assetStep == 9) {
                owlSheet = new FontSheet();
                owlSheet.load(readResource("/owl.mfa"));
                owlSheet.image = Image.createImage("/owl.png");
            }
            if (assetStep == 10) {
                gargoyleSheets[0] = new FontSheet();
                gargoyleSheets[0].load(readResource("/gargoyle.mfa"));
                // Takes the image loaded at step 5, so this step must follow it.
                gargoyleSheets[0].image = spriteSheet.image;
            }
            if (assetStep == 11) {
                // One image is shared by six sheets; step 14 later fills each one with different
                // frame data.
                Image profsImage = Image.createImage("/profs.png");
                dumbledoreSheets[0] = new FontSheet();
                dumbledoreSheets[0].image = profsImage;
                voldemortSheets[0] = new FontSheet();
                voldemortSheets[0].image = profsImage;
                siriusSheets[0] = new FontSheet();
                siriusSheets[0].image = profsImage;
                luciusSheets[0] = new FontSheet();
                luciusSheets[0].image = profsImage;
                snapeSheets[0] = new FontSheet();
                snapeSheets[0].image = profsImage;
                umbridgeSheets[0] = new FontSheet();
                umbridgeSheets[0].image = profsImage;
            }
            if (assetStep == 12) {
                musicData = new byte[4][];
                for (int i = 0; i < 4; i++) {
                    musicData[i] = readResource(musicTracks[i]);
                }
            }
            if (assetStep == 13) {
                lunaSheets[0] = new FontSheet();
                lunaSheets[0].load(readResource("/cho_luna.mfa"));
                lunaSheets[0].image = Image.createImage("/cho_luna.png");
            }
            if (assetStep == 14) {
                umbridgeSheets[0].load(readResource("/umbridge.mfa"));
                snapeSheets[0].load(readResource("/snape.mfa"));
                dumbledoreSheets[0].load(readResource("/dumbledore.mfa"));
                voldemortSheets[0].load(readResource("/voldemort.mfa"));
                siriusSheets[0].load(readResource("/sirius.mfa"));
                luciusSheets[0].load(readResource("/lucius.mfa"));
            }
            if (assetStep == 15) {
                // Each frame file is followed by a collection to keep peak memory low while many
                // sheets are filled in one step.
                System.gc();
                tileSheet.load(readResource("/tileset.mfa"));
                System.gc();
                heroSheets[0].load(readResource("/h0.mfa"));
                System.gc();
                deathSheets[0].load(readResource("/death.mfa"));
                System.gc();
                bellatrixSheets[0] = new FontSheet();
                bellatrixSheets[0].load(readResource("/bellatrix.mfa"));
                // bellatrixSheets reuses the image loaded at step 3.
                bellatrixSheets[0].image = deathSheets[0].image;
                System.gc();
                smallSheets[0].load(readResource("/s0.mfa"));
                System.gc();
                spriteSheet.load(readResource("/sprites.mfa"));
                System.gc();
                menuImage = Image.createImage("/menu.png");
                System.gc();

                hermioneSheets[0] = new FontSheet();
                hermioneSheets[0].load(readResource("/hermione1.mfa"));
                // Several character sheets reuse the hero image from step 2 and differ only in
                // their frame data.
                hermioneSheets[0].image = heroSheets[0].image;
                System.gc();
                ronSheets[0] = new FontSheet();
                ronSheets[0].load(readResource("/ron0.mfa"));
                ronSheets[0].image = heroSheets[0].image;
                System.gc();
                // Created with no frame data or image.
                ronSheets[1] = new FontSheet();
                nevilleSheets[0] = new FontSheet();
                nevilleSheets[0].load(readResource("/neville1.mfa"));
                nevilleSheets[0].image = heroSheets[0].image;
                System.gc();
                ginnySheets[0] = new FontSheet();
                ginnySheets[0].load(readResource("/ginny1.mfa"));
                ginnySheets[0].image = heroSheets[0].image;
                System.gc();
            }
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Counted even when the step threw, so loading always moves on; the call that raises
        // assetStep from 15 to 16 returns true.
        assetsDone = (++assetStep == 16);
        return assetsDone;
    }

    /**
     * Reads a resource a byte at a time into readBuffer until read() returns -1. The -1 is also
     * stored, as 255, so i is one past the data and the decrement drops it; a 3-byte resource
     * stores four bytes and returns three.
     */
    public static byte[] readResource(String filename) {
        int i = 0, j = -1;
        openResource(filename);

        do {
            try {
                j = resourceStream.read();
            } catch (Exception ex) {}

            readBuffer[i++] = (byte)(j & 255);
        } while (j != -1);

        closeResource();

        System.gc();
        i--;

        byte[] data = new byte[i];
        System.arraycopy(readBuffer, 0, data, 0, data.length);

        return data;
    }

    /**
     * Loads the font and settings, shows the first logo screen (18) and starts the frame thread
     * that runs run().
     */
    public PlayCanvas() {
        setFullScreenMode(true);
        initAssets();
        setState(18);
        new Thread(this).start();
    }

    /**
     * Reads two bytes little-endian from the open resource, so bytes 0x34, 0x12 give 0x1234; an
     * exception yields 0.
     */
    private static short readShort() {
        try {
            return (short) (
                (resourceStream.read() & 255)
                + ((resourceStream.read() & 255) << 8)
            );
        } catch (Exception ex) {}
        return 0;
    }

    private static void setMenu(int[] menu, int index) {
        menuItems = menu;
        menuSelection = index;
    }

    /* ui construction */

    private static int[] buildMenu() {
        // Builds the main menu with no title and rows 11, 14, 16, 15 and 18, plus 12 when any
        // level has been reached and 17 when distribution is nonzero; with both extras the array
        // has 8 entries.
        boolean hasProgress = maxLevel != 0;
        boolean hasStoreLink = HPMIDlet.distribution != 0;

        int itemCount = 6;
        if (hasProgress) itemCount++;
        if (hasStoreLink) itemCount++;
        mainMenu = new int[itemCount];

        int idx = 0;
        mainMenu[idx++] = -1;
        mainMenu[idx++] = 11;
        if (hasProgress) mainMenu[idx++] = 12;
        mainMenu[idx++] = 14;
        mainMenu[idx++] = 16;
        mainMenu[idx++] = 15;
        if (hasStoreLink) mainMenu[idx++] = 17;
        mainMenu[idx] = 18;

        return mainMenu;
    }

    /**
     * Draws menuItems starting at y 110 for the main and options menus and at 90 for the others; a
     * title (slot 0 not -1) adds two line heights before the rows. As a side effect it places
     * InputHandler's cursor beside the selected row.
     */
    private static void drawMenu() {
        int baseY;
        if (menuItems != mainMenu && menuItems != optionsMenu && menuItems != optionsSubMenu)
            baseY = 90;
        else
            baseY = 110;

        if (menuItems[0] != -1) {
            drawCenteredText(getString(menuItems[0]), baseY);
            baseY += lineHeight * 2;
        }

        for (int row = 1; row < menuItems.length; row++) {
            if (menuSelection == row)
                fontSheetSmall.image = fontImage1;
            else
                fontSheetSmall.image = fontImage2;

            int itemId;
            // Toggle rows show the next string id when the setting is off, so a disabled sound
            // option shows string 105 instead of 104.
            if ((itemId = menuItems[row]) == 104 && !soundOn) itemId++;
            if (itemId == 108 && !vibrateOn) itemId++;
            if (itemId == 106 && !hintsOn) itemId++;

            String label;
            if (itemId < -1) label = languageNames[-2 - itemId];
            else label = getString(itemId);

            // On the main menu screen, untitled menus are right-aligned at x 236 and the cursor
            // goes just left of the text; everywhere else rows are centred on x 120.
            if (screen == 13 && menuItems[0] == -1) {
                int w = fontSheetSmall.drawString(label, graphics, 236, baseY, Graphics.TOP | Graphics.RIGHT);
                if (menuSelection == row) {
                    InputHandler.cursorX = 240 - w - 10;
                    InputHandler.cursorY = baseY + 5;
                }
            } else {
                int w = fontSheetSmall.drawString(label, graphics, 120, baseY, Graphics.TOP | Graphics.HCENTER);
                if (menuSelection == row) {
                    InputHandler.cursorX = 116 - w / 2;
                    InputHandler.cursorY = baseY + 5;
                }
            }

            baseY += lineHeight;
        }

        // The language menu is drawn without a cursor.
        if (menuItems != languageMenu) InputHandler.drawMenuCursor();
        fontSheetSmall.image = fontImage1;
    }

    public static void setHints(int left, int right) {
        hintLeft = left;
        hintRight = right;
    }

    /**
     * Draws the two corner hint strings along the bottom row of the screen.
     */
    private static void drawHints() {
        if (hintLeft != -1) {
            fontSheetSmall.drawString(
                    getString(hintLeft), graphics,
                    1,
                    299 - FontSheet.fontHeight,
                    Graphics.TOP | Graphics.LEFT
            );
        }
        if (hintRight != -1) {
            fontSheetSmall.drawString(
                    getString(hintRight), graphics,
                    239,
                    299 - FontSheet.fontHeight,
                    Graphics.TOP | Graphics.RIGHT
            );
        }
    }

    /**
     * Handles input for whichever menu is in menuItems; branches test the menu by reference and
     * the selected id. Key masks combine keyMask bits: 16416 is 16384 | 32, 81952 adds 65536, 1028
     * is 1024 | 4, and 2304 is 2048 | 256. Every path clears the keys before returning, so one
     * press acts only once even when the menu changes.
     */
    private static void updateMenu() {
        if (menuItems != languageMenu) InputHandler.updateMenuCursor();

        // A menu whose title is 60 is the duel spell menu built by refreshSpellMenu.
        if (menuItems != null && menuItems.length > 0 &&
                menuItems[0] == 60 &&
                keyDown(16416)) {

            spellPower = 10 + menuSelection * 10;

            // The first time with hints on, banner screen 22 is shown instead, and it calls
            // startCountdown itself when its sequence reaches banner 53.
            if (hintsOn && !duelHintShown) {
                duelHintShown = true;
                spellMenuOpen = false;
                setState(22);
            } else {
                startCountdown(menuSelection - 1);
            }
        }

        if (menuItems == languageMenu) {
            setHints(-1, 113);
            // The chosen language loads its strings; during startup this also starts asset loading
            // (state 0), while from the options it returns to the options menu.
            if (keyDown(81952)) {
                savedSlot = (byte) (menuSelection - 1);
                loadStrings(localeCodes[savedSlot]);
                setMenu(buildMenu(), 1);
                if (assetsDone) {
                    setMenu(optionsMenu, 1);
                    setHints(114, 115);
                } else {
                    setState(0);
                    setHints(-1, -1);
                }
                // Stops the same confirm press from selecting a row in the next menu.
                clearAllKeys();
            }
        }

        if (menuItems == levelMenu) setHints(114, 113);

        // Up and down wrap between row 1 and the last row and never land on the title slot.
        if (keyDown(1028)) {
            menuSelection--;
            if (menuSelection < 1) menuSelection = menuItems.length - 1;
        }
        if (keyDown(2304)) {
            menuSelection++;
            if (menuSelection >= menuItems.length) menuSelection = 1;
        }

        // Read after the cursor moved, so the confirm checks below apply to the row now
        // highlighted.
        int selectedId = menuItems[menuSelection];
        if (menuItems == quitMenu && keyDown(81952)) {
            if (selectedId == 111) {
                running = false;
            } else {
                setMenu(buildMenu(), 1);
            }
        }
        if (menuItems == optionsMenu || menuItems == optionsSubMenu) {
            setHints(114, 115);
            if (keyDown(81952)) {
                if (selectedId == 104) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        // Turning sound back on plays the menu track from the main menu and track
                        // 3 from the pause menu.
                        if (returnTo == 13) playTrack(0);
                        else playTrack(3);
                    } else {
                        stopMusic();
                    }
                }
                if (selectedId == 108) {
                    vibrateOn = !vibrateOn;
                    vibrate();
                }
                if (selectedId == 106) hintsOn = !hintsOn;
            }
            // Going back also stores the settings at once through loadSettings(false).
            if (keyDown(32768)) {
                if (returnTo == 13) {
                    setMenu(buildMenu(), 1);
                    setHints(-1, 113);
                } else {
                    setMenu(pauseMenu, 1);
                    setHints(114, 113);
                }
                loadSettings(false);
            }
        }
        if (keyDown(81952)) {
            if (selectedId == 110) {
                // Opens the language menu on the saved language's row, or on row 1 if none was
                // saved.
                if (savedSlot == -1) setMenu(languageMenu, 1);
                else setMenu(languageMenu, savedSlot + 1);
                clearAllKeys();
                return;
            }
            if (selectedId == 14) {
                if (menuItems == mainMenu) {
                    returnTo = 13;
                    setMenu(optionsMenu, 1);
                } else {
                    returnTo = 14;
                    setMenu(optionsSubMenu, 1);
                }
                setHints(114, 115);
            }
            if (selectedId == 18) {
                setMenu(quitMenu, 1);
                clearAllKeys();
                return;
            }
            if (menuItems == mainMenu) {
                if (selectedId == 11) {
                    // A new game starts at level 0 with an empty snapshot, so restoreState finds a
                    // mismatched header and starts fresh.
                    levelIndex = 0;
                    saveData = new byte[1024];
                    setState(5);
                    setHints(-1, -1);
                }
                if (selectedId == 12) {
                    // One row per reached level plus the title: maxLevel 2 builds {-1, 85, 86,
                    // 87}.
                    levelMenu = new int[maxLevel + 2];
                    levelMenu[0] = -1;
                    for (int i = 0; i <= maxLevel; i++) {
                        levelMenu[i + 1] = 85 + i;
                    }
                    setMenu(levelMenu, 1);
                }
                if (selectedId == 15) {
                    returnTo = 13;
                    setState(16);
                }
                if (selectedId == 16) {
                    returnTo = 13;
                    // The about text: string 98 with its first % replaced by the version, wrapped
                    // to 234 pixels and cut into pages of 10 lines.
                    String mono = getString(98);
                    String filled = replacePercentText(mono, appVersion);
                    String boxed = wrapText(filled, 234);
                    textLines = splitText(boxed, 10);
                    textPage = 0;
                    setState(17);
                }
                if (selectedId == 17) {
                    returnTo = 13;
                    setState(20);
                }
            } else if (menuItems == levelMenu) {
                levelIndex = (byte) (menuSelection - 1);
                setState(5);
                setHints(-1, -1);
            } else if (menuItems == pauseMenu) {
                if (selectedId == 92) {
                    setState(returnFrom);
                } else if (selectedId == 94) {
                    setMenu(buildMenu(), 1);
                    wordCursor = -1;
                    unloadLevel();
                    setState(13);
                } else if (selectedId == 93) {
                    spellMenuOpen = false;
                    spellMenuPending = false;
                    // 7 matches no level type assigned by loadLevel (0 to 6), so restoreState
                    // rejects the snapshot and the level restarts from its file.
                    saveData[0] = 7;
                    setState(3);
                } else if (selectedId == 15) {
                    returnTo = 14;
                    // The help screen draws the back buffer unwrapped, so the current view is
                    // redrawn at buffer origin 0, 0 and the ring is reset to match before
                    // switching.
                    drawMapRegion(camDrawX, camDrawY, 0, 0, 240, 299, backBuffer.getGraphics());
                    setViewOrigin((short) camDrawX, (short) camDrawY);
                    setState(16);
                }
            }
        }
        if (keyDown(32768) && menuItems == levelMenu) {
            setMenu(buildMenu(), 1);
            setHints(-1, 113);
        }
        clearAllKeys();
    }

    /**
     * Cuts text into pages of maxVisibleChars lines, where each '|' ends a line and '^' ends a
     * page. The first pass counts lines to size the array, rounding up to a page boundary at each
     * '^': with 7 lines per page, three '|' and then a '^' count as 7, which makes 2 pages. The
     * break character stays at the start of the next page.
     */
    private static String[] splitText(String text, int maxVisibleChars) {
        int len = text.length();
        int extra = 0;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '|') extra++;
            if (text.charAt(i) == '^') extra += maxVisibleChars - extra % maxVisibleChars;
        }

        String[] parts = new String[extra / maxVisibleChars + 1];

        int partIdx = 0;
        int start = 0;
        int vis = 0;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '|') vis++;
            if (text.charAt(i) == '^') vis = maxVisibleChars;
            if (vis >= maxVisibleChars) {
                parts[partIdx] = text.substring(start, i);
                partIdx++;
                vis = 0;
                start = i;
            }
        }
        parts[partIdx] = text.substring(start, len);
        return parts;
    }

    /**
     * Inserts line breaks so that each line's measured width stays under maxW. The scan keeps the
     * offset of the last space; when the width reaches maxW, it writes the text up to that space
     * followed by a delimiter and resumes just after it. An explicit '|' or '^' forces a break at
     * once and is used as the delimiter, so page marks survive for splitText.
     */
    private static String wrapText(String str, int maxW) {
        String out = "";

        int totalTrim = 0;
        int lineStart = 0;
        int space = 0;
        char delim = ' ';


        for (int i = 0; i < str.length(); i++) {
            if (totalTrim >= maxW) {
                out += str.substring(lineStart, lineStart + space) + delim;
                delim = '|';
                lineStart += space;
                i = lineStart;
                lineStart++;
                space = 0;
                totalTrim = 0;
            } else {
                char c = str.charAt(i);
                totalTrim += fontSheetSmall.charWidth(c);
                if (c == ' ') space = i - lineStart;
                if (c == '|' || c == '^') {
                    space = i - lineStart;
                    totalTrim = maxW;
                    delim = c;
                }
            }
        }

        str = out + str.substring(lineStart, str.length());

        return str;
    }

    /**
     * Sizes a box to the banner text by first calling drawWrappedText without a Graphics and using
     * only its line count, then draws the text centred in the box.
     */
    private static void drawTopBanner(int msgId) {
        drawBox(0, 0, 240, drawWrappedText(null, getString(msgId),
            0, 0, 233, 0) * FontSheet.fontHeight + 6);
        drawWrappedText(graphics, getString(msgId),
                120, 3,
                233,
                Graphics.TOP | Graphics.HCENTER
        );
    }

    /**
     * Draws the current screen. Each screen's drawing is wrapped so an exception is only printed,
     * and the corner hints are drawn last on top, except while the duel spell menu is open, which
     * returns early.
     */
    public final void paint(Graphics g) {
        graphics = g;
        try {
            switch (screen) {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 299);
                    if (fontSheetSmall != null) {
                        fontSheetSmall.drawString(getString(24), g, 120, 149, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setColor(0xCE8A31);
                    g.drawRect(10, 152 + FontSheet.fontHeight, 220, 5);
                    // The bar fills in proportion to the loading step: at step 5 it is 216 × 5 /
                    // 15 = 72 pixels wide.
                    g.fillRect(12, 154 + FontSheet.fontHeight, 216 * assetStep / 15, 2);
                    break;
                case 2:
                    noise = randomInt(0, 1024);
                    drawBackdrop(g);
                    if (screen != 10) drawHud();
                    if (spellMenuOpen) {
                        // Passes the pending spell power so the opponent's health bar blinks by
                        // the amount the chosen spell would take.
                        if (timedMode) drawStatusPanel(10 + menuSelection * 10, false);
                        drawMenu();
                        drawBox(15, 239, 210, 30);
                        fontSheetSmall.drawString(getString(65) + " " + (10 + menuSelection * 10), graphics,
                                120, 245, Graphics.TOP | Graphics.HCENTER
                        );
                        return;
                    }
                    player.drawOverlay();
                    if (textOverPlay && isTextShowing()) drawDialog();
                    break;
                case 5:
                    drawIntroScreen();
                    break;
                case 6:
                    drawStats();
                    break;
                case 7:
                    drawEndScreen();
                    break;
                case 10:
                    drawBackdrop(g);
                    player.drawOverlay();
                    if (isTextShowing()) drawDialog();
                    break;
                case 13:
                    renderBackground(false);
                    drawMenu();
                    break;
                case 14:
                    drawBackdrop(g);
                    if (isTextShowing()) drawDialog();
                    drawBox(10, 30, 220, 239);
                    drawMenu();
                    break;
                case 16:
                    graphics.setColor(0);
                    renderBackground(true);
                    drawWrappedText(g, getString(97), 2, 99, 236, Graphics.TOP | Graphics.LEFT);
                    break;
                case 17:
                    graphics.setColor(0);
                    renderBackground(true);
                    drawWrappedText(g, textLines[textPage], 120, 90, 240, Graphics.TOP | Graphics.HCENTER);
                    if (textPage > 0) spriteSheet.drawFrame(0, graphics, 120, 292);
                    if (textPage < textLines.length - 1) spriteSheet.drawFrame(1, graphics, 120, 292);
                    break;
                case 18:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 299);
                    // The logo image is loaded on first paint and released by updateFrame after 3
                    // seconds.
                    if (logoImage == null) logoImage = Image.createImage("/ealogo.png");
                    g.drawImage(logoImage, 120, 149, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 19:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 299);
                    drawMenu();
                    break;
                case 20:
                    graphics.setColor(0);
                    renderBackground(true);
                    String txt;
                    if (HPMIDlet.distribution == 2) {
                        txt = getString(28);
                    } else {
                        txt = getString(29);
                    }
                    drawWrappedText(g, txt, 120, 129, 230, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 21:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 299);
                    if (logoImage == null) logoImage = Image.createImage("/wb.png");
                    g.drawImage(logoImage, 120, 149, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 22:
                    drawBackdrop(g);
                    drawTopBanner(bannerId);
                    InputHandler.drawPromptArrow();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            drawHints();
        } catch (Exception ex) {}
    }

    /**
     * Applies the queued map copies to the back buffer before blitting it, then draws actors and
     * the countdown on top in that order.
     */
    private static void drawBackdrop(Graphics g) {
        try {
            flushCopies();
            blitBuffer(g);
            drawEntities();
            drawTimer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frame loop: about 66 ms per frame, roughly 15 frames a second. Each frame updates, repaints
     * synchronously, then waits out the rest of the frame. An exception in an update is printed
     * and rethrown as a NullPointerException, which ends the thread.
     */
    public final void run() {
        final int FRAME_TIME = 66;
        while (running) {
            long now = System.currentTimeMillis();
            long nextFrameAt = now + FRAME_TIME;
            try {
                // Collects garbage early when free memory falls below 50000 bytes.
                if (Runtime.getRuntime().freeMemory() < 50000L) {
                    System.gc();
                }
                updateFrame();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new NullPointerException();
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            try {
                // When the update overran, the delay is negative and the exception from sleep is
                // ignored; the loop below then yields until the deadline.
                Thread.sleep(nextFrameAt - System.currentTimeMillis());
            } catch (Exception ex) {}
            while (nextFrameAt > System.currentTimeMillis()) {
                Thread.yield();
            }
            now = System.currentTimeMillis();
        }
        // Leaving the loop, either by quitting or when running is cleared, saves settings before
        // the MIDlet is destroyed.
        loadSettings(false);
        HPMIDlet.instance.destroyApp(true);
    }

    /**
     * pauseMusic and resumeMusic only flip the paused flag.
     */
    public static void pauseMusic() {
        if (!paused) paused = true;
    }

    public static void resumeMusic() {
        if (paused) paused = false;
    }

    // Maps a key code to its bit in inputMask
    private static int keyMask(int keyCode) {
        // Digit codes 48 to 57 map to bits 1 to 512 (bit = 1 << (code - 48), so 53 gives 32);
        // other codes map to bits 1024 and up, and unknown codes give 0, which changes nothing.
        switch (keyCode) {
            case -20:
            case -5:
            case 20:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 5:
                return 8192;
            case 6:
                return 2048;
            case 8:
                return 16384;
            case 21:
                return 32768;
            case 22:
                return 65536;
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        // The cheat digits use the raw code, so only ASCII digit keys count.
        if (screen == 14) applyCheatDigit(keyCode);
        // Negative codes fold onto the positive cases, so -1 and 1 both set 1024 and -21 sets
        // 32768.
        inputMask |= keyMask(Math.abs(keyCode));
    }

    /**
     * Release does not clear the key at once: it clears the previously released key and remembers
     * this one, and updateFrame clears that bit at the end of its frame, so a press and release
     * between two frames still reaches one update.
     */
    public final void keyReleased(int keyCode) {
        if (lastKeyCode != -255) {
            inputMask &= ~keyMask(lastKeyCode);
        }
        lastKeyCode = Math.abs(keyCode);
    }

    /**
     * True if any bit of k is held, so a combined mask such as 16416 accepts either of its keys.
     */
    public static boolean keyDown(int k) {
        if ((inputMask & k) != 0) return true;
        return false;
    }

    public static void clearKeys(int k) {
        inputMask &= ~k;
    }

    public static void clearAllKeys() {
        inputMask &= 0;
    }

    /* game state */

    public static void setState(int id) {
        // Changes screen and resets the state timer and pending keys, then applies the side
        // effects of each target state: menu background and music, intro pages, hints, pause menu
        // selection and result music.
        screen = id;
        stateTimeMs = 0L;
        clearAllKeys();
        if (id == 13) {
            blitStatic();
            playTrack(0);
            setHints(-1, 113);
        }
        if (id == 5) {
            int stringId;
            // A level with no intro script switches straight to screen 3, which loads it on the
            // next frame.
            if ((stringId = levelScripts[levelIndex]) == -1) {
                screen = 3;
                return;
            }
            textPage = 0;
            String s = getString(stringId);
            String b = wrapText(s, 234);
            // Intro pages hold 7 lines, the space drawIntroScreen leaves above the bottom of the
            // screen.
            textLines = splitText(b, 7);
        }
        if (id == 2) {
            stopMusic();
            setHints(118, -1);
        }
        if (id == 16 || id == 17) setHints(114, -1);
        if (id == 20) {
            if (HPMIDlet.distribution == 2) setHints(114, -1);
            else setHints(114, 116);
        }
        if (id == 10) {
            // A one-off line (wordCursor 0) gets only the left hint.
            if (wordCursor != 0) setHints(118, 117);
            else setHints(118, -1);
        }
        if (id == 22) setHints(-1, 117);
        if (id == 14) {
            menuItems = pauseMenu;
            menuSelection = 1;
        }
        if (id == 7) playTrack(2);
        if (id == 6) playTrack(1);
    }

    /* resource i/o */

    private static void openResource(String name) {
        // Loads the resource through the MIDlet's class; any previously opened stream is replaced
        // without being closed here.
        resourceStream = HPMIDlet.instance.getClass().getResourceAsStream(name);
    }

    private static void closeResource() {
        try {
            resourceStream.close();
        } catch (IOException ex) {}
        resourceStream = null;
        System.gc();
    }

    /* game loop */

    private static void updateFrame() {
        // Advances one frame: works out the elapsed time, possibly reopens the duel spell menu,
        // runs the handler for the current screen, then clears the key that was released during
        // the frame.
        long now = System.currentTimeMillis();
        frameCounter++;

        long dtMs = 0L;
        if (lastFrameTime != -1L) {
            dtMs = now - lastFrameTime;
        }
        lastFrameTime = now;
        final long MAX_DT_MS = 500L;
        // Clamped so a long stall, such as a return from the background, advances the game by at
        // most 500 ms: a 3-second gap counts as 500.
        if (dtMs > MAX_DT_MS) dtMs = MAX_DT_MS;
        stateTimeMs += dtMs;

        // The spell menu reopens only with no fade in progress, and when burst group 65 exists
        // only after it has emptied, so the clash effects finish first.
        if (fadeLevel == 0 && fadeTarget == 0) {
            if (entityGroups != null &&
                    entityGroups.get(new Integer(65)) != null) {
                if (0 == ((Vector) entityGroups.get(new Integer(65))).size() &&
                        spellMenuPending) {
                    spellMenuPending = false;
                    refreshSpellMenu();
                }
            } else if (spellMenuPending) {
                spellMenuPending = false;
                refreshSpellMenu();
            }
        }
        switch (screen) {
            case 0:
                // Loads one asset step per frame and opens the main menu once the last step is
                // done.
                if (!loadStage()) break;
                setState(13);
                setHints(-1, 113);
                break;
            case 2:
                if (spellMenuOpen) {
                    updateMenu();
                    return;
                }
                noise = randomInt(0, 1024);
                try {
                    // Key 32768 pauses; otherwise the ring buffer is scrolled to the camera
                    // position from the previous frame before the game advances.
                    if (!keyDown(32768)) {
                        scrollTo((short) camDrawX, (short) camDrawY);
                        updateGame((int) dtMs);
                        break;
                    }
                    returnFrom = 2;
                    setState(14);
                    clearAllKeys();
                    return;
                } catch (Exception ex) {
                    break;
                }
            case 3:
                switch (levelIndex) {
                    case 0:
                        loadLevel("/level1.bin", 0);
                        break;
                    case 1:
                        loadLevel("/level2.bin", 1);
                        break;
                    case 2:
                        loadLevel("/level3.bin", 2);
                        break;
                    case 3:
                        loadLevel("/level4.bin", 3);
                        break;
                    case 4:
                        loadLevel("/level5.bin", 4);
                        break;
                    case 5:
                        loadLevel("/level6.bin", 5);
                        break;
                    case 6:
                        loadLevel("/level7.bin", 6);
                        break;
                    default:
                        break;
                }
                // Duel settings are cleared when a level loads.
                difficulty = difficultyNone;
                setState(2);
                break;
            case 5:
                updateIntroScreen();
                break;
            case 6:
                updateStatsScreen();
                // Writes settings to the record store on every frame while the stats screen is up.
                loadSettings(false);
                break;
            case 7:
                updateRetry();
                break;
            case 8:
                snapCamera();
                setState(2);
                break;
            case 10: {
                if (keyDown(32768)) {
                    returnFrom = 10;
                    setState(14);
                    clearAllKeys();
                    return;
                }
                updateText((int) dtMs);
                Actor[] chests;
                // Actors in layer 6 keep updating while dialogue is shown.
                if ((chests = entities[6]) != null) {
                    for (int i = 0; i < chests.length; i++) {
                        chests[i].update((int) dtMs);
                    }
                }
                // Leaves for nextState as soon as the dialogue closes.
                if (!isTextShowing()) setState(nextState);
                break;
            }
            case 13:
                updateMenu();
                break;
            case 14:
                setHints(-1, 115);
                updateMenu();
                break;
            case 16:
                if (keyDown(32768)) setState(returnTo);
                break;
            case 17:
                if (keyDown(32768)) setState(returnTo);
                if (keyDown(1028)) {
                    textPage--;
                    if (textPage < 0) textPage = 0;
                }
                if (keyDown(2304)) {
                    textPage++;
                    if (textPage >= textLines.length) textPage = textLines.length - 1;
                }
                clearAllKeys();
                break;
            case 18:
                if (stateTimeMs > 3000L) {
                    logoImage = null;
                    System.gc();
                    setState(21);
                }
                break;
            case 19:
                updateMenu();
                break;
            case 20:
                if (keyDown(32768)) {
                    clearAllKeys();
                    setState(returnTo);
                }
                // On distribution 1 this key opens HPMIDlet.storeUrl through the platform and then
                // exits the MIDlet.
                if (keyDown(65536) && HPMIDlet.distribution == 1) {
                    try {
                        loadSettings(false);
                        HPMIDlet.instance.platformRequest(HPMIDlet.storeUrl);
                    } catch (Exception ex) {}
                    HPMIDlet.instance.notifyDestroyed();
                }
                break;
            case 21:
                if (stateTimeMs > 3000L) {
                    logoImage = null;
                    System.gc();
                    setState(19);
                    // After the second logo the language menu opens on the saved language's row,
                    // or on row 1.
                    if (savedSlot != -1) {
                        setMenu(languageMenu, savedSlot + 1);
                        break;
                    }
                    setMenu(languageMenu, 1);
                }
                break;
            case 22: {
                boolean shouldPlay = false;
                // Key 65536 skips banners 51 and 52 straight to 53 and starts play.
                if (keyDown(65536)) {
                    if (bannerId == 51 || bannerId == 52) bannerId = 53;
                    shouldPlay = true;
                }
                // Confirm steps through fixed sequences: 51 to 52 to 53, then play; 57 to 58, then
                // play; 55 to 56, then play; 54 and 59 play at once.
                if (keyDown(16416)) {
                    if (bannerId == 51) bannerId = 52;
                    else if (bannerId == 52) bannerId = 53;
                    else if (bannerId == 53) shouldPlay = true;
                    if (bannerId == 57) bannerId = 58;
                    else if (bannerId == 58) shouldPlay = true;
                    if (bannerId == 55) bannerId = 56;
                    else if (bannerId == 56) shouldPlay = true;
                    if (bannerId == 59) shouldPlay = true;
                    if (bannerId == 54) shouldPlay = true;
                }
                if (shouldPlay) {
                    setState(2);
                    // Reaching play from banner 53 begins the duel countdown for the selected
                    // spell row.
                    if (bannerId == 53) startCountdown(menuSelection - 1);
                }
                clearAllKeys();
                break;
            }
            default:
                break;
        }
        // Completes the deferred key release described at keyReleased.
        if (lastKeyCode != -255) {
            inputMask &= ~keyMask(lastKeyCode);
            lastKeyCode = -255;
        }
    }

    /* rendering helpers */

    private static void drawHatchLines(int x, int y, int w, int h) {
        // Draws 45-degree lines every 2 pixels from the top edge and from the left edge, darkening
        // the screen in the current colour; w and h act as the far edges, which matches a width
        // and height because every call passes 0, 0.
        for (int i = x; i < w; i += 2) {
            graphics.drawLine(i, y, w, y + w - i);
        }
        for (int i = y; i < h; i += 2) {
            graphics.drawLine(x, i, x + h - i, h);
        }
    }

    /**
     * Copies the menu picture into the back buffer, which renderBackground then uses as the menu
     * background; this overwrites the map, so returning to play needs a full redraw.
     */
    private static void blitStatic() {
        if (backBuffer != null) {
            backBuffer.getGraphics().drawImage(menuImage, 0, 0, 0);
        }
    }

    /**
     * Draws the back buffer unwrapped at the origin, an optional hatch in the caller's current
     * colour, frame 0 of hpSheet at the corner and frame 0 of the language sheet at 100, 47.
     */
    private static void renderBackground(boolean burst) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (burst) drawHatchLines(0, 0, 240, 299);
        hpSheet.drawFrame(0, graphics, 0, 0);
        langSheet.drawFrame(0, graphics, 100, 47);
    }

    /* UI screens */

    private static void updateIntroScreen() {
        // Intro paging: 32768 returns to the menu, 65536 or confirm on the last page starts
        // loading, and 18720 (16384 | 2048 | 256 | 32) moves forward, so confirm also turns pages
        // before the last.
        if (textLines == null) return;
        setHints(118, 117);
        if (keyDown(32768)) {
            setMenu(buildMenu(), 1);
            setState(13);
        }
        if (keyDown(65536) || (textPage == textLines.length - 1 && keyDown(16416))) {
            setState(3);
        }
        if (keyDown(1028)) {
            textPage--;
            if (textPage < 0) textPage = 0;
        }
        if (keyDown(18720)) {
            textPage++;
            if (textPage >= textLines.length) textPage = textLines.length - 1;
        }
        clearAllKeys();
    }

    /**
     * Draws text wrapped to maxW using the same width scan as wrapText, with each '|' forcing a
     * break, and returns the number of lines. A null g is passed by callers that only need the
     * count to size a box. A line still pending when the loop ends is drawn before the rest, so
     * text that fits on one line returns 1.
     */
    private static int drawWrappedText(
        Graphics g, String str, int x, int y, int maxW, int align
    ) {
        int totalTrim = 0;
        int lineStart = 0;
        int space = 0;
        int lines = 0;


        for (int i = 0; i < str.length(); i++) {
            if (totalTrim >= maxW) {
                fontSheetSmall.drawString(str.substring(lineStart, lineStart + space), g, x, y, align);

                lineStart += space;
                i = lineStart;
                lineStart++;
                totalTrim = 0;
                y += FontSheet.fontHeight;
                space = 0;
                lines++;
            } else {
                char c = str.charAt(i);
                totalTrim += fontSheetSmall.charWidth(c);
                if (c == ' ') space = i - lineStart;
                if (c == '|') {
                    space = i - lineStart;
                    totalTrim = maxW;
                }
            }
        }
        if (totalTrim >= maxW) {
            fontSheetSmall.drawString(str.substring(lineStart, lineStart + space), g, x, y, align);

            lineStart += space;
            lineStart++;
            y += FontSheet.fontHeight;
            lines++;
        }
        fontSheetSmall.drawString(str.substring(lineStart, str.length()), g, x, y, align);


        return lines + 1;
    }

    private static void drawIntroScreen() {
        renderBackground(true);

        // Starts the title high enough for 7 lines of text, the page size set by setState(5), to
        // end above y 274.
        int titleY = 274 - FontSheet.fontHeight * 7 - 20;
        fontSheetSmall.drawString(getString(85 + levelIndex), graphics, 1, titleY,
                Graphics.TOP | Graphics.LEFT
        );

        drawWrappedText(graphics, textLines[textPage],
                1, titleY + 15, 238,
                Graphics.TOP | Graphics.LEFT
        );

        if (textPage > 0) spriteSheet.drawFrame(0, graphics, 120, 292);
        if (textPage < textLines.length - 1) spriteSheet.drawFrame(1, graphics, 120, 292);
    }

    /**
     * Runs every frame on the stats screen: it raises maxLevel to levelIndex + 1 (capped at 6) and
     * unloads the level. 32768 returns to the menu, and 81920 (65536 | 16384) moves on to the next
     * level, or to the menu after the last one.
     */
    private static void updateStatsScreen() {
        maxLevel = (byte) Math.max(levelIndex + 1, maxLevel);
        if (maxLevel > 6) maxLevel = 6;

        unloadLevel();
        setHints(118, 116);

        textScript = -1;
        wordCursor = -1;
        if (keyDown(32768)) {
            setState(13);
            setMenu(buildMenu(), 1);
        }
        if (keyDown(81920)) {
            levelIndex++;
            if (levelIndex > 6) {
                setState(13);
                setMenu(buildMenu(), 1);
                return;
            }
            // Indices 0 and 5 have no intro script, so they go straight to loading.
            if (levelIndex == 0 || levelIndex == 5) {
                setState(3);
                return;
            }
            setState(5);
            setHints(-1, -1);
        }
    }

    /**
     * Drops every reference to level data so the garbage collector can reclaim it before the next
     * load.
     */
    private static void unloadLevel() {
        tileDefs = null;
        mapTiles = null;
        entities = null;
        activeAttack = null;
        entityGroups = null;
        difficulty = null;
        player = null;
        visibleEntities = null;
        System.gc();
    }

    /**
     * Formats milliseconds as m:ss; 125000 gives "2:05".
     */
    private static String formatTime(int milliseconds) {
        int min = milliseconds / 60000;
        int sec = milliseconds / 1000 % 60;

        String str = "" + min + ":";
        if (sec < 10) str += "0";
        str += sec;
        return str;
    }

    /**
     * Replaces only the first % with the number; a string without one is returned unchanged.
     */
    private static String replacePercent(String str, int v) {
        int i;
        if ((i = str.indexOf("%")) == -1) return str;
        str = str.substring(0, i) + v + str.substring(i + 1);
        return str;
    }

    private static String replacePercentText(String str, String v) {
        int i;
        if ((i = str.indexOf("%")) == -1) return str;
        return str.substring(0, i) + v + str.substring(i + 1);
    }

    /**
     * Builds the results as one string whose lines are joined by '|', which drawWrappedText treats
     * as line breaks; the counters listed depend on levelIndex.
     */
    private static void drawStats() {
        renderBackground(true);

        drawCenteredText(getString(25), 119);

        String stats;
        stats =
            "" + getString(66) + " "
            + formatTime(playerStats[0]);

        switch (levelIndex) {
            case 0:
                stats += "|" + getString(67) + " " + playerStats[1];
                stats += "|" + getString(68) + " " + formatTime(playerStats[2]);
                stats += "|" + getString(69) + " " + playerStats[3];
                break;
            case 1:
                stats += "|" + replacePercent(getString(72), playerStats[7]);
                stats += "|" + replacePercent(getString(73), playerStats[8]);
                stats += "|" + replacePercent(getString(74), playerStats[9]);
                stats += "|" + getString(75) + " " + playerStats[10];
                break;
            case 2:
                stats += "|" + getString(67) + " " + playerStats[1];
                stats += "|" + getString(68) + " " + formatTime(playerStats[2]);
                stats += "|" + getString(69) + " " + playerStats[3];
                break;
            case 3:
                stats += "|" + replacePercent(getString(72), playerStats[7]);
                stats += "|" + replacePercent(getString(73), playerStats[8]);
                stats += "|" + getString(75) + " " + playerStats[10];
                break;
            case 4:
                stats += "|" + replacePercent(getString(72), playerStats[7]);
                stats += "|" + replacePercent(getString(73), playerStats[8]);
                stats += "|" + getString(75) + " " + playerStats[10];
                stats += "|" + getString(70) + " " + formatTime(playerStats[4]);
                stats += "|" + getString(71) + " " + playerStats[5];
                break;
            case 5:
                stats += "|" + getString(78) + " " + playerStats[13];
                stats += "|" + getString(79) + " " + playerStats[14];
                break;
            case 6:
                stats += "|" + getString(79) + " " + playerStats[14];
                break;
            default:
                break;
        }

        stats += "|" + getString(82) + " "
                + computeScore();

        drawWrappedText(graphics, stats,
                0, 149,
                240, Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * Score is 30000 minus play seconds ×10 (time / 100), minus 3 × (stats[1] + 100 × (stats[8] +
     * stats[15])), minus 100 × stats[9]. With 120000 ms, stats[1] = 5, stats[8] = 1 and the rest
     * 0, the result is 30000 - 1200 - 315 = 28485.
     */
    private static int computeScore() {
        int m = playerStats[1]
                + (playerStats[8] + playerStats[15]) * 100;

        return 30000 - playerStats[0] / 100 - m * 3 - playerStats[9] * 100;
    }

    private static void updateRetry() {
        // Retry rebuilds the level from the snapshot without rereading the level file.
        if (keyDown(16416)) {
            rebuildLevel();
            setState(2);
        }
        if (keyDown(32768)) {
            setMenu(buildMenu(), 1);
            setState(13);
        }
    }

    /**
     * Draws the last map view with a red hatch over it and two centred lines of text.
     */
    private static void drawEndScreen() {
        flushCopies();
        blitBuffer(graphics);

        graphics.setColor(0xFF0000);
        drawHatchLines(0, 0, 240, 299);

        drawCenteredText(getString(26), 100);
        drawCenteredText(getString(27), 229);
    }

    /**
     * Number of waves a clash burst uses for a spell type, passed to Menu.setup; type 8 gives 3
     * and types 9 and 10 give 0.
     */
    public static int burstWaves(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
            case 5:
            case 6:
            case 7:
                return 1;
            case 8:
                return 3;
            case 9:
            case 10:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Picks the sprite sheets for an actor from its layer type and pack byte; types 3 and 5 share
     * one pack table. Type 6 wraps spriteSheet in a new array on every call.
     */
    public static FontSheet[] sheetsFor(int type, int pack) {
        switch (type) {
            case 0:
                if (levelType == 3) return ronSheets;
                return heroSheets;
            case 3:
            case 5:
                switch (pack) {
                    case 0:
                        return snapeSheets;
                    case 2:
                    case 3:
                    case 4:
                        return deathSheets;
                    case 5:
                        return hermioneSheets;
                    case 6:
                        return nevilleSheets;
                    case 8:
                        return umbridgeSheets;
                    case 9:
                    case 17:
                        return lunaSheets;
                    case 10:
                    case 11:
                        return gargoyleSheets;
                    case 12:
                        return luciusSheets;
                    case 13:
                    case 15:
                        return ronSheets;
                    case 16:
                        return heroSheets;
                    case 18:
                        return ginnySheets;
                    case 19:
                        return dumbledoreSheets;
                    case 20:
                        return voldemortSheets;
                    case 21:
                        return bellatrixSheets;
                    case 22:
                        return siriusSheets;
                    default:
                        return smallSheets;
                }
            case 6:
                return new FontSheet[]{spriteSheet};
            default:
                return heroSheets;
        }
    }

    /**
     * Picks the stat array for an actor: type 0 always gets heroStats, type 3 has its own entries
     * for packs 5, 6, 15 and 7 and otherwise falls through to the pack table shared with type 5,
     * and any other type gets null. For example paramsFor(3, 7) is trapStats while paramsFor(5, 7)
     * is guardStats.
     */
    public static short[] paramsFor(int type, int pack) {
        switch (type) {
            case 0:
                return heroStats;
            case 3:
                switch (pack) {
                    case 5:
                    case 6:
                    case 15:
                        return studentHazardStats;
                    case 7:
                        return trapStats;
                    default:
                        break;
                }
                break;
            case 5:
                break;
            default:
                return null;
        }
        switch (pack) {
            case 0:
                return defaultMonsterStats;
            case 1:
                return minionStats;
            case 2:
                return deathEaterStats;
            case 5:
            case 6:
            case 13:
            case 15:
            case 16:
            case 18:
                return studentStats;
            case 7:
                return guardStats;
            case 8:
                return umbridgeStats;
            case 9:
                return lunaStats;
            case 10:
                return gargoyleStats;
            case 11:
                return gargoyleAltStats;
            case 17:
                return choStats;
            case 21:
                return bellatrixStats;
            default:
                return defaultMonsterStats;
        }
    }

    /**
     * Both bounds are inclusive: randomInt(0, 1024) returns 0 to 1024.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max + 1 - min) + min;
    }

    private static void drawCenteredText(String txt, int y) {
        fontSheetSmall.drawString(txt, graphics, 120, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Converts an angle in degrees, 0 to 360, into an offset: each quadrant is reduced to 0..90,
     * SIN_TABLE is read at that angle and its complement with signs set per quadrant, and the
     * result is shifted right by 10. For example 135 becomes 45 and gives (-T[45], -T[45]) >> 10.
     */
    public static Point angleToOffset(int angle) {
        Point p = new Point(0, 0);

        int fx, fy;
        if (angle <= 90) {
            fx = GameConstants.SIN_TABLE[90 - angle];
            fy = -GameConstants.SIN_TABLE[angle];
        } else if (angle <= 180) {
            angle -= 90;
            fx = -GameConstants.SIN_TABLE[angle];
            fy = -GameConstants.SIN_TABLE[90 - angle];
        } else if (angle <= 270) {
            angle -= 180;
            fx = -GameConstants.SIN_TABLE[90 - angle];
            fy = GameConstants.SIN_TABLE[angle];
        } else {
            angle -= 270;
            fx = GameConstants.SIN_TABLE[angle];
            fy = GameConstants.SIN_TABLE[90 - angle];
        }
        fx >>= 10;
        fy >>= 10;

        p.x = fx;
        p.y = fy;

        return p;
    }

    private static byte boolToByte(boolean v) {
        return (byte)(v ? 1 : 0);
    }

    /**
     * Saves (load false) or loads (load true) the 11 settings bytes as record 1 and the level
     * snapshot as record 2. An empty store first gets both records, so the record ids always exist
     * afterward. In both modes the settings array is then copied back into the fields; when saving
     * this only repeats the current values. Exceptions are printed and leave the fields as they
     * were.
     */
    public static void loadSettings(boolean load) {
        try {
            RecordStore rs = RecordStore.openRecordStore("harry", true);

            byte[] settings = new byte[11];
            settings[0] = boolToByte(soundOn);
            settings[1] = boolToByte(vibrateOn);
            settings[2] = boolToByte(hintsOn);
            settings[3] = maxLevel;
            settings[4] = savedSlot;
            settings[5] = lastLevel;
            settings[6] = boolToByte(duelHintShown);
            settings[7] = boolToByte(liftHintShown);
            settings[8] = boolToByte(catchHintShown);
            settings[9] = boolToByte(tapHintShown);
            settings[10] = boolToByte(mountHintShown);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(settings, 0, settings.length);
                rs.addRecord(saveData, 0, saveData.length);
            }

            if (!load){
                rs.setRecord(1, settings, 0, settings.length);
                rs.setRecord(2, saveData, 0, saveData.length);
            }

            if (rs.getNumRecords() > 0 && load) {
                settings = rs.getRecord(1);
                saveData = rs.getRecord(2);
            }
            rs.closeRecordStore();
            soundOn = settings[0] == 1;
            vibrateOn = settings[1] == 1;
            hintsOn = settings[2] == 1;
            maxLevel = settings[3];
            savedSlot = settings[4];
            lastLevel = settings[5];
            duelHintShown = settings[6] == 1;
            liftHintShown = settings[7] == 1;
            catchHintShown = settings[8] == 1;
            tapHintShown = settings[9] == 1;
            mountHintShown = settings[10] == 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the current level as the last one played and writes a snapshot, little-endian. The
     * header is levelType and a true flag. After it, for each layer except 3 and 4, come: 12 bytes
     * per player, 1 state byte per MapEvent, 6 bytes per monster and 4 per animator. One player,
     * three events and two monsters give 2 + 12 + 3 + 12 = 29 bytes; the total must fit in 1024.
     */
    public static void saveLevel() {
        lastLevel = levelIndex;
        maxLevel = (byte) Math.max(lastLevel, maxLevel);

        saveData = new byte[1024];
        saveDataPos = 0;

        writeByte((byte) levelType);
        writeBool(true);
        for (int i = 0; i < entities.length; i++) {
            if (i == 4) continue;
            if (i == 3) continue;
            for (int j = 0; j < entities[i].length; j++) {
                InputHandler pc;
                Actor monster;
                Animator animator;
                switch (i) {
                    case 0:
                        pc = (InputHandler) entities[i][j];
                        writeShort((short) pc.posX);
                        writeShort((short) pc.posY);
                        writeByte((byte) pc.direction);
                        writeBool(pc.questFlag);
                        writeByte((byte) pc.itemCount);
                        writeByte((byte) pc.velocityY);
                        writeByte(pc.stage);
                        writeBool(pc.bonusFlag);
                        writeShort((short) pc.health);
                        break;
                    case 2:
                        writeByte((byte) ((MapEvent) entities[i][j]).state);
                        break;
                    case 5:
                        monster = entities[i][j];
                        writeShort((short) monster.posX);
                        writeShort((short) monster.posY);
                        writeByte((byte) monster.direction);
                        writeByte((byte) monster.state);
                        break;
                    case 8:
                        animator = (Animator) entities[i][j];
                        writeShort((short) animator.position[0]);
                        writeShort((short) animator.position[1]);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads a snapshot in the exact order saveLevel wrote it, but only when its header matches the
     * loaded level type and flag. Values go into the home and initial fields, not the current
     * ones; rebuildLevel calls reset() on every actor right after this.
     */
    private static void restoreState() {
        if (saveData != null) {
            saveDataPos = 0;
            if (readByteFromSave() != levelType) return;
            if (!readBoolFromSave()) return;
            for (int i = 0; i < entities.length; i++) {
                if (i == 4) continue;
                if (i == 3) continue;
                for (int j = 0; j < entities[i].length; j++) {
                    InputHandler pc;
                    Actor2 monster;
                    Animator animator;
                    switch (i) {
                        case 0:
                            pc = (InputHandler) entities[i][j];
                            pc.posX = pc.homeX = readShortFromSave();
                            pc.posY = pc.homeY = readShortFromSave();
                            pc.direction = pc.homeDirection = readByteFromSave();
                            pc.questFlag = readBoolFromSave();
                            pc.storedCount = readByteFromSave();
                            pc.storedSpeed = readByteFromSave();
                            pc.stage = readByteFromSave();
                            pc.bonusFlag = readBoolFromSave();
                            pc.health = readShortFromSave();
                            break;
                        case 2:
                            ((MapEvent) entities[i][j]).initialState = readByteFromSave();
                            break;
                        case 5:
                            monster = (Monster) entities[i][j];
                            monster.homeX = readShortFromSave();
                            monster.homeY = readShortFromSave();
                            monster.homeDirection = readByteFromSave();
                            byte v;
                            // A saved monster state replaces the home state only when it is 17, 9
                            // or 1; any other value keeps the state from the level file.
                            if ((v = readByteFromSave()) != 17 && v != 9 && v != 1) break;
                            monster.homeState = v;
                            break;
                        case 8:
                            animator = (Animator) entities[i][j];
                            animator.position[0] = readShortFromSave();
                            animator.position[1] = readShortFromSave();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        System.out.println(saveDataPos);
    }

    private static void writeByte(byte v) {
        saveData[saveDataPos] = v;
        saveDataPos++;
    }

    private static void writeBool(boolean v) {
        saveData[saveDataPos] = v ? (byte) 1 : (byte) 0;
        saveDataPos++;
    }

    /**
     * Writes low byte first, so -2 is stored as 0xFE, 0xFF.
     */
    private static void writeShort(short v) {
        saveData[saveDataPos] = (byte) (v & 255);
        saveData[saveDataPos + 1] = (byte) (v >> 8 & 255);
        saveDataPos += 2;
    }

    private static byte readByteFromSave() {
        return saveData[saveDataPos++];
    }

    private static boolean readBoolFromSave() {
        if (saveData[saveDataPos++] != 0) return true;
        return false;
    }

    /**
     * Masks each byte before combining so the low byte's sign does not spread: 0xFE, 0xFF read
     * back as -2.
     */
    private static short readShortFromSave() {
        short v;
        int low = saveData[saveDataPos] & 255;
        int high = (saveData[saveDataPos + 1] & 255) << 8;
        v = (short) (low | high);
        saveDataPos += 2;
        return v;
    }

    private static byte readStreamByte(InputStream is) throws IOException {
        return (byte) is.read();
    }

    /**
     * Little-endian stream readers; read() gives 0 to 255, so no masking is needed before the
     * shift.
     */
    private static short readStreamShort(InputStream is) throws IOException {
        return (short) (is.read() | (is.read() << 8));
    }

    private static int readStreamInt(InputStream is) throws IOException {
        return is.read() | (is.read() << 8) | (is.read() << 16) | (is.read() << 24);
    }

    /**
     * Only a byte equal to 1 counts as true.
     */
    private static boolean readStreamBool(InputStream is) throws IOException {
        if (is.read() == 1) return true;
        return false;
    }

    /**
     * Parses a level file into the map and entity layers, then rebuilds the level. Layout: width
     * and height bytes, a short count of tile definitions and that many ints, the tile bytes with
     * their packed high bits, a short layer count, and for each layer a short entity count and its
     * records. Each record is x, y and direction (except in layer 4), then fields specific to the
     * layer, then a byte count of link ints. Any exception is printed and parsing stops there.
     */
    private static void loadLevel(String filename, int type) {
        for (int i= 0; i < 17; i ++) playerStats[i] = 0;
        timedMode = false;
        System.gc();
        levelType = type;
        if (type == 3) playerFaceFlags = 33554432;
        else playerFaceFlags = 0;
        try {
            InputStream is;
            mapWidth = readStreamByte(is= HPMIDlet.canvas.getClass().getResourceAsStream(filename)) & 255;
            mapHeight = readStreamByte(is) & 255;
            tileDefCount = readStreamShort(is);
            tileDefs = new int[tileDefCount];
            for (int i = 0; i < tileDefCount; i++) {
                tileDefs[i] = readStreamInt(is);
            }
            attrOffset = mapWidth * mapHeight;
            // Cells plus one byte per four cells for the high bits: a 10 × 10 map needs 100 + 25 =
            // 125 bytes.
            mapTiles = new byte[mapWidth * mapHeight + (mapWidth * mapHeight + 3) / 4];
            new DataInputStream(is).readFully(mapTiles);
            entities = new Actor[readStreamShort(is)][];

            for (int layer = 0; layer < entities.length; layer++) {
                short count = readStreamShort(is);
                entities[layer] = new Actor[count];
                for (int entityIdx= 0; entityIdx < count; entityIdx++) {

                    short x = 0;
                    short y = 0;
                    byte dir = 0;
                    // Path records (layer 4) have no position or direction.
                    if (layer != 4) {
                        x = readStreamShort(is);
                        y = readStreamShort(is);
                        dir = readStreamByte(is);
                    }
                    switch (layer) {
                        case 0: {
                            player = new InputHandler(x, y, dir);
                            byte vt = readStreamByte(is);
                            player.stats = paramsFor(0, vt);
                            player.sheets = sheetsFor(0, vt);
                            entities[layer][entityIdx] = player;
                            break;
                        }
                        case 2: {
                            MapEvent ev;
                            (ev = new MapEvent(x, y, dir)).kind = readStreamByte(is);
                            ev.initialState = readStreamByte(is);
                            ev.left = readStreamShort(is);
                            ev.right = readStreamShort(is);
                            ev.top = readStreamShort(is);
                            ev.bottom = readStreamShort(is);
                            ev.oneShot = readStreamBool(is);
                            // One byte of each event record is read and discarded.
                            readStreamByte(is);
                            ev.targetX = readStreamInt(is);
                            ev.targetY = readStreamInt(is);
                            ev.amount = readStreamInt(is);
                            ev.mode = readStreamInt(is);
                            entities[layer][entityIdx] = ev;
                            break;
                        }
                        case 3: {
                            Actor2 hazard = new Hazard(x, y, dir);
                            byte vth = readStreamByte(is);
                            hazard.homeX = x;
                            hazard.homeY = y;
                            hazard.stats = paramsFor(3, vth);
                            hazard.sheets = sheetsFor(3, vth);
                            entities[layer][entityIdx] = hazard;
                            break;
                        }
                        case 4: {
                            Path p;
                            (p = new Path()).looped = readStreamBool(is);
                            p.pointCount = readStreamByte(is);
                            p.points = new Point[p.pointCount];
                            for (int i= 0; i < p.pointCount; i++) {
                                short px = readStreamShort(is);
                                short py = readStreamShort(is);
                                p.points[i] = new Point(px, py);
                                // Every path point widens mapMinX to mapMaxY.
                                if (mapMinX > px) mapMinX = px;
                                if (mapMaxX < px) mapMaxX = px;
                                if (mapMinY > py) mapMinY = py;
                                if (mapMaxY < py) mapMaxY = py;
                            }
                            entities[layer][entityIdx] = p;
                            break;
                        }
                        case 5: {
                            Monster monster = new Monster(x, y, dir);
                            monster.homeX = x;
                            monster.homeY = y;
                            byte v = readStreamByte(is);
                            monster.sheets = sheetsFor(5, v);
                            monster.stats = paramsFor(5, v);
                            monster.state = monster.homeState = readStreamByte(is);
                            monster.reversed = readStreamBool(is);
                            monster.range = readStreamShort(is);
                            monster.behavior = readStreamByte(is);
                            readStreamShort(is);
                            monster.waitTime = readStreamShort(is);
                            monster.team = readStreamByte(is);
                            entities[layer][entityIdx] = monster;
                            break;
                        }
                        case 6: {
                            Chest chest = new Chest(x, y, dir);
                            chest.posX = x;
                            chest.posY = y;
                            chest.groupType = readStreamByte(is);
                            chest.sheets = sheetsFor(6, chest.groupType);
                            entities[layer][entityIdx] = chest;
                            break;
                        }
                        case 8: {
                            Animator animator = new Animator(x, y, dir);
                            animator.frameSet = readStreamByte(is);
                            readStreamByte(is);
                            readStreamByte(is);
                            readStreamByte(is);
                            entities[layer][entityIdx] = animator;
                            break;
                        }
                        default:
                            break;
                    }
                    byte ac;
                    if ((ac = readStreamByte(is)) == 0) {
                        entities[layer][entityIdx].links = null;
                        continue;
                    }
                    entities[layer][entityIdx].links = new int[ac];
                    for (int a = 0; a < ac; a++) {
                        entities[layer][entityIdx].links[a] = readStreamInt(is);
                    }
                }
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Applies any matching snapshot and positions the camera; the draw list is allocated only
        // on the first load.
        rebuildLevel();
        if (visibleEntities == null) {
            visibleEntities = new Actor[40];
        }
    }

    /**
     * Advances one gameplay frame. A running fade uses the whole frame. Otherwise timers advance
     * unless the duel countdown is running, death or clearing the level ends play, actors inside
     * the update window are updated, dynamic groups are updated, the camera moves, and events
     * triggered during the frame toggle last.
     */
    private static void updateGame(int deltaMs) {
        if (updateTransition(deltaMs)) return;
        if (fadeTarget != 0) fadeTarget = 0;
        if (countdownMs > 0) {
            countdownMs -= deltaMs;
            if (countdownMs < 0) countdownMs = 0;
        } else {
            playerStats[0] += deltaMs;
            playedMs += deltaMs;
            if (timedMode) MapEvent.sceneTime += deltaMs;
        }
        // On death, every event restores its tiles and hazards are discarded before the defeat
        // screen opens.
        if (player.health <= 0) {
            Actor[] layer = entities[2];
            for (int i = 0; i < layer.length; i++) {
                ((MapEvent) layer[i]).restoreTiles();
            }
            entities[3] = new Actor[0];
            System.gc();
            timedMode = false;
            setState(7);
            return;
        }
        if (levelType == 5) {
            monstersAlive = 0;
            for (int i = 0; i < entities[5].length; i++) {
                if (((Monster) entities[5][i]).health > 0) monstersAlive++;
            }
            if (monstersAlive == 0) {
                setState(6);
                return;
            }
        }
        player.update(deltaMs);
        int px;
        int py;
        int minx;
        int miny;
        int maxx;
        int maxy;
        px = player.posX;
        py = player.posY;
        // In states 26 and 32 the update window follows the linked actor instead of the player.
        if (player.state == 26 ||
                player.state == 32) {
            px = player.linked.posX;
            py = player.linked.posY;
        }
        if (levelType >= 5) {
            minx = boundsLeft;
            maxx = boundsRight;
            miny = boundsTop;
            maxy = boundsBottom;
        } else {
            // Outside level types 5 and up, actors are updated only within ±480 × ±598 pixels of
            // the player, twice the view size on each side; actors outside are marked inactive and
            // also skipped by drawEntities.
            minx = px - 480;
            maxx = px + 480;
            miny = py - 598;
            maxy = py + 598;
        }
        for (int j = 1; j < entities.length; j++) {
            if (timedMode && j == 2) continue;
            Actor actor;
            for (int i = 0; i < entities[j].length; i++) {
                if ((actor = entities[j][i]).posX > minx &&
                        actor.posX < maxx &&
                        actor.posY > miny &&
                        actor.posY < maxy) {

                    actor.update(deltaMs);
                    actor.active = true;
                } else
                    actor.active = false;
            }
        }
        for (int j = 0; j < entities[2].length; j++) {

            final MapEvent event;
            // Events of kind 14 are updated even outside the window.
            if ((event = (MapEvent) entities[2][j]).kind == 14 && !event.active) {
                event.update(deltaMs);
                event.active = true;
            }
        }
        // In level type 6, monsters in states 21 to 24 keep updating even outside the window.
        if (levelType == 6) {
            for (int i = 0; i < entities[5].length; i++) {
                Actor monster;
                if (!(monster = entities[5][i]).active &&
                        (monster.state == 24||
                                monster.state == 21||
                                monster.state == 22||
                                monster.state == 23)) {
                    monster.update(deltaMs);
                    monster.active = true;
                }
            }
        }

        if (entityGroups != null) {
            Vector sparkVector;
            if ((sparkVector = (Vector) entityGroups.get(new Integer(64))) != null) {
                for (int j= 0; j < sparkVector.size(); j++) {
                    ((Spark) sparkVector.elementAt(j)).update(deltaMs);
                }
            }
            Vector missileVector;
            if ((missileVector = (Vector) entityGroups.get(new Integer(66))) != null) {
                for (int j= 0; j < missileVector.size(); j++) {
                    ((Missile) missileVector.elementAt(j)).update(deltaMs);
                }
            }
            Vector burstVector;
            if ((burstVector = (Vector) entityGroups.get(new Integer(65))) != null) {
                for (int i= 0; i < burstVector.size(); i++) {
                    ((Menu) burstVector.elementAt(i)).update(deltaMs);
                }
            }
        }
        if (timedMode) cameraMoved = true;
        stepCamera(deltaMs);
        if (textOverPlay) updateText(deltaMs);
        // Toggling is deferred until all actors have moved, so an event triggered during the frame
        // changes the map only after this frame's updates.
        for (int j = 0; j < entities[2].length; j++) {
            MapEvent mapEvent;
            if ((mapEvent = (MapEvent) entities[2][j]).triggered) {
                mapEvent.triggered = false;
                mapEvent.toggle();
            }
        }
    }

    /**
     * Returns the first tile, scanning row by row, whose flag byte has any bit of bitmask set
     * within the rectangle, or null. The end row and column are rounded up: top 30 with height 20
     * scans rows 1 and 2. Cells whose lookup throws are treated as open.
     */
    public static Point findBlockingCell(int left, int top, int width, int height, int bitmask) {
        for (int row = top / 24; row < (top + height) / 24 + ((top + height) % 24 > 0 ? 1 : 0); row++) {
            for (int col = left / 24; col < (left + width) / 24 + ((left + width) % 24 > 0 ? 1 : 0); col++) {
                try {
                    if ((tileDefs[cellIndex(col, row)] >> 24 & bitmask) == 0) continue;
                    return new Point((short) col, (short) row);
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * For mapWidth 10 and cell (5, 2), index 25: the low byte is mapTiles[25] and the high bits
     * come from byte attrOffset + 6 shifted right by 2, which gives ids 0 to 1023.
     */
    private static int cellIndex(int x, int y) {
        // flat tile index = y*width + x; packed tile id is the low byte plus two high bits from the attribute area
        int index = y * mapWidth + x;
        return mapTiles[index] & 255
                | (mapTiles[attrOffset + (index >> 2)] >> ((index & 3) << 1) & 3) << 8;
    }

    /**
     * Returns the part of the move (dx, dy) that can be made; the box spans x + pX to x + pW and y
     * + pY to y + pH. One axis is handled per call, horizontal whenever dx is nonzero. When
     * blocked, the actor slides around the corner by the move's size if the neighbouring tile is
     * open and the slide itself is clear; otherwise it stops flush. With x 36, pX -9, pW 9, dx 4
     * and a solid tile at column 2 (x 48), the result is 48 - 45 = 3.
     */
    public static Point resolveCollision(
            int x, int y, int pX, int pY, int pW, int pH, int dx, int dy
    ) {
        Point hit = findBlockingCell(x + pX + dx, y + pY + dy, pW - pX, pH - pY, 1);
        if (hit == null) return new Point((short) dx, (short) dy);

        int hitX, hitY;
        int freeX = 0, freeY = 0;
        boolean canSlide = false;

        hitX = hit.x;
        hitY = hit.y;

        int ax = hit.x * 24;
        int ay = hit.y * 24;
        if (dx != 0) {
            if (ay + 24 > y + pH &&
                    (tileDefs[cellIndex(hitX, hitY - 1)] >> 24 & 1) == 0) {

                freeX = 0;
                freeY = -Math.abs(dx);
                canSlide = true;
            } else if (ay < y + pY &&
                    (tileDefs[cellIndex(hitX, hitY + 1)] >> 24 & 1) == 0) {

                freeX = 0;
                freeY = Math.abs(dx);
                canSlide = true;
            }
            if (canSlide && findBlockingCell(
                    x + pX, y + freeY + pY, pW - pX, pH - pY, 1
            ) != null) {
                freeY = 0;
                canSlide = false;
            }
            if (!canSlide) {
                if (dx > 0) freeX = ax - (x + pW);
                else freeX = ax + 24 - (x + pX);
            }
        } else {
            if (ax + 24 > x + pW &&
                    (tileDefs[cellIndex(hitX - 1, hitY)] >> 24 & 1) == 0) {

                freeY = 0;
                freeX = -Math.abs(dy);
                canSlide = true;
            } else if (ax < x + pX &&
                    (tileDefs[cellIndex(hitX + 1, hitY)] >> 24 & 1) == 0) {

                freeY = 0;
                freeX = Math.abs(dy);
                canSlide = true;
            }
            if (canSlide && findBlockingCell(
                    x + freeX + pX, y + pY, pW - pX, pH - pY, 1
            ) != null) {
                freeX = 0;
                canSlide = false;
            }
            if (!canSlide) {
                if (dy > 0) freeY = ay - (y + pH);
                else freeY = ay + 24 - (y + pY);
            }
        }
        return new Point((short) freeX, (short) freeY);
    }

    /**
     * Renders the map rectangle starting at map point (left, y) into g at (x, top), width ×
     * height, with one tile of margin on each side. It fills the area black first, so anything
     * outside the map stays black. Each cell draws its three tile layers under a clip for that
     * cell.
     */
    private static void drawMapRegion(int left, int y, int x, int top, int width, int height, Graphics g) {
        g.setClip(x, top, width, height);
        g.setColor(0);
        g.fillRect(x, top, width, height);
        if (left >= mapWidth * 24 || y >= mapHeight * 24) return;
        try {
            int startTx = Math.max(left / 24 - 1, 0);
            int startTy = Math.max(y / 24 - 1, 0);
            int endTx = Math.min((left + width) / 24 + 1, mapWidth);
            int endTy = Math.min((y + height) / 24 + 1, mapHeight);
            int ty = startTy * 24;
            for (int tile= startTy; tile < endTy; tile++) {
                int tx = startTx * 24;
                for (int row= startTx; row < endTx; row++) {
                    // 268435455 has all three layer indices equal to 255, so a cell whose lookup
                    // fails draws nothing and stays black.
                    int packed = 268435455;
                    try {
                        packed = tileDefs[cellIndex(row, tile)];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    short t1 = (short) (packed & 255);
                    byte f1 = (byte) (packed >> 26 & 3);
                    short t2 = (short) (packed >> 8 & 255);
                    byte f2 = (byte) (packed >> 28 & 3);
                    short t3 = (short) (packed >> 16 & 255);
                    byte f3 = (byte) (packed >> 30 & 3);
                    g.setClip(x + (Math.max(tx, left) - left), top + (Math.max(ty, y) - y), Math.min(Math.min(left + width - tx, 24), width), Math.min(Math.min(y + height - ty, 24), height));
                    g.setColor(0);
                    g.fillRect(x + tx - left, top + ty - y, 24, 24);
                    drawTile(g, t1, x + tx - left, top + ty - y, f1);
                    drawTile(g, t2, x + tx - left, top + ty - y, f2);
                    drawTile(g, t3, x + tx - left, top + ty - y, f3);
                    tx += 24;
                }
                ty += 24;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawTile(Graphics g, short index, int x, int y, byte flags) {
        // Index 255 marks an empty layer.
        if (index == 255) return;
        tileSheet.drawTileFrame(index, g, x, y, flags, 24, 24);
    }

    /**
     * Shows the countdown rounded up to whole seconds (2500 ms shows "3"), only in timed mode.
     */
    private static void drawTimer() {
        if (countdownMs == 0) return;
        String s = "" + (countdownMs / 1000 + 1);
        if (timedMode) {
            drawOutlinedText(s, 0, 0xCE8A31);
            drawBox(0, 264, 240, 24);
            drawCenteredText(getString(119), 272);
        }
    }

    /**
     * Draws the string four times, shifted one pixel each way in the outline colour, then once on
     * top in the fill colour, centred on the screen.
     */
    public static void drawOutlinedText(String s, int outlineColor, int fillColor) {
        graphics.setColor(outlineColor);
        int fh = graphics.getFont().getHeight() >> 1;

        graphics.drawString(s, 119, 149 - fh, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(s, 121, 149 - fh, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(s, 120, 148 - fh, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(s, 120, 150 - fh, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(fillColor);
        graphics.drawString(s, 120, 149 - fh, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Closes the spell menu outside timed mode or once the opponent's health drops below 0;
     * otherwise opens it with two spell rows on easy settings and four on the others.
     */
    private static void refreshSpellMenu() {
        if ((timedMode && player.opponent != null && player.opponent.health < 0)
                || !timedMode) {
            spellMenuOpen = false;
            return;
        }

        spellMenuOpen = true;

        if (difficulty == difficultyEasy) {
            int[] simpleMenu = {60, 61, 62};
            setMenu(simpleMenu, 1);
            return;
        }
        int[] complexMenu = {60, 61, 62, 63, 64};
        setMenu(complexMenu, 1);
    }

    /**
     * Starts the duel round for the chosen row: the 3-second countdown also stops the play timers
     * in updateGame.
     */
    private static void startCountdown(int option) {
        spellMenuOpen = false;
        countdownMs = 3000;
        player.selectSpell(option);
        player.opponent.beginDuel();
        clearAllKeys();
    }

    /**
     * Creates a spark for group 64 or a plain Actor2 for any other type and registers it in that
     * group.
     */
    public static Actor createEntity(int type) {
        Actor2 actor;
        if (type == 64) {
            actor = new Spark();
        } else {
            actor = new Actor2(0, 0, 0, type);
        }

        addToGroup(actor, type);
        return actor;
    }

    public static int countEntities(int type) {
        if (entityGroups == null) return 0;
        Vector group;
        if ((group = (Vector) entityGroups.get(new Integer(type))) == null)
            return 0;
        return group.size();
    }

    public static Shape findShape() {
        return null;
    }

    /**
     * Starts a clash at (cx, cy): it adds one burst for the player's spell and one for the
     * opponent's to group 65, starts a random attack from the current difficulty, and ends the
     * opponent's duel turn. updateFrame reopens the spell menu once group 65 has emptied.
     */
    public static void startClash(int cx, int cy) {
        Menu playerBurst;
        addToGroup(playerBurst = new Menu(), 65);
        byte spell = player.spellType;
        playerBurst.setup(cx, cy, burstWaves(spell));
        switch (spell) {
            case 2:
                playerBurst.emitBurst(100, 500, 0, 400, 36,
                    Spark.rgb(31, 31, 31),
                    Spark.rgb(31, 25, 25),
                    Spark.rgb(31, 19, 0)
                );
                break;
            case 3:
                playerBurst.emitSpray(100, 800, 400, 400, 18,
                    Spark.rgb(0, 10, 0),
                    Spark.rgb(11, 25, 0),
                    Spark.rgb(4, 15, 0)
                );
                break;
            case 5:
                playerBurst.emitBurst(0, 800, 400, 768, 36,
                    Spark.rgb(31, 31, 31),
                    Spark.rgb(25, 25, 31),
                    Spark.rgb(0, 19, 31)
                );
                break;
            case 6:
                playerBurst.emitBurst(0, 800, 400, 768, 36,
                    Spark.rgb(31, 31, 31),
                    Spark.rgb(15, 31, 4),
                    Spark.rgb(11, 25, 0)
                );
                break;
            default:
                break;
        }

        Menu opponentBurst;
        addToGroup(opponentBurst = new Menu(), 65);
        int t = player.opponent.spell;
        opponentBurst.setup(cx, cy, burstWaves(t));
        switch (t) {
            case 2:
                opponentBurst.emitBurst(100, 500, 0, 400, 36, 3223857, 3220773, 3217664);
                break;
            case 3:
                opponentBurst.emitSpray(100, 800, 400, 400, 18, 4096, 1123584, 267520);
                break;
            case 5:
                opponentBurst.emitBurst(0, 800, 400, 768, 36, 3223857, 2434353, 6449);
                break;
            case 6:
                opponentBurst.emitBurst(0, 800, 400, 768, 36, 3223857, 1388804, 1123584);
                break;
            default:
                break;
        }
        int rand = randomInt(0, difficulty.attacks.length - 1);
        activeAttack = Difficulty.createAttack(rand);
        activeAttack.start(cx, cy);
        player.onClash();
        player.opponent.endDuel();
    }

    /**
     * Paints actors in layers: dynamic groups except sparks first, then layers 2, 3 and 8 in
     * order. Chests and monsters in view, plus the player, are then sorted by y so lower actors
     * overlap higher ones. Sparks come after, then the player's foreground and the letterbox bars.
     */
    private static void drawEntities() {
        visibleCount = 0;
        if (entityGroups != null && !entityGroups.isEmpty()) {
            Enumeration e = entityGroups.elements();
            Vector group;
            while (e.hasMoreElements()) {
                // sparks are drawn after the sorted entities
                if (!(group = (Vector) e.nextElement()).isEmpty() && ((Actor) group.elementAt(0)).groupType == 64) {
                    continue;
                }
                for (int i = 0; i < group.size(); i++)
                    ((Actor) group.elementAt(i)).draw();
            }
        }
        for (int i = 1; i < entities.length; i++) {
            int max = entities[i].length;
            Actor actor;
            for (int k = 0; k < max; k++) {
                if (!(actor = entities[i][k]).active) continue;
                if (i == 3 || i == 2 || i == 8) actor.draw();
                if (i == 6 && actor.posX < camDrawX + viewWidth + 20 &&
                        actor.posX > camDrawX - 20 && actor.posY < camDrawY + viewHeight + 40 &&
                        actor.posY > camDrawY - 50)
                    visibleEntities[visibleCount++] = actor;

                if (i == 5 && !timedMode) {
                    Monster monster;
                    if ((monster = (Monster) actor).posX + monster.stats[2] < camDrawX + viewWidth &&
                            monster.posX + monster.stats[4] > camDrawX &&
                            monster.posY + monster.stats[6] < camDrawY + viewHeight &&
                            monster.posY + monster.stats[5] > camDrawY) {
                        visibleEntities[visibleCount++] = monster;
                        monster.visible = true;
                    } else if (monster.state == 9) {
                        monster.draw();
                        monster.visible = true;
                    } else
                        monster.visible = false;
                }
            }

        }
        if (player.posX + player.stats[2] < camDrawX + viewWidth &&
                player.posX + player.stats[4] > camDrawX &&
                player.posY + player.stats[6] < camDrawY + viewHeight &&
                player.posY + player.stats[5] > camDrawY) {
            player.onScreen = true;
        } else
            player.onScreen = false;

        // The player is always added to the sorted list and relies on its onScreen flag for its
        // own drawing.
        visibleEntities[visibleCount++] = player;
        sortByY(visibleEntities);
        for (int i = 0; i < visibleCount; i++) visibleEntities[i].draw();

        Vector sparkVector;
        if (entityGroups != null && (sparkVector = (Vector) entityGroups.get(new Integer(64))) != null) {
            for (int i= 0; i < sparkVector.size(); i++) {
                ((Actor) sparkVector.elementAt(i)).draw();
            }
        }
        player.drawForeground();
        drawLetterbox();
    }

    /**
     * Sorts the first visibleCount entries by posY, ascending, with a simple exchange sort; the
     * list never exceeds 40 entries.
     */
    private static void sortByY(Actor[] e) {
        for (int i = 0; i < visibleCount - 1; i++) {
            for (int j = i + 1; j < visibleCount; j++) {
                if (e[i].posY > e[j].posY) {
                    Actor entityTmp;
                    entityTmp = e[i];
                    e[i] = e[j];
                    e[j] = entityTmp;
                }
            }
        }
    }

    /**
     * Draws a full-length bar as the background track and the current health over it, then the cap
     * frame.
     */
    private static void drawPlayerBars() {
        drawStatBar(40, 22, 71,
                player.stats[0], player.stats[0],
                12910613,
                6428190,
                4525844
        );
        drawStatBar(40, 22, 77,
                player.health, player.stats[0],
                50453,
                1466910,
                1000724
        );
        spriteSheet.drawFrame(5, graphics, 40, 20);
    }

    /**
     * Level types 5 and up show bars, face and radar; duels show the status panel once no fade is
     * in progress; other levels show face, radar and the item counter when no mini-game or fade is
     * active.
     */
    private static void drawHud() {
        if (levelType >= 5) {
            drawPlayerBars();
            facesSheet.drawFrameTransformed(playerFaceFlags >> 24, graphics,
                    1, 1,
                    0
            );
            drawRadar();
        }
        if (timedMode && fadeLevel == 0 && fadeTarget == 0) {
            drawStatusPanel(0, player.state == 16);
        }
        if (levelType < 5 && !timedMode && !catchGameActive && !tapGameActive && fadeLevel <= 0) {
            graphics.setClip(0, 0, 240, 299);
            facesSheet.drawFrameTransformed(playerFaceFlags >> 24, graphics,
                    1, 1,
                    0
            );
            drawRadar();


            if (player.itemCount > 0) {
                spriteSheet.drawFrameTransformed(8, graphics, 38, 0, 0);
                fontSheetSmall.drawString("    :" + player.itemCount, graphics, 38, 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws 8 slots 10 pixels apart: the first `hearts` slots use the full frame and the rest the
     * empty one.
     */
    private static void drawHearts(int x, int y, int hearts) {
        for (int i = 0; i < hearts; i++) {
            spriteSheet.drawFrame(22, graphics, x + 10 * i, y);
        }
        for (int i = hearts; i < 8; i++) {
            spriteSheet.drawFrame(21, graphics, x + 10 * i, y);
        }
    }

    /**
     * Draws both fighters' faces and health bars, and optionally their hearts.
     */
    private static void drawStatusPanel(int monsterHpBlink, boolean shouldDrawHearts) {
        facesSheet.drawFrameTransformed(playerFaceFlags, graphics,
                1, 1,
                0
        );
        facesSheet.drawFrameTransformed(player.opponent.faceFlags >> 24, graphics,
                1, 39,
                0
        );
        if (shouldDrawHearts) {
            getString(GameConstants.SPELL_NAME_IDS[player.spellType]);
            drawHearts(40, 22, player.hearts);

            getString(GameConstants.SPELL_NAME_IDS[player.opponent.spell]);
            drawHearts(40, 60, player.opponent.heartCount);
        }

        drawStatBar(37, 10, 71,
                player.stats[0], player.stats[0],
                12910613,
                6428190,
                4525844
        );
        drawStatBar(37, 10, 77,
                player.health, player.stats[0],
                50453,
                1466910,
                1000724
        );
        spriteSheet.drawFrame(5, graphics, 37, 8);

        int monsterHp = player.opponent.health;
        // For 3 frames out of every 6 the opponent's bar is shortened by the previewed spell
        // power, so it blinks: with health 50 and power 30 it alternates between 50 and 20.
        if (frameCounter % 6 > 2) monsterHp -= monsterHpBlink;
        if (monsterHp < 0) monsterHp = 0;

        drawStatBar(37, 48, 71,
                player.opponent.stats[0], player.opponent.stats[0],
                12910613,
                6428190,
                4525844
        );
        drawStatBar(37, 48, 77,
                monsterHp, player.opponent.stats[0],
                50453,
                1466910,
                1000724
        );
        spriteSheet.drawFrame(5, graphics, 37, 46);
    }

    /**
     * Draws a bevelled bar of length width × value / max, using 1/64-pixel precision for the
     * division: width 71 at 50 of 100 gives 2272 >> 6 = 35. Colours are packed as 0xRRGGBB and
     * split into channels. Nothing is drawn when value is 0 or below.
     */
    private static void drawStatBar(int x, int y, int width, int value, int maxValue, int colorA, int colorB, int colorC) {
        if (value <= 0) return;
        int w = (width << 6) * value / maxValue;
        w >>= 6;
        graphics.setColor((colorA & 16711680) >> 16, (colorA & 65280) >> 8, colorA & 255);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, y + 1, x + w, y + 1);
        graphics.setColor((colorB & 16711680) >> 16, (colorB & 65280) >> 8, colorB & 255);
        graphics.drawLine(x + 2, y - 1, x + w + 1, y - 1);
        graphics.drawLine(x, y + 2, x + w - 1, y + 2);
        graphics.setColor((colorC & 16711680) >> 16, (colorC & 65280) >> 8, colorC & 255);
        graphics.drawLine(x + 3, y - 2, x + w + 2, y - 2);
        graphics.drawLine(x - 1, y + 3, x + w - 1, y + 3);
        graphics.drawLine(x - 1, y + 4, x + w - 1, y + 4);
    }

    /**
     * Plots nearby monsters on a circular radar at the top right. Monster offsets from the player
     * (or the linked actor in state 26) are divided by 16 and shifted to the radar centre, and
     * each dot is a short line whose direction comes from the monster's velocity, or from its
     * facing when it is still.
     */
    private static void drawRadar() {
        graphics.setColor(255, 0, 0);

        int max = entities[5].length;
        Actor[] monsters = entities[5];
        for (int i = 0; i < max; i++) {
            Monster monster;
            short kind;
            if ((kind = (monster = (Monster) monsters[i]).stats[1]) != 17 &&
                    kind != 9 &&
                    kind != 14 &&
                    kind != 0 &&
                    monster.state != 1 &&
                    monster.state != 9 &&
                    monster.health > 0 &&
                    monster.posX <= boundsRight &&
                    monster.posX >= boundsLeft &&
                    monster.posY <= boundsBottom &&
                    monster.posY >= boundsTop) {

                int dx, dy;
                if (player.state == 26) {
                    dx = monster.posX - player.linked.posX >> 4;
                    dy = monster.posY - player.linked.posY >> 4;
                } else {
                    dx = monster.posX - player.posX >> 4;
                    dy = monster.posY - player.posY >> 4;
                }
                dx += 18;
                dy += 18;
                if (inRadar(dx, dy)) {
                    if (monster.velocityX == 0 && monster.velocityY == 0) {
                        switch (monster.direction) {
                            case 0:
                            case 1:
                                graphics.drawLine(200 + dx - 1, 1 + dy, 200 + dx + 2, 1 + dy);
                                graphics.drawLine(200 + dx - 1, 1 + dy - 1, 200 + dx + 2, 1 + dy - 1);
                                break;
                            case 2:
                            case 3:
                                graphics.drawLine(200 + dx, 1 + dy - 1, 200 + dx, 1 + dy + 2);
                                graphics.drawLine(200 + dx - 1, 1 + dy - 1, 200 + dx - 1, 1 + dy + 2);
                                break;
                            default:
                                break;
                        }
                    } else if (Math.abs(monster.velocityX) > (Math.abs(monster.velocityY) << 1)) {
                        graphics.drawLine(200 + dx - 1, 1 + dy, 200 + dx + 2, 1 + dy);
                        graphics.drawLine(200 + dx - 1, 1 + dy - 1, 200 + dx + 2, 1 + dy - 1);
                    } else if (Math.abs(monster.velocityY) > (Math.abs(monster.velocityX) << 1)) {
                        graphics.drawLine(200 + dx, 1 + dy - 1, 200 + dx, 1 + dy + 2);
                        graphics.drawLine(200 + dx - 1, 1 + dy - 1, 200 + dx - 1, 1 + dy + 2);
                    } else if (monster.velocityX * monster.velocityY <= 0) {
                        graphics.drawLine(200 + dx - 1, 1 + dy + 1, 200 + dx + 1, 1 + dy - 1);
                        graphics.drawLine(200 + dx - 1, 1 + dy, 200 + dx + 1, 1 + dy - 2);
                    } else {
                        graphics.drawLine(200 + dx - 1, 1 + dy - 1, 200 + dx + 1, 1 + dy + 1);
                        graphics.drawLine(200 + dx - 1, 1 + dy - 2, 200 + dx + 1, 1 + dy);
                    }
                }
            }
        }
        graphics.setColor(255, 255, 255);
        graphics.drawRect(218, 19, 2, 2);
        graphics.setColor(14725252);
        graphics.drawArc(200, 1, 38, 38, 0, 360);
    }

    /**
     * Keeps points inside the square 2..38 and less than 16 from the centre (19, 19): a monster
     * 160 pixels right plots at 28 with distance² 82 and is shown, while one 300 pixels right
     * plots at 36 with 289 + 1 and is not.
     */
    private static boolean inRadar(int x, int y) {
        if (x < 2 || y < 2 || x > 38 || y > 38) return false;
        int dx = 19 - x;
        int dy = 19 - y;
        int distSq = dx * dx + dy * dy;
        if (distSq >= 256) return false;
        return true;
    }

    /**
     * Creates the group table and the Vector for a type on first use.
     */
    public static void addToGroup(Actor e, int type) {
        if (entityGroups == null) entityGroups = new Hashtable();
        Vector group;
        if ((group = (Vector) entityGroups.get(new Integer(type))) == null) {
            group = new Vector();
            entityGroups.put(new Integer(type), group);
        }
        group.addElement(e);
    }

    public static void removeFromGroup(Actor e, int type) {
        if (entityGroups == null) return;
        if (entityGroups.get(new Integer(type)) == null) return;
        ((Vector) entityGroups.get(new Integer(type))).removeElement(e);
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Resets a level to its loaded or saved state: modes are cleared, the snapshot is applied to
     * home values, bounds are set to the whole map, the camera snaps, and each actor resets. Then
     * the ring buffer is fully redrawn at the camera and the camera is focused again with the
     * player as it now stands. Targets, dynamic groups and the fade are cleared last.
     */
    private static void rebuildLevel() {
        catchGameActive = false;
        tapGameActive = false;
        InputHandler.setInputMode(0);
        restoreState();
        setBounds(0, 0, mapWidth * 24, mapHeight * 24);
        snapCamera();
        for (int i= 0; i < entities.length; i++) {
            for (int j = 0; j < entities[i].length; j++) {
                entities[i][j].reset();
            }
        }
        setViewOrigin((short) camDrawX, (short) camDrawY);
        cameraMode = player.direction;
        focusOnPlayer(player, true);
        player.pendingTarget = null;

        Actor[] monsters = entities[5];
        for (int i= 0; i < monsters.length; i++) {
            ((Monster) monsters[i]).target = null;
        }
        entityGroups = null;

        MapEvent.curtainOverride = -1;
        fadeLevel = 0;
    }

    /**
     * Normalises both corner pairs, then tests with inclusive edges, so rectangles that only touch
     * count as overlapping: (0,0)-(10,10) and (10,5)-(20,8) return true.
     */
    public static boolean rectsOverlap(int ax, int ay, int ax1, int ay1, int bx, int by, int bx1, int by1) {
        int tmp;
        if (ax > ax1) {
            tmp = ax;
            ax = ax1;
            ax1 = tmp;
        }
        if (ay > ay1) {
            tmp = ay;
            ay = ay1;
            ay1 = tmp;
        }
        if (bx > bx1) {
            tmp = bx;
            bx = bx1;
            bx1 = tmp;
        }
        if (by > by1) {
            tmp = by;
            by = by1;
            by1 = tmp;
        }
        if (by1 >= ay && by <= ay1 && bx1 >= ax && bx <= ax1) return true;
        return false;
    }

    /**
     * Draws two black bars, each fadeLevel / 2 tall, at the top and bottom; at 299 they leave a
     * single line open.
     */
    private static void drawLetterbox() {
        if (fadeLevel == 0) return;
        Graphics g;
        (g = graphics).setClip(0, 0, 240, 299);
        g.setColor(0);
        g.fillRect(0, 0, 240, fadeLevel >> 1);
        g.fillRect(0, 299 - (fadeLevel >> 1), 240, fadeLevel >> 1);
    }

    /**
     * Moves fadeLevel toward fadeTarget at 299 pixels per second, 19 pixels in a 66 ms frame, and
     * returns true while a fade is running so updateGame skips the frame. Toward 0 it stops at 0;
     * toward a positive target it stops at that target.
     */
    private static boolean updateTransition(int delta) {
        if (fadeLevel == fadeTarget) return false;
        if (fadeTarget > 0)
            fadeLevel += 299 * delta / 1000;
        else
            fadeLevel -= 299 * delta / 1000;
        if (fadeTarget == 0) {
            if (fadeLevel < 0) fadeLevel = 0;
        } else if (fadeLevel > fadeTarget) {
            fadeLevel = fadeTarget;
        }
        return true;
    }

    /**
     * Finds the absolute line index of the current step. Slot 0 is the one-off scratch line, so
     * scripts start at 1 and each adds its length: script 2 after scripts of lengths 3 and 4
     * starts at 8.
     */
    private static int currentLineIndex() {
        int currentLine = 1;
        for (int i= 0; i < LevelData.SCRIPT_LENGTHS.length && i < textScript; i++)
            currentLine += LevelData.SCRIPT_LENGTHS[i];
        currentLine += stepCount;
        return currentLine;
    }

    /**
     * Moves dialogue to its next line on confirm (16384 or 32) when the text is not drawn over
     * play, or when the time limit passes. A one-off line (textScript -1) simply closes. Key 65536
     * closes the text at once.
     */
    private static void updateText(int delta) {
        if (wordCursor != -1) {
            stepTimer += delta;
            if ((
                    (keyDown(16384) || keyDown(32))
                    && !textOverPlay
            ) || wordTimeLimit != -1 && stepTimer > 100 * wordTimeLimit) {
                if (!textOverPlay)
                    clearAllKeys();
                if (textScript != -1) {
                    stepCount++;
                    stepStarted = true;
                    stepTimer = 0;
                    if (stepCount < LevelData.SCRIPT_LENGTHS[textScript]) {
                        wordCursor++;
                    }
                    // lines starting with '_' are skipped when hintsOn is off
                    while (!hintsOn &&
                            stepCount < LevelData.SCRIPT_LENGTHS[textScript]
                            && stringData[stringOffsets[LevelData.SCRIPT_LINES[wordCursor] & 65535]] == 95)
                    {
                        wordCursor++;
                        stepCount++;
                    }

                    if (stepCount >= LevelData.SCRIPT_LENGTHS[textScript]) {
                        hideText();
                    }
                } else {
                    wordCursor = -1;
                    hideText();
                }
            }
            if (keyDown(65536))
                hideText();
        }
    }

    /**
     * Draws the current line in a box. The low 16 bits of its code are the string id. Bit 16 puts
     * the box at the top, bit 17 centres it, and otherwise it sits at the bottom. Bit 18 adds 3
     * pixels of padding. The top byte picks the speaker name string 30 + speaker, and 352321536
     * (speaker 21) means no name tag.
     */
    private static void drawDialog() {
        if (wordCursor != -1) {
            int it;
            it = wordCursor;
            int h;
            Graphics g = graphics;
            if (stepStarted) {
                drawBackdrop(g);
                stepStarted = false;
            }
            g.setClip(0, 0, 240, 299);
            g.setColor(0);
            h = 0;
            if ((LevelData.SCRIPT_LINES[it] & 262144) != 0)
                h = 3;
            int lines = drawWrappedText(null, getString(LevelData.SCRIPT_LINES[it] & 65535), 3, 0, 233,
                    Graphics.TOP | Graphics.LEFT
            );
            int y;
            if ((LevelData.SCRIPT_LINES[it] & 65536) != 0) {
                y = 2;
            } else if ((LevelData.SCRIPT_LINES[it] & 131072) != 0) {
                y = 299 - lines * FontSheet.fontHeight - 4 >> 1;
            } else {
                y = 299 - lines * FontSheet.fontHeight - FontSheet.fontHeight - 2 * h;
            }

            drawBox(0,
                y - h - 2,
                240,
                lines * FontSheet.fontHeight + 4 + 2 * h
            );
            int actorType;
            if ((actorType = LevelData.SCRIPT_LINES[it] & ~0xFFFFFF) != 352321536) {
                // Called without a Graphics only to get the name's width for the tag box; the name
                // is drawn after the box.
                int screenX = fontSheetSmall.drawString(getString(30 + (actorType >> 24)), null, 4, y - h - FontSheet.fontHeight, Graphics.TOP | Graphics.LEFT);
                drawBox(0,
                    y - h - 2 - FontSheet.fontHeight,
                    screenX + 8,
                    FontSheet.fontHeight
                );
                fontSheetSmall.drawString(getString(30 + (actorType >> 24)), graphics,
                        3, y - h - 1 - FontSheet.fontHeight,
                        Graphics.TOP | Graphics.LEFT
                );
            }
            drawWrappedText(g,
                getString(LevelData.SCRIPT_LINES[it] & 65535),
                119, y + 1,
                233,
                Graphics.TOP | Graphics.HCENTER
            );
        }
    }

    /**
     * The outline is one pixel narrower than the fill so its right edge falls inside the filled
     * area.
     */
    private static void drawBox(int x, int y, int w, int h) {
        graphics.setColor(0); //fill
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xCE8A31); // frame
        graphics.drawRect(x, y, w - 1, h);
    }


    /**
     * Returns "OK" for every id until a strings file is loaded; the bytes are decoded with the
     * platform's default character encoding.
     */
    public static String getString(int index) {
        if (stringData == null) return "OK";
        return new String(
            stringData, stringOffsets[index], stringOffsets[index + 1] - stringOffsets[index]
        );
    }

    /**
     * Starts dialogue script v on the dialogue screen, returning to play afterward; out-of-range
     * values are ignored.
     */
    public static void showText(int v) {
        if (v >= LevelData.SCRIPT_LENGTHS.length || v < 0) return;

        textScript = v;
        stepCount = 0;
        wordCursor = currentLineIndex();
        // With hints off, leading lines that begin with '_' are skipped; if every line does, no
        // dialogue starts. The loop's increments run once past the found line, so both counters
        // are stepped back.
        if (!hintsOn) {
            int oldIndex = wordCursor;
            boolean foundNonEmpty = false;
            for (; !foundNonEmpty &&
                        wordCursor - oldIndex < LevelData.SCRIPT_LENGTHS[textScript]; stepCount++, wordCursor++)
            {
                if (stringData[stringOffsets[LevelData.SCRIPT_LINES[wordCursor] & 65535]] != 95)
                    foundNonEmpty = true;
            }
            stepCount--;
            wordCursor--;
            if (!foundNonEmpty) {
                textScript = -1;
                stepCount = -1;
                wordCursor = -1;
                return;
            }
        }
        stepStarted = true;
        stepTimer = 0;
        nextState = 2;
        setState(10);
        // Set after setState, which reads wordCursor to choose the hints.
        wordTimeLimit = -1;

        textOverPlay = false;
    }

    private static void hideText() {
        textScript = -1;
        wordCursor = -1;
        wordTimeLimit = -1;
        textOverPlay = false;
    }

    public static void showLine(int x, int y, int mode) {
        showLineWith(x, y, (byte) mode, (byte) -1);
    }

    private static void showLineWith(int x, int y, byte mode, byte timeLimit) {
        startSequence(x, y, timeLimit, 131072);
    }

    /**
     * Builds a one-off line in scratch slot 0 from the speaker x, string id y and flag bits, then
     * opens the dialogue screen. textScript is left at -1 by hideText, so a single confirm closes
     * the line.
     */
    public static void startSequence(int x, int y, byte timeLimit, int flags) {
        hideText();
        stepStarted = true;
        LevelData.SCRIPT_LINES[0] = 0;
        wordTimeLimit = timeLimit;
        LevelData.SCRIPT_LINES[0] |= y;
        LevelData.SCRIPT_LINES[0] |= x << 24;
        LevelData.SCRIPT_LINES[0] |= flags;
        LevelData.SCRIPT_LINES[0] |= 0x80000;
        wordCursor = 0;
        stepTimer = 0;
        stepCount = 0;
        nextState = 2;
        setState(10);
    }

    /**
     * Like startSequence, but the line is drawn over live play without changing screen, and it
     * closes only by time limit or key 65536, because confirm is ignored while textOverPlay is
     * set.
     */
    public static void startTimedSequence(
        int x, int y, byte timeLimit
    ) {
        hideText();
        stepStarted = true;
        wordTimeLimit = timeLimit;
        LevelData.SCRIPT_LINES[0] = 0;
        LevelData.SCRIPT_LINES[0] |= y;
        LevelData.SCRIPT_LINES[0] |= x << 24;
        LevelData.SCRIPT_LINES[0] |= 0x40000;
        LevelData.SCRIPT_LINES[0] |= 0x100000;
        wordCursor = 0;
        stepTimer = 0;
        stepCount = 0;
        textOverPlay = true;
    }

    private static boolean hasCursor() {
        if (wordCursor != -1) return true;
        return false;
    }


    public static boolean isTextShowing() {
        return hasCursor();
    }

    public static void setBounds(int left, int top, int right, int bottom) {
        boundsLeft = left;
        boundsTop = top;
        boundsRight = right;
        boundsBottom = bottom;
    }

    /**
     * The right and bottom limits are applied last, so when the bounds are narrower than the view
     * the camera aligns to the right or bottom edge.
     */
    private static void clampView() {
        if (camMoveToX < boundsLeft) camMoveToX = boundsLeft;
        if (camMoveToY < boundsTop) camMoveToY = boundsTop;
        if (camMoveToX + viewWidth > boundsRight) camMoveToX = boundsRight - viewWidth;
        if (camMoveToY + viewHeight > boundsBottom) camMoveToY = boundsBottom - viewHeight;
    }

    /**
     * Horizontal motion wins over vertical, and no motion gives 3.
     */
    private static int facingOf(int vx, int vy) {
        int facing = 3;
        if (vy > 0) facing = 3;
        if (vy < 0) facing = 2;
        if (vx > 0) facing = 0;
        if (vx < 0) facing = 1;
        return facing;
    }

    /**
     * Centres the view on the actor before clamping: an actor at (500, 400) aims the camera at
     * (380, 251).
     */
    public static void centerCameraOn(Actor e, boolean instant) {
        moveCameraTo(
            e.posX - viewWidth / 2, e.posY - viewHeight / 2, instant
        );
    }

    /**
     * Marks the camera as moved so stepCamera does not re-aim at the player on this frame;
     * immediate also jumps the drawn position.
     */
    public static void moveCameraTo(int left, int top, boolean immediate) {
        cameraMoved = true;
        camMoveToX = left;
        camMoveToY = top;
        clampView();
        if (immediate) {
            camDrawX = camMoveToX;
            camDrawY = camMoveToY;
            camFixedX = camDrawX << 6;
            camFixedY = camDrawY << 6;
        }
    }

    /**
     * Sets the camera target around the player. A still player keeps the previous mode, except in
     * states 26 and 32, which centre on the linked actor, and state 25, which holds the camera
     * unless the move is immediate. Each mode leaves more room ahead of the player: right puts it
     * 35 pixels from the left edge and left 141, down 78 from the top and up 144. The cross axis
     * stays put while the player is fully in view.
     */
    public static void focusOnPlayer(InputHandler pce, boolean immediate) {
        if (pce.moveX == 0 && pce.moveY == 0) {
            if (pce.state == 25 && !immediate) return;
            if (pce.state == 26 || pce.state == 32) {
                camMoveToX = pce.linked.posX - 120;
                camMoveToY = pce.linked.posY - 149;
                clampView();
                if (immediate) {
                    camDrawX = camMoveToX;
                    camDrawY = camMoveToY;
                    camFixedX = camDrawX << 6;
                    camFixedY = camDrawY << 6;
                }
                return;
            }
        } else {
            cameraMode = facingOf(pce.moveX, pce.moveY);
        }
        if (cameraMode == 3) {
            if (!immediate && pce.posX + pce.stats[4] <= camDrawX + 240 &&
                pce.posX + pce.stats[2] >= camDrawX) {
                camMoveToX = camDrawX;
            } else {
                camMoveToX = pce.posX - 88;
            }
            camMoveToY = pce.posY - 78;
        }
        if (cameraMode == 2) {
            if (!immediate && pce.posX + pce.stats[4] <= camDrawX + 240 &&
                pce.posX + pce.stats[2] >= camDrawX) {
                camMoveToX = camDrawX;
            } else {
                camMoveToX = pce.posX - 88;
            }
            camMoveToY = pce.posY - 144;
        }
        if (cameraMode == 0) {
            camMoveToX = pce.posX - 35;
            if (!immediate && pce.posY + pce.stats[5] <= camDrawY + 299 &&
                pce.posY + pce.stats[6] >= camDrawY) {
                camMoveToY = camDrawY;
            } else {
                camMoveToY = pce.posY - 102;
            }
        }
        if (cameraMode == 1) {
            camMoveToX = pce.posX - 141;
            if (!immediate && pce.posY + pce.stats[5] <= camDrawY + 299 &&
                pce.posY + pce.stats[6] >= camDrawY) {
                camMoveToY = camDrawY;
            } else {
                camMoveToY = pce.posY - 102;
            }
        }
        clampView();
        if (immediate) {
            camDrawX = camMoveToX;
            camDrawY = camMoveToY;
            camFixedX = camDrawX << 6;
            camFixedY = camDrawY << 6;
        }
    }

    /**
     * Places the camera on the player at once using the player's facing.
     */
    public static void snapCamera() {
        cameraMode = player.direction;
        focusOnPlayer(player, true);
        camDrawX = camMoveToX;
        camDrawY = camMoveToY;
        camFixedX = camDrawX << 6;
        camFixedY = camDrawY << 6;
    }

    /**
     * Slides the camera toward its target in 1/64-pixel steps of 6 per ms, or 18 when dashing, or
     * the player's speed + 2 when that is larger. For dx 100, dy 50 and 66 ms the step is 396,
     * which moves 6.2 pixels in x and 3.1 in y. Each axis stops exactly at the target and never
     * overshoots.
     */
    private static void stepCamera(int delta) {
        if (!cameraMoved) focusOnPlayer(player, false);
        cameraMoved = false;
        int dx = camMoveToX - camDrawX;
        int dy = camMoveToY - camDrawY;
        if (dx == 0 && dy == 0) return;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int step = player.dashing ? 18 : 6;
        step *= delta;
        if (player.speed >= step)
            step = player.speed + 2;
        int moveToFX = camMoveToX << 6;
        int moveToFY = camMoveToY << 6;
        int largest = adx > ady ? adx : ady;
        int ddx = (dx << 6) / largest;
        int ddy = (dy << 6) / largest;
        int fixedX = ddx * step >> 6;
        int fixedY = ddy * step >> 6;
        if (camFixedX < moveToFX) {
            camFixedX += fixedX;
            if (camFixedX > moveToFX) camFixedX = moveToFX;
        } else if (camFixedX > moveToFX) {
            camFixedX += fixedX;
            if (camFixedX < moveToFX) camFixedX = moveToFX;
        }
        if (camFixedY < moveToFY) {
            camFixedY += fixedY;
            if (camFixedY > moveToFY) camFixedY = moveToFY;
        } else if (camFixedY > moveToFY) {
            camFixedY += fixedY;
            if (camFixedY < moveToFY) camFixedY = moveToFY;
        }
        camDrawX = camFixedX >> 6;
        camDrawY = camFixedY >> 6;
    }

    /**
     * Resets the ring so the buffer's top-left holds map point (left, top) and queues one
     * full-buffer redraw; any previously queued copies are dropped.
     */
    public static void setViewOrigin(short left, short top) {
        scrollBaseX = left;
        scrollBaseY = top;
        tileOffsetX = 0;
        tileOffsetY = 0;
        lastScrollX = left;
        lastScrollY = top;
        copyCount = 0;
        queueCopy(left, top, tileOffsetX, tileOffsetY, tileW, tileH);
    }

    /**
     * Scrolls the ring horizontally and queues the newly exposed columns into the buffer columns
     * that scrolled out. When those columns cross the buffer's end, they are split in two: with
     * oldX 230 and amount 20, map x base + 240 goes to buffer x 230 (10 wide) and base + 250 to x
     * 0 (10 wide).
     */
    private static void scrollX(int amount) {
        int oldX = tileOffsetX;
        tileOffsetX += amount;
        if (tileOffsetX >= tileW) {
            tileOffsetX -= tileW;
            drawScrollStrip(scrollBaseX + tileW, oldX,
                tileW - oldX);
            drawScrollStrip(scrollBaseX + tileW + (tileW - oldX), 0,
                tileOffsetX);
        } else if (tileOffsetX < 0) {
            tileOffsetX += tileW;
            drawScrollStrip(scrollBaseX + amount, tileOffsetX,
                tileW - tileOffsetX);
            drawScrollStrip(scrollBaseX + amount + tileW - tileOffsetX, 0,
                oldX);
        } else if (amount > 0) {
            drawScrollStrip(scrollBaseX + tileW, oldX,
                amount);
        } else {
            drawScrollStrip(scrollBaseX + amount, oldX + amount,
                -amount);
        }
    }

    /**
     * Queues a vertical strip of the map for buffer columns starting at sourceX; rows are also
     * wrapped, so it is split at tileOffsetY into a lower and an upper copy.
     */
    private static void drawScrollStrip(int col, int sourceX, int width) {
        if (width == 0) return;
        queueCopy(col, scrollBaseY, sourceX,
            tileOffsetY, width, tileH - tileOffsetY);
        if (tileOffsetY != 0)
            queueCopy(col, scrollBaseY + (tileH - tileOffsetY), sourceX, 0,
                width, tileOffsetY);
    }

    /**
     * Mirrors scrollX on the vertical axis.
     */
    private static void scrollY(int amount) {
        int oldY = tileOffsetY;
        tileOffsetY += amount;
        if (tileOffsetY >= tileH) {
            tileOffsetY -= tileH;
            drawScrollRow(scrollBaseY + tileH, oldY,
                tileH - oldY);
            drawScrollRow(scrollBaseY + tileH + (tileH - oldY), 0,
                tileOffsetY);
        } else if (tileOffsetY < 0) {
            tileOffsetY += tileH;
            drawScrollRow(scrollBaseY + amount, tileOffsetY,
                tileH - tileOffsetY);
            drawScrollRow(scrollBaseY + amount + tileH - tileOffsetY, 0,
                oldY);
        } else if (amount > 0) {
            drawScrollRow(scrollBaseY + tileH, oldY,
                amount);
        } else {
            drawScrollRow(scrollBaseY + amount, oldY + amount,
                -amount);
        }
    }

    /**
     * Uses scrollBaseX and tileOffsetX as already updated for this frame's horizontal scroll, so
     * the new rows line up with the new columns.
     */
    private static void drawScrollRow(int row, int sourceY, int height) {
        if (height == 0) return;
        queueCopy(scrollBaseX, row, tileOffsetX,
            sourceY, tileW - tileOffsetX, height);
        if (tileOffsetX != 0)
            queueCopy(scrollBaseX + (tileW - tileOffsetX), row, 0, sourceY,
                tileOffsetX, height);
    }

    /**
     * Appends one copy of six ints; the buffer has room for 8.
     */
    private static void queueCopy(
        int mapX, int mapY, int sourceX, int sourceY, int width, int height
    ) {
        int i= copyCount * 6;
        copyRects[i++] = mapX;
        copyRects[i++] = mapY;
        copyRects[i++] = sourceX;
        copyRects[i++] = sourceY;
        copyRects[i++] = width;
        copyRects[i] = height;
        copyCount++;
    }

    /**
     * Runs every queued copy into the back buffer. Java evaluates arguments left to right, so the
     * six reads map to map x, map y, buffer x, buffer y, width, height. The queue is not cleared
     * here, so a repeat paint redraws the same strips to the same result.
     */
    private static void flushCopies() {
        int c = 0;
        for (int i= 0; i < copyCount; i++) {
            drawMapRegion(
                copyRects[c++], copyRects[c++],
                copyRects[c++], copyRects[c++],
                copyRects[c++], copyRects[c++],
                backBuffer.getGraphics()
            );
        }
    }

    /**
     * Unwraps the ring onto the screen in up to four pieces: with tileOffsetX 10 and tileOffsetY
     * 0, buffer x 10..239 goes to screen x 0 and buffer x 0..9 to screen x 230.
     */
    private static void blitBuffer(Graphics g) {
        int visibleWidth = 240 - tileOffsetX;
        int visibleHeight = 299 - tileOffsetY;
        if (visibleWidth > 0 && visibleHeight > 0)
            g.drawRegion(backBuffer,
                tileOffsetX, tileOffsetY,
                visibleWidth, visibleHeight, 0,
                0, 0, 0);
        if (tileOffsetX > 0 && visibleHeight > 0)
            g.drawRegion(backBuffer,
                0, tileOffsetY,
                tileOffsetX, visibleHeight, 0,
                240 - tileOffsetX, 0, 0);
        if (visibleWidth > 0 && tileOffsetY > 0)
            g.drawRegion(backBuffer,
                tileOffsetX, 0,
                visibleWidth, tileOffsetY, 0,
                0, 299 - tileOffsetY, 0);
        if (tileOffsetX > 0 && tileOffsetY > 0)
            g.drawRegion(backBuffer,
                0, 0,
                tileOffsetX, tileOffsetY, 0,
                240 - tileOffsetX, 299 - tileOffsetY, 0);
    }


    /**
     * Brings the ring buffer in line with the camera: the first call, or a jump of a full screen
     * or more on either axis, redraws everything, and smaller moves scroll x and then y. Each call
     * starts a new copy queue for flushCopies.
     */
    private static void scrollTo(short left, short top) {
        if (firstScroll) {
            setViewOrigin(left, top);
            firstScroll = false;
            return;
        }
        copyCount = 0;
        int dx = left - lastScrollX;
        if (dx <= -tileW || dx >= tileW) {
            setViewOrigin(left, top);
            return;
        }
        if (dx != 0) scrollX(dx);
        scrollBaseX = left;
        lastScrollX = left;

        int dy = top - lastScrollY;
        if (dy <= -tileH || dy >= tileH) {
            setViewOrigin(left, top); // too far from last pos
            return;
        }
        if (dy != 0) scrollY(dy);
        scrollBaseY = top;
        lastScrollY = top;
    }


    /**
     * Restarts the music that belongs to the current screen when the canvas becomes visible,
     * unless sound is off or the pause menu is up; the intro screen skips it for level types 1 and
     * 6.
     */
    public final void showNotify() {
        if (!soundOn || screen == 14) return;
        if (screen == 5 && levelType != 1 && levelType != 6)
            playTrack(0);
        if (screen == 7) playTrack(2);
        if (screen == 6) playTrack(1);
        if (screen == 13) playTrack(0);
    }

    public final void hideNotify() {
        // Hiding during play opens the pause menu, except while the spell menu is open.
        if (screen == 2 && !spellMenuOpen) {
            returnFrom = 2;
            setState(14);
        }
        clearAllKeys();
        stopMusic();
        // Forgets the player and track so the next playTrack builds a new one.
        musicPlayer = null;
        currentTrack = -1;
    }

    /**
     * Vibrates for 400 ms when vibration is enabled.
     */
    public static void vibrate() {
        if (!vibrateOn) return;

        Display.getDisplay(HPMIDlet.instance).vibrate(400);
    }

    /**
     * Plays a cached track. The menu track is not restarted if it has been current for at most 76
     * seconds. A different track replaces the current player. Asking for the current track
     * restarts it from the beginning for ids below 3, and only calls start for id 3. Errors are
     * ignored.
     */
    public static void playTrack(int id) {
        if (!soundOn || id >= 4) return;

        if (id == 0 && currentTrack == 0 && System.currentTimeMillis() - lastMusicStart <= 76000L) return;
        if (id == 0) lastMusicStart = System.currentTimeMillis();
        if (musicPlayer != null && currentTrack != id) stopMusic();
        try {
            if (currentTrack != id) {
                ByteArrayInputStream bais = new ByteArrayInputStream(musicData[id]);
                musicPlayer = Manager.createPlayer(bais, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
            } else if (id < 3) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.realize();
                musicPlayer.prefetch();
            }
            musicPlayer.start();
            currentTrack = id;
        } catch (Exception e) {}
    }

    /**
     * Stops and releases the current player and marks no track as playing; errors are ignored.
     */
    private static void stopMusic() {
        if (musicPlayer == null) return;
        try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            currentTrack = -1;
            System.gc();
        } catch (Exception e) {}
    }
}
