/*
 * update loads all the logos. tick moves to the next logo every 20 counted frames, counting at
 * most one frame per 10 ms, and a key press skips ahead once 5 frames of the current logo have
 * passed. After the last logo, the finished flag makes each later tick switch to the menu, and
 * paint stops drawing logos.
 */
package game2;

import app.game.GameUtil;
import Engine.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows each logo in turn on a white 128x116 area, then switches to the menu screen once
 * every logo has been shown.
 */
public class SplashScreen extends Screen {
  public static final short FRAME_LIMIT = 10;
  private static final String[] logoFiles = { "logo1.png", "logo2.png" };
  private byte logoIndex;
  private Image[] logoImages;
  private int frameCount;
  boolean finished = false;
  protected long lastTick;

  static final int[] CORNER_X = { 0, 128, 128, 0 };
  static final int[] CORNER_Y = { 0, 0, 116, 116 };

  public SplashScreen()
  {
    frameCount = 0;
  }
  public void update()
  {
    try
    {
      // lastTick 0 makes the first tick count at once.
      lastTick = 0;
      logoIndex = 0;
      logoImages = new Image[logoFiles.length];
      for(int index = 0; index < logoFiles.length; index++)
      {
        logoImages[index] = GameUtil.loadImage(logoFiles[index], false);
      }
      finished = false;
    }
    catch(Exception e)
    {
      System.out.println(e.toString() + "in create of CWelcome");
    }
  }
  public void tick()
  {
    if(finished)
    {
      canvas.switchScreen(canvas.menuScreen);
    }

    // Frames count at most once per 10 ms, so each logo lasts at least 20 * 10 = 200 ms, and
    // longer if ticks come slower.
    if(System.currentTimeMillis() - lastTick < FRAME_LIMIT)
    {
      return;
    }
    lastTick = System.currentTimeMillis();

    frameCount ++ ;

    if( frameCount % 20 == 0 )
    {
      logoIndex ++ ;
      frameCount = 0;

      if( logoIndex >= logoFiles.length )
      {
        finished = true;
      }
    }
  }
  public void release()
  {
    logoImages = null;
    System.gc();
  }
  public void onKeyPressed(int key)
  {
    // Keys are ignored for the first 5 counted frames of each logo.
    if(frameCount < 5)
    {
      return;
    }
    logoIndex ++ ;
    frameCount = 0;

    if( logoIndex >= logoFiles.length )
    {
      finished = true;
    }
  }
  public void paint(Graphics g)
  {
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    g.setColor(0xffffff);
    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    // Once finished, logoIndex equals the logo count, and there is no image at that index.
    if(logoIndex < logoFiles.length)
    {
      // 64, 58 is the middle of the 128x116 area.
      g.drawImage(logoImages[logoIndex], 64, 58, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
