/*
 * Groups of Mdm values; a group matches an API configuration when the configuration's Mdm is in
 * its set.
 */
package net.quaritor.mobicontrol.module;

import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;

/**
 * The API configurations that a module serves.
 */
public enum ModuleConfiguration {

    /** Every configuration: the agent's own modules. */
    ALL(EnumSet.allOf(Mdm.class));

    private final Set<Mdm> mdms;

    ModuleConfiguration(final Set<Mdm> mdms) {
        this.mdms = mdms;
    }

    public boolean matches(final ApiConfiguration configuration) {
        // An EnumSet never contains null, so a configuration whose getMdm returns null matches no
        // group, not even ALL.
        return mdms.contains(configuration.getMdm());
    }
}
