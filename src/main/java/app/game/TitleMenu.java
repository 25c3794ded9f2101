/*
 * Each call to update loads the images, resets the frame offsets and reads the stored volume. tick
 * then moves the intro forward through phase, timer, ticks and toggleCount. paint draws the
 * current state and ends the intro once phase reaches 4. Every drawn frame is an x offset into a
 * horizontal sprite strip. Volume lives in GameUtil.soundVolume, which this screen shares with
 * GameUtil's load and save methods and passes to the canvas sound player as volume × 10.
 */
package app.game;

import Engine.Midlet;
import Engine.ImageCache;
import Engine.Screen;
import Engine.Sprite;
import Engine.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Title screen. It plays an intro animation once, then shows a six-item main menu (state 4) and a
 * sound on/off page (state 5). Images are loaded in update and dropped in release.
 */
public class TitleMenu extends Screen {

    private final int initialState;
    /** Intro animation state. */
    private static final int STATE_FADE_FROM_BLACK = 0;
    /** Main menu state. */
    public static final int STATE_MENU = 4;
    /** Sound settings state. */
    public static final int STATE_OPTIONS = 5;

    /**
     * True while the sound page has no snapshot yet; the first key press there copies the volume
     * into savedVolume and clears it, and leaving the page sets it again.
     */
    boolean needSnapshot;
    private boolean glareVisible;
    private boolean flashVisible;
    private boolean slideDone;
    /**
     * Delay counter shared by the intro stages: stage 1 waits until it reaches 2, stage 2 until
     * 12, and stage 3 moves on when it held 18 before its increment.
     */
    private int timer;
    /**
     * These four are source x offsets into the sprite strips: title 0 frames are 195 px wide,
     * title 1 frames 112, flash frames 240 and glare frames 74.
     */
    private int title0FrameX;
    private int title1FrameX;
    private int flashX;
    private int glareFrameX;
    /** [title image][x, y] target positions */
    private int[][] targetPos;
    /** [title image][x, y] current positions */
    private int[][] curPos;
    int option;
    /**
     * Volume put back when the sound page is cancelled.
     */
    public int savedVolume;
    private Image backImage;
    private Image glareImage;
    /**
     * Indexes 0 and 1 hold menu2 and menu3, drawn on the sound page; 2 and 3 hold menu4 and menu5,
     * the main menu frame and its strip of 13 px item labels.
     */
    Image[] menuImages;
    private Image[] titleImages;
    private Image flashImage;
    /** Frame counter for slide-in logic. */
    private int ticks;
    /** Currently highlighted menu item index (0-5). */
    private int menuIndex;
    /** Animation phase (0-5). */
    private int phase;
    /** Current state (STATE_FADE_FROM_BLACK, STATE_MENU, STATE_OPTIONS). */
    private int state;
    int cursor;
    /**
     * Parity counter that lets title 0 and the glare advance a frame only on every other tick;
     * both stages increment this same counter.
     */
    private int toggleCount;

    public TitleMenu() {
        this.initialState = 0;
        this.option = 0;
        this.cursor = 0;
        this.savedVolume = 0;
        this.needSnapshot = true;
        this.state = STATE_FADE_FROM_BLACK;
        this.titleImages = new Image[2];
        // Both titles start off screen to the left and slide right 40 px a tick toward x 19 and
        // 89; only the x values change, and drawing uses fixed y values of 188 and 252.
        this.curPos = new int[][]{{-210, 188}, {-115, 252}};
        this.targetPos = new int[][]{{19, 188}, {89, 252}};
        this.timer = 0;
        this.toggleCount = 0;
        this.flashVisible = false;
        this.glareVisible = false;
        this.slideDone = false;
        this.phase = 0;
        this.menuIndex = 0;
        this.menuImages = new Image[4];
    }

