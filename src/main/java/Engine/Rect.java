/*
 * Plain mutable rectangle with public position and size, used for frame source regions and draw
 * positions.
 */
package Engine;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Width and height stay 0 from field defaults.
     */
    public Rect() {
        x = 0;
        y = 0;
    }

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
