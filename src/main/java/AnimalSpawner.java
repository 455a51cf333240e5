import javax.microedition.lcdui.Image;

/**
 * An animal den: it lets out its animals one by one, then frees itself.
 */
public class AnimalSpawner extends GameContext
{

    // each stage's dens, or null: type, x, z, animal type, interval, count, animal hp, trigger x,
    // depth, animal speed
    static final short animalInfo[][][] = {
        {
            {
                0, 420, 0, 0, 30, 3, 20, 300, 190, 2
            }
        }, null, null, {
            {
                0, 500, 0, 0, 40, 3, 30, 400, 200, 3
            }
        }, null, null, null
    };
    public int slot;
    public int depth;
    int animalType;
    int interval;
    int count;
    int animalHp;
    int speed;
    int timer;

    public void init(int slotIndex, int kind, int groundY, int x, int z, int animalKind, int spawnInterval, int animalCount, int animalMaxHp, int animalSpeed)
    {
        slot = slotIndex;
        // slot and index always hold the same value.
        index = slotIndex;
        type = kind;
        depth = groundY;
        posX = x;
        posZ = z;
        posY = groundY;
        animalType = animalKind;
        interval = spawnInterval;
        count = animalCount;
        animalHp = animalMaxHp;
        speed = animalSpeed;
        timer = 0;
        status = 0;
    }

    public boolean isEnabled()
    {
        return status != -1;
    }

    public void update()
    {
        // The timer keeps counting while the animal pool is full, so an animal comes out on the
        // first frame a slot is free.
        if(++timer >= interval && count > 0)
        {
            int i = GameCanvas.findFreeSlot(GameCanvas.animals);
            if(i != -1)
            {
                // Animals start at the den's x on its ground line (depth); the den's z is not
                // passed on.
                GameCanvas.animals[i].init(i, animalType, posX, depth, animalHp, speed);
                count--;
                timer = 0;
            }
        }
        // A den made with count 0 frees itself on its first update without letting anything out.
        if(count <= 0)
            status = -1;
    }

    Image getImage()
    {
        return SpriteManager.images[SpriteManager.DEN];
    }
}
