/*
 * Runs the main menu. It shows one item at a time in a box at the bottom of the screen with arrows
 * on both sides; left and right cycle through six items, and fire or the left soft key runs the
 * chosen one. The options item switches state so the same key handler edits the sound volume,
 * keeping a snapshot to restore on cancel. update loads the background and sound setting and
 * starts the looping menu track, which onShow restarts and onHide stops.
 */
package game2;

import app.game.GameUtil;
import Engine.GameCanvas;
import Engine.ImageCache;
import Engine.Midlet;
import Engine.Screen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MenuScreen extends Screen
{

    private final int initialIndex = 0;
    private final String menuItems[] = {
        "\u5F00\u59CB\u6E38\u620F"  , "\u7EE7\u7EED\u6E38\u620F"  , "\u6E38\u620F\u5E2E\u52A9"  , "\u6E38\u620F\u5173\u4E8E"  , "\u6E38\u620F\u8BBE\u7F6E"  , "\u9000\u51FA\u6E38\u620F"
    };
    public static final int STATE_MENU = 4;
    public static final int STATE_OPTIONS = 5;

    /**
     * True until the first key in options; that key stores the volume that the right soft key
     * restores.
     */
    boolean needsSnapshot;
    public int savedVolume;
    Image background;
    private int subIndex;
    /**
     * STATE_MENU or STATE_OPTIONS; it selects both the key handling and what paint draws.
     */
    public int state;
    private int scratch;
    private int selectedItem;

    public MenuScreen()
    {
        savedVolume = 0;
        needsSnapshot = true;
        background = null;
        state = STATE_MENU;
        scratch = 0;
        selectedItem = 0;
    }

    public void update()
    {
        try
        {
            background = GameUtil.loadImage("main.png", false);
            // Track 0 with a count of -1 loops until stopped.
            canvas.soundPlayer.play(0, -1);
            selectedItem = 0;
            subIndex = 0;
            GameUtil.loadSoundSetting(canvas);
        }
        catch(Exception e)
        {
            System.out.println("menu:" + e);
        }
    }

    public void tick()
    {
    }

    public void release()
    {
        background = null;
        ImageCache.clear();
    }

    public void drawBackground(Graphics g)
    {
        try
        {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if(background != null)
                g.drawImage(background, 0, 0, 20);
        }
        catch(Exception e)
        {
            System.out.println("drawBack:" + e);
        }
    }

    private void drawMenu(Graphics g)
    {
        // The box fits a four-character name plus 7 pixels on each side; with 12-pixel characters
        // it is 62 wide, and on a 128-wide screen boxX is 64 - 31 = 33.
        int nameWidth = 4 * GameCanvas.cjkCharWidth;
        int boxWidth = nameWidth + 14;
        int boxHeight = GameCanvas.fontHeight + 6;
        int boxX = SCREEN_WIDTH / 2 - boxWidth / 2;
        int boxY = SCREEN_HEIGHT - boxHeight;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0, 0, 255);        
        GameUtil.drawPanel(g, boxX, boxY, boxWidth, boxHeight);        
        g.setColor(0xffffff);        
        g.drawString(menuItems[selectedItem], boxX + 7, boxY + 3, 20);
        // Each arrow points outward: its tip is 5 pixels beyond the box edge, and its 8-pixel-tall
        // base is 1 pixel beyond it.
        fillTriangle(g, boxX - 5, boxY + boxHeight / 2, boxX - 1, (boxY + boxHeight / 2) - 4, boxX - 1, boxY + boxHeight / 2 + 4, 0xffffff);
        fillTriangle(g, (boxX + boxWidth) + 5, boxY + boxHeight / 2, boxX + boxWidth + 1, (boxY + boxHeight / 2) - 4, boxX + boxWidth + 1, boxY + boxHeight / 2 + 4, 0xffffff);
    }

    private void drawOptions(Graphics g)
    {
        GameUtil.drawSoundSetting(g, 64, 92);
    }

    /**
     * Fills a triangle by drawing lines from (x1, y1) to points stepped along the edge from (x2,
     * y2) to (x3, y3), one step per pixel along that edge's longer axis, and finally to (x3, y3).
     */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        int dy = y3 - y2;
        int abs_dy = Math.abs(dy);
        int dx = x3 - x2;
        int abs_dx = Math.abs(dx);
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        // The offset on the shorter axis is delta divided by the longer span, and delta grows by
        // one step's share each pass; integer division truncates toward zero.
        if(abs_dx > abs_dy)
        {
            int delta = dy;
            int x = x2;
            if(dx > 0)
            {
                for(int nn = 1; nn < abs_dx; nn++)
                {
                    g.drawLine(x1, y1, ++x, y2 + delta / abs_dx);
                    delta += dy;
                }

            } else
            {
                for(int nn = 1; nn < abs_dx; nn++)
                {
                    g.drawLine(x1, y1, --x, y2 + delta / abs_dx);
                    delta += dy;
                }

            }
        } else
        if(abs_dy > abs_dx)
        {
            int delta = dx;
            int y = y2;
            if(dy > 0)
            {
                for(int nn = 1; nn < abs_dy; nn++)
                {
                    g.drawLine(x1, y1, x2 + delta / abs_dy, ++y);
                    delta += dx;
                }

            } else
            {
                for(int nn = 1; nn < abs_dy; nn++)
                {
                    g.drawLine(x1, y1, x2 + delta / abs_dy, --y);
                    delta += dx;
                }

            }
        } else
        {
            // Equal spans step one pixel on each axis per pass; if both spans are zero the loop
            // never runs, so no division by zero occurs.
            int x = x2;
            int y = y2;
            for(int nn = 1; nn < abs_dx; nn++)
            {
                x += dx / abs_dx;
                y += dy / abs_dy;
                g.drawLine(x1, y1, x, y);
            }

        }
        g.drawLine(x1, y1, x3, y3);
    }

    public void onHide()
    {
        if(canvas.soundPlayer != null)
        {
            canvas.soundPlayer.stop();
        }
    }

    public void onKeyPressed(int key)
    {
        int action = getKeyAction(key);
        if(state == STATE_MENU)
            switch(action)
            {
            case SOFT_KEY_LEFT:
            case KEY_FIRE:
                activateItem(selectedItem);
                break;

            case KEY_LEFT:
                // Adding 5 modulo 6 steps back one item with wraparound, so item 0 goes to 5; 6 is
                // the item count.
                selectedItem = (selectedItem + 5) % 6;
                break;

            case KEY_RIGHT:
                selectedItem = (selectedItem + 1) % 6;
                break;
            }
        else
        if(state == STATE_OPTIONS)
        {
            // The snapshot is taken before this first key acts, so it holds the volume from when
            // options was entered.
            if(needsSnapshot)
            {
                savedVolume = GameUtil.soundVolume;
                needsSnapshot = false;
            }
            switch(action)
            {
            // Cancel restores the snapshot and reapplies it to the player; the player level is the
            // 0 to 9 setting times 10.
            case SOFT_KEY_RIGHT:
                GameUtil.soundVolume = savedVolume;
                canvas.soundPlayer.setVolume(((GameUtil.soundVolume) * 10));
                needsSnapshot = true;
                state = STATE_MENU;
                break;

            // Confirm saves the setting. At volume 0 it pauses the music; otherwise it unpauses
            // and restarts track 0, because setPaused(false) only clears the flag.
            case SOFT_KEY_LEFT:
            case KEY_FIRE:
                GameUtil.saveSoundSetting();
                needsSnapshot = true;
                state = STATE_MENU;
                if(GameUtil.soundVolume == 0)
                    canvas.soundPlayer.setPaused(true);
                else
                {
                    canvas.soundPlayer.setPaused(false);
                    canvas.soundPlayer.play(0, -1);
                }
                break;

            case KEY_LEFT:
                // Left and right jump straight to 0 or 9 instead of stepping.
                if(GameUtil.soundVolume > 0)
                {
                    GameUtil.soundVolume = 0;
                    canvas.soundPlayer.setVolume((GameUtil.soundVolume) * 10);
                }
                break;

            case KEY_RIGHT:
                if(GameUtil.soundVolume < 9)
                {
                    GameUtil.soundVolume = 9;
                    canvas.soundPlayer.setVolume((GameUtil.soundVolume) * 10);
                }
                break;
            }
        }
    }

    private void activateItem(int idx)
    {
        switch(idx)
        {
        // New game: retry false makes GameScreen load the first script.
        case 0: // '\0'
            canvas.gameScreen.retry = false;
            canvas.switchScreen(canvas.gameScreen);
            canvas.soundPlayer.stop();
            break;

        case 1: // '\001'
            canvas.gameScreen.retry = true;
            try
            {
                RecordStore store = RecordStore.openRecordStore("judge", false);
                store.closeRecordStore();
                store = null;
            }
            catch(RecordStoreNotFoundException e)
            {
                canvas.gameScreen.retry = false;
            }
            catch(Exception e)
            {
                System.out.println("CMenuUI::mainMenuPressed error.");
                e.printStackTrace();
                canvas.gameScreen.retry = false;
            }
            canvas.switchScreen(canvas.gameScreen);
            canvas.soundPlayer.stop();
            break;

        case 2: // '\002'
            // full true shows the title plus the fixed text; item 3 shows only the body from
            // /help.bin.
            HelpForm help = new HelpForm(canvas, true);
            Display.getDisplay(Midlet.instance).setCurrent(help);
            break;

        case 3: // '\003'
            HelpForm help2 = new HelpForm(canvas, false);
            Display.getDisplay(Midlet.instance).setCurrent(help2);
            break;

        case 4: // '\004'
            state = STATE_OPTIONS;
            break;

        case 5: // '\005'
            Midlet.instance.quit();
            break;
        }
    }

    public void paint(Graphics g)
    {
        // Cleared here and again in drawBackground, which also draws the background image if it
        // loaded.
        GameUtil.fillScreen(g, 0);
        g.setFont(GameCanvas.font);
        switch(state)
        {
        case STATE_MENU:
            drawBackground(g);
            drawMenu(g);
            break;

        case STATE_OPTIONS:
            drawBackground(g);
            drawOptions(g);
            break;
        }
    }

    public void onShow()
    {
        if(canvas.soundPlayer != null)
        {
            canvas.soundPlayer.play(0, -1);
        }
    }
}
