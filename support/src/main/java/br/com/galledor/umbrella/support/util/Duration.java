package br.com.galledor.umbrella.support.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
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

    /**
     * Reads the form that toString writes; a malformed text raises IllegalArgumentException.
     */
    @JsonCreator
    public static Duration parse(String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid duration: " + text);
        }
        return new Duration(Long.parseLong(parts[0]), TimeUnit.valueOf(parts[1].toUpperCase(Locale.ROOT)));
    }

    public long toMilliseconds() {
        return unit.toMillis(count);
    }

    @JsonValue
    @Override
    public String toString() {
        return count + " " + unit.name().toLowerCase(Locale.ROOT);
    }
}
