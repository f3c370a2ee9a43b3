/*
 * Stand-in for the cloud server registry: a server's details come from the settings, under
 * Server.<id>.<Detail> (Path, AuthServer, ClientBuildS3, AuthKey, AuthSecret, S3Bucket, S3Region).
 */
package net.sysaza.cloudadmin;

import net.sysaza.utilities.ConfigProperties;

/**
 * A server of the cloud, known by its id.
 */
public class CloudServers {

    private final String id;

    private CloudServers(String id) {
        this.id = id;
    }

    /**
     * The server's details; null when the settings name no detail of it.
     */
    public static CloudServers createSvrDetails(String id) {
        return createSvrDetailsNoCache(id);
    }

    public static CloudServers createSvrDetailsNoCache(String id) {
        CloudServers server = new CloudServers(id);
        for (String detail : new String[] {"Path", "AuthServer", "ClientBuildS3", "AuthKey", "AuthSecret", "S3Bucket", "S3Region"}) {
            if (server.detail(detail) != null) {
                return server;
            }
        }
        return null;
    }

    private String detail(String name) {
        return ConfigProperties.getProperty("Server." + id + "." + name);
    }

    /**
     * The server's address, a URL.
     */
    public String getPath() {
        return detail("Path");
    }

    /**
     * The id of the server users sign in at.
     */
    public String getAuthServer() {
        return detail("AuthServer");
    }

    /**
     * The id of the server whose bucket holds the client builds.
     */
    public String getClientBuildS3() {
        return detail("ClientBuildS3");
    }

    public String getAuthKey() {
        return detail("AuthKey");
    }

    public String getAuthSecret() {
        return detail("AuthSecret");
    }

    public String getS3Bucket() {
        return detail("S3Bucket");
    }

    public String getS3Region() {
        return detail("S3Region");
    }
}
