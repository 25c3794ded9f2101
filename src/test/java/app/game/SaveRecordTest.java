package app.game;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Rule: the save record written by the in-game menu holds each field in order. */
public class SaveRecordTest {
    @Test
    public void saveRecordHoldsEachFieldInOrder() throws Exception {
        newGame();
        playTo("/test.scp", 12);
        // The left soft key opens the menu, and two DOWN presses then FIRE pick the save item.
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("judge")));
        assertEquals("/test.scp", in.readUTF());
        assertEquals(-1, in.readInt());
        assertEquals(12, in.readInt());
        assertEquals(0, in.readInt());
        // Seven state registers follow, compared with the live values the interpreter holds.
        for (int i = 0; i < 7; i++) {
            assertEquals(register(i), in.readInt());
        }
        String[] pictures = {"bg.png", "man.png"};
        int[][] sizes = {{128, 116}, {40, 40}};
        // Each picture entry is a UTF name followed by four ints: 0, 0, then its width and height.
        for (int i = 0; i < 2; i++) {
            assertEquals(pictures[i], in.readUTF());
            assertArrayEquals(new int[] {0, 0, sizes[i][0], sizes[i][1]},
                    new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        }
        assertEquals("anim.png", in.readUTF());
        assertArrayEquals(new byte[] {16, 16, 4}, new byte[] {in.readByte(), in.readByte(), in.readByte()});
        assertEquals(0, in.readInt());
        // This int is read and skipped without a check.
        in.readInt();
        assertEquals(3, in.readInt());
        assertArrayEquals(new int[] {1, -1, -1}, new int[] {in.readInt(), in.readInt(), in.readInt()});
        assertEquals(7, in.readInt());
        int[] animation = new int[7];
        for (int i = 0; i < 7; i++) {
            animation[i] = in.readInt();
        }
        assertArrayEquals(new int[] {0, 8, 8, 1, 1, -1, -1}, animation);
        assertEquals(1, in.readInt());
        // Together with the 1 just read, this loop covers 20 ints, of which the last 19 are zero.
        for (int i = 1; i < 20; i++) {
            assertEquals(0, in.readInt());
        }
        assertEquals(1, in.readInt());
        assertEquals(-1, in.readInt());
        // read() returns -1 only at the end of the stream, so the record ends exactly after the
        // last int.
        assertEquals(-1, in.read());
    }
}
