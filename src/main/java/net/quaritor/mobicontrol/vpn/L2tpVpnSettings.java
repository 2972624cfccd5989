/*
 * Mutable bean that extends the base VPN settings with L2TP/IPsec fields. Like the base class it
 * does no checking, and each field stays null, or 0 for ikeIdType, until it is set.
 */
package net.quaritor.mobicontrol.vpn;

import java.math.BigInteger;

/**
 * L2TP/IPsec VPN settings: the base settings, secrets, CA certificate and IKE identity.
 */
public class L2tpVpnSettings extends BaseVpnSettings {

    /**
     * Kept apart from ipsecPsk; the two are set and read independently.
     */
    private String secret;
    private String ipsecPsk;
    private String caCertificateIssuer;
    /**
     * A BigInteger, like the user certificate serial in the base settings.
     */
    private BigInteger caCertificateSn;
    /**
     * A plain int; no range is checked here.
     */
    private int ikeIdType;
    private String ikeIdValue;

    public String getSecret() {
        return secret;
    }

    public void setSecret(final String secret) {
        this.secret = secret;
    }

    public String getIpsecPsk() {
        return ipsecPsk;
    }

    public void setIpsecPsk(final String ipsecPsk) {
        this.ipsecPsk = ipsecPsk;
    }

    public String getCaCertificateIssuer() {
        return caCertificateIssuer;
    }

    public void setCaCertificateIssuer(final String caCertificateIssuer) {
        this.caCertificateIssuer = caCertificateIssuer;
    }

    public BigInteger getCaCertificateSn() {
        return caCertificateSn;
    }

    public void setCaCertificateSn(final BigInteger caCertificateSn) {
        this.caCertificateSn = caCertificateSn;
    }

    public int getIkeIdType() {
        return ikeIdType;
    }

    public void setIkeIdType(final int ikeIdType) {
        this.ikeIdType = ikeIdType;
    }

    public String getIkeIdValue() {
        return ikeIdValue;
    }

    public void setIkeIdValue(final String ikeIdValue) {
        this.ikeIdValue = ikeIdValue;
    }
}
