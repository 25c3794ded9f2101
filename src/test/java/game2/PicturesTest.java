/*
 * Plays /test.scp to fixed lines and compares screen pixels with known colours, so each stop shows
 * what the script has drawn or cleared by then.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: a background, a slid-in picture and an animation appear at their places; R1 and R clear them. */
public class PicturesTest {
    private static final int BACKGROUND = 0x4060A0, MAN = 0xC00000, ANIMATION = 0xFFFF00, DARK = 0x202020;

    @Test
    public void picturesAndAnimationsAppearAndAreCleared() {
        newGame();
        playTo("/test.scp", 12);
        // bottomY is read reflectively; a 40-pixel-tall picture resting on it covers rows
        // bottom-40 to bottom-1.
        int bottom = (Integer) get(scene(), "bottomY");
        assertEquals(BACKGROUND, pixel(100, 10));
        // The slid-in picture (40x40) rests centred on the talk box.
        assertEquals(MAN, pixel(45, bottom - 1));
        assertEquals(MAN, pixel(83, bottom - 40));
        // x 43 lies left of the picture, so the background shows there.
        assertEquals(BACKGROUND, pixel(43, bottom - 1));
        // The animation's 16x16 frames at (8, 8).
        assertEquals(ANIMATION, pixel(8, 8));
        assertEquals(ANIMATION, pixel(23, 23));

        playTo("/test.scp", 18);
        // The same picture placed at (4, 4), under the animation.
        assertEquals(MAN, pixel(4, 30));
        assertEquals(MAN, pixel(43, 43));
        assertEquals(ANIMATION, pixel(8, 8));

        playTo("/test.scp", 21);
        assertEquals(DARK, pixel(100, 10));
        assertEquals(DARK, pixel(30, 30));
        assertEquals(ANIMATION, pixel(8, 8));

        playTo("/test.scp", 23);
        assertEquals(DARK, pixel(8, 8));
    }
}
