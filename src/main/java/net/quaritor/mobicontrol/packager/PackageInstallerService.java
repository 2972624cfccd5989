/*
 * An IntentService that receives install and uninstall requests as intents carrying a serialized
 * PackageDescriptor, and hands each one to the injected PackageInstaller. Intents are processed
 * one at a time on the service's worker thread, so one package's script finishes before the next
 * request starts.
 */
package net.quaritor.mobicontrol.packager;

import android.app.IntentService;
import android.content.Intent;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;

/**
 * Installs and uninstalls the packages that the package manager hands it, one after another on a
 * worker thread.
 */
@SuppressWarnings("deprecation")
public class PackageInstallerService extends IntentService {

    /**
     * Field injection is used because the platform, not Guice, creates the service; the field
     * stays null until onCreate fills it.
     */
    @Inject
    private PackageInstaller installer;

    public PackageInstallerService() {
        super("PackageInstallerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come after super.onCreate and before any intent is handled, since onHandleIntent
        // relies on installer.
        BaseApplication.getInjector().injectMembers(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The descriptor is read for every action, even though an unknown action then leaves it
        // unused.
        final PackageDescriptor descriptor =
                (PackageDescriptor) intent.getSerializableExtra(DefaultSotiPackageManager.EXTRA_PACKAGE_DESCRIPTOR);
        if (DefaultSotiPackageManager.ACTION_INSTALL.equals(intent.getAction())) {
            // The package's location comes as a separate string extra next to the descriptor.
            installer.install(descriptor, intent.getStringExtra(DefaultSotiPackageManager.EXTRA_PACKAGE_LOCATION));
        } else if (DefaultSotiPackageManager.ACTION_UNINSTALL.equals(intent.getAction())) {
            installer.uninstall(descriptor);
        }
    }
}
