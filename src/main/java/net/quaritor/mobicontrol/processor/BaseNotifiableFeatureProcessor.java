/*
 * Runs a feature's apply and wipe work in response to message-bus messages, dispatching on
 * destination and action. apply() and wipe() run doApply or doWipe inside the admin context, skip
 * them while suspended, and apply() also skips while processing is not ready. A
 * FeatureProcessorException from either is handed to FeatureFailureReportAspect and then rethrown.
 * The ready flag is cleared by reboot_done and set again by reboot_mode_started, which then runs
 * apply through UnsupportedFeatureReportAspect, so applies between the two are skipped. Static
 * join point descriptors built once describe wipe and apply to the failure reporter.
 */
package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.BaseAdminRunnable;
import net.quaritor.mobicontrol.aop.FeatureFailureReportAspect;
import net.quaritor.mobicontrol.aop.FeatureFailureReported;
import net.quaritor.mobicontrol.aop.UnsupportedFeatureReportAspect;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Base implementation for MobiControl feature processors that uses local
 * message bus for communication.
 */
@SubscribeTo(destinations = {
        "net.quaritor.mobicontrol.feature",
        "net.quaritor.mobicontrol.service.reboot_done",
        "net.quaritor.mobicontrol.service.reboot_mode_started",
        "net.quaritor.mobicontrol.agentWipe"
    }
)
public abstract class BaseNotifiableFeatureProcessor extends BaseAdminFeatureProcessor {

    // Shared by every instance; each wipe() or apply() call wraps them in a new JoinPoint carrying
    // this.
    private static JoinPoint.StaticPart wipeStaticPart;
    private static JoinPoint.StaticPart applyStaticPart;

    // Set true by the constructor and changed only by the reboot messages or
    // setFeatureProcessingReady.
    private boolean isFeatureProcessingReady;

    static {
        // Must run before any wipe() or apply(), since both read these descriptors.
        initStaticParts();
    }

