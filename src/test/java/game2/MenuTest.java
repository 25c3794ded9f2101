/*
 * Checks the title menu's selection wrapping through its private selectedItem field. It then draws
 * one arrow triangle into an 8x8 image and reads pixels back to check which ones fillTriangle
 * fills.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job: LEFT and RIGHT cycle the six items of the title menu, wrapping both ways. */
public class MenuTest {
    @Test
    public void leftAndRightCycleTheSixItems() {
        MenuScreen menu = startToMenu();
        // From item 0, LEFT wraps to item 5. Six RIGHTs then step 0 to 5, and a seventh wraps back
        // to 0.
        press(LEFT);
        assertEquals(5, get(menu, "selectedItem"));
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
            assertEquals(i, get(menu, "selectedItem"));
        }
        press(RIGHT);
        assertEquals(0, get(menu, "selectedItem"));

        // The arrows' fillTriangle also fills along a diagonal third edge, from its start.
        Image target = Image.createImage(8, 8);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 8, 8);
        // A white triangle with corners (0,4), (2,0) and (6,4) on black.
        MenuScreen.fillTriangle(g, 0, 4, 2, 0, 6, 4, 0xFFFFFF);
        int[] rgb = new int[64];
        target.getRGB(rgb, 0, 8, 0, 0, 8, 8);
        // rgb is indexed y*8+x. (5,3) lies next to the diagonal edge from (2,0) to (6,4) and is
        // filled, while (6,6) lies below the triangle and stays black.
        assertEquals(0xFFFFFF, rgb[3 * 8 + 5] & 0xFFFFFF);
        assertEquals(0, rgb[6 * 8 + 6] & 0xFFFFFF);
    }
}
