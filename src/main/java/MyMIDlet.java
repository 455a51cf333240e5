import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet
{

    /**
     * Set by the constructor, so code that holds no reference to the MIDlet can still reach it;
     * ExitTest reads it.
     */
    static MIDlet instance;
    static GameCanvas canvas;

    public MyMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        // The canvas is made once; a resumed MIDlet shows the same game again.
        if(canvas == null)
            canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    void exit()
    {
        destroyApp(true);
        // notifyDestroyed does not call destroyApp itself, so exit calls destroyApp first.
        notifyDestroyed();
    }
}
