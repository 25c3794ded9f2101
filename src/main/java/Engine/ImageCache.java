/*
 * Keeps loaded images in one static Hashtable, loading them from application resources on request
 * and looking them up by key. Keys built from a path drop a single leading '/'. Load failures are
 * swallowed, so lookups for them return null.
 */
package Engine;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static void cacheImage(String path, String key) {
        try {
            // An existing key is never reloaded or replaced.
            if (cache.containsKey(key)) {
                return;
            }
            Image image = Image.createImage(path);
            cache.put(key, image);
            image = null;
        } catch (Exception e) {
        }
    }

    public static void cacheImageAuto(String path) {
        StringBuffer s = new StringBuffer();
        for (int i = path.length() - 1; i >= 0; i--) {
            s.append(path.charAt(i));
        }
        s.reverse();
        if (s.charAt(0) == '/') {
            s.delete(0, 1);
        }
        cacheImage(path, s.toString());
        s = null;
    }

    public static void clear() {
        cache.clear();
    }

    public static Image get(String key) {
        return (Image) cache.get(key);
    }

    public static Image getImageOrLoad(String path) {
        // The key drops a leading '/' while the load path always has one: "img/a.png" is looked up
        // as "img/a.png" and loaded from "/img/a.png".
        String key = path.charAt(0) == '/' ? path.substring(1) : path;
        Image img = (Image) cache.get(key);
        if (img == null) {
            if (path.charAt(0) != '/') {
                cacheImageAuto("/" + path);
            } else {
                cacheImageAuto(path);
            }
            System.out.println("getImageEx:" + path);
        }
        return (Image) cache.get(key);
    }

    /**
     * Removes by key, so a path cached through cacheImageAuto is passed without its leading '/'.
     */
    public static void remove(String path) {
        cache.remove(path);
    }

    private static Hashtable cache = new Hashtable();
}
