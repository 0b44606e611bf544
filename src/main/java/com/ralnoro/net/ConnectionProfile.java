package com.ralnoro.net;

/**
 * A connection profile of the launcher configuration: the SSH user, host and
 * port that the ad folders are cloned from.
 */
public class ConnectionProfile {
    private final String profileName;
    private final String userName;
    private final String hostName;
    private final int port;

    public ConnectionProfile(String profileName, String userName, String hostName, int port) {
        this.profileName = profileName;
        this.userName = userName;
        this.hostName = hostName;
        this.port = port;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getUserName() {
        return userName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    /**
     * Only the profile name is returned, so wherever a profile is shown as text, its user, host
     * and port do not appear.
     */
    @Override
    public String toString() {
        return profileName;
    }
}
