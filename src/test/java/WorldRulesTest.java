/*
 * Checks the spawn scheduler, the spawn slots and the trap timing by reading and writing fields of
 * GameCanvas, Monster and Trap through the Phone helpers get, set, call and i. The class setup
 * starts the game silently once and holds one scene still, so all tests share that game. Before
 * each test every spawn slot is freed, enemies are cleared and the stage-cleared counter is
 * zeroed, so no slot state carries over. Tests install their own spawnData, ten shorts per record,
 * and drive scheduleEnemies or updateSpawnSlot directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the stages, checked on a scene's fresh pools with play held still (sceneState 5,
 * which nothing updates).
 */
public class WorldRulesTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
        call("GameCanvas", "initState", 4);
        set("GameCanvas", "sceneState", 5);
        set(hero(), "entering", false);
    }

    @Before
    public void freeSlots() throws Exception
    {
        // Filling whole rows with -1 frees each slot (element 0 of -1 reads as free, as the later
        // asserts show) and also clears its record and monster indexes.
        for(int[] s : (int[][])get("GameCanvas", "spawnSlots"))
            java.util.Arrays.fill(s, -1);
        clearEnemies();
        ((int[])get("GameCanvas", "stageCleared"))[0] = 0;
    }

    static int[] slot(int k) throws Exception
    {
        return ((int[][])get("GameCanvas", "spawnSlots"))[k];
    }

    static Object monster(int n) throws Exception
    {
        return ((Object[])get("GameCanvas", "monsters"))[n];
    }

    @Test
    public void recordsAreScheduledOnceWhenTheViewReachesThem() throws Exception
    {
        set("Monster", "spawnData", new short[] {1, 1, 1, 1, 0, 0, 200, 20, 0, 240, 2, 1, 1, 1, 0, 0, 200, 20, 0, 600});
        set("GameCanvas", "enemySpawnedFlags", new int[2]);
        set("GameCanvas", "cameraX", 0);
        // With cameraX 0 the reach is at least 240, so record 0, which starts at 240, is taken and
        // record 1, at 600, is not.
        call("GameCanvas", "scheduleEnemies");
        assertEquals(0, slot(0)[0]);
        assertEquals("record 0 in slot 0", 0, slot(0)[3]);
        assertEquals(-1, slot(1)[0]);
        call("GameCanvas", "scheduleEnemies");
        assertEquals("a record takes one slot", -1, slot(1)[0]);
        set("GameCanvas", "cameraX", 400);
        // With cameraX 400 the reach is at least 640, which passes 600, so record 1 lands in the
        // next free slot.
        call("GameCanvas", "scheduleEnemies");
        assertEquals(1, slot(1)[3]);
        set("GameCanvas", "cameraX", 0);
    }

    @Test
    public void everyStepsLaterRecordsComeInOnlyOnceTheViewStandsInTheirSegment() throws Exception
    {
        // A record comes in once cameraX + 240 + |cameraDelta| reaches its start, and the view
        // moves up to 8 a frame. Coming in with the view still in a segment [b0, b1) but past the
        // farthest that segment holds it (b1 - 240), it pulls the view back.
        short[][][] spawns = (short[][][])get("Monster", "sceneSpawns");
        short[][] scenes = (short[][])get("GameCanvas", "stageAnimTable");
        int[][] bounds = (int[][])get("GameCanvas", "cameraBounds");
        for(int s = 0; s < spawns.length; s++)
            for(int t = 0; t < spawns[s].length; t++)
            {
                // stageAnimTable maps each step to its row of camera bounds, and the row's last
                // value is the world's right end.
                int[] row = bounds[scenes[s][t]];
                // Records are ten shorts long, so r = 9, 19, ... reads each record's start.
                for(int r = 9; r < spawns[s][t].length; r += 10)
                {
                    int start = spawns[s][t][r];
                    String where = "stage " + s + " step " + t + " record " + r / 10;
                    assertTrue(where + " lies in the world", start <= row[row.length - 1]);
                    // For bounds 0, 480, 960 and b = 1, the check fails for a start above 480 and
                    // below 728: 500 fails, 728 passes.
                    for(int b = 1; b < row.length - 1; b++)
                        assertFalse(where + " comes in before the view passes " + row[b], start - 240 > Math.max(row[b - 1], row[b] - 240) && start - 248 < row[b]);
                }
            }
    }

    @Test
    public void modeOneSpawnsOneAfterAnotherThenFreesItsSlot() throws Exception
    {
        set("Monster", "spawnData", new short[] {1, 4, 1, 2, 300, 0, 200, 20, 0, 240});
        int[] s = slot(2);
        // Element 1 holds the mode, element 2 counts monsters still to spawn, and element 4 at -1
        // means no live monster yet.
        s[0] = 0; s[1] = 1; s[2] = 2; s[3] = 0; s[4] = -1;
        call("GameCanvas", "updateSpawnSlot", 2);
        Object first = monster(s[4]);
        // spawnData[4] is 300, so the monster appears at x 300.
        assertEquals(300, i(first, "posX"));
        assertEquals(1, s[2]);
        call("GameCanvas", "updateSpawnSlot", 2);
        assertEquals("the next waits for the first to fall", 1, s[2]);
        set(first, "status", -1);
        call("GameCanvas", "updateSpawnSlot", 2);
        assertEquals(0, s[2]);
        set(monster(s[4]), "status", -1);
        call("GameCanvas", "updateSpawnSlot", 2);
        assertEquals("the spent slot is free", -1, s[0]);
    }

    @Test
    public void modeTwoRespawnsWithoutSpendingItsCountAndABossOpensItsDialog() throws Exception
    {
        set("Monster", "spawnData", new short[] {3, 4, 2, 1, 300, 0, 200, 99, 1, 240});
        set("GameCanvas", "bossDialogReady", false);
        int[] s = slot(3);
        s[0] = 0; s[1] = 2; s[2] = 1; s[3] = 0; s[4] = -1;
        call("GameCanvas", "updateSpawnSlot", 3);
        assertEquals(0, s[2]);
        assertTrue((Boolean)get("GameCanvas", "bossDialogReady"));
        Object boss = monster(s[4]);
        // bossDefeated is static and shared, which is why the test resets it at the end.
        call(boss, "setHp", 0);
        call(boss, "update");
        assertTrue("a fallen boss sets the flag", (Boolean)get("Monster", "bossDefeated"));
        set(boss, "status", -1);
        // Although element 2 is already 0, mode two brings back the fallen monster and keeps the
        // slot, where mode one freed it.
        call("GameCanvas", "updateSpawnSlot", 3);
        assertEquals(0, s[2]);
        assertEquals("it stays pending", 0, s[0]);
        assertEquals(0, i(monster(s[4]), "status"));
        set("Monster", "bossDefeated", false);
    }

    @Test
    public void aTrapRestsAfterItsBlow() throws Exception
    {
        Object hero = hero();
        Object trap = ((Object[])get("GameCanvas", "traps"))[0];
        // The trap sits on the hero's position, so its first update strikes.
        call(trap, "init", 0, 0, 0, i(hero, "posX"), 0, i(hero, "posY"), 4);
        set("SpriteManager", "tick", 0);
        call(hero, "setHp", 100);
        set(hero, "invincible", 0);
        call(trap, "update");
        assertEquals(90, call(hero, "getHp"));
        int rest = i("Trap", "COOLDOWN");
        // Clearing invincible each frame leaves only the trap's COOLDOWN to hold the hero at 90
        // through frames 1 to COOLDOWN - 1.
        for(int n = 1; n < rest; n++)
        {
            set(hero, "invincible", 0);
            call(trap, "update");
        }
        assertEquals(90, call(hero, "getHp"));
        call(trap, "update");
        assertEquals(80, call(hero, "getHp"));
        set(trap, "status", -1);
    }
}
