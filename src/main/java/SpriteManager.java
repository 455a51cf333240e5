import javax.microedition.lcdui.Image;

/**
 * The sprite images shared by the hero's roles, soldiers, traps, towers, buildings, gates and
 * animal dens, and the animation tick.
 */
public class SpriteManager
{

    /**
     * Indices into names. ROLE + role gives 0..2. Index 7 holds the merchant and has no constant.
     */
    static final int ROLE = 0;
    static final int SOLDIER = 3;
    static final int TRAP = 4;
    static final int TOWER = 5;
    static final int BUILDING = 6;
    static final int GATE = 8;
    static final int DEN = 9;
    private static String names[] = {
        "role0", "role1", "role2", "soldier", "trap", "tower", "crate", "merchant", "gate", "den"
    };
    static Image images[] = new Image[names.length];
    static int tick;

    static void loadImages()
    {
        // Only missing images load, so a repeat call reads nothing. After releaseImages the next
        // call reads them all again.
        for(int i = 0; i < images.length; i++)
            if(images[i] == null)
                images[i] = ImageUtil.loadImage((new StringBuffer()).append("/sprite/").append(names[i]).append(".png").toString());

    }

    static void releaseImages()
    {
        for(int i = 0; i < images.length; i++)
            images[i] = null;

    }

    static void update()
    {
        // Trap.isUp reads this count, so traps move in step with it.
        tick++;
    }
}
