/*
 * Whitelist mode's block and unblock steps: blocking disables an application's launch and
 * unblocking restores its default enabled state. Both go through the application manager that the
 * base class holds, and the base class decides which packages are passed.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Whitelist mode: blocks and unblocks the launch of applications through the application manager.
 */
public class WhiteListProcessor extends BaseWhiteListProcessor {

    @Inject
    public WhiteListProcessor(final ProgramControlSettings settings, final Logger logger,
                              final Context context, final ApplicationManager applicationManager) {
        super(settings, logger, context, applicationManager);
    }

    @Override
    protected void blockApplication(final String packageName) {
        // Only launch is disabled; the package remains installed.
        getApplicationManager().disableApplicationLaunch(packageName);
    }

    @Override
    protected void unblockApplication(final String packageName) {
        getApplicationManager().enableApplicationLaunch(packageName);
    }
}
