/*
 * Checks that Config exposes the values DatabaseTest writes into its ini file, that
 * RecordCleaner's table filter splits a list across runners with no gaps or overlaps, and that
 * Main reports its usage on stderr when given the wrong number of arguments.
 */
package com.torronix.dbcleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTest extends DatabaseTest {

    @Test
    void readsKeysFromTheirSectionsAndDebugDefaultsToFalse() {
        assertEquals(DB_LOC, config.dbLoc);
        // The database name is the lowercased simple name of the test class.
        assertEquals("configtest", config.dbName);
        assertEquals("postgres", config.dbUser);
        assertEquals("postgres", config.dbPassword);
        assertEquals(60000L, config.gracePeriod);
        // The ini has no debug key, so this checks the default.
        assertFalse(config.debug);
    }

    @Test
    void everyTableGoesToExactlyOneRunner() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            names.add("table_" + i);
        }
        List<String> assigned = new ArrayList<>();
        for (int runner = 0; runner < 3; runner++) {
            // All 3 runners filter the same 40 names; the sorted union equals the sorted input
            // only if no name is lost or assigned twice.
            assigned.addAll(new RecordCleaner(config, runner, 3, false).filterTableNames(names));
        }
        // sort(null) uses natural String order, so the order in which runners return names does
        // not matter.
        assigned.sort(null);
        names.sort(null);
        assertEquals(names, assigned);
    }

    @Test
    void wrongArgumentCountPrintsUsage() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // stderr is swapped out to capture the message, and finally restores it even if main
        // throws.
        System.setErr(new PrintStream(captured));
        try {
            Main.main(new String[] {"only-one"});
        }
        finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Please provide the location of the .ini file"));
    }
}
