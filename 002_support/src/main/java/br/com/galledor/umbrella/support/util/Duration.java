package br.com.galledor.umbrella.support.util;

import java.util.concurrent.TimeUnit;

/**
 * An amount of time in one unit, read as "N unit", e.g. "30 seconds".
 */
public final class Duration {

    private final long count;
    private final TimeUnit unit;

    private Duration(long count, TimeUnit unit) {
        this.count = count;
        this.unit = unit;
    }

    public static Duration seconds(long count) {
        return new Duration(count, TimeUnit.SECONDS);
    }

    public long toMilliseconds() {
        return unit.toMillis(count);
    }

    @Override
    public String toString() {
        return count + " " + unit.name().toLowerCase();
    }
}