    /**
     * Loads each image from JAR resources, resets the frame offsets and the menu cursor, then
     * reads the saved volume; an exception is printed and the remaining steps are skipped.
     */
    public void update() {
        try {
            this.backImage = GameUtil.loadImage("ani/back.png", false);
            this.flashImage = GameUtil.loadImage("ani/3.png", false);
            this.glareImage = GameUtil.loadImage("ani/glare.png", false);
            for (int i = 0; i < 2; i++) {
                this.titleImages[i] = GameUtil.loadImage("ani/t" + i + ".png", false);
            }
            for (int i = 0; i < 4; i++) {
                this.menuImages[i] = GameUtil.loadImage("menu" + (i + 2) + ".png", false);
            }
            this.glareFrameX = 0;
            this.flashX = 0;
            this.title1FrameX = 0;
            this.title0FrameX = 0;
            // When the intro has already finished, the frames jump to their final offsets so the
            // menu background shows the finished title, and music restarts.
            if (this.state == STATE_MENU) {
                this.canvas.soundPlayer.play(0, -1);
                this.title0FrameX = 585;
                this.title1FrameX = 112;
                this.flashX = 480;
                this.glareFrameX = 148;
                this.glareVisible = false;
            }
            this.menuIndex = 0;
            this.ticks = 0;
            GameUtil.loadSoundSetting(this.canvas);
        } catch (Exception e) {
            System.out.println("menu:" + e);
        }
    }

    /**
     * Updates animation state each frame.
     * Handles slide-in animations for title elements and menu transitions.
     */
    public void tick() {
        // Stage blocks run from the highest phase down, so a phase raised by a lower block is seen
        // by the higher block only on the next tick. Stage 0 slides title 0 in; stage 1 slides
        // title 1 in; stage 2 runs the flash, two more title 0 frames and the glare; stage 3
        // waits; stage 4 is finished by paint.
        switch (this.state) {
            case STATE_FADE_FROM_BLACK:
                this.ticks++;
                // Stage 3: timer goes on from 12, so the post-increment check passes on the tick
                // when it held 18, seven ticks later, and phase becomes 4.
                if (this.phase >= 3) {
                    if (this.timer++ >= 18 && this.phase == 3) {
                        this.phase++;
                    }
                }
                if (this.phase >= 2) {
                    // The flash plays two steps, 0 → 240 → 480, one per tick, then timer counts on
                    // from 2 to 12 before title 0 moves again.
                    if (this.flashX < 480) {
                        this.flashX += 240;
                    } else if (this.timer < 12) {
                        this.timer++;
                    } else if (this.title0FrameX < 975 && !this.slideDone) {
                        // Title 0 goes 585 → 780 → 975; on reaching 975 it is set back to 585 and
                        // slideDone shuts this branch, so frame 780 shows for a single tick.
                        this.title0FrameX += 195;
                        if (!this.slideDone && this.title0FrameX == 975) {
                            this.title0FrameX = 585;
                            this.slideDone = true;
                        }
                    } else {
                        this.glareVisible = true;
                        // Glare frames go 0 → 74 → 148 → 222 on even toggleCount values; once past
                        // 148 phase moves from 2 to 3.
                        if (this.glareFrameX <= 148) {
                            if (this.toggleCount++ % 2 == 0) {
                                this.glareFrameX += 74;
                            }
                            if (this.glareFrameX > 148) {
                                this.glareVisible = false;
                                if (this.phase == 2) {
                                    this.phase++;
                                }
                            }
                        }
                    }
                }
                if (this.phase >= 1) {
                    // Title 1 x goes -115, -75, -35, 5, 45, 85, 125 and is clamped to 89; then one
                    // frame step to 112 and two timer ticks come before the flash is shown and
                    // phase 2 begins.
                    if (this.curPos[1][0] < this.targetPos[1][0]) {
                        this.curPos[1][0] += 40;
                    } else {
                        this.curPos[1][0] = this.targetPos[1][0];
                        if (this.title1FrameX < 112) {
                            this.title1FrameX += 112;
                        } else if (this.timer < 2) {
                            this.timer++;
                        } else {
                            this.flashVisible = true;
                            if (this.phase == 1) {
                                this.phase++;
                            }
                        }
                    }
                }
                // Title 0 waits ten ticks, then x goes -210 → 30 in six 40 px steps and is clamped
                // to 19; the returns in this block end the tick, which is fine because this block
                // runs last.
                if (this.ticks > 10) {
                    if (this.curPos[0][0] < this.targetPos[0][0]) {
                        this.curPos[0][0] += 40;
                        return;
                    }
                    this.curPos[0][0] = this.targetPos[0][0];
                    // Frames 195, 390 and 585 come on alternate ticks; at 585 phase moves from 0
                    // to 1.
                    if (this.title0FrameX < 585) {
                        if (this.toggleCount++ % 2 == 0) {
                            this.title0FrameX += 195;
                            return;
                        }
                        return;
                    }
                    if (this.phase == 0) {
                        this.phase++;
                        return;
                    }
                    return;
                }
                return;
            // The menu and options states have no per-tick work.
            case STATE_MENU:
            default:
                return;
        }
    }

