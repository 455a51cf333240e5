/*
 * Starts the game, picks main-menu row 4 and waits until GameCanvas.running is false and
 * MicroEmulator no longer reports this MIDlet as current.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The main menu's Exit row ends the MIDlet.
 */
public class ExitTest extends Phone
{

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        start(false);
        Object midlet = get("MyMIDlet", "instance");
        row("cursorIndex", 4);
        key(FIRE);
        waitFor("the game loop to stop", () -> !(Boolean)get("GameCanvas", "running"));
        waitFor("the MIDlet to be destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
