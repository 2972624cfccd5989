/*
 * A singleton advice object. applyReportingUnsupported runs the advised call through the closure,
 * with the processor as its only argument. An UnsupportedOperationException becomes a
 * warning-level event-log message on the bus and a null result, so the caller carries on as though
 * apply had returned. Other exceptions keep their outcome.
 */
package net.quaritor.mobicontrol.aop;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around advice of a feature's apply(): a feature that the device does not support (the processor
 * throws UnsupportedOperationException) is reported in the event journal and to the deployment
 * server instead of failing.
 */
public final class UnsupportedFeatureReportAspect {

    private static final UnsupportedFeatureReportAspect INSTANCE = new UnsupportedFeatureReportAspect();

    public static UnsupportedFeatureReportAspect aspectOf() {
        return INSTANCE;
    }

    public Object applyReportingUnsupported(final BaseNotifiableFeatureProcessor processor, final AroundClosure closure) throws FeatureProcessorException {
        try {
            return closure.run(new Object[] {processor});
        } catch (final UnsupportedOperationException e) {
            final String text = String.format("Feature %s is not supported on this device: %s",
                    processor.getClass().getSimpleName(), e.getMessage());
            BaseApplication.getInjector().getInstance(MessageBus.class)
                    .sendMessageSilently(DsMessages.forEventLogMessage(text, McEvent.CUSTOM_MESSAGE, LogLevel.WARNING));
            return null;
        } catch (final FeatureProcessorException | RuntimeException | Error e) {
            throw e;
        } catch (final Throwable t) {
            // Only checked throwables outside FeatureProcessorException reach this branch, since
            // closure.run declares Throwable; they are wrapped so that the declared signature
            // holds.
            throw new IllegalStateException(t);
        }
    }
}
