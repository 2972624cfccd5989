/*
 * Applies a launch and installation block to each configured package, with no exception for the
 * settings package, and also acts on uninstallation requests. Callers can check whether a package
 * is installed, queue an uninstall as a pending action, or delete that pending action by an id
 * derived from the package name. When a message arrives on the uninstallation destination, the
 * intent stored in the message is read back and started as an activity through the context. It
 * keeps its own copy of the macro table rather than inheriting one.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.processor.BaseNotifiableFeatureProcessor;
import net.quaritor.mobicontrol.util.Assert;

@SubscribeTo(destinations = "net.quaritor.mobicontrol.appcontrol.APPLICATION_UNINSTALLATION")
public class GenericProgramControlProcessor extends BaseNotifiableFeatureProcessor {

	/**
	 * The tokens are the same as in the base processor's table, and lookups are exact and
	 * case-sensitive.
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
	private final Logger logger;
	private final ApplicationManager applicationManager;
	private final ProgramControlSettings settings;
	private final PendingActionManager pendingActionManager;
	private final Context context;

	@Inject
	public GenericProgramControlProcessor(final ApplicationManager applicationManager,
										  final ProgramControlSettings settings,
										  final Logger logger,
										  final AdminContext adminContext,
										  final PendingActionManager pendingActionManager,
										  final Context context) {
		super(adminContext);
		this.logger = logger;
		this.applicationManager = applicationManager;
		this.settings = settings;
		this.pendingActionManager = pendingActionManager;
		this.context = context;
	}

	@Override
	public void doApply() {
		final List<String> packageNames = settings.getPackageNames();
		for (String packageName : packageNames) {
			logger.debug("Disabling package %s", packageName);
			packageName = ensurePackageName(packageName);
			applicationManager.disableApplicationLaunch(packageName);
			applicationManager.disableApplicationInstallation(packageName);
		}
	}

	@Override
	public void doWipe() {
		final List<String> packageNames = settings.getPackageNames();
		for (String packageName : packageNames) {
			logger.debug("Enabling package %s", packageName);
			packageName = ensurePackageName(packageName);
			// Installation is re-enabled before launch, the reverse of the order used in apply.
			applicationManager.enableApplicationInstallation(packageName);
			applicationManager.enableApplicationLaunch(packageName);
		}
	}

	@Override
	public void receive(final Message message) throws MessageListenerException {
		logger.debug("[GenericProgramControlProcessor][receive] - begin - message: %s", message);
		// The base class handles the message first, and only then is the uninstallation
		// destination checked. Other destinations get only the base handling.
		super.receive(message);
		if (message.isSameDestination("net.quaritor.mobicontrol.appcontrol.APPLICATION_UNINSTALLATION")) {
			final Intent intent = AppcontrolPendingActions.readPendingActionIntent(message);
			// The activity is started from the processor's context with whatever flags the stored
			// intent carries.
			context.startActivity(intent);
		}
		logger.debug("[GenericProgramControlProcessor][receive] - end");
	}

	public boolean isApplicationInstalled(final String packageName) {
		// Checks packageName with Assert.hasLength before any call to the application manager.
		Assert.hasLength(packageName, "packageName parameter can't be null or empty.");
		return applicationManager.isApplicationInstalled(packageName);
	}

	public void requestUninstallation(final String packageName) {
		Assert.hasLength(packageName, "packageName parameter can't be null or empty.");
		pendingActionManager.add(AppcontrolPendingActions.createUninstallAction(context, packageName));
	}

	public void cleanupUninstallationRequest(final String packageName) {
		Assert.hasLength(packageName, "packageName parameter can't be null or empty.");
		// Removes the pending entry by an id rebuilt from the package name, so no reference to the
		// queued action is needed.
		pendingActionManager.deleteById(AppcontrolPendingActions.createId(packageName));
	}

	private String ensurePackageName(final String packageName) {
		return appMacros.containsKey(packageName) ? appMacros.get(packageName) : packageName;
	}
}
