/*
 * Loads menu states from /menus.txt into per-state tables of int items, keeps a stack of visited
 * states with a remembered highlight per level, and turns key codes into highlight moves, blinks
 * and item runs. Each item row names a label, a command sent to the screen, a navigation target,
 * and condition and action ids that the screen evaluates. handleInput only starts a blink on fire;
 * the item runs when stopBlink is called, and a confirmed popup hands its action to update through
 * pendingAction. Entering a state through pushState or replaceState calls the screen's
 * resetOnState, handleKey and onSelect in that order, and draw lays out rows by the same
 * visibility rule that selection uses.
 */
package lanleto;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The data-driven menu engine: a stack of states read from /menus.txt, drawn as rows and driven
 * by keys. The screen decides labels, conditions, hidden items and commands.
 */
final class MenuManager {

    // Item fields, in the order of the data file.
    private static final int LABEL = 0;
    private static final int COMMAND = 1;
    private static final int VALUE = 2;
    private static final int TARGET = 3;
    private static final int CONDITION = 4;
    private static final int ACTION = 5;
    private static final int FRAME = 6;
    private static final int ICON = 7;
    private static final int KEY = 8;
    // Item keys; target -2 pops, -3 confirms the popup.
    private static final int BOUND_LEFT = 1;
    private static final int BOUND_RIGHT = 2;
    private static final int BOUND_BACK = 3;
    private static final int POP = -2;
    private static final int CONFIRM = -3;
    /**
     * State ids index arrays of this size, so ids in the file and any pushed state must lie in
     * 0..63.
     */
    private static final int STATES = 64;
    /**
     * Milliseconds a transition runs; update ends it once transitionTime reaches this, and draw
     * scales the slide by it.
     */
    private static final int SLIDE_TIME = 250;
    /**
     * A row with a non-zero FRAME field takes this many rows' height instead of one.
     */
    private static final int FRAME_ROWS = 4;
    static final int BACKGROUND = 60;

    /**
     * Read and cleared by update, so a value set here acts once: 3 pops a level, 1 starts a race,
     * other values are dropped.
     */
    public int pendingAction;
    public BackgroundPainter painter = new BackgroundPainter();
    private final MainCanvas game;
    private final TextResources assets;
    private final MenuLayout helper;
    private BaseScreen screen;
    /**
     * Per state, the state handleInput jumps to when the screen maps its keys to -1; -1 means
     * none.
     */
    private final int[] targets = new int[STATES];
    private final int[][][] items = new int[STATES][][];
    /**
     * stack holds state ids bottom to top and selection the highlighted item index at each level;
     * depth counts the used entries and must stay within 32.
     */
    private final int[] stack = new int[32];
    private final int[] selection = new int[32];
    private int depth;
    /**
     * Pixel offset of the row list, shared by all levels, so it is reset on every push, pop or
     * jump.
     */
    private int scroll;
    /**
     * Stored by showPopup and copied into pendingAction when an item with target CONFIRM runs.
     */
    private int popupAction;
    /**
     * Item index waiting to run after its blink, or -1; while it is set isBusy reports true.
     */
    private int blinkItem = -1;
    private int blinkTime;
    /**
     * Non-zero while a slide runs; draw picks the row offset from its value.
     */
    private int transition;
    private int transitionTime;

    public MenuManager(MainCanvas game, TextResources assets, MenuLayout helper) {
        this.game = game;
        this.assets = assets;
        this.helper = helper;
        // Loading here fills targets and items before any state can be pushed; setScreen must
        // still be called before the first push, since enter calls the screen.
        this.load();
    }

    void setScreen(BaseScreen screen) {
        this.screen = screen;
    }

