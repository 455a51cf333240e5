/*
 * Crates and the merchant are pooled entities. A hit from the hero goes through GameContext.hurt
 * and then checks for the kill. A broken entity pays MONEY and takes status -1, so isStanding
 * turns false. DialogBox scans the standing merchants for the shop hint.
 */
import javax.microedition.lcdui.Image;

/**
 * Type 0 is a crate the hero breaks for money; type 1 is the merchant, whose shop opens beside him.
 */
public class Building extends GameContext
{

    /**
     * A crate of hp 20 hit for 25 is clamped to hp 0 by setHp, then pays these 50.
     */
    static final int MONEY = 50;
    // each step's x, z, y, type, unused, hp
    static final short buildingData[][][] = {
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        },
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        },
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        },
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        },
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        },
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        },
        {
            { 120, 0, 170, 1, 0, 1, 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            { 350, 0, 240, 0, 0, 20 },
            {  }
        }
    };
    public void init(int slot, int kind, int hpMax, int state, int x, int z, int y, int frames)
    {
        index = slot;
        type = kind;
        maxHp = hpMax;
        hp = hpMax;
        status = state;
        posX = x;
        posZ = z;
        posY = y;
    }

    public boolean isStanding()
    {
        return status != -1;
    }

    void hurt(int damage)
    {
        // The base call clamps hp to 0..maxHp and sets hitFlag before the kill check reads hp.
        super.hurt(damage);
        if(hp <= 0)
        {
            GameCanvas.playerStats.setMoney(GameCanvas.playerStats.getMoney() + MONEY);
            status = -1;
        }
    }

    Image getImage()
    {
        // The type is added to SpriteManager.BUILDING, so images of type 0 and type 1 must sit
        // next to each other.
        return SpriteManager.images[SpriteManager.BUILDING + type];
    }
}
