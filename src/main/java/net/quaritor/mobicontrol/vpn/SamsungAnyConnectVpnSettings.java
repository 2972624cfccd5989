package net.quaritor.mobicontrol.vpn;

import java.math.BigInteger;

/**
 * Samsung AnyConnect VPN settings: the base settings and the user certificate.
 */
public class SamsungAnyConnectVpnSettings extends BaseVpnSettings {

    private String userCertificateIssuer;
    private BigInteger userCertificateSn;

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
