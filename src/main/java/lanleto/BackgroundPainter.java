package lanleto;

import javax.microedition.lcdui.Graphics;

/**
 * Fills a rectangle with one frame of an image, tiled; a plain colour shows under it.
 */
final class BackgroundPainter {

    public void draw(Graphics g, int image, int x, int y, int width, int height, int frame) {
        g.setColor(0x102040);
        g.fillRect(x, y, width, height);
        int size = ImageCache.frameSize(image);
        if (size <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += size) {
            for (int tx = x; tx < x + width; tx += size) {
                ImageCache.drawFrame(g, image, frame, tx, ty);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
