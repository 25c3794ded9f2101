package app.game;

import java.io.InputStream;

import javax.microedition.media.Controllable;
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
     * This is indexed by sound id, so ids 0 to 6 are valid. The track is loaded from "/<id>.mid".
     */
    public static final String[] MIME_TYPES = {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
    public static final int TRACK_3 = 3;
    private static SoundPlayer instance;

    boolean muted;
    Player player = null;
    private int volume;
    int loopCount;
    int soundIndex;
    Thread loader;
    VolumeControl volumeControl = null;

    public SoundPlayer() {
        // Each construction replaces the static instance, which every later player registers as
        // its listener.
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
        // Only the upper bound is clamped. The stored level is also applied to players created
        // later.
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
        // The previous player is stopped and closed before the new one loads.
        stop();
        // Load and start the MIDI track on a background thread; a later play or a stop cancels it
        this.loader = new Thread() {
            private final SoundPlayer outer;
            {
                this.outer = SoundPlayer.this;
            }

            public void run() {
                synchronized (this.outer) {
                    if (this.outer.loader != this) {
                        return;
                    }
                    InputStream is = null;
                    try {
                        is = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.outer.soundIndex).append(".mid").toString());
                        this.outer.player = Manager.createPlayer(is, SoundPlayer.MIME_TYPES[this.outer.soundIndex]);
                        // 100 is UNREALIZED and 200 is REALIZED. The player is brought through realize
                        // and prefetch before start.
                        if (this.outer.player.getState() == 100) {
                            this.outer.player.realize();
                        }
                        if (this.outer.player.getState() == 200) {
                            this.outer.player.prefetch();
                        }
                        this.outer.player.addPlayerListener(SoundPlayer.instance);
                        this.outer.player.setLoopCount(this.outer.loopCount);
                        this.outer.volumeControl = null;
                        this.outer.volumeControl = (VolumeControl) ((Controllable) this.outer.player).getControl("VolumeControl");
                        this.outer.volumeControl.setLevel(this.outer.volume);
                        this.outer.player.start();
                        Object unused = null;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("sound:").append(ex.toString()).toString());
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        this.loader.start();
        Object unused = null;
    }

    public void playerUpdate(Player player, String event, Object data) {
    }

    public void setMuted(boolean mute) {
        this.muted = mute;
        // Muting stops the current track; unmuting does not restart it.
        if (this.muted) {
            stop();
        }
    }

    public synchronized void stop() {
        this.loader = null;
        try {
            if (this.player != null) {
                // 400 is STARTED and 300 is PREFETCHED. All exceptions are swallowed, so calling
                // stop with nothing playing has no effect.
                if (this.player.getState() == 400) {
                    this.player.stop();
                }
                if (this.player.getState() == 300) {
                    this.player.deallocate();
                }
                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
        }
    }
}
