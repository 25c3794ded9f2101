/*
 * Draws one rectangular region of an image, optionally mirrored horizontally, vertically or both.
 * A Sprite holds an image and a region Rect; draw clips the Graphics to the region's size, shifts
 * the image so the region's corner lands at the target point, and sends mirrored draws through
 * drawMirrored, which rebuilds the flipped picture one pixel column, row or pixel at a time. draw
 * saves the Graphics clip and the region origin and puts both back before it returns. The static
 * helpers draw whole images or sub-rectangles without needing a Sprite.
 */
package Engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a rectangular region of an image. mirrorMode selects a mirrored draw and lasts for one
 * draw only.
 */
public final class Sprite
{
        public static final int MIRROR_X = 1;
        public static final int MIRROR_XY = 4;
        public static final int MIRROR_Y = 2;
        public static final int MIRROR_NONE = 0;
        /**
         * Clip of the Graphics when draw starts, kept only so draw can put it back before
         * returning.
         */
        private int savedClipHeight;
        private int savedClipWidth;
        private int savedClipX;
        private int savedClipY;
        private Image image;
        private Rect region;
        public int mirrorMode;
        /**
         * Region origin before draw mirrors it; draw copies it back, so a mirrored origin never
         * lasts past one call.
         */
        private int savedRegionX;
        private int savedRegionY;

    public Sprite()
    {
        mirrorMode = MIRROR_NONE;
    }

    public void setImageRegion(Image image, int x, int y, int width, int height)
    {
        this.image = image;
        // The region is a new Rect each time, and mirrorMode is left as it was.
        region = new Rect();
        region.set(x, y, width, height);
    }
    
    public static Sprite createFromImage(Image image)
    {
        Sprite spr = new Sprite();
        // A null image gives an empty 0x0 region, and draw then returns at once because image is
        // null.
        if(image != null)
        	spr.setImageRegion(image, 0, 0, image.getWidth(), image.getHeight());
        else
        	spr.setImageRegion(image, 0, 0, 0, 0);
        return spr;
    }
    
    public static Sprite createRegion(Image img, int x, int y, int w, int h)
    {
        Sprite spr = new Sprite();
        spr.setImageRegion(img, x, y, w, h);
        return spr;
    }

    public void draw(Graphics g, int x, int y)
    {
        if(image == null)
        {
            return;
        } else
        {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipHeight = g.getClipHeight();
            savedClipWidth = g.getClipWidth();
            savedRegionX = region.x;
            savedRegionY = region.y;
            // Mirroring moves the region origin to the opposite side of the image. With a
            // 10-pixel-wide image and a region at x=2, width 3, region.x becomes 10-2-3=5; once
            // drawMirrored flips the image, destination columns 0, 1 and 2 show source columns 4,
            // 3 and 2.
            if(mirrorMode == MIRROR_X)
            {
                region.x = image.getWidth() - region.x - region.width;
            }
            if(mirrorMode == MIRROR_Y)
            {
                region.y = image.getHeight() - region.y - region.height;
            }
            if(mirrorMode == MIRROR_XY)
            {
                region.x = image.getWidth() - region.x - region.width;
                region.y = image.getHeight() - region.y - region.height;
            }
            // Anchor 20 is Graphics.TOP|LEFT, and subtracting the region origin puts the region's
            // top-left corner at (x, y), so the clip shows only the region.
            g.setClip(x, y, region.width, region.height);
            if(mirrorMode != MIRROR_NONE)
                drawMirrored(g, image, x - region.x, y - region.y, mirrorMode);
            else
                g.drawImage(image, x - region.x, y - region.y, 20);
            // Clip, mirror mode and region origin are all restored, so the next draw starts plain.
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            mirrorMode = MIRROR_NONE;
            region.x = savedRegionX;
            region.y = savedRegionY;
            return;
        }
    }

    public void drawInRegion(Graphics g, Rect r)
    {
        // Only the rectangle's corner is used; the Sprite's own region size still sets the clip.
        draw(g, r.x, r.y);
    }
    
    /**
     * 支持 MIRROR_X,MIRROR_Y,MIRROR_XY
     */
    public static void drawMirrored(Graphics g, Image img, int x, int y, int mode){
        // Mirrors by redrawing the whole image once per 1-pixel column or row through a 1-pixel
        // clip, kept inside the caller's clip. A 32x32 image costs 32 draws in MIRROR_X and
        // MIRROR_Y and 1024 in MIRROR_XY. Any other mode draws nothing.
        int offsetX = 0;
        int offsetY = 0;
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int clip[] = {0, 0, 0, 0};
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        if(mode == MIRROR_X)
        {
            for(int i = 0; i < imgW; i++)
            {
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                g.clipRect(x + i, y + offsetY, 1, imgH);
                // Drawing at x + i - (imgW - 1 - i) puts source column imgW-1-i under destination
                // column x+i; with imgW 4, column 0 shows source column 3.
                g.drawImage(img, x + i - (imgW - 1 - i), y, 20);
            }

        } else
        if(mode == MIRROR_Y)
        {
            // The same shift on rows: destination row y+i shows source row imgH-1-i.
            for(int i = imgH - 1; i >= 0; i--)
            {
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                g.clipRect(x + offsetX, y + i, imgW, 1);
                g.drawImage(img, x, y + i - (imgH - 1 - i), 20);
            }

        } else
        if(mode == MIRROR_XY)
        {
            for(int i = 0; i < imgW; i++)
            {
                for(int j = imgH - 1; j >= 0; j--)
                {
                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                    g.clipRect(x + i, y + j, 1, 1);
                    g.drawImage(img, x + i - (imgW - 1 - i), y + j - (imgH - 1 - j), 20);
                }

            }

        }
        // Every loop step replaced the clip, so the clip found on entry is set again here.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public Image getImage()
    {
        return image;
    }

    /**
     * Unlike setImageRegion, this also clears the mirror mode.
     */
    public void resetImageRegion(Image image, int x, int y, int width, int height)
    {
        this.image = image;
        region = new Rect();
        region.set(x, y, width, height);
        mirrorMode = MIRROR_NONE;
    }

    /**
     * 释放 sprite 资源
     */
    public void clear()
    {
        image = null;
        region = null;
    }
    
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int offsetX, int offsetY, int w, int h)
    {
        if(image == null)
            return;
        int clip[] = {0, 0, 0, 0};
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        // The image is shifted so its point (offsetX, offsetY) lands at (x, y), and only a w by h
        // area there is drawn.
        g.setClip(x, y, w, h);
        g.drawImage(image, x - offsetX, y - offsetY, 20);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void drawWithMirror(Graphics g, Image img, int x, int y, int mode)
    {
        // MIRROR_NONE draws the whole image with a top-left anchor; every other mode goes to
        // drawMirrored.
        if(mode == MIRROR_NONE)
        {
            g.drawImage(img, x, y, 20);
            return;
        } else
        {
            drawMirrored(g, img, x, y, mode);
            return;
        }
    }
    
    /**
     * Height of the region, not of the image, and unchanged by mirroring.
     */
    public int getHeight()
    {
        return region.height;
    }
    
    public int getMirrorMode()
    {
        return mirrorMode;
    }

    public int getWidth()
    {
        return region.width;
    }        
    
    /**
     * Only the next draw with a non-null image uses this mode; a draw that returns early on a null
     * image leaves it in place.
     */
    public void setMirrorMode(int mode)
    {
        mirrorMode = mode;
    }
}
