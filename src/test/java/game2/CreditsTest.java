/*
 * Reaches game over by way of the DOWN choice in /test1.scp. It waits past the 500 ms delay and
 * opens the credits, then checks the line layout through private fields. Finally it shows that
 * confirm during the scroll does nothing, and confirm on the closing page returns to the title
 * menu.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import Engine.GameCanvas;

/** Job: the credits scroll to the closing page; only then does confirm return to the title menu. */
public class CreditsTest {
    @Test
    public void creditsScrollThenConfirmReturnsToTheMenu() {
        newGame();
        playTo("/test1.scp", 2);
        press(DOWN);
        answer(FIRE);
        answer(FIRE);
        waitFor(() -> canvas().gameScreen.state == GameScreen.STATE_GAME_OVER, "game over");
        // A key pressed before 500 ms have passed is ignored, so the test waits 600 ms first.
        sleep(600);
        press(FIRE);
        CreditsScreen credits = canvas().creditsScreen;
        waitFor(() -> active() == credits && (Byte) get(credits, "phase") == 2, "the scrolling text");

        // Layout: the lines cover the text in order, each within the margins.
        String text = (String) get(credits, "text");
        int[] starts = (int[]) get(credits, "lineStarts");
        int[] lengths = (int[]) get(credits, "lineLengths");
        int count = (Integer) get(credits, "lineCount");
        assertTrue(count > 1);
        // end is the running sum of line lengths. Each line must start where the previous one
        // ended, and the total must equal the text length, so the lines cover the text with no gap
        // or overlap.
        int end = 0;
        for (int i = 0; i < count; i++) {
            assertEquals(end, starts[i]);
            end += lengths[i];
            // 128 is the width of the text area, minus a margin on each side.
            assertTrue(GameCanvas.font.substringWidth(text, starts[i], lengths[i]) <= 128 - 2 * CreditsScreen.MARGIN_X);
        }
        assertEquals(text.length(), end);

        press(FIRE);
        // FIRE during the scroll leaves the credits active.
        assertSame(credits, active());
        waitFor(() -> (Byte) get(credits, "phase") == 3, "the closing page");
        press(FIRE);
        toMenu();
    }
}
