/*
 * A serializable record of one deployed package that travels in intents and is kept in storage.
 * Its name, server id and install date are fixed, while the device id, state and reported status
 * change as the package goes from pending to installed or uninstalled and then to a pending
 * report.
 */
package net.quaritor.mobicontrol.packager.pcg;

import java.io.Serializable;

import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * A package that the deployment server deploys: its name, the server's package id, its id on the
 * device (0 until stored), its state, install date (Windows time, 0 for none) and the status to
 * report to the server.
 */
public class PackageDescriptor implements Serializable {

    /**
     * The explicit version id keeps older serialized descriptors readable as long as the fields
     * stay compatible; descriptors are passed as intent extras.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not final because storage assigns the id after the descriptor is built; valueOf always
     * starts it at 0.
     */
    private long id;
    private final String name;
    private final String packageId;
    private PackageState state;
    private final long installDate;
    private int dsStatus;

    public PackageDescriptor(final long id, final String name, final String packageId, final PackageState state,
                             final long installDate, final int dsStatus) {
        this.id = id;
        this.name = name;
        this.packageId = packageId;
        this.state = state;
        this.installDate = installDate;
        this.dsStatus = dsStatus;
    }

    /**
     * Reads the package at the index, e.g. at 1: Name1, PackageId1, Action1 ("I" or "U") and
     * InstallDate1.
     */
    public static PackageDescriptor valueOf(final KeyValueString values, final int index) {
        // InstallDate is optional and a missing key gives 0, but a present value that is not
        // numeric makes Long.parseLong throw NumberFormatException.
        final String installDate = values.getValue("InstallDate" + index);
        // For index 2 it reads Name2, PackageId2, Action2 and InstallDate2; the device id and
        // server status both start at 0.
        return new PackageDescriptor(0, values.getValue("Name" + index), values.getValue("PackageId" + index),
                PackageState.fromCommandString(values.getValue("Action" + index)),
                installDate == null ? 0 : Long.parseLong(installDate), 0);
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPackageId() {
        return packageId;
    }

    public PackageState getState() {
        return state;
    }

    public long getInstallDate() {
        return installDate;
    }

    public int getDsStatus() {
        return dsStatus;
    }

    /**
     * The mark methods change only the state and keep the earlier dsStatus; only markToBeReported
     * sets both.
     */
    public void markToBeInstalled() {
        state = PackageState.PendingInstall;
    }

    public void markToBeUninstalled() {
        state = PackageState.PendingUninstall;
    }

    public void markAsInstalled() {
        state = PackageState.Installed;
    }

    /** Marks an install (InstalledReportPending) or uninstall (UninstalledReportPending) as done, to report. */
    public void markToBeReported(final PackageState reportState, final int status) {
        // Both fields are overwritten, so a later report replaces any earlier error code; for
        // example, a status of 3 from a failed install is replaced by INSTALLATION_OK when an
        // uninstall is reported.
        state = reportState;
        dsStatus = status;
    }

    @Override
    public String toString() {
        // Prints the name, device id, state and status, for example Demo{id=5, Installed,
        // status=0}.
        return name + "{id=" + id + ", " + state + ", status=" + dsStatus + "}";
    }
}
