/*
 * Reads two UTF strings from /help.bin on the classpath to use as expected text. It opens menu
 * item 2 and then item 3, checks the first StringItem of each HelpForm, and returns with the right
 * soft key each time.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job: items 2 and 3 show the key help and the About text of help.bin; Back returns. */
public class HelpTest {
    @Test
    public void helpAndAboutShowTheirTextsAndBackReturnsToTheCanvas() throws Exception {
        DataInputStream help = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
        String title = help.readUTF();
        String body = help.readUTF();
        startToMenu();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor(() -> current() instanceof HelpForm, "the help form");
        // The key help starts with help.bin's title and also contains the line for the left soft
        // key.
        String keys = ((StringItem) ((HelpForm) current()).get(0)).getText();
        assertTrue(keys.startsWith(title + "\n操作说明"));
        assertTrue(keys.contains("左软键：\n菜单/确定"));
        press(RIGHT_SOFT);
        waitFor(() -> current() == canvas(), "the canvas");
        // The selection stays on item 2 after returning, so one more RIGHT reaches item 3.
        press(RIGHT);
        press(FIRE);
        waitFor(() -> current() instanceof HelpForm, "the about form");
        assertEquals(body, ((StringItem) ((HelpForm) current()).get(0)).getText());
        press(RIGHT_SOFT);
        waitFor(() -> current() == canvas(), "the canvas");
    }
}
