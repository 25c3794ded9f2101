/*
 * Shows a sequence of logo images, each centered on a white screen, then switches to the menu
 * screen. update loads the images and resets the index. tick advances a frame counter at most once
 * every ANIM_STEP milliseconds and moves to the next logo every 20 frames. A key press skips ahead
 * once 5 frames of the current logo have passed. Past the last logo, finished is set and the next
 * tick switches screens.
 */
package app.game;

import Engine.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WelcomeScreen extends Screen {
    public static final short ANIM_STEP = 10;
    private static final String[] LOGO_FILES = {"logo1.png", "logo2.png"};

    private byte logoIndex;
    private Image[] logoImages;
    private int frameCount = 0;
    boolean finished = false;
    protected long lastTickTime;

    static final int[] CORNER_X = {0, 240, 240, 0};
    static final int[] CORNER_Y = {0, 0, 320, 320};

    public void update() {
        try {
            this.lastTickTime = 0L;
            this.logoIndex = 0;
            this.logoImages = new Image[LOGO_FILES.length];
            for (int i = 0; i < LOGO_FILES.length; i++) {
                // One try covers the whole loop, so a failed load stops it and leaves the later
                // entries null.
                this.logoImages[i] = GameUtil.loadImage(LOGO_FILES[i], false);
            }
            this.finished = false;
        } catch (Exception e) {
            System.out.println(e.toString() + "in create of CWelcome");
        }
    }

    public void tick() {
        // The switch to the menu screen happens on the tick after finished is set, before
        // the time gate.
        if (this.finished) {
            this.canvas.switchScreen(this.canvas.menuScreen);
        }
        // With ANIM_STEP at 10, the 20 counted frames keep each logo up for at least 200 ms.
        if (System.currentTimeMillis() - this.lastTickTime < ANIM_STEP) {
            return;
        }
        this.lastTickTime = System.currentTimeMillis();
        this.frameCount++;
        // Advance to the next logo every 20 ticks
        if (this.frameCount % 20 == 0) {
            this.logoIndex++;
            this.frameCount = 0;
            if (this.logoIndex >= LOGO_FILES.length) {
                this.finished = true;
            }
        }
    }

    public void release() {
        this.logoImages = null;
        System.gc();
    }

    public void onKeyPressed(int keyCode) {
        // A press skips the current logo only after 5 counted frames, at least 50 ms, have passed
        // on it.
        if (this.frameCount < 5) {
            return;
        }
        this.logoIndex++;
        this.frameCount = 0;
        if (this.logoIndex >= LOGO_FILES.length) {
            this.finished = true;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);
        if (this.logoIndex < LOGO_FILES.length) {
            // Anchor 3 is HCENTER|VCENTER, centering the logo at (120,160); the index check skips
            // drawing while the switch to the menu is pending.
            g.drawImage(this.logoImages[this.logoIndex], 120, 160, 3);
        }
    }
}
