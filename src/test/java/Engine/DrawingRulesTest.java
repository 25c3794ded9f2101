/*
 * Checks ImageCache's naming rules, Frame's mirrored cells, Sprite's mirrored and region draws,
 * and drawClippedImage. Each draw goes onto a target that blank first fills with black. The target
 * is then read back through pixels and compared as 0xRRGGBB values, so any pixel the draw did not
 * touch reads as K.
 */
package Engine;

import static game2.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Rules of the image helpers: ImageCache keys, mirrored and clipped draws. */
public class DrawingRulesTest {
    /**
     * Colours as 0xRRGGBB. K is the fill used by blank, so it marks pixels no draw touched.
     */
    private static final int R = 0xFF0000, G = 0x00FF00, B = 0x0000FF, W = 0xFFFFFF, K = 0x000000;

    /**
     * Reads the whole image in row-major order (the scan length equals the width) and masks off
     * alpha so comparisons use 0xRRGGBB only.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /**
     * Fills the target with K and returns its Graphics, so each draw starts from a known black
     * image.
     */
    private static Graphics blank(Image target) {
        Graphics g = target.getGraphics();
        g.setColor(K);
        g.fillRect(0, 0, target.getWidth(), target.getHeight());
        return g;
    }

    @Test
    public void imagesCacheLoadAndDraw() {
        start();
        // ImageCache: a name is loaded from "/name" and kept under the name without '/'.
        Image logo = ImageCache.getImageOrLoad("logo1.png");
        assertNotNull(logo);
        assertSame(logo, ImageCache.get("logo1.png"));
        ImageCache.cacheImageAuto("/logo2.png");
        assertNotNull(ImageCache.get("logo2.png"));
        assertNull(ImageCache.get("/logo2.png"));
        assertNotNull(ImageCache.getImageOrLoad("/menu0.png"));
        // Loads /main.png under the key logo2.png, which replaces the earlier entry. Its first
        // pixel is then 0x0000FF.
        ImageCache.cacheImage("/main.png", "logo2.png");
        assertEquals(0x0000FF, pixels(ImageCache.get("logo2.png"))[0]);
        ImageCache.remove("logo1.png");
        assertNull(ImageCache.get("logo1.png"));

        // A 4x1 source with pixels R, G, B, W and no alpha. Every draw below is checked against
        // these positions.
        Image source = Image.createRGBImage(new int[] {R, G, B, W}, 4, 1, false);
        Image target = Image.createImage(4, 1);
        // Frame: a mirrored cell reads from the mirrored place in the image.
        Frame cell = Frame.newFrame(source, 0, 0, 2, 1);
        cell.setTransform(Frame.TRANSFORM_MIRROR);
        cell.draw(blank(target), 0, 0);
        assertArrayEquals(new int[] {W, B, K, K}, pixels(target));
        // With no transform, the same cell reads R,G and is drawn starting at x=2.
        cell.setTransform(Frame.TRANSFORM_NONE);
        cell.draw(blank(target), 2, 0);
        assertArrayEquals(new int[] {K, K, R, G}, pixels(target));

        // Sprite: a mirrored draw of the whole image, once; then a plain one.
        Sprite sprite = Sprite.createFromImage(source);
        // The mirror applies to a single draw: the first draw is reversed (W,B,G,R) and the next
        // one is plain.
        sprite.setMirrorMode(Sprite.MIRROR_X);
        sprite.draw(blank(target), 0, 0);
        assertArrayEquals(new int[] {W, B, G, R}, pixels(target));
        sprite.draw(blank(target), 0, 0);
        assertArrayEquals(new int[] {R, G, B, W}, pixels(target));
        // A mirrored region draws that region alone.
        Sprite region = Sprite.createRegion(source, 2, 0, 2, 1);
        region.setMirrorMode(Sprite.MIRROR_X);
        region.draw(blank(target), 0, 0);
        assertArrayEquals(new int[] {W, B, K, K}, pixels(target));
        Image column = Image.createRGBImage(new int[] {R, G, B}, 1, 3, false);
        Image tall = Image.createImage(1, 3);
        // MIRROR_Y flips the 1x3 column top to bottom, so R,G,B becomes B,G,R.
        Sprite.drawMirrored(blank(tall), column, 0, 0, Sprite.MIRROR_Y);
        assertArrayEquals(new int[] {B, G, R}, pixels(tall));

        // drawClippedImage copies one window of the image.
        Sprite.drawClippedImage(blank(target), source, 1, 0, 2, 0, 2, 1);
        assertArrayEquals(new int[] {K, B, W, K}, pixels(target));
    }
}
