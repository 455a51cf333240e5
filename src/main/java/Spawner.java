import javax.microedition.lcdui.Image;

/**
 * The gate to the next step. It opens once the step is clear; the hero walks into it.
 */
public class Spawner extends GameContext
{

    // each stage's gates: x, z, y, width, next step; boss steps have none
    static final short spawnTable[][][] = {
        {
            { 610, 0, 200, 40, 1 },
            { 500, 0, 200, 40, 2 },
            {  }
        },
        {
            { 728, 0, 200, 40, 1 },
            { 920, 0, 200, 40, 2 },
            {  }
        },
        {
            { 472, 0, 200, 40, 1 },
            { 472, 0, 200, 40, 2 },
            {  }
        },
        {
            { 776, 0, 200, 40, 1 },
            { 776, 0, 200, 40, 2 },
            { 776, 0, 200, 40, 3 },
            {  }
        },
        {
            { 746, 0, 200, 40, 1 },
            { 728, 0, 200, 40, 2 },
            { 746, 0, 200, 40, 3 },
            {  }
        },
        {
            { 610, 0, 200, 40, 1 },
            { 770, 0, 200, 40, 2 },
            { 770, 0, 200, 40, 3 },
            {  }
        },
        {
            { 872, 0, 200, 40, 1 },
            { 822, 0, 200, 40, 2 },
            { 888, 0, 200, 40, 3 },
            {  }
        }
    };    // the row of spawnTable for each step
    /**
     * Identity rows, one more per stage than its gates. Stage 3 has steps 0..3, and its gates lead
     * to 1, 2 and 3.
     */
    static final short sceneMap[][] = {
        {
            0, 1, 2
        }, {
            0, 1, 2
        }, {
            0, 1, 2
        }, {
            0, 1, 2, 3
        }, {
            0, 1, 2, 3
        }, {
            0, 1, 2, 3
        }, {
            0, 1, 2, 3
        }
    };
    public int nextStep;

    public void init(int x, int z, int y, int w, int next)
    {
        // Status 0 shows the gate, and reset hides it again.
        posX = x;
        posZ = z;
        posY = y;
        width = w;
        nextStep = next;
        status = 0;
    }

    public boolean isVisible()
    {
        return status != -1;
    }

    /**
     * The hero stands in the gate.
     */
    public boolean isFinished()
    {
        // Shift binds tighter than <, so this is |dx| < width / 2. With width 40, 19 px is inside
        // and 20 is not.
        return status != -1 && Math.abs(GameCanvas.playerStats.posX - posX) < width >> 1;
    }

    public void reset()
    {
        status = -1;
    }

    Image getImage()
    {
        return SpriteManager.images[SpriteManager.GATE];
    }
}
