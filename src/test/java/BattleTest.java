/*
 * Runs in name order on one running game. a_ enters battle mode, kills a soldier, loses a life and
 * leaves to a normal stage 0. b_ then drives Timer by hand against full and freed soldier slots.
 * The helpers read, set and call members by name.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle mode: any role, soldiers that keep coming, and the way back to a normal game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
    }

    @Test
    public void a_soldiersKeepComingAndFallThenSoftRightLeaves() throws Exception
    {
        gameMenu();
        row("menuCursor", 2);
        key(FIRE);
        assertTrue((Boolean)get("GameCanvas", "inBattle"));
        chooseRole(1);
        enterScene("the arena");
        // Battle mode reuses stageIndex 4.
        assertEquals("no purchase asked", 4, i("GameCanvas", "stageIndex"));
        // With no spawn data, soldiers come only from Timer.
        assertEquals(0, ((short[])get("Monster", "spawnData")).length);
        Object hero = hero();
        waitFor("a soldier", () -> firstActive("soldiers") != null);
        // Score is read before the kill so its growth can be checked.
        int score = i(hero, "score");
        kill(firstActive("soldiers"));
        assertTrue(i(hero, "score") > score);
        waitFor("the next soldier", () -> firstActive("soldiers") != null);
        set(hero, "invincible", 0);
        // Invincibility was cleared just before, so this hit lands. At 1 hp any hit leaves 0 or
        // less, so updateControl starts the 15-frame death, then a life is spent and the hero
        // revives at full hp.
        call(hero, "setHp", 1);
        call(hero, "hurt", 50);
        waitFor("a life lost", () -> i("GameCanvas", "remainLives") == 2 && (Integer)call(hero, "getHp") == 100);
        key(SOFT_RIGHT);
        // Menu item 7 leaves battle mode.
        menu(7);
        assertFalse((Boolean)get("GameCanvas", "inBattle"));
        row("menuCursor", 0);
        key(FIRE);
        chooseRole(0);
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        key(FIRE);
        enterScene("stage 0");
        assertEquals(0, i("GameCanvas", "stageIndex"));
        // A normal game starts again with 3 lives, its own spawn data and no soldier left over
        // from battle.
        assertEquals(3, i("GameCanvas", "remainLives"));
        assertTrue(((short[])get("Monster", "spawnData")).length > 0);
        assertNull(firstActive("soldiers"));
    }

    @Test
    public void b_soldiersComeOnlyIntoFreeSlots() throws Exception
    {
        call("GameCanvas", "initState", 4);
        set("GameCanvas", "sceneState", 5);
        Object[] soldiers = (Object[])get("GameCanvas", "soldiers");
        for(int n = 0; n < soldiers.length; n++)
            call(soldiers[n], "init", n, 2, 20, 1000 + n, 0, 200, 0, 40, 0);
        int interval = i("Timer", "INTERVAL");
        // Two intervals would be enough for two spawns if any slot were free.
        for(int n = 0; n < interval * 2; n++)
            call("Timer", "update");
        for(int n = 0; n < soldiers.length; n++)
            assertEquals("a soldier in use is left alone", 1000 + n, i(soldiers[n], "posX"));
        set(soldiers[3], "status", -1);
        // Timer leaves frames unreset while no slot is free, so frames is already past INTERVAL
        // and the next update fills slot 3 at once.
        for(int n = 0; n < interval && i(soldiers[3], "status") == -1; n++)
            call("Timer", "update");
        assertEquals("the free slot is filled", 0, i(soldiers[3], "status"));
        // The refilled soldier has a new x from a screen edge, not its marker.
        assertNotEquals(1003, i(soldiers[3], "posX"));
    }
}
