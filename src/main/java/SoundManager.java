/*
 * Starts and stops sounds by index. playing[] records whether each sound should sound, and Player
 * exceptions are printed and swallowed. Both arrays have one slot, so only index 0 exists.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{

    Player players[] = new Player[1];
    VolumeControl volumeControl;
    boolean playing[] = new boolean[1];

    void play(int i)
    {
        // Set before the try, so the wish to play is kept even when the player is null or start
        // fails.
        playing[i] = true;
        try
        {
            if(players[i] != null)
                players[i].start();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("play = ").append(exception).toString());
        }
    }

    /**
     * clear false keeps playing[i], so showNotify starts the sound again.
     */
    void stop(int i, boolean clear)
    {
        if(clear)
            playing[i] = false;
        try
        {
            if(players[i] != null)
                players[i].stop();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("stop = ").append(exception).toString());
        }
    }

    void setVolume(int v)
    {
        // A missing control makes this a no-op; MMAPI levels run from 0 to 100.
        if(volumeControl != null)
            volumeControl.setLevel(v);
    }
}
