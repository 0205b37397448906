/*
 * Abstract base of the screens. The constructor keeps the canvas, text resources, menu manager and
 * layout helper in protected fields for subclasses. The abstract methods are the hooks that
 * MainCanvas calls from its frame loop, paint, key, pointer and visibility callbacks.
 */
package lanleto;

import javax.microedition.lcdui.Graphics;

/**
 * The screen that MainCanvas runs and MenuManager calls back.
 */
abstract class BaseScreen {

    protected MainCanvas game;
    protected TextResources assets;
    protected MenuManager manager;
    protected MenuLayout helper;

    protected BaseScreen(MainCanvas game, TextResources assets, MenuManager manager, MenuLayout helper) {
        this.game = game;
        this.assets = assets;
        this.manager = manager;
        this.helper = helper;
    }

    public abstract void resetProgress();

    public abstract void onShow();

    public abstract void onPause();

    public abstract void resetOnState();

    public abstract void cancelSelection();

    /**
     * Called from the canvas loop, under the canvas lock, only while its next state is 8; delta is
     * the milliseconds since the last frame, at most 200.
     */
    public abstract void tick(int delta);

    public abstract void drawScreen(Graphics graphics);

    public abstract void handleKey(int state);

    public abstract void onReleaseKey(int key);

    public abstract void onSelect(int state);

    public abstract void refreshResult(int state);

    public abstract void applyPendingItem();

    public abstract int getFallbackKey(int key);

    public abstract int mapKeyCode(int key);

    public abstract boolean isTimerActive();

    public abstract void resetTimer();

    /**
     * Gets the key codes queued since the last frame, oldest first, and only in state 8 with mode
     * 2.
     */
    public abstract void handleInput(int[] keys);

    public abstract TextBuffer getLabel(int id);

    public abstract int canPerform(int action);

    public abstract void drawFrame(Graphics graphics, int frame, int x, int y, int width, int height);

    public abstract void drawIcons(Graphics g, int iconSet, int x, int y);

    public abstract boolean checkCondition(int condition);

    public abstract void dispatchCommand(int command, short value);

    public abstract void dispatchKey();
}
