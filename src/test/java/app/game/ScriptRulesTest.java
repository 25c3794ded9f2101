/*
 * Runs /rules.scp in a standalone ScriptExecutor sized 128x116. It waits for loading to finish,
 * checks which lines were kept, then ticks until the script hands over to the next one. The script
 * stores the outcome of each condition and operand in percentVariables, which the test reads back.
 */
package app.game;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Rules of the script interpreter: header, length prefix, IF and evalInt. */
public class ScriptRulesTest {
    @Test
    public void headerPrefixConditionsAndOperands() {
        start();
        ScriptExecutor scene = new ScriptExecutor(canvas(), 128, 116);
        // resetState is called before loading so the interpreter starts with cleared state.
        scene.resetState();
        scene.loadScriptAsync("/rules.scp");
        waitFor(() -> scene.screenState == ScriptExecutor.SCREEN_RUNNING, "the script");
        // Header lines, the comment among them, are gone; the line past the prefix is never read.
        Vector<?> lines = (Vector<?>) get(scene, "scriptLines");
        // 24 lines are kept, and each kept line still ends in '\r'.
        assertEquals(24, lines.size());
        assertEquals("START\r", lines.elementAt(0));
        assertEquals("END\r", lines.lastElement());
        // At most 200 ticks, so a script that never moves on fails the next assertion instead of
        // hanging.
        for (int i = 0; i < 200 && scene.screenState == ScriptExecutor.SCREEN_RUNNING; i++) {
            scene.tick();
        }
        assertEquals(ScriptExecutor.SCREEN_NEXT_SCRIPT, scene.screenState);
        int[] percent = (int[]) get(scene, "percentVariables");
        // && binds tighter than ||, ! tighter than both; brackets group; unbalanced is false;
        // two bools compare with = only; a bool and a value never match.
        assertArrayEquals(new int[] {1, 1, 0, 0, 1, 0, 1, 0}, java.util.Arrays.copyOf(percent, 8));
        // evalInt: I, K (soft keys -6 and -7), % and literals; anything else is 0.
        assertArrayEquals(new int[] {3, -6, -7, 3, 0, -4}, java.util.Arrays.copyOfRange(percent, 8, 14));
        assertEquals(0, percent[19]);
    }
}
