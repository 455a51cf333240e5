/*
 * A tower shot that flies straight along x at SPEED and drifts at most 2 px a frame toward
 * targetY. It frees its slot by setting status to -1 when it touches the hero or when it gets 20
 * px past either side of the view.
 */
import javax.microedition.lcdui.Image;

/**
 * A tower's shot. It flies towards the hero's ground line and hurts the hero it touches.
 */
public class Projectile extends GameContext
{

    static final int DAMAGE = 8;
    static final int SPEED = 6;
    static Image image;
    /**
     * The hero's posY when the shot was fired; the shot does not follow later moves.
     */
    int targetY;

    static void loadImages()
    {
        if(image == null)
            image = ImageUtil.loadImage("/sprite/bullet.png");
    }

    static void releaseImages()
    {
        image = null;
    }

    public void fire(int slot, int x, int z, int y, int dir, int toY)
    {
        index = slot;
        posX = x;
        posZ = z;
        posY = y;
        faceDir = dir;
        targetY = toY;
        status = 0;
    }

    public boolean isFlying()
    {
        return status != -1;
    }

    public void update()
    {
        posX += faceDir == 0 ? -SPEED : SPEED;
        // Vertical step clamped to [-2, 2]: a gap of 7 moves 2, and a gap of -1 moves -1.
        posY += Math.max(Math.min(targetY - posY, 2), -2);
        PlayerStats hero = GameCanvas.playerStats;
        // The hit box is under 10 px in both x and y; posZ is not compared.
        if(Math.abs(hero.posX - posX) < 10 && Math.abs(hero.posY - posY) < 10)
        {
            hero.hurt(DAMAGE);
            status = -1;
        } else
        if(posX < GameCanvas.cameraX - 20 || posX > GameCanvas.cameraX + GameCanvas.screenWidth + 20)
            status = -1;
    }

    Image getImage()
    {
        return image;
    }
}
