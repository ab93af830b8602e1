/*
 * Base for full-screen scenes. run pushes the scene onto Layout, clears busy and calls doRun, and
 * its finally block pops the scene even when doRun throws. tick repaints by flushing Layout's
 * display.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen
{

    public final void run()
        throws Exception
    {
        Layout.pushScene(this);
        try
        {
            busy = false;
            doRun();
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            Layout.popScene();
        }
    }

    public abstract void doRun()
        throws Exception;

    public static void tick()
    {
        Layout.flushDisplay();
    }

    public abstract void paint(Graphics graphics)
        throws Exception;

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onLoad()
        throws Exception
    {
    }

    public abstract void keyPressed(int i)
        throws Exception;

    public void keyReleased(int key)
        throws Exception
    {
    }

    /**
     * run clears this before doRun; subclasses set it themselves.
     */
    public boolean busy;
}
