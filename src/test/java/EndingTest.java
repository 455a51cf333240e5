/*
 * a_ plays stage 6 from its last step through the purchase offer to the final boss, kills every
 * monster and answers the name form. b_ feeds more answers straight into the form and checks that
 * the table keeps the top five in order, then shows the high-score screen. The paid flag is set
 * once for the whole class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The last boss, the name form, the credits and the high scores. Stage 6 needs the full game,
 * which this test buys from the billing stand-in it sets paid itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends Phone
{

    @BeforeClass
    public static void startSilent() throws Exception
    {
        start(false);
        // Set before any test, so the offer of the full game can be accepted.
        call("Billing", "setPaid", true);
    }

    /** Enters a name in the form and answers it with OK, or with Back when name is null. */
    static void answerNameForm(String name, int score) throws Exception
    {
        set(hero(), "score", score);
        // The form opened by the boss fight is reused; otherwise the scene is forced to 8.
        if(i("GameCanvas", "sceneState") != 8)
            call("GameCanvas", "changeSceneState", 8);
        Displayable form = (Displayable)get("GameCanvas", "nameForm");
        // A null name leaves the field's text unchanged and answers with backCommand.
        if(name != null)
            ((TextField)get("GameCanvas", "nameField")).setString(name);
        Command command = (Command)get("GameCanvas", name != null ? "okCommand" : "backCommand");
        // The command is sent to the canvas's commandAction just as the form would send it.
        call(get("MyMIDlet", "canvas"), "commandAction", command, form);
        // Both OK and Back lead to the credits.
        assertEquals("the credits", 3, sceneState());
    }

    @Test
    public void a_theLastBossOpensTheNameFormThenTheCredits() throws Exception
    {
        gameMenu();
        key(FIRE);
        chooseRole(0);
        waitFor("stage select", () -> i("GameCanvas", "subState") == 12);
        set("GameCanvas", "stageIndex", 6);
        set("GameCanvas", "selectCursor", 6);
        set("GameCanvas", "stepIndex", 3);
        // Stage 6 is chosen at step 3, its last step, the one without gates.
        key(FIRE);
        waitFor("the offer of the full game", () -> gameState() == 4 && sceneState() == 9, 30000);
        key(SOFT_LEFT);
        waitFor("play", () -> sceneState() == 0 || sceneState() == 7);
        waitFor("the last boss's dialog", () -> sceneState() == 7);
        // Dialog 2s + 1 for s = 6 is 13, the boss line of stage 6.
        assertEquals(13, i("GameCanvas", "dialogScriptIndex"));
        readDialog();
        call(hero(), "setAttack", 100);
        // Each active monster is killed while the scene stays at 0, play.
        for(Object m = firstActive("monsters"); m != null && sceneState() == 0; m = firstActive("monsters"))
            kill(m);
        waitFor("the name form", () -> sceneState() == 8);
        answerNameForm("ANH", 7000);
        // ANH is the first entry of the table.
        assertArrayEquals(new String[] {"ANH"}, (String[])get("GameCanvas", "scoreNames"));
        assertEquals(7000, ((int[])get("GameCanvas", "scoreValues"))[0]);
        waitFor("the credits to scroll by", () -> gameState() == 3 && i("GameCanvas", "subState") == 0, 30000);
    }

    @Test
    public void b_highScoresKeepTheBestFiveInScoreOrder() throws Exception
    {
        answerNameForm("BAO", 9000);
        answerNameForm(null, 100);
        answerNameForm("CHI", 500);
        answerNameForm("DUC", 8000);
        // With ANH this makes seven answers; EMI 300 and the Back answer at 100 fall below the
        // fifth score.
        answerNameForm("EMI", 300);
        answerNameForm("GIA", 600);
        String[] names = (String[])get("GameCanvas", "scoreNames");
        int[] values = (int[])get("GameCanvas", "scoreValues");
        String[] order = new String[names.length];
        for(int n = 0; n < names.length; n++)
            order[n] = names[values[2 * n + 1]] + " " + values[2 * n];
        assertEquals(5, i("GameCanvas", "scoreCount"));
        assertArrayEquals(new String[] {"BAO 9000", "DUC 8000", "ANH 7000", "GIA 600", "CHI 500"}, order);
        call("GameCanvas", "changeState", 3);
        call("GameCanvas", "changeSubState", 8);
        Thread.sleep(300);
        // The high-score screen must still be showing after 300 ms of drawing.
        assertEquals("the high-score screen draws", 8, i("GameCanvas", "subState"));
    }
}
