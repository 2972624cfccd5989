/*
 * A singleton advice object returned by aspectOf. When an annotated method throws a
 * FeatureProcessorException, reportFailure builds text from the target's class name, the method
 * name and the exception message. It sends that text as an error-level event-log message through
 * the message bus taken from the application injector. The exception is not caught here.
 */
package net.quaritor.mobicontrol.aop;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;

import org.aspectj.lang.JoinPoint;

/**
 * After-throwing advice of {@link FeatureFailureReported} methods: reports the failed feature in the
 * event journal and to the deployment server.
 */
public final class FeatureFailureReportAspect {

    private static final FeatureFailureReportAspect INSTANCE = new FeatureFailureReportAspect();

    public static FeatureFailureReportAspect aspectOf() {
        return INSTANCE;
    }

    public void reportFailure(final FeatureProcessorException e, final JoinPoint joinPoint) {
        // For example, target WifiProcessor, method apply and message "no radio" give "Feature
        // WifiProcessor failed on apply: no radio".
        final String text = String.format("Feature %s failed on %s: %s",
                joinPoint.getTarget().getClass().getSimpleName(), joinPoint.getSignature().getName(), e.getMessage());
        BaseApplication.getInjector().getInstance(MessageBus.class)
                .sendMessageSilently(DsMessages.forEventLogMessage(text, McEvent.CUSTOM_MESSAGE, LogLevel.ERROR));
    }
}
