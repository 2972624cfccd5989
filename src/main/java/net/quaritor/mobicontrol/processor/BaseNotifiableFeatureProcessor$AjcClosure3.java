package net.quaritor.mobicontrol.processor;

import org.aspectj.runtime.internal.AroundClosure;

public class BaseNotifiableFeatureProcessor$AjcClosure3 extends AroundClosure
{
    public BaseNotifiableFeatureProcessor$AjcClosure3(final Object[] array) {
        super(array);
    }
    
    @Override
    public Object run(final Object[] array) {
        // apply() runs on array[0], the target handed on by the advice. state[0] is passed but not
        // used by the body.
        BaseNotifiableFeatureProcessor.apply_aroundBody2((BaseNotifiableFeatureProcessor)this.state[0], (BaseNotifiableFeatureProcessor)array[0]);
        return null;
    }
}
