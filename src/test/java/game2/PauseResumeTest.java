/*
 * Calls the MIDlet's pauseApp and startApp through MIDletBridge. It checks the canvas's running
 * flag, the sound player's private player field and the tickStart timestamp. It also checks that a
 * quick pause, start, pause sequence leaves no music playing afterwards.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Engine.Midlet;

/** Job: pauseApp and startApp hide and show the canvas: the music stops, ticks stop and start. */
public class PauseResumeTest {
    @Test
    public void pauseStopsMusicAndTicksAndResumeStartsThem() throws Exception {
        startToMenu();
        // A non-null player means the menu music has started.
        waitFor(() -> get(canvas().soundPlayer, "player") != null, "the menu music");
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        assertFalse(canvas().running);
        assertNull(get(canvas().soundPlayer, "player"));
        // tickStart does not change over 300 ms, which shows ticks have stopped.
        long lastTick = (Long) get(canvas(), "tickStart");
        sleep(300);
        assertEquals(lastTick, get(canvas(), "tickStart"));

        MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
        assertTrue(canvas().running);
        waitFor(() -> (Long) get(canvas(), "tickStart") > lastTick, "ticks");
        waitFor(() -> get(canvas().soundPlayer, "player") != null, "the menu music again");

        // A pause while the music is still loading: no music starts behind it.
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
        MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
        // One second gives music that was still loading time to appear; the player must still be
        // null.
        sleep(1000);
        assertNull(get(canvas().soundPlayer, "player"));
    }
}
