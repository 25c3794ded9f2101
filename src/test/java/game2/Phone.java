/*
 * Runs Engine.Midlet inside headless MicroEmulator and gives tests a small API over it. It presses
 * buttons through the emulator's J2SEInputMethod, reads private fields of the canvas and the
 * script interpreter by reflection, and reads record stores and display pixels. All
 * synchronisation is by polling: waitFor retries a condition every 10 ms for up to 15 s and treats
 * exceptions as "not yet". idle waits for screen switches to settle and for the display's serial
 * queue to run. press, hold, awaitLine, answer and playTo are built on these two.
 */
package game2;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import Engine.GameCanvas;
import Engine.Midlet;
import Engine.Screen;
import app.game.ScriptExecutor;

/**
 * Test helper: starts Engine.Midlet in headless MicroEmulator (record stores in memory, the
 * MIDlet's classes are the test's own), presses the phone's buttons and reads what the program
 * shows. One start per JVM.
 */
public final class Phone {
    /**
     * Maps the names the tests use to emulator buttons. FIRE is SELECT, the soft keys are SOFT1
     * and SOFT2, and ZERO is the numeric 0 key.
     */
    public static final ButtonName FIRE = ButtonName.SELECT, LEFT_SOFT = ButtonName.SOFT1,
            RIGHT_SOFT = ButtonName.SOFT2, UP = ButtonName.UP, DOWN = ButtonName.DOWN,
            LEFT = ButtonName.LEFT, RIGHT = ButtonName.RIGHT, ZERO = ButtonName.KEY_NUM0;

    private Phone() {
    }

    public static void start() {
        // Arguments: record stores kept in memory, the system class loader, no call-location
        // logging, and the MIDlet class to run.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--logCallLocation", "false", "Engine.Midlet"});
        // Polls until both Midlet.instance and its canvas exist, because canvas() cannot be read
        // before then.
        waitFor(() -> Midlet.instance != null && Midlet.instance.canvas != null, "the MIDlet");
    }

    /** Starts the MIDlet and waits for the title menu. */
    public static MenuScreen startToMenu() {
        start();
        return toMenu();
    }

    /** Waits for the title menu. */
    public static MenuScreen toMenu() {
        waitFor(() -> active() == canvas().menuScreen, "the title menu");
        // Waits for the switch into the menu to finish, so the next press reaches a settled
        // screen.
        idle();
        return canvas().menuScreen;
    }

    public static GameCanvas canvas() {
        return Midlet.instance.canvas;
    }

    public static Screen active() {
        // active is read from the canvas's private field by reflection.
        return (Screen) get(canvas(), "active");
    }

    public static ScriptExecutor scene() {
        return canvas().gameScreen.scene;
    }

    public static Displayable current() {
        return Display.getDisplay(Midlet.instance).getCurrent();
    }

    public static void press(ButtonName name) {
        hold(name, 0);
    }

    /** Holds a button down for the given time, then lets it go. */
    public static void hold(ButtonName name, long millis) {
        // Settles first so the press is not delivered in the middle of a switch.
        idle();
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
        input.buttonPressed(button, '\0');
        // Lets the display thread handle the press before the hold time starts.
        idle();
        sleep(millis);
        input.buttonReleased(button, '\0');
        // The emulator delivers a release a little later; the canvas takes no press before it.
        waitFor(() -> Midlet.instance == null || canvas().getPressedKey() == 0, "the key release");
        idle();
    }

