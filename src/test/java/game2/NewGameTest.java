/*
 * Starts a new game and answers FIRE on every line that waits until play stops. It records each
 * script the first time it appears and checks they match GameScreen.SCRIPTS in order. It then
 * checks the end state and that the credits open with withSpacer set.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job: a new game runs the five scripts in order to the end screen, then the credits. */
public class NewGameTest {
    @Test
    public void newGameRunsTheScriptsInOrderToTheCreditsWithTheSpacer() {
        newGame();
        List<String> seen = new ArrayList<>();
        // playing() is checked again after each wait, because the last answer can end the game.
        while (playing()) {
            awaitLine();
            if (playing() && !seen.contains(script())) {
                seen.add(script());
            }
            if (playing()) {
                answer(FIRE);
            }
        }
        // seen holds each script once, in the order it first ran.
        assertEquals(Arrays.asList(GameScreen.SCRIPTS), seen);
        assertEquals(GameScreen.STATE_END, canvas().gameScreen.state);
        press(FIRE);
        waitFor(() -> active() == canvas().creditsScreen, "the credits");
        assertTrue(canvas().creditsScreen.withSpacer);
    }
}
