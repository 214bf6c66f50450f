/*
 * Runs a MIDP game on one Canvas. The constructor starts a thread that loads the base images and
 * music, plays the logo and intro, and then repaints about every 50 ms until screenState becomes
 * 0. Each paint calls renderFrame, which picks one per-screen method by screenState, and that
 * method both reads input and draws. Key callbacks only write bit masks, which renderFrame turns
 * into one-frame keysPressed edges; menus follow routeTable rows chosen by selectRoute. loadLevel
 * loads a level over several frames and hands play to World, drawScrollingMap shows the map
 * through a wrapping offscreen tile cache, and progress lives in one record of the "wusong" record
 * store.
 */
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

public final class WusongCanvas extends Canvas implements Runnable
{
    int[] stageMap;
    /**
     * When set, drawScrollingMap only clears the screen to black and drawHud returns without
     * drawing.
     */
    public static boolean noDraw;
    public static boolean loaded;
    public static int selectedMenu;
    /**
     * Height in pixels of the black bars drawScrollingText paints at the top and bottom; it grows
     * to 30 before the text scrolls and shrinks back to 0 before the screen ends.
     */
    int fadeCounter;
    int[] dialogEnds;
    String[] dialogLines;
    /**
     * Index into dialogEnds of the dialogue chapter being shown; drawDialogue moves it on when the
     * chapter's last page is confirmed, and loadLevel sets it when a level starts.
     */
    static int chapter;
    String[] endingLines;
    /**
     * Each row is {alive flag, x, y} for one particle that updateSnow moves up the screen.
     */
    int[][] snowflakes;
    static int menuCounter;
    public static boolean hintVisible;
    static int maxHp;
    public static boolean dialogueActive;
    public static boolean storyDone;
    /**
     * Direction of the pause panel in updateGameOver: 0 while it opens or stays open, 1 while it
     * closes before the chosen item runs.
     */
    byte dialogDir;
    public static boolean levelCleared;
    public static boolean gameOverFlag;
    static boolean lostFlag;
    /**
     * 0 while drawScrollingText fades in and scrolls, 1 while it fades out; the cancel key jumps
     * straight to 1.
     */
    int pageIndex;
    String[] introLines;
    public static int[] levelParams;
    int[] levelScores;
    public int score;
    /**
     * True from loadLevel on and false after resetToMenu; updateHelpPage uses it to return to the
     * pause menu during play and to the main menu otherwise.
     */
    boolean pageDone;
    String[] storyLines;
    String[] storyLinesTwo;
    /**
     * Pixels the scrolling text has moved up, growing by 3 each frame.
     */
    int scrollOffset;
    /**
     * Scratch pixel position of the current tile inside its sheet; drawTileRange sets these and
     * computeFlip rewrites them for a flipped sheet.
     */
    int tileOffsetX;
    int tileOffsetY;
    public static int menuItemCount;
    /**
     * Nonzero once updateRouteMovement has put a chosen item in pendingItem; updateGameOver sets
     * it back to 0 after handleMenuKey runs the item.
     */
    static int pendingAction;
    /**
     * Route entry chosen in the current menu, or -1 when nothing is chosen.
     */
    public static int pendingItem;
    public static int introFrame;
    /**
     * Counter that waitMillis steps from -1 up to its frame count; updateIntroProgress turns it
     * into a cutscene frame.
     */
    public static int loadProgress;
    /**
     * Number of pages in the help text now shown, so drawTextPage knows when to stop turning
     * forward.
     */
    static int menuLineCount;
    public static ByteArrayInputStream[] audioStreams;
    static int songIndex;
    static int saveSlot;
    int[] palette;
    /**
     * Counts drawWaveBackground calls; every third call moves shakeFrame on.
     */
    int frameCounter;
    /**
     * Which of three horizontal offsets the ground strip splashImages[2] is drawn at, cycling 0,
     * 1, 2.
     */
    int shakeFrame;
    public static Font font;
    /**
     * Graphics of the paint in progress; renderFrame sets it before running a screen and sets it
     * to null afterwards, so the static drawing helpers only work inside a paint.
     */
    public static Graphics screen;
    /**
     * Graphics of mapImage, the offscreen tile cache that drawTileRange writes into.
     */
    public static Graphics offscreen;
    private static WusongCanvas instance;
    public static int selectedOption;
    int[] levelUiMap;
    public static World world;
    byte[] portraits;
    /**
     * Half height in pixels of the visible band of the pause panel; updateGameOver clips its
     * drawing to rows 102 - textScroll through 102 + textScroll.
     */
    int textScroll;
    /**
     * Width of each black bar drawTransition paints; loadLevel starts it at 17 and the bars shrink
     * one pixel per frame.
     */
    int transitionWidth;
    /**
     * When set, flushPendingFill fills the whole screen with saveSlot used as a color at the end
     * of the next gameplay frame, then clears it.
     */
    static boolean pendingSave;
    /**
     * Frames drawKeyHint has run; its value modulo 6 picks one of the two blink positions.
     */
    int blinkTimer;
    static int hintIndex;
    /**
     * Frame counter for the red splash; runStartupSequence starts it at -8 and updateSplashTimer
     * leaves the splash once it has counted up to 20.
     */
    int startDelay;
    /**
     * The four cameraTile fields hold the inclusive column and row range now in the offscreen
     * cache; drawScrollingMap compares them with the camera's range to find the edges that need
     * drawing.
     */
    public int cameraTileX;
    public int cameraTileY;
    public int cameraTileXEnd;
    public int cameraTileYEnd;
    /**
     * Time the current frame started; runGameLoop waits until 50 ms have passed since it.
     */
    public long lastFrameTime;
    static String[] menuLabels;
    /**
     * Payment screen state: -1 shows the confirm soft keys, 3, 0, 1 and 2 each show their own
     * message; 0 goes on to loadLevel after 20 frames, while 1 and 2 go back to -1.
     */
    int paymentState;
    /**
     * Zero-based help page now shown by drawTextPage.
     */
    static int pageNum;
    int dialogIndex;
    /**
     * Step of the multi-frame level load in loadLevel: 0 reads the script, 1 loads images and the
     * map, 7 runs the opening transition, 8 starts play.
     */
    int flowState;
    public static Player[] players;
    public static Image splashImage;
    public static Random rng;
    public static boolean pauseRequested;
    /**
     * hidden stops the game loop and waitMillis from repainting; canvasHidden also skips the frame
     * wait and blocks playMusic. hideNotify sets both and showNotify clears both.
     */
    public static boolean hidden;
    static boolean gameLost;
    public static boolean musicEnabled;
    public static boolean inDialog;
    private static boolean canvasHidden;
    /**
     * Makes drawScrollingMap refill the whole visible tile range into the cache on its next call;
     * it starts true so the first map frame is complete.
     */
    public static boolean redrawAll;
    /**
     * Set by drawTextPage when the whole text ended above the bottom of the page, that is when the
     * last page is showing; then a forward page request is not taken.
     */
    public static boolean skipRedraw;
    public static Image bossImage;
    public static Image boss2Image;
    public static byte[] musicData;
    /**
     * Which help page updateHelpPage shows: 2 is the sound setting, 3 and 4 are paged texts;
     * selectSubMenu sets it to the chosen menu item minus 1.
     */
    public static byte subScreen;
    /**
     * Pending page turn for drawTextPage: 1 forward, 2 back, -1 none.
     */
    public static byte menuDir;
    public static byte[] scriptData;
    public static byte[][] musicBuffers;
    /**
     * tileData[0] holds the two layers of the current map, each mapWidths[0] * mapHeights[0] cells
     * of two bytes; the second layer begins at tileLayerBytes[0].
     */
    public static byte[][] tileData;
    public static Image spriteSheetA;
    public static Image spriteSheetB;
    public static Image enemy1Image;
    public static Image enemy2Image;
    public static Image enemy4Image;
    public static Image spriteSheetC;
    static int playerHp;
    /**
     * Size of the offscreen tile cache; with 16-pixel tiles both are 208.
     */
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    public static int levelIndex;
    /**
     * Help text scroll measured in lines; one page is 9 lines, so page n starts at menuScroll 9n.
     */
    public static byte menuScroll;
    /**
     * Logo screen phase: 1 shows bboxImage, 2 shows redImage and runs updateSplashTimer.
     */
    public static int phase;
    public static short lineHeight;
    /**
     * Picks which method renderFrame runs each frame; 0 ends runGameLoop and the application.
     */
    public static int screenState;
    /**
     * keysDown as it stood at the previous frame, for edge detection.
     */
    public static int prevKeys;
    /**
     * Bit mask of the key now held, from keyToAction; a new press replaces the old mask rather
     * than adding to it.
     */
    public static int keysDown;
    /**
     * Frames left during which keyPressed and keyRepeated are ignored; runGameLoop counts it down
     * once per visible frame.
     */
    public static int inputLock;
    /**
     * Bits of keys released before any frame saw them held; renderFrame then clears keysDown after
     * one frame, so a quick tap still counts exactly once.
     */
    public static int keysReleasedBits;
    /**
     * Bits set this frame that were not set the frame before, so a held key counts only on its
     * first frame.
     */
    public static int keysPressed;
    public static int[] musicSizes;
    public static int loadStep;
    /**
     * 0 on the first frame of updateSoundPrompt, 1 after it.
     */
    int uiState;
    static byte playerLives;
    /**
     * Frame counter shared by many screens; each uses it in its own way, and callers often set it
     * to 0 or -1 so the next screen redraws from scratch.
     */
    public static int frameTick;
    private static int[][] routeTable;
    /**
     * The routeTable row the current menu uses, set by selectRoute.
     */
    public static int[] route;
    /**
     * Cursor into route, starting at 1 because entry 0 is a header; updateMainMenu also uses it
     * directly as a position from 1 to 6.
     */
    public static int routeIndex = 1;
    /**
     * Animation frame shared by the opening scene and the menu cursors.
     */
    public static int animFrame;
    static byte playerEnergy;
    /**
     * Tiles per row in tileImages[0] and tileImages[1], so a tile number n sits at column n % cols
     * and row n / cols of its sheet.
     */
    public static int[] tileCols;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int tileH;
    /**
     * Byte length of one map layer, that is the offset of the second layer inside tileData[0].
     */
    public static int[] tileLayerBytes;
    public static int tileW;
    public static Image eatImage;
    public static Image bboxImage;
    public static Image mapImage;
    public Image coolImage;
    Image numberImage;
    public static Image kingImage;
    public static Image[] tileImages;
    public static Image zhujiaoImage;
    public static Image redImage;
    public static Image[] splashImages;
    public static Image spriteSheetD;
    public static Image diciImage;
    public static Image keyHelpImage;
    public static Image jiguanImage;
    public static Image panjilianImage;
    public static Image shitouImage;
    public static String[] musicTypes;
    int[] waypoints;
    public static String soundLabel;
    /**
     * Frames counted by waitFrames; shared, so only one waiting screen may use it at a time.
     */
    int pauseCounter;

