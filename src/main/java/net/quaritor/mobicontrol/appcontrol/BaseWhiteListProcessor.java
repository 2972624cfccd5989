/*
 * Blocks every launcher-visible application on the device except the ones the settings allow, and
 * can later reverse this. When the mode is Whitelist, apply gathers the launcher packages and
 * removes a fixed built-in set and the device launchers reported by the application manager. It
 * then subtracts the configured packages after macro expansion, blocks the rest through the
 * subclass hooks, and records what was blocked in the settings. wipe reads that record back,
 * unblocks each entry and clears it. The built-in set is static, so every instance shares it, and
 * each construction adds its own context's package name to it.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.func.collections.FIterable;
import net.quaritor.mobicontrol.util.func.functions.F;

public abstract class BaseWhiteListProcessor extends BaseProgramControlProcessor {

	protected static final Set<String> PREDEFINED_WHITELIST = new HashSet<String>();

	static {
		PREDEFINED_WHITELIST.add("com.android.settings");
	}

	private final Context context;
	private final ApplicationManager applicationManager;

	protected BaseWhiteListProcessor(final ProgramControlSettings settings,
									 final Logger logger,
									 final Context context,
									 final ApplicationManager applicationManager) {
		super(settings, logger);
		this.context = context;
		this.applicationManager = applicationManager;
		PREDEFINED_WHITELIST.add(context.getPackageName());
	}

	/**
	 * Matches activities with the MAIN action and the LAUNCHER category, which are the apps that
	 * appear in a launcher. A package with several such activities appears more than once.
	 */
	private static List<ResolveInfo> getAllApplications(final PackageManager pm) {
		final Intent visibleAppFilter = new Intent(Intent.ACTION_MAIN);
		visibleAppFilter.addCategory(Intent.CATEGORY_LAUNCHER);

		return pm.queryIntentActivities(visibleAppFilter, 0);
	}

	/**
	 * Example: a device list of [com.android.browser, com.example.game] and configured names of
	 * ["%browser%"] give the whitelist {com.android.browser} and the result [com.example.game].
	 */
	protected Collection<String> getPackagesToBlacklist() {
		final Collection<String> allPackages = getApplicationsOnDevice();
		final Set<String> whitelist = FIterable.of(getSettings().getPackageNames()).map(macroReplacer()).toSet();
		return FIterable.of(allPackages).filter(notIncludedInto(whitelist)).toList();
	}

	@VisibleForTesting
	Collection<String> getApplicationsOnDevice() {
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> installedApps = getAllApplications(pm);
		final Set<String> launchers = new HashSet<String>(applicationManager.getNonSotiLaunchers());
		return FIterable.of(installedApps)
				.map(new ConvertResolveToPackages())
				.filter(new NotIncludedInto(PREDEFINED_WHITELIST))
				.filter(new NotIncludedInto(launchers)).toList();
	}

	@Override
	public void apply() {
		if (getSettings().getMode() == ProgramControlMode.Whitelist) {
			// The blocked set is stored so that wipe undoes exactly these packages, even if the
			// configured list changes later.
			final Collection<String> blockedApps = blockApplications(getPackagesToBlacklist());
			getSettings().storeBlockedApps(blockedApps);
		}
	}

	@Override
	public void wipe() {
		// Unblocking reads the stored list, so it must run before that section is cleared.
		unblockApplications(getSettings().getBlockedApps());
		getSettings().clearBlockedSection();
	}

	protected Collection<String> blockApplications(final Collection<String> packageNames) {
		// The result is a set, so a package that appears twice in the input is recorded once,
		// although blockApplication is called for each occurrence.
		final Set<String> blocked = new HashSet<String>();
		for (final String packageName : packageNames) {
			blockApplication(packageName);
			blocked.add(packageName);

		}
		return blocked;
	}

	protected void unblockApplications(final Collection<String> blockedApps) {
		for (final String packageName : blockedApps) {
			unblockApplication(packageName);
		}
	}

	protected abstract void blockApplication(final String packageName);

	protected abstract void unblockApplication(final String packageName);

	private F<String, String> macroReplacer() {
		return new F<String, String>() {
			@Override
			public String f(final String s) {
				return ensurePackageName(s);
			}
		};
	}

	private static F<Boolean, String> notIncludedInto(final Collection<String> packages) {
		return new NotIncludedInto(packages);
	}

	public ApplicationManager getApplicationManager() {
		return applicationManager;
	}

	private static final class NotIncludedInto extends F<Boolean, String> {
		private final Collection<String> filteredPackages;

		private NotIncludedInto(final Collection<String> filteredPackages) {
			this.filteredPackages = filteredPackages;
		}

		@Override
		public Boolean f(final String s) {
			// True means keep, so the filter retains only packages that are absent from the given
			// collection.
			return !filteredPackages.contains(s);
		}
	}

	private static final class ConvertResolveToPackages extends F<String, ResolveInfo> {
		@Override
		public String f(final ResolveInfo resolveInfo) {
			return resolveInfo.activityInfo.packageName;
		}
	}

}
