package game2;

import app.game.GameUtil;
import app.game.ScriptExecutor;
import Engine.ImageCache;
import Engine.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * Runs SCRIPTS in order through a ScriptExecutor. States are 1 load, 2 play, 3 next script, 4 all
 * scripts done, and 5 game over.
 */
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
    public boolean retry;
    int state;
    int scriptIndex;
    ScriptExecutor scene;
    long endTime;

    public GameScreen()
    {
        scene = null;
        state = 0;
        endTime = 0L;
        scriptIndex = 0;
        retry = false;
    }

    public void update()
    {
        state = 1;
        endTime = 0L;
        scriptIndex = 0;
        scene = new ScriptExecutor(canvas, 128, 116);
    }

    public void tick()
    {
        switch(state)
        {
        case 1: // '\001'
            // retry resumes the saved game instead of starting the script at scriptIndex. It is
            // cleared so later scripts load normally.
            if(!retry)
            {
                scene.resetState();
                scene.loadScriptAsync(SCRIPTS[scriptIndex]);
                state = 2;
            } else
            {
                scene.loadGame();
                state = 2;
                retry = false;
            }
            break;

        case 2: // '\002'
            scene.tick();
            // Scene state 5 moves on to the next script. State 6 ends the game and records the
            // time for the key delay.
            if(scene.screenState == 5)
                state = 3;
            if(scene.screenState == 6)
            {
                state = 5;
                endTime = System.currentTimeMillis();
            }
            break;

        case 3: // '\003'
            // The scene may have run a different script file, so the index is matched by name
            // before stepping past it. An unknown name leaves the index unchanged.
            syncScriptIndex();
            scriptIndex++;
            if(scriptIndex < SCRIPTS.length)
            {
                state = 1;
            } else
            {
                state = 4;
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
        if(state != 4 && state != 5)
        {
            scene.viewHeight = getKeyAction(key);
            scene.onKeyPressed(key);
            return;
        }
        // Keys within 500 ms of game over are ignored. endTime stays 0 when all scripts finish, so
        // any key works then. Finishing shows the credits with the leading spacer; game over shows
        // them without it.
        if(System.currentTimeMillis() - endTime > 500L)
        {
            if(state == 5)
                canvas.creditsScreen.setPrefixed(false);
            else
                canvas.creditsScreen.setPrefixed(true);
            canvas.switchScreen(canvas.creditsScreen);
        }
    }

    public void onKeyReleased(int key)
    {
        // Releases are still forwarded in game over; only state 4 skips them.
        if(state == 4)
        {
            return;
        } else
        {
            scene.viewHeight = getKeyAction(key);
            scene.onKeyReleased(key);
            return;
        }
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, 128, 116);
        switch(state)
        {
        case 2: // '\002'
            scene.paintScene(g);
            break;

        case 4: // '\004'
        case 5: // '\005'
            GameUtil.fillScreen(g, 0);
            g.setColor(0xffffff);
            g.drawString("\u6E38\u620F\u7ED3\u675F"  , 64, 58, 17);
            break;

        case 3: // '\003'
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
