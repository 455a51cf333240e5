/*
 * Purchase offers shown from role select, stage entry and the money offer. Each entry point
 * records the offer and switches state through show. update treats key 4096 or 16 as yes, which
 * calls Billing.buy, and key 8192 as no. A failed buy shows a notice for 12 frames and then goes
 * back. back picks the state to return to from the offer and from fullGame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The purchase screens: the full game (roles 1 and 2, the stages from 2 on) and 1000 money. A Yes
 * asks the billing service; unpaid or declined, the game goes back where the offer came from.
 */
public class MenuController
{

    static final int ROLE = 0;
    static final int STAGE = 1;
    static final int MONEY = 2;
    /**
     * offers and items are indexed by ROLE, STAGE and MONEY, and both "full" items set the same
     * fullGame flag.
     */
    private static final String offers[] = {
        "Mua ba\u0309n \u0111\u00e2\u0300y \u0111u\u0309 \u0111\u00ea\u0309 cho\u0323n nh\u00e2n v\u00e2\u0323t na\u0300y?", "Mua ba\u0309n \u0111\u00e2\u0300y \u0111u\u0309 \u0111\u00ea\u0309 ch\u01a1i ti\u00ea\u0301p?", "Mua 1000 ti\u00ea\u0300n?"
    };
    private static final String items[] = {
        "full", "full", "money"
    };
    private GameCanvas canvas;
    boolean fullGame;
    int offer;
    int messageTimer;

    MenuController(GameCanvas owner)
    {
        canvas = owner;
    }

    boolean confirmRole(int role)
    {
        // Role 0 is free, so only other roles raise the offer.
        if(role == 0 || fullGame)
            return true;
        show(ROLE);
        return false;
    }

    void checkStage(int stage, int step)
    {
        // Stage indexes count from 0, so this gates the third stage and later ones.
        if(stage >= 2 && !fullGame)
            show(STAGE);
    }

    void open()
    {
        show(MONEY);
    }

    private void show(int which)
    {
        offer = which;
        // Clears a leftover notice so the offer opens ready for keys.
        messageTimer = 0;
        if(which == ROLE)
            GameCanvas.changeSubState(13);
        else
            GameCanvas.changeSceneState(9);
    }

    /**
     * Back to role select, to play, or, for a stage still locked, to the main menu.
     */
    private void back()
    {
        if(offer == ROLE)
        {
            GameCanvas.changeSubState(11);
        } else
        if(offer == STAGE && !fullGame)
        {
            GameCanvas.changeSubState(0);
            GameCanvas.changeState(3);
        } else
        {
            GameCanvas.changeSceneState(0);
        }
    }

    void update()
    {
        if(messageTimer > 0)
        {
            // Keys are ignored while the notice counts down, then back runs once.
            if(--messageTimer == 0)
                back();
            return;
        }
        if(GameCanvas.isKeyPressed(4096) || GameCanvas.isKeyPressed(16))
        {
            if(Billing.buy(items[offer]))
            {
                if(offer == MONEY)
                    GameCanvas.playerStats.setMoney(GameCanvas.playerStats.getMoney() + 1000);
                else
                    fullGame = true;
                // For STAGE, fullGame is already true here, so back resumes play.
                back();
            } else
            {
                // "not paid" shows for about a second
                messageTimer = 12;
            }
        } else
        if(GameCanvas.isKeyPressed(8192))
            back();
    }

    void draw(Graphics g)
    {
        int w = canvas.getWidth();
        g.setClip(0, 0, w, GameCanvas.screenHeight);
        g.setColor(0x202040);
        g.fillRect(0, 0, w, GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        // The notice replaces the offer text while it shows, wrapped to 20 px margins on each
        // side.
        String lines[] = GameCanvas.wrapText(messageTimer > 0 ? "Ch\u01b0a thanh toa\u0301n!" : offers[offer], GameCanvas.font, w - 40);
        for(int i = 0; i < lines.length; i++)
            ImageUtil.drawOutlinedString(lines[i], 20, 120 + i * 20, 0xffffff, 0, g);

        // The yes and no labels hide during the notice, matching update ignoring keys then.
        if(messageTimer == 0)
        {
            ImageUtil.drawOutlinedString("Co\u0301", 5, GameCanvas.screenHeight - 20, 0xffff00, 0, g);
            ImageUtil.drawOutlinedString("Kh\u00f4ng", w - 5 - GameCanvas.stringWidth("Kh\u00f4ng"), GameCanvas.screenHeight - 20, 0xffff00, 0, g);
        }
    }
}
