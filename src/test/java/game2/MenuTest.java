package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: LEFT and RIGHT cycle the six items of the title menu, wrapping both ways. */
public class MenuTest {
    @Test
    public void leftAndRightCycleTheSixItems() {
        MenuScreen menu = startToMenu();
        press(LEFT);
        assertEquals(5, get(menu, "selectedItem"));
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
            assertEquals(i, get(menu, "selectedItem"));
        }
        press(RIGHT);
        assertEquals(0, get(menu, "selectedItem"));
    }
}
