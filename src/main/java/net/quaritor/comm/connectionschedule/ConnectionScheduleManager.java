/*
 * Reads the connection mode and the schedule from the settings storage on every call; nothing is
 * cached.
 */
package net.quaritor.comm.connectionschedule;

import com.google.inject.Inject;

import java.util.Calendar;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * When the agent keeps its connection: always (persistent mode, the default), inside its daily
 * schedule (schedule mode), or only when asked (manual mode), as the connection settings say.
 */
public class ConnectionScheduleManager {

    private static final StorageKey CONNECTION_MODE = StorageKey.forSectionAndKey("Main", "ConnectionMode");
    /** Minutes after midnight. */
    private static final StorageKey SCHEDULE_START = StorageKey.forSectionAndKey("Main", "ScheduleStart");
    private static final StorageKey SCHEDULE_END = StorageKey.forSectionAndKey("Main", "ScheduleEnd");
    private static final int PERSISTENT_MODE = 0;
    private static final int SCHEDULE_MODE = 1;
    private static final int MINUTES_PER_DAY = 24 * 60;

    private final SettingsStorage settingsStorage;

    @Inject
    public ConnectionScheduleManager(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public boolean isPersistentModeEnabled() {
        // An unset mode reads as PERSISTENT_MODE, so persistent is the default; a mode other than
        // 0 or 1 makes both checks false.
        return settingsStorage.getValue(CONNECTION_MODE).getInteger(PERSISTENT_MODE) == PERSISTENT_MODE;
    }

    public boolean isScheduleModeEnabled() {
        return settingsStorage.getValue(CONNECTION_MODE).getInteger(PERSISTENT_MODE) == SCHEDULE_MODE;
    }

    /**
     * @return whether now is inside the schedule; a schedule that ends before it starts runs past midnight
     */
    public boolean isInsideSchedule() {
        final Calendar now = Calendar.getInstance();
        // Minute of the day in the default time zone, from 0 to 1439.
        final int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        final int start = settingsStorage.getValue(SCHEDULE_START).getInteger(0);
        // With neither bound stored, the window runs from 0 to 1440, the whole day.
        final int end = settingsStorage.getValue(SCHEDULE_END).getInteger(MINUTES_PER_DAY);
        // The end is exclusive. For 480 to 1020, 12:00 (720) is inside and 17:00 (1020) is
        // outside; for 1320 to 360, 23:30 (1410) and 05:00 (300) are inside; equal bounds match no
        // minute.
        return start <= end ? minute >= start && minute < end : minute >= start || minute < end;
    }
}
