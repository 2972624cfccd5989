/*
 * Runs schedules as Runnables posted to a main-looper Handler and keeps a concurrent map from
 * schedule id to task, so exists and remove work from any thread. A one-shot task leaves the map
 * when it runs; a repeating task reposts itself and stays until remove.
 */
package net.quaritor.mobicontrol.schedule;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Fires each schedule's listener on the main thread at the schedule's time, and again after each
 * interval of a repeating schedule.
 */
@Singleton
public class Scheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
    private final TimeService timeService;
    private final Logger logger;

    @Inject
    public Scheduler(final TimeService timeService, final Logger logger) {
        this.timeService = timeService;
        this.logger = logger;
    }

    public void add(final Schedule schedule, final ScheduleListener listener) {
        final Task task = new Task(schedule, listener);
        tasks.put(task.id, task);
        // A start time already past gives a delay of 0 and fires at once; a start 5000 ms from now
        // gives a delay of 5000.
        handler.postDelayed(task, Math.max(0, schedule.getStartTime() - timeService.currentTimeMillis()));
    }

    public boolean exists(final String id) {
        return tasks.containsKey(id);
    }

    public void remove(final String id) {
        final Task task = tasks.remove(id);
        if (task != null) {
            handler.removeCallbacks(task);
            // onRemove runs on the thread that called remove, not on the main thread, and only for
            // a task still in the map.
            task.listener.onRemove();
        }
    }

    private final class Task implements Runnable {
        private final String id;
        private final long interval;
        private final ScheduleListener listener;

        Task(final Schedule schedule, final ScheduleListener listener) {
            this.id = schedule.getId();
            this.interval = schedule.getInterval();
            this.listener = listener;
        }

        @Override
        public void run() {
            if (interval > 0) {
                // The repost comes before the listener, so a remove inside onSchedule still
                // cancels the next firing; a one-shot task leaves the map first, so exists is
                // already false inside onSchedule.
                handler.postDelayed(this, interval);
            } else {
                tasks.remove(id);
            }
            logger.debug("[Scheduler][run] schedule %s fires", id);
            listener.onSchedule();
        }
    }
}
