/*
 * Base for screens hosted by GameCanvas. addScreen sets screenId and canvas. update runs on its
 * own thread when the canvas switches to the screen, or inline when it becomes the overlay. tick
 * runs on every timer tick, paint on each repaint, and the key and show/hide hooks on the matching
 * canvas events.
 */
package Engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Direction and fire values are Canvas game actions, compared against keyAction; the number,
     * star and pound values are raw key codes, compared against the keyCode passed to the hooks.
     */
    public static final short KEY_DOWN = Canvas.DOWN;
    public static final short KEY_FIRE = Canvas.FIRE;

    public static final short KEY_0 = Canvas.KEY_NUM0;
    public static final short KEY_1 = Canvas.KEY_NUM1;
    public static final short KEY_2 = Canvas.KEY_NUM2;
    public static final short KEY_3 = Canvas.KEY_NUM3;
    public static final short KEY_4 = Canvas.KEY_NUM4;
    public static final short KEY_5 = Canvas.KEY_NUM5;
    public static final short KEY_6 = Canvas.KEY_NUM6;
    public static final short KEY_7 = Canvas.KEY_NUM7;
    public static final short KEY_8 = Canvas.KEY_NUM8;
    public static final short KEY_9 = Canvas.KEY_NUM9;
    public static final short KEY_POUND = Canvas.KEY_POUND;
    public static final short KEY_STAR = Canvas.KEY_STAR;
    public static final short SOFT_KEY_LEFT = GameCanvas.SOFT_KEY_LEFT;
    public static final short SOFT_KEY_RIGHT = GameCanvas.SOFT_KEY_RIGHT;
    public static final short KEY_LEFT = Canvas.LEFT;
    public static final short KEY_RIGHT = Canvas.RIGHT;
    public static final short SCREEN_HEIGHT = GameCanvas.SCREEN_HEIGHT;
    public static final short SCREEN_WIDTH = GameCanvas.SCREEN_WIDTH;

    public static final short KEY_UP = Canvas.UP;

    public abstract void paint(Graphics g);

    public void onEnter() {
    }

    public void onExit() {
    }


    public void tick() {
    }

    public abstract void release();

    /**
     * Ignores its argument and returns the keyAction GameCanvas stored before the current key
     * callback.
     */
    public final int getKeyAction(int keyCode) {
        return keyAction;
    }

    public void onHide() {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public abstract void update();


    public void onShow() {
    }

    public GameCanvas canvas;
    /**
     * -1 until addScreen assigns the slot index.
     */
    protected byte screenId;
    /**
     * Soft keys keep their raw negative code; other keys hold Canvas.getGameAction of the code.
     */
    protected int keyAction;

    public Screen() {
        screenId = -1;
    }
}
