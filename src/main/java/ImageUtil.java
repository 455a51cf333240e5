import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageUtil
{

    private static Random rand = new Random();

    public static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(Exception exception)
        {
            // A failed load is printed and answered with null. The draw and size helpers here
            // treat null as an empty image.
            System.out.println((new StringBuffer()).append("load image ").append(s).append(" = ").append(exception).toString());
        }
        return null;
    }

    /**
     * Draws the part of img at (srcX, srcY), w × h, with its top-left corner at (x, y).
     * Transform 1 mirrors it left to right. The region is cut to the image, and an empty one draws
     * nothing.
     */
    public static void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int x, int y, int transform, Image img)
    {
        if(img == null)
            return;
        // Clipped to the image. Example: an image 64 wide with srcX 48 and w 32 draws only 16
        // columns.
        if(srcX + w > img.getWidth())
            w = img.getWidth() - srcX;
        if(srcY + h > img.getHeight())
            h = img.getHeight() - srcY;
        if(w <= 0 || h <= 0 || srcX < 0 || srcY < 0)
            return;
        g.drawRegion(img, srcX, srcY, w, h, transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 20);
    }

    public static int getWidth(Image img)
    {
        return img != null ? img.getWidth() : 0;
    }

    public static int getHeight(Image img)
    {
        return img != null ? img.getHeight() : 0;
    }

    public static int random(int i)
    {
        // i must be above 0, otherwise Random.nextInt throws IllegalArgumentException.
        return rand.nextInt(i);
    }

    /**
     * Each character of s is a digit and picks its cell, w wide, in img. Right-aligned numbers end
     * at x.
     */
    public static void drawNumber(Graphics g, String s, int w, int h, int x, int y, Image img, boolean rightAligned)
    {
        if(rightAligned)
            x -= s.length() * w;
        for(int i = 0; i < s.length(); i++)
            drawRegion(g, (s.charAt(i) - '0') * w, 0, w, h, x + i * w, y, 0, img);

    }

    public static void drawOutlinedString(String s, int x, int y, int colour, int outline, Graphics g)
    {
        // Four copies offset by one pixel in the outline colour, then the text on top, give a
        // one-pixel outline.
        g.setColor(outline);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(colour);
        g.drawString(s, x, y, 20);
    }
}
