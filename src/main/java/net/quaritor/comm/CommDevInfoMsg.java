/*
 * Collects the device's description from Android settings, the agent's stored settings and the
 * connection settings, then writes it as seven strings and an enrolled byte. update must run
 * before the message is stored; until then the strings are null. readBody fills the same fields in
 * the same order without touching the injected collaborators.
 */
package net.quaritor.comm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The device's description that the agent sends when it connects: its id, name and model, and
 * the enrollment it asks for.
 */
public class CommDevInfoMsg extends CommMsgBase {

    public static final int TYPE = 22;

    /**
     * The three collaborators are used only by update.
     */
    private final Context context;
    private final SettingsStorage settingsStorage;
    private final ConnectionSettings connectionSettings;

    private String deviceId;
    private String deviceName;
    private String model;
    private String osVersion;
    private String enrollmentId;
    private String deviceClass;
    private String siteName;
    private boolean enrolled;

    @Inject
    public CommDevInfoMsg(final Context context, final SettingsStorage settingsStorage, final ConnectionSettings connectionSettings) {
        super(TYPE);
        this.context = context;
        this.settingsStorage = settingsStorage;
        this.connectionSettings = connectionSettings;
    }

    /**
     * Reads the device's current description.
     */
    public void update() {
        // The Android ID from the secure settings identifies the device.
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A stored device name wins; without one the device model is used.
        deviceName = settingsStorage.getValue(Constants.FULL_DEVICE_NAME).getString(Build.MODEL);
        model = Build.MANUFACTURER + " " + Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        // A missing enrollment id, device class or site name is sent as an empty string rather
        // than null.
        enrollmentId = settingsStorage.getValue(Constants.FULL_ENROLMENT_ID).getString("");
        deviceClass = settingsStorage.getValue(Constants.FULL_DEVICE_CLASS).getString("");
        siteName = settingsStorage.getValue(Constants.FULL_SITE_NAME).getString("");
        // Read from the connection settings when update runs, so an enrollment finished afterwards
        // shows only after another update.
        enrolled = connectionSettings.isEnrolled();
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        buffer.writeString(deviceId);
        buffer.writeString(deviceName);
        buffer.writeString(model);
        buffer.writeString(osVersion);
        buffer.writeString(enrollmentId);
        buffer.writeString(deviceClass);
        buffer.writeString(siteName);
        // Written last, as one byte: 1 when enrolled, 0 otherwise.
        buffer.writeByte(enrolled ? 1 : 0);
    }

    @Override
    protected void readBody(final SotiDataBuffer buffer) throws IOException {
        deviceId = buffer.readString();
        deviceName = buffer.readString();
        model = buffer.readString();
        osVersion = buffer.readString();
        enrollmentId = buffer.readString();
        deviceClass = buffer.readString();
        siteName = buffer.readString();
        enrolled = buffer.readByte() != 0;
    }
}
