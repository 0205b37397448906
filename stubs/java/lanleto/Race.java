package lanleto;

/**
 * Stand-in for the race itself (track, driving, opponents), which this source does not hold.
 * The place comes from the race car's performance (car and upgrade levels) against the
 * opponents' car; the time from the laps and the same performance.
 */
final class Race {

    final int place;
    final int time;

    Race(int car, byte[] levels, int rivalCar, int laps) {
        int performance = car * 10;
        for (int i = 0; i < levels.length; ++i) {
            performance += levels[i] * 2;
        }
        // Opponents drive their car with a few upgrades.
        int lead = performance - (rivalCar * 10 + 6);
        this.place = lead >= 10 ? 1 : lead >= 0 ? 2 : lead >= -10 ? 3 : 4;
        this.time = laps * Math.max(20000, 60000 - performance * 300);
    }
}
