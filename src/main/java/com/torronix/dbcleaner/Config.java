/*
 * Loads database connection settings from the "common" section and cleaner settings from the
 * "db-cleaner" section of an ini file into public fields, all read once in the constructor.
 */
package com.torronix.dbcleaner;

import java.io.File;

import org.ini4j.Wini;

public class Config {

    public String dbLoc;
    public String dbName;
    public String dbUser;
    public String dbPassword;
    public Long gracePeriod;

    public Long maxDBSize;
    public Boolean debug;

    public Config(String iniFileLoc) throws Exception {

        Wini ini = new Wini(new File(iniFileLoc));

        dbLoc = ini.get("common", "dbloc", String.class);
        dbName = ini.get("common", "dbname", String.class);
        dbUser = ini.get("common", "dbuser", String.class);
        dbPassword = ini.get("common", "dbpass", String.class);
        maxDBSize = ini.get("db-cleaner", "maxsize", Long.class);
        // A missing debug value becomes false, while maxsize and grace-period get no default.
        debug = (ini.get("db-cleaner", "debug", Boolean.class)) == null ? false : ini.get("db-cleaner", "debug", Boolean.class);
        gracePeriod = ini.get("db-cleaner", "grace-period", Long.class);

        // These checks run only when the JVM has assertions enabled.
        assert (dbLoc != null);
        assert (dbName != null);
        assert (dbUser != null);
        assert (dbPassword != null);
    }

}
