/*
 * From the title menu, LEFT wraps the selection to item 5 and FIRE chooses it. The test passes
 * once Midlet.instance becomes null.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import Engine.Midlet;

/** Job: item 5 of the title menu destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitItemDestroysTheMidlet() {
        startToMenu();
        press(LEFT);
        press(FIRE);
        waitFor(() -> Midlet.instance == null, "the MIDlet to quit");
    }
}
