/*
 * Shows the closing credits: a fixed message is word-wrapped into line offsets, scrolled upward
 * through a 280-pixel band, and then replaced by a static thank-you page from which the fire key
 * returns to the menu. update resets the state to 0 and starts the music. tick moves from 0 to 1
 * to 2 and wraps the text in state 1. paint counts frames and draws, and moves to state 3 once
 * drawText returns false. The hasPrefix flag, set before showing, picks the music track and
 * whether entry 0 is prepended to the text.
 */
package app.game;

import Engine.GameCanvas;
import Engine.Screen;

import javax.microedition.lcdui.Graphics;

public class CreditsScreen extends Screen {
    /**
     * Horizontal margin that centers a whole number of CJK-width characters in the 240-pixel
     * screen: with a character width of 14, 240/14 is 17, 17*14 is 238, so the margin is
     * (240-238)/2 = 1.
     */
    public static final int MARGIN_X = (240 - ((240 / GameCanvas.cjkCharWidth) * GameCanvas.cjkCharWidth)) / 2;
    public static final int LINE_SPACING = 3;
    public static final int VIEW_HEIGHT = 280;
    public static final int MAX_LINES = 100;
    public static final int TOP_MARGIN = 20;
    static final int PADDING = 3;
    /**
     * Entry 0 is used only as a prefix to entry 1, and only when hasPrefix is set.
     */
    static final String[] CREDITS_TEXT = {"  ", "《科南》系列游戏精华版到此结束了，感谢广大玩家对这个游戏的支持和厚爱，我们会继续努力，请期待我们的下一部作品。"};
    static final int STATE_START = 0;
    static final int STATE_SCROLL = 2;
    static final int STATE_LOAD = 1;

    boolean hasPrefix;
    short frameCounter;
    private String text;
    /**
     * Parallel arrays filled by wrapText: line k is text.substring(lineOffsets[k],
     * lineOffsets[k]+lineLengths[k]), and only the first lineCount entries are meaningful.
     */
    private int[] lineLengths;
    private int[] lineOffsets;
    private int lineCount;
    /**
     * Pixel scroll position of the text; a negative value means the first line still sits that
     * many pixels below the top of the band.
     */
    private int scrollY;
    private int scrollStep = 5;
    byte state;

    public CreditsScreen() {
        this.text = null;
        this.hasPrefix = false;
    }

    public void update() {
        // Restarting in state 0 defers wrapping to the following ticks; if starting the track
        // throws, the exception is printed and frameCounter is not reset.
        this.state = STATE_START;
        try {
            if (this.hasPrefix) {
                this.canvas.soundPlayer.play(4, -1);
            } else {
                this.canvas.soundPlayer.play(2, -1);
            }
            this.frameCounter = 0;
        } catch (Exception e) {
            System.out.println("over = " + e);
        }
    }

    // Draws the wrapped lines visible at the current scroll position; returns false once no line is left
    private boolean drawText(Graphics g, boolean skipBackground) {
        g.setFont(GameCanvas.font);
        // Clipping to the band keeps partly scrolled lines out of the 20-pixel strips above and
        // below it.
        g.setClip(0, TOP_MARGIN, 240, VIEW_HEIGHT);
        if (!skipBackground) {
            g.setColor(0);
            g.fillRect(0, TOP_MARGIN, 240, VIEW_HEIGHT);
        }
        int startDrawY = 0;
        int yOffset = 0;
        int lineHeight = GameCanvas.fontHeight + LINE_SPACING;
        int visibleLineCount;
        // While scrollY is negative the text starts below the band top, so only the remaining
        // height is counted: at the initial -279 the count is (280-279+h-1)/h = 1, and that single
        // line is drawn 279 pixels down.
        if (this.scrollY < 0) {
            visibleLineCount = (VIEW_HEIGHT - -this.scrollY + lineHeight - 1) / lineHeight;
            yOffset = -this.scrollY;
        } else {
            visibleLineCount = (((VIEW_HEIGHT + (this.scrollY % lineHeight)) - 1) + lineHeight - 1) / lineHeight;
            startDrawY = this.scrollY / lineHeight;
            yOffset = -(this.scrollY % lineHeight);
        }
        // Clamp to the lines that exist; when startDrawY reaches lineCount the count drops to zero
        // or below and the method reports that the text has ended.
        if (startDrawY + visibleLineCount > this.lineCount) {
            visibleLineCount = this.lineCount - startDrawY;
        }
        for (int i = 0; i < visibleLineCount; i++) {
            String line = this.text.substring(this.lineOffsets[startDrawY + i], this.lineOffsets[startDrawY + i] + this.lineLengths[startDrawY + i]);
            int x = MARGIN_X;
            // A leading tab centers the line
            if (line.charAt(0) == '\t') {
                x = (240 - GameCanvas.font.stringWidth(line)) / 2;
                line = line.substring(1, line.length());
            }
            // A black copy one pixel down and right, drawn under the white text, gives a drop
            // shadow.
            g.setColor(0);
            g.drawString(line, x + 1, yOffset + TOP_MARGIN + 1, Graphics.TOP|Graphics.LEFT);
            g.setColor(255, 255, 255);
            g.drawString(line, x, yOffset + TOP_MARGIN, Graphics.TOP|Graphics.LEFT);
            yOffset += lineHeight;
        }
        return visibleLineCount > 0;
    }

