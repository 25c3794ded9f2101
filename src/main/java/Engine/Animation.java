/*
 * Plays a sequence of Frame objects kept in a Vector, built from single images, ready frames, a
 * horizontal strip or a grid. update runs once per game tick and moves currentIndex forward after
 * every frameDelay+1 calls. A looping animation wraps to frame 0, and a non-looping one parks at
 * -1 to mark its end. paintFrame draws the current frame, holding on the last one once finished,
 * and applies this animation's transform only for that draw.
 */
package Engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
    /**
     * Appends one frame covering the whole image; frameWidth and frameHeight follow the last image
     * added, and a null image still adds a frame whose draw does nothing.
     */
    public void addImage(Image img) {
        if (img != null) {
            frameWidth = img.getWidth();
            frameHeight = img.getHeight();
        } else {
            frameWidth = 0;
            frameHeight = 0;
        }
        frames.addElement(Frame.newFrame(img, 0, 0, frameWidth, frameHeight));
        frameCount++;
        img = null;
    }

    public void addFrame(Frame frame) {
        if (frame != null) {
            frameWidth = frame.getRectWidth();
            frameHeight = frame.getRectHeight();
        } else {
            frameWidth = 0;
            frameHeight = 0;
        }
        frames.addElement(frame);
        frameCount++;
        frame = null;
    }

    /**
     * Cuts the image into frameCount equal slices side by side: a 96-pixel-wide image with 4
     * frames gives 24-pixel frames at x 0, 24, 48 and 72. Integer division drops any leftover
     * columns at the right edge.
     */
    public void addStrip(Image img, int frameCount) {
        if (img != null) {
            frameWidth = (img.getWidth() / frameCount);
            frameHeight = img.getHeight();
        } else {
            frameWidth = 0;
            frameHeight = 0;
        }
        this.frameCount = frameCount;
        for (byte i = 0; i < frameCount; i++) {
            frames.addElement(Frame.newFrame(img, i * frameWidth, 0, frameWidth, frameHeight));
        }
        img = null;
    }

        public void addGrid(Image img, int cols, int rows) {
        if (img != null) {
            frameWidth = img.getWidth() / cols;
            frameHeight = img.getHeight() / rows;
        } else {
            frameWidth = 0;
            frameHeight = 0;
        }
        // Frames are stored row by row, so index = row * cols + col; with 3 columns and 2 rows,
        // frame 4 is cut from (frameWidth, frameHeight).
        frameCount = (byte) (cols * rows);
        for (byte j = 0; j < rows; j++) {
            for (byte i = 0; i < cols; i++) {
                frames.addElement(Frame.newFrame(img, i * frameWidth, j * frameHeight, frameWidth, frameHeight));
            }
        }
        img = null;
    }

    public void paintFrame(Graphics g, int x, int y) {
        // -1 means a non-looping run has ended, and it resolves to the last frame so the animation
        // keeps showing its final image.
        if (currentIndex == -1) {
            resolvedIndex = (byte) (frameCount - 1);
        } else {
            resolvedIndex = currentIndex;
        }
        // The frame's own transform is swapped for this animation's only for this draw, then put
        // back, so other users of the same Frame keep their own setting.
        currentFrame = (Frame) frames.elementAt(resolvedIndex);
        // A frame added through addFrame(null) is stored as null and is skipped here.
        if (currentFrame == null) {
            return;
        }
        savedTransform = currentFrame.transform;
        currentFrame.setTransform(transform);
        currentFrame.draw(g, x, y);
        currentFrame.setTransform(savedTransform);
    }

    public void paintFrame(Graphics g, Rect pos) {
        paintFrame(g, pos.x, pos.y);
    }

    public int getFrameCount() {
        return frameCount;
    }

    public Image getImage(int index) {
        return ((Frame) frames.elementAt(index)).getImage();
    }

    public Frame getFrame(int index) {
        return (Frame) frames.elementAt(index);
    }

    public int getCurrentIndex() {
        if (currentIndex == -1) {
            return frameCount - 1;
        }
        return currentIndex;
    }

    public void update() {
        if (currentIndex == -1) {
            return;
        }
        // The comparison uses the counter's old value, so with frameDelay 3 the calls see 0, 1, 2
        // and 3, and the index moves on the fourth call before the count restarts.
        if (tickCounter++ >= frameDelay) {
            currentIndex++;
            tickCounter = 0;
            if (looping) {
                currentIndex = (byte) (currentIndex % frameCount);
            } else if (currentIndex >= frameCount) {
                currentIndex = -1;
            }
        }
    }

    /**
     * Leaves frames null, so every later call that reads frames throws; clear ends this object's
     * use.
     */
    public void clear() {
        currentFrame = null;
        if (frames != null) {
            frames.removeAllElements();
        }
        frames = null;
        System.gc();
    }


    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    /**
     * Turning looping on restarts from frame 0; turning it off keeps the current position.
     */
    public void setLooping(boolean loop) {
        looping = loop;
        if (looping) {
            reset();
        }
    }

    public int getCurrentHeight() {
        return ((Frame) frames.elementAt(getCurrentIndex())).getImage().getHeight();
    }

    public int getCurrentWidth() {
        return ((Frame) frames.elementAt(getCurrentIndex())).getImage().getWidth();
    }

    public boolean isFinished() {
        return currentIndex == -1;
    }

    public void reset() {
        currentIndex = 0;
        tickCounter = 0;
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public void setCurrentIndex(int idx) {
        // An index at or past frameCount clamps to the last frame; -1 passes through and marks the
        // animation finished.
        if (idx < frameCount) {
            currentIndex = (byte) idx;
        } else {
            currentIndex = (byte) (frameCount - 1);
        }
    }

    /**
     * Extra update calls each frame stays on screen; 0 advances on every call.
     */
    protected int frameDelay;
    private int frameHeight;
    public int transform;
    protected int frameCount;
    private Frame currentFrame;
    protected int currentIndex;
    private short tickCounter;
    private boolean looping;
    /**
     * Scratch values for paintFrame: the index actually drawn, and the frame's own transform while
     * it is replaced.
     */
    protected int resolvedIndex;
    protected int savedTransform;
    protected Vector frames;
    private int frameWidth;

    /**
     * delay becomes frameDelay; the no-argument form uses 3, so each frame lasts four update
     * calls.
     */
    public Animation(int delay) {
        frames = new Vector();
        currentIndex = 0;
        frameCount = 0;
        frameDelay = delay;
        tickCounter = 0;
        looping = true;
        resolvedIndex = 0;
        frameWidth = 0;
        frameHeight = 0;
    }

    public Animation() {
        frames = new Vector();
        currentIndex = 0;
        frameCount = 0;
        frameDelay = 3;
        tickCounter = 0;
        looping = true;
        resolvedIndex = 0;
        frameWidth = 0;
        frameHeight = 0;
    }
}
