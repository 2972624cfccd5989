package net.quaritor.mobicontrol.vpn;

/**
 * Settings every VPN profile has: its name, server and user credentials.
 */
public class BaseVpnSettings {

    private String name;
    private String server;
    private String userName;
    private String password;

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
}
