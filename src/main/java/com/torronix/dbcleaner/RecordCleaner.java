/*
 * A thread that deletes expired rows from the share of template tables assigned to its runnerId.
 * One-shot mode makes a single clean() pass. Continuous mode calls innerLoop() forever,
 * alternating full passes with a 10-second sleep whenever a pass deleted nothing. Each runner owns
 * its DBConnection and shares only the Config with the others.
 */
package com.torronix.dbcleaner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordCleaner  extends Thread {

    private static final Integer MIN_RECORDS_PER_TEMPLATE = 0;
    private static final Integer MAX_BATCH_SIZE           = 15000;
    /**
     * Tables with fewer rows than this are skipped without deleting anything.
     */
    private static final Integer MIN_BATCH_SIZE           = 150;

    private Config config;
    public DBConnection connection;
    private Long                 maxDBSize;

    private Integer numberRunners;
    private Integer runnerId;

    private Boolean debug;

    private Long gracePeriod;


    /**
     * Set by innerLoop: true means the next call runs a pass, and false means it sleeps instead.
     */
    private Boolean cleanNext = true;

    private Boolean runCont;

    public RecordCleaner(Config config, Integer runnerId, Integer numberRunners, Boolean runCont)
    throws SQLException {
        this.config = config;
        connection = new DBConnection(config.dbLoc, config.dbName, config.dbUser, config.dbPassword, config.debug, runCont);

        maxDBSize = config.maxDBSize;

        this.debug = config.debug;

        this.numberRunners = numberRunners;

        // If numberRunners were 0, filterTableNames would throw ArithmeticException on the modulo.
        assert numberRunners > 0;

        this.runnerId = runnerId;

        assert runnerId < numberRunners;

        this.gracePeriod = config.gracePeriod;

        this.runCont = runCont;

    }

    public void resetDb() throws SQLException {
        connection.truncateDatabase();
    }

    /**
     * A single pass over this runner's tables. An error on one table is printed and the loop moves
     * on to the next. Errors from listing the tables end the pass.
     */
    public void clean() {
        try {

            List<String> tables = filterTableNames(connection.getTableNames());

            Integer recordsDeleted = 0;
            for (int i = 0; i < tables.size(); i++) {
                try {
                    String tableName = tables.get(i);

                    recordsDeleted = recordsDeleted + cleanTable(tableName);

                    // Committing per table keeps each table's deletes even if a later table fails.
                    connection.commit();
                }
                catch (Exception e) {
                    e.printStackTrace();

                }

            }

            System.err.println("Database cleaned: " + recordsDeleted);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        if (runCont) {
            runCont();
        }
        else {
            clean();
        }
    }

    /**
     * An SQLException from a pass rolls back c and the loop starts again. An interrupt, or a
     * failure in that rollback, ends the thread.
     */
    private void runCont() {
        try {
            while (true) {
                try {

                    long startTime = System.currentTimeMillis();
                    Integer recordsDeleted = innerLoop();
                    long endTime = System.currentTimeMillis();

                    if (debug) {
                        System.out.println("Records deleted: " + recordsDeleted +
                                " in " + (endTime - startTime) + " milliseconds");
                    }

                }
                catch (SQLException e) {
                    e.printStackTrace();
                    connection.c.rollback();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    System.err.println("exit...");
                    return;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.err.println("exit...");
            return;
        }
    }


    /**
     * A pass that deletes nothing sets cleanNext to false. The next call then sleeps
     * calculateBackoff() seconds (10), returns -1, and re-enables cleaning.
     */
    private Integer innerLoop() throws SQLException, InterruptedException {
        if (cleanNext) {
            List<String> tables = filterTableNames(connection.getTableNames());

            Integer recordsDeleted = 0;
            for (int i = 0; i < tables.size(); i++) {
                String tableName = tables.get(i);

                recordsDeleted = recordsDeleted + cleanTable(tableName);
                connection.commit();
            }
            // Also covers an empty table list, where the loop above commits nothing.
            connection.commit();

            // For example, a pass that deletes 0 rows sets this false, so the next call sleeps.
            cleanNext = (recordsDeleted > 0);

            return recordsDeleted;
        }
        else {
            Long waitingTime = calculateBackoff();
            TimeUnit.SECONDS.sleep(waitingTime);

            cleanNext = true;

            return -1;
        }
    }

    // Tables are distributed across runners by the hash of their name
    public List<String> filterTableNames(List<String> tableNames) {
        List<String> filteredTables = new ArrayList<>();
        for (String tableName : tableNames) {
            // For example, table "ab" has hashCode 97*31+98 = 3105, and 3105 % 16 = 1, so runner 1
            // handles it.
            Integer desiredRunnerId = Math.abs(tableName.hashCode()) % numberRunners;
            if (desiredRunnerId == runnerId) {
                filteredTables.add(tableName);
            }
        }

        return filteredTables;
    }

    private Integer cleanTable(String tableName) {

        try {

            Integer recordCount = connection.getTableCount(tableName);
            // For example, a table with 149 rows returns 0 and is left untouched.
            if (recordCount < MIN_BATCH_SIZE) {

                return 0;
            }

            // gracePeriod is subtracted from epoch milliseconds, so it is in milliseconds. For
            // example, 3600000 keeps windows that ended within the last hour.
            Long maxEndTime = System.currentTimeMillis() - gracePeriod;
            return connection.deleteRecordsNormal( tableName, maxEndTime);


        }
        catch (SQLException e) {
            // A failed count or delete counts as 0 deleted. deleteRecordsNormal has already rolled
            // back c when its delete fails.
            e.printStackTrace();
            return 0;
        }
    }

    private Long calculateBackoff(){
        return 10L;
    }
}
