package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.ScriptExecutor;

/** Job: "continue" starts a new game without a save, and resumes the saved script and line with one. */
public class ContinueTest {
    @Test
    public void continueStartsNewThenResumesTheSave() {
        startToMenu();
        // RIGHT moves the selection from item 0 to item 1, "continue".
        press(RIGHT);
        press(FIRE);
        toGame();
        awaitLine();
        assertEquals("/test.scp", script());
        assertEquals(5, line());

        playTo("/test.scp", 7);
        // This sequence saves (the third menu item) and then leaves for the title menu, which
        // toMenu waits for.
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        toMenu();

        press(RIGHT);
        press(FIRE);
        toGame();
        awaitLine();
        assertEquals("/test.scp", script());
        assertEquals(7, line());
        assertEquals(ScriptExecutor.OP_O, opcode());
    }
}
