/*
 * Runs a menu screen that first loads flagged images behind a progress value, then routes between
 * menu states, supplies label text and icon frames, and carries out menu commands such as buying,
 * selling and upgrading the selected item or starting events. tick drives the staged loader while
 * the manager is in state 4 or 6 and then picks the next menu state; handleKey and onSelect react
 * to states being entered by selecting an item or queuing intro or message text; dispatchCommand
 * carries out menu commands. The fields shared across these paths are currentItem, whose image
 * stays loaded in ImageCache until the selection changes, subIndex for the chosen upgrade part,
 * and the shared text buffer. Changing the item takes two steps: stepSelection records pendingItem
 * and starts a transition, and applyPendingItem selects it afterwards.
 */
package lanleto;

import javax.microedition.lcdui.Graphics;

final class ShopScreen extends BaseScreen {

    /**
     * Event index last passed to prepareEvent; launchRace and command 34 read it back.
     */
    private int slot;
    /**
     * Next pair in MainCanvas.resourceTable that the loader will try.
     */
    private int loadIndex;
    /**
     * Flagged resources loaded so far, used with totalToLoad to compute loadProgress.
     */
    private int loadedCount;
    /**
     * Loader stage: 0 or less restarts counting, 10 to 30 while images load, then 97 and 100 when
     * done; label 67 shows it.
     */
    private int loadProgress;
    private int totalToLoad;
    /**
     * Countdown, reduced by delta, that must reach zero before the next load attempt; the code
     * here only ever sets it to zero.
     */
    private int loadDelay;
    /**
     * Selected item, or -1 for none; its image is held in ImageCache and released whenever another
     * item is selected.
     */
    private byte currentItem;
    /**
     * Selected upgrade part, or -1 for none; labels 79 to 83, icon set 8 and commands 12 and 28
     * read it.
     */
    private byte subIndex;
    /**
     * Icon frame set drawn by icon set 6; stepSelection clears it to -1 when it releases the old
     * image.
     */
    private int iconId;
    /**
     * Text shown through labels 98 and 99, filled either with a polled message or with intro text.
     */
    private TextBuffer buffer;
    /**
     * True while a message occupies state 46, so the next message replaces that state instead of
     * pushing another.
     */
    private boolean bufferFilled;
    /**
     * Result code read from the game; label 129 and icon sets 9 and 10 show it.
     */
    private int lastResult;
    /**
     * Countdown reduced by each tick's delta; while positive, action 22 blinks.
     */
    private int timer;
    /**
     * Whether expiry of timer should call stopBlink; armTimer(true) sets it and tick clears it
     * after stopping.
     */
    private boolean timerActive;
    /**
     * Item to select once the transition started by stepSelection ends, or -1 when none is
     * waiting.
     */
    private int pendingItem;
    private int pendingDelta;
    /**
     * Last key read from the overlay; in state 31 it is replayed whenever the pointer is outside
     * the soft key strip.
     */
    private int lastKey;

    /**
     * Starts with no item, no part and no event slot, with the buffer sized at 256.
     */
    public ShopScreen(MainCanvas game, TextResources assets, MenuManager manager, MenuLayout helper) {
        super(game, assets, manager, helper);
        this.slot = -1;
        this.loadDelay = 0;
        this.currentItem = -1;
        this.subIndex = -1;
        this.iconId = -1;
        this.buffer = new TextBuffer(256);
        this.pendingItem = -1;
        this.pendingDelta = 0;
        this.lastKey = 0;
        super.game.getWidth();
    }

    public final void resetProgress() {
        this.loadProgress = 0;
    }

    public final void onShow() {
    }

