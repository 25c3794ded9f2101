package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import Engine.GameCanvas;
import app.game.ScriptExecutor;

/** Job: AS, L, M and MO put the player's choice in S3, S2, S0 and S4. */
public class ChoicesTest {
    @Test
    public void choicesSetTheirRegisters() {
        newGame();
        playTo("/test1.scp", 2);
        answer(RIGHT_SOFT);
        awaitLine();
        assertEquals(-1, register(3));
        assertEquals(11, line());
        answer(FIRE);
        awaitLine();
        assertEquals(2, line());
        answer(FIRE);

        awaitLine();
        assertEquals(0, register(3));
        assertEquals(ScriptExecutor.OP_L, opcode());
        // L offers four options, laid out wider than four CJK characters.
        assertEquals(4, ((String[]) get(scene(), "optionTexts")).length);
        assertTrue((Integer) get(scene(), "optionWidth") > 4 * GameCanvas.cjkCharWidth);
        // After three DOWN moves the first option shown is index 1, and FIRE then leaves 4 in S2.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        assertEquals(1, get(scene(), "firstOption"));
        answer(FIRE);

        awaitLine();
        assertEquals(4, register(2));
        assertEquals(ScriptExecutor.OP_M, opcode());
        // On M, one LEFT then FIRE leaves 3 in S0.
        press(LEFT);
        answer(FIRE);
        awaitLine();
        assertEquals(3, register(0));

        assertEquals(ScriptExecutor.OP_MO, opcode());
        hold(RIGHT, 400);
        answer(FIRE);
        awaitLine();
        assertEquals(13, line());
        assertEquals(2, register(4));
        answer(FIRE);
        answer(RIGHT_SOFT);
        awaitLine();
        assertEquals(13, line());
        assertEquals(-1, register(4));
        answer(FIRE);
        answer(FIRE);
        awaitLine();
        assertEquals(0, register(4));
        assertEquals(9, line());
    }
}
