import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start: logo, the sound prompt answered Yes, the title, the main menu.
 */
public class StartTest extends Phone
{

    @Test
    public void logoThenSoundOnThenTitleThenMainMenu() throws Exception
    {
        // start(true) answers the sound prompt Yes, so sound must be playing at volume 100 below.
        start(true);
        assertTrue(((boolean[])get(get("GameCanvas", "soundManager"), "playing"))[0]);
        assertEquals(100, i("GameCanvas", "soundVolume"));
        assertEquals(0, i("GameCanvas", "subState"));
        assertNotNull("the menu rows are loaded", ((Object[])get("GameCanvas", "mainMenuImages"))[1]);
    }
}
