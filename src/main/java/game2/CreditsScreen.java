/*
 * Scrolls laid-out text upward, then shows a closing page. update picks a music track and resets
 * to phase 0, tick lays the text out one tick later and then moves it up, and paint draws the band
 * until drawText reports no line left. Then paint switches to phase 3, where a confirm key clears
 * the text and returns to the menu. The scroll speed depends on how often paint runs, because tick
 * moves the text only on even values of paintCount.
 */
package game2;

import Engine.GameCanvas;
import Engine.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolls laid-out text upward through a 76-pixel band starting at y 20. It then shows a closing
 * page until a confirm key returns to the menu screen.
 */
public class CreditsScreen extends Screen
{
    public static final int MARGIN_X;
    public static final int TEXT_STYLE;
    /**
     * Height of the clipped band; drawText draws every line that shows even partly inside it.
     */
    public static final int TEXT_HEIGHT = 76;
    public static final int MAX_LINES = 100;
    public static final int TOP_Y = 20;
    static final int LINE_GAP = 3;
    /**
     * texts[0] goes in front of texts[1] only when withSpacer is set; tick chooses the layout
     * source from these two.
     */
    static final String texts[] = {
        "  ",
        "《科南》系列游戏精华版" + "到此结束了，" + "感谢广大玩家对这个游" + "戏的支持和厚爱，我们会继续努力，" + "请期待我们的下一部作品。"
    };
    static final int PHASE_START = 0;
    static final int PHASE_SCROLL = 2;
    static final int PHASE_LOAD = 1;
    /**
     * Set through setPrefixed; it picks the music track in update and whether texts[0] leads the
     * laid-out text.
     */
    boolean withSpacer;
    short paintCount;
    private String text;
    /**
     * lineStarts[i] and lineLengths[i] give the slice of text shown on line i, filled by
     * layoutText for each i below lineCount.
     */
    private int lineLengths[];
    private int lineStarts[];
    private int lineCount;
    /**
     * Pixels the text has moved up; a negative value means the first line still sits below the top
     * of the band.
     */
    private int scrollY;
    private int scrollSpeed;
    /**
     * 0 start, 1 layout, 2 scrolling, 3 closing page; paint sets 3 when the scroll runs out.
     */
    byte phase;

    public CreditsScreen()
    {
        scrollSpeed = 4;
        text = null;
        withSpacer = false;
    }

    /**
     * Resets to phase 0 and starts a looping track: 4 when the prefix is set (all scripts
     * finished), 2 otherwise (game over); a count of -1 loops without end in MMAPI.
     */
    public void update()
    {
        phase = PHASE_START;
        try
        {
            if(withSpacer)
                canvas.soundPlayer.play(4, -1);
            else
                canvas.soundPlayer.play(2, -1);
            paintCount = 0;
        }
        catch(Exception e)
        {
            System.out.println("over = " + e);
        }
    }

    /**
     * Returns false once no line falls in the band, and paint uses that to end the scroll. paint
     * passes noClear true because it has already cleared the screen.
     */
    private boolean drawText(Graphics g, boolean noClear)
    {
        g.setFont(GameCanvas.font);
        int start = 0;
        g.setClip(0, TOP_Y, SCREEN_WIDTH, TEXT_HEIGHT);
        if(noClear == false)
        {
            g.setColor(0);
            g.fillRect(0, TOP_Y, SCREEN_WIDTH, TEXT_HEIGHT);
        }
        int line_y = 0;
        int lineHeight = GameCanvas.fontHeight + LINE_GAP;
        int n;
        if(scrollY < 0)
        {
            line_y = -scrollY;
            start = 0;
            n = (TEXT_HEIGHT - line_y + lineHeight - 1) / lineHeight;
        } else
        {
            // Example: scrollY 20 and lineHeight 15 give start 1, line_y -5 and n = (76 + 5 - 1 +
            // 14) / 15 = 6, covering y -5 through 85 of the band.
            line_y = -(scrollY % lineHeight);
            start = scrollY / lineHeight;
            n = ((TEXT_HEIGHT + scrollY % lineHeight) - 1 + lineHeight - 1) / lineHeight;
        }

        // Once start reaches lineCount, n becomes zero or negative, the loop draws nothing and the
        // method returns false.
        if(n + start > lineCount)
            n = lineCount - start;
        for(int i = 0; i < n; i++)
        {
            String line = text.substring(lineStarts[i + start],
                                         lineStarts[i + start] + lineLengths[i + start]);
            int off_x;
            // A leading tab centers the line; its width is measured before the tab is removed.
            if(line.charAt(0) == '\t')
            {
                off_x = (SCREEN_WIDTH - GameCanvas.font.stringWidth(line)) / 2;
                line = line.substring(1, line.length());
            } else
            {
                off_x = MARGIN_X;
            }
            // A black copy one pixel down and right gives a shadow behind the white text; anchor
            // 20 is TOP|LEFT.
            g.setColor(0);
            g.drawString(line, off_x + 1, (line_y + TOP_Y) + 1, 20);
            g.setColor(0xffffff);
            g.drawString(line, off_x, line_y + TOP_Y, 20);
            line_y += lineHeight;
        }

        return n > 0;
    }