    /**
     * Only the references are dropped; the arrays stay so update can refill them.
     */
    public void release() {
        this.backImage = null;
        this.glareImage = null;
        this.flashImage = null;
        for (int i = 0; i < 2; i++) {
            this.titleImages[i] = null;
        }
        for (int i2 = 0; i2 < 4; i2++) {
            this.menuImages[i2] = null;
        }
        ImageCache.clear();
    }

    public void drawBackground(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (this.backImage == null) {
                System.out.println("drawback1:back null");
            }
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(this.backImage, 0, 0, 20);
            // Each title is cut from its strip at its current frame offset: 195 × 44 for title 0
            // and 112 × 19 for title 1.
            Sprite.drawClippedImage(graphics, this.titleImages[0], this.curPos[0][0], 188, this.title0FrameX, 0, 195, 44);
            Sprite.drawClippedImage(graphics, this.titleImages[1], this.curPos[1][0], 252, this.title1FrameX, 0, 112, 19);
            if (this.flashVisible) {
                // The flash covers the whole 240 × 320 screen, one strip frame per 240 px of
                // flashX.
                Sprite.drawClippedImage(graphics, this.flashImage, 0, 0, this.flashX, 0, 240, 320);
            }
            if (this.glareVisible) {
                Sprite.drawClippedImage(graphics, this.glareImage, 142, 158, this.glareFrameX, 0, 74, 63);
            }
        } catch (Exception e) {
            System.out.println("drawBack:" + e);
        }
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // menu4 is centred horizontally with its bottom 5 px above the screen edge; the 49 × 13
        // label for menuIndex is cut from menu5 at y = menuIndex × 13, so index 2 starts at y 26.
        int menuX = (240 - this.menuImages[2].getWidth()) / 2;
        int menuY = (320 - this.menuImages[2].getHeight()) - 5;
        graphics.drawImage(this.menuImages[2], menuX, menuY, 20);
        Sprite.drawClippedImage(graphics, this.menuImages[3], menuX + 20, menuY + 4, 0, this.menuIndex * 13, 49, 13);
        int arrowY = menuY + (this.menuImages[2].getHeight() / 2);
        int menuRight = menuX + this.menuImages[2].getWidth();
        // White (0xFFFFFF) arrows point outward 5 px from each side of the frame, centred on its
        // height, with 8 px tall bases one pixel off the frame.
        drawTriangle(graphics, menuX - 5, arrowY, menuX - 1, arrowY - 4, menuX - 1, arrowY + 4, 16777215);
        drawTriangle(graphics, menuRight + 5, arrowY, menuRight + 1, arrowY - 4, menuRight + 1, arrowY + 4, 16777215);
    }

    private void drawSoundMenu(Graphics graphics) {
        int x = 72;
        int y = 231;
        graphics.drawImage(this.menuImages[0], x, y, 20);
        // The marker moves 4 px per volume level from x 98: volume 0 gives 98 and 9 gives 134, and
        // the keys on this page set only 0 or 9.
        graphics.drawImage(this.menuImages[1], x + 26 + (GameUtil.soundVolume * 4), y + 34, 20);
    }

    public static void drawTriangle(Graphics graphics, int x0, int y0, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    public void onHide() {
        if (this.canvas.soundPlayer != null) {
            this.canvas.soundPlayer.stop();
        }
    }

    public void onKeyPressed(int keyCode) {
        // On both pages -22 and FIRE confirm and LEFT and RIGHT change the choice; -21 cancels on
        // the sound page.
        int action = getKeyAction(keyCode);
        if (this.state == STATE_MENU) {
            switch (action) {
                case -22:
                case KEY_FIRE:
                    runMenuAction(this.menuIndex);
                    return;
                case KEY_LEFT:
                    // Adding 5 instead of subtracting 1 keeps the index non-negative, so 0 wraps
                    // to 5 rather than -1.
                    this.menuIndex = (this.menuIndex + 5) % 6;
                    return;
                case KEY_RIGHT:
                    this.menuIndex = (this.menuIndex + 1) % 6;
                    return;
                default:
                    return;
            }
        } else if (this.state == STATE_OPTIONS) {
            // The snapshot is taken on the first key after entering the page and before that key
            // is handled, so cancel restores the volume the page opened with.
            if (this.needSnapshot) {
                this.savedVolume = GameUtil.soundVolume;
                this.needSnapshot = false;
            }
            switch (action) {
                case -22:
                case KEY_FIRE:
                    GameUtil.saveSoundSetting();
                    this.needSnapshot = true;
                    this.state = STATE_MENU;
                    // Confirming with volume 0 pauses the player; any other volume unpauses it and
                    // restarts track 0.
                    if (GameUtil.soundVolume == 0) {
                        this.canvas.soundPlayer.setPaused(true);
                        return;
                    } else {
                        this.canvas.soundPlayer.setPaused(false);
                        this.canvas.soundPlayer.play(0, -1);
                        return;
                    }
                case -21:
                    // Cancel restores the snapshot without saving and leaves the paused state as
                    // it was.
                    GameUtil.soundVolume = this.savedVolume;
                    this.canvas.soundPlayer.setVolume(GameUtil.soundVolume * 10);
                    this.needSnapshot = true;
                    this.state = STATE_MENU;
                    return;
                case KEY_LEFT:
                    // LEFT and RIGHT do not step: they jump straight to 0 or 9, sent to the player
                    // as volume 0 or 90.
                    if (GameUtil.soundVolume > 0) {
                        GameUtil.soundVolume = 0;
                        this.canvas.soundPlayer.setVolume(GameUtil.soundVolume * 10);
                        return;
                    }
                    return;
                case KEY_RIGHT:
                    if (GameUtil.soundVolume < 9) {
                        GameUtil.soundVolume = 9;
                        this.canvas.soundPlayer.setVolume(GameUtil.soundVolume * 10);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }

    /** Executes the selected menu item. */
    private void runMenuAction(int index) {
        switch (index) {
            case 0:
                // Item 0 starts with retry false; the screen switch comes before the music stops.
                this.canvas.gameScreen.retry = false;
                this.canvas.switchScreen(this.canvas.gameScreen);
                this.canvas.soundPlayer.stop();
                return;
            case 1:
                this.canvas.gameScreen.retry = true;
                try {
                    // retry stays true only when the "judge" record store already exists. Opening
                    // with create = false throws RecordStoreNotFoundException otherwise.
                    RecordStore.openRecordStore("judge", false).closeRecordStore();
                } catch (RecordStoreNotFoundException e) {
                    this.canvas.gameScreen.retry = false;
                } catch (Exception e2) {
                    System.out.println("CMenuUI::mainMenuPressed error.");
                    e2.printStackTrace();
                    this.canvas.gameScreen.retry = false;
                }
                this.canvas.switchScreen(this.canvas.gameScreen);
                this.canvas.soundPlayer.stop();
                return;
            case 2:
                // Items 2 and 3 open the same help form with the flag true or false, and it
                // replaces this canvas on the display.
                HelpForm helpForm = new HelpForm(this.canvas, true);
                Display.getDisplay(Midlet.instance).setCurrent(helpForm);
                return;
            case 3:
                HelpForm helpForm2 = new HelpForm(this.canvas, false);
                Display.getDisplay(Midlet.instance).setCurrent(helpForm2);
                return;
            case 4:
                // Only the state changes; the next paint draws the sound page.
                this.state = STATE_OPTIONS;
                return;
            case 5:
                Midlet.instance.quit();
                return;
            default:
                return;
        }
    }

    public void paint(Graphics graphics) {
        // Each state clears the screen to black and redraws the full background before its own
        // layer.
        GameUtil.fillScreen(graphics, 0);
        graphics.setFont(GameCanvas.font);
        switch (this.state) {
            case STATE_FADE_FROM_BLACK:
                drawBackground(graphics);
                // The move from intro to menu happens in paint. tick raises phase to 4, and the
                // next paint goes through 5 to the menu state and starts music in the same call.
                if (this.phase == 4) {
                    this.phase++;
                    this.ticks = 0;
                }
                if (this.phase == 5) {
                    this.state = STATE_MENU;
                    this.canvas.soundPlayer.play(0, -1);
                    return;
                }
                return;
            case STATE_MENU:
                drawBackground(graphics);
                drawMainMenu(graphics);
                return;
            case STATE_OPTIONS:
                drawBackground(graphics);
                drawSoundMenu(graphics);
                return;
            default:
                return;
        }
    }

    public void onShow() {
        // Restarts track 0 with the same arguments used after the intro each time the screen is
        // shown, if a player exists.
        if (this.canvas.soundPlayer != null) {
            this.canvas.soundPlayer.play(0, -1);
        }
    }
}
