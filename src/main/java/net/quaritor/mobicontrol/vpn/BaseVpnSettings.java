/*
 * Mutable bean of the settings that every VPN profile type shares; subclasses add fields for their
 * own type. Every field stays null until its setter runs.
 */
package net.quaritor.mobicontrol.vpn;

import java.math.BigInteger;

/**
 * Settings every VPN profile has: its name, server, user credentials and user certificate.
 */
public class BaseVpnSettings {

    /**
     * BaseVpnSettingsReader.readBase sets the name, server, user name and password, using "" for
     * missing values; it leaves the certificate fields alone.
     */
    private String name;
    private String server;
    private String userName;
    private String password;
    private String userCertificateIssuer;
    /**
     * A BigInteger, because certificate serial numbers can be longer than a long can hold.
     */
    private BigInteger userCertificateSn;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(final String server) {
        this.server = server;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getUserCertificateIssuer() {
        return userCertificateIssuer;
    }

    public void setUserCertificateIssuer(final String userCertificateIssuer) {
        this.userCertificateIssuer = userCertificateIssuer;
    }

    public BigInteger getUserCertificateSn() {
        return userCertificateSn;
    }

    public void setUserCertificateSn(final BigInteger userCertificateSn) {
        this.userCertificateSn = userCertificateSn;
    }
}
