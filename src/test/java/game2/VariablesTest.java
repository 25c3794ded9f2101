package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.ScriptExecutor;

/** Job: IF branches on &&, || and ! and on K input; CA returns by PE and RE; G jumps. */
public class VariablesTest {
    @Test
    public void conditionsCallsAndJumps() {
        newGame();
        playTo("/test2.scp", 17);
        assertEquals(ScriptExecutor.OP_K, opcode());
        // CA 0 adds 1 to I0 and returns by PE; CA 1 adds 2 to %1 and returns by RE.
        assertEquals(2, intVariable(0));
        assertEquals(2, percent(1));
        assertEquals(2, percent(2));
        assertFalse(((boolean[]) get(scene(), "boolVariables"))[1]);
        // && and || with ! held, B1=1 did not, and G jumped over its line: 5 + 10 + 100.
        assertEquals(115, intVariable(1));

        answer(LEFT);
        awaitLine();
        assertEquals(17, line());
        assertEquals(1, percent(4));
        assertEquals(0, percent(3));
        assertEquals(2, register(6));
        // FIRE instead moves on to a T command, setting %3 to 1 and raising register 6 to 8.
        answer(FIRE);
        awaitLine();
        assertEquals(ScriptExecutor.OP_T, opcode());
        assertEquals(1, percent(3));
        assertEquals(1, percent(4));
        assertEquals(8, register(6));
    }
}
