/*
 * Plays numbered MIDI tracks through the Mobile Media API, one at a time. play records the track
 * and loop count, stops the current player and hands loading to a new thread. That thread takes
 * the object's lock and gives up if loader no longer refers to it, so a later play or stop cancels
 * a load that has not begun. The volume is kept across players and applied to each new player's
 * VolumeControl, and stop winds the player down and closes it.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    public static final int TRACK_2 = 2;
    public static final int TRACK_5 = 5;
    public static final int TRACK_1 = 1;
    public static final int TRACK_4 = 4;
    /**
     * Indexed by track number, so soundId must be 0 to 6; the matching resource is "/" + soundId +
     * ".mid".
     */
    public static final String[] MIME_TYPES = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
    public static final int TRACK_3 = 3;
    /**
     * The most recently constructed SoundPlayer; it is the listener registered on each new Player.
     */
    private static SoundPlayer instance;

    boolean muted;
    Player player = null;
    private int volume;
    /**
     * Passed to Player.setLoopCount; the -1 used by callers means play indefinitely.
     */
    int loopCount;
    int soundIndex;
    Thread loader;
    VolumeControl volumeControl = null;

    public SoundPlayer() {
        instance = this;
        this.volume = 0;
    }

    public void rewind() {
        try {
            if (this.player != null) {
                this.player.setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    public void setVolume(int vol) {
        // Only values above 100 are clamped; the level is stored so the next player starts with
        // it.
        if (vol > 100) {
            vol = 100;
        }
        this.volume = vol;
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(vol);
        }
    }

    public boolean isMuted() {
        return this.muted;
    }

    public synchronized void play(int soundId, int loopCount) {
        this.soundIndex = soundId;
        this.loopCount = loopCount;
        // stop clears loader and closes the previous player before the new thread exists.
        stop();
        // Load and start the MIDI track on a background thread; a later play or a stop cancels it
        this.loader = new Thread() {
            public void run() {
                // play is synchronized and this thread needs the same lock, so loading cannot
                // begin until play returns, and the loader check then sees the newest thread.
                synchronized (SoundPlayer.this) {
                    if (loader != this) {
                        return;
                    }
                    InputStream is = null;
                    try {
                        is = getClass().getResourceAsStream("/" + soundIndex + ".mid");
                        player = Manager.createPlayer(is, SoundPlayer.MIME_TYPES[soundIndex]);
                        // The player is brought through realize and prefetch before start.
                        if (player.getState() == Player.UNREALIZED) {
                            player.realize();
                        }
                        if (player.getState() == Player.REALIZED) {
                            player.prefetch();
                        }
                        player.addPlayerListener(SoundPlayer.instance);
                        player.setLoopCount(loopCount);
                        volumeControl = null;
                        volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        // The stored volume is applied before start so playback begins at that
                        // level.
                        volumeControl.setLevel(volume);
                        player.start();
                    } catch (Exception ex) {
                        System.out.println("sound:" + ex);
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        this.loader.start();
    }

    public void playerUpdate(Player player, String event, Object data) {
    }

    public void setMuted(boolean mute) {
        this.muted = mute;
        if (this.muted) {
            stop();
        }
    }

    public synchronized void stop() {
        this.loader = null;
        try {
            if (this.player != null) {
                // All exceptions are swallowed, so calling stop with nothing playing has no effect.
                if (this.player.getState() == Player.STARTED) {
                    // A stopped player drops back to PREFETCHED, so the next check deallocates it
                    // before close.
                    this.player.stop();
                }
                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }
                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
        }
    }
}
