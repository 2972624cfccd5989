/*
 * One scheduled thread sends a pulse message sixty seconds after the last resetTimer and every
 * sixty seconds after that. Each resetTimer cancels the pending pulse and starts the wait again,
 * so frequent calls keep the pulse from being sent. cancel stops pulsing until the next
 * resetTimer.
 */
package net.quaritor.comm.communication.processing;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Keeps the connection alive: sends a pulse to the deployment server when nothing has come from
 * it for a while.
 */
@Singleton
public class PulseMessageTimer {

    public static final int PULSE_TYPE = 2;
    private static final long PULSE_INTERVAL_SECONDS = 60;

    private final OutgoingConnection outgoingConnection;
    private final Logger logger;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guarded by this object's lock; null while no pulse is scheduled.
     */
    private ScheduledFuture<?> pulse;

    @Inject
    public PulseMessageTimer(final OutgoingConnection outgoingConnection, final Logger logger) {
        this.outgoingConnection = outgoingConnection;
        this.logger = logger;
    }

    public synchronized void resetTimer() {
        cancel();
        pulse = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // The IOException is caught and logged because a periodic task that throws is
                    // never run again.
                    outgoingConnection.sendNotify(new CommMsgBase(PULSE_TYPE));
                } catch (IOException e) {
                    logger.error("[PulseMessageTimer][run] pulse failed", e);
                }
            }
        }, PULSE_INTERVAL_SECONDS, PULSE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void cancel() {
        if (pulse != null) {
            // false lets a pulse already being sent finish instead of interrupting it.
            pulse.cancel(false);
            pulse = null;
        }
    }
}
