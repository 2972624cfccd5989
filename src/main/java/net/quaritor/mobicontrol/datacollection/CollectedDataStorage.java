/*
 * Stores data collections as length-prefixed records in one file per item and rule, named
 * "dc_<item id>_<rule id>" in the given folder. save reads every record, appends the new one,
 * drops the oldest records until the total fits the low watermark, and rewrites the file. Both
 * public methods are synchronized on the instance, so a read never sees a half-written file from
 * the same instance.
 */
package net.quaritor.mobicontrol.datacollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.datacollection.items.CollectedItem;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Keeps the collected data: a file for each item and rule in the given folder, each collection a
 * record (its length, then its bytes). When a file's records pass the low watermark, the oldest
 * go.
 */
public class CollectedDataStorage {

    private final Logger logger;
    private final File folder;

    public CollectedDataStorage(final Logger logger, final File folder) {
        this.logger = logger;
        this.folder = folder;
    }

    /**
     * @param data the collection, or null when nothing was collected
     */
    public synchronized void save(final SotiDataBuffer data, final CollectedItem item, final long lowWatermark) throws IOException {
        if (data == null) {
            return;
        }
        final File file = getFile(item);
        final List<byte[]> records = read(file);
        final byte[] record = new byte[data.getLength()];
        // Copies only the first getLength() bytes of the raw data into the new record.
        System.arraycopy(data.getRawData(), 0, record, 0, record.length);
        records.add(record);

        long size = 0;
        for (byte[] each : records) {
            size += each.length;
        }
        // The newest record is always kept, even when it alone is larger than the watermark. With
        // a watermark of 100 and records of 60, 50 and 30 bytes, the total is 140, so the 60-byte
        // record goes and 80 remains.
        while (size > lowWatermark && records.size() > 1) {
            size -= records.remove(0).length;
        }

        // FileOutputStream truncates the file, so the kept records replace the old contents
        // completely.
        final DataOutputStream output = new DataOutputStream(new FileOutputStream(file));
        try {
            for (byte[] each : records) {
                // Each record is a 4-byte big-endian length followed by that many bytes, which is
                // the layout read() expects.
                output.writeInt(each.length);
                output.write(each);
            }
        } finally {
            IOUtils.closeQuietly(output);
        }
        logger.debug("[CollectedDataStorage][save] %s holds %d records", file, records.size());
    }

    /**
     * @return the item's records, oldest first
     */
    public synchronized List<byte[]> read(final CollectedItem item) throws IOException {
        return read(getFile(item));
    }

    private File getFile(final CollectedItem item) {
        return new File(folder, "dc_" + item.getId() + "_" + item.getRuleId());
    }

    private static List<byte[]> read(final File file) throws IOException {
        final List<byte[]> records = new ArrayList<byte[]>();
        if (file.exists()) {
            final DataInputStream input = new DataInputStream(new FileInputStream(file));
            try {
                while (true) {
                    // The loop ends when EOFException is thrown. A final record cut short also
                    // ends in EOFException from readFully, and that record is dropped.
                    final byte[] record = new byte[input.readInt()];
                    input.readFully(record);
                    records.add(record);
                }
            } catch (EOFException end) {
                // all records read
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
        return records;
    }
}
