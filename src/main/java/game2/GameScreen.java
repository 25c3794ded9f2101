/*
 * Runs a series of script files through one ScriptExecutor and then hands off to the credits
 * screen. update builds a fresh executor and enters LOAD. tick moves LOAD to PLAY, then PLAY to
 * NEXT or GAME_OVER as the executor's screenState reports, then NEXT back to LOAD for the
 * following script or to END after the last one. Key events go to the executor during play; at END
 * or GAME_OVER a key opens the credits.
 */
package game2;

import app.game.GameUtil;
import app.game.ScriptExecutor;
import Engine.ImageCache;
import Engine.Screen;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen
{
    public static final String SCRIPTS[] = {
        "/test.scp", "/test1.scp", "/test2.scp", "/test3.scp", "/test4.scp"
    };
    public static final int STATE_END = 4;
    public static final int STATE_NEXT = 3;
    public static final int STATE_GAME_OVER = 5;
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAY = 2;
    public static final int STATE_LOAD = 1;
    /**
     * Set by the menu before switching here: true loads the saved game instead of the first
     * script.
     */
    public boolean retry;
    int state;
    int scriptIndex;
    ScriptExecutor scene;
    long endTime;

    public GameScreen()
    {
        scene = null;
        state = STATE_NONE;
        endTime = 0L;
        scriptIndex = 0;
        retry = false;
    }

    public void update()
    {
        state = STATE_LOAD;
        endTime = 0L;
        scriptIndex = 0;
        scene = new ScriptExecutor(canvas, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void tick()
    {
        switch(state)
        {
        case STATE_LOAD:
            // Only the first load after a continue uses loadGame; retry is cleared so later loads
            // run scripts from SCRIPTS.
            if(!retry)
            {
                scene.resetState();
                scene.loadScriptAsync(SCRIPTS[scriptIndex]);
                state = STATE_PLAY;
            } else
            {
                scene.loadGame();
                state = STATE_PLAY;
                retry = false;
            }
            break;

        case STATE_PLAY:
            scene.tick();
            if(scene.screenState == ScriptExecutor.SCREEN_NEXT_SCRIPT)
                state = STATE_NEXT;
            if(scene.screenState == ScriptExecutor.SCREEN_GAME_OVER)
            {
                state = STATE_GAME_OVER;
                // endTime starts the half-second wait that onKeyPressed enforces before leaving.
                endTime = System.currentTimeMillis();
            }
            break;

        case STATE_NEXT:
            // The running script may differ from SCRIPTS[scriptIndex], for example after loadGame.
            // Syncing first makes the increment pick the file after the one actually played, so a
            // game saved in /test2.scp moves on to /test3.scp.
            syncScriptIndex();
            scriptIndex++;
            if(scriptIndex < SCRIPTS.length)
            {
                state = STATE_LOAD;
            } else
            {
                state = STATE_END;
            }
            break;
        }
    }

    public void release()
    {
        scene = null;
        ImageCache.clear();
    }

    private void syncScriptIndex()
    {
        if(scene == null)
            return;
        if(scene.scriptName.compareTo(SCRIPTS[scriptIndex]) != 0)
        {
            for(int i = 0; i < SCRIPTS.length; i++)
                if(scene.scriptName.compareTo(SCRIPTS[i]) == 0)
                {
                    scriptIndex = i;
                    return;
                }

            // If the name is not in SCRIPTS, the index is kept and only a message is printed.
            System.out.println("CMainUI::getScpIndex error.");
        }
    }

    public void onHide()
    {
        if(scene != null)
            scene.stopMusic();
    }

    public void onKeyPressed(int key)
    {
        if(state != STATE_END && state != STATE_GAME_OVER)
        {
            scene.gameAction = getKeyAction(key);
            scene.onKeyPressed(key);
            return;
        }
        // At STATE_END, endTime is still 0 from update, so a key leaves at once; after a game
        // over, keys within 500 ms are ignored.
        if(System.currentTimeMillis() - endTime > 500L)
        {
            // Game over opens the credits without the texts[0] prefix and with track 2; finishing
            // every script uses the prefix and track 4.
            if(state == STATE_GAME_OVER)
                canvas.creditsScreen.setPrefixed(false);
            else
                canvas.creditsScreen.setPrefixed(true);
            canvas.switchScreen(canvas.creditsScreen);
        }
    }

    public void onKeyReleased(int key)
    {
        // Releases reach the executor in every state except END.
        if(state == STATE_END)
        {
            return;
        } else
        {
            scene.gameAction = getKeyAction(key);
            scene.onKeyReleased(key);
            return;
        }
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch(state)
        {
        case STATE_PLAY:
            scene.paintScene(g);
            break;

        case STATE_END:
        case STATE_GAME_OVER:
            // Both end states show the same message, centered at x 64 with anchor TOP|HCENTER.
            GameUtil.fillScreen(g, 0);
            g.setColor(0xffffff);
            g.drawString("\u6E38\u620F\u7ED3\u675F"  , 64, 58, 17);
            break;

        case STATE_NEXT:
        default:
            return;
        }
    }

    public void onShow()
    {
        if(scene != null)
            scene.playAudio();
    }
}
