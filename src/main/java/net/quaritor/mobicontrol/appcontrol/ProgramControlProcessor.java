/*
 * Chooses which processor handles apply and wipe from the mode that the shared settings hold at
 * call time. Generic mode falls through to the inherited generic processor. Because the mode is
 * read on each call, a mode change between apply and wipe sends the wipe to the new mode's
 * processor.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;

/**
 * The program's application control feature: applies the list as the settings' mode says, by the
 * generic, black list or whitelist processor. Wipe also runs the whitelist processor's wipe in every
 * mode, which unblocks what whitelist mode stored.
 */
public class ProgramControlProcessor extends GenericProgramControlProcessor {

    private final ProgramControlSettings settings;
    private final BlackListProcessor blackListProcessor;
    private final WhiteListProcessor whiteListProcessor;

    @Inject
    public ProgramControlProcessor(final ApplicationManager applicationManager, final ProgramControlSettings settings,
                                   final Logger logger, final AdminContext adminContext,
                                   final PendingActionManager pendingActionManager, final Context context,
                                   final BlackListProcessor blackListProcessor, final WhiteListProcessor whiteListProcessor) {
        // The same settings object goes to the generic base class and is also kept here to read
        // the mode.
        super(applicationManager, settings, logger, adminContext, pendingActionManager, context);
        this.settings = settings;
        this.blackListProcessor = blackListProcessor;
        this.whiteListProcessor = whiteListProcessor;
    }

    @Override
    public void doApply() {
        // Any mode other than Blacklist or Whitelist, which is Generic by the enum, uses the
        // inherited apply.
        final ProgramControlMode mode = settings.getMode();
        if (mode == ProgramControlMode.Blacklist) {
            blackListProcessor.apply();
        } else if (mode == ProgramControlMode.Whitelist) {
            whiteListProcessor.apply();
        } else {
            super.doApply();
        }
    }

    @Override
    public void doWipe() {
        // In Whitelist mode only the whitelist wipe runs. In Blacklist mode the black list wipe
        // runs first, and in Generic mode the generic wipe runs first, each followed by the
        // whitelist wipe on the last line.
        final ProgramControlMode mode = settings.getMode();
        if (mode == ProgramControlMode.Blacklist) {
            blackListProcessor.wipe();
        } else if (mode == ProgramControlMode.Generic) {
            super.doWipe();
        }
        whiteListProcessor.wipe();
    }
}
