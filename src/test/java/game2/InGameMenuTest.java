package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.game.ScriptExecutor;

/** Job: the left soft key opens the in-game menu: save, load, sound page, return to title. */
public class InGameMenuTest {
    @Test
    public void menuSavesLoadsOpensSoundAndReturnsToTitle() {
        newGame();
        playTo("/test.scp", 5);
        press(LEFT_SOFT);
        assertEquals(ScriptExecutor.SCREEN_MAIN_MENU, scene().screenState);
        // The third item saves, and the scene goes back to running.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(ScriptExecutor.SCREEN_RUNNING, scene().screenState);
        assertNotNull(record("judge"));

        playTo("/test1.scp", 2);
        // %0 is 2 here. The load below brings it back to 1, the value it had when the game was
        // saved.
        assertEquals(2, percent(0));
        press(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> "/test.scp".equals(script()), "the saved script");
        awaitLine();
        assertEquals(5, line());
        assertEquals(1, percent(0));

        press(LEFT_SOFT);
        // The fifth item opens the sound page. The right soft key goes back to the menu, and DOWN
        // then FIRE picks the next item, which returns to the title menu.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(ScriptExecutor.SCREEN_SOUND, scene().screenState);
        press(RIGHT_SOFT);
        assertEquals(ScriptExecutor.SCREEN_MAIN_MENU, scene().screenState);
        press(DOWN);
        press(FIRE);
        toMenu();
    }
}
