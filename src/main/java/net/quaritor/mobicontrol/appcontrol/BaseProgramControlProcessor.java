/*
 * Holds the settings and logger that program control processors share, and maps a small set of
 * percent-wrapped macro tokens to concrete package names, so subclasses can accept either form in
 * their package lists.
 */
package net.quaritor.mobicontrol.appcontrol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.FeatureProcessor;

/**
 * Application control feature.
 */
public abstract class BaseProgramControlProcessor implements FeatureProcessor {

    /**
     * Lookup is exact and case-sensitive, so a token such as "%Play%" is not in the map and passes
     * through unchanged.
     */
    private final Map<String, String> appMacros = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                {
                    put("%browser%", "com.android.browser");
                    put("%play%", "com.android.vending");
                    put("%youtube%", "com.google.android.youtube");
                    put("%settings%", "com.android.settings");
                }
            }
    );

    private final ProgramControlSettings settings;
    private final Logger logger;

    protected BaseProgramControlProcessor(final ProgramControlSettings settings, final Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    public ProgramControlSettings getSettings() {
        return settings;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Example: "%play%" returns "com.android.vending", while "com.example.app" is not a key and is
     * returned as given.
     */
    protected String ensurePackageName(final String packageName) {
        return appMacros.containsKey(packageName) ? appMacros.get(packageName) : packageName;
    }
}
