/*
 * Holds the shared images and MIDI players. The constructor loads the numbers image, keeps the
 * class used to open sound resources, and starts a thread that checks pendingSound every 180 ms
 * and prefetches that player in the background. Level images load per level and are dropped again
 * by releaseImages. playSound builds a fresh player each time, resumeSound restarts a player that
 * is still prefetched, and stopSound stops and deallocates. playSound, resumeSound and stopSound
 * return at once when Menu.soundSetting is 0.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Assets implements Runnable {
    public static Image tiles;
    public static Image biker;
    public static Image bikerFalling;
    public static Image numbers;
    public static Image profile;
    public static Image positionIndicator;
    public static Image waterIndicator;
    public static Image scoreBox;
    public static Image resultImage;
    public static Image waterGuy;
    /**
     * Needed by loadSound and set in the constructor, so sounds can load only after an Assets
     * object exists.
     */
    public static Class resourceClass;
    
    public static String soundNames[] = {
        "check",
        "count",
        "fall",
        "gameover",
        "splash",
        "victory",
        "cheer",
    };
    
    /**
     * One slot per entry of soundNames, using the same index.
     */
    public static Player[] players = new Player[7];
    public static int currentSound;
    
    public Thread thread;
    /**
     * Callers set this to a sound index. The background thread resets this to -1, the idle value,
     * and then prefetches that sound.
     */
    public static volatile int pendingSound = -1;
    
    /**
     * Target length in milliseconds of one pass of the polling loop in run.
     */
    public int frameDelay = 180;
    
    public Assets() {
        numbers = loadImage("numbers");
        resourceClass = getClass();
        thread = new Thread(this);
        thread.start();
    }
    
    public final static void loadLevelImages(int level) {
        biker = loadImage("biker");
        bikerFalling = loadImage("biker_falling");
        positionIndicator = loadImage("position_indicator");
        waterIndicator = loadImage("water_indicator");
        waterGuy = loadImage("waterguy");
        // Tiles and profile differ per level; for example, level 2 reads /gfx/tiles2.png and
        // /gfx/profile2.png. The other images are the same for every level.
        tiles = loadImage("tiles" + level);
        profile = loadImage("profile" + level);
    }
    
    public final static void loadSummaryImages() {
        // Frees the level images first, so only the score box and the numbers image stay loaded.
        releaseImages();
        
        scoreBox = loadImage("score_box");
    }
    
    public final static void releaseImages() {
        biker = null;
        bikerFalling = null;
        waterGuy = null;
        tiles = null;
        profile = null;
        positionIndicator = null;
        waterIndicator = null;
        scoreBox = null;
        // numbers is not cleared here, so it stays loaded for the whole run.
        resultImage = null;
        
        System.gc();
    }
    
    public final static Image loadImage(String name) {
        String path = "/gfx/" + name + ".png";
        Image image = null;
 
        try {
            image = Image.createImage(path);
        }
        catch (Exception e) {
            System.out.println("Error loading image: " + path + " (" + e + ")");
            // Callers get null for a missing or broken image and must handle it.
            return null;
        }
        
        return image;
    }
    
    public final static void loadSound(int index) {
        try {
            // The player this slot held is closed first, so a reloaded sound frees the old one.
            if (players[index] != null) players[index].close();
            players[index] = Manager.createPlayer(resourceClass.getResourceAsStream("/snd/" + soundNames[index] + ".mid"),
                                                  "audio/midi");
            players[index].realize();
            // Realizing and prefetching here means a later start begins with the resource already
            // loaded. If no new player can be made, the slot keeps the old one, now closed.
            players[index].prefetch();
        }
        catch (Exception e) {
            System.out.println("SND PLAY ERROR!!! -> " + e);
        }
    }
    
    public final static void playSound(int index) {
        if (Menu.soundSetting == 0) return;
        
        try {
            // Each call closes the old player and builds a new one, so the sound starts from the
            // beginning.
            loadSound(index);
            
            players[index].start();
            
            currentSound = index;
        }
        catch (Exception e) { }
    }
    
    public final static void resumeSound(int index) {
        if (Menu.soundSetting == 0) return;
        
        // Reload the player unless it is still prefetched
        if (players[index].getState() != Player.PREFETCHED) {
            playSound(index);
            return;
        }
        
        try {
            players[index].start();
            currentSound = index;
        }
        catch (Exception e) { }
    }
    
    public final static void stopSound(int index) {
        if (Menu.soundSetting == 0) return;
        
        try {
            if (players[index] == null) return;
            
            int state = players[index].getState();
            
            // A started player is stopped before it is deallocated; either way it ends up no
            // longer prefetched.
            if (state == Player.STARTED) {
                players[index].stop();
                players[index].deallocate();
            }
            else {
                players[index].deallocate();
            }
        }
        catch (Exception e) { }
    }
    
    public final static void playEffect(int index) {
        if (Menu.soundSetting == 0) return;
        
        // The Settings thread builds and starts the player, so the caller does not wait for it.
        Settings.pendingIndex = index;
    }
    
    public final static void stopCurrentSound() {
        stopSound(currentSound);
    }
    
    public final void run() {
        long t0;
        
        while (true) {
            try {
                t0 = System.currentTimeMillis();
                
                if (pendingSound != -1) {
                    int index = pendingSound;
                    pendingSound = -1;
                    System.out.println("prefetching fall sound...");
                    loadSound(index);
                }
                
                // This is the time spent in this pass, and the sleep tops it up to frameDelay; for
                // example, a 30 ms prefetch leads to a 150 ms sleep.
                long rest = System.currentTimeMillis() - t0;

                if (rest < frameDelay) {
                    Thread.currentThread().sleep(frameDelay-rest);
                }
                else {
                    // A pass that already took frameDelay or longer skips the sleep and only
                    // yields.
                    Thread.currentThread().yield();
                }
            }
            catch (InterruptedException e) { }
        }
    }
}
