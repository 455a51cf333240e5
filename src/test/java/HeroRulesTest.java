/*
 * Every test works on the one hero object of the running game, so changes carry over between
 * tests. The tests reset defense and role where later checks depend on them. A fresh Monster is
 * built by reflection to check what each role's blow does.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's rules, checked on the running game's own objects while it waits in the main menu.
 */
public class HeroRulesTest extends Phone
{

    static Object hero;

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
        // The hero is given status 0 because hurt ignores a hero at -1.
        hero = hero();
        set(hero, "status", 0);
    }

    @Test
    public void damageLessDefenseAtLeastOneThenInvincible() throws Exception
    {
        call(hero, "setHp", 100);
        call(hero, "setDefense", 5);
        set(hero, "invincible", 0);
        set(hero, "combo", 4);
        // Defense 5: 12 - 5 = 7, so hp falls from 100 to 93 and the hit resets the combo.
        call(hero, "hurt", 12);
        assertEquals(93, call(hero, "getHp"));
        assertEquals(0, i(hero, "combo"));
        call(hero, "hurt", 12);
        assertEquals("invincible right after a hit", 93, call(hero, "getHp"));
        set(hero, "invincible", 0);
        // 3 - 5 is below 1, so the hit takes the minimum 1: 93 becomes 92.
        call(hero, "hurt", 3);
        assertEquals(92, call(hero, "getHp"));
        call(hero, "setDefense", 0);
    }

    @Test
    public void levelUpGrowsAttackAndDefenseByRole() throws Exception
    {
        // Expected growth per role: attack 50, 60 and 70 over 10, and defense 10, 20 and 30 over
        // 10.
        int[][] growth = {{5, 1}, {6, 2}, {7, 3}};
        for(int role = 0; role < 3; role++)
        {
            call("PlayerStats", "selectRole", role);
            call(hero, "setAttack", 10);
            call(hero, "setDefense", 0);
            int level = i(hero, "level");
            // Exactly maxExperience is enough for one level and leaves 0.
            call(hero, "gainExperience", i(hero, "maxExperience"));
            assertEquals(level + 1, i(hero, "level"));
            assertEquals(0, i(hero, "experience"));
            // The growth is applied only here, by tick.
            call(hero, "tick");
            assertEquals(10 + growth[role][0], call(hero, "getAttack"));
            assertEquals(growth[role][1], call(hero, "getDefense"));
        }
        // Role 2 is still selected from the loop, so 98 + 7 = 105 is capped at 100.
        call(hero, "setAttack", 98);
        set(hero, "levelUp", true);
        call(hero, "tick");
        assertEquals("attack stops at its maximum", 100, call(hero, "getAttack"));
        call("PlayerStats", "selectRole", 0);
    }

    @Test
    public void rolesFreezeOrBurnWhatTheyHit() throws Exception
    {
        Object m = cls("Monster").getDeclaredConstructor().newInstance();
        for(int role = 0; role < 3; role++)
        {
            call("PlayerStats", "selectRole", role);
            call(m, "init", 0, 1, 20, 100, 0, 200, 0, 50, 0);
            // The test expects 40 hp after a hit of 10; role 1 should freeze the monster and role
            // 2 should burn it.
            call(m, "hurt", 10);
            assertEquals(40, call(m, "getHp"));
            assertEquals(role == 1, i(m, "frozen") > 0);
            assertEquals(role == 2, i(m, "burn") > 0);
        }
        // The monster from role 2's pass is still burning while these updates run.
        for(int n = 0; n < 12; n++)
            call(m, "update");
        assertEquals("the burn takes 3 hp a second", 37, call(m, "getHp"));
        call("PlayerStats", "selectRole", 0);
    }

    @Test
    public void savedGameLoadsBack() throws Exception
    {
        set("GameCanvas", "stageIndex", 1);
        set("GameCanvas", "remainLives", 2);
        set("GameCanvas", "characterIndex", 1);
        set(hero, "level", 4);
        set(hero, "experience", 120);
        call(hero, "setHp", 66);
        call(hero, "setRage", 55);
        call(hero, "setAttack", 30);
        call(hero, "setDefense", 7);
        call(hero, "setMoney", 900);
        set(hero, "score", 4321);
        // saveGame runs before some fields are cleared; loadGame must bring the cleared ones back.
        call("InputHandler", "saveGame");
        set("GameCanvas", "stageIndex", 0);
        set("GameCanvas", "characterIndex", 0);
        call(hero, "setMoney", 0);
        set(hero, "score", 0);
        set(hero, "level", 0);
        assertTrue((Boolean)call("InputHandler", "loadGame"));
        assertEquals(1, i("GameCanvas", "stageIndex"));
        assertEquals(2, i("GameCanvas", "remainLives"));
        assertEquals(1, i("GameCanvas", "characterIndex"));
        // The loaded role follows the saved characterIndex of 1.
        assertEquals(1, i("PlayerStats", "role"));
        assertEquals(4, i(hero, "level"));
        assertEquals(120, i(hero, "experience"));
        assertEquals(66, call(hero, "getHp"));
        assertEquals(55, call(hero, "getRage"));
        assertEquals(30, call(hero, "getAttack"));
        assertEquals(7, call(hero, "getDefense"));
        assertEquals(900, call(hero, "getMoney"));
        assertEquals(4321, i(hero, "score"));
    }
}
