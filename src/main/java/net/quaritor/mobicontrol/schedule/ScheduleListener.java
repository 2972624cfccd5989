/*
 * Scheduler calls onSchedule on each firing and onRemove from its remove method.
 */
package net.quaritor.mobicontrol.schedule;

/**
 * Told when its schedule fires, or when the schedule is removed before it fires.
 */
public interface ScheduleListener {

    void onSchedule();

    void onRemove();
}
