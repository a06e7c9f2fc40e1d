/*
 * createDatabase runs once before each subclass's tests and sets the shared static config and db,
 * so every other helper depends on it having run first. window, table, listTable and addRows build
 * fixtures through db. count and await read results back. Because the fields are static in this
 * base class, each subclass's setup replaces them for its own tests.
 */
package com.torronix.dbcleaner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

/**
 * Gives each test class its own database on the server that .ci/run starts (DBCLEANER_TEST_DBLOC),
 * loaded with the shipped schema, and a Config read from an ini file that points at it.
 */
abstract class DatabaseTest {

    /**
     * Falls back to a local server on the default PostgreSQL port when the variable is unset.
     */
    static final String DB_LOC = System.getenv().getOrDefault("DBCLEANER_TEST_DBLOC", "127.0.0.1:5432");

    static Config config;
    static Connection db;

    @BeforeAll
    static void createDatabase(TestInfo info) throws Exception {
        // TestInfo gives the concrete subclass, so CleaningTest gets database cleaningtest; the
        // name is lowercased because PostgreSQL folds unquoted identifiers to lower case.
        String name = info.getTestClass().get().getSimpleName().toLowerCase();
        // Goes through the postgres database because the target database does not exist yet.
        try (Connection server = connect("postgres")) {
            // Dropping first keeps a database left by an earlier run from making CREATE fail.
            server.createStatement().execute("DROP DATABASE IF EXISTS " + name);
            server.createStatement().execute("CREATE DATABASE " + name);
        }
        db = connect(name);
        try (InputStream schema = DatabaseTest.class.getResourceAsStream("/schema.sql")) {
            // The whole schema file is sent as one string; the PostgreSQL driver runs several
            // statements in a single execute.
            db.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        Path ini = Files.createTempFile("db-cleaner", ".ini");
        ini.toFile().deleteOnExit();
        // The 60000 ms grace-period is the value ConfigTest expects and the cutoff CleaningTest's
        // old and recent windows are placed around.
        Files.writeString(ini, "[common]\ndbloc = " + DB_LOC + "\ndbname = " + name
                + "\ndbuser = postgres\ndbpass = postgres\n\n[db-cleaner]\ngrace-period = 60000\n");
        config = new Config(ini.toString());
    }

    static Connection connect(String dbName) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + DB_LOC + "/" + dbName, "postgres", "postgres");
    }

    /** Adds a time window that ended ageMillis ago and returns its id. */
    static long window(boolean anomalous, long ageMillis) throws SQLException {
        PreparedStatement ps = db.prepareStatement("INSERT INTO time_windows (anomalous, end_time) VALUES (?, ?) RETURNING id");
        ps.setBoolean(1, anomalous);
        // end_time is in epoch milliseconds, matching the extract(epoch …) * 1000 comparison in
        // CleaningTest.
        ps.setLong(2, System.currentTimeMillis() - ageMillis);
        ResultSet rs = ps.executeQuery();
        // RETURNING yields exactly one row for the single insert.
        rs.next();
        return rs.getLong(1);
    }

    /** Makes a data table listed in templates. */
    static void table(String name) throws SQLException {
        // The name is pasted into the SQL, so it must be a plain identifier; the foreign key means
        // rows must point at an existing window.
        db.createStatement().execute("CREATE TABLE " + name + " (time_window_id integer REFERENCES time_windows(id))");
        listTable(name);
    }

    /**
     * Lists a name in templates without creating a table, which CleaningTest uses for the missing
     * and windowless tables.
     */
    static void listTable(String name) throws SQLException {
        PreparedStatement ps = db.prepareStatement("INSERT INTO templates (table_name) VALUES (?)");
        ps.setString(1, name);
        ps.executeUpdate();
    }

    static void addRows(String table, long windowId, int rows) throws SQLException {
        // generate_series gives one row per copy, so 100 means 100 rows, all with the same window
        // id in the table's first column.
        PreparedStatement ps = db.prepareStatement("INSERT INTO " + table + " SELECT ? FROM generate_series(1, ?)");
        ps.setLong(1, windowId);
        ps.setInt(2, rows);
        ps.executeUpdate();
    }

    static long count(String sql) throws SQLException {
        ResultSet rs = db.createStatement().executeQuery(sql);
        rs.next();
        return rs.getLong(1);
    }

    /** Polls until the check holds, for 20 s at most. */
    static void await(Callable<Boolean> check) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // The check runs before each 100 ms sleep and stops at the first success or at the
        // deadline.
        while (!check.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Calls the check one more time so a timeout fails as an assertion; a check with side
        // effects, like the commit in CleaningTest, runs once extra.
        assertTrue(check.call());
    }
}
