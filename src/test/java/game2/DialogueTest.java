/*
 * Plays the opening T line and checks its reveal, that it waits for FIRE, and that it pages when
 * the text does not fit. It then reaches an O line and checks the data row it previews. All checks
 * go through the interpreter's private fields.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.ScriptExecutor;

/** Job: T reveals its text, waits for FIRE and pages past three lines; O shows a data row. */
public class DialogueTest {
    @Test
    public void textRevealsWaitsPagesAndPreviewShowsARow() {
        newGame();
        // frameCounter > 1 catches the text while it is still being revealed.
        waitFor(() -> opcode() == ScriptExecutor.OP_T && (Integer) get(scene(), "frameCounter") > 1,
                "the first message");
        assertEquals("旁白", get(scene(), "speakerName"));
        assertTrue((Integer) get(scene(), "visibleChars") < 8);
        awaitLine();
        assertEquals(8, get(scene(), "visibleChars"));
        int line = line();
        // The line does not advance on its own within 300 ms; it waits for FIRE.
        sleep(300);
        assertEquals(line, line());

        answer(FIRE);
        awaitLine();
        // hasMoreText is true, so the next FIRE pages the text instead of moving to the next line.
        assertTrue((Boolean) get(scene(), "hasMoreText"));
        answer(FIRE);
        awaitLine();
        assertEquals("你站了起来。", get(scene(), "dialogueText"));
        assertEquals(line + 1, line());

        answer(FIRE);
        awaitLine();
        assertEquals(ScriptExecutor.OP_O, opcode());
        assertEquals("钥匙", get(scene(), "previewTitle"));
        assertEquals("一把小铜钥匙。", get(scene(), "previewText"));
        assertNotNull(get(scene(), "portraitImage"));
        answer(FIRE);
        // FIRE on O clears the preview and runs on past line+2.
        assertNull(get(scene(), "previewTitle"));
        assertTrue(line() > line + 2);
    }
}
