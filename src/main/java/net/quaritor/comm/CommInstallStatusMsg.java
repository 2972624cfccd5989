/*
 * Collects one record per installed or removed package, logging each at debug level as it is
 * added, and writes the device id, the count and each record's four fields. readBody replaces the
 * device id and the records, reading them in the same order.
 */
package net.quaritor.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * The agent's report of package installs and uninstalls: the device id, then for each package its
 * name, package id, status for the server and state command.
 */
public class CommInstallStatusMsg extends CommMsgBase {

    public static final int TYPE = 33;

    private final Logger logger;
    private String deviceId;
    /**
     * Records keep the order in which addPackage added them, and storeBody writes them in that
     * order.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    public CommInstallStatusMsg(final Logger logger, final String deviceId) {
        super(TYPE);
        this.logger = logger;
        this.deviceId = deviceId;
    }

    public void addPackage(final String name, final String packageId, final int status, final String command) {
        logger.debug("[CommInstallStatusMsg][addPackage] %s %s %s %s", name, packageId, status, command);
        entries.add(new Entry(name, packageId, status, command));
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        buffer.writeString(deviceId);
        buffer.writeInt(entries.size());
        for (Entry entry : entries) {
            buffer.writeString(entry.name);
            buffer.writeString(entry.packageId);
            buffer.writeInt(entry.status);
            buffer.writeString(entry.command);
        }
    }

    @Override
    protected void readBody(final SotiDataBuffer buffer) throws IOException {
        deviceId = buffer.readString();
        // Cleared so records added before the read are not mixed with the read ones.
        entries.clear();
        for (int count = buffer.readInt(); count > 0; count--) {
            // Arguments are evaluated left to right, so name, package id, status and command are
            // read in the order storeBody wrote them.
            entries.add(new Entry(buffer.readString(), buffer.readString(), buffer.readInt(), buffer.readString()));
        }
    }

    @Override
    public String toString() {
        return "CommInstallStatusMsg" + entries;
    }

    /**
     * An immutable record of one package's report.
     */
    private static final class Entry {
        private final String name;
        private final String packageId;
        private final int status;
        private final String command;

        Entry(final String name, final String packageId, final int status, final String command) {
            this.name = name;
            this.packageId = packageId;
            this.status = status;
            this.command = command;
        }

        @Override
        public String toString() {
            // The package id is left out of this text.
            return name + " " + status + " " + command;
        }
    }
}
