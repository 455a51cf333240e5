/*
 * Plays stage 0 through as role 0 and then enters stage 1, the tests sharing one run in name order
 * from the new game that startSilent begins. a_ reads the opening dialog and fights the first
 * monster, b_ uses a trap and a crate, c_ clears the first step and takes the gate, d_ covers dens
 * and towers, e_ the boss step, and f_ stage 1's shop. Except in f_, enemies keep spawning, so
 * Phone's kill and clearStep do the fighting while the hero is kept alive with setHp and
 * invincible.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 0 played through, from its opening dialog to its boss, then stage 1's shop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
        newGame(0);
    }

    @Test
    public void a_openingDialogThenMonstersComeAndFight() throws Exception
    {
        readDialog();
        Object hero = hero();
        waitFor("a monster", () -> firstActive("monsters") != null);
        Object m = firstActive("monsters");
        assertEquals(1, i(m, "type"));
        int hp = (Integer)call(hero, "getHp");
        // Up to 30 seconds for the monster to land a blow, before the hero is moved 25 to its
        // left, facing it, with 1000 invincibility.
        waitFor("its blow", () -> (Integer)call(hero, "getHp") < hp, 30000);
        int exp = i(hero, "experience");
        int money = (Integer)call(hero, "getMoney");
        int score = i(hero, "score");
        set(hero, "posX", i(m, "posX") - 25);
        set(hero, "posY", i(m, "posY"));
        set(hero, "faceDir", 1);
        set(hero, "invincible", 1000);
        key(FIRE);
        // targetIndex on the canvas must name this monster once the first blow lands.
        waitFor("the hit", () -> i(get("MyMIDlet", "canvas"), "targetIndex") == i(m, "index"));
        kill(m);
        // kill strikes again after the first FIRE, so the combo must be at least 2.
        assertTrue("the combo counts", i(hero, "combo") >= 2);
        set(hero, "invincible", 0);
        assertTrue(i(hero, "experience") > exp);
        assertTrue((Integer)call(hero, "getMoney") > money);
        assertTrue(i(hero, "score") > score);
    }

    @Test
    public void b_trapsHurtAndCratesPay() throws Exception
    {
        Object hero = hero();
        Object trap = firstActive("traps");
        assertNotNull(trap);
        call(hero, "setHp", 100);
        set(hero, "invincible", 0);
        set(hero, "posX", i(trap, "posX"));
        set(hero, "posY", i(trap, "posY"));
        // Standing on the trap must cost hp and start the trap's cooldown.
        waitFor("the spikes", () -> (Integer)call(hero, "getHp") < 100);
        assertTrue(i(trap, "cooldown") > 0);
        Object crate = null;
        for(Object b : (Object[])get("GameCanvas", "buildings"))
            if(i(b, "status") != -1 && i(b, "type") == 0)
                crate = b;
        int money = (Integer)call(hero, "getMoney");
        // The last live building of type 0 is taken as the crate, and breaking it must pay 50.
        kill(crate);
        assertEquals(money + 50, call(hero, "getMoney"));
    }

    @Test
    public void c_theCameraHoldsUntilClearThenTheGateLeadsOn() throws Exception
    {
        waitFor("a fight", () -> firstActive("monsters") != null || (Boolean)call("GameCanvas", "hasPendingSpawn"), 30000);
        assertFalse((Boolean)get("GameCanvas", "showForwardArrow"));
        // While the fight lasts the camera stops at 300 and no forward arrow shows; once clearStep
        // ends, the limit grows to 650.
        assertEquals(300, i("GameCanvas", "cameraMaxX"));
        clearStep();
        waitFor("the forward arrow", () -> (Boolean)get("GameCanvas", "showForwardArrow"));
        assertEquals(650, i("GameCanvas", "cameraMaxX"));
        takeGate();
        // Passing the gate must leave exactly one record in the record store named game.
        RecordStore saved = RecordStore.openRecordStore("game", false);
        assertEquals("the game is saved", 1, saved.getNumRecords());
        saved.closeRecordStore();
    }

    @Test
    public void d_towersShootAndDensLetOutAnimals() throws Exception
    {
        Object hero = hero();
        hold(RIGHT, 4000);
        waitFor("a den", () -> firstActive("animalSpawners") != null || firstActive("animals") != null);
        waitFor("an animal", () -> firstActive("animals") != null);
        Object animal = firstActive("animals");
        int money = (Integer)call(hero, "getMoney");
        kill(animal);
        assertEquals(money + 20, call(hero, "getMoney"));
        Object tower = firstActive("towers");
        // Entry 1 of sceneTowers is a row of towerData whose column 1 must equal the first active
        // tower's x, and the first two slots must differ in x.
        short row = ((short[])get("Tower", "sceneTowers"))[1];
        assertEquals("the scene's own tower row", ((short[][])get("Tower", "towerData"))[row][1], i(tower, "posX"));
        Object[] towers = (Object[])get("GameCanvas", "towers");
        assertNotEquals("each slot its own tower", i(towers[0], "posX"), i(towers[1], "posX"));
        // At most 20 half-second walks, until cameraX reaches 250; the hero then stands 90 left of
        // the tower and 10 below it.
        for(int n = 0; n < 20 && i("GameCanvas", "cameraX") < 250; n++)
            hold(RIGHT, 500);
        set(hero, "posX", i(tower, "posX") - 90);
        set(hero, "posY", i(tower, "posY") + 10);
        set(hero, "invincible", 0);
        call(hero, "setHp", 100);
        waitFor("a shot", () -> firstActive("projectiles") != null);
        waitFor("the shot's hit", () -> (Integer)call(hero, "getHp") < 100);
    }

    @Test
    public void e_theBossStepEndsTheStage() throws Exception
    {
        clearStep();
        takeGate();
        waitFor("the boss's dialog", () -> sceneState() == 7);
        assertEquals(1, i("GameCanvas", "dialogScriptIndex"));
        readDialog();
        Object boss = null;
        for(Object m : (Object[])get("GameCanvas", "monsters"))
            if(i(m, "status") != -1 && (Boolean)get(m, "boss"))
                boss = m;
        assertNotNull(boss);
        Object minion = null;
        for(Object m : (Object[])get("GameCanvas", "monsters"))
            if(i(m, "status") != -1 && !(Boolean)get(m, "boss"))
                minion = m;
        int spawned = i("GameCanvas", "enemySpawned");
        kill(minion);
        // Killing a minion must raise enemySpawned, as the boss step keeps bringing new ones.
        waitFor("a new minion", () -> i("GameCanvas", "enemySpawned") > spawned);
        kill(boss);
        // Killing the boss must set stageCleared[0] to -1, the same value clearEnemies writes to
        // stop a step's spawning.
        assertEquals(-1, ((int[])get("GameCanvas", "stageCleared"))[0]);
        for(Object m = firstActive("monsters"); m != null; m = firstActive("monsters"))
            kill(m);
        waitFor("the walk out", () -> (Boolean)get(hero(), "exiting"));
        waitFor("the closing circle", () -> sceneState() == 6);
        chooseRole(0);
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        // After the closing circle and role select, stage select must open with both stageIndex
        // and selectCursor on stage 1.
        assertEquals(1, i("GameCanvas", "stageIndex"));
        assertEquals(1, i("GameCanvas", "selectCursor"));
    }

    @Test
    public void f_theMerchantsShop() throws Exception
    {
        key(FIRE);
        enterScene("stage 1");
        readDialog();
        clearEnemies();
        Object hero = hero();
        assertFalse((Boolean)get("GameCanvas", "showHelp"));
        hold(RIGHT, 1500);
        for(int n = 0; n < 20 && !(Boolean)get("GameCanvas", "showHelp"); n++)
            hold(UP, 200);
        assertTrue("the hint beside the merchant", (Boolean)get("GameCanvas", "showHelp"));
        key(FIRE);
        assertTrue((Boolean)get("GameCanvas", "showShop"));
        int[] bag = (int[])get("GameCanvas", "bagCounts");
        call(hero, "setMoney", 50);
        // With 50 money the purchase fails with a message and slot 0 stays empty; with 1000 it
        // buys one for 100, leaving 900.
        key(FIRE);
        assertTrue((Boolean)get("GameCanvas", "shopMessageShown"));
        assertEquals(0, bag[0]);
        assertEquals(50, call(hero, "getMoney"));
        call(hero, "setMoney", 1000);
        key(FIRE);
        assertEquals(1, bag[0]);
        assertEquals(900, call(hero, "getMoney"));
        bag[0] = 9;
        set("GameCanvas", "shopMessageShown", false);
        // At a count of 9 the purchase is refused, with money unchanged and the message shown
        // again.
        key(FIRE);
        assertEquals(9, bag[0]);
        assertEquals(900, call(hero, "getMoney"));
        assertTrue("a full stack says so", (Boolean)get("GameCanvas", "shopMessageShown"));
        key(SOFT_RIGHT);
        assertFalse((Boolean)get("GameCanvas", "showShop"));
    }
}
