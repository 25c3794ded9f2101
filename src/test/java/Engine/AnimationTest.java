/*
 * Checks how Animation steps through its frames using only its public calls. The frames come
 * either from a three-frame strip built over a null image or from images and frames added one at a
 * time. Each test calls update() by hand and then reads the frame index, the finished flag and the
 * current frame's size, so no clock is involved.
 */
package Engine;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rule: Animation loops through its frames, or runs once and then holds its last frame. */
public class AnimationTest {
    /**
     * Passes a null image and a count of 3 to addStrip, which gives three frames without loading
     * any pixels. The delay goes straight to the constructor.
     */
    private static Animation strip(int delay) {
        Animation animation = new Animation(delay);
        animation.addStrip(null, 3);
        return animation;
    }

    @Test
    public void loopingWrapsAndEachFrameLastsDelayPlusOneUpdates() {
        // With delay 1, each index is read twice before it advances. Six updates give 0,0,1,1,2,2,
        // and the seventh read has wrapped back to 0.
        Animation animation = strip(1);
        int[] seen = new int[7];
        for (int i = 0; i < seen.length; i++) {
            seen[i] = animation.getCurrentIndex();
            animation.update();
        }
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 0}, seen);
        assertFalse(animation.isFinished());
    }

    @Test
    public void aSingleRunFinishesOnItsLastFrameUntilReset() {
        // With delay 0, each update moves one frame. Two updates reach index 2 without finishing;
        // the third steps past the last frame and sets finished, and later updates keep the index
        // at 2.
        Animation animation = strip(0);
        animation.setLooping(false);
        animation.update();
        animation.update();
        assertFalse(animation.isFinished());
        animation.update();
        assertTrue(animation.isFinished());
        animation.update();
        assertEquals(2, animation.getCurrentIndex());
        animation.reset();
        assertEquals(0, animation.getCurrentIndex());
        assertFalse(animation.isFinished());
    }

    @Test
    public void framesAddedOneByOneAreCountedAndTheLastOneIsHeld() {
        // Starts the emulated MIDlet before any Image is created in this test.
        game2.Phone.start();
        Animation animation = new Animation(0);
        animation.addImage(Image.createImage(2, 3));
        animation.addFrame(Frame.createFrame(Image.createImage(4, 5)));
        // Two updates at delay 0 over two frames wrap back to index 0, which shows that both added
        // frames were counted.
        animation.update();
        animation.update();
        assertEquals(0, animation.getCurrentIndex());
        animation.setLooping(false);
        animation.update();
        animation.update();
        assertTrue(animation.isFinished());
        // The frame held at the end is the one given to addFrame, so its 4x5 size is reported
        // rather than the 2x3 image's size.
        assertEquals(4, animation.getCurrentWidth());
        assertEquals(5, animation.getCurrentHeight());
    }
}