    // Splits the text into lines that fit the screen width; a '\n' forces a break and is skipped
    private void wrapText(String text) {
        int i = 0;
        boolean isTab = false;
        int lineIdx = 0;
        this.text = text;
        // There is room for at most MAX_LINES lines, and the wrapped text must fit in that.
        this.lineOffsets = new int[MAX_LINES];
        this.lineLengths = new int[MAX_LINES];
        // Width starts at the left margin, so a line breaks when it would pass the same margin on
        // the right.
        int lineWidth = MARGIN_X;
        int wordStart = 0;
        int charWidth = 0;
        while (i < this.text.length()) {
            boolean isLineBreak = false;
            if (text.charAt(i) == '\t') {
                isTab = true;
            } else if (text.charAt(i) == '\n') {
                isLineBreak = true;
                isTab = true;
            } else {
                charWidth = GameCanvas.font.charWidth(text.charAt(i));
                // On overflow the current character is not consumed, so it becomes the first
                // character of the next line.
                if (lineWidth + charWidth > 240 - MARGIN_X) {
                    isLineBreak = true;
                    isTab = false;
                }
            }
            if (isLineBreak) {
                this.lineOffsets[lineIdx] = wordStart;
                this.lineLengths[lineIdx] = i - wordStart;
                // Only a newline is stepped over; the width-overflow branch sets isTab false, so i
                // stays on the overflowing character.
                i += isTab ? 1 : 0;
                wordStart = i;
                lineIdx++;
                lineWidth = MARGIN_X;
                continue;
            }
            // A tab also reaches here and adds the width last measured, which is 0 before any
            // character; the tab stays in the line, where drawText strips it.
            lineWidth += charWidth;
            i++;
        }
        // Text after the last break becomes the final line; text that ends exactly at a break adds
        // nothing.
        if (wordStart < text.length()) {
            this.lineOffsets[lineIdx] = wordStart;
            this.lineLengths[lineIdx] = text.length() - wordStart;
            lineIdx++;
        }
        this.lineCount = lineIdx;
        // With yOffset 279 the first line's top lands at 20+279=299, one pixel inside the band's
        // bottom at 300, so the text rises into view.
        this.scrollY = -279;
    }

    public void tick() {
        switch (this.state) {
            case STATE_START:
                // The text is wrapped one tick after update, in state 1. State 3 is entered from
                // paint once drawText finds no line left.
                this.state = STATE_LOAD;
                break;
            case STATE_LOAD:
                if (!this.hasPrefix) {
                    wrapText(CREDITS_TEXT[1]);
                } else {
                    wrapText(CREDITS_TEXT[0] + CREDITS_TEXT[1]);
                }
                this.state = STATE_SCROLL;
                break;
            case STATE_SCROLL:
                // frameCounter advances in paint, so the text moves 5 px only on ticks where the
                // paint count is even.
                if (this.frameCounter % 2 == 0) {
                    this.scrollY += this.scrollStep;
                    break;
                }
                break;
        }
    }

    public void release() {
        // Dropping the strings and arrays lets them be collected.
        clearText();
    }

    private void clearText() {
        this.text = null;
        this.lineOffsets = null;
        this.lineLengths = null;
    }

    public void setHasPrefix(boolean hasPrefix) {
        this.hasPrefix = hasPrefix;
    }

    public void onHide() {
        // Stops the music when the screen is hidden; onShow restarts it.
        if (this.canvas.soundPlayer != null) {
            this.canvas.soundPlayer.stop();
        }
    }

    public void onKeyPressed(int keyCode) {
        switch (getKeyAction(keyCode)) {
            // Action -22 is handled like fire; only state 3 responds, so keys are ignored while
            // the text scrolls.
            case -22:
            case KEY_FIRE:
                switch (this.state) {
                    case 3:
                        // The text arrays are cleared before switching, as release would also do.
                        clearText();
                        this.canvas.switchScreen(this.canvas.menuScreen);
                        break;
                }
        }
    }

    public void paint(Graphics g) {
        this.frameCounter++;
        // The whole screen is cleared black each frame, which is why drawText is called with
        // skipBackground true.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case STATE_SCROLL:
                if (!drawText(g, true)) {
                    this.state = 3;
                    break;
                }
                break;
            case 3:
                g.setColor(255, 255, 255);
                // firstLineY centers one font-height row; the other rows step up or down by
                // fontHeight plus growing 1-pixel gaps. Anchor 17 is TOP|HCENTER at x=120, and the
                // last prompt sits 2 pixels above the bottom edge.
                int firstLineY = (320 - GameCanvas.fontHeight) / 2;
                g.drawString("感谢玩晨星游戏", 120, (firstLineY - (GameCanvas.fontHeight * 2)) - 5, 17);
                g.drawString("掌中娱乐", 120, (firstLineY - GameCanvas.fontHeight) - 3, 17);
                g.drawString("游戏在您手中", 120, firstLineY - 1, 17);
                g.drawString("晨星荣誉出品", 120, GameCanvas.fontHeight + firstLineY + 1, 17);
                g.drawString("www.chenxing.example", 120, (GameCanvas.fontHeight * 2) + firstLineY + 2, 17);
                g.drawString("按确定键返回", 120, (320 - GameCanvas.fontHeight) - 2, 17);
                break;
        }
    }

    public void onShow() {
        if (this.canvas.soundPlayer != null) {
            // Resumes with track 4 whatever hasPrefix is, while update chooses between tracks 4
            // and 2.
            this.canvas.soundPlayer.play(4, -1);
        }
    }
}