    // Join point descriptors for the woven wipe() and apply() executions.
    private static void initStaticParts() {
        // Each descriptor names the method, its declaring type, the thrown
        // FeatureProcessorException and the void return, matching wipe() and apply().
        final Factory factory = new Factory("BaseNotifiableFeatureProcessor.java", BaseNotifiableFeatureProcessor.class);
        wipeStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "wipe", "net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor", "",
                "", "net.quaritor.mobicontrol.processor.FeatureProcessorException", "void"), 38);
        applyStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "apply", "net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor", "",
                "", "net.quaritor.mobicontrol.processor.FeatureProcessorException", "void"), 51);
    }

    // Starts ready, so apply works until a reboot_done message arrives.
    protected BaseNotifiableFeatureProcessor(final AdminContext context) {
        super(context);
        setFeatureProcessingReady(true);
    }

    public boolean isFeatureProcessingReady() {
        return isFeatureProcessingReady;
    }

    public void setFeatureProcessingReady(final boolean isFeatureProcessingReady) {
        this.isFeatureProcessingReady = isFeatureProcessingReady;
    }

    @FeatureFailureReported
    @Override
    public void wipe() throws FeatureProcessorException {
        // Built before the run so the same join point reaches the reporter if the work fails.
        final JoinPoint joinPoint = Factory.makeJP(wipeStaticPart, this, this);
        try {
            // The runnable is labelled with the class plus ".wipe"; suspension is checked inside
            // it, when the admin context runs it.
            getAdminContext().execute(new BaseAdminRunnable<FeatureProcessorException>(getClass() + ".wipe") {
                @Override
                public void run() throws FeatureProcessorException {
                    // Not gated by the ready flag, so rollback and agentWipe still wipe between
                    // reboot_done and reboot_mode_started.
                    if (!BaseNotifiableFeatureProcessor.this.isSuspended()) {
                        BaseNotifiableFeatureProcessor.this.doWipe();
                    }
                }
            });
        } catch (FeatureProcessorException e) {
            // Report the failure before passing it on.
            FeatureFailureReportAspect.aspectOf()
                    .reportFailure(e, joinPoint);
            throw e;
        }
    }

    @FeatureFailureReported
    @Override
    public void apply() throws FeatureProcessorException {
        final JoinPoint joinPoint = Factory.makeJP(applyStaticPart, this, this);
        try {
            getAdminContext().execute(new BaseAdminRunnable<FeatureProcessorException>(getClass() + ".apply") {
                @Override
                public void run() throws FeatureProcessorException {
                    // Both flags are read when the runnable runs; either one being off makes apply
                    // a silent no-op.
                    if (BaseNotifiableFeatureProcessor.this.isFeatureProcessingReady()
                            && !BaseNotifiableFeatureProcessor.this.isSuspended()) {
                        BaseNotifiableFeatureProcessor.this.doApply();
                    }
                }
            });
        } catch (FeatureProcessorException e) {
            // Report the failure before passing it on.
            FeatureFailureReportAspect.aspectOf()
                    .reportFailure(e, joinPoint);
            throw e;
        }
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        try {
            // The checked FeatureProcessorException is wrapped, as MessageListenerException is the
            // only type receive may throw.
            receiveInternal(message);
        } catch (FeatureProcessorException e) {
            throw new MessageListenerException(e);
        }
    }

    private void receiveInternal(final Message message) throws FeatureProcessorException {
        // Each transition checks the current flag first: a second reboot_done while already not
        // ready, or reboot_mode_started while ready, falls through to the action dispatch below.
        // Example: ready is true and reboot_done arrives, so ready becomes false; a following
        // apply action reaches apply() but does nothing until reboot_mode_started sets ready back.
        if (isFeatureProcessingReady() && "net.quaritor.mobicontrol.service.reboot_done".equals(message.getDestination())) {
            setFeatureProcessingReady(false);
        } else if (!isFeatureProcessingReady() && "net.quaritor.mobicontrol.service.reboot_mode_started".equals(message.getDestination())) {
            setFeatureProcessingReady(true);
            // The closure keeps this as its state, and its run passes state[0] and the first
            // element of its own argument array on.
            final Object[] closureState = {this, this};
            UnsupportedFeatureReportAspect.aspectOf()
                    .applyReportingUnsupported(this, new RebootModeApplyClosure(closureState));
        } else {
            handleReceiveInternalDefault(message);
        }
    }

    private void handleReceiveInternalDefault(final Message message) throws FeatureProcessorException {
        // The action is tested before the destination, so an agentWipe message whose action is
        // "apply" applies instead of wiping; a message matching none of these is ignored.
        if ("rollback".equals(message.getAction())) {
            wipe();
        } else if ("apply".equals(message.getAction())) {
            final Object[] closureState = {this, this};
            UnsupportedFeatureReportAspect.aspectOf()
                    .applyReportingUnsupported(this, new ApplyActionClosure(closureState));
        } else if ("suspend".equals(message.getAction())) {
            setSuspended(true);
        } else if ("activate".equals(message.getAction())) {
            setSuspended(false);
        } else if ("net.quaritor.mobicontrol.agentWipe".equals(message.getDestination())) {
            wipe();
        }
    }

    // Runs target.apply(); any throwable, checked or not, leaves through rethrow because
    // AroundClosure.run declares no checked exceptions.
    static final void applyOnRebootModeStarted(final BaseNotifiableFeatureProcessor ref, final BaseNotifiableFeatureProcessor target) {
    	try {
			target.apply();
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

    // Same as applyOnRebootModeStarted, used for the apply action.
    static final void applyOnApplyAction(final BaseNotifiableFeatureProcessor ref, final BaseNotifiableFeatureProcessor target) {
    	try {
			target.apply();
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to the type parameter does not convert, so the original throwable is thrown
        // unchanged; the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * The around advice's closure for the apply() at reboot_mode_started: runs apply() on array[0].
     */
    private static final class RebootModeApplyClosure extends AroundClosure {

        /**
         * The array becomes the closure's state, read back as state[0] in run.
         */
        RebootModeApplyClosure(final Object[] array) {
            super(array);
        }

        @Override
        public Object run(final Object[] array) {
            // Returns null because apply() has no result.
            BaseNotifiableFeatureProcessor.applyOnRebootModeStarted((BaseNotifiableFeatureProcessor) this.state[0],
                    (BaseNotifiableFeatureProcessor) array[0]);
            return null;
        }
    }

    /**
     * The around advice's closure for the apply() of an "apply" action.
     */
    private static final class ApplyActionClosure extends AroundClosure {

        ApplyActionClosure(final Object[] array) {
            super(array);
        }

        @Override
        public Object run(final Object[] array) {
            // Returns null because apply() has no result.
            BaseNotifiableFeatureProcessor.applyOnApplyAction((BaseNotifiableFeatureProcessor)this.state[0], (BaseNotifiableFeatureProcessor)array[0]);
            return null;
        }
    }
}
