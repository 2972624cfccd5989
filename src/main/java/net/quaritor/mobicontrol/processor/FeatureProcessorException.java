/*
 * Failure of a feature's apply or wipe step, carrying a message but no cause.
 */
package net.quaritor.mobicontrol.processor;

import net.quaritor.mobicontrol.MobiControlException;

/**
 * A feature could not be applied or wiped.
 */
public class FeatureProcessorException extends MobiControlException {

    public FeatureProcessorException(final String message) {
        super(message);
    }
}
