/**
 * Loads a stage step on its own thread while the canvas shows the loading bar.
 */
public class Loader
    implements Runnable
{

    static boolean loading;
    static int targetState;

    public void run()
    {
        try
        {
            // Menu images are released before the game images load.
            GameCanvas.releaseMenuImages();
            GameCanvas.loadGameImages();
            SpriteManager.loadImages();
            Monster.loadImages();
            Animal.loadImages();
            Projectile.loadImages();
            GameCanvas.camera.load();
            // Battle mode has no scripted monsters: Timer brings its soldiers.
            Monster.spawnData = GameCanvas.inBattle ? new short[0] : Monster.sceneSpawns[GameCanvas.stageIndex][GameCanvas.stepIndex];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Cleared even when loading throws, so the canvas stops waiting after a failed load.
        loading = false;
    }
}
