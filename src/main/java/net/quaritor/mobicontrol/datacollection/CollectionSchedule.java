/*
 * Forwards collection schedules to the agent's scheduler. Adding passes the listener that the
 * scheduler will call, and cancelling passes only the schedule's id.
 */
package net.quaritor.mobicontrol.datacollection;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.schedule.Scheduler;

/**
 * Schedules and cancels the collection of items through the agent's scheduler.
 */
public class CollectionSchedule {

    private final Scheduler scheduler;

    @Inject
    public CollectionSchedule(final Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void schedule(final Schedule schedule, final ScheduleListener listener) {
        scheduler.add(schedule, listener);
    }

    public void cancel(final Schedule schedule) {
        // The scheduler removes by id alone, so any schedule with this id is cancelled.
        scheduler.remove(schedule.getId());
    }
}