    /**
     * Entering state 4 or 6 restarts the loader, because tick recounts the resources whenever
     * loadProgress is 0 or less.
     */
    public final void resetOnState() {
        switch (super.manager.getState()) {
            case 4:
            case 6:
                this.loadProgress = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Releases the current item's image if one is selected, then releases resources with flag 2
     * and deactivates the game.
     */
    public final void cancelSelection() {
        MainCanvas game = super.game;
        if (this.currentItem != -1) {
            ImageCache.release(game.getItemImage(this.currentItem));
        }
        MainCanvas.releaseResources(2L);
        game.setActive(false);
    }

    /**
     * Advances the manager and the blink timer on every call; the loader and the state routing run
     * only in states 4, 6 and 20.
     */
    public final void tick(int delta) {
        MainCanvas game = super.game;
        super.manager.update(delta);
        // The timer expires once delta takes it to zero or below; stopBlink is called only if
        // resetTimer armed it.
        if (this.timer > 0) {
            this.timer -= delta;
            if (this.timer <= 0 && this.timerActive) {
                super.manager.stopBlink();
                this.timerActive = false;
            }
        }

        switch (super.manager.getState()) {
            case 4:
            case 6:
                // A short sleep and a yield on each loading tick give other threads time between
                // image loads.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                Thread.yield();
                // Counts the flagged entries once, so the progress fraction has a fixed
                // denominator for this load.
                if (this.loadProgress <= 0) {
                    this.loadedCount = 0;
                    this.totalToLoad = 0;
                    this.loadIndex = 0;
                    for (int i = 0; i < game.resourceCount; ++i) {
                        // The table stores two longs per resource: the id at index 2i and the
                        // flags at 2i+1; flag 2 marks images this loader handles.
                        if ((MainCanvas.resourceTable[(i << 1) + 1] & 2L) != 0L) {
                            ++this.totalToLoad;
                        }
                    }
                    this.loadProgress = 10;
                } else if (this.loadProgress < 30) {
                    if (this.loadDelay > 0) {
                        this.loadDelay -= delta;
                    } else {
                        // Load at most one flagged resource per tick; a failed load is retried.
                        int loaded = 0;
                        // A failed load leaves loadIndex where it is and ends this tick, so the
                        // next tick tries the same entry again. Entries without flag 2 are
                        // stepped over without counting as loaded.
                        while (loaded <= 0 && this.loadIndex < game.resourceCount) {
                            int entry = this.loadIndex << 1;
                            int resourceId = (int) MainCanvas.resourceTable[entry];
                            long flags = MainCanvas.resourceTable[entry + 1];
                            boolean failed = false;
                            if ((flags & 2L) != 0L) {
                                if (ImageCache.load(resourceId)) {
                                    ++loaded;
                                    ++this.loadedCount;
                                } else {
                                    failed = true;
                                }
                            }
                            if (!failed) {
                                ++this.loadIndex;
                                this.loadDelay = 0;
                            } else {
                                break;
                            }
                        }

                        // Maps loaded over total onto 10 to 30; for example, 2 of 5 loaded gives
                        // 10 + 40 / 5 = 18. Progress reaches 30 right after the last flagged load,
                        // and unflagged entries after it are stepped over on later ticks.
                        if (this.totalToLoad > 0) {
                            this.loadProgress = 10 + 20 * this.loadedCount / this.totalToLoad;
                        } else {
                            this.loadProgress = 30;
                        }
                    }
                } else if (this.loadProgress < 97) {
                    this.loadProgress = 97;
                } else if (this.loadProgress < 100) {
                    game.loadImageGroup(4);
                    game.loadImageGroup(5);
                    game.loadImageGroup(6);
                    this.loadProgress = 100;
                }

                // The order of checks decides the next state. A nonzero result code goes to 48,
                // then a pending next menu, then 22. With nothing pending, setup goes to 5, and
                // otherwise to the main menu.
                if (this.loadProgress >= 100) {
                    if (game.hasPendingResult() || game.hasPendingEvent()) {
                        this.lastResult = super.game.getResultCode();
                        if (this.lastResult != 0) {
                            super.manager.setState(48);
                            return;
                        }
                        int nextMenu;
                        if ((nextMenu = super.game.getNextMenu()) != -1) {
                            super.manager.setState(nextMenu);
                            return;
                        }
                        super.manager.setState(22);
                        return;
                    }
                    if (super.game.needsSetup()) {
                        super.manager.setState(5);
                        return;
                    }
                    super.manager.setState(this.pickMainMenu());
                }
                return;
            // State 20 ends the game through finish on the next tick.
            case 20:
                game.finish();
                break;
            default:
                break;
        }
    }

    public final void drawScreen(Graphics graphics) {
        super.manager.draw(graphics, super.game.getWidth(), super.game.getHeight());
        if (super.game.isOverlayVisible()) {
            super.game.drawOverlay(graphics);
        }
    }

    /**
     * Runs when a state is entered: it clears the text cache, then usually selects the item that
     * the state shows, such as the current car or the first owned car.
     */
    public final void handleKey(int state) {
        MainCanvas game = super.game;
        super.assets.clearCache();
        switch (state) {
            case 4:
                game.setNextState(8);
                game.setStateMode(2);
                return;
            case 6:
                game.handleExit();
                return;
            // Prefers the last item the game remembers; with no career it falls back to item 0,
            // otherwise it falls through to the current car.
            case 9:
                if (game.getLastItem() != -1) {
                    this.selectItem(game.getLastItem());
                    return;
                }
                if (!MainCanvas.hasCareer()) {
                    this.selectItem(0);
                    return;
                }
                // falls through
            case 48:
                this.selectItem(MainCanvas.getCurrentCar());
                break;
            case 10:
                super.manager.jumpTo(super.manager.getTarget(10));
                return;
            case 23:
                this.selectItem(MainCanvas.getCurrentCar());
                return;
            case 24:
                this.selectItem(MainCanvas.getCurrentCar());
                // In states 24, 25 and 29 no part is chosen, while state 31 starts on part 0.
                this.subIndex = -1;
                return;
            case 25:
                this.selectItem(MainCanvas.getOwnedCars()[0]);
                this.subIndex = -1;
                return;
            case 29:
                this.selectItem(MainCanvas.getCurrentCar());
                this.subIndex = -1;
                return;
            case 31:
                this.selectItem(MainCanvas.getCurrentCar());
                this.subIndex = 0;
                return;
            default:
                break;
        }
    }

    public final void onReleaseKey(int key) {
    }

    /**
     * The second switch reads the state again, so a move out of 19 in the first switch picks the
     * main menu's intro.
     */
    public final void onSelect(int state) {
        switch (super.manager.getState()) {
            case 19:
                super.manager.setState(this.pickMainMenu());
                super.game.setRepaint(true);
                break;
            default:
                break;
        }

        switch (super.manager.getState()) {
            case 22:
                this.showIntro(4);
                break;
            case 23:
                this.showIntro(6);
                break;
            case 35:
                this.showIntro(5);
                break;
            case 36:
                this.showIntro(0);
                break;
            case 37:
                this.showIntro(1);
                break;
            case 38:
                this.showIntro(2);
                break;
            case 40:
                this.showIntro(7);
                break;
            default:
                break;
        }

        // Arming with false lets action 22 blink for 600 units after selecting a state with a jump
        // target, without calling stopBlink when it expires.
        if (super.manager.getTarget(state) != -1) {
            this.armTimer(false);
        }
    }

    /**
     * Only state 48 re-reads the result code, and it re-enters 48 only while that code is nonzero.
     */
    public final void refreshResult(int state) {
        if (state == 48) {
            this.lastResult = super.game.getResultCode();
            if (this.lastResult != 0) {
                super.manager.setState(48);
            }
        }
    }

    /**
     * Completes stepSelection's two-step switch: it selects the waiting item, then plays
     * transition 10 after a forward step or 8 after a backward one. Clearing pendingItem makes
     * repeated calls do nothing.
     */
    public final void applyPendingItem() {
        if (this.pendingItem != -1) {
            this.selectItem(this.pendingItem);
            if (this.pendingDelta > 0) {
                super.manager.startTransition(10);
            } else {
                super.manager.startTransition(8);
            }

            this.pendingItem = -1;
        }
    }

    public final int getFallbackKey(int key) {
        return -2;
    }

    /**
     * Returns -5 while the manager is busy; otherwise keys 2, 3, 5, 67 and 68 map to -1 and every
     * other key to -3.
     */
    public final int mapKeyCode(int key) {
        if (super.manager.isBusy()) {
            return -5;
        } else {
            switch (key) {
                case 2:
                case 3:
                case 5:
                case 67:
                case 68:
                    return -1;
                default:
                    return -3;
            }
        }
    }

    public final boolean isTimerActive() {
        return this.timerActive;
    }

    public final void resetTimer() {
        this.armTimer(true);
    }

    /**
     * Does nothing when the item is already selected. Otherwise it resets the layout helper,
     * releases the old image, loads the new one and records its icon id.
     */
    private void selectItem(int item) {
        if (item != this.currentItem) {
            super.helper.reset();
            MainCanvas game = super.game;
            if (this.currentItem != -1) {
                ImageCache.release(game.getItemImage(this.currentItem));
            }

            // Retry the image load for a few frames before giving up.
            int tries = 0;
            // After 8 failed loads, each followed by waitFrame, the item is still selected, with
            // its image possibly not loaded.
            while (tries < 8 && !ImageCache.load(game.getItemImage(item))) {
                ++tries;
                MainCanvas.waitFrame();
            }

            this.iconId = game.getItemIconId(item);
            this.currentItem = (byte) item;
        }
    }

    /**
     * Stores the event as slot; events of type 2 set their track before startEvent is called with
     * the mode, which is 1 for a test drive, 2 for a career event and 3 otherwise.
     */
    private void prepareEvent(int event, int mode) {
        MainCanvas game = super.game;
        this.slot = event;
        if (game.getEventType(event) == 2) {
            game.setTrack(game.getEventTrack(event));
        }
        game.startEvent(mode, this.slot);
    }

    /**
     * Uses the car and lap count of the event in slot, so prepareEvent must run first; then it
     * shows popup 49.
     */
    private void launchRace() {
        MainCanvas game = super.game;
        byte car = game.getEventCar(this.slot);
        game.setEventParam(game.getEventLaps(this.slot));
        game.setCar(car);
        super.manager.showPopup(1, 49);
    }

    /**
     * Moves one waiting message into the buffer and shows it in state 46, returning false when no
     * message is waiting.
     */
    private boolean loadOverlay() {
        TextBuffer message = super.game.pollMessage();
        if (message != null) {
            // The first message pushes state 46; further messages replace it while bufferFilled
            // stays set, so messages never stack.
            if (this.bufferFilled) {
                super.manager.replaceState(46);
            } else {
                super.manager.pushState(46);
            }

            this.buffer.setLength(0);
            this.buffer.append(message);
            this.bufferFilled = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A waiting message wins over the intro. Each intro shows once, because it is marked shown
     * before state 47 is pushed.
     */
    private void showIntro(int intro) {
        if (this.loadOverlay()) {
            return;
        }
        if (!MainCanvas.isIntroShown(intro)) {
            super.game.markIntroShown(intro);
            super.manager.pushState(47);
            int textId = -1;
            switch (intro) {
                case 0:
                    textId = 146;
                    break;
                case 1:
                    textId = 147;
                    break;
                case 2:
                    textId = 148;
                    break;
                case 4:
                    textId = 108;
                    break;
                case 5:
                    textId = 111;
                    break;
                case 6:
                    textId = 109;
                    break;
                case 7:
                    textId = 110;
                    break;
                default:
                    break;
            }

            this.buffer.setLength(0);
            this.buffer.append(super.assets.getText(textId));
        }
    }

    public final void handleInput(int[] keys) {
        if (super.manager.isAnimating()) {
            return;
        }
        super.manager.handleInput(keys);
    }

    /**
     * Tier 0 always gets text 130. Tier 1 gets 131 when unlocked and otherwise falls into the tier
     * 2 check; anything not matched gets 133.
     */
    private TextBuffer getTierText(int tier) {
        MainCanvas game = super.game;
        TextResources assets = this.assets;
        switch (tier) {
            case 0:
                return assets.getText(130);
            case 1:
                if (game.isTierUnlocked(1)) {
                    return assets.getText(131);
                }
                // falls through
            case 2:
                if (game.isTierUnlocked(2)) {
                    return assets.getText(132);
                }
                break;
            default:
                break;
        }
        return assets.getText(133);
    }

    /**
     * Builds the text for a layout label id, returning a fresh buffer, a shared text, or the
     * screen's own buffer.
     */
    public final TextBuffer getLabel(int id) {
        TextBuffer text = this.assets.createBuffer();
        if (id == 4) {
            super.game.formatMoney(MainCanvas.getMoney(), text);
            return text;
        }
        if (id == 7) {
            MainCanvas game = super.game;
            TextResources assets = this.assets;
            // Label 7 describes the tier of states 36, 37 or 38; in any other state it returns an
            // empty buffer.
            int nextTier = game.getNextTier();
            int tier;
            boolean finalWon;
            switch (super.manager.getState()) {
                case 36:
                    tier = 0;
                    finalWon = game.isEventWon(7);
                    break;
                case 37:
                    tier = 1;
                    finalWon = game.isEventWon(15);
                    break;
                case 38:
                    tier = 2;
                    finalWon = game.isEventWon(23);
                    break;
                default:
                    return text;
            }
            if (game.isTierComplete(tier)) {
                TextBuffer value = this.assets.createBuffer();
                TextBuffer template = assets.getText(137);
                int points;
                TextBuffer rankText;
                // Points remaining to the rank's target of 24, 32 or 40; for example, rank 1 with
                // score 20 gives 32 - 20 = 12, shown with rank text 142. A rank other than 0, 1 or
                // 2 returns text 138.
                if (game.getTierRank(tier) == 0) {
                    points = 24 - game.getTierScore(tier);
                    rankText = assets.getText(141);
                } else if (game.getTierRank(tier) == 1) {
                    points = 32 - game.getTierScore(tier);
                    rankText = assets.getText(142);
                } else {
                    if (game.getTierRank(tier) != 2) {
                        return assets.getText(138);
                    }
                    points = 40 - game.getTierScore(tier);
                    rankText = assets.getText(143);
                }
                game.formatNumber(points, true, value);
                text.append(template.format(new TextBuffer[]{rankText, value}));
                return text;
            }
            // When the tier is not complete but its last event (7, 15 or 23) is won, text 136 is
            // shown.
            if (finalWon) {
                return assets.getText(136);
            }
            // Shows how much reputation is missing for the next tier; for example, threshold 500
            // with reputation 320 formats 180 into text 135.
            int threshold = game.getTierThreshold(nextTier);
            this.assets.format(text, assets.getText(135), new int[]{threshold - game.getReputation()});
            return text;
        }
        // Both ranges cover the 24 events: ids 34 to 57 give event records 0 to 23, and ids 10 to
        // 33 give the event names of won events, or text 134.
        if (id >= 34 && id <= 57) {
            MainCanvas.formatRecord(MainCanvas.getEventRecord(id - 34), text);
            return text;
        }
        if (id >= 10 && id <= 33) {
            int event = id - 10;
            MainCanvas game = super.game;
            if (game.isEventWon(event)) {
                return this.assets.getText(game.getEventNameId(event));
            }
            return this.assets.getText(134);
        }
        MainCanvas game = super.game;
        switch (id) {
            case 5:
                game.formatMoney(game.getCarPrice(this.currentItem), text);
                return text;
            case 8:
                game.formatNumber(MainCanvas.getLastPrize(), true, text);
                return text;
            case 9:
                return game.getStatusText();
            case 58:
                game.formatNumber(MainCanvas.getTotalWinnings(), true, text);
                return text;
            case 59:
                return this.formatScore(game.getTierScore(0));
            case 60:
                return this.formatScore(game.getTierScore(1));
            case 61:
                return this.formatScore(game.getTierScore(2));
            case 62:
                return this.formatScore(game.getReputation());
            case 63:
            case 96:
                return game.getMenuText(super.manager.getState());
            case 65:
            case 66:
                return this.assets.formatPage(text);
            case 67:
                return MainCanvas.formatProgress(this.loadProgress, text);
            // Labels 79 to 82 show the upgrade level of parts 0 to 3, passing true for the part
            // that subIndex selects.
            case 79: {
                byte level = MainCanvas.getUpgradeLevel(this.currentItem, 0);
                game.formatUpgradeName(level, this.subIndex == 0, text);
                return text;
            }
            case 80: {
                byte level = MainCanvas.getUpgradeLevel(this.currentItem, 1);
                game.formatUpgradeName(level, this.subIndex == 1, text);
                return text;
            }
            case 81: {
                byte level = MainCanvas.getUpgradeLevel(this.currentItem, 2);
                game.formatUpgradeName(level, this.subIndex == 2, text);
                return text;
            }
            case 82: {
                byte level = MainCanvas.getUpgradeLevel(this.currentItem, 3);
                game.formatUpgradeName(level, this.subIndex == 3, text);
                return text;
            }
            // Shows the price of the next level while the level is below 4, for example the level
            // 3 price at level 2; at 4 or above it shows text 28 instead.
            case 83: {
                byte level;
                if ((level = MainCanvas.getUpgradeLevel(this.currentItem, this.subIndex)) < 4) {
                    game.formatMoney(game.getUpgradePrice(this.currentItem, this.subIndex, level + 1), text);
                } else if (level >= 4) {
                    return this.assets.getText(28);
                }
                return text;
            }
            case 95:
                game.formatMoney(game.getSellPrice(this.currentItem), text);
                return text;
            // Returns the screen's own buffer rather than a copy, so later intro or message writes
            // change what is shown.
            case 98:
            case 99:
                return this.buffer;
            case 114:
                return this.assets.getText(game.getCarDescriptionId(this.currentItem));
            // Labels 117 to 121 map to Language.getName indexes 0 to 4.
            case 117:
                return Language.getName(0, 0, null);
            case 118:
                return Language.getName(1, 0, null);
            case 119:
                return Language.getName(2, 0, null);
            case 120:
                return Language.getName(3, 0, null);
            case 121:
                return Language.getName(4, 0, null);
            case 123:
                return this.getTierText(0);
            case 124:
                return this.getTierText(1);
            case 125:
                return this.getTierText(2);
            case 129:
                return game.getResultText(this.lastResult);
            default:
                return game.getDefaultText(id, text);
        }
    }

    /**
     * Formats one value with template 59; it serves the tier score and reputation labels.
     */
    private TextBuffer formatScore(int value) {
        return this.assets.getText(59).format(value);
    }

    /**
     * Passes 0 to 4 through unchanged and turns any other value into -1 before it is used as a
     * frame index.
     */
    private static int toLevelIndex(int level) {
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Sets a 600-unit countdown; the flag decides whether tick calls stopBlink when it ends.
     */
    private void armTimer(boolean timerActive) {
        this.timer = 600;
        this.timerActive = timerActive;
    }

    /**
     * Returns -1 to disable or hide a layout action, 0 otherwise. Actions 1, 2, 3, 7 and 8 are
     * disabled when their condition holds, not when it fails.
     */
    public final int canPerform(int action) {
        switch (action) {
            case 1:
                if (this.checkCondition(1)) {
                    return -1;
                }
                break;
            case 2:
                if (this.checkCondition(3)) {
                    return -1;
                }
                break;
            case 3:
                if (this.checkCondition(48)) {
                    return -1;
                }
                break;
            case 7:
                if (this.checkCondition(13)) {
                    return -1;
                }
                break;
            case 8:
                if (this.checkCondition(14)) {
                    return -1;
                }
                break;
            case 18:
                if (!this.assets.canScroll(-1)) {
                    return -1;
                }
                break;
            case 19:
                if (!this.assets.canScroll(1)) {
                    return -1;
                }
                break;
            case 20:
                switch (super.manager.getState()) {
                    case 43:
                        // States 43 and 44 disable action 20 until tiers 1 and 2 are unlocked.
                        if (!super.game.isTierUnlocked(1)) {
                            return -1;
                        }
                        return 0;
                    case 44:
                        if (!super.game.isTierUnlocked(2)) {
                            return -1;
                        }
                        return 0;
                    default:
                        return 0;
                }
            case 22: {
                // Blinks while the timer runs, hidden while the menu animates.
                boolean visible;
                if (this.timer > 0) {
                    // Visibility flips every 100 units: timer 450 gives 4, which is even and
                    // visible, while 550 gives 5, which is odd and hidden.
                    visible = this.timer / 100 % 2 == 0;
                } else {
                    int state = super.manager.getState();
                    visible = !(super.manager.getTarget(state) != -1 && super.manager.isAnimating());
                }
                if (!visible) {
                    return -1;
                }
                break;
            }
            case 23:
            case 24:
                // The left and right actions appear only when the current list holds two or more
                // items.
                if (!this.hasMultipleItems()) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Frame 1 draws the item frame, and frames 3 and 4 draw text boxes in styles 40 and 43.
     */
    public final void drawFrame(Graphics graphics, int frame, int x, int y, int width, int height) {
        switch (frame) {
            case 1:
                super.game.drawItemFrame(graphics, x, y, width, height);
                break;
            case 3:
                super.assets.drawTextBox(x, y, width, height, 40);
                break;
            case 4:
                super.assets.drawTextBox(x, y, width, height, 43);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the icon set a layout asks for at x, y; sets 15 and 16 only record the arrow positions
     * in the game, for pointer use.
     */
    public final void drawIcons(Graphics g, int iconSet, int x, int y) {
        MainCanvas game = super.game;
        switch (iconSet) {
            case 2:
                super.manager.painter.draw(g, 62, 0, 0, super.game.getWidth(), super.game.getHeight(), 0);
                break;
            case 3:
                game.drawPreview(g);
                break;
            // Draws nothing usable while iconId is -1, between stepSelection and applyPendingItem.
            case 6:
                ImageCache.drawFrame(g, this.iconId, 0, x, y);
                break;
            case 8:
                // The part frame comes from set 215 and is drawn only once a part is chosen.
                if (this.subIndex != -1) {
                    ImageCache.drawFrame(g, 215, this.subIndex, x, y);
                }
                break;
            case 9:
                ImageCache.drawFrame(g, 221, toLevelIndex(this.lastResult), x, y);
                break;
            case 10:
                ImageCache.drawFrame(g, 222, toLevelIndex(this.lastResult), x, y);
                break;
            case 11:
                ImageCache.drawFrame(g, 221, toLevelIndex(game.getTierRank(0)), x, y);
                break;
            case 12:
                ImageCache.drawFrame(g, 221, toLevelIndex(game.getTierRank(1)), x, y);
                break;
            case 13:
                ImageCache.drawFrame(g, 221, toLevelIndex(game.getTierRank(2)), x, y);
                break;
            // Shows frame 4 of set 221 when the game reports the top rank, and frame 0 otherwise.
            case 14:
                if (game.hasMaxRank()) {
                    ImageCache.drawFrame(g, 221, toLevelIndex(4), x, y);
                } else {
                    ImageCache.drawFrame(g, 221, toLevelIndex(0), x, y);
                }
                break;
            case 15:
                System.out.println("left arrow x " + x + " left arrow y " + y);
                super.game.setLeftArrowX(x);
                super.game.setLeftArrowY(y);
                break;
            case 16:
                super.game.setRightArrowX(x);
                super.game.setRightArrowY(y);
                break;
            default:
                break;
        }
    }

    /**
     * Answers layout conditions: career state, garage room, tier unlocks and event wins.
     */
    public final boolean checkCondition(int condition) {
        MainCanvas game = super.game;
        switch (condition) {
            case 1:
                return MainCanvas.hasCareer();
            case 3:
                return game.hasActiveCareer();
            case 13:
                return MainCanvas.getGarageCount() < game.getGarageCapacity();
            case 14:
                return MainCanvas.getGarageCount() > 1;
            case 17:
                return game.isTierUnlocked(1);
            case 18:
                return game.isTierUnlocked(2);
            // Conditions 19 to 42 map to event wins 0 to 23, that is event = condition - 19.
            case 19:
                return game.isEventWon(0);
            case 20:
                return game.isEventWon(1);
            case 21:
                return game.isEventWon(2);
            case 22:
                return game.isEventWon(3);
            case 23:
                return game.isEventWon(4);
            case 24:
                return game.isEventWon(5);
            case 25:
                return game.isEventWon(6);
            case 26:
                return game.isEventWon(7);
            case 27:
                return game.isEventWon(8);
            case 28:
                return game.isEventWon(9);
            case 29:
                return game.isEventWon(10);
            case 30:
                return game.isEventWon(11);
            case 31:
                return game.isEventWon(12);
            case 32:
                return game.isEventWon(13);
            case 33:
                return game.isEventWon(14);
            case 34:
                return game.isEventWon(15);
            case 35:
                return game.isEventWon(16);
            case 36:
                return game.isEventWon(17);
            case 37:
                return game.isEventWon(18);
            case 38:
                return game.isEventWon(19);
            case 39:
                return game.isEventWon(20);
            case 40:
                return game.isEventWon(21);
            case 41:
                return game.isEventWon(22);
            case 42:
                return game.isEventWon(23);
            // Any condition not listed counts as met.
            default:
                return true;
        }
    }

    /**
     * Counts the items in the list for the current state: shop cars in state 9, the garage in 24,
     * 29 and 31, owned cars in 25, and none elsewhere.
     */
    private boolean hasMultipleItems() {
        MainCanvas game = super.game;
        int count;
        switch (super.manager.getState()) {
            case 9:
                count = game.getShopCars().length;
                break;
            case 24:
            case 29:
            case 31:
                count = MainCanvas.getGarageCount();
                break;
            case 25:
                count = game.getOwnedCarCount();
                break;
            default:
                count = 0;
        }

        return count > 1;
    }

    /**
     * Steps through the list that belongs to the current state and plays sound 6 even when no step
     * happens.
     */
    private void moveSelection(int delta) {
        MainCanvas game = super.game;
        switch (super.manager.getState()) {
            case 9: {
                byte[] items = game.getShopCars();
                this.stepSelection(items, items.length, delta);
                break;
            }
            case 24:
            case 29:
            case 31:
                this.stepSelection(MainCanvas.getGarageCars(), MainCanvas.getGarageCount(), delta);
                break;
            case 25:
                this.stepSelection(MainCanvas.getOwnedCars(), game.getOwnedCarCount(), delta);
                break;
            default:
                break;
        }
        super.game.playSound(6);
    }

    /**
     * Finds the current item's index and wraps the step around the list ends; with a single item,
     * or in a state without a list, nothing changes.
     */
    private void stepSelection(byte[] items, int count, int delta) {
        int index;
        // When the current item is missing, index ends at count, so +1 wraps to 0 and -1 gives
        // count - 1, the last item.
        for (index = 0; index < count && items[index] != this.currentItem; index++) {
        }
        int next;
        // For example, with count 4 and the item at index 3, a step of +1 gives 4, which wraps to
        // 0.
        if ((next = index + delta) < 0) {
            next = count - 1;
        } else if (next >= count) {
            next = 0;
        }
        if (this.hasMultipleItems()) {
            if (this.currentItem != -1) {
                // The old image is released before the transition, and the new one is loaded only
                // when applyPendingItem calls selectItem.
                this.iconId = -1;
                ImageCache.release(super.game.getItemImage(this.currentItem));
            }
            // The new item is selected once the transition finishes.
            this.pendingItem = items[next];
            this.pendingDelta = delta;
            if (delta > 0) {
                // Transition 9 follows a forward step and 11 a backward one.
                super.manager.startTransition(9);
                return;
            }
            super.manager.startTransition(11);
        }
    }

    /**
     * Menu 7 with an active career, 8 without.
     */
    private short pickMainMenu() {
        return (short) (super.game.hasActiveCareer() ? 7 : 8);
    }

    /**
     * Carries out a menu command. The loop only lets command 10 retry as command 13 when no career
     * exists; every other path returns.
     */
    public final void dispatchCommand(int command, short value) {
        while (true) {
            MainCanvas game = super.game;
            MenuManager manager = super.manager;
            switch (command) {
                case 5:
                    game.setSoundEnabled(value == 0);
                    manager.setState(2);
                    return;
                case 6: {
                    // Target states 44 and 45 need tiers 1 and 2 unlocked; a blocked request
                    // leaves the state unchanged.
                    boolean allowed;
                    switch (value) {
                        case 44:
                            allowed = super.game.isTierUnlocked(1);
                            break;
                        case 45:
                            allowed = super.game.isTierUnlocked(2);
                            break;
                        default:
                            allowed = true;
                            break;
                    }
                    if (allowed) {
                        super.manager.setState(value);
                        return;
                    }
                    break;
                }
                case 7:
                    this.assets.scroll(1);
                    super.game.playSound(6);
                    return;
                case 8:
                    this.assets.scroll(-1);
                    super.game.playSound(6);
                    return;
                case 9:
                    super.manager.setState(this.pickMainMenu());
                    return;
                case 10:
                    if (MainCanvas.hasCareer()) {
                        manager.pushState(14);
                        return;
                    }
                    // Without a career, command 10 starts a new one straight away instead of
                    // pushing state 14.
                    command = 13;
                    continue;
                // Buying pushes 26 when money covers the price. It pushes 27 when selling the
                // current car would cover it and the garage holds one car, and 28 otherwise.
                case 11: {
                    int money = MainCanvas.getMoney();
                    int price = game.getCarPrice(this.currentItem);
                    int sellValue = game.getSellPrice(MainCanvas.getCurrentCar());
                    if (money >= price) {
                        super.manager.pushState(26);
                        return;
                    }
                    // For example, money 300, price 500 and sell value 250 give 550 >= 500, so
                    // with one garage car state 27 is pushed.
                    if (money + sellValue >= price && MainCanvas.getGarageCount() == 1) {
                        super.manager.pushState(27);
                        return;
                    }
                    super.manager.pushState(28);
                    return;
                }
                case 12: {
                    byte part = this.subIndex;
                    byte car = this.currentItem;
                    byte level = MainCanvas.getUpgradeLevel(car, part);
                    // A level equal to the length of the part's table means the part is maxed
                    // (state 34); otherwise it checks the next level's price, pushing 33 when
                    // unaffordable and 32 when affordable.
                    if (level == MainCanvas.getUpgradeTable()[part].length) {
                        super.manager.pushState(34);
                        return;
                    }
                    if (MainCanvas.getMoney() < game.getUpgradePrice(car, part, level + 1)) {
                        super.manager.pushState(33);
                        return;
                    }
                    super.manager.pushState(32);
                    return;
                }
                // Resets the career and garage, sets up item 0, makes it the race car and saves
                // before showing state 15.
                case 13:
                    game.resetCareer();
                    game.resetGarage();
                    game.removeCar((byte) 0);
                    game.setEventState(0, 3);
                    game.addCar((byte) 0);
                    game.setRaceCar(0);
                    game.saveGame();
                    // When state 14 is on top it is replaced, so backing out does not return to
                    // it.
                    if (manager.getState() == 14) {
                        manager.replaceState(15);
                        return;
                    }
                    manager.pushState(15);
                    return;
                case 14:
                    game.resetCareer();
                    game.saveGame();
                    super.manager.setState(this.pickMainMenu());
                    return;
                case 15:
                    game.finish();
                    return;
                case 16:
                    game.setSoundEnabled(!MainCanvas.isSoundEnabled());
                    return;
                case 17:
                    game.setVibrationEnabled(!MainCanvas.isVibrationEnabled());
                    return;
                case 18:
                    game.setMusicEnabled(!MainCanvas.isMusicEnabled());
                    return;
                case 19:
                    // Language, game setting and texts are updated before the state changes, so
                    // the next menu draws in the new language. State 0 moves to 1, any other state
                    // to 10.
                    Language.select(value);
                    super.game.setLanguage(value);
                    super.game.reloadTexts();
                    if (manager.getState() == 0) {
                        manager.setState(1);
                        return;
                    }
                    manager.setState(10);
                    return;
                case 20:
                    this.moveSelection(1);
                    return;
                case 21:
                    this.moveSelection(-1);
                    return;
                case 22:
                    game.addCar(this.currentItem);
                    manager.setState(23);
                    return;
                case 24: {
                    // The active car is read before removal, and in state 27, which buys by
                    // selling, it is restored after the selected item is removed.
                    byte currentCar = MainCanvas.getCurrentCar();
                    game.removeCar(this.currentItem);
                    if (super.manager.getState() == 27) {
                        game.setActiveCar(currentCar);
                    }
                    if (game.getOwnedCarCount() == 0) {
                        manager.setState(23);
                        return;
                    }
                    // After a sale the first owned item is selected and pendingAction is set to 3;
                    // with nothing owned left, state 23 is entered.
                    this.selectItem(MainCanvas.getOwnedCars()[0]);
                    manager.pendingAction = 3;
                    return;
                }
                case 25:
                    game.setActiveCar(this.currentItem);
                    if (MainCanvas.getGarageCount() == 1) {
                        manager.setState(23);
                        return;
                    }
                    this.selectItem(MainCanvas.getGarageCars()[0]);
                    manager.pendingAction = 3;
                    return;
                case 27:
                    // Stores the part chosen from the menu, which the upgrade labels and command
                    // 12 then use.
                    this.subIndex = (byte) value;
                    return;
                case 28:
                    super.game.buyUpgrade(this.currentItem, this.subIndex);
                    manager.pendingAction = 3;
                    return;
                case 29:
                    // Shows the next waiting message; when none is left it sets pendingAction 3
                    // and clears bufferFilled, so a later message pushes state 46 afresh.
                    if (!this.loadOverlay()) {
                        super.manager.pendingAction = 3;
                        this.bufferFilled = false;
                    }
                    return;
                case 30:
                    super.manager.setState(35);
                    return;
                case 31:
                    // A test drive uses race car 0 and returns to menu 10 when that menu is on the
                    // stack, otherwise to 22.
                    game.setRaceCar(0);
                    this.prepareEvent(MainCanvas.TEST_DRIVE, 1);
                    if (super.manager.containsState(10)) {
                        super.game.setReturnMenu(10);
                    } else {
                        super.game.setReturnMenu(22);
                    }
                    this.launchRace();
                    return;
                case 32:
                    game.setRaceCar(this.currentItem);
                    this.prepareEvent(game.getCareerEvent(), 2);
                    super.game.setReturnMenu(this.pickMainMenu());
                    this.launchRace();
                    return;
                case 33:
                    // Prepares the chosen event in mode 3 without launching it, returning to the
                    // current state; command 34 launches it with the current car.
                    this.prepareEvent(value, 3);
                    super.game.setReturnMenu(manager.getState());
                    return;
                case 34:
                    game.setRaceCar(MainCanvas.getCurrentCar());
                    this.prepareEvent(this.slot, 3);
                    this.launchRace();
                    return;
                case 35:
                    manager.setState(game.getNextMenu());
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Chooses one key per call and forwards it as a press or release according to keyDown; a key
     * of 0 sends nothing.
     */
    public final void dispatchKey() {
        int key;
        // In state 31 a locked input sends nothing; otherwise a tap in the soft key strip sends 53
        // and anything else replays lastKey.
        if (super.manager.getState() == 31) {
            if (super.game.isInputLocked()) {
                key = 0;
            } else {
                if (super.game.isOverlayVisible()) {
                    this.lastKey = super.game.getOverlayKey();
                }

                // A tap inside the soft key strip counts as the select key.
                if (MainCanvas.pointerX > super.helper.getX() && MainCanvas.pointerX < super.game.getWidth()
                        && MainCanvas.pointerY > super.helper.getY()
                        && MainCanvas.pointerY < super.helper.getY() + MainCanvas.softKeyHeight) {
                    key = 53;
                } else {
                    super.game.clearPointer();
                    // The pointer is cleared, and lastKey keeps its last overlay value when the
                    // overlay is hidden.
                    key = this.lastKey;
                }
            }
        } else if (super.game.isInputLocked()) {
            key = 0;
        } else if (super.game.isOverlayVisible()) {
            this.lastKey = super.game.getOverlayKey();
            key = this.lastKey;
        } else {
            // Outside state 31, a locked input gives 0, a visible overlay gives its key, and
            // otherwise the game's key queue is polled.
            key = super.game.pollKey();
        }

        if (key != 0) {
            if (MainCanvas.keyDown) {
                super.game.keyPressed(key);
                return;
            }
            super.game.keyReleased(key);
        }
    }

    public final void onPause() {
    }
}
