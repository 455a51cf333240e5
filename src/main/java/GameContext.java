import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the hero and of every pooled entity. posX is the world x, posY the ground line (feet)
 * and posZ the height, negative in the air. status -1 marks a free pool slot.
 */
public class GameContext
{

    static GameCanvas canvas;
    static ImageUtil imageUtil;
    /**
     * Starts at -1, so a new object is a free slot until its init runs.
     */
    public int status = -1;
    public int index;
    public int type;
    public int posX;
    public int posY;
    public int posZ;
    public int width = 32;
    protected int hp;
    protected int maxHp;
    public int faceDir;
    public boolean hitFlag;

    public int getHp()
    {
        return hp;
    }

    public void setHp(int i)
    {
        // Clamped to 0..maxHp, so healing never passes maxHp and damage never leaves hp below 0.
        hp = i < 0 ? 0 : i > maxHp ? maxHp : i;
    }

    public int getMaxHp()
    {
        return maxHp;
    }

    public void setMaxHp(int i)
    {
        maxHp = i;
    }

    public boolean isActive()
    {
        return status != -1;
    }

    /**
     * A hit from the hero. Entities that take no hits override it.
     */
    void hurt(int damage)
    {
        setHp(hp - damage);
        hitFlag = true;
    }

    Image getImage()
    {
        return null;
    }

    public void draw(Graphics g)
    {
        Image image = getImage();
        int w = ImageUtil.getWidth(image);
        int h = ImageUtil.getHeight(image);
        // Anchored at the bottom centre on the feet, raised by posZ. Example: posX 100 and width
        // 32 put the left edge at 84 - cameraX. faceDir 0 mirrors the sprite.
        ImageUtil.drawRegion(g, 0, 0, w, h, posX - GameCanvas.cameraX - (w >> 1), (posY + posZ) - GameCanvas.cameraY - h, faceDir == 0 ? 1 : 0, image);
    }
}
