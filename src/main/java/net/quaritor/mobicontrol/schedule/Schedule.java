package net.quaritor.mobicontrol.schedule;

/**
 * A time, in Java milliseconds, at which the scheduler fires, under an id of its own.
 */
public class Schedule {

    private final String id;
    private final long startTime;

    public Schedule(final String id, final long startTime) {
        this.id = id;
        this.startTime = startTime;
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }
}