    /**
     * Lines "S id target" start a state; "I label command value target condition action frame
     * icon key" add an item to it. Missing trailing fields are 0.
     */
    private void load() {
        // Unlisted states keep target -1, which getTarget and handleInput treat as having no
        // target.
        for (int i = 0; i < STATES; ++i) {
            this.targets[i] = -1;
        }
        String[] lines = Language.readLines("/menus.txt");
        Vector state = null;
        int id = -1;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // The first character is the line type and is cut off; every line that is not 'S' is
            // taken as an item of the most recent state, so the file must start a state before its
            // first item.
            int[] numbers = parse(line.substring(1));
            if (line.charAt(0) == 'S') {
                // Storing the previous state whenever a new header begins, and once more after the
                // loop, saves every state including the last; store ignores the null from before
                // the first header.
                this.store(id, state);
                id = numbers[0];
                this.targets[id] = numbers[1];
                state = new Vector();
            } else {
                state.addElement(numbers);
            }
        }
        this.store(id, state);
    }

    private void store(int id, Vector state) {
        if (state != null) {
            this.items[id] = new int[state.size()][];
            state.copyInto(this.items[id]);
        }
    }

    private static int[] parse(String line) {
        // Tokens are split on spaces and each must parse as an int, or Integer.parseInt throws; "S
        // 12 7" gives the substring " 12 7" and then 12, 7 and seven zeros, and tokens past the
        // ninth are not read.
        int[] numbers = new int[KEY + 1];
        int count = 0;
        int i = 0;
        while (i < line.length() && count < numbers.length) {
            while (i < line.length() && line.charAt(i) == ' ') {
                ++i;
            }
            int end = i;
            while (end < line.length() && line.charAt(end) != ' ') {
                ++end;
            }
            if (end > i) {
                numbers[count++] = Integer.parseInt(line.substring(i, end));
            }
            i = end;
        }
        return numbers;
    }

    public int getState() {
        // Returns -1 on an empty stack, which items() turns into an empty row list.
        return this.depth > 0 ? this.stack[this.depth - 1] : -1;
    }

    public int getTarget(int state) {
        return state >= 0 && state < STATES ? this.targets[state] : -1;
    }

    public boolean containsState(int state) {
        return this.indexOf(state) != -1;
    }

    private int indexOf(int state) {
        for (int i = 0; i < this.depth; ++i) {
            if (this.stack[i] == state) {
                return i;
            }
        }
        return -1;
    }

    public void setState(int state) {
        // Clearing depth first makes the pushed state the only level.
        this.depth = 0;
        this.pushState(state);
    }

    public void pushState(int state) {
        ++this.depth;
        this.enter(state);
    }

    public void jumpTo(int state) {
        this.pushState(state);
    }

    public void replaceState(int state) {
        // Overwrites the top level in place, so depth must already be at least 1.
        this.enter(state);
    }

    public void showPopup(int action, int state) {
        this.popupAction = action;
        this.pushState(state);
    }

    private void enter(int state) {
        // The new level starts with no highlight; selected() later picks its first selectable
        // item.
        this.stack[this.depth - 1] = state;
        this.selection[this.depth - 1] = -1;
        this.scroll = 0;
        this.blinkItem = -1;
        this.screen.resetOnState();
        this.screen.handleKey(state);
        this.screen.onSelect(state);
    }

    private void pop() {
        // The bottom level is never popped, and the level below keeps its old highlight because
        // its selection entry is not reset.
        if (this.depth > 1) {
            --this.depth;
            this.scroll = 0;
            this.screen.refreshResult(this.getState());
        }
    }

    /**
     * Pops back to target when it is on the stack, else pushes it.
     */
    private void goTo(int target) {
        int index = this.indexOf(target);
        if (index == -1) {
            this.pushState(target);
        } else {
            // Cutting depth drops every level above target and returns to its saved highlight,
            // without calling enter.
            this.depth = index + 1;
            this.scroll = 0;
            this.screen.refreshResult(target);
        }
    }

    public void startTransition(int kind) {
        this.transition = kind;
        this.transitionTime = 0;
    }

    public boolean isAnimating() {
        return this.transition != 0;
    }

    public boolean isBusy() {
        return this.transition != 0 || this.blinkItem != -1;
    }

    /**
     * Ends the blink of the chosen row and runs its item.
     */
    public void stopBlink() {
        // Clearing blinkItem before run means a second call runs nothing and whatever run triggers
        // sees the blink as over.
        int index = this.blinkItem;
        if (index != -1) {
            this.blinkItem = -1;
            this.run(index);
        }
    }

    public void update(int delta) {
        // blinkTime keeps rising even without a blink; draw reads its 100 ms phase.
        this.blinkTime += delta;
        if (this.transition != 0) {
            this.transitionTime += delta;
            if (this.transitionTime >= SLIDE_TIME) {
                int done = this.transition;
                this.transition = 0;
                // Transitions 9 and 11 hand the screen its pending item only after the slide has
                // finished.
                if (done == 9 || done == 11) {
                    this.screen.applyPendingItem();
                }
            }
        }
        int action = this.pendingAction;
        this.pendingAction = 0;
        if (action == 3) {
            this.pop();
        } else if (action == 1) {
            this.game.startRace();
        }
    }

    private int[][] items() {
        int state = this.getState();
        // Unknown or out-of-range states give an empty list, so callers can index and loop without
        // a null check.
        return state >= 0 && state < STATES && this.items[state] != null ? this.items[state] : new int[0][];
    }

    private boolean isVisible(int[] item) {
        // An item whose action the screen maps to -1 is hidden: it takes no height in draw and
        // cannot be highlighted or bound to a key.
        return this.screen.canPerform(item[ACTION]) != -1;
    }

    private boolean isSelectable(int[] item) {
        // Besides being visible with its condition holding, an item must do something, a command
        // or a target other than -1; label-only rows are skipped by the highlight.
        return this.isVisible(item) && this.screen.checkCondition(item[CONDITION])
                && (item[COMMAND] != 0 || item[TARGET] != -1);
    }

    /**
     * Moves the highlight by dir to the next selectable item, wrapping round.
     */
    private void moveHighlight(int dir) {
        // Each call checks every item at most once, so a list with no selectable item ends at -1
        // instead of looping, and an empty list skips the loop and its modulo; with 5 items, index
        // 4 and dir 1, the first candidate is (4 + 1 + 5) % 5 = 0.
        int[][] items = this.items();
        int index = this.selection[this.depth - 1];
        for (int i = 0; i < items.length; ++i) {
            index = (index + dir + items.length) % items.length;
            if (this.isSelectable(items[index])) {
                this.selection[this.depth - 1] = index;
                return;
            }
        }
        this.selection[this.depth - 1] = -1;
    }

    private int selected() {
        int[][] items = this.items();
        int index = this.selection[this.depth - 1];
        // A stale or unselectable highlight is repaired by stepping back one and moving forward,
        // which checks the old index first: index 3 becomes 2 and the search starts at 3; index -1
        // stays -1 and the search starts at 0.
        if (index < 0 || index >= items.length || !this.isSelectable(items[index])) {
            this.selection[this.depth - 1] = index < 0 ? -1 : index - 1;
            this.moveHighlight(1);
        }
        return this.selection[this.depth - 1];
    }

    private void run(int index) {
        int[] item = this.items()[index];
        // The command reaches the screen before any navigation, while the old state is still on
        // top.
        if (item[COMMAND] != 0) {
            this.screen.dispatchCommand(item[COMMAND], (short) item[VALUE]);
        }
        // Target -1 means the item does not navigate.
        if (item[TARGET] >= 0) {
            this.goTo(item[TARGET]);
        } else if (item[TARGET] == POP) {
            this.pop();
        } else if (item[TARGET] == CONFIRM) {
            this.pendingAction = this.popupAction;
        }
    }

    public void handleInput(int[] keys) {
        // Keys after the stack empties are dropped, and each key reads the top state again, since
        // an earlier key may have changed it.
        for (int k = 0; k < keys.length && this.depth > 0; ++k) {
            int key = keys[k];
            int state = this.getState();
            int mode = this.screen.mapKeyCode(state);
            // The screen's mapping for the state decides: -5 ignores the key, -1 forwards to the
            // state's target if it has one, and any other value lets the key act on the items.
            if (mode == -5) {
                continue;
            }
            if (mode == -1) {
                if (this.getTarget(state) != -1) {
                    this.goTo(this.getTarget(state));
                }
                continue;
            }
            int bound;
            // Called for its side effect: the highlight is repaired before a move, so moving
            // starts from a selectable row.
            this.selected();
            if (key == -1 || key == '2') {
                this.moveHighlight(-1);
                continue;
            } else if (key == -2 || key == '8') {
                this.moveHighlight(1);
                continue;
            } else if (key == -5 || key == '5' || key == -6) {
                // Fire only starts the blink and the item runs later in stopBlink; nothing starts
                // when no item can be selected.
                int index = this.selected();
                if (index != -1) {
                    this.blinkItem = index;
                    this.blinkTime = 0;
                    this.screen.resetTimer();
                }
                continue;
            } else if (key == -3 || key == '4') {
                bound = BOUND_LEFT;
            } else if (key == -4 || key == '6') {
                bound = BOUND_RIGHT;
            } else if (key == -7) {
                bound = BOUND_BACK;
            } else {
                continue;
            }
            // Left, right and back run the first visible item whose KEY field matches and whose
            // condition holds, whatever is highlighted and even if it has no command or target.
            int[][] items = this.items();
            int index = 0;
            while (index < items.length && !(items[index][KEY] == bound && this.isVisible(items[index])
                    && this.screen.checkCondition(items[index][CONDITION]))) {
                ++index;
            }
            if (index < items.length) {
                this.run(index);
            } else if (bound == BOUND_BACK && this.screen.getFallbackKey(state) == -2) {
                this.pop();
            }
        }
    }

    /**
     * Background, rows, highlight and blink. Rows of the shown item (those without a command or
     * target) slide with the transition.
     */
    public void draw(Graphics g, int w, int h) {
        if (this.game.isOverlayVisible()) {
            // The soft-key bar's height is taken off the bottom, and the clip keeps background and
            // rows above it.
            h -= MainCanvas.softKeyHeight;
        }
        g.setClip(0, 0, w, h);
        // The background is drawn before the empty-stack check, so an empty stack still shows it.
        this.painter.draw(g, BACKGROUND, 0, 0, w, h, 0);
        if (this.depth == 0) {
            return;
        }
        this.assets.setGraphics(g);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int[][] items = this.items();
        int selected = this.selected();
        int row = MainCanvas.softKeyHeight;
        // tops holds each row's y before scrolling, plus one entry for the bottom, and hidden
        // items get zero height; with row 20, a plain, a framed, a hidden and a plain item give 2,
        // 22, 102, 102, 122.
        int[] tops = new int[items.length + 1];
        int y = MenuLayout.FIRST_Y;
        for (int i = 0; i < items.length; ++i) {
            tops[i] = y;
            if (this.isVisible(items[i])) {
                y += items[i][FRAME] != 0 ? row * FRAME_ROWS : row;
            }
        }
        tops[items.length] = y;
        // Scrolls only as far as needed: up to the selected row's top if it starts above the view,
        // or so its bottom meets h if it ends below; tops 102 and 122 with h 100 and scroll 0 give
        // scroll 22.
        if (selected != -1) {
            if (tops[selected] < this.scroll) {
                this.scroll = tops[selected];
            } else if (tops[selected + 1] - this.scroll > h) {
                this.scroll = tops[selected + 1] - h;
            }
        }
        int offset = 0;
        // p grows from 0 to w over SLIDE_TIME, 120 with w 240 at 125 ms; kinds 9 and 11 move rows
        // from 0 out to -w or +w, and 10 and 8 bring them from +w or -w back to 0.
        int p = this.transitionTime * w / SLIDE_TIME;
        switch (this.transition) {
            case 9:
                offset = -p;
                break;
            case 11:
                offset = p;
                break;
            case 10:
                offset = w - p;
                break;
            case 8:
                offset = p - w;
                break;
            default:
                break;
        }
        for (int i = 0; i < items.length; ++i) {
            int[] item = items[i];
            int top = tops[i] - this.scroll;
            int height = tops[i + 1] - tops[i];
            // Zero-height rows are hidden items, and rows wholly outside 0..h are not drawn.
            if (height == 0 || top + height < 0 || top > h) {
                continue;
            }
            // Only rows with neither command nor target slide; selectable rows stay at x 0.
            int x = item[COMMAND] == 0 && item[TARGET] == -1 ? offset : 0;
            if (i == selected) {
                // The drawn position is saved even in the blink's off phase.
                this.helper.set(x, top);
                // While the screen's timer is active the highlight shows only in odd 100 ms slices
                // of blinkTime, such as 100 to 199 ms, which makes it blink; otherwise it is
                // always drawn.
                if (!this.screen.isTimerActive() || this.blinkTime / 100 % 2 == 1) {
                    g.setColor(0x3060C0);
                    g.fillRect(x, top, w, height);
                }
            }
            if (item[FRAME] != 0) {
                this.screen.drawFrame(g, item[FRAME], x, top, w, height);
            }
            if (item[ICON] != 0) {
                this.screen.drawIcons(g, item[ICON], x + 2, top + 2);
            }
            // A negative label id draws no text; a failing condition greys the label but the row
            // is still drawn.
            if (item[LABEL] >= 0) {
                g.setColor(this.screen.checkCondition(item[CONDITION]) ? 0xFFFFFF : 0x808080);
                g.drawString(this.screen.getLabel(item[LABEL]).toString(), x + w / 2, top + 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
