/*
 * Watches the splash screen on a running canvas, waiting on pixel colours and reflected fields
 * until each logo and then the menu is shown.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the splash shows logo1, then logo2 (a key skips after 5 frames), then the title menu. */
public class SplashTest {
    @Test
    public void splashShowsBothLogosThenTheMenu() {
        start();
        SplashScreen splash = canvas().splashScreen;
        assertSame(splash, active());
        // Red at (64, 58) marks logo1.
        waitFor(() -> pixel(64, 58) == 0xFF0000, "logo1");
        waitFor(() -> (Byte) get(splash, "logoIndex") == 1, "logo2");
        // The new logo starts its own count, so a key does not skip it at once.
        assertTrue((Integer) get(splash, "frameCount") < 5);
        assertEquals(0x0000FF, pixel(64, 58));
        // Only after five frames does FIRE skip to the menu.
        waitFor(() -> (Integer) get(splash, "frameCount") >= 5, "five frames");
        press(FIRE);
        waitFor(() -> active() == canvas().menuScreen, "the title menu");
    }
}
