/*
 * A Monster drawn with the soldier image; its slot is free at status -1.
 */
import javax.microedition.lcdui.Image;

/**
 * The enemy of battle mode.
 */
public class Soldier extends Monster
{

    public boolean isInUse()
    {
        return status != -1;
    }

    Image getImage()
    {
        return SpriteManager.images[SpriteManager.SOLDIER];
    }
}
