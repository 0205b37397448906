/*
 * Keeps the whole game state in static fields and runs it through one canvas. The constructor
 * loads the save, selects the language, builds the text resources, menu manager and ShopScreen,
 * and puts the manager in state 4. start then launches a thread whose run loop drains queued key
 * presses, ticks the screen in state 8 and repaints every frame; paint and that loop step share
 * the canvas monitor, while key queuing shares the keys array lock. Career, garage and setting
 * changes rewrite the whole state into one record through saveGame, which loadGame reads back in
 * the same order. A race is handed over by startEvent, startRace, handleExit and getNextMenu, in
 * that order.
 */
package lanleto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game: the loop, painting, keys and pointer, the career, the settings and the save.
 */
final class MainCanvas extends Canvas implements Runnable {

    /**
     * Milliseconds slept after each frame, so the loop runs at most 20 frames a second, fewer when
     * ticking and painting take time.
     */
    private static final int FRAME_TIME = 50;
    private static final String STORE = "lanleto";
    /**
     * The money a career starts with after resetCareer.
     */
    private static final int START_MONEY = 3000;
    /**
     * The number of garage slots, the length of garage and the value getGarageCapacity reports.
     */
    private static final int GARAGE_CAPACITY = 3;
    /**
     * Career events 0 to 23, three tiers of eight; index 24 is TEST_DRIVE, for which eventStates
     * has a slot but bestPoints and records do not.
     */
    private static final int EVENTS = 24;
    static final int TEST_DRIVE = 24;
    /**
     * Buying prices by car id; getSellPrice pays half, so car 2 costs 5000 and sells for 2500.
     */
    private static final int[] CAR_PRICES = {1000, 2500, 5000, 9000, 15000, 24000};
    private static final byte[] SHOP_CARS = {0, 1, 2, 3, 4, 5};
    /**
     * Rows are upgrade parts, columns the base price of levels 1 to 4; getUpgradePrice scales them
     * by (car + 2) / 2, so part 0 level 1 costs 300 on car 0 and 600 on car 2.
     */
    private static final int[][] UPGRADE_TABLE = {{300, 600, 1200, 2400}, {200, 400, 800, 1600},
            {150, 300, 600, 1200}, {250, 500, 1000, 2000}};
    // The opponents' car of events 0..23 and of the test drive, 24.
    private static final byte[] EVENT_CARS = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 0};
    /**
     * Per tier, an event's prize is PRIZE_BASE plus PRIZE_STEP times its position in the tier:
     * event 10 is tier 1, position 2, so 1000 + 150 * 2 = 1300.
     */
    private static final int[] PRIZE_BASE = {400, 1000, 3000};
    private static final int[] PRIZE_STEP = {50, 150, 300};
    /**
     * Points for places 1 to 4; eight first places give a tier the 40 that getTierRank needs for
     * rank 3.
     */
    private static final int[] POINTS = {5, 3, 1, 0};
    /**
     * The reputation each tier needs to open; tier 0 needs 0, so it is always open.
     */
    private static final int[] TIER_THRESHOLDS = {0, 8, 16};

    /** Pairs of resource id and flags: bit 2 loads on the loading pages, bit 1 << n is group n. */
    static final long[] resourceTable = {MenuManager.BACKGROUND, 2L, 62, 1L << 6, 215, 1L << 5, 221, 1L << 4, 222, 1L << 4};
    /**
     * The last pointer position, -1 when cleared; static so the screens can read it while handling
     * dispatchKey.
     */
    static int pointerX = -1;
    static int pointerY = -1;
    /**
     * True between a pointer press and its release.
     */
    static boolean keyDown;
    /**
     * The default font height plus 4: the height of the soft-key bar and of the rows that pollKey
     * hit-tests for the arrows.
     */
    static int softKeyHeight;

    // Settings.
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static boolean musicOn = true;
    private static int language;
    private static int introsShown;
    /**
     * Set once a save has been written or read; needsSetup returns its inverse.
     */
    private static boolean saved;
    // The career.
    static int money;
    /**
     * Slots 0 to garageCount - 1 hold owned car ids, kept contiguous by removeCar; later slots are
     * stale.
     */
    private static final byte[] garage = new byte[GARAGE_CAPACITY];
    private static int garageCount;
    /**
     * -1 when no car is current.
     */
    private static byte currentCar = -1;
    private static byte lastItem = -1;
    /**
     * Upgrade level per shop car and part, starting at 0; cleared whenever the car is sold or the
     * garage is reset.
     */
    private static final byte[][] upgrades = new byte[SHOP_CARS.length][UPGRADE_TABLE.length];
    /**
     * Per event: 0 not yet opened, 3 open, 4 won, as handleExit, getCareerEvent and isEventWon use
     * them.
     */
    static final byte[] eventStates = new byte[EVENTS + 1];
    static final byte[] bestPoints = new byte[EVENTS];
    /**
     * Best race time per event in milliseconds; 0 means no record, which formatRecord shows as
     * dashes.
     */
    private static final int[] records = new int[EVENTS];
    private static int totalWinnings;
    private static int lastPrize;

    /**
     * The number of id and flag pairs in resourceTable.
     */
    final int resourceCount = resourceTable.length / 2;
    final BaseScreen screen;
    final MenuManager manager;
    private final GameMIDlet midlet;
    private final TextResources assets;
    /**
     * Tier-unlock messages queued by handleExit, taken oldest first by pollMessage and dropped by
     * resetCareer.
     */
    private final Vector messages = new Vector();
    /**
     * Presses queued by keyPressed until the loop drains them; a press beyond 16 in one frame is
     * dropped.
     */
    private final int[] keys = new int[16];
    int keyCount;
    /**
     * Volatile so the loop thread sees stop and finish, which run on other threads.
     */
    volatile boolean running;
    private boolean active = true;
    /**
     * The loop ticks the screen only while this is 8, and passes keys to it only while stateMode
     * is also 2.
     */
    private int nextState;
    private int stateMode;
    /**
     * Arrow positions the screen sets while drawing; paint resets them to -1 first, and -1 turns
     * the hit test off.
     */
    private int leftArrowX = -1;
    private int leftArrowY = -1;
    private int rightArrowX = -1;
    private int rightArrowY = -1;
    // The race hand-over: mode 0 none, 1 test drive, 2 career, 3 replay.
    private int pendingMode;
    private int pendingSlot;
    private boolean resultPending;
    int resultCode;
    int raceTime;
    private int returnMenu = -1;
    private int raceCar;
    private byte rivalCar;
    private int laps;
    private int track;

    /**
     * loadGame has to come before Language.select so the saved language is used, and the texts are
     * reloaded after it so they are in that language. The manager is given the screen before its
     * first state is set.
     */
    MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        softKeyHeight = Font.getDefaultFont().getHeight() + 4;
        loadGame();
        Language.select(language);
        this.assets = new TextResources();
        this.assets.reload();
        MenuLayout helper = new MenuLayout();
        this.manager = new MenuManager(this, this.assets, helper);
        this.screen = new ShopScreen(this, this.assets, this.manager, helper);
        this.manager.setScreen(this.screen);
        this.manager.setState(4);
    }

    // ---- The loop ----

    void start() {
        this.running = true;
        new Thread(this).start();
    }

    void stop() {
        this.running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            // The step is capped at 200 ms, so after a long stall, such as while hidden, the game
            // moves at most 200 ms in one frame.
            int delta = (int) Math.min(now - last, 200);
            last = now;
            synchronized (this) {
                int[] pressed;
                // Copying and clearing under the keys lock lets keyPressed keep queuing from the
                // event thread without a press being lost or handled twice. Presses drained while
                // the state is not 8, or the mode not 2, are discarded.
                synchronized (this.keys) {
                    pressed = new int[this.keyCount];
                    System.arraycopy(this.keys, 0, pressed, 0, this.keyCount);
                    this.keyCount = 0;
                }
                if (this.nextState == 8) {
                    this.screen.tick(delta);
                    if (this.stateMode == 2) {
                        this.screen.handleInput(pressed);
                    }
                }
            }
            // serviceRepaints waits for paint to finish, so a frame is drawn before the sleep;
            // paint also holds the canvas lock, so it never overlaps a tick.
            this.repaint();
            this.serviceRepaints();
            waitFrame();
        }
    }

    static void waitFrame() {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(FRAME_TIME);
        } catch (InterruptedException e) {
        }
    }

    protected synchronized void paint(Graphics g) {
        // Only arrows the screen draws in this paint can be hit by the pointer.
        this.leftArrowX = this.leftArrowY = this.rightArrowX = this.rightArrowY = -1;
        this.screen.drawScreen(g);
    }

    protected void showNotify() {
        this.screen.onShow();
    }

    protected void hideNotify() {
        this.screen.onPause();
    }

    void setNextState(int state) {
        this.nextState = state;
    }

    void setStateMode(int mode) {
        this.stateMode = mode;
    }

    void setRepaint(boolean repaint) {
        if (repaint) {
            this.repaint();
        }
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isInputLocked() {
        return !this.active;
    }

    /**
     * Ends the loop and tells the platform the MIDlet has finished.
     */
    void finish() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }

    // ---- Keys, pointer and the soft-key bar ----

    protected void keyPressed(int key) {
        // Runs on the event thread and only queues the key; the loop hands it to the screen on its
        // next frame.
        synchronized (this.keys) {
            if (this.keyCount < this.keys.length) {
                this.keys[this.keyCount++] = key;
            }
        }
    }

    protected void keyReleased(int key) {
        // Releases are not queued: they go straight to the screen on the event thread, outside the
        // canvas lock.
        this.screen.onReleaseKey(key);
    }

    protected void pointerPressed(int x, int y) {
        // The position and press state are stored before dispatchKey so the screen can read them
        // through getOverlayKey and pollKey.
        pointerX = x;
        pointerY = y;
        keyDown = true;
        this.screen.dispatchKey();
    }

    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        keyDown = false;
        this.screen.dispatchKey();
    }

    void clearPointer() {
        pointerX = -1;
        pointerY = -1;
    }

    boolean isOverlayVisible() {
        // The soft-key bar is shown only on devices that report pointer events.
        return this.hasPointerEvents();
    }

    void drawOverlay(Graphics g) {
        int w = this.getWidth();
        int y = this.getHeight() - softKeyHeight;
        // The clip is reset to the whole screen first, so a clip left by the screen's drawing
        // cannot cut the bar off.
        g.setClip(0, 0, w, this.getHeight());
        g.setColor(0x000000);
        g.fillRect(0, y, w, softKeyHeight);
        g.setColor(0xFFFFFF);
        // The divider at half the width matches the split that getOverlayKey uses: text 94 labels
        // the left half, text 6 the right.
        g.drawLine(w / 2, y, w / 2, y + softKeyHeight);
        g.drawString(this.assets.getText(94).toString(), w / 4, y + 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(this.assets.getText(6).toString(), w * 3 / 4, y + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The key of the bar half under the pointer: select on the left, back on the right.
     */
    int getOverlayKey() {
        if (pointerY >= this.getHeight() - softKeyHeight) {
            // On a 240 pixel wide screen, a touch at x 100 in the bar gives -6 and one at x 150
            // gives -7. Outside the bar, the arrows are tried.
            return pointerX < this.getWidth() / 2 ? -6 : -7;
        }
        return this.pollKey();
    }

    /**
     * Left or right when the pointer is on the row of that arrow, else 0.
     */
    int pollKey() {
        // The left arrow wins when the pointer is on both rows; -3 is left and -4 is right.
        if (isOnRow(this.leftArrowX, this.leftArrowY)) {
            return -3;
        }
        if (isOnRow(this.rightArrowX, this.rightArrowY)) {
            return -4;
        }
        return 0;
    }

    private static boolean isOnRow(int x, int y) {
        // x at -1 means the arrow was not drawn this frame. Only the vertical position is tested:
        // for an arrow at y 100 with softKeyHeight 18, the row is y 98 to 115.
        return x >= 0 && pointerY >= y - 2 && pointerY < y - 2 + softKeyHeight;
    }

    void setLeftArrowX(int x) {
        this.leftArrowX = x;
    }

    void setLeftArrowY(int y) {
        this.leftArrowY = y;
    }

    void setRightArrowX(int x) {
        this.rightArrowX = x;
    }

    void setRightArrowY(int y) {
        this.rightArrowY = y;
    }

    // ---- Resources, texts and sound ----

    static void releaseResources(long flags) {
        // A resource is released when any bit of flags matches its own flags.
        for (int i = 0; i < resourceTable.length; i += 2) {
            if ((resourceTable[i + 1] & flags) != 0L) {
                ImageCache.release((int) resourceTable[i]);
            }
        }
    }

    void loadImageGroup(int group) {
        // Group n is bit 1 << n, so group 4 loads images 221 and 222; an image that fails to load
        // is skipped.
        for (int i = 0; i < resourceTable.length; i += 2) {
            if ((resourceTable[i + 1] & (1L << group)) != 0L) {
                ImageCache.load((int) resourceTable[i]);
            }
        }
    }

    int getItemImage(int item) {
        // Item images follow item ids from 100, so car 3 uses image 103.
        return 100 + item;
    }

    int getItemIconId(int item) {
        return this.getItemImage(item);
    }

    void drawItemFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xC0C0C0);
        // drawRect covers width + 1 pixels, so width - 3 from x + 1 spans x + 1 to x + width - 2,
        // leaving a one-pixel margin on each side.
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * The race car's picture in the middle of the screen.
     */
    void drawPreview(Graphics g) {
        // Frame 0 is drawn centred; when the image is not loaded, size is 0 and drawFrame draws
        // nothing.
        int size = ImageCache.frameSize(this.getItemImage(this.raceCar));
        ImageCache.drawFrame(g, this.getItemImage(this.raceCar), 0, (this.getWidth() - size) / 2,
                (this.getHeight() - size) / 2);
    }

    void reloadTexts() {
        this.assets.reload();
    }

    void playSound(int sound) {
        if (soundOn) {
            try {
                // Plays tone note 60 + sound for 60 ms at volume 60, and only while sound is on.
                Manager.playTone(60 + sound, 60, 60);
            } catch (Exception e) {
                // A device without audio stays silent.
            }
        }
    }

    TextBuffer getMenuText(int state) {
        // Menu titles are texts 200 + state.
        return this.assets.getText(200 + state);
    }

    /**
     * Text id; the sound, vibration and music labels add On or Off.
     */
    TextBuffer getDefaultText(int id, TextBuffer text) {
        text.append(this.assets.getText(id));
        // Ids 75, 76 and 77 are the sound, vibration and music labels, and texts 102 and 103 are
        // the words for on and off; with vibration off, id 76 gives its label, ": " and text 103.
        if (id >= 75 && id <= 77) {
            boolean on = id == 75 ? soundOn : id == 76 ? vibrationOn : musicOn;
            text.append(": ").append(this.assets.getText(on ? 102 : 103));
        }
        return text;
    }

    void formatNumber(int value, boolean grouped, TextBuffer out) {
        if (value < 0) {
            out.append('-');
            value = -value;
        }
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); ++i) {
            out.append(digits.charAt(i));
            int left = digits.length() - 1 - i;
            // A comma follows a digit when the digits left after it are a positive multiple of
            // three: 1234567 gives 1,234,567.
            if (grouped && left > 0 && left % 3 == 0) {
                out.append(',');
            }
        }
    }

    void formatMoney(int value, TextBuffer out) {
        out.append('$');
        this.formatNumber(value, true, out);
    }

    /**
     * A race time as m:ss.t, or --:--.- for none.
     */
    static void formatRecord(int time, TextBuffer out) {
        if (time <= 0) {
            out.append("--:--.-");
            return;
        }
        // 83450 ms gives 83450 / 60000 = 1 minute, 83 % 60 = 23 seconds and 834 % 10 = 4 tenths,
        // shown as 1:23.4.
        int seconds = time / 1000 % 60;
        out.append(time / 60000).append(':').append(seconds < 10 ? "0" : "").append(seconds).append('.')
                .append(time / 100 % 10);
    }

    static TextBuffer formatProgress(int progress, TextBuffer out) {
        return out.append(progress).append('%');
    }

    // ---- Settings ----

    static boolean isSoundEnabled() {
        return soundOn;
    }

    static boolean isVibrationEnabled() {
        return vibrationOn;
    }

    static boolean isMusicEnabled() {
        return musicOn;
    }

    void setSoundEnabled(boolean on) {
        // Each setting change writes the whole save at once.
        soundOn = on;
        this.saveGame();
    }

    void setVibrationEnabled(boolean on) {
        vibrationOn = on;
        this.saveGame();
    }

    void setMusicEnabled(boolean on) {
        musicOn = on;
        this.saveGame();
    }

    void setLanguage(int lang) {
        language = lang;
        this.saveGame();
    }

    static boolean isIntroShown(int intro) {
        // Bit n of introsShown records intro n, so up to 32 intros fit.
        return (introsShown & (1 << intro)) != 0;
    }

    void markIntroShown(int intro) {
        introsShown |= 1 << intro;
        this.saveGame();
    }

    boolean needsSetup() {
        return !saved;
    }

    // ---- The save ----

    void saveGame() {
        // The fields must be written in exactly the order loadGame reads them. Record 1 is the
        // only record: it is added on the first save and overwritten afterwards. On an exception,
        // saved keeps its old value.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(musicOn);
            out.writeInt(language);
            out.writeInt(introsShown);
            out.writeInt(money);
            out.writeInt(garageCount);
            out.write(garage);
            out.writeByte(currentCar);
            out.writeByte(lastItem);
            for (int car = 0; car < upgrades.length; ++car) {
                out.write(upgrades[car]);
            }
            out.write(eventStates);
            out.write(bestPoints);
            for (int i = 0; i < EVENTS; ++i) {
                out.writeInt(records[i]);
            }
            out.writeInt(totalWinnings);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            // The game goes on unsaved.
        }
    }

    private static void loadGame() {
        // Runs from the constructor before the texts exist. An exception partway leaves the fields
        // read so far in place while saved stays false; with no record, the defaults stay.
        saved = false;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                musicOn = in.readBoolean();
                language = in.readInt();
                introsShown = in.readInt();
                money = in.readInt();
                garageCount = in.readInt();
                in.readFully(garage);
                currentCar = in.readByte();
                lastItem = in.readByte();
                for (int car = 0; car < upgrades.length; ++car) {
                    in.readFully(upgrades[car]);
                }
                in.readFully(eventStates);
                in.readFully(bestPoints);
                for (int i = 0; i < EVENTS; ++i) {
                    records[i] = in.readInt();
                }
                totalWinnings = in.readInt();
                saved = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Nothing readable counts as a first start.
        }
    }

    // ---- Cars and the garage ----

    static int getMoney() {
        return money;
    }

    byte[] getShopCars() {
        return SHOP_CARS;
    }

    int getCarPrice(byte car) {
        return CAR_PRICES[car];
    }

    int getSellPrice(byte car) {
        // Any car sells for half its buying price.
        return CAR_PRICES[car] / 2;
    }

    int getCarDescriptionId(byte car) {
        // Car descriptions are texts 175 + car.
        return 175 + car;
    }

    static byte getCurrentCar() {
        return currentCar;
    }

    int getLastItem() {
        return lastItem;
    }

    static byte[] getGarageCars() {
        return garage;
    }

    static int getGarageCount() {
        return garageCount;
    }

    int getGarageCapacity() {
        return GARAGE_CAPACITY;
    }

    private static int indexOfCar(byte car) {
        for (int i = 0; i < garageCount; ++i) {
            if (garage[i] == car) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The garage cars other than the current one: those that can be sold.
     */
    static byte[] getOwnedCars() {
        // The result is trimmed to its exact length; garage {0, 2, 4} with car 2 current gives {0,
        // 4}.
        byte[] owned = new byte[garageCount];
        int count = 0;
        for (int i = 0; i < garageCount; ++i) {
            if (garage[i] != currentCar) {
                owned[count++] = garage[i];
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(owned, 0, result, 0, count);
        return result;
    }

    int getOwnedCarCount() {
        return getOwnedCars().length;
    }

    /**
     * Buys car: when the money is short and the garage holds one car, that car is traded in first.
     */
    void addCar(byte car) {
        // A car already owned is neither charged nor added.
        if (indexOfCar(car) != -1) {
            return;
        }
        int price = this.getCarPrice(car);
        // The trade-in sells the only car for half price before charging: with 2000, owning car 2
        // and buying car 1 at 2500, the sale brings 4500 and the purchase leaves 2000.
        if (money < price && garageCount == 1) {
            this.removeCar(garage[0]);
        }
        money -= price;
        garage[garageCount++] = car;
        // The bought car becomes the current car and the last item.
        currentCar = car;
        lastItem = car;
        this.saveGame();
    }

    /**
     * Sells an owned car; selling the current car makes the first other car current.
     */
    void removeCar(byte car) {
        int index = indexOfCar(car);
        if (index == -1) {
            return;
        }
        money += this.getSellPrice(car);
        // The later slots shift left so the filled slots stay contiguous: removing car 2 from {0,
        // 2, 4} copies car 4 into slot 1, giving {0, 4}.
        System.arraycopy(garage, index + 1, garage, index, garageCount - index - 1);
        --garageCount;
        // A sold car loses its upgrades, so buying it again starts at level 0.
        upgrades[car] = new byte[UPGRADE_TABLE.length];
        if (car == currentCar) {
            currentCar = garageCount > 0 ? garage[0] : -1;
        }
        this.saveGame();
    }

    void setActiveCar(byte car) {
        currentCar = car;
        this.saveGame();
    }

    /**
     * Clears events 0 to 23, points, records, winnings and messages, but leaves the garage, the
     * settings and the test-drive slot alone, and does not save.
     */
    void resetCareer() {
        money = START_MONEY;
        for (int e = 0; e < EVENTS; ++e) {
            eventStates[e] = 0;
            bestPoints[e] = 0;
            records[e] = 0;
        }
        totalWinnings = 0;
        lastPrize = 0;
        this.messages.removeAllElements();
    }

    void resetGarage() {
        // Empties the garage from the last slot down, clearing each car's upgrades; money is not
        // touched and nothing is saved.
        while (garageCount > 0) {
            upgrades[garage[--garageCount]] = new byte[UPGRADE_TABLE.length];
        }
        currentCar = -1;
    }

    // ---- Upgrades ----

    static int[][] getUpgradeTable() {
        return UPGRADE_TABLE;
    }

    static byte getUpgradeLevel(int car, int part) {
        return upgrades[car][part];
    }

    int getUpgradePrice(int car, int part, int level) {
        // level counts from 1; a level-2 part 1 upgrade on car 4 costs 400 * 6 / 2 = 1200.
        return UPGRADE_TABLE[part][level - 1] * (car + 2) / 2;
    }

    void buyUpgrade(int car, int part) {
        // Charges the next level, one above the current one, then raises it and saves.
        money -= this.getUpgradePrice(car, part, upgrades[car][part] + 1);
        ++upgrades[car][part];
        this.saveGame();
    }

    void formatUpgradeName(int level, boolean marked, TextBuffer out) {
        if (marked) {
            // A marked entry gets a "> " before text 186 + level.
            out.append("> ");
        }
        out.append(this.assets.getText(186 + level));
    }

    // ---- Events ----

    int getEventType(int event) {
        // The last event of each tier (7, 15 and 23) is type 1 and the rest type 2; the test
        // drive, 24 % 8 = 0, is type 2.
        return event % 8 == 7 ? 1 : 2;
    }

    int getEventTrack(int event) {
        return event % 8;
    }

    byte getEventCar(int event) {
        return EVENT_CARS[event];
    }

    int getEventLaps(int event) {
        // The test drive runs 1 lap; tier t events run 2 + t laps, so events 0 to 7 run 2, 8 to 15
        // run 3, and 16 to 23 run 4.
        return event == TEST_DRIVE ? 1 : 2 + event / 8;
    }

    int getEventNameId(int event) {
        return 150 + event;
    }

    int getEventPrize(int event) {
        // Event 5 pays 400 + 50 * 5 = 650; the test drive pays nothing.
        return event == TEST_DRIVE ? 0 : PRIZE_BASE[event / 8] + PRIZE_STEP[event / 8] * (event % 8);
    }

    void setEventState(int event, int state) {
        eventStates[event] = (byte) state;
    }

    boolean isEventWon(int event) {
        return eventStates[event] == 4;
    }

    static int getEventRecord(int event) {
        return records[event];
    }

    /**
     * The first open event not won; the final when all are won.
     */
    int getCareerEvent() {
        // When no event is in state 3, for example before the career starts, this also returns 23.
        for (int e = 0; e < EVENTS; ++e) {
            if (eventStates[e] == 3) {
                return e;
            }
        }
        return EVENTS - 1;
    }

    static boolean hasCareer() {
        // The career counts as started once event 0 leaves state 0.
        return eventStates[0] != 0;
    }

    boolean hasActiveCareer() {
        return hasCareer() && !this.isEventWon(EVENTS - 1);
    }

    TextBuffer getStatusText() {
        // Text 192 is formatted with the current event's name; text 193 is shown when no career is
        // active.
        if (!this.hasActiveCareer()) {
            return this.assets.getText(193);
        }
        return this.assets.getText(192).format(new TextBuffer[]{this.assets.getText(this.getEventNameId(this.getCareerEvent()))});
    }

    // ---- Tiers ----

    int getTierScore(int tier) {
        int score = 0;
        // Sums the best points of the tier's eight events, giving 0 to 40.
        for (int e = tier * 8; e < tier * 8 + 8; ++e) {
            score += bestPoints[e];
        }
        return score;
    }

    int getReputation() {
        // Reputation runs from 0 to 120; first place in every tier 0 event gives 40, which opens
        // tiers 1 and 2.
        return this.getTierScore(0) + this.getTierScore(1) + this.getTierScore(2);
    }

    int getTierThreshold(int tier) {
        return TIER_THRESHOLDS[tier];
    }

    boolean isTierUnlocked(int tier) {
        return this.getReputation() >= TIER_THRESHOLDS[tier];
    }

    /**
     * The first locked tier, or the last tier when all are open.
     */
    int getNextTier() {
        // With reputation 10, tier 1 (8) is open and tier 2 (16) is not, so 2 is returned.
        for (int tier = 1; tier < TIER_THRESHOLDS.length; ++tier) {
            if (!this.isTierUnlocked(tier)) {
                return tier;
            }
        }
        return TIER_THRESHOLDS.length - 1;
    }

    boolean isTierComplete(int tier) {
        // Every event of the tier must be in state 4.
        for (int e = tier * 8; e < tier * 8 + 8; ++e) {
            if (!this.isEventWon(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rank from the tier score: below 24 is 0, below 32 is 1, below 40 is 2, 40 is 3.
     */
    int getTierRank(int tier) {
        int score = this.getTierScore(tier);
        // A tier score of 30 gives rank 1.
        return score < 24 ? 0 : score < 32 ? 1 : score < 40 ? 2 : 3;
    }

    boolean hasMaxRank() {
        // Rank 3 in all three tiers takes first place, 5 points, in all 24 events.
        return this.getTierRank(0) == 3 && this.getTierRank(1) == 3 && this.getTierRank(2) == 3;
    }

    static int getTotalWinnings() {
        return totalWinnings;
    }

    static int getLastPrize() {
        return lastPrize;
    }

    TextBuffer pollMessage() {
        // Returns null when no message is queued.
        if (this.messages.isEmpty()) {
            return null;
        }
        TextBuffer message = (TextBuffer) this.messages.elementAt(0);
        this.messages.removeElementAt(0);
        return message;
    }

    // ---- The race hand-over ----

    void setTrack(int track) {
        this.track = track;
    }

    void setRaceCar(int car) {
        this.raceCar = car;
    }

    void setCar(byte car) {
        this.rivalCar = car;
    }

    void setEventParam(int laps) {
        this.laps = laps;
    }

    void setReturnMenu(int menu) {
        this.returnMenu = menu;
    }

    /**
     * Records the pending event (mode 1 test drive, 2 career, 3 replay) and clears the last result.
     */
    void startEvent(int mode, int slot) {
        this.pendingMode = mode;
        // Clearing resultPending lets handleExit apply this race's outcome once.
        this.pendingSlot = slot;
        this.resultCode = 0;
        this.resultPending = false;
    }

    boolean hasPendingEvent() {
        return this.pendingMode != 0;
    }

    boolean hasPendingResult() {
        return this.resultPending;
    }

    int getResultCode() {
        return this.resultCode;
    }

    TextBuffer getResultText(int result) {
        // Places 1 to 4 map to texts 181 to 184; any other result asks for text -1.
        return this.assets.getText(result >= 1 && result <= 4 ? 180 + result : -1);
    }

    /**
     * Runs the race, then brings the menus back in the loading state 6.
     */
    void startRace() {
        this.screen.cancelSelection();
        // The race takes the race car's upgrade levels, the rival's car and the lap count set
        // beforehand; its place and time are read as soon as it is built.
        Race race = new Race(this.raceCar, upgrades[this.raceCar], this.rivalCar, this.laps);
        // A test drive stores result 0, so handleExit gives it no points, record or prize.
        this.resultCode = this.pendingMode == 1 ? 0 : race.place;
        this.raceTime = race.time;
        this.setActive(true);
        this.screen.resetProgress();
        this.manager.setState(6);
    }

    /**
     * Applies the outcome of the race once: prize, points, won, record and messages, then saves.
     */
    void handleExit() {
        // Nothing is done with no race pending or with the outcome already applied; resultPending
        // is set first, so repeated calls do nothing until startEvent or getNextMenu clears it.
        if (this.pendingMode == 0 || this.resultPending) {
            return;
        }
        this.resultPending = true;
        lastPrize = 0;
        int event = this.pendingSlot;
        int place = this.resultCode;
        // Test drives are also kept out by the event bound, since their slot has no points or
        // record entry.
        if (place >= 1 && place <= 4 && event < EVENTS) {
            // The tiers open before this race are noted so that a message goes out only for a tier
            // this race opens.
            boolean[] wasOpen = {true, this.isTierUnlocked(1), this.isTierUnlocked(2)};
            // Best points only ever rise; a worse place later keeps the old points.
            if (POINTS[place - 1] > bestPoints[event]) {
                bestPoints[event] = (byte) POINTS[place - 1];
            }
            // Any place from 1 to 4 can set a record: the first time, or any faster one.
            if (records[event] == 0 || this.raceTime < records[event]) {
                records[event] = this.raceTime;
            }
            if (place <= 3) {
                eventStates[event] = 4;
                // The next event opens only from state 0, so an event already won is not set back
                // to open.
                if (event + 1 < EVENTS && eventStates[event + 1] == 0) {
                    eventStates[event + 1] = 3;
                }
                // Each place lower halves the prize: event 5 pays 650 for first, 325 for second
                // and 162 for third.
                lastPrize = this.getEventPrize(event) >> (place - 1);
            }
            // Fourth place leaves lastPrize at 0, so money and winnings do not change.
            money += lastPrize;
            totalWinnings += lastPrize;
            for (int tier = 1; tier < wasOpen.length; ++tier) {
                if (!wasOpen[tier] && this.isTierUnlocked(tier)) {
                    // Text 191 is formatted with the tier name, text 130 + tier.
                    this.messages.addElement(this.assets.getText(191).format(new TextBuffer[]{this.assets.getText(130 + tier)}));
                }
            }
        }
        // The save is written even when no outcome was applied.
        this.saveGame();
    }

    /**
     * The return menu; ends the pending race. -1 when no race is pending.
     */
    int getNextMenu() {
        if (this.pendingMode == 0 && !this.resultPending) {
            return -1;
        }
        // Both flags are cleared so the next race starts fresh; the menu returned is the one last
        // given to setReturnMenu.
        this.pendingMode = 0;
        this.resultPending = false;
        return this.returnMenu;
    }
}
