/*
 * Contract for a policy that can be applied and later wiped, either step failing with
 * FeatureProcessorException.
 */
package net.quaritor.mobicontrol.processor;

/**
 * A device policy ("feature"): applied, and wiped to roll it back.
 */
public interface FeatureProcessor {

    void apply() throws FeatureProcessorException;

    void wipe() throws FeatureProcessorException;
}
