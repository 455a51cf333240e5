/*
 * Animals wander the ground and pay the hero when killed. init fills a pooled slot. Each update
 * either pays MONEY and frees the slot once hp is gone, or walks speed pixels in the facing
 * direction. The walk turns at random times and at either end of the world. All animals share one
 * image, which stays loaded until releaseImages.
 */
import javax.microedition.lcdui.Image;

/**
 * An animal from a den. It wanders, and the hero's hits kill it for money.
 */
public class Animal extends GameContext
{

    static final int MONEY = 20;
    static Image image;
    int speed;
    int timer;

    static void loadImages()
    {
        // The null check keeps repeated loads from reading the file again.
        if(image == null)
            image = ImageUtil.loadImage("/sprite/animal.png");
    }

    static void releaseImages()
    {
        image = null;
    }

    public void init(int slot, int kind, int x, int y, int hpMax, int moveSpeed)
    {
        index = slot;
        type = kind;
        posX = x;
        posY = y;
        posZ = 0;
        maxHp = hpMax;
        hp = hpMax;
        speed = moveSpeed;
        // 0 faces left and 1 right, as the step in update shows.
        faceDir = ImageUtil.random(2);
        timer = 0;
        status = 0;
    }

    public boolean isLiving()
    {
        return status != -1;
    }

    public void update()
    {
        // status -1 makes isLiving false and frees the pool slot.
        if(hp <= 0)
        {
            GameCanvas.playerStats.setMoney(GameCanvas.playerStats.getMoney() + MONEY);
            status = -1;
            return;
        }
        // It turns now and then, and at the world's ends.
        if(--timer <= 0)
        {
            // The next turn comes after 20 to 59 frames.
            timer = 20 + ImageUtil.random(40);
            faceDir = ImageUtil.random(2);
        }
        int i = posX + (faceDir == 0 ? -speed : speed);
        // A step past either end is dropped and the animal turns instead, so it walks back on the
        // next frame.
        if(i < 0 || i > Camera.getWorldWidth())
            faceDir = 1 - faceDir;
        else
            posX = i;
    }

    Image getImage()
    {
        return image;
    }
}
