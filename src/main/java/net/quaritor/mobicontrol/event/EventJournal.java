/*
 * Appends one UTF-8 line per event to "events.log" in the application's private files folder, and
 * reads all lines back. Writes and reads are synchronized on the singleton. Any IOException is
 * swallowed, so logging an event never throws.
 */
package net.quaritor.mobicontrol.event;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * The agent's event journal, kept on the device, one line an event: time, level and text.
 */
@Singleton
public class EventJournal {

    private static final String JOURNAL_FILE = "events.log";

    private final File journal;

    @Inject
    public EventJournal(final Context context) {
        journal = new File(context.getFilesDir(), JOURNAL_FILE);
    }

    public void infoEvent(final String message) {
        add("INFO", message);
    }

    public void warningEvent(final String message) {
        add("WARNING", message);
    }

    public void errorEvent(final String message) {
        add("ERROR", message);
    }

    /**
     * @return the events, oldest first
     */
    public synchronized List<String> getEvents() {
        // A journal that was never written gives an empty list.
        if (!journal.exists()) {
            return new ArrayList<String>();
        }
        FileInputStream input = null;
        try {
            input = new FileInputStream(journal);
            // The content is split on "\n". Java's split drops trailing empty strings, so the
            // final newline does not add an empty event.
            return new ArrayList<String>(Arrays.asList(IOUtils.readToString(input, "UTF-8").split("\n")));
        } catch (IOException e) {
            // A read failure gives an empty list, the same as a missing journal.
            return new ArrayList<String>();
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private synchronized void add(final String level, final String message) {
        // Newlines inside the message become spaces, so each event stays on one line and getEvents
        // returns it as one entry.
        final String line = DateTimeUtils.formatDateAndTime(new Date()) + " " + level + " " + message.replace('\n', ' ') + "\n";
        OutputStream output = null;
        try {
            // Opened in append mode, so earlier events are kept.
            output = new FileOutputStream(journal, true);
            output.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            // the journal is best effort
        } finally {
            IOUtils.closeQuietly(output);
        }
    }
}