    /**
     * Builds the tables, makes this canvas current and starts the thread whose run method loads
     * resources and drives the game loop; the constructor returns before any loading happens.
     */
    public WusongCanvas() {
        String[] mainMenuLabels = {"\u9000\u51fa\u6e38\u620f? ", "\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
                "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
                "\u9000\u51fa\u6e38\u620f"};
        // Indexed by level number; gives the level a lost game restarts at through updateGameOver,
        // so levels 5 to 8 all restart at 4 and level 12 at 10.
        stageMap = new int[]{0, 1, 1, 3, 4, 4, 4, 4, 4, 9, 9, 10, 10, 10};
        // Progress value reached by starting each level; saveGameRecord stores it as score, and
        // stage select then unlocks columns 0 to that value, so starting level 9 unlocks column 4.
        levelScores = new int[]{0, 1, 1, 2, 3, 3, 3, 3, 3, 4, 4, 5, 5, 5};
        // Stage select column to the level it starts: column 3 starts level 4 and column 5 starts
        // level 11.
        waypoints = new int[]{0, 1, 3, 4, 9, 11};
        pauseCounter = 0;
        shakeFrame = 0;
        frameCounter = 0;
        snowflakes = new int[30][3];
        uiState = 0;
        textScroll = 0;
        dialogDir = 0;
        blinkTimer = 0;
        // Level to tile set; loadLevel loads the sheets numbered value + 1, so level 9 reads the
        // set-7 files.
        levelUiMap = new int[]{0, 1, 0, 1, 3, 4, 4, 4, 5, 6, 6, 7, 7, 7};
        startDelay = 0;
        // Ten colors for the background bands drawBackground paints from the top down.
        palette = new int[]{3866624, 2424832, 1703936, 2883584, 1703936, 3211264, 4784128, 6488064, 8192000, 9371648};
        fadeCounter = 0;
        scrollOffset = 0;
        pageIndex = 0;
        // Lines scrolled by drawScrollingText on screen 10, which new game goes to before the
        // first level.
        introLines = new String[]{"\u6b66\u677e\u4ece\u5c0f\u7236\u6bcd\u53cc\u4ea1\uff0c\u7531",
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
        // Lines for screen 12 of drawScrollingText.
        storyLines = new String[]{"\u6b66\u677e\u4e0e\u730e\u6237\u4eec\u4e00\u8d77\u5230\u4e86",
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
        // Lines for screen 13 of drawScrollingText.
        storyLinesTwo = new String[]{"\u6b66\u677e\u4ece\u5e9c\u4e0a\u63a5\u5230\u53bb\u4eac\u5e08",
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
        // Lines for screen 16 of drawScrollingText, which returns to the main menu when done.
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
        dialogLines = new String[]{"\u6b66\u677e\uff1a\u5929\u597d\u70ed\uff01\u60f3\u6d3b\u6d3b",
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
                "\u6b66\u677e\uff1a\u770b\u4e0d\u8d77\u6d12\u5bb6\uff01", "",
                "\u6b66\u677e\uff1a\u8ba9\u4f60\u5c1d\u5c1d\u6211\u6b66\u677e", "\u7684\u5200\u6cd5\u3002",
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
                "\u6b66\u677e\uff1a\u5978\u592b\uff01\u90a3\u91cc\u8d70\uff01", "",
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
        // Last line index of each chapter. drawDialogue ends chapter c when dialogIndex reaches
        // dialogEnds[c] - 1, and loadLevel starts a chapter at the previous entry plus 1, e.g.
        // chapter 9 at 109 + 1 = 110.
        dialogEnds = new int[]{15, 69, 83, 85, 91, 93, 95, 107, 109, 119, 129, 161, 181, 201, 203, 217, 285, 299, 303, 305, 307,
                309, 325, 341};
        // One entry per two-line page, indexed by dialogIndex / 2; drawDialogue only tests for -2,
        // which blacks the screen and lifts the text 63 pixels.
        portraits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, -2, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 0, 0, -2, 1, 0, -2,
                1, 1, 0, -2, 2, 2, 0, 0, 2, 2, 0, 0, 2, 0, -1, 2, 0, 0, -1, -1, 0, 0, 0, -1, 3, 3, 3, 2, 2, 0, 0, -1, 0,
                0, 0, 0, 3, 3, 3, 3, 3, 0, 3, 0, 0, 3, 3, 0, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 4, 0, 4,
                4, 0, 4, 0, 4, -2, 4, 4, 5, 0, 5, 5, 5, 4, -2, 4, 0, 0, 0, 4, 4, 4, 4, 4, -2, -2, -2, -2, -2, 0, 4, 4,
                4, 4, 0, 4, 0, 4, 4, 5, 0, 4, 4, 5, 5, -2, -2, -2, 5, 6, 6, 5, 6, 6, 5, 0, 5, 0, 6, 0, -2, -2, -2, -2,
                -1, 0, 0, -1, 0, 6, 6, 6, 0, 6, 6, 6};
        paymentState = -1;
        // instance must be set before the thread starts, because every repaint the thread issues
        // goes through instance.
        setFullScreenMode(true);
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }
    /**
     * True when any bit of key rose this frame, so a mask that joins several keys accepts any one
     * of them.
     */
    private static boolean isKeyPressed(int key) {
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Runs at the end of a gameplay frame so the fill covers everything drawn before it.
     */
    private static void flushPendingFill() {
        if (pendingSave) {
            fillScreen(saveSlot);
            pendingSave = false;
        }
    }
    /**
     * Asks whether to play music. The first frame only moves uiState to 1, so the prompt appears
     * on the second frame; either answer leads to the loading screen 6.
     */
    private void updateSoundPrompt() {
        switch (uiState) {
            case 0: {
                uiState = 1;
                break;
            }
            case 1: {
                drawBackground();
                screen.drawImage(splashImages[0], 16, 0, 20);
                screen.drawImage(splashImages[1], 10, 16, 20);
                drawWaveBackground();
                // Drawn 12 pixels above the soft key row at the bottom.
                drawStringCentered("是否开启音乐？", -1, 204 - lineHeight - 12, 16770143, 0);
                drawSoftKeys("是", "否");
                // 0x8000 is the key that goes with the label drawSoftKeys puts at the right, its
                // first argument; it turns music on, while 0x10000, the left label, turns it off.
                if ((keysPressed & 0x8000) != 0) {
                    screenState = 6;
                    musicEnabled = true;
                    uiState = 0;
                    break;
                }
                if ((keysPressed & 0x10000) != 0) {
                    screenState = 6;
                    musicEnabled = false;
                    uiState = 0;
                    break;
                }
                break;
            }
        }
    }
    /**
     * Plays the title animation: the ground strip cycles three offsets while the title image
     * slides in from the right, then the screen moves to the sound prompt.
     */
    private void updateOpeningScene() {
        fillScreen(0);
        drawBackground();
        // Cases repeat the ground strip's three positions, x 0, then -58 and 118, then -117 and
        // 59, so the strip appears to scroll.
        switch (animFrame) {
            case 0: {
                screen.drawImage(splashImages[2], 0, 158, 20);
                break;
            }
            case 1: {
                screen.drawImage(splashImages[2], -58, 158, 20);
                screen.drawImage(splashImages[2], 118, 158, 20);
                screen.drawImage(splashImages[2], 118, 158, 20);
                break;
            }
            case 2: {
                screen.drawImage(splashImages[2], -117, 158, 20);
                screen.drawImage(splashImages[2], 59, 158, 20);
                // From frame 2 the title slides left 16 pixels per step: frame 2 draws it at x
                // 176, just off screen, frame 11 at 32, and frame 12 fixes it at 16.
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 3: {
                screen.drawImage(splashImages[2], 0, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 4: {
                screen.drawImage(splashImages[2], -58, 158, 20);
                screen.drawImage(splashImages[2], 118, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 5: {
                screen.drawImage(splashImages[2], -117, 158, 20);
                screen.drawImage(splashImages[2], 59, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 6: {
                screen.drawImage(splashImages[2], 0, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 7: {
                screen.drawImage(splashImages[2], -58, 158, 20);
                screen.drawImage(splashImages[2], 118, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 8: {
                screen.drawImage(splashImages[2], -117, 158, 20);
                screen.drawImage(splashImages[2], 59, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 9: {
                screen.drawImage(splashImages[2], 0, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 10: {
                screen.drawImage(splashImages[2], -58, 158, 20);
                screen.drawImage(splashImages[2], 118, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 11: {
                screen.drawImage(splashImages[2], -117, 158, 20);
                screen.drawImage(splashImages[2], 59, 158, 20);
                screen.drawImage(splashImages[0], 176 - 16 * (animFrame - 2), 0, 20);
                break;
            }
            case 12: {
                screen.drawImage(splashImages[2], 0, 158, 20);
                screen.drawImage(splashImages[0], 16, 0, 20);
                break;
            }
        }
        screen.drawImage(splashImages[1], 10, 16, 20);
        updateSnow();
        ++frameTick;
        // Steps every third frame, so frames 0 to 12 last 39 frames before the sound prompt; the
        // counters are reset for the next screen.
        if (frameTick % 3 == 0) {
            ++animFrame;
            if (animFrame > 12) {
                screenState = 8;
                frameTick = 0;
                animFrame = 0;
            }
        }
    }
    /**
     * One gameplay frame. Dialogue and the dialogueActive state draw the world without updating
     * it; otherwise the world is updated, then drawn with the HUD.
     */
    private void updateGameplay() {
        // A set pauseRequested goes to screen 16, the endingLines scroll.
        if (pauseRequested) {
            screenState = 16;
            return;
        }
        // The world is drawn but not updated; clearDialog clears dialogueActive when paymentState
        // is -1.
        if (dialogueActive) {
            drawScrollingMap(World.cameraX, World.cameraY);
            World.draw();
            drawHud();
            clearDialog();
            return;
        }
        // The world stays frozen while a dialogue page waits for the player.
        if (inDialog) {
            drawScrollingMap(World.cameraX, World.cameraY);
            World.draw();
            drawHud();
            drawDialogue();
            drawKeyHint();
            return;
        }
        // 32768 opens the pause menu on route 3; frameTick -1 makes updateGameOver draw the
        // backdrop on its first frame.
        if (isKeyPressed(32768)) {
            screenState = 9;
            selectRoute(3, 1);
            frameTick = -1;
            return;
        }
        // The update runs before drawing so the frame shows the new state.
        world.update();
        drawScrollingMap(World.cameraX, World.cameraY);
        World.draw();
        drawHud();
        drawKeyHint();
        flushPendingFill();
    }
    /**
     * Shows the payment splash and handles the confirm and cancel keys, then a message for states
     * 3, 0, 1 and 2.
     */
    private void updatePaymentScreen() {
        fillScreen(-1);
        try {
            // Loaded on first use and dropped again when the screen is left, to free memory.
            if (splashImage == null) {
                splashImage = Image.createImage("/splash6.png");
            }
        }
        catch (Exception ex) {}
        screen.drawImage(splashImage, 0, 0, 20);
        if (paymentState == -1) {
            drawSoftKeys("确定支付", "取消");
            // Cancel is tested first: it drops the splash and returns to the main menu.
            if (!isKeyPressed(65536)) {
                if (isKeyPressed(32768)) {
                    // Both song values lead to state 3.
                    if (songIndex == 0) {
                        paymentState = 3;
                    }
                    if (songIndex == 1) {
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
                // Clears a black band around the message: with a 12-pixel font the band starts at
                // (192 >> 1) - 4 = 92 and is 21 pixels high.
                screen.setClip(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                drawStringCentered("发送中...", -1, 204 - lineHeight >> 1, 0, 16777215);
                return;
            }
            if (paymentState == 0) {
                screen.setClip(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                drawStringCentered("支付成功！", -1, 204 - lineHeight >> 1, 0, 16777215);
                // 20 frames of about 50 ms give roughly one second before loadLevel starts.
                if (waitFrames(20)) {
                    paymentState = -1;
                    splashImage = null;
                    System.gc();
                    screenState = 2;
                }
                return;
            }
            if (paymentState == 1) {
                screen.setClip(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                drawStringCentered("支付已取消！", -1, 204 - lineHeight >> 1, 0, 16777215);
                if (waitFrames(20)) {
                    paymentState = -1;
                }
                return;
            }
            if (paymentState == 2) {
                screen.setClip(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                screen.setColor(0);
                screen.fillRect(0, (204 - lineHeight >> 1) - 4, 176, lineHeight+1 + 8);
                drawStringCentered("支付失败！", -1, 204 - lineHeight >> 1, 0, 16777215);
                if (waitFrames(20)) {
                    paymentState = -1;
                }
            }
        }
    }
    private static boolean isConfirmPressed() {
        if ((keysPressed & 0x8000) != 0) {
            return true;
        }
        return false;
    }
    private static boolean isCancelPressed() {
        if ((keysPressed & 0x10000) != 0) {
            return true;
        }
        return false;
    }
    /**
     * 0x404 joins the bits keyToAction gives for device code 1 and for KEY_NUM2.
     */
    private static boolean isUpPressed() {
        if ((keysPressed & 0x404) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Draws the blinking key hint near the top of the screen when setHint has made it visible.
     */
    private void drawKeyHint() {
        if (!hintVisible) {
            return;
        }
        // Every 3 frames the hint swaps between two positions 3 pixels apart and two parts of
        // keyHelpImage, giving a blink.
        if (blinkTimer % 6 < 3) {
            screen.setClip(94, 9, 25, 27);
            screen.drawImage(keyHelpImage, 94, -6, 20);
            drawSpecialIcon(99, 12, hintIndex);
        } else {
            screen.setClip(94, 12, 25, 27);
            screen.drawImage(keyHelpImage, 69, -3, 20);
            drawSpecialIcon(99, 15, hintIndex);
        }
        ++blinkTimer;
    }
    /**
     * Ends on screen 6 with loadStep 0, so the loading screen runs its steps from the start; the
     * input lock drops key state for 10 frames.
     */
    private static void enterLevelMenu() {
        setInputLock(10);
        screenState = 5;
        selectRoute(0, 1);
        screenState = 6;
        loadStep = 0;
        frameTick = 0;
    }
    /**
     * Reads a big-endian unsigned 16-bit value; at end of stream each -1 masks to 0xFF, so an
     * exhausted stream gives 65535 and no exception.
     */
    public static int readUnsignedShort(final InputStream inputStream) throws Exception {
        return (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF);
    }
    /**
     * Returns count, or -1 if a read throws. End-of-stream values are stored as 0xFF bytes and not
     * detected.
     */
    public static int readBytesInto(final InputStream stream, final byte[] buffer, final int offset, final int count) {
        int read;
        try {
            read = 0;
            while (read < count) {
                buffer[offset + read] = (byte)stream.read();
                ++read;
            }
            read = count;
        }
        catch (Exception ex) {
            read = -1;
        }
        return read;
    }
    /**
     * Asks before a new game wipes saved progress; confirm deletes the record store and goes to
     * the intro text, cancel goes back to the main menu.
     */
    private void confirmNewGame() {
        fillScreen(0);
        screen.setColor(16777215);
        screen.setFont(font);
        screen.drawString("开始新的游戏将会清空", 88, 2, 17);
        screen.drawString("以前的游戏记录，包括", 88, 22, 17);
        screen.drawString("关卡和道具。是否开始", 88, 42, 17);
        screen.drawString("新的游戏？", 88, 62, 17);
        drawSoftKeys("是", "否");
        if (isKeyPressed(32768)) {
            try {
                // A missing store throws RecordStoreNotFoundException, which is ignored, so
                // confirming works with or without a saved game.
                RecordStore.deleteRecordStore("wusong");
            }
            catch (RecordStoreNotFoundException ex2) {}
            catch (RecordStoreException ex3) {}
            resetGameState();
            screenState = 10;
            return;
        }
        if ((keysPressed & 0x10000) != 0) {
            screenState = 5;
            return;
        }
    }
    /**
     * Drops every level, menu and splash image and asks for collection; whatever the next screen
     * draws must be reloaded, as resetToMenu and loadLevel do.
     */
    private void releaseImages() {
        zhujiaoImage = null;
        eatImage = null;
        coolImage = null;
        WusongCanvas.tileImages[0] = null;
        WusongCanvas.tileImages[1] = null;
        diciImage = null;
        jiguanImage = null;
        spriteSheetD = null;
        spriteSheetA = null;
        spriteSheetB = null;
        bossImage = null;
        boss2Image = null;
        shitouImage = null;
        enemy2Image = null;
        spriteSheetC = null;
        enemy1Image = null;
        enemy4Image = null;
        panjilianImage = null;
        splashImages[0] = null;
        splashImages[1] = null;
        splashImages[2] = null;
        splashImages[3] = null;
        splashImage = null;
        keyHelpImage = null;
        numberImage = null;
        System.gc();
    }
    /**
     * Stage select: columns 0 to score can be chosen, and confirm maps the column through
     * waypoints to a level and starts loadLevel.
     */
    private void updateStageSelect() {
        setClipRect(0, 0, 176, 204);
        drawBackground();
        screen.drawImage(WusongCanvas.splashImages[0], 16, 0, 20);
        screen.drawImage(WusongCanvas.splashImages[1], 10, 16, 20);
        drawWaveBackground();
        // Two 9 by 9 markers above and below the chosen column, 23 pixels apart per column;
        // animFrame picks a 9-pixel frame of splashImages[3].
        setClipRect(30 + WusongCanvas.selectedOption * 23, 85, 9, 9);
        screen.drawImage(WusongCanvas.splashImages[3], 30 - WusongCanvas.animFrame * 9 + WusongCanvas.selectedOption * 23, 7, 20);
        setClipRect(30 + WusongCanvas.selectedOption * 23, 180, 9, 9);
        screen.drawImage(WusongCanvas.splashImages[3], 30 - WusongCanvas.animFrame * 9 + WusongCanvas.selectedOption * 23, 102, 20);
        ++WusongCanvas.frameTick;
        if (WusongCanvas.frameTick % 3 == 0) {
            ++WusongCanvas.animFrame;
            if (WusongCanvas.animFrame > 2) {
                WusongCanvas.animFrame = 0;
            }
        }
        // Six columns by three rows of numberImage cells, each clipped to 19 by 14; the middle row
        // picks the cell 19 * (i + 1) pixels into the sheet.
        for (int i = 0; i < 6; ++i) {
            setClipRect(24 + i * 23, 100, 19, 14);
            // Columns up to score are drawn from 14 pixels lower in numberImage, so reached stages
            // show a different cell than locked ones.
            screen.drawImage(numberImage, 24 + i * 23, 100 - ((i <= score) ? 14 : 0), 20);
            setClipRect(24 + i * 23, 127, 19, 14);
            screen.drawImage(numberImage, 24 - (i + 1) * 19 + i * 23, 127 - ((i <= score) ? 14 : 0), 20);
            setClipRect(24 + i * 23, 154, 19, 14);
            screen.drawImage(numberImage, -148 + i * 23, 154 - ((i <= score) ? 14 : 0), 20);
        }
        drawSoftKeys("确定", null);
        // 5140 is 0x1414, the left and up key bits; 10560 is 0x2940, the right and down bits. Both
        // wrap between 0 and score.
        if (isKeyPressed(5140)) {
            --WusongCanvas.selectedOption;
            if (WusongCanvas.selectedOption < 0) {
                WusongCanvas.selectedOption = score;
            }
            return;
        }
        if (isKeyPressed(10560)) {
            ++WusongCanvas.selectedOption;
            if (WusongCanvas.selectedOption > score) {
                WusongCanvas.selectedOption = 0;
            }
            return;
        }
        // 49184 is 0xC020: the right soft key, device code 20 or KEY_NUM5.
        if (isKeyPressed(49184)) {
            // selectedOption changes from a column to a level number here, e.g. column 2 becomes
            // level 3.
            WusongCanvas.selectedOption = waypoints[WusongCanvas.selectedOption];
            WusongCanvas.screenState = 2;
        }
    }
    /**
     * Returns true on every frames-th call and restarts the count, so waitFrames(20) is true once
     * per 20 frames.
     */
    private boolean waitFrames(final int frames) {
        ++pauseCounter;
        if (pauseCounter >= frames) {
            pauseCounter = 0;
            return true;
        }
        return false;
    }
    /**
     * Loads route index and returns to screen 5 with the cursor on entry 5; frameTick 1 keeps
     * frame-0 set-up from running again.
     */
    private static void startLevel(final int index) {
        selectRoute(index, 1);
        screenState = 5;
        routeIndex = 5;
        frameTick = 1;
    }
    /**
     * The Graphics drops the high byte of color, so -1 fills white.
     */
    public static void fillScreen(final int color) {
        WusongCanvas.screen.setClip(0, 0, 176, 204);
        WusongCanvas.screen.setColor(color);
        WusongCanvas.screen.fillRect(0, 0, 176, 204);
    }
    private static final void setClipRect(final int x, final int y, final int w, final int h) {
        screen.setClip(x, y, w, h);
    }
    /**
     * Returns false and leaves the slot unchanged when the image cannot be loaded.
     */
    private static boolean loadImageSlot(final int index, final String path) {
        try {
            splashImages[index] = Image.createImage(path);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    /**
     * Loads a level over several frames, stepping flowState 0, 1, 7 and 8: first the script, then
     * images and the map, then a shrinking-bar transition, then play on screen 7.
     */
    private void loadLevel() {
        stopAllMusic();
        // Level state is reset on every load, including a retry after losing.
        levelIndex = 0;
        pageDone = true;
        gameLost = false;
        noDraw = false;
        selectedMenu = levelIndex;
        levelCleared = false;
        setHint(-1);
        World.setMode(0);
        if (flowState == 0) {
            // Runs before anything else, so the progress for the level now starting is saved even
            // if loading fails later.
            saveGameRecord();
            // Levels with a branch start their own dialogue chapter at the line after the previous
            // chapter's end; levels without one keep the chapter and dialogIndex they had. Only 0,
            // 5, 7, 8 and 9 open the dialogue at once.
            if (WusongCanvas.selectedOption == 0) {
                WusongCanvas.chapter = 0;
                dialogIndex = 0;
                WusongCanvas.inDialog = true;
            }
            else if (WusongCanvas.selectedOption == 2) {
                WusongCanvas.chapter = 9;
                dialogIndex = 110;
            }
            else if (WusongCanvas.selectedOption == 4) {
                WusongCanvas.chapter = 12;
                dialogIndex = 162;
            }
            else if (WusongCanvas.selectedOption == 5) {
                WusongCanvas.chapter = 14;
                dialogIndex = 202;
                WusongCanvas.inDialog = true;
            }
            else if (WusongCanvas.selectedOption == 6) {
                WusongCanvas.chapter = 17;
                dialogIndex = 286;
            }
            else if (WusongCanvas.selectedOption == 7) {
                WusongCanvas.chapter = 18;
                dialogIndex = 300;
                WusongCanvas.inDialog = true;
            }
            else if (WusongCanvas.selectedOption == 8) {
                WusongCanvas.chapter = 19;
                dialogIndex = 304;
                WusongCanvas.inDialog = true;
            }
            else if (WusongCanvas.selectedOption == 9) {
                WusongCanvas.chapter = 22;
                dialogIndex = 310;
                WusongCanvas.inDialog = true;
            }
            else if (WusongCanvas.selectedOption == 11) {
                WusongCanvas.chapter = 23;
                dialogIndex = 326;
            }
            WusongCanvas.menuScroll = 0;
            // The script file is named after the level, e.g. level 4 reads /script4.bin.
            loadScript(new StringBuffer().append("/script").append(WusongCanvas.selectedOption).append(".bin").toString());
            World.loadScript(WusongCanvas.scriptData, WusongCanvas.scriptData.length);
            World.setActive(false);
            if (WusongCanvas.frameTick == 0) {
                WusongCanvas.redrawAll = true;
                WusongCanvas.frameTick = 1;
            }
            // The loading text is drawn this frame and the heavy loading runs on the next, so the
            // text is already showing while it runs.
            flowState = 1;
            // 17, so drawTransition's first decrement gives 16 and its 11 bars cover the full
            // 176-pixel width.
            transitionWidth = 17;
            fillScreen(0);
            drawStringCentered("装载中......", -1, 159, 16777215, 0);
            return;
        }
        if (flowState == 1) {
            WusongCanvas.levelIndex = 0;
            WusongCanvas.redrawAll = true;
            World.cameraX = 0;
            World.cameraY = 0;
            WusongCanvas.levelCleared = false;
            // Old images go first so the new level's images can fit in memory.
            releaseImages();
            loadLevelImages(WusongCanvas.selectedOption);
            try {
                // Level 9, say, maps through levelUiMap to 6 and loads /level7_tile.png and
                // /level7_0_tile.png.
                WusongCanvas.tileImages[0] = Image.createImage(new StringBuffer().append("/level").append(levelUiMap[WusongCanvas.selectedOption] + 1).append("_tile.png").toString());
                WusongCanvas.tileImages[1] = Image.createImage(new StringBuffer().append("/level").append(levelUiMap[WusongCanvas.selectedOption] + 1).append("_0_tile.png").toString());
                // Uses the tileW in effect at this point, which loadTileMap below may then set for
                // the new map.
                WusongCanvas.tileCols[0] = WusongCanvas.tileImages[0].getWidth() / WusongCanvas.tileW;
                WusongCanvas.tileCols[1] = WusongCanvas.tileImages[1].getWidth() / WusongCanvas.tileW;
            }
            catch (IOException ex4) {}
            // The map file is named after the level, e.g. /p9.bin.
            loadTileMap(new StringBuffer().append("/p").append(WusongCanvas.selectedOption).append(".bin").toString());
            World.initObjects();
            world.reset();
            // No return here: the transition below starts in the same frame.
            flowState = 7;
        }
        if (flowState == 7) {
            drawScrollingMap(World.cameraX, World.cameraY);
            World.draw();
            drawStatusBar();
            // Direction 2 shrinks the bars by one pixel per frame; after 17 frames drawTransition
            // sets flowState 8.
            drawTransition(11, 2);
            return;
        }
        // Resets flowState so the next load starts from the beginning.
        if (flowState == 8) {
            flowState = 0;
            WusongCanvas.frameTick = 0;
            WusongCanvas.screenState = 7;
            return;
        }
        ++flowState;
    }
    /**
     * Big-endian unsigned read from a byte buffer: bytes 0x01, 0xF0 give 256 - 16 + 256 = 496
     * (0x1F0).
     */
    static final int readUnsignedShortAt(final byte[] buffer, final int pos) {
        int hi = buffer[pos];
        if (hi < 0) {
            hi += 256;
        }
        final int value = (hi << 8) + buffer[pos + 1];
        if (buffer[pos + 1] < 0) {
            return value + 256;
        }
        return value;
    }
    /**
     * Runs a chosen route item for the screen that owns the menu. Only the low 16 bits are the
     * item code; bits above them, such as 0x20000, are flags.
     */
    private void handleMenuKey(final int action) {
        switch (screenState) {
            // Pause menu items: 1 and the default 36 resume play, 2 goes to the main menu, 3
            // toggles music, 4 opens help page 3, 5 exits.
            case 9: {
                switch (action & 0xFFFF) {
                    case 1:
                    case 36: {
                        screenState = 7;
                        textScroll = 0;
                        break;
                    }
                    case 2: {
                        resetToMenu();
                        textScroll = 0;
                        break;
                    }
                    case 3: {
                        musicEnabled = !musicEnabled;
                        soundLabel = (musicEnabled ? "开启" : "关闭");
                        break;
                    }
                    case 4: {
                        screenState = 11;
                        subScreen = 3;
                        break;
                    }
                    case 5: {
                        screenState = 0;
                        break;
                    }
                }
                break;
            }
            // Main menu items: 1 starts a new game, 2 to 4 open sub-pages, 5 exits; 27, 30 and
            // 33/34 are the defaults of the single-choice routes 4, 6 and 5.
            case 5: {
                switch (action & 0xFFFF) {
                    case 1: {
                        resetGameState();
                        screenState = 2;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        selectSubMenu(action & 0xFFFF);
                        break;
                    }
                    case 33:
                    case 34: {
                        musicEnabled = true;
                        soundLabel = (musicEnabled ? "开启" : "关闭");
                        enterLevelMenu();
                        break;
                    }
                    case 27: {
                        startLevel(0);
                        break;
                    }
                    case 30: {
                        enterLevelMenu();
                        break;
                    }
                    case 5: {
                        screenState = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    /**
     * Draws the cycling ground strip and the particles; the strip moves to its next offset every
     * third call.
     */
    private void drawWaveBackground() {
        switch (shakeFrame) {
            case 0: {
                screen.drawImage(splashImages[2], 0, 158, 20);
                break;
            }
            case 1: {
                screen.drawImage(splashImages[2], -58, 158, 20);
                screen.drawImage(splashImages[2], 118, 158, 20);
                break;
            }
            case 2: {
                screen.drawImage(splashImages[2], -117, 158, 20);
                screen.drawImage(splashImages[2], 59, 158, 20);
                break;
            }
        }
        if (frameCounter++ % 3 == 0) {
            ++shakeFrame;
            if (shakeFrame > 2) {
                shakeFrame = 0;
            }
        }
        updateSnow();
    }
    /**
     * frameTick -1 makes updateGameOver draw the backdrop on its first frame, and gameLost
     * switches it to the retry or quit choice.
     */
    public static void enterGameOver() {
        WusongCanvas.frameTick = -1;
        WusongCanvas.gameLost = true;
        WusongCanvas.screenState = 9;
    }
    /**
     * Returns -1 both at end of stream and when the read throws.
     */
    static int readByteSafe(final InputStream inputStream) {
        int read;
        try {
            read = inputStream.read();
        }
        catch (Exception ex) {
            read = -1;
        }
        return read;
    }
    /**
     * Main menu items 3, 4 and 5 become help pages 2, 3 and 4.
     */
    private static void selectSubMenu(final int item) {
        WusongCanvas.frameTick = 0;
        WusongCanvas.subScreen = (byte)(item - 1);
        WusongCanvas.screenState = 11;
    }
    // Maps a game action or key code to the input bit mask.
    private static int keyToAction(final int keyCode) {
        // Negative device codes are matched by absolute value. Codes 1, 2, 5, 6 and 20 each set a
        // bit of their own plus the bit of a digit key, e.g. 1 gives 1028 = 1024 + 4, the KEY_NUM2
        // bit, so a mask testing either bit accepts both keys. Unknown keys give 0.
        switch (Math.abs(keyCode)) {
            case 20: {
                return 16416;
            }
            case 5: {
                return 8256;
            }
            case 1: {
                return 1028;
            }
            case 21: {
                return 65536;
            }
            case 2: {
                return 4112;
            }
            case 6: {
                return 2304;
            }
            case 22: {
                return 32768;
            }
            default: {
                switch (keyCode) {
                    case KEY_POUND: {
                        return 524288;
                    }
                    case KEY_STAR: {
                        return 262144;
                    }
                    case KEY_NUM0: {
                        return 1;
                    }
                    case KEY_NUM1: {
                        return 2;
                    }
                    case KEY_NUM2: {
                        return 4;
                    }
                    case KEY_NUM3: {
                        return 8;
                    }
                    case KEY_NUM4: {
                        return 16;
                    }
                    case KEY_NUM5: {
                        return 32;
                    }
                    case KEY_NUM6: {
                        return 64;
                    }
                    case KEY_NUM7: {
                        return 128;
                    }
                    case KEY_NUM8: {
                        return 256;
                    }
                    case KEY_NUM9: {
                        return 512;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }
    /**
     * Returns the Sprite transform for a cell's flip bits. 0x40 alone gives 2 (mirror), 0x80 alone
     * gives 1 (mirror plus rotate 180, a vertical flip), and both give 3 (rotate 180). It also
     * rewrites tileOffsetX and tileOffsetY to the tile's place in the transformed sheet of the
     * given width and height.
     */
    private int computeFlip(final int flags, final int width, final int height) {
        int transform = 0;
        if ((flags & 0x40) != 0x0) {
            if ((flags & 0x80) != 0x0) {
                transform = 3;
                tileOffsetX = width - tileOffsetX - WusongCanvas.tileW;
                tileOffsetY = height - tileOffsetY - WusongCanvas.tileH;
            }
            else {
                transform = 2;
                tileOffsetX = width - tileOffsetX - WusongCanvas.tileW;
            }
        }
        else if ((flags & 0x80) != 0x0) {
            transform = 1;
            tileOffsetY = height - tileOffsetY - WusongCanvas.tileH;
        }
        return transform;
    }
    /**
     * Byte offset of a cell's two bytes in a layer, (row * width + col) * 2; e.g. column 3, row 2
     * of a 100-wide map gives 406. Outside the map it gives -1.
     */
    private static int tileIndexAt(final int col, final int row) {
        if (col < 0 || col >= WusongCanvas.mapWidths[0] || row < 0 || row >= WusongCanvas.mapHeights[0]) {
            return -1;
        }
        // The shift binds after the addition, so this is (row * width + col) << 1.
        return row * WusongCanvas.mapWidths[0] + col << 1;
    }
    /**
     * Reads the collision type from bits 1 to 5 of the first layer's flags byte; a stored 2 reads
     * as 1 and a stored 1 as 3, other values pass through. A column outside the map or a negative
     * row reads as 3.
     */
    public static byte tileTypeAt(final int col, final int row) {
        byte type;
        if (col < 0 || col >= WusongCanvas.mapWidths[0] || row < 0) {
            type = 3;
        }
        else {
            type = (byte)((WusongCanvas.tileData[0][(row * WusongCanvas.mapWidths[0] + col) * 2] & 0x3E) >> 1);
            if (type == 2) {
                type = 1;
            }
            else if (type == 1) {
                type = 3;
            }
        }
        return type;
    }
    /**
     * Called when the canvas leaves the screen: music stops and the loop stops repainting until
     * showNotify.
     */
    protected final void hideNotify() {
        stopAllMusic();
        canvasHidden = true;
        hidden = true;
    }
    /**
     * Loads route index of routeTable. Entry 0 is a header, entries 1 to length-3 are the choices,
     * and the last entry is the default action when at most one choice is enabled. Entries with
     * bit 0x20000 are skipped. routeIndex starts at selection and moves forward, wrapping, to the
     * first enabled choice. With no enabled choice it stays at selection.
     */
    private static void selectRoute(final int index, final int selection) {
        WusongCanvas.routeIndex = selection;
        WusongCanvas.route = routeTable[index];
        WusongCanvas.menuItemCount = 0;
        for (int i = 1; i <= WusongCanvas.route.length - 3; ++i) {
            if ((WusongCanvas.route[i] & 0x20000) == 0x0) {
                ++WusongCanvas.menuItemCount;
            }
        }
        if (WusongCanvas.menuItemCount > 0) {
            while ((WusongCanvas.route[WusongCanvas.routeIndex] & 0x20000) != 0x0) {
                ++WusongCanvas.routeIndex;
                if (WusongCanvas.routeIndex > WusongCanvas.route.length - 3) {
                    WusongCanvas.routeIndex = 1;
                }
            }
        }
        WusongCanvas.pendingAction = 0;
        WusongCanvas.pendingItem = -1;
    }
    /**
     * Repaints once per pass while visible and waits until 50 ms have passed since the pass began,
     * about 20 frames a second; on screenState 0 it stops music and ends the MIDlet.
     */
    private void runGameLoop() {
        while (screenState != 0) {
            Thread.yield();
            if (!hidden) {
                // Counted only while visible, so a lock lasts that many shown frames.
                if (inputLock > 0) {
                    inputLock--;
                }
                lastFrameTime = System.currentTimeMillis();
                repaintNow();
                if (!canvasHidden) {
                    long elapsed;
                    // A clock difference below zero ends the wait at once.
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - lastFrameTime) < 50L && elapsed >= 0L);
                }
            }
        }
        stopAllMusic();
        cMIDlet.instance.destroyApp(true);
    }
    /**
     * Runs one frame. It first computes the key edges, then lets the screen for screenState read
     * input and draw, and finally handles releases that came before their press was seen.
     */
    private void renderFrame(final Graphics graphics) {
        // A bit counts as pressed only on the first frame it is held; e.g. prevKeys 0 and keysDown
        // 4 give 4, and the next frame gives 0.
        keysPressed = (~prevKeys & keysDown);
        prevKeys = keysDown;
        WusongCanvas.screen = graphics;
        setClipRect(0, 0, 176, 204);
        try {
            switch (screenState) {
                case 1: {
                    drawLogoSplash();
                    break;
                }
                case 2: {
                    loadLevel();
                    break;
                }
                case 3: {
                    updateIntroProgress();
                    break;
                }
                case 4: {
                    updateOpeningScene();
                    break;
                }
                case 5: {
                    updateMainMenu();
                    break;
                }
                case 6: {
                    updateLoadingScreen();
                    break;
                }
                case 7: {
                    updateGameplay();
                    break;
                }
                case 8: {
                    updateSoundPrompt();
                    break;
                }
                case 9: {
                    updateGameOver();
                    break;
                }
                case 11: {
                    updateHelpPage();
                    break;
                }
                case 16: {
                    drawScrollingText(endingLines);
                    break;
                }
                case 19: {
                    updatePaymentScreen();
                    break;
                }
                case 18: {
                    confirmNewGame();
                    break;
                }
                case 22: {
                    updateStageSelect();
                    break;
                }
                case 10: {
                    drawScrollingText(introLines);
                    break;
                }
                case 12: {
                    drawScrollingText(storyLines);
                    break;
                }
                case 13: {
                    drawScrollingText(storyLinesTwo);
                    break;
                }
            }
            // The key was released before this frame saw it held; now that it has counted once, it
            // is dropped.
            if (keysReleasedBits != 0) {
                keysDown = 0;
            }
            keysReleasedBits = 0;
            // Cleared so no drawing happens outside a paint.
            WusongCanvas.screen = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Shows the first logo for about 300 ms and then the second for about 200 ms;
     * updateSplashTimer later moves on from the second.
     */
    private void runStartupSequence() {
        screenState = 1;
        startDelay = -8;
        phase = 1;
        // waitMillis(1, ...) repaints twice, as loadProgress counts from 0 to 1.
        waitMillis(1, 300);
        phase = 2;
        waitMillis(1, 200);
    }
    /**
     * Help and settings pages. Cancel leaves them; other keys turn pages or toggle music and set
     * frameTick to 0, so the page is cleared on one frame and redrawn on the next.
     */
    private void updateHelpPage() {
        if ((keysPressed & 0x10000) != 0x0) {
            // During play pageDone is true, so cancel returns to the pause menu instead of the
            // main menu.
            if (!pageDone) {
                screenState = 5;
            }
            else {
                frameTick = -1;
                screenState = 9;
            }
            menuDir = -1;
            pageNum = 0;
            menuScroll = 0;
            return;
        }
        if (subScreen == 3 || subScreen == 4) {
            if (isUpPressed()) {
                menuDir = 2;
                frameTick = 0;
            }
            else if (isKeyPressed(51488)) {
                menuDir = 1;
                frameTick = 0;
            }
        }
        else if (subScreen == 2 && isKeyPressed(49184)) {
            musicEnabled = !musicEnabled;
            frameTick = 0;
        }
        // Frame 0 clears and frame 1 draws; later frames leave the page as drawn until the next
        // key.
        if (frameTick == 0) {
            screen.setColor(0);
            screen.setClip(0, 0, 176, 204);
            screen.fillRect(0, 0, 176, 204);
        }
        else if (frameTick == 1) {
            if (subScreen == 4) {
                menuLineCount = 2;
                drawTextPage("应用名称：^武松^运行商：^青松娱乐^版权:^远山软件^客服信息：^电话：^400-0000000^邮箱：^services@games.example", 16770143);
                drawStringCentered(new StringBuffer().append(pageNum + 1).append("/").append(menuLineCount).toString(), -1, 204 - lineHeight, 0, 16777215);
            }
            else if (subScreen == 3) {
                menuLineCount = 3;
                drawTextPage("操作说明：^左软键:返回^右软键:确定^方向键左/数字键4:^向左移动^方向键右/数字键6:^向右移动^方向键上/数字键2:^跳跃^（跳起后再按可二段跳）^中间键及数字键5:^攻击^（如果连续攻击会消耗^体力值，屏幕左上角蓝^色条为人物的体力值，^体力低时将无法连续攻^击。站着不动可慢慢恢^复。）^#号键:^飞刀技能。^游戏中按按键提示操作^可出现特殊技能", 16770143);
                drawStringCentered(new StringBuffer().append(pageNum + 1).append("/").append(menuLineCount).toString(), -1, 204 - lineHeight, 0, 16777215);
            }
            else if (subScreen == 2) {
                WusongCanvas.soundLabel = (musicEnabled ? "音乐:开启" : "音乐:关闭");
                drawTextPage(WusongCanvas.soundLabel, 16770143);
            }
            // A forward label appears only while a later page exists.
            if ((subScreen == 3 || subScreen == 4) && pageNum < menuLineCount - 1) {
                drawSoftKeys("下一页", null);
            }
            drawSoftKeys(null, "返回");
        }
        ++frameTick;
    }
    /**
     * Both images are centered on the 176 by 204 screen with anchor 3, horizontal and vertical
     * center.
     */
    private void drawLogoSplash() {
        WusongCanvas.screen.setColor(-1);
        WusongCanvas.screen.fillRect(0, 0, 176, 204);
        if (phase == 2) {
            if (redImage != null) {
                WusongCanvas.screen.drawImage(redImage, 88, 102, 3);
            }
            updateSplashTimer();
        }
        else if (bboxImage != null) {
            WusongCanvas.screen.drawImage(bboxImage, 88, 102, 3);
        }
    }
    /**
     * Runs one loading step per frame from loadStep 0 to 16 while drawing a progress line along
     * the bottom row; step 16 goes to the main menu.
     */
    private void updateLoadingScreen() {
        drawIntroBackground();
        drawWaveBackground();
        drawStringCentered("装载中......", -1, 159, 16777215, 0);
        // Line length grows with the step: step 8 gives 176 * 8 / 16 = 88 pixels.
        final int barWidth = 176 * loadStep / 16;
        WusongCanvas.screen.setColor(16711680);
        WusongCanvas.screen.drawLine(0, 203, 176, 203);
        WusongCanvas.screen.setColor(16777215);
        WusongCanvas.screen.drawLine(0, 203, barWidth, 203);
        if (loadStep != 0) {
            if (loadStep == 1) {
                releaseBigImages();
            }
            else if (loadStep == 2) {
                world = new World();
            }
            else if (loadStep < 3 || loadStep > 12) {
                if (loadStep >= 13 && loadStep <= 14) {
                    if (loadStep == 13) {
                        loadSpriteTable();
                    }
                    else {
                        // Offscreen tile cache: screen size plus a two-tile margin, tile aligned
                        WusongCanvas.mapPixelWidth = 176 + WusongCanvas.tileW * 2 & ~(WusongCanvas.tileW - 1);
                        WusongCanvas.mapPixelHeight = 188 + WusongCanvas.tileH * 2 & ~(WusongCanvas.tileH - 1);
                        // With 16-pixel tiles this is (176 + 32) & ~15 = 208 by (188 + 32) & ~15 =
                        // 208, thirteen tiles each way, since + binds tighter than &.
                        WusongCanvas.mapImage = Image.createImage(WusongCanvas.mapPixelWidth, WusongCanvas.mapPixelHeight);
                        offscreen = WusongCanvas.mapImage.getGraphics();
                    }
                }
                else if (loadStep != 15) {
                    WusongCanvas.frameTick = 1;
                    resetToMenu();
                    // Returns before the increment, so loadStep stays at 16.
                    return;
                }
            }
        }
        ++loadStep;
    }
    /**
     * Main menu: six labels cut from splashImages[3], an animated cursor on routeIndex, and
     * confirm actions.
     */
    private void updateMainMenu() {
        setClipRect(0, 0, 176, 204);
        drawBackground();
        screen.drawImage(splashImages[0], 16, 0, 20);
        screen.drawImage(splashImages[1], 10, 16, 20);
        drawWaveBackground();
        // Row i is clipped to 13 pixels at y 78 + 21i and shows the 13-pixel strip i of the sheet.
        for (int i = 0; i < 6; ++i) {
            setClipRect(0, 78 + i * 21, 176, 13);
            screen.drawImage(splashImages[3], 88, 78 + i * 21 - i * 13, 17);
        }
        // Two 9 by 9 cursor markers at x 51 and 118 on the chosen row; animFrame picks the 9-pixel
        // frame.
        setClipRect(51, 81 + (WusongCanvas.routeIndex - 1) * 21, 9, 9);
        screen.drawImage(splashImages[3], 51 - animFrame * 9, 3 + (WusongCanvas.routeIndex - 1) * 21, 20);
        setClipRect(118, 81 + (WusongCanvas.routeIndex - 1) * 21, 9, 9);
        screen.drawImage(splashImages[3], 118 - animFrame * 9, 3 + (WusongCanvas.routeIndex - 1) * 21, 20);
        ++WusongCanvas.frameTick;
        if (WusongCanvas.frameTick % 3 == 0) {
            ++WusongCanvas.animFrame;
            if (WusongCanvas.animFrame > 2) {
                WusongCanvas.animFrame = 0;
            }
        }
        // The cursor wraps between 1 and 6.
        if (isKeyPressed(5140)) {
            --WusongCanvas.routeIndex;
            if (WusongCanvas.routeIndex < 1) {
                WusongCanvas.routeIndex = 6;
            }
        }
        else if (isKeyPressed(10560)) {
            ++WusongCanvas.routeIndex;
            if (WusongCanvas.routeIndex > 6) {
                WusongCanvas.routeIndex = 1;
            }
        }
        else if (isKeyPressed(49184)) {
            switch (WusongCanvas.routeIndex) {
                // New game: with saved progress it asks for confirmation first, else it goes
                // straight to the intro text.
                case 1: {
                    resetGameState();
                    if (loadGameRecord()) {
                        screenState = 18;
                        break;
                    }
                    screenState = 10;
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    selectSubMenu(WusongCanvas.routeIndex);
                    break;
                }
                // Continue: loads the record and opens stage select; without a record nothing
                // happens.
                case 2: {
                    resetGameState();
                    if (loadGameRecord()) {
                        screenState = 22;
                        break;
                    }
                    break;
                }
                case 6: {
                    screenState = 0;
                    break;
                }
            }
            // Reset so the next screen starts its own animation at frame 0.
            WusongCanvas.frameTick = 0;
            WusongCanvas.animFrame = 0;
        }
    }
    /**
     * Pause menu and lost-game screen. Callers set frameTick -1, so the first frame sees 0 and
     * draws the backdrop once; later frames only redraw the menu band.
     */
    private void updateGameOver() {
        ++frameTick;
        // Set every frame, so the sound label always shows this form.
        soundLabel = (musicEnabled ? "：开启" : "：关闭");
        if (frameTick == 0) {
            setClipRect(0, 0, 176, 204);
            WusongCanvas.screen.setColor(0);
            drawScrollingMap(World.cameraX, World.cameraY);
            if (!gameLost) {
                World.draw();
            }
            if (gameLost) {
                World.draw();
                drawStringCentered("游戏失败", -1, 102, 0, 16777215);
            }
            drawHud();
            if (!gameLost) {
                drawSoftKeys("确认", null);
            }
            else {
                drawSoftKeys("退出", "继续游戏");
            }
            ++frameTick;
        }
        if (!gameLost) {
            setGraphicsClip(WusongCanvas.screen, 0, 102 - textScroll, 176, textScroll << 1);
            drawMenuLabels(88, 102);
            drawSelectedItem(102);
            if (dialogDir == 0) {
                // textScroll jumps from 0 to its target in one step because the step equals the
                // target; 5 labels and 12-pixel lines give 12 * 6 / 2 = 36.
                if (textScroll < lineHeight * (WusongCanvas.menuLabels.length + 1) / 2) {
                    textScroll += lineHeight * (WusongCanvas.menuLabels.length + 1) / 2;
                    return;
                }
            }
            else if (dialogDir == 1 && textScroll > 0) {
                textScroll -= lineHeight * (WusongCanvas.menuLabels.length + 1) / 2;
                frameTick = -1;
                return;
            }
            updateRouteMovement();
            // Items that leave this screen close the panel first; item 3, the music toggle, runs
            // at once without closing.
            if (textScroll != 0 && pendingAction > 0 && (pendingItem == 1 || pendingItem == 2 || pendingItem == 4 || pendingItem == 5 || pendingItem == 36)) {
                dialogDir = 1;
                return;
            }
            // Reached with textScroll 0 after closing, or at once for item 3.
            if (pendingAction > 0) {
                handleMenuKey(pendingItem);
                frameTick = -1;
                pendingAction = 0;
                dialogDir = 0;
            }
        }
        else {
            // Retry: stats go back to their start values, loadGameRecord restores the saved ones,
            // and the level maps through stageMap, e.g. level 7 restarts at level 4.
            if (isCancelPressed()) {
                flowState = 0;
                playerHp = 100;
                maxHp = 100;
                playerLives = 6;
                playerEnergy = 50;
                loadGameRecord();
                WusongCanvas.selectedOption = stageMap[WusongCanvas.selectedOption];
                WusongCanvas.screenState = 2;
                return;
            }
            // Quit to the main menu.
            if (isConfirmPressed()) {
                resetToMenu();
            }
        }
    }
    /**
     * Reads /a.bin: a 2-byte count, then that many SpriteEntry records; returns the bytes used, 2
     * plus what each entry reports, or 0 on any error.
     */
    private int loadSpriteTable() {
        try {
            final InputStream resourceAsStream = getClass().getResourceAsStream("/a.bin");
            final int count = readUnsignedShort(resourceAsStream);
            int total = 2;
            World.sprites = new SpriteEntry[count];
            for (int i = 0; i < count; ++i) {
                final SpriteEntry spriteEntry = new SpriteEntry();
                World.sprites[i] = spriteEntry;
                total += spriteEntry.load(resourceAsStream);
            }
            resourceAsStream.close();
            return total;
        }
        catch (Exception ex) {
            System.out.println("err");
            return 0;
        }
    }
    /**
     * Loads the images a level needs, keeping ones already loaded. All loads share one try, so a
     * failure skips the rest of that case.
     */
    private void loadLevelImages(final int levelIndex) {
        try {
            if (zhujiaoImage == null) {
                zhujiaoImage = Image.createImage("/zhujiao.png");
            }
            if (coolImage == null) {
                coolImage = Image.createImage("/cool.png");
            }
            switch (levelIndex) {
                case 0: {
                    if (keyHelpImage == null) {
                        keyHelpImage = Image.createImage("/keyhelp.png");
                    }
                    if (eatImage == null) {
                        eatImage = Image.createImage("/eat.png");
                    }
                    if (shitouImage == null) {
                        shitouImage = Image.createImage("/shitou.png");
                    }
                    if (enemy1Image == null) {
                        enemy1Image = Image.createImage("/enemy1.png");
                    }
                    break;
                }
                case 1: {
                    if (eatImage == null) {
                        eatImage = Image.createImage("/eat.png");
                    }
                    if (diciImage == null) {
                        diciImage = Image.createImage("/dici.png");
                    }
                    if (enemy1Image == null) {
                        enemy1Image = Image.createImage("/enemy1.png");
                    }
                    break;
                }
                case 2: {
                    if (keyHelpImage == null) {
                        keyHelpImage = Image.createImage("/keyhelp.png");
                    }
                    if (bossImage == null) {
                        bossImage = Image.createImage("/boss.png");
                    }
                    break;
                }
                case 3: {
                    if (keyHelpImage == null) {
                        keyHelpImage = Image.createImage("/keyhelp.png");
                    }
                    if (eatImage == null) {
                        eatImage = Image.createImage("/eat.png");
                    }
                    if (diciImage == null) {
                        diciImage = Image.createImage("/dici.png");
                    }
                    if (jiguanImage == null) {
                        jiguanImage = Image.createImage("/jiguan.png");
                    }
                    if (enemy2Image == null) {
                        enemy2Image = Image.createImage("/enemy2.png");
                    }
                    break;
                }
                case 4: {
                    break;
                }
                case 5: {
                    if (panjilianImage == null) {
                        panjilianImage = Image.createImage("/panjilian.png");
                    }
                    break;
                }
                case 6:
                case 7: {
                    if (panjilianImage == null) {
                        panjilianImage = Image.createImage("/panjilian.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    break;
                }
                case 8: {
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    break;
                }
                case 9:
                case 10:
                case 12: {
                    if (eatImage == null) {
                        eatImage = Image.createImage("/eat.png");
                    }
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    break;
                }
                case 11: {
                    if (keyHelpImage == null) {
                        keyHelpImage = Image.createImage("/keyhelp.png");
                    }
                    if (eatImage == null) {
                        eatImage = Image.createImage("/eat.png");
                    }
                    if (jiguanImage == null) {
                        jiguanImage = Image.createImage("/jiguan.png");
                    }
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    if (diciImage == null) {
                        diciImage = Image.createImage("/dici.png");
                    }
                    break;
                }
                case 13: {
                    if (keyHelpImage == null) {
                        keyHelpImage = Image.createImage("/keyhelp.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    /**
     * Loads the logo images, the menu images and the music; a failure ends the loading silently.
     */
    private static void loadBaseImages() {
        try {
            bboxImage = Image.createImage("/bbox.png");
            redImage = Image.createImage("/red.png");
            kingImage = Image.createImage("/king86.png");
            if (WusongCanvas.splashImages[0] == null) {
                loadImageSlot(0, "/splash.png");
            }
            if (WusongCanvas.splashImages[1] == null) {
                loadImageSlot(1, "/splash1.png");
            }
            if (WusongCanvas.splashImages[2] == null) {
                loadImageSlot(2, "/splash2.png");
            }
            if (WusongCanvas.splashImages[3] == null) {
                loadImageSlot(3, "/splash3.png");
            }
            loadMusic("/s.mid");
        }
        catch (Exception ex) {}
    }
    /**
     * Format: a signed big-endian 16-bit length, then that many bytes, so a script holds at most
     * 32767 bytes. On failure scriptData keeps its old content.
     */
    private static void loadScript(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            final short length = dataInputStream.readShort();
            WusongCanvas.scriptData = new byte[length];
            for (short index = 0; index < length; ++index) {
                WusongCanvas.scriptData[index] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    /**
     * Reads each track's bytes in turn from one resource and builds a realized Player over them.
     * musicSizes holds {size, type index} pairs: track 0 has 213 bytes and track 1 has 147, both
     * type 1, audio/midi.
     */
    private static void loadMusic(final String path) {
        try {
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
            for (int i = 0; i < WusongCanvas.players.length; i++) {
                final int size = WusongCanvas.musicSizes[i << 1];
                WusongCanvas.musicBuffers[i] = new byte[size];
                resourceAsStream.read(WusongCanvas.musicBuffers[i], 0, size);
                if (WusongCanvas.musicBuffers[i] != null) {
                    WusongCanvas.audioStreams[i] = new ByteArrayInputStream(WusongCanvas.musicBuffers[i]);
                    WusongCanvas.musicData[i] = (byte)WusongCanvas.musicSizes[i * 2 + 1];
                    WusongCanvas.players[i] = Manager.createPlayer(WusongCanvas.audioStreams[i], WusongCanvas.musicTypes[WusongCanvas.musicData[i]]);
                    WusongCanvas.players[i].realize();
                }
            }
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Format: four big-endian unsigned shorts, width, height, tileW and tileH, then two layers of
     * width * height two-byte cells. Returns 8 plus the bytes read, or -1 on error.
     */
    private int loadTileMap(final String path) {
        int bytesRead = 0;
        try {
            final InputStream resourceAsStream = getClass().getResourceAsStream(path);
            WusongCanvas.tileData = new byte[1][];
            WusongCanvas.mapWidths = new int[1];
            WusongCanvas.mapHeights = new int[1];
            WusongCanvas.tileLayerBytes = new int[1];
            for (int i = 0; i < 1; ++i) {
                WusongCanvas.mapWidths[0] = readUnsignedShort(resourceAsStream);
                WusongCanvas.mapHeights[0] = readUnsignedShort(resourceAsStream);
                WusongCanvas.tileW = readUnsignedShort(resourceAsStream);
                WusongCanvas.tileH = readUnsignedShort(resourceAsStream);
                // A 100 by 20 map gives 4000 bytes per layer, 8000 in all, and a return of 8008.
                final int layerBytes = WusongCanvas.mapHeights[0] * WusongCanvas.mapWidths[0] * 2;
                final int totalBytes = layerBytes * 2;
                WusongCanvas.tileLayerBytes[0] = layerBytes;
                WusongCanvas.tileData[0] = new byte[totalBytes];
                bytesRead = 8 + readBytesInto(resourceAsStream, WusongCanvas.tileData[0], 0, totalBytes);
            }
            resourceAsStream.close();
            return bytesRead;
        }
        catch (Exception ex) {
            System.out.println("err");
            return -1;
        }
    }
    /**
     * 400 is Player.STARTED.
     */
    private static boolean isAnyPlayerPlaying() {
        for (int i = 0; i < WusongCanvas.players.length; ++i) {
            if (WusongCanvas.players[i] != null && WusongCanvas.players[i].getState() == 400) {
                return true;
            }
        }
        return false;
    }
    /**
     * Moves the route cursor and picks an item. With more than one choice, 0x1414 moves back and
     * 0x2940 forward, skipping disabled entries and wrapping; 0x4020 or 0x8000 picks. With one or
     * no choice the route's last entry is picked at once.
     */
    private void updateRouteMovement() {
        if (WusongCanvas.menuItemCount > 1) {
            if ((WusongCanvas.keysPressed & 0x1414) != 0x0) {
                do {
                    --WusongCanvas.routeIndex;
                    if (WusongCanvas.routeIndex <= 0) {
                        WusongCanvas.routeIndex = WusongCanvas.route.length - 3;
                    }
                } while ((WusongCanvas.route[WusongCanvas.routeIndex] & 0x20000) != 0x0);
                WusongCanvas.frameTick = 0;
            }
            else if ((WusongCanvas.keysPressed & 0x2940) != 0x0) {
                do {
                    ++WusongCanvas.routeIndex;
                    if (WusongCanvas.routeIndex > WusongCanvas.route.length - 3) {
                        WusongCanvas.routeIndex = 1;
                    }
                } while ((WusongCanvas.route[WusongCanvas.routeIndex] & 0x20000) != 0x0);
                WusongCanvas.frameTick = 0;
            }
            if (((WusongCanvas.keysPressed & 0x4020) != 0x0 || (WusongCanvas.keysPressed & 0x8000) != 0x0) && WusongCanvas.menuItemCount > 1) {
                WusongCanvas.pendingItem = WusongCanvas.route[WusongCanvas.routeIndex];
                WusongCanvas.pendingAction = 3;
            }
        }
        else {
            WusongCanvas.pendingItem = WusongCanvas.route[WusongCanvas.route.length - 1];
            WusongCanvas.pendingAction = 3;
            // With no choice at all the default runs here; with one choice it waits for
            // updateGameOver.
            if (WusongCanvas.menuItemCount == 0) {
                handleMenuKey(WusongCanvas.pendingItem);
            }
        }
    }
    /**
     * A new press replaces keysDown, so only the last key pressed is held.
     */
    public final void keyPressed(final int keyCode) {
        if (WusongCanvas.inputLock > 0) {
            return;
        }
        WusongCanvas.keysDown = keyToAction(keyCode);
    }
    /**
     * If a frame already saw the key held, its bits are cleared now; otherwise they are noted so
     * renderFrame can clear them after one frame.
     */
    public final void keyReleased(final int keyCode) {
        final int mask = keyToAction(keyCode);
        if ((WusongCanvas.prevKeys & mask) != 0x0) {
            WusongCanvas.keysDown &= ~mask;
        }
        else {
            WusongCanvas.keysReleasedBits |= mask;
        }
    }
    /**
     * Writes the same mask again, so holding a key makes no new edges.
     */
    public final void keyRepeated(final int keyCode) {
        if (WusongCanvas.inputLock > 0) {
            return;
        }
        WusongCanvas.keysDown = keyToAction(keyCode);
    }
    /**
     * Shows cutscene frame (loadProgress + 1) / 2, so two counts per frame; at 24, frame 12, it
     * opens the title animation.
     */
    private void updateIntroProgress() {
        drawCutsceneFrame((WusongCanvas.loadProgress + 1) / 2);
        if (WusongCanvas.loadProgress >= 24) {
            selectRoute(5, 1);
            setInputLock(10);
            WusongCanvas.screenState = 4;
            WusongCanvas.frameTick = 0;
            WusongCanvas.animFrame = 0;
            WusongCanvas.introFrame = 0;
        }
    }
    /**
     * Reads record 1 in the order saveGameRecord writes it and sets score and the player stats;
     * false when the store is empty or anything fails.
     */
    private boolean loadGameRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("wusong", true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                return false;
            }
            final byte[] record = recordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            score = dataInputStream.readInt();
            WusongCanvas.playerHp = dataInputStream.readInt();
            WusongCanvas.playerLives = dataInputStream.readByte();
            WusongCanvas.maxHp = dataInputStream.readInt();
            WusongCanvas.lostFlag = dataInputStream.readBoolean();
            dataInputStream.close();
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
            return false;
        }
    }
    /**
     * Puts progress and player stats back to a new game's values; saved data is untouched.
     */
    private void resetGameState() {
        WusongCanvas.selectedOption = 0;
        score = 0;
        WusongCanvas.playerHp = 100;
        WusongCanvas.maxHp = 100;
        WusongCanvas.playerLives = 6;
        WusongCanvas.playerEnergy = 50;
        WusongCanvas.lostFlag = false;
        WusongCanvas.storyDone = false;
        WusongCanvas.dialogueActive = false;
        WusongCanvas.menuCounter = 0;
        flowState = 0;
        WusongCanvas.menuDir = -1;
        dialogIndex = 0;
        WusongCanvas.chapter = 0;
        WusongCanvas.inDialog = false;
        WusongCanvas.hintVisible = false;
        blinkTimer = 0;
        WusongCanvas.hintIndex = 0;
        WusongCanvas.gameOverFlag = false;
    }
    public final void paint(final Graphics graphics) {
        renderFrame(graphics);
    }
    /**
     * Starts a track only when music is on, the canvas is shown and no track is playing, so a
     * playing track is never cut off.
     */
    public static void playMusic(final int track) {
        if (!WusongCanvas.musicEnabled || track < 0 || canvasHidden) {
            return;
        }
        if (isAnyPlayerPlaying()) {
            return;
        }
        stopAllMusic();
        try {
            if (WusongCanvas.players[track] != null) {
                // Realized again because stopAllMusic deallocates players.
                WusongCanvas.players[track].realize();
                WusongCanvas.players[track].prefetch();
                WusongCanvas.players[track].start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Shows a title story: the bars grow to 30 pixels, the lines scroll up 3 pixels a frame, the
     * bars shrink, and then it goes to loadLevel, or to the main menu after the ending.
     */
    private void drawScrollingText(final String[] lines) {
        WusongCanvas.screen.setColor(0);
        WusongCanvas.screen.setClip(0, 0, 176, 204);
        if (screenState == 12) {
            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash4.png");
                }
            }
            catch (Exception ex5) {}
            WusongCanvas.screen.drawImage(splashImage, 0, 0, 20);
        }
        else if (screenState == 16) {
            try {
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash5.png");
                }
            }
            catch (Exception ex6) {}
            drawBackground();
            WusongCanvas.screen.drawImage(splashImage, 0, 0, 20);
        }
        else {
            try {
                if (splashImages[0] == null) {
                    splashImages[0] = Image.createImage("/splash.png");
                }
            }
            catch (Exception ex7) {}
            drawBackground();
            WusongCanvas.screen.drawImage(splashImages[0], 16, 0, 20);
        }
        if (pageIndex == 0) {
            if (fadeCounter >= 30) {
                WusongCanvas.screen.setClip(0, 30, 176, 144);
                WusongCanvas.screen.setFont(WusongCanvas.font);
                WusongCanvas.screen.setColor(16777215);
                for (int i = 0; i < lines.length; ++i) {
                    // Line i starts at y 174 and moves up with scrollOffset, one line height plus
                    // 1 apart.
                    drawStringCentered(lines[i], -1, 174 - scrollOffset + i * (lineHeight + 1), 16777215, 0);
                }
                scrollOffset += 3;
                // With 23 lines and a 12-pixel line height it ends at scrollOffset 24 * 12 + 144 =
                // 432, after 144 frames.
                if (scrollOffset > (lines.length + 1) * lineHeight + 204 - 60) {
                    pageIndex = 1;
                }
            }
            else {
                ++fadeCounter;
            }
        }
        else if (fadeCounter > 0) {
            --fadeCounter;
        }
        else {
            // Images are freed before the next screen loads its own.
            splashImages[0] = null;
            splashImage = null;
            System.gc();
            pageIndex = 0;
            scrollOffset = 0;
            stopAllMusic();
            if (screenState == 16) {
                resetToMenu();
            }
            else {
                screenState = 2;
            }
        }
        if ((WusongCanvas.keysPressed & 0x10000) != 0x0) {
            pageIndex = 1;
        }
        WusongCanvas.screen.setColor(0);
        // drawStringCentered resets the clip to the full screen, so these bars, 30 pixels high
        // while the text scrolls, hide text outside the middle band.
        WusongCanvas.screen.fillRect(0, 0, 176, fadeCounter);
        WusongCanvas.screen.fillRect(0, 204 - fadeCounter, 176, fadeCounter);
        drawSoftKeys(null, "跳过");
    }
    public static void clearDisplay() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }
    /**
     * Counts -8 up to 0, then 1 up to 20, about 28 frames in all, then moves to screen 3 and
     * blocks in waitMillis for 41 repaints 50 ms apart.
     */
    private void updateSplashTimer() {
        if (startDelay <= 0) {
            ++startDelay;
            return;
        }
        if (startDelay < 20) {
            ++startDelay;
            return;
        }
        screenState = 3;
        waitMillis(40, 50);
    }
    private static void releaseBigImages() {
        redImage = null;
        bboxImage = null;
        kingImage = null;
        System.gc();
    }
    /**
     * right is drawn against the right edge and goes with key 0x8000; left is drawn at x 3 and
     * goes with 0x10000. null skips a label.
     */
    private static void drawSoftKeys(final String right, final String left) {
        if (left != null) {
            drawStringCentered(left, 3, 204 - lineHeight, 0, 16777215);
        }
        if (right != null) {
            drawStringCentered(right, 176 - WusongCanvas.font.stringWidth(right) - 2, 204 - lineHeight, 0, 16777215);
        }
    }
    /**
     * Drawn only during the first 17 intro frames, and only when the title image is loaded.
     */
    private void drawIntroBackground() {
        if (introFrame < 17 && WusongCanvas.splashImages[0] != null) {
            drawBackground();
            screen.drawImage(splashImages[0], 16, 0, 20);
            screen.drawImage(splashImages[1], 10, 16, 20);
        }
    }
    /**
     * Label k is drawn centered at top + (k + 1) * lineHeight; label 2 gets the sound state
     * appended.
     */
    private static void drawMenuLabels(final int x, final int centerY) {
        int top = centerY - menuLabels.length * lineHeight / 2 - 13;
        int row = 1;
        for (int i = 0; i < menuLabels.length; ++i) {
            String label = menuLabels[i];
            if (i == 2) {
                label = new StringBuffer().append(menuLabels[i]).append(soundLabel).toString();
            }
            drawStringShadow(label, x, top + row * lineHeight, 0, 16777215, 17);
            ++row;
        }
    }
    /**
     * Redraws the chosen label in a highlight color over the list. Its index is routeIndex - 1
     * minus disabled entries before the cursor, e.g. routeIndex 3 in route 3 gives label 2.
     */
    private static void drawSelectedItem(final int centerY) {
        if (WusongCanvas.menuItemCount <= 0) {
            return;
        }
        int y = centerY - menuLabels.length * lineHeight / 2 - 13;
        // A route whose header is not 39 places the highlight 10 pixels lower.
        if ((WusongCanvas.route[0] & 0xFFFF) != 39) {
            y += 10;
        }
        int i = WusongCanvas.routeIndex - 1;
        int index = 0;
        while (true) {
            if (index < WusongCanvas.routeIndex) {
                if ((WusongCanvas.route[index] & 0x20000) != 0x0) {
                    --i;
                }
                ++index;
            }
            else {
                break;
            }
        }
        String label = WusongCanvas.menuLabels[i];
        if (i == 2) {
            label = new StringBuffer().append(WusongCanvas.menuLabels[i]).append(soundLabel).toString();
        }
        drawStringShadow(label, -1, y + i * lineHeight + lineHeight, 0, 6461906, 20);
    }
    /**
     * Draws the bottom bar, the menu soft key during plain play, and the portrait with health,
     * energy and life bars.
     */
    private void drawHud() {
        if (noDraw) {
            return;
        }
        drawStatusBar();
        if (!inDialog && screenState == 7 && !dialogueActive) {
            drawSoftKeys("菜单", " ");
        }
        WusongCanvas.screen.setClip(0, 0, 85, 49);
        WusongCanvas.screen.drawImage(coolImage, 0, 0, 20);
        WusongCanvas.screen.setColor(16711680);
        // Health fills 37 pixels at full: 50 of 100 gives 18. Energy is drawn one pixel per point
        // and each life is a 4 by 3 block, 5 pixels apart.
        WusongCanvas.screen.fillRect(45, 22, 37 * WusongCanvas.playerHp / WusongCanvas.maxHp, 3);
        WusongCanvas.screen.setColor(22747);
        WusongCanvas.screen.fillRect(1, 1, WusongCanvas.playerEnergy, 3);
        if (WusongCanvas.playerLives > 0) {
            WusongCanvas.screen.setColor(65280);
            for (int i = 1; i <= WusongCanvas.playerLives; ++i) {
                WusongCanvas.screen.fillRect(37 + 5 * i, 28, 4, 3);
            }
        }
    }
    /**
     * Draws map cells in columns startCol..endCol and rows startRow..endRow, both inclusive, into
     * the wrapping offscreen cache. For cells outside the map only the clip is set, so that cache
     * cell keeps its old pixels.
     */
    private void drawTileRange(final Graphics graphics, final int startCol, final int startRow, final int endCol, final int endRow) {
        // Cache rows wrap, e.g. row 14 with 16-pixel tiles lands at 224 % 208 = 16.
        int rowY = startRow * WusongCanvas.tileH % WusongCanvas.mapPixelHeight;
        for (int i = startRow; i <= endRow; ++i) {
            int colX = startCol * WusongCanvas.tileW % WusongCanvas.mapPixelWidth;
            for (int j = startCol; j <= endCol; ++j) {
                final int cell = tileIndexAt(j, i);
                graphics.setClip(colX, rowY, WusongCanvas.tileW, WusongCanvas.tileH);
                if (cell != -1) {
                    // Pass 0 draws the second layer from tileImages[1]; pass 1 draws the first
                    // layer from tileImages[0] on top of it.
                    for (byte pass = 0; pass <= 1; ++pass) {
                        int base = 0;
                        if (pass < 1) {
                            base = WusongCanvas.tileLayerBytes[0];
                        }
                        // Flags byte: 0xFF is an empty cell, bit 0 is the tile number's high bit,
                        // bits 6 and 7 the flips.
                        final byte tile = WusongCanvas.tileData[0][cell + base];
                        if (tile != -1) {
                            final int cols = (pass == 1) ? WusongCanvas.tileCols[0] : WusongCanvas.tileCols[1];
                            // E.g. flags 0x01 and low byte 5 give tile 261; with 10 columns that
                            // is row 26, column 1, offset x 16 and y 416.
                            final int tileNum = (WusongCanvas.tileData[0][cell + base + 1] & 0xFF) + ((tile & 0x1) << 8);
                            final int tileOffsetY = tileNum / cols * WusongCanvas.tileH;
                            final int tileOffsetX = tileNum % cols * WusongCanvas.tileW;
                            this.tileOffsetX = tileOffsetX;
                            this.tileOffsetY = tileOffsetY;
                            if (pass <= 0) {
                                if ((tile & 0xC0) == 0x0) {
                                    graphics.drawImage(WusongCanvas.tileImages[1], colX - tileOffsetX, rowY - tileOffsetY, 20);
                                }
                                else {
                                    final int transform = computeFlip(tile, WusongCanvas.tileImages[1].getWidth(), WusongCanvas.tileImages[1].getHeight());
                                    graphics.drawRegion(WusongCanvas.tileImages[1], 0, 0, WusongCanvas.tileImages[1].getWidth(), WusongCanvas.tileImages[1].getHeight(), transform, colX - this.tileOffsetX, rowY - this.tileOffsetY, 20);
                                }
                            }
                            else if ((tile & 0xC0) == 0x0) {
                                graphics.drawImage(WusongCanvas.tileImages[0], colX - tileOffsetX, rowY - tileOffsetY, 20);
                            }
                            else {
                                final int transform = computeFlip(tile, WusongCanvas.tileImages[0].getWidth(), WusongCanvas.tileImages[0].getHeight());
                                graphics.drawRegion(WusongCanvas.tileImages[0], 0, 0, WusongCanvas.tileImages[0].getWidth(), WusongCanvas.tileImages[0].getHeight(), transform, colX - this.tileOffsetX, rowY - this.tileOffsetY, 20);
                            }
                        }
                    }
                }
                if ((colX += WusongCanvas.tileW) >= WusongCanvas.mapPixelWidth) {
                    colX -= WusongCanvas.mapPixelWidth;
                }
            }
            if ((rowY += WusongCanvas.tileH) >= WusongCanvas.mapPixelHeight) {
                rowY -= WusongCanvas.mapPixelHeight;
            }
        }
    }
    /**
     * Copies a width by height block from cache position (srcX, srcY) to screen position (destX,
     * destY). The clip cuts it out of the full cache image.
     */
    private static void drawOffsetArea(final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        WusongCanvas.screen.setClip(destX, destY, width, height);
        WusongCanvas.screen.clipRect(destX, destY, width, height);
        WusongCanvas.screen.drawImage(WusongCanvas.mapImage, destX - srcX, destY - srcY, 20);
    }
    /**
     * Keeps the cache holding the visible tile range and then copies the screen area out of it.
     * 176 / 16 + 1 = 12 and 188 / 16 + 1 = 12, so 13 columns and 13 rows fill the 208 by 208 cache
     * exactly.
     */
    private void drawScrollingMap(final int camX, final int camY) {
        if (noDraw) {
            fillScreen(0);
            return;
        }
        final Graphics offscreen = WusongCanvas.offscreen;
        // E.g. camX 40 with 16-pixel tiles gives columns 2 to 14.
        final int startCol = camX / WusongCanvas.tileW;
        final int endCol = startCol + 176 / WusongCanvas.tileW + 1;
        final int startRow = camY / WusongCanvas.tileH;
        final int endRow = startRow + 188 / WusongCanvas.tileH + 1;
        if (redrawAll) {
            redrawAll = false;
            drawTileRange(offscreen, startCol, startRow, endCol, endRow);
            cameraTileX = startCol;
            cameraTileXEnd = endCol;
            cameraTileY = startRow;
            cameraTileYEnd = endRow;
        }
        // Moving right draws columns cameraTileXEnd+1..endCol; moving left draws the new first column
        // up to the old first column minus one. These use the new row range, and the row step
        // below then fills any new rows across the new columns.
        if (cameraTileX != startCol) {
            int fromCol;
            int toCol;
            if (cameraTileX < startCol) {
                fromCol = cameraTileXEnd + 1;
                toCol = endCol;
            }
            else {
                fromCol = startCol;
                toCol = cameraTileX - 1;
            }
            drawTileRange(offscreen, fromCol, startRow, toCol, endRow);
            cameraTileX = startCol;
            cameraTileXEnd = endCol;
        }
        if (cameraTileY != startRow) {
            int fromRow;
            int toRow;
            if (cameraTileY < startRow) {
                fromRow = cameraTileYEnd + 1;
                toRow = endRow;
            }
            else {
                fromRow = startRow;
                toRow = cameraTileY - 1;
            }
            drawTileRange(offscreen, startCol, fromRow, endCol, toRow);
            cameraTileY = startRow;
            cameraTileYEnd = endRow;
        }
        // The tile cache wraps around, so the visible area may be split into up to four parts
        final int cacheX = camX % WusongCanvas.mapPixelWidth;
        final int cacheY = camY % WusongCanvas.mapPixelHeight;
        final int cacheEndX = (camX + 176) % WusongCanvas.mapPixelWidth;
        final int cacheEndY = (camY + 188) % WusongCanvas.mapPixelHeight;
        // E.g. camX 40 gives cacheX 40 and cacheEndX 216 % 208 = 8, so the view splits into 168
        // pixels from cache x 40 and 8 pixels from cache x 0 placed at screen x 168.
        if (cacheEndX > cacheX) {
            if (cacheEndY <= cacheY) {
                drawOffsetArea(cacheX, cacheY, 176, 188 - cacheEndY, 0, 0);
                drawOffsetArea(cacheX, 0, 176, cacheEndY, 0, 188 - cacheEndY);
            }
            else {
                drawOffsetArea(cacheX, cacheY, 176, 188, 0, 0);
            }
        }
        else if (cacheEndY > cacheY) {
            drawOffsetArea(cacheX, cacheY, 176 - cacheEndX, 188, 0, 0);
            drawOffsetArea(0, cacheY, cacheEndX, 188, 176 - cacheEndX, 0);
        }
        else {
            drawOffsetArea(cacheX, cacheY, 176 - cacheEndX, 188 - cacheEndY, 0, 0);
            drawOffsetArea(cacheX, 0, 176 - cacheEndX, cacheEndY, 0, 188 - cacheEndY);
            drawOffsetArea(0, cacheY, cacheEndX, 188 - cacheEndY, 176 - cacheEndX, 0);
            drawOffsetArea(0, 0, cacheEndX, cacheEndY, 176 - cacheEndX, 188 - cacheEndY);
        }
    }
    /**
     * Draws up to 9 lines of a '^'-separated text, starting menuScroll lines in, and turns a
     * pending page first. Each line is drawn twice: a dark copy one pixel down and right, then the
     * color on top.
     */
    private static void drawTextPage(final String text, final int color) {
        int start = 0;
        // A forward turn is only taken while a later page exists and skipRedraw shows that the
        // last page is not showing; a back turn needs pageNum above 0.
        if (menuDir != -1 && !skipRedraw) {
            if (menuDir == 1) {
                if (pageNum < menuLineCount - 1) {
                    ++pageNum;
                    menuScroll += 9;
                }
            }
            else if (pageNum > 0) {
                --pageNum;
                menuScroll -= 9;
            }
            clearAction();
        }
        else if (skipRedraw && WusongCanvas.menuScroll > 0 && menuDir == 2 && WusongCanvas.pageNum > 0) {
            WusongCanvas.menuScroll -= 9;
            --WusongCanvas.pageNum;
            clearAction();
        }
        // Lines before the current page get y below 2 and are skipped; the loop returns once y
        // passes the ninth line.
        int y = 2 - WusongCanvas.menuScroll * lineHeight;
        WusongCanvas.skipRedraw = false;
        int index;
        do {
            if (y >= 2 + lineHeight * 9) {
                return;
            }
            // Lines are separated by '^'
            if ((index = text.indexOf(94, start)) == -1) {
                index = text.length();
            }
            final String line = text.substring(start, index);
            if (y >= 2) {
                drawStringCentered(line, (176 - WusongCanvas.font.stringWidth(line)) / 2 + 1, y + 1, 4473924, 0);
                drawStringCentered(line, -1, y, color, -1);
            }
            y += lineHeight;
        } while ((start = index + 1) <= text.length());
        WusongCanvas.skipRedraw = true;
    }
    /**
     * x of -1 centers the text on the 176-pixel width; a negative outlineColor skips the four
     * one-pixel outline copies.
     */
    private static void drawStringShadow(final String text, int x, final int y, final int fillColor, final int outlineColor, final int anchor) {
        if (x == -1) {
            x = (176 - WusongCanvas.font.stringWidth(text)) / 2;
        }
        WusongCanvas.screen.setFont(WusongCanvas.font);
        if (outlineColor >= 0) {
            WusongCanvas.screen.setColor(outlineColor);
            WusongCanvas.screen.drawString(text, x + 1, y, anchor);
            WusongCanvas.screen.drawString(text, x - 1, y, anchor);
            WusongCanvas.screen.drawString(text, x, y + 1, anchor);
            WusongCanvas.screen.drawString(text, x, y - 1, anchor);
        }
        WusongCanvas.screen.setColor(fillColor);
        WusongCanvas.screen.drawString(text, x, y, anchor);
    }
    /**
     * Same as drawStringShadow with anchor 20, top left, but it first sets the clip to the full
     * screen, so any clip set by the caller is dropped.
     */
    private static void drawStringCentered(final String text, int x, final int y, final int fillColor, final int outlineColor) {
        if (x == -1) {
            x = (176 - WusongCanvas.font.stringWidth(text)) / 2;
        }
        WusongCanvas.screen.setFont(WusongCanvas.font);
        WusongCanvas.screen.setClip(0, 0, 176, 204);
        if (outlineColor >= 0) {
            WusongCanvas.screen.setColor(outlineColor);
            WusongCanvas.screen.drawString(text, x + 1, y, 20);
            WusongCanvas.screen.drawString(text, x - 1, y, 20);
            WusongCanvas.screen.drawString(text, x, y + 1, 20);
            WusongCanvas.screen.drawString(text, x, y - 1, 20);
        }
        WusongCanvas.screen.setColor(fillColor);
        WusongCanvas.screen.drawString(text, x, y, 20);
    }
    /**
     * serviceRepaints blocks until the paint is done, so each call is one whole frame.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }
    /**
     * Also clears all key state, so a key held during a screen change does not carry over as a
     * press.
     */
    private static void setInputLock(final int frames) {
        WusongCanvas.inputLock = frames;
        WusongCanvas.prevKeys = 0;
        WusongCanvas.keysPressed = 0;
        WusongCanvas.keysDown = 0;
    }
    private static void clearAction() {
        WusongCanvas.menuDir = -1;
    }
    /**
     * Goes back to the main menu: frees level images, reloads the menu images and resets menu and
     * loading state.
     */
    private void resetToMenu() {
        releaseImages();
        if (WusongCanvas.splashImages[0] == null) {
            loadImageSlot(0, "/splash.png");
        }
        if (WusongCanvas.splashImages[1] == null) {
            loadImageSlot(1, "/splash1.png");
        }
        if (WusongCanvas.splashImages[2] == null) {
            loadImageSlot(2, "/splash2.png");
        }
        if (WusongCanvas.splashImages[3] == null) {
            loadImageSlot(3, "/splash3.png");
        }
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/number.png");
            }
            catch (IOException ex) {}
        }
        WusongCanvas.routeIndex = 1;
        pageDone = false;
        WusongCanvas.pendingItem = -1;
        flowState = 0;
        WusongCanvas.gameLost = false;
        WusongCanvas.pauseRequested = false;
        WusongCanvas.screenState = 5;
    }
    /**
     * Runs on the thread the constructor starts; it ends when runGameLoop returns.
     */
    public final void run() {
        // Proportional face, plain style, small size; lineHeight is used for all text layout.
        WusongCanvas.font = Font.getFont(64, 0, 8);
        lineHeight = (short)WusongCanvas.font.getHeight();
        Thread.yield();
        loadBaseImages();
        runStartupSequence();
        runGameLoop();
    }
    /**
     * Writes 14 bytes, score, health, lives, max health and the lost flag, to record 1. Outside
     * screen 17 it only writes when the level's levelScores value is above score, so saved
     * progress never goes down; e.g. starting level 4 with score 1 saves score 3.
     */
    private void saveGameRecord() {
        if (WusongCanvas.screenState != 17) {
            if (levelScores[WusongCanvas.selectedOption] <= score) {
                return;
            }
            score = levelScores[WusongCanvas.selectedOption];
        }
        byte[] byteArray = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeInt(WusongCanvas.playerHp);
            dataOutputStream.writeByte(WusongCanvas.playerLives);
            dataOutputStream.writeInt(WusongCanvas.maxHp);
            dataOutputStream.writeBoolean(WusongCanvas.lostFlag);
            byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {}
        try {
            final RecordStore store = RecordStore.openRecordStore("wusong", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex2) {}
    }
    private static void setGraphicsClip(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }
    /**
     * A negative index hides the hint; any other index picks the icon and shows it.
     */
    public static void setHint(final int index) {
        if (index < 0) {
            WusongCanvas.hintVisible = false;
        }
        else {
            WusongCanvas.hintIndex = index;
            WusongCanvas.hintVisible = true;
        }
    }
    /**
     * Draws the current two-line dialogue page over the map, or on black for some pages. Confirm
     * moves on two lines, and on the chapter's last page it runs the chapter's actions and ends
     * the dialogue.
     */
    private void drawDialogue() {
        setClipRect(0, 0, 176, 204);
        // Pages in these line ranges are shown on a black screen rather than over the map.
        if ((dialogIndex >= 30 && dialogIndex <= 58) || (dialogIndex >= 220 && dialogIndex <= 236) || (dialogIndex >= 248 && dialogIndex <= 279) || (dialogIndex >= 192 && dialogIndex <= 198)) {
            fillScreen(0);
        }
        screen.setColor(0);
        screen.fillRect(0, 127, 176, 77);
        screen.setColor(15395046);
        screen.fillRect(1, 128, 174, 75);
        screen.setColor(13481875);
        screen.fillRect(2, 129, 172, 73);
        setClipRect(0, 0, 176, 204);
        screen.setFont(font);
        // Starts the text so that ten full-width characters would be centered.
        final int x = 176 - font.stringWidth("呵呵呵呵呵呵呵呵呵呵") >> 1;
        // Centers two lines in the 77-pixel box at y 127: with a 12-pixel font, (77 - 26) >> 1 =
        // 25, so y 152.
        int y = (77 - (lineHeight + 1 << 1) >> 1) + 204 - 77;
        screen.setColor(0);
        if (portraits[dialogIndex / 2] == -2) {
            fillScreen(0);
            y -= 63;
        }
        drawStringCentered(dialogLines[dialogIndex], x, y, 16777215, 8218697);
        drawStringCentered(dialogLines[dialogIndex + 1], x, y + lineHeight + 3, 16777215, 8218697);
        if (isKeyPressed(49184)) {
            if (dialogIndex == dialogEnds[chapter] - 1) {
                if (chapter == 0) {
                    World.actors[levelIndex].setAction(25, 1);
                }
                else if (chapter == 1) {
                    World.actors[levelIndex].setAction(25, 1);
                }
                else if (chapter == 2) {
                    World.actors[levelIndex].setAction(26, 1);
                }
                else if (chapter == 3) {
                    World.actors[levelIndex].setAction(27, 1);
                    setHint(4);
                }
                else if (chapter == 4) {
                    World.actors[levelIndex].setAction(28, 1);
                    setHint(4);
                }
                else if (chapter == 5) {
                    World.actors[levelIndex].setAction(30, 1);
                    World.actors[3].setAction(1, 1);
                    World.actors[3].setVisible(true);
                    setHint(5);
                }
                else if (chapter == 11 || chapter == 13 || chapter == 16 || chapter == 21) {
                    levelCleared = true;
                }
                inDialog = false;
                ++chapter;
            }
            dialogIndex += 2;
        }
    }
    /**
     * Draws part of kingImage for each cutscene frame; frame 0 shows only the background and
     * frames above 7 repeat the last view.
     */
    private static void drawCutsceneFrame(final int index) {
        screen.setColor(15395305);
        screen.fillRect(0, 0, 176, 204);
        switch (index) {
            case 0: {
                break;
            }
            case 1: {
                screen.setClip(-42, 51, 67, 69);
                screen.drawImage(kingImage, -42, 51, 20);
                break;
            }
            case 2: {
                screen.setClip(0, 51, 67, 69);
                screen.drawImage(kingImage, 0, 51, 20);
                break;
            }
            case 3: {
                screen.setClip(9, 50, 67, 69);
                screen.drawImage(kingImage, -58, 50, 20);
                break;
            }
            case 4: {
                screen.setClip(9, 50, 67, 69);
                screen.drawImage(kingImage, -126, 50, 20);
                break;
            }
            case 5: {
                screen.setClip(21, 60, 48, 47);
                screen.drawImage(kingImage, 21, -10, 20);
                break;
            }
            case 6: {
                screen.setClip(31, 72, 108, 53);
                screen.drawImage(kingImage, -17, 2, 20);
                break;
            }
            case 7: {
                screen.setClip(35, 78, 104, 46);
                screen.drawImage(kingImage, 35, -44, 20);
                break;
            }
            default: {
                screen.setClip(37, 80, 102, 44);
                screen.drawImage(kingImage, -67, -42, 20);
                break;
            }
        }
    }
    /**
     * Each of 11 bands fills from its top to the bottom, 20 pixels lower each time, so later bands
     * cover earlier ones and leave stripes; the eleventh reuses the last color.
     */
    private void drawBackground() {
        screen.setClip(0, 0, 176, 204);
        for (int i = 0; i < 11; ++i) {
            screen.setColor(palette[(i >= palette.length) ? (palette.length - 1) : i]);
            screen.fillRect(0, 0 + 20 * i, 176, 204);
        }
    }
    /**
     * dialogueActive ends only when paymentState is -1.
     */
    private void clearDialog() {
        if (paymentState == -1) {
            WusongCanvas.dialogueActive = false;
            paymentState = -1;
        }
    }
    /**
     * Coming back during plain play opens the pause menu, with a 2-frame input lock so the key
     * that resumed the app does not pick an item.
     */
    protected final void showNotify() {
        WusongCanvas.hidden = false;
        WusongCanvas.canvasHidden = false;
        if (screenState == 7 && !inDialog && !pauseRequested && !dialogueActive) {
            frameTick = -1;
            screenState = 9;
            selectRoute(3, 1);
            setInputLock(2);
        }
    }
    /**
     * Fills the bottom 22 rows, two colored lines and then a solid block, over the lower part of
     * the map.
     */
    private static void drawStatusBar() {
        WusongCanvas.screen.setClip(0, 182, 176, 22);
        WusongCanvas.screen.setColor(10308889);
        WusongCanvas.screen.drawLine(0, 182, 176, 182);
        WusongCanvas.screen.setColor(4269078);
        WusongCanvas.screen.drawLine(0, 183, 176, 183);
        WusongCanvas.screen.setColor(1705732);
        WusongCanvas.screen.fillRect(0, 184, 176, 20);
    }
    /**
     * Each particle starts at y 188 at a random x from 0 to 175, rises 2 pixels a frame drifting
     * -3 to 3 pixels sideways, and dies below y 124, about 32 frames later. Spawning one ends the
     * pass, so at most one starts per frame.
     */
    private void updateSnow() {
        setClipRect(0, 0, 176, 204);
        screen.setColor(16776960);
        for (int i = 0; i < snowflakes.length; ++i) {
            if (snowflakes[i][0] != 1) {
                snowflakes[i][0] = 1;
                snowflakes[i][1] = Math.abs(rng.nextInt() % 176);
                snowflakes[i][2] = 188;
                break;
            }
            screen.drawLine(snowflakes[i][1], snowflakes[i][2], snowflakes[i][1], snowflakes[i][2] + 1);
            snowflakes[i][1] += rng.nextInt() % 4;
            snowflakes[i][2] -= 2;
            if (snowflakes[i][2] < 124) {
                snowflakes[i][0] = 0;
            }
        }
    }
    /**
     * Icons are 15-pixel cells in keyHelpImage; index picks the column.
     */
    private static void drawSpecialIcon(final int x, final int y, final int index) {
        screen.setClip(x, y, 15, 15);
        screen.drawImage(keyHelpImage, x - index * 15, y, 20);
    }
    /**
     * Draws count black bars 16 pixels apart, each transitionWidth wide; 11 bars cover the
     * 176-pixel width at width 16. Direction 1 grows them and sets flowState 1 once past 16. Any
     * other direction shrinks them and sets flowState 8 below 0. The switching frame draws no bars.
     */
    private void drawTransition(final int count, final int dir) {
        WusongCanvas.screen.setColor(0);
        setClipRect(0, 0, 176, 204);
        if (dir == 1) {
            ++transitionWidth;
            if (transitionWidth > 16) {
                flowState = 1;
                return;
            }
        }
        else {
            --transitionWidth;
            if (transitionWidth < 0) {
                flowState = 8;
                return;
            }
        }
        for (int i = 0; i < count; ++i) {
            WusongCanvas.screen.fillRect(i * 16, 0, transitionWidth, 204);
        }
    }
    /**
     * Repaints frames + 1 times, millis ms apart, with loadProgress counting 0 to frames; screens
     * read loadProgress to pick a frame. The calling thread blocks meanwhile, and while hidden it
     * spins without repainting.
     */
    private static void waitMillis(final int frames, final int millis) {
        long frameStart = System.currentTimeMillis();
        WusongCanvas.loadProgress = -1;
        while (WusongCanvas.loadProgress < frames) {
            Thread.yield();
            if (hidden) {
                continue;
            }
            repaintNow();
            ++WusongCanvas.loadProgress;
            long elapsed;
            do {
                Thread.yield();
                elapsed = System.currentTimeMillis() - frameStart;
            } while (elapsed < millis && elapsed >= 0L);
            frameStart = System.currentTimeMillis();
        }
    }
    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    /**
     * Deallocates each playing track, so playMusic has to realize and prefetch it again.
     */
    private static void stopAllMusic() {
        try {
            for (int i = 0; i < WusongCanvas.players.length; ++i) {
                if (WusongCanvas.players[i] != null && WusongCanvas.players[i].getState() == 400) {
                    WusongCanvas.players[i].stop();
                    WusongCanvas.players[i].deallocate();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    static {
        // Static defaults for a first run, before the constructor.
        rng = new Random();
        screenState = 1;
        tileData = new byte[1][];
        tileCols = new int[2];
        tileImages = new Image[2];
        splashImages = new Image[4];
        tileW = 16;
        tileH = 16;
        gameOverFlag = false;
        levelCleared = false;
        noDraw = false;
        redrawAll = true;
        soundLabel = "";
        // Each route is {header, choices..., extra entry, default}; selectRoute counts entries 1
        // to length - 3 as choices. Route 3 has choices 1 to 5 and default 36, while routes 4 to 6
        // each have one choice and defaults 27, 33 and 30.
        routeTable = new int[][]{{39, 1, 2, 3, 4, 5, 39, 36}, {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
                {3, 19, 21, 35, 36}, {39, 1, 2, 3, 4, 5, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
        levelParams = new int[]{7, 7, 6, 11, 10, 2, 0, 0, 0, 0, 0, 0, 1, 13, 14, 13, 14, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 10, 11, 0, 0, 4};
        musicEnabled = true;
        inDialog = false;
        hintVisible = false;
        storyDone = false;
        dialogueActive = false;
        audioStreams = new ByteArrayInputStream[2];
        players = new Player[2];
        // Indexed by the second value of each musicSizes pair.
        musicTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        musicSizes = new int[]{213, 1, 147, 1};
        musicBuffers = new byte[2][];
        musicData = new byte[2];
        pendingSave = false;
        songIndex = 0;
        // Pause menu labels in the order of route 3's choices 1 to 5; label 2 gets the sound state
        // appended when drawn.
        menuLabels = new String[]{"返回游戏", "返回主菜单", "游戏声音", "游戏帮助", "退出游戏"};
        menuLineCount = 3;
        hintIndex = 0;
        lostFlag = false;
    }
}
