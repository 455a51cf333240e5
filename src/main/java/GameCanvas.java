/*
 * Runs a MIDP game on one Canvas: a thread started in the constructor loops in run(), which reads
 * one-shot key bits for the current mode, then calls update() to advance the world and
 * repaint()/serviceRepaints() to draw it, each pass taking at least 80 ms. The screen shown
 * depends on four static levels, gameState, subState for menus, sceneState for play and menuState
 * for the pause menu, which changeState and the other change methods set while loading and
 * dropping images. Entering play goes through a Loader thread and a loading screen, whose update
 * calls initState(4) to refill the fixed entity pools once loading ends. During play, table-driven
 * spawners fill pool slots as the view scrolls, and drawSprites orders sprites by depth. Nearly
 * all state is static, so the entity classes and the input, menu and dialog helpers share it
 * through this class.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable so the constructor can run the frame loop on its own thread, and
 * CommandListener so the name-entry form's OK and Back commands come back to commandAction.
 */
public final class GameCanvas extends Canvas
    implements CommandListener, Runnable
{

    /**
     * Top-level mode read by run(), update() and paint(): 0 shows the logo, 1 asks about sound, 2
     * is the title screen, 3 the menus (see subState), 4 play (see sceneState), 6 draws PAUSE, 7
     * the loading screen and 8 the intro frame sequence. initState writes it, and changeState(4)
     * sets 7 directly.
     */
    private static int gameState;
    /**
     * Menu screen within gameState 3: 0 main menu, 3 sound, 4 help, 5 about, 7 the game-start
     * list, 8 score table, 11 role selection, 12 stage selection, 13 handed to menuController.
     * changeSubState stores the new value only after its own setup has run.
     */
    private static int subState;
    /**
     * Play screen within gameState 4: 0 normal play, 1 dialog box only, 2 the pause menu (see
     * menuState), 3 credits scroll, 4 game-over curtain, 5 set by hideNotify while hidden, 6
     * circle wipe, 7 conversation, 8 name entry, 9 handed to menuController.
     */
    private static int sceneState;
    /**
     * Pause-menu page within sceneState 2: 0 the five-row list, 1 role stats, 3 sound, 4 help, 6
     * exit confirmation.
     */
    private static int menuState;
    /**
     * Row of stageAnimTable for the current stage. During stage selection it also marks the
     * highest stage that can be picked, since the selection cursor wraps at this value.
     */
    public static int stageIndex = 0;
    /**
     * Column of stageAnimTable; the boss checks in update() use step 2 for stages 0 to 2 and step
     * 3 for stages 3 to 6, the last column of each row.
     */
    public static int stepIndex = 0;
    /**
     * Maps (stageIndex, stepIndex) to a scene number, which indexes cameraBounds,
     * Trap.trapPositions and Tower.sceneTowers and is compared with stageLastScenes to detect the
     * end of a stage. For example stage 3, step 1 gives scene 11.
     */
    static short[][] stageAnimTable = {
        {
            0, 1, 2
        }, {
            3, 4, 5
        }, {
            6, 7, 8
        }, {
            10, 11, 12, 13
        }, {
            13, 14, 15, 16
        }, {
            17, 18, 19, 20
        }, {
            21, 22, 23, 24
        }
    };
    /**
     * When set, sceneState 0 runs a shorter update path and Back leaves straight to the game-start
     * menu; the bag, pause menu and menuController cannot be opened. Option 2 of the game-start
     * menu turns it on together with stageIndex 4.
     */
    public static boolean inBattle = false;
    /**
     * Lives left. loseLife decrements only while it is 0 or more, so it stops at -1, and
     * update()'s normal play path switches to the game-over curtain when the player is inactive
     * and this is below 0.
     */
    public static int remainLives = 3;
    /**
     * Guards the one-time stat setup in initState(4). resetGame and game-start option 2 clear it
     * so the next load starts fresh stats; Continue sets it so the stats read from the save are
     * kept.
     */
    private static boolean statsInitialized;

    static ImageUtil imageUtil = new ImageUtil();
    static PlayerStats playerStats = new PlayerStats();
    /**
     * The entity arrays are fixed pools. initState(4) puts a fresh object in every slot, and
     * spawning code claims a slot through findFreeSlot, which reads each element's status, so no
     * slot may be null while play runs.
     */
    static Monster monsters[] = new Monster[20];
    static Tower towers[] = new Tower[2];
    static Trap traps[] = new Trap[10];
    static Building buildings[] = new Building[15];
    static Animal animals[] = new Animal[20];
    static AnimalSpawner animalSpawners[] = new AnimalSpawner[2];
    static Soldier soldiers[] = new Soldier[5];
    static Spawner spawners[] = new Spawner[1];
    static Projectile projectiles[] = new Projectile[20];
    static Camera camera = new Camera();
    private static SoundManager soundManager = new SoundManager();
    private InputHandler inputHandler;
    static DialogBox dialogBox = new DialogBox();
    private static EffectManager effectManager = new EffectManager();
    /**
     * Latest pressed key as one mapKey bit. isKeyPressed compares it for equality and clears it on
     * a match, so each press is consumed by at most one check; keyReleased also clears it.
     */
    private static int keyPressedMask;
    /**
     * Bits of the keys now held down, set in keyPressed, removed in keyReleased and read by
     * isKeyHeld.
     */
    private static int keyHeldMask;
    /**
     * Collects every key bit pressed since the title screen last cleared it.
     */
    private static int keyTapMask;
    /**
     * Row of the main menu and of the pause-menu list, 0 to 4, wrapping at both ends.
     */
    private static int cursorIndex;
    /**
     * World x of the view's left edge. updateCamera keeps it inside the current segment and the
     * world width, and the spawners compare table x positions with cameraX + screenWidth.
     */
    public static int cameraX;
    /**
     * Vertical view offset, kept between 0 and 40 by updateCamera and shaken by updateFlash.
     */
    public static int cameraY;
    /**
     * Defaults only: the constructor replaces screenWidth with getWidth() and screenHeight with
     * 320.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 224;
    /**
     * Horizontal scroll applied in the last updateCamera call, or 0 when a clamp stopped it;
     * scheduleEnemies widens its trigger distance by its absolute value.
     */
    public static int cameraDelta;
    private static boolean running;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Time in ms when the current state began. initState sets it, as do the credits and game-over
     * setups; the logo screen and the credits' 10-second minimum measure from it.
     */
    private static long stateStartTime;
    private static int frameCounter;
    /**
     * Shake state: startShake sets shakeTotal to 1 and shakeTimer to 0, updateShake ends it once
     * the timer passes twice the total, and while it runs drawScene paints a white field behind
     * the sprites and leaves out buildings.
     */
    private static boolean shakeActive;
    private static int shakeTotal;
    private static int shakeTimer;
    /**
     * Vertical jiggle of the view: flashStep flips sign each frame, flashCount counts the frames
     * left and flashSaveY is the cameraY restored afterwards.
     */
    private static boolean flashActive;
    private static int flashStep;
    private static int flashCount;
    private static int flashSaveY;
    /**
     * Loading bar progress from 0 to 200. updateLoading adds loadStep each frame, and loadStep
     * grows by 2 per frame once Loader has finished, so the bar speeds up at the end.
     */
    private static int loadProgress;
    private static int loadStep = 10;
    /**
     * Which hint string the loading screen shows, and the frame count that drives its change and
     * colour ramp.
     */
    private static int hintIndex;
    private static int hintFrame;
    /**
     * Hint strings picked at random on the loading screen.
     */
    private static String hintTexts[] = {
        "~www.gamesite.example~", "~www.gamesite.example~", "~author@mail.example~", "~www.gamesite.example~", "~www.gamesite.example~", "~www.gamesite.example~"
    };
    /**
     * Help text read by loadOtherString(1) and wrapped into helpLines.
     */
    private static String helpText;
    /**
     * Default about text, replaced when loadOtherString(2) reads the resource.
     */
    private static String aboutText = "Tr\u1ea7n V\u0103n An\n \u0110T\uff1a0000000000";
    /**
     * Byte offsets into the otherStrData resource, read from otherStrSkip: entry 0 is the credits,
     * 1 the help and 2 the about text, each stored as one readUTF string.
     */
    private static int otherSkipOffset[] = new int[3];
    /**
     * Left and right world bounds of the fight segment the view is held in; isInsideBounds tests
     * moves against them.
     */
    public static int cameraMinX = 0;
    public static int cameraMaxX = 0;
    /**
     * Cached top and bottom of the camera band, refreshed by each isInView call.
     */
    private static int viewTop = 0;
    private static int viewBottom = 0;
    /**
     * Set by updateCamera when no monster is alive and no spawn row is running; drawScene then
     * animates the forward arrow at the right edge.
     */
    public static boolean showForwardArrow;
    private static Image forwardImage = null;
    /**
     * The image arrays here and below are filled on demand by the load methods, which load only
     * null entries, and are released by setting entries to null.
     */
    private static Image loadImages[] = new Image[2];
    private static Image loadAnimImages[] = new Image[9];
    private static Image sceneImages[] = new Image[3];
    private static Image roleImages[] = new Image[7];
    /**
     * Per scene number, ascending x breakpoints that split the world into fight segments.
     * updateCamera picks the pair b[n], b[n+1] with b[n] <= cameraX < b[n+1]; for scene 0 and
     * cameraX 320 the segment is 300 to 650, so on a 240-pixel screen cameraX can go no further
     * than 650 - 240 = 410.
     */
    static final int cameraBounds[][] = {
        {
            0, 300, 650
        }, {
            0, 540
        }, {
            0, 300, 813
        }, {
            0, 300, 768
        }, {
            0, 300, 960
        }, {
            0, 300, 576
        }, {
            0, 200, 512
        }, {
            0, 200, 512
        }, {
            0, 300, 640
        }, {
            0, 300, 816
        }, {
            0, 300, 816
        }, {
            0, 300, 816
        }, {
            0, 300, 816
        }, {
            0, 300, 786
        }, {
            0, 300, 768
        }, {
            0, 300, 786
        }, {
            0, 200, 512
        }, {
            0, 300, 650
        }, {
            0, 300, 810
        }, {
            0, 300, 810
        }, {
            0, 300, 813
        }, {
            0, 300, 912
        }, {
            0, 300, 862
        }, {
            0, 300, 928
        }, {
            0, 200, 546
        }
    };
    /**
     * One row per spawn job: [0] is -1 when free and 0 while running, [1] the mode from the
     * record, [2] monsters left to spawn, [3] the spawn record index and [4] the monster slot last
     * used, or -1.
     */
    private static int spawnSlots[][] = new int[20][5];
    /**
     * One flag per Monster.spawnData record, set to 1 when scheduleEnemies gives the record a row,
     * so each record starts at most once per scene load.
     */
    private static int enemySpawnedFlags[];
    /**
     * enemyAlive is recounted every play frame, enemySpawned counts spawnMonster calls and
     * enemyTotal is the number of spawn records; spawnSpawners uses all three to decide whether
     * the field is clear.
     */
    private static int enemyAlive = 0;
    private static int enemySpawned = 0;
    private static int enemyTotal;
    /**
     * Parallel arrays holding each drawable's pool index, layer code and depth y for drawSprites.
     * spriteOrderTotal keeps the count because the sort counts spriteOrderCount down to 0.
     */
    private static int spriteOrderIndex[] = new int[50];
    private static int spriteOrderLayer[] = new int[50];
    private static int spriteOrderY[] = new int[50];
    private static int spriteOrderCount;
    private static int spriteOrderTotal;
    private static Image statusImages[] = new Image[9];
    private static Image dialogImages[] = new Image[1];
    /**
     * Credits scroll: textY is the first line's y, moved up by scrollSpeed each frame; textTopY is
     * where it started and textHeight the total height, two font heights per line plus three spare
     * lines.
     */
    private static int textHeight;
    private static int textTopY;
    private static int textY;
    private static int scrollSpeed = 4;
    private static String creditText;
    private static String creditLines[];
    static Image numberImage;
    private static Image shopImages[] = new Image[6];
    /**
     * Selected shop item, 0 to 19 on a five-column grid: column shopCursor % 5, row shopCursor /
     * 5.
     */
    private int shopCursor = 0;
    /**
     * Music volume from 0 to 100 in steps of 20; reaching 0 stops the music and raising it from 0
     * starts it again.
     */
    private static int soundVolume = 0;
    private static Image logoImage = null;
    private static Image otherImages[] = new Image[1];
    private static Image mainMenuImages[] = new Image[12];
    private static Image introImages[] = new Image[3];
    private static Image buttonImages[] = new Image[1];
    private static Image gameMenuImages[] = new Image[2];
    private static Image placeholderImage = null;
    /**
     * Help lines and paging: helpPage is the visible page and helpPageCount the rounded-up page
     * count.
     */
    private static String helpLines[] = null;
    private static int helpPage = 0;
    private static int helpPageCount;
    private static String aboutLines[] = null;
    /**
     * Portrait per speaker or monster type, indexed by that number minus 1; nameImage holds the
     * matching name labels.
     */
    private static Image headImages[] = new Image[12];
    private static Image nameImage = null;
    /**
     * Source rectangles (x, y, width, height) in nameImage, indexed by monster type minus 1, for
     * the target's name in the status bar.
     */
    private static int nameRects[][] = {
        {
            0, 40, 25, 13
        }, {
            0, 92, 25, 13
        }, {
            0, 14, 37, 13
        }, {
            0, 118, 25, 13
        }, {
            0, 131, 25, 13
        }, {
            0, 105, 24, 13
        }, {
            0, 0, 25, 13
        }, {
            0, 53, 25, 13
        }, {
            0, 79, 25, 13
        }, {
            0, 66, 25, 13
        }, {
            0, 144, 25, 13
        }, {
            0, 27, 25, 13
        }
    };
    /**
     * Chosen role, 0 to 2; indexes roleDescriptions and the first three roleImages and is passed
     * to PlayerStats.selectRole.
     */
    static int characterIndex = 0;
    MenuController menuController;
    private static Command okCommand;
    private static Command backCommand;
    private static TextField nameField;
    private static Form nameForm;
    private static String playerName;
    /**
     * Scratch list used by commandAction to rebuild scoreNames with one more name.
     */
    private static Vector scoreVector = new Vector();
    /**
     * Score table: scoreValues holds five (score, name index) pairs with scores at even slots, and
     * the table shows scoreNames[scoreValues[2n+1]] beside scoreValues[2n]. The initial pairs link
     * entry n to name n.
     */
    static String scoreNames[];
    static int scoreValues[] = {
        0, 0, 0, 1, 0, 2, 0, 3, 0, 4
    };
    /**
     * Frame codes for the intro, one per update in gameState 8: -1 fills black, -2 fills white, -8
     * draws image 8 with transform 1 at the right edge, 8 and other positive codes draw that image
     * at the origin, and 0 and other negative codes draw image |code| with transform 1.
     */
    private int introFrames[] = {
        -1, -1, -1, 0, 1, 2, -2, -2, 3, 4, 
        5, 6, -1, -1, 7, -1, -1, 8, -1, -1, 
        -7, -1, -1, -8, -1, -1, -7, -1, -1, -8, 
        -1, -1, -7, -1, -1, -8, -1, -1
    };
    private static int introIndex = 0;
    /**
     * Delay table whose index advances and wraps each update on the title screen.
     */
    private int introFrameDelays[] = {
        0, 0, 1, 1, 1, 2, 2, 1, 3, 3, 
        2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 
        1, 1, 0, 0, 0
    };
    private int introDelayIndex = 0;
    /**
     * Loading screen mode: 0 draws the menu background with dialog text, 1 the progress bar and
     * hints, 2 the intro frames. Only mode 1 advances updateLoading; changeState(4) and
     * drawDialogText set it to 1.
     */
    private static int loadingView = 0;
    /**
     * Revealed dialog text from the last drawDialogText call, compared to see whether the reveal
     * has stopped growing.
     */
    private static String dialogLastText = "";
    /**
     * Spinner frame index; loadFrameOrder maps it to a 16-pixel column of loadImages[1].
     */
    private int logoFrame = 0;
    private int loadFrameOrder[] = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Bag state: bagIndex is the selected cell on the same 5 × 4 grid as the shop, showBag opens
     * the overlay and bagCounts holds 0 to 9 of each item.
     */
    private static int bagIndex;
    private static boolean showBag;
    private static int bagCounts[] = new int[20];
    /**
     * Shop message text, whether it shows, and the frame counter that hides it after 10 frames.
     */
    private static boolean shopMessageShown;
    private static String shopMessage = "";
    private static int shopMessageTimer = 0;
    /**
     * Alpha, out of 255, of the black square laid over empty bag cells.
     */
    private static int bagAlpha = 100;
    /**
     * Price of each item. Using one from the bag adds price / 10 to a stat: items 0 to 6 to
     * experience, 7 to 13 to rage and 14 to 19 to HP, so item 3 at 500 gives 50 experience.
     */
    private static int shopPrices[] = {
        100, 200, 300, 500, 700, 900, 1000, 100, 200, 300, 
        500, 700, 900, 1000, 100, 200, 300, 500, 700, 900
    };
    /**
     * Per item, a name drawn in red and an effect label drawn 70 pixels to its right, both shown
     * for the shop or bag cursor.
     */
    private static String shopItemNames[][] = {
        {
            "Va\u0300ng ", "EXP+10"
        }, {
            "S\u01b0\u0300ng t\u00ea gia\u0301c", "EXP+20"
        }, {
            "Ngo\u0323c ti\u0301m", "EXP+30"
        }, {
            "Huy\u00ea\u0301t tha\u0323ch", "EXP+50"
        }, {
            "R\u00f4\u0300ng", "EXP+70"
        }, {
            "\u0110\u00eam Piace", "EXP+90"
        }, {
            "Sa\u0301ch quy\u0301", "EXP+100"
        }, {
            "\u7384\u94c1\u6212\u5200", "Rage+10"
        }, {
            "C\u0103\u0301t ngo\u0323n l\u01b0\u0300a", "Rage+20"
        }, {
            "\u0110a\u0301 tinh th\u00ea\u0309 dao", "Rage+30"
        }, {
            "Acurc", "Rage+50"
        }, {
            "Lohan rune", "Rage+70"
        }, {
            "Djinn vo\u0309", "Rage+90"
        }, {
            "Chu\u0301c m\u01b0\u0300ng fan ham m\u00f4\u0323 thi\u00ean chu\u0301a", "Rage+100"
        }, {
            "Tr\u01a1\u0309 la\u0323i ma\u0301u thu\u00f4\u0301c", "Ma\u0301u+10"
        }, {
            "Thi\u0323t l\u01a1\u0323n", "Ma\u0301u+20"
        }, {
            "Ba\u0301nh bao", "Ma\u0301u+30"
        }, {
            "Johnson thu\u00f4\u0301c", "Ma\u0301u+50"
        }, {
            "\u91ce\u7075\u829d:", "Ma\u0301u+70"
        }, {
            "H\u00f4\u0300i sinh:", "Ma\u0301u+90"
        }
    };
    /**
     * Counter for blinking elements; isBlinkOn wraps it at 6 and the draw code advances it.
     */
    private static int blinkCounter;
    /**
     * scoreBuffer has scoreValues' pair layout, and scoreCount is the number of names entered so
     * far.
     */
    static int scoreBuffer[] = new int[10];
    static int scoreCount;
    /**
     * Result of the last InputHandler.loadGame; Continue starts play only when it is true.
     */
    private boolean saveLoaded;
    /**
     * Start x of the five menu rows: even rows begin off the left edge and slide right, odd rows
     * begin at 240 and slide left, all stopping at 20. changeSubState(0) and (7) copy these into
     * menuSlideX to restart the slide.
     */
    private static int menuSlideStart[] = {
        -199, 240, -199, 240, -199
    };
    private static int menuSlideX[] = {
        -199, 240, -199, 240, -199
    };
    /**
     * Per-frame slide distance, growing by 2 each update and wrapping back to 4 after passing 25.
     * Starting at 4 the steps are 6, 8, ..., 24, then 4, 6, ...; even and odd rows both land on x
     * 20 on the 17th update.
     */
    private int menuSlideStep;
    /**
     * Set when a sliding row reaches x 20; the main menu and game-start list ignore keys until
     * then.
     */
    private static boolean menuReady = false;
    /**
     * When set, updateFlash vibrates the device for 50 ms on each frame of a jiggle.
     */
    private static boolean vibrateEnabled = true;
    /**
     * Lines per help page: 10 for the main-menu help and 12 for the pause-menu help.
     */
    private static int helpLinesPerPage;
    /**
     * Row of the game-start list, 0 to 4, wrapping at both ends.
     */
    private int menuCursor;
    /**
     * Role description per characterIndex, wrapped at screenWidth - 80 into roleLines.
     */
    private static String roleDescriptions[] = {
        "Trang phu\u0323c\uff1aA\u0301o choa\u0300ng xa\u0301m\nTi\u0301nh n\u0103ng\uff1aT\u00e2\u0301n c\u00f4ng bi\u0300nh th\u01b0\u01a1\u0300ng\n M\u00f4 ta\u0309\uff1aNha\u0300 s\u01b0 t\u00e2\u0301n c\u00f4ng v\u01a1\u0301i s\u01b0\u0323 gi\u00e2\u0323n d\u01b0\u0309 th\u00e2\u0301p\u3002 Rage t\u0103ng tr\u01b0\u01a1\u0309ng 30\uff0ct\u00e2\u0301n c\u00f4ng50\uff0ckinh nghi\u00ea\u0323m 30\uff0cpho\u0300ng thu\u0309 10",
        "Trang phu\u0323c\uff1aA\u0301o choa\u0300ng xanh\nTi\u0301nh n\u0103ng\uff1aLa\u0300m \u0111o\u0301ng b\u0103ng \u0111\u00f4\u0301i ph\u01b0\u01a1ng\nM\u00f4 ta\u0309\uff1aT\u00e2\u0301n c\u00f4ng la\u0300m \u0111\u00f4\u0301i ph\u01b0\u01a1ng \u0111\u00f4ng tha\u0300nh n\u01b0\u01a1\u0301c \u0111a\u0301\u3002Rage t\u0103ng 20\uff0ct\u00e2\u0301n c\u00f4ng 60\uff0ckinh nghi\u00ea\u0323m 20\uff0cpho\u0300ng thu\u0309 20",
        "Trang phu\u0323c\uff1aA\u0301o choa\u0300ng \u0111o\u0309\nTi\u0301nh n\u0103ng\uff1aT\u00e2\u0301n c\u00f4ng l\u01b0\u0309a\nM\u00f4 ta\u0309\uff1aNha\u0300 s\u01b0 t\u00e2\u0301n c\u00f4ng la\u0300m \u0111\u00f4\u0301i ph\u01b0\u01a1ng b\u00f4\u0301c cha\u0301y .Gi\u00e2\u0323n d\u01b0\u0309 10\uff0ct\u00e2\u0301n c\u00f4ng 70\uff0ckinh nghi\u00ea\u0323m 10\uff0cpho\u0300ng thu\u0309 30"
    };
    /**
     * Role description paging: scrollPage is the visible page of roleLines, six lines a page, and
     * rolePageCount the rounded-up page count.
     */
    private static int scrollPage = 0;
    private static String roleLines[];
    private static int roleLinesPerPage;
    private static int rolePageCount;
    /**
     * Stage selection cursor, wrapping between 0 and stageIndex.
     */
    private static int selectCursor = 0;
    /**
     * Offsets of the seven stage cells on the stage map, which are drawn 17 pixels right of and 50
     * below these values.
     */
    private int menuOffsets[][] = {
        {
            0, 0
        }, {
            103, 0
        }, {
            0, 54
        }, {
            103, 54
        }, {
            0, 108
        }, {
            103, 108
        }, {
            53, 159
        }
    };

    /**
     * Red edge glow: flashBuffer is a 20-pixel gradient strip built once, flashRequested starts
     * the effect, and flashHeight counts down one per frame from flashWidth while the strips slide
     * off each edge.
     */
    private static Image flashBuffer = null;
    static boolean flashRequested = false;
    private static int flashHeight = 20;
    private static int flashWidth = 20;
    /**
     * Set when accept is pressed in a menu and cleared on any key release; drawButtons then shows
     * the left button pressed.
     */
    private boolean acceptHeld;
    /**
     * Monster last flagged as hit, whose portrait, name and HP the status bar shows; -1 until the
     * first hit.
     */
    private int targetIndex;
    /**
     * Frame counter 0 to 3; the full rage bar is covered with white on 0 and 1.
     */
    private int statusBlink;
    /**
     * lastCombo is the combo shown last frame; comboBlink alternates the highlight drawn on frames
     * where the combo changed.
     */
    private int lastCombo;
    private int comboBlink;
    /**
     * Game-over curtain height, growing 2 per frame up to 170.
     */
    private int transitionHeight;
    /**
     * Frames the circle wipe has held its smallest radius; more than 5 ends it.
     */
    private int transitionFrames;
    /**
     * Exit confirmation row: 0 for yes, 1 for no.
     */
    private int exitCursor;
    /**
     * Per stage, 0 until the boss-defeated flag is seen and -1 after. -1 stops scheduleEnemies and
     * the spawn row updates for that stage and is one of the stage-end conditions.
     */
    private static int stageCleared[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Position in the current scene's Spawner table, set back to 0 after each pass.
     */
    private static int enemySpawnIndex;
    /**
     * Frames since the stage-end conditions first held; the exit begins at 30.
     */
    private static int stageEndCounter = 0;
    /**
     * 1 once the current load's opening dialog has been queued; cleared when the next step loads.
     */
    private static int openingDialogShown = 0;
    /**
     * Progress indices into the current scene's trap, building, animal and tower tables, all reset
     * to 0 by initState(4). As bytes they hold at most 127.
     */
    private static byte trapIndex;
    private static byte buildingIndex;
    private static byte animalIndex;
    private static byte towerSpawnIndex;
    /**
     * Script index that chooses the next conversation from Stage.dialogs; update() sets even
     * values for opening dialogs and odd ones for boss dialogs.
     */
    private static int dialogScriptIndex;
    /**
     * Rest of the conversation script not yet read; its lines are separated by form-feed
     * characters.
     */
    private static String dialogSource = "";
    /**
     * Current line being typed out, without its two-digit speaker prefix.
     */
    private static String dialogLine;
    /**
     * Typewriter state for drawDialogText: lines per page, current page, the wrapped line being
     * revealed, characters shown on it, whether the page is complete and waiting for a key, and
     * the number of wrapped lines, 0 meaning the text still needs wrapping.
     */
    private static int dialogLinesPerPage;
    private static int dialogPage;
    private static int dialogLineIndex = 0;
    private static int dialogCharCount = 0;
    private static boolean dialogWaitInput;
    private static int dialogLineCount;
    /**
     * Wrapped lines of dialogLine, at most 20.
     */
    private static String dialogWrapped[] = new String[20];
    /**
     * Speaker from the line prefix: 0 puts the text in the top box, any other value in the bottom
     * box beside headImages[speaker - 1].
     */
    private static int dialogSpeaker = -1;
    private static boolean resetPending;
    /**
     * showHelp lets fire open the shop; bossDialogReady and openingDialogReady let advanceDialog
     * take key presses and gate the dialog triggers in update(); showShop shows the shop overlay.
     */
    static boolean showHelp;
    static boolean bossDialogReady = true;
    static boolean openingDialogReady = true;
    static boolean showShop;
    private static boolean fadeFinished;
    /**
     * fadeActive runs a fade-in: each paint lowers fadeAlpha by 25 and covers the screen with
     * black at that alpha, so from 255 the fade lasts 11 paints. scheduleEnemies starts nothing
     * while it runs.
     */
    private static boolean fadeActive;
    private static int fadeAlpha = 255;
    /**
     * Circle wipe: circleRadius shrinks from 120 to 70 while circleX and circleY move to keep the
     * circle's centre still.
     */
    private int circleRadius;
    private int circleX;
    private int circleY;
    /**
     * Frame index into DialogBox.frameSequence for the forward arrow.
     */
    private int forwardFrame;

    /**
     * Prepares the music player and the input and menu helpers, shows the logo and starts the
     * frame thread. GameContext.canvas and imageUtil are set before changeState(0) so shared code
     * can reach this canvas.
     */
    public GameCanvas()
    {
        inputHandler = new InputHandler(this);
        menuController = new MenuController(this);
        saveLoaded = true;
        menuSlideStep = 4;
        targetIndex = -1;
        statusBlink = 0;
        lastCombo = 0;
        comboBlink = 0;
        transitionHeight = 0;
        transitionFrames = 0;
        exitCursor = 0;
        circleRadius = 120;
        circleX = 0;
        circleY = 40;
        forwardFrame = 0;
        setFullScreenMode(true);
        try
        {
            // The player is created once per SoundManager and reused afterwards. realize comes
            // before getControl so the VolumeControl exists, prefetch readies playback, and loop
            // count -1 repeats the MIDI track until stopped.
            if(soundManager.players[0] == null)
            {
                soundManager.players[0] = Manager.createPlayer(soundManager.getClass().getResourceAsStream("res/game.mid"), "audio/midi");
                soundManager.players[0].realize();
                soundManager.volumeControl = (VolumeControl)soundManager.players[0].getControl("VolumeControl");
                soundManager.players[0].prefetch();
                soundManager.players[0].setLoopCount(-1);
            }
        }
        catch(Exception exception)
        {
            // A failure is only logged; the game then runs without this track.
            System.out.println((new StringBuffer()).append("load music = ").append(exception).toString());
        }
        InputHandler.load();
        GameContext.canvas = this;
        GameContext.imageUtil = imageUtil;
        // Runs initState(0) at once, loading the logo and menu images on this thread.
        changeState(0);
        System.out.println("<start thread>");
        running = true;
        (new Thread(this)).start();
        screenWidth = getWidth();
        // The height is fixed at 320 whatever getHeight() reports; the edge glow buffer is sized
        // for that height.
        screenHeight = 320;
        Stage.load();
        dialogBox.init();
    }

    /**
     * Reads one string resource: first the otherStrSkip table, a count followed by that many int
     * offsets, then it skips to offset i in otherStrData and reads one readUTF string into the
     * credits (0), help (1) or about (2) field. Each call reads the table again.
     */
    private static void loadOtherString(int i)
    {
        try
        {
            DataInputStream skipStream;
            otherSkipOffset = new int[(skipStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/otherStrSkip"))).readInt()];
            for(int j = 0; j < otherSkipOffset.length; j++)
            {
                otherSkipOffset[j] = skipStream.readInt();
                System.out.println((new StringBuffer()).append("otherSkip[i] = ").append(otherSkipOffset[j]).toString());
            }

            skipStream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        try
        {
            DataInputStream dataStream;
            (dataStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/data/otherStrData"))).skip(otherSkipOffset[i]);
            // Each field is cleared before its read, so a failed read leaves it null rather than
            // holding the previous text.
            switch(i)
            {
            case 0:
                creditText = null;
                creditText = dataStream.readUTF();
                break;

            case 1:
                helpText = null;
                helpText = dataStream.readUTF();
                break;

            case 2:
                aboutText = null;
                aboutText = dataStream.readUTF();
                System.out.println((new StringBuffer()).append("GAME_ABOUT = ").append(aboutText).toString());
                break;

            default:
                break;
            }
            dataStream.close();
        }
        catch(IOException ioexception1)
        {
            ioexception1.printStackTrace();
        }
    }

    /**
     * Enters state i. State 4 goes through a Loader thread: gameState becomes 7 with the progress
     * view, and updateLoading calls initState(4) once the loader clears Loader.loading. If a load
     * is already running, only the entity images are released. Other states are set up at once by
     * initState.
     */
    public static void changeState(int i)
    {
        try
        {
            System.out.println((new StringBuffer()).append("<change state:").append(i).append(">").toString());
            switch(i)
            {
            case 4:
                releaseEntityImages();
                // Loader.loading is set below before the thread starts, so a second call in the
                // same frame sees the load as running.
                if(!Loader.loading)
                {
                    Loader loader = new Loader();
                    Loader.targetState = i;
                    Loader.loading = true;
                    (new Thread(loader)).start();
                    // Switching to 7 here, not 4, keeps update() and paint() on the loading screen
                    // until initState(4) runs.
                    gameState = 7;
                    loadingView = 1;
                    loadLoadingImages();
                    break;
                }
                return;

            default:
                initState(i);
                return;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Sets gameState and the start time, then does that state's setup. Case 4 resets a scene:
     * spawn progress, flags, camera, spawn rows and every entity pool, plus the player stats the
     * first time after statsInitialized was cleared.
     */
    private static void initState(int i)
    {
        stateStartTime = System.currentTimeMillis();
        gameState = i;
        switch(i)
        {
        case 0:
            try
            {
                logoImage = ImageUtil.loadImage("/logo.png");
                ImageUtil.loadImage("/logo1.png");
                numberImage = ImageUtil.loadImage("/Num.png");
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
            loadOtherImages();
            loadMainMenuImages();
            loadIntroImages();
            loadButtonImages();
            return;

        case 1:
            loadOtherImages();
            loadMainMenuImages();
            loadIntroImages();
            loadButtonImages();
            numberImage = ImageUtil.loadImage("/Num.png");
            return;

        case 2:
            return;

        case 3:
            // Intro images are dropped once the menus open; they load again only through states 0
            // and 1.
            for(int k1 = 0; k1 < introImages.length; k1++)
                if(introImages[k1] != null)
                    introImages[k1] = null;

            resetSceneFlags();
            loadMainMenuImages();
            cursorIndex = 0;
            return;

        case 4:
            cursorIndex = 0;
            System.out.println("initscene  ===================");
            trapIndex = 0;
            buildingIndex = 0;
            animalIndex = 0;
            towerSpawnIndex = 0;
            enemySpawnIndex = 0;
            resetPending = false;
            showHelp = false;
            bossDialogReady = false;
            openingDialogReady = false;
            showShop = false;
            cameraX = 0;
            cameraY = 0;
            // One flag per record; Monster.spawnData is a flat array of records
            // Monster.spawnRecordSize values long, so enemyTotal equals the record count.
            enemySpawnedFlags = new int[Monster.spawnData.length / Monster.spawnRecordSize];
            enemyTotal = enemySpawnedFlags.length;
            enemySpawned = 0;
            System.out.println((new StringBuffer()).append("enemyTotal = ").append(enemyTotal).toString());
            // Every spawn row field becomes -1: all rows are free, and a [3] of -1 matches no
            // record in scheduleEnemies.
            for(int j = 0; j < spawnSlots.length; j++)
            {
                for(int i1 = 0; i1 < spawnSlots[j].length; i1++)
                    spawnSlots[j][i1] = -1;

            }

            // Fresh stats: 100 HP, 200 maximum rage, 200 experience per level, attack 10 of 100,
            // and no defense, money or rage.
            if(!statsInitialized)
            {
                statsInitialized = true;
                playerStats.setMaxHp(100);
                playerStats.setHp(playerStats.getMaxHp());
                playerStats.setMaxRage(200);
                playerStats.maxExperience = 200;
                playerStats.setRage(0);
                playerStats.setAttack(10);
                System.out.println((new StringBuffer()).append("getattack = ").append(playerStats.getAttack()).toString());
                playerStats.setMaxAttack(100);
                playerStats.setDefense(0);
                playerStats.setMoney(0);
                playerStats.experience = 0;
                playerStats.stageProgress = 0;
                playerStats.counter = 0;
                playerStats.level = 0;
            }
            // Whatever the stats, the player is revived, placed by reset and marked as entering,
            // so run() drives the entry walk before normal control.
            playerStats.setAlive(true);
            playerStats.reset(0, 0, 0, -28, 0, 235, 1);
            playerStats.entering = true;
            // Fresh objects replace the whole pools, so nothing from the previous scene survives
            // the load.
            for(int i2 = 0; i2 < monsters.length; i2++)
                monsters[i2] = new Monster();

            for(int j2 = 0; j2 < soldiers.length; j2++)
                soldiers[j2] = new Soldier();

            for(int k2 = 0; k2 < towers.length; k2++)
                towers[k2] = new Tower();

            for(int l2 = 0; l2 < traps.length; l2++)
                traps[l2] = new Trap();

            for(int i3 = 0; i3 < buildings.length; i3++)
                buildings[i3] = new Building();

            for(int j3 = 0; j3 < animals.length; j3++)
                animals[j3] = new Animal();

            for(int k3 = 0; k3 < animalSpawners.length; k3++)
                animalSpawners[k3] = new AnimalSpawner();

            for(int l3 = 0; l3 < towers.length; l3++)
                towers[l3] = new Tower();

            for(int i4 = 0; i4 < spawners.length; i4++)
                spawners[i4] = new Spawner();

            for(int j4 = 0; j4 < projectiles.length; j4++)
                projectiles[j4] = new Projectile();

            stageEndCounter = 0;
            System.gc();
            break;

        default:
            break;
        }
    }

    /**
     * Enters menu screen i after its setup. Cases 0 and 7 restart the row slide; 4 reads and pages
     * the help text; 5 wraps the about text; 11 reloads role images and pages the chosen role's
     * description; 12 clears stage progress and loads the stage map.
     */
    public static void changeSubState(int i)
    {
        switch(i)
        {
        case 0:
            menuReady = false;
            System.arraycopy(menuSlideStart, 0, menuSlideX, 0, menuSlideX.length);
            break;

        case 4:
            loadOtherString(1);
            helpLinesPerPage = 10;
            helpPage = 0;
            // Page count is the line count divided by the page size, rounded up: 23 lines at 10 a
            // page give 3 pages, 20 lines give 2.
            if((helpLines = wrapText(helpText, font, screenWidth - 55)).length % helpLinesPerPage == 0)
                helpPageCount = helpLines.length / helpLinesPerPage;
            else
                helpPageCount = helpLines.length / helpLinesPerPage + 1;
            break;

        case 5:
            aboutLines = wrapText(aboutText, font, screenWidth - 55);
            break;

        case 7:
            menuReady = false;
            System.arraycopy(menuSlideStart, 0, menuSlideX, 0, menuSlideX.length);
            break;

        case 11:
            // Entity images are released before the role images load. Re-entering this state for
            // another role resets the description to its first page.
            releaseEntityImages();
            for(int k = 0; k < roleImages.length; k++)
                if(roleImages[k] == null)
                    roleImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/role/R").append(k).append(".png").toString());

            roleLinesPerPage = 6;
            scrollPage = 0;
            // Six lines a page, rounded up the same way as the help.
            if((roleLines = wrapText(roleDescriptions[characterIndex], font, screenWidth - 80)).length % roleLinesPerPage == 0)
                rolePageCount = roleLines.length / roleLinesPerPage;
            else
                rolePageCount = roleLines.length / roleLinesPerPage + 1;
            break;

        case 12:
            for(int l = 0; l < stageCleared.length; l++)
                stageCleared[l] = 0;

            loadSceneImages();
            break;

        default:
            break;
        }
        subState = i;
    }

    /**
     * Enters play sub-state i after its setup. 0 drops role and stage-map images not in use; 3
     * prepares the credits and records the score; 4 resets progress for the game-over curtain; 6
     * moves to the next stage; 7 starts the conversation chosen by dialogScriptIndex; 8 shows the
     * name-entry form.
     */
    public static void changeSceneState(int i)
    {
        switch(i)
        {
        case 0:
            for(int l = 0; l < roleImages.length; l++)
            {
                // Keeps the chosen role's portrait and the frame image at index 6, both of which
                // the pause menu's role page draws.
                if(roleImages[l] != null && characterIndex != l && l != 6)
                    roleImages[l] = null;
            }

            for(int i1 = 0; i1 < sceneImages.length; i1++)
                if(sceneImages[i1] != null)
                    sceneImages[i1] = null;

            break;

        case 3:
            // Reaching the credits lets stage selection offer all seven stages.
            stageIndex = 6;
            selectCursor = 6;
            loadOtherString(2);
            loadOtherString(0);
            stateStartTime = System.currentTimeMillis();
            // Credits start 20 pixels above the bottom and scroll up; update() compares the
            // scrolled distance with textHeight to know when the text has passed.
            creditLines = wrapText(creditText, font, screenWidth - 20);
            textY = textTopY = screenHeight - 20;
            textHeight = (font.getHeight() << 1) * (creditLines.length + 3);
            // Only the name entry advances scoreCount. scoreBuffer has the pair layout of scoreValues
            // that sortScores takes, scores in the even slots, with its odd slots unused. Below four
            // stored scores the new one goes to entry scoreCount; otherwise it overwrites the last
            // entry before sorting.
            if(scoreCount < 4)
            {
                scoreBuffer[scoreCount << 1] = playerStats.score;
            } else
            {
                scoreBuffer[8] = playerStats.score;
            }
            sortScores(scoreBuffer);
            break;

        case 4:
            resetGame();
            stateStartTime = System.currentTimeMillis();
            break;

        case 6:
            // Moves to the first step of the next stage and keeps the selection cursor on it.
            playerStats.stageProgress = 0;
            stepIndex = 0;
            stageIndex++;
            selectCursor++;
            break;

        case 7:
            // The script is picked by the current dialogScriptIndex, which startDialog then sets
            // to 0.
            startDialog(0, Stage.dialogs[dialogScriptIndex]);
            break;

        case 8:
            stepIndex = 0;
            for(int k = 0; k < stageCleared.length; k++)
                stageCleared[k] = 0;

            // The name field takes at most three characters of any kind. Its commands go to
            // MyMIDlet.canvas, and the form replaces the canvas on the display until commandAction
            // puts the canvas back.
            nameField = new TextField("", "", 3, TextField.ANY);
            nameForm = new Form("M\u01a1\u0300i nh\u00e2\u0323p t\u00ean");
            okCommand = new Command("Xa\u0301c nh\u00e2\u0323n", Command.OK, 0);
            backCommand = new Command("Quay la\u0323i", Command.BACK, 1);
            nameForm.addCommand(okCommand);
            nameForm.addCommand(backCommand);
            nameForm.setCommandListener(MyMIDlet.canvas);
            nameForm.append(nameField);
            Display.getDisplay(MyMIDlet.instance).setCurrent(nameForm);
            break;

        default:
            break;
        }
        sceneState = i;
    }

    /**
     * Handles the name-entry form. OK trims the typed name: while fewer than five names are stored
     * it appends the name and writes the score into pair scoreCount; once five exist it replaces
     * the lowest pair's name and score only if the new score is higher. Both paths sort and save
     * the table and go to the credits; Back goes to the credits without saving.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(displayable.equals(nameForm))
        {
            if(command == okCommand)
            {
                char chars[] = new char[nameField.size()];
                nameField.getChars(chars);
                playerName = (new String(chars)).trim();
                if(scoreCount <= 4)
                {
                    if(scoreNames != null)
                    {
                        for(int i = 0; i < scoreNames.length; i++)
                            if(!scoreNames[i].equals(null))
                                scoreVector.addElement(scoreNames[i]);

                    }
                    scoreVector.addElement(playerName);
                    // scoreNames is rebuilt one longer, with the old names followed by the new
                    // one, so the new name's index is the old array length.
                    scoreNames = new String[scoreVector.size()];
                    scoreVector.copyInto(scoreNames);
                    scoreVector.removeAllElements();
                    scoreValues[scoreCount << 1] = playerStats.score;
                    scoreCount++;
                } else
                if(scoreValues[8] < playerStats.score)
                {
                    scoreNames[scoreValues[9]] = playerName;
                    scoreValues[8] = playerStats.score;
                }
                // Sorting before the save leaves pair 4 holding the lowest score when the next
                // entry is checked.
                sortScores(scoreValues);
                InputHandler.saveScores();
                changeSceneState(3);
                Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
            }
            if(command == backCommand)
            {
                changeSceneState(3);
                Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
            }
        }
    }

    /**
     * Enters pause-menu page i: 3 loads the volume bar images, and 4 loads the background and
     * pages the help at 12 lines of width screenWidth - 50.
     */
    private void changeMenuState(int i)
    {
        switch(i)
        {
        case 1:
            break;

        case 3:
            if(mainMenuImages[11] == null)
                mainMenuImages[11] = ImageUtil.loadImage("/mainmenu/M11.png");
            if(mainMenuImages[10] == null)
                mainMenuImages[10] = ImageUtil.loadImage("/mainmenu/M10.png");
            break;

        case 4:
            if(mainMenuImages[0] == null)
                mainMenuImages[0] = ImageUtil.loadImage("/mainmenu/M0.png");
            helpLinesPerPage = 12;
            helpPage = 0;
            loadOtherString(1);
            if((helpLines = wrapText(helpText, font, screenWidth - 50)).length % helpLinesPerPage == 0)
                helpPageCount = helpLines.length / helpLinesPerPage;
            else
                helpPageCount = helpLines.length / helpLinesPerPage + 1;
            break;

        default:
            break;
        }
        menuState = i;
    }

    /**
     * Draws the intro frame at introIndex; see introFrames for the codes. Codes -8 and 8 have
     * their own cases, and the default case splits the other positive codes from 0 and the
     * remaining negative ones.
     */
    private void drawIntro(Graphics graphics)
    {
        switch(introFrames[introIndex])
        {
        case -8:
            ImageUtil.drawRegion(graphics, 0, 0, ImageUtil.getWidth(loadAnimImages[Math.abs(introFrames[introIndex])]), ImageUtil.getHeight(loadAnimImages[Math.abs(introFrames[introIndex])]), screenWidth - ImageUtil.getWidth(loadAnimImages[Math.abs(introFrames[introIndex])]), 0, 1, loadAnimImages[Math.abs(introFrames[introIndex])]);
            break;

        case -2:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case -1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            break;

        case 8:
            graphics.drawImage(loadAnimImages[introFrames[introIndex]], 0, 0, 20);
            break;

        default:
            if(introFrames[introIndex] > 0)
                graphics.drawImage(loadAnimImages[introFrames[introIndex]], 0, 0, 20);
            else
                ImageUtil.drawRegion(graphics, 0, 0, ImageUtil.getWidth(loadAnimImages[Math.abs(introFrames[introIndex])]), ImageUtil.getHeight(loadAnimImages[Math.abs(introFrames[introIndex])]), 0, 0, 1, loadAnimImages[Math.abs(introFrames[introIndex])]);
            break;
        }
    }

    /**
     * Anchors in this file are Graphics flag sums: 17 is HCENTER | TOP, 20 TOP | LEFT, 3 HCENTER |
     * VCENTER, 24 TOP | RIGHT and 40 BOTTOM | RIGHT, so the title is centred at y 86.
     */
    private static void drawTitleImage(Graphics graphics)
    {
        graphics.drawImage(otherImages[0], screenWidth >> 1, 86, 17);
    }

    public static int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    /**
     * Advances the loading bar once per frame. While Loader runs the bar is held short of full;
     * once it has finished the step grows each frame, and on reaching 200 the full bar is painted,
     * the thread pauses half a second, the target state is set up, a fade-in starts unless the
     * target is state 3, and the bar and dialog state reset.
     */
    private void updateLoading()
    {
        try
        {
            System.gc();
            // Trace from 0 with the loader already done: 10, 22, 36, 52, 70, 90, 112, 136, 162,
            // 190, then 220 clamps to 200, so the bar fills in 11 frames.
            loadProgress += loadStep;
            if(!Loader.loading)
                loadStep += 2;
            if(loadProgress >= 200)
            {
                loadProgress = 200;
                if(!Loader.loading)
                {
                    // repaint and serviceRepaints draw the full bar before the blocking setup
                    // below.
                    repaint();
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        interruptedexception.printStackTrace();
                    }
                    try
                    {
                        initState(Loader.targetState);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    if(Loader.targetState != 3)
                    {
                        fadeActive = true;
                        fadeAlpha = 255;
                    }
                    resetDialog();
                    dialogLine = null;
                    loadProgress = 0;
                    loadStep = 10;
                } else
                {
                    // Backing off by one step keeps the drawn bar below full until Loader.loading
                    // clears.
                    loadProgress -= loadStep;
                }
            }
            System.gc();
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
    }

    /**
     * Draws the loading screen for the current loadingView; any exception is logged so the frame
     * still finishes.
     */
    private void drawLoading(Graphics graphics)
    {
        try
        {
            graphics.setFont(font);
            graphics.setColor(13154400);
            if(loadingView == 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(mainMenuImages[0], 0, 0, 20);
                drawDialogText(graphics, dialogLine, 18, 20, 10, screenWidth - 25, 10, 0, 16773120);
            } else
            if(loadingView == 1)
            {
                // Bar width is imageWidth * progress / 200 in two integer divisions: a 184-pixel
                // strip at progress 100 gives 184 * 1000 / 200 = 920, times 100 over 1000 = 92
                // pixels.
                int i = ImageUtil.getWidth(loadImages[0]) * 1000 / 200 * loadProgress / 1000;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Each stage has its own 48-pixel-high strip in loadImages[0], chosen by
                // stageIndex.
                ImageUtil.drawRegion(graphics, 0, stageIndex * 48, i, 48, 28, 100, 0, loadImages[0]);
                // Spinner frames are 14 × 14 at 16-pixel steps across loadImages[1].
                ImageUtil.drawRegion(graphics, 16 * loadFrameOrder[logoFrame], 0, 14, 14, 12, 120, 0, loadImages[1]);
                logoFrame++;
                if(logoFrame >= loadFrameOrder.length)
                    logoFrame = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // A new random hint is chosen every 21 frames. hintFrame then also drives the
                // colour ramp below.
                if(++hintFrame > 20)
                {
                    hintFrame = 0;
                    hintIndex = ImageUtil.random(hintTexts.length);
                }
                // fades the hint text from white towards cyan over 20 frames
                graphics.setColor(hintFrame == 0 ? 0xffffff : hintFrame == 20 ? 65535 : (hintFrame * -16711680 / 20 & 0xff0000) + 0xff0000 | (hintFrame * 0 / 20 & 0xff00) + 65280 | hintFrame * 0 / 20 + 255);
                graphics.drawString(hintTexts[hintIndex], screenWidth >> 1, 200, 17);
            } else
            if(loadingView == 2)
                drawIntro(graphics);
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
    }

    /**
     * Draws the play states. Normal play layers the background, the shake field, depth-sorted
     * sprites, effects, middle layer, spawners, black HUD bands, status bar and foreground, then
     * the forward arrow, the shop or bag, the edge glow and last the dialog, which is hidden while
     * shop or bag is open. An exception there is logged and the frame keeps what was drawn.
     */
    private void drawScene(Graphics graphics)
    {
        switch(sceneState)
        {
        case 0:
            try
            {
                camera.drawBackground(graphics);
                // With shakeTotal 1, as startShake sets it, the modulo is always 0, so the white
                // field shows on every frame of a shake.
                if(shakeActive && shakeTimer % shakeTotal == 0)
                {
                    graphics.setClip(0, 50, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 50, screenWidth, screenHeight);
                }
                drawSprites(graphics);
                effectManager.draw(graphics);
                Camera.drawMiddle(graphics);
                for(int k3 = 0; k3 < spawners.length; k3++)
                    if(spawners[k3].isVisible())
                        spawners[k3].draw(graphics);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                // The top 48 and bottom 50 pixels are blanked after the world layers so the HUD
                // and portrait panel sit on black.
                graphics.fillRect(0, 0, screenWidth, 48);
                graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
                drawStatusBar(graphics);
                Camera.drawForeground(graphics);
                if(showForwardArrow)
                {
                    forwardFrame++;
                    if(forwardFrame >= DialogBox.frameSequence.length)
                        forwardFrame = 0;
                    // frameSequence holds 1-based frame numbers, hence the -1 into frameRects.
                    ImageUtil.drawRegion(graphics, DialogBox.frameRects[DialogBox.frameSequence[forwardFrame][0] - 1][0], DialogBox.frameRects[DialogBox.frameSequence[forwardFrame][0] - 1][1], DialogBox.frameRects[DialogBox.frameSequence[forwardFrame][0] - 1][2], DialogBox.frameRects[DialogBox.frameSequence[forwardFrame][0] - 1][3], screenWidth - ImageUtil.getWidth(forwardImage), 100, 0, forwardImage);
                }
                if(showShop)
                {
                    graphics.setFont(font);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(shopImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                    graphics.drawImage(shopImages[1], screenWidth >> 1, 104, 17);
                    // Highlight cell: 31 pixels per column and 32 (<< 5) per row from (43, 101).
                    graphics.drawImage(shopImages[2], 43 + (shopCursor % 5) * 31, 101 + (shopCursor / 5 << 5), 20);
                    graphics.drawImage(shopImages[4], 5, 5, 20);
                    ImageUtil.drawNumber(graphics, (new StringBuffer()).append("").append(playerStats.getMoney()).toString(), 7, 8, 50, 15, statusImages[1], false);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    for(int i1 = 0; i1 < shopItemNames[shopCursor].length; i1++)
                    {
                        if(i1 == 0)
                            graphics.setColor(0xff0000);
                        else
                            graphics.setColor(0);
                        graphics.drawString(shopItemNames[shopCursor][i1], 36 + i1 * 70, 247, 20);
                    }

                    graphics.drawString((new StringBuffer()).append("Gia\u0301\uff1a").append(shopPrices[shopCursor]).toString(), 106, 267, 20);
                    if(shopMessageShown)
                    {
                        // The message stays for 10 frames after it was set, then hides.
                        if(++shopMessageTimer > 10)
                        {
                            shopMessageTimer = 0;
                            shopMessageShown = false;
                        } else
                        {
                            graphics.setColor(0);
                            graphics.fillRect((screenWidth - 150) >> 1, 98, 150, 30);
                            graphics.setColor(0xff0000);
                            graphics.drawString(shopMessage, screenWidth >> 1, 100, 17);
                        }
                    }
                    drawButtons(graphics, 0);
                } else
                if(showBag)
                    drawBag(graphics);
                drawEdgeFlash(graphics);
                if(!showShop && !showBag)
                {
                    dialogBox.drawHint(graphics);
                    dialogBox.draw(graphics);
                }
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("gameDefaultDraw error =").append(exception).toString());
            }
            break;

        case 1:
            dialogBox.draw(graphics);
            break;

        case 2:
            switch(menuState)
            {
            case 0:
                drawGameMenu(graphics);
                break;

            case 1:
                drawRoleInfo(graphics);
                break;

            case 3:
                drawSoundMenu(graphics);
                break;

            case 4:
                drawHelp(graphics);
                break;

            case 6:
                drawExitConfirm(graphics);
                break;

            case 2:
            case 5:
            default:
                break;
            }
            break;

        case 3:
            drawCredits(graphics);
            break;

        case 4:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, transitionHeight);
            graphics.fillRect(0, screenHeight - transitionHeight, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.setFont(font);
            graphics.drawString("Tro\u0300 ch\u01a1i k\u00ea\u0301t thu\u0301c", screenWidth >> 1, screenHeight >> 1, 17);
            break;

        case 6:
            // The mask is 2r by 2r with a scan length equal to its width; with the black fills
            // around it, everything outside the circle is opaque black and the inside is only
            // slightly darkened.
            graphics.drawRGB(createCircleMask(circleRadius), 0, circleRadius << 1, circleX, circleY, circleRadius << 1, circleRadius << 1, true);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, circleY);
            graphics.fillRect(0, 0, circleX, screenHeight);
            graphics.fillRect(0, circleY + (circleRadius << 1), screenWidth, screenHeight);
            graphics.fillRect(circleX + (circleRadius << 1), 0, screenWidth, screenHeight);
            break;

        case 7:
            graphics.setFont(font);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(dialogImages[0], 43, 4, 20);
            graphics.drawImage(dialogImages[0], 2, 275, 20);
            if(dialogSpeaker == 0)
                drawDialogText(graphics, dialogLine, 45, 6, 2, screenWidth - 50, 0, 0, 16773120);
            else
                drawDialogText(graphics, dialogLine, 4, screenHeight - (font.getHeight() << 1) + 1 - 10, 2, screenWidth - 50, 0, 0, 16773120);
            if(dialogSpeaker != 0)
                graphics.drawImage(headImages[dialogSpeaker - 1], 198, 273, 20);
            break;

        case 9:
            menuController.draw(graphics);
            break;

        default:
            break;
        }
    }

    /**
     * Moves a two-row cursor: directions 1 and 4 step back but not below 0, 2 and 8 move from 0 to
     * row 1 and keep row 1 there, and any other direction leaves it.
     */
    private static int moveCursor(int cursor, int min, int max, int direction)
    {
        switch(direction)
        {
        case 1:
        case 4:
            if(cursor > 0)
                cursor--;
            else
                cursor = 0;
            break;

        case 2:
        case 8:
            if(cursor <= 0)
                cursor++;
            else
                cursor = 1;
            break;

        default:
            break;
        }
        return cursor;
    }

    /**
     * Draws the bag over the play view: each of the 20 cells gets a count digit, and empty cells
     * are dimmed with a 24 × 24 black square of alpha bagAlpha.
     */
    private static void drawBag(Graphics graphics)
    {
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(shopImages[3], screenWidth >> 1, 48, 17);
        graphics.drawImage(shopImages[1], 46, 68, 20);
        for(int k = 0; k < bagCounts.length; k++)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if(bagCounts[k] == 0)
            {
                int i = 46 + (k % 5) * 31;
                int j = 68 + (k / 5 << 5);
                // translucent overlay over empty slots
                int overlay[] = new int[576];
                for(int i1 = 0; i1 < overlay.length; i1++)
                    overlay[i1] = bagAlpha << 24;

                graphics.drawRGB(overlay, 0, 24, i, j, 24, 24, true);
            }
            // Count digits are 9 pixels wide in shopImages[5], so the count picks its column; it
            // is drawn 15 pixels in from the cell's corner.
            ImageUtil.drawRegion(graphics, bagCounts[k] * 9, 0, 9, 9, 46 + (k % 5) * 31 + 15, 68 + (k / 5 << 5) + 15, 0, shopImages[5]);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The cursor uses the same 31 × 32 grid as the cells, 3 pixels up and left of them.
        graphics.drawImage(shopImages[2], 43 + (bagIndex % 5) * 31, 65 + (bagIndex / 5 << 5), 20);
        for(int l = 0; l < shopItemNames[bagIndex].length; l++)
            graphics.drawString(shopItemNames[bagIndex][l], 50, 192 + l * 20, 20);

    }

    /**
     * Returns true for blinkCounter 0 to 2 and false for 3 to 5, wrapping the counter at 6.
     * Callers advance blinkCounter, so two increments per frame halve the blink period.
     */
    private static boolean isBlinkOn(int i)
    {
        if(blinkCounter >= 6)
            blinkCounter = 0;
        return blinkCounter / 3 % 2 == 0;
    }

    // sorts (score, index) pairs by score, highest first
    private static void sortScores(int pairs[])
    {
        int count = pairs.length / 2;
        // This is a selection sort that moves the largest remaining score forward. The partner
        // index travels with its score, so scoreNames[pairs[2n+1]] still names the right player
        // after sorting.
        for(int j = 0; j < count - 1; j++)
        {
            int k = j;
            for(int l = j + 1; l < count; l++)
                if(pairs[l << 1] > pairs[k << 1])
                    k = l;

            // The strict comparison above keeps the earlier of two equal scores, and the swap is
            // skipped when the largest is already in place.
            if(k > j)
            {
                int i1 = pairs[j << 1];
                int j1 = pairs[(j << 1) + 1];
                pairs[j << 1] = pairs[k << 1];
                pairs[(j << 1) + 1] = pairs[(k << 1) + 1];
                pairs[k << 1] = i1;
                pairs[(k << 1) + 1] = j1;
            }
        }

    }

    /**
     * Draws the sound page used by both the main menu and the pause menu: one bar piece per 20
     * volume, up to five, 15 pixels apart.
     */
    private void drawSoundMenu(Graphics graphics)
    {
        graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setColor(0);
        drawTitleImage(graphics);
        graphics.setFont(font);
        graphics.drawString("\u00c2m l\u01b0\u01a1\u0323ng", screenWidth >> 1, 109, 17);
        String s = "M\u01a1\u0309 ";
        // The second label is used when the volume is 0 or below.
        if(soundVolume <= 0)
            s = "\u0110o\u0301ng";
        graphics.setColor(0x3c3c3c);
        graphics.drawString((new StringBuffer()).append("\u00c2m thanh\uff1a").append(s).toString(), screenWidth >> 1, 200, 17);
        graphics.setColor(0);
        graphics.drawImage(mainMenuImages[10], screenWidth >> 1, 170, 17);
        for(int i = 0; i < soundVolume / 20; i++)
            graphics.drawImage(mainMenuImages[11], 83 + i * 15, 169, 20);

        drawButtons(graphics, 2);
    }

    /**
     * Draws role selection: a frame image and its mirror, the chosen portrait, alternating blink
     * images that also shift the side markers by 4 pixels, the current page of the description
     * with a 1-pixel offset copy, and page arrows.
     */
    private void drawRoleSelect(Graphics graphics)
    {
        graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.drawImage(otherImages[0], screenWidth >> 1, 148, 17);
        graphics.setColor(0);
        graphics.drawImage(roleImages[6], 85, 56, 20);
        ImageUtil.drawRegion(graphics, 0, 0, 36, 82, 120, 56, 1, roleImages[6]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(roleImages[characterIndex], screenWidth >> 1, 58, 17);
        int i;
        // The first blink check picks roleImages 3 or 4 and a marker offset i of 0 or 4.
        if(isBlinkOn(3))
        {
            i = 0;
            graphics.drawImage(roleImages[3], screenWidth >> 1, 54, 17);
        } else
        {
            i = 4;
            graphics.drawImage(roleImages[4], screenWidth >> 1, 54, 17);
        }
        graphics.drawImage(roleImages[5], i + 65, 90, 20);
        ImageUtil.drawRegion(graphics, 0, 0, 7, 11, 170 - i, 90, 1, roleImages[5]);
        blinkCounter++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        for(int j = 0; j < roleLinesPerPage; j++)
            if(j + scrollPage * roleLinesPerPage <= roleLines.length - 1)
            {
                graphics.setColor(0xffffff);
                graphics.drawString(roleLines[j + scrollPage * roleLinesPerPage], 41, 156 + j * 20, 20);
                graphics.setColor(0);
                graphics.drawString(roleLines[j + scrollPage * roleLinesPerPage], 40, 155 + j * 20, 20);
            }

        if(isBlinkOn(3))
        {
            if(scrollPage > 0)
                drawArrow(graphics, screenWidth / 2, 140, 0, 13943916);
            if(scrollPage != rolePageCount - 1)
                drawArrow(graphics, screenWidth / 2, 293, 1, 13943916);
        }
        blinkCounter++;
        drawButtons(graphics, 1);
    }

    /**
     * Draws stage selection: every stage above stageIndex gets the locked overlay, and the cell at
     * selectCursor blinks.
     */
    private void drawStageSelect(Graphics graphics)
    {
        graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.drawImage(sceneImages[0], screenWidth >> 1, 50, 17);
        for(int i = stageIndex + 1; i < 7; i++)
            graphics.drawImage(sceneImages[1], menuOffsets[i][0] + 17, menuOffsets[i][1] + 50, 20);

        if(isBlinkOn(3))
            graphics.drawImage(sceneImages[2], menuOffsets[selectCursor][0] + 17, menuOffsets[selectCursor][1] + 50, 20);
        blinkCounter++;
        drawButtons(graphics, 0);
    }

    /**
     * Draws one frame of the red edge glow: the strip is drawn plain on the left, mirrored on the
     * right and rotated for top and bottom, each offset by flashHeight - flashWidth so it starts
     * flush with its edge and slides out one pixel per frame. After flashWidth frames the effect
     * ends and flashHeight resets.
     */
    private static void drawEdgeFlash(Graphics graphics)
    {
        if(flashRequested)
        {
            if(flashHeight > 0)
            {
                if(flashBuffer == null)
                {
                    // gradient strip, fading from opaque to transparent
                    int ai[] = new int[6400];
                    // The 6400-int buffer is 20 × 320, matching flashWidth and the constructor's
                    // height. Row 0 holds the gradient, alpha falling from 255 by 255 / 20 per
                    // pixel over red 197, and every other row copies it.
                    for(int k = 0; k < screenHeight; k++)
                        if(k == 0)
                        {
                            for(int i = 0; i < flashWidth; i++)
                                ai[i + k * 20] = (255 - i * 255 / flashWidth & 0xff) << 24 | (197 - i * 0 / flashWidth & 0xff) << 16 | (0 - i * 0 / flashWidth & 0xff) << 8 | 0 - i * 0 / flashWidth & 0xff;

                        } else
                        {
                            System.arraycopy(ai, 0, ai, k * flashWidth, 20);
                        }

                    flashBuffer = Image.createRGBImage(ai, flashWidth, screenHeight, true);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawRegion(flashBuffer, 0, 0, flashWidth, screenHeight, Sprite.TRANS_NONE, flashHeight - flashWidth, 0, 0);
                graphics.drawRegion(flashBuffer, 0, 0, flashWidth, screenHeight, Sprite.TRANS_MIRROR, screenWidth - flashHeight, 0, 0);
                graphics.drawRegion(flashBuffer, 0, 0, flashWidth, screenHeight, Sprite.TRANS_ROT90, 0, flashHeight - flashWidth, 0);
                graphics.drawRegion(flashBuffer, 0, 0, flashWidth, screenHeight, Sprite.TRANS_MIRROR_ROT90, 0, screenHeight - flashHeight, 0);
                flashHeight--;
            } else
            {
                flashRequested = false;
                flashHeight = flashWidth;
            }
        }
    }

    /**
     * Draws the soft-key labels from buttonImages[0]: mode 0 both, 1 the left only, 2 the right
     * only. The left label's pressed look at x 48 is drawn over it while acceptHeld is set; row 20
     * holds the right label.
     */
    private void drawButtons(Graphics graphics, int i)
    {
        switch(i)
        {
        case 0:
            ImageUtil.drawRegion(graphics, 0, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
            if(acceptHeld)
                ImageUtil.drawRegion(graphics, 48, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
            ImageUtil.drawRegion(graphics, 0, 20, 48, 20, screenWidth - 50, screenHeight - 22, 0, buttonImages[0]);
            break;

        case 1:
            ImageUtil.drawRegion(graphics, 0, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
            if(acceptHeld)
                ImageUtil.drawRegion(graphics, 48, 0, 48, 20, 2, screenHeight - 22, 0, buttonImages[0]);
            break;

        case 2:
            ImageUtil.drawRegion(graphics, 0, 20, 48, 20, screenWidth - 50, screenHeight - 22, 0, buttonImages[0]);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the HUD: HP, rage and experience bars as fractions of their maximums, money and level
     * digits, the portrait panel of the last monster hit, and the combo counter. debugStep records
     * how far drawing got for the error message.
     */
    private void drawStatusBar(Graphics graphics)
    {
        int debugStep = 0;
        try
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(statusImages[0], 0, 2, 20);
            int i = ImageUtil.getWidth(statusImages[5]);
            // Bars scale by value over maximum: HP 50 of 100 on a 120-pixel strip gives 60 pixels.
            // Rows 0, 7, 14 and 21 of statusImages[5] are HP, rage, experience and the target's
            // HP.
            ImageUtil.drawRegion(graphics, 0, 0, (playerStats.getHp() * i) / playerStats.getMaxHp(), 7, 73, 8, 0, statusImages[5]);
            int j = ImageUtil.getWidth(statusImages[5]);
            debugStep = 3;
            ImageUtil.drawRegion(graphics, 0, 7, (playerStats.getRage() * j) / playerStats.getMaxRage(), 7, 73, 22, 0, statusImages[5]);
            // At full rage the bar flashes white for two of every four frames.
            if(playerStats.getRage() == playerStats.getMaxRage())
            {
                graphics.setColor(0xffffff);
                if(statusBlink < 2)
                    graphics.fillRect(73, 22, j, 7);
                if(++statusBlink >= 4)
                    statusBlink = 0;
            }
            debugStep = 1;
            int k = ImageUtil.getWidth(statusImages[5]);
            ImageUtil.drawRegion(graphics, 0, 14, (playerStats.experience * k) / playerStats.maxExperience, 7, 73, 36, 0, statusImages[5]);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(font);
            graphics.setColor(0xff0000);
            ImageUtil.drawNumber(graphics, (new StringBuffer()).append("").append(playerStats.getMoney()).toString(), 7, 8, 215, 32, statusImages[1], true);
            ImageUtil.drawNumber(graphics, (new StringBuffer()).append("").append(playerStats.level + 1).toString(), 7, 8, 215, 13, statusImages[1], true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(statusImages[4], 0, screenHeight - ImageUtil.getHeight(statusImages[4]), 20);
            int l = ImageUtil.getWidth(statusImages[5]);
            debugStep = 2;
            for(int i1 = 0; i1 < monsters.length; i1++)
            {
                if(!monsters[i1].isActive())
                    continue;
                // A newly hit monster takes over the panel; hitFlag is cleared so the switch
                // happens once per hit.
                if(monsters[i1].hitFlag)
                {
                    targetIndex = i1;
                    monsters[i1].hitFlag = false;
                }
                // The maxHp check keeps the target's HP bar from dividing by zero.
                if(targetIndex != -1 && monsters[targetIndex].getMaxHp() != 0)
                {
                    int k2 = monsters[targetIndex].type - 1;
                    graphics.drawImage(headImages[k2], 198, 273, 20);
                    graphics.setColor(0xffffff);
                    graphics.setFont(font);
                    ImageUtil.drawRegion(graphics, nameRects[k2][0], nameRects[k2][1], nameRects[k2][2], nameRects[k2][3], 155, 297, 0, nameImage);
                    ImageUtil.drawRegion(graphics, 0, 21, (monsters[targetIndex].getHp() * l) / monsters[targetIndex].getMaxHp(), 7, 104, 280, 0, statusImages[5]);
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Digits are a tenth of the strip width each and end where the combo label starts, the
            // label being right-aligned at x 220.
            if(playerStats.combo > 1)
            {
                int j3 = statusImages[2].getWidth() / 10;
                int l3 = statusImages[2].getHeight();
                String s = (new StringBuffer()).append("").append(playerStats.combo).toString();
                ImageUtil.drawNumber(graphics, s, j3, l3, 220 - statusImages[3].getWidth() - s.length() * j3, 80 - statusImages[2].getHeight() - 2, statusImages[2], false);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(statusImages[3], 220, 80 - statusImages[3].getHeight(), 24);
                // On a frame where the combo changed, the highlight alternates between the flash
                // image and the second digit strip.
                if(lastCombo != playerStats.combo)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if(comboBlink == 0)
                    {
                        graphics.drawImage(statusImages[8], 220, 80 - statusImages[8].getHeight(), 24);
                        comboBlink++;
                    } else
                    if(comboBlink == 1)
                    {
                        comboBlink = 0;
                        ImageUtil.drawNumber(graphics, s, j3, l3, 220 - statusImages[3].getWidth() - s.length() * j3, 80 - statusImages[2].getHeight() - 2, statusImages[7], false);
                    }
                }
                lastCombo = playerStats.combo;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("starerror =").append(exception).append("debug=").append(debugStep).toString());
        }
    }

    private static void setSpriteOrder(int i, int j, int k, int l)
    {
        spriteOrderIndex[i] = j;
        spriteOrderLayer[i] = k;
        spriteOrderY[i] = l;
    }

    /**
     * Collects the player and every live entity with a layer code and y, sorts them by y and draws
     * them, so entities with greater y are drawn over those with smaller y. Layer codes: 0 player,
     * 1 monsters, 2 soldiers, 3 traps, 4 animals, 5 animal spawners, 6 towers, 7 buildings, 8
     * projectiles.
     */
    private void drawSprites(Graphics graphics)
    {
        spriteOrderCount = 0;
        setSpriteOrder(0, playerStats.index, 0, playerStats.posY);
        spriteOrderCount++;
        for(int i = 0; i < monsters.length; i++)
            if(monsters[i].isActive())
            {
                setSpriteOrder(spriteOrderCount, monsters[i].index, 1, monsters[i].posY);
                spriteOrderCount++;
            }

        for(int j = 0; j < soldiers.length; j++)
            if(soldiers[j].isInUse())
            {
                setSpriteOrder(spriteOrderCount, soldiers[j].index, 2, soldiers[j].posY);
                spriteOrderCount++;
            }

        for(int k = 0; k < traps.length; k++)
            if(traps[k].isArmed())
            {
                setSpriteOrder(spriteOrderCount, traps[k].index, 3, traps[k].posY);
                spriteOrderCount++;
            }

        for(int l = 0; l < animals.length; l++)
            if(animals[l].isLiving())
            {
                setSpriteOrder(spriteOrderCount, animals[l].index, 4, animals[l].posY);
                spriteOrderCount++;
            }

        for(int i1 = 0; i1 < animalSpawners.length; i1++)
            if(animalSpawners[i1].isEnabled())
            {
                // Animal spawners sort by their depth field and are drawn by their slot.
                setSpriteOrder(spriteOrderCount, animalSpawners[i1].slot, 5, animalSpawners[i1].depth);
                spriteOrderCount++;
            }

        for(int j1 = 0; j1 < towers.length; j1++)
            if(towers[j1].isActive())
            {
                setSpriteOrder(spriteOrderCount, towers[j1].index, 6, towers[j1].posY);
                spriteOrderCount++;
            }

        for(int k1 = 0; k1 < buildings.length; k1++)
            if(buildings[k1].isStanding())
            {
                setSpriteOrder(spriteOrderCount, buildings[k1].index, 7, buildings[k1].posY);
                spriteOrderCount++;
            }

        for(int l1 = 0; l1 < projectiles.length; l1++)
            if(projectiles[l1].isFlying())
            {
                setSpriteOrder(spriteOrderCount, projectiles[l1].index, 8, projectiles[l1].posY);
                spriteOrderCount++;
            }

        spriteOrderTotal = spriteOrderCount;
        // bubble sort by y so nearer sprites are drawn last
        do
        {
            // Each pass carries the largest y to the end of the range and then shrinks it by one;
            // with a single entry the loop stops at once.
            if(--spriteOrderCount == 0)
                break;
            for(int i2 = 0; i2 < spriteOrderCount; i2++)
                if(spriteOrderY[i2] >= spriteOrderY[i2 + 1])
                {
                    int j2 = spriteOrderLayer[i2];
                    spriteOrderLayer[i2] = spriteOrderLayer[i2 + 1];
                    spriteOrderLayer[i2 + 1] = j2;
                    int i3 = spriteOrderIndex[i2];
                    spriteOrderIndex[i2] = spriteOrderIndex[i2 + 1];
                    spriteOrderIndex[i2 + 1] = i3;
                    int j3 = spriteOrderY[i2];
                    spriteOrderY[i2] = spriteOrderY[i2 + 1];
                    spriteOrderY[i2 + 1] = j3;
                }

        } while(true);
        try
        {
            for(int k2 = 0; k2 < spriteOrderTotal; k2++)
                switch(spriteOrderLayer[k2])
                {
                case 0:
                    playerStats.draw(graphics);
                    break;

                case 1:
                    monsters[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 2:
                    soldiers[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 3:
                    traps[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 4:
                    animals[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 5:
                    animalSpawners[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 6:
                    towers[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 7:
                    // Buildings are left out while a shake is active.
                    if(!shakeActive)
                        buildings[spriteOrderIndex[k2]].draw(graphics);
                    break;

                case 8:
                    projectiles[spriteOrderIndex[k2]].draw(graphics);
                    break;

                default:
                    break;
                }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the credits: the title at the top, the lines clipped to y 30 through screenHeight - 10
     * and spaced two font heights apart from textY, and the back label at the bottom right with a
     * 1-pixel shadow.
     */
    private void drawCredits(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        graphics.drawString("Chi\u00ea\u0301n th\u0103\u0301ng game", screenWidth >> 1, 3, 17);
        graphics.setClip(0, 30, screenWidth, screenHeight - 40);
        graphics.setColor(0xffffff);
        for(int i = 0; i < creditLines.length; i++)
            graphics.drawString(creditLines[i], 10, textY + i * (font.getHeight() << 1), 20);

        String s = "Quay la\u0323i";
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(s != null)
        {
            graphics.setColor(0);
            graphics.drawString(s, screenWidth - 5 + 1, screenHeight - 5 + 1, 40);
            graphics.setColor(0xffffff);
            graphics.drawString(s, screenWidth - 5, screenHeight - 5, 40);
        }
    }

    /**
     * Draws the pause list: five rows, each a fifth of the strip image, 50 pixels apart from y 40,
     * with the selected row taken from gameMenuImages[1].
     */
    private void drawGameMenu(Graphics graphics)
    {
        Image image = gameMenuImages[0];
        int i = (screenWidth - image.getWidth()) >> 1;
        graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        for(int j = 0; j < 5; j++)
            if(cursorIndex == j)
                ImageUtil.drawRegion(graphics, 0, j * gameMenuImages[1].getHeight() / 5, gameMenuImages[1].getWidth(), gameMenuImages[1].getHeight() / 5, i, 40 + j * 50, 0, gameMenuImages[1]);
            else
                ImageUtil.drawRegion(graphics, 0, j * gameMenuImages[0].getHeight() / 5, gameMenuImages[0].getWidth(), gameMenuImages[0].getHeight() / 5, i, 40 + j * 50, 0, gameMenuImages[0]);

        drawButtons(graphics, 1);
    }

    /**
     * Draws the role stats page: level, then current and maximum HP, rage, attack, experience and
     * defense.
     */
    private void drawRoleInfo(Graphics graphics)
    {
        graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.drawImage(roleImages[6], 12, 7, 20);
        ImageUtil.drawRegion(graphics, 0, 0, 36, 82, 47, 7, 1, roleImages[6]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(roleImages[characterIndex], 12, 9, 20);
        graphics.setFont(font);
        graphics.drawString((new StringBuffer()).append("").append(playerStats.level + 1).toString(), 120, 40, 20);
        ImageUtil.drawOutlinedString(" c\u00e2\u0301p ", 140, 40, 0xffffff, 0, graphics);
        String s1[] = {
            "Cu\u00f4\u0323c s\u00f4\u0301ng ", "Rage", "T\u00e2\u0301n c\u00f4ng ", "EXP", "Pho\u0300ng thu\u0309"
        };
        for(int i = 0; i < s1.length; i++)
            ImageUtil.drawOutlinedString(s1[i], 35, 130 + i * 30, 0xffffff, 0, graphics);

        graphics.setColor(65535);
        graphics.drawString("" + playerStats.getHp() + "/" + "" + playerStats.getMaxHp(), 155, 130, 20);
        graphics.drawString("" + playerStats.getRage() + "/" + "" + playerStats.getMaxRage(), 155, 160, 20);
        graphics.drawString("" + playerStats.getAttack() + "/" + "" + playerStats.getMaxAttack(), 155, 190, 20);
        graphics.drawString("" + playerStats.experience + "/" + "" + playerStats.maxExperience, 155, 220, 20);
        graphics.drawString("" + playerStats.getDefense() + "/" + "" + playerStats.getMaxDefense(), 155, 250, 20);
        drawButtons(graphics, 2);
    }

    /**
     * Draws the pause-menu help page; helpLines must already have been filled by
     * changeMenuState(4).
     */
    private static void drawHelp(Graphics graphics)
    {
        graphics.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(font);
        graphics.setColor(13943916);
        graphics.drawString("L\u01b0u y\u0301 ", screenWidth >> 1, 10, 17);
        for(int i = 0; i < helpLinesPerPage; i++)
            if(i + helpPage * helpLinesPerPage <= helpLines.length - 1)
                graphics.drawString(helpLines[i + helpPage * helpLinesPerPage], 19, 56 + i * 20, 20);

        graphics.drawString("\u0110o\u0301ng", screenWidth - 25, screenHeight - 7, 40);
    }

    /**
     * Draws the exit question with two answer rows and a marker at y 104 + 20 * exitCursor.
     */
    private void drawExitConfirm(Graphics graphics)
    {
        graphics.drawImage(gameMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        String s[] = {
            "Co\u0301", "Kh\u00f4ng"
        };
        graphics.setFont(font);
        graphics.setColor(5590571);
        graphics.drawString("Ba\u0323n th\u00e2\u0323t s\u01b0\u0323 mu\u00f4\u0301n thoa\u0301t ?", screenWidth >> 1, 70, 17);
        for(int i = 0; i < s.length; i++)
            graphics.drawString(s[i], screenWidth >> 1, 104 + i * 20, 17);

        graphics.drawImage(gameMenuImages[1], 55, 104 + exitCursor * 20, 20);
        graphics.drawString("~author@mail.example~", screenWidth >> 1, 167, 17);
    }

    /**
     * Called when the canvas is hidden: stops every playing sound and, during normal play,
     * switches to sceneState 5, for which update() and run() do nothing.
     */
    protected final void hideNotify()
    {
        for(int i = 0; i < soundManager.playing.length; i++)
            if(soundManager.playing[i])
                soundManager.stop(i, false);

        if(gameState == 4 && sceneState == 0)
            changeSceneState(5);
        System.out.println("<hideNotify>");
    }

    /**
     * Called when shown again: restarts track 0 if its playing flag is set and returns from
     * sceneState 5 to play.
     */
    protected final void showNotify()
    {
        if(soundManager.playing[0])
            soundManager.play(0);
        if(gameState == 4 && sceneState == 5)
            changeSceneState(0);
        System.out.println("<showNotify>");
    }

    /**
     * Exact equality means only a single-bit value can match. Because a match clears the mask, in
     * chained tests such as !isKeyPressed(4096) && !isKeyPressed(16) the first match consumes the
     * press.
     */
    public static synchronized boolean isKeyPressed(int i)
    {
        if(keyPressedMask == i)
        {
            keyPressedMask = 0;
            return true;
        } else
        {
            return false;
        }
    }

    public static boolean isKeyHeld(int i)
    {
        return (keyHeldMask & i) != 0;
    }

    /**
     * Tests for a pending press without consuming it.
     */
    public static boolean anyKeyPressed()
    {
        return keyPressedMask != 0;
    }

    /**
     * Passes the raw code to inputHandler first, then records the mapped bit.
     */
    protected final void keyPressed(int i)
    {
        int j;
        try
        {
            inputHandler.keyPressed(i);
            // keyPressedMask holds only the latest key, replacing any earlier one. keyHeldMask
            // accumulates bits until keyReleased clears them, so isKeyHeld works for several keys
            // held together. The mask is written under the lock that isKeyPressed tests and
            // clears it under, so a new press is not cleared with the one it replaces.
            j = mapKey(i);
            synchronized(GameCanvas.class)
            {
                keyPressedMask = j;
            }
            keyTapMask |= j;
            keyHeldMask |= j;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("ex  = ").append(exception).toString());
        }
    }

    /**
     * Clears the key's held bit and any unread press, so a press released before run() polls it is
     * lost; also drops the pressed-button look.
     */
    protected final void keyReleased(int i)
    {
        try
        {
            int j = mapKey(i);
            keyHeldMask &= ~j;
            keyPressedMask = 0;
            acceptHeld = false;
        }
        catch(Exception exception) { }
    }

    /**
     * Maps a key code to one bit: 1 up, 2 down, 4 left, 8 right, 16 fire or 5, 32 for 0, 64, 128,
     * 256 and 512 for 1, 3, 7 and 9, 1024 star, 2048 pound, and 4096 and 8192 for raw codes -6 and
     * -7, which the menus treat as accept and back. Number keys are tested before getGameAction,
     * so 2 gives 1 directly; unknown keys give 0.
     */
    private int mapKey(int i)
    {
        if(i == KEY_NUM5)
            return 16;
        if(i == KEY_NUM0)
            return 32;
        if(i == -6)
            return 4096;
        if(i == -7)
            return 8192;
        if(i == KEY_NUM2)
            return 1;
        if(i == KEY_NUM8)
            return 2;
        if(i == KEY_NUM4)
            return 4;
        if(i == KEY_NUM6)
            return 8;
        if(i == KEY_NUM1)
            return 64;
        if(i == KEY_NUM3)
            return 128;
        if(i == KEY_NUM7)
            return 256;
        if(i == KEY_NUM9)
            return 512;
        if(i == KEY_STAR)
            return 1024;
        if(i == KEY_POUND)
            return 2048;
        switch(getGameAction(i))
        {
        default:
            return 0;

        case UP:
            return 1;

        case DOWN:
            return 2;

        case LEFT:
            return 4;

        case RIGHT:
            return 8;

        case FIRE:
            return 16;
        }
    }

    /**
     * Advances one frame for the current state. In normal play it checks dialog and boss triggers,
     * schedules and spawns enemies, places traps, buildings, animals and towers from the scene
     * tables, updates every live entity, moves the camera, ends the stage when its last scene is
     * clear, and moves to the next step when a spawner finishes.
     */
    private void update()
    {
        switch(gameState)
        {
        case 0:
        case 1:
            break;

        case 2:
            introDelayIndex++;
            if(introDelayIndex >= introFrameDelays.length)
                introDelayIndex = 0;
            break;

        case 3:
            switch(subState)
            {
            case 0:
                // Both slide cases run the same animation; see menuSlideStep.
                menuSlideStep += 2;
                if(menuSlideStep > 25)
                    menuSlideStep = 4;
                for(int k = 0; k < 5; k++)
                    if(k % 2 == 0)
                    {
                        menuSlideX[k] += menuSlideStep;
                        if(menuSlideX[k] >= 20)
                        {
                            menuSlideX[k] = 20;
                            menuReady = true;
                        }
                    } else
                    {
                        menuSlideX[k] -= menuSlideStep;
                        if(menuSlideX[k] <= 20)
                        {
                            menuSlideX[k] = 20;
                            menuReady = true;
                        }
                    }

                break;

            case 7:
                menuSlideStep += 2;
                if(menuSlideStep > 25)
                    menuSlideStep = 4;
                for(int l = 0; l < 5; l++)
                    if(l % 2 == 0)
                    {
                        menuSlideX[l] += menuSlideStep;
                        if(menuSlideX[l] >= 20)
                        {
                            menuSlideX[l] = 20;
                            menuReady = true;
                        }
                    } else
                    {
                        menuSlideX[l] -= menuSlideStep;
                        if(menuSlideX[l] <= 20)
                        {
                            menuSlideX[l] = 20;
                            menuReady = true;
                        }
                    }

                break;

            default:
                break;
            }
            break;

        case 4:
            switch(sceneState)
            {
            case 0:
                // The inBattle path updates only Updater, camera, sprites, timer, shake, jiggle,
                // projectiles, enemy scheduling, soldiers and animals, then leaves the case.
                if(inBattle)
                {
                    Updater.update(this);
                    Camera.update();
                    SpriteManager.update();
                    Timer.update();
                    updateShake();
                    updateFlash();
                    updateCamera(playerStats.speedX, playerStats.speedY);
                    for(int i1 = 0; i1 < projectiles.length; i1++)
                        projectiles[i1].update();

                    try
                    {
                        scheduleEnemies();
                        for(int k2 = 0; k2 < spawnSlots.length; k2++)
                            if(stageCleared[stageIndex] != -1 && spawnSlots[k2][0] == 0)
                                updateSpawnSlot(k2);

                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    for(int l2 = 0; l2 < soldiers.length; l2++)
                        if(soldiers[l2].isInUse())
                            soldiers[l2].update();

                    for(int i3 = 0; i3 < animals.length; i3++)
                        if(animals[i3].isLiving())
                            animals[i3].update();

                    break;
                }
                // A queued dialog opens 20 frames after Monster.dialogPending was set; both ready
                // flags are cleared before changeSceneState(7), whose startDialog sets them again.
                if(Monster.dialogPending && ++Monster.dialogDelay >= 20)
                {
                    openingDialogReady = false;
                    bossDialogReady = false;
                    changeSceneState(7);
                    Monster.dialogPending = false;
                    Monster.dialogDelay = 0;
                }
                if(stageIndex == 0 && stepIndex == 0)
                {
                    // Each stage's opening dialog fires once per load, when the view is near the
                    // start. openingDialogShown blocks it from firing again, and
                    // Monster.dialogPending plus the 20-frame delay above opens it.
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        openingDialogReady = false;
                        dialogScriptIndex = 0;
                    }
                } else
                if(stageIndex == 1 && stepIndex == 0)
                {
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        openingDialogReady = false;
                        dialogScriptIndex = 2;
                    }
                } else
                if(stageIndex == 2 && stepIndex == 0)
                {
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        openingDialogReady = false;
                        dialogScriptIndex = 4;
                    }
                } else
                if(stageIndex == 3 && stepIndex == 0)
                {
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        openingDialogReady = false;
                        dialogScriptIndex = 6;
                    }
                } else
                if(stageIndex == 4 && stepIndex == 0)
                {
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        openingDialogReady = false;
                        dialogScriptIndex = 8;
                    }
                } else
                if(stageIndex == 5 && stepIndex == 0)
                {
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        openingDialogReady = false;
                        dialogScriptIndex = 10;
                    }
                } else
                if(stageIndex == 6 && stepIndex == 0)
                {
                    if(cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                    {
                        openingDialogShown = 1;
                        Monster.dialogPending = true;
                        dialogScriptIndex = 12;
                    }
                } else
                if(stageIndex == 7 && stepIndex == 0 && cameraX <= screenWidth && openingDialogReady && openingDialogShown == 0)
                {
                    openingDialogShown = 1;
                    Monster.dialogPending = true;
                    openingDialogReady = false;
                    dialogScriptIndex = 14;
                }
                // At each stage's boss step a boss dialog is queued while bossDialogReady is set,
                // and the boss-defeated flag marks the stage with -1 and is consumed.
                if(stageIndex == 0 && stepIndex == 2)
                {
                    if(bossDialogReady)
                    {
                        Monster.dialogPending = true;
                        dialogScriptIndex = 1;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                } else
                if(stageIndex == 1 && stepIndex == 2)
                {
                    if(bossDialogReady)
                    {
                        Monster.dialogPending = true;
                        dialogScriptIndex = 3;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                } else
                if(stageIndex == 2 && stepIndex == 2)
                {
                    if(bossDialogReady)
                    {
                        Monster.dialogPending = true;
                        dialogScriptIndex = 5;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                } else
                if(stageIndex == 3 && stepIndex == 3)
                {
                    if(bossDialogReady)
                    {
                        Monster.dialogPending = true;
                        dialogScriptIndex = 7;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                } else
                if(stageIndex == 4 && stepIndex == 3)
                {
                    if(bossDialogReady)
                    {
                        dialogScriptIndex = 9;
                        Monster.dialogPending = true;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                } else
                if(stageIndex == 5 && stepIndex == 3)
                {
                    if(bossDialogReady)
                    {
                        dialogScriptIndex = 11;
                        Monster.dialogPending = true;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                } else
                if(stageIndex == 6 && stepIndex == 3)
                {
                    if(bossDialogReady)
                    {
                        dialogScriptIndex = 13;
                        Monster.dialogPending = true;
                    }
                    if(Monster.bossDefeated)
                    {
                        stageCleared[stageIndex] = -1;
                        Monster.bossDefeated = false;
                    }
                }
                try
                {
                    // Normal play schedules enemies here, after the dialog checks, the same way as
                    // the inBattle path.
                    scheduleEnemies();
                    for(int j1 = 0; j1 < spawnSlots.length; j1++)
                        if(stageCleared[stageIndex] != -1 && spawnSlots[j1][0] == 0)
                            updateSpawnSlot(j1);

                }
                catch(Exception exception2)
                {
                    exception2.printStackTrace();
                }
                Updater.update(this);
                Camera.update();
                playerStats.tick();
                spawnTraps();
                if(stageIndex != -1)
                {
                    // Building records are 6 values each, with fields 0, 1, 2, 3 and 5 used.
                    // buildingIndex keeps progress, so a full pool resumes next frame from the same
                    // record.
                    int count = Building.buildingData[stageIndex][stepIndex].length / 6;
                    if(buildingIndex < count)
                    {
                        do
                        {
                            int type = Building.buildingData[stageIndex][stepIndex][buildingIndex * 6 + 3];
                            int slot;
                            // When no building slot is free the loop stops without advancing, so
                            // this record is retried next frame.
                            if((slot = findFreeSlot(buildings)) == -1)
                                break;
                            int x = Building.buildingData[stageIndex][stepIndex][buildingIndex * 6];
                            int z = Building.buildingData[stageIndex][stepIndex][buildingIndex * 6 + 1];
                            int y = Building.buildingData[stageIndex][stepIndex][buildingIndex * 6 + 2];
                            int hp = Building.buildingData[stageIndex][stepIndex][buildingIndex * 6 + 5];
                            buildings[slot].init(slot, type, hp, 0, x, z, y, 4);
                            System.out.println("createbuild  succes");
                        } while(++buildingIndex < count);
                    }
                }
                if(stageIndex != -1 && AnimalSpawner.animalInfo[stageIndex] != null)
                {
                    int count = AnimalSpawner.animalInfo[stageIndex].length;
                    if(animalIndex < count)
                        do
                        {
                            // Records are taken in order and stop at the first whose trigger x,
                            // field 7, is still past the view's right edge, so the table must be
                            // sorted by that field.
                            if(cameraX + screenWidth < AnimalSpawner.animalInfo[stageIndex][animalIndex][7])
                                break;
                            int slot = findFreeSlot(animalSpawners);
                            System.out.println((new StringBuffer()).append("AnimalInfoCount = ").append(animalIndex).toString());
                            // Unlike buildings, a record that finds no free slot is still passed
                            // over.
                            if(slot != -1)
                            {
                                int type = AnimalSpawner.animalInfo[stageIndex][animalIndex][0];
                                int x = AnimalSpawner.animalInfo[stageIndex][animalIndex][1];
                                int z = AnimalSpawner.animalInfo[stageIndex][animalIndex][2];
                                int animalType = AnimalSpawner.animalInfo[stageIndex][animalIndex][3];
                                int interval = AnimalSpawner.animalInfo[stageIndex][animalIndex][4];
                                int animalCount = AnimalSpawner.animalInfo[stageIndex][animalIndex][5];
                                int animalHp = AnimalSpawner.animalInfo[stageIndex][animalIndex][6];
                                int depth = AnimalSpawner.animalInfo[stageIndex][animalIndex][8];
                                int speed = AnimalSpawner.animalInfo[stageIndex][animalIndex][9];
                                animalSpawners[slot].init(slot, type, depth, x, z, animalType, interval, animalCount, animalHp, speed);
                                System.out.println("creat animal succes");
                            }
                        } while(++animalIndex < count);
                }
                spawnTowers();
                for(int i2 = 0; i2 < monsters.length; i2++)
                    if(monsters[i2].isActive())
                        monsters[i2].update();

                for(int j3 = 0; j3 < towers.length; j3++)
                    if(towers[j3].isActive())
                        towers[j3].update();

                for(int k4 = 0; k4 < soldiers.length; k4++)
                    if(soldiers[k4].isInUse())
                        soldiers[k4].update();

                for(int l6 = 0; l6 < traps.length; l6++)
                    if(traps[l6].isArmed())
                        traps[l6].update();

                for(int i7 = 0; i7 < animals.length; i7++)
                    if(animals[i7].isLiving())
                        animals[i7].update();

                for(int k7 = 0; k7 < animalSpawners.length; k7++)
                    if(animalSpawners[k7].isEnabled())
                        animalSpawners[k7].update();

                for(int l7 = 0; l7 < projectiles.length; l7++)
                    if(projectiles[l7].isFlying())
                        projectiles[l7].update();

                // enemyAlive is refreshed before updateCamera and spawnSpawners read it.
                enemyAlive = countMonsters();
                SpriteManager.update();
                updateCamera(playerStats.speedX, playerStats.speedY);
                spawnSpawners();
                int stageLastScenes[] = {
                    2, 5, 8, 13, 16, 20, 24, 28
                };
                // stageLastScenes holds the last scene of each stage's row in stageAnimTable. The stage
                // ends once that step is reached, no enemies are alive and the boss flag has
                // marked the stage as -1.
                if(stageAnimTable[stageIndex][stepIndex] == stageLastScenes[stageIndex] && enemyAlive <= 0 && stageCleared[stageIndex] == -1)
                {
                    // Thirty frames after the end conditions first hold, the last stage's final
                    // scene goes to name entry; other stages start the exit walk once posZ is 0 or
                    // more and wipe to the next stage when the walk is done.
                    if(stageEndCounter >= 30)
                    {
                        if(stageAnimTable[stageIndex][stepIndex] != stageLastScenes[6])
                        {
                            if(playerStats.posZ >= 0)
                                playerStats.exiting = true;
                            if(playerStats.exitDone)
                                changeSceneState(6);
                        } else
                        {
                            changeSceneState(8);
                        }
                    }
                    stageEndCounter++;
                }
                // A finished spawner moves play on: its nextStep becomes stepIndex, or -1 moves to
                // step 0 of the next stage. The wipe and exit state reset, the scene reloads
                // through changeState(4), the game is saved and the spawner is reset.
                for(int i8 = 0; i8 < spawners.length; i8++)
                {
                    if(!spawners[i8].isFinished())
                        continue;
                    if((stepIndex = spawners[i8].nextStep) == -1)
                    {
                        stepIndex = 0;
                        stageIndex++;
                    }
                    circleRadius = 120;
                    circleX = 0;
                    circleY = 40;
                    playerStats.exitTimer = 0;
                    transitionFrames = 0;
                    playerStats.exitDone = false;
                    Monster.bossDefeated = false;
                    openingDialogShown = 0;
                    changeSceneState(0);
                    changeState(4);
                    InputHandler.saveGame();
                    spawners[i8].reset();
                }

                menuController.checkStage(stageIndex, stepIndex);
                updateShake();
                updateFlash();
                // Game over only when the player is inactive and remainLives has gone below 0.
                if(!playerStats.isActive() && remainLives < 0)
                    changeSceneState(4);
                dialogBox.update();
                break;

            case 3:
                // At 4 pixels per frame, 20 credit lines with a 16-pixel font give textHeight 32 ×
                // 23 = 736 and take 184 frames, about 15 seconds at 80 ms a frame; shorter credits
                // wait for the 10-second minimum.
                textY -= scrollSpeed;
                if(textTopY - textY >= textHeight && System.currentTimeMillis() - stateStartTime > 10000L)
                {
                    changeState(3);
                    changeSubState(0);
                    creditLines = null;
                    System.gc();
                }
                break;

            case 4:
                // The curtain reaches 170 after 85 frames; the main menu then reopens with three
                // lives.
                transitionHeight += 2;
                if(transitionHeight >= 170)
                    transitionHeight = 170;
                if(transitionHeight == 170)
                {
                    changeState(3);
                    changeSubState(0);
                    remainLives = 3;
                    System.gc();
                    transitionHeight = 0;
                }
                break;

            case 6:
                // Radius drops 2 per frame to 70 while x and y rise 2, so the centre stays at
                // (circleX + r, circleY + r) = (120, 160); it takes 25 frames to reach 70, after
                // which transitionFrames counts up.
                int i = circleRadius;
                circleRadius -= 2;
                if(circleRadius <= 70)
                    circleRadius = 70;
                if(i > circleRadius)
                {
                    circleX += 2;
                    circleY += 2;
                }
                if(i < circleRadius)
                {
                    circleX -= 2;
                    circleY -= 2;
                }
                if(circleRadius == 70)
                    transitionFrames++;
                else
                    transitionFrames = 0;
                break;

            case 1:
            case 2:
            default:
                break;
            }
            break;

        case 7:
            if(loadingView == 1)
                updateLoading();
            break;

        case 8:
            // Stops on the last frame code and moves to the title screen.
            if(++introIndex >= introFrames.length - 1)
            {
                introIndex = introFrames.length - 1;
                changeState(2);
            }
            break;

        case 5:
        case 6:
        default:
            break;
        }
    }

    /**
     * Draws the current state, then the input overlay and, while fadeActive, the fade mask over
     * everything. The clip and colour are reset at the end so the next paint starts from a full
     * clip.
     */
    protected final void paint(Graphics g)
    {
        switch(gameState)
        {
        case 0:
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Both time windows draw the logo, so it shows for about four seconds before paint
            // itself moves to state 1.
            if(System.currentTimeMillis() - stateStartTime < 2000L)
                g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            else
            if(System.currentTimeMillis() - stateStartTime > 2000L && System.currentTimeMillis() - stateStartTime < 4000L)
                g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            else
                changeState(1);
            break;

        case 1:
            g.setFont(font);
            g.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
            drawTitleImage(g);
            g.setColor(0xffffff);
            // Each string is drawn twice: a white copy one pixel right and down, then black on
            // top.
            g.drawString("M\u01a1\u0309 \u00e2m thanh nha ba\u0323n ?", (screenWidth + 1) >> 1, screenHeight / 3 + 3 + 1, 17);
            g.drawString("Co\u0301", 48, 202, 20);
            g.drawString("Kh\u00f4ng", 180, 202, 20);
            g.setColor(0);
            g.drawString("M\u01a1\u0309 \u00e2m thanh nha ba\u0323n ?", screenWidth >> 1, screenHeight / 3 + 3, 17);
            g.drawString("Co\u0301", 47, 201, 20);
            g.drawString("Kh\u00f4ng", 179, 201, 20);
            break;

        case 2:
            g.drawImage(introImages[0], screenWidth >> 1, screenHeight >> 1, 3);
            g.drawImage(introImages[1], screenWidth >> 1, 10, 17);
            if(isBlinkOn(3))
                g.drawImage(introImages[2], screenWidth >> 1, screenHeight - 30, 17);
            blinkCounter++;
            break;

        case 3:
            switch(subState)
            {
            case 0:
                g.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                for(int i2 = 0; i2 < 5; i2++)
                    if(cursorIndex == i2)
                        ImageUtil.drawRegion(g, 0, i2 * mainMenuImages[2].getHeight() / 5, mainMenuImages[2].getWidth(), mainMenuImages[2].getHeight() / 5, menuSlideX[i2], 50 + i2 * 50, 0, mainMenuImages[2]);
                    else
                        ImageUtil.drawRegion(g, 0, i2 * mainMenuImages[1].getHeight() / 5, mainMenuImages[1].getWidth(), mainMenuImages[1].getHeight() / 5, menuSlideX[i2], 50 + i2 * 50, 0, mainMenuImages[1]);

                drawButtons(g, 1);
                break;

            case 3:
                drawSoundMenu(g);
                break;

            case 4:
                g.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                g.drawImage(mainMenuImages[9], screenWidth >> 1, 73, 17);
                g.drawImage(mainMenuImages[8], screenWidth >> 1, 20, 17);
                g.setFont(font);
                // Only existing lines are drawn, so the last page may be short; the arrows show
                // while more pages lie above or below.
                for(int j9 = 0; j9 < helpLinesPerPage; j9++)
                    if(j9 + helpPage * helpLinesPerPage <= helpLines.length - 1)
                    {
                        g.setColor(0xffffff);
                        g.drawString(helpLines[j9 + helpPage * helpLinesPerPage], 24, 81 + j9 * 20, 20);
                        g.setColor(0);
                        g.drawString(helpLines[j9 + helpPage * helpLinesPerPage], 23, 80 + j9 * 20, 20);
                    }

                if(isBlinkOn(3))
                {
                    if(helpPage > 0)
                        drawArrow(g, screenWidth / 2, 70, 0, 13943916);
                    if(helpPage != helpPageCount - 1)
                        drawArrow(g, screenWidth / 2, screenHeight - 30, 1, 13943916);
                }
                blinkCounter++;
                drawButtons(g, 2);
                break;

            case 5:
                g.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                g.drawImage(mainMenuImages[9], screenWidth >> 1, 73, 17);
                g.drawImage(mainMenuImages[7], screenWidth >> 1, 20, 17);
                g.setFont(font);
                g.setColor(0);
                for(int k9 = 0; k9 < aboutLines.length; k9++)
                    g.drawString(aboutLines[k9], screenWidth >> 1, 85 + k9 * font.getHeight(), 17);

                drawButtons(g, 2);
                break;

            case 7:
                g.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                for(int j7 = 0; j7 < 5; j7++)
                    if(menuCursor == j7)
                        ImageUtil.drawRegion(g, 0, j7 * mainMenuImages[3].getHeight() / 5, mainMenuImages[3].getWidth(), mainMenuImages[3].getHeight() / 5, menuSlideX[j7], 50 + j7 * 50, 0, mainMenuImages[3]);
                    else
                        ImageUtil.drawRegion(g, 0, j7 * mainMenuImages[4].getHeight() / 5, mainMenuImages[4].getWidth(), mainMenuImages[4].getHeight() / 5, menuSlideX[j7], 50 + j7 * 50, 0, mainMenuImages[4]);

                drawButtons(g, 0);
                break;

            case 8:
                g.drawImage(mainMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                g.drawImage(mainMenuImages[6], screenWidth >> 1, 20, 17);
                g.setFont(font);
                g.setColor(16283648);
                for(int l9 = 0; l9 < 5; l9++)
                    g.drawImage(mainMenuImages[5], screenWidth >> 1, 95 + l9 * 40, 17);

                if(scoreNames != null)
                {
                    // Row n shows the name scoreNames[scoreValues[2n+1]] and the score
                    // scoreValues[2n], so the sorted pairs set the order.
                    for(int i10 = 0; i10 < scoreNames.length; i10++)
                        g.drawString((new StringBuffer()).append("\u7b2c").append(i10 + 1).append("T\u00ean:").append(scoreNames[scoreValues[(i10 << 1) + 1]]).append("\u0110i\u00ea\u0309m:").append(scoreValues[i10 << 1]).toString(), 30, 100 + i10 * 40 + 4, 20);

                }
                drawButtons(g, 2);
                break;

            case 11:
                drawRoleSelect(g);
                break;

            case 12:
                drawStageSelect(g);
                break;

            case 13:
                menuController.draw(g);
                break;

            default:
                break;
            }
            break;

        case 4:
            drawScene(g);
            break;

        case 6:
            g.setColor(16773120);
            g.drawString("PAUSE", screenWidth >> 1, screenHeight >> 1, 17);
            break;

        case 7:
            drawLoading(g);
            break;

        case 8:
            drawIntro(g);
            break;

        default:
            break;
        }
        if(++frameCounter > 1000)
            frameCounter = 0;
        inputHandler.paint(g);
        if(fadeActive)
        {
            // The alpha drops before drawing, so the first fade frame uses 230 and the last 0.
            if((fadeAlpha -= 25) <= 0)
            {
                fadeFinished = false;
                fadeActive = false;
                fadeAlpha = 0;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRGB(createFadeMask(), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
    }

    /**
     * Moves the view with the player. With the field clear the whole world is open; otherwise the
     * cameraBounds segment containing cameraX limits it. The view scrolls by dx or dy only when
     * the player is within half a screen of the edge it moves toward; while dashing it scrolls 4
     * pixels toward the facing side once the player is within 5/8 of the width of that edge, 150
     * pixels on a 240-pixel screen.
     */
    private static void updateCamera(int dx, int dy)
    {
        int x = cameraX;
        int y = cameraY;
        cameraDelta = 0;
        if(enemyAlive <= 0 && !hasPendingSpawn())
        {
            cameraMinX = 0;
            cameraMaxX = Camera.getWorldWidth();
            showForwardArrow = true;
        } else
        {
            for(int l1 = 0; l1 < cameraBounds[stageAnimTable[stageIndex][stepIndex]].length; l1++)
                if(l1 + 1 < cameraBounds[stageAnimTable[stageIndex][stepIndex]].length && cameraX >= cameraBounds[stageAnimTable[stageIndex][stepIndex]][l1] && cameraX < cameraBounds[stageAnimTable[stageIndex][stepIndex]][l1 + 1])
                {
                    cameraMinX = cameraBounds[stageAnimTable[stageIndex][stepIndex]][l1];
                    cameraMaxX = cameraBounds[stageAnimTable[stageIndex][stepIndex]][l1 + 1];
                }

            showForwardArrow = false;
        }
        if(dy != 0)
        {
            // vertDir 2 tests the player's distance from the band's top, any other value its
            // distance from the bottom.
            if(playerStats.vertDir == 2)
            {
                if(playerStats.posY - Camera.getTop() < Camera.getHeight() >> 1)
                    y += dy;
            } else
            {
                if((Camera.getTop() + Camera.getHeight()) - playerStats.posY < Camera.getHeight() >> 1)
                    y += dy;
            }
        }
        // moveDir 0 checks the distance from the left edge, any other value from the right edge.
        if(!playerStats.isDashing())
        {
            if(playerStats.moveDir == 0)
            {
                if(playerStats.posX - cameraX < screenWidth >> 1)
                {
                    cameraDelta = dx;
                    x += dx;
                }
            } else
            if((screenWidth + cameraX) - playerStats.posX < screenWidth >> 1)
            {
                cameraDelta = dx;
                x += dx;
            }
        } else
        if(playerStats.faceDir == 0)
        {
            if(playerStats.posX - cameraX < (screenWidth >> 3) * 5)
            {
                cameraDelta = -4;
                x -= 4;
            }
        } else
        if((cameraX + screenWidth) - playerStats.posX < (screenWidth >> 3) * 5)
        {
            cameraDelta = 4;
            x += 4;
        }
        // x is clamped to the segment so the view cannot leave the fight area. cameraDelta becomes
        // 0 so scroll-based logic sees no movement.
        if(x <= cameraMinX)
        {
            x = cameraMinX;
            cameraDelta = 0;
        } else
        if(x >= cameraMaxX - screenWidth)
        {
            x = cameraMaxX - screenWidth;
            cameraDelta = 0;
        }
        // The vertical offset stays between 0 and 40.
        if(y <= 0)
            y = 0;
        else
        if(y >= 40)
            y = 40;
        cameraX = x;
        cameraY = y;
        // World limits are applied last, after the segment clamp.
        if(cameraX < 0)
        {
            cameraX = 0;
            cameraDelta = 0;
        } else
        if(cameraX + screenWidth > Camera.getWorldWidth())
        {
            cameraX = Camera.getWorldWidth() - screenWidth;
            cameraDelta = 0;
        }
    }

    public static boolean isInsideBounds(int x, int step)
    {
        // A positive step is refused if it would pass cameraMaxX, and a negative one if it would
        // pass cameraMinX; a zero step is always allowed.
        if(step > 0)
        {
            if(x + step > cameraMaxX)
                return false;
        } else
        if(step < 0 && x + step < cameraMinX)
            return false;
        return true;
    }

    public static boolean isInView(int y)
    {
        // viewTop and viewBottom are the top and bottom of the camera's vertical band. The test is
        // inclusive at both ends.
        viewTop = Camera.getTop();
        viewBottom = viewTop + Camera.getHeight();
        return y >= viewTop && y <= viewBottom;
    }

    /**
     * Frame loop: each pass reads keys for the current state, then calls update(), repaint() and
     * serviceRepaints(), which waits for paint to finish, and sleeps so a pass takes at least 80
     * ms. Exceptions are logged and the loop goes on; when running becomes false the MIDlet exits.
     */
    public final void run()
    {
        while(running)
            try
            {
                long l = System.currentTimeMillis();
                switch(gameState)
                {
                case 1:
                    // Accept (4096) or fire turns music on at full volume, back (8192) sets volume
                    // 0, and both go to the title; other keys are ignored.
                    if(!isKeyPressed(4096) && !isKeyPressed(16))
                    {
                        if(isKeyPressed(8192))
                        {
                            soundManager.setVolume(0);
                            soundVolume = 0;
                            changeState(2);
                        }
                        break;
                    }
                    soundManager.play(0);
                    soundVolume = 100;
                    soundManager.setVolume(soundVolume);
                    changeState(2);
                    break;

                case 2:
                    if(anyKeyPressed())
                    {
                        // Clearing all masks stops the same press from also acting on the main
                        // menu.
                        keyPressedMask = 0;
                        keyHeldMask = 0;
                        keyTapMask = 0;
                        changeState(3);
                    }
                    break;

                case 3:
                    switch(subState)
                    {
                    case 0:
                        if(menuReady)
                        {
                            if(isKeyPressed(1))
                            {
                                cursorIndex = cursorIndex != 0 ? cursorIndex - 1 : 4;
                            } else
                            if(isKeyPressed(2))
                            {
                                cursorIndex = cursorIndex != 4 ? cursorIndex + 1 : 0;
                            } else
                            if(isKeyPressed(4096) || isKeyPressed(16))
                            {
                                acceptHeld = true;
                                switch(cursorIndex)
                                {
                                case 0:
                                    changeSubState(7);
                                    break;

                                case 1:
                                    changeSubState(3);
                                    break;

                                case 2:
                                    changeSubState(4);
                                    break;

                                case 3:
                                    changeSubState(5);
                                    break;

                                case 4:
                                    // Clearing running ends the loop in run(), after which the
                                    // MIDlet exits.
                                    running = false;
                                    break;
                                }
                            }
                        }
                        break;

                    case 3:
                        if(isKeyPressed(8192))
                        {
                            changeSubState(0);
                            break;
                        }
                        // Up and down are consumed here and ignored. Left lowers volume by 20 and
                        // stops the music at 0; right restarts it from 0 and raises it by 20 up to
                        // 100.
                        if(!isKeyPressed(1) && !isKeyPressed(2))
                            if(isKeyPressed(4))
                            {
                                if(soundVolume > 0)
                                    soundVolume -= 20;
                                if(soundVolume <= 0)
                                    soundManager.stop(0, true);
                                soundManager.setVolume(soundVolume);
                            } else
                            if(isKeyPressed(8))
                            {
                                if(soundVolume == 0)
                                    soundManager.play(0);
                                if(soundVolume < 100)
                                    soundVolume += 20;
                                soundManager.setVolume(soundVolume);
                            }
                        break;

                    case 4:
                        if(isKeyPressed(1))
                            helpPage = helpPage != 0 ? helpPage - 1 : 0;
                        else
                        if(isKeyPressed(2))
                            helpPage = helpPage != helpPageCount - 1 ? helpPage + 1 : helpPageCount - 1;
                        else
                        if(isKeyPressed(8192))
                            changeSubState(0);
                        break;

                    case 5:
                        if(isKeyPressed(8192))
                            changeSubState(0);
                        break;

                    case 7:
                        if(menuReady)
                        {
                            if(isKeyPressed(1))
                            {
                                menuCursor = menuCursor != 0 ? menuCursor - 1 : 4;
                            } else
                            if(isKeyPressed(2))
                            {
                                menuCursor = menuCursor != 4 ? menuCursor + 1 : 0;
                            } else
                            if(isKeyPressed(4096) || isKeyPressed(16))
                            {
                                acceptHeld = true;
                                // Game-start list: 0 new game, 1 continue from the save, 2 the
                                // inBattle mode at stage 4, 3 scores, 4 back.
                                switch(menuCursor)
                                {
                                case 0:
                                    resetGame();
                                    changeSubState(11);
                                    break;

                                case 1:
                                    resetSceneFlags();
                                    statsInitialized = true;
                                    inBattle = false;
                                    // Continue keeps the stats read from the save and starts at
                                    // step 0; with one life or fewer left the lives refill to 3.
                                    // If no save loads, nothing changes.
                                    saveLoaded = InputHandler.loadGame();
                                    stepIndex = 0;
                                    if(saveLoaded)
                                    {
                                        if(remainLives <= 1)
                                            remainLives = 3;
                                        changeSceneState(0);
                                        changeState(4);
                                    }
                                    break;

                                case 2:
                                    statsInitialized = false;
                                    stageIndex = 4;
                                    inBattle = true;
                                    changeSubState(11);
                                    break;

                                case 3:
                                    changeSubState(8);
                                    break;

                                case 4:
                                    changeSubState(0);
                                    break;
                                }
                            } else
                            if(isKeyPressed(8192))
                                changeSubState(0);
                        }
                        break;

                    case 8:
                        if(isKeyPressed(8192))
                            changeSubState(7);
                        break;

                    case 11:
                        // Left and right cycle the three roles and re-enter state 11 to rewrap the
                        // new description.
                        if(isKeyPressed(4))
                        {
                            characterIndex = characterIndex != 0 ? characterIndex - 1 : 2;
                            changeSubState(11);
                        } else
                        if(isKeyPressed(8))
                        {
                            characterIndex = characterIndex != 2 ? characterIndex + 1 : 0;
                            changeSubState(11);
                        }
                        if(isKeyPressed(1))
                        {
                            scrollPage = scrollPage != 0 ? scrollPage - 1 : 0;
                        } else
                        if(isKeyPressed(2))
                        {
                            scrollPage = scrollPage != rolePageCount - 1 ? scrollPage + 1 : rolePageCount - 1;
                        } else
                        if(isKeyPressed(4096) || isKeyPressed(16))
                        {
                            // In inBattle mode the role is applied and play starts at once;
                            // otherwise menuController.confirmRole must accept the role before
                            // stage selection opens.
                            if(inBattle)
                            {
                                PlayerStats.selectRole(characterIndex);
                                changeSceneState(0);
                                changeState(4);
                            } else
                            if(menuController.confirmRole(characterIndex))
                            {
                                PlayerStats.selectRole(characterIndex);
                                changeSubState(12);
                            }
                        }
                        break;

                    case 12:
                        // Up and left go back, down and right forward, wrapping between 0 and
                        // stageIndex. Accept makes the choice the current stage and loads it.
                        if(isKeyPressed(1))
                            selectCursor = selectCursor != 0 ? selectCursor - 1 : stageIndex;
                        else
                        if(isKeyPressed(2))
                            selectCursor = selectCursor != stageIndex ? selectCursor + 1 : 0;
                        else
                        if(isKeyPressed(4))
                            selectCursor = selectCursor != 0 ? selectCursor - 1 : stageIndex;
                        else
                        if(isKeyPressed(8))
                            selectCursor = selectCursor != stageIndex ? selectCursor + 1 : 0;
                        else
                        if(isKeyPressed(4096) || isKeyPressed(16))
                        {
                            stageIndex = selectCursor;
                            changeSceneState(0);
                            changeState(4);
                        } else
                        if(isKeyPressed(8192))
                            changeSubState(11);
                        break;

                    case 13:
                        menuController.update();
                        break;

                    default:
                        break;
                    }
                    break;

                case 4:
                    switch(sceneState)
                    {
                    case 0:
                        // Pound opens the bag outside inBattle mode; fire opens the shop only
                        // while showHelp is set and the bag is closed.
                        if(isKeyPressed(2048) && !inBattle)
                            showBag = true;
                        if(showHelp && !showBag && isKeyPressed(16))
                        {
                            showShop = true;
                            showHelp = false;
                        }
                        if(showBag)
                        {
                            if(isKeyPressed(4))
                            {
                                bagIndex = bagIndex != 0 ? bagIndex - 1 : 0;
                            } else
                            if(isKeyPressed(8))
                            {
                                bagIndex = bagIndex != 19 ? bagIndex + 1 : 19;
                            } else
                            if(isKeyPressed(1))
                            {
                                // Up and down move a whole row; a move that would leave the 5 × 4
                                // grid is undone.
                                bagIndex -= 5;
                                if(bagIndex < 0)
                                    bagIndex += 5;
                            } else
                            if(isKeyPressed(2))
                            {
                                bagIndex += 5;
                                if(bagIndex > 19)
                                    bagIndex -= 5;
                            } else
                            if(isKeyPressed(16) || isKeyPressed(4096))
                            {
                                // Using an item spends one and adds a tenth of its price: item 6
                                // at 1000 gives 100 experience, so 150 of 200 becomes 250, which
                                // levels up and resets experience to 0, dropping the extra 50.
                                if(bagCounts[bagIndex] > 0)
                                {
                                    bagCounts[bagIndex]--;
                                    int itemKind;
                                    if(bagIndex <= 6)
                                        itemKind = 2;
                                    else
                                    if(bagIndex <= 13 && bagIndex > 6)
                                        itemKind = 1;
                                    else
                                        itemKind = 0;
                                    System.out.println((new StringBuffer()).append("bag Point = ").append(bagIndex).toString());
                                    int i8 = shopPrices[bagIndex] / 10;
                                    switch(itemKind)
                                    {
                                    case 0:
                                        playerStats.setHp(playerStats.getHp() + i8);
                                        break;

                                    case 1:
                                        playerStats.setRage(playerStats.getRage() + i8);
                                        break;

                                    case 2:
                                        playerStats.experience = playerStats.experience + i8;
                                        break;
                                    }
                                    System.out.println((new StringBuffer()).append("blood  = ").append(playerStats.getHp()).toString());
                                    System.out.println((new StringBuffer()).append("dander = ").append(playerStats.getRage()).toString());
                                    System.out.println((new StringBuffer()).append("experience = ").append(playerStats.experience).toString());
                                    if(playerStats.experience >= playerStats.maxExperience)
                                    {
                                        playerStats.level++;
                                        playerStats.experience = 0;
                                        playerStats.levelUp = true;
                                    }
                                }
                            } else
                            if(isKeyPressed(8192))
                                showBag = false;
                        } else
                        if(showShop)
                        {
                            if(isKeyPressed(4))
                            {
                                shopCursor = shopCursor != 0 ? shopCursor - 1 : 0;
                            } else
                            if(isKeyPressed(8))
                            {
                                shopCursor = shopCursor != 19 ? shopCursor + 1 : 19;
                            } else
                            if(isKeyPressed(1))
                            {
                                shopCursor -= 5;
                                if(shopCursor < 0)
                                    shopCursor += 5;
                            } else
                            if(isKeyPressed(2))
                            {
                                shopCursor += 5;
                                if(shopCursor > 19)
                                    shopCursor -= 5;
                            } else
                            if(isKeyPressed(16) || isKeyPressed(4096))
                            {
                                // The money check comes first. A stack holds at most 9 of one
                                // item.
                                if(playerStats.getMoney() - shopPrices[shopCursor] < 0)
                                {
                                    shopMessageShown = true;
                                    shopMessageTimer = 0;
                                    shopMessage = "Thi\u00ea\u0301u ti\u00ea\u0300n r\u00f4\u0300i\uff01";
                                } else
                                if(bagCounts[shopCursor] < 9)
                                {
                                    shopMessageShown = true;
                                    shopMessageTimer = 0;
                                    shopMessage = (new StringBuffer()).append("Ba\u0323n \u0111a\u0303 mua").append(bagCounts[shopCursor] + 1).append(" l\u00e2\u0300n\uff01").toString();
                                    bagCounts[shopCursor]++;
                                    playerStats.setMoney(playerStats.getMoney() - shopPrices[shopCursor]);
                                } else
                                {
                                    shopMessageShown = true;
                                    shopMessageTimer = 0;
                                    shopMessage = "\u0110a\u0303 \u0111\u00e2\u0300y \u0111u\u0309\uff01";
                                }
                            } else
                            if(isKeyPressed(8192))
                            {
                                shopMessageShown = false;
                                showShop = false;
                                shopMessageTimer = 0;
                            }
                        } else
                        if(inBattle)
                        {
                            // The player follows its entry walk, then its exit walk, and otherwise
                            // the keys; outside inBattle mode key control also waits while a
                            // dialog is pending.
                            if(playerStats.entering)
                                playerStats.update();
                            else
                            if(playerStats.exiting)
                                playerStats.updateExit();
                            else
                                playerStats.updateControl();
                            if(isKeyPressed(8192))
                            {
                                inBattle = false;
                                resetGame();
                                changeSubState(7);
                                changeState(3);
                            }
                        } else
                        if(playerStats.entering)
                            playerStats.update();
                        else
                        if(playerStats.exiting)
                            playerStats.updateExit();
                        else
                        if(!Monster.dialogPending)
                            playerStats.updateControl();
                        if(!inBattle)
                        {
                            // Outside inBattle mode, 4096 opens the pause menu and 8192 opens
                            // menuController.
                            if(isKeyPressed(4096))
                            {
                                changeSceneState(2);
                                changeMenuState(0);
                            } else
                            if(isKeyPressed(8192))
                            {
                                System.out.println("dddddddddddddddd");
                                menuController.open();
                            }
                        }
                        break;

                    case 2:
                        switch(menuState)
                        {
                        case 0:
                            // Pause list: any direction moves the wrapping cursor; accept on rows
                            // 0 to 4 resumes, shows role stats, sound or help, or saves and
                            // returns to the main menu. Back resumes.
                            if(isKeyPressed(1) || isKeyPressed(4))
                                cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : 4;
                            else
                            if(isKeyPressed(2) || isKeyPressed(8))
                                cursorIndex = cursorIndex < 4 ? cursorIndex + 1 : 0;
                            else
                            if(isKeyPressed(16) || isKeyPressed(4096))
                                switch(cursorIndex)
                                {
                                case 0:
                                    changeSceneState(0);
                                    break;

                                case 1:
                                    changeMenuState(1);
                                    break;

                                case 2:
                                    changeMenuState(3);
                                    break;

                                case 3:
                                    changeMenuState(4);
                                    break;

                                case 4:
                                    InputHandler.saveGame();
                                    resetSceneFlags();
                                    changeSubState(0);
                                    changeState(3);
                                    break;
                                }
                            else
                            if(isKeyPressed(8192))
                                changeSceneState(0);
                            break;

                        case 1:
                            if(isKeyPressed(8192))
                                changeMenuState(0);
                            break;

                        case 3:
                            if(isKeyPressed(4))
                            {
                                if(soundVolume > 0)
                                    soundVolume -= 20;
                                if(soundVolume <= 0)
                                    soundManager.stop(0, true);
                                soundManager.setVolume(soundVolume);
                            } else
                            if(isKeyPressed(8))
                            {
                                if(soundVolume == 0)
                                    soundManager.play(0);
                                if(soundVolume < 100)
                                    soundVolume += 20;
                                soundManager.setVolume(soundVolume);
                            } else
                            if(isKeyPressed(8192))
                                changeMenuState(0);
                            break;

                        case 4:
                            if(isKeyPressed(1))
                                helpPage = helpPage != 0 ? helpPage - 1 : 0;
                            else
                            if(isKeyPressed(2))
                                helpPage = helpPage != helpPageCount - 1 ? helpPage + 1 : helpPageCount - 1;
                            else
                            if(isKeyPressed(8192))
                                changeMenuState(0);
                            break;

                        case 6:
                            if(isKeyPressed(1))
                                exitCursor = moveCursor(exitCursor, 0, 1, 1);
                            else
                            if(isKeyPressed(2))
                                exitCursor = moveCursor(exitCursor, 0, 1, 2);
                            else
                            if(isKeyPressed(16) || isKeyPressed(4096))
                            {
                                // Row 0 leaves for the main menu without saving; row 1 returns to
                                // the list.
                                if(exitCursor == 0)
                                {
                                    resetSceneFlags();
                                    changeSubState(0);
                                    changeState(3);
                                } else
                                {
                                    changeMenuState(0);
                                }
                            } else
                            if(isKeyPressed(8192))
                                changeMenuState(0);
                            break;

                        case 2:
                        case 5:
                        default:
                            break;
                        }
                        break;

                    case 3:
                        if(isKeyPressed(8192))
                        {
                            changeSubState(0);
                            changeState(3);
                            creditLines = null;
                            System.gc();
                        }
                        break;

                    case 6:
                        // After the wipe has held for more than 5 frames, role selection opens for
                        // the next stage.
                        if(transitionFrames > 5)
                        {
                            changeSubState(11);
                            changeState(3);
                        }
                        break;

                    case 7:
                        if(isKeyPressed(16))
                            advanceDialog();
                        break;

                    case 9:
                        menuController.update();
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                update();
                repaint();
                serviceRepaints();
                // l becomes the pass's duration: a 30 ms pass sleeps 50 ms more, and a pass over
                // 80 ms still sleeps 1 ms.
                l = System.currentTimeMillis() - l;
                Thread.yield();
                if(l < 80L)
                    Thread.sleep(80L - l);
                else
                    Thread.sleep(1L);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

        ((MyMIDlet)MyMIDlet.instance).exit();
    }

    /**
     * Clears the help and shop flags and returns sceneState to normal play.
     */
    private static void resetSceneFlags()
    {
        resetPending = false;
        showHelp = false;
        showShop = false;
        sceneState = 0;
    }

    private static void releaseEntityImages()
    {
        System.out.println("cllllllllllllllllllllllllllllllllllllll");
        SpriteManager.releaseImages();
        Projectile.releaseImages();
        Animal.releaseImages();
        Monster.releaseImages();
    }

    /**
     * Resets progress for a new game: the next load rebuilds the stats and starts at stage 0, step
     * 0 with three lives and no stage marked cleared.
     */
    private static void resetGame()
    {
        statsInitialized = false;
        stageIndex = 0;
        stepIndex = 0;
        selectCursor = 0;
        remainLives = 3;
        openingDialogShown = 0;
        for(int k = 0; k < stageCleared.length; k++)
            stageCleared[k] = 0;

        resetSceneFlags();
    }

    /**
     * Starts a shake that updateShake ends on its third call, when shakeTimer reaches 3.
     */
    public static void startShake(int i)
    {
        shakeActive = true;
        shakeTotal = 1;
        shakeTimer = 0;
    }

    private static void updateShake()
    {
        if(shakeActive && ++shakeTimer > shakeTotal << 1)
        {
            shakeTimer = 0;
            shakeActive = false;
        }
    }

    /**
     * Starts a six-frame jiggle of the view, 2 pixels each way, saving cameraY to restore
     * afterwards.
     */
    public static final void startFlash(int i, int j)
    {
        flashStep = 2;
        flashCount = 6;
        flashActive = true;
        flashSaveY = cameraY;
    }

    /**
     * While active, vibrates if enabled and moves cameraY by flashStep, flipping its sign: +2, -2,
     * +2, -2, +2, -2 over six frames, then restores the saved cameraY and stops.
     */
    private static void updateFlash()
    {
        if(flashActive)
        {
            if(vibrateEnabled)
                Display.getDisplay(MyMIDlet.instance).vibrate(50);
            if(flashCount > 0)
            {
                flashCount--;
                cameraY += flashStep;
                flashStep = -flashStep;
            } else
            {
                flashActive = false;
                cameraY = flashSaveY;
            }
        }
    }

    /**
     * Runs spawn row i. Mode 1 spawns its count one monster at a time, the next only once the
     * previous is inactive, and frees the row on the call after the count reaches 0 even if the
     * last monster still lives. Mode 2 spawns a replacement each time its monster becomes
     * inactive. Both wait while no monster slot is free; mode 0 does nothing.
     */
    private static void updateSpawnSlot(int i)
    {
        switch(spawnSlots[i][1])
        {
        case 0:
            break;

        case 1:
            if(spawnSlots[i][2] > 0)
            {
                if(spawnSlots[i][4] < 0)
                {
                    int j;
                    if((j = findFreeSlot(monsters)) >= 0)
                    {
                        spawnSlots[i][4] = j;
                        spawnMonster(j, spawnSlots[i][3]);
                        spawnSlots[i][2]--;
                    }
                } else
                if(!monsters[spawnSlots[i][4]].isActive())
                {
                    int k;
                    if((k = findFreeSlot(monsters)) >= 0)
                    {
                        spawnSlots[i][4] = k;
                        spawnMonster(k, spawnSlots[i][3]);
                        spawnSlots[i][2]--;
                    }
                }
            } else
            {
                spawnSlots[i][0] = -1;
                spawnSlots[i][4] = -1;
            }
            break;

        case 2:
            if(spawnSlots[i][4] < 0)
            {
                int l;
                if((l = findFreeSlot(monsters)) >= 0)
                {
                    spawnSlots[i][4] = l;
                    spawnMonster(l, spawnSlots[i][3]);
                    spawnSlots[i][2]--;
                }
            } else
            if(!monsters[spawnSlots[i][4]].isActive())
            {
                int i1;
                if((i1 = findFreeSlot(monsters)) >= 0)
                {
                    spawnSlots[i][4] = i1;
                    spawnMonster(i1, spawnSlots[i][3]);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starts spawn rows for records the view has reached: each unflagged record whose trigger x,
     * field 9, lies within the view's right edge plus this frame's scroll takes the first free
     * row, with mode from field 2 and count from field 3. Nothing starts during a fade or once the
     * stage is marked -1, and a record that finds no free row stays unflagged and retries.
     */
    private static void scheduleEnemies()
    {
        if(stageCleared[stageIndex] == -1)
            return;
        enemyLoop:
        for(int i = 0; i < Monster.spawnData.length / Monster.spawnRecordSize; i++)
        {
            if(cameraX + screenWidth + Math.abs(cameraDelta) < Monster.spawnData[i * Monster.spawnRecordSize + 9] || fadeActive)
                continue;
            if(enemySpawnedFlags[i] != 0)
                continue;
            for(int k = 0; k < spawnSlots.length; k++)
                if(spawnSlots[k][3] == i)
                    continue enemyLoop;

            for(int l = 0; l < spawnSlots.length; l++)
            {
                if(spawnSlots[l][0] != -1)
                    continue;
                enemySpawnedFlags[i] = 1;
                spawnSlots[l][3] = i;
                spawnSlots[l][1] = Monster.spawnData[i * Monster.spawnRecordSize + 2];
                spawnSlots[l][2] = Monster.spawnData[i * Monster.spawnRecordSize + 3];
                spawnSlots[l][0] = 0;
                break;
            }

        }

    }

    /**
     * Points every active monster at the player's current position, direction and action and sets
     * it chasing in state 4; with kill true each one's HP is set to 0 first.
     */
    static void retargetMonsters(boolean kill)
    {
        for(int i = 0; i < monsters.length; i++)
        {
            if(!monsters[i].isActive())
                continue;
            if(kill)
                monsters[i].setHp(0);
            int target[] = {
                playerStats.posX, playerStats.posZ, playerStats.posY, playerStats.faceDir, playerStats.action, 1, 0, 0
            };
            monsters[i].setTarget(target);
            monsters[i].setChasing(true);
            monsters[i].setState(4);
        }

    }

    private static int countMonsters()
    {
        int i = 0;
        for(int k = 0; k < monsters.length; k++)
            if(monsters[k].isActive())
                i++;

        return i;
    }

    /**
     * True while any spawn row is running; updateCamera and spawnSpawners treat the field as clear
     * only when none is.
     */
    private static boolean hasPendingSpawn()
    {
        for(int k = 0; k < spawnSlots.length; k++)
            if(spawnSlots[k][0] == 0)
                return true;

        return false;
    }

    /**
     * Returns the first slot whose status is -1, or -1 when the pool is full. Every element must
     * be non-null, as initState(4) ensures.
     */
    static int findFreeSlot(GameContext pool[])
    {
        for(int j = 0; j < pool.length; j++)
            if(pool[j].status == -1)
                return j;

        return -1;
    }

    /**
     * Places the monster for spawn record `record` in pool slot `slot` and counts it in
     * enemySpawned. Record fields used: 0 type, 1 entry side, 4 fixed x, 5 z, 6 y, and 7 and 8
     * passed on to init.
     */
    static void spawnMonster(int slot, int record)
    {
        int x = 0;
        short z = 0;
        short y = 0;
        int faceDir = 0;
        // Field 1 picks the entry side. 0 enters just off the left edge and 1 just off the right
        // edge of the view; 2 to 4 use the fixed x from field 4. Mode 2 starts z at -200.
        switch(Monster.spawnData[record * Monster.spawnRecordSize + 1])
        {
        case 0:
            x = cameraX - monsters[slot].width;
            z = Monster.spawnData[record * Monster.spawnRecordSize + 5];
            y = Monster.spawnData[record * Monster.spawnRecordSize + 6];
            break;

        case 1:
            x = cameraX + screenWidth + monsters[slot].width;
            z = Monster.spawnData[record * Monster.spawnRecordSize + 5];
            y = Monster.spawnData[record * Monster.spawnRecordSize + 6];
            break;

        case 2:
            faceDir = 0;
            x = Monster.spawnData[record * Monster.spawnRecordSize + 4];
            z = -200;
            y = Monster.spawnData[record * Monster.spawnRecordSize + 6];
            break;

        case 3:
            // Entry mode 3 also resets Monster.spawnMode and uses fixed z 0 and y 150.
            Monster.spawnMode = 0;
            x = Monster.spawnData[record * Monster.spawnRecordSize + 4];
            z = 0;
            y = 150;
            break;

        case 4:
            x = Monster.spawnData[record * Monster.spawnRecordSize + 4];
            z = 0;
            y = Monster.spawnData[record * Monster.spawnRecordSize + 6];
            break;

        default:
            break;
        }
        // faceDir is 1 when the monster appears left of the player, so it starts facing toward
        // them.
        if(x < playerStats.posX)
            faceDir = 1;
        monsters[slot].init(slot, Monster.spawnData[record * Monster.spawnRecordSize], 20, x, z, y, faceDir, Monster.spawnData[record * Monster.spawnRecordSize + 7], Monster.spawnData[record * Monster.spawnRecordSize + 8]);
        enemySpawned++;
    }

    /**
     * Once the field is clear, with no monster alive, no spawn row running and at least as many
     * spawns as records, creates spawners from this scene's table: five values per record, x, z,
     * y, width and the step to go to. The index returns to 0 after each pass, so the table is
     * walked again on every clear frame and fills any free spawner slot.
     */
    private static void spawnSpawners()
    {
        if(enemyAlive <= 0 && !hasPendingSpawn() && enemySpawned >= enemyTotal)
        {
            // The table row is chosen through Spawner.sceneMap from the stage and
            // Camera.currentScene.
            int count = Spawner.spawnTable[stageIndex][Spawner.sceneMap[stageIndex][Camera.currentScene]].length / 5;
            if(enemySpawnIndex < count)
            {
                do
                {
                    int slot;
                    if((slot = findFreeSlot(spawners)) != -1)
                    {
                        int x = Spawner.spawnTable[stageIndex][Spawner.sceneMap[stageIndex][Camera.currentScene]][enemySpawnIndex * 5];
                        int z = Spawner.spawnTable[stageIndex][Spawner.sceneMap[stageIndex][Camera.currentScene]][enemySpawnIndex * 5 + 1];
                        int y = Spawner.spawnTable[stageIndex][Spawner.sceneMap[stageIndex][Camera.currentScene]][enemySpawnIndex * 5 + 2];
                        int width = Spawner.spawnTable[stageIndex][Spawner.sceneMap[stageIndex][Camera.currentScene]][enemySpawnIndex * 5 + 3];
                        int nextStep = Spawner.spawnTable[stageIndex][Spawner.sceneMap[stageIndex][Camera.currentScene]][enemySpawnIndex * 5 + 4];
                        spawners[slot].init(x, z, y, width, nextStep);
                    }
                } while(++enemySpawnIndex < count);
                enemySpawnIndex = 0;
            }
        }
    }

    /**
     * Places traps for the current scene from Trap.trapPositions, five values per record: x, z, y,
     * type and pattern. trapIndex keeps progress across frames, the method returns once every
     * record has been used, and errors are logged with debugStep.
     */
    private static void spawnTraps()
    {
        int debugStep = 0;
        try
        {
            short scene = stageAnimTable[stageIndex][stepIndex];
            debugStep = 1;
            if(scene != -1)
            {
                int count = Trap.trapPositions[scene].length / 5;
                if(trapIndex < count)
                {
                    // Traps are placed in order of x as the view's right edge passes each one.
                    // Each record expands into a pattern of (x, z, y) offsets, three values per
                    // trap; if the pool fills, the rest of that pattern is dropped.
                    while(cameraX + screenWidth >= Trap.trapPositions[scene][trapIndex * 5])
                    {
                        int type = Trap.trapPositions[scene][trapIndex * 5 + 3];
                        System.out.println((new StringBuffer()).append("Trap.TRAP_POS  =").append(Trap.trapPositions[0].length).toString());
                        System.out.println((new StringBuffer()).append("sceneIndex  = ").append(trapIndex).append("").toString());
                        int pattern = Trap.trapPositions[scene][trapIndex * 5 + 4];
                        debugStep = 2;
                        for(int piece = 0; piece < Trap.trapPatterns[type][pattern].length / 3; piece++)
                        {
                            debugStep = 5;
                            int slot;
                            if((slot = findFreeSlot(traps)) == -1)
                                break;
                            // Each piece's position is the record's x, z and y plus the pattern's
                            // offsets.
                            int x = Trap.trapPositions[scene][trapIndex * 5] + Trap.trapPatterns[type][pattern][piece * 3];
                            debugStep = 7;
                            int z = Trap.trapPositions[scene][trapIndex * 5 + 1] + Trap.trapPatterns[type][pattern][piece * 3 + 1];
                            int y = Trap.trapPositions[scene][trapIndex * 5 + 2] + Trap.trapPatterns[type][pattern][piece * 3 + 2];
                            traps[slot].init(slot, type, 0, x, z, y, 4);
                            System.out.println("createtrap  succes");
                        }

                        debugStep = 3;
                        if(++trapIndex >= count)
                            return;
                    }
                }
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("create trap = ").append(exception).append(debugStep).toString());
        }
    }

    /**
     * Places towers from Tower.towerData for the scene, four values per record: type, x, z, y; a
     * sceneTowers entry of -1 means none. The index returns to 0 after each pass, so the records
     * are walked on every call and any free tower slot is filled again.
     */
    private static void spawnTowers()
    {
        int scene = stageAnimTable[stageIndex][stepIndex];
        if(Tower.sceneTowers[scene] != -1)
        {
            int count = Tower.towerData[Tower.sceneTowers[scene]].length / 4;
            if(towerSpawnIndex < count)
            {
                do
                {
                    int slot;
                    if((slot = findFreeSlot(towers)) != -1)
                    {
                        int type = Tower.towerData[Tower.sceneTowers[scene]][towerSpawnIndex << 2];
                        int x = Tower.towerData[Tower.sceneTowers[scene]][(towerSpawnIndex << 2) + 1];
                        int z = Tower.towerData[Tower.sceneTowers[scene]][(towerSpawnIndex << 2) + 2];
                        int y = Tower.towerData[Tower.sceneTowers[scene]][(towerSpawnIndex << 2) + 3];
                        towers[slot].init(slot, type, 0, x, z, y);
                    }
                } while(++towerSpawnIndex < count);
                towerSpawnIndex = 0;
            }
        }
    }

    /**
     * Takes a life and starts the effect; at -1 it does nothing.
     */
    public static void loseLife()
    {
        if(remainLives >= 0)
        {
            remainLives--;
            effectManager.start();
        }
    }

    /**
     * Restores the player at (x, y) with full HP and no rage, and points active monsters at the
     * new position without killing them.
     */
    public static void reviveRole(int x, int z, int y)
    {
        playerStats.setHp(playerStats.getMaxHp());
        playerStats.setRage(0);
        playerStats.reset(0, 0, 20, x, 0, y, 1);
        retargetMonsters(false);
        System.out.println((new StringBuffer()).append("relive role,remain life=").append(remainLives).toString());
    }

    /**
     * Each image loader below fills only null entries, so repeated calls load only what was
     * released. Paths are built from the index, such as /mainmenu/M3.png.
     */
    private static void loadOtherImages()
    {
        for(int k = 0; k < otherImages.length; k++)
            if(otherImages[k] == null)
                otherImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/other/").append(k).append(".png").toString());

    }

    private static void loadIntroImages()
    {
        for(int k = 0; k < introImages.length; k++)
            if(introImages[k] == null)
                introImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/intro/").append(k).append(".png").toString());

    }

    private static void loadButtonImages()
    {
        for(int k = 0; k < buttonImages.length; k++)
            if(buttonImages[k] == null)
                buttonImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/button/").append(k).append(".png").toString());

    }

    private static void loadMainMenuImages()
    {
        for(int k = 0; k < mainMenuImages.length; k++)
            if(mainMenuImages[k] == null)
                mainMenuImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/mainmenu/M").append(k).append(".png").toString());

    }

    /**
     * Keeps mainMenuImages[0], the background drawn by the loading screen and most menus.
     */
    public static void releaseMenuImages()
    {
        logoImage = null;
        for(int k = 0; k < mainMenuImages.length; k++)
            if(k != 0)
                mainMenuImages[k] = null;

    }

    private static void loadLoadingImages()
    {
        for(int k = 0; k < loadImages.length; k++)
            if(loadImages[k] == null)
                loadImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/load/L").append(k).append(".png").toString());

    }

    /**
     * Loads the play HUD images, status bar, forward arrow, shop, dialog, pause menu and
     * portraits, requesting garbage collection between groups.
     */
    public static void loadGameImages()
    {
        for(int k = 0; k < statusImages.length; k++)
            if(statusImages[k] == null)
                statusImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/statebar/S").append(k).append(".png").toString());

        if(forwardImage == null)
            forwardImage = ImageUtil.loadImage("/forward.png");
        System.gc();
        loadShopImages();
        System.gc();
        loadDialogImages();
        System.gc();
        loadGameMenuImages();
        System.gc();
        loadHeadImages();
        System.gc();
        System.gc();
    }

    private static void loadDialogImages()
    {
        for(int k = 0; k < dialogImages.length; k++)
            if(dialogImages[k] == null)
                dialogImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/dialog/D").append(k).append(".png").toString());

    }

    private static void loadShopImages()
    {
        for(int k = 0; k < shopImages.length; k++)
            if(shopImages[k] == null)
                shopImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/shop/S").append(k).append(".png").toString());

    }

    private static void loadGameMenuImages()
    {
        for(int k = 0; k < gameMenuImages.length; k++)
            if(gameMenuImages[k] == null)
                gameMenuImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/gamemenu/G").append(k).append(".png").toString());

    }

    private static void loadHeadImages()
    {
        for(int k = 0; k < headImages.length; k++)
            if(headImages[k] == null)
                headImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/head/H").append(k).append(".png").toString());

        if(nameImage == null)
            nameImage = ImageUtil.loadImage("/name/name.png");
    }

    private static void loadSceneImages()
    {
        for(int k = 0; k < sceneImages.length; k++)
            if(sceneImages[k] == null)
                sceneImages[k] = ImageUtil.loadImage((new StringBuffer()).append("/scene/S").append(k).append(".png").toString());

    }

    /**
     * Starts a conversation: marks it ready for keys, stores the script, reads the first line and
     * strips a two-digit speaker prefix from 00 to 12. A prefix outside that range leaves the line
     * and dialogSpeaker as they were; a non-numeric one makes Integer.parseInt throw, which this
     * method does not catch.
     */
    public static void startDialog(int scriptIndex, String script)
    {
        bossDialogReady = true;
        openingDialogReady = true;
        dialogScriptIndex = scriptIndex;
        dialogSource = script;
        dialogLine = readDialogLine();
        // the first two characters of a line select the speaker
        for(int j = 0; j < headImages.length + 1; j++)
            if(Integer.parseInt(dialogLine.substring(0, 2)) == j)
            {
                dialogSpeaker = j;
                dialogLine = dialogLine.substring(2);
                return;
            }

    }

    /**
     * Handles fire during a conversation. While a page is still typing, the reveal jumps to the
     * page's last line. Once the page is complete it turns to the next page if one is left; on the
     * last wrapped line it reads the next script line and strips its prefix, or with the script
     * used up ends the conversation and returns to play, then clears the wrap state so the next
     * draw wraps afresh.
     */
    private static void advanceDialog()
    {
        int debugStep = 0;
        try
        {
            if(!bossDialogReady && !openingDialogReady)
                return;
            if(dialogWaitInput)
            {
                // With 5 lines at 2 a page, pages 0 to 2 exist and the page advances while
                // dialogPage is below 5 / 2 = 2.
                if(dialogLineCount != -1 && dialogPage < dialogLineCount / dialogLinesPerPage)
                {
                    dialogPage++;
                    dialogWaitInput = false;
                }
                if(dialogLineIndex == dialogLineCount - 1)
                {
                    if(!dialogSource.equals(""))
                    {
                        dialogLine = readDialogLine();
                        for(int j = 0; j < headImages.length + 1; j++)
                            if(Integer.parseInt(dialogLine.substring(0, 2)) == j)
                            {
                                dialogSpeaker = j;
                                dialogLine = dialogLine.substring(2);
                                break;
                            }

                    } else
                    {
                        dialogLine = null;
                        bossDialogReady = false;
                        openingDialogReady = false;
                        Monster.dialogPending = false;
                        changeSceneState(0);
                    }
                    debugStep = 3;
                    resetDialog();
                }
            } else
            {
                if(dialogLineCount <= dialogLinesPerPage * (dialogPage + 1))
                    dialogLineIndex = dialogLineCount - 1;
                else
                    dialogLineIndex = (dialogPage + 1) * dialogLinesPerPage - 1;
                debugStep = 1;
                dialogCharCount = dialogWrapped[dialogLineIndex].length();
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("dialog  error = ").append(exception).append(debugStep).toString());
        }
    }

    /**
     * Splits off the next line: text before the first form feed is returned and removed with its
     * separator; without one the rest is returned and the source emptied. An empty source returns
     * itself.
     */
    private static String readDialogLine()
    {
        for(int i = 0; i < dialogSource.length(); i++)
        {
            if(dialogSource.charAt(i) == '\f')
            {
                String s = dialogSource.substring(0, i);
                dialogSource = dialogSource.substring(i + 1);
                return s;
            }
            if(i == dialogSource.length() - 1)
            {
                String s1 = dialogSource.substring(0);
                dialogSource = "";
                return s1;
            }
        }

        return dialogSource;
    }

    /**
     * Draws dialog text at (i, j) with k lines a page, l the wrap width and i1 extra spacing
     * between lines. The text is wrapped into dialogWrapped only while dialogLineCount is 0, with
     * the same search as wrapText. Each call reveals one more character; at a line's end it moves
     * to the next line unless that line ends the page, where it waits for advanceDialog.
     */
    private static void drawDialogText(Graphics graphics, String s, int i, int j, int k, int l, int i1, 
            int j1, int k1)
    {
        dialogLinesPerPage = k;
        if(dialogLineCount == 0)
        {
            String s1 = s;
            int l2 = 1;
            try
            {
                while(!s1.equals(""))
                {
                    int i3;
                    if((i3 = s1.indexOf("\n")) > 0 && font.stringWidth(s1.substring(0, i3 - 1)) >= l)
                        i3 = -1;
                    if(i3 == -1)
                    {
                        if(l2 > s1.length())
                        {
                            i3 = s1.length();
                        } else
                        {
                            i3 = l2;
                            int j3 = font.stringWidth(s1.substring(0, i3)) > l ? -1 : 1;
                            if(i3 < s1.length())
                            {
                                while((font.stringWidth(s1.substring(0, i3)) > l || font.stringWidth(s1.substring(0, i3 + 1)) <= l) && (i3 += j3) != s1.length()) ;
                            }
                        }
                    }
                    l2 = i3;
                    dialogLineCount++;
                    dialogWrapped[dialogLineCount - 1] = s1.substring(0, i3);
                    if(i3 == s1.length())
                    {
                        s1 = "";
                        continue;
                    }
                    if((s1 = s1.substring(i3)).substring(0, 1).equals("\n"))
                        s1 = s1.substring(1);
                }
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("getSubsection:").append(exception).toString());
            }
        }
        // At a line's end: step to the next line within the page, or mark the page complete.
        // Stepping past the last wrapped line clamps back to it with all its characters shown.
        if(dialogCharCount >= dialogWrapped[dialogLineIndex].length())
        {
            if(dialogLineIndex < k - 1 + dialogPage * k)
            {
                dialogLineIndex++;
                dialogCharCount = 0;
            } else
            {
                dialogWaitInput = true;
            }
            if(dialogLineIndex >= dialogLineCount)
            {
                dialogLineIndex = dialogLineCount - 1;
                dialogCharCount = dialogWrapped[dialogLineIndex].length();
                dialogWaitInput = true;
            }
        } else
        {
            dialogCharCount++;
        }
        String s3 = dialogWrapped[dialogLineIndex].substring(0, dialogCharCount);
        // When the revealed text stops growing, loadingView is set to 1.
        if(dialogLastText.length() == s3.length())
            loadingView = 1;
        // Earlier lines of the page are drawn in full, then the partial line below them, each with
        // a dark copy one pixel up and left.
        int k3 = dialogLineIndex % k;
        for(int i2 = 0; i2 < k3; i2++)
        {
            graphics.setColor(0);
            graphics.drawString(dialogWrapped[i2 + dialogPage * k], i - 1, (j + i2 * (font.getHeight() + i1)) - 1, 20);
            graphics.setColor(16773120);
            graphics.drawString(dialogWrapped[i2 + dialogPage * k], i, j + i2 * (font.getHeight() + i1), 20);
        }

        graphics.setColor(0);
        graphics.drawString(s3, i - 1, (j + k3 * (font.getHeight() + i1)) - 1, 20);
        graphics.setColor(16773120);
        graphics.drawString(s3, i, j + k3 * (font.getHeight() + i1), 20);
        dialogLastText = s3;
    }

    /**
     * Splits s into lines no wider than i pixels in font1, breaking at any character rather than
     * at spaces, and at newlines whose text fits. Empty text gives an empty array; a null text
     * throws inside the try and also gives an empty array.
     */
    public static String[] wrapText(String s, Font font1, int i)
    {
        Vector vector = new Vector();
        String s1 = s;
        int k = 1;
        try
        {
            while(!s1.equals(""))
            {
                int j;
                // A newline is used only if the text before it fits; otherwise the line is
                // width-wrapped. A newline at position 0 gives an empty line.
                if((j = s1.indexOf("\n")) > 0 && font1.stringWidth(s1.substring(0, j - 1)) >= i)
                    j = -1;
                if(j == -1)
                {
                    if(k > s1.length())
                    {
                        j = s1.length();
                    } else
                    {
                        // The search starts at the previous line's length k and walks one
                        // character at a time, down while too wide and up while one more character
                        // would still fit, stopping at the longest prefix that fits or at the
                        // text's end.
                        j = k;
                        int l = font1.stringWidth(s1.substring(0, j)) > i ? -1 : 1;
                        if(j < s1.length())
                        {
                            while((font1.stringWidth(s1.substring(0, j)) > i || font1.stringWidth(s1.substring(0, j + 1)) <= i) && (j += l) != s1.length()) ;
                        }
                    }
                }
                k = j;
                vector.addElement(s1.substring(0, j));
                if(j == s1.length())
                {
                    s1 = "";
                    continue;
                }
                // A newline right after the break is dropped so the next line does not begin with
                // it.
                if((s1 = s1.substring(j)).substring(0, 1).equals("\n"))
                    s1 = s1.substring(1);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Clears the typewriter state and makes a new 20-line buffer, so the next drawDialogText call
     * wraps its text afresh.
     */
    private static void resetDialog()
    {
        dialogLinesPerPage = 0;
        dialogPage = 0;
        dialogLineIndex = 0;
        dialogCharCount = 0;
        dialogWaitInput = false;
        dialogLineCount = 0;
        dialogWrapped = null;
        dialogWrapped = new String[20];
        System.gc();
    }

    /**
     * Builds a full-screen black mask at fadeAlpha; at 240 × 320 that is 76,800 ints for each
     * fading frame.
     */
    private static int[] createFadeMask()
    {
        int ai[] = new int[screenWidth * screenHeight];
        for(int k = 0; k < screenWidth * screenHeight; k++)
            ai[k] = fadeAlpha << 24;

        return ai;
    }

    // opaque black square with a translucent circle cut out of its middle
    private static int[] createCircleMask(int i)
    {
        // Pixel j sits at row j / 2r and column j % 2r; one farther than r from (r, r) is opaque
        // black, one inside gets alpha 0x14. Radius 70 gives a 140 × 140 mask of 19,600 ints.
        int ai[] = new int[i * 4 * i];
        for(int j = 0; j < i * 4 * i; j++)
        {
            int k = j / (i * 2);
            int l = j % (i * 2);
            if((i - k) * (i - k) + (i - l) * (i - l) > i * i)
                ai[j] = 0xff000000;
            else
                ai[j] = 0x14000000;
        }

        return ai;
    }

    /**
     * Draws a three-line arrow head at (x, y) in colour 13943916, only on the lit half of the
     * blink: 0 points up, 1 down, 2 left and 3 right, each line one pixel wider on both sides
     * further from the tip.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int direction, int colour)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(13943916);
        if(!isBlinkOn(3))
            return;
        switch(direction)
        {
        case 0:
            for(int k1 = 0; k1 < 3; k1++)
                graphics.drawLine(x - k1, y + k1, x + k1, y + k1);

            break;

        case 1:
            for(int i1 = 0; i1 < 3; i1++)
                graphics.drawLine(x - i1, y - i1, x + i1, y - i1);

            break;

        case 2:
            for(int j1 = 0; j1 < 3; j1++)
                graphics.drawLine(x + j1, y - j1, x + j1, y + j1);

            break;

        case 3:
            for(int l1 = 0; l1 < 3; l1++)
                graphics.drawLine(x - l1, y - l1, x - l1, y + l1);

            break;

        default:
            break;
        }
    }

}
