/*
 * Runs the whole game as one full-screen MIDP canvas. The constructor makes the canvas current and
 * starts a thread, and its run method loads the font, logo art and music, plays the logo sequence,
 * then repaints about every 50 ms until screenState becomes 0. Each paint works out which keys
 * went down since the last frame and dispatches on screenState to one screen routine, such as
 * logos, intro, menus, story text, level loading, play, pause, shop or payment. Those routines
 * move between screens by assigning screenState, and they share almost all state through static
 * fields, so the order of writes between frames matters. During play the tile map is drawn into a
 * wrapping back buffer that repaints only newly exposed rows and columns, and progress is kept in
 * a record store through saveProgress and loadSave.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    int[] levelMap;
    /**
     * While set, drawScrollingMap blanks the screen instead of drawing the map and drawHud returns
     * without drawing anything; startLevel clears it.
     */
    public static boolean skipRender;
    public static boolean cameraMoved;
    public static int cameraSlot;
    /**
     * Height in pixels of the black bars drawStory paints at the top and bottom. It counts up to
     * 30 before the text starts scrolling and back down to 0 before the story screen ends.
     */
    int textTimer;
    int[] sceneEnds;
    String[] introLines;
    /**
     * Scene number, used as an index into sceneEnds. startLevel sets it for the chosen level, and
     * drawEventScene increments it each time a scene's last line pair is confirmed.
     */
    static int storyIndex;
    String[] endingLines;
    /**
     * Thirty snow particles, each holding {active flag, x, y}; updateSnow spawns, moves and
     * retires them.
     */
    int[][] particles;
    static int progress;
    public static boolean keyHelpVisible;
    /**
     * Divisor of the HUD health bar width in drawHud, so it must not be zero. resetGame and the
     * death-screen retry set it to 100, and it is stored in the progress record.
     */
    static int maxHealth;
    public static boolean purchasing;
    public static boolean purchased;
    /**
     * 0 while the pause menu is opening or open; 1 while it closes before updateGameOver runs the
     * chosen action.
     */
    byte menuState;
    public static boolean eventFlag;
    public static boolean autoPlay;
    /**
     * Written as the record's last field by saveProgress and read back by loadSave; resetGame
     * clears it.
     */
    static boolean hasSave;
    /**
     * Phase of drawStory: 0 while the bars grow and the text scrolls, 1 while the bars shrink and
     * the screen finishes.
     */
    int introState;
    String[] prologueLines;
    /**
     * Number of wrapped lines drawWrappedText has finished typing; the line being typed has this
     * index.
     */
    int textScroll;
    public static int[] promptTable;
    /**
     * -1 means not set. markFirstRun changes it to 0 only on level 0, and startLevel puts it back
     * to -1.
     */
    int selectedItem;
    int[] levelRank;
    /**
     * Highest level-select entry the player may pick (zero-based). saveProgress raises it from
     * levelRank and stores it as the record's first field.
     */
    public int unlockedLevels;
    /**
     * True from startLevel until resetToMenu. updateSettingsPage uses it to decide whether the
     * back key returns to the pause menu or to the main menu.
     */
    boolean inGame;
    String[] dialogTwo;
    String[] dialogThree;
    /**
     * Pixels drawStory has scrolled its text upward, 3 per frame; reset to 0 when the story screen
     * ends.
     */
    int scrollY;
    /**
     * Source cell, inside the tileset, of the tile drawTiles is drawing. drawTiles sets both
     * values and computeRotation mirrors them in place for flipped tiles, so they are only valid
     * between those two steps.
     */
    int offsetX;
    int offsetY;
    public static int menuCount;
    /**
     * Nonzero once a menu entry is chosen; updateGameOver then runs nextAction and clears it.
     * nextAction stays -1 while nothing is chosen.
     */
    static int pendingAction;
    public static int nextAction;
    /**
     * drawLoadingBar draws the title art only while this is below 17; updateFadeIn resets it to 0.
     */
    public static int splashFrame;
    /**
     * Frames completed by waitMillis, counting from -1. updateFadeIn reads it to pick the portrait
     * crop and moves on once it reaches 24.
     */
    public static int waitCounter;
    /**
     * Page count of the help or about text. updateSettingsPage sets it, and drawScrollingText will
     * not page forward past the last page.
     */
    static int menuPages;
    /**
     * 1 selects the alternative HUD bar layout in drawHud. Scene ends 3 and 4 in drawEventScene
     * set it to 0 and 1, and resetGame sets it to 0.
     */
    static byte weaponType;
    public static ByteArrayInputStream[] soundStreams;
    static int soundMode;
    static int payIndex;
    int[] skyColors;
    public static DirectGraphics directGraphics;
    public static DirectGraphics backDirectGraphics;
    int tick;
    int cloudPhase;
    public static Font font;
    public static Graphics screen;
    public static Graphics bufferGraphics;
    /**
     * Lets the static repaintCanvas reach the canvas. The constructor sets it before the game
     * thread starts.
     */
    private static GameCanvas instance;
    /**
     * During updateLevelSelect this is the level-select entry (0 to unlockedLevels). After
     * confirmation it becomes a real level index through menuLevels, and it then selects the
     * script, map, tilesets and images.
     */
    public static int selectedLevel;
    int[] levelImageIndex;
    public static ActorManager world;
    byte[] portraits;
    /**
     * Half-height, in pixels, of the band in which the pause menu is visible. It grows 4 per frame
     * while the menu opens and shrinks while it closes.
     */
    int menuScroll;
    /**
     * Width of each black column updateTransition draws. startLevel sets it to 17, and it shrinks
     * to reveal the level.
     */
    int transitionWidth;
    /**
     * When set, typeText also finishes a line as soon as the select key is pressed.
     */
    boolean waitKey;
    static boolean pendingSave;
    int keyHelpFrame;
    static int keyHelpIndex;
    /**
     * Countdown for the second logo, starting at -8. updateCountdown moves to the fade-in once it
     * reaches 20.
     */
    int blinkFrame;
    /**
     * mapStartX..mapEndX and mapStartY..mapEndY are the column and row ranges already drawn into
     * the back buffer. drawScrollingMap compares them with the camera's range so it draws only
     * what is new.
     */
    public int mapStartX;
    public int mapStartY;
    public int mapEndX;
    public int mapEndY;
    /**
     * Time at which the current frame started; runGameLoop waits until 50 ms after it.
     */
    public long frameTime;
    /**
     * Pause-menu labels; drawMainMenu and drawMenuHighlight append soundLabel to entry 2.
     */
    static String[] menuLabels;
    /**
     * Payment screen phase, going by the texts drawn for each value: -1 waiting for a choice, 3
     * sending, 0 succeeded, 1 cancelled, 2 failed.
     */
    int paymentState;
    byte[] healthBarWidths;
    /**
     * Zero-based page shown by drawScrollingText. Each page is ten lines, so paging keeps
     * menuScrollPos at helpPage * 10.
     */
    static int helpPage;
    /**
     * Index in introLines of the first of the two lines drawEventScene shows. Every starting value
     * set by startLevel is even and each confirm adds 2, so it stays even.
     */
    int storyStep;
    /**
     * Stage of startLevel: 0 loads the script, 1 loads images and the map, 7 runs the reveal
     * transition, 8 switches to play.
     */
    int loadStep;
    public static Player[] players;
    public static Image splashImage;
    /**
     * Alternates between 0 and 1, so typeText reveals one character every second frame.
     */
    int typeDelay;
    public static Random random;
    public static boolean gameOver;
    public static boolean paused;
    /**
     * Tells updateGameOver to show the death choices rather than the pause menu; showDeathScreen
     * sets it.
     */
    static boolean dead;
    public static boolean musicOn;
    /**
     * While set, updateGame shows dialogue through drawEventScene instead of updating the world,
     * and the pause key is not checked. drawEventScene clears it when a scene ends.
     */
    public static boolean bossFight;
    /**
     * Set by hideNotify and cleared by showNotify. While set, runGameLoop skips its frame wait and
     * playMusic does nothing.
     */
    private static boolean hidden;
    /**
     * Forces drawScrollingMap to redraw the whole visible tile range into the back buffer on its
     * next call.
     */
    public static boolean redrawAll;
    /**
     * Set by drawScrollingText when the text ran out before ten lines were drawn, which means the
     * last page is showing.
     */
    public static boolean scrollBack;
    public static Image bossImage;
    public static Image boss2Image;
    public static byte[] musicTypes;
    /**
     * Settings page shown by updateSettingsPage: 2 sound, 3 help, 4 about. selectMenuItem derives
     * it from menu items 3 to 5.
     */
    public static byte pageType;
    /**
     * Page request for drawScrollingText: -1 none, 1 next page, 2 previous page. clearScroll
     * returns it to -1 once handled.
     */
    public static byte scrollDir;
    /**
     * Level script bytes read by loadScript and passed to ActorManager.load together with their
     * length.
     */
    public static byte[] scriptData;
    public static byte[][] musicData;
    /**
     * Tile data of the current map: both layers sit in mapTiles[0], each using 2 bytes per cell in
     * row-major order, with the second layer starting at mapLayerBytes[0].
     */
    public static byte[][] mapTiles;
    public static Image cikeImage;
    public static Image floorImage;
    public static Image tileImage;
    public static Image enemy1Image;
    public static Image enemy2Image;
    public static Image enemy4Image;
    public static Image greatImage;
    static int playerHp;
    /**
     * Back-buffer size in pixels, set in updateLoading. With 16-pixel tiles these are 336 and 272,
     * the same 21 rows and 17 columns drawScrollingMap keeps in view, so each buffer cell holds
     * one map cell at a time.
     */
    public static int bufferHeight;
    public static int bufferWidth;
    /**
     * Index in ActorManager.actors of the actor drawEventScene and the camera treat as the player;
     * startLevel sets it to 0.
     */
    public static int controlledSlot;
    /**
     * First text line drawScrollingText shows, moved in steps of 10 lines per page.
     */
    public static byte menuScrollPos;
    /**
     * Logo shown by drawSplashLogo: 1 draws boxImage, 2 draws redImage and runs the countdown.
     */
    public static int mode;
    public static short fontHeight;
    /**
     * Selects what paintFrame runs each frame: 1 logos, 2 level loading, 3 fade-in, 4 intro
     * animation, 5 main menu, 6 resource loading, 7 play, 8 music prompt, 9 pause or death menu,
     * 10, 12, 13 and 16 story texts, 11 settings page, 17 shop, 18 new-game confirmation, 19
     * payment, 22 level select. 0 ends runGameLoop.
     */
    public static int screenState;
    /**
     * keys is the mask of the key currently down; keyPressed replaces it rather than OR-ing, so
     * one key counts at a time. prevKeys is keys as seen by the previous frame, pressedKeys holds
     * the bits that appeared this frame, and releasedKeys holds releases that arrived before any
     * frame saw the press.
     */
    public static int prevKeys;
    public static int keys;
    /**
     * Frames during which keyPressed and keyRepeated are ignored; runGameLoop lowers it by one per
     * frame.
     */
    public static int inputLockFrames;
    public static int releasedKeys;
    public static int pressedKeys;
    public static int[] musicSizes;
    /**
     * Step counter for updateLoading. It goes from 0 to 16, one step per frame, and each step does
     * at most one piece of loading.
     */
    public static int loadProgress;
    /**
     * 0 on the first frame of the music prompt, 1 afterwards; reset to 0 when the prompt is
     * answered.
     */
    int introFrame;
    /**
     * Index into healthBarWidths (0 to 6); 6 draws the full 63-pixel bar.
     */
    static byte healthLevel;
    /**
     * Per-screen frame counter. Several screens treat -1 or 0 as "redraw the background once on
     * the next frame" and then only update what changes.
     */
    public static int frameCounter;
    private static int[][] menuActionTable;
    /**
     * Row of menuActionTable chosen by loadMenuActions; menuSelection indexes it from 1.
     */
    public static int[] menuActions;
    public static int menuSelection;
    /**
     * Sprite frame, 0 to 2, for menu cursors and the intro animation, advanced every third frame.
     */
    public static int animFrame;
    /**
     * Width in pixels of the blue bar drawHud fills along the top-left edge.
     */
    static byte staminaLevel;
    /**
     * Tiles per row in levelTiles[0] and levelTiles[1], used to turn a tile number into a source
     * cell.
     */
    public static int[] tileCols;
    /**
     * Map size in cells, read from the map header by loadMap; tileIndexAt and tileTypeAt check
     * coordinates against it.
     */
    public static int[] mapWidths;
    public static int[] mapHeights;
    /**
     * Tile size in pixels. It is 16 until loadMap replaces it with the values from the map header.
     */
    public static int tileHeight;
    /**
     * Bytes in one whole layer (width * height * 2). drawTiles adds it to reach the second layer
     * inside mapTiles[0].
     */
    public static int[] mapLayerBytes;
    public static int tileWidth;
    public static Image attackImage;
    public static Image attackImage2;
    public static Image eatImage;
    public static Image boxImage;
    public static Image bufferImage;
    public Image chaguanImage;
    public Image coolImage;
    public Image cool2Image;
    public static Image dialogBox;
    public static Image dialogHead;
    public Image numberImage;
    public static Image kingImage;
    /**
     * Tilesets of the current level: [0] for the first map layer and [1] for the second, loaded by
     * startLevel.
     */
    public static Image[] levelTiles;
    public static Image heroImage;
    public static Image redImage;
    /**
     * Title art: [0] drawn at the top, [1] centred below it, [2] the strip drawCloudBackground
     * cycles along y 274, and [3] the sheet holding the menu rows and cursor frames.
     */
    public static Image[] splashImages;
    public static Image ceoImage;
    public static Image diciImage;
    public static Image keyHelpImage;
    public static Image shopBackground;
    public static Image shopItems;
    public static Image jiguanImage;
    public static Image panjilianImage;
    public static Image shitouImage;
    public static String[] musicTypeNames;
    int[] menuLevels;
    /**
     * Shop glow animation counter, cycling 0 to 6.
     */
    int shopAnim;
    /**
     * Shop item under the cursor, 0 to 3, wrapping in both directions.
     */
    int shopSelection;
    /**
     * Shop phase: 0 typing the description, 1 description shown, 2 asking to pay, 3 showing a
     * result, 4 sending.
     */
    int shopState;
    String[] shopDescriptions;
    /**
     * Characters of the current line that typeText has revealed so far.
     */
    int dialogLine;
    /**
     * Text drawWrappedText wraps and types out. It stays null until setDialogText first runs,
     * which drawShop checks for.
     */
    String dialogText;
    /**
     * Suffix drawn after menu entry 2; updateGameOver rewrites it every frame from musicOn.
     */
    public static String soundLabel;
    /**
     * Shared counter behind waitFrames. With one counter, only one timed wait can run at a time.
     */
    int waitTicks;
    // Every method returns early when its value differs from the matching IntegrityTable entry.
    public static int integrityValue0 = 43607;
    public static int integrityValue1 = 64669;
    public static int integrityValue2 = 7759;
    public static int integrityValue3 = 48573;
    public static int integrityValue4 = 38931;
    public static int integrityValue5 = 2389;
    public static int integrityValue6 = 46174;
    public static int integrityValue7 = 56179;

    static {
        menuSelection = 1;
        random = new Random();
        screenState = 1;
        mapTiles = new byte[1][];
        tileCols = new int[2];
        levelTiles = new Image[2];
        splashImages = new Image[4];
        // Default tile size. updateLoading sizes the back buffer with these values before any map
        // header replaces them.
        tileWidth = 16;
        tileHeight = 16;
        autoPlay = false;
        eventFlag = false;
        skipRender = false;
        redrawAll = true;
        soundLabel = "";
        // In each row, entries 1 to length-3 are the selectable action codes counted by
        // loadMenuActions, and the last entry is taken when fewer than two entries are selectable.
        // Bit 0x20000 marks an entry to skip, and the low 16 bits are the code handleMenuAction
        // switches on. Row 3, used for pause, offers codes 1 to 5 in the order of menuLabels.
        menuActionTable = new int[][]{new int[]{39, 1, 2, 3, 4, 5, 39, 36}, new int[]{39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36}, new int[]{3, 19, 21, 35, 36}, new int[]{39, 1, 2, 3, 4, 5, 35, 36}, new int[]{39, 26, 28, 27}, new int[]{39, 32, 34, 33}, new int[]{39, 29, 31, 30}};
        promptTable = new int[]{7, 7, 6, 11, 10, 2, 0, 0, 0, 0, 0, 0, 1, 13, 14, 13, 14, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 10, 11, 0, 0, 4};
        musicOn = true;
        bossFight = false;
        keyHelpVisible = false;
        purchased = false;
        purchasing = false;
        soundStreams = new ByteArrayInputStream[2];
        players = new Player[2];
        // MIME types passed to Manager.createPlayer, indexed by the type number stored in
        // musicTypes.
        musicTypeNames = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        // Pairs of (byte count, type index) for each track, read by loadMusic as musicSizes[2t]
        // and musicSizes[2t+1]; both tracks here are 213 and 147 bytes of type 1, audio/midi.
        musicSizes = new int[]{213, 1, 147, 1};
        musicData = new byte[2][];
        musicTypes = new byte[2];
        pendingSave = false;
        soundMode = 0;
        menuLabels = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        // Default page count; updateSettingsPage overwrites it for each page type.
        menuPages = 3;
        keyHelpIndex = 0;
        hasSave = false;
    }

    /**
     * Fills the per-instance tables, makes the canvas full screen, publishes it as instance, shows
     * it and starts the game thread. The thread starts last so that repaintCanvas and run find
     * everything set up.
     */
    public GameCanvas() {
        String[] mainMenuLabels = new String[]{"\u9000\u51fa\u6e38\u620f? ", "\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};

        // Restart table for the death screen: updateGameOver replaces selectedLevel with its
        // entry, so for example level 2 restarts at level 1 and level 7 at level 4.
        levelMap = new int[]{0, 1, 1, 3, 4, 4, 4, 4, 4, 9, 9, 10, 10, 10};
        // Rank of each level. saveProgress raises unlockedLevels to this value; for example,
        // starting level 4 stores rank 3, which opens level-select entry 3.
        levelRank = new int[]{0, 1, 1, 2, 3, 3, 3, 3, 3, 4, 4, 5, 5, 5};
        selectedItem = -1;
        String[] shopHints = new String[]{"\u6309\u201c\u79d8\u7c4d\u201d\u53ef\u4ee5\u8d2d\u4e70\u5927\u529b\u4e38\uff0c\u9690\u8eab\u7b26\uff0c\u5927\u8fd8\u4e39\u3002", "\u4f53\u529b\u4e0d\u591f\u653b\u51fb\u53d8\u6162\uff0c\u5403\u4e86\u5927\u529b\u4e38\u53ef\u4ee5\u65e0\u9650\u4f53\u529b\u3002", "\u654c\u4eba\u6bd4\u8f83\u5389\u5bb3\uff0c\u4e0d\u6015\uff0c\u9690\u8eab\u7b26\u53ef\u4ee5\u53d8\u6210\u65e0\u654c\u3002", "\u8840\u4e0d\u591f\u5feb\u6b7b\u4e86\uff0c\u5403\u4e86\u5927\u8fd8\u4e39\u7acb\u523b\u6ee1\u8840\uff0c\u5e76\u589e\u52a0\u8840\u4e0a\u9650\u3002", "\u98de\u5200\u653b\u51fb\u529b\u6700\u5f3a\uff0c\u5982\u679c\u6c14\u529b\u4e0d\u591f\u7528\uff0c\u5403\u4e86\u884c\u6c14\u4e39\u7acb\u523b\u52a0\u6ee1\u3002"};

        shopSelection = 0;
        shopAnim = 0;
        shopState = 0;
        shopDescriptions = new String[]{"\u5927\u8fd8\u4e39\uff1a\u6c5f\u6e56\u7f55\u89c1\u7684\u8865\u8840\u5723\u836f\u3002\u670d\u7528\u8005\u53ef\u5c06\u8840\u8865\u6ee1\uff0c\u5e76\u53ef\u63d0\u9ad820\u70b9\u8840\u4e0a\u9650\u3002\uff08\u53ef\u591a\u6b21\u670d\u7528\uff09\u53ea\u9700\u652f\u4ed82\u5143\u4fe1\u606f\u8d39\u3002", "\u5927\u529b\u4e38\uff1a\u529b\u6c14\u603b\u6709\u7528\u5b8c\u7684\u65f6\u5019\uff0c\u662f\u4e0d\u662f\u611f\u89c9\u81ea\u5df1\u6253\u6597\u7684\u65f6\u5019\u603b\u662f\u4f53\u529b\u8ddf\u4e0d\u4e0a\u3002\u53ea\u9700\u8981\u4e00\u7c92\u5927\u529b\u4e38\u3002\u4fdd\u8bc1\u4f60\u6709\u6c38\u8fdc\u7528\u4e0d\u5b8c\u7684\u4f53\u529b\u3002\uff08\u6548\u679c\uff1a\u4f53\u529b\u65e0\u9650\uff09\u53ea\u9700\u652f\u4ed82\u5143\u4fe1\u606f\u8d39\u3002", "\u9690\u8eab\u7b26\uff1a\u6765\u65e0\u5f71\uff0c\u53bb\u65e0\u8e2a\u3002\u795e\u9f99\u89c1\u9996\u4e0d\u89c1\u5c3e\u3002\u654c\u4eba\u6839\u672c\u653b\u51fb\u4e0d\u5230\u4f60\u3002\uff08\u6548\u679c\uff1a\u65e0\u654c\u72b6\u600130\u79d2\u3002\u91cd\u590d\u4f7f\u7528\u65f6\uff0c\u6700\u540e\u4e00\u6b21\u4f7f\u7528\u4f1a\u8986\u76d6\u524d\u4e00\u6b21\u4f7f\u7528\u7684\u6548\u679c\u3002\uff09\u53ea\u9700\u652f\u4ed82\u5143\u4fe1\u606f\u8d39\u3002", "\u884c\u6c14\u4e39\uff1a\u98de\u5200\u6280\u80fd\u5929\u4e0b\u65e0\u654c\u3002\u4f46\u5185\u529b\u6709\u9650\u3002\u884c\u6c14\u4e39\u53ef\u77ac\u95f4\u8865\u6ee1\u5185\u529b\u3002\u8ba9\u98de\u5200\u518d\u73b0\uff0c\u6253\u7684\u654c\u4eba\u5c41\u6eda\u5c3f\u6d41\u3002\uff08\u53ef\u591a\u6b21\u670d\u7528\uff09\u53ea\u9700\u652f\u4ed82\u5143\u4fe1\u606f\u8d39\u3002"};

        // Maps a level-select entry to the first level of that group; entry 2 starts level 3. Each
        // listed level has a levelRank equal to its entry number (levelRank[3] is 2, levelRank[11]
        // is 5), which keeps saving and selection consistent.
        menuLevels = new int[]{0, 1, 3, 4, 9, 11};

        waitTicks = 0;
        cloudPhase = 0;
        tick = 0;
        // Thirty particles of {flag, x, y}, all inactive at first because new int arrays start at
        // 0.
        particles = new int[30][3];

        introFrame = 0;
        menuScroll = 0;
        menuState = 0;
        keyHelpFrame = 0;
        // Widths of the health-level bar for healthLevel 0 to 6; drawHud clips to the entry, so 6
        // shows 63 pixels.
        healthBarWidths = new byte[]{0, 9, 20, 34, 48, 57, 63};

        // Tileset number minus one for each level; for example level 3 has entry 2 and loads
        // "/level3_tile.png" and "/level3_0_tile.png".
        levelImageIndex = new int[]{0, 1, 0, 2, 3, 4, 4, 4, 5, 6, 6, 7, 7, 7};

        blinkFrame = 0;

        // Ten band colours for drawSky from top to bottom; its eleventh band reuses the last
        // colour.
        skyColors = new int[]{3866624, 2424832, 1703936, 2883584, 1703936, 3211264, 4784128, 6488064, 8192000, 9371648};

        textTimer = 0;
        scrollY = 0;
        introState = 0;

        prologueLines = new String[]{"\u6b66\u677e\u4ece\u5c0f\u7236\u6bcd\u53cc\u4ea1\uff0c\u7531",
                "\u5144\u957f\u6b66\u5927\u90ce\u629a\u517b\u957f\u5927\u3002",
                "\u81ea\u5c0f\u4e60\u6b66\uff0c\u662f\u4e2a\u6b66\u827a\u9ad8",
                "\u5f3a\uff0c\u6709\u52c7\u6709\u8c0b\uff0c\u5bcc\u6709\u8840", "\u6027\u7684\u4eba\u7269\u3002",
                "\u6b66\u677e\u5728\u4e00\u6b21\u9189\u9152\u540e\uff0c\u5728",
                "\u9633\u8c37\u53bf\u666f\u9633\u5188\u8d64\u624b\u7a7a\u62f3",
                "\u6253\u6b7b\u4e00\u53ea\u731b\u864e\uff0c\u56e0\u6b64\u88ab",
                "\u9633\u8c37\u53bf\u4ee4\u4efb\u547d\u4e3a\u90fd\u5934\u3002",
                "\u6b66\u677e\u5144\u957f\u6b66\u5927\u90ce\u662f\u4e00\u4e2a",
                "\u4f8f\u5112\uff0c\u5144\u5f1f\u89c1\u9762\u540e\u5176\u6b66",
                "\u5927\u7f8e\u8c8c\u59bb\u5b50\u6f58\u91d1\u83b2\u8bd5\u56fe",
                "\u52fe\u5f15\u6b66\u677e\uff0c\u88ab\u62d2\u7edd\uff0c\u540e",
                "\u88ab\u5f53\u5730\u5bcc\u6237\u897f\u95e8\u5e86\u52fe\u5f15",
                "\uff0c\u5978\u60c5\u8d25\u9732\uff0c\u4e24\u4eba\u6bd2",
                "\u6b7b\u4e86\u6b66\u5927\u90ce\u3002\u4e3a\u62a5\u4ec7\uff0c",
                "\u6b66\u677e\u5148\u6740\u6f58\u91d1\u83b2\u518d\u6740\u897f",
                "\u95e8\u5e86\uff0c\u56e0\u6b64\u83b7\u7f6a\u88ab\u6d41\u653e",
                "\u5b5f\u5dde\u3002\u540e\u53c8\u9047\u65bd\u6069\u3001\u9c81",
                "\u667a\u6df1\u3001\u5f20\u9752\u5b59\u4e8c\u5a18\u592b\u5987",
                "\u7b49\u597d\u6c49\uff0c\u4e00\u8d77\u6295\u5954\u6881\u5c71",
                "\uff0c\u6210\u4e3a\u5bb6\u55bb\u6237\u6653\u7684\u6881\u5c71", "\u597d\u6c49\u3002"};

        dialogTwo = new String[]{"\u6b66\u677e\u4e0e\u730e\u6237\u4eec\u4e00\u8d77\u5230\u4e86",
                "\u5e9c\u95e8\u4e0a\u9762\u89c1\u4e86\u5b98\u5e9c\u8001\u7237",
                "\uff0c\u8001\u7237\u770b\u6b66\u677e\u4e0d\u56fe\u8363\u534e",
                "\u5bcc\u8d35\u529f\u592b\u53c8\u597d\u662f\u4e2a\u89c1\u4e49",
                "\u52c7\u4e3a\u56fe\u62a5\u5b89\u826f\u7684\u4e00\u4e2a\u826f",
                "\u624d\uff0c\u6240\u4ee5\u5c01\u6b66\u677e\u4e3a\u5e9c\u4e0a",
                "\u7684\u7763\u5934\u5728\u5e9c\u91cc\u5f53\u5b98\u3002\u6b66",
                "\u677e\u60f3\u4e86\u60f3\u73b0\u5728\u4e5f\u6ca1\u6709\u522b",
                "\u7684\u4e8b\u5e72\u8fd9\u4e2a\u5dee\u4e8b\u662f\u4e0d\u9519",
                "\u3002\u4f46\u662f\u6b66\u677e\u8fd8\u6ca1\u6709\u627e\u5230",
                "\u54e5\u54e5\u8fd8\u4e0d\u80fd\u51b3\u5b9a\uff0c\u8981\u7b49",
                "\u54e5\u54e5\u540c\u610f\u624d\u884c\uff0c\u5b98\u5e9c\u5927",
                "\u4eba\u4e5f\u4e0d\u597d\u5728\u786c\u529d\u6b66\u677e\u5f53",
                "\u5b98\u3002\u5b98\u8001\u7237\u4e0d\u77e5\u9053\u6b66\u5927",
                "\u662f\u8c01\u66f4\u4e0d\u77e5\u9053\u6b66\u677e\u7684\u54e5",
                "\u54e5\u5728\u53bf\u57ce\u54ea\u4e2a\u5730\u65b9\u4f4f\uff0c",
                "\u6240\u4ee5\u6b66\u677e\u51b3\u5b9a\u5148\u627e\u5230\u54e5",
                "\u54e5\u518d\u8003\u8651\u522b\u7684\u4e8b\u60c5\u3002"};

        dialogThree = new String[]{"\u6b66\u677e\u4ece\u5e9c\u4e0a\u63a5\u5230\u53bb\u4eac\u5e08",
                "\u7684\u5dee\u4e8b\u3002\u4eac\u5e08\u79bb\u9633\u8c37\u53bf",
                "\u57ce\u6709\u5f88\u8fdc\u7684\u8def\u7a0b\u518d\u52a0\u4e0a",
                "\u529e\u4e9b\u4e8b\u60c5\u81f3\u5c11\u7528\u63891\u5e74",
                "\u7684\u65f6\u95f4\uff0c\u6b66\u677e\u8ddf\u54e5\u54e5\u544a",
                "\u4e86\u522b\uff0c\u544a\u8beb\u54e5\u54e5\u8981\u665a\u51fa",
                "\u65e9\u5f52\u6ce8\u610f\u8eab\u4f53\u7279\u522b\u662f\u63d0",
                "\u5230\u6f58\u91d1\u83b2\u6b66\u677e\u4e00\u518d\u5f3a\u8c03",
                "\u3002\u8c01\u77e5\u8fd9\u4e00\u522b\u5144\u5f1f\u4fe9\u5c31",
                "\u518d\u4e5f\u89c1\u4e0d\u4e86\u9762\u4e86\u3002",
                "\u897f\u95e8\u5e86\uff0c\u6b64\u4eba\u7ee7\u627f\u7236\u4e1a",
                "\u662f\u53bf\u4e2d\u7684\u5bcc\u8c6a\u7231\u800d\u94b1\u8d2a",
                "\u7f8e\u8272\u6700\u91cd\u8981\u7684\u662f\u4ed6\u6709\u4e00",
                "\u8eab\u82b1\u62f3\u7ee3\u817f\u6b66\u529f\u4e0d\u4fd7\u3002",
                "\u4e8b\u60c5\u6b63\u5982\u6b66\u677e\u6240\u9884\u6599\u7684",
                "\u6f58\u91d1\u83b2\u8fd9\u4e2a\u6deb\u5987\u539f\u578b\u6bd5",
                "\u9732\u4e0e\u5978\u592b\u897f\u95e8\u5e86\u901a\u5978\u4e0d",
                "\u60f3\u88ab\u6b66\u5927\u90ce\u53d1\u73b0\u3002\u4e24\u4eba",
                "\u8bbe\u8ba1\u7528\u6bd2\u836f\u5bb3\u6b7b\u4e86\u6b66\u5927",
                "\u90ce\u3002\u8fd9\u624d\u5f15\u51fa\u6b66\u677e\u72ee\u5b50",
                "\u697c\u6012\u65a9\u897f\u95e8\u5e86\u3002"};

        endingLines = new String[]{"\u5200\u8d77\u5934\u843d\u6545\u4e8b\u5df2\u7ecf\u5230\u4e86",
                "\u7ed3\u5c3e\u3002\u6b66\u677e\u66ff\u5144\u62a5\u4ec7\uff0c",
                "\u6740\u4e86\u5978\u592b\u897f\u95e8\u5e86\uff0c\u6deb\u5987",
                "\u6f58\u91d1\u83b2\uff0c\u867d\u6709\u4eba\u8bc1\u7269\u8bc1",
                "\uff0c\u4f46\u662f\u6ca1\u6709\u4e0a\u62a5\u544a\u5b98\u5e9c",
                "\uff0c\u79c1\u81ea\u884c\u4e8b\u8fd9\u4e5f\u662f\u72af\u6cd5",
                "\u3002\u5211\u6cd5\u89c4\u5b9a\u6b7b\u7f6a\u3002\u56e0\u4e3a",
                "\u6b66\u677e\u4e0e\u5b98\u5e9c\u8001\u7237\u6709\u4ea4\u60c5",
                "\uff0c\u8fd9\u53eb\u5b98\u8001\u7237\u975e\u5e38\u4e3a\u96be",
                "\uff0c\u518d\u52a0\u4e0a\u897f\u95e8\u5e9c\u4e0a\u7684\u5bb6",
                "\u4eba\u6b7b\u6d3b\u8981\u6b66\u677e\u6027\u547d\uff0c\u5927",
                "\u4eba\u4e5f\u53ea\u597d\u628a\u6b66\u677e\u53d1\u914d\u5230",
                "\u5b5f\u5dde\u3002\u4e4b\u540e\u6b66\u677e\u53c8\u9047\u51e0",
                "\u4f4d\u82f1\u96c4\u597d\u6c49\u4e00\u8d77\u6295\u5954\u6881",
                "\u5c71\u3002\u6210\u4e3a\u4e86\u5bb6\u55bb\u6237\u6653\u7684",
                "\u6881\u5c71\u597d\u6c49\uff0c\u6b66\u677e\u4f4d\u5750\u6881",
                "\u5c71\u82f1\u96c4\u7b2c\u5341\u56db\u628a\u4ea4\u6905\uff0c",
                "\u5929\u4f24\u661f\u2014\u2014\u884c\u8005\u6b66\u677e\u3002"};

        introLines = new String[]{"\u6b66\u677e\uff1a\u5929\u597d\u70ed\uff01\u60f3\u6d3b\u6d3b",
                "\u6e34\u6b7b\u6d12\u5bb6\uff01\u5c31\u56e0\u4e3a\u4e24\u5e74",
                "\u524d\u5728\u5bb6\u4e61\u6253\u6b7b\u4e00\u4e2a\u6076\u9738",
                "\uff0c\u79bb\u5bb6\u907f\u7978\uff0c\u6295\u5954\u5728\u5c0f",
                "\u6881\u738b\uff0c\u67f4\u8fdb\u7684\u5e9c\u4e2d\u3002\u8fd9",
                "\u4e48\u957f\u65f6\u95f4\u4e0d\u77e5\u54e5\u54e5\u5728\u5bb6",
                "\u4e2d\u600e\u6837\u3002\u8fd9\u56de\u54e5\u54e5\u6258\u5b8b",
                "\u6c5f\u5927\u54e5\u7ed9\u6211\u634e\u4e86\u4e2a\u53e3\u4fe1",
                "\u513f\u8bf4\u662f\u6e05\u6cb3\u53bf\u7684\u4eba\u547d\u6848",
                "\u56e0\u6ca1\u4eba\u505a\u8bc1\u5b98\u5e9c\u4e5f\u4e0d\u518d",
                "\u8ffd\u7a76\u4e86\u3002\u8981\u6211\u6025\u6765\u9633\u8c37",
                "\u53bf\u5df2\u56fe\u5144\u5f1f\u56e2\u805a\u3002",
                "\u524d\u9762\u6b63\u597d\u6709\u4e2a\u5c0f\u9152\u9986\u513f",
                "\u6b63\u597d\u53eb\u6211\u4f11\u606f\u4e00\u4e0b\u89e3\u89e3", "\u4e4f\u3002", "",
                "\u5c0f\u4e8c\uff1a\u5466\u5475\uff01\u7237\u662f\u6253\u95f4", "\u8fd8\u662f\u5403\u996d\uff1f",
                "\u6b66\u677e\uff1a\u5c0f\u4e8c\u4f60\u5e97\u4e2d\u53ef\u6709", "\u597d\u9152\uff1f",
                "\u5c0f\u4e8c\uff1a\u6709\u6709\uff0c\u5c0f\u5e97\u522b\u7684",
                "\u4e1c\u897f\u4e0d\u6562\u8bf4\uff0c\u9152\u662f\u5f88\u51fa",
                "\u540d\u7684\u3002\u6709\u4eba\u66fe\u7528\u8bd7\u53e5\u8d5e",
                "\u7f8e\u6211\u5bb6\u7684\u7f8e\u9152\u3002",
                "\u6b66\u677e\uff1a\u597d\u9152\u597d\u83dc\u90fd\u7ed9\u6d12", "\u5bb6\u62ff\u4e0a\u6765\u3002",
                "\u5c0f\u4e8c\uff1a\u597d\u7684\uff0c\u7237\u7a0d\u7b49\u7247",
                "\u523b\uff0c\u9152\u83dc\u8fd9\u5c31\u62ff\u4e0a\u6765\u3002", "\u2026\u2026\u2026\u2026", "",
                "\u5c0f\u4e8c\uff1a\u6765\u55bd\uff0c\u7237\u8bf7\u6162\u7528", "\u3002",
                "\u6b66\u677e\uff1a\u5c0f\u4e8c\uff0c\u9152\u600e\u4e48\u5c31",
                "\u4e0a\u4e86\u8fd9\u4e48\u4e00\u70b9\u3002\u83ab\u975e\u770b",
                "\u4e0d\u8d77\u6d12\u5bb6\u4e0d\u6210\uff1f", "",
                "\u5c0f\u4e8c\uff1a\u7237\u6211\u5bb6\u9152\u53eb\u201c\u4e09", "\u7897\u4e0d\u8fc7\u5188\uff01\u201d",
                "\u6b66\u677e\uff1a\u600e\u4e48\u4e2a\u4e09\u7897\u4e0d\u8fc7", "\u5188\uff1f",
                "\u5c0f\u4e8c\uff1a\u5ba2\u5b98\u6709\u6240\u4e0d\u77e5\u3002",
                "\u6211\u4eec\u8fd9\u513f\u53eb\u666f\u9633\u9547\uff0c\u79bb",
                "\u9547\u897f\u4e03\u91cc\u591a\u8def\u6709\u4e00\u5ea7\u9ad8",
                "\u5927\u7684\u5c71\u5188\u53eb\u666f\u9633\u5188\uff0c\u5188",
                "\u4e1c\u897f\u662f\u901a\u884c\u7684\u5fc5\u7ecf\u4e4b\u8def",
                "\u3002\u5982\u5403\u5c0f\u5e97\u4e09\u7897\u9152\u5c31\u4e0d",
                "\u80fd\u7ffb\u8fc7\u524d\u9762\u7684\u5188\u5b50\uff0c\u6240",
                "\u4ee5\u4eba\u4eec\u9001\u6211\u4eec\u4e00\u4e2a\u9152\u540d",
                "\u53eb\u4e09\u7897\u4e0d\u8fc7\u5188\u3002", "",
                "\u6b66\u677e\uff1a\u7b11\u5929\u4e0b\u4eba\u6ca1\u6709\u9152",
                "\u91cf\uff0c\u7237\u5403\u4e09\u5341\u7897\u633a\u8eab\u8fc7", "\u5188\uff0c\u62ff\u9152\uff01", "",
                "\u2026\u2026\u2026\u2026", "", "\u5c0f\u4e8c\uff1a\u7237\u60a8\u4e0d\u80fd\u518d\u559d\u4e86",
                "\u3002\u60a8\u5df2\u559d\u5f97\u4e09\u5341\u7897\u4e86\u3002",
                "\u6b66\u677e\uff1a\u662f\u4e48\uff01\u7b97\u5e10\uff01", "",
                "\u6b66\u677e\u8d77\u8eab\u51fa\u95e8\u6b63\u8981\u5411\u666f", "\u9633\u5188\u8d70\u3002",
                "\u5c0f\u4e8c\uff1a\u4e0d\u884c\u554a\uff01\u5c71\u4e0a\u6709",
                "\u5f3a\u76d7\uff01\u8fd8\u6709\u6700\u5389\u5bb3\u7684\u5c31",
                "\u662f\u5403\u4eba\u7684\u8001\u864e\u3002", "",
                "\u6b66\u677e\uff1a\u54c8\u54c8\uff01\u7b11\u5929\u4e0b\u4eba",
                "\u6ca1\u6709\u80c6\u91cf\uff01\u6211\u4e0d\u6015\uff01",
                "\u8bf4\u7f62\uff0c\u6b66\u677e\u626c\u957f\u800c\u53bb\u3002", "",
                "\u5f3a\u76d7\uff1a\u7ad9\u4f4f\uff01\u6b64\u5c71\u662f\u6211",
                "\u5f00\uff01\u6b64\u6811\u662f\u6211\u683d\uff01\u8981\u6253",
                "\u6b64\u5904\u8fc7\uff01\u7559\u4e0b\u4e70\u8def\u8d22\uff01", "",
                "\u6b66\u677e\uff1a\u6069\uff1f\u4f60\u5c31\u662f\u65e0\u6076",
                "\u4e0d\u505a\u7684\u5f3a\u76d7\uff01\u770b\u4f60\u90a3\u526f",
                "\u5fb7\u884c\uff01\u5927\u7237\u504f\u4e0d\u7ed9\u4f60\u4f60",
                "\u80fd\u628a\u5927\u7237\u600e\u6837\uff1f",
                "\u5f3a\u76d7\uff1a\u656c\u9152\u4e0d\u5403\uff0c\u5403\u7f5a",
                "\u9152\uff01\u90a3\u4f60\u5c31\u4e0d\u8981\u602a\u6211\u5fc3", "\u72e0\u624b\u8fa3\uff01", "",
                "\u6b66\u677e\uff1a\u6765\u5427\uff01\u5927\u7237\u6015\u4f60", "\u4e0d\u6210\uff01",
                "\u6b66\u677e\uff1a\u6709\u4e24\u4e0b\u5b50\u3002\u5927\u7237",
                "\u8ba9\u4f60\u89c1\u8bc6\u89c1\u8bc6\u771f\u529f\u592b\u3002",
                "\u5f3a\u76d7\uff1a\u4e5f\u4e0d\u8fc7\u5982\u6b64\u3002", "",
                "\u6b66\u677e\uff1a\u770b\u4e0d\u8d77\u6d12\u5bb6\uff01\u8ba9",
                "\u4f60\u5c1d\u5c1d\u6211\u6b66\u677e\u7684\u5200\u6cd5\u3002",
                "\u6309*\u952e\u5207\u6362\u6b66\u5668\u3002", "",
                "\u5f3a\u76d7\uff1a\u770b\u6765\u4eca\u5929\u9047\u89c1\u884c",
                "\u5bb6\u4e86\uff0c\u8dd1\u4e3a\u4e0a\u7b56\u3002",
                "\u6b66\u677e\uff1a\u60f3\u8dd1\u6ca1\u90a3\u4e48\u5bb9\u6613", "\u770b\u5200\u3002",
                "\u6b66\u677e\uff1a\u8fd9\u91cc\u5c31\u662f\u666f\u9633\u5188",
                "\u4e86\uff0c\u54e6\uff1f\u544a\u793a\uff1f",
                "\u544a\u793a\uff1a\u5c71\u4e0a\u6709\u5403\u4eba\u731b\u864e",
                "\uff0c\u8bf7\u642d\u4f34\u800c\u884c\uff0c\u4e0d\u8981\u72ec",
                "\u81ea\u524d\u5f80\uff0c\u4ee5\u514d\u5927\u866b\u4f24\u4eba",
                "\u6027\u547d\uff01\u6355\u6740\u8005\u6709\u8d4f\u3002",
                "\u6b66\u677e\uff1a\u770b\u6765\u5e97\u5c0f\u4e8c\u513f\u8bf4",
                "\u7684\u8bdd\u662f\u771f\u7684\uff0c\u6211\u5230\u8981\u770b",
                "\u770b\u90a3\u53ea\u5403\u4eba\u7684\u5927\u866b\u6709\u591a",
                "\u5389\u5bb3\uff0c\u5c31\u51ed\u6211\u8fd9\u8eab\u529f\u592b",
                "\u8fd8\u964d\u4f0f\u4e0d\u4e86\u5b83\u3002", "", "\u5c0f\u5fc3\u5c71\u4e0a\u6709\u843d\u77f3\u3002",
                "", "\u730e\u4eba\uff1a\u5927\u7237\u9976\u4e86\u6211\u5427\uff0c",
                "\u5c0f\u4eba\u6211\u53ea\u662f\u4e2a\u730e\u6237\uff0c\u662f",
                "\u6765\u5949\u547d\u4e0a\u5c71\u6355\u864e\uff01\u8ff7\u4e86",
                "\u8def\uff0c\u8bef\u95ef\u4e86\u60a8\u7684\u5730\u65b9\uff0c",
                "\u8eab\u4e0a\u4e5f\u6ca1\u4e2a\u5b50\u513f\u5b5d\u656c\u60a8",
                "\u8001\uff0c\u6211\u8fd9\u513f\u5c31\u8d70\uff01",
                "\u5f3a\u76d7\uff1a\u6ca1\u94b1\uff01\u5927\u7237\u7684\u5730",
                "\u65b9\u8d77\u5bb9\u4f60\u60f3\u6765\u5c31\u6765\u60f3\u8d70",
                "\u5c31\u8d70\uff0c\u6211\u770b\u4f60\u662f\u6d3b\u817b\u4e86",
                "\uff01\u6ca1\u94b1\u6211\u5c31\u8981\u4f60\u547d\uff01",
                "\u6b66\u677e\uff1a\u4f4f\u624b\uff01\u4f60\u8fd9\u65af\uff01",
                "\u56fe\u8d22\u5bb3\u547d\uff01\u4eca\u5929\u6211\u6b66\u677e", "\u8981\u66ff\u5929\u884c\u9053\u3002",
                "", "\u55f7\u55f7\uff01", "", "\u6b66\u677e\uff1a\u8001\u864e\uff01\u4f60\u6b66\u7237\u7237",
                "\u6b63\u5bfb\u4f60\u5462\uff01\u4f60\u5230\u662f\u81ea\u627e",
                "\u4e0a\u95e8\u6765\u4e86\uff0c\u4eca\u5929\u6211\u8981\u62d4",
                "\u4f60\u7684\u76ae\u62bd\u4f60\u7684\u7b4b\uff01",
                "\u6b66\u677e\uff1a\u4f60\u8fd9\u5927\u866b\u8d39\u6211\u597d",
                "\u5927\u529b\u6c14\uff01\u770b\u4f60\u65e5\u540e\u600e\u4e48", "\u4f24\u4eba\uff01", "",
                "\u730e\u6237\uff1a\u54ce\u5440\uff01\u6b66\u82f1\u96c4\uff01",
                "\u8c22\u8c22\u60a8\u7684\u6551\u547d\u4e4b\u6069\u3002\u60a8",
                "\u771f\u662f\u5389\u5bb3\uff01\u7adf\u7136\u4e09\u62f3\u4e24",
                "\u811a\u5c31\u628a\u8fd9\u53ea\u731b\u864e\u6253\u6b7b\uff0c",
                "\u53ef\u4e3a\u5c11\u5e74\u82f1\u96c4\u554a\uff01\u6ca1\u6709",
                "\u82f1\u96c4\u5e2e\u5fd9\u6211\u8fd8\u4e0d\u77e5\u9053\u600e",
                "\u4e48\u9664\u4e86\u8fd9\u8001\u864e\uff01\u5927\u4eba\u6709",
                "\u4ee4\u51e1\u6740\u6b7b\u8001\u864e\u8005\u6709\u8d4f\uff0c",
                "\u8bf7\u60a8\u8ddf\u6211\u53bb\u89c1\u5b98\u5e9c\u5927\u4eba", "\u5427\uff01",
                "\u6b66\u677e\uff1a\u4f60\u600e\u4e48\u77e5\u9053\u6211\u6d12", "\u5bb6\u59d3\u6b66\u3002",
                "\u730e\u6237\uff1a\u5475\u5475\uff01\u82f1\u96c4\u60a8\u521a",
                "\u624d\u81ea\u5df1\u8bf4\u7684\u554a\uff01",
                "\u6b66\u677e\uff1a\u54c8\u54c8\uff01\u4f60\u53ef\u77e5\u9053",
                "\u6211\u54e5\u54e5\u6b66\u5927\u53ef\u5728\u9633\u8c37\u53bf", "\uff1f", "",
                "\u730e\u6237\uff1a\u5c0f\u4eba\u4e0d\u77e5\uff01\u4e0d\u8fc7",
                "\u5462\u60a8\u53ef\u4ee5\u8ddf\u6211\u53bb\u89c1\u5b98\u5e9c",
                "\u5927\u4eba\uff0c\u60f3\u5fc5\u5927\u8001\u7237\u4f1a\u5e2e", "\u60a8\u627e\u5230\u7684\u3002",
                "\u6b66\u677e\uff1a\u54ce~~\u597d\u5427\uff01\u53ea\u80fd",
                "\u8fd9\u6837\u4e86\uff01\u9ebb\u70e6\u4f60\u5e26\u8def\uff01",
                "\u730e\u6237\uff1a\u597d\uff01\u6211\u9a6c\u4e0a\u53eb\u4eba",
                "\u628a\u8fd9\u8001\u864e\u4e00\u8d77\u5e26\u4e0a\u53bb\u89c1", "\u5b98\u5e9c\u5927\u4eba\u3002", "",
                "\u5c0f\u8d29\uff1a\u4fbf\u5b9c\u4e86\u554a\uff01\u624d2\u4e2a", "\u94b1\u968f\u4fbf\u6311\uff01",
                "\u5987\u5973\u7532\uff1a\u54ce\uff01\u542c\u8bf4\u4eca\u5929",
                "\u6709\u4f4d\u82f1\u96c4\u5728\u8def\u8fc7\u666f\u9633\u5c97",
                "\u7684\u65f6\u5019\u628a\u8001\u864e\u6253\u6b7b\u4e86\uff01", "",
                "\u5987\u5973\u4e59\uff1a\u662f\u4e48\uff01\u4f60\u600e\u4e48", "\u77e5\u9053\uff1f",
                "\u5987\u5973\u7532\uff1a\u90fd\u89c1\u5b98\u5e9c\u4e86\uff0c",
                "\u5927\u8001\u7237\u8fd8\u5956\u8d4f\u4ed6\u4e86\u5462\u3002",
                "\u5987\u5973\u4e59\uff1a\u90a3\u592a\u597d\u4e86\uff01\u771f",
                "\u662f\u4e3a\u6c11\u9664\u5bb3\u554a\u3002\u771f\u4e0d\u77e5",
                "\u9053\u8fd9\u4f4d\u82f1\u96c4\u957f\u7684\u4ec0\u4e48\u6837",
                "\u5b50\uff1f\u6211\u771f\u60f3\u4e0e\u4ed6\u89c1\u4e0a\u4e00", "\u9762\uff01", "",
                "\u5987\u5973\u7532\uff1a\u770b\u4f60\u8bf4\u7684\uff01\u5c0f",
                "\u5fc3\u4f60\u5bb6\u7537\u4eba\u4e0d\u8981\u4f60\u4e86\uff01",
                "\u5987\u5973\u4e59\uff1a\u60f3\u5230\u90a3\u91cc\u53bb\u4e86",
                "\uff01\u8fd9\u4e2a\u51e0\u4e2a\u94b1\u2026\u2026", "\u6b66\u677e\uff1a\u5927\u54e5\uff01", "",
                "\u6b66\u5927\u90ce\uff1a\u54ce\u5440\uff01\u8fd9\u4e0d\u662f", "\u6211\u5bb6\u5144\u5f1f\u4e48\uff1f",
                "\u6b66\u677e\uff1a\u5927\u54e5\uff01\u6b63\u662f\u5c0f\u5f1f", "\uff01",
                "\u6b66\u5927\u90ce\uff1a\u54ce\u5440\uff01\u4eca\u5929\u7684",
                "\u708a\u997c\u4e0d\u5356\u4e86\uff01\u8d70\u8ddf\u6211\u56de",
                "\u5bb6\u3002\u54b1\u4eec\u6162\u6162\u804a\u3002", "",
                "\u6b66\u677e\uff1a\u597d\uff01\u5927\u54e5\u6211\u5e2e\u60a8", "\u80cc\u3002",
                "\u6b66\u5927\u90ce\uff1a\u4e0d\u7528\u4e86\uff0c\u5728\u5f04",
                "\u810f\u5144\u5f1f\u7684\u8863\u670d\uff01",
                "\u6b66\u677e\uff1a\u5927\u54e5\u4f60\u8fd9\u662f\u54ea\u7684",
                "\u8bdd\uff01\u53eb\u5144\u5f1f\u6765\u5427\uff01",
                "\u6b66\u5927\u90ce\uff1a\u5475\u5475\uff01\u597d\u5427\uff01", "",
                "\u8bf4\u8bdd\u4fbf\u5230\u4e86\u6b66\u5927\u90ce\u7684\u5bb6", "\u4e2d\u3002",
                "\u6b66\u5927\u90ce\uff1a\u91d1\u83b2\u554a\uff01\u5feb\u6765",
                "\uff01\u89c1\u89c1\u6211\u5bb6\u5f1f\u5144\u3002",
                "\u6b66\u5927\u90ce\uff1a\u8fd9\u5c31\u662f\u6211\u6bcf\u65e5",
                "\u5411\u4f60\u63d0\u8d77\u7684\u6211\u5bb6\u5144\u5f1f\u3002",
                "\u6f58\u91d1\u83b2\uff1a\u89c1\u8fc7\u53d4\u53d4\uff01", "",
                "\u6b66\u677e\uff1a\u5ac2\u5ac2\u4e0d\u5fc5\u591a\u7406\uff01", "",
                "\u6f58\u91d1\u83b2\uff1a\u53d4\u53d4\u771f\u662f\u4e2a\u5927",
                "\u5757\u5934\u6bd4\u4f60\u5927\u54e5\u771f\u662f\u5f3a\u4e0a",
                "\u8bb8\u591a\uff01\u5927\u90ce\u6211\u53bb\u5f04\u51e0\u4e2a",
                "\u5c0f\u83dc\u7ed9\u53d4\u53d4\u63a5\u98ce\uff01\u53d4\u53d4",
                "\u4f60\u5750\u4e0b\u5148\u5403\u70b9\u6c34\uff01", "",
                "\u6b66\u5927\u90ce\uff1a\u597d\u597d\uff01\u5feb\u53bb\u5427", "\uff01\u8fd9\u4e2a\u6211\u6765\uff01",
                "\u4e8c\u4eba\u5750\u4e0b\u3002", "", "\u6b66\u5927\u90ce\uff1a\u6b66\u4e8c\u554a\uff01\u6700\u8fd1",
                "\u53ef\u597d\u554a\uff01", "\u6b66\u677e\uff1a\u62d6\u54e5\u7684\u798f\u5c0f\u5f1f\u5728",
                "\u67f4\u8fdb\u4fef\u4e2d\u6ca1\u4ec0\u4e48\u4e8b\uff0c\u6bcf",
                "\u65e5\u7ec3\u529f\uff0c\u8eab\u4f53\u5f88\u786c\u6717\uff01",
                "\u6562\u95ee\u5927\u54e5\u6211\u7684\u5ac2\u5ac2\u662f\u600e",
                "\u4e48\u56de\u4e8b\u4f60\u5728\u4fe1\u4e2d\u600e\u4e48\u6ca1", "\u6709\u63d0\u5230\uff1f",
                "\u6b66\u5927\u90ce\uff1a\u5475\u5475\uff01\u91d1\u83b2\u662f",
                "\u5927\u6237\u674e\u5bb6\u5e9c\u4e0a\u7684\u4e2b\u9b1f\uff0c",
                "\u674e\u5927\u5976\u5976\u8bf4\u5979\u4eba\u957f\u7684\u4e0d",
                "\u9519\u5446\u5728\u5e9c\u4e0a\u4e00\u8f88\u5b50\u5c31\u53ef",
                "\u60dc\u4e86\uff0c\u6ca1\u529e\u6cd5\u674e\u5927\u5976\u5976",
                "\u5de6\u6311\u53f3\u6311\u5927\u6237\u7684\u516c\u5b50\u54e5",
                "\u4eec\u90fd\u6ca1\u6709\u88ab\u9009\u4e2d\u6700\u540e\u6311",
                "\u4e2d\u4e86\u6211\u3002\u4eba\u4eec\u90fd\u8bf4\u6211\u5927",
                "\u90ce\u4e0a\u8f88\u5b50\u79ef\u7684\u5927\u5fb7\u624d\u5f97",
                "\u7684\u91d1\u83b2\u3002\u5475\u5475\uff01",
                "\uff08\u4e8b\u60c5\u771f\u76f8\uff1a\u674e\u8001\u7237\u8d2a",
                "\u597d\u7f8e\u8272\u5bf9\u6f58\u91d1\u83b2\u52a8\u624b\u52a8",
                "\u811a\u7684\uff0c\u4e4b\u540e\u88ab\u674e\u5bb6\u5927\u5976",
                "\u5976\u77e5\u9053\u4e86\uff0c\u674e\u5976\u5976\u4e5f\u903c",
                "\u65e0\u5948\u51fa\u6b64\u4e0b\u7b56\u3002\u4e3a\u4e86\u51fa",
                "\u53e3\u6c14\u6559\u8bad\u6f58\u91d1\u83b2\u6545\u610f\u53eb",
                "\u5a92\u5a46\u627e\u904d\u53bf\u91cc\u6700\u4e11\u7684\u7537",
                "\u4eba\uff0c\u628a\u6f58\u91d1\u83b2\u5c31\u8bb8\u914d\u7ed9", "\u4e86\u6b66\u5927\u90ce\u3002\uff09",
                "", "\u6b66\u677e\uff1a\u8fd9\u4e2a\u2026\u2026\u54e6", "",
                "\u6b66\u5927\u90ce\uff1a\u4e0d\u77e5\u5c0f\u5f1f\u77e5\u9053",
                "\u4e0d\u77e5\u9053\uff01\u4eca\u5929\u6211\u4ece\u8857\u4e0a",
                "\u5f97\u77e5\u6709\u4e2a\u82f1\u96c4\u628a\u666f\u9633\u5c97",
                "\u7684\u8001\u864e\u6253\u6b7b\uff01\u4e3a\u6c11\u9664\u5bb3",
                "\uff0c\u4ee5\u540e\u666f\u9633\u5c97\u5c31\u592a\u5e73\u4e86",
                "\u554a\uff01\u6211\u771f\u662f\u60f3\u89c1\u89c1\u8fd9\u4f4d", "\u82f1\u96c4\u597d\u6c49\u554a\uff01",
                "", "\u6b66\u677e\uff1a\u54c8\u54c8\u54c8\u54c8\uff01", "",
                "\u6b66\u5927\u90ce\uff1a\u5144\u5f1f\u4f60\u7b11\u4ec0\u4e48", "\uff1f",
                "\u6b66\u677e\uff1a\u5475\u5475\uff0c\u5144\u957f\u60a8\u6240",
                "\u8bf4\u7684\u90a3\u82f1\u96c4\u5c31\u662f\u6211\u554a\uff01",
                "\u6b66\u5927\u90ce\uff1a\u4ec0\u4e48\uff01\u771f\u60f3\u4e0d",
                "\u5230\u662f\u5144\u5f1f\u4f60\u554a\uff01\u54c8\u54c8\uff01",
                "\u770b\u6765\u4eca\u5929\u8981\u591a\u5403\u51e0\u676f\uff01", "",
                "\u6f58\u91d1\u83b2\uff1a\u4f60\u4eec\u7b49\u4e45\u4e86\u5427", "\uff1f\u83dc\u6765\u4e86\uff01",
                "\u6b66\u677e\uff1a\u5ac2\u5ac2\u4e5f\u4e00\u8d77\u5403\u5427", "\uff01",
                "\u6b66\u5927\u90ce\uff1a\u91d1\u83b2\u4eca\u5929\u8857\u4e0a",
                "\u5435\u5435\u95f9\u95f9\u7684\u6253\u864e\u82f1\u96c4\u5c31", "\u662f\u6211\u5144\u5f1f\u554a\uff01",
                "", "\u6f58\u91d1\u83b2\uff1a\u662f\u5417\uff01\u6211\u770b\u53d4",
                "\u53d4\u5c31\u662f\u4e0d\u4e00\u822c\u7684\u4eba\u5417\uff01",
                "\u597d\u597d\uff01\u6211\u4e0a\u53bb\u53d6\u9152\uff01", "",
                "\u4e09\u4eba\u5403\u7f62\uff0c\u6b66\u5927\u90ce\u542c\u95fb",
                "\u6b66\u677e\u63d0\u8d77\u5b98\u5e9c\u505a\u7763\u5934\u7684",
                "\u4e8b\u60c5\u6781\u529b\u652f\u6301\uff01\u6b66\u677e\u51b3",
                "\u5b9a\u5e94\u5927\u8001\u54e5\u7684\u8bdd\uff0c\u5728\u5e9c",
                "\u4e0a\u517c\u7763\u5934\u4e00\u804c\u3002", "",
                "\u6f58\u91d1\u83b2\uff1a\u8fd9\u53ef\u600e\u4e48\u529e\u554a", "\u3002",
                "\u897f\u95e8\u5e86\uff1a\u5bb9\u6211\u60f3\u60f3", "\u2026\u2026",
                "\u7b49\u6b66\u677e\u56de\u6765\u5c31\u544a\u8bc9\u4ed6\u54e5", "\u54e5\u662f\u75c5\u6b7b\u7684\u3002",
                "\u6f58\u91d1\u83b2\uff1a\u8fd9\u4e2a\u53ef\u4fe1\u4e48\uff1f", "",
                "\u897f\u95e8\u5e86\uff1a\u628a\u5c38\u4f53\u70e7\u4e86\u8fd8",
                "\u6709\u4ec0\u4e48\u4fe1\u4e0d\u4fe1\u7684\u3002\u8bc1\u636e",
                "\u6ca1\u6709\u4e86\u770b\u6b66\u677e\u600e\u4e48\u529e\u3002", "",
                "\u6f58\u91d1\u83b2\uff1a\u2026\u2026\u2026\u2026", "",
                "\u6b66\u677e\uff1a\u4f60\u4eec\u8fd9\u4e2a\u4e24\u4e2a\u755c",
                "\u751f\u7ed9\u6211\u53d7\u6b7b\u5427\u3002", "\u6f58\u91d1\u83b2\uff1a\u554a\uff01\u2026\u2026", "",
                "\u6b66\u677e\uff1a\u5978\u592b\uff01\u54ea\u91cc\u8d70\uff01", "",
                "\u897f\u95e8\u5e86\uff1a\u7ed9\u6211\u4e0a\uff01", "",
                "\u6b66\u677e\uff1a\u6ca1\u5f71\u4e86\uff01\u8eb2\u7684\u8fc7",
                "\u521d\u4e00\uff0c\u4f60\u8eb2\u4e0d\u8fc7\u5341\u4e94\u3002", "\u8fc7\u4e86\u51e0\u65e5\u2026\u2026",
                "", "\u542c\u8bf4\u4eca\u5929\u4ed6\u8981\u5728\u72ee\u5b50\u697c",
                "\u4e0a\u5bb4\u8bf7\u4ed6\u7684\u72d0\u670b\u72d7\u53cb\u5bfb",
                "\u6b22\u4f5c\u4e50\uff0c\u5fc5\u5b9a\u5728\u5468\u56f4\u5e03",
                "\u4e0b\u6253\u624b\uff0c\u4eca\u5929\u975e\u8981\u53d6\u4e0b",
                "\u90a3\u65af\u7684\u4eba\u5934\u4e3a\u54e5\u54e5\u62a5\u4ec7", "\u96ea\u6068\u3002",
                "\u6253\u624b:\u6b66\u677e\uff01\u5927\u5bb6\u4e0d\u8981", "\u6015\u4e00\u8d77\u4e0a\uff01",
                "\u6b66\u677e\uff1a\u54fc\uff01\u6211\u4e0e\u4f60\u4eec\u65e0",
                "\u4ec7\u8981\u547d\u7684\u5feb\u7ed9\u6211\u6eda\u5f00\uff01",
                "\u5927\u7237\u7684\u5200\u53ef\u4e0d\u957f\u773c\u775b\uff01", "",
                "\u6253\u624b\uff1a\u5e9f\u8bdd\u5c11\u8bf4\u660e\u5e74\u7684",
                "\u4eca\u5929\u5c31\u662f\u4f60\u7684\u5fcc\u65e5\uff01",
                "\u6b66\u677e\uff1a\u5978\u592b\uff01\u62ff\u547d\u6765\uff01", "",
                "\u897f\u95e8\u5e86\uff1a\u597d\u4f60\u4e2a\u6b66\u4e8c\uff01",
                "\u8fd9\u91cc\u65e9\u5df2\u5e03\u4e0b\u5929\u7f57\u5730\u7f51",
                "\u4eca\u5929\u5927\u7237\u6b63\u7b49\u4f60\u5462\uff01\u60f3",
                "\u4ece\u8fd9\u91cc\u6d3b\u7740\u51fa\u53bb\u8bd5\u6bd4\u767b",
                "\u5929\uff01\u54c8\u54c8\u54c8\u54c8\uff01", "",
                "\u6b66\u677e\uff1a\u5978\u592b\uff01\u770b\u4f60\u8fd8\u5f80", "\u54ea\u91cc\u8d70\uff01",
                "\u897f\u95e8\u5e86\uff1a\u597d\u554a\uff01\u7adf\u7136\u80fd",
                "\u95ef\u5230\u6211\u8fd9\u8bf4\u660e\u4f60\u8fd8\u771f\u6709",
                "\u4e24\u4e0b\u5b50\uff0c\u597d\uff01\u4eca\u5929\u5927\u7237",
                "\u5c31\u4f1a\u4f1a\u4f60\u8fd9\u4e2a\u6253\u864e\u82f1\u96c4", "\uff01\u770b\u62db\uff01", ""};

        // For each storyIndex, the introLines index of the scene's last line. The values are odd
        // and storyStep is even, so a scene ends on the pair starting at value - 1 and the next
        // scene starts at value + 1; startLevel's starting steps such as 110 = 109 + 1 and 162 =
        // 161 + 1 follow this.
        sceneEnds = new int[]{15, 69, 83, 85, 91, 93, 95, 107, 109, 119, 129, 161, 181, 201, 203, 217, 285, 299, 303, 305, 307, 309, 325, 341};

        // Portrait for each line pair, read as portraits[storyStep / 2]: 0 is the left head, a
        // positive n is row n of the right-hand heads (47 pixels per row), -1 is none, and -2
        // blanks the screen and raises the text.
        portraits = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, -2, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 0, 0, -2, 1, 0,
                -2, 1, 1, 0, -2, 2, 2, 0, 0, 2, 2, 0, 0, 2, 0, -1, 2, 0, 0, -1, -1, 0, 0, 0, -1, 3, 3, 3, 2, 2,
                0, 0, -1, 0, 0, 0, 0, 3, 3, 3, 3, 3, 0, 3, 0, 0, 3, 3, 0, 3, 3, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, 0, 4, 0, 4, 4, 0, 4, 0, 4, -2, 4, 4, 5, 0, 5, 5, 5, 4, -2, 4,
                0, 0, 0, 4, 4, 4, 4, 4, -2, -2, -2, -2, -2, 0, 4, 4, 4, 4, 0, 4, 0, 4,
                4, 5, 0, 4, 4, 5, 5, -2, -2, -2, 5, 6, 6, 5, 6, 6, 5, 0, 5, 0, 6, 0,
                -2, -2, -2, -2, -1, 0, 0, -1, 0, 6, 6, 6, 0, 6, 6, 6};

        waitKey = false;
        dialogLine = 0;
        typeDelay = 0;
        textScroll = 0;
        String[] reviveLines = new String[]{"\u53ea\u662f\u4e00\u65f6\u5927\u610f\uff0c\u4e0d\u8981\u7d27",
                "\u3002\u652f\u4ed82\u5143\u4fe1\u606f\u8d39\uff0c\u53ef",
                "\u539f\u5730\u590d\u6d3b\u5e76\u8fd8\u80fd\u628a\u8840\u3001",
                "\u6c14\u3001\u4f53\u529b\uff0c\u5168\u52a0\u6ee1\uff0c\u800c",
                "\u4e14\u8fd8\u80fd\u83b7\u5f9710\u79d2\u65e0\u654c\u72b6",
                "\u6001\u3002\u786e\u8ba4\u652f\u4ed8\u5c06\u4f1a\u67092", "\u6761\u77ed\u4fe1\u53d1\u51fa\u3002"};

        // -1: no payment in progress.
        paymentState = -1;
        ((Canvas) this).setFullScreenMode(true);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        // The thread runs run(), which drives every frame from here on.
        new Thread(this).start();
    }

    /**
     * True only on the frame a key in the mask goes down, because pressedKeys keeps just the bits
     * absent from prevKeys; holding the key does not report it again.
     */
    private static boolean isKeyHeld(int keyMask) {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return false;
        }
        if ((pressedKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs at the end of each play frame. While pendingSave is set it fills the whole screen with
     * the colour value payIndex, then clears the flag so this happens only once.
     */
    private static void applyPendingPayment() {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (pendingSave) {
            fillScreen(payIndex);
            pendingSave = false;
        }
    }

    /**
     * On the first frame it only sets introFrame, so the screen keeps its previous image. After
     * that it draws the prompt every frame until a soft key answers: left enables music, right
     * disables it. Both answers move to resource loading (screen 6) and reset introFrame for a
     * later visit.
     */
    private void updateSoundPrompt() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        switch (introFrame) {
            case 0:
                introFrame = 1;
                return;
            case 1:
                drawSky();
                screen.drawImage(splashImages[0], 80, 0, 20);
                screen.drawImage(splashImages[1], 120, 16, 17);
                drawCloudBackground();
                drawTextAt("是否开启音乐？", -1, 320 - fontHeight - 12, 16770143, 0);
                drawSoftKeys("是", "否");

                if ((pressedKeys & 0x8000) != 0) {
                    screenState = 6;
                    musicOn = true;
                    introFrame = 0;
                    return;
                }
                if ((pressedKeys & 0x10000) != 0) {
                    screenState = 6;
                    musicOn = false;
                    introFrame = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plays the title intro over 13 steps of animFrame, one step every third frame, then opens the
     * music prompt (screen 8). The ground strip cycles through three offsets, and the top picture
     * slides left into place.
     */
    private void updateIntroScene() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        fillScreen(0);
        drawSky();
        switch (animFrame) {
            case 0:
                screen.drawImage(splashImages[2], 0, 274, 20);
                break;
            case 1:
                screen.drawImage(splashImages[2], -80, 274, 20);
                screen.drawImage(splashImages[2], 160, 274, 20);
                screen.drawImage(splashImages[2], 160, 274, 20);
                break;
            case 2:
                screen.drawImage(splashImages[2], -160, 274, 20);
                screen.drawImage(splashImages[2], 80, 274, 20);
                // The top picture enters from x 240 and moves 16 pixels per step; animFrame 5
                // gives 240 - 3 * 16 = 192, and step 12 fixes it at 80, where the menus draw it.
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 3:
                screen.drawImage(splashImages[2], 0, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 4:
                screen.drawImage(splashImages[2], -80, 274, 20);
                screen.drawImage(splashImages[2], 160, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 5:
                screen.drawImage(splashImages[2], -160, 274, 20);
                screen.drawImage(splashImages[2], 80, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 6:
                screen.drawImage(splashImages[2], 0, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 7:
                screen.drawImage(splashImages[2], -80, 274, 20);
                screen.drawImage(splashImages[2], 160, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 8:
                screen.drawImage(splashImages[2], -160, 274, 20);
                screen.drawImage(splashImages[2], 80, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 9:
                screen.drawImage(splashImages[2], 0, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 10:
                screen.drawImage(splashImages[2], -80, 274, 20);
                screen.drawImage(splashImages[2], 160, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 11:
                screen.drawImage(splashImages[2], -160, 274, 20);
                screen.drawImage(splashImages[2], 80, 274, 20);
                screen.drawImage(splashImages[0], 240 - (animFrame - 2) * 16, 0, 20);
                break;
            case 12:
                screen.drawImage(splashImages[2], 0, 274, 20);
                screen.drawImage(splashImages[0], 80, 0, 20);
                break;
            default:
                break;
        }

        screen.drawImage(splashImages[1], 120, 16, 17);
        updateSnow();

        frameCounter++;

        // One animation step every third frame, so the intro lasts about 39 frames before
        // frameCounter and animFrame are reset for the next screen.
        if (frameCounter % 3 == 0) {
            animFrame++;

            if (animFrame > 12) {
                screenState = 8;
                frameCounter = 0;
                animFrame = 0;
            }
        }
    }

    /**
     * Play screen. A game over switches to the ending text (screen 16). A payment in progress and
     * dialogue both freeze the world and only draw it, with the payment overlay or the dialogue
     * box on top. Otherwise the world updates and is drawn each frame.
     */
    private void updateGame() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        if (gameOver) {
            screenState = 16;
            return;
        }
        if (purchasing) {
            drawScrollingMap(ActorManager.camX, ActorManager.camY);
            ActorManager.draw();
            drawHud();
            updatePaymentState();
            return;
        }
        if (bossFight) {
            drawScrollingMap(ActorManager.camX, ActorManager.camY);
            ActorManager.draw();
            drawHud();
            drawEventScene();
            drawKeyHelp();
            return;
        }
        // Left soft key opens the pause menu. frameCounter -1 makes updateGameOver redraw the
        // frozen scene once on its first frame.
        if (isKeyHeld(32768)) {
            screenState = 9;
            loadMenuActions(3, 1);
            frameCounter = -1;
            return;
        }
        world.update();
        drawScrollingMap(ActorManager.camX, ActorManager.camY);
        ActorManager.draw();
        drawHud();
        drawKeyHelp();
        applyPendingPayment();
    }

    /**
     * Payment screen (19). In state -1 the left soft key moves to sending (3) and the right soft
     * key returns to the main menu. The result states show their message for 20 frames; success
     * then starts the level (screen 2), while cancel and failure go back to waiting.
     */
    private void updatePayment() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        fillScreen(-1);
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/splash6.png");
            }
        } catch (Exception e) {
        }
        screen.drawImage(splashImage, 0, 0, 20);
        if (paymentState == -1) {
            drawSoftKeys("确定支付", "取消");
            if (!isKeyHeld(65536)) {
                if (isKeyHeld(32768)) {
                    if (soundMode == 0) {
                        paymentState = 3;
                    }
                    if (soundMode == 1) {
                        paymentState = 3;
                    }
                }
                return;
            }
            splashImage = null;
            System.gc();
            resetToMenu();
            paymentState = -1;
        } else {
            if (paymentState == 3) {
                // Black band around the vertical centre: the shift binds after the subtraction, so
                // with fontHeight 16 the top is (304 >> 1) - 4 = 148 and the height is 25.
                screen.setClip(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                drawTextAt("发送中...", -1, 320 - fontHeight >> 1, 0, 16777215);
                return;
            }
            if (paymentState == 0) {
                screen.setClip(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                drawTextAt("支付成功！", -1, 320 - fontHeight >> 1, 0, 16777215);
                if (waitFrames(20)) {
                    paymentState = -1;
                    splashImage = null;
                    System.gc();
                    screenState = 2;
                }
                return;
            }
            if (paymentState == 1) {
                screen.setClip(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                drawTextAt("支付已取消！", -1, 320 - fontHeight >> 1, 0, 16777215);
                if (waitFrames(20)) {
                    paymentState = -1;
                }
                return;
            }
            if (paymentState == 2) {
                screen.setClip(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (320 - fontHeight >> 1) - 4, 240, fontHeight + 1 + 8);
                drawTextAt("支付失败！", -1, 320 - fontHeight >> 1, 0, 16777215);
                if (waitFrames(20)) {
                    paymentState = -1;
                }
            }
        }
    }

    /**
     * True on the frame the left soft key (0x8000) goes down.
     */
    private static boolean isYesPressed() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        if ((pressedKeys & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True on the frame the right soft key (0x10000) goes down.
     */
    private static boolean isNoPressed() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return false;
        }
        if ((pressedKeys & 0x10000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True on the frame up or '2' goes down (mask 1028); updateSettingsPage uses it to page back.
     */
    private static boolean isFirePressed() {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return false;
        }
        if ((pressedKeys & 0x404) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shown only while keyHelpVisible, which showKeyHelp sets for an index ≥ 0. The icon bobs 3 px,
     * alternating every 3 frames.
     */
    private void drawKeyHelp() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        if (!keyHelpVisible) {
            return;
        }
        if (keyHelpFrame % 6 < 3) {
            screen.setClip(94, 9, 25, 27);
            screen.drawImage(keyHelpImage, 94, -6, 20);
            drawKeyIcon(99, 12, keyHelpIndex);
        } else {
            screen.setClip(94, 12, 25, 27);
            screen.drawImage(keyHelpImage, 69, -3, 20);
            drawKeyIcon(99, 15, keyHelpIndex);
        }
        keyHelpFrame++;
    }

    /**
     * Typewriter for one line: it draws the revealed prefix and returns true once the whole line
     * has shown, or on select when waitKey is set. On returning true it resets dialogLine for the
     * next line.
     */
    private boolean typeText(String text, int x, int y) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return false;
        }
        setClipRect(0, 0, 240, 320);
        screen.setFont(font);
        String shown = text.substring(0, dialogLine);
        screen.setColor(0);
        screen.drawString(shown, x, y, 20);

        // typeDelay is 0 on one frame and 1 on the next, so one character is added every second
        // frame.
        if (typeDelay++ > 0) {
            dialogLine++;
            typeDelay = 0;
        }

        // dialogLine is increased after the substring is taken, so the substring never runs past
        // the text; the line counts as done once dialogLine is one past its length.
        if (dialogLine <= text.length() && (!waitKey || !isKeyHeld(16416))) {
            return false;
        }
        dialogLine = 0;
        return true;
    }

    /**
     * Splits dialogText into screen-wide lines and shows at most two: the finished line above and
     * the line being typed below. It returns true on the frame all lines are finished and the last
     * two are drawn in full.
     */
    private boolean drawWrappedText(int x, int y) {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return false;
        }
        screen.setClip(0, 270, 240, 50);
        screen.setFont(font);
        screen.setColor(0);
        // Characters per line come from the width of one wide glyph. If that glyph is 12 pixels
        // wide, a line holds 20 characters, and a 45-character text gives 2 full lines plus a
        // 5-character tail, so three lines with idx ending at 2.
        int charsPerLine = 240 / font.stringWidth("进");
        int fullLines = dialogText.length() / charsPerLine;
        int tailLength = dialogText.length() % charsPerLine;
        String[] lines = new String[fullLines + (tailLength == 0 ? tailLength : 1)];
        int idx;
        for (idx = 0; idx < lines.length - ((tailLength == 0) ? tailLength : 1); idx++) {
            lines[idx] = dialogText.substring(idx * charsPerLine, charsPerLine + idx * charsPerLine);
        }
        if (tailLength != 0) {
            lines[idx] = dialogText.substring(idx * charsPerLine, tailLength + idx * charsPerLine);
        } else {
            // With no tail the loop leaves idx one past the last line, so it is stepped back to
            // keep idx as the last line's index.
            idx--;
        }
        setClipRect(0, 0, 240, 320);
        int start;
        // Window start: normally the line before the one being typed. Once everything is typed
        // (textScroll == idx + 1) it is the second-to-last line, so the final two lines stay on
        // screen.
        if (textScroll > 0) {
            if (textScroll == idx + 1) {
                start = idx - 1;
            } else {
                start = textScroll - 1;
            }
        } else {
            start = 0;
        }
        if (start < 0) {
            start = 0;
        }
        int drawn = 0;
        // Lines before textScroll are drawn in full, stacked from y; the line at textScroll is
        // typed on the first row while it is the only line and on the second row afterwards.
        // Reaching the last line in full ends the text.
        while (start <= idx && start <= textScroll) {
            if (start < textScroll) {
                screen.drawString(lines[start], x, (y + (drawn * fontHeight)), 20);
                drawn++;
                if (start == idx) {
                    return true;
                }
            } else if (typeText(lines[start], x, (y + ((textScroll == 0) ? 0 : 1) * fontHeight))) {
                textScroll++;
            }
            start++;
        }
        return false;
    }

    /**
     * Sends the game through the resource-loading screen (6), which ends by returning to the main
     * menu. The intermediate screenState 5 is overwritten before any frame sees it.
     */
    private static void openMainMenu() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        setInputDelay(10);
        screenState = 5;
        loadMenuActions(0, 1);
        screenState = 6;
        loadProgress = 0;
        frameCounter = 0;
    }

    /**
     * Reads two bytes as a big-endian value from 0 to 65535. At end of stream each read gives -1,
     * which the masks turn into 255.
     */
    public static int readUnsignedShort(InputStream stream)
            throws Exception {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return 0;
        }
        return (stream.read() & 255) << 8 | stream.read() & 255;
    }

    /**
     * Copies exactly count values returned by read() into buffer from offset and returns count; if
     * an exception is thrown it returns -1 with the buffer partly filled.
     */
    public static int readFully(InputStream stream, byte[] buffer, int offset, int count) {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return 0;
        }
        try {
            for (int n = 0; n < count; n++) {
                buffer[offset + n] = (byte) stream.read();
            }
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Shown when a new game is chosen while a save exists. The left soft key deletes the "wusong"
     * record store, resets the game state and starts the prologue (screen 10); the right soft key
     * returns to the main menu.
     */
    private void updateNewGameConfirm() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        fillScreen(0);
        screen.setColor(16777215);
        screen.setFont(font);
        screen.drawString("开始新的游戏将会清空", 120, 2, 17);
        screen.drawString("以前的游戏记录，包括", 120, 22, 17);
        screen.drawString("关卡和道具。是否开始", 120, 42, 17);
        screen.drawString("新的游戏？", 120, 62, 17);
        drawSoftKeys("是", "否");

        if (isKeyHeld(32768)) {
            try {
                RecordStore.deleteRecordStore("wusong");
            } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            } catch (RecordStoreException recordStoreException) {
            }
            resetGame();
            screenState = 10;
            return;
        }
        if ((pressedKeys & 0x10000) != 0) {
            screenState = 5;
            return;
        }
    }

    /**
     * Drops references to every level and menu image so they can be collected before the next set
     * is loaded. Callers must reload whatever they draw next, as resetToMenu and startLevel do.
     */
    private void releaseImages() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        heroImage = null;
        eatImage = null;
        coolImage = null;
        cool2Image = null;
        levelTiles[0] = null;
        levelTiles[1] = null;
        attackImage = null;
        attackImage2 = null;
        shopBackground = null;
        diciImage = null;
        jiguanImage = null;
        ceoImage = null;
        cikeImage = null;
        floorImage = null;
        bossImage = null;
        shopItems = null;
        boss2Image = null;
        shitouImage = null;
        enemy2Image = null;
        greatImage = null;
        enemy1Image = null;
        enemy4Image = null;
        panjilianImage = null;
        tileImage = null;
        splashImages[0] = null;
        splashImages[1] = null;
        splashImages[2] = null;
        splashImages[3] = null;
        splashImage = null;
        dialogBox = null;
        dialogHead = null;
        keyHelpImage = null;
        chaguanImage = null;
        numberImage = null;
        System.gc();
    }

    /**
     * Level-select screen (22). It draws three rows of digits from numberImage for six entries,
     * lighting those up to unlockedLevels, plus a cursor above and below the chosen entry. Up or
     * left and down or right move the cursor with wrap-around, and confirm converts the entry to a
     * level and starts it.
     */
    private void updateLevelSelect() {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        setClipRect(0, 0, 240, 320);
        drawSky();
        screen.drawImage(splashImages[0], 80, 0, 20);
        screen.drawImage(splashImages[1], 120, 16, 17);
        drawCloudBackground();
        // The cursor sprite is 9 pixels wide; shifting the sheet by animFrame * 9 inside a 9-by-9
        // clip shows frame 0, 1 or 2, and each entry is 23 pixels apart.
        setClipRect(62 + selectedLevel * 23, 125, 9, 9);
        screen.drawImage(splashImages[3], 62 - animFrame * 9 + selectedLevel * 23, 47, 20);
        setClipRect(62 + selectedLevel * 23, 220, 9, 9);
        screen.drawImage(splashImages[3], 62 - animFrame * 9 + selectedLevel * 23, 142, 20);

        frameCounter++;

        if (frameCounter % 3 == 0) {
            animFrame++;

            if (animFrame > 2) {
                animFrame = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            setClipRect(56 + i * 23, 140, 19, 14);
            // An entry at or below unlockedLevels is drawn from the image row 14 pixels higher,
            // which gives the lit version of the digit.
            screen.drawImage(numberImage, 56 + i * 23, 140 - ((i <= unlockedLevels) ? 14 : 0), 20);
            setClipRect(56 + i * 23, 167, 19, 14);
            screen.drawImage(numberImage, 56 - (i + 1) * 19 + i * 23, 167 - ((i <= unlockedLevels) ? 14 : 0), 20);
            setClipRect(56 + i * 23, 194, 19, 14);
            screen.drawImage(numberImage, -116 + i * 23, 194 - ((i <= unlockedLevels) ? 14 : 0), 20);
        }

        drawSoftKeys("确定", null);

        // 5140 covers up, left, '2' and '4'. The cursor only ranges over entries 0 to
        // unlockedLevels, wrapping at both ends.
        if (isKeyHeld(5140)) {
            selectedLevel--;
            if (selectedLevel < 0) {
                selectedLevel = unlockedLevels;
            }
            return;
        }
        if (isKeyHeld(10560)) {
            selectedLevel++;
            if (selectedLevel > unlockedLevels) {
                selectedLevel = 0;
            }
            return;
        }
        if (isKeyHeld(49184)) {
            // Confirm turns the entry into a level index before startLevel runs; for example,
            // entry 2 becomes level 3.
            selectedLevel = menuLevels[selectedLevel];
            screenState = 2;
        }
    }

    /**
     * Counts calls and returns true on every frames-th call, resetting the counter; for example,
     * waitFrames(20) is true on the 20th call, then again 20 calls later.
     */
    private boolean waitFrames(int frames) {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return false;
        }
        waitTicks++;

        if (waitTicks >= frames) {
            waitTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Loads menu row index with the cursor on entry 1, then puts the main-menu state on entry 5
     * and sets frameCounter to 1.
     */
    private static void enterStage(int index) {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        loadMenuActions(index, 1);
        screenState = 5;
        menuSelection = 5;
        frameCounter = 1;
    }

    /**
     * Paints the whole 240-by-320 screen; a colour of -1 paints white, because setColor ignores
     * the high byte.
     */
    public static void fillScreen(int color) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        screen.setClip(0, 0, 240, 320);
        screen.setColor(color);
        screen.fillRect(0, 0, 240, 320);
    }

    private static final void setClipRect(int x, int y, int w, int h) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        screen.setClip(x, y, w, h);
    }

    /**
     * Loads one title image into splashImages, returning false and leaving the slot unchanged if
     * loading fails.
     */
    private static boolean loadSplashImage(int index, String path) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        try {
            splashImages[index] = Image.createImage(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Level loader (screen 2), spread over several frames by loadStep. Step 0 saves progress,
     * picks the story start, loads the level script and shows a loading message. Step 1 frees all
     * images and loads this level's images, tilesets and map. Step 7 draws the first view while
     * black columns shrink away, and step 8 switches to play (screen 7).
     */
    private void startLevel() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        // Music stops, and control, camera and dialogue flags return to their start values before
        // anything is loaded.
        stopPlayers();
        controlledSlot = 0;
        inGame = true;
        dead = false;
        skipRender = false;
        cameraSlot = controlledSlot;
        eventFlag = false;
        selectedItem = -1;
        showKeyHelp(-1);
        ActorManager.shake(0);

        if (loadStep == 0) {
            saveProgress();

            // Story start per level: storyIndex picks the scene in sceneEnds and storyStep its
            // first line pair. Levels that set bossFight open with that scene's dialogue; levels
            // not listed keep the story position the previous level left.
            if (selectedLevel == 0) {
                storyIndex = 0;
                storyStep = 0;
                bossFight = true;
            } else if (selectedLevel == 2) {
                storyIndex = 9;
                storyStep = 110;
            } else if (selectedLevel == 4) {
                storyIndex = 12;
                storyStep = 162;
            } else if (selectedLevel == 5) {
                storyIndex = 14;
                storyStep = 202;
                bossFight = true;
            } else if (selectedLevel == 6) {
                storyIndex = 17;
                storyStep = 286;
            } else if (selectedLevel == 7) {
                storyIndex = 18;
                storyStep = 300;
                bossFight = true;
            } else if (selectedLevel == 8) {
                storyIndex = 19;
                storyStep = 304;
                bossFight = true;
            } else if (selectedLevel == 9) {
                storyIndex = 22;
                storyStep = 310;
                bossFight = true;
            } else if (selectedLevel == 11) {
                storyIndex = 23;
                storyStep = 326;
            }

            menuScrollPos = 0;

            // Each level has its own script resource, for example "/script4.bin" for level 4.
            loadScript("/script" + selectedLevel + ".bin");

            ActorManager.load(scriptData, scriptData.length);

            ActorManager.saveState(false);
            if (frameCounter == 0) {
                redrawAll = true;
                frameCounter = 1;
            }
            loadStep = 1;
            // 17 makes the first updateTransition frame draw 16-pixel columns, which cover the
            // whole width.
            transitionWidth = 17;
            fillScreen(0);
            drawTextAt("装载中......", -1, 275, 16777215, 0);
        } else {
            // This step does all the heavy loading in one frame while the loading message stays on
            // screen.
            if (loadStep == 1) {
                controlledSlot = 0;
                redrawAll = true;
                ActorManager.camX = 0;
                ActorManager.camY = 0;
                eventFlag = false;
                releaseImages();

                loadLevelImages(selectedLevel);

                try {
                    // Tileset file names use levelImageIndex plus one; a missing tileset leaves
                    // tileCols from the previous level.
                    levelTiles[0] = Image.createImage("/level" + (levelImageIndex[selectedLevel] + 1) + "_tile.png");
                    levelTiles[1] = Image.createImage("/level" + (levelImageIndex[selectedLevel] + 1) + "_0_tile.png");
                    tileCols[0] = levelTiles[0].getWidth() / tileWidth;
                    tileCols[1] = levelTiles[1].getWidth() / tileWidth;
                } catch (IOException iOException) {
                }

                // Loading the map also replaces tileWidth and tileHeight with the values from the
                // map header.
                loadMap("/p" + selectedLevel + ".bin");
                ActorManager.clear();
                world.reset();
                loadStep = 7;
            }
            if (loadStep == 7) {
                drawScrollingMap(ActorManager.camX, ActorManager.camY);
                ActorManager.draw();
                drawStatusBar();

                // Shrinks the black columns each frame; once they reach below 0, updateTransition
                // sets loadStep to 8.
                updateTransition(15, 2);
            } else if (loadStep == 8) {
                loadStep = 0;
                frameCounter = 0;
                screenState = 7;
            } else {
                loadStep++;
            }
        }
    }

    /**
     * Combines two bytes as an unsigned big-endian value. For bytes 0x12 and 0xF0 (-16), the high
     * part gives 4608, adding -16 gives 4592, and the correction for the negative low byte adds
     * 256, giving 4848 = 0x12F0.
     */
    static final int readShortBE(byte[] buffer, int pos) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return 0;
        }
        int hi;
        if ((hi = buffer[pos++]) < 0) {
            hi += 256;
        }
        int value = (hi << 8) + buffer[pos];
        if (buffer[pos] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Runs a chosen menu code (low 16 bits of action) for the current screen. Pause (screen 9)
     * resumes, leaves to the main menu, toggles music, opens help or quits; screen 5 handles a
     * different set of codes.
     */
    private void handleMenuAction(int action) {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        switch (screenState) {
            case 5: {
                int item;
                switch (item = action & 0xFFFF) {
                    case 1:
                        resetGame();
                        screenState = 2;
                        return;
                    case 2:
                    case 3:
                    case 4:
                        selectMenuItem(item);
                        return;
                    case 5:
                        screenState = 0;
                        return;
                    case 27:
                        enterStage(0);
                        return;
                    case 30:
                        break;
                    case 33:
                    case 34:
                        // Both codes leave music on and set the label to match.
                        musicOn = true;
                        soundLabel = musicOn ? "开启" : "关闭";
                        break;
                    default:
                        return;
                }
                openMainMenu();
                return;
            }
            case 9:
                switch (action & 0xFFFF) {
                    case 1:
                    case 36:
                        screenState = 7;
                        menuScroll = 0;
                        return;
                    case 2:
                        resetToMenu();
                        menuScroll = 0;
                        return;
                    case 3:
                        // Toggling also rewrites the label so the pause menu shows the new setting
                        // at once.
                        musicOn = !musicOn;
                        soundLabel = musicOn ? "开启" : "关闭";
                        return;
                    case 4:
                        screenState = 11;
                        pageType = 3;
                        return;
                    case 5:
                        screenState = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Draws the ground strip in one of three offsets, moving on every third call, then runs the
     * snow particles.
     */
    private void drawCloudBackground() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        switch (cloudPhase) {
            case 0:
                screen.drawImage(splashImages[2], 0, 274, 20);
                break;
            case 1:
                screen.drawImage(splashImages[2], -80, 274, 20);
                screen.drawImage(splashImages[2], 160, 274, 20);
                break;
            case 2:
                screen.drawImage(splashImages[2], -160, 274, 20);
                screen.drawImage(splashImages[2], 80, 274, 20);
                break;
            default:
                break;
        }

        if (tick++ % 3 == 0) {
            cloudPhase++;

            if (cloudPhase > 2) {
                cloudPhase = 0;
            }
        }
        updateSnow();
    }

    /**
     * Switches to the death screen; frameCounter -1 makes updateGameOver draw the scene and the
     * failure message once before waiting for a choice.
     */
    public static void showDeathScreen() {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        frameCounter = -1;
        dead = true;
        screenState = 9;
    }

    /**
     * Returns the next byte, or -1 at end of stream or on an exception.
     */
    static int readByteSafe(InputStream stream) {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return 0;
        }
        try {
            return stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Opens a settings page: menu items 3, 4 and 5 become pageType 2 (sound), 3 (help) and 4
     * (about), and frameCounter 0 makes the page clear before drawing.
     */
    private static void selectMenuItem(int item) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        frameCounter = 0;
        pageType = (byte) (item - 1);
        screenState = 11;
    }

    /**
     * Each negative code returns its own bit plus the bit of the digit key that doubles for it.
     * For example, -3 gives 4112 = 4096 | 16, and 16 is what '4' (code 52) returns. Masks
     * elsewhere combine these bits: 5140 matches -1, -3, '2' or '4'; 10560 matches -2, -4, '6' or
     * '8'; 49184 matches -6, -5 or '5'. The screens label -6 (32768) at the bottom left and -7
     * (65536) at the bottom right.
     */
    private static int mapKeyCode(int keyCode) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return 0;
        }
        switch (keyCode) {
            case -1:
                return 1028;
            case -2:
                return 2304;
            case -3:
                return 4112;
            case -4:
                return 8256;
            case -5:
                return 16416;
            case -6:
                return 32768;
            case -7:
                return 65536;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 262144;
            case KEY_POUND:
                return 524288;
        }
        return 0;
    }

    /**
     * Maps the flag bits to a DirectGraphics manipulation: 0x40 alone is FLIP_HORIZONTAL, 0x80
     * alone is FLIP_VERTICAL, and both together are ROTATE_180. Because the whole tileset image is
     * transformed, the tile's source cell moves to the mirrored spot. For example, image width 160
     * and offsetX 16 give 160 - 16 - 16 = 128.
     */
    private int computeRotation(int flags, int width, int height) {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return 0;
        }
        int rotation = 0;
        if ((flags & 0x40) != 0) {
            if ((flags & 0x80) != 0) {
                rotation = DirectGraphics.ROTATE_180;
                offsetX = width - offsetX - tileWidth;
                offsetY = height - offsetY - tileHeight;
            } else {
                rotation = DirectGraphics.FLIP_HORIZONTAL;
                offsetX = width - offsetX - tileWidth;
            }
        } else if ((flags & 0x80) != 0) {
            rotation = DirectGraphics.FLIP_VERTICAL;
            offsetY = height - offsetY - tileHeight;
        }
        return rotation;
    }

    /**
     * Byte offset of a cell in one layer, or -1 outside the map. The shift binds after the
     * addition, so with width 100, column 3 and row 2 the result is (200 + 3) << 1 = 406.
     */
    private static int tileIndexAt(int col, int row) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return 0;
        }
        if (col < 0 || col >= mapWidths[0] || row < 0 || row >= mapHeights[0]) {
            return -1;
        }
        return row * mapWidths[0] + col << 1;
    }

    /**
     * Collision type of a cell. Columns off either side and rows above the top count as type 3.
     * Otherwise bits 1 to 5 of the cell's first byte give the type, with 2 remapped to 1 and 1 to
     * 3; for example a byte of 0x05 gives (0x05 & 0x3E) >> 1 = 2, which is returned as 1.
     */
    public static byte tileTypeAt(int col, int row) {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return 0;
        }
        if (col < 0 || col >= mapWidths[0] || row < 0) {
            return 3;
        }
        byte type = (byte) ((mapTiles[0][(row * mapWidths[0] + col) * 2] & 0x3E) >> 1);

        if (type == 2) {
            type = 1;
        } else if (type == 1) {
            type = 3;
        }
        return type;
    }

    /**
     * Called when the canvas leaves the screen: music stops and the game loop pauses until
     * showNotify.
     */
    protected final void hideNotify() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        stopPlayers();
        hidden = true;
        paused = true;
    }

    /**
     * Installs menu row index and counts its selectable entries. If the starting selection lands
     * on a skipped entry it moves forward with wrap-around, which only runs when at least one
     * entry is selectable, so it always stops. Any earlier choice is cleared.
     */
    private static void loadMenuActions(int index, int selection) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        menuSelection = selection;
        menuActions = menuActionTable[index];
        menuCount = 0;

        for (int i = 1; i <= menuActions.length - 3; i++) {
            if ((menuActions[i] & 0x20000) == 0) {
                menuCount++;
            }
        }
        if (menuCount > 0) {
            // Skipped entries carry bit 0x20000; the selectable range is 1 to length-3, so the
            // cursor wraps back to 1.
            while ((menuActions[menuSelection] & 0x20000) != 0) {
                menuSelection++;

                if (menuSelection > menuActions.length - 3) {
                    menuSelection = 1;
                }
            }
        }

        pendingAction = 0;
        nextAction = -1;
    }

    /**
     * One frame roughly every 50 ms (about 20 per second), measured from the start of the repaint.
     * While paused the loop only yields. A clock that goes back also ends the wait. Leaving
     * the loop (screenState 0) stops audio and destroys the MIDlet.
     */
    private void runGameLoop() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        while (screenState != 0) {
            Thread.yield();
            if (paused) {
                continue;
            }
            // The input lock counts frames, not milliseconds, so setInputDelay(10) ignores presses
            // for about half a second.
            if (inputLockFrames > 0) {
                inputLockFrames--;
            }
            frameTime = System.currentTimeMillis();
            repaintCanvas();
            // While the canvas is hidden no frame pacing is done, and the loop only yields and
            // repaints.
            if (!hidden) {
                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - frameTime) < 50L && elapsed >= 0L);
            }
        }

        stopPlayers();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Runs one frame. It computes newly pressed keys, makes the frame's Graphics the shared
     * screen, dispatches on screenState, then applies releases that came in before any frame saw
     * the press. An exception in a screen is printed and the rest of that frame is skipped.
     */
    private void paintFrame(Graphics graphics) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        // Edge detection: a key held across frames appears in pressedKeys only on its first frame.
        // For example, prevKeys 0 and keys 32 give 32, and on the next frame, with prevKeys 32,
        // the result is 0.
        pressedKeys = ~prevKeys & keys;
        prevKeys = keys;
        // screen and directGraphics are valid only during this paint, and screen is set back to
        // null after the frame.
        screen = graphics;
        directGraphics = DirectUtils.getDirectGraphics(screen);

        setClipRect(0, 0, 240, 320);
        try {
            switch (screenState) {
                case 1:
                    drawSplashLogo();
                    break;
                case 2:
                    startLevel();
                    break;
                case 3:
                    updateFadeIn();
                    break;
                case 4:
                    updateIntroScene();
                    break;
                case 5:
                    updateMainMenu();
                    break;
                case 6:
                    updateLoading();
                    break;
                case 7:
                    updateGame();
                    break;
                case 8:
                    updateSoundPrompt();
                    break;
                case 9:
                    updateGameOver();
                    break;
                case 10:
                    drawStory(prologueLines);
                    break;
                case 11:
                    updateSettingsPage();
                    break;
                case 12:
                    drawStory(dialogTwo);
                    break;
                case 13:
                    drawStory(dialogThree);
                    break;
                case 16:
                    drawStory(endingLines);
                    break;
                case 17:
                    drawShop();
                    break;
                case 18:
                    updateNewGameConfirm();
                    break;
                case 19:
                    updatePayment();
                    break;
                case 22:
                    updateLevelSelect();
                    break;
                default:
                    break;
            }

            // A press and release that both arrived between frames still counted once above; keys
            // is cleared only now, after that frame has seen it.
            if (releasedKeys != 0) {
                keys = 0;
            }
            releasedKeys = 0;
            screen = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shows the first logo for two repaints 300 ms apart, then the second logo for two repaints
     * 200 ms apart. The main loop keeps repainting the second logo until its countdown moves on.
     */
    private void showLogos() {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        screenState = 1;
        blinkFrame = -8;
        mode = 1;
        waitMillis(1, 300);
        mode = 2;
        waitMillis(1, 200);
    }

    /**
     * Settings pages (screen 11). The right soft key returns to the main menu, or to the pause
     * menu when in a game. On the sound page, confirm toggles music; on help and about, up pages
     * back and down, select or the left soft key page forward. The page is cleared on frame 0 and
     * drawn once on frame 1; any input sets frameCounter back to 0 to redraw it.
     */
    private void updateSettingsPage() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        if ((pressedKeys & 0x10000) != 0) {
            if (!inGame) {
                screenState = 5;
            } else {
                frameCounter = -1;
                screenState = 9;
            }

            scrollDir = -1;
            helpPage = 0;
            menuScrollPos = 0;
            return;
        }
        if (pageType != 3 && pageType != 4) {
            if (pageType == 2 && isKeyHeld(49184)) {
                musicOn = !musicOn;
                frameCounter = 0;
            }
        } else if (isFirePressed()) {
            scrollDir = 2;
            frameCounter = 0;
        } else if (isKeyHeld(51488)) {
            scrollDir = 1;
            frameCounter = 0;
        }

        if (frameCounter == 0) {
            screen.setColor(0);
            screen.setClip(0, 0, 240, 320);
            screen.fillRect(0, 0, 240, 320);
        } else if (frameCounter == 1) {
            if (pageType == 4) {
                menuPages = 2;
                drawScrollingText("应用名称：^武松^运行商：^示例运营商^版权:^示例开发商^客服信息：^电话：^000-0000000^邮箱：^service@support.example", 16770143);
                drawTextAt((helpPage + 1) + "/" + menuPages, -1, 320 - fontHeight, 0, 16777215);
            } else if (pageType == 3) {
                menuPages = 3;
                drawScrollingText("操作说明：^左软键:确定^右软键:返回^方向键左/数字键4:^向左移动^方向键右/数字键6:^向右移动^方向键上/数字键2:^跳跃^（跳起后再按可二段跳）^中间键及数字键5:^攻击^（如果连续攻击会消耗^体力值，屏幕左上角蓝^色条为人物的体力值，^体力低时将无法连续攻^击。站着不动可慢慢恢^复。）^*号键:^切换武功^#号键:^飞刀技能。^游戏中按按键提示操作^可出现特殊技能", 16770143);
                drawTextAt((helpPage + 1) + "/" + menuPages, -1, 320 - fontHeight, 0, 16777215);
            } else if (pageType == 2) {
                soundLabel = musicOn ? "音乐:开启" : "音乐:关闭";
                drawScrollingText(soundLabel, 16770143);
            }
            // The "next page" key label is offered only before the last page.
            if ((pageType == 3 || pageType == 4) && helpPage < menuPages - 1) {
                drawSoftKeys("下一页", (String) null);
            }
            drawSoftKeys((String) null, "返回");
        }
        frameCounter++;
    }

    /**
     * Logo screen (1): a white screen with the current logo centred at (120, 160), anchor 3 being
     * horizontal and vertical centre. The second logo also runs the countdown to the fade-in.
     */
    private void drawSplashLogo() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        screen.setColor(-1);
        screen.fillRect(0, 0, 240, 320);
        if (mode == 2) {
            if (redImage != null) {
                screen.drawImage(redImage, 120, 160, 3);
            }
            updateCountdown();
            return;
        }
        if (boxImage != null) {
            screen.drawImage(boxImage, 120, 160, 3);
        }
    }

    /**
     * Resource loading (screen 6), one step per frame. Step 1 frees the logo images, step 2
     * creates the world, step 13 reads sprite animations, step 14 builds the back buffer, and step
     * 16 returns to the main menu. The bottom line shows progress as 240 * loadProgress / 16, so
     * step 8 fills 120 pixels.
     */
    private void updateLoading() {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        drawLoadingBar();
        drawCloudBackground();
        drawTextAt("装载中......", -1, 275, 16777215, 0);
        int barWidth = 240 * loadProgress / 16;
        screen.setColor(16711680);
        screen.drawLine(0, 319, 240, 319);
        screen.setColor(16777215);
        screen.drawLine(0, 319, barWidth, 319);

        if (loadProgress != 0) {
            if (loadProgress == 1) {
                releaseSplashImages();
            } else if (loadProgress == 2) {
                world = new ActorManager();
            } else if (loadProgress < 3 || loadProgress > 12) {
                if (loadProgress >= 13 && loadProgress <= 14) {
                    if (loadProgress == 13) {
                        loadScriptIndex();
                    } else {
                        // Screen size plus two tiles, masked down to a multiple of the tile size,
                        // which works for power-of-two tile sizes; with 16 the sizes are 272 by
                        // 336. The tile size in use at this point is the default, since no map has
                        // been loaded yet.
                        bufferWidth = 240 + tileWidth * 2 & (tileWidth - 1 ^ 0xFFFFFFFF);
                        bufferHeight = 304 + tileHeight * 2 & (tileHeight - 1 ^ 0xFFFFFFFF);
                        bufferImage = Image.createImage(bufferWidth, bufferHeight);
                        bufferGraphics = bufferImage.getGraphics();
                        backDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                    }
                } else if (loadProgress != 15) {
                    frameCounter = 1;
                    resetToMenu();
                    return;
                }
            }
        }
        loadProgress++;
    }

    /**
     * Main menu (screen 5). Six rows are cut from the menu sheet, each 13 pixels tall and 21
     * pixels apart, with animated cursors on both sides of the chosen row. Movement wraps between
     * 1 and 6, and confirm starts, continues, opens a settings page or quits.
     */
    private void updateMainMenu() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        setClipRect(0, 0, 240, 320);
        drawSky();
        screen.drawImage(splashImages[0], 80, 0, 20);
        screen.drawImage(splashImages[1], 120, 16, 17);
        drawCloudBackground();

        for (int i = 0; i < 6; i++) {
            setClipRect(0, 120 + i * 21, 240, 13);
            // Row i is clipped to its own 13-pixel band and the sheet is shifted up by i * 13, so
            // each band shows the sheet's i-th label.
            screen.drawImage(splashImages[3], 120, 120 + i * 21 - i * 13, 17);
        }
        setClipRect(83, 123 + (menuSelection - 1) * 21, 9, 9);
        screen.drawImage(splashImages[3], 83 - animFrame * 9, 45 + (menuSelection - 1) * 21, 20);
        setClipRect(150, 123 + (menuSelection - 1) * 21, 9, 9);
        screen.drawImage(splashImages[3], 150 - animFrame * 9, 45 + (menuSelection - 1) * 21, 20);

        frameCounter++;

        if (frameCounter % 3 == 0) {
            animFrame++;

            if (animFrame > 2) {
                animFrame = 0;
            }
        }

        if (isKeyHeld(5140)) {
            menuSelection--;
            if (menuSelection < 1) {
                menuSelection = 6;
            }
            return;
        }
        if (isKeyHeld(10560)) {
            menuSelection++;
            if (menuSelection > 6) {
                menuSelection = 1;
            }
            return;
        }
        if (isKeyHeld(49184)) {
            switch (menuSelection) {
                case 1:
                    // A new game first clears state. If a save loads, the player is asked before
                    // it is deleted (screen 18); otherwise the prologue starts (screen 10).
                    resetGame();
                    if (loadSave()) {
                        screenState = 18;
                        break;
                    }
                    screenState = 10;
                    break;
                case 2:
                    // Continue works only when a save can be loaded, in which case it opens level
                    // select; otherwise nothing happens.
                    resetGame();
                    if (loadSave()) {
                        screenState = 22;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    selectMenuItem(menuSelection);
                    break;
                case 6:
                    // screenState 0 ends runGameLoop, which stops music and destroys the MIDlet.
                    screenState = 0;
                    break;
                default:
                    break;
            }
            frameCounter = 0;
            animFrame = 0;
        }
    }

    /**
     * Pause and death screen (9). It first redraws the frozen scene once, when frameCounter goes
     * from -1 to 0. Pause then opens a menu band, lets the player choose, and closes the band
     * before running the choice. Death offers retry on the right soft key and leaving on the left.
     */
    private void updateGameOver() {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        frameCounter++;
        soundLabel = musicOn ? "：开启" : "：关闭";

        if (frameCounter == 0) {
            setClipRect(0, 0, 240, 320);
            screen.setColor(0);
            drawScrollingMap(ActorManager.camX, ActorManager.camY);
            if (!dead) {
                ActorManager.draw();
            }
            if (dead) {
                ActorManager.draw();
                drawTextAt("游戏失败", -1, 160, 0, 16777215);
            }
            drawHud();
            if (!dead) {
                drawSoftKeys("确认", (String) null);
            } else {
                drawSoftKeys("退出", "继续游戏");
            }
            frameCounter++;
        }
        if (!dead) {
            // The menu is clipped to a band 2 * menuScroll tall centred on y 160, and
            // drawTextOutlined keeps that clip. The band opens by 4 pixels per frame up to
            // fontHeight * 6 / 2, for example 48 pixels, or 12 frames, with fontHeight 16.
            setClipArea(screen, 0, 160 - menuScroll, 240, menuScroll << 1);
            drawMainMenu(120, 160);
            drawMenuHighlight(160);
            if (menuState == 0) {
                if (menuScroll < fontHeight * (menuLabels.length + 1) / 2) {
                    menuScroll += 4;
                    return;
                }
            } else if (menuState == 1 && menuScroll > 0) {
                // While closing, frameCounter -1 redraws the scene each frame to erase the
                // shrinking band.
                menuScroll -= 4;
                frameCounter = -1;
                return;
            }
            updateMenuSelection();
            // Resume, leave, help, quit and code 36 first close the menu; other codes such as the
            // sound toggle run at once.
            if (menuScroll != 0 && pendingAction > 0 && (nextAction == 1 || nextAction == 2 || nextAction == 4 || nextAction == 5 || nextAction == 36)) {
                menuState = 1;
                return;
            }
            if (pendingAction > 0) {
                handleMenuAction(nextAction);
                frameCounter = -1;
                pendingAction = 0;
                menuState = 0;
            }
            return;
        }
        // Retry: health and stamina return to their start values, saved progress is reloaded, and
        // the level restarts from the one levelMap gives for it.
        if (isNoPressed()) {
            loadStep = 0;
            playerHp = 100;
            maxHealth = 100;
            healthLevel = 6;
            staminaLevel = 50;
            loadSave();
            selectedLevel = levelMap[selectedLevel];
            screenState = 2;
            return;
        }
        if (isYesPressed()) {
            resetToMenu();
        }
    }

    /**
     * Reads the sprite animation table from "/a.bin": a count, then that many animations, each
     * read by SpriteAnimation.readFrames into ActorManager.slots. It returns 2 plus what each
     * readFrames returns, or 0 on an exception.
     */
    private int loadScriptIndex() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return 0;
        }
        try {
            InputStream resourceAsStream;
            int count = readUnsignedShort(resourceAsStream = getClass().getResourceAsStream("/a.bin"));
            int total = 2;
            ActorManager.slots = new SpriteAnimation[count];
            for (int index = 0; index < count; index++) {
                SpriteAnimation animation = new SpriteAnimation();
                ActorManager.slots[index] = animation;
                total += animation.readFrames(resourceAsStream);
            }
            resourceAsStream.close();
            return total;
        } catch (Exception e) {
            System.out.println("err");
            return 0;
        }
    }

    /**
     * Loads the images every level uses, then the extra ones for levelIndex. Each image loads only
     * when its field is null, and an exception stops the remaining loads without reporting.
     */
    private void loadLevelImages(int levelIndex) {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        try {
            if (heroImage == null) {
                heroImage = Image.createImage("/zhujiao.png");
            }
            if (attackImage == null) {
                attackImage = Image.createImage("/attackpro.png");
            }
            if (attackImage2 == null) {
                attackImage2 = Image.createImage("/attackpro2.png");
            }
            if (eatImage == null) {
                eatImage = Image.createImage("/eat.png");
            }
            if (dialogBox == null) {
                dialogBox = Image.createImage("/dalog.png");
            }
            if (dialogHead == null) {
                dialogHead = Image.createImage("/daloghead.png");
            }
            if (keyHelpImage == null) {
                keyHelpImage = Image.createImage("/keyhelp.png");
            }
            if (ceoImage == null) {
                ceoImage = Image.createImage("/ceo.png");
            }
            if (coolImage == null) {
                coolImage = Image.createImage("/cool.png");
            }
            if (cool2Image == null) {
                cool2Image = Image.createImage("/cool2.png");
            }
            switch (levelIndex) {
                case 0:
                    if (shitouImage == null) {
                        shitouImage = Image.createImage("/shitou.png");
                    }
                    if (enemy1Image == null) {
                        enemy1Image = Image.createImage("/enemy1.png");
                    }
                    if (chaguanImage == null) {
                        chaguanImage = Image.createImage("/chaguan.png");
                    }
                    return;
                case 1:
                    if (diciImage == null) {
                        diciImage = Image.createImage("/dici.png");
                    }
                    if (enemy2Image == null) {
                        enemy2Image = Image.createImage("/enemy2.png");
                    }
                    if (enemy1Image == null) {
                        enemy1Image = Image.createImage("/enemy1.png");
                    }
                    if (greatImage == null) {
                        greatImage = Image.createImage("/great.png");
                    }
                    return;
                case 2:
                    if (bossImage == null) {
                        bossImage = Image.createImage("/boss.png");
                    }
                    return;
                case 3:
                    if (enemy1Image == null) {
                        enemy1Image = Image.createImage("/enemy1.png");
                    }
                    if (shitouImage == null) {
                        shitouImage = Image.createImage("/shitou.png");
                    }
                    if (diciImage == null) {
                        diciImage = Image.createImage("/dici.png");
                    }
                    if (jiguanImage == null) {
                        jiguanImage = Image.createImage("/jiguan.png");
                    }
                    if (greatImage == null) {
                        greatImage = Image.createImage("/great.png");
                    }
                    if (enemy2Image == null) {
                        enemy2Image = Image.createImage("/enemy2.png");
                    }
                    if (floorImage == null) {
                        floorImage = Image.createImage("/diban.png");
                    }
                    return;
                case 4:
                    return;
                case 5:
                    if (panjilianImage == null) {
                        panjilianImage = Image.createImage("/panjilian.png");
                    }
                    return;
                case 6:
                    if (panjilianImage == null) {
                        panjilianImage = Image.createImage("/panjilian.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    return;
                case 7:
                    if (panjilianImage == null) {
                        panjilianImage = Image.createImage("/panjilian.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    return;
                case 8:
                    if (cikeImage == null) {
                        cikeImage = Image.createImage("/cike.png");
                    }
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    return;
                case 9:
                case 10:
                case 12:
                    if (cikeImage == null) {
                        cikeImage = Image.createImage("/cike.png");
                    }
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    return;
                case 11:
                    if (jiguanImage == null) {
                        jiguanImage = Image.createImage("/jiguan.png");
                    }
                    if (cikeImage == null) {
                        cikeImage = Image.createImage("/cike.png");
                    }
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    if (diciImage == null) {
                        diciImage = Image.createImage("/dici.png");
                    }
                    return;
                case 13:
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    return;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the logo and portrait images, any missing title images and both music tracks; an
     * exception stops the remaining loads without reporting.
     */
    private static void loadGlobalImages() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        try {
            boxImage = Image.createImage("/bbox.png");
            redImage = Image.createImage("/red.png");
            kingImage = Image.createImage("/king86.png");
            if (splashImages[0] == null) {
                loadSplashImage(0, "/splash.png");
            }
            if (splashImages[1] == null) {
                loadSplashImage(1, "/splash1.png");
            }
            if (splashImages[2] == null) {
                loadSplashImage(2, "/splash2.png");
            }
            if (splashImages[3] == null) {
                loadSplashImage(3, "/splash3.png");
            }
            loadMusic("/s.mid");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads a level script: a signed 16-bit length, then that many bytes into scriptData. On an
     * exception scriptData keeps whatever it held before.
     */
    private static void loadScript(String path) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        try {
            DataInputStream stream;
            short readShort;
            scriptData = new byte[readShort = (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readShort()];
            for (short index = 0; index < readShort; index++) {
                scriptData[index] = stream.readByte();
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads both music tracks, one after the other, from one resource. Each track takes
     * musicSizes[2t] bytes, gets the type from musicSizes[2t+1], and becomes a realized Player
     * over an in-memory stream.
     */
    private static void loadMusic(String path) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        try {
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            for (int track = 0; track < players.length; track++) {
                int size = musicSizes[track << 1];
                musicData[track] = new byte[size];
                resourceAsStream.read(musicData[track], 0, size);
                if (musicData[track] != null) {
                    soundStreams[track] = new ByteArrayInputStream(musicData[track]);
                    musicTypes[track] = (byte) musicSizes[track * 2 + 1];
                    players[track] = Manager.createPlayer(soundStreams[track], musicTypeNames[musicTypes[track]]);
                    players[track].realize();
                }
            }
            resourceAsStream.close();
            System.gc();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads a map with header width, height, tile width and tile height (unsigned 16-bit each),
     * then two layers of width * height * 2 bytes each. It returns header plus data bytes, or -1
     * on an exception. For example, a 60-by-20 map has 2400-byte layers and returns 8 + 4800 =
     * 4808.
     */
    private int loadMap(String path) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return 0;
        }
        int size = 0;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            mapTiles = new byte[1][];
            mapWidths = new int[1];
            mapHeights = new int[1];
            mapLayerBytes = new int[1];
            for (int layer = 0; layer < 1; layer++) {
                mapWidths[0] = readUnsignedShort(resourceAsStream);
                mapHeights[0] = readUnsignedShort(resourceAsStream);
                tileWidth = readUnsignedShort(resourceAsStream);
                tileHeight = readUnsignedShort(resourceAsStream);
                int layerBytes;
                int tileBytes = (layerBytes = mapHeights[0] * mapWidths[0] * 2) * 2;
                mapLayerBytes[0] = layerBytes;
                mapTiles[0] = new byte[tileBytes];
                size = 8 + readFully(resourceAsStream, mapTiles[0], 0, tileBytes);
            }
            resourceAsStream.close();
            return size;
        } catch (Exception e) {
            System.out.println("err");
            return -1;
        }
    }

    /**
     * True if any track's Player is in state 400, Player.STARTED.
     */
    private static boolean isAnyPlayerStarted() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return false;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == 400) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the pause-menu cursor and records a choice. With at least two selectable entries, up
     * or left and down or right step over skipped entries with wrap-around, and select, '5' or the
     * left soft key choose the entry. With fewer, no key is awaited: the row's last entry is
     * chosen at once, and with none it runs immediately.
     */
    private void updateMenuSelection() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        if (menuCount > 1) {
            if ((pressedKeys & 0x1414) != 0) {
                do {
                    menuSelection--;
                    if (menuSelection <= 0) {
                        menuSelection = menuActions.length - 3;
                    }
                } while ((menuActions[menuSelection] & 0x20000) != 0);
                frameCounter = 0;
            } else if ((pressedKeys & 0x2940) != 0) {
                do {
                    menuSelection++;
                    if (menuSelection > menuActions.length - 3) {
                        menuSelection = 1;
                    }
                } while ((menuActions[menuSelection] & 0x20000) != 0);
                frameCounter = 0;
            }
            if (((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x8000) != 0) && menuCount > 1) {
                nextAction = menuActions[menuSelection];
                pendingAction = 3;
            }
            return;
        }
        nextAction = menuActions[menuActions.length - 1];
        pendingAction = 3;
        if (menuCount == 0) {
            handleMenuAction(nextAction);
            return;
        }
    }

    /**
     * Replaces keys with the mapped mask, so only the latest key counts, unless input is locked.
     */
    public final void keyPressed(int keyCode) {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return;
        }
        if (inputLockFrames > 0) {
            return;
        }
        keys = mapKeyCode(keyCode);
    }

    /**
     * If a frame already saw this key, its bit is cleared now. Otherwise the release waits in
     * releasedKeys until the frame that sees the press has run, so a quick tap is never lost.
     */
    public final void keyReleased(int keyCode) {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        int mask = mapKeyCode(keyCode);
        if ((prevKeys & mask) != 0) {
            keys &= (mask ^ 0xFFFFFFFF);
            return;
        }
        releasedKeys |= mask;
    }

    /**
     * Repeats set the same mask again; since prevKeys already has it, no new press is reported.
     */
    public final void keyRepeated(int keyCode) {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        if (inputLockFrames > 0) {
            return;
        }
        keys = mapKeyCode(keyCode);
    }

    /**
     * Fade-in (screen 3): shows the portrait crop for (waitCounter + 1) / 2. For example,
     * waitCounter 5 gives crop 3, and from 15 on the final crop. At 24 it loads menu row 5, locks
     * input for 10 frames and starts the intro animation.
     */
    private void updateFadeIn() {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        drawLevelPortrait((waitCounter + 1) / 2);
        if (waitCounter >= 24) {
            loadMenuActions(5, 1);
            setInputDelay(10);
            screenState = 4;
            frameCounter = 0;
            animFrame = 0;
            splashFrame = 0;
        }
    }

    /**
     * Opens or creates the "wusong" store. Returns false if it has no records; otherwise it reads
     * record 1 in the order saveProgress writes it: unlocked levels, hp, health level, max health
     * and the save flag. Any exception closes the store if possible and returns false.
     */
    private boolean loadSave() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return false;
        }
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("wusong", true)).getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(stream);
            unlockedLevels = dataIn.readInt();
            playerHp = dataIn.readInt();
            healthLevel = dataIn.readByte();
            maxHealth = dataIn.readInt();
            hasSave = dataIn.readBoolean();
            dataIn.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    /**
     * Puts progress, health, stamina, story position and shop flags back to new-game values; the
     * images and screen stay as they are.
     */
    private void resetGame() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        selectedLevel = 0;
        unlockedLevels = 0;
        playerHp = 100;
        maxHealth = 100;
        healthLevel = 6;
        staminaLevel = 50;
        hasSave = false;
        purchased = false;
        purchasing = false;
        progress = 0;
        hasSave = false;
        loadStep = 0;
        scrollDir = -1;
        storyStep = 0;
        storyIndex = 0;
        bossFight = false;
        keyHelpVisible = false;
        keyHelpFrame = 0;
        keyHelpIndex = 0;
        weaponType = 0;
        autoPlay = false;
    }

    public final void paint(Graphics graphics) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        paintFrame(graphics);
    }

    /**
     * Starts a track only if music is on, the track number is not negative, the canvas is showing
     * and no track is already playing. Other players are stopped first, so at most one plays at a
     * time.
     */
    public static void playMusic(int track) {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        if (!musicOn || track < 0 || hidden) {
            return;
        }
        if (isAnyPlayerStarted()) {
            return;
        }
        stopPlayers();
        try {
            if (players[track] != null) {
                players[track].realize();
                players[track].prefetch();
                players[track].start();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Story text screen for screens 10, 12, 13 and 16, each with its own background. Black bars
     * grow for 30 frames, then the lines scroll up 3 pixels per frame until the last is well past
     * the top, then the bars shrink. The ending (16) returns to the menu; the others start the
     * level. The right soft key skips to the shrinking phase.
     */
    private void drawStory(String[] lines) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        screen.setColor(0);
        screen.setClip(0, 0, 240, 320);
        if (screenState == 12) {
            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash4.png");
                }
            } catch (Exception e) {
            }
            screen.drawImage(splashImage, 0, 0, 20);
        } else if (screenState == 16) {
            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash5.png");
                }
            } catch (Exception e) {
            }
            drawSky();
            screen.drawImage(splashImage, 0, 0, 20);
        } else {
            try {
                if (splashImages[0] == null) {
                    splashImages[0] = Image.createImage("/splash.png");
                }
            } catch (Exception e) {
            }
            drawSky();
            screen.drawImage(splashImages[0], 80, 0, 20);
        }
        if (introState == 0) {
            if (textTimer >= 30) {
                screen.setClip(0, 30, 240, 260);
                screen.setFont(font);
                screen.setColor(16777215);
                for (int i = 0; i < lines.length; i++) {
                    drawTextAt(lines[i], -1, 290 - scrollY + i * (fontHeight + 1), 16777215, 0);
                }
                scrollY += 3;
                // The scroll ends once scrollY passes the text height plus 260; for example, 20
                // lines with fontHeight 16 end after scrollY passes 21 * 16 + 260 = 596, which is
                // about 199 frames.
                if (scrollY > ((lines.length + 1) * fontHeight + 320) - 60) {
                    introState = 1;
                }
            } else {
                textTimer++;
            }
        } else if (textTimer > 0) {
            textTimer--;
        } else {
            // The story background is freed and music stops before leaving, so the next screen
            // loads what it needs.
            splashImages[0] = null;
            splashImage = null;
            System.gc();
            introState = 0;
            scrollY = 0;
            stopPlayers();
            if (screenState == 16) {
                resetToMenu();
            } else {
                screenState = 2;
            }
        }
        if ((pressedKeys & 0x10000) != 0) {
            introState = 1;
        }
        screen.setColor(0);
        screen.fillRect(0, 0, 240, textTimer);
        screen.fillRect(0, 320 - textTimer, 240, textTimer);
        drawSoftKeys(null, "跳过");
    }

    public static void clearDisplay() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Counts blinkFrame from -8 up to 20, 28 increments; on the following call it switches to the
     * fade-in and runs 41 repaints 50 ms apart, whose count drives updateFadeIn.
     */
    private void updateCountdown() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        if (blinkFrame <= 0) {
            blinkFrame++;
            return;
        }
        if (blinkFrame < 20) {
            blinkFrame++;
            return;
        }
        screenState = 3;
        waitMillis(40, 50);
    }

    /**
     * Frees the logo and portrait images once the fade-in is no longer needed.
     */
    private static void releaseSplashImages() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        redImage = null;
        boxImage = null;
        kingImage = null;
        System.gc();
    }

    /**
     * Draws the soft-key labels on the bottom line: the left one 3 pixels from the left edge, the
     * right one right-aligned 2 pixels from the right edge. A null label is skipped.
     */
    private static void drawSoftKeys(String left, String right) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        if (left != null) {
            drawTextAt(left, 3, 320 - fontHeight, 0, 16777215);
        }
        if (right != null) {
            drawTextAt(right, 240 - font.stringWidth(right) - 2, 320 - fontHeight, 0, 16777215);
        }
    }

    /**
     * Redraws the title art behind the loading screen while it is still loaded and splashFrame is
     * below 17.
     */
    private void drawLoadingBar() {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return;
        }
        if (splashFrame < 17 && splashImages[0] != null) {
            drawSky();
            screen.drawImage(splashImages[0], 80, 0, 20);
            screen.drawImage(splashImages[1], 120, 16, 17);
        }
    }

    /**
     * Draws the pause-menu labels as a list centred on centerY, starting 13 pixels higher, with
     * each label one font height below the last. With fontHeight 16 and centerY 160 the top is 160
     * - 40 - 13 = 107, so the first label sits at 123.
     */
    private static void drawMainMenu(int x, int centerY) {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        int y = centerY - menuLabels.length * fontHeight / 2;
        int index = 0;
        int line = 1;
        y -= 13;
        while (index < menuLabels.length) {
            String label = menuLabels[index];
            if (index == 2) {
                label = menuLabels[index] + soundLabel;
            }
            drawTextOutlined(label, x, y + line * fontHeight, 0, 16777215, 17);
            index++;
            line++;
        }
    }

    /**
     * Redraws the chosen label in the highlight colour at the same place drawMainMenu put it.
     * Skipped entries before the cursor are subtracted from the label index, and a row whose first
     * code is not 39 is drawn 10 pixels lower.
     */
    private static void drawMenuHighlight(int centerY) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        if (menuCount <= 0) {
            return;
        }
        int y = centerY - menuLabels.length * fontHeight / 2 - 13;
        if ((menuActions[0] & 0xFFFF) != 39) {
            y += 10;
        }
        int index = menuSelection - 1;
        for (int k = 0; k < menuSelection; k++) {
            if ((menuActions[k] & 0x20000) != 0) {
                index--;
            }
        }
        String label = menuLabels[index];
        if (index == 2) {
            label = menuLabels[index] + soundLabel;
        }
        drawTextOutlined(label, -1, y + index * fontHeight + fontHeight, 0, 6461906, 20);
    }

    /**
     * Draws the status bar and HUD: a health bar in one of two layouts chosen by weaponType, the
     * portrait frame, a stamina bar staminaLevel pixels wide, and the health-level bar from
     * healthBarWidths. The menu label is shown only in normal play.
     */
    private void drawHud() {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        if (skipRender) {
            return;
        }
        drawStatusBar();

        if (!bossFight && screenState == 7 && !purchasing) {
            drawSoftKeys("菜单", " ");
        }
        if (weaponType == 1) {
            screen.setClip(32, 13, 57, 27);
            screen.drawImage(cool2Image, 32, 13, 20);
            // Bar width is scaled by playerHp / maxHealth; for example, hp 80 of 100 gives 53 * 80
            // / 100 = 42 pixels.
            screen.setClip(36, 14, 53 * playerHp / maxHealth, 23);
            screen.drawImage(cool2Image, 32, -13, 20);
        } else {
            screen.setClip(32, 24, 55, 14);
            screen.drawImage(cool2Image, 32, -26, 20);
            screen.setClip(32, 25, 55 * playerHp / maxHealth, 14);
            screen.drawImage(cool2Image, 32, -39, 20);
        }
        screen.setClip(0, 0, 71, 56);
        screen.drawImage(coolImage, 0, 0, 20);
        screen.setColor(22747);
        screen.fillRect(1, 1, staminaLevel, 3);
        screen.setClip(5, 34, healthBarWidths[healthLevel], 15);
        screen.drawImage(cool2Image, 5, -42, 20);
    }

    /**
     * Draws map cells startCol..endCol by startRow..endRow into the back buffer. Positions wrap
     * modulo the buffer size, so column 20 with 16-pixel tiles lands at x 320 % 272 = 48. Each
     * cell is clipped to its own square, so drawing the whole tileset shows only the wanted tile.
     */
    private void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return;
        }
        DirectGraphics direct = backDirectGraphics;
        int rowY = startRow * tileHeight % bufferHeight;
        for (int ty = startRow; ty <= endRow; ty++) {
            int colX = startCol * tileWidth % bufferWidth;
            for (int tx = startCol; tx <= endCol; tx++) {
                int idx = tileIndexAt(tx, ty);
                graphics.setClip(colX, rowY, tileWidth, tileHeight);
                if (idx != -1) {
                    // Pass 0 draws the second layer (offset mapLayerBytes[0], tileset
                    // levelTiles[1], tileCols[1]). Pass 1 then draws the first layer over it
                    // (offset 0, levelTiles[0], tileCols[0]). Keep the offset, the image and the
                    // column count paired.
                    for (byte pass = 0; pass <= 1; pass++) {
                        int base = 0;
                        if (pass < 1) {
                            base = mapLayerBytes[0];
                        }
                        byte tile;
                        // A first byte of -1 (0xFF) marks an empty cell in that layer. Otherwise
                        // bit 0 is the tile number's ninth bit, bits 6 and 7 are flip flags, and
                        // the second byte holds the low 8 bits.
                        if ((tile = mapTiles[0][idx + base]) != -1) {
                            int cols = (pass == 1) ? tileCols[0] : tileCols[1];
                            int tileNum;
                            // Tile number to source cell: with a first byte of 0x01, a second byte
                            // of 0x05 and 10 tiles per row, the tile is 261, giving srcY 26 * 16 =
                            // 416 and srcX 1 * 16 = 16.
                            int srcY = (tileNum = (mapTiles[0][idx + base + 1] & 0xFF) + ((tile & 0x1) << 8)) / cols * tileHeight;
                            int srcX = tileNum % cols * tileWidth;

                            // computeRotation reads and mirrors these fields, so they must be set
                            // here, just before it runs.
                            offsetX = srcX;
                            offsetY = srcY;
                            if (pass > 0) {
                                if ((tile & 0xC0) == 0) {
                                    graphics.drawImage(levelTiles[0], colX - srcX, rowY - srcY, 20);
                                } else {
                                    int rot = computeRotation(tile, levelTiles[0].getWidth(), levelTiles[0].getHeight());
                                    direct.drawImage(levelTiles[0], colX - offsetX, rowY - offsetY, 20, rot);
                                }
                            } else if ((tile & 0xC0) == 0) {
                                graphics.drawImage(levelTiles[1], colX - srcX, rowY - srcY, 20);
                            } else {
                                int rot = computeRotation(tile, levelTiles[1].getWidth(), levelTiles[1].getHeight());
                                direct.drawImage(levelTiles[1], colX - offsetX, rowY - offsetY, 20, rot);
                            }
                        }
                    }
                }
                if ((colX += tileWidth) >= bufferWidth) {
                    colX -= bufferWidth;
                }
            }
            if ((rowY += tileHeight) >= bufferHeight) {
                rowY -= bufferHeight;
            }
        }
    }

    /**
     * Copies the back-buffer rectangle starting at (srcX, srcY) to (destX, destY) by clipping to
     * the destination and offsetting the whole buffer image.
     */
    private static void drawBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        screen.setClip(destX, destY, width, height);
        screen.clipRect(destX, destY, width, height);
        screen.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
    }

    /**
     * Brings the back buffer up to the camera's tile range and copies the 240-by-304 view to the
     * screen. When the camera crosses a tile edge, only the newly exposed columns or rows are
     * drawn, into the buffer slots of those that left the view. For example, camX moving from 15
     * to 17 changes col0 from 0 to 1 and draws just column 17, which wraps to buffer x 0.
     */
    private void drawScrollingMap(int camX, int camY) {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (skipRender) {
            fillScreen(0);
            return;
        }

        Graphics graphics = bufferGraphics;
        int col0;
        // The view spans 240 / 16 + 1 = 16 more columns and 304 / 16 + 1 = 20 more rows past the
        // first, which is 17 by 21 cells and fills the buffer exactly.
        int col1 = (col0 = camX / tileWidth) + 240 / tileWidth + 1;
        int row0;
        int row1 = (row0 = camY / tileHeight) + 304 / tileHeight + 1;

        if (redrawAll) {
            redrawAll = false;
            drawTiles(graphics, col0, row0, col1, row1);
            mapStartX = col0;
            mapEndX = col1;
            mapStartY = row0;
            mapEndY = row1;
        }

        if (mapStartX != col0) {
            int from;
            int to;
            if (mapStartX < col0) {
                from = mapEndX + 1;
                to = col1;
            } else {
                from = col0;
                to = mapStartX - 1;
            }
            drawTiles(graphics, from, row0, to, row1);
            mapStartX = col0;
            mapEndX = col1;
        }

        if (mapStartY != row0) {
            int from;
            int to;
            if (mapStartY < row0) {
                from = mapEndY + 1;
                to = row1;
            } else {
                from = row0;
                to = mapStartY - 1;
            }
            drawTiles(graphics, col0, from, col1, to);
            mapStartY = row0;
            mapEndY = row1;
        }
        // Example: camX 100 gives srcX 100 and endX 340 % 272 = 68, so the view splits into 172
        // pixels from buffer x 100 and 68 pixels from buffer x 0 placed at screen x 172.
        int srcX = camX % bufferWidth;
        int srcY = camY % bufferHeight;
        int endX = (camX + 240) % bufferWidth;
        int endY = (camY + 304) % bufferHeight;

        // The back buffer wraps around, so the visible area may come in up to four pieces.
        if (endX > srcX) {
            if (endY <= srcY) {
                drawBuffer(srcX, srcY, 240, 304 - endY, 0, 0);
                drawBuffer(srcX, 0, 240, endY, 0, 304 - endY);
            } else {
                drawBuffer(srcX, srcY, 240, 304, 0, 0);
            }
        } else if (endY > srcY) {
            drawBuffer(srcX, srcY, 240 - endX, 304, 0, 0);
            drawBuffer(0, srcY, endX, 304, 240 - endX, 0);
        } else {
            drawBuffer(srcX, srcY, 240 - endX, 304 - endY, 0, 0);
            drawBuffer(srcX, 0, 240 - endX, endY, 0, 304 - endY);
            drawBuffer(0, srcY, endX, 304 - endY, 240 - endX, 0);
            drawBuffer(0, 0, endX, endY, 240 - endX, 304 - endY);
        }
    }

    /**
     * Draws up to ten lines of '^'-separated text, starting at line menuScrollPos, first a grey
     * shadow offset by one pixel and then the text in color. A pending page request is applied
     * first; once the previous draw reached the end of the text, only a step back is taken.
     */
    private static void drawScrollingText(String text, int color) {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        int pos = 0;
        if (scrollDir == -1 || scrollBack) {
            if (scrollBack && menuScrollPos > 0 && scrollDir == 2 && helpPage > 0) {
                menuScrollPos -= 10;
                helpPage--;
                clearScroll();
            }
        } else {
            if (scrollDir == 1) {
                if (helpPage < menuPages - 1) {
                    helpPage++;
                    menuScrollPos += 10;
                }
            } else if (helpPage > 0) {
                helpPage--;
                menuScrollPos -= 10;
            }
            clearScroll();
        }
        // Lines above the top are skipped rather than drawn. For example, page 2 with fontHeight
        // 16 starts at y = 2 - 10 * 17 = -168, so the first ten lines are skipped and the loop
        // stops after ten more.
        int y = 2 - (menuScrollPos * (fontHeight + 1));
        scrollBack = false;
        while (y < 2 + (fontHeight + 1) * 10) {
            int indexOf;
            if ((indexOf = text.indexOf('^', pos)) == -1) {
                indexOf = text.length();
            }
            String line = text.substring(pos, indexOf);
            if (y >= 2) {
                drawTextAt(line, (240 - font.stringWidth(line)) / 2 + 1, y + 1, 4473924, 0);
                drawTextAt(line, -1, y, color, -1);
            }
            y += fontHeight + 1;
            if ((pos = indexOf + 1) > text.length()) {
                scrollBack = true;
                return;
            }
        }
    }

    /**
     * Draws text with an optional one-pixel outline (skipped when outlineColor is negative) and
     * centres it when x is -1. Unlike drawTextAt it keeps the caller's clip and takes an anchor.
     */
    private static void drawTextOutlined(String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (x == -1) {
            x = (240 - font.stringWidth(text)) / 2;
        }
        screen.setFont(font);
        if (outlineColor >= 0) {
            screen.setColor(outlineColor);
            screen.drawString(text, x + 1, y, anchor);
            screen.drawString(text, x - 1, y, anchor);
            screen.drawString(text, x, y + 1, anchor);
            screen.drawString(text, x, y - 1, anchor);
        }
        screen.setColor(fillColor);
        screen.drawString(text, x, y, anchor);
    }

    /**
     * Draws text at the top-left anchor with an optional one-pixel outline, centring it when x is
     * -1. It resets the clip to the full screen, so any clip set by the caller is lost.
     */
    private static void drawTextAt(String text, int x, int y, int fillColor, int outlineColor) {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return;
        }
        if (x == -1) {
            x = (240 - font.stringWidth(text)) / 2;
        }
        screen.setFont(font);
        screen.setClip(0, 0, 240, 320);
        if (outlineColor >= 0) {
            screen.setColor(outlineColor);
            screen.drawString(text, x + 1, y, 20);
            screen.drawString(text, x - 1, y, 20);
            screen.drawString(text, x, y + 1, 20);
            screen.drawString(text, x, y - 1, 20);
        }
        screen.setColor(fillColor);
        screen.drawString(text, x, y, 20);
    }

    /**
     * Asks for a paint and waits for it to finish, so each loop iteration runs exactly one
     * paintFrame.
     */
    private static void repaintCanvas() {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        ((Canvas) instance).repaint();
        ((Canvas) instance).serviceRepaints();
    }

    /**
     * Locks input for frames frames and forgets all key state, so a key still held from the
     * previous screen does not count as a new press.
     */
    private static void setInputDelay(int frames) {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        inputLockFrames = frames;
        prevKeys = 0;
        pressedKeys = 0;
        keys = 0;
    }

    private static void clearScroll() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        scrollDir = -1;
    }

    /**
     * Returns to the main menu: frees level images, reloads the title art and number digits, and
     * clears in-game, death, game-over and menu-choice state.
     */
    private void resetToMenu() {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        releaseImages();
        if (splashImages[0] == null) {
            loadSplashImage(0, "/splash.png");
        }
        if (splashImages[1] == null) {
            loadSplashImage(1, "/splash1.png");
        }
        if (splashImages[2] == null) {
            loadSplashImage(2, "/splash2.png");
        }
        if (splashImages[3] == null) {
            loadSplashImage(3, "/splash3.png");
        }
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/number.png");
            } catch (IOException iOException) {
            }
        }
        menuSelection = 1;
        inGame = false;
        nextAction = -1;
        loadStep = 0;
        dead = false;
        gameOver = false;
        screenState = 5;
    }

    /**
     * Body of the game thread: picks a small proportional system font (face 64, style 0, size 8),
     * loads the start-up art and music, shows the logos, then runs the frame loop until exit.
     */
    public final void run() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        font = Font.getFont(64, 0, 8);
        fontHeight = (short) font.getHeight();

        Thread.yield();
        loadGlobalImages();
        showLogos();
        runGameLoop();
    }

    /**
     * Writes the progress record. Outside the shop (screen 17) it writes only when the current
     * level's rank is above unlockedLevels, raising it first; for example, level 3 has rank 2, so
     * a player at 1 is raised to 2 and saved. The field order must match loadSave. Record 1 is
     * overwritten if it exists; otherwise it is added.
     */
    private void saveProgress() {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (screenState != 17) {
            if (levelRank[selectedLevel] <= unlockedLevels) {
                return;
            }
            unlockedLevels = levelRank[selectedLevel];
        }
        byte[] data = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeInt(unlockedLevels);
            dataOut.writeInt(playerHp);
            dataOut.writeByte(healthLevel);
            dataOut.writeInt(maxHealth);
            dataOut.writeBoolean(hasSave);
            data = stream.toByteArray();
            stream.close();
            dataOut.close();
        } catch (Exception exception) {
        }
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("wusong", true)).getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void setClipArea(Graphics graphics, int x, int y, int w, int h) {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        graphics.setClip(x, y, w, h);
    }

    /**
     * A negative index hides the key-help icon; any other index selects the icon cell and shows
     * it.
     */
    public static void showKeyHelp(int index) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        if (index < 0) {
            keyHelpVisible = false;
            return;
        }
        keyHelpIndex = index;
        keyHelpVisible = true;
    }

    /**
     * Starts typing a new text from its first character and first line.
     */
    private void setDialogText(String text) {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return;
        }
        dialogText = text;
        textScroll = 0;
        waitKey = false;
        dialogLine = 0;
        typeDelay = 0;
    }

    /**
     * On level 0 only, turns selectedItem from -1 to 0 the first time it is called.
     */
    public final void markFirstRun() {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        if (selectedLevel == 0 && selectedItem == -1) {
            selectedItem = 0;
            return;
        }
    }

    /**
     * Shop screen (17): an item picture with a glow that cycles every 7 frames, and the typed
     * description of the chosen item. Left and right change the item with wrap-around, and the
     * right soft key returns to play. After the description, the left soft key asks to pay, and
     * confirming moves to the sending state.
     */
    private void drawShop() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        screen.drawImage(shopBackground, 0, 0, 20);
        setClipRect(8, 26, 18, 57);
        if (shopSelection != 3) {
            // Item icons are 18-pixel frames in the shop sheet, except item 3, whose icon sits at
            // a different offset.
            screen.drawImage(shopItems, 8 - shopSelection * 18, 26, 20);
        } else {
            screen.drawImage(shopItems, -101, 26, 20);
        }
        if (shopAnim < 3) {
            setClipRect(98, 138, 41, 41);
            screen.drawImage(shopItems, 98, 81, 20);
        } else if (shopAnim < 6) {
            setClipRect(101, 141, 35, 35);
            screen.drawImage(shopItems, 60, 84, 20);
        }
        if (shopSelection == 0) {
            setClipRect(94, 144, 53, 26);
            screen.drawImage(shopItems, 39, 144, 20);
        } else if (shopSelection == 1) {
            setClipRect(93, 144, 53, 31);
            screen.drawImage(shopItems, 38, 118, 20);
        } else if (shopSelection == 2) {
            setClipRect(113, 138, 13, 41);
            screen.drawImage(shopItems, 37, 81, 20);
        } else if (shopSelection == 3) {
            setClipRect(94, 144, 53, 27);
            screen.drawImage(shopItems, 5, 87, 20);
        }
        if (shopAnim++ >= 6) {
            shopAnim = 0;
        }
        if (shopState == 0) {
            if (dialogText == null) {
                setDialogText(shopDescriptions[shopSelection]);
            }
            // The text block sits in the bottom 50 pixels, centred for two lines; with fontHeight
            // 16 it starts at y 250 + 8 = 258.
            if (drawWrappedText(0, 250 + ((50 - ((fontHeight + 1) * 2)) >> 1))) {
                shopState = 1;
            }
            drawSoftKeys((String) null, "返回游戏");
            if (isKeyHeld(65536)) {
                shopState = 0;
                setDialogText(shopDescriptions[shopSelection]);
                screenState = 7;
                return;
            }
            if (isKeyHeld(5140)) {
                shopSelection--;
                if (shopSelection < 0) {
                    shopSelection = 3;
                }
                setDialogText(shopDescriptions[shopSelection]);
                shopState = 0;
            } else if (isKeyHeld(10560)) {
                shopSelection++;
                if (shopSelection > 3) {
                    shopSelection = 0;
                }
                setDialogText(shopDescriptions[shopSelection]);
                shopState = 0;
            }
        } else if (shopState == 1) {
            drawWrappedText(0, 250 + ((50 - ((fontHeight + 1) * 2)) >> 1));
            drawSoftKeys("使用", "返回游戏");
            if (isKeyHeld(65536)) {
                shopState = 0;
                setDialogText(shopDescriptions[shopSelection]);
                screenState = 7;
                return;
            }
            if (isKeyHeld(32768)) {
                shopState = 2;
                switch (shopSelection) {
                    case 0:
                        setDialogText("使用大还丹，需支付2元信息费。是否支付？");
                        return;
                    case 1:
                        setDialogText("使用大力丸，需支付2元信息费。是否支付？");
                        return;
                    case 2:
                        setDialogText("使用隐身符，需支付2元信息费。是否支付？");
                        return;
                    case 3:
                        setDialogText("使用行气丹，需支付2元信息费。是否支付？");
                        break;
                    default:
                        break;
                }
                return;
            } else {
                if (isKeyHeld(5140)) {
                    shopSelection--;
                    if (shopSelection < 0) {
                        shopSelection = 3;
                    }
                    setDialogText(shopDescriptions[shopSelection]);
                    shopState = 0;
                    return;
                }
                if (isKeyHeld(10560)) {
                    shopSelection++;
                    if (shopSelection > 3) {
                        shopSelection = 0;
                    }
                    setDialogText(shopDescriptions[shopSelection]);
                    shopState = 0;
                }
            }
        } else if (shopState == 2) {
            drawWrappedText(0, 250 + ((50 - ((fontHeight + 1) * 2)) >> 1));
            drawSoftKeys("确定支付", "取消");
            if (isKeyHeld(65536)) {
                setDialogText(shopDescriptions[shopSelection]);
                shopState = 0;
                return;
            }
            if (isKeyHeld(49184)) {
                shopState = 4;
            }
        } else if (shopState == 3) {
            // A result message stays until it has typed out and 15 more frames pass, then the
            // description of the current item comes back.
            if (drawWrappedText(0, 250 + ((50 - ((fontHeight + 1) * 2)) >> 1)) && waitFrames(15)) {
                setDialogText(shopDescriptions[shopSelection]);
                shopState = 0;
                return;
            }
        } else if (shopState == 4) {
            drawTextAt("发送中...", -1, 250 + ((50 - ((fontHeight + 1) * 2)) >> 1), 0, 16777215);
        }
    }

    /**
     * Dialogue box for the current scene: optional backdrop, portrait and two text lines. Select
     * advances two lines. On a scene's last pair it applies that scene's effect (actor states,
     * weapon, key help or eventFlag), clears bossFight so play resumes and moves storyIndex to the
     * next scene, whose lines follow directly.
     */
    private void drawEventScene() {
        if (integrityValue6 != IntegrityTable.VALUES[6]) {
            return;
        }
        setClipRect(0, 0, 240, 320);
        // Steps 30 to 58 show a full-screen backdrop; the listed step ranges blank the screen
        // behind the box instead.
        if (storyStep >= 30 && storyStep <= 58) {
            screen.drawImage(chaguanImage, 0, 0, 20);
        } else if ((storyStep >= 220 && storyStep <= 236) || (storyStep >= 248 && storyStep <= 279) || (storyStep >= 192 && storyStep <= 198)) {
            fillScreen(0);
        }
        screen.drawImage(dialogBox, 0, 253, 20);
        if (portraits[storyStep / 2] >= 0) {
            setClipRect(0, 206, 240, 47);
            if (portraits[storyStep / 2] == 0) {
                screen.drawImage(dialogHead, 0, 206, 20);
            } else {
                screen.drawImage(dialogHead, 175, 206 - portraits[storyStep / 2] * 47, 20);
            }
        }
        setClipRect(0, 0, 240, 320);
        screen.setFont(font);
        int x = (240 - font.stringWidth("呵呵呵呵呵呵呵呵呵呵")) >> 1;
        // Centres two lines in the bottom 67 pixels; with fontHeight 16 that is (67 - 34) / 2 +
        // 253 = 269. A -2 portrait also blanks the screen and raises the text by 126 pixels.
        int y = (67 - ((fontHeight + 1) << 1) >> 1) + 320 - 67;
        screen.setColor(0);
        if (portraits[storyStep / 2] == -2) {
            fillScreen(0);
            y -= 126;
        }
        drawTextAt(introLines[storyStep], x, y, 16777215, 8218697);
        drawTextAt(introLines[storyStep + 1], x, y + fontHeight + 3, 16777215, 8218697);
        if (isKeyHeld(49184)) {
            // For example, scene 0 ends at sceneEnds[0] = 15, so confirming the pair at step 14
            // ends it and the next scene starts at step 16.
            if (storyStep == sceneEnds[storyIndex] - 1) {
                if (storyIndex == 0) {
                    ActorManager.actors[controlledSlot].setState(25, 1);
                } else if (storyIndex == 1) {
                    ActorManager.actors[controlledSlot].setState(25, 1);
                } else if (storyIndex == 2) {
                    ActorManager.actors[controlledSlot].setState(26, 1);
                } else if (storyIndex == 3) {
                    weaponType = 0;
                    ActorManager.actors[controlledSlot].setState(27, 1);
                    showKeyHelp(4);
                } else if (storyIndex == 4) {
                    weaponType = 1;
                    ActorManager.actors[controlledSlot].setState(28, 1);
                    showKeyHelp(4);
                } else if (storyIndex == 5) {
                    ActorManager.actors[controlledSlot].setState(30, 1);
                    ActorManager.actors[3].setState(1, 1);
                    ActorManager.actors[3].setFacing(true);
                    showKeyHelp(5);
                } else if (storyIndex == 11 || storyIndex == 13 || storyIndex == 16 || storyIndex == 21) {
                    eventFlag = true;
                }

                bossFight = false;

                storyIndex++;
            }

            storyStep += 2;
        }
    }

    /**
     * Portrait for the fade-in: index 0 shows only the background, indices 1 to 7 show successive
     * crops of the portrait sheet, and anything else shows the final crop.
     */
    private static void drawLevelPortrait(int index) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        screen.setColor(15395305);
        screen.fillRect(0, 0, 240, 320);
        switch (index) {
            default:
                screen.setClip(69, 138, 102, 44);
                screen.drawImage(kingImage, -35, 16, 20);
                return;
            case 0:
                return;
            case 1:
                screen.setClip(-10, 109, 67, 69);
                screen.drawImage(kingImage, -10, 109, 20);
                return;
            case 2:
                screen.setClip(32, 109, 67, 69);
                screen.drawImage(kingImage, 32, 109, 20);
                return;
            case 3:
                screen.setClip(41, 108, 67, 69);
                screen.drawImage(kingImage, -26, 108, 20);
                return;
            case 4:
                screen.setClip(41, 108, 67, 69);
                screen.drawImage(kingImage, -94, 108, 20);
                return;
            case 5:
                screen.setClip(53, 118, 48, 47);
                screen.drawImage(kingImage, 53, 48, 20);
                return;
            case 6:
                screen.setClip(63, 130, 108, 53);
                screen.drawImage(kingImage, 15, 60, 20);
                return;
            case 7:
                screen.setClip(67, 136, 104, 46);
                screen.drawImage(kingImage, 67, 14, 20);
                return;
        }
    }

    /**
     * Paints eleven bands, each filled from 30 * i down to the bottom, so later bands cover
     * earlier ones and leave 30-pixel stripes. The eleventh band reuses the last of the ten
     * colours.
     */
    private void drawSky() {
        if (integrityValue0 != IntegrityTable.VALUES[0]) {
            return;
        }
        screen.setClip(0, 0, 240, 320);
        for (int i = 0; i < 11; i++) {
            screen.setColor(skyColors[(i >= skyColors.length) ? (skyColors.length - 1) : i]);
            screen.fillRect(0, 0 + 30 * i, 240, 320);
        }
    }

    /**
     * Payment overlay during play. Idle (-1) only clears purchasing. Success shows its message for
     * 20 frames, then sets purchased; cancel and failure show theirs for 20 frames and return to
     * idle; sending just shows its message.
     */
    private void updatePaymentState() {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        if (paymentState == -1) {
            purchasing = false;
            paymentState = -1;
            return;
        }
        if (paymentState == 0) {
            drawTextAt("支付成功！", -1, 320 - fontHeight >> 1, 0, 16777215);
            if (waitFrames(20)) {
                paymentState = -1;
                purchased = true;
                purchasing = false;
            }
            return;
        }
        if (paymentState == 1) {
            drawTextAt("支付已取消！", -1, 320 - fontHeight >> 1, 0, 16777215);
            if (waitFrames(20)) {
                paymentState = -1;
            }
            return;
        }
        if (paymentState == 2) {
            drawTextAt("支付失败！", -1, 320 - fontHeight >> 1, 0, 16777215);
            if (waitFrames(20)) {
                paymentState = -1;
            }
            return;
        }
        if (paymentState == 3) {
            drawTextAt("发送中...", -1, 320 - fontHeight >> 1, 0, 16777215);
        }
    }

    /**
     * Called when the canvas returns to the screen: resumes the loop and, if play was running
     * normally, opens the pause menu with input locked for two frames.
     */
    protected final void showNotify() {
        if (integrityValue2 != IntegrityTable.VALUES[2]) {
            return;
        }
        paused = false;
        hidden = false;

        if (screenState == 7 && !bossFight && !gameOver && !purchasing) {
            frameCounter = -1;
            screenState = 9;
            loadMenuActions(3, 1);
            setInputDelay(2);
        }
    }

    /**
     * Dark strip across the bottom 22 pixels, behind the soft-key labels, with two lighter lines
     * along its top edge.
     */
    private static void drawStatusBar() {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        screen.setClip(0, 298, 240, 22);
        screen.setColor(10308889);
        screen.drawLine(0, 298, 240, 298);
        screen.setColor(4269078);
        screen.drawLine(0, 299, 240, 299);
        screen.setColor(1705732);
        screen.fillRect(0, 300, 240, 20);
    }

    /**
     * Yellow snow rising from y 304. An inactive particle is respawned at a random x, which ends
     * the pass for that frame, so at most one is spawned per frame and the particles after it wait
     * a frame. Each active particle draws a 2-pixel stroke, drifts -3 to 3 pixels sideways, rises
     * 2 pixels and retires below y 240, after 33 drawn frames.
     */
    private void updateSnow() {
        if (integrityValue4 != IntegrityTable.VALUES[4]) {
            return;
        }
        setClipRect(0, 0, 240, 320);
        screen.setColor(16776960);
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] != 1) {
                particles[i][0] = 1;
                particles[i][1] = Math.abs(random.nextInt() % 240);
                particles[i][2] = 304;
                return;
            }
            screen.drawLine(particles[i][1], particles[i][2], particles[i][1], particles[i][2] + 1);
            particles[i][1] += random.nextInt() % 4;
            particles[i][2] -= 2;
            if (particles[i][2] < 240) {
                particles[i][0] = 0;
            }
        }
    }

    /**
     * Draws the 15-by-15 cell number index from the key-help sheet at (x, y).
     */
    private static void drawKeyIcon(int x, int y, int index) {
        if (integrityValue1 != IntegrityTable.VALUES[1]) {
            return;
        }
        screen.setClip(x, y, 15, 15);
        screen.drawImage(keyHelpImage, x - index * 15, y, 20);
    }

    /**
     * Draws count black columns 16 pixels apart, each transitionWidth wide. dir 1 widens them and
     * sets loadStep 1 once they pass 16 pixels; any other dir narrows them and sets loadStep 8
     * once they drop below 0.
     */
    private void updateTransition(int count, int dir) {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        screen.setColor(0);
        setClipRect(0, 0, 240, 320);
        if (dir == 1) {
            transitionWidth++;
            if (transitionWidth > 16) {
                loadStep = 1;
                return;
            }
        } else {
            transitionWidth--;
            if (transitionWidth < 0) {
                loadStep = 8;
                return;
            }
        }
        for (int col = 0; col < count; col++) {
            screen.fillRect(col * 16, 0, transitionWidth, 320);
        }
    }

    /**
     * Repaints frames + 1 times, with waitCounter going from -1 up to frames and millis
     * milliseconds between repaints; while paused it only yields. A clock that goes back also ends
     * a wait.
     */
    private static void waitMillis(int frames, int millis) {
        if (integrityValue5 != IntegrityTable.VALUES[5]) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        waitCounter = -1;
        while (waitCounter < frames) {
            Thread.yield();
            if (paused) {
                continue;
            }
            repaintCanvas();
            waitCounter++;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - currentTimeMillis) < millis && elapsed >= 0L);
            currentTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Makes this canvas the current display again.
     */
    public final void showDisplay() {
        if (integrityValue3 != IntegrityTable.VALUES[3]) {
            return;
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    /**
     * Stops and frees the resources of every track that is playing, ignoring any exception.
     */
    private static void stopPlayers() {
        if (integrityValue7 != IntegrityTable.VALUES[7]) {
            return;
        }
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null && players[i].getState() == 400) {
                    players[i].stop();
                    players[i].deallocate();
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }
}