    /**
     * A newline ends a line and is skipped. A character that would pass 128 - MARGIN_X ends the
     * line before it and starts the next one. At most MAX_LINES lines fit.
     */
    private void layoutText(String srcString)
    {
        int line = 0;
        int n = 0;
        int pos;
        pos = 0;
        text = srcString;
        lineStarts = new int[MAX_LINES];
        lineLengths = new int[MAX_LINES];
        int line_x = MARGIN_X;
        int line_start = 0;
        int char_width = 0;
        while(pos < text.length())
        {
            boolean lineRan = false;
            // A tab stays in the line and never causes a wrap; it moves line_x on by the last
            // measured character width.
            if(srcString.charAt(pos) == '\t')
            {
                n = 1;
            } else
            if(srcString.charAt(pos) == '\n')
            {
                lineRan = true;
                n = 1;
            } else
            {
                char_width = GameCanvas.font.charWidth(srcString.charAt(pos));
                // Example: MARGIN_X 4 and 12-pixel characters on a 128-wide screen give a limit of
                // 124, so ten characters fit (4 + 120) and the eleventh wraps.
                if(line_x + char_width > SCREEN_WIDTH - MARGIN_X)
                {
                    lineRan = true;
                    // With n 0, pos stays on this character, so it is measured again as the first
                    // character of the next line.
                    n = 0;
                }
            }
            if(lineRan)
            {
                lineStarts[line] = line_start;
                lineLengths[line] = pos - line_start;
                // A newline is skipped by n 1, so it belongs to neither line.
                line_start = (pos += n);
                line++;
                line_x = MARGIN_X;
                continue;
            }
            line_x += char_width;
            pos++;
        }
        // Stores whatever follows the last break as the final line.
        if(line_start < srcString.length())
        {
            lineStarts[line] = line_start;
            lineLengths[line] = srcString.length() - line_start;
            line++;
        }
        lineCount = line;
        // With -75 only the top pixel row of the first line lies inside the band (line y 95, band
        // bottom 96).
        scrollY = -75;
    }

    public void tick()
    {
        switch(phase)
        {
        // Phase 0 only waits one tick before the layout runs.
        case PHASE_START:
            phase = PHASE_LOAD;
            break;

        case PHASE_LOAD:
            if(!withSpacer)
                layoutText(texts[1]);
            else
                layoutText(texts[0] + texts[1]);
            phase = PHASE_SCROLL;
            break;

        case PHASE_SCROLL:
            // paintCount is counted in paint, so the text moves 4 pixels on every second paint.
            if(paintCount % 2 == 0)
                scrollY += scrollSpeed;
            break;
        }
    }

    public void release()
    {
        clearText();
    }

    private void clearText()
    {
        text = null;
        lineStarts = null;
        lineLengths = null;
    }

    public void setPrefixed(boolean prefix)
    {
        withSpacer = prefix;
    }

    public void onHide()
    {
        if(canvas.soundPlayer != null)
            canvas.soundPlayer.stop();
    }

    public void onKeyPressed(int key)
    {
        // Keys do nothing until the closing page; there the left soft key or fire drops the text
        // and returns to the menu.
        switch(getKeyAction(key))
        {
        case SOFT_KEY_LEFT:
        case KEY_FIRE:
            switch(phase)
            {
            case 3: // '\003'
                clearText();
                canvas.switchScreen(canvas.menuScreen);
                break;
            }
            break;
        }
    }

    public void paint(Graphics g)
    {
        paintCount++;
        // The whole screen is cleared here, so drawText is told not to clear its band again.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch(phase)
        {
        case PHASE_SCROLL:
            // When drawText finds no line left, the next paint shows the closing page.
            if(!drawText(g, true))
                phase = 3;
            break;

        case 3: // '\003'
            g.setColor(0xffffff);
            // The lines are stacked around the vertical middle of the screen, each centered at x
            // 64 with anchor 17 (TOP|HCENTER); the last one sits at the bottom edge.
            int y = (SCREEN_HEIGHT - GameCanvas.fontHeight) / 2;
            g.drawString("\u611F\u8C22\u73A9\u661F\u6CB3\u6E38\u620F"  , 64, (y - GameCanvas.fontHeight * 2) - 5, 17);
            g.drawString("\u638C\u4E2D\u5A31\u4E50"  , 64, y - GameCanvas.fontHeight - 3, 17);
            g.drawString("\u6E38\u620F\u5728\u60A8\u624B\u4E2D"  , 64, y - 1, 17);
            g.drawString("\u661F\u6CB3\u8363\u8A89\u51FA\u54C1"  , 64, y + GameCanvas.fontHeight + 1, 17);
            g.drawString("www.xinghe.example", 64, y + GameCanvas.fontHeight * 2 + 2, 17);
            g.drawString("\u6309\u786E\u5B9A\u952E\u8FD4\u56DE"  , 64, SCREEN_HEIGHT - GameCanvas.fontHeight - 2, 17);
            break;

        default:
            // Phases 0 and 1 show only the black fill.
            return;
        }
    }

    public void onShow()
    {
        // Resumes with track 4 whatever withSpacer is.
        if(canvas.soundPlayer != null)
            canvas.soundPlayer.play(4, -1);
    }

    static 
    {
        // Half of what is left of 128 after fitting whole CJK characters: with 12-pixel
        // characters, 128 / 12 = 10 and 10 * 12 = 120, so MARGIN_X = 4.
        MARGIN_X = (128 - (128 / GameCanvas.cjkCharWidth) * GameCanvas.cjkCharWidth) / 2;
        TEXT_STYLE = 3;
    }
}
