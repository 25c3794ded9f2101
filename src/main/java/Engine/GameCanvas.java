/*
 * Hosts a table of up to ten Screen objects, one of them active plus an optional overlay. A
 * java.util.Timer ticks both every 50 ms and requests a repaint. A screen switch releases the old
 * screen and runs the new one's update on its own thread. While that runs, busy stops ticks and
 * key handling, and paint shows a black screen with a fixed message. The updating flag parks a
 * switch requested mid-tick in pendingScreenId for the next tick. Keys become each screen's
 * keyAction and reach the overlay before the active screen. hideNotify and showNotify pause and
 * resume ticking through running, and loadImage reads PNGs from a packed resource with a plain
 * resource fallback.
 */
package Engine;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game2.CreditsScreen;
import game2.GameScreen;
import game2.MenuScreen;
import game2.SoundPlayer;
import game2.SplashScreen;

public final class GameCanvas extends Canvas {
    public static final int SOFT_KEY_LEFT = -6;
    public static final int SOFT_KEY_RIGHT = -7;
    public static final short SCREEN_HEIGHT = 116;
    public static final short SCREEN_WIDTH = 128;
    public static final long IDLE_MS = 20;
    private static final long TICK_PERIOD_MS = 50;
    private static final byte MAX_SCREENS = 10;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final short CHAR_WIDTH_H = (short) font.charWidth('H');
    public static final short fontHeight = (short) font.getHeight();
    public static final short cjkCharWidth = (short) font.charWidth('\u5730');
    public static final int MODE_NONE = 0;
    public static final int MODE_ALT = 0;
    public static final int MODE_DEFAULT = 8;

    private Screen subScreen;
    private Screen active;
    public GameCanvas self;
    /**
     * Slot id of a switch requested while a tick was running, or -1 for none.
     */
    private byte pendingScreenId;
    public Midlet midlet;

    public boolean running = true;
    private volatile boolean busy; // screen transition in progress
    /**
     * True while tickTask runs update and repaint; switchScreen parks its request in
     * pendingScreenId instead of switching underneath it.
     */
    private volatile boolean updating;
    private volatile boolean painting;    // paint in progress
    private boolean suspended;
    /**
     * lastFps holds the tick count of the last window of just over a second; frameCounter counts
     * ticks in the window begun at fpsWindowStart.
     */
    protected long lastFps = 0;
    protected long frameCounter = 0;
    protected long frameRate = 0;
    protected long fpsWindowStart = 0;
    private long tickStart;  // when current iteration started (ms)
    private long tickDuration; // duration of the previous tick (ms)
    private long lastTick;
    public SplashScreen splashScreen;
    public GameScreen gameScreen;
    public MenuScreen menuScreen;
    public CreditsScreen creditsScreen;
    public SoundPlayer soundPlayer;
    private int keyCode = 0;   // key code currently held down, 0 if none

    public GameCanvas(Midlet midlet) {
        super();
        this.self = this;
        setFullScreenMode(true);
        screens = new Screen[MAX_SCREENS];
        for (byte i = 0; i < MAX_SCREENS; i++) {
            screens[i] = null;
        }
        subScreen = null;
        active = null;
        this.pendingScreenId = -1;
        busy = false;
        updating = false;
        tickStart = 0;
        tickDuration = 0;
        lastTick = 0;
        suspended = false;
        this.midlet = midlet;
        this.painting = false;
        menuScreen = null;
        gameScreen = null;
        splashScreen = null;
        this.soundPlayer = null;
        creditsScreen = null;
        initScreens();
    }

    /**
     * Each screen takes the first empty slot, and that index becomes its screenId, so ids are slot
     * numbers. With all ten slots filled, the exception thrown below is swallowed and the screen
     * stays unregistered; an exception from onEnter is swallowed after the screen is stored.
     */
    public void addScreen(Screen ui) {
        try {
            byte i = 0;
            for (; i < MAX_SCREENS; i++) {
                if (screens[i] == null) {
                    screens[i] = ui;
                    screens[i].screenId = i;
                    screens[i].canvas = this;
                    screens[i].onEnter();
                    break;
                }
            }
            if (i >= MAX_SCREENS)
                throw new IndexOutOfBoundsException("Index Error " + i);
        } catch (Exception e) {
        }
    }

