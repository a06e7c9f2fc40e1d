/*
 * Starts a continuous RecordCleaner on its own thread and checks that it deletes old rows, deletes
 * rows added later after its backoff, and ends when interrupted.
 */
package com.torronix.dbcleaner;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ContinuousTest extends DatabaseTest {

    @Test
    void deletesAgainAfterTheBackoffAndStopsWhenInterrupted() throws Exception {
        long old = window(false, 3600000);
        table("measurements");
        addRows("measurements", old, 200);

        RecordCleaner cleaner = new RecordCleaner(config, 0, 1, true);
        cleaner.start();
        await(() -> count("SELECT COUNT(*) FROM measurements") == 0);
        // A pass that deleted nothing sends the runner into its backoff sleep.
        await(() -> cleaner.getState() == Thread.State.TIMED_WAITING);
        // The new rows arrive only once the runner is asleep, so their removal proves it woke up
        // and ran another pass.
        addRows("measurements", old, 200);
        await(() -> count("SELECT COUNT(*) FROM measurements") == 0);

        cleaner.interrupt();
        // The join is bounded so that a runner that ignores the interrupt fails the test instead
        // of hanging it.
        cleaner.join(5000);
        assertFalse(cleaner.isAlive());
    }
}
