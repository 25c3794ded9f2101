/*
 * Pairs a source image with a rectangle inside it and draws that region at a screen position
 * through Graphics.drawRegion. The transform is one of four values equal to the MIDP Sprite
 * transform constants, so it is passed straight to drawRegion. Frames come from newFrame or
 * createFrame, which both call init, and Animation shares them, lending its own transform around
 * each draw. Two static helpers draw a clipped part of an image or a whole image with a transform.
 */
package Engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
    public static final int TRANSFORM_MIRROR = 2;
    public static final int TRANSFORM_ROT180 = 3;
    public static final int TRANSFORM_MIRROR_ROT180 = 1;
    public static final int TRANSFORM_NONE = 0;
    /**
     * Scratch copies of the clip and rect position, holding values only during one draw call.
     */
    private int savedClipHeight;
    private int savedClipWidth;
    private int savedClipX;
    private int savedClipY;
    private Image image;
    private Rect rect;
    public int transform;
    private int savedRectX;
    private int savedRectY;

    public void init(Image image, int srcX, int srcY, int width, int height) {
        this.image = image;
        rect = new Rect();
        rect.set(srcX, srcY, width, height);
    }

    public static Frame createFrame(Image image) {
        Frame frame = new Frame();
        if (image != null) {
            frame.init(image, 0, 0, image.getWidth(), image.getHeight());
        } else {
            // A null image gives a zero-size rect; draw then returns without drawing.
            frame.init(image, 0, 0, 0, 0);
        }
        return frame;
    }

    public static Frame newFrame(Image image, int srcX, int srcY, int width, int height) {
        Frame frame = new Frame();
        frame.init(image, srcX, srcY, width, height);
        return frame;
    }

    public void draw(Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipHeight = g.getClipHeight();
        savedClipWidth = g.getClipWidth();
        savedRectX = rect.x;
        savedRectY = rect.y;
        // For mirror and rotate transforms the source rect is reflected inside the image before
        // drawRegion: a 16-wide rect at x 16 in a 64-wide image moves to x 32. The x and y are put
        // back afterwards, so the frame keeps its stored region.
        if (transform == TRANSFORM_MIRROR) {
            rect.x = image.getWidth() - rect.x - rect.width;
        }
        if (transform == TRANSFORM_MIRROR_ROT180) {
            rect.y = image.getHeight() - rect.y - rect.height;
        }
        if (transform == TRANSFORM_ROT180) {
            rect.x = image.getWidth() - rect.x - rect.width;
            rect.y = image.getHeight() - rect.y - rect.height;
        }
        g.drawRegion(image, rect.x, rect.y, rect.width, rect.height, transform, x, y, (Graphics.TOP | Graphics.LEFT));
        rect.x = savedRectX;
        rect.y = savedRectY;
        // Puts back the clip read on entry.
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public void draw(Graphics g, Rect pos) {
        draw(g, pos.x, pos.y);
    }

    public Image getImage() {
        return image;
    }

    /**
     * Unlike init, this also resets the transform to none.
     */
    public void setImageRect(Image image, int srcX, int srcY, int width, int height) {
        this.image = image;
        rect = new Rect();
        rect.set(srcX, srcY, width, height);
        transform = TRANSFORM_NONE;
    }

    /**
     * After release, getRectWidth and getRectHeight throw, since rect is null.
     */
    public void release() {
        image = null;
        rect = null;
    }

    public static void drawClipped(Graphics g, Image img, int screenX, int screenY,
                                   int srcX, int srcY, int width, int height) {
        if (img == null) {
            return;
        }
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        // setClip replaces rather than intersects the current clip. The whole image is shifted so
        // source point (srcX, srcY) lands on (screenX, screenY): with screen (10, 20) and source
        // (32, 0), the image is drawn at (-22, 20) and only a width by height area shows.
        g.setClip(screenX, screenY, width, height);
        g.drawImage(img, screenX - srcX, screenY - srcY,
                (Graphics.TOP | Graphics.LEFT));
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public static void drawTransformed(Graphics g, Image img, int screenX, int screenY, int type) {
        // TRANSFORM_NONE takes the plain drawImage path; any other type goes through drawRegion
        // over the whole image.
        if (type == TRANSFORM_NONE) {
            g.drawImage(img, screenX, screenY, (Graphics.TOP | Graphics.LEFT));
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), type, screenX, screenY, (Graphics.TOP | Graphics.LEFT));
    }

    public int getRectHeight() {
        return rect.height;
    }

    public int getTransform() {
        return transform;
    }

    public int getRectWidth() {
        return rect.width;
    }

    public void setTransform(int transform) {
        this.transform = transform;
    }

    public Frame() {
        transform = TRANSFORM_NONE;
    }
}
