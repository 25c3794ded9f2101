/*
 * Runs the game's scripts in order through one ScriptExecutor, using a state machine driven by
 * tick. update creates the executor and enters the load state. Each load either starts the script
 * at scriptIndex or, when reloadPending is set, restores a saved game. While running, the executor
 * is ticked until its screenState asks for the next script or reports game over. After the last
 * script or a game over, an end screen is painted, and a key press once the delay has passed opens
 * the credits screen.
 */
package app.game;

import Engine.Screen;

import javax.microedition.lcdui.Graphics;

public class GameScene extends Screen {
    public static final String[] SCRIPT_PATHS = {"/test.scp", "/test1.scp", "/test2.scp", "/test3.scp", "/test4.scp"};
    public static final int STATE_DONE = 4;
    public static final int STATE_NEXT_SCRIPT = 3;
    public static final int STATE_GAME_OVER = 5;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_LOAD = 1;

    /**
     * Holds one of the STATE_ constants.
     */
    int state;
    int scriptIndex;
    ScriptExecutor scene;
    long stateStartTime;
    /**
     * Set from outside so the next load calls loadGame instead of loading
     * SCRIPT_PATHS[scriptIndex]; it is cleared once used.
     */
    public boolean reloadPending;

    public GameScene() {
        this.scene = null;
        this.state = STATE_IDLE;
        this.stateStartTime = 0;
        this.scriptIndex = 0;
        this.reloadPending = false;
    }

    public void update() {
        this.state = STATE_LOAD;
        this.stateStartTime = 0;
        this.scriptIndex = 0;
        // The executor is sized to the full 240x320 screen and rebuilt on every update.
        this.scene = new ScriptExecutor(this.canvas, 240, 320);
    }

    public void tick() {
        switch (this.state) {
            case STATE_LOAD:
                if (!this.reloadPending) {
                    this.scene.resetState();
                    this.scene.loadScriptAsync(SCRIPT_PATHS[this.scriptIndex]);
                    this.state = STATE_RUNNING;
                } else {
                    this.scene.loadGame();
                    this.state = STATE_RUNNING;
                    this.reloadPending = false;
                }
                break;
            case STATE_RUNNING:
                this.scene.tick();
                // Both checks run after the executor's tick, so a game over seen in the same tick
                // overrides the next-script request.
                if (this.scene.screenState == ScriptExecutor.SCREEN_NEXT_SCRIPT) {
                    this.state = STATE_NEXT_SCRIPT;
                }
                if (this.scene.screenState == ScriptExecutor.SCREEN_GAME_OVER) {
                    this.state = STATE_GAME_OVER;
                    // Start of the half-second key delay checked in onKeyPressed.
                    this.stateStartTime = System.currentTimeMillis();
                }
                break;
            case STATE_NEXT_SCRIPT:
                // The executor may have moved to another script on its own, so the index is
                // realigned before stepping on; stepping past index 4 ends the game.
                syncScriptIndex();
                this.scriptIndex++;
                if (this.scriptIndex < SCRIPT_PATHS.length) {
                    this.state = STATE_LOAD;
                } else {
                    this.state = STATE_DONE;
                }
                break;
        }
    }

    public void release() {
        this.scene = null;
        // Besides dropping the executor, the shared image cache is emptied.
        Engine.ImageCache.clear();
    }

    // Points scriptIndex at the script the executor actually finished with
    private void syncScriptIndex() {
        if (this.scene == null) {
            return;
        }
        // A matching name leaves the index alone; a name not in SCRIPT_PATHS prints a message and
        // keeps the old index.
        if (this.scene.scriptName.compareTo(SCRIPT_PATHS[this.scriptIndex]) != 0) {
            for (int i = 0; i < SCRIPT_PATHS.length; i++) {
                if (this.scene.scriptName.compareTo(SCRIPT_PATHS[i]) == 0) {
                    this.scriptIndex = i;
                    return;
                }
            }
            System.out.println("CMainUI::getScpIndex error.");
        }
    }

    public void onHide() {
        if (this.scene != null) {
            this.scene.stopMusic();
        }
    }

    public void onKeyPressed(int keyCode) {
        if (this.state == STATE_DONE || this.state == STATE_GAME_OVER) {
            // In the done state stateStartTime still holds the 0 set in update, so the gate passes
            // at once; only game over waits 500 ms. The credits get prefix false after a game over
            // and true after all scripts finish.
            if (System.currentTimeMillis() - this.stateStartTime > 500L) {
                if (this.state == STATE_GAME_OVER) {
                    this.canvas.creditsScreen.setPrefixed(false);
                } else {
                    this.canvas.creditsScreen.setPrefixed(true);
                }
                this.canvas.switchScreen(this.canvas.creditsScreen);
            }
        } else {
            this.scene.gameAction = getKeyAction(keyCode);
            this.scene.onKeyPressed(keyCode);
        }
    }

    public void onKeyReleased(int keyCode) {
        // Releases still reach the executor during game over; only the done state stops them.
        if (this.state != STATE_DONE) {
            this.scene.gameAction = getKeyAction(keyCode);
            this.scene.onKeyReleased(keyCode);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (this.state) {
            case STATE_RUNNING:
                this.scene.paintScene(g);
                break;
            case STATE_DONE:
            case STATE_GAME_OVER:
                // Both ending states paint the same message, anchored at its top center at
                // (120,160).
                GameUtil.fillScreen(g, 0);
                g.setColor(255, 255, 255);
                g.drawString("游戏结束", 120, 160, Graphics.TOP|Graphics.HCENTER);
                break;
        }
    }

    public void onShow() {
        if (this.scene != null) {
            // Audio resumes only if an executor exists.
            this.scene.playAudio();
        }
    }
}
