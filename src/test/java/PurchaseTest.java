/*
 * Tests the offers for role 1, stage 2 and money in play, first while Billing answers unpaid and
 * then after d_ calls Billing.setPaid(true). The tests run in name order and each leaves the game
 * where the next begins: a_ ends on stage select for role 0, which b_'s playStage waits for, and
 * b_ quits through pause row 4 to the main menu that c_'s toRoleSelect waits for. playStage writes
 * stageIndex and selectCursor directly, so a stage not yet opened can be chosen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The purchase screens: unpaid first, as the billing stand-in answers, then paid, which only this
 * test's own call to the stand-in allows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
    }

    static void toRoleSelect() throws Exception
    {
        menu(0);
        gameMenu();
        row("menuCursor", 0);
        key(FIRE);
        waitFor("role select", () -> i("GameCanvas", "subState") == 11);
    }

    /** From stage select, loads stage s and waits for play or the stage's offer. */
    static void playStage(int s) throws Exception
    {
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        set("GameCanvas", "stageIndex", s);
        set("GameCanvas", "selectCursor", s);
        key(FIRE);
        // enterScene also returns when sceneState reaches 9, the stage's offer, so c_ can answer
        // it.
        enterScene("stage " + s);
    }

    /** Soft-right in play, Yes to the money offer, then play again with the money expected. */
    static void buyMoney(int expected) throws Exception
    {
        Object hero = hero();
        // Money is set to 40 first, so the result is 40 when the purchase is refused and 1040 when
        // paid, as d_ expects.
        call(hero, "setMoney", 40);
        key(SOFT_RIGHT);
        waitFor("the money offer", () -> sceneState() == 9);
        key(SOFT_LEFT);
        waitFor("play again", () -> sceneState() == 0);
        assertEquals(expected, call(hero, "getMoney"));
    }

    @Test
    public void a_roleOneAsksForTheFullGame() throws Exception
    {
        toRoleSelect();
        chooseRole(1);
        waitFor("the offer", () -> i("GameCanvas", "subState") == 13);
        // Yes while unpaid starts the message timer and returns to role select with role 1 still
        // chosen, so FIRE reopens the offer; soft-right then declines at once.
        key(SOFT_LEFT);
        assertTrue("not paid", i(get(get("MyMIDlet", "canvas"), "menuController"), "messageTimer") > 0);
        waitFor("role select again", () -> i("GameCanvas", "subState") == 11);
        key(FIRE);
        waitFor("the offer", () -> i("GameCanvas", "subState") == 13);
        key(SOFT_RIGHT);
        waitFor("role select at once", () -> i("GameCanvas", "subState") == 11);
        chooseRole(0);
        waitFor("stage select for role 0", () -> i("GameCanvas", "subState") == 12);
    }

    @Test
    public void b_moneyOfferUnpaidLeavesTheMoney() throws Exception
    {
        playStage(0);
        readDialog();
        clearEnemies();
        buyMoney(40);
        key(SOFT_LEFT);
        waitFor("the pause menu", () -> sceneState() == 2);
        while(i("GameCanvas", "cursorIndex") != 4)
            key(DOWN);
        key(FIRE);
    }

    @Test
    public void c_stageTwoUnpaidReturnsToTheMainMenu() throws Exception
    {
        toRoleSelect();
        chooseRole(0);
        playStage(2);
        waitFor("the offer", () -> sceneState() == 9);
        // Unpaid, both No here and Yes below must end at the main menu's subState 0.
        key(SOFT_RIGHT);
        waitFor("the main menu", () -> gameState() == 3 && i("GameCanvas", "subState") == 0);
        toRoleSelect();
        chooseRole(0);
        playStage(2);
        waitFor("the offer", () -> sceneState() == 9);
        key(SOFT_LEFT);
        waitFor("the main menu", () -> gameState() == 3 && i("GameCanvas", "subState") == 0);
    }

    @Test
    public void d_paidRoleOneStageTwoAndMoney() throws Exception
    {
        call("Billing", "setPaid", true);
        toRoleSelect();
        chooseRole(1);
        waitFor("the offer", () -> i("GameCanvas", "subState") == 13);
        // Once paid, Yes returns to role select, and FIRE then reaches stage select with
        // PlayerStats.role set to 1.
        key(SOFT_LEFT);
        waitFor("role select", () -> i("GameCanvas", "subState") == 11);
        key(FIRE);
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        assertEquals(1, i("PlayerStats", "role"));
        playStage(2);
        assertEquals("stage 2 plays", 0, sceneState());
        readDialog();
        clearEnemies();
        buyMoney(1040);
    }
}
