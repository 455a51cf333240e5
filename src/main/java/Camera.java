import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene: its three map layers, its world width and the walkable band of ground lines.
 */
public class Camera
{

    // the step loaded, which picks the gate row in Spawner.sceneMap
    static int currentScene;
    private static Image layers[] = new Image[3];
    private static int worldWidth;
    private static int drift;

    void load()
    {
        int stage = GameCanvas.stageIndex;
        currentScene = GameCanvas.stepIndex;
        // The bounds row is picked through stageAnimTable, not by the step directly. Its last
        // entry is the world width.
        int bounds[] = GameCanvas.cameraBounds[GameCanvas.stageAnimTable[stage][currentScene]];
        worldWidth = bounds[bounds.length - 1];
        String layerNames[] = {
            "B", "M", "F"
        };
        for(int j = 0; j < layers.length; j++)
            layers[j] = ImageUtil.loadImage((new StringBuffer()).append("/map/").append(layerNames[j]).append(stage).append(".png").toString());

    }

    static int getWorldWidth()
    {
        return worldWidth;
    }

    static int getTop()
    {
        // The walkable band runs from y 150 to 260 (150 + 110). The middle layer is drawn from its
        // lower edge.
        return 150;
    }

    static int getHeight()
    {
        return 110;
    }

    // tiles a layer across the screen, shifted left by x
    private static void drawLayer(Graphics g, Image img, int x, int y)
    {
        int w = ImageUtil.getWidth(img);
        // A missing layer has width 0. Returning here avoids x % 0.
        if(w == 0)
            return;
        for(int i = -(x % w); i < GameCanvas.screenWidth; i += w)
            g.drawImage(img, i, y, 20);

    }

    /**
     * The back layer moves at half the camera's speed and drifts a pixel a frame.
     */
    void drawBackground(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Half the camera's x makes the back layer scroll slower than the middle and foreground,
        // which use the full cameraX.
        drawLayer(g, layers[0], (GameCanvas.cameraX >> 1) + drift, 48 - GameCanvas.cameraY);
    }

    static void drawMiddle(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawLayer(g, layers[1], GameCanvas.cameraX, (getTop() + getHeight()) - GameCanvas.cameraY);
    }

    static void drawForeground(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawLayer(g, layers[2], GameCanvas.cameraX, 48);
    }

    static void update()
    {
        // The reset keeps drift bounded; the back layer may jump once when it wraps.
        if(++drift > 100000)
            drift = 0;
    }
}
