package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: the choice that reaches E shows the end screen, then after 500 ms the credits without the spacer. */
public class GameOverTest {
    @Test
    public void leavingEndsTheGameAndAKeyAfterHalfASecondShowsTheCredits() {
        newGame();
        playTo("/test1.scp", 2);
        press(DOWN);
        answer(FIRE);
        awaitLine();
        assertEquals(15, line());
        answer(FIRE);
        waitFor(() -> canvas().gameScreen.state == GameScreen.STATE_GAME_OVER, "game over");
        press(FIRE);
        assertSame(canvas().gameScreen, active());
        sleep(600);
        press(FIRE);
        waitFor(() -> active() == canvas().creditsScreen, "the credits");
        assertFalse(canvas().creditsScreen.withSpacer);
    }
}
