/*
 * Runs the game's frame loop on a full-screen canvas and forwards input to the Menu controller.
 * run() repaints in a loop while the MIDlet instance is non-null, pacing frames to about 60 ms.
 * Each paint lets the controller update and render into an offscreen image, then copies that image
 * to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Double-buffered game canvas that drives the frame loop and forwards key events.
public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    public Settings config;
    public Menu controller;
    public Image buffer;
    public Graphics bufferGraphics;

    public GameCanvas()
    {
        setFullScreenMode( true );
        new Assets();
        config = new Settings();
        new Thread( config ).start();
        controller = new Menu( this );
        buffer = Image.createImage( screenWidth, screenHeight );
        bufferGraphics = buffer.getGraphics();
    }

    public final void paint(Graphics graphics)
    {
        try
        {
            controller.update();
            controller.render( bufferGraphics );
            graphics.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
        catch ( Exception error )
        {
            // An exception in one frame is printed and swallowed, so later repaints still happen.
            error.printStackTrace();
        }
    }

    public final void run()
    {
        try
        {
            while ( CyclingMIDlet.instance != null )
            {
                long frameStart = System.currentTimeMillis();

                repaint();
                // serviceRepaints blocks until paint returns, so frameTime covers update and
                // render.
                serviceRepaints();

                frameTime = System.currentTimeMillis() - frameStart;

                // A frame that took 25 ms sleeps 35 ms. A frame of 60 ms or more still sleeps 1
                // ms.
                if ( frameTime < 60L )
                {
                    Thread.sleep( 60L - frameTime );
                }
                else
                {
                    Thread.yield();
                    Thread.sleep( 1L );
                }

                System.gc();
            }
        }
        catch ( Exception ignored )
        {
        }
    }

    public final void keyPressed(int keyCode)
    {
        int gameAction = 0;
        // The select key skips getGameAction and passes game action 0.
        if ( keyCode != Menu.selectKeyCode )
        {
            gameAction = getGameAction( keyCode );
        }
        controller.handleKey( keyCode, gameAction, true );
    }

    public final void keyReleased(int keyCode)
    {
        int gameAction = 0;
        if ( keyCode != Menu.selectKeyCode )
        {
            gameAction = getGameAction( keyCode );
        }
        controller.handleKey( keyCode, gameAction, false );
    }

    public final void hideNotify()
    {
        // Hiding the canvas requests a pause and drops held keys, so no key stays pressed after an
        // interruption.
        controller.pauseRequested = true;
        controller.clearKeys();
    }

    public final void showNotify()
    {
        controller.clearKeys();
    }

    public static long frameTime;
}
