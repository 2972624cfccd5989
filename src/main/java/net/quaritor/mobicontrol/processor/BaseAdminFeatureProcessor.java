/*
 * Base for feature processors that hold an AdminContext and a suspended flag; subclasses supply
 * the doApply and doWipe steps.
 */
package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.messagebus.MessageListener;

/**
 * A feature processor whose work runs in the admin context; while suspended it leaves the device alone.
 */
public abstract class BaseAdminFeatureProcessor implements FeatureProcessor, MessageListener {

    private final AdminContext adminContext;
    /**
     * volatile, so a suspension set on one thread is seen at once by a processor running on
     * another.
     */
    private volatile boolean suspended;

    protected BaseAdminFeatureProcessor(final AdminContext adminContext) {
        this.adminContext = adminContext;
    }

    public AdminContext getAdminContext() {
        return adminContext;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    protected abstract void doApply() throws FeatureProcessorException;

    protected abstract void doWipe() throws FeatureProcessorException;
}
