package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import app.game.ScriptExecutor;

/** Job: PU/PO change a list, '0' opens the list browser while text waits, S browses a list. */
public class ItemsTest {
    @Test
    public void listsBrowserAndChoiceBrowsing() {
        newGame();
        playTo("/test3.scp", 6);
        Vector<?>[] lists = (Vector<?>[]) get(scene(), "choiceLists");
        // The lists hold the entry indices that PU and PO left behind.
        assertEquals("[0, 2]", lists[0].toString());
        assertEquals("[1]", lists[1].toString());

        // '0' opens the browser on the first entry, and RIGHT moves to the next. '0' pressed again
        // inside the browser shows another title, and the right soft key closes the browser.
        press(ZERO);
        assertEquals(ScriptExecutor.SCREEN_LIST, scene().screenState);
        assertEquals("钥匙", get(scene(), "previewTitle"));
        press(RIGHT);
        assertEquals("信", get(scene(), "previewTitle"));
        press(ZERO);
        assertEquals("地图", get(scene(), "previewTitle"));
        press(RIGHT_SOFT);
        assertEquals(ScriptExecutor.SCREEN_RUNNING, scene().screenState);

        answer(FIRE);
        awaitLine();
        assertEquals(ScriptExecutor.OP_S, opcode());
        assertEquals("钥匙", get(scene(), "previewTitle"));
        press(RIGHT);
        assertEquals("信", get(scene(), "previewTitle"));
        answer(FIRE);
        awaitLine();
        assertEquals(2, register(1));
        assertEquals(8, line());
    }
}
