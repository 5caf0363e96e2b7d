/*
 * Plays sounds on its own polling thread. Other code stores an index in the static pendingIndex,
 * and run, waking about every 2 ms, clears the request, then builds, prefetches and starts a fresh
 * MIDI player for it. Only one request is held at a time, so a newer index set before the thread
 * reaches it replaces the older one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Settings implements Runnable {
    public static volatile int pendingIndex = -1;
    
    public Player[] players = new Player[7];
    /**
     * Parallel to mimeTypes: the same index selects the file and its content type.
     */
    public String[] soundFiles = {
        "check.mid",
        "count.mid",
        "fall.mid",
        "gameover.mid",
        "splash.mid",
        "victory.mid",
        "cheer.mid",
    };
    public String[] mimeTypes = {
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
    };
    
    /**
     * A pass shorter than this sleeps for the rest; a longer pass only yields.
     */
    public int sleepMillis = 2;
    
    public Settings() {
    }
    
    private void playSound(int index) {
        // Cleared before the player is built, so a request made meanwhile is kept, and cleared even
        // when playback fails, so a broken sound is tried once per request and not on every pass.
        pendingIndex = -1;
        
        try {
            // The player this slot held is closed first, so a repeated sound frees the old one.
            if (players[index] != null) players[index].close();
            players[index] = Manager.createPlayer(this.getClass().getResourceAsStream("/snd/" + soundFiles[index]), mimeTypes[index]);
            players[index].realize();
            players[index].prefetch();
            players[index].start();
            
            System.out.println("PLAYING: " + index);
        }
        catch (Exception e) {
            System.out.println("SND PLAY ERROR!!! -> " + e);
        }
    }
    
    public final void run() {
        long t0;
        
        while (true) {
            try {
                t0 = System.currentTimeMillis();
                
                if (pendingIndex != -1) {
                    playSound(pendingIndex);
                }
                
                long rest = System.currentTimeMillis() - t0;

                if (rest < sleepMillis) {
                    Thread.currentThread().sleep(sleepMillis-rest);
                }
                else {
                    Thread.currentThread().yield();
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
}
