import javax.microedition.lcdui.Graphics;

/**
 * The merchant's hint and the short messages of play, such as a level-up.
 */
public class DialogBox
{

    // the forward arrow's frames in /forward.png, x, y, w, h, and their order (1-based)
    static int frameRects[][] = {
        {
            0, 0, 40, 24
        }, {
            40, 0, 40, 24
        }
    };
    /**
     * Six steps, three on each arrow frame. The values are 1-based indices into frameRects.
     */
    static int frameSequence[][] = {
        {
            1
        }, {
            1
        }, {
            1
        }, {
            2
        }, {
            2
        }, {
            2
        }
    };
    private String message;
    private int timer;

    void init()
    {
        message = null;
        timer = 0;
    }

    void show(String s)
    {
        message = s;
        // About 25 frames: update counts down and draw shows the message while the count is above
        // 0.
        timer = 25;
    }

    /**
     * showHelp is on while the hero stands by the merchant and the shop is closed.
     */
    void update()
    {
        boolean nearMerchant = false;
        PlayerStats hero = GameCanvas.playerStats;
        for(int i = 0; i < GameCanvas.buildings.length; i++)
        {
            Building building = GameCanvas.buildings[i];
            // Within 30 on both x and the ground line counts as beside the merchant. A destroyed
            // merchant does not count.
            if(building.isStanding() && building.type == 1 && Math.abs(building.posX - hero.posX) < 30 && Math.abs(building.posY - hero.posY) < 30)
                nearMerchant = true;
        }

        // Recomputed every frame, so the hint goes away as soon as the shop opens.
        GameCanvas.showHelp = nearMerchant && !GameCanvas.showShop;
        if(timer > 0)
            timer--;
    }

    void drawHint(Graphics g)
    {
        if(GameCanvas.showHelp)
        {
            g.setFont(GameCanvas.font);
            ImageUtil.drawOutlinedString("5: C\u01b0\u0309a ha\u0300ng", 8, 52, 0xffff00, 0, g);
        }
    }

    void draw(Graphics g)
    {
        if(timer > 0 && message != null)
        {
            g.setFont(GameCanvas.font);
            ImageUtil.drawOutlinedString(message, (GameCanvas.screenWidth - GameCanvas.stringWidth(message)) >> 1, 120, 0xffffff, 0, g);
        }
    }
}
