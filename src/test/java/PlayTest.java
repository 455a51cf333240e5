/*
 * Plays stage 0 as role 0 in one MIDlet, with tests run in name order because each continues from
 * the game state the previous one left. play() is the shared entry: it returns at once while play
 * runs with sceneState 0, otherwise it waits for the main menu, starts a new game, reads the
 * dialog and clears the enemies. Fights are set up by placing monsters with Phone.monster and
 * setting the hero's fields by reflection. h_ hides the canvas through the Display and draws the
 * status bar into an offscreen image to sample a pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game and play without enemies: moving, fighting, the bag, the pause menu, lives, hiding.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
    }

    /** Play in stage 0 with no enemies, from wherever the last test left the game. */
    static void play() throws Exception
    {
        // g_ ends the game and returns to the main menu, so a test after it starts a fresh game
        // here.
        if(gameState() == 4 && sceneState() == 0)
            return;
        menu(0);
        newGame(0);
        readDialog();
        clearEnemies();
    }

    @Test
    public void a_newGameRoleSelectStageSelectAndWalkIn() throws Exception
    {
        gameMenu();
        key(FIRE);
        waitFor("role select", () -> i("GameCanvas", "subState") == 11);
        String[] plain = (String[])get("GameCanvas", "roleLines");
        key(RIGHT);
        assertEquals(1, i("GameCanvas", "characterIndex"));
        assertNotEquals(plain[0], ((String[])get("GameCanvas", "roleLines"))[0]);
        key(LEFT);
        assertEquals(0, i("GameCanvas", "characterIndex"));
        if(i("GameCanvas", "rolePageCount") > 1)
        {
            key(DOWN);
            assertEquals(1, i("GameCanvas", "scrollPage"));
        }
        key(FIRE);
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        key(RIGHT);
        assertEquals("only stage 0 is open", 0, i("GameCanvas", "selectCursor"));
        key(FIRE);
        waitFor("the loading bar", () -> gameState() == 7);
        enterScene("the stage");
        Object hero = hero();
        assertTrue(i(hero, "posX") >= 40);
        assertEquals(100, call(hero, "getHp"));
        readDialog();
        clearEnemies();
        assertEquals(100, call(hero, "getMaxHp"));
        assertEquals(200, call(hero, "getMaxRage"));
        assertEquals(10, call(hero, "getAttack"));
        assertEquals(0, i(hero, "level"));
    }

    @Test
    public void b_walkMovesTheHeroInTheBandAndTheCameraInItsSegment() throws Exception
    {
        play();
        Object hero = hero();
        int x = i(hero, "posX");
        // 2.5 seconds of walking must move the hero over 40 and scroll the camera, and 4 more
        // seconds must still leave both inside cameraMaxX; 240 is the view's width, the same as
        // the status-bar image in h_.
        hold(RIGHT, 2500);
        assertTrue(i(hero, "posX") > x + 40);
        assertTrue("the camera follows", i("GameCanvas", "cameraX") > 0);
        hold(RIGHT, 4000);
        assertTrue("the hero stays in the segment", i(hero, "posX") <= i("GameCanvas", "cameraMaxX"));
        assertTrue("so does the camera", i("GameCanvas", "cameraX") + 240 <= i("GameCanvas", "cameraMaxX"));
        // Three seconds of UP reaches the band's top, which must lie in [150, 153); half a second
        // of DOWN then moves below 153.
        hold(UP, 3000);
        assertTrue("the top of the band", i(hero, "posY") >= 150 && i(hero, "posY") < 153);
        hold(DOWN, 500);
        assertTrue(i(hero, "posY") > 153);
    }

    @Test
    public void c_attackHitsTheMonsterInFront() throws Exception
    {
        play();
        Object hero = hero();
        // RIGHT turns the hero to face right before the monsters go 20 in front and 30 behind; one
        // blow at attack 10 takes the front one from 50 to 40 hp while the one behind keeps 50.
        key(RIGHT);
        Object front = monster(0, i(hero, "posX") + 20, i(hero, "posY"), 50);
        Object behind = monster(1, i(hero, "posX") - 30, i(hero, "posY"), 50);
        key(FIRE);
        waitFor("the blow", () -> (Integer)call(front, "getHp") == 40);
        assertEquals(50, call(behind, "getHp"));
        assertEquals(1, i(hero, "combo"));
        assertEquals("rage by role 0", 3, call(hero, "getRage"));
        waitFor("the bottom panel's target", () -> i(get("MyMIDlet", "canvas"), "targetIndex") == 0);
        clearEnemies();
    }

    @Test
    public void d_dashAndTheSpecial() throws Exception
    {
        play();
        Object hero = hero();
        // Walking right first leaves room on the left; the wait expects the dash to end at least
        // 40 further left with faceDir 0.
        hold(RIGHT, 1000);
        int x = i(hero, "posX");
        key(ONE);
        waitFor("the dash", () -> !(Boolean)call(hero, "isDashing") && i(hero, "posX") <= x - 40);
        assertEquals(0, i(hero, "faceDir"));
        Object m = monster(2, i(hero, "posX") + 100, 200, 500);
        int score = i(hero, "score");
        // The full rage of 200 must be spent to 0 by the special, which must still fell a monster
        // of 500 hp placed 100 to the right.
        call(hero, "setRage", 200);
        key(ZERO);
        waitFor("the special's shake", () -> (Boolean)get("GameCanvas", "shakeActive") || (Integer)call(hero, "getRage") == 0);
        assertEquals(0, call(hero, "getRage"));
        waitFor("the monster's fall", () -> i(m, "status") == -1);
        assertTrue(i(hero, "score") > score);
    }

    @Test
    public void e_bagUsesAnItemWithACount() throws Exception
    {
        play();
        Object hero = hero();
        // bagCounts is the game's own array, so slots written here give the hero items and the
        // reads below see the counts the game changes.
        int[] bag = (int[])get("GameCanvas", "bagCounts");
        key(POUND);
        assertTrue((Boolean)get("GameCanvas", "showBag"));
        call(hero, "setHp", 50);
        // One item in slot 14 raises hp from 50 to 60 and empties the slot; the second FIRE on the
        // emptied slot must change nothing.
        bag[14] = 1;
        set("GameCanvas", "bagIndex", 14);
        key(FIRE);
        assertEquals(60, call(hero, "getHp"));
        assertEquals(0, bag[14]);
        key(FIRE);
        assertEquals("an empty slot does nothing", 60, call(hero, "getHp"));
        // With experience 5 short of the maximum, slot 0 must give exactly one level and reset
        // experience to 0; the attack gain of 5 is waited for only after the bag closes.
        bag[0] = 1;
        int level = i(hero, "level");
        int attack = (Integer)call(hero, "getAttack");
        set(hero, "experience", i(hero, "maxExperience") - 5);
        set("GameCanvas", "bagIndex", 0);
        key(FIRE);
        assertEquals(level + 1, i(hero, "level"));
        assertEquals(0, i(hero, "experience"));
        key(SOFT_RIGHT);
        assertFalse((Boolean)get("GameCanvas", "showBag"));
        waitFor("the level-up's growth", () -> (Integer)call(hero, "getAttack") == attack + 5);
    }

    private static void pauseRow(int row, int menuState) throws Exception
    {
        // Presses DOWN until cursorIndex reaches row, then FIRE, and waits for menuState to show
        // that row's screen; row 0 resumes play and row 4 leaves for the main menu.
        while(i("GameCanvas", "cursorIndex") != row)
            key(DOWN);
        key(FIRE);
        waitFor("menuState " + menuState, () -> i("GameCanvas", "menuState") == menuState);
    }

    @Test
    public void f_pauseMenuThenSaveAndContinue() throws Exception
    {
        play();
        Object hero = hero();
        key(SOFT_LEFT);
        waitFor("the pause menu", () -> sceneState() == 2 && i("GameCanvas", "menuState") == 0);
        pauseRow(1, 1);
        key(SOFT_RIGHT);
        pauseRow(2, 3);
        int volume = i("GameCanvas", "soundVolume");
        key(RIGHT);
        assertEquals(volume + 20, i("GameCanvas", "soundVolume"));
        key(SOFT_RIGHT);
        pauseRow(3, 4);
        assertEquals(0, i("GameCanvas", "helpPage"));
        key(SOFT_RIGHT);
        pauseRow(0, 0);
        assertEquals("resumed", 0, sceneState());
        // Row 4 saves these values and then they are overwritten at the main menu, so the asserts
        // after Continue pass only if the save is loaded, and into the same playerStats object
        // taken before saving.
        call(hero, "setMoney", 1234);
        set(hero, "level", 3);
        call(hero, "setHp", 77);
        set("GameCanvas", "remainLives", 2);
        set("GameCanvas", "characterIndex", 2);
        key(SOFT_LEFT);
        waitFor("the pause menu", () -> sceneState() == 2);
        pauseRow(4, 0);
        menu(0);
        call(hero, "setMoney", 0);
        set(hero, "level", 0);
        set("GameCanvas", "remainLives", 3);
        set("GameCanvas", "characterIndex", 0);
        gameMenu();
        row("menuCursor", 1);
        key(FIRE);
        enterScene("the saved game");
        clearEnemies();
        assertEquals(1234, call(hero, "getMoney"));
        assertEquals(3, i(hero, "level"));
        assertEquals(77, call(hero, "getHp"));
        assertEquals(2, i("GameCanvas", "remainLives"));
        assertEquals(2, i("GameCanvas", "characterIndex"));
        assertEquals(2, i("PlayerStats", "role"));
        assertEquals(0, i("GameCanvas", "stageIndex"));
    }

    @Test
    public void g_deathCostsALifeThenTheGameEnds() throws Exception
    {
        play();
        Object hero = hero();
        set("GameCanvas", "remainLives", 3);
        // At 5 hp with no invincibility, 50 damage kills, and with 3 lives the hero revives at 100
        // hp and 2 lives; with lives at 0 the next death ends the game and the main menu resets
        // lives to 3.
        call(hero, "setHp", 5);
        set(hero, "invincible", 0);
        call(hero, "hurt", 50);
        waitFor("the revival", () -> i("GameCanvas", "remainLives") == 2 && (Integer)call(hero, "getHp") == 100);
        assertTrue((Boolean)call(hero, "isActive"));
        set("GameCanvas", "remainLives", 0);
        // The revival's invincibility would absorb the 500 damage, so the second blow waits for it
        // to run out.
        waitFor("the invincibility to pass", () -> i(hero, "invincible") == 0);
        call(hero, "hurt", 500);
        waitFor("game over", () -> sceneState() == 4);
        assertFalse((Boolean)call(hero, "isActive"));
        waitFor("the main menu", () -> gameState() == 3);
        assertEquals(3, i("GameCanvas", "remainLives"));
    }

    @Test
    public void h_hidingPausesPlayAndMusic() throws Exception
    {
        play();
        Object sound = get("GameCanvas", "soundManager");
        call(sound, "play", 0);
        Object hero = hero();
        Object m = monster(3, i(hero, "posX") + 150, i(hero, "posY"), 50);
        set(m, "chasing", true);
        MIDlet midlet = (MIDlet)get("MyMIDlet", "instance");
        // Making a Form current hides the canvas, which must pause play into sceneState 5 and hold
        // the chasing monster's x.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor("the pause", () -> sceneState() == 5);
        int x = i(m, "posX");
        Thread.sleep(500);
        assertEquals("nothing moves while hidden", x, i(m, "posX"));
        assertTrue("the music resumes later", ((boolean[])get(sound, "playing"))[0]);
        call(hero, "setRage", 200);
        int white = 0;
        for(int n = 0; n < 4; n++)
        {
            // Each draw goes into a fresh 240 by 320 image; getRGB reads the single pixel at x 80,
            // y 24, and the mask drops alpha before comparing with white.
            Image bar = Image.createImage(240, 320);
            call(get("MyMIDlet", "canvas"), "drawStatusBar", bar.getGraphics());
            int[] pixel = new int[1];
            bar.getRGB(pixel, 0, 1, 80, 24, 1, 1);
            if((pixel[0] & 0xffffff) == 0xffffff)
                white++;
        }
        assertEquals("a full rage bar flashes 2 frames in 4", 2, white);
        call(hero, "setRage", 0);
        // Showing the canvas again must resume play, after which the chasing monster's x changes.
        Display.getDisplay(midlet).setCurrent((Displayable)get("MyMIDlet", "canvas"));
        waitFor("play again", () -> sceneState() == 0);
        waitFor("the monster moves again", () -> i(m, "posX") != x);
        clearEnemies();
    }
}
