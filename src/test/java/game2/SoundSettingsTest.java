/*
 * Drives the menu through simulated key presses and checks GameUtil.soundVolume, the saved
 * avgSound record and the sound player's pause state after saving, muting and cancelling.
 */
package game2;

import static game2.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.game.GameUtil;

/** Job: the settings page writes the volume to avgSound; back restores it; the menu reads it. */
public class SoundSettingsTest {
    @Test
    public void settingsSaveRestoreAndReloadTheVolume() throws Exception {
        start();
        // A volume saved by an earlier run is read when the menu loads.
        RecordStore store = RecordStore.openRecordStore("avgSound", true);
        store.addRecord(new byte[] {0, 0, 0, 3}, 0, 4);
        store.closeRecordStore();
        MenuScreen menu = toMenu();
        assertEquals(3, GameUtil.soundVolume);

        // Four RIGHT presses reach the item that FIRE opens into STATE_OPTIONS.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(MenuScreen.STATE_OPTIONS, menu.state);
        press(RIGHT);
        assertEquals(9, GameUtil.soundVolume);
        press(FIRE);
        assertEquals(MenuScreen.STATE_MENU, menu.state);
        assertEquals(9, savedVolume());
        assertFalse(canvas().soundPlayer.isPaused());

        // Reopen, drop to 0 with LEFT and save; volume 0 pauses the player.
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertEquals(0, savedVolume());
        assertTrue(canvas().soundPlayer.isPaused());

        press(FIRE);
        press(RIGHT);
        assertEquals(9, GameUtil.soundVolume);
        // RIGHT_SOFT leaves without saving: the live volume goes back to 0 and the record keeps 0.
        press(RIGHT_SOFT);
        assertEquals(MenuScreen.STATE_MENU, menu.state);
        assertEquals(0, GameUtil.soundVolume);
        assertEquals(0, savedVolume());
    }

    /**
     * Reads the record with readInt, the same four-byte form written above.
     */
    private static int savedVolume() throws IOException {
        return new DataInputStream(new ByteArrayInputStream(record("avgSound"))).readInt();
    }
}
