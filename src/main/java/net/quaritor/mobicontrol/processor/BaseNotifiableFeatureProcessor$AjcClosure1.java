package net.quaritor.mobicontrol.processor;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * The around advice's closure for the apply() at reboot_mode_started: runs apply() on array[0].
 */
public class BaseNotifiableFeatureProcessor$AjcClosure1 extends AroundClosure {

    public BaseNotifiableFeatureProcessor$AjcClosure1(final Object[] array) {
        super(array);
    }

    @Override
    public Object run(final Object[] array) {
        BaseNotifiableFeatureProcessor.apply_aroundBody0((BaseNotifiableFeatureProcessor) this.state[0],
                (BaseNotifiableFeatureProcessor) array[0]);
        return null;
    }
}
