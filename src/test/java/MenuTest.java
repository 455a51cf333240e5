/*
 * Tests the main menu's sound, help and about screens and the game menu's high scores and
 * Continue, driving one shared MIDlet with Phone's key presses and reading GameCanvas statics by
 * reflection. startSilent boots once for the class with sound declined, so the tests start on main
 * menu subState 0 with volume 0. The method order is not fixed, so each test opens its screen with
 * open or gameMenu and ends with back, which waits for subState 0 with its rows ready.
 * highScoresAreWrittenAndReadBack calls InputHandler's saveScores and load directly and sets
 * scoreNames and scoreCount back afterwards.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start and the menus: the main menu's rows and the game menu without a game.
 */
public class MenuTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        // Declining sound at the prompt must leave the music stopped and the volume at 0, the
        // point soundStepsByTwentyWithinBounds counts from.
        start(false);
        assertFalse(((boolean[])get(get("GameCanvas", "soundManager"), "playing"))[0]);
        assertEquals(0, i("GameCanvas", "soundVolume"));
    }

    /**
     * row only presses DOWN, at most ten times, so mainRow must be reachable downward from where
     * the cursor stands; the wait confirms FIRE opened the expected subState.
     */
    private static void open(int mainRow, int subState) throws Exception
    {
        row("cursorIndex", mainRow);
        key(FIRE);
        waitFor("subState " + subState, () -> i("GameCanvas", "subState") == subState);
    }

    private static void back() throws Exception
    {
        key(SOFT_RIGHT);
        menu(0);
    }

    @Test
    public void soundStepsByTwentyWithinBounds() throws Exception
    {
        open(1, 3);
        // From 0, five steps of 20 reach 100 and the sixth checks the cap, and any volume above 0
        // starts the music; below, five LEFT presses from 80 reach 0 with one to spare at the
        // floor.
        for(int n = 0; n < 6; n++)
            key(RIGHT);
        assertEquals(100, i("GameCanvas", "soundVolume"));
        assertTrue(((boolean[])get(get("GameCanvas", "soundManager"), "playing"))[0]);
        key(LEFT);
        assertEquals(80, i("GameCanvas", "soundVolume"));
        for(int n = 0; n < 5; n++)
            key(LEFT);
        assertEquals(0, i("GameCanvas", "soundVolume"));
        assertFalse("at 0 the music stops", ((boolean[])get(get("GameCanvas", "soundManager"), "playing"))[0]);
        back();
    }

    @Test
    public void helpPagesAndReopensOnTheFirst() throws Exception
    {
        open(2, 4);
        int pages = i("GameCanvas", "helpPageCount");
        assertTrue("the help text fills more than a page", pages >= 2);
        assertTrue(((String)get("GameCanvas", "helpText")).contains("5"));
        // pages + 1 presses from page 0 are two more than the last page needs: with 3 pages,
        // helpPage goes 0, 1, 2 and then stays at 2.
        for(int n = 0; n < pages + 1; n++)
            key(DOWN);
        assertEquals("down stops on the last page", pages - 1, i("GameCanvas", "helpPage"));
        back();
        open(2, 4);
        assertEquals(0, i("GameCanvas", "helpPage"));
        key(UP);
        assertEquals(0, i("GameCanvas", "helpPage"));
        back();
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception
    {
        open(3, 5);
        assertTrue(((String[])get("GameCanvas", "aboutLines")).length > 0);
        back();
    }

    @Test
    public void gameMenuHighScoresEmptyAndContinueWithoutSave() throws Exception
    {
        gameMenu();
        row("menuCursor", 3);
        key(FIRE);
        waitFor("high scores", () -> i("GameCanvas", "subState") == 8);
        assertNull(get("GameCanvas", "scoreNames"));
        key(SOFT_RIGHT);
        waitFor("the game menu", () -> i("GameCanvas", "subState") == 7);
        row("menuCursor", 1);
        key(FIRE);
        // A refused Continue changes no state that could be waited on, so a fixed pause gives the
        // key time to act before the asserts show nothing moved.
        Thread.sleep(300);
        assertEquals("no save: Continue stays in the menu", 3, gameState());
        assertEquals(7, i("GameCanvas", "subState"));
        back();
    }

    @Test
    public void highScoresAreWrittenAndReadBack() throws Exception
    {
        Object names = java.lang.reflect.Array.newInstance(String.class, 2);
        java.lang.reflect.Array.set(names, 0, "AN");
        java.lang.reflect.Array.set(names, 1, "BO");
        set("GameCanvas", "scoreNames", names);
        set("GameCanvas", "scoreCount", 2);
        set("GameCanvas", "scoreValues", new int[] {900, 1, 500, 0, 0, 2, 0, 3, 0, 4});
        // The statics are cleared between saveScores and load, so the asserts can pass only if
        // load read back what was written.
        call("InputHandler", "saveScores");
        set("GameCanvas", "scoreNames", null);
        set("GameCanvas", "scoreCount", 0);
        set("GameCanvas", "scoreValues", new int[10]);
        call("InputHandler", "load");
        assertArrayEquals(new String[] {"AN", "BO"}, (String[])get("GameCanvas", "scoreNames"));
        assertEquals(2, i("GameCanvas", "scoreCount"));
        assertArrayEquals(new int[] {900, 1, 500, 0, 0, 2, 0, 3, 0, 4}, (int[])get("GameCanvas", "scoreValues"));
        set("GameCanvas", "scoreNames", null);
        set("GameCanvas", "scoreCount", 0);
    }
}
