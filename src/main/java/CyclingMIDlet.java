/*
 * Runs the game's lifecycle. The constructor records the single instance and builds the canvas.
 * The first startApp wraps the about text into menu lines and starts the canvas thread. Later
 * resumes only put the canvas back on screen, pauseApp flags the controller to open the pause
 * menu and blanks the display, and quitApp ends the program through the static instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CyclingMIDlet extends MIDlet {
    /**
     * Set in the constructor and cleared by quitApp, so static code can reach the running MIDlet.
     */
    public static CyclingMIDlet instance;
    
    public GameCanvas game;
    /**
     * Stops startApp from wrapping the text twice or starting a second game thread when the MIDlet
     * resumes after a pause.
     */
    public boolean started;
    
    
    public static String[] aboutText = {
        "Cycling Champion",
        "********",
        "",
        "Become the Cycling Champion in this exciting game! Speed up when possible, keep a constant rythm and take advantage of the track's steepness to save your stamina.",
        "",
        "You need to finish each track before the clock reaches zero! Finish all three tracks and you become the champion!",
        "",
        "Controls:",
        "You must alternate between 2 (or Up) and 8 (or Down) as fast as possible to gain speed. You can have some water by keeping 5 (or Fire) pressed (but don't drink it all at once!).",
        "You can also turn left by pressing 4 (or Left) and turn right by pressing 6 (or Right).",
        "",
        "Support:",
        "",
        "For questions and  problems, please send an email to: ",
        "",
        "support@",
        "gamestudio.example",
        "",
        "Include the following:",
        " -Problem",
        " -Game name",
        " -Version",
        "",
        "Cycling Champion v-1.0.25.0",
        "***********",
    };
    
    public CyclingMIDlet() {
        instance = this;
        game = new GameCanvas();
    }
    
    public void startApp() {
        if (!started) {
            wrapAboutText();
            new Thread(game).start();
            started = true;
        }
        
        // Runs on every start and resume, because pauseApp leaves no current displayable.
        Display.getDisplay(this).setCurrent(game);
    }
    
    public final static void wrapAboutText() {
        Vector destination = new Vector();
        Vector wrappedLines;
        
        for (int n = 0; n < aboutText.length; n++) {
            // One source line may split into several display lines, each no wider than the scroll
            // bar position minus two pixels.
            wrappedLines = Menu.wrapText(aboutText[n], Menu.scrollbarX - 2, Menu.font);
            
            // A blank source line wraps to nothing, so an empty string is added to keep it as a
            // spacer row.
            if (wrappedLines.size() == 0)
                wrappedLines.addElement("");
            
            appendAll(destination, wrappedLines);
        }
        
        Menu.manualLines = Menu.toStringArray(destination);
        // The array is dropped after wrapping, so this method can run only once; the started flag
        // in startApp ensures that.
        aboutText = null;
        
        System.gc();
    }
    
    public final static void appendAll(Vector destination, Vector source) {
        for (int n = 0; n < source.size(); n++)
            destination.addElement(source.elementAt(n));
    }
    
    public void pauseApp() {
        // Asks for the pause menu and drops held keys so that no key stays pressed after the
        // resume.
        game.controller.pauseRequested = true;
        game.controller.clearKeys();
        Display.getDisplay(this).setCurrent(null);
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public static void quitApp() {
        // destroyApp is called directly because the platform does not call it after
        // notifyDestroyed.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
