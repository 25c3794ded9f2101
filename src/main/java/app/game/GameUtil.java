package app.game;

import Engine.GameCanvas;
import Engine.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Utility class for common game operations.
 */
public class GameUtil {

    /** Current sound volume level (0-9). */
    public static int soundVolume = 9;

    /**
     * Fills the entire screen with a solid color.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // The fill covers 240×320, which also covers the smaller screen.
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Loads an image either through the resource loader or from the JAR resources.
     *
     * @param filename the resource name (without leading slash)
     * @param fromTar  if true, load through the resource loader
     * @return the loaded image, or null on failure
     */
    public static Image loadImage(String filename, boolean fromTar) {
        try {
            Image img;
            if (fromTar) {
                img = ImageCache.getImageOrLoad(filename);
            } else {
                // The leading slash makes the name absolute from the JAR root. Any failure returns
                // null, so callers receive a null image.
                img = Image.createImage("/" + filename);
            }
            return img;
        } catch (Exception e) {
            System.out.println("create image " + filename + " error.");
            return null;
        }
    }

    /**
     * Draws a loading progress bar.
     *
     * @param g      graphics context
     * @param loaded number of items loaded
     * @param total  total number of items to load
     */
    public static void drawLoadingBar(Graphics g, int loaded, int total) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

        // The bar spans two thirds of the screen width, centred, just below the middle.
        int barW = GameCanvas.SCREEN_WIDTH * 2 / 3;
        int barH = 8;
        int barX = (GameCanvas.SCREEN_WIDTH - barW) / 2;
        int barY = GameCanvas.SCREEN_HEIGHT / 2 + 6;

        // Border
        g.setColor(255, 255, 255);
        // The border lies 2 px outside the bar. drawRect spans width + 1 pixels, hence barW + 3.
        g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);

        // Fill
        g.setColor(255, 0, 0);
        // Multiplying before dividing keeps integer precision: 3 of 8 loaded on a 160 px bar gives
        // 160 × 3 / 8 = 60 px. total must not be zero.
        int fillW = barW * loaded / total;
        g.fillRect(barX, barY, fillW, barH);

        // Loading text
        g.setColor(255, 255, 255);
        int textX = GameCanvas.SCREEN_WIDTH / 2;
        int textY = barY - 8;
        g.setFont(GameCanvas.font);
        // Anchor 33 is HCENTER | BOTTOM, so the text ends just above the border.
        g.drawString("游戏载入中", textX, textY, 33);
    }

    /**
     * Draws a filled rectangle with a beveled border.
     *
     * @param g      graphics context
     * @param x      left coordinate
     * @param y      top coordinate
     * @param width  rectangle width
     * @param height rectangle height
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(141, 160, 206);
        g.fillRect(x, y, width, height);
        g.setColor(68, 68, 68);
        // Dark outer and inner outlines with a light line between them form the bevel. drawRect
        // spans width + 1 pixels, hence the -1, -3 and -5.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setColor(153, 153, 153);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Draws the sound settings panel at the specified center position.
     *
     * @param g          graphics context
     * @param centerX    center X of the panel
     * @param centerY    center Y of the panel
     */
    public static void drawSoundSetting(Graphics g, int centerX, int centerY) {
        int panelW = GameCanvas.cjkCharWidth * 6 + 14;
        int panelH = GameCanvas.fontHeight * 2 + 12;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - panelH / 2;

        drawPanel(g, panelX, panelY, panelW, panelH);

        int lineY = panelY + 3 * GameCanvas.fontHeight / 2 + 7;

        int sliderStep = (panelW - 6 - 16) / 2;
        g.setColor(68, 68, 68);
        // soundVolume / 9 is integer division: 0 for levels 0–8 and 1 only for 9, so the thumb
        // covers either the left or the right half. For a panel 86 wide, sliderStep = (86 - 22) /
        // 2 = 32.
        int thumbX = panelX + 3 + (soundVolume / 9) * (sliderStep + 8) + 4;
        int thumbY = panelY + panelH - GameCanvas.fontHeight - 6;
        g.fillRect(thumbX, thumbY, sliderStep, GameCanvas.fontHeight + 2);

        // Labels
        g.setColor(255, 255, 255);
        int labelCenterY = panelY + 5;
        int labelLeftX = panelX + 18;
        int labelRightX = panelX + panelW - 18;

        // The title is anchored TOP | HCENTER at centerX. The labels use TOP | LEFT and TOP | RIGHT.
        g.drawString("声音设置", centerX, labelCenterY, 17);
        g.drawString("关", labelLeftX, panelY + GameCanvas.fontHeight + 7, 20);
        g.drawString("开", labelRightX, panelY + GameCanvas.fontHeight + 7, 24);
    }

    /**
     * Loads sound volume setting from RMS "avgSound" record store.
     *
     * @param host the game canvas to apply settings to
     */
    public static void loadSoundSetting(GameCanvas host) {
        // Failures other than a missing store are ignored and leave the player unchanged.
        try {
            // Opening with create = false throws RecordStoreNotFoundException on first run. That
            // path keeps the current soundVolume (default 9) and still applies it to the player.
            RecordStore store = RecordStore.openRecordStore("avgSound", false);
            // Record 1 holds the single int that saveSoundSetting writes.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            soundVolume = dis.readInt();
            System.out.println("soundvol=" + soundVolume);

            // Zero or less mutes, but the volume is still applied, scaled by 10.
            if (soundVolume <= 0) {
                host.soundPlayer.setPaused(true);
            } else {
                host.soundPlayer.setPaused(false);
            }

            host.soundPlayer.setVolume(soundVolume * 10);
            dis.close();
            bais.close();
        } catch (RecordStoreNotFoundException e) {
            host.soundPlayer.setVolume(soundVolume * 10);
        } catch (Exception e) {
            // Silently ignore load errors
        }
    }

    /**
     * Saves sound volume setting to RMS "avgSound" record store.
     */
    public static void saveSoundSetting() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(soundVolume);
            byte[] data = baos.toByteArray();

            RecordStore store = RecordStore.openRecordStore("avgSound", true);
            // A new store has no records, and its first added record gets id 1. Later saves
            // overwrite that record, and loadSoundSetting reads it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            data = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("CScriptExecutor::saveGame() error.");
            e.printStackTrace();
        }
    }
}
