import javax.microedition.lcdui.Image;

/**
 * Spikes on the ground: up for half of their frames, they hurt the hero who stands on them.
 */
public class Trap extends GameContext
{

    static final int DAMAGE = 10;
    static final int COOLDOWN = 25;
    // each scene's traps: x, z, y, type, pattern
    static final short trapPositions[][] = {
        {
            200, 0, 235, 0, 0
        }, {}, {}, {}, {
            500, 0, 220, 0, 1
        }, {}, {}, {}, {}, {}, {}, {
            400, 0, 210, 0, 1
        }, {}, {}, {}, {}, {}, {}, {
            450, 0, 200, 0, 0
        }, {}, {}, {}, {}, {}, {}
    };
    // each type's patterns of dx, dz, dy, one trap per three values
    static final short trapPatterns[][][] = {
        {
            {
                0, 0, 0
            }, {
                0, 0, 0, 30, 0, 0, 60, 0, 0
            }
        }
    };
    int frames;
    int cooldown;

    public void init(int slot, int kind, int state, int x, int z, int y, int frameCount)
    {
        index = slot;
        type = kind;
        status = state;
        posX = x;
        posZ = z;
        posY = y;
        frames = frameCount;
        cooldown = 0;
    }

    public boolean isArmed()
    {
        return status != -1;
    }

    boolean isUp()
    {
        // The phase changes every 6 ticks. With frames 8, spikes are up 24 ticks, then down 24.
        // frames 1 is never up, and frames 0 divides by zero.
        return SpriteManager.tick / 6 % frames < frames >> 1;
    }

    public void update()
    {
        // The cooldown runs down even while the spikes are down.
        if(cooldown > 0)
            cooldown--;
        // Well left of the view the trap frees its slot for the ones ahead.
        if(posX < GameCanvas.cameraX - 100)
        {
            status = -1;
            return;
        }
        PlayerStats hero = GameCanvas.playerStats;
        // Only a hero on the ground (posZ 0) is hit. The 25-frame cooldown spaces hits beyond the
        // hero's own 10 invincible frames.
        if(cooldown == 0 && isUp() && hero.posZ == 0 && Math.abs(hero.posX - posX) < 16 && Math.abs(hero.posY - posY) < 10)
        {
            hero.hurt(DAMAGE);
            cooldown = COOLDOWN;
        }
    }

    Image getImage()
    {
        // No image while the spikes are down.
        return isUp() ? SpriteManager.images[SpriteManager.TRAP] : null;
    }
}
