/**
 * Battle mode's supply of soldiers: every few seconds one enters a free slot at a screen edge.
 */
public class Timer
{

    static final int INTERVAL = 40;
    static int frames;

    static void update()
    {
        // frames keeps growing while no slot is free, so a slot freed later is filled on the very
        // next update.
        if(++frames < INTERVAL)
            return;
        int i = GameCanvas.findFreeSlot(GameCanvas.soldiers);
        if(i == -1)
            return;
        frames = 0;
        // The soldier enters 20 px outside the left or right edge of the view and faces the hero.
        int x = ImageUtil.random(2) == 0 ? GameCanvas.cameraX - 20 : GameCanvas.cameraX + GameCanvas.screenWidth + 20;
        int y = Camera.getTop() + ImageUtil.random(Camera.getHeight());
        GameCanvas.soldiers[i].init(i, 2, 20, x, 0, y, x < GameCanvas.playerStats.posX ? 1 : 0, 40, 0);
    }
}
