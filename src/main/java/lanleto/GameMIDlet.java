/*
 * Starts the game: startApp builds the canvas on its first call only, shows it, and starts the
 * loop thread just that once. Pausing is passed to the current screen, and destroying stops the
 * loop.
 */
package lanleto;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one MainCanvas and runs it.
 */
public final class GameMIDlet extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        boolean first = this.canvas == null;
        if (first) {
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        if (first) {
            this.canvas.start();
        }
    }

    protected void pauseApp() {
        this.canvas.screen.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }
}