    /** Waits until a screen switch is over and the display's event queue has run. */
    public static void idle() {
        // Returns at once if the MIDlet has quit, because every later step reads its canvas.
        if (Midlet.instance == null) {
            return;
        }
        // Waits until the canvas is not busy and pendingScreenId reads -1, checking both through
        // reflection.
        waitFor(() -> Midlet.instance == null || !(Boolean) get(canvas(), "busy")
                && (Byte) get(canvas(), "pendingScreenId") == -1, "the screen switch");
        // Queues a marker runnable twice, one after the other, so work posted while the first
        // marker waited in the queue has also run.
        for (int i = 0; i < 2; i++) {
            final Object done = new Object();
            final boolean[] ran = {false};
            try {
                // The flag lives in an array so the lambda can set it. notifyAll under the same
                // lock wakes the waiting thread.
                Display.getDisplay(Midlet.instance).callSerially(() -> {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                });
            } catch (RuntimeException e) {
                if (Midlet.instance != null) {
                    throw e;
                }
                return; // the MIDlet has just quit
            }
            synchronized (done) {
                long end = System.currentTimeMillis() + 2000;
                // Checking the flag in the loop covers a callback that ran before wait began. The
                // 2 s limit makes a stuck queue end the wait quietly rather than fail.
                while (!ran[0] && System.currentTimeMillis() < end) {
                    try {
                        done.wait(50);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** Chooses "new game" on the title menu and waits for the game screen. */
    public static void newGame() {
        startToMenu();
        press(FIRE);
        toGame();
    }

    /** Waits for the game screen and its script interpreter. */
    public static void toGame() {
        // scene() can throw before the game screen is ready. waitFor counts that as not yet and
        // keeps polling.
        waitFor(() -> active() == canvas().gameScreen && scene() != null, "the game screen");
    }

    public static boolean playing() {
        // True while the game screen is in STATE_PLAY, STATE_LOAD or STATE_NEXT.
        return canvas().gameScreen.state == GameScreen.STATE_PLAY || canvas().gameScreen.state == GameScreen.STATE_LOAD
                || canvas().gameScreen.state == GameScreen.STATE_NEXT;
    }

    /** Waits until the game ends or the running line waits for the player. */
    public static void awaitLine() {
        // A line counts as waiting when the scene is running, past its first frame, and either
        // lineReady is set or the opcode is K or S. K and S count even without lineReady.
        waitFor(() -> !playing() || scene().screenState == ScriptExecutor.SCREEN_RUNNING
                && (Integer) get(scene(), "frameCounter") > 1 && ((Boolean) get(scene(), "lineReady")
                        || opcode() == ScriptExecutor.OP_K || opcode() == ScriptExecutor.OP_S),
                "a line that waits");
        idle();
    }

    /** Presses a key on the waiting line and waits until the script has taken it. */
    public static void answer(ButtonName key) {
        awaitLine();
        press(key);
        // The scene has taken the key once needRedraw reads false, or once the game has ended.
        waitFor(() -> !playing() || !(Boolean) get(scene(), "needRedraw"), "the next line");
    }

    /** Confirms every waiting line with FIRE until the given line of the given script waits. */
    public static void playTo(String script, int line) {
        awaitLine();
        // Answers FIRE until both the script and the line match. It fails if play stops before
        // reaching them.
        while (!script.equals(script()) || line() != line) {
            if (!playing()) {
                throw new AssertionError("the game ended before " + script + " line " + line);
            }
            answer(FIRE);
            awaitLine();
        }
    }

    /** The running line: its index within the main script or the running block. */
    public static int line() {
        return (Integer) get(scene(), "currentIndex") - 1;
    }

    public static int opcode() {
        // currentOpcode is stored as a Byte and widened to int.
        return (Byte) get(scene(), "currentOpcode");
    }

    public static String script() {
        return scene().scriptName;
    }

    public static int register(int n) {
        return ((int[]) get(scene(), "stateRegisters"))[n];
    }

    public static int percent(int n) {
        return ((int[]) get(scene(), "percentVariables"))[n];
    }

    public static int intVariable(int n) {
        return ((int[]) get(scene(), "intVariables"))[n];
    }

    /** The colour of a pixel of the emulator's display, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        // Settles first so the display shows the latest paint.
        idle();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage())
                .getRGB(x, y) & 0xFFFFFF;
    }

    public static byte[] record(String store) {
        try {
            // false means the store is not created when missing. Record 1 is read, and any
            // failure, including a missing store, returns null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static Object get(Object target, String name) {
        try {
            // Walks from the runtime class up through its superclasses, so inherited private
            // fields are found. The first match wins, and if no class declares the field an
            // AssertionError is thrown.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        // A 15 s deadline, polled every 10 ms. The error names what was awaited.
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is turned into an AssertionError so the test fails instead of going on.
            throw new AssertionError(e);
        }
    }
}
