/*
 * Runs RecordCleaner against the per-class database that DatabaseTest builds, and checks each
 * effect with SQL counts. The first test mixes tables that cannot be cleaned with two data tables
 * of different sizes, runs one pass, and checks which rows remain. The second calls
 * deleteRecordsNormal directly and expects its own SQLException. The third checks that the size
 * and row-count statistics follow writes made over another connection.
 */
package com.torronix.dbcleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class CleaningTest extends DatabaseTest {

    @Test
    void onePassDeletesOnlyOldNormalRowsOfLargeTablesAndSurvivesFailingTables() throws Exception {
        // Ended an hour ago, well past the 60000 ms grace period in the ini, so rows pointing at
        // it are old.
        long old = window(false, 3600000);
        // Same age but anomalous, so its rows must survive.
        long anomalous = window(true, 3600000);
        // Ended 1 s ago, inside the grace period.
        long recent = window(false, 1000);
        // The failing tables are listed first, so they would stop the others if a failure did.
        listTable("missing_table");
        db.createStatement().execute("CREATE TABLE no_window AS SELECT generate_series(1, 300) AS n");
        listTable("no_window");
        for (String t : new String[] {"large", "small"}) {
            table(t);
            for (long w : new long[] {old, anomalous, recent}) {
                // large gets 300 rows (100 per window) and small gets 120 (40 per window); the
                // checks below expect small to stay whole.
                addRows(t, w, t.equals("large") ? 100 : 40);
            }
        }
        // Taken before the run so that a rewrite of the table can be seen afterwards.
        long fileNode = count("SELECT pg_relation_filenode('large')");

        // Calling run() directly performs the pass on this thread and returns; runner 0 of 1 keeps
        // every listed table.
        new RecordCleaner(config, 0, 1, false).run();

        // Repeats the 60000 ms grace cutoff in SQL; zero means no old normal row is left in large.
        assertEquals(0, count("SELECT COUNT(*) FROM large JOIN time_windows w ON w.id = time_window_id"
                + " WHERE NOT w.anomalous AND w.end_time < extract(epoch FROM now()) * 1000 - 60000"));
        // 300 rows minus the 100 old normal ones.
        assertEquals(200, count("SELECT COUNT(*) FROM large"));
        assertEquals(120, count("SELECT COUNT(*) FROM small"));
        // no_window has no time_window_id column, so this count only shows that failing table was
        // left as it was.
        assertEquals(300, count("SELECT COUNT(*) FROM no_window"));
        // VACUUM FULL rewrites the table into a new file.
        assertNotEquals(fileNode, count("SELECT pg_relation_filenode('large')"));
    }

    @Test
    void failingDeleteReachesTheCallerWithItsOwnError() throws Exception {
        db.createStatement().execute("CREATE TABLE lacks_window AS SELECT 1 AS n");
        // Only the connection is used; the cleaner itself never runs.
        DBConnection connection = new RecordCleaner(config, 0, 1, false).connection;

        SQLException e = assertThrows(SQLException.class,
                () -> connection.deleteRecordsNormal("lacks_window", System.currentTimeMillis()));
        // The message is also the failure text, so a different error shows what arrived.
        assertTrue(e.getMessage().contains("time_window_id"), e.getMessage());
    }

    @Test
    void statisticsFollowTheDatabase() throws Exception {
        DBConnection connection = new RecordCleaner(config, 0, 1, false).connection;
        long sizeBefore = connection.getDatabaseSize();
        try (Connection writer = connect(config.dbName)) {
            // Written over a separate connection, so the cleaner's connection can see it only
            // through server statistics.
            writer.createStatement().execute("CREATE TABLE filler AS SELECT generate_series(1, 20000) AS n");
        }

        assertTrue(connection.getDatabaseSize() > sizeBefore);
        await(() -> {
            // PostgreSQL statistics views keep their values for the length of a transaction by
            // default, so committing lets each poll read fresh counts.
            connection.commit();
            // The count comes from statistics that update with a delay, so it is polled and
            // compared with at least 20000 instead of equality.
            return connection.getDatabaseCount() >= 20000;
        });
    }
}
