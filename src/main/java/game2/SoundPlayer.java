/*
 * Plays one MIDI resource at a time, named /<track>.mid, through MMAPI. play stops the current
 * player and starts a thread that builds, prefetches and starts the new one. That thread holds the
 * same lock as play and stop, so stop cannot run while a player is being built. The stored volume
 * is applied to each new player, and to the current VolumeControl whenever it changes.
 */
package game2;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{

    Player player;
    private int volume;
    int loopCount;
    boolean paused;
    int trackIndex;
    Thread loader;
    public static final int TRACK_GAME = 1;
    public static final int TRACK_MENU = 2;
    public static final int TRACK_CREDITS = 3;
    public static final int TRACK_OVER = 5;
    public static final String MIME_TYPES[] = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };
    public static final int TRACK_HELP = 4;
    /**
     * Set by the constructor and registered as every player's listener; playerUpdate ignores all
     * events.
     */
    private static SoundPlayer instance;


    /**
     * Control of the current player; it stays null until a loader fetches it.
     */
    VolumeControl volumeControl = null;

    public SoundPlayer()
    {
        player = null;
        instance = this;
        volume = 0;
    }

    public void rewind()
    {
        try
        {
            if(player != null)
                player.setMediaTime(0L);
        }
        catch(Exception e) { }
    }

    public void setVolume(int v)
    {
        // Only the upper bound is clamped; the value is kept for players built later.
        if(v > 100)
            v = 100;
        volume = v;
        if(volumeControl != null)
            volumeControl.setLevel(volume);
    }

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * stop() runs on the caller's thread, so the old player is closed before the new one is built
     * in the background. play returns before playback begins. track indexes MIME_TYPES, so it must
     * be 0 to 6. Only the latest loader builds a player: a later play or a stop cancels it.
     */
    public synchronized void play(int track, final int loops)
    {
        trackIndex = track;
        loopCount = loops;
        stop();
        (loader = new Thread(){
            public void run() {
                synchronized(SoundPlayer.this)
                {
                    // A newer play or a stop has replaced loader, so this thread quits without
                    // building a player.
                    if(loader != this)
                        return;
                    InputStream stream = null;
                    try {
                        stream = getClass().getResourceAsStream("/" + trackIndex + ".mid");
                        player = Manager.createPlayer(stream, MIME_TYPES[trackIndex]);
                        // The player is realized and prefetched first because MMAPI gives no
                        // controls from an unrealized player, and prefetching gets it ready to
                        // start.
                        if(player.getState() == Player.UNREALIZED)
                            player.realize();
                        if(player.getState() == Player.REALIZED)
                            player.prefetch();
                        player.addPlayerListener(SoundPlayer.instance);
                        player.setLoopCount(loopCount);
                        volumeControl = null;
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        volumeControl.setLevel(volume);
                        player.start();
                        stream = null;
                        return;
                    }
                    catch(Exception e)
                    {
                        System.out.println("sound:" + e);
                        try
                        {
                            stream.close();
                        }
                        catch(Exception e1) { }
                    }
                }
                return;
            }
        }).start();
    }

    public void playerUpdate(Player player1, String event, Object eventData)
    {
    }

    public void setPaused(boolean value)
    {
        // Unpausing only clears the flag; the caller must call play to hear music again.
        paused = value;
        if(paused)
            stop();
    }

    public synchronized void stop()
    {
        // loader is cleared first, so a pending loader thread exits even if closing the player
        // fails.
        loader = null;
        try
        {
            if(player != null)
            {
                // A started player is stopped and a prefetched one is deallocated before close.
                if(player.getState() == Player.STARTED)
                    player.stop();
                if(player.getState() == Player.PREFETCHED)
                    player.deallocate();
                player.close();
                player = null;
            }
        }
        catch(Exception e) { }
    }

}
