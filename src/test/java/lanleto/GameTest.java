/*
 * Drives the game end to end inside a headless MicroEmulator with an in-memory record store,
 * checking menu states, labels and saved values after each key, tap or direct command. All tests
 * share one MIDlet, canvas and menu found once in start, and later tests depend on what earlier
 * ones left, such as the language, the career, money and event results, so name order matters.
 * Direct touches of the menu or screen hold the canvas monitor, as settle does when it reads the
 * busy flags. restart builds another canvas over the same saved data to check what persists.
 */
package lanleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet once in MicroEmulator and plays it through its keys, taps and
 * screens, in order: first start, menus, career, upgrades, races, championship, quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * The negative key codes MenuManager.handleInput reacts to for up, down, left, right, fire and
     * back.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static GameMIDlet midlet;
    static MainCanvas game;
    static MenuManager menu;

    @BeforeClass
    public static void start() {
        // The system class loader lets the test's static reads and writes, such as
        // MainCanvas.money, reach the running game.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "lanleto.GameMIDlet"});
        // Polls up to 100 times at 50 ms, about 5 s, until the display shows the canvas.
        for (int i = 0; i < 100 && game == null; ++i) {
            sleep(50);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            game = midlet == null ? null : (MainCanvas) Display.getDisplay(midlet).getCurrent();
        }
        menu = game.manager;
    }

    /** Puts back the image that a2 takes away, also when a2 times out. */
    @After
    public void restoreImages() {
        MainCanvas.resourceTable[0] = MenuManager.BACKGROUND;
    }

    static void sleep(int ms) {
        try {
            // An interrupt only shortens the wait.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until the game has handled what it was given, blink and slide included. */
    static void settle() {
        // Busy while queued keys remain, the menu blinks or slides, or a popup action awaits
        // update, so a key's full effect lands before the next; there is no time limit.
        boolean busy = true;
        while (busy) {
            sleep(50);
            synchronized (game) {
                busy = game.keyCount > 0 || menu.isBusy() || menu.pendingAction != 0;
            }
        }
    }

    static void keys(int... codes) {
        for (int code : codes) {
            // Each key settles before the next, because fire only starts a blink and the item runs
            // later.
            game.keyPressed(code);
            settle();
        }
    }

    static void tap(int x, int y) {
        // Press and release at one point, then settle.
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        settle();
    }

    static void waitFor(int state) {
        // Polls for about 5 s before asserting, so a slow change passes and a wrong state fails
        // showing both values.
        for (int i = 0; i < 100 && menu.getState() != state; ++i) {
            sleep(50);
        }
        assertEquals(state, menu.getState());
    }

    static void go(int state) {
        // setState clears the stack, so the test starts from a single level holding state.
        synchronized (game) {
            menu.setState(state);
        }
    }

    static void command(int command) {
        synchronized (game) {
            // Runs a command as a menu item would, with value 0, without keys or blink.
            game.screen.dispatchCommand(command, (short) 0);
        }
    }

    static String label(int id) {
        synchronized (game) {
            return game.screen.getLabel(id).toString();
        }
    }

    static String text(int id) {
        // Reads the raw language text, to compare with labels the screen builds from it.
        return Language.getName(Language.current, id, null).toString();
    }

    static void draw() {
        synchronized (game) {
            // Draws into an offscreen image so draw-time work, such as wrapping the help text and
            // saving the highlight position, runs without the display.
            game.screen.drawScreen(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());
        }
    }

    /** A new canvas reads the save and loads until it leaves the loading state. */
    static MainCanvas restart() {
        return load(new MainCanvas(midlet));
    }

    static MainCanvas load(MainCanvas again) {
        // Ticks the canvas by hand in 50 ms steps, at most 100, while it reports state 4.
        for (int i = 0; i < 100 && again.manager.getState() == 4; ++i) {
            again.screen.tick(50);
        }
        return again;
    }

    static void race(int result) {
        // Fire leads to 49 and a second fire to the result state passed in; d3 passes 11 and 22
        // for test drives.
        keys(FIRE);
        waitFor(49);
        keys(FIRE);
        waitFor(result);
    }

    @Test
    public void a1FirstStartAsksLanguageAndSound() {
        // Each fire moves one step: 5 to 0, 0 to 1 after DOWN, 1 to 2 after DOWN with sound left
        // off, then 2 to 8.
        waitFor(5);
        keys(FIRE);
        assertEquals(0, menu.getState());
        assertEquals("Deutsch", label(118));
        keys(DOWN, FIRE);
        assertEquals(1, menu.getState());
        assertEquals("Ton an?", label(96));
        keys(DOWN, FIRE);
        assertFalse(MainCanvas.isSoundEnabled());
        assertEquals(2, menu.getState());
        keys(FIRE);
        assertEquals(8, menu.getState());
    }

    @Test(timeout = 20000)
    public void a2SecondStartKeepsSettings() {
        // An image that fails to load keeps the loading state, tick by tick, until it loads.
        MainCanvas.resourceTable[0] = 255;
        MainCanvas again = restart();
        // The failing image holds the new canvas at 4 even after the 100 ticks load ran inside
        // restart.
        assertEquals(4, again.manager.getState());
        restoreImages();
        load(again);
        assertEquals(8, again.manager.getState());
        // Label 67, language 1 and sound off come from a1's choices read back from the store.
        assertEquals("100%", again.screen.getLabel(67).toString());
        assertEquals(1, Language.current);
        assertFalse(MainCanvas.isSoundEnabled());
    }

    @Test
    public void a3MenuKeysMoveSelectAndGoBack() {
        // From 8 the third selectable row leads to 11, and UP then FIRE there leads back to 8;
        // BACK takes 8 to 21 and back again.
        go(8);
        keys(DOWN, DOWN, FIRE);
        assertEquals(11, menu.getState());
        keys(UP, FIRE);
        assertEquals(8, menu.getState());
        keys(BACK);
        assertEquals(21, menu.getState());
        keys(BACK);
        assertEquals(8, menu.getState());
        synchronized (game) {
            // Pushing keeps the levels below, so the run's target is checked with containsState
            // rather than getState.
            menu.pushState(43);
        }
        keys(FIRE);
        assertTrue("the greyed events are skipped: back to the tier", menu.containsState(36));
    }

    @Test
    public void a4OptionsToggleAndLanguageReloads() {
        go(10);
        assertEquals(11, menu.getState());
        keys(FIRE);
        assertTrue(MainCanvas.isSoundEnabled());
        assertEquals(text(75) + ": " + text(102), label(75));
        // The fourth row's two fires switch the language, labels reload at once, and the restart
        // shows language 0 and sound on were saved.
        keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(11, menu.getState());
        assertEquals("Options", label(96));
        restart();
        assertTrue(MainCanvas.isSoundEnabled());
        assertEquals(0, Language.current);
    }

    @Test
    public void a5HelpScrollsByPages() {
        go(16);
        draw();
        // Drawing wraps the help text; the page label and canPerform(18) returning -1 mark the
        // first page, and after RIGHT both move on.
        assertTrue(label(65).startsWith("1/"));
        assertEquals(-1, game.screen.canPerform(18));
        keys(RIGHT);
        draw();
        assertTrue(label(65).startsWith("2/"));
        assertEquals(0, game.screen.canPerform(18));
    }

    @Test
    public void a6TouchBarAndArrows() {
        go(12);
        // Taps 5 px above the bottom hit the soft-key bar: x 40 leads to 11 and x 130 to 8.
        tap(40, game.getHeight() - 5);
        assertEquals(11, menu.getState());
        tap(130, game.getHeight() - 5);
        assertEquals(8, menu.getState());
        go(9);
        draw();
        assertEquals(text(175), label(114));
        // Hits the slot starting at 2 + 8 × softKeyHeight in draw's layout, and the shown car
        // steps as RIGHT does in b3.
        tap(88, 2 + MainCanvas.softKeyHeight * 8 + 5);
        assertEquals(text(176), label(114));
    }

    @Test
    public void b1NewCareer() {
        go(8);
        keys(FIRE);
        assertEquals(15, menu.getState());
        assertEquals(2000, MainCanvas.getMoney());
        assertEquals(1, MainCanvas.getGarageCount());
        assertEquals(0, MainCanvas.getCurrentCar());
        assertEquals(3, MainCanvas.eventStates[0]);
        keys(FIRE);
        assertEquals("the hub's intro first", 47, menu.getState());
        keys(FIRE);
        assertEquals(22, menu.getState());
        assertEquals("$2,000", label(4));
        go(7);
        keys(DOWN, FIRE, FIRE);
        assertEquals(15, menu.getState());
        assertFalse(menu.containsState(14));
    }

    @Test
    public void b2EndCareer() {
        go(7);
        // The second row in 7, twice, ends the career; after restart the save opens on 8, and FIRE
        // there starts a new career.
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(8, menu.getState());
        assertFalse(MainCanvas.hasCareer());
        assertEquals(8, restart().manager.getState());
        go(8);
        keys(FIRE);
        assertTrue(game.hasActiveCareer());
    }

    @Test
    public void b3ShowroomStepsThroughCars() {
        go(9);
        assertEquals(text(175), label(114));
        assertEquals("$1,000", label(5));
        keys(RIGHT);
        assertEquals(text(176), label(114));
        keys(LEFT);
        assertEquals(text(175), label(114));
        assertEquals(-1, game.screen.canPerform(2));
        go(24);
        assertEquals("one car: no arrows", -1, game.screen.canPerform(23));
    }

    @Test
    public void b4BuyNeedsMoneyOrTradeIn() {
        go(9);
        keys(RIGHT);
        // money is set directly, so command 11 is checked with too little (28), enough (26), and
        // enough only with the trade-in (27).
        MainCanvas.money = 100;
        command(11);
        assertEquals(28, menu.getState());
        MainCanvas.money = 3000;
        command(11);
        assertEquals(26, menu.getState());
        MainCanvas.money = 2000;
        command(11);
        assertEquals(27, menu.getState());
        keys(FIRE);
        assertTrue(menu.containsState(23));
        assertEquals(1, MainCanvas.getGarageCount());
        assertEquals(1, MainCanvas.getCurrentCar());
        assertEquals("2000 + 500 for car 0 - 2500", 0, MainCanvas.getMoney());
    }

    @Test
    public void b5GarageChangesAndSellsCars() {
        // The sale in 25 leaves one car while car 1 stays current, after the garage switched back
        // to it.
        MainCanvas.money = 10000;
        go(9);
        keys(RIGHT);
        command(11);
        keys(FIRE);
        assertEquals(2, MainCanvas.getCurrentCar());
        assertTrue(game.screen.checkCondition(14));
        go(24);
        keys(RIGHT, DOWN, DOWN, FIRE);
        assertEquals(1, MainCanvas.getCurrentCar());
        go(25);
        keys(FIRE);
        assertTrue(menu.containsState(23));
        assertEquals(1, MainCanvas.getGarageCount());
        assertEquals(10000 - 5000 + 2500, MainCanvas.getMoney());
    }

    @Test
    public void b6CareerSurvivesRestart() {
        // Values from b5 are read back through a new canvas over the same store.
        restart();
        assertEquals(1, MainCanvas.getGarageCount());
        assertEquals(1, MainCanvas.getCurrentCar());
        assertEquals(7500, MainCanvas.getMoney());
    }

    @Test
    public void c1UpgradePageMarksThePart() {
        go(31);
        // The highlighted part is marked with "> "; two DOWNs and FIRE move the mark from 79 to
        // 81.
        assertTrue(label(79).startsWith("> "));
        keys(DOWN, DOWN, FIRE);
        assertTrue(label(81).startsWith("> "));
        assertFalse(label(79).startsWith("> "));
        assertEquals("150 x (1 + 2) / 2", "$225", label(83));
    }

    @Test
    public void c2BuyUpgradeNeedsMoneyAndStopsAtTheTop() {
        go(31);
        MainCanvas.money = 0;
        command(12);
        assertEquals(33, menu.getState());
        MainCanvas.money = 100000;
        // Each buy from 31 passes through popup 32 and raises the level by one; the asserted costs
        // double from 450 to 3600, and a fifth buy gives 34.
        for (int level = 1; level <= 4; ++level) {
            go(31);
            command(12);
            assertEquals(32, menu.getState());
            keys(FIRE);
            assertEquals(level, MainCanvas.getUpgradeLevel(1, 0));
        }
        assertEquals(100000 - 450 - 900 - 1800 - 3600, MainCanvas.getMoney());
        assertEquals(text(28), label(83));
        command(12);
        assertEquals(34, menu.getState());
    }

    @Test
    public void c3TapOnTheHighlightedRowSelectsIt() {
        go(31);
        keys(DOWN);
        draw();
        // Aims at the position draw saved in MenuLayout, so the tap follows the layout rather than
        // fixed coordinates.
        tap(game.screen.helper.getX() + 10, game.screen.helper.getY() + 5);
        assertTrue(label(80).startsWith("> "));
    }

    @Test
    public void d1CareerRaceShowsTheResult() {
        // The career race goes from 22 through 29 to result 48; the win adds 400 and sets event 1
        // to state 3.
        int money = MainCanvas.getMoney();
        go(22);
        keys(FIRE);
        assertEquals(29, menu.getState());
        race(48);
        assertEquals(1, game.resultCode);
        assertEquals(text(181), label(129));
        assertEquals(money + 400, MainCanvas.getMoney());
        assertTrue(game.isEventWon(0));
        assertEquals(3, MainCanvas.eventStates[1]);
        keys(FIRE);
        assertEquals(7, menu.getState());
    }

    @Test
    public void d2ReplayReturnsToTheEventList() {
        // Replaying from event list 43 races through 39 and returns to 43, not to 7 as in d1.
        go(43);
        assertEquals(text(150), label(10));
        assertEquals(text(134), label(11));
        assertFalse(game.screen.checkCondition(20));
        keys(FIRE);
        assertEquals(39, menu.getState());
        race(48);
        keys(FIRE);
        assertEquals(43, menu.getState());
    }

    @Test
    public void d3TestDriveHasNoResultPage() {
        go(10);
        // Each test drive returns to where it began: 11 after entering 10, and 22.
        keys(DOWN, DOWN, DOWN, DOWN);
        race(11);
        go(22);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        race(22);
    }

    @Test
    public void d4ResultsSurviveRestart() {
        restart();
        assertTrue(game.isEventWon(0));
        assertTrue(MainCanvas.getEventRecord(0) > 0);
    }

    static void result(int event, int place, int time) {
        synchronized (game) {
            // Writes a finished race straight into the canvas and lets handleExit apply the result
            // rules, without playing it.
            game.startEvent(3, event);
            game.resultCode = place;
            game.raceTime = time;
            game.handleExit();
        }
    }

    @Test
    public void d5ResultRules() {
        // Place 2 earns 3 best points and 325; place 4 earns nothing and keeps the 90000 record;
        // place 3 at 80000 sets the lower time as record and adds 162, while best points stay at
        // 3.
        int money = MainCanvas.getMoney();
        result(5, 2, 90000);
        assertEquals(3, MainCanvas.bestPoints[5]);
        assertEquals("(400 + 5 x 50) / 2", 325, MainCanvas.getLastPrize());
        assertTrue(game.isEventWon(5));
        assertEquals(3, MainCanvas.eventStates[6]);
        result(5, 4, 95000);
        assertEquals(3, MainCanvas.bestPoints[5]);
        assertEquals(0, MainCanvas.getLastPrize());
        assertEquals(90000, MainCanvas.getEventRecord(5));
        result(5, 3, 80000);
        assertEquals(80000, MainCanvas.getEventRecord(5));
        assertEquals(money + 325 + 162, MainCanvas.getMoney());
        assertEquals(3, MainCanvas.bestPoints[5]);
    }

    /** Sets the best points of the first events; drops the messages that earlier tests queued. */
    static void points(int... best) {
        while (game.pollMessage() != null) {
        }
        // Clears every event's points first, so unlisted events count as 0.
        Arrays.fill(MainCanvas.bestPoints, (byte) 0);
        for (int e = 0; e < best.length; ++e) {
            MainCanvas.bestPoints[e] = (byte) best[e];
        }
    }

    @Test
    public void e1ChampionshipShowsLockedTiers() {
        points(5);
        go(35);
        assertEquals(text(130), label(123));
        assertEquals(text(133), label(124));
        assertFalse(game.screen.checkCondition(17));
        command(6);
        go(36);
        synchronized (game) {
            // 44 goes in as the command's short argument, as a menu item's VALUE field does.
            game.screen.dispatchCommand(6, (short) 44);
        }
        assertFalse("tier 1 is locked", menu.getState() == 44);
    }

    @Test
    public void e2TierStatusLine() {
        points(5);
        go(36);
        assertEquals("Need 3 more reputation", label(7));
        // State 4 on event 7 alone changes the status line; with events 0..7 all at 4, the points
        // decide the rank text.
        MainCanvas.eventStates[7] = 4;
        assertEquals(text(136), label(7));
        Arrays.fill(MainCanvas.eventStates, 0, 8, (byte) 4);
        points(5, 5, 5, 5, 5, 3, 0, 0);
        assertEquals("Silver: 4 pts to next rank", label(7));
        points(5, 5, 5, 5, 5, 5, 5, 5);
        assertEquals(text(138), label(7));
    }

    @Test
    public void e3Statistics() {
        // 5 + 3 + 1 = 9 is the score both labels show.
        points(5, 3, 1);
        go(40);
        assertEquals("Score: 9", label(62));
        assertEquals("Score: 9", label(59));
        assertTrue(label(58).startsWith(String.valueOf(MainCanvas.getTotalWinnings() / 1000)));
    }

    @Test
    public void e4NewTierQueuesAMessage() {
        points(0, 3);
        // The win on event 0 with 3 points on event 1 opens a tier and queues a message, which the
        // next entry to 22 shows as 46 before 22.
        result(0, 1, 70000);
        go(22);
        assertEquals(46, menu.getState());
        assertEquals("New tier open: Pro Series", label(98));
        keys(FIRE);
        assertEquals(22, menu.getState());
    }

    @Test
    public void e5IntroShowsOnce() {
        // The first visit to 37 diverts to intro 47; after FIRE a second visit stays on 37, and
        // the restart shows the flag was saved.
        go(37);
        assertEquals(47, menu.getState());
        assertEquals(text(147), label(99));
        keys(FIRE);
        go(37);
        assertEquals(37, menu.getState());
        restart();
        assertTrue(MainCanvas.isIntroShown(1));
    }

    @Test
    public void e6TierRules() {
        // Tier 1 opens at points 5 and 3 but not 5 and 2.
        points(5, 2);
        assertFalse(game.isTierUnlocked(1));
        points(5, 3);
        assertTrue(game.isTierUnlocked(1));
        assertFalse(game.isTierUnlocked(2));
        // Pairs of total points and expected rank: seven 5s make 35 and the eighth event makes up
        // the rest, so the rank is checked at 23, 24, 31, 32, 39 and 40, stepping up at 24, 32 and
        // 40.
        int[] bounds = {23, 0, 24, 1, 31, 1, 32, 2, 39, 2, 40, 3};
        for (int i = 0; i < bounds.length; i += 2) {
            points(5, 5, 5, 5, 5, 5, 5, bounds[i] - 35);
            assertEquals(bounds[i + 1], game.getTierRank(0));
        }
    }

    @Test
    public void z9QuitEndsTheGame() {
        // Named to run last, since quitting stops the game every earlier test uses.
        go(21);
        keys(FIRE);
        assertFalse(game.running);
    }
}
