/*
 * Holds the x and y of the highlighted menu row, which MenuManager.draw stores through set and the
 * test reads back to aim its taps.
 */
package lanleto;

/**
 * Where the manager drew the highlighted row.
 */
final class MenuLayout {

    static final int FIRST_X = 0;
    static final int FIRST_Y = 2;
    private int x = FIRST_X;
    private int y = FIRST_Y;

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void reset() {
        this.set(FIRST_X, FIRST_Y);
    }
}
