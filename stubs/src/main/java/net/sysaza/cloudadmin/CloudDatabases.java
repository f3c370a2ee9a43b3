/*
 * Stand-in for cloud database administration: a database known by name. Every job runs against
 * the local PostgreSQL of the settings, whatever database it names.
 */
package net.sysaza.cloudadmin;

/**
 * A cloud database, known by its name.
 */
public class CloudDatabases {

    private final String name;

    public CloudDatabases(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
