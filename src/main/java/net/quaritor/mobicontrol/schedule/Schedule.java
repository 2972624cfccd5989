/*
 * Immutable value of a schedule's id, start time and interval; the two-argument constructor sets
 * interval 0, which Scheduler treats as fire once, while a positive interval makes it repeat.
 */
package net.quaritor.mobicontrol.schedule;

/**
 * A time, in Java milliseconds, at which the scheduler fires, under an id of its own; with an
 * interval, it fires again after each interval.
 */
public class Schedule {

    private final String id;
    private final long startTime;
    private final long interval;

    public Schedule(final String id, final long startTime) {
        this(id, startTime, 0);
    }

    public Schedule(final String id, final long startTime, final long interval) {
        this.id = id;
        this.startTime = startTime;
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }
}
