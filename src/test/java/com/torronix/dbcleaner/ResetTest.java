/*
 * Fills a listed data table and the bookkeeping tables, calls resetDb, and checks that the table
 * is dropped, the three bookkeeping tables are empty, and window ids start again from 1.
 */
package com.torronix.dbcleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ResetTest extends DatabaseTest {

    @Test
    void resetDropsListedTablesAndEmptiesBookkeeping() throws Exception {
        table("measurements");
        addRows("measurements", window(false, 0), 10);
        db.createStatement().execute("INSERT INTO analized_units DEFAULT VALUES");

        new RecordCleaner(config, 0, 1, false).resetDb();

        assertEquals(0, count("SELECT COUNT(*) FROM pg_tables WHERE tablename = 'measurements'"));
        // The sum is zero only if all three counts are zero.
        assertEquals(0, count("SELECT (SELECT COUNT(*) FROM templates) + (SELECT COUNT(*) FROM time_windows)"
                + " + (SELECT COUNT(*) FROM analized_units)"));
        // The fresh database gave the earlier window id 1, so getting 1 again shows the id
        // sequence was reset as well.
        assertEquals(1, window(false, 0));
    }
}
