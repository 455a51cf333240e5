import javax.microedition.lcdui.Graphics;

/**
 * After a life is lost, shows the lives left for about two seconds.
 */
public class EffectManager
{

    private int timer;

    void start()
    {
        timer = 25;
    }

    void draw(Graphics g)
    {
        if(timer <= 0)
            return;
        // It counts down only in draw, so the 25 frames pass only while draw is being called.
        timer--;
        // Negative lives show as 0.
        String s = (new StringBuffer()).append("Ma\u0323ng x ").append(Math.max(GameCanvas.remainLives, 0)).toString();
        g.setFont(GameCanvas.font);
        ImageUtil.drawOutlinedString(s, (GameCanvas.screenWidth - GameCanvas.stringWidth(s)) >> 1, 140, 0xff0000, 0xffffff, g);
    }
}