    private void switchScreen(final byte id) {
        try {
            // A switch asked for while another is still loading is dropped, not queued.
            if (busy) {
                return;
            }
            // Called from inside a tick, the request is parked and tickTask carries it out at the
            // start of its next run.
            if (updating) {
                pendingScreenId = id;
                return;
            }
            byte index = 0;
            while (index < MAX_SCREENS
                    && (screens[index] == null || screens[index].screenId != id)) {
                index++;
            }
            // An id with no registered screen is refused here, before anything changes.
            if (index >= MAX_SCREENS) {
                throw new NullPointerException("UI's ID is Null");
            }
            busy = true;
            if (active != null) {
                // The outgoing screen is released and its key action cleared once the incoming
                // one is found.
                active.release();
                active.keyAction = 0;
                active = null;
            }
            active = screens[index];
            active.keyAction = 0;
            // The incoming screen's update runs off the timer thread. busy stays set until update
            // returns, so ticks, key events and normal painting wait for it.
            new Thread() {
                public void run() {
                    active.update();
                    busy = false;
                    pendingScreenId = -1;
                }
            }.start();
            // Forgets the held key so the first press on the new screen is accepted.
            keyCode = 0;
        } catch (Exception e) {
        }
        System.gc();
    }

    public void switchScreen(Screen ui) {
        switchScreen(ui.screenId);
    }

    public void sleep(long millis) {
        try {
            // Waits on the timer's monitor for up to millis; before startTimer, timer is null, the
            // exception is swallowed and the call returns at once.
            synchronized (timer) {
                timer.wait(millis);
            }
        } catch (Exception e) {
        }
    }

    private void initScreens() {
        try {
            splashScreen = new SplashScreen();
            menuScreen = new MenuScreen();
            gameScreen = new GameScreen();
            creditsScreen = new CreditsScreen();
            soundPlayer = new SoundPlayer();
            // Registration order fills slots 0 splash, 1 menu, 2 game and 3 credits; the sound
            // player is created but not registered as a screen.
            addScreen(splashScreen);
            addScreen(menuScreen);
            addScreen(gameScreen);
            addScreen(creditsScreen);
            // Nothing is ticking or loading yet, so this switch happens at once and starts the
            // splash screen's update thread.
            switchScreen(splashScreen);
        } catch (Exception ex) {
            System.out.println("Init:" + ex);
            ex.printStackTrace();
        }
    }

    TimerTask tickTask = new TimerTask() {
        public void run() {
            try {
                if (!running) {
                    return;
                }
                // Each guard skips the whole tick, so a tick is lost rather than overlapping a
                // switch or a paint.
                if (active == null) {
                    return;
                }
                if (busy) {
                    return;
                }
                if (painting) {
                    return;
                }
                // A parked switch takes the place of this tick; the new screen is ticked once its
                // loading thread clears busy.
                if (pendingScreenId != -1) {
                    switchScreen(pendingScreenId);
                    pendingScreenId = -1;
                    return;
                }
                updating = true;
                tickStart = System.currentTimeMillis();
                update();
                // repaint only queues a paint on the display thread, so tickDuration covers update
                // and the request, not the drawing.
                repaint();
                tickDuration = System.currentTimeMillis() - tickStart;
                updating = false;
                frameCounter++;
                // fpsWindowStart starts at 0, so the first tick closes a window at once with
                // lastFps 1; after that, at a 50 ms period, a window holds at most about 20 ticks.
                if (tickStart - fpsWindowStart > 1000L) {
                    lastFps = frameCounter;
                    frameCounter = 0;
                    fpsWindowStart = tickStart;
                }
            } catch (Exception e) {
            }
        }
    };

    private void update() {
        try {
            if (active == null) {
                return;
            }
            // The overlay ticks before the active screen.
            if (subScreen != null) {
                subScreen.tick();
            }
            active.tick();
        } catch (Exception e) {
            System.out.println("Process:" + e.toString() + " at "
                    + active.getClass().getName());
        }
    }

