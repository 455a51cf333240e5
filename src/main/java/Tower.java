import javax.microedition.lcdui.Image;

/**
 * A tower that shoots at the hero in range. It can't be destroyed.
 */
public class Tower extends GameContext
{

    static final int RANGE = 200;
    /**
     * Frames between shots. The timer keeps counting out of range, so a hero who walks into range
     * after 30 frames is shot at once.
     */
    static final int INTERVAL = 30;
    // each scene's row of towerData, or -1
    static final short sceneTowers[] = {
        -1, 0, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, 
        -1, -1, 0, -1, -1
    };
    // type, x, z, y of each tower; a row fills the pool (GameCanvas.towers) with distinct towers
    static final short towerData[][] = {
        {
            0, 420, 0, 165, 0, 250, 0, 215
        }, {
            0, 380, 0, 160, 0, 200, 0, 230
        }
    };
    int timer;

    public void init(int slot, int kind, int state, int x, int z, int y)
    {
        index = slot;
        type = kind;
        status = state;
        posX = x;
        posZ = z;
        posY = y;
        timer = 0;
    }

    public void update()
    {
        PlayerStats hero = GameCanvas.playerStats;
        // Fires only while the hero is active and within 200 px in x. posY is not compared.
        if(++timer < INTERVAL || !hero.isActive() || Math.abs(hero.posX - posX) > RANGE)
            return;
        timer = 0;
        int i = GameCanvas.findFreeSlot(GameCanvas.projectiles);
        // With the pool full the shot is skipped, and the timer still restarts.
        if(i != -1)
            GameCanvas.projectiles[i].fire(i, posX, -30, posY, hero.posX < posX ? 0 : 1, hero.posY);
    }

    Image getImage()
    {
        return SpriteManager.images[SpriteManager.TOWER];
    }
}
