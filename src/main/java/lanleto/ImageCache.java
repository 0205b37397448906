package lanleto;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images by resource id, loaded from /img/id.png. An image is a strip of square frames.
 */
final class ImageCache {

    private static final Image[] images = new Image[256];

    private ImageCache() {
    }

    public static synchronized boolean load(int id) {
        if (id < 0 || id >= images.length) {
            return false;
        }
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/img/" + id + ".png");
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void release(int id) {
        if (id >= 0 && id < images.length) {
            images[id] = null;
        }
    }

    /**
     * The side of the image's square frames, 0 when it is not loaded.
     */
    static synchronized int frameSize(int id) {
        return id >= 0 && id < images.length && images[id] != null ? images[id].getHeight() : 0;
    }

    /**
     * Draws frame number frame at x, y. Frame -1 or an image not loaded draws nothing.
     */
    public static void drawFrame(Graphics g, int id, int frame, int x, int y) {
        Image image = id >= 0 && id < images.length ? images[id] : null;
        if (frame < 0 || image == null) {
            return;
        }
        int size = image.getHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, size, size);
        g.drawImage(image, x - frame * size, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