    public void removeScreen(Screen ui) {
        final byte screenId = ui.screenId;
        try {
            if (screenId > screens.length) {
                return;
            }
            byte index = 0;
            while (index < MAX_SCREENS
                    && (screens[index] == null || screens[index].screenId != screenId)) {
                index++;
            }
            // Since screenId equals the slot index, this refuses to remove the active screen; the
            // swallowed exception leaves the table unchanged.
            if (index == active.screenId) {
                throw new IndexOutOfBoundsException(
                        "Remove UI's ID is oneself");
            }
            // release runs before onExit here, the reverse of clearSubScreen.
            if (screens[index] != null) {
                screens[index].release();
                screens[index].onExit();
                screens[index] = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * screen must be non-null. Any previous overlay is dropped without its onExit or release.
     */
    public void setSubScreen(Screen screen) {
        subScreen = screen;
        // Unlike switchScreen, the overlay's update runs on the calling thread before this
        // returns.
        subScreen.onEnter();
        subScreen.update();
    }

    public void clearSubScreen() {
        if (subScreen != null) {
            subScreen.onExit();
            subScreen.release();
        }
        subScreen = null;
    }

    // Returns the code of the key currently held down, or 0.
    public int getPressedKey() {
        return keyCode;
    }

    public static Image loadImage(String filename, String fname) {
        DataInputStream dis = null;
        byte[] name = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        StringBuffer buffer = new StringBuffer();
        short fileSize = 0;
        int entry = 0;
        int dataOffset = 0;
        // The pack holds an entry-count byte, then 10-byte headers of an 8-byte zero-padded name
        // and a big-endian 16-bit size, then each image's data in header order.
        if (filename != null) {
            try {
                // Class.getResourceAsStream resolves names relative to the String class's package,
                // so filename needs a leading '/' to name a file at the jar root.
                dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
                int n = dis.readUnsignedByte();
                for (entry = 0; entry < n; entry++) {
                    dis.readFully(name, 0, 8);
                    buffer.delete(0, buffer.length());
                    for (int a = 0; a < 8; a++) {
                        if (name[a] != 0x00) {
                            buffer.append((char) name[a]);
                        }
                    }
                    buffer.append(".png");
                    // readShort is signed, so a size of 32768 bytes or more reads negative and the
                    // array allocation below throws, which leads to the plain resource fallback.
                    fileSize = dis.readShort();
                    // An entry matches when its name plus ".png" starts with fname; on a match the
                    // stream sits just past that entry's header.
                    if (buffer.toString().indexOf(fname) == 0) {
                        break;
                    }
                    dataOffset += fileSize;
                    buffer.delete(0, buffer.length());
                }
                // Skips the remaining headers plus the data of earlier entries. For example, with
                // n=3, a match at entry 1 and entry 0 of 500 bytes, it skips (3-1-1)*10 + 500 = 510
                // bytes.
                dis.skipBytes((n - entry - 1) * 10 + dataOffset);
                byte[] data = new byte[fileSize];
                dis.readFully(data, 0, data.length);
                Image image = Image.createImage(data, 0, data.length);
                data = null;
                dis.close();
                dis = null;
                System.gc();
                return image;
            } catch (Exception e) {
                try {
                    dis.close();
                } catch (Exception ex) {
                }
                filename = null;
            }
        }
        try {
            if (filename == null) {
                return Image.createImage(fname);
            }
        } catch (Exception e) {
        }
        System.gc();
        // Reached only when the fallback load fails, so callers get an exception rather than null.
        throw new NullPointerException("getPackgeFile:Can't Open File.");
    }

    public void hideNotify() {
        if (!running) {
            return;
        }
        // Clearing running makes tickTask skip every run until showNotify sets it again; a second
        // hideNotify does nothing.
        running = false;
        // A key held when the canvas hides gets a synthetic release, so screens do not keep acting
        // on it.
        if (keyCode != 0) {
            keyReleased(keyCode);
        }
        if (subScreen != null) {
            subScreen.onHide();
        }
        if (active == null) {
            return;
        }
        active.onHide();
    }

    public void keyPressed(int keyCode) {
        try {
            // Only one key is tracked: further presses are ignored until the held key is released.
            if (this.keyCode != 0) {
                return;
            }
            if (active == null) {
                return;
            }
            if (busy || active == null) {
                return;
            }
            this.keyCode = keyCode;
            // Soft keys are stored by raw code; other keys store getGameAction, which the Screen
            // direction and fire constants compare against.
            switch (keyCode) {
                case SOFT_KEY_LEFT:
                case SOFT_KEY_RIGHT:
                    if (subScreen != null) {
                        subScreen.keyAction = keyCode;
                    }
                    active.keyAction = keyCode;
                    break;
                default:
                    active.keyAction = getGameAction(keyCode);
                    if (subScreen != null) {
                        subScreen.keyAction = active.keyAction;
                    }
                    break;
            }
            if (subScreen != null) {
                subScreen.onKeyPressed(keyCode);
            }
            active.onKeyPressed(keyCode);
        } catch (Exception e) {
            System.out.println("keyPressed:" + e.toString() + " at "
                    + active.screenId);
        }
    }

    public void keyReleased(int keyCode) {
        try {
            if (active == null) {
                return;
            }
            // A release during a switch is dropped; switchScreen has already cleared keyCode.
            if (busy) {
                return;
            }
            // Any release frees the tracker, even one for a key other than the held one.
            this.keyCode = 0;
            switch (keyCode) {
                case SOFT_KEY_LEFT:
                case SOFT_KEY_RIGHT:
                    active.keyAction = keyCode;
                    if (subScreen != null) {
                        subScreen.keyAction = keyCode;
                    }
                    break;
                default:
                    active.keyAction = getGameAction(keyCode);
                    if (subScreen != null) {
                        subScreen.keyAction = active.keyAction;
                    }
                    break;
            }
            if (subScreen != null) {
                subScreen.onKeyReleased(keyCode);
            }
            active.onKeyReleased(keyCode);
        } catch (Exception e) {
            System.out.println("keyReleased:" + e.toString() + " at "
                    + active.screenId);
        }
    }

    public void paint(Graphics g) {
        // A paint that arrives while another is running is skipped, not queued.
        if (painting) {
            return;
        }
        painting = true;
        try {
            g.setFont(font);
            // Until a switch finishes, a black screen with a fixed message is drawn instead,
            // centered at x 64 with its top fontHeight/2 above y 58.
            if (pendingScreenId == -1 && !busy && active != null) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                active.paint(g);
                // The overlay draws after the active screen, so it lands on top.
                if (subScreen != null) {
                    subScreen.paint(g);
                }
            } else {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0x000000);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0xFFFFFF);
                g.drawString("\u8BFB\u53D6\u4E2D...", (SCREEN_WIDTH / 2), (SCREEN_HEIGHT / 2)
                        - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception e) {
            System.out.println("paint:" + e.toString() + " at "
                    + active.screenId);
        } finally {
            painting = false;
        }
    }

    public void showNotify() {
        if (running) {
            return;
        }
        // Resumes ticking only if hideNotify stopped it; a repeated call does nothing.
        running = true;
        if (subScreen != null) {
            subScreen.onShow();
        }
        if (active == null) {
            return;
        }
        active.onShow();
        // Drops any key state so the first press after resuming is accepted.
        keyCode = 0;
    }

    public void startTimer() {
        timer = new Timer();
        // First run after 1 ms, then every 50 ms counted from each run's actual start, as
        // Timer.schedule uses fixed delay.
        timer.schedule(tickTask, 1, TICK_PERIOD_MS);
    }


    /**
     * Must follow startTimer; the task is cancelled and dropped, so the canvas is not ticked
     * again.
     */
    public void stopTimer() {
        timer.cancel();
        timer = null;
        tickTask.cancel();
        tickTask = null;
    }

    private Timer timer;
    private Screen[] screens;
}
