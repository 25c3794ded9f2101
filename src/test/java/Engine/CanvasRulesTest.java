/*
 * Drives the running GameCanvas with Probe screens to check its switching rules. Probe records
 * what the canvas calls on it: it can block in update to keep a switch loading, and it can ask for
 * a switch from inside tick. The Phone helpers wait for switches to settle, press buttons and read
 * pixels back from the emulator's display. The test ends by switching back to the title menu.
 */
package Engine;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Rules of GameCanvas's screens: busy and deferred switches, the overlay, removeScreen, sleep. */
public class CanvasRulesTest {
    /** A screen that records what the canvas does to it. */
    static class Probe extends Screen {
        /**
         * The test counts this latch down to let a blocked update return, which ends the first
         * screen's loading.
         */
        final CountDownLatch loaded = new CountDownLatch(1);
        /**
         * While blockUpdate is set, update waits on the latch, so the canvas stays busy with this
         * screen's switch.
         */
        boolean blockUpdate;
        /**
         * A screen to switch to from inside tick. It is cleared after one use so the request is
         * made only once.
         */
        Screen switchOnTick;
        /**
         * Records the active screen right after switchScreen returns inside tick. The test expects
         * the old screen here, because the switch runs only once tick has ended.
         */
        Screen activeAfterSwitch;
        int presses, releases, lastAction, exits;

        public void update() {
            if (blockUpdate) {
                try {
                    loaded.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        public void tick() {
            if (switchOnTick != null) {
                canvas.switchScreen(switchOnTick);
                switchOnTick = null;
                activeAfterSwitch = active();
            }
        }

        public void paint(Graphics g) {
            g.setColor(0x00FF00);
            g.fillRect(0, 0, 10, 10);
        }

        public void release() {
        }

        public void onExit() {
            exits++;
        }

        public void onKeyPressed(int keyCode) {
            presses++;
            // keyAction is read at press time. For the left soft key the test expects
            // GameCanvas.SOFT_KEY_LEFT.
            lastAction = keyAction;
        }

        public void onKeyReleased(int keyCode) {
            releases++;
        }
    }

    @Test
    public void screensSwitchOverlayAndRemove() {
        startToMenu();
        Probe first = new Probe(), second = new Probe(), overlay = new Probe();
        canvas().addScreen(first);
        canvas().addScreen(second);

        // A switch asked for while another one is loading is dropped.
        first.blockUpdate = true;
        // first's update blocks on the latch, so the switch to second arrives while the canvas is
        // busy. After the latch opens and the canvas is idle, first is still active.
        canvas().switchScreen(first);
        canvas().switchScreen(second);
        first.loaded.countDown();
        idle();
        assertSame(first, active());

        // A switch asked for from a tick waits for the tick to end, then runs.
        first.switchOnTick = second;
        // Polling is needed because the switch asked for from tick happens only after that tick
        // returns.
        waitFor(() -> active() == second, "the deferred switch");
        assertSame(first, first.activeAfterSwitch);

        // The overlay is drawn over the active screen and gets each key too.
        canvas().setSubScreen(new Screen() {
            public void update() {
            }

            public void paint(Graphics g) {
                g.setColor(0xFF00FF);
                g.fillRect(0, 0, 5, 5);
            }

            public void release() {
            }
        });
        // The overlay's 5x5 square covers (2,2), while (7,7) still shows the active Probe's 10x10
        // square. This shows the overlay is painted after the active screen.
        waitFor(() -> pixel(2, 2) == 0xFF00FF && pixel(7, 7) == 0x00FF00, "the overlay on top");
        canvas().clearSubScreen();
        canvas().setSubScreen(overlay);
        // One press delivers exactly one press and one release to the overlay, and the active
        // screen (second) also receives the press.
        press(LEFT_SOFT);
        assertEquals(1, overlay.presses);
        assertEquals(1, overlay.releases);
        assertEquals(GameCanvas.SOFT_KEY_LEFT, overlay.lastAction);
        assertEquals(1, second.presses);
        canvas().clearSubScreen();

        // The active screen cannot be removed; another one can.
        canvas().removeScreen(second);
        assertEquals(0, second.exits);
        canvas().removeScreen(first);
        assertEquals(1, first.exits);
        // A switch to a removed screen is refused and the active screen stays.
        canvas().switchScreen(first);
        idle();
        assertSame(second, active());
        // Returns to the title menu, and toMenu waits until that switch is over.
        canvas().switchScreen(canvas().menuScreen);
        toMenu();

        // sleep waits the time it is given.
        long before = System.currentTimeMillis();
        // The elapsed wall time must be at least the 300 ms asked for.
        canvas().sleep(300);
        assertTrue(System.currentTimeMillis() - before >= 300);
    }
}
